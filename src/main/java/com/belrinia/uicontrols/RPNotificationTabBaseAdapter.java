/*
 * Adapts a list of RPNotification objects into rows for an endless-scrolling list. getView
 * inflates a row once and caches its views in a ViewHolder, then fills them on each bind. The
 * message text comes from a string resource named by the notification, and its placeholders are
 * filled from the notification parameters. The drop bowl id, the notification group and the type
 * id decide which texts, pictures and action controls are shown. When a picture URL is not yet
 * known, RPURLDownloader fetches it. The callback stores the URL on the matching notification and
 * redraws the list, so the next bind shows the image.
 */
package com.belrinia.uicontrols;

import android.content.res.Resources;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belrinia.R;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPURLDownloader;
import com.belrinia.model.NotificationParameters;
import com.belrinia.model.RPNotification;
import com.belrinia.network.NetworkConstants;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.EndlessAdapter;
import com.belrinia.views.RPCustomTextView;
import com.belrinia.views.RPRoundImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The adapter is the download listener for every image request its rows make; clearListeners
 * detaches it.
 */
public class RPNotificationTabBaseAdapter extends EndlessAdapter implements RPURLDownloader.UrlDownloadCompleteListener {

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Keeps the given list by reference and redraws the rows from it.
	 */
	public void setListAndNotify(ArrayList<RPNotification> list)
	{
		notificationsList = list;
		this.notifyDataSetChanged();
	}
	Map<String, String> imageHeader;
	/**
	 * Raw list: getView and the download callback cast each item to RPNotification, while addAll
	 * appends plain Objects.
	 */
	ArrayList notificationsList;
	View.OnClickListener onClickListener;
	/**
	 * Shared field reassigned on every getView call, so it refers only to the row currently being
	 * bound.
	 */
	ViewHolder holder;
	/**
	 * Private and never changed in this class, so the read or unread background is always applied.
	 */
	private boolean isUnreadRequired = true;
	private RPURLDownloader imageurlDownloader;
	private RPDatabaseHelper databaseHelper;
	/**
	 * Starts at 0 until setTotalDropBowlCount is called; reported to EndlessAdapter through
	 * getTotalItemCount.
	 */
	private int totalNotificationCount;

	public RPNotificationTabBaseAdapter(ArrayList<RPNotification> notificationsList, View.OnClickListener onClickListener, RPDatabaseHelper databaseHelper) {
		this.notificationsList = notificationsList;
		this.onClickListener = onClickListener;
		imageurlDownloader = new RPURLDownloader();
		imageHeader = new HashMap<String, String>();
		this.databaseHelper = databaseHelper;
	}

