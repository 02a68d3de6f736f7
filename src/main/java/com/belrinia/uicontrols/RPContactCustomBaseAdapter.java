/*
 * Binds a list of RPRippleUser contacts to reusable list rows, each a FlipViewLayout card showing
 * name, first phone label, company and a profile picture fetched over the network. getView
 * inflates a row only when no recycled one is given, caches its child views in a ViewHolder kept
 * as the row's tag, and on every call rebinds that holder to the contact at the position. The
 * adapter registers itself as each row's flip callback. When a card is flipped, onFlip reads the
 * contact back from the FlipViewLayout's tag, records the new flip state on that contact object
 * and stores a statistics record through RPDatabaseHelper.
 */
package com.belrinia.uicontrols;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.belrinia.R;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPPhone;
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

public class RPContactCustomBaseAdapter extends BaseAdapter implements FlipViewLayout.OnFlipCallback {

    /**
     * Shared with the caller and read directly. A null list counts as empty through getCount, so
     * the list view requests no rows.
     */
    private ArrayList<RPRippleUser> contactList;
    /**
     * Attached once to the phone and email buttons of each newly inflated row. getView rewrites
     * those buttons' tags on every bind, so the values they carry match the row's current contact.
     */
    View.OnClickListener onClickListener;

    /**
     * Stays null until the first flip, when onFlip fills it from RPDatabaseHelper.getInstance.
     */
    private RPDatabaseHelper databaseHelper = null;
    /**
     * Used only by onFlip to reach the database helper. Work on views uses the parent's context
     * instead.
     */
    private Context context = null;

    public RPContactCustomBaseAdapter(ArrayList<RPRippleUser> contacts, View.OnClickListener onClickListener, Context context) {
        this.contactList = contacts;
        this.onClickListener = onClickListener;
        this.context = context;
    }

    @Override
    public int getCount() {
        return contactList == null ? 0 : contactList.size();
    }

