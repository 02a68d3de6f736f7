/*
 * Shows contact cards in a RecyclerView, where each row is either a full card or a letter header,
 * chosen from the user's name fields. Binding reads mDataset by position. A thumbnail comes from a
 * saved local file when the user has one; otherwise it is loaded from its URL and also handed to
 * RPImageDownloader with the row position as tag. When that download finishes, the callback saves
 * a scaled PNG and records its path in the database and on the user, so later binds take the
 * local-file branch. Taps on a card or its share icon pass the bound user to the registered
 * listener.
 */
package com.belrinia.contacts.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.model.RPPhone;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.VolleyHelper;
import com.belrinia.uicontrols.CircleTransform;
import com.belrinia.utility.RPUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Adapter for displaying a list of {@link RPRippleUser}.
 */
public class RPRippleCardAdapter extends RecyclerView.Adapter<RPRippleCardAdapter.RippleCardHolder> implements RPImageDownloader.ImageDownloadCompleteListener {

    /**
     * Static, so one listener is shared by every instance of this adapter, and the last
     * setOnItemClickListener call on any instance replaces it for all.
     */
    private static RippleContactOnClickListener rippleContactOnClickListener;
    private static String LOG_TAG = "RippleContactListAdapter";
    private List<RPRippleUser> mDataset;
    private HashMap<String, RPRippleUser> selectedUsers = new HashMap<String, RPRippleUser>();
    private RPImageDownloader imageDownloader;
    private Context context;
    /**
     * Region code used to parse phone numbers written without a country prefix. It is set once, in
     * the constructor.
     */
    private String defaultRegion;
    private static final String RIPPLE_THUMBNAIL_PIC_PREFIX = "user_thumbnail_pic_";

