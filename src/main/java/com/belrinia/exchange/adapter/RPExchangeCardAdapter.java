/*
 * Binds a list of users into RecyclerView rows. Each row is either a contact card (name, job and
 * company, optional status, round thumbnail and exchange controls) or a single-letter section
 * header. Taps on a card are forwarded to an ExchangeCardListener set by the owner. The owner
 * reports outcomes back through cardExchangeRequestSent, receivedExchangeRequest, addedCard and
 * exchangedCard, which change flags on the matching users and redraw the list. Downloaded
 * thumbnails come in through the image callback and are saved as small PNG files, and their paths
 * are recorded so that later binds load them from disk.
 */
package com.belrinia.exchange.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.VolleyHelper;
import com.belrinia.uicontrols.CircleTransform;
import com.belrinia.utility.RPUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class RPExchangeCardAdapter extends RecyclerView.Adapter<RPExchangeCardAdapter.RippleCardHolder> implements RPImageDownloader.ImageDownloadCompleteListener
{
    private static String LOG_TAG = "RPExchangeCardAdapter";
    private List<RPRippleUser> mDataset;
    private Context context;
    private ExchangeCardListener exchangeCardListener;
    private String defaultRegion;
    /**
     * Keyed by ripple user id, so a user listed twice is stored once. selectAll fills this map and
     * clearSelection empties it.
     */
    private HashMap<String,RPRippleUser> selectedUsers=new HashMap<>();
    /**
     * Thumbnail files are named with this prefix plus the user id plus ".png". That gives one file
     * per user, and a later save for the same user opens the same file again.
     */
    private static final String RIPPLE_THUMBNAIL_PIC_PREFIX="user_thumbnail_pic_";
    private RPImageDownloader imageDownloader;
    /**
     * Holds the ids passed to addedCard. For a row with a sent request, onBindViewHolder checks
     * this map to choose between the "accepted" and "sent" messages.
     */
    private HashMap<String, RPRippleUser> acceptedRequest = new HashMap<>();


    public static interface RippleContactOnClickListener {
        public void onContactClick(RPRippleUser contact);
        public void sendExchangeRequest(RPRippleUser contact);
    }

    /**
     * Each card control calls exactly one of these methods. Every call is skipped while no
     * listener is set.
     */
    public static interface ExchangeCardListener {
        public void showMore(RPRippleUser rippleUser);
        public void exchangeCard(RPRippleUser user);
        public void acceptCard(RPRippleUser user);
        public void sendExchangeRequest(RPRippleUser user);
        public void showSkills(RPRippleUser user);
    }

    public void setExchangeCardListener(ExchangeCardListener exchangeCardListener) {
        this.exchangeCardListener = exchangeCardListener;
    }

    public RPExchangeCardAdapter(final Context context, final List<RPRippleUser> myDataset) {
        this.mDataset = myDataset;
        this.context = context;
        // Uses the shared Volley image loader from the application context, and registers this
        // adapter to receive finished downloads through onImageDownloadCompleteCallback.
        imageDownloader=new RPImageDownloader(VolleyHelper.getInstance(context.getApplicationContext()).getImageLoader());
        imageDownloader.setImageDownloadCompleteListener(this);
        String countryCallCodeString = RPUtility.getCountryCode(context);
        // Used when the device gives no calling code. Otherwise it is replaced below.
        defaultRegion = "IN";
        if (countryCallCodeString != null && !countryCallCodeString.equals(""))
        {
            // Strips the plus sign so that the code can be parsed: "+44" becomes "44" and then the
            // integer 44. Integer.parseInt throws on anything that is not digits once the "+" is
            // gone.
            countryCallCodeString = countryCallCodeString.replaceAll(Pattern.quote("+"), "");
            defaultRegion = PhoneNumberUtil.getInstance().
                    getRegionCodeForCountryCode(Integer.parseInt(countryCallCodeString));
        }
    }


    /**
     * Only swaps the backing list. The caller must call notifyDataSetChanged for the RecyclerView
     * to show the new rows.
     */
    public void setDataset(ArrayList<RPRippleUser> myDataset)
    {
        this.mDataset = myDataset;
    }

    @Override
    public RippleCardHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType)
    {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View view= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ripple_exchange_card, parent, false);
        RippleCardHolder rippleContactHolder =new RippleCardHolder(view);
        return rippleContactHolder;
    }

    @Override
    public void onBindViewHolder(final RippleCardHolder holder, final int position) {
        try
        {
            RPRippleUser user= mDataset.get(position);
            // A row is a full card unless the last name is null, or the last name is empty and the
            // first name is one character. For example, first "a" and last "" gives a header row
            // showing "A", while first "Ann" and last "" gives a card.
            if(user.getLastName()!=null&&(!user.getLastName().equals("")||
                    (user.getFirstName().length()!=1)))
            {

                holder.icon.setVisibility(View.VISIBLE);
                holder.alphabetLine.setVisibility(View.INVISIBLE);
                holder.firstLine.setText(RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()));
                holder.secondLine.setText(user.getJob()+","+user.getCompany());

                // When the status is empty, its container is hidden entirely, so a recycled row
                // never shows an older user's status.
                if (user.getStatus() != null && !user.getStatus().isEmpty()) {
                    holder.tv_status.setText(user.getStatus().trim());
                    holder.rl_statusContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.rl_statusContainer.setVisibility(View.GONE);
                }

                // A saved local thumbnail, written by onImageDownloadCompleteCallback, is
                // preferred over the remote thumbnail URL.
                if(user.getThumbnailPicLocalUrl()!=null&&!user.getThumbnailPicLocalUrl().trim().equals(""))
                {
                    File fileUrl = new File(user.getThumbnailPicLocalUrl());
                    Picasso.with(context)
                            .load(fileUrl)
                            .transform(new CircleTransform(2, ContextCompat.getColor(context, R.color.CCWhite)))
                            .placeholder(R.drawable.thumb_image_place_holder)
                            .error(R.drawable.thumb_image_place_holder)
                            .into(holder.icon);
                }
                else
                {
                    Picasso.with(context)
                            .load(user.getThumbnail())
                            .transform(new CircleTransform(2, ContextCompat.getColor(context, R.color.CCWhite)))
                            .placeholder(R.drawable.thumb_image_place_holder)
                            .error(R.drawable.thumb_image_place_holder)
                            .into(holder.icon);
                }

                // The listeners are set again on every bind and capture this bind's position. A
                // recycled holder therefore always forwards the user it currently shows.
                holder.rl_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rippleContactClicked(position);
                    }
                });

                holder.iv_exchangeRequest.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        sendExchangeRequest(position);
                    }
                });
                holder.rl_exchange.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        exchangeCard(position);
                    }
                });
                holder.rl_accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        acceptCard(position);
                    }
                });

                // A received request takes priority over a sent one. When neither flag is set, the
                // row falls through to the plain state with only the request icon.
                if (user.getIsReceivedCardExchangeRequest()) {
                    holder.rl_actionContainer.setVisibility(View.VISIBLE);
                    holder.iv_exchangeRequest.setVisibility(View.INVISIBLE);
                    holder.rl_requestSentContainer.setVisibility(View.GONE);
                    // A user already present locally shows the "present" marker, and the accept
                    // button is hidden, as the next check does.
                    if (user.isContactPresentLocally()) {
                        holder.rl_present.setVisibility(View.VISIBLE);
                    } else {
                        holder.rl_present.setVisibility(View.GONE);
                    }
                    if (user.isContactPresentLocally()) {
                        holder.rl_accept.setVisibility(View.GONE);
                    } else {
                        holder.rl_accept.setVisibility(View.VISIBLE);
                    }
                    // The exchange button is offered only while getIsContactPresent is false.
                    // receivedExchangeRequest clears that flag for exactly this case.
                    if (user.getIsContactPresent()) {
                        holder.rl_exchange.setVisibility(View.GONE);
                    } else {
                        holder.rl_exchange.setVisibility(View.VISIBLE);
                    }
                    // The divider separates accept from exchange, so it is shown only when both
                    // buttons are visible.
                    if (holder.rl_accept.getVisibility() == View.GONE || holder.rl_exchange.getVisibility() == View.GONE)
                        holder.rl_divider.setVisibility(View.GONE);
                    else {
                        holder.rl_divider.setVisibility(View.VISIBLE);
                    }
                } else if (user.getIsSentCardExchangeRequest()) {
                    holder.rl_actionContainer.setVisibility(View.GONE);
                    holder.iv_exchangeRequest.setVisibility(View.INVISIBLE);
                    holder.rl_requestSentContainer.setVisibility(View.VISIBLE);
                    // Once addedCard has run for this id, the sent-request row reads "accepted"
                    // instead of "sent".
                    if (acceptedRequest.get(user.getRippleUserId()) != null) {
                        holder.tv_cardMessage.setText(context.getString(R.string.card_accepted));
                    } else {
                        holder.tv_cardMessage.setText(context.getString(R.string.card_sent));
                    }
                } else {
                    holder.rl_actionContainer.setVisibility(View.GONE);
                    holder.rl_requestSentContainer.setVisibility(View.GONE);
                    // With no pending request, the request icon is hidden only for a user who is
                    // both present and present locally.
                    if (user.getIsContactPresent()) {
                        if (user.isContactPresentLocally()) {
                            holder.iv_exchangeRequest.setVisibility(View.INVISIBLE);
                        } else {
                            holder.iv_exchangeRequest.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.iv_exchangeRequest.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                // A first name equal to this marker string gives an empty, invisible header.
                if(user.getFirstName().equals("Invite_people_12345"))
                {
                    holder.alphabetLine.setVisibility(View.INVISIBLE);
                    holder.alphabetLine.setText("");
                }
                else
                {
                    holder.alphabetLine.setVisibility(View.VISIBLE);
                    holder.alphabetLine.setText(user.getFirstName().toUpperCase());
                }
                holder.icon.setVisibility(View.INVISIBLE);
                holder.firstLine.setText("");
                holder.secondLine.setText("");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike the methods below, this loop has no break, so every entry with this id is flagged.
     */
    public void cardExchangeRequestSent(String rippleUserId) {
        for (RPRippleUser rpRippleUser : mDataset) {
            if (rpRippleUser.getRippleUserId().equals(rippleUserId)) {
                rpRippleUser.setIsSentCardExchangeRequest(true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Clearing isContactPresent makes the exchange button visible on the received-request row.
     * Only the first entry with this id is changed.
     */
    public void receivedExchangeRequest(String rippleUserId) {
        for (RPRippleUser rpRippleUser : mDataset) {
            if (rpRippleUser.getRippleUserId().equals(rippleUserId)) {
                rpRippleUser.setIsContactPresent(false);
                rpRippleUser.setIsReceivedCardExchangeRequest(true);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Marks the user as present locally and records the acceptance. When isExchanged is true, the
     * user is also marked present, which hides the exchange button.
     */
    public void addedCard(String rippleUserId, boolean isExchanged) {
        for (RPRippleUser rpRippleUser : mDataset) {
            if (!rpRippleUser.getRippleUserId().equals(rippleUserId)) {
                continue;
            }
            acceptedRequest.put(rpRippleUser.getRippleUserId(), rpRippleUser);
            rpRippleUser.setIsContactPresentLocally(true);
            if (isExchanged) {
                rpRippleUser.setIsContactPresent(true);
            }
            break;
        }
        notifyDataSetChanged();
    }

    /**
     * Clears both request flags, so the next bind shows the plain row. Because the user is now
     * both present and present locally, the request icon is hidden.
     */
    public void exchangedCard(String rippleUserId) {
        for (RPRippleUser rpRippleUser : mDataset) {
            if (!rpRippleUser.getRippleUserId().equals(rippleUserId)) {
                continue;
            }
            rpRippleUser.setIsContactPresentLocally(true);
            rpRippleUser.setIsContactPresent(true);
            rpRippleUser.setIsSentCardExchangeRequest(false);
            rpRippleUser.setIsReceivedCardExchangeRequest(false);
            break;
        }
        notifyDataSetChanged();
    }

    /**
     * Each forwarder looks the user up by the bound position and does nothing when no listener is
     * set.
     */
    private void rippleContactClicked(int position) {
        RPRippleUser rpRippleUser = mDataset.get(position);
        if (exchangeCardListener != null) {
            exchangeCardListener.showMore(rpRippleUser);
        }
    }

    private void sendExchangeRequest(int position) {
        RPRippleUser rpRippleUser = mDataset.get(position);
        if (exchangeCardListener != null) {
            exchangeCardListener.sendExchangeRequest(rpRippleUser);
        }
    }

    private void exchangeCard(int position) {
        RPRippleUser rpRippleUser = mDataset.get(position);
        if (exchangeCardListener != null) {
            exchangeCardListener.exchangeCard(rpRippleUser);
        }
    }

    private void acceptCard(int position) {
        RPRippleUser rpRippleUser = mDataset.get(position);
        if (exchangeCardListener != null) {
            exchangeCardListener.acceptCard(rpRippleUser);
        }
    }

    @Override
    public void onImageDownloadCompleteCallback(Bitmap response, Object response2)
    {
        try
        {
            // The second argument is used as the row position. Results for positions past the
            // current list size, or with no bitmap, are ignored.
            Integer position=(Integer)response2;
            if(mDataset!=null&&mDataset.size()>position&&response!=null)
            {
                RPRippleUser user=mDataset.get(position);

                FileOutputStream out = null;
                // The file name is built from the user id, so a repeated download for the same
                // user writes to the same file.
                File thumbnailPictureFile=RPUtility.getFileToBeSaved(context,RIPPLE_THUMBNAIL_PIC_PREFIX+user.getRippleUserId()+".png");
                try
                {
                    out = new FileOutputStream(thumbnailPictureFile);
                    // Scales the bitmap to a 50 dp square in device pixels before it is saved as
                    // PNG. Quality 100 has no effect on PNG, which is lossless.
                    Bitmap thumbNailBitmap=Bitmap.createScaledBitmap (response,convertDpTpPixels(50),convertDpTpPixels(50),false);
                    thumbNailBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    RPDatabaseHelper databaseHelper=RPDatabaseHelper.getInstance(context);
                    // Stores the path in both the database and the in-memory user, so the next
                    // bind takes the local-file branch.
                    databaseHelper.updateThumbnailLocalPath(user.getRippleUserId(),thumbnailPictureFile.getAbsolutePath());
                    user.setThumbnailPicLocalUrl(thumbnailPictureFile.getAbsolutePath());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally {
                    try{
                        out.close();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel. 50 dp at density 2.0 gives
     * 100.5, which becomes 100, and at density 1.5 gives 75.5, which becomes 75.
     */
    private int convertDpTpPixels(int padding_in_dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
        return padding_in_px;
    }

    /**
     * Looks up every child view once per holder, so binding only sets values and visibility.
     */
    public static class RippleCardHolder extends RecyclerView.ViewHolder  implements View.OnClickListener
    {
        ImageView icon;
        TextView firstLine;
        TextView secondLine;
        TextView alphabetLine;
        RelativeLayout rl_container;
        RelativeLayout rl_actionContainer;
        RelativeLayout rl_requestSentContainer;

        RelativeLayout rl_divider;
        ImageView iv_exchangeRequest;
        RelativeLayout rl_exchange;
        RelativeLayout rl_accept;
        TextView tv_cardMessage;

        View rl_statusContainer;
        View rl_present;
        TextView tv_status;

        public RippleCardHolder(View itemView)
        {
            super(itemView);
            icon=(ImageView)itemView.findViewById(R.id.thumbnail_icon);
            firstLine=(TextView)itemView.findViewById(R.id.firstLine);
            secondLine=(TextView)itemView.findViewById(R.id.secondLine);
            alphabetLine=(TextView)itemView.findViewById(R.id.alphabetLine);
            rl_container=(RelativeLayout)itemView.findViewById(R.id.rl_container);
            rl_actionContainer = (RelativeLayout) itemView.findViewById(R.id.rl_action_container);
            rl_requestSentContainer = (RelativeLayout) itemView.findViewById(R.id.rl_request_sent_container);
            rl_divider = (RelativeLayout) itemView.findViewById(R.id.rl_action_divider);
            iv_exchangeRequest = (ImageView) itemView.findViewById(R.id.iv_exchange_requests);
            rl_exchange = (RelativeLayout) itemView.findViewById(R.id.rl_exchange);
            rl_accept = (RelativeLayout) itemView.findViewById(R.id.rl_accept);
            tv_cardMessage = (TextView) itemView.findViewById(R.id.tv_card_message);
            rl_statusContainer =  itemView.findViewById(R.id.rl_status_container);
            rl_present =  itemView.findViewById(R.id.rl_present);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            v.getId();
        }
    }

    /**
     * Selects every user in the current list by id and redraws the list.
     */
    public void selectAll()
    {
        for(RPRippleUser rpRippleUser:mDataset)
        {
            selectedUsers.put(rpRippleUser.getRippleUserId(),rpRippleUser);
        }
        notifyDataSetChanged();
    }


    public void clearSelection()
    {
        selectedUsers.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the map's live values view, which changes with later selectAll or clearSelection
     * calls.
     */
    public Collection<RPRippleUser> getSelectedUsers()
    {
        return selectedUsers.values();
    }



    /**
     * Counts header rows and card rows alike.
     */
    @Override
    public int getItemCount()
    {
        return mDataset.size();
    }
}