    @Override
    public Object getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the position rather than the contact
        // when the list changes.
        return position;
    }

    /**
     * Reuses the given view when there is one. A fresh row is inflated without a parent, its
     * children are looked up once into a ViewHolder and its listeners are attached. Every call,
     * new or recycled, then rebinds all texts, tags, colours and the picture, so nothing from the
     * row's previous contact is left behind.
     */
    @Override
    public View getView(int position, View view, final ViewGroup parent) {
        ViewHolder viewHolder;

        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.copy_list_contact, null);
            viewHolder = new ViewHolder();

            viewHolder.imageView = (RPRoundedCornerImageView) view.findViewById(R.id.imageView_contact);
            viewHolder.tvName = (RPCustomBoldTextView) view.findViewById(R.id.tv_name);
            viewHolder.flipViewLayout = (FlipViewLayout) view.findViewById(R.id.fv_contacts_base_adapter);
            viewHolder.tvLabel = (RPCustomTextView) view.findViewById(R.id.tv_contact_label);
            viewHolder.tvCompany = (RPCustomBoldTextView) view.findViewById(R.id.tv_contact_company);
            viewHolder.frontContainer = (RelativeLayout) view.findViewById(R.id.rl_contact_container_front);

            viewHolder.ibPhone = (ImageButton) view.findViewById(R.id.ib_user_phone);
            viewHolder.ibPhone.setOnClickListener(onClickListener);
            viewHolder.ibEmail = (ImageButton) view.findViewById(R.id.ib_user_email);
            viewHolder.ibEmail.setOnClickListener(onClickListener);
            // A new card starts unflipped and reports flips to this adapter. The face actually
            // shown is set again below from the contact's stored flag on every bind.
            viewHolder.flipViewLayout.resetFilp();
            viewHolder.flipViewLayout.setOnFlipCallback(this);

            view.setTag(viewHolder);
        } else {
            // we've just avoided calling findViewById() on resource every time
            // just use the viewHolder
            viewHolder = (ViewHolder) view.getTag();
        }

        RPRippleUser contact = contactList.get(position);
        // The contact is stashed on the FlipViewLayout under this key so onFlip, which receives
        // that view, can find which contact was flipped.
        viewHolder.flipViewLayout.setTag(R.id.rl_drop_bowl_explore_container_front, contact);
        // Restores this contact's own flip state, because a recycled card may still show the face
        // of the contact it held before.
        viewHolder.flipViewLayout.setFilpView(contact.getIsFlipped());

        String name;
        // A null last name gives only the first name, e.g. "Ana" instead of "Ana null".
        if (contact.getLastName() != null) {
            name = contact.getFirstName() + " " + contact.getLastName();
        } else {
            name = contact.getFirstName();
        }

        viewHolder.tvName.setText(name);
        // Only the first number counts: its value becomes the phone button's tag and its label is
        // shown, with the "other" string when the label is null. With no numbers the tag is
        // cleared, so a recycled row does not keep the previous contact's number.
        if (contact.getContactNumbers().size() > 0) {
            RPPhone contactNumber = contact.getContactNumbers().get(0);
            viewHolder.ibPhone.setTag(contactNumber.getPhoneNumber());
            if (contactNumber.getLabel() != null) {
                viewHolder.tvLabel.setText(contactNumber.getLabel());
            } else {
                viewHolder.tvLabel.setText(parent.getContext().getString(R.string.other));
            }
        } else {
            viewHolder.ibPhone.setTag(null);
            viewHolder.tvLabel.setText(parent.getContext().getString(R.string.other));
        }

        // The email button carries the row's front container as its tag, not an address.
        viewHolder.ibEmail.setTag(viewHolder.frontContainer);
        if (contact.getCompany() != null) {
            viewHolder.tvCompany.setText(contact.getCompany());
        } else {
            viewHolder.tvCompany.setText(R.string.company_default);
        }

        // The image view holds two tags: the contact under a key and the holder as its plain tag.
        viewHolder.imageView.setTag(R.id.imageView, contact);
        viewHolder.imageView.setTag(viewHolder);
        viewHolder.imageView.setDefaultImageResId(R.drawable.layer_usercontact_list);

        // A fixed service path with the contact's user id appended. RPUtility supplies request
        // headers and the shared Volley image loader fetches the picture, with the layered default
        // drawable shown until it arrives.
        String URL = "https://www.cardservice.example/services/accountservice/getpicture/" + contact.getRippleUserId();
        Map<String, String> header = RPUtility.getHeader(LayoutInflater.from(parent.getContext()).getContext());
        viewHolder.imageView.setImageUrl(URL, VolleyHelper.getInstance(parent.getContext()).getImageLoader(), header);

        // White text when the contact has a picture set, blue otherwise. Both branches set all
        // three views so a recycled row never keeps the other colour.
        if (contact.getIsImageSet()) {
            viewHolder.tvName.setTextColor(parent.getContext().getResources().getColor(R.color.CCWhite));
            viewHolder.tvLabel.setTextColor(parent.getContext().getResources().getColor(R.color.CCWhite));
            viewHolder.tvCompany.setTextColor(parent.getContext().getResources().getColor(R.color.CCWhite));
        } else {
            viewHolder.tvName.setTextColor(parent.getContext().getResources().getColor(R.color.BaseBlue));
            viewHolder.tvLabel.setTextColor(parent.getContext().getResources().getColor(R.color.BaseBlue));
            viewHolder.tvCompany.setTextColor(parent.getContext().getResources().getColor(R.color.BaseBlue));
        }

        return view;
    }

    @Override
    public void onFlip(boolean isFlipped, View v) {
        if (v.getTag(R.id.rl_drop_bowl_explore_container_front) instanceof RPRippleUser) {
            RPRippleUser rippleUser = (RPRippleUser) v.getTag(R.id.rl_drop_bowl_explore_container_front);
            rippleUser.setIsFlipped(isFlipped);
            if (rippleUser != null) {
                databaseHelper = RPDatabaseHelper.getInstance(context);
                databaseHelper.addStatistics(new RPStatistics(rippleUser));
            }
        }
    }

    /**
     * Child views of one row, found once at inflation so rebinding skips findViewById. getView
     * fills the fields directly.
     */
    public static class ViewHolder {

        public FlipViewLayout flipViewLayout = null;
        public RPRoundedCornerImageView imageView = null;
        public RPCustomBoldTextView tvName = null;
        public RPCustomBoldTextView tvCompany = null;
        public RPCustomTextView tvLabel = null;
        public ImageButton ibPhone;
        public ImageButton ibEmail;
        public RelativeLayout frontContainer;


    }
}
