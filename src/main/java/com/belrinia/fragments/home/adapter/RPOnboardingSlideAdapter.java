/*
 * Shows a list of RPOnboardingSlide items in a RecyclerView, with one inflated
 * onboarding_slide_item card per slide whose image, heading and description come from that slide.
 * The adapter keeps the caller's list by reference, so getItemCount and binding read whatever that
 * list holds at the moment. A tap on a card's container looks the slide up again by its bound
 * position and hands it to the SlideClickListener given to setSlideListener. If no listener is
 * set, taps do nothing.
 */
package com.belrinia.fragments.home.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.model.RPOnboardingSlide;

import java.util.List;

public class RPOnboardingSlideAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<RPOnboardingSlide> slides;

    /**
     * Stays null until setSlideListener is called, and doSlideAction checks for null, so taps
     * before then are ignored without error.
     */
    private SlideClickListener slideListener;

    public RPOnboardingSlideAdapter(Context context, List<RPOnboardingSlide> slides) {
        this.context = context;
        this.slides = slides;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds item views itself; the parent is still
        // passed so the layout's own size parameters apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.onboarding_slide_item, parent, false);

        RPOnboardingSlideViewHolder viewHolder = new RPOnboardingSlideViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final RPOnboardingSlide rpOnboardingSlide = slides.get(position);
        // The cast holds because onCreateViewHolder is the only place holders for this adapter are
        // made.
        RPOnboardingSlideViewHolder rpOnboardingSlideViewHolder = (RPOnboardingSlideViewHolder) holder;

        rpOnboardingSlideViewHolder.iv_slidePicture.setImageResource(rpOnboardingSlide.getImageResourceId());
        rpOnboardingSlideViewHolder.tv_heading.setText(rpOnboardingSlide.getHeading());
        rpOnboardingSlideViewHolder.tv_description.setText(rpOnboardingSlide.getDescription());

        // A fresh listener is set on every bind, so a recycled card reports the slide it now shows
        // rather than the one it showed before.
        rpOnboardingSlideViewHolder.rl_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSlideAction(position);
            }
        });
    }

    private void doSlideAction(int position) {
        RPOnboardingSlide rpOnboardingSlide = slides.get(position);
        if(slideListener != null) {
            slideListener.onSlideClick(rpOnboardingSlide);
        }
    }

    @Override
    public int getItemCount() {
        return slides.size();
    }

    /**
     * Looks up the four child views once per created item view, so binding does not search the
     * view tree again.
     */
    private class RPOnboardingSlideViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout rl_container;
        private ImageView iv_slidePicture;
        private TextView tv_heading;
        private TextView tv_description;

        public RPOnboardingSlideViewHolder(View itemView) {
            super(itemView);

            rl_container = (FrameLayout) itemView.findViewById(R.id.rl_container);
            iv_slidePicture = (ImageView) itemView.findViewById(R.id.iv_slide_picture);
            tv_heading = (TextView) itemView.findViewById(R.id.tv_heading);
            tv_description = (TextView) itemView.findViewById(R.id.tv_description);
        }
    }

    public void setSlideListener(SlideClickListener slideListener) {
        this.slideListener = slideListener;
    }

    public interface SlideClickListener {
        void onSlideClick(RPOnboardingSlide rpOnboardingSlide);
    }
}
