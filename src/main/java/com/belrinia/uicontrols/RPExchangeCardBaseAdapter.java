/*
 * Binds user cards for a card-exchange list, where each row holds a flip layout, a profile picture
 * fetched by user id, and the user's name, job, company and status. Two flags pick the row's
 * overlay tint and the visibility of its add and exchange buttons: whether an exchange request was
 * received from the user and whether one was sent to them. A lookup in the local RPDatabaseHelper
 * and the user's contact-present flag refine that choice. Both buttons share the click listener
 * passed in and carry the user as a tag. userList is static, so every instance reads the list from
 * the most recent constructor call.
 */
package com.belrinia.uicontrols;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.belrinia.R;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.FlipViewLayout;
import com.belrinia.views.RPCustomAddButton;
import com.belrinia.views.RPCustomBoldTextView;
import com.belrinia.views.RPCustomTextView;
import com.belrinia.views.RPRoundedCornerImageView;

import java.util.ArrayList;
import java.util.Map;

public class RPExchangeCardBaseAdapter extends BaseAdapter implements FlipViewLayout.OnFlipCallback {
    /**
     * Static, so all instances of this adapter share it and each constructor call replaces it.
     */
    private static ArrayList<RPRippleUser> userList;
    /**
     * Points at the holder of the row currently being bound and is reassigned in every getView
     * call.
     */
    ViewHolder holder;
    View.OnClickListener onClickListener;
    /**
     * Fetched through RPDatabaseHelper.getInstance only in the branches that need a contact
     * lookup.
     */
    private RPDatabaseHelper databaseHelper;


    public RPExchangeCardBaseAdapter(ArrayList<RPRippleUser> contacts, View.OnClickListener onClickListener) {
        this.userList = contacts;
        this.onClickListener = onClickListener;
    }

    public static class ViewHolder {
        public RPCustomBoldTextView tvName = null;
        public RPCustomBoldTextView tvJob = null;
        public RPCustomBoldTextView tvCompany = null;
        public RPCustomBoldTextView tvRequestStatus = null;
        private FlipViewLayout flipViewLayout;
        private RPRoundedCornerImageView imageView = null;
        private RPCustomTextView tvStatus = null;
        private ImageButton exchangeButton = null;
        private RPCustomAddButton addButton = null;
        private View cardLayer = null;
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public Object getItem(int i) {
        return userList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Views are found, listeners attached and the flip callback registered only when a row is
        // inflated; recycled rows get the same holder back from the tag.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_exchange_card, null);
            holder = new ViewHolder();
            holder.flipViewLayout = (FlipViewLayout) view.findViewById(R.id.fv_drop_bowl_explore);
            holder.imageView = (RPRoundedCornerImageView) view.findViewById(R.id.imageView_drop_bowl_list_profile_image);
            holder.tvName = (RPCustomBoldTextView) view.findViewById(R.id.tv_drop_bowl_explore_list_name);
            holder.tvJob = (RPCustomBoldTextView) view.findViewById(R.id.tv_drop_bowl_explore_list_job);
            holder.tvCompany = (RPCustomBoldTextView) view.findViewById(R.id.tv_drop_bowl_explore_list_company);
            holder.tvStatus = (RPCustomTextView) view.findViewById(R.id.tv_drop_bowl_explore_list_status);
            holder.tvRequestStatus = (RPCustomBoldTextView) view.findViewById(R.id.tv_drop_bowl_explore_list_request_status);
            holder.exchangeButton = (ImageButton) view.findViewById(R.id.imageButton_exchange_card);
            holder.exchangeButton.setOnClickListener(onClickListener);
            holder.addButton = (RPCustomAddButton) view.findViewById(R.id.imageButton_add_card);
            holder.addButton.setOnClickListener(onClickListener);
            holder.cardLayer = view.findViewById(R.id.card_layer);

            // The flip state is reset only for newly inflated rows, not when a recycled row is
            // bound to another user.
            holder.flipViewLayout.resetFilp();
            holder.flipViewLayout.setOnFlipCallback(this);

            //set tag to view
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }


        RPRippleUser user = userList.get(i);

