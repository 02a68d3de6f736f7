/*
 * Binds a list of RPRippleUser entries to drop bowl card rows in a RecyclerView. Each position
 * renders either a full contact card or a bare header row. A full card shows the name, job,
 * status, a circular Picasso thumbnail and exchange controls. A header row shows only the first
 * name in upper case. Taps on a card or on its exchange icon are forwarded by position to the
 * single listener set through setOnItemClickListener. A map of selected users keyed by ripple user
 * id is filled by selectAll and emptied by clearSelection, and each of these redraws the list.
 */
package com.belrinia.dropbowl.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.model.RPRippleUser;
import com.belrinia.uicontrols.CircleTransform;
import com.belrinia.utility.RPUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class RPDropBowlCardAdapter extends RecyclerView.Adapter<RPDropBowlCardAdapter.RippleCardHolder> {

    private static final String RIPPLE_THUMBNAIL_PIC_PREFIX = "user_thumbnail_pic_";
    private static String LOG_TAG = "RippleContactListAdapter";
    private List<RPRippleUser> mDataset;
    /**
     * The field is static, so the listener is shared by every adapter instance, and the last call
     * to setOnItemClickListener on any of them wins.
     */
    private static RippleContactOnClickListener rippleContactOnClickListener;
    /**
     * Only when this is true can onBindViewHolder make the exchange icon visible.
     */
    private boolean showExchange;
    private Context context;
    /**
     * Holds the region code derived from the device's country calling code, or IN when no code is
     * available.
     */
    private String defaultRegion;
    /**
     * Keyed by getRippleUserId, so a user appears at most once, and adding the same id again
     * replaces the entry.
     */
    private HashMap<String, RPRippleUser> selectedUsers = new HashMap<>();

    /**
     * Looks up the row's child views once per inflated item, so binding only sets their contents
     * and visibility.
     */
    public static class RippleCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView icon, iv_exchange;
        TextView firstLine;
        TextView secondLine;
        TextView alphabetLine;
        RelativeLayout rl_container, rl_cardSentContainer;
        View rl_statusContainer;
        View rl_present;
        TextView tv_status;

        public RippleCardHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.thumbnail_icon);
            firstLine = (TextView) itemView.findViewById(R.id.firstLine);
            secondLine = (TextView) itemView.findViewById(R.id.secondLine);
            alphabetLine = (TextView) itemView.findViewById(R.id.alphabetLine);
            rl_container = (RelativeLayout) itemView.findViewById(R.id.rl_container);
            rl_cardSentContainer = (RelativeLayout) itemView.findViewById(R.id.rl_request_sent_container);
            iv_exchange = (ImageView) itemView.findViewById(R.id.iv_exchange);
            rl_statusContainer = itemView.findViewById(R.id.rl_status_container);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
            rl_present = itemView.findViewById(R.id.rl_present);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            v.getId();
        }
    }

    // Constructor
    public RPDropBowlCardAdapter(Context context, List<RPRippleUser> myDataset, boolean showExchange) {
        this.showExchange = showExchange;
        mDataset = myDataset;
        this.context = context;
        String countryCallCodeString = RPUtility.getCountryCode(context);
        defaultRegion = "IN";
        if (countryCallCodeString != null && !countryCallCodeString.equals("")) {
            // A code such as +44 becomes 44 and is looked up as GB; a value that is still not a
            // plain integer makes parseInt throw out of the constructor.
            countryCallCodeString = countryCallCodeString.replaceAll(Pattern.quote("+"), "");
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            defaultRegion = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCallCodeString));
        }
    }

    // Interface to send callbacks...
    public interface RippleContactOnClickListener {
        public void onContactClick(RPRippleUser rippleUser);
        public void sendExchangeRequest(RPRippleUser rippleUser);

    }

    public void setOnItemClickListener(RippleContactOnClickListener rippleContactOnClickListener) {
        this.rippleContactOnClickListener = rippleContactOnClickListener;
    }

    public void setDataset(ArrayList<RPRippleUser> myDataset) {
        // Only the reference is replaced and nothing is notified, so the RecyclerView keeps
        // showing the old rows until the caller notifies it.
        this.mDataset = myDataset;
    }

    @Override
    public RippleCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot set to false so that RecyclerView can attach the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ripple_drop_bowl_card, parent, false);
        RippleCardHolder rippleContactHolder = new RippleCardHolder(view);
        return rippleContactHolder;
    }

    @Override
    public void onBindViewHolder(RippleCardHolder holder, final int position) {
        try {
            RPRippleUser user = mDataset.get(position);
            // A row becomes a full card when the last name is non-null and is either non-empty or
            // paired with a first name that is not one character long. A null last name, or an
            // empty one with a one-letter first name, makes a header row; for example, first name
            // A with an empty last name shows the header A.
            if ((user.getLastName() != null && (!user.getLastName().equals("") || user.getFirstName().length() != 1))) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.alphabetLine.setVisibility(View.INVISIBLE);
                holder.firstLine.setText(RPUtility.upperCaseFirst(user.getFirstName()) + " "
                        + RPUtility.upperCaseFirst(user.getLastName()));
                holder.secondLine.setText(user.getJob() + ", " + user.getCompany());
                // Visibility is set in both branches because rows are recycled and would otherwise
                // keep the previous user's state.
                if (user.getStatus() != null && !(user.getStatus().isEmpty())) {
                    holder.tv_status.setText(user.getStatus().trim());
                    holder.rl_statusContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.rl_statusContainer.setVisibility(View.GONE);
                }

                // The same placeholder is used while loading and on error, and the image is drawn
                // through CircleTransform with the white colour resource.
                Picasso.with(context)
                        .load(user.getThumbnail())
                        .transform(new CircleTransform(2, ContextCompat.getColor(context, R.color.CCWhite)))
                        .placeholder(R.drawable.thumb_image_place_holder)
                        .error(R.drawable.thumb_image_place_holder)
                        .into(holder.icon);

                // The listeners capture the bound position, so on tap they act on whatever sits at
                // that index in mDataset.
                holder.rl_container.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        rippleContactClicked(position);
                    }
                });

                holder.iv_exchange.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendExchangeRequest(position);
                    }
                });

                if (user.isContactPresentLocally()) {
                    holder.rl_present.setVisibility(View.VISIBLE);
                } else {
                    holder.rl_present.setVisibility(View.GONE);
                }

                // When getIsContactPresent is true, the icon shows only if the contact is not
                // present locally and showExchange is set; otherwise showExchange alone decides.
                if (user.getIsContactPresent()) {
                    if (!user.isContactPresentLocally() && showExchange) {
                        holder.iv_exchange.setVisibility(View.VISIBLE);
                    } else {
                        holder.iv_exchange.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (showExchange)
                        holder.iv_exchange.setVisibility(View.VISIBLE);
                    else
                        holder.iv_exchange.setVisibility(View.INVISIBLE);
                }

                // This runs after the checks above, so a sent exchange request always hides the
                // exchange icon and shows the sent marker in its place.
                if (user.getIsSentCardExchangeRequest()) {
                    holder.rl_cardSentContainer.setVisibility(View.VISIBLE);
                    holder.iv_exchange.setVisibility(View.INVISIBLE);
                } else {
                    holder.rl_cardSentContainer.setVisibility(View.GONE);
                }

            } else {
                // A first name equal to this fixed value gets a blank, invisible header.
                if (user.getFirstName().equals("Invite_people_12345")) {
                    holder.alphabetLine.setVisibility(View.INVISIBLE);
                    holder.alphabetLine.setText("");
                } else {
                    holder.alphabetLine.setVisibility(View.VISIBLE);
                    holder.alphabetLine.setText(user.getFirstName().toUpperCase());
                }
                // Header rows hide the icon and clear both text lines so that content from a
                // recycled card does not show through.
                holder.icon.setVisibility(View.INVISIBLE);
                holder.firstLine.setText("");
                holder.secondLine.setText("");
            }
        } catch (Exception e) {
            // Any exception while binding is only printed, which can leave the row partly bound.
            e.printStackTrace();
        }
    }

    /**
     * Looks up the user at tap time and does nothing when no listener is set.
     */
    private void rippleContactClicked(int position) {
        RPRippleUser rpRippleUser = mDataset.get(position);
        if (rippleContactOnClickListener != null) {
            rippleContactOnClickListener.onContactClick(rpRippleUser);
        }
    }

    /**
     * Uses the same lookup as rippleContactClicked but routes the user to sendExchangeRequest.
     */
    private void sendExchangeRequest(int position) {
        RPRippleUser rpRippleUser = mDataset.get(position);
        if (rippleContactOnClickListener != null){
            rippleContactOnClickListener.sendExchangeRequest(rpRippleUser);
        }
    }

    /**
     * Adds every entry currently in the dataset to selectedUsers, then redraws all rows.
     */
    public void selectAll() {
        for (RPRippleUser rpRippleUser : mDataset) {
            selectedUsers.put(rpRippleUser.getRippleUserId(), rpRippleUser);
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedUsers.clear();
        notifyDataSetChanged();
    }

    public Collection<RPRippleUser> getSelectedUsers() {
        // Returns the HashMap's live values view in no defined order, so later selectAll or
        // clearSelection calls change what the caller sees.
        return selectedUsers.values();
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
