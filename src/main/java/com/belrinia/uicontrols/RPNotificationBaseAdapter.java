/*
 * Renders a ListView of RPNotification entries, each with a localized message, its creation time,
 * a user picture and, for drop bowl notifications, a drop bowl name and picture. The message is a
 * string resource name whose placeholders are filled from the notification's parameters. Pictures
 * with no known URL are requested through one shared RPURLDownloader. Its callback stores the
 * returned URLs on the matching notification and calls notifyDataSetChanged, so the next getView
 * loads the stored URLs instead of requesting them again. clearListeners detaches that downloader
 * when the list goes away.
 */
package com.belrinia.uicontrols;

import android.content.res.Resources;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.belrinia.R;
import com.belrinia.controllers.RPURLDownloader;
import com.belrinia.model.NotificationParameters;
import com.belrinia.model.RPNotification;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPUtility;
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

public class RPNotificationBaseAdapter extends BaseAdapter implements RPURLDownloader.UrlDownloadCompleteListener {
    ArrayList<RPNotification> notificationsList;
    ViewHolder holder;
    View.OnClickListener onClickListener;
    private RPURLDownloader imageUrlDownloader;
    Map<String, String> imageHeader;
    /**
     * When false, getView never changes the row background for read or unread state.
     */
    private boolean isUnreadRequired;

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public RPNotificationBaseAdapter(ArrayList<RPNotification> notifications, View.OnClickListener onClickListener, boolean isUnreadRequired) {
        this.notificationsList = notifications;
        this.onClickListener = onClickListener;
        this.isUnreadRequired = isUnreadRequired;
        this.imageUrlDownloader = new RPURLDownloader();
        this.imageHeader = new HashMap<String, String>();
    }

    @Override
    public int getCount() {
        return notificationsList.size();
    }

    @Override
    public Object getItem(int position) {
        return notificationsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.list_notification, null);

            holder = new ViewHolder();

            holder.ivNotificationPic = (RPRoundImageView) view.findViewById(R.id.iv_notification_pic);
            holder.ivDropBowlPic = (RPRoundImageView) view.findViewById(R.id.iv_drop_bowl_pic);
            holder.tvNotification = (RPCustomTextView) view.findViewById(R.id.tv_notification_name);
            holder.tvNotificationDate = (RPCustomTextView) view.findViewById(R.id.tv_notification_date);
            holder.tvDropBowlName = (RPCustomTextView) view.findViewById(R.id.tv_drop_bowl_name);
            holder.dropBowlInfoContainer = (RelativeLayout) view.findViewById(R.id.rl_dropBowl_info_container);
            holder.notificationContainer = (RelativeLayout) view.findViewById(R.id.rl_notification);
            holder.notificationContainer.setOnClickListener(onClickListener);
            view.setTag(holder);
            // Registers this adapter as the downloader's listener; each new row sets the same
            // object again.
            imageUrlDownloader.setUrlDownloadCompleteListener(this);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        RPNotification notification = notificationsList.get(position);

