/*
 * Lists phone contacts with a checkbox per row and collects the phone numbers of the checked
 * contacts. Binding restores each checkbox from mSelectedNumbers by contact id, then attaches a
 * listener that adds or removes that contact as the box changes. Tapping the row just toggles the
 * box, so both paths update the selection the same way. selectAll draws from the list given to
 * setUnfilteredList, so that call must come first, while binding uses whatever mDataset holds.
 * getSelectedUsers returns the numbers in the order their contacts were first checked.
 */
package com.belrinia.contacts.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.model.RPContact;
import com.belrinia.utility.RPUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Custom adapter of local contacts.
 */
public class ShareAnyRPCardAdapter extends RecyclerView.Adapter<ShareAnyRPCardAdapter.RippleContactHolder> {

    /**
     * Static, so one listener is shared by every instance, and the last setter call on any
     * instance replaces it for all.
     */
    private static RippleContactOnClickListener rippleContactOnClickListener;
    private static String LOG_TAG = "RPPhoneContactAdapter";
    private ArrayList<RPContact> mDataset;
    private HashMap<String, RPContact> selectedUsers = new HashMap<String, RPContact>();
    private HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();
    private ArrayList<RPContact> rpOrifinalContacts;
    private Context context;
    private TextView tv_share;
    private RPImageDownloader imageDownloader;
    private ArrayList<String> contactNumber = new ArrayList<>();
    /**
     * Maps contact id to that contact's phone number for each checked box, in the order checked.
     * It sets the checkbox state on bind and is what getSelectedUsers returns. Being keyed by
     * contact, a check stays with its contact when mDataset is filtered or replaced.
     */
    private HashMap<String, String> mSelectedNumbers;
    private String link;

    private static final String RIPPLE_THUMBNAIL_PIC_PREFIX = "user_thumbnail_pic_";

    public ShareAnyRPCardAdapter(Context activityContext, ArrayList<RPContact> myDataset) {
        mDataset = myDataset;
        context = activityContext;
        // A LinkedHashMap, so getSelectedUsers yields numbers in the order the contacts were first
        // added.
        mSelectedNumbers = new LinkedHashMap<>();

    }

    public void setRippleContactOnClickListener(RippleContactOnClickListener onClickListener) {

        rippleContactOnClickListener = onClickListener;
    }

