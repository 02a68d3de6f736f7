/*
 * Lists the members of a drop bowl as flippable cards showing name, job, company, status and a
 * picture loaded over the network, and decides for each member whether a card-exchange button or a
 * request-status label is shown. getView recycles rows through a ViewHolder, binds the
 * RPRippleUser at the position, and asks RPDatabaseHelper for the signed-in user and, when a
 * request has been received, whether the member is already a contact. Flips report back to onFlip,
 * which records the new state on the member object and adds a statistics record, so the card's
 * face survives row recycling.
 */
package com.belrinia.uicontrols;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.belrinia.R;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPStatistics;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.FlipViewLayout;
import com.belrinia.views.RPCustomBoldTextView;
import com.belrinia.views.RPCustomTextView;
import com.belrinia.views.RPRoundedCornerImageView;

import java.util.ArrayList;
import java.util.Map;

public class RPDropBowlExploreListAdapter extends BaseAdapter implements FlipViewLayout.OnFlipCallback {


    /**
     * Shared with the caller and read directly; getCount takes its size without a null check, so
     * it must be set.
     */
    private ArrayList<RPRippleUser> rippleUsers = null;
    /**
     * Set on every row's exchange button, whose tag is the member that row shows.
     */
    private View.OnClickListener onClickListener = null;
    /**
     * Reassigned from RPDatabaseHelper.getInstance on every getView and on flips.
     */
    private RPDatabaseHelper databaseHelper = null;
    private Context context = null;

    public RPDropBowlExploreListAdapter(ArrayList<RPRippleUser> rippleUsers, View.OnClickListener onClickListener, Context context) {

        this.rippleUsers = rippleUsers;
        this.onClickListener = onClickListener;
        this.context = context;
    }

    @Override
    public int getCount() {
        return rippleUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return rippleUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Reuses convertView when given; otherwise it inflates the row, caches its children in a
     * holder and registers for flips. Everything below runs on every call, including two database
     * lookups and, for received requests, a third.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_dropbowl_explore, null);
            viewHolder = new ViewHolder();

            viewHolder.flipViewLayout = (FlipViewLayout) convertView.findViewById(R.id.fv_drop_bowl_explore);
            viewHolder.imageView = (RPRoundedCornerImageView) convertView.findViewById(R.id.imageView_drop_bowl_list_profile_image);
            viewHolder.tvName = (RPCustomBoldTextView) convertView.findViewById(R.id.tv_drop_bowl_explore_list_name);
            viewHolder.tvJob = (RPCustomBoldTextView) convertView.findViewById(R.id.tv_drop_bowl_explore_list_job);
            viewHolder.tvCompany = (RPCustomBoldTextView) convertView.findViewById(R.id.tv_drop_bowl_explore_list_company);
            viewHolder.tvStatus = (RPCustomTextView) convertView.findViewById(R.id.tv_drop_bowl_explore_list_status);
            viewHolder.tvRequestStatus = (RPCustomBoldTextView) convertView.findViewById(R.id.tv_drop_bowl_explore_list_request_status);
            viewHolder.exchangeButton = (ImageButton) convertView.findViewById(R.id.imageButton_drop_bowl_explore_list_exchange);