	@Override
	public int getCount() {
		return notificationsList != null ? notificationsList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return notificationsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it is not tied to a notification once the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row already carries its ViewHolder as its tag; only a new row is inflated and
		// wired.
		if (view == null) {
			view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_tab_notification, null);
			holder = new ViewHolder();
			holder.ivNotificationPic = (RPRoundImageView) view.findViewById(R.id.iv_notification_pic);
			holder.ivDropBowlPic = (RPRoundImageView) view.findViewById(R.id.iv_drop_bowl_pic);
			holder.tvNotification = (RPCustomTextView) view.findViewById(R.id.tv_notification_name);
			holder.tvNotificationSub = (RPCustomTextView) view.findViewById(R.id.tv_notification_sub_text);
			holder.tvNotificationDate = (RPCustomTextView) view.findViewById(R.id.tv_notification_date);
			holder.tvDropBowlName = (RPCustomTextView) view.findViewById(R.id.tv_drop_bowl_name);
			holder.dropBowlInfoContainer  = (RelativeLayout) view.findViewById(R.id.rl_dropBowl_info_container);
			holder.notificationContainer = (RelativeLayout) view.findViewById(R.id.rl_notification);
			// The same listener serves all four clickable views; it can tell them apart by view
			// and reads the notification from the tags set during binding.
			holder.notificationContainer.setOnClickListener(onClickListener);

			holder.rlAddCard = (RelativeLayout) view.findViewById(R.id.rl_add_card);
			holder.rlAddCard.setOnClickListener(onClickListener);

			holder.rlExchangeCard = (RelativeLayout) view.findViewById(R.id.rl_exchange_card);
			holder.rlExchangeCard.setOnClickListener(onClickListener);
			
			holder.ibAddRemoveDropBowl = (ImageButton) view.findViewById(R.id.ib_add_remove_drop_bowl);
			holder.ibAddRemoveDropBowl.setOnClickListener(onClickListener);
			
			holder.pbActionProgress = (ProgressBar) view.findViewById(R.id.pb_action_progress);

			view.setTag(holder);

			// Sets the same listener again each time a row is inflated; the downloader holds one
			// listener for the whole adapter.
			imageurlDownloader.setUrlDownloadCompleteListener(this);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		RPNotification notification = (RPNotification) notificationsList.get(position);

		if (notification != null) {

			// Resets both pictures to the default and clears the URL, so a recycled row never
			// keeps the previous notification's image.
			holder.ivNotificationPic.setDefaultImageResId(R.drawable.layer_list_default_round_corner_thumb_image);
			holder.ivNotificationPic.setImageUrl(null, VolleyHelper.getInstance(parent.getContext()).getImageLoader(), new HashMap<String, String>());
			holder.ivDropBowlPic.setDefaultImageResId(R.drawable.layer_list_default_round_corner_thumb_image);
			int notificationId = notification.getRippleNotificationId();
			
			// The single notificationId parameter is sent with every image download this bind
			// makes, so the callback can match the reply to its notification.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			NameValuePair basicNameValuePair = new BasicNameValuePair("notificationId", String.valueOf(notificationId));
			nameValuePairs.add(basicNameValuePair);

			holder.notificationContainer.setTag(notification);
			holder.rlAddCard.setTag(notification);
			holder.rlExchangeCard.setTag(notification);
			holder.ibAddRemoveDropBowl.setTag(notification);
			
			String PACKAGE_NAME = parent.getContext().getPackageName();

			// The message field holds a resource name. If no such string exists, the id is 0,
			// getString throws NotFoundException, and the message stays empty.
			int resId = parent.getResources().getIdentifier(notification.getMessage(), "string", PACKAGE_NAME);
			String message = "";
			holder.tvNotificationDate.setText(getDate(notification.getCreated()));

			try {
				message = parent.getResources().getString(resId);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
				RPUtility.CCDisplayLog("Not able to find resource, resId:"+resId+" message:"+notification.getMessage());
			}

			String dropBowlId = null;
			String dropBowlName = null;

			Map<String,String> header = RPUtility.getHeader(LayoutInflater.from(parent.getContext()).getContext());
			String unreadMessageCount = "0";
			// fill ":key" placeholders in the message and pick out the known parameters
			for(NotificationParameters keyData : notification.getNotificationParameters())
			{
				// Example: resource text "Hello :name" with key "name" and value "Ann" becomes
				// "Hello Ann". The check looks for the key without the colon, but the replace
				// includes it.
				if(message.contains(keyData.getParameterKey()))
				{
					String value= keyData.getParameterValue();
					message = message.replace(":"+keyData.getParameterKey(),value.toString());
				}
				// A known picture URL is loaded straight away; otherwise a download is started and
				// the picture appears after the callback redraws the list.
				if(keyData.getParameterKey().equals("userId"))
				{
					if(notification.getNotificationPicUrl()!=null){
						holder.ivNotificationPic.setImageUrl(notification.getNotificationPicUrl(), VolleyHelper.getInstance(parent.getContext()).getImageLoader(),new HashMap<String, String>());
					}else{
					
					imageurlDownloader.downloadImage(parent.getContext(), header, nameValuePairs, notificationId);
					}
				}
				if(keyData.getParameterKey().equals("dropBowlId"))
				{
					dropBowlId = keyData.getParameterValue();
				}
				if(keyData.getParameterKey().equals("dropBowlName"))
				{
					dropBowlName = keyData.getParameterValue();
				}
				if(keyData.getParameterKey().equals("dropBowlName"))
				{
					holder.tvDropBowlName.setText(keyData.getParameterValue());
				}
				// The count is only used by the message-group branch below; it stays "0" when no
				// count parameter exists.
				if(keyData.getParameterKey().equals("count"))
				{
					unreadMessageCount = keyData.getParameterValue();
				}
			}

			// Without a drop bowl id the row shows only the message text, with no subtitle and no
			// drop bowl section.
			if(dropBowlId == null)
			{
				holder.tvNotification.setText(message);
				holder.tvNotificationSub.setVisibility(View.GONE);
				holder.ivDropBowlPic.setDefaultImageResId(R.drawable.layer_list_default_round_corner_thumb_image);
				holder.dropBowlInfoContainer.setVisibility(View.GONE);

			}else{
				// Drop bowl notifications outside the message group show the message plus the drop
				// bowl section and its picture.
				if(!RPUtility.getNotificationGroupId(notification.getRippleTypeId()).equals(NetworkConstants.NotificationGroupIDs.MESSAGE_NOTIFICATION.toString()))
				{
			
					holder.tvNotification.setText(message);
					holder.tvNotificationSub.setVisibility(View.GONE);
					holder.dropBowlInfoContainer.setVisibility(View.VISIBLE);
					if(notification.getDropBowlPicUrl()!=null){
						holder.ivDropBowlPic.setImageUrl(notification.getDropBowlPicUrl() , VolleyHelper.getInstance(parent.getContext()).getImageLoader(), new HashMap<String, String>());
					}else{
					imageurlDownloader.downloadImage(parent.getContext(), header, nameValuePairs, notificationId);
					}

				}else{
					// Message group rows show the drop bowl name as the title and the unread count
					// as the subtitle. Count "0" shows view_latest_message; "1" replaces "$1" in
					// unread_message; "3" does the same and then appends "s".
					holder.tvNotification.setText(dropBowlName);
					if (Integer.valueOf(unreadMessageCount) == 0){
						holder.tvNotificationSub.setText(parent.getContext().getString(R.string.view_latest_message));
						}else if (Integer.valueOf(unreadMessageCount) == 1){
						holder.tvNotificationSub.setText(parent.getContext().getString(R.string.unread_message).replace("$1", unreadMessageCount));
						}else {
						holder.tvNotificationSub.setText(parent.getContext().getString(R.string.unread_message).replace("$1", unreadMessageCount)+"s");
						}
					holder.tvNotificationSub.setVisibility(View.VISIBLE);
					// In this branch the drop bowl picture goes into the main picture slot, and
					// the drop bowl section is hidden.
					holder.ivNotificationPic.setDefaultImageResId(R.drawable.layer_list_default_round_corner_thumb_image);
					if(  notification.getDropBowlPicUrl()!=null){
						holder.ivNotificationPic.setImageUrl(notification.getDropBowlPicUrl(), VolleyHelper.getInstance(parent.getContext()).getImageLoader(), new HashMap<String, String>());
				}else {
					imageurlDownloader.downloadImage(parent.getContext(), header, nameValuePairs, notificationId);
				}
					holder.dropBowlInfoContainer.setVisibility(View.GONE);

				}
			}
			
			if(isUnreadRequired){
				// Only the exact string "true" counts as read; any other value gets the unread
				// colour.
				if(notification.getIsRead().equals("true"))
				{
					holder.notificationContainer.setBackgroundResource(R.color.transparent);
				}else{
					holder.notificationContainer.setBackgroundResource(R.color.unread_notification);
				}
			}

			// For type 11, the add-card control is shown only when the notification names a userId
			// that checkContactRippleUser reports false for; the drop bowl button is always
			// hidden.
			if (notification.getRippleTypeId() == 11)
			{
				holder.ibAddRemoveDropBowl.setVisibility(View.GONE);
				ArrayList<NotificationParameters> parameteres = notification.getNotificationParameters();
				if(parameteres!=null){
					String id = null;
					for(NotificationParameters parameter : parameteres)
					{
						if(parameter.getParameterKey().equals("userId")){
							id = parameter.getParameterValue();
						}
					}
					if(id!=null){
					// The userId parameter must be numeric; it is parsed before the contact
					// lookup.
					int rippleID = Integer.parseInt(id);
					Boolean contact = databaseHelper.checkContactRippleUser(rippleID);
					if (contact)
					{
						holder.rlAddCard.setVisibility(View.GONE);
					} 
					else
					{
						holder.rlAddCard.setVisibility(View.VISIBLE);
					} 
				}else {
					holder.rlAddCard.setVisibility(View.GONE);
				}
			}else {
				holder.rlAddCard.setVisibility(View.GONE);
			}
				
				// Boolean.valueOf(String) is true only for "true" in any case; null and other text
				// give false. When exchange is allowed, the exchange control replaces the drop
				// bowl button.
				boolean canExchangeCard = Boolean.valueOf(notification.getCanExchangeCard());
				if (canExchangeCard){
					holder.ibAddRemoveDropBowl.setVisibility(View.GONE);
					holder.rlExchangeCard.setVisibility(View.VISIBLE);
				} 
				else	
					holder.rlExchangeCard.setVisibility(View.GONE);					

			}else if (RPUtility.getNotificationGroupId(notification.getRippleTypeId()).equals(NetworkConstants.NotificationGroupIDs.DROP_CARD_INVITES.toString())){
				holder.rlAddCard.setVisibility(View.GONE);
				holder.rlExchangeCard.setVisibility(View.GONE);
				
				// The text "null" is treated the same as a missing drop bowl id.
				if(notification.getDropBowlId()==null || notification.getDropBowlId().equals("null"))
				{
					// do not show anything
					holder.ibAddRemoveDropBowl.setVisibility(View.GONE);
				}
				else{
					boolean targetUserPresentInDropBowl = Boolean.valueOf(notification.getTargetUserPresentInDropBowl());
					if(targetUserPresentInDropBowl)
					{
						holder.ibAddRemoveDropBowl.setVisibility(View.VISIBLE);
						holder.ibAddRemoveDropBowl.setBackgroundResource(R.drawable.selector_button_notification_remove_drop_bowl);
					} 
					else	
					{
						holder.ibAddRemoveDropBowl.setVisibility(View.VISIBLE);
						holder.ibAddRemoveDropBowl.setBackgroundResource(R.drawable.selector_button_notification_add_drop_bowl);
					}
				}

			}else {
				// All other notifications show no action controls.
				holder.rlAddCard.setVisibility(View.GONE);
				holder.rlExchangeCard.setVisibility(View.GONE);
				holder.ibAddRemoveDropBowl.setVisibility(View.GONE);
			
			}

			//show loading
			if(notification.isLoadingShown())
			{
				holder.pbActionProgress.setVisibility(View.VISIBLE);
				if (holder.rlAddCard.getVisibility() == View.VISIBLE)
					holder.rlAddCard.setVisibility(View.INVISIBLE);

				if (holder.rlExchangeCard.getVisibility() == View.VISIBLE)
					holder.rlExchangeCard.setVisibility(View.INVISIBLE);
				
				if (holder.ibAddRemoveDropBowl.getVisibility() == View.VISIBLE)
					holder.ibAddRemoveDropBowl.setVisibility(View.INVISIBLE);
				
			} else {
				
				holder.pbActionProgress.setVisibility(View.GONE);
			
			}
			
		}
		return view;

	}

