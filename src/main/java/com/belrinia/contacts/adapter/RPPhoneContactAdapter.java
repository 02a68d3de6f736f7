/*
 * Shows a list of phone contacts with multi-selection. Whether a row is selected is read from
 * `selectedUsers` by contact id, so checkbox state survives view recycling and list swaps. A
 * contact can be selected by checking its box or by tapping its row. Each change is reported to a
 * static listener. `selectAll` works from the unfiltered list, which must first be given via
 * `setUnfilteredList`.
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

public class RPPhoneContactAdapter extends RecyclerView.Adapter<RPPhoneContactAdapter.RippleContactHolder> {

    private ArrayList<RPContact> mDataset;
    private ArrayList<RPContact> rpOrifinalContacts;
    /**
     * Keyed by contact id, not position. Replacing the shown list with `setDataset` therefore
     * keeps earlier selections, which are matched again by id when rows bind.
     */
    private HashMap<String, RPContact> selectedUsers = new HashMap<>();
    private static String LOG_TAG = "RPPhoneContactAdapter";
    /**
     * Static: one listener is shared by all instances, and each `setRippleContactOnClickListener`
     * call replaces it.
     */
    private static RippleContactOnClickListener rippleContactOnClickListener;
    private Context context;
    private RPImageDownloader imageDownloader;
    private HashMap<Integer, Boolean> state  = new HashMap<>();

    private static final String RIPPLE_THUMBNAIL_PIC_PREFIX = "user_thumbnail_pic_";

    public interface RippleContactOnClickListener {
        void onContactClick(RPContact rpContact, boolean isSelected);
    }

    public void setRippleContactOnClickListener(RippleContactOnClickListener onClickListener) {
        rippleContactOnClickListener = onClickListener;
    }

    public RPPhoneContactAdapter(Context context, ArrayList<RPContact> myDataset) {
        mDataset = myDataset;
        this.context = context;
    }

    /**
     * Swaps the list reference only; the caller must notify the adapter so rows rebind.
     */
    public void setDataset(ArrayList<RPContact> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public RPPhoneContactAdapter.RippleContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.phone_ontact_list_item, parent, false);
        RippleContactHolder rippleContactHolder = new RippleContactHolder(v);

        return rippleContactHolder;
    }

    @Override
    public void onBindViewHolder(final RPPhoneContactAdapter.RippleContactHolder holder, final int position) {
        final RPContact user = mDataset.get(position);

        holder.tv_prefixHolder.setVisibility(View.VISIBLE);
        String userName = RPUtility.upperCaseFirst(user.getDisplayName());
        String prefixName = userName;

        // Keeps at most two characters; for example "bob" turned into "Bob" gives "Bo". Shorter
        // names are kept whole, and null stays null.
        if(prefixName != null && prefixName.length() > 2){
            prefixName = prefixName.substring(0,2);
        }

        holder.firstLine.setText(userName);
        holder.secondLine.setText(user.getPhone());
        holder.rl_tabBorder.setVisibility(View.VISIBLE);
        holder.tv_prefixHolder.setText(prefixName);

        // Removes the listener attached on an earlier bind before setting the checked state.
        // Otherwise `setChecked` on a recycled holder would fire that listener and select or
        // deselect a different position.
        holder.cb_selected.setOnCheckedChangeListener(null);
        if (selectedUsers.get(user.getId()) != null) {
            holder.cb_selected.setChecked(true);
        } else {
            holder.cb_selected.setChecked(false);
        }

        // Attached only after the checked state is set, so this handler runs for user changes and
        // not during binding.
        holder.cb_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRippleContactSelected(position, isChecked);
            }
        });

        // A row tap toggles selection. The rebind that follows sets the checkbox while its
        // listener is detached, so the change is reported once.
        holder.rl_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rippleContactClicked(position);
            }
        });

    }

    /**
     * Toggle by id: a selected contact is removed and the listener gets false; an unselected one
     * is added and the listener gets true. `notifyItemChanged` then refreshes the checkbox.
     */
    private void rippleContactClicked(final int position) {
        RPContact rpContact = mDataset.get(position);
        if (selectedUsers.get(rpContact.getId()) != null) {
            selectedUsers.remove(rpContact.getId());
            if(rippleContactOnClickListener != null) {
                rippleContactOnClickListener.onContactClick(rpContact, false);
            }
        } else {
            selectedUsers.put(rpContact.getId(), rpContact);
            if(rippleContactOnClickListener != null) {
                rippleContactOnClickListener.onContactClick(rpContact, true);
            }
        }
        notifyItemChanged(position);

    }

    /**
     * Called from the checkbox itself, which already shows the new state, so no rebind is
     * requested.
     */
    private void setRippleContactSelected(final int position, boolean isSelected) {
        RPContact rpContact = mDataset.get(position);
        if (isSelected) {
            selectedUsers.put(rpContact.getId(), rpContact);
            if(rippleContactOnClickListener != null) {
                rippleContactOnClickListener.onContactClick(rpContact, true);
            }
        } else {
            selectedUsers.remove(rpContact.getId());

            if(rippleContactOnClickListener != null) {
                rippleContactOnClickListener.onContactClick(rpContact, false);
            }
        }
    }

    /**
     * Adds every contact of the unfiltered list, including filtered-out ones, and redraws all
     * rows. It sends no listener callbacks and does nothing while the unfiltered list is null.
     */
    public void selectAll() {
        if (rpOrifinalContacts != null) {
            for (RPContact rpContact : rpOrifinalContacts) {
                selectedUsers.put(rpContact.getId(), rpContact);
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Deselects everyone and redraws, without sending listener callbacks.
     */
    public void clearSelection() {
        selectedUsers.clear();
        notifyDataSetChanged();
    }

    /**
     * Live view of the map's values; it changes as the selection changes.
     */
    public Collection<RPContact> getSelectedUsers() {
        return selectedUsers.values();
    }

    public void setUnfilteredList(ArrayList<RPContact> orifinalContacts) {
        this.rpOrifinalContacts = orifinalContacts;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class RippleContactHolder extends RecyclerView.ViewHolder {
        TextView tv_prefixHolder;

        TextView firstLine;
        TextView secondLine;
        TextView alphabetLine;
        RelativeLayout rl_container;
        RelativeLayout rl_tabBorder;
        CheckBox cb_selected;

        public RippleContactHolder(View itemView) {
            super(itemView);
            tv_prefixHolder = (TextView) itemView.findViewById(R.id.tv_prefix_holder);
            firstLine = (TextView) itemView.findViewById(R.id.firstLine);
            secondLine = (TextView) itemView.findViewById(R.id.secondLine);
            alphabetLine = (TextView) itemView.findViewById(R.id.alphabetLine);
            rl_container = (RelativeLayout) itemView.findViewById(R.id.rl_container);
            rl_tabBorder = (RelativeLayout) itemView.findViewById(R.id.tab_border);
            cb_selected = (CheckBox) itemView.findViewById(R.id.cb_selected);
        }
    }


}