        if (user != null) {
            // The keyed tag carries the user and the plain tag carries the holder, so code holding
            // just the image view can reach both.
            holder.imageView.setTag(R.id.imageView, user);
            holder.imageView.setTag(holder);

            holder.imageView.setDefaultImageResId(R.drawable.layer_usercontact_list);

            // The picture URL is the fixed service path with the user's id appended.
            String URL = "https://api.cardhost.example/services/accountservice/getpicture/" + user.getRippleUserId();

            Map<String, String> header = RPUtility.getHeader(LayoutInflater.from(viewGroup.getContext()).getContext());
            // The request headers from RPUtility.getHeader are sent with the image request.
            holder.imageView.setImageUrl(URL, VolleyHelper.getInstance(viewGroup.getContext()).getImageLoader(), header);

            // The shared listener reads these tags to know which user's button was tapped.
            holder.exchangeButton.setTag(user);
            holder.addButton.setTag(user);

            holder.tvName.setText(user.getFirstName() + " " + user.getLastName());
            holder.tvCompany.setText(user.getCompany());
            holder.tvJob.setText(user.getJob());
            holder.tvStatus.setText(user.getStatus());

            // Text is white for users with an image set and BaseBlue otherwise; both branches set
            // all four colours, so a recycled row never keeps its old ones.
            if (user.getIsImageSet()) {

                holder.tvName.setTextColor(viewGroup.getContext().getResources().getColor(R.color.CCWhite));
                holder.tvJob.setTextColor(viewGroup.getContext().getResources().getColor(R.color.CCWhite));
                holder.tvCompany.setTextColor(viewGroup.getContext().getResources().getColor(R.color.CCWhite));
                holder.tvRequestStatus.setTextColor(viewGroup.getContext().getResources().getColor(R.color.CCWhite));

            } else {
                holder.tvName.setTextColor(viewGroup.getContext().getResources().getColor(R.color.BaseBlue));
                holder.tvJob.setTextColor(viewGroup.getContext().getResources().getColor(R.color.BaseBlue));
                holder.tvCompany.setTextColor(viewGroup.getContext().getResources().getColor(R.color.BaseBlue));
                holder.tvRequestStatus.setTextColor(viewGroup.getContext().getResources().getColor(R.color.BaseBlue));
            }

            // The four branches cover every combination of the received and sent flags, and each
            // sets the overlay and both buttons' visibility, so no recycled row keeps a previous
            // user's state. With neither flag set, a user already in local contacts gets the
            // transparent tint and no buttons; anyone else gets the grey tint and only the
            // exchange button.
            if ((!user.getIsReceivedCardExchangeRequest()) && (!user.getIsSentCardExchangeRequest())) {


                // parseInt throws NumberFormatException for an id that is not a decimal integer,
                // and nothing here catches it.
                int rippleID = Integer.parseInt(user.getRippleUserId());
                //get database instance
                databaseHelper = RPDatabaseHelper.getInstance(viewGroup.getContext());
                Boolean res = databaseHelper.checkContactRippleUser(rippleID);
                if (res) {
                    holder.cardLayer.setBackgroundResource(R.drawable.shape_card_overlay_transparent_tint);
                    holder.addButton.setVisibility(View.INVISIBLE);
                    holder.exchangeButton.setVisibility(View.INVISIBLE);


                } else {
                    holder.cardLayer.setBackgroundResource(R.drawable.shape_card_overlay_grey_tint);
                    holder.addButton.setVisibility(View.INVISIBLE);
                    holder.exchangeButton.setVisibility(View.VISIBLE);

                }
            } else if ((!user.getIsReceivedCardExchangeRequest()) && (user.getIsSentCardExchangeRequest())) {
                // Sent but not received: grey tint with only the exchange button.
                holder.cardLayer.setBackgroundResource(R.drawable.shape_card_overlay_grey_tint);
                holder.addButton.setVisibility(View.INVISIBLE);
                holder.exchangeButton.setVisibility(View.VISIBLE);


            } else if ((user.getIsReceivedCardExchangeRequest()) && (!user.getIsSentCardExchangeRequest())) {
                // Received but not sent: green tint. The add button hides when the local database
                // already has the contact, and the exchange button hides when the user's
                // contact-present flag is set.
                holder.cardLayer.setBackgroundResource(R.drawable.shape_card_overlay_green_tint);
                holder.addButton.setVisibility(View.VISIBLE);
                holder.exchangeButton.setVisibility(View.VISIBLE);

                int rippleID = Integer.parseInt(user.getRippleUserId());
                //get database instance
                databaseHelper = RPDatabaseHelper.getInstance(viewGroup.getContext());
                Boolean contactRes = databaseHelper.checkContactRippleUser(rippleID);

                if (contactRes) {
                    holder.addButton.setVisibility(View.INVISIBLE);
                }
                else {
                    holder.addButton.setVisibility(View.VISIBLE);
                }

                if (user.getIsContactPresent()){
                    holder.exchangeButton.setVisibility(View.INVISIBLE);
                }
                else{
                    holder.exchangeButton.setVisibility(View.VISIBLE);
                }


            } else if ((user.getIsReceivedCardExchangeRequest()) && (user.getIsSentCardExchangeRequest())) {

                // Both flags set: the add button is always hidden, and the contact-present flag
                // picks either a grey tint with no exchange button or a green tint with it.
                holder.addButton.setVisibility(View.INVISIBLE);

                if (user.getIsContactPresent()){
                    holder.cardLayer.setBackgroundResource(R.drawable.shape_card_overlay_grey_tint);
                    holder.exchangeButton.setVisibility(View.INVISIBLE);
                }
                else{
                    holder.cardLayer.setBackgroundResource(R.drawable.shape_card_overlay_green_tint);
                    holder.exchangeButton.setVisibility(View.VISIBLE);
                }

            }


        }
        return view;
    }

    @Override
    public void onFlip(boolean isFlipped, View v) {

    }
}
