/*
 * Shows a horizontal set of user cards and lets the viewer send, accept or exchange contact cards
 * with each user. The host updates per-user flags through the four request/exchange methods, each
 * of which finds the user by id in the shared contacts list and then refreshes the list.
 * onBindViewHolder reads those flags to pick which controls a card shows. Clicks go back to the
 * host through an ExchangeCardListener that the adapter hands to each view holder when it is
 * created. setCardWidth, setCardHeight and setRippleCardListener must therefore be called before
 * the first view holders are built.
 */
package com.belrinia.carousel.cardexchange;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.carousel.CarousalAdapter;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPSkill;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * RecyclerView adapter that binds each RPRippleUser to one card and saves downloaded profile
 * pictures to local files.
 */
@SuppressLint("NewApi")
public class CardExchangeCarousalAdapter extends RecyclerView.Adapter<CardExchangeCarousalAdapter.RippleContactViewHolder> implements RPImageDownloader.ImageDownloadCompleteListener, CarousalAdapter {

    private Context context;
    /**
     * Backing list shared with the caller: setDataset clears and refills this same list object, so
     * the list passed to the constructor changes too.
     */
    private List<RPRippleUser> contacts;
    private RPImageDownloader imageDownloader;

    private ExchangeCardListener rippleCardListener;

    private static final String RIPPLE_PROFILE_PIC_PREFIX = "user_profile_pic_";

    /**
     * Users recorded by addedCard, keyed by user id; entries are never removed, so a card keeps
     * its accepted banner for the life of the adapter.
     */
    private HashMap<String, RPRippleUser> acceptedRequest = new HashMap<String, RPRippleUser>();


