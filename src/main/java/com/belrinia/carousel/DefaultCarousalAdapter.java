/*
 * Binds a list of users to flippable carousel cards, each showing a name, a job line, a profile
 * picture and up to six skill chips, and passes share, front-face and skill-count taps to a
 * RippleCardListener. Card size comes from setCardWidth and setCardHeight, which must be called
 * before cards are created because onCreateViewHolder sizes both faces from them. When a user has
 * no saved picture, binding shows the remote URL through Picasso and also starts a download
 * through RPImageDownloader. The finished bitmap returns in onImageDownloadCompleteCallback, which
 * writes it to a file and records that path in the database and on the user, so later binds load
 * the local file.
 */
package com.belrinia.carousel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;
import com.belrinia.R;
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
import java.util.Map;

@SuppressLint("NewApi")
public class DefaultCarousalAdapter extends RecyclerView.Adapter<DefaultCarousalAdapter.RippleContactViewHolder> implements RPImageDownloader.ImageDownloadCompleteListener, CarousalAdapter {

    /**
     * Backing list, read by position on every bind and on every click; setDataset replaces it
     * without notifying the view.
     */
    private List<RPRippleUser> contacts;
    private RPImageDownloader imageDownloader;
    /**
     * Card face size in pixels, zero until the setters run; used both for the face layout params
     * and as the size of saved profile pictures.
     */
    private int cardWidth;
    private int cardHeight;
    private Context context;

    /**
     * Number of skill chips shown before the remaining skills collapse into one count item.
     */
    private static final int MAX_SKILLS_TO_DISPLAY = 6;
    /**
     * Start of saved profile picture file names; the user id and an extension are appended.
     */
    private static final String RIPPLE_PROFILE_PIC_PREFIX = "user_profile_pic_";

    /**
     * Receives card taps; the listeners set in onBindViewHolder call it without a null check, so
     * it must be set before any tap arrives.
     */
    private RippleCardListener rippleCardListener;

    /**
     * Holds the views of one card, which stacks a front face and a back face in the same root, and
     * flips between them.
     */
    public static class RippleContactViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private View frontView;
        private View backView;
        private FlexboxLayout fl_skillsContainer;
        private ImageView shareButton;
        private ImageView moreButton;
        private ImageView profileImageView;
        private TextView textView;
        private TextView nameTextView;
        private TextView jobTextView;

        RippleContactViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            frontView = itemView.findViewById(R.id.card_front);
            backView = itemView.findViewById(R.id.card_back);
            fl_skillsContainer = (FlexboxLayout) itemView.findViewById(R.id.fl_skills_container);
            profileImageView = (ImageView) itemView.findViewById(R.id.profile_picture);
            nameTextView = (TextView) itemView.findViewById(R.id.tv_name);
            jobTextView = (TextView) itemView.findViewById(R.id.tv_job);
            shareButton = (ImageView) itemView.findViewById(R.id.card_share);
            moreButton = (ImageView) itemView.findViewById(R.id.card_more);
        }

        /**
         * Returns whatever setTextView stored; the constructor does not assign this field, so it
         * is null until then.
         */
        public TextView getTextView() {
            return textView;
        }

        public void setTextView(TextView textView) {
            this.textView = textView;
        }

        /**
         * Maps an ItemTouchHelper swipe direction to a flip: LEFT runs flipCardLeftToRight and
         * RIGHT runs flipCardRightToLeft, and any other value does nothing.
         */
        public void flipCard(int direction) {
            switch (direction) {
                case ItemTouchHelper.LEFT:
                    flipCardLeftToRight();
                    break;
                case ItemTouchHelper.RIGHT:
                    flipCardRightToLeft();
                    break;
            }
        }

        /**
         * Builds a FlipAnimation from the front face to the back face and reverses it when the
         * front is already hidden, so the same swipe works whichever face is showing; the
         * animation runs on the whole card root.
         */
        private void flipCardRightToLeft() {
            FlipAnimation flipAnimation = new FlipAnimation(frontView, backView);
            if (frontView.getVisibility() == View.GONE) {
                flipAnimation.reverse();
            }
            rootView.startAnimation(flipAnimation);
        }

        /**
         * Mirror of flipCardRightToLeft with the faces swapped: it goes from back to front and is
         * reversed when the back is hidden.
         */
        private void flipCardLeftToRight() {
            FlipAnimation flipAnimation = new FlipAnimation(backView, frontView);
            if (backView.getVisibility() == View.GONE) {
                flipAnimation.reverse();
            }
            rootView.startAnimation(flipAnimation);
        }
    }

    /**
     * The downloader uses the image loader from the application-wide VolleyHelper and reports each
     * finished download back to this adapter.
     */
    public DefaultCarousalAdapter(Context context, List<RPRippleUser> contacts) {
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
        RPRippleUser user = this.contacts.get(position);
        // Both names are trimmed before RPUtility.upperCaseFirst is applied, so both must be
        // non-null.
        contactViewHolder.nameTextView.setText(RPUtility.upperCaseFirst(user.getFirstName().trim()) + " " + RPUtility.upperCaseFirst(user.getLastName().trim()));
        // Job and company are joined with a comma and no space.
        contactViewHolder.jobTextView.setText(user.getJob() + "," + user.getCompany());
        // A non-blank local path means an earlier download was saved; Picasso loads that file and
        // shows the placeholder while loading and on error.
        if (user.getProfilePicLocalUrl() != null && !user.getProfilePicLocalUrl().trim().equals("")) {
            File file = new File(user.getProfilePicLocalUrl());
            Picasso.with(context)
                    .load(file).placeholder(R.drawable.profile_pic_placeholder)
                    .error(R.drawable.profile_pic_placeholder).into(contactViewHolder.profileImageView);
        } else {
            // Passed to the downloader as its header map, empty here.
            Map<String, String> header = new HashMap<String, String>();
            if (user.getProfilePicUrl() != null) {
                // The tag is the user itself, which the download callback uses to find the
                // user again. Picasso still shows the remote URL now; the saved copy is used on
                // later binds.
                imageDownloader.downloadImage(user.getProfilePicUrl(), header, user, true);
            }
            Picasso.with(context)
                    .load(user.getProfilePicUrl()).placeholder(R.drawable.profile_pic_placeholder)
                    .error(R.drawable.profile_pic_placeholder).into(contactViewHolder.profileImageView);
        }
        // A recycled holder still carries the previous user's chips, so they are removed before
        // this user's chips are added.
        contactViewHolder.fl_skillsContainer.removeAllViews();
        LayoutInflater liInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Example: with 9 skills, indices 0 to 5 add six chips, index 6 adds one item reading "3
        // more", and the loop stops there; with 6 or fewer skills no count item is added.
        if (user.getUserSkills() != null && user.getUserSkills().size() != 0) {
            for (int i = 0; i < user.getUserSkills().size(); i++) {
                if (i < MAX_SKILLS_TO_DISPLAY) {
                    RPSkill rpSkill = user.getUserSkills().get(i);
                    // Inflated with no parent, so layout attributes on the chip's XML root are not
                    // applied; FlexboxLayout gives it default params when it is added.
                    RelativeLayout skillLayout = (RelativeLayout) liInflater.inflate(R.layout.layout_skill_item, null);
                    TextView skillTextView = (TextView) skillLayout.findViewById(R.id.tv_skill_text);
                    // Two spaces on each side pad the text inside the chip.
                    skillTextView.setText("  "+rpSkill.getDisplayText()+"  ");
                    contactViewHolder.fl_skillsContainer.addView(skillLayout);
                } else {
                    // Remaining skills are summarised in a single "more" item
                    RelativeLayout skillLayout = (RelativeLayout) liInflater.inflate(R.layout.layout_skill_more_item, null);
                    TextView skillTextView = (TextView) skillLayout.findViewById(R.id.tv_more);
                    // The count is every skill beyond the first six.
                    skillTextView.setText("  "+(user.getUserSkills().size() - MAX_SKILLS_TO_DISPLAY) + " " + context.getResources().getString(R.string.more)+"  ");
                    contactViewHolder.fl_skillsContainer.addView(skillLayout);
                    View skillMore = skillLayout.findViewById(R.id.tv_more);
                    skillMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The user is looked up by the bound position when the tap happens,
                            // not at bind time.
                            rippleCardListener.showSkills(contacts.get(position));

                        }
                    });
                    // Stops after the single count item so nothing more is added.
                    break;
                }
            }
        }

        // Listeners are set again on every bind, replacing the ones left by the holder's previous
        // user.
        contactViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rippleCardListener.shareCard(contacts.get(position));
            }
        });

        // A tap on the front face asks the listener to show more about the user; the back face
        // gets no listener here.
        contactViewHolder.frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rippleCardListener.showMore(contacts.get(position));

            }
        });


    }

    @Override
    public RippleContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with the RecyclerView as parent but not attached, so RecyclerView can add the
        // view itself.
        RelativeLayout cardLayout = (RelativeLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_ripple_card, viewGroup, false);
        View cardViewFront = cardLayout.findViewById(R.id.card_front);
        // Each face gets its own params of cardWidth by cardHeight, centred in the card; if the
        // setters have not run, both sizes are zero.
        RelativeLayout.LayoutParams paramsFront = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
        paramsFront.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The null checks let a card layout that lacks one of the faces still inflate.
        if(cardViewFront != null){
            cardViewFront.setLayoutParams(paramsFront);
        }
        View cardViewBack = cardLayout.findViewById(R.id.card_back);
        RelativeLayout.LayoutParams paramsBack = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
        paramsBack.addRule(RelativeLayout.CENTER_IN_PARENT);
        if(cardViewBack != null){
            cardViewBack.setLayoutParams(paramsBack);
        }
        RippleContactViewHolder pvh = new RippleContactViewHolder(cardLayout);
        return pvh;
    }

    /**
     * RPImageDownloader calls this with the bitmap and the tag passed to downloadImage, which is
     * the user here. Any failure in casting, scaling, writing or updating the database is printed
     * and swallowed; the user then keeps no local path, and the next bind downloads again.
     */
    @Override

    public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {
        try {
            RPRippleUser user = (RPRippleUser) tag;
            // A null tag leaves no user to update.
            if (user == null) {
                return;
            }
            if (bitmap != null) {
                // The file name is built from the prefix and the user's ripple id.
                File profilePictureFile = RPUtility.getFileToBeSaved(context, RIPPLE_PROFILE_PIC_PREFIX + user.getRippleUserId() + ".png");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(profilePictureFile);
                    // Scaled without filtering to the card size; while that size is still zero
                    // this throws, and the save is skipped through the catch below.
                    Bitmap bitmapToSave = Bitmap.createScaledBitmap(bitmap, cardWidth, cardHeight, false);
                    // Written as JPEG at quality 100.
                    bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(context);
                    // Both the database and the in-memory user get the path; the in-memory copy
                    // makes the next bind of this same object take the local-file branch.
                    databaseHelper.updateProfilePictureLocalPath(user.getRippleUserId(), profilePictureFile.getAbsolutePath());
                    user.setProfilePicLocalUrl(profilePictureFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fos.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds dp to pixels by adding 0.5 before truncating: 25 dp at density 1.5 gives 37.5 + 0.5 =
     * 38.
     */
    private int convertDpTpPixels(int padding_in_dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
        return padding_in_px;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Swaps the backing list without notifying; the caller must notify the RecyclerView for the
     * cards to change.
     */
    public void setDataset(ArrayList<RPRippleUser> myDataset) {
        this.contacts = myDataset;
    }

    public int getCardHeight() {
        return cardHeight;
    }

    /* (non-Javadoc)
     * @see com.belrinia.carousel.CarousalAdapter#setCardHeight(int)
     */
    @Override
	public void setCardHeight(int cardHeight) {
        // Applies only to card views created after this call; existing holders keep their size.
        this.cardHeight = cardHeight;
    }

    public int getCardWidth() {
        return cardWidth;
    }

    /* (non-Javadoc)
     * @see com.belrinia.carousel.CarousalAdapter#setCardWidth(int)
     */
    @Override
	public void setCardWidth(int cardWidth) {
        this.cardWidth = cardWidth;
    }

    public void setRippleCardListener(RippleCardListener rippleCardListener) {
        this.rippleCardListener = rippleCardListener;
    }
}
