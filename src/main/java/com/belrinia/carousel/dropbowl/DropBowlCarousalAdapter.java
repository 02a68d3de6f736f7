/*
 * Binds a list of RPRippleUser to two-faced cards for the drop-bowl carousel. onCreateViewHolder
 * sizes the front and back CardView to the cardWidth and cardHeight received through the
 * CarousalAdapter setters, so those setters must run before views are created, as
 * DropBowlCarousal.setAdapter ensures. onBindViewHolder resets each card to its front face and
 * fills in name, job, picture, the card-present icon, the exchange button and up to six skill
 * chips. Clicks on the front face and the "more" chip go to the adapter's
 * RippleDropBowlCardListener, and clicks on the exchange button go to the view holder's copy of
 * it. When the image downloader reports a bitmap tagged with a list index, the bitmap is scaled to
 * card size, saved as a file, recorded in the database and on the user, and that row is rebound so
 * it loads from the file.
 */
package com.belrinia.carousel.dropbowl;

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

@SuppressLint("NewApi")
public class DropBowlCarousalAdapter extends RecyclerView.Adapter<DropBowlCarousalAdapter.RippleContactViewHolder> implements RPImageDownloader.ImageDownloadCompleteListener, CarousalAdapter {
    /**
     * Prefix of saved profile picture file names; for example, user id 42 gives
     * user_profile_pic_42.png.
     */
    private static final String RIPPLE_PROFILE_PIC_PREFIX = "user_profile_pic_";
    /**
     * With 9 skills, six chips are shown followed by a "3 more" chip; with exactly 6 skills, no
     * "more" chip is added.
     */
    private static final int MAX_SKILLS_TO_DISPLAY = 6;
    private List<RPRippleUser> contacts;
    private Context context;
    private RippleDropBowlCardListener rippleCardListener;
    private int cardHeight;
    private int cardWidth;
    /**
     * When false, the exchange button stays hidden for every user.
     */
    private final boolean showExchange;

