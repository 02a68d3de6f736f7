/*
 * Feeds a swipe-card stack with users. Each card shows the user's name, designation and profile
 * picture and has exchange and accept buttons. A single click listener dispatches on the tapped
 * view's id and forwards the user at that position to an RPCardActionListener.
 */
package com.belrinia.exchange.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.exchange.listener.RPCardActionListener;
import com.belrinia.model.RPRippleUser;
import com.belrinia.utility.RPUtility;

public class RPExchangeCardStackAdapter extends ArrayAdapter<RPRippleUser> {

    /**
     * Must be set before any button is tapped, because the forwarding methods call it without a
     * check.
     */
    private RPCardActionListener cardActionListener;

    public RPExchangeCardStackAdapter(Context context) {
        super(context, R.layout.layout_swipe_card_request);
    }

    /**
     * Fills and returns the view it is given and inflates nothing itself, so contentView must
     * already hold the card layout.
     */
    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        TextView tv_nameTextView = (TextView) contentView.findViewById(R.id.tv_full_name);
        TextView tv_designation = (TextView) contentView.findViewById(R.id.tv_designation);
        ImageView iv_profilePic = (ImageView) contentView.findViewById(R.id.iv_profile_pic);
        RelativeLayout rl_exchange = (RelativeLayout) contentView.findViewById(R.id.rl_exchange);
        RelativeLayout rl_accept = (RelativeLayout) contentView.findViewById(R.id.rl_accept);

        RPRippleUser rpRippleUser = getItem(position);
        // Produces the last name with its first letter upper-cased, then upper-cases the first
        // letter of the combined string.
        tv_nameTextView.setText(RPUtility.upperCaseFirst(rpRippleUser.getFirstName() + " " + RPUtility.upperCaseFirst(rpRippleUser.getLastName())));
        tv_designation.setText("" + rpRippleUser.getJob() + "," + rpRippleUser.getCompany());

        Picasso.with(getContext()).load(rpRippleUser.getProfilePicUrl()).placeholder(R.drawable.profile_pic_placeholder)
                .error(R.drawable.profile_pic_placeholder).into(iv_profilePic);

        // One listener serves both buttons and tells them apart by view id. Ids other than these
        // two are ignored.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_exchange:
                        exchangeCard(position);
                        break;
                    case R.id.rl_accept:
                        acceptCard(position);
                        break;
                }
            }
        };

        rl_exchange.setOnClickListener(onClickListener);
        rl_accept.setOnClickListener(onClickListener);

        return contentView;
    }

    /**
     * Looks up the user at the bound position and passes it on as the top card.
     */
    private void exchangeCard(int position) {
        cardActionListener.exchangeTopCard(getItem(position));
    }

    private void dismissRequest(int position) {
        cardActionListener.dismissRequest(getItem(position));
    }

    private void acceptCard(int position) {
        cardActionListener.acceptTopCard(getItem(position));
    }

    public void setCardActionListener(RPCardActionListener cardActionListener) {
        this.cardActionListener = cardActionListener;
    }
}
