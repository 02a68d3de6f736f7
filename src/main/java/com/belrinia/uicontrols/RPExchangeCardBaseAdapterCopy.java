/*
 * Binds a simpler card-exchange row showing a contact name, a thumbnail fetched by user id, a
 * status line, and exchange and accept buttons. The received and sent request flags, plus a local
 * contact lookup in RPDatabaseHelper, decide the row background, the status text, whether the
 * accept layout shows, and whether the row container is tagged with the user. Clicks on both
 * buttons go to one shared listener, which finds the user through the button tags. Long clicks on
 * the row container go to a second listener, which finds a user in the container tag only on rows
 * the code leaves tagged. setListViewItemColor colours the row through the holder field, so it
 * must run after getView has assigned that field.
 */
package com.belrinia.uicontrols;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPExchangeAcceptView;
import com.belrinia.views.RPRoundImageView;

import java.util.ArrayList;
import java.util.Map;

public class RPExchangeCardBaseAdapterCopy extends BaseAdapter {
    /**
     * Reassigned on each getView call; setListViewItemColor reads it, so it must point at the row
     * being bound.
     */
    ViewHolder holder;
    View.OnClickListener onClickListener;
    View.OnLongClickListener onLongClickListener;
    private RPDatabaseHelper databaseHelper;
    /**
     * Static, so every instance shows the list given to the most recently constructed one.
     */
    private static ArrayList<RPRippleUser> userList;

    public RPExchangeCardBaseAdapterCopy(ArrayList<RPRippleUser> contacts, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        this.userList = contacts;
        this.onClickListener = onClickListener;
        this.onLongClickListener = onLongClickListener;
    }


    public static class ViewHolder {
        TextView txtName;
        TextView txtUserPresent;
        RPRoundImageView ivThumbnail;
        RPExchangeAcceptView btExchange;
        RPExchangeAcceptView btAccept;
        RelativeLayout rlExchangeCardRow, rlExchangeAcceptLayout, rlUserContainer;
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
        // New rows get their views looked up and their click and long-click listeners attached
        // once; recycled rows reuse them through the tag.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_exchange_card_copy, null);
            holder = new ViewHolder();
            holder.txtName = (TextView) view.findViewById(R.id.tv_contact_name);
            holder.txtUserPresent = (TextView) view.findViewById(R.id.tv_user_present);
            holder.ivThumbnail = (RPRoundImageView) view.findViewById(R.id.iv_drop_bowl_pic);
            holder.btExchange = (RPExchangeAcceptView) view.findViewById(R.id.bt_exchange_card);
            holder.btExchange.setOnClickListener(onClickListener);

            holder.btAccept = (RPExchangeAcceptView) view.findViewById(R.id.bt_accept_card);
            holder.btAccept.setOnClickListener(onClickListener);
            holder.rlExchangeCardRow = (RelativeLayout) view.findViewById(R.id.rl_exchange_card_row);
            holder.rlExchangeAcceptLayout = (RelativeLayout) view.findViewById(R.id.rl_exchange_accept_layout);

            holder.rlUserContainer = (RelativeLayout) view.findViewById(R.id.rl_user_container);
            holder.rlUserContainer.setOnLongClickListener(onLongClickListener);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        RPRippleUser user = userList.get(i);