    public DropBowlCarousalAdapter(Context context, List<RPRippleUser> contacts, boolean showExchange) {
        // The list is kept as given rather than copied, so setDataset's clear and addAll also
        // change the caller's list.
        this.contacts = contacts;
        this.context = context;
        this.showExchange = showExchange;
        // The downloader uses the shared Volley image loader of the application context and
        // reports finished images to onImageDownloadCompleteCallback.
        imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(context.getApplicationContext()).getImageLoader());
        imageDownloader.setImageDownloadCompleteListener(this);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }




    @Override
    public void onBindViewHolder(RippleContactViewHolder contactViewHolder, final int position) {

        // Every bind starts with the front shown and the back hidden, whatever state the recycled
        // holder was left in.
        contactViewHolder.frontView.setVisibility(View.VISIBLE);
        contactViewHolder.backView.setVisibility(View.INVISIBLE);

        RPRippleUser user = contacts.get(position);

        contactViewHolder.nameTextView.setText(RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()));
        contactViewHolder.jobTextView.setText(user.getJob() + "," + user.getCompany());

        // A non-blank local path wins, then the remote URL through Picasso with the placeholder
        // for loading and errors, then the placeholder alone. If the file cannot be decoded,
        // decodeFile returns null and the image is cleared instead of falling back.
        if (user.getProfilePicLocalUrl() != null && !user.getProfilePicLocalUrl().trim().equals("")) {
            Bitmap bm = BitmapFactory.decodeFile(user.getProfilePicLocalUrl());
            contactViewHolder.profileImageView.setImageBitmap(bm);
        } else {
            new HashMap<String, String>();
            if (user.getProfilePicUrl() != null) {
                Picasso.with(context).load(user.getProfilePicUrl())
                        .placeholder(R.drawable.profile_pic_placeholder)
                        .error(R.drawable.profile_pic_placeholder)
                        .into(contactViewHolder.profileImageView);
            } else {
                contactViewHolder.profileImageView.setImageResource(R.drawable.profile_pic_placeholder);
            }
        }

        // The holder's onClick reads this tag to know which user the exchange request is for.
        contactViewHolder.exchangeButton.setTag(user);
        if (user.isContactPresentLocally()) {
            contactViewHolder.iv_cardPresent.setVisibility(View.VISIBLE);
        } else {
            contactViewHolder.iv_cardPresent.setVisibility(View.INVISIBLE);
        }


        // exchange button visibility depends on the contact status

        if (user.getIsContactPresent()) {
            // Put together, the button is visible only when showExchange is true and the contact
            // is not both present and present locally. Example: present but not local, with
            // showExchange, shows it; present and local hides it.
            if (!user.isContactPresentLocally() && showExchange) {
                contactViewHolder.exchangeButton.setVisibility(View.VISIBLE);
            } else {
                contactViewHolder.exchangeButton.setVisibility(View.INVISIBLE);
            }
        } else {

            if (showExchange) {
                contactViewHolder.exchangeButton.setVisibility(View.VISIBLE);
            } else {
                contactViewHolder.exchangeButton.setVisibility(View.INVISIBLE);
            }

        }


        // A recycled container still holds the previous user's chips, so it is emptied before new
        // chips are added.
        contactViewHolder.fl_skillsContainer.removeAllViews();

        LayoutInflater liInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null or empty skill list leaves the container empty.
        if (user.getUserSkills() != null && user.getUserSkills().size() != 0) {
            for (int i = 0; i < user.getUserSkills().size(); i++) {

                // Indices 0 to 5 each get a chip; index 6 adds a single "more" chip with the
                // remaining count and stops the loop.
                if (i < MAX_SKILLS_TO_DISPLAY) {
                    RPSkill rpSkill = user.getUserSkills().get(i);
                    RelativeLayout skillLayout = (RelativeLayout) liInflater.inflate(R.layout.layout_skill_item, null);
                    TextView skillTextView = (TextView) skillLayout.findViewById(R.id.tv_skill_text);
                    skillTextView.setText("  " + rpSkill.getDisplayText() + "  ");
                    contactViewHolder.fl_skillsContainer.addView(skillLayout);


                } else {
                    RelativeLayout skillLayout = (RelativeLayout) liInflater.inflate(R.layout.layout_skill_more_item, null);
                    TextView skillTextView = (TextView) skillLayout.findViewById(R.id.tv_more);
                    skillTextView.setText("  " + (user.getUserSkills().size() - MAX_SKILLS_TO_DISPLAY) + " " + context.getResources().getString(R.string.more) + "  ");
                    contactViewHolder.fl_skillsContainer.addView(skillLayout);
                    View skillMoreItemView = skillLayout.findViewById(R.id.tv_more);

                    skillMoreItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Looks up the contact with the position captured at bind time, and
                            // reads the listener field at click time.
                            rippleCardListener.showSkills(contacts.get(position));

                        }
                    });
                    break;
                }


            }
        }

        contactViewHolder.frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also looks up the contact with the bind-time position and reads the adapter's
                // listener when clicked.
                rippleCardListener.showMore(contacts.get(position));
            }
        });

    }


    @Override
    public RippleContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            // Inflating with the parent but without attaching gives the root layout params for
            // this RecyclerView.
            RelativeLayout cardLayout = (RelativeLayout) LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.layout_dropbowl_ripple_card, viewGroup, false);
            cardLayout.setClickable(true);

            CardView cardViewFront = (CardView) cardLayout.findViewById(R.id.card_front);
            // Front and back both get the same fixed size and are centred, so they occupy the same
            // area; they are 0 by 0 if setCardWidth and setCardHeight were never called.
            RelativeLayout.LayoutParams paramsFront = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
            paramsFront.addRule(RelativeLayout.CENTER_IN_PARENT);
            cardViewFront.setLayoutParams(paramsFront);

            CardView cardViewBack = (CardView) cardLayout.findViewById(R.id.card_back);
            RelativeLayout.LayoutParams paramsBack = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
            paramsBack.addRule(RelativeLayout.CENTER_IN_PARENT);
            cardViewBack.setLayoutParams(paramsBack);
            cardLayout.invalidate();

        RippleContactViewHolder pvh = new RippleContactViewHolder(cardLayout);
        // The holder keeps the listener set at this moment; a later setRippleCardListener call
        // does not reach holders that already exist.
        pvh.setRippleCardListener(rippleCardListener);
        return pvh;
    }


    @Override
    public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {
        try {
            // The tag is expected to be an Integer list index. A wrong type, a null tag or a
            // negative index throws and is caught by the outer catch, which only prints it.
            int potoTag = (Integer) tag;

            // The size check skips indices past the end of the list, and a null bitmap is skipped
            // altogether.
            if (contacts != null && contacts.size() > potoTag && bitmap != null) {
                RPRippleUser user = contacts.get(potoTag);
                File profilePictureFile = RPUtility.getFileToBeSaved(context, RIPPLE_PROFILE_PIC_PREFIX + user.getRippleUserId() + ".png");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(profilePictureFile);
                    // Scaled without filtering to the current card size, then compressed as JPEG
                    // at quality 100.
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, cardWidth, cardHeight, false);
                    scaled.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(context);

                    // The path is stored in the database and on the user before notifyItemChanged,
                    // so the rebind finds it and decodes the file.
                    databaseHelper.updateProfilePictureLocalPath(user.getRippleUserId(), profilePictureFile.getAbsolutePath());

                    user.setProfilePicLocalUrl(profilePictureFile.getAbsolutePath());

                    notifyItemChanged(potoTag);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // If the stream was never opened, fos is null here; the resulting
                        // exception is caught and printed.
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private RPImageDownloader imageDownloader;

    /**
     * Looks up the card's views once and listens for clicks on the card-present icon and the
     * exchange button.
     */
    public static class RippleContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CardView frontView;
        private CardView backView;
        private View rootView;
        private ImageView profileImageView;
        private TextView nameTextView;
        private TextView jobTextView;
        private ImageView iv_cardPresent;
        private ImageView exchangeButton;
        private FlexboxLayout fl_skillsContainer;
        private TextView textView;
        private RippleDropBowlCardListener rippleCardListener;

        RippleContactViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            frontView = (CardView) itemView.findViewById(R.id.card_front);
            backView = (CardView) itemView.findViewById(R.id.card_back);
            fl_skillsContainer = (FlexboxLayout) itemView.findViewById(R.id.fl_skills_container);
            profileImageView = (ImageView) itemView.findViewById(R.id.profile_picture);
            nameTextView = (TextView) itemView.findViewById(R.id.tv_name);
            jobTextView = (TextView) itemView.findViewById(R.id.tv_job);
            iv_cardPresent = (ImageView) itemView.findViewById(R.id.iv_card_present);
            iv_cardPresent.setOnClickListener(this);
            exchangeButton = (ImageView) itemView.findViewById(R.id.imageButton_exchange_card);
            exchangeButton.setOnClickListener(this);
        }

        public void setRippleCardListener(RippleDropBowlCardListener rippleCardListener) {
            this.rippleCardListener = rippleCardListener;
        }

        public TextView getTextView() {
            return textView;
        }

        public void setTextView(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_card_present:
                    if (rippleCardListener != null) {
                    }
                    break;
                case R.id.imageButton_exchange_card:
                    // Nothing is sent when no listener was set at creation.
                    if (rippleCardListener != null) {
                        rippleCardListener.sendExchangeRequest((RPRippleUser) v.getTag());
                    }
                    break;

            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void setRippleCardListener(RippleDropBowlCardListener rippleCardListener) {
        this.rippleCardListener = rippleCardListener;
    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds non-negative
     * results to the nearest pixel. Example: 3 dp at density 1.5 is 4.5 + 0.5 = 5.0, giving 5.
     */
    private int convertDpTpPixels(int padding_in_dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
        return padding_in_px;
    }


    public void setDataset(ArrayList<RPRippleUser> dataset) {
        // Clears the shared list, notifies, then refills it and notifies again. If dataset is the
        // same list object as contacts, clear empties it and addAll adds nothing.
        contacts.clear();
        notifyDataSetChanged();
        contacts.addAll(dataset);
        notifyDataSetChanged();
    }

    public int getCardHeight() {
        return cardHeight;
    }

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
}