    /**
     * The downloader is built on the application-wide Volley image loader and reports back to this
     * adapter. The region comes from the device's calling code: "+91" has "+" stripped, becomes
     * 91, and libphonenumber maps it to a region. A null or empty code keeps the "IN" fallback. A
     * code with other non-digit characters makes parseInt throw out of the constructor.
     */
    public RPRippleCardAdapter(Context activityContext, List<RPRippleUser> myDataset) {
        mDataset = myDataset;
        context = activityContext;
        imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(activityContext.getApplicationContext()).getImageLoader());
        imageDownloader.setImageDownloadCompleteListener(RPRippleCardAdapter.this);
        String countryCallCodeString = RPUtility.getCountryCode(activityContext);
        defaultRegion = "IN";
        if (countryCallCodeString != null && !countryCallCodeString.equals("")) {
            countryCallCodeString = countryCallCodeString.replaceAll(Pattern.quote("+"), "");
            defaultRegion = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(countryCallCodeString));
        }

    }

    public void setOnItemClickListener(RippleContactOnClickListener onClickListener) {

        rippleContactOnClickListener = onClickListener;
    }

    /**
     * Swaps the list reference without notifying, so the caller must call notifyDataSetChanged.
     * Downloads still in flight are matched by position against whichever list is current when
     * they finish.
     */
    public void setDataset(ArrayList<RPRippleUser> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public RPRippleCardAdapter.RippleCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ripple_contact_card, parent, false);
        RPRippleCardAdapter.RippleCardHolder rippleContactHolder = new RPRippleCardAdapter.RippleCardHolder(v);
        return rippleContactHolder;
    }

    @Override
    public void onBindViewHolder(RPRippleCardAdapter.RippleCardHolder holder, final int position) {
        try {
            RPRippleUser user = mDataset.get(position);
            // A row is a full card when the last name is non-null and is either non-empty or
            // paired with a first name that is not exactly one character long. Otherwise it is a
            // header: first name "B" with last name "" shows "B", and any null last name also
            // gives a header.
            if (user.getLastName() != null && (!user.getLastName().equals("") || user.getFirstName().length()!=1)) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.alphabetLine.setVisibility(View.INVISIBLE);
                holder.firstLine.setText(RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()));
                holder.secondLine.setText(user.getJob() + ", " + user.getCompany());

                // A null or empty status hides the container, but a whitespace-only status is
                // shown, trimmed to empty text.
                if ((user.getStatus() == null || user.getStatus().isEmpty())) {
                    holder.rl_statusContainer.setVisibility(View.GONE);
                } else {
                    holder.tv_status.setText(user.getStatus().trim());
                    holder.rl_statusContainer.setVisibility(View.VISIBLE);
                }


                // A saved local thumbnail path wins, and a whitespace-only path counts as missing.
                if (user.getThumbnailPicLocalUrl() != null && !user.getThumbnailPicLocalUrl().trim().equals("")) {

                    File fileUrl = new File(user.getThumbnailPicLocalUrl());
                    Picasso.with(context).load(fileUrl).transform(new CircleTransform(2, ContextCompat.getColor(context, R.color.CCWhite))).placeholder(R.drawable.thumb_image_place_holder).error(R.drawable.thumb_image_place_holder).into(holder.icon);

                } else {

                    // Clearing first keeps a recycled holder from showing the previous row's
                    // picture while the new one loads.
                    holder.icon.setImageBitmap(null);
                    Map<String, String> header = new HashMap<String, String>();
                    // The position is the tag, so the downloaded image can be cached for this user
                    if (user.getThumbnail() != null) {
                        imageDownloader.downloadImage(user.getThumbnail(), header, new Integer(position), true);
                    }
                    // The remote URL is shown at once through Picasso. The downloader's result is
                    // used only by onImageDownloadCompleteCallback, to save a local copy.
                    Picasso.with(context).load(user.getThumbnail()).transform(new CircleTransform(2, ContextCompat.getColor(context, R.color.CCWhite))).placeholder(R.drawable.thumb_image_place_holder).error(R.drawable.thumb_image_place_holder).into(holder.icon);

                }
                // Both listeners capture the position at bind time and look the user up again in
                // mDataset when tapped.
                holder.rl_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rippleContactClicked(position);
                    }
                });

                holder.iv_share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rippleContactShare(position);
                    }
                });

                // To show Phone Number
                if (user.getContactNumbers() != null && user.getContactNumbers().size() > 0) {
                    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

                    // Only the first number is shown. A number without a "+" prefix is read as
                    // local to defaultRegion and printed in international form. An unparsable
                    // number throws NumberParseException, which the catch below turns into a
                    // hidden number field.
                    Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(((RPPhone) user.getContactNumbers().get(0)).getPhoneNumber(), defaultRegion);
                    holder.tv_phoneNumber.setText(phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                    holder.tv_phoneNumber.setVisibility(View.VISIBLE);
                } else {
                    holder.tv_phoneNumber.setVisibility(View.GONE);
                }
            } else {
                // The first name "Invite_people_12345" gets a header with no letter. Any other
                // header shows its first name in upper case.
                if (user.getFirstName().equals("Invite_people_12345")) {
                    holder.alphabetLine.setVisibility(View.INVISIBLE);
                    holder.alphabetLine.setText("");
                } else {
                    holder.alphabetLine.setVisibility(View.VISIBLE);
                    holder.alphabetLine.setText(user.getFirstName().toUpperCase());
                }
                // Header rows hide the picture and blank both card lines.
                holder.icon.setVisibility(View.INVISIBLE);
                holder.firstLine.setText("");
                holder.secondLine.setText("");
            }
        } catch (Exception e) {
            // Any failure ends this row's bind at the step that threw. The number is hidden and the
            // failure is logged.
            holder.tv_phoneNumber.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Both click handlers do nothing when no listener is registered.
     */
    private void rippleContactClicked(int position) {
        RPRippleUser rpRippleUser = (RPRippleUser) mDataset.get(position);

        if (rippleContactOnClickListener != null) {
            rippleContactOnClickListener.onContactClick(rpRippleUser);
        }
    }

    private void rippleContactShare(int position) {
        RPRippleUser rpRippleUser = (RPRippleUser) mDataset.get(position);

        if (rippleContactOnClickListener != null) {
            rippleContactOnClickListener.shareCard(rpRippleUser);
        }
    }

    /**
     * Saves the downloaded thumbnail, scaled to 50dp, and stores its local path for the user.
     */
    @Override
    public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {
        try {
            Integer position = (Integer) tag;
            // The tag is the bind position, checked only against the current list size, and a null
            // bitmap is ignored. The file is named from the prefix and the user's ripple id.
            if (mDataset != null && mDataset.size() > position && bitmap != null) {
                RPRippleUser user = mDataset.get(position);
                File thumbnailPictureFile = RPUtility.getFileToBeSaved(context, RIPPLE_THUMBNAIL_PIC_PREFIX + user.getRippleUserId() + ".png");

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(thumbnailPictureFile);
                    // Scaled to a 50dp square without filtering, whatever the source aspect ratio;
                    // at density 2.0 that is 100 by 100 pixels. PNG is lossless, so the quality
                    // value 100 has no effect.
                    Bitmap picture = Bitmap.createScaledBitmap(bitmap, convertDpTpPixels(50), convertDpTpPixels(50), false);
                    picture.compress(Bitmap.CompressFormat.PNG, 100, fos);

                    RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(context);
                    // The path goes to both the database and the in-memory user, so the row's next
                    // bind uses Picasso's file branch.
                    databaseHelper.updateThumbnailLocalPath(user.getRippleUserId(), thumbnailPictureFile.getAbsolutePath());

                    user.setThumbnailPicLocalUrl(thumbnailPictureFile.getAbsolutePath());

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds dp times density to the nearest pixel by adding 0.5 before truncating: 50dp at
     * density 1.5 gives 75.5, so 75; at density 0.75 it gives 38.
     */
    private int convertDpTpPixels(int padding_in_dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
        return padding_in_px;
    }

    /**
     * Views are looked up once per holder and then reused across binds.
     */
    public static class RippleCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView firstLine;
        TextView secondLine;
        TextView alphabetLine;
        TextView tv_phoneNumber;
        ImageView icon;
        RelativeLayout rl_container;
        ImageView iv_share;
        View rl_statusContainer;
        TextView tv_status;

        public RippleCardHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.thumbnail_icon);
            firstLine = (TextView) v.findViewById(R.id.firstLine);
            secondLine = (TextView) v.findViewById(R.id.secondLine);
            tv_phoneNumber = (TextView) v.findViewById(R.id.tv_phone_number);
            alphabetLine = (TextView) v.findViewById(R.id.alphabetLine);
            rl_container = (RelativeLayout) v.findViewById(R.id.rl_container);
            iv_share = (ImageView) v.findViewById(R.id.iv_share);
            rl_statusContainer =  v.findViewById(R.id.rl_status_container);
            tv_status = (TextView)v.findViewById(R.id.tv_status);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            }
        }
    }

    /**
     * Adds every user in the current mDataset, keyed by ripple user id, so users sharing an id
     * keep only the last one. Earlier selections stay.
     */
    public void selectAll() {

        Iterator<RPRippleUser> it = mDataset.iterator();
        while (it.hasNext()) {
            RPRippleUser rpRippleUser = (RPRippleUser) it.next();
            selectedUsers.put(rpRippleUser.getRippleUserId(), rpRippleUser);
        }
        this.notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedUsers.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Returns the map's live values view, in hash order rather than selection order, so later
     * selection changes show through it.
     */
    public Collection<RPRippleUser> getSelectedUsers() {
        return selectedUsers.values();
    }

    @Override
    public int getItemCount() {
        // mDataset must be non-null here, and an empty list shows no rows.
        return mDataset.size();
    }

    public interface RippleContactOnClickListener {
        void onContactClick(RPRippleUser contact);

        void shareCard(RPRippleUser contact);
    }

}