        if (notification != null) {
            // Both pictures are reset to the default image, with a null URL for the user picture,
            // so a recycled row starts from the default before this notification's images are
            // chosen.
            holder.ivNotificationPic.setDefaultImageResId(R.drawable.layer_list_default_round_corner_thumb_image);
            holder.ivNotificationPic.setImageUrl(null, VolleyHelper.getInstance(parent.getContext()).getImageLoader(), new HashMap<String, String>());
            holder.ivDropBowlPic.setDefaultImageResId(R.drawable.layer_list_default_round_corner_thumb_image);

            int notificationId = notification.getRippleNotificationId();
            // The download request carries only the notification id, and the callback receives
            // that id back to find the entry.
            List<NameValuePair> nameValuePairs = new ArrayList<>();

            NameValuePair notificationParamsObject = new BasicNameValuePair("notificationId", String.valueOf(notificationId));
            nameValuePairs.add(notificationParamsObject);

            holder.notificationContainer.setTag(notification);
            String packagename = parent.getContext().getPackageName();
            // getMessage holds a resource name, not text; getIdentifier returns 0 when no string
            // has that name, getString(0) then throws NotFoundException, which is caught below,
            // and the message stays empty.
            int resId = parent.getResources().getIdentifier(notification.getMessage(), "string", packagename);
            String message = "";
            holder.tvNotificationDate.setText(getDate(notification.getCreated()));

            try {
                message = parent.getResources().getString(resId);
            } catch (Resources.NotFoundException exception) {
                exception.printStackTrace();
                RPUtility.CCDisplayLog("Not able to find resource, resId:" + resId + " message:" + notification.getMessage());
            }

            String dropBowlId = null;
            Map<String, String> header = RPUtility.getHeader(LayoutInflater.from(parent.getContext()).getContext());
            holder.tvNotification.setText(message);

            // Each parameter key found in the message replaces its colon-prefixed placeholder; for
            // example, a message of Hi :name with key name and value Ann becomes Hi Ann. The same
            // pass also handles three special keys.
            for (NotificationParameters keyData : notification.getNotificationParameters()) {
                if (message.contains(keyData.getParameterKey())) {
                    String value = keyData.getParameterValue();
                    message = message.replace(":" + keyData.getParameterKey(), value.toString());
                }

                holder.tvNotification.setText(message);

                // A userId parameter means the row shows a user picture: the stored URL if the
                // callback already set one, otherwise a download is requested.
                if (keyData.getParameterKey().equals("userId")) {
                    if (notification.getNotificationPicUrl() != null) {
                        holder.ivNotificationPic.setImageUrl(notification.getNotificationPicUrl(), VolleyHelper.getInstance(parent.getContext()).getImageLoader(), new HashMap<String, String>());
                    } else {
                        imageUrlDownloader.downloadImage(parent.getContext(), header, nameValuePairs, notificationId);
                    }
                }

                if (keyData.getParameterKey().equals("dropBowlId")) {
                    dropBowlId = keyData.getParameterValue();
                }

                if (keyData.getParameterKey().equals("dropBowlName")) {
                    holder.tvDropBowlName.setText(keyData.getParameterValue());
                }
            }

            // Only notifications with a dropBowlId show the drop bowl block, and its picture
            // follows the same rule of stored URL or download.
            if (dropBowlId != null) {
                holder.dropBowlInfoContainer.setVisibility(View.VISIBLE);

                if (notification.getDropBowlPicUrl() != null) {
                    holder.ivDropBowlPic.setImageUrl(notification.getDropBowlPicUrl(), VolleyHelper.getInstance(parent.getContext()).getImageLoader(), new HashMap<String, String>());
                } else {
                    imageUrlDownloader.downloadImage(parent.getContext(), header, nameValuePairs, notificationId);
                }
            } else {
                holder.ivDropBowlPic.setDefaultImageResId(R.drawable.layer_list_default_round_corner_thumb_image);
                holder.dropBowlInfoContainer.setVisibility(View.GONE);
            }
            if(isUnreadRequired){
                // getIsRead is compared with the string "true", so any other value, including a
                // different case, counts as unread.
                if (notification.getIsRead().equals("true")) {
                    holder.notificationContainer.setBackgroundResource(R.color.transparent);
                } else {
                    holder.notificationContainer.setBackgroundResource(R.color.unread_notification);
                }
            }
        }
        return view;
    }

    @Override
    public void onUrlDownloadCompleteCallback(String response, int notificationId, int imageType) {

        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean error = jsonObject.optBoolean("hasError");

            if (!error) {
                JSONObject obj = jsonObject.getJSONObject("model");
                String userImageUrl = obj.optString("rippleUserImageUrl");
                String dropBowlImageUrl = obj.optString("dropBowlImageUrl");

                // The list may have been replaced since the request was made, so the notification
                // is found by the id the request was made for, not by its row.
                for (int i = 0; notificationsList != null && i < notificationsList.size(); i++) {
                    RPNotification notification = notificationsList.get(i);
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
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * Formats epoch milliseconds as an abbreviated month, a two-digit day, a four-digit year and
     * 24-hour time, using the device's default time zone.
     */
    private String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        String date = DateFormat.format("MMM dd, yyyy HH:mm", cal).toString();
        return date;
    }

    /**
     * Detaches this adapter so a late download reply no longer calls back into it; getView uses
     * the downloader without a null check, so call this only once the list no longer shows rows.
     */
    public void clearListeners() {
        if (imageUrlDownloader != null) {
            imageUrlDownloader.setUrlDownloadCompleteListener(null);
        }
        imageUrlDownloader = null;
    }

    public static class ViewHolder {
        private RPRoundImageView ivNotificationPic = null;
        private RPRoundImageView ivDropBowlPic = null;
        private RPCustomTextView tvNotification = null;
        private RPCustomTextView tvDropBowlName = null;
        private RPCustomTextView tvNotificationDate = null;
        private RelativeLayout dropBowlInfoContainer = null;
        private RelativeLayout notificationContainer = null;
    }
}
