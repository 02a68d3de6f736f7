/*
 * Shows a two-page image tutorial in a borderless, transparent dialog sized from the screen's
 * pixel dimensions. onCreateView reads the display size, then initUI builds both page fragments
 * from scaled bitmaps and RPConstants text and attaches them to a pager adapter and a circle
 * indicator. Each page's button calls back into onClick, which moves to the next page or, on the
 * last page, notifies the dismiss listener and closes the dialog. The listener is supplied through
 * initialize and is also notified when the dialog is cancelled.
 */
package com.belrinia.tutorial;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.belrinia.R;
import com.belrinia.utility.RPConstants;

import java.util.ArrayList;

/**
 *Dialog fragment extending Dialog fragment class
 */
public class RPTutViewPagerDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Pages in display order; the adapter reads this list directly, so it must be filled before
     * the adapter is attached.
     */
    private ArrayList<RPTutImageFragment> rpTutImageFragements = null;
    private SlidingViewPagerAdapter viewPagerAdapter = null;

    private View rootView = null;
    private ViewPager imageViewPager = null;


    /**
     * Fallback size, overwritten by getDeviceWidthAndHeight in onCreateView.
     */
    private int devWidth = 480;
    private int devHeight = 640;
    /**
     * Derived in initUI from the device size; onResume sizes the window from them, so initUI must
     * run first.
     */
    private int dialogWidth = 0;
    private int dialogHeight = 0;

    private TutorialViewPagerDismissListener viewPagerDismissListener = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The title feature must be requested before content is set on the window; the transparent
        // background lets the layout's own shape show.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        rootView = inflater.inflate(R.layout.rp_tut_view_pager_layout, null /* root */);

        // Must run before initUI, which scales the bitmaps from devWidth and devHeight.
        getDeviceWidthAndHeight();

        initUI();

        return rootView;
    }

    private void initUI() {
        // Example: a 1080x1920 screen gives a 918x1536 dialog, and each page image is scaled to
        // 918x768.
        dialogWidth = (int)(devWidth * 0.85);
        dialogHeight = (int)(devHeight * 0.8);

        imageViewPager = rootView.findViewById(R.id.imageViewPager);
        rpTutImageFragements = new ArrayList<>();

        RPTutImageFragment rpTutImageFragment = null;
        Bitmap image = null;

        image = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(),
                R.drawable.rp_tut_image_2);
        // The first page passes -1 and null where the second passes a second image id and extra
        // text, and its button uses the tutorial_next label.
        rpTutImageFragment = RPTutImageFragment.create(Bitmap.createScaledBitmap(image,
                dialogWidth, dialogHeight / 2, false),
                RPConstants.rpTutViewPagerInfoArray[0], RPConstants.rpTutViewPagerImageIdArray[0],
                RPConstants.rpTutViewPagerInfoArray[1], -1, null, getResources()
                        .getString(R.string.tutorial_next));
        // Routing the button here lets onClick drive paging and closing.
        rpTutImageFragment.setButtonClickListener(this);
        rpTutImageFragements.add(rpTutImageFragment);

        image = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(),
                R.drawable.rp_tut_image_1);
        rpTutImageFragment = RPTutImageFragment.create(Bitmap.createScaledBitmap(image,
                dialogWidth, dialogHeight / 2, false),
                RPConstants.rpTutViewPagerInfoArray[1], RPConstants.rpTutViewPagerImageIdArray[0],
                RPConstants.rpTutViewPagerInfoArray[2], RPConstants.rpTutViewPagerImageIdArray[1],
                RPConstants.rpTutViewPagerInfoArray[3], getResources().getString(R.string.tutorial_done));
        rpTutImageFragment.setButtonClickListener(this);
        rpTutImageFragements.add(rpTutImageFragment);

        // The child fragment manager ties the page fragments to this dialog rather than to the
        // activity.
        viewPagerAdapter = new SlidingViewPagerAdapter(getChildFragmentManager());
        imageViewPager.setAdapter(viewPagerAdapter);

        CirclePageIndicator indicator = rootView.findViewById(R.id.circle_view_pager_indicator);
        indicator.setViewPager(imageViewPager);
    }


    private void getDeviceWidthAndHeight() {
        DisplayMetrics displayMetrics =
                getActivity().getApplicationContext().getResources().getDisplayMetrics();
        devWidth = displayMetrics.widthPixels;
        devHeight = displayMetrics.heightPixels;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();

        //Changing the size of the dialog
        window.setLayout(dialogWidth, (int)(dialogHeight * 1.1));

        window.setGravity(Gravity.CENTER);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the tutorial whenever the host leaves the foreground, so it is not shown again on
        // return.
        this.dismiss();
    }




    /**
     * Call before showing the dialog; with no listener, cancelling or finishing only closes the
     * dialog.
     */
    public void initialize(TutorialViewPagerDismissListener viewPagerDismissListener) {
        this.viewPagerDismissListener = viewPagerDismissListener;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reports the same value, 0, as the finish path in onClick.
        if(viewPagerDismissListener != null) {
            viewPagerDismissListener.onTutorialViewPagerDismissed(0);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tut_button:
                // With two pages, item 0 advances to 1; on item 1 the test 1 < 1 fails, so the
                // dialog finishes.
                if(imageViewPager.getCurrentItem() < viewPagerAdapter.getCount() - 1) {
                    imageViewPager.setCurrentItem(imageViewPager.getCurrentItem() + 1, true);
                } else {
                    if(viewPagerDismissListener != null) {
                        viewPagerDismissListener.onTutorialViewPagerDismissed(0);
                    }
                    this.dismiss();
                }
                break;
        }
    }

    /**
     * Adapter class for view pager
     */
    private class SlidingViewPagerAdapter extends FragmentStatePagerAdapter {

        public SlidingViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return rpTutImageFragements.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager recreate its pages on notifyDataSetChanged instead of
            // keeping existing ones.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return rpTutImageFragements.size();
        }
    }


    /**
     * Listener for the dismiss action of the dialog
     */
    public interface TutorialViewPagerDismissListener {
        /**
         * Method to be invoked when the dialog is dismissed
         */
        void onTutorialViewPagerDismissed(int canceled);
    }
}
