/*
 * Shows a list of contacts and lets the user pick one, handing that contact's number back to the
 * activity that opened this screen. Each row shows the contact's capitalised name, phone number
 * and a two-character prefix. Tapping a row parses the stored phone with libphonenumber and puts
 * the national number and country code in an Intent. That Intent becomes the result (code 2) of
 * the hosting Activity, which then finishes. Selection helpers keep contacts keyed by id in
 * `selectedUsers` and selected positions in `state`, and report each change to a static listener.
 */
package com.belrinia.contacts.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belrinia.R;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.model.RPContact;
import com.belrinia.utility.RPUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.regex.Pattern;

public class QuickShareContactsAdapter extends RecyclerView.Adapter<QuickShareContactsAdapter.RippleContactHolder> {

    /**
     * Rows on screen, indexed by adapter position; both binding and the click handler read from
     * this list.
     */
    private ArrayList<RPContact> mDataset;
    private ArrayList<RPContact> rpOrifinalContacts;
    /**
     * Keyed by contact id, so two entries with the same id count as one selection.
     */
    private HashMap<String, RPContact> selectedUsers = new HashMap<>();
    private static String LOG_TAG = "RPPhoneContactAdapter";
    /**
     * Static, so every instance of this adapter shares one listener, and the last one set replaces
     * any earlier one.
     */
    private static ShareAnyRPCardAdapter.RippleContactOnClickListener rippleContactOnClickListener;
    private Context context;
    private RPImageDownloader imageDownloader;
    private HashMap<Integer, boolean[]> mChildCheckStates;
    /**
     * Maps an adapter position to true while that row is selected; deselecting removes the key
     * rather than storing false.
     */
    private HashMap<Integer, Boolean> state = new HashMap<>();
    private ArrayList<String> contactNumber = new ArrayList<>();
    private String link;
    private TextView tv_share;
    private static final String RIPPLE_THUMBNAIL_PIC_PREFIX = "user_thumbnail_pic_";

    public interface RippleContactOnClickListener {
        void onContactClick(RPContact rpContact, boolean isSelected);
    }

    public void setRippleContactOnClickListener(ShareAnyRPCardAdapter.RippleContactOnClickListener onClickListener) {
        rippleContactOnClickListener = onClickListener;
    }

    /**
     * `context` is later cast to `Activity` when a row is tapped, so it must be an Activity or the
     * tap throws ClassCastException.
     */
    public QuickShareContactsAdapter(Context context, ArrayList<RPContact> myDataset, TextView tv_share, String link) {
        mDataset = myDataset;
        this.context = context;
        mChildCheckStates = new HashMap<Integer, boolean[]>();
        this.tv_share = tv_share;
        this.link = link;
    }

    /**
     * Only swaps the list reference; the caller must trigger a refresh for the RecyclerView to
     * show the new rows.
     */
    public void setDataset(ArrayList<RPContact> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public QuickShareContactsAdapter.RippleContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.phone_ontact_list_item, parent, false);
        RippleContactHolder rippleContactHolder = new RippleContactHolder(v);

        return rippleContactHolder;
    }

    @Override
    public void onBindViewHolder(final QuickShareContactsAdapter.RippleContactHolder holder, final int position) {
        final RPContact user = mDataset.get(position);

        holder.tv_prefixHolder.setVisibility(View.VISIBLE);
        String userName = RPUtility.upperCaseFirst(user.getDisplayName());
        String prefixName = userName;

        // Keeps at most the first two characters; for example "alice" turned into "Alice" gives
        // "Al". Names of two characters or fewer are shown whole, and a null name stays null.
        if (prefixName != null && prefixName.length() > 2) {
            prefixName = prefixName.substring(0, 2);
        }

        holder.firstLine.setText(userName);
        holder.secondLine.setText(user.getPhone());
        holder.rl_tabBorder.setVisibility(View.VISIBLE);
        holder.tv_prefixHolder.setText(prefixName);

        // Returns the picked contact's national number and country code to the calling activity
        holder.rl_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Region used for numbers written without a "+" country prefix when the device
                // gives no usable country code.
                String countrycode = "IN";

                String contactCode = RPUtility.getCountryCode(context);
                if (contactCode != null && !contactCode.equals("")) {
                    // Turns a value such as "+44" into "44", so `parseInt` gives 44 and the lookup
                    // gives region "GB". Any other non-digit left in the string makes `parseInt`
                    // throw NumberFormatException, which is not caught here.
                    contactCode = contactCode.replaceAll(Pattern.quote("+"), "");
                    countrycode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(contactCode));
                }

                Phonenumber.PhoneNumber phNumberObjectwer = null;
                try {

                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    // Reads the contact at the position captured when the row was bound. With
                    // region "IN", "09876543210" parses to country code 91 and national number
                    // 9876543210.
                    phNumberObjectwer = phoneUtil.parse(mDataset.get(position).getPhone(), countrycode);

                } catch (NumberParseException e) {
                    // unparsable numbers fall back to the default result below
                }

                Intent intent = new Intent();
                if (phNumberObjectwer != null) {
                    // The national number is a long, so `String.valueOf` writes it with no leading
                    // zeros.
                    intent.putExtra("contact_number", String.valueOf(phNumberObjectwer.getNationalNumber()));
                    intent.putExtra("contact_code", String.valueOf(phNumberObjectwer.getCountryCode()));
                } else {
                    // A number that would not parse still returns a result, with an empty number
                    // and country code "91".
                    intent.putExtra("contact_number", "");
                    intent.putExtra("contact_code", "91");
                }
                ((Activity) context).setResult(2, intent);
                ((Activity) context).finish();

            }
        });
    }

    /**
     * Joins numbers with ";" and drops the final separator, so ["111","222"] becomes
     * "smsto:111;222". An empty list leaves "" and `substring(0, -1)` throws
     * StringIndexOutOfBoundsException.
     */
    private void sendSms(ArrayList<String> numbersArrayList, String message) {
        String number = "";
        for (String contact : numbersArrayList) {
            number = number + contact + ";";
        }
        number = number.substring(0, number.length() - 1);
        Uri uri = Uri.parse("smsto:" + number);
        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        i.putExtra("sms_body", message);
        context.startActivity(i);

    }

    /**
     * Toggles the contact at `position`: if its id is selected it is removed, otherwise added. The
     * listener gets the new state, and `notifyItemChanged` rebinds that row.
     */
    private void rippleContactClicked(final int position) {
        RPContact rpContact = mDataset.get(position);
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
     * Sets an explicit state instead of toggling, and does not rebind the row.
     */
    private void setRippleContactSelected(final int position, boolean isSelected) {
        RPContact rpContact = mDataset.get(position);
        if (isSelected) {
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
     * Selects every contact from the unfiltered list, including rows hidden by the current filter.
     * Does nothing until `setUnfilteredList` has been called. Neither `state` nor the listener is
     * updated here.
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
     * Empties only `selectedUsers`; `state` keeps its entries.
     */
    public void clearSelection() {
        selectedUsers.clear();
        notifyDataSetChanged();
    }

    /**
     * `HashMap.values()` is a live view, so later selection changes show through the returned
     * collection.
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
            // The checkbox is hidden, so a tap on the row container is the only way a row
            // responds.
            cb_selected.setVisibility(View.GONE);

        }

    }


}
