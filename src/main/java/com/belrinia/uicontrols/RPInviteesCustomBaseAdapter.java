/*
 * Fills a ListView of RPRippleUser contacts with rows that can flip between two faces, showing a
 * name, a phone label, a company, a picture fetched over the network, and phone, email and add
 * buttons. The click listener given to the constructor receives every button click and finds its
 * data in the tags set in getView: the first phone number, the first email, or the user. Flip
 * state lives on the model: onFlip writes it to the user tagged on the flip layout, and getView
 * restores it on each bind so a recycled row does not keep another contact's face.
 */
package com.belrinia.uicontrols;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.belrinia.R;
import com.belrinia.model.RPEmail;
import com.belrinia.model.RPPhone;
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

public class RPInviteesCustomBaseAdapter extends BaseAdapter implements FlipViewLayout.OnFlipCallback {
    private ArrayList<RPRippleUser> contactList;
    View.OnClickListener onClickListener;

    public RPInviteesCustomBaseAdapter(ArrayList<RPRippleUser> contacts, View.OnClickListener onClickListener) {
        contactList = contacts;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public Object getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated and wired only when no recycled view is given; click listeners and the
        // flip callback are attached once here, while tags and content are refreshed on every bind
        // below.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.list_invitees, null);
            holder = new ViewHolder();

            holder.imageView = (RPRoundedCornerImageView) view.findViewById(R.id.imageView_contact);
            holder.tvName = (RPCustomBoldTextView) view.findViewById(R.id.tv_name);
            holder.tvLabel = (RPCustomTextView) view.findViewById(R.id.tv_contact_label);
            holder.flipViewLayout = (FlipViewLayout) view.findViewById(R.id.fv_invitees);
            holder.tvCompany = (RPCustomBoldTextView) view.findViewById(R.id.tv_contact_company);

            holder.ibPhone = (ImageButton) view.findViewById(R.id.ib_user_phone);
            holder.ibPhone.setOnClickListener(onClickListener);
            holder.ibEmail = (ImageButton) view.findViewById(R.id.ib_user_email);
            holder.ibEmail.setOnClickListener(onClickListener);

            holder.btAdd = (RPCustomAddButton) view.findViewById(R.id.ib_add_remove);
            holder.btAdd.setOnClickListener(onClickListener);
            holder.flipViewLayout.resetFilp();
            holder.flipViewLayout.setOnFlipCallback(this);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        RPRippleUser rpRippleUser = contactList.get(position);
        // Keyed tag that onFlip reads back to find the user this row shows.
        holder.flipViewLayout.setTag(R.id.rl_drop_bowl_explore_container_front, rpRippleUser);
        holder.flipViewLayout.setFilpView(rpRippleUser.getIsFlipped());

        String name;
        // A null last name gives the first name alone, with no trailing space.
        if (rpRippleUser.getLastName() != null) {
            name = rpRippleUser.getFirstName() + " " + rpRippleUser.getLastName();
        } else {
            name = rpRippleUser.getFirstName();
        }

        holder.tvName.setText(name);

        // Only the first phone number and its label are used; with no numbers the phone tag is
        // cleared to null and the label falls back to the other string, so the click listener must
        // handle a null tag.
        if (rpRippleUser.getContactNumbers().size() > 0) {
            RPPhone phone = rpRippleUser.getContactNumbers().get(0);
            holder.ibPhone.setTag(phone.getPhoneNumber());

            if (phone.getLabel() != null)
                holder.tvLabel.setText(phone.getLabel());
            else {
                holder.tvLabel.setText(parent.getContext().getString(R.string.other));
            }
        } else {
            holder.ibPhone.setTag(null);
            holder.tvLabel.setText(parent.getContext().getString(R.string.other));
        }

        // Email follows the same rule: the first address becomes the tag, or null when there is
        // none.
        if (rpRippleUser.getContactEmails().size() > 0) {
            RPEmail email = rpRippleUser.getContactEmails().get(0);
            holder.ibEmail.setTag(email.getEmail());
        } else {
            holder.ibEmail.setTag(null);
        }

        if (rpRippleUser.getCompany() != null){
            holder.tvCompany.setText(rpRippleUser.getCompany());
        }
        else{
            holder.tvCompany.setText(R.string.company_default);
        }

        holder.btAdd.setTag(rpRippleUser);
        // Button type 1 marks a selected contact and 0 an unselected one.
        if (rpRippleUser.getIsSelected())
            holder.btAdd.setButtonType(1);
        else
            holder.btAdd.setButtonType(0);
        // The image view carries two tags, the user under R.id.imageView and the holder as its
        // plain tag.
        holder.imageView.setTag(R.id.imageView, rpRippleUser);
        holder.imageView.setTag(holder);
        holder.imageView.setDefaultImageResId(R.drawable.layer_usercontact_list);
        // The picture address is built from the ripple user id and loaded through the shared
        // Volley image loader with the headers from RPUtility.getHeader.
        String URL = "https://www.cardshare.example/services/accountservice/getpicture/" + rpRippleUser.getRippleUserId();
        Map<String, String> header = RPUtility.getHeader(LayoutInflater.from(parent.getContext()).getContext());
        holder.imageView.setImageUrl(URL, VolleyHelper.getInstance(parent.getContext()).getImageLoader(), header);

        // Text is white when the user has a picture set and BaseBlue otherwise.
        if(rpRippleUser.getIsImageSet()) {
            holder.tvName.setTextColor(parent.getContext().getResources().getColor(R.color.CCWhite));
            holder.tvLabel.setTextColor(parent.getContext().getResources().getColor(R.color.CCWhite));
            holder.tvCompany.setTextColor(parent.getContext().getResources().getColor(R.color.CCWhite));
        } else {
            holder.tvName.setTextColor(parent.getContext().getResources().getColor(R.color.BaseBlue));
            holder.tvLabel.setTextColor(parent.getContext().getResources().getColor(R.color.BaseBlue));
            holder.tvCompany.setTextColor(parent.getContext().getResources().getColor(R.color.BaseBlue));
        }
        return view;
    }

    @Override
    public void onFlip(boolean isFlipped, View v) {
        // The instanceof check skips flip views whose keyed tag was never set by getView.
        if (v.getTag(R.id.rl_drop_bowl_explore_container_front) instanceof RPRippleUser) {
            RPRippleUser rpRippleUser = (RPRippleUser) v.getTag(R.id.rl_drop_bowl_explore_container_front);
            rpRippleUser.setIsFlipped(isFlipped);
        }
    }

    public static class ViewHolder {
        private FlipViewLayout flipViewLayout = null;
        private RPRoundedCornerImageView imageView = null;
        public RPCustomBoldTextView tvName = null;
        public RPCustomBoldTextView tvCompany = null;
        public RPCustomTextView tvLabel = null;
        private ImageButton ibPhone;
        private ImageButton ibEmail;
        RPCustomAddButton btAdd;
    }
}