        if (user != null) {
            holder.txtName.setText(user.getFirstName() + " " + user.getLastName());
            Map<String, String> header = RPUtility.getHeader(LayoutInflater.from(viewGroup.getContext()).getContext());
            // The thumbnail URL is the fixed service path with the user's id appended, and it is
            // requested with the headers from RPUtility.getHeader.
            String URL = "https://api.cardhost.example/services/accountservice/getthumbnail/" + user.getRippleUserId();
            holder.ivThumbnail.setImageUrl(URL, VolleyHelper.getInstance(viewGroup.getContext()).getImageLoader(), header);
            // The shared click listener reads these tags to know which user's button was pressed.
            holder.btExchange.setTag(user);
            holder.btAccept.setTag(user);

            // Neither flag set: an existing local contact gets the normal background, the
            // user_present text, a null tag and blue text. Anyone else gets the green background,
            // no status text, the user as the container tag and green text. That last case is the
            // only one that leaves the container tagged, so only such rows hand a user to the
            // long-click listener.
            if ((!user.getIsReceivedCardExchangeRequest()) && (!user.getIsSentCardExchangeRequest())) {


                int rippleID = Integer.parseInt(user.getRippleUserId());
                //get database instance
                databaseHelper = RPDatabaseHelper.getInstance(viewGroup.getContext());
                Boolean res = databaseHelper.checkContactRippleUser(rippleID);
                if (res) {
                    holder.rlUserContainer.setBackgroundResource(R.drawable.layer_exchange_card_normal);
                    holder.txtUserPresent.setText(viewGroup.getResources().getString(R.string.user_present));
                    // The tag is cleared because a recycled row may still carry a user from an
                    // earlier binding.
                    holder.rlUserContainer.setTag(null);
                    holder.rlExchangeAcceptLayout.setVisibility(View.GONE);
                    setListViewItemColor(viewGroup, true);

                } else {
                    holder.rlUserContainer.setBackgroundResource(R.drawable.layer_exchange_card_green);
                    holder.txtUserPresent.setText(null);
                    holder.rlUserContainer.setTag(user);
                    holder.rlExchangeAcceptLayout.setVisibility(View.GONE);
                    setListViewItemColor(viewGroup, false);
                }
            } else if ((!user.getIsReceivedCardExchangeRequest()) && (user.getIsSentCardExchangeRequest())) {
                // Sent only: normal background, request_sent text, no accept layout and no tag.
                holder.rlUserContainer.setBackgroundResource(R.drawable.layer_exchange_card_normal);
                holder.txtUserPresent.setText(viewGroup.getResources().getString(R.string.request_sent));
                holder.rlExchangeAcceptLayout.setVisibility(View.GONE);
                holder.rlUserContainer.setTag(null);
                setListViewItemColor(viewGroup, true);


            } else if ((user.getIsReceivedCardExchangeRequest()) && (!user.getIsSentCardExchangeRequest())) {
                // Received only: the accept layout shows. The status reads user_present with the
                // accept button hidden if the local database has the contact, otherwise
                // request_pending with the accept button shown.
                holder.rlUserContainer.setBackgroundResource(R.drawable.layer_exchange_card_normal);
                holder.rlExchangeAcceptLayout.setVisibility(View.VISIBLE);
                holder.rlUserContainer.setTag(null);
                setListViewItemColor(viewGroup, true);
                int rippleID = Integer.parseInt(user.getRippleUserId());
                //get database instance
                databaseHelper = RPDatabaseHelper.getInstance(viewGroup.getContext());
                Boolean res = databaseHelper.checkContactRippleUser(rippleID);
                holder.txtUserPresent.setText(null);
                if (res) {
                    holder.txtUserPresent.setText(viewGroup.getResources().getString(R.string.user_present));
                    holder.btAccept.setVisibility(View.INVISIBLE);
                }
                else {
                    holder.txtUserPresent.setText(viewGroup.getResources().getString(R.string.request_pending));
                    holder.btAccept.setVisibility(View.VISIBLE);
                }


            } else if ((user.getIsReceivedCardExchangeRequest()) && (user.getIsSentCardExchangeRequest())) {
                // Both flags set: normal background, blank status and no accept layout.
                holder.rlUserContainer.setBackgroundResource(R.drawable.layer_exchange_card_normal);
                holder.txtUserPresent.setText(null);
                holder.rlExchangeAcceptLayout.setVisibility(View.GONE);
                holder.rlUserContainer.setTag(null);
                setListViewItemColor(viewGroup, true);

            }


        }
        return view;
    }

    /**
     * Uses BaseGreen for false and BaseBlue for true, setting both name and status colours so a
     * recycled row drops its old colour. A null argument would throw when unboxed for the
     * comparison with false.
     */
    private void setListViewItemColor(ViewGroup viewGroup, Boolean res){
        if (res == false){
            holder.txtName.setTextColor(viewGroup.getResources().getColor(R.color.BaseGreen));
            holder.txtUserPresent.setTextColor(viewGroup.getResources().getColor(R.color.BaseGreen));
        }
        else{
            holder.txtName.setTextColor(viewGroup.getResources().getColor(R.color.BaseBlue));
            holder.txtUserPresent.setTextColor(viewGroup.getResources().getColor(R.color.BaseBlue));
        }

    }
}
