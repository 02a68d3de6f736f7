/*
 * Shows a RecyclerView list of RPRippleUser exchange requests, each row with a name, job and
 * company, an optional status, a profile picture and up to two action buttons. onBindViewHolder
 * stores the bound user as the tag of the row's three clickable areas. The view holder's click
 * handler reads that tag back and passes the user to the RPExchangeRequestListener through
 * showRippleCard, acceptCard or exchangeCard. The list given to the constructor is kept by
 * reference, and addedCard and removerRequest change it in place after an action and then redraw
 * every row.
 */
package com.belrinia.uicontrols;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.listener.RPExchangeRequestListener;
import com.belrinia.model.RPRippleUser;
import com.belrinia.utility.RPUtility;

import java.util.List;

public class RPExchangeRequestAdapter extends
        RecyclerView.Adapter {

    /**
     * May be null, and may be replaced later through setExchangeRequestListener; while it is null,
     * clicks on a row do nothing.
     */
    private RPExchangeRequestListener exchangeRequestListener;
    private List<RPRippleUser> exchangeRequests;
    private Context context;

    public RPExchangeRequestAdapter(Context context, List<RPRippleUser> exchangeRequests, RPExchangeRequestListener exchangeRequestListener) {

        this.context = context;
        this.exchangeRequests = exchangeRequests;
        this.exchangeRequestListener = exchangeRequestListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        // create a new view

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.exchange_request_row, null);

        ExchangeRequestViewHolder viewHolder = new ExchangeRequestViewHolder(view);
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(
            RecyclerView.ViewHolder holder, int position) {

        // The position indexes exchangeRequests directly, so the list must only change together
        // with a notify call, as addedCard and removerRequest do.
        RPRippleUser rippleUser = exchangeRequests.get(position);
        ExchangeRequestViewHolder exchangeRequestViewHolder = (ExchangeRequestViewHolder) holder;

        exchangeRequestViewHolder.tv_name.setText(RPUtility.upperCaseFirst(rippleUser.getFirstName()) + " " + RPUtility.upperCaseFirst(rippleUser.getLastName()));
        exchangeRequestViewHolder.tv_designation.setText(rippleUser.getJob() + ", " + rippleUser.getCompany());

        // A null or empty status hides the container with INVISIBLE, which keeps its space in the
        // row; a status of only spaces passes this check and shows as empty text after trim.
        if(rippleUser.getStatus() != null && !rippleUser.getStatus().isEmpty()){
            exchangeRequestViewHolder.tv_status.setText(rippleUser.getStatus().trim());
            exchangeRequestViewHolder.rl_statusContainer.setVisibility(View.VISIBLE);

        }else {
            exchangeRequestViewHolder.rl_statusContainer.setVisibility(View.INVISIBLE);
        }

        // Picasso shows the placeholder while the picture loads and the same drawable if the load
        // fails.
        Picasso.with(context).load(rippleUser.getProfilePicUrl()).placeholder(R.drawable.profile_pic_placeholder).error(R.drawable.profile_pic_placeholder).into(exchangeRequestViewHolder.iv_thumbnailPic);

        // Each clickable area carries the bound user as its tag, so onClick knows which user was
        // tapped without tracking positions; rebinding a recycled row replaces these tags.
        exchangeRequestViewHolder.rlAddCard.setTag(rippleUser);
        exchangeRequestViewHolder.rlExchange.setTag(rippleUser);
        exchangeRequestViewHolder.rlContainer.setTag(rippleUser);

        // The accept button is hidden once the contact has been added locally; the divider value
        // set here is overwritten by the check further down.
        if (rippleUser.isContactPresentLocally()) {
            exchangeRequestViewHolder.rlAddCard.setVisibility(View.GONE);
            exchangeRequestViewHolder.rlActionDivider.setVisibility(View.GONE);
        } else {
            exchangeRequestViewHolder.rlAddCard.setVisibility(View.VISIBLE);
            exchangeRequestViewHolder.rlActionDivider.setVisibility(View.VISIBLE);
        }

        // The exchange button is hidden when getIsContactPresent is true.
        if (rippleUser.getIsContactPresent()) {
            exchangeRequestViewHolder.rlExchange.setVisibility(View.GONE);
        } else {
            exchangeRequestViewHolder.rlExchange.setVisibility(View.VISIBLE);
        }

        // The divider shows only when both buttons are visible: a user added locally but not yet
        // present keeps only the exchange button, so the divider is hidden.
        if(exchangeRequestViewHolder.rlAddCard.getVisibility() == View.GONE || exchangeRequestViewHolder.rlExchange.getVisibility() == View.GONE){
            exchangeRequestViewHolder.rlActionDivider.setVisibility(View.GONE);
        }else {
            exchangeRequestViewHolder.rlActionDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return exchangeRequests.size();
    }

    /**
     * Looks up the row's views once per inflated row and registers itself as the click listener of
     * the three tagged areas.
     */
    private class ExchangeRequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TextView tv_name;
        private TextView tv_designation;
        private ImageView iv_thumbnailPic;
        private RelativeLayout rlAddCard;
        private RelativeLayout rlContainer;
        private RelativeLayout rlExchange;
        private RelativeLayout rlActionDivider;
        private View rl_statusContainer;
        private TextView tv_status;

        public ExchangeRequestViewHolder(View itemView) {
            super(itemView);

            tv_name = (TextView) itemView.findViewById(R.id.firstLine);
            tv_designation = (TextView) itemView.findViewById(R.id.secondLine);
            iv_thumbnailPic = (ImageView) itemView.findViewById(R.id.thumbnail_icon);
            rlContainer = (RelativeLayout) itemView.findViewById(R.id.rl_card_detail_container);
            rlAddCard = (RelativeLayout) itemView.findViewById(R.id.rl_accept);
            rlExchange = (RelativeLayout) itemView.findViewById(R.id.rl_exchange);
            rlActionDivider = (RelativeLayout) itemView.findViewById(R.id.rl_action_divider);
            rl_statusContainer = itemView.findViewById(R.id.rl_status_container);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);

            rlAddCard.setOnClickListener(this);
            rlExchange.setOnClickListener(this);
            rlContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Dispatches on the clicked view's id; the tag was set in onBindViewHolder, so each
            // branch gets the user currently bound to that row.
            switch (v.getId()) {

                case R.id.rl_card_detail_container:
                    RPRippleUser rpRippleUser = (RPRippleUser) v.getTag();
                    if (exchangeRequestListener != null) {
                        exchangeRequestListener.showRippleCard(rpRippleUser);
                    }
                    break;


                case R.id.rl_accept:
                    RPRippleUser user = (RPRippleUser)  v.getTag();
                    if (exchangeRequestListener != null) {
                        exchangeRequestListener.acceptCard(user);
                    }
                    break;


                case R.id.rl_exchange:
                    RPRippleUser rpRippleUserExchange = (RPRippleUser)  v.getTag();
                    if (exchangeRequestListener != null) {
                        exchangeRequestListener.exchangeCard(rpRippleUserExchange);
                    }
                    break;
                default:
                    break;
            }
        }
        }
    public void setExchangeRequestListener(RPExchangeRequestListener exchangeRequestListener) {
        this.exchangeRequestListener = exchangeRequestListener;
    }

    /**
     * Called after a card is accepted, with the user matched by getRippleUserId. If the matching
     * entry already has getIsContactPresent true, both actions are done and the entry is removed;
     * otherwise it is marked present locally, which hides the accept button on the next bind. Only
     * the first match is handled, and every entry's id must be non-null because equals is called
     * on it.
     */
    public void addedCard(RPRippleUser rippleUser) {
        RPRippleUser userToBeRemoved = null;
        for (RPRippleUser rpRippleUser : exchangeRequests) {
            if (rpRippleUser.getRippleUserId().equals(rippleUser.getRippleUserId())) {
                if (rpRippleUser.getIsContactPresent()) {
                    userToBeRemoved = rpRippleUser;
                } else {
                    rpRippleUser.setIsContactPresentLocally(true);
                }
                break;
            }
        }
        // Removal waits until after the loop because removing from the list during the for-each
        // iteration would throw ConcurrentModificationException.
        if (userToBeRemoved != null) {
            exchangeRequests.remove(userToBeRemoved);
        }
        // Redraws all rows even when no entry matched.
        notifyDataSetChanged();
    }

    /**
     * Removes the first entry whose getRippleUserId equals the given user's and redraws all rows;
     * when nothing matches, the list is left as it was.
     */
    public void removerRequest(RPRippleUser rippleUser) {
        RPRippleUser userToBeRemoved = null;
        for (RPRippleUser rpRippleUser : exchangeRequests) {
            if (rpRippleUser.getRippleUserId().equals(rippleUser.getRippleUserId())) {
                userToBeRemoved = rpRippleUser;
                break;
            }
        }
        if(userToBeRemoved != null){
            exchangeRequests.remove(userToBeRemoved);
        }
        notifyDataSetChanged();
    }
}
