/*
 * Adapts a list of drop bowl messages for an endless-scrolling list and shows them in reverse
 * order. getItem maps position 0 to the last list element, so data appended through addAll shows
 * up at the top. getView reuses rows through a ViewHolder stored as the view tag. It fills each
 * row with the message text and its timestamp formatted as a date and time. getCount reports how
 * many messages are loaded, while getTotalItemCount reports a separate total that callers set
 * through setTotalMessageCount.
 */
package com.belrinia.uicontrols;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.model.RPDropBowlMessage;
import com.belrinia.views.EndlessAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class RPDropBowlMessageAdapter extends EndlessAdapter {
    /**
     * The constructor stores the caller's list itself rather than a copy, so addAll also grows
     * that caller's list.
     */
    private ArrayList<RPDropBowlMessage> messageList;
    /**
     * Stays zero until setTotalMessageCount is called and is never derived from messageList's
     * size.
     */
    private int totalMessageCount;

    public RPDropBowlMessageAdapter(ArrayList<RPDropBowlMessage> messageList) {
        this.messageList = messageList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // TextViews are looked up once and cached in the holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_drop_bowl_message, null);
            holder = new ViewHolder();
            holder.tvMessage = (TextView) convertView.findViewById(R.id.tv_message);
            holder.tvDay = (TextView) convertView.findViewById(R.id.tv_message_day);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RPDropBowlMessage message = (RPDropBowlMessage) getItem(position);

        holder.tvMessage.setText(message.getMessage());
        // The pattern gives an abbreviated month, the day, a four-digit year, two spaces, then
        // 12-hour time with an AM/PM marker, all in the device's default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM, dd, yyyy  hh:mm a");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(message.getDate());
        holder.tvDay.setText(formatter.format(calendar.getTime()));

        return convertView;
    }

    public void setTotalMessageCount(int count) {
        totalMessageCount = count;
    }

    @Override
    public int getTotalItemCount() {
        return totalMessageCount;
    }

    @Override
    public void addAll(List data) {
        // Appended items land at the end of messageList, which getItem shows at the lowest
        // positions.
        messageList.addAll(data);
    }

    /**
     * Builds a relative label from a millisecond timestamp: under a minute gives "now", under an
     * hour gives minutes, under five hours gives hours, and anything older gives a clock time such
     * as "2.05 pm".
     */
    private String getTimeToDisplay(long timeStamp) {
        String timeToDisplay;

//convert it to seconds
        long timeDelta = (long) ((System.currentTimeMillis() - timeStamp) / 1000);

        if (timeDelta < 60) {
            timeToDisplay = "now";
        } else if (timeDelta < 60 * 60) {
            int t = (int) (timeDelta / 60);
            if (t == 1)
                timeToDisplay = "1 minute ago";
            else
                timeToDisplay = t + " minutes ago";
        } else if ((timeDelta = timeDelta / 60) < 60 * 5) {
            int t = (int) (timeDelta / 60);
            if (t == 1)
                timeToDisplay = "1 hour ago";
            else
                timeToDisplay = t + " hours ago";
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeStamp);
            //display time for these
            int h = calendar.get(Calendar.HOUR);
            // Calendar.HOUR runs 0 to 11, so noon and midnight show as 12.
            if (h == 0)
                h = 12;

            int m = calendar.get(Calendar.MINUTE);
            String min;
            // Pads single-digit minutes, so 5 becomes "05".
            if (m <= 9)
                min = "0" + String.valueOf(m);
            else
                min = String.valueOf(m);

            timeToDisplay = String.valueOf(h + "." + min);
            if (calendar.get(Calendar.AM_PM) == 0)
                timeToDisplay = timeToDisplay + " am";
            else
                timeToDisplay = timeToDisplay + " pm";

        }

        return timeToDisplay;
    }

    /**
     * Returns the short US weekday name, followed by ",Today", ",Yesterday" or the day, month and
     * year when the timestamp falls in the current year; timestamps from other years get the
     * weekday name alone.
     */
    private String getDayToDisplay(long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        String dayToDisplay = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
        Calendar now = Calendar.getInstance();
        //check for same year
        if (now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
            //same year.. so check for same day of year
            if (now.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR))
                dayToDisplay = dayToDisplay + " ,Today";
            else if (now.get(Calendar.DAY_OF_YEAR) - 1 == calendar.get(Calendar.DAY_OF_YEAR))
                dayToDisplay = dayToDisplay + " ,Yesterday";
            else {
                //add the day and month number with the day (same year)
                dayToDisplay = dayToDisplay + " ," + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + " " + calendar.get(Calendar.YEAR);
            }
        }

        return dayToDisplay;
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        // Reverses the order: with five messages, position 0 reads index 4 and position 4 reads
        // index 0.
        return messageList.get(getCount() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a given message's id changes whenever items are added.
        return position;
    }

    public static class ViewHolder {

        TextView tvMessage;
        TextView tvDay;
    }
}