	/**
	 * Handles the reply to an image URL request made for notificationId. A missing hasError reads
	 * as false, so only an explicit true skips the update.
	 */
	@Override
	public void onUrlDownloadCompleteCallback(String response, int notificationId,
			int type) {

		try {
			JSONObject jsonObject;
			jsonObject = new JSONObject(response);
			boolean error = jsonObject.optBoolean("hasError");
			if(!error)
			{
				JSONObject obj = jsonObject.getJSONObject("model");

				// optString returns an empty string for an absent key, never null. An absent URL
				// is therefore stored as empty, which getView treats as known and does not
				// download again.
				String userImageUrl = obj.optString("rippleUserImageUrl");
				String dropBowlImageUrl = obj.optString("dropBowlImageUrl");
				// The list may have been replaced since the request was made, so the notification
				// is found by the id the request was made for, not by its row.
				for(int i = 0; notificationsList != null && i < notificationsList.size(); i++)
				{
					RPNotification notification  = (RPNotification) notificationsList.get(i);
					if (notification.getRippleNotificationId() != notificationId) {
						continue;
					}
					if (userImageUrl != null) {notification.setNotificationPicUrl(userImageUrl);
					}
					if (dropBowlImageUrl != null){ 
					notification.setDropBowlPicUrl(dropBowlImageUrl);
					}
				}	
				RPUtility.CCDisplayLog("onUrlDownloadCompleteCallback userImageUrl"+userImageUrl);
				RPUtility.CCDisplayLog("onUrlDownloadCompleteCallback dropBowlImageUrl"+dropBowlImageUrl);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when the reply had an error or failed to parse. Rows whose URL is still null
		// start another download when they are bound again.
		notifyDataSetChanged();
	}

	/**
	 * Formats epoch milliseconds in the device's default time zone as an abbreviated month, a
	 * two-digit day, a four-digit year and a 24-hour time.
	 */
	private String getDate(long milliSeconds)
	{
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(milliSeconds);

		// Finally get a String representation 
		String date = DateFormat.format("MMM dd, yyyy HH:mm", cal).toString();
		return date;
	}

	/**
	 * Caches one row's child views so a recycled row skips the findViewById lookups; it is stored
	 * as the row view's tag.
	 */
	public static class ViewHolder{
		private RelativeLayout notificationContainer;
		private RelativeLayout dropBowlInfoContainer;
		private RPRoundImageView ivDropBowlPic;
		private RPCustomTextView tvDropBowlName;
		private RelativeLayout rlAddCard, rlExchangeCard;
		private ProgressBar pbActionProgress;
		private RPRoundImageView ivNotificationPic;
		private RPCustomTextView tvNotification;
		private RPCustomTextView tvNotificationSub;
		private RPCustomTextView tvNotificationDate;
		private ImageButton ibAddRemoveDropBowl;
	}

	/**
	 * Stops callbacks from reaching this adapter. getView uses the downloader afterwards, so no
	 * rows should be bound once this has run.
	 */
	public void clearListeners() {
		if(imageurlDownloader != null)
		{
			imageurlDownloader.setUrlDownloadCompleteListener(null);
		}
		imageurlDownloader = null;
	}

	@Override
	public int getTotalItemCount() {
		return totalNotificationCount;
	}

	/**
	 * Sets the total that getTotalItemCount reports.
	 */
	public void setTotalDropBowlCount(int totalDropBowlCount) {
		totalNotificationCount = totalDropBowlCount;
		
	}

	/**
	 * Appends to the current list without calling notifyDataSetChanged.
	 */
	@Override
	public void addAll(List<Object> newData) {
		notificationsList.addAll(newData);
	}

}