    /**
     * This does not notify; the caller must call notifyDataSetChanged. Checked contacts in
     * mSelectedNumbers are kept as they are.
     */
    public void setDataset(ArrayList<RPContact> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public ShareAnyRPCardAdapter.RippleContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.phone_ontact_list_item, parent, false);
        ShareAnyRPCardAdapter.RippleContactHolder rippleContactHolder = new ShareAnyRPCardAdapter.RippleContactHolder(v);
        return rippleContactHolder;
    }

    @Override
    public void onBindViewHolder(final ShareAnyRPCardAdapter.RippleContactHolder holder, final int position) {
        final RPContact user = mDataset.get(position);
        // Detach the listener so restoring the checked state does not alter the selection
        holder.cb_selected.setOnCheckedChangeListener(null);

        if (mSelectedNumbers.containsKey(user.getId())) {
            holder.cb_selected.setChecked(true);
        } else {
            holder.cb_selected.setChecked(false);
        }
        holder.tv_prefixHolder.setVisibility(View.VISIBLE);


        // The prefix badge shows the first two characters of the capitalised display name, so
        // "Maria" shows "Ma". Names of one or two characters are shown whole.
        String prefix = RPUtility.upperCaseFirst(user.getDisplayName());
        if (prefix != null && prefix.length() > 2) {
            prefix = prefix.substring(0, 2);
        }
        holder.firstLine.setText(RPUtility.upperCaseFirst(user.getDisplayName()));
        holder.secondLine.setText(user.getPhone());
        holder.rl_tabBorder.setVisibility(View.VISIBLE);
        holder.tv_prefixHolder.setText(prefix);

        // Attached only after the setChecked calls above, so restoring state never writes to the
        // map.
        holder.cb_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Keyed by contact id, so the check follows this contact, not the row.
                    mSelectedNumbers.put(user.getId(), user.getPhone());
                } else {
                    // Removal is by id, so unchecking drops the number no matter which row it was
                    // checked from.
                    mSelectedNumbers.remove(user.getId());
                }
            }
        });
        // A row tap flips the checkbox, which fires the listener attached above. The tap handler
        // itself changes no state.
        holder.rl_container.setOnClickListener(new

                                                       View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View v) {
                                                               if (holder.cb_selected.isChecked()) {
                                                                   holder.cb_selected.setChecked(false);
                                                               } else {
                                                                   holder.cb_selected.setChecked(true);
                                                               }
                                                           }
                                                       }

        );

    }

    /**
     * Toggles the contact in selectedUsers and in the position-keyed state map, reports the new
     * state to the listener and redraws the row. It does not touch mSelectedNumbers, so the
     * checkbox shown after the redraw still comes from that map.
     */
    private void rippleContactClicked(int position) {
        RPContact rpContact = (RPContact) mDataset.get(position);

        if (selectedUsers.get(rpContact.getId()) != null) {

            selectedUsers.remove(rpContact.getId());
            state.remove(position);
            if (rippleContactOnClickListener != null) {
                rippleContactOnClickListener.onContactClick(rpContact, false);
            }
        } else {
            selectedUsers.put(rpContact.getId(), rpContact);
            state.put(position, true);
            if (rippleContactOnClickListener != null) {
                rippleContactOnClickListener.onContactClick(rpContact, true);
            }
        }
        notifyItemChanged(position);
    }

    /**
     * Sets rather than toggles: true adds the contact and reports true, and false removes it and
     * reports false. Like rippleContactClicked, it leaves mSelectedNumbers alone.
     */
    private void setRippleContactSelected(int position, boolean isCheckedChanged) {
        RPContact rpContact = mDataset.get(position);

        if (isCheckedChanged) {
            selectedUsers.put(rpContact.getId(), rpContact);
            state.put(position, true);
            if (rippleContactOnClickListener != null) {
                rippleContactOnClickListener.onContactClick(rpContact, true);
            }
        } else {
            selectedUsers.remove(rpContact.getId());
            state.remove(position);
            if (rippleContactOnClickListener != null) {
                rippleContactOnClickListener.onContactClick(rpContact, false);
            }
        }
    }

    /**
     * Checks every contact in the unfiltered list, including ones filtered out of mDataset. If
     * setUnfilteredList was never called, nothing changes and no refresh happens. A contact that
     * is already checked keeps its original place in the order.
     */
    public void selectAll() {
        if (rpOrifinalContacts != null) {
            Iterator<RPContact> it = rpOrifinalContacts.iterator();
            while (it.hasNext()) {
                RPContact rpRippleUser = (RPContact) it.next();
                selectedUsers.put(rpRippleUser.getId(), rpRippleUser);
                mSelectedNumbers.put(rpRippleUser.getId(), rpRippleUser.getPhone());
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Empties both maps and redraws, so every bound checkbox comes back unchecked.
     */
    public void clearSelection() {
        selectedUsers.clear();
        mSelectedNumbers.clear();
        this.notifyDataSetChanged();
    }

    /**
     * A live view of the map's values, so two checked contacts with the same number give that
     * number twice.
     */
    public Collection<String> getSelectedUsers() {
        return mSelectedNumbers.values();
    }

    /**
     * Keeps the reference itself, so later changes to that list show up in selectAll.
     */
    public void setUnfilteredList(ArrayList<RPContact> rpOrifinalContacts) {
        this.rpOrifinalContacts = rpOrifinalContacts;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public interface RippleContactOnClickListener {
        void onContactClick(RPContact contact, boolean isAddFlag);
    }


    /**
     * Views are looked up once per holder and then reused across binds.
     */
    public static class RippleContactHolder extends RecyclerView.ViewHolder {
        TextView firstLine;
        TextView secondLine;
        TextView tv_prefixHolder;
        TextView alphabetLine;

        RelativeLayout rl_container;
        RelativeLayout rl_tabBorder;
        CheckBox cb_selected;

        public RippleContactHolder(View v) {
            super(v);
            this.tv_prefixHolder = (TextView) v.findViewById(R.id.tv_prefix_holder);
            firstLine = (TextView) v.findViewById(R.id.firstLine);
            secondLine = (TextView) v.findViewById(R.id.secondLine);
            alphabetLine = (TextView) v.findViewById(R.id.alphabetLine);
            rl_container = (RelativeLayout) v.findViewById(R.id.rl_container);
            rl_tabBorder = (RelativeLayout) v.findViewById(R.id.tab_border);
            cb_selected = (CheckBox) v.findViewById(R.id.cb_selected);

        }

    }
}
