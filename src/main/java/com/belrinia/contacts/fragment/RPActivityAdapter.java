/*
 * Binds a list of RPActivity records to rows of a RecyclerView. Each row shows either a saved
 * activity, with its text, address and formatted timestamp, or, for a record with blank text, an
 * "add activity" card. The host passes the list to the constructor and sets an RPActivityListener,
 * and a click on the add card in any row is forwarded to that listener's addActivity. The nested
 * holder looks up its child views once, so onBindViewHolder only switches their visibility and
 * sets their text.
 */
package com.belrinia.contacts.fragment;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.model.RPActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class RPActivityAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Held by reference, not copied, and getItemCount reads its size on each call.
     */
    private List<RPActivity> activities;
    /**
     * Receives add-card clicks and must be set before any add card is clicked, because the holder
     * calls it directly.
     */
    private RPActivityListener activityListener;

    public RPActivityAdapter(Context context,
                             List<RPActivity> rpActivities) {
        this.context = context;
        this.activities = rpActivities;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        // Inflated with a null parent, so the layout parameters on the row's root element are not
        // resolved against the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_list_row, null);
        ActivityViewHolder viewHolder = new ActivityViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ActivityViewHolder activityViewHolder = (ActivityViewHolder) holder;
        RPActivity rpActivity = activities.get(position);

        // Null, empty or whitespace-only text selects the add-card branch, which is how a
        // placeholder record with no text is drawn as the add row.
        if (rpActivity.getActivityText() != null && !rpActivity.getActivityText().trim().equals("")) {
            activityViewHolder.rl_addActivityContainer.setVisibility(View.GONE);
            activityViewHolder.rl_activityContainer.setVisibility(View.VISIBLE);
            activityViewHolder.rl_tabBorder.setVisibility(View.VISIBLE);
            activityViewHolder.tv_activityText.setText(rpActivity.getActivityText());
            activityViewHolder.tv_address.setText(rpActivity.getAddress());
            // The pattern gives an abbreviated month, a two-digit day and a four-digit year, then
            // a 12-hour clock with an AM/PM marker, in the default locale and time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("MMM, dd, yyyy  hh:mm a");
            Calendar calendar = Calendar.getInstance();
            // The timestamp must be a decimal string of epoch milliseconds, or parseLong throws
            // NumberFormatException and binding fails.
            calendar.setTimeInMillis(Long.parseLong(rpActivity.getTimeStamp()));
            activityViewHolder.tv_timestamp.setText(formatter.format(calendar.getTime()));
        } else {
            // Both branches set all three containers, because a recycled holder may still show the
            // visibility left by its previous binding.
            activityViewHolder.rl_addActivityContainer.setVisibility(View.VISIBLE);
            activityViewHolder.rl_tabBorder.setVisibility(View.GONE);
            activityViewHolder.rl_activityContainer.setVisibility(View.GONE);

        }

    }

    @Override
    public int getItemCount() {
        return activities.size();
    }

    public RPActivityListener getActivityListener() {
        return activityListener;
    }

    public void setActivityListener(RPActivityListener activityListener) {
        this.activityListener = activityListener;
    }

    private class ActivityViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private TextView tv_activityText;
        private TextView tv_address;
        private TextView tv_timestamp;
        private RelativeLayout rl_activityContainer;
        private RelativeLayout rl_addActivityContainer;
        private CardView cv_addActivity;
        private RelativeLayout rl_tabBorder;

        public ActivityViewHolder(View view) {
            super(view);

            tv_activityText = (TextView) view.findViewById(R.id.tv_activity_text);
            tv_address = (TextView) view.findViewById(R.id.tv_address);
            tv_timestamp = (TextView) view.findViewById(R.id.tv_timestamp);
            rl_activityContainer = (RelativeLayout) view.findViewById(R.id.rl_activity_container);
            rl_addActivityContainer = (RelativeLayout) view.findViewById(R.id.rl_add_activity_container);
            cv_addActivity = (CardView) view.findViewById(R.id.cv_add_activity);
            rl_tabBorder = (RelativeLayout) view.findViewById(R.id.rl_tab_border);

            // Only the add card is clickable, and the holder itself is its click handler.
            cv_addActivity.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Forwards straight to the adapter's listener; the holder keeps no state about the
            // click.
            activityListener.addActivity();
        }
    }
}
