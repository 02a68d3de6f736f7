/*
 * Feeds an endless-scrolling list of drop bowls, where each row shows a name, a description line,
 * a circular thumbnail loaded with Picasso and, when the bowl has an expiry time, a countdown in
 * days, hours or minutes. The item list is shared with the caller and grows through addAll as more
 * data arrives. getTotalItemCount reports a total that the caller sets with setTotalDropBowlCount,
 * separate from getCount. getView recycles rows through a ViewHolder stored as the row's tag. The
 * whole row layout carries the caller's click and long-click listeners, and the bound RPDropBowl
 * is set on it as a keyed tag for them to read.
 */
package com.belrinia.uicontrols;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.model.RPDropBowl;
import com.belrinia.rpinterface.RPTutorialObserver;
import com.belrinia.views.EndlessAdapter;
import com.belrinia.views.RPEndlessListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RPDropBowlBaseAdapter extends EndlessAdapter implements RPTutorialObserver {

    /**
     * Holds Objects so appended data can be added as is. getView casts each element to RPDropBowl,
     * so every element must be one; a null element leaves its row showing whatever it last held.
     */
    ArrayList<Object> dropBowls;

    /**
     * Holder of the row being bound, reassigned at the start of every getView.
     */
    ViewHolder holder;

    private final Context context;
    private boolean oneTime = false;
    private RPTutorialObserver rpTutorialObserver;
    View.OnClickListener onClickListener;
    View.OnLongClickListener onLongClickListener;
    private OnExploreListener onExploreCallBack;
    private RPEndlessListView rpEndlessListView;
    /**
     * Returned by getTotalItemCount; stays 0 until setTotalDropBowlCount is called.
     */
    private int totalDropBowlCount;

    public RPDropBowlBaseAdapter(Context context, ArrayList dropBowls, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, RPEndlessListView rpEndlessListView) {
        this.context = context;
        this.dropBowls = dropBowls;
        this.onClickListener = onClickListener;
        this.onLongClickListener = onLongClickListener;
        this.rpTutorialObserver = rpTutorialObserver;
        this.rpEndlessListView = rpEndlessListView;
    }

    @Override
    public void addAll(List<Object> data) {
        // Appends to the shared list only; this method does not notify the list view of the
        // change.
        dropBowls.addAll(data);
    }

    @Override
    public void onComplete(int progress, boolean result, String usageId) {
    }

    @Override
    public int getCount() {
        return dropBowls.size();
    }


    @Override
    public int getTotalItemCount() {
        return totalDropBowlCount;
    }

    public void setTotalDropBowlCount(int totalDropBowlCount) {
        this.totalDropBowlCount = totalDropBowlCount;
    }

    @Override
    public Object getItem(int i) {
        return dropBowls.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Reuses convertView when given; otherwise inflates the row, looks up its children once into a
     * new holder and attaches the listeners. The bowl at the position is then bound into the
     * holder on every call.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            rowView = inflater.inflate(R.layout.list_dropbowl, null);
            holder = new ViewHolder();
            holder.txtName = (TextView) rowView.findViewById(R.id.tv_drop_bowl_name);
            holder.txtDescription = (TextView) rowView.findViewById(R.id.tv_drop_bowl_description);
            holder.ivThumbnail = (ImageView) rowView.findViewById(R.id.iv_drop_bowl_pic);
            holder.tv_timeLeft = (TextView) rowView.findViewById(R.id.tv_drop_bowl_time_left);
            holder.rl_timeLeftContainer = (RelativeLayout) rowView.findViewById(R.id.rl_time_left_container);
            holder.rlNameDescriptionContainer = (RelativeLayout) rowView.findViewById(R.id.rl_second_layout);
            holder.swipeLayout = (RelativeLayout) rowView.findViewById(R.id.parent_layout);
            // Listeners go on the whole row layout once at inflation. The bowl a click concerns is
            // found through the keyed tag that is rewritten on every bind.
            holder.swipeLayout.setOnClickListener(onClickListener);
            holder.swipeLayout.setOnLongClickListener(onLongClickListener);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        RPDropBowl dropBowl = (RPDropBowl) dropBowls.get(position);
        // A null entry skips binding, so the recycled row keeps its previous contents.
        if (dropBowl != null && holder != null) {
            holder.txtName.setText(dropBowl.getDropBowlName());

            // "2" is a public drop bowl, "4" an event drop bowl
            if (dropBowl.getDropBowlTypeId().equals("2")) {
                // A count above 1 takes the plural word and anything else the singular, e.g. 3
                // users gives "<public> | 3 <members>", while 1 or 0 give "... | 1 <member>". The
                // event branch below follows the same rule.
                if(dropBowl.getUserCount() > 1) {
                    holder.txtDescription.setText(context.getString(R.string.public_drop_bowl) + " | " + dropBowl.getUserCount() + " " + context.getString(R.string.members));
                } else {
                    holder.txtDescription.setText(context.getString(R.string.public_drop_bowl) + " | " + dropBowl.getUserCount() + " " + context.getString(R.string.member));
                }
            } else if (dropBowl.getDropBowlTypeId().equals("4")) {
                if(dropBowl.getUserCount() > 1) {
                    holder.txtDescription.setText(context.getString(R.string.event_drop_bowl) + " | " + dropBowl.getUserCount() + " " + context.getString(R.string.members));
                } else {
                    holder.txtDescription.setText(context.getString(R.string.event_drop_bowl) + " | " + dropBowl.getUserCount() + " " + context.getString(R.string.member));
                }
            } else {
                // Any type other than "2" or "4" shows the bowl's stored description.
                holder.txtDescription.setText(dropBowl.getDropBowlDescription());
            }

            // Keyed tag through which the row's listeners can reach this bowl.
            holder.swipeLayout.setTag(R.id.rl_second_layout, dropBowl);

            HashMap<String, String> headers = new HashMap<>();

            String URL;
            // The thumbnail address is used unless it is null, empty or the literal text "null";
            // in those cases the full image address is used instead.
            if (dropBowl.getDropBowlThumbnailURL() != null && !dropBowl.getDropBowlThumbnailURL().isEmpty() && !dropBowl.getDropBowlThumbnailURL().equals("null")) {
                URL = dropBowl.getDropBowlThumbnailURL();
            } else {
                URL = dropBowl.getDropBowlImageURL();
            }

            // Crops the picture to a circle with a white border of width 2, showing the
            // placeholder while loading and on error. Loading into the recycled image view also
            // replaces any request still pending for it.
            Picasso.with(context)
                    .load(URL)
                    .transform(new CircleTransform(2, ContextCompat.getColor(context, R.color.CCWhite)))
                    .placeholder(R.drawable.thumb_image_place_holder)
                    .error(R.drawable.thumb_image_place_holder)
                    .into(holder.ivThumbnail);

            holder.ivThumbnail.setTag(dropBowl);


            // A null or 0 expiry hides the countdown container.
            if (dropBowl.getExpiryDate() != null && dropBowl.getExpiryDate() != 0) {
                holder.rl_timeLeftContainer.setVisibility(View.VISIBLE);
                Calendar cal = Calendar.getInstance();
                Date currentDate = cal.getTime();
                cal.setTimeInMillis(dropBowl.getExpiryDate());
                Date expiryDate = cal.getTime();
                // Whole minutes left, floored at 0 once expired. For example, 1 day 3 h 20 min
                // ahead gives 1640 minutes.
                long timeLeft = Math.max(0, (expiryDate.getTime() - currentDate.getTime()) / 1000 / 60);

                // Trace for 1640 minutes: hours = 27, days = 1, and hours then becomes 3, giving
                // "1d 3h " with no minutes part.
                long hours = timeLeft / 60;
                long days = hours / 24;
                hours = hours % 24;

                String timeToGo = "";
                // Zero parts are skipped, so exactly 2 days shows "2d " alone.
                if (days > 0) {
                    timeToGo = timeToGo + "" + days + "d ";
                }

                if (hours > 0) {
                    timeToGo = timeToGo + "" + hours + "h ";
                }

                // Minutes appear only when under an hour remains. After expiry the value is
                // held at 0 and shows "0 mins".
                if (days == 0 && hours == 0) {
                    timeToGo = timeToGo + "" + timeLeft + " mins";
                }

                holder.tv_timeLeft.setText(timeToGo);
            } else {
                holder.rl_timeLeftContainer.setVisibility(View.GONE);
            }
        }

        return rowView;
    }

    public void setOnExploreCallBack(OnExploreListener onExploreCallBack) {
        this.onExploreCallBack = onExploreCallBack;
    }

    public interface OnExploreListener {
        void OnExplore(int position);
    }

    /**
     * Child views of one row, looked up once at inflation. The private fields stay reachable from
     * the adapter because the class is nested in it.
     */
    public static class ViewHolder {

        private TextView txtName;
        private TextView txtDescription;
        private ImageView ivThumbnail;
        private RelativeLayout rlNameDescriptionContainer;
        private RelativeLayout swipeLayout;

        private TextView tv_timeLeft;
        private RelativeLayout rl_timeLeftContainer;
    }
}