            // A new card starts unflipped. The shown face is set again below from the member's
            // stored flag.
            viewHolder.flipViewLayout.resetFilp();
            viewHolder.flipViewLayout.setOnFlipCallback(this);
            convertView.setTag(viewHolder);
        } else {
            // we've just avoided calling findViewById() on resource every time
            // just use the viewHolder
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, for recycled rows as well as new ones.
        viewHolder.exchangeButton.setOnClickListener(onClickListener);

        RPRippleUser rippleUser = rippleUsers.get(position);
        // The member is tagged under the same key on both the row and its FlipViewLayout. onFlip
        // reads it from whichever view the flip callback passes.
        convertView.setTag(R.id.rl_drop_bowl_explore_container_front, rippleUser);

        viewHolder.flipViewLayout.setTag(R.id.rl_drop_bowl_explore_container_front, rippleUser);
        // Restores this member's own flip state, since a recycled card may show the previous
        // member's face.
        viewHolder.flipViewLayout.setFilpView(rippleUser.getIsFlipped());

        // Lets the shared click listener receive the member through the clicked view's tag.
        viewHolder.exchangeButton.setTag(rippleUser);
        viewHolder.tvName.setText(rippleUser.getFirstName() + ' ' + rippleUser.getLastName());

        viewHolder.tvCompany.setText(rippleUser.getCompany());
        viewHolder.tvJob.setText(rippleUser.getJob());
        viewHolder.tvStatus.setText(rippleUser.getStatus());
        viewHolder.imageView.setTag(R.id.imageView, rippleUser);
        viewHolder.imageView.setTag(viewHolder);
        viewHolder.imageView.setDefaultImageResId(R.drawable.layer_usercontact_list);

        // A fixed service path with the member's user id appended. Headers come from RPUtility,
        // and the shared Volley image loader fetches the picture behind the default drawable.
        String URL = "https://www.cardservice.example/services/accountservice/getpicture/" + rippleUser.getRippleUserId();
        Map<String, String> header = RPUtility.getHeader(LayoutInflater.from(parent.getContext()).getContext());
         viewHolder.imageView.setImageUrl(URL , VolleyHelper.getInstance(parent.getContext()).getImageLoader(), header);


        // White text over a set picture, blue otherwise. All four views are set in both branches
        // for recycled rows.
        if (rippleUser.getIsImageSet()) {
            viewHolder.tvName.setTextColor(parent.getContext().getResources().getColor(R.color.CCWhite));
            viewHolder.tvJob.setTextColor(parent.getContext().getResources().getColor(R.color.CCWhite));
            viewHolder.tvCompany.setTextColor(parent.getContext().getResources().getColor(R.color.CCWhite));
            viewHolder.tvRequestStatus.setTextColor(parent.getContext().getResources().getColor(R.color.CCWhite));
        } else {
            viewHolder.tvName.setTextColor(parent.getContext().getResources().getColor(R.color.BaseBlue));
            viewHolder.tvJob.setTextColor(parent.getContext().getResources().getColor(R.color.BaseBlue));
            viewHolder.tvCompany.setTextColor(parent.getContext().getResources().getColor(R.color.BaseBlue));
            viewHolder.tvRequestStatus.setTextColor(parent.getContext().getResources().getColor(R.color.BaseBlue));
        }


        // The signed-in user is compared by user id on every bind.
        databaseHelper = RPDatabaseHelper.getInstance(parent.getContext());
        RPRippleUser currentUser = databaseHelper.getCurrentUser();

        // The signed-in user's own card shows neither the exchange button nor a status label.
        if (rippleUser.getRippleUserId().equals(currentUser.getRippleUserId())) {
            viewHolder.exchangeButton.setVisibility(View.INVISIBLE);
            viewHolder.tvRequestStatus.setVisibility(View.INVISIBLE);
        } else {
            // With no request either way the exchange button is offered. A request sent but not
            // received hides the button and shows the "request sent" label.
            if (!rippleUser.getIsReceivedCardExchangeRequest() && !rippleUser.getIsSentCardExchangeRequest()) {
                viewHolder.exchangeButton.setVisibility(View.VISIBLE);
                viewHolder.tvRequestStatus.setVisibility(View.INVISIBLE);

            } else if (!rippleUser.getIsReceivedCardExchangeRequest() && rippleUser.getIsSentCardExchangeRequest()) {
                viewHolder.exchangeButton.setVisibility(View.INVISIBLE);
                viewHolder.tvRequestStatus.setText(parent.getContext().getString(R.string.request_sent_drop_bowl_explore));
                viewHolder.tvRequestStatus.setVisibility(View.VISIBLE);
            } else {
                // Check whether the user is already in the contact list.
                Boolean isPresent = databaseHelper.checkContactRippleUser(Integer.parseInt(rippleUser.getRippleUserId()));
                // Reached whenever a request was received, sent or not. The id string is parsed as
                // an int for the lookup, so a non-numeric id throws NumberFormatException. Members
                // already among the contacts get the "already present" label; otherwise both
                // controls stay hidden.
                if (isPresent) {
                    viewHolder.exchangeButton.setVisibility(View.INVISIBLE);
                    viewHolder.tvRequestStatus.setText(parent.getContext().getString(R.string.user_present_drop_bowl_explore));
                    viewHolder.tvRequestStatus.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.exchangeButton.setVisibility(View.INVISIBLE);
                    viewHolder.tvRequestStatus.setVisibility(View.INVISIBLE);
                }
            }
        }
        return convertView;
    }

    @Override
    public void onFlip(boolean isFlipped, View v) {
        if (v.getTag(R.id.rl_drop_bowl_explore_container_front) instanceof RPRippleUser) {
            RPRippleUser rippleUser = (RPRippleUser) v.getTag(R.id.rl_drop_bowl_explore_container_front);
            rippleUser.setIsFlipped(isFlipped);
            if (rippleUsers != null) {
                databaseHelper = RPDatabaseHelper.getInstance(context);
                databaseHelper.addStatistics(new RPStatistics(rippleUser));
            }
        }
    }

    /**
     * Child views of one row, found once at inflation and reused on every rebind.
     */
    public static class ViewHolder {

        private FlipViewLayout flipViewLayout;
        private RPRoundedCornerImageView imageView = null;
        public RPCustomBoldTextView tvName = null;
        public RPCustomBoldTextView tvJob = null;
        public RPCustomBoldTextView tvCompany = null;
        public RPCustomBoldTextView tvRequestStatus = null;
        private RPCustomTextView tvStatus = null;
        private ImageButton exchangeButton = null;
    }

}
