/*
 * Shows users as a selectable contact list mixed with single-letter section rows, and tracks the
 * selection in a map keyed by ripple user id. Tapping a contact row or its selection marker
 * toggles that user and rebinds only that row. selectAll and clearSelection change the whole map
 * and rebind every row, and getSelectedUsers exposes the result. Thumbnails come from a saved
 * local file when one exists; otherwise the remote URL goes through Picasso, and a download whose
 * callback saves a 50 dp square PNG and records its path.
 */
package com.belrinia.carousel;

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

import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.VolleyHelper;
import com.belrinia.uicontrols.CircleTransform;
import com.belrinia.utility.RPUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RippleContactListAdapter extends RecyclerView.Adapter<RippleContactListAdapter.RippleContactHolder> implements RPImageDownloader.ImageDownloadCompleteListener {
    private ArrayList<RPRippleUser> mDataset;
    private Context context;
    /**
     * Selection keyed by ripple user id, so a user counts once however many rows show it, and each
     * bind checks membership by that id.
     */
    private HashMap<String, RPRippleUser> selectedUsers = new HashMap<>();
    /**
     * Static, so the listener set through any instance is the one that every holder of every
     * instance calls.
     */
    private static RippleContactOnClickListener rippleContactOnClickListener;
    private RPImageDownloader imageDownloader;

    private static final String RIPPLE_THUMBNAIL_PIC_PREFIX = "user_thumbnail_pic_";


    private static String LOG_TAG = "RippleContactListAdapter";

    /**
     * Registers itself as the click listener of its whole item view.
     */
    public static class RippleContactHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        ImageView icon;
        TextView firstLine;
        TextView secondLine;
        TextView alphabetLine;
        RelativeLayout rl_container;
        RelativeLayout rl_tabBorder;
        RelativeLayout rl_selected;

        public RippleContactHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.thumbnail_icon);
            firstLine = (TextView) itemView.findViewById(R.id.firstLine);
            secondLine = (TextView) itemView.findViewById(R.id.secondLine);
            alphabetLine = (TextView) itemView.findViewById(R.id.alphabetLine);
            rl_container = (RelativeLayout) itemView.findViewById(R.id.rl_container);
            rl_tabBorder = (RelativeLayout) itemView.findViewById(R.id.tab_border);
            rl_selected = (RelativeLayout) itemView.findViewById(R.id.rl_selected);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Acts only when the clicked view's id is rl_share_card; because the holder listens on
            // its item view, only an item whose root has that id asks the listener to invite
            // people.
            switch(v.getId()){
                case R.id.rl_share_card :
                    RippleContactListAdapter.rippleContactOnClickListener.invitePeople();
                    break;
            }
        }
    }

    /**
     * Host callbacks; the holder reaches invitePeople through the static field.
     */
    public interface RippleContactOnClickListener {
        public void onContactClick(RPRippleUser user);
        public void invitePeople();
    }

    public RippleContactListAdapter(ArrayList<RPRippleUser> myDataset, Context context) {
        mDataset = myDataset;
        this.context = context;
        // The downloader uses the application-wide Volley image loader and reports each finished
        // download back to this adapter.
        imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(context.getApplicationContext()).getImageLoader());
        imageDownloader.setImageDownloadCompleteListener(this);
    }

    public void setOnItemClickListener(RippleContactOnClickListener onClickListener) {
        // Writes the static field through this, so the last call on any instance applies to all of
        // them.
        this.rippleContactOnClickListener = onClickListener;
    }

    /**
     * Replaces the list without notifying and without clearing selectedUsers; download callbacks
     * for users missing from the new list are then ignored.
     */
    public void setDataset(ArrayList<RPRippleUser> myDataset) {
        this.mDataset = myDataset;
    }

    @Override
    public RippleContactHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ripple_contact, parent, false);
        RippleContactHolder rippleContactHolder = new RippleContactHolder(view);
        return rippleContactHolder;
    }

    @Override
    public void onBindViewHolder(RippleContactHolder holder, final int position) {
        RPRippleUser user = (RPRippleUser) mDataset.get(position);

        // Single-letter entries without a last name are alphabet section headers
        if (user.getLastName() == null || (user.getLastName().equals("")
                && user.getFirstName().length() == 1)) {

            // The invite marker entry reaches this branch only with a null last name, because its
            // first name is longer than one letter; it shows no letter.
            if(user.getFirstName().equals("Invite_people_12345")){
                holder.alphabetLine.setVisibility(View.INVISIBLE);
                holder.alphabetLine.setText("");
            }else {
                holder.alphabetLine.setVisibility(View.VISIBLE);
                holder.alphabetLine.setText(user.getFirstName().toUpperCase());
            }
            // Header rows hide the picture, border and marker and clear the text and click
            // listeners, because a recycled holder may still hold a contact's content.
            holder.icon.setVisibility(View.INVISIBLE);
            holder.firstLine.setText("");
            holder.secondLine.setText("");
            holder.rl_tabBorder.setVisibility(View.INVISIBLE);
            holder.rl_selected.setVisibility(View.INVISIBLE);
            holder.rl_container.setOnClickListener(null);
            holder.rl_selected.setOnClickListener(null);
        } else {

            holder.icon.setVisibility(View.VISIBLE);
            holder.alphabetLine.setVisibility(View.INVISIBLE);

            // Unlike the carousel card, names are not trimmed here.
            holder.firstLine.setText(RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()));
            // Job and company are joined with a comma and no space.
            holder.secondLine.setText(user.getJob() + "," + user.getCompany());

            holder.rl_tabBorder.setVisibility(View.VISIBLE);
            // Selection is looked up by user id, so the marker stays correct across rebinds and
            // recycling.
            if (selectedUsers.get(user.getRippleUserId()) != null) {
                holder.rl_selected.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE for unselected contacts, so the marker takes up no
                // space.
                holder.rl_selected.setVisibility(View.GONE);
            }

            // A saved thumbnail is loaded from its file and shaped by the same CircleTransform as
            // the remote case below.
            if (user.getThumbnailPicLocalUrl() != null && !user.getThumbnailPicLocalUrl().trim().equals("")) {
                File fileUrl = new File(user.getThumbnailPicLocalUrl());
                Picasso.with(context)
                        .load(fileUrl)
                        .transform(new CircleTransform(2, ContextCompat.getColor(context, R.color.text_gray)))
                        .placeholder(R.drawable.thumb_image_place_holder)
                        .error(R.drawable.thumb_image_place_holder)
                        .into(holder.icon);
            } else {
                // Clears the recycled holder's previous picture before the asynchronous loads
                // finish.
                holder.icon.setImageBitmap(null);
                Map<String, String> header = new HashMap<String, String>();
                if (user.getThumbnail() != null) {
                    // The tag is the user; the callback checks it against the current dataset.
                    imageDownloader.downloadImage(user.getThumbnail(), header, user, true);
                }
                Picasso.with(context)
                        .load(user.getThumbnail())
                        .transform(new CircleTransform(2, ContextCompat.getColor(context, R.color.text_gray)))
                        .placeholder(R.drawable.thumb_image_place_holder)
                        .error(R.drawable.thumb_image_place_holder)
                        .into(holder.icon);
            }


            // Both the row and its selection marker toggle this contact through the position
            // captured at bind time.
            holder.rl_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rippleContactClicked(position);
                }
            });
            holder.rl_selected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rippleContactClicked(position);
                }
            });

        }

    }

    /**
     * Toggles the user at that position: it is removed from the map if present and added
     * otherwise, then only that row is rebound. Example: the first tap adds the id and shows the
     * marker, and a second tap removes it and hides the marker.
     */
    private void rippleContactClicked(int position) {
        RPRippleUser rpRippleUser = mDataset.get(position);

        if (selectedUsers.get(rpRippleUser.getRippleUserId()) != null) {
            selectedUsers.remove(rpRippleUser.getRippleUserId());
        } else {
            selectedUsers.put(rpRippleUser.getRippleUserId(), rpRippleUser);
        }

        notifyItemChanged(position);
    }

    /**
     * Saves a downloaded thumbnail for a user still in the dataset; failures are printed and
     * swallowed, which leaves no local path, so the next bind downloads again.
     */
    @Override
	public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {
        try {
            RPRippleUser user = (RPRippleUser) tag;
            // Users no longer in the current dataset are dropped, e.g. after setDataset swapped in
            // another list.
            if (this.mDataset == null || !this.mDataset.contains(user)) {
                return;
            }
            if (bitmap != null) {

                // The file name is built from the thumbnail prefix and the user's ripple id.
                File thumbnailPictureFile = RPUtility.getFileToBeSaved(context, RIPPLE_THUMBNAIL_PIC_PREFIX + user.getRippleUserId() + ".png");

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(thumbnailPictureFile);
                    // 50 dp in pixels for the current screen, for example 75 px at density 1.5;
                    // the thumbnail is saved as a square of that size.
                    int thumbPixels = convertDpTpPixels(50);
                    Bitmap bitmapToSave = Bitmap.createScaledBitmap(bitmap, thumbPixels, thumbPixels, false);
                    // Saved as PNG, which is lossless, so the quality value of 100 does not change
                    // the output.
                    bitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(context);
                    databaseHelper.updateThumbnailLocalPath(user.getRippleUserId(), thumbnailPictureFile.getAbsolutePath());
                    // Setting the path on the user object makes its next bind load the file
                    // instead of downloading.
                    user.setThumbnailPicLocalUrl(thumbnailPictureFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fos.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rounding as in the carousel adapter: 50 dp at density 2.0 gives 100.5, truncated to
     * 100.
     */
    private int convertDpTpPixels(int padding_in_dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
        return padding_in_px;
    }

    /**
     * Adds every entry in the dataset, section rows included, then rebinds all rows.
     */
    public void selectAll() {
        for (RPRippleUser rpRippleUser : mDataset) {
            selectedUsers.put(rpRippleUser.getRippleUserId(), rpRippleUser);
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the selection and rebinds every row so all markers hide.
     */
    public void clearSelection() {
        selectedUsers.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the map's live values view, not a snapshot, so later selection changes show through
     * it.
     */
    public Collection<RPRippleUser> getSelectedUsers() {
        return selectedUsers.values();
    }

    @Override
    public int getItemCount() {
        // Section rows count as items too.
        return mDataset.size();

    }

}
