package com.belrinia.tutorial;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrinia.R;

/**
 * One page of an image tutorial: a picture, up to three lines of text (the first two with an
 * optional icon beside them) and a button (R.id.tv_tut_button) whose clicks go to the listener set
 * with setButtonClickListener.
 */
public class RPTutImageFragment extends Fragment {

    private static final String TEXT_1 = "TEXT_1";
    private static final String IMAGE_ID_1 = "IMAGE_ID_1";
    private static final String TEXT_2 = "TEXT_2";
    private static final String IMAGE_ID_2 = "IMAGE_ID_2";
    private static final String TEXT_3 = "TEXT_3";
    private static final String BUTTON_TEXT = "BUTTON_TEXT";

    /**
     * Kept in a field, not in the arguments, so a large picture never goes into saved state.
     */
    private Bitmap image = null;
    private View.OnClickListener buttonClickListener = null;

    /**
     * An icon id of -1 shows no icon; a null text hides its line.
     */
    public static RPTutImageFragment create(Bitmap image, String text1, int imageId1, String text2,
                                            int imageId2, String text3, String buttonText) {
        RPTutImageFragment fragment = new RPTutImageFragment();
        fragment.image = image;
        Bundle bundle = new Bundle();
        bundle.putString(TEXT_1, text1);
        bundle.putInt(IMAGE_ID_1, imageId1);
        bundle.putString(TEXT_2, text2);
        bundle.putInt(IMAGE_ID_2, imageId2);
        bundle.putString(TEXT_3, text3);
        bundle.putString(BUTTON_TEXT, buttonText);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setButtonClickListener(View.OnClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rp_tut_image_fragment, container, false);
        Bundle bundle = getArguments();

        if (image != null) {
            ((ImageView) rootView.findViewById(R.id.iv_tut_image)).setImageBitmap(image);
        }
        setText((TextView) rootView.findViewById(R.id.tv_tut_text_1), bundle.getString(TEXT_1), bundle.getInt(IMAGE_ID_1));
        setText((TextView) rootView.findViewById(R.id.tv_tut_text_2), bundle.getString(TEXT_2), bundle.getInt(IMAGE_ID_2));
        setText((TextView) rootView.findViewById(R.id.tv_tut_text_3), bundle.getString(TEXT_3), -1);

        TextView button = rootView.findViewById(R.id.tv_tut_button);
        button.setText(bundle.getString(BUTTON_TEXT));
        // A page the framework re-created has lost its listener; the pager fragment hosting it
        // then gets the clicks when it listens for them.
        View.OnClickListener listener = buttonClickListener;
        if (listener == null && getParentFragment() instanceof View.OnClickListener) {
            listener = (View.OnClickListener) getParentFragment();
        }
        button.setOnClickListener(listener);
        return rootView;
    }

    private void setText(TextView textView, String text, int imageId) {
        if (text == null) {
            textView.setVisibility(View.GONE);
            return;
        }
        textView.setText(text);
        textView.setCompoundDrawablesWithIntrinsicBounds(imageId == -1 ? 0 : imageId, 0, 0, 0);
    }
}
