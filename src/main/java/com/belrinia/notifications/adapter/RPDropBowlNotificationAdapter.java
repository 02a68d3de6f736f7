/*
 * Binds a list of RPNotification objects to rows that show a message, a date and a round picture.
 * The message comes from a string resource named by the notification's message, with its ":key"
 * tokens replaced by bold parameter values. When a notification has no drop bowl picture URL,
 * getView asks the shared RPURLDownloader for image URLs keyed by notification id.
 * onUrlDownloadCompleteCallback then stores the returned URLs on the matching notification and
 * calls notifyDataSetChanged, so getView binds the row again with those URLs. Row clicks go to the
 * RPDropBowlNotificationListener, and EndlessAdapter paging uses addAll and the total count set
 * through setTotalDropBowlCount.
 */
package com.belrinia.notifications.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPURLDownloader;
import com.belrinia.model.NotificationParameters;
import com.belrinia.model.RPNotification;
import com.belrinia.network.NetworkConstants;
import com.belrinia.notifications.listener.RPDropBowlNotificationListener;
import com.belrinia.uicontrols.CircleTransform;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.EndlessAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RPDropBowlNotificationAdapter extends EndlessAdapter implements RPURLDownloader.UrlDownloadCompleteListener {

	/**
	 * Shared by all rows and reassigned on each getView call, so it holds the holder of the row
	 * bound most recently rather than one per row.
	 */
	ViewHolder holder;
	private final Context context;
	private static final String DROP_BOWL_ACTION_JOIN = "JOIN";
	private static final String DROP_BOWL_ACTION_REMOVE = "REMOVE";
	Map<String, String> imageHeader;
	/**
	 * Raw list whose entries are cast to RPNotification; setListAndNotify replaces it and addAll
	 * grows it.
	 */
	ArrayList notificationsList;
	private RPURLDownloader imageurlDownloader;
	/**
	 * When true, getView colors each row's background by its read state.
	 */
	private boolean isUnreadRequired = true;
	private RPDatabaseHelper databaseHelper;
	/**
	 * Total reported to EndlessAdapter through getTotalItemCount; it is set separately from the
	 * list size.
	 */
	private int totalNotificationCount;
	private RPDropBowlNotificationListener rpDropBowlNotificationListener;

	public RPDropBowlNotificationAdapter(Context context,
			ArrayList<RPNotification> notificationsList,
			RPDropBowlNotificationListener rpDropBowlNotificationListener,
			RPDatabaseHelper databaseHelper) {
		this.context = context;
		this.notificationsList = notificationsList;
		imageurlDownloader = new RPURLDownloader();
		imageHeader = new HashMap<String, String>();
		this.databaseHelper = databaseHelper;
		this.rpDropBowlNotificationListener = rpDropBowlNotificationListener;
	}

	/**
	 * Sets the notifications list and notifies the adapter of data set changed
	 *
	 * @param notificationsList
	 */
	public void setListAndNotify(ArrayList<RPNotification> notificationsList) {
		this.notificationsList = notificationsList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list yields zero rows instead of failing in size().
		return this.notificationsList != null ? this.notificationsList.size()
				: 0;
	}

	@Override
	public Object getItem(int position) {
		return this.notificationsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	public static class ViewHolder {
		ImageView ivNotificationPic;
		private TextView tvNotification;
		private TextView tvNotificationSub;
		private TextView tvNotificationDate;
		private RelativeLayout notificationContainer;
		private ImageButton ibAddRemoveDropBowl;
		private ProgressBar pbActionProgress;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// Inflating with a null parent means the root's layout params are not resolved against
			// the list.
			view = inflater.inflate(R.layout.layout_row_dropbowl_notification,
					null);

			holder = new ViewHolder();
			holder.ivNotificationPic = (ImageView) view
					.findViewById(R.id.iv_notification_pic);
			holder.tvNotification = (TextView) view
					.findViewById(R.id.tv_notification_name);
			holder.tvNotificationSub = (TextView) view
					.findViewById(R.id.tv_notification_sub_text);
			holder.tvNotificationDate = (TextView) view
					.findViewById(R.id.tv_notification_date);
			holder.notificationContainer = (RelativeLayout) view
					.findViewById(R.id.rl_notification);
			holder.ibAddRemoveDropBowl = (ImageButton) view
					.findViewById(R.id.ib_add_remove_drop_bowl);
			holder.pbActionProgress = (ProgressBar) view
					.findViewById(R.id.pb_action_progress);
			view.setTag(holder);
			// The listener is attached when the first row is inflated. One downloader serves every
			// row, and the notification id passed to downloadImage identifies which notification the
			// response belongs to.
			imageurlDownloader
					.setUrlDownloadCompleteListener(RPDropBowlNotificationAdapter.this);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final RPNotification rpNotification = (RPNotification) this.notificationsList
				.get(position);

		if (rpNotification != null) {

			// Listeners are set again on every bind because views are recycled; each closure reads
			// the list at click time, so it uses whatever item is at that position when clicked.
			holder.notificationContainer
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							rpDropBowlNotificationListener
									.openNotification((RPNotification) notificationsList
											.get(position));
						}
					});
			
			holder.ibAddRemoveDropBowl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RPNotification rpNotification = (RPNotification) notificationsList
							.get(position);
					if (rpNotification != null) {
						// Boolean.valueOf(String) is true only for "true" in any case; for example
						// "true" gives REMOVE, while "false" or null gives JOIN.
						boolean isJoinedDropBowl = Boolean
								.valueOf(rpNotification
										.getTargetUserPresentInDropBowl());
						String action = isJoinedDropBowl ? DROP_BOWL_ACTION_REMOVE
								: DROP_BOWL_ACTION_JOIN;
						rpDropBowlNotificationListener.addOrRemoveCard(action);
					}
				}
			});

			int notificationId = rpNotification.getRippleNotificationId();
			// Request parameters for the image URL download; for example id 42 becomes
			// notificationId=42.
			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			NameValuePair nameValuePair = new BasicNameValuePair(
					"notificationId", String.valueOf(notificationId));
			nameValuePairs.add(nameValuePair);

			holder.notificationContainer.setTag(rpNotification);
			holder.ibAddRemoveDropBowl.setTag(rpNotification);

			String packgeName = parent.getContext().getPackageName();
			String resourceName = rpNotification.getMessage();
			// getIdentifier returns 0 when no string resource has this name; getString(0) then
			// throws NotFoundException, which is caught below, and the message stays "".
			int resId = parent.getResources().getIdentifier(resourceName,
					"string", packgeName);
			String message = "";
			holder.tvNotificationDate.setText(getDate(rpNotification
					.getCreated()));
			try {
				message = parent.getResources().getString(resId);

			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
				RPUtility.CCDisplayLog("Not able to find resource, resId:"
						+ resId + " message:" + rpNotification.getMessage());

			}
			String userId = null;
			String dropBowlName = null;
			String dropBowlId = null;
			Map<String, String> header = RPUtility
					.getHeader(LayoutInflater.from(parent.getContext())
							.getContext());
			// Default used when no count parameter arrives, which leads to the "view latest
			// message" subtitle.
			String unreadMessageCount = "0";
			// Each ":key" token becomes a bold value; for example the template "Hi :name" with
			// name=Ann becomes "Hi <b>Ann</b>". The same pass picks out userId, dropBowlId,
			// dropBowlName and count, and a later repeat of a key overwrites an earlier one.
			for (NotificationParameters keyData : rpNotification
					.getNotificationParameters()) {
				if (message.contains(keyData.getParameterKey())) {

					Object val = keyData.getParameterValue();
					message = message.replace(":" + keyData.getParameterKey(),
							"<b>" + val.toString() + "</b>");
				}

				if (keyData.getParameterKey().equals("userId")) {
					userId = keyData.getParameterValue();
				}

				if (keyData.getParameterKey().equals("dropBowlId")) {
					dropBowlId = keyData.getParameterValue();
				}

				if (keyData.getParameterKey().equals("dropBowlName")) {
					dropBowlName = keyData.getParameterValue();
				}
				if (keyData.getParameterKey().equals("count")) {
					unreadMessageCount = keyData.getParameterValue();
				}
			}

			// Every bind issues a request while the drop bowl URL is null; once the callback
			// stores a URL, later binds skip the request.
			if (rpNotification.getDropBowlPicUrl() == null) {
				imageurlDownloader.downloadImage(parent.getContext(), header,
						nameValuePairs, notificationId);
			}

			// Without a dropBowlId, the else branch below shows the plain message with the
			// placeholder image.
			if (dropBowlId != null) {

				// Notifications outside the message group show the rendered template and hide the
				// subtitle. Message-group ones show the drop bowl name as the title and an
				// unread-count subtitle.
				if (!RPUtility
						.getNotificationGroupId(rpNotification.getRippleTypeId())
						.equals(NetworkConstants.NotificationGroupIDs.MESSAGE_NOTIFICATION
								.toString())) {
					holder.tvNotification.setText(Html.fromHtml(message));

					holder.tvNotificationSub.setVisibility(View.GONE);
				} else {
					holder.tvNotification.setText(Html.fromHtml("<b>"
							+ dropBowlName + "</b> Drop Bowl"));

					// Worked cases: count "0" shows view_latest_message, "1" shows unread_message
					// with $1 set to 1, and "3" shows unread_message with $1 set to 3 plus an
					// appended "s".
					if ((Integer.valueOf(unreadMessageCount) == 0)) {
						holder.tvNotificationSub.setText(parent.getContext()
								.getString(R.string.view_latest_message));
					} else if (Integer.valueOf(unreadMessageCount) == 1) {
						holder.tvNotificationSub.setText(parent.getContext()
								.getString(R.string.unread_message)
								.replace("$1", unreadMessageCount));
					} else {
						holder.tvNotificationSub.setText(
								parent.getContext()
										.getString(R.string.unread_message)
										.replace("$1", unreadMessageCount)
										+ "s");
					}

					holder.tvNotificationSub.setVisibility(View.VISIBLE);
				}

				// With a userId, the user picture loads only when its URL is non-empty. Otherwise
				// the image view shows the placeholder.
				if (userId != null) {

					if (rpNotification.getNotificationPicUrl() != null
							&& !rpNotification.getNotificationPicUrl()
									.isEmpty()) {
						Picasso.with(context)
								.load(rpNotification.getNotificationPicUrl())
								.transform(
										new CircleTransform(2, ContextCompat
												.getColor(context,
														R.color.CCWhite)))
								.placeholder(R.drawable.thumb_image_place_holder)
								.error(R.drawable.thumb_image_place_holder)
								.into(holder.ivNotificationPic);
					} else {
						// Cancelling first stops a pending Picasso load, started for this recycled
						// view's earlier row, from replacing the placeholder.
						Picasso.with(context).cancelRequest(holder.ivNotificationPic);
						holder.ivNotificationPic.setImageResource(R.drawable.thumb_image_place_holder);
					}

				} else {

					if (rpNotification.getDropBowlPicUrl() == null) {
						imageurlDownloader.downloadImage(parent.getContext(),
								header, nameValuePairs, notificationId);
					}
					Picasso.with(context)
							.load(rpNotification.getDropBowlPicUrl())
							.transform(
									new CircleTransform(2, ContextCompat
											.getColor(context,
													R.color.CCWhite)))
							.placeholder(R.drawable.thumb_image_place_holder)
							.error(R.drawable.thumb_image_place_holder)
							.into(holder.ivNotificationPic);
				}

			} else {
				holder.tvNotification.setText(Html.fromHtml(message));
				Picasso.with(context).cancelRequest(holder.ivNotificationPic);
				holder.ivNotificationPic.setImageResource(R.drawable.thumb_image_place_holder);
			}

			// An isRead value of exactly "true" gives a transparent background; any other value
			// gives tab_grey.
			if (isUnreadRequired) {
				if (rpNotification.getIsRead().equals("true")) {
					holder.notificationContainer
							.setBackgroundResource(R.color.transparent);
				} else {
					holder.notificationContainer
							.setBackgroundResource(R.color.tab_grey);
				}
			}

			// The action button and its progress bar are hidden on every bind, so the add/remove
			// click handler set above is attached to a view that stays hidden here.
			holder.ibAddRemoveDropBowl.setVisibility(View.GONE);
			holder.pbActionProgress.setVisibility(View.GONE);

		}

		return view;
	}

	/**
	 * Handles the image URL download callback and stores the URLs on the
	 * notification with the given id
	 *
	 * @param source
	 * @param notificationId
	 */
	@Override
	public void onUrlDownloadCompleteCallback(String source, int notificationId,
			int type) {

		try {
			// The response is JSON with hasError and a model object; optBoolean returns false when
			// hasError is absent, so that counts as success. If model is missing, getJSONObject
			// throws, the catch below handles it, and nothing changes.
			JSONObject jsonObject = new JSONObject(source);
			boolean hasError = jsonObject.optBoolean("hasError");

			if (!hasError) {
				JSONObject userImageUrlResponse = jsonObject
						.getJSONObject("model");
				// optString returns "" rather than null for a missing key, so the null checks
				// below let "" be stored. A stored "" is non-null, so getView stops requesting for
				// that notification.
				String userImageUrl = userImageUrlResponse
						.optString("rippleUserImageUrl");

				String dropBowlImageUrl = userImageUrlResponse
						.optString("dropBowlImageUrl");
				// The list may have been replaced or reordered since the request started, so the
				// notification is found by its id, not by the row it was on.
				for (int i = 0; notificationsList != null && i < notificationsList.size(); i++) {
					RPNotification rpNotification = (RPNotification) notificationsList
							.get(i);
					// Every entry with this id is updated, including duplicates.
					if (rpNotification.getRippleNotificationId() != notificationId) {
						continue;
					}
					if (userImageUrl != null) {
						rpNotification.setNotificationPicUrl(userImageUrl);
					}
					if (dropBowlImageUrl != null) {
						rpNotification.setDropBowlPicUrl(dropBowlImageUrl);
					}
				}

				RPUtility.CCDisplayLog("onUrlDownloadCompleteCallback userImageUrl"
						+ userImageUrl);
				RPUtility
						.CCDisplayLog("onUrlDownloadCompleteCallback dropBowlImageUrl"
								+ dropBowlImageUrl);
				// Rebinding lets getView use the newly stored URLs.
				notifyDataSetChanged();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the date in required format
	 *
	 * @param milliSeconds
	 * @return
	 */
	private String getDate(long milliSeconds) {
		// Uses the device's default time zone; for example 0 ms in a UTC zone formats as month 01,
		// 1970 at 00:00 in 24-hour time.
		Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
		calendar.setTimeInMillis(milliSeconds);
		return DateFormat
				.format("MMM dd, yyyy HH:mm", calendar).toString();
	}

	/**
	 * Removes the listeners
	 */
	public void clearListeners() {
		// Detaching the listener means later download results no longer reach this adapter.
		if (imageurlDownloader != null) {
			imageurlDownloader.setUrlDownloadCompleteListener(null);
		}
		imageurlDownloader = null;
	}

	@Override
	public int getTotalItemCount() {
		return totalNotificationCount;
	}

	public void setTotalDropBowlCount(int totalDropBowlCount) {
		this.totalNotificationCount = totalDropBowlCount;
	}

	@Override
	public void addAll(List<Object> data) {
		// Appends a page to the current list through the raw type, without calling
		// notifyDataSetChanged here.
		notificationsList.addAll(data);

	}
}
