/*
 * Binds a list of RPRippleUser requests to rows, each showing the bold capitalized full name, the
 * job and company, the last-updated date, an optional status, a round thumbnail, and accept and
 * exchange action areas. Which actions appear is worked out per row from a database contact lookup
 * and the user's contact-present flag. Clicks on the row or on an action go to the
 * RPExchangeNotificationListener with the item at that position. EndlessAdapter paging uses addAll
 * and the count set through setTotalItemCount.
 */
package com.belrinia.notifications.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPRippleUser;
import com.belrinia.notifications.listener.RPExchangeNotificationListener;
import com.belrinia.uicontrols.CircleTransform;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.EndlessAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RPExchangeNotificationAdapter extends EndlessAdapter {

	/**
	 * Shared by all rows and reassigned on each getView call; showLoader acts on whichever row was
	 * bound last.
	 */
	ViewHolder holder;
	private final Context context;
	private boolean isUnreadRequired = true;
	/**
	 * Raw list whose entries are cast to RPRippleUser; addAll grows it.
	 */
	ArrayList requestUserList;
	Map<String, String> imageHeader;
	private RPDatabaseHelper databaseHelper;
	private int totalNotificationCount;
	RPExchangeNotificationListener rpExchangeNotificationListener;

	public RPExchangeNotificationAdapter(Context context,
			ArrayList<RPRippleUser> requestUserList,
			RPExchangeNotificationListener rpExchangeNotificationListener,
			RPDatabaseHelper databaseHelper) {
		this.context = context;
		this.requestUserList = requestUserList;
		this.rpExchangeNotificationListener = rpExchangeNotificationListener;
		imageHeader = new HashMap<String, String>();
		this.databaseHelper = databaseHelper;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows.
		return this.requestUserList != null ? this.requestUserList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return this.requestUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		private TextView tvNotification;
		private TextView tvNotificationSub;
		private TextView tvNotificationDate;
		private ImageView iv_thumbnailPic;
		private RelativeLayout notificationContainer;
		private RelativeLayout rlAddCard,rlExchangeCard,rlActionProgress,rlActionDivider;
		private View rl_statusContainer;
		private TextView tv_status;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The item is read before any view work, so its cast applies to every bind.
		final RPRippleUser rpRippleUser = (RPRippleUser) requestUserList.get(position);
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.layout_row_exchange_notification,
					parent, false);

			holder = new ViewHolder();

			holder.iv_thumbnailPic = (ImageView) view
					.findViewById(R.id.thumbnail_icon);
			holder.tvNotification = (TextView) view
					.findViewById(R.id.firstLine);
			holder.tvNotificationSub = (TextView) view
					.findViewById(R.id.secondLine);
			holder.tvNotificationDate = (TextView) view
					.findViewById(R.id.tv_notification_date);
			holder.notificationContainer = (RelativeLayout) view
					.findViewById(R.id.rl_card_detail_container);
			holder.rlAddCard = (RelativeLayout) view
					.findViewById(R.id.rl_accept);
			holder.rlExchangeCard = (RelativeLayout) view
					.findViewById(R.id.rl_exchange);
			holder.rlActionDivider = (RelativeLayout) view
					.findViewById(R.id.rl_action_divider);
			holder.rl_statusContainer = view
					.findViewById(R.id.rl_status_container);
			holder.tv_status = (TextView) view.findViewById(R.id.tv_status);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Listeners are set again on each bind and read the list at click time, so they use the
		// item at that position when clicked.
		holder.notificationContainer
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						rpExchangeNotificationListener.openRequest((RPRippleUser) requestUserList
										.get(position));
					}
				});

		holder.rlAddCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rpExchangeNotificationListener.acceptCard((RPRippleUser) requestUserList
						.get(position));
			}
		});

		holder.rlExchangeCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rpExchangeNotificationListener.exchangeCard((RPRippleUser) requestUserList
						.get(position));
			}
		});

		// Looked up on every bind, so the holder of a recycled view also gets the progress
		// container.
		holder.rlActionProgress = (RelativeLayout) view.findViewById(R.id.rl_progress_container);
	
		if (rpRippleUser != null) {
			String message = "<b>"
					+ RPUtility.upperCaseFirst(rpRippleUser.getFirstName())
					+ " "
					+ RPUtility.upperCaseFirst(rpRippleUser.getLastName())
					+ "</b>";

			// lastUpdated must be a decimal string of epoch milliseconds; parseLong throws on null
			// or non-numeric text.
			holder.tvNotificationDate.setText(getDate(Long
					.parseLong(rpRippleUser.getLastUpdated())));

			holder.tvNotification.setText(Html.fromHtml(message));
			holder.tvNotificationSub.setText(rpRippleUser.getJob() + ", "
					+ rpRippleUser.getCompany());

			// Always transparent; read state plays no part in this adapter's rows.
			holder.notificationContainer
					.setBackgroundResource(R.color.transparent);
			if (rpRippleUser.getStatus() != null
					&& !rpRippleUser.getStatus().isEmpty()) {
				holder.tv_status.setText(rpRippleUser.getStatus().trim());
				holder.rl_statusContainer.setVisibility(View.VISIBLE);
			} else {
				holder.rl_statusContainer.setVisibility(View.GONE);
			}

			// rippleUserId must parse as an int. A user already stored as a contact hides the
			// accept action.
			Boolean contactRipple = databaseHelper
					.checkContactRippleUser(Integer.parseInt(rpRippleUser
							.getRippleUserId()));
			if (contactRipple) {
				holder.rlAddCard.setVisibility(View.GONE);
			} else {
				holder.rlAddCard.setVisibility(View.VISIBLE);
			}

			// The exchange action shows only when the user has no contact present.
			if (!rpRippleUser.getIsContactPresent()) {
				holder.rlExchangeCard.setVisibility(View.VISIBLE);
			} else {
				holder.rlExchangeCard.setVisibility(View.GONE);
			}
			
			// The divider shows only when both actions are visible; for example, accept visible
			// with exchange gone hides the divider.
			if (holder.rlAddCard.getVisibility() == View.GONE || holder.rlExchangeCard.getVisibility() == View.GONE) {
				holder.rlActionDivider.setVisibility(View.GONE);
			} else {
				holder.rlActionDivider.setVisibility(View.VISIBLE);
			}
			
			// Hiding the progress container here keeps a recycled row from keeping a loader shown
			// by showLoader.
			if (holder.rlActionProgress.getVisibility() == View.VISIBLE) {
				holder.rlActionProgress.setVisibility(View.GONE);
			}

			// A local file path that is non-blank after trimming is preferred; otherwise the
			// remote thumbnail is loaded.
			if (rpRippleUser.getThumbnailPicLocalUrl() != null && !rpRippleUser.getThumbnailPicLocalUrl().trim().equals("")) {
				File fileUrl = new File(rpRippleUser.getThumbnailPicLocalUrl());
				Picasso.with(context)
						.load(fileUrl)
						.transform(
								new CircleTransform(2, ContextCompat
										.getColor(context, R.color.CCWhite)))
						.placeholder(R.drawable.thumb_image_place_holder)
						.error(R.drawable.thumb_image_place_holder)
						.into(holder.iv_thumbnailPic);
			} else {
				Picasso.with(context)
				.load(rpRippleUser.getThumbnail())
				.transform(
						new CircleTransform(2, ContextCompat
								.getColor(context, R.color.CCWhite)))
				.placeholder(R.drawable.thumb_image_place_holder)
				.error(R.drawable.thumb_image_place_holder)
				.into(holder.iv_thumbnailPic);
			}
		}

		return view;
	}

	/**
	 * Swaps the action areas for the progress container on the row held by the shared holder.
	 */
	private void showLoader() {
		holder.rlActionProgress.setVisibility(View.VISIBLE);
		holder.rlAddCard.setVisibility(View.GONE);
		holder.rlExchangeCard.setVisibility(View.GONE);
	}

	/**
	 * Returns the date in required format
	 *
	 * @param milliSeconds
	 * @return
	 */
	private String getDate(long milliSeconds) {
		// Uses the device's default time zone and a 24-hour clock, for example month 01, 1970 at
		// 00:00 for 0 ms in UTC.
		Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
		calendar.setTimeInMillis(milliSeconds);
		return DateFormat
				.format("MMM dd, yyyy HH:mm", calendar).toString();
	}

	@Override
	public int getTotalItemCount() {
		// Total for EndlessAdapter paging, independent of the list size.
		return totalNotificationCount;
	}

	public void setTotalItemCount(int totalDropBowlCount) {
		this.totalNotificationCount = totalDropBowlCount;
	}

	@Override
	public void addAll(List<Object> data) {
		// Appends a page through the raw type without calling notifyDataSetChanged here.
		requestUserList.addAll(data);

	}
}
