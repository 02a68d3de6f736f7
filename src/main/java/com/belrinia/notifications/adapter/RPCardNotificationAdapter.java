/*
 * Binds notification cards in a list and fills in missing picture URLs through a per-adapter
 * downloader. getView inflates or reuses a row, sets its click to call the listener's openRequest,
 * and builds the text from a string resource named by the notification's message, with its
 * parameters put in bold. When a notification has no picture URL yet, getView starts a lookup by
 * notification id; onUrlDownloadCompleteCallback writes the returned URLs onto the matching item
 * and refreshes, so the next bind loads the image with Picasso. The list and total count also
 * serve the paging contract of EndlessAdapter.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPURLDownloader;
import com.belrinia.model.NotificationParameters;
import com.belrinia.model.RPNotification;
import com.belrinia.notifications.listener.RPCardNotificationListener;
import com.belrinia.uicontrols.CircleTransform;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.EndlessAdapter;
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
 * One RPURLDownloader is shared by every row, and the adapter receives its replies through
 * UrlDownloadCompleteListener.
 */
public class RPCardNotificationAdapter extends EndlessAdapter implements RPURLDownloader.UrlDownloadCompleteListener {

    private final Context context;
    private RPURLDownloader imageurlDownloader;
    /**
     * Holds the caller's list object itself, so addAll and the URL callback change the same list
     * the caller sees.
     */
    ArrayList notificationsList;
    RPCardNotificationListener rpCardNotificationListener;
    /**
     * Reassigned on every getView call and used only within that call, so it always refers to the
     * row currently being bound.
     */
    ViewHolder holder;
    Map<String, String> imageHeader;
    private RPDatabaseHelper databaseHelper;
    private boolean isUnreadRequired = true;
    /**
     * Reported through getTotalItemCount and set only by setTotalDropBowlCount; it is 0 until
     * then.
     */
    private int totalNotificationCount;

