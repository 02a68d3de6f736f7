/*
 * Binds drop bowl statistics rows, showing each bowl's name, description, view count and a
 * thumbnail loaded through the shared Volley image loader. Each row's remove button gets the click
 * listener passed to the constructor and carries its drop bowl as a tag, so that one listener can
 * tell which bowl was tapped. The holder is an adapter field reassigned on every getView call. All
 * binding runs inside a catch of Throwable, so a failing row is logged and returned as far as it
 * was bound.
 */
package com.belrinia.uicontrols;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.belrinia.R;
import com.belrinia.model.RPDropBowlStatistics;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPCustomTextView;
import com.belrinia.views.RPRoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RPDropBowlStatisticsAdapter extends BaseAdapter {

    ArrayList<RPDropBowlStatistics> dropBowlsStatistics;
    /**
     * Holds only the holder of the row being bound at the moment and is overwritten on each
     * getView call.
     */
    ViewHolder holder;
    View.OnClickListener onClickListener;

    public RPDropBowlStatisticsAdapter(ArrayList<RPDropBowlStatistics> dropBowlsStatistics, View.OnClickListener onClickListener) {
        this.dropBowlsStatistics = dropBowlsStatistics;
        this.onClickListener = onClickListener;
    }

    public static class ViewHolder {
        ImageButton ibRemoveCard;
        RPRoundImageView ivThumbnail;
        RPCustomTextView txtName;
        RPCustomTextView txtDescription;
        RPCustomTextView tvDropBowlViewed;
    }

    @Override
    public int getCount() {
        return dropBowlsStatistics.size();
    }

    @Override
    public Object getItem(int i) {
        return dropBowlsStatistics.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        try {
            // Views are looked up and the listener attached only when a row is first inflated;
            // recycled rows get the same holder back from the tag.
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_drop_dowl_share, null);
                holder = new ViewHolder();
                holder.txtName = (RPCustomTextView) view.findViewById(R.id.tv_drop_bowl_name);
                holder.txtDescription = (RPCustomTextView) view.findViewById(R.id.tv_drop_bowl_description);
                holder.tvDropBowlViewed = (RPCustomTextView) view.findViewById(R.id.tv_drop_bowl_viewed);

                holder.ivThumbnail = (RPRoundImageView) view.findViewById(R.id.iv_drop_bowl_pic);
                holder.ibRemoveCard = (ImageButton) view.findViewById(R.id.ib_remove_card);
                holder.ibRemoveCard.setOnClickListener(onClickListener);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            RPDropBowlStatistics dropBowlStats = dropBowlsStatistics.get(i);

            // A null entry skips all binding for the row.
            if (dropBowlStats != null) {
                holder.txtName.setText(dropBowlStats.getDropBowl().getDropBowlName());
                holder.txtDescription.setText(dropBowlStats.getDropBowl().getDropBowlDescription());
                // Shows the count, a space, then the text of R.string.times.
                holder.tvDropBowlViewed.setText(String.valueOf(dropBowlStats.getCardViewedCount() + " " + viewGroup.getResources().getString(R.string.times)));
                // The shared remove-button listener reads this tag to identify the bowl.
                holder.ibRemoveCard.setTag(dropBowlStats.getDropBowl());


                // The remove button shows only when getEditable() is exactly the string "false";
                // any other value makes it invisible while keeping its space in the layout. A null
                // value throws here and ends up in the catch below.
                if (dropBowlStats.getDropBowl().getEditable().equals("false")) {
                    holder.ibRemoveCard.setVisibility(View.VISIBLE);
                } else {
                    holder.ibRemoveCard.setVisibility(View.INVISIBLE);
                }


                Map<String, String> header = RPUtility.getHeader(LayoutInflater.from(viewGroup.getContext()).getContext());
                Map<String, String> params = new HashMap<String, String>();

                String URL = dropBowlStats.getDropBowl().getDropBowlImageURL();

                holder.ivThumbnail.setDefaultImageResId(R.drawable.layer_list_default_round_corner_thumb_image);
                // The thumbnail is requested with an empty params map.
                holder.ivThumbnail.setImageUrl(URL, VolleyHelper.getInstance(viewGroup.getContext()).getImageLoader(), params);
            }

        } catch (Throwable e) {
            // Because Throwable is caught, errors while binding, such as a null drop bowl, are
            // only printed and the view is still returned.
            e.printStackTrace();
        }


        return view;
    }

}