    /**
     * Unlike the other update methods this loop has no break, so every entry with a matching id is
     * marked as having a sent request.
     */
    public void cardExchangeRequestSent(String rippleUserId){
        for(RPRippleUser rpRippleUser : contacts){
            if(rpRippleUser.getRippleUserId().equals(rippleUserId)){
                rpRippleUser.setIsSentCardExchangeRequest(true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Marks an incoming request and clears the contact-present flag, so the bind step shows the
     * accept and exchange icons unless the card is already stored locally.
     */
    public void receivedExchangeRequest(String rippleUserId){
        for(RPRippleUser rpRippleUser : contacts){
            if(rpRippleUser.getRippleUserId().equals(rippleUserId)){
                rpRippleUser.setIsContactPresent(false);
                rpRippleUser.setIsReceivedCardExchangeRequest(true);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Records the user in acceptedRequest and marks the card stored locally; isExchanged also
     * marks the contact present, which hides the exchange icon in the received-request state.
     */
    public void addedCard(String rippleUserId, boolean isExchanged){
        for(RPRippleUser rpRippleUser : contacts){
            if(rpRippleUser.getRippleUserId().equals(rippleUserId)){
                acceptedRequest.put(rpRippleUser.getRippleUserId(), rpRippleUser);
                rpRippleUser.setIsContactPresentLocally(true);
                if(isExchanged)
                    rpRippleUser.setIsContactPresent(true);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Final state after a finished exchange: both request flags are cleared, so the bind step
     * falls through to the default branch, where the exchange button is hidden because the contact
     * is present both remotely and locally.
     */
    public void exchangedCard(String rippleUserId){
        for(RPRippleUser rpRippleUser : contacts){
            if(rpRippleUser.getRippleUserId().equals(rippleUserId)){
                rpRippleUser.setIsContactPresentLocally(true);
                rpRippleUser.setIsContactPresent(true);
                rpRippleUser.setIsSentCardExchangeRequest(false);
                rpRippleUser.setIsReceivedCardExchangeRequest(false);
                break;
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Holds one card's views and sends clicks on its action controls to the listener, reading the
     * user from the tag set during binding.
     */
    public static class RippleContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textView;

        private TextView nameTextView;
        private TextView jobTextView;

        private ImageView profileImageView;

        private View rootView;

        private RelativeLayout rl_cardAccepted;

        private CardView frontView;
        private CardView backView;

        private FlexboxLayout fl_skillsContainer;

        private ImageView iv_cardPresent;
        private ImageView iv_accept;
        private ImageView iv_exchange;

        private TextView exchangeButton;

        private LinearLayout ll_actionContainer;
        private RelativeLayout rl_requestSentContainer;

        /**
         * Copied from the adapter in onCreateViewHolder; later changes to the adapter's listener
         * do not reach holders that already exist.
         */
        private ExchangeCardListener rippleCardListener;

        public void setRippleCardListener(ExchangeCardListener rippleCardListener) {
            this.rippleCardListener = rippleCardListener;
        }

        /**
         * Looks up every child view once so binding does not repeat findViewById; the holder
         * itself is the click listener for the exchange, accept, exchange-icon and card-present
         * views.
         */
        RippleContactViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            rl_cardAccepted = (RelativeLayout) itemView.findViewById(R.id.rl_card_accepted);

            frontView = (CardView) itemView.findViewById(R.id.card_front);
            backView = (CardView) itemView.findViewById(R.id.card_back);
            fl_skillsContainer = (FlexboxLayout)itemView.findViewById(R.id.fl_skills_container);

            profileImageView = (ImageView) itemView.findViewById(R.id.profile_picture);
            nameTextView = (TextView) itemView.findViewById(R.id.tv_name);
            jobTextView = (TextView) itemView.findViewById(R.id.tv_job);

            iv_cardPresent = (ImageView) itemView.findViewById(R.id.iv_card_present);

            iv_accept = (ImageView) itemView.findViewById(R.id.iv_accept);
            iv_exchange = (ImageView) itemView.findViewById(R.id.iv_exchange);
            iv_accept.setOnClickListener(this);
            iv_exchange.setOnClickListener(this);

            ll_actionContainer = (LinearLayout) itemView.findViewById(R.id.ll_action_container);
            rl_requestSentContainer = (RelativeLayout) itemView.findViewById(R.id.rl_exchange_request_sent);

            iv_cardPresent.setOnClickListener(this);
            exchangeButton = (TextView) itemView.findViewById(R.id.tv_exchange);
            exchangeButton.setOnClickListener(this);
        }

        public TextView getTextView() {
            return textView;
        }

        public void setTextView(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void onClick(View v) {
            // Each action control has the bound RPRippleUser as its tag, so the cast only works
            // after onBindViewHolder has run for this holder.
            switch (v.getId()){
                case R.id.tv_exchange : {
                    if (rippleCardListener!=null)
                        rippleCardListener.sendExchangeRequest((RPRippleUser)v.getTag());
                    break;
                }
                case R.id.iv_accept : {
                    RPRippleUser rpRippleUser = (RPRippleUser)v.getTag();
                    if (rippleCardListener!=null)
                     rippleCardListener.acceptCard(rpRippleUser);
                    break;
                }
                case R.id.iv_exchange : {
                    RPRippleUser rpRippleUser = (RPRippleUser)v.getTag();
                    if (rippleCardListener!=null)
                        rippleCardListener.exchangeCard(rpRippleUser);
                    break;
                }
                // The card-present icon is registered for clicks, but this case performs no
                // action.
                case R.id.iv_card_present : {
                    if (rippleCardListener!=null)
                        ;
                    break;
                }
            }
        }
    }

    /**
     * Creates the image downloader with the shared Volley image loader and registers this adapter
     * as its completion callback.
     */
    public CardExchangeCarousalAdapter(Context context, List<RPRippleUser> contacts) {
        this.contacts = contacts;
        this.context = context;
        imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(context.getApplicationContext()).getImageLoader());
        imageDownloader.setImageDownloadCompleteListener(this);

    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public void onBindViewHolder(RippleContactViewHolder contactViewHolder, final int position) {
        // Resets the flip state on every bind, because a recycled holder may still show the back
        // face from an earlier item.
        contactViewHolder.frontView.setVisibility(View.VISIBLE);
        contactViewHolder.backView.setVisibility(View.INVISIBLE);

        RPRippleUser user = contacts.get(position);

        contactViewHolder.nameTextView.setText(RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()));
        // Job and company are joined with a comma and no space, for example "Engineer,Acme".
        contactViewHolder.jobTextView.setText(user.getJob() + "," + user.getCompany());

        // set profile pic
        if(user.getProfilePicLocalUrl() != null && !user.getProfilePicLocalUrl().trim().equals("")){
            Bitmap bm = BitmapFactory.decodeFile(user.getProfilePicLocalUrl());
            contactViewHolder.profileImageView.setImageBitmap(bm);
        } else {
            //show placeholder
            HashMap<String, Integer> imagePositionMap = new HashMap<>();
            if(user.getProfilePicUrl() != null) {
                // Picasso shows the placeholder while loading and again if the download fails.
                Picasso.with(context).load(user.getProfilePicUrl()).placeholder(R.drawable.profile_pic_placeholder).
                        error(R.drawable.profile_pic_placeholder).into(contactViewHolder.profileImageView);
            } else {
                contactViewHolder.profileImageView.setImageResource(R.drawable.profile_pic_placeholder);
            }
        }
        // The tags tie each control to the current user so the holder's onClick can find who was
        // clicked.
        contactViewHolder.exchangeButton.setTag(user);
        contactViewHolder.iv_accept.setTag(user);
        contactViewHolder.iv_exchange.setTag(user);
        // Three exclusive states: an incoming request shows the accept/exchange row, an outgoing
        // request shows the sent banner, and otherwise only the exchange button can appear.
        if (user.getIsReceivedCardExchangeRequest()){
            contactViewHolder.ll_actionContainer.setVisibility(View.VISIBLE);
            contactViewHolder.exchangeButton.setVisibility(View.INVISIBLE);
            contactViewHolder.rl_requestSentContainer.setVisibility(View.INVISIBLE);
            // A card already saved locally swaps the accept icon for the card-present mark.
            if (user.isContactPresentLocally()){
                contactViewHolder.iv_accept.setVisibility(View.INVISIBLE);
                contactViewHolder.iv_cardPresent.setVisibility(View.VISIBLE);
            } else {
                contactViewHolder.iv_accept.setVisibility(View.VISIBLE);
                contactViewHolder.iv_cardPresent.setVisibility(View.INVISIBLE);
            }
            if (user.getIsContactPresent()){
                contactViewHolder.iv_exchange.setVisibility(View.INVISIBLE);
            } else {
                contactViewHolder.iv_exchange.setVisibility(View.VISIBLE);
            }
        } else if (user.getIsSentCardExchangeRequest()){
            contactViewHolder.ll_actionContainer.setVisibility(View.INVISIBLE);
            contactViewHolder.exchangeButton.setVisibility(View.INVISIBLE);
            contactViewHolder.rl_requestSentContainer.setVisibility(View.VISIBLE);
            // The accepted banner uses GONE rather than INVISIBLE, so it takes no layout space
            // when absent.
            if (acceptedRequest.get(user.getRippleUserId()) != null){
                contactViewHolder.rl_cardAccepted.setVisibility(View.VISIBLE);
            } else {
                contactViewHolder.rl_cardAccepted.setVisibility(View.GONE);
            }
        } else {
            contactViewHolder.ll_actionContainer.setVisibility(View.INVISIBLE);
            contactViewHolder.rl_requestSentContainer.setVisibility(View.INVISIBLE);
            // The exchange button is hidden only when the contact is present both remotely and
            // locally; for example present but not local still shows it.
            if (user.getIsContactPresent()){
                if (user.isContactPresentLocally()){
                    contactViewHolder.exchangeButton.setVisibility(View.INVISIBLE);
                } else {
                    contactViewHolder.exchangeButton.setVisibility(View.VISIBLE);
                }
            } else {
                contactViewHolder.exchangeButton.setVisibility(View.VISIBLE);
            }
        }

        // Clears chips left over from whatever user this recycled holder showed before.
        contactViewHolder.fl_skillsContainer.removeAllViews();
        LayoutInflater liInflater = (LayoutInflater) context.getSystemService(  Context.LAYOUT_INFLATER_SERVICE );
        if(user.getUserSkills() != null && user.getUserSkills().size() != 0){
            // At most MAX_SKILLS_TO_DISPLAY chips are added; if there are more, one "more" chip
            // ends the loop. With 9 skills, indexes 0 to 5 become chips, index 6 adds "  3 more
            // ", and the loop stops.
            for(int i = 0;i< user.getUserSkills().size();i++) {
                if(i < MAX_SKILLS_TO_DISPLAY) {
                    RPSkill rpSkill = user.getUserSkills().get(i);
                    RelativeLayout skillLayout = (RelativeLayout) liInflater.inflate(R.layout.layout_skill_item, null);
                    TextView skillTextView = (TextView) skillLayout.findViewById(R.id.tv_skill_text);
                    skillTextView.setText("  " + rpSkill.getDisplayText() + "  ");
                    contactViewHolder.fl_skillsContainer.addView(skillLayout);
                } else {
                    RelativeLayout skillLayout = (RelativeLayout) liInflater.inflate(R.layout.layout_skill_more_item, null);
                    TextView skillTextView = (TextView) skillLayout.findViewById(R.id.tv_more);
                    skillTextView.setText("  " + (user.getUserSkills().size() - MAX_SKILLS_TO_DISPLAY) + " "
                            + context.getResources().getString(R.string.more) + "  ");
                    contactViewHolder.fl_skillsContainer.addView(skillLayout);

                    skillLayout.findViewById(R.id.tv_more).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the position captured when this item was bound, not the
                            // holder's current adapter position.
                            rippleCardListener.showSkills(contacts.get(position));
                        }
                    });
                    break;
                }
            }
        }

        // Tapping the front face asks the adapter's listener to show the full details of the bound
        // user.
        contactViewHolder.frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rippleCardListener.showMore(contacts.get(position));
            }
        });

    }

    @Override
    public RippleContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with the parent for layout params but not attached; RecyclerView attaches it
        // itself.
        RelativeLayout cardLayout = (RelativeLayout) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_exchange_ripple_card, viewGroup, false);
        cardLayout.setClickable(true);

        // set size of card views
        CardView cardViewFront = (CardView) cardLayout.findViewById(R.id.card_front);
        // Both faces take the size set through setCardWidth and setCardHeight and are centred in
        // the card layout; if those were not set first, the faces are zero by zero.
        RelativeLayout.LayoutParams paramsFront = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
        paramsFront.addRule(RelativeLayout.CENTER_IN_PARENT);
        cardViewFront.setLayoutParams(paramsFront);

        CardView cardViewBack = (CardView) cardLayout.findViewById(R.id.card_back);
        RelativeLayout.LayoutParams paramsBack = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
        paramsBack.addRule(RelativeLayout.CENTER_IN_PARENT);
        cardViewBack.setLayoutParams(paramsBack);

        cardLayout.invalidate();

        RippleContactViewHolder pvh = new RippleContactViewHolder(cardLayout);
        // Holders capture the adapter's listener as it is at this moment.
        pvh.setRippleCardListener(rippleCardListener);
        return pvh;
    }

    @Override
    public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {
        try {
            Integer position = (Integer) tag;
            // A position that is out of range because the list shrank since the request was made
            // is ignored.
            if (contacts != null && contacts.size() > position) {
                if(bitmap != null) {
                    RPRippleUser user = contacts.get(position);

                    // One file per user id, so a new download for the same user overwrites the
                    // earlier picture.
                    File profilePictureFile = RPUtility.getFileToBeSaved(context, RIPPLE_PROFILE_PIC_PREFIX + user.getRippleUserId() + ".png");
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(profilePictureFile);
                        // The bitmap is scaled to the current card size and written as JPEG at
                        // quality 100.
                        Bitmap.createScaledBitmap(bitmap, cardWidth, cardHeight, false).compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(context);
                        // The path is stored in the database and on the in-memory user, so this
                        // bind and later ones load the file instead of the URL.
                        databaseHelper.updateProfilePictureLocalPath(user.getRippleUserId(), profilePictureFile.getAbsolutePath());
                        user.setProfilePicLocalUrl(profilePictureFile.getAbsolutePath());
                        // Rebinding this item takes the local-file branch of onBindViewHolder.
                        notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Closes the stream even when writing failed; if opening the file
                            // threw, fos is still null and this close throws, and that error is
                            // printed as well.
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; at density 1.5, 5 dp gives 7.5
     * + 0.5 = 8 px, and at density 2.0, 8 dp gives 16.5, which truncates to 16 px.
     */
    private int convertDpTpPixels(int padding_in_dp){
        final float scale = context.getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
        return padding_in_px;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void setRippleCardListener(ExchangeCardListener rippleCardListener) {
        this.rippleCardListener = rippleCardListener;
    }

    /**
     * Empties the shared list and notifies before adding the new users, so the view drops the old
     * items before the new ones are announced.
     */
    public void setDataset(ArrayList<RPRippleUser> dataset){
        contacts.clear();
        notifyDataSetChanged();
        contacts.addAll(dataset);
        notifyDataSetChanged();

    }


    /**
     * Card size in pixels, set through the CarousalAdapter setters and used both for layout in
     * onCreateViewHolder and for scaling saved pictures.
     */
    private int cardHeight;
    private int cardWidth;

    public int getCardHeight() {
        return cardHeight;
    }

    /**
     * Affects only holders created after this call; existing holders keep their old layout params.
     */
    @Override
    public void setCardHeight(int cardHeight) {
        this.cardHeight = cardHeight;

    }

    public int getCardWidth() {
        return cardWidth;
    }

    @Override
    public void setCardWidth(int cardWidth) {
        this.cardWidth = cardWidth;
    }

    /**
     * Number of skill chips shown before the remaining skills collapse into a single "more" chip.
     */
    private static final int MAX_SKILLS_TO_DISPLAY = 6;
}