    public RPCardNotificationAdapter(Context mContext, ArrayList<RPNotification> rpNotifications, RPCardNotificationListener rpCardNotificationListener, RPDatabaseHelper dbHelper) {
        this.context = mContext;
        this.notificationsList = rpNotifications;
        this.rpCardNotificationListener = rpCardNotificationListener;
        imageurlDownloader = new RPURLDownloader();
        imageHeader = new HashMap<String, String>();
        this.databaseHelper = dbHelper;
    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of failing.
        return notificationsList != null ? notificationsList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return notificationsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it is not stable when items are inserted before it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final RPNotification notification = (RPNotification) notificationsList.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_row_card_notification, null);
            holder = new ViewHolder();
            holder.ivNotificationPic = (ImageView) convertView.findViewById(R.id.iv_notification_pic);
            holder.ivDropBowlPic = (RPRoundImageView) convertView.findViewById(R.id.iv_drop_bowl_pic);
            holder.tvNotification = (TextView) convertView.findViewById(R.id.tv_notification_name);
            holder.tvNotificationSub = (TextView) convertView.findViewById(R.id.tv_notification_sub_text);
            holder.tvNotificationDate = (TextView) convertView.findViewById(R.id.tv_notification_date);
            holder.tvDropBowlName = (TextView) convertView.findViewById(R.id.tv_drop_bowl_name);
            holder.dropBowlInfoContainer = (RelativeLayout) convertView.findViewById(R.id.rl_dropBowl_info_container);
            holder.notificationContainer = (RelativeLayout) convertView.findViewById(R.id.rl_notification);
            convertView.setTag(holder);
            // The listener is reattached only when a new row view is inflated; one registration
            // covers every row because the downloader is shared.
            imageurlDownloader.setUrlDownloadCompleteListener(this);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //assign the values
        if (notification != null) {
            // A fresh listener is set on each bind so a recycled row opens the notification it now
            // shows, not the one it showed before.
            holder.notificationContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rpCardNotificationListener.openRequest(notification);
                }
            });

            holder.ivDropBowlPic.setDefaultImageResId(R.drawable.layer_list_default_round_corner_thumb_image);
            int noticationId = notification.getRippleNotificationId();
            List<NameValuePair> imageParams = new ArrayList<NameValuePair>();
            // The notification id is the only parameter of the picture lookup.
            NameValuePair imgParam = new BasicNameValuePair("notificationId", String.valueOf(noticationId));
            imageParams.add(imgParam);
            holder.notificationContainer.setTag(notification);

            /**
             * Display the notifications message to NotificationMessage TV
             * Get the string value from the resource file
             * First get the resource ID and then get the value and create a string object
             * and place it
             */
            String packageName = parent.getContext().getPackageName();
            // getIdentifier returns 0 when no string resource has this name, and getString(0) then
            // throws NotFoundException, leaving the text empty.
            int resId = parent.getResources().getIdentifier(notification.getMessage(), "string", packageName);
            String notificationMessage = "";

            // created is read as epoch milliseconds.
            String date = getDate(notification.getCreated());
            holder.tvNotificationDate.setText(date);

            try {
                notificationMessage = parent.getResources().getString(resId);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                RPUtility.CCDisplayLog("Not able to find resource, resId:" + resId + " message:" + notification.getMessage());
            }

            String userId = "";
            String dropBowlId = "";
            Map<String, String> header = RPUtility.getHeader(LayoutInflater.from(parent.getContext()).getContext());
            for (NotificationParameters keyData : notification.getNotificationParameters()) {
                // The check uses the bare key but the replacement needs a leading colon: template
                // ":count new" with count 5 becomes "<b>5</b> new".
                if (notificationMessage.contains(keyData.getParameterKey())) {
                    String replaceString = keyData.getParameterValue();
                    notificationMessage = notificationMessage.replace(":" + keyData.getParameterKey(), "<b>" + replaceString.toString() + "</b>");
                }
                if (keyData.getParameterKey().equals("userId")) {
                    userId = keyData.getParameterValue();
                }
                if (keyData.getParameterKey().equals("dropBowlId")) {
                    dropBowlId = keyData.getParameterValue();
                }
                if (keyData.getParameterKey().equals("dropBowlName")) {
                    // The drop bowl name text is set only when that parameter is present.
                    holder.tvDropBowlName.setText(keyData.getParameterValue());
                }
                if (keyData.getParameterKey().equals("count")) {
                    String count = keyData.getParameterValue();
                }
            }

            // fromHtml renders the inserted bold tags.
            holder.tvNotification.setText(Html.fromHtml(notificationMessage));

            holder.ivDropBowlPic.setDefaultImageResId(R.drawable.layer_list_default_round_corner_thumb_image);
            // The drop bowl section is hidden on every bind.
            holder.dropBowlInfoContainer.setVisibility(View.GONE);

            // Without a URL, a lookup by notification id starts. Its callback stores the URLs on
            // the item with that id and refreshes, so the next bind loads through Picasso.
            if (notification.getNotificationPicUrl() != null && !notification.getNotificationPicUrl().isEmpty()) {
                Picasso.with(context).load(notification.getNotificationPicUrl())
                        .transform(new CircleTransform(2, ContextCompat.getColor(context, R.color.CCWhite)))
                        .placeholder(R.drawable.thumb_image_place_holder)
                        .error(R.drawable.thumb_image_place_holder)
                        .into(holder.ivNotificationPic);
            } else {
                // Cancels any Picasso load still pending for this recycled view so an earlier
                // row's picture cannot land here.
                Picasso.with(context).cancelRequest(holder.ivNotificationPic);
                holder.ivNotificationPic.setImageResource(R.drawable.thumb_image_place_holder);
                if (notification.getNotificationPicUrl() == null) {
                    // Marking the URL as empty first means only a null URL starts a lookup; binds
                    // while it is pending, or after it returned no URL, just show the placeholder.
                    notification.setNotificationPicUrl("");
                    imageurlDownloader.downloadImage(parent.getContext(), header, imageParams, noticationId);
                }
            }

            // Unread rows get a grey background and read rows a transparent one, set every time so
            // recycled rows do not keep the wrong color.
            if (isUnreadRequired) {
                if (notification.getIsRead().equals("true"))
                    holder.notificationContainer.setBackgroundResource(R.color.transparent);
                else
                    holder.notificationContainer.setBackgroundResource(R.color.tab_grey);
            }
        }
        return convertView;
    }

    @Override
    public void onUrlDownloadCompleteCallback(String response, int notificationId, int requestCode) {

        try {
            // Parse errors are only logged; the refresh below still runs.
            JSONObject json = new JSONObject(response);
            boolean hasError = json.optBoolean("hasError");
            if (!hasError) {
                JSONObject imageObj = json.getJSONObject("model");
                // optString yields an empty string, never null, for a missing key, so an absent
                // URL stays empty and no second lookup is started.
                String userImageUrl = imageObj.optString("rippleUserImageUrl");
                String dropBowlImageUrl = imageObj.optString("dropBowlImageUrl");
                // The list may have been replaced since the lookup was sent, so the notification
                // is found by its id, not by its row.
                for (int i = 0; notificationsList != null && i < notificationsList.size(); i++) {
                    RPNotification notification = (RPNotification) notificationsList.get(i);
                    // Every item with a matching id is updated, not just the first.
                    if (notification.getRippleNotificationId() != notificationId) {
                        continue;
                    }
                    if (userImageUrl != null) {
                        notification.setNotificationPicUrl(userImageUrl);
                    }
                    if (dropBowlImageUrl != null) {
                        notification.setDropBowlPicUrl(dropBowlImageUrl);
                    }
                }
                RPUtility.CCDisplayLog("onUrlDownloadCompleteCallback userImageUrl" + userImageUrl);
                RPUtility.CCDisplayLog("onUrlDownloadCompleteCallback dropBowlImageUrl" + dropBowlImageUrl);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs on success, error and parse failure alike, rebinding visible rows so newly stored
        // URLs are loaded.
        notifyDataSetChanged();
    }

    private String getDate(long time) {
        // Formats the time as abbreviated month, two-digit day, four-digit year and 24-hour time.
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        String date = DateFormat.format("MMM dd, yyyy HH:mm", cal).toString();
        return date;
    }

    /**
     * Detaches this adapter from the downloader so a reply that arrives later no longer reaches
     * it, then drops the downloader reference.
     */
    public void clearListeners() {
        if (null != imageurlDownloader)
            imageurlDownloader.setUrlDownloadCompleteListener(null);
        imageurlDownloader = null;
    }


    @Override
    public int getTotalItemCount() {
        return totalNotificationCount;
    }

    /**
     * Stores the value that getTotalItemCount reports.
     */
    public void setTotalDropBowlCount(int totalDropBowlCount) {
        this.totalNotificationCount = totalDropBowlCount;
    }

    @Override
    public void addAll(List<Object> pager) {
        this.notificationsList.addAll(pager);
    }

    /**
     * Create ViewHolder
     */
    public static class ViewHolder {
        private ImageView ivNotificationPic;
        private RPRoundImageView ivDropBowlPic;
        private TextView tvNotification;
        private TextView tvNotificationSub;
        private TextView tvDropBowlName;
        private TextView tvNotificationDate;
        private RelativeLayout dropBowlInfoContainer;
        private RelativeLayout notificationContainer;
    }

}//end of class
