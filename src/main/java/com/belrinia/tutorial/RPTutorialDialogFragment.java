/*
 * Shows a tutorial callout as a floating dialog placed beside a target view, with an arrow
 * pointing at that view and Skip, Back and Next buttons. The caller must call initialize before
 * the dialog is shown. initialize records the target's screen position and size, picks an arrow
 * side from where the target sits on screen, inflates the content, estimates its height by
 * word-wrapping the message, and computes the window position and arrow margins. onCreateView then
 * builds the container from those precomputed values. Button clicks dismiss the dialog and report
 * an action code to the listener, and a cancel reports TUTORIAL_CANCEL.
 */
package com.belrinia.tutorial;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.utility.RPUtility;

public class RPTutorialDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The first three values are used both as tutorialStatus (which navigation buttons show) and
     * as viewcode in initialize, where only START and MIDDLE change placement.
     */
    public static final int TUTORIAL_START_VIEW = 0, TUTORIAL_END_VIEW = 1, TUTORIAL_MIDDLE_VIEW = 2;
    /**
     * Codes passed to OnDialogActionPerformed; an unmatched click id in onClick reports 0, the
     * same value as TUTORIAL_CANCEL.
     */
    public static final int TUTORIAL_CANCEL = 0, TUTORIAL_SKIP = 1, TUTORIAL_BACK = 2, TUTORIAL_NEXT = 3;
    /**
     * Arrow states name the side of the dialog the arrow sits on, which faces the target; LEFT,
     * for example, places the dialog to the right of the target.
     */
    public static final int ARROW_STATE_UP = 0;
    public static final int ARROW_STATE_LEFT = 1;
    public static final int ARROW_STATE_DOWN = 2;
    public static final int ARROW_STATE_RIGHT = 3;

    /**
     * Static, so every instance shares it; setArrowDirection recomputes it on every call.
     */
    private static int arrowState = -1;
    private int tutorialStatus = TUTORIAL_MIDDLE_VIEW;
    private String message;
    private int fragment;
    private TextView tvContent = null;
    private OnDialogActionPerformed actionListener = null;
    private RelativeLayout rlContainer = null;
    /**
     * Both arrays are replaced by the caller's own arrays in initialize, and each needs at least
     * two elements: x and y for location, width and height for dimensions.
     */
    private int childLocationOnScreen[] = new int[2];
    private int childViewDimensions[] = new int[2];
    private View rootView = null;
    private View mainView = null;
    private ImageView arrowView = null;
    private TextPaint tvContentPaint = null;
    private Rect tempBound = new Rect();

    /**
     * Estimated content height in pixels, set in prepareDialogContents and used for vertical
     * placement and arrow margins.
     */
    private int proportionalDialogHeight = 1;
    /**
     * devWidth and devHeight are placeholders until getDeviceWidthAndHeight reads the real screen
     * size.
     */
    private int devWidth = 100;
    private int devHeight = 100;
    private int dialogWidth = 0;
    /**
     * Margins for the arrow image, reset and then partly set per arrow state before
     * addViewsToContainer applies them.
     */
    private int marginLeft = 0, marginTop = 0, marginRight = 0, marginBottom = 0;
    /**
     * Top-left window offset in pixels, written into the window attributes with LEFT|TOP gravity.
     */
    private float tutPosX = 0, tutPosY = 0;
    private int negativeMargin = -1;


    /**
     * The order of steps matters: setArrowDirection sets devWidth and dialogWidth, which
     * prepareDialogContents needs for layout width and line wrapping; that step sets
     * proportionalDialogHeight and arrowView, and negativeMargin must exist before positioning
     * uses them. message must be non-null, because its length is read. Any exception is printed
     * and the dialog is dismissed.
     */
    public void initialize(Context ctx, String message, OnDialogActionPerformed actionListener,
                           int[] childLocationOnScreen, int[] childViewDimensions, int viewcode, int actionBarHeight,
                           int tutorialStatus, int fragment) {

        try {
            this.message = message;
            this.actionListener = actionListener;
            this.childLocationOnScreen = childLocationOnScreen;
            this.childViewDimensions = childViewDimensions;
            this.tutorialStatus = tutorialStatus;
            this.fragment = fragment;

            // Passes the target's horizontal centre and top edge; a target at x=100 with width 200
            // gives dirx=200.
            setArrowDirection(ctx, (childLocationOnScreen[0] + (childViewDimensions[0] / 2)), childLocationOnScreen[1]);
            prepareDialogContents(ctx);
            negativeMargin = RPUtility.getYFactorBasedOnDensity(ctx, true);
            setTutWindowRelativeToTheChildView(actionBarHeight);
            // -1 keeps the position computed from the arrow state; other values may override it.
            if (viewcode != -1) {
                setupDialogDirectly(viewcode, childLocationOnScreen);
            }

        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }

    }



    /**
     * Overrides only position and arrow rotation; arrowState, and so the container order and
     * margins, stay as computed earlier. Other viewcode values change nothing.
     */
    private void setupDialogDirectly(int viewcode, int[] childLocationOnScreen) {

        switch (viewcode) {
            case TUTORIAL_START_VIEW:
                // Centres the dialog horizontally: with devWidth 1080 and dialogWidth 702, x = 540
                // - 351 = 189.
                tutPosX = (devWidth / 2) - (dialogWidth / 2);
                tutPosY = childLocationOnScreen[1];
                arrowView.setRotation(270);
                break;
            case TUTORIAL_MIDDLE_VIEW:
                tutPosX = (devWidth / 2) - (dialogWidth / 2);
                tutPosY = childLocationOnScreen[1] - proportionalDialogHeight;
                arrowView.setRotation(90);
                break;
        }
    }



    /**
     * Classifies the target point against screen fractions; the result is static, so it is shared
     * across instances.
     */
    private void setArrowDirection(Context ctx, int dirx, int diry) {
        getDeviceWidthAndHeight(ctx);
        arrowState = -1;
        // With a 1000x2000 screen: dirx 200 gives LEFT, dirx 800 gives RIGHT, dirx 500 with diry
        // 600 gives UP, and dirx 500 with diry 1400 gives DOWN. Points exactly on 30%, 70% or the
        // half-height line, and any zero or negative coordinate, fall through to the LEFT default.
        if (dirx > 0 && diry > 0) {
            if (dirx < 0.30 * devWidth && diry < devHeight)
                arrowState = ARROW_STATE_LEFT;
            else if (dirx > 0.70 * devWidth && dirx < devWidth && diry < devHeight)
                arrowState = ARROW_STATE_RIGHT;
            else if (dirx > 0.30 * devWidth && dirx < 0.70 * devWidth && diry < 0.5 * devHeight)
                arrowState = ARROW_STATE_UP;
            else if (dirx > 0.30 * devWidth && dirx < 0.70 * devWidth && diry > 0.5 * devHeight && diry < devHeight)
                arrowState = ARROW_STATE_DOWN;
        }
        //default value
        if (arrowState == -1)
            arrowState = ARROW_STATE_LEFT;
    }

    /**
     * Index 0 asks RPUtility for width and index 1 for height; the dialog takes 65% of the width,
     * truncated, so 1080 gives 702.
     */
    private void getDeviceWidthAndHeight(Context ctx) {
        devWidth = RPUtility.getDeviceWidthAndHeight(ctx, 0);
        devHeight = RPUtility.getDeviceWidthAndHeight(ctx, 1);
        dialogWidth = (int) (devWidth * 0.65);
    }

    private void prepareDialogContents(final Context ctx) {

        // Inflated with no parent, so its layout params are set explicitly to the dialog width.
        rootView = LayoutInflater.from(ctx).inflate(R.layout.rp_tutorial_alert_dialog_fragment, null);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(dialogWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(param);
        tvContent = (TextView) rootView.findViewById(R.id.tvContent);
        rlContainer = (RelativeLayout) rootView.findViewById(R.id.rlContainer);

        tvContent.setText(message);
        tvContentPaint = tvContent.getPaint();
        // tempBound receives the bounds of the whole message on one line; only its height is used,
        // as the per-line height.
        tvContentPaint.getTextBounds(message, 0, message.length(), tempBound);
        // Wraps at 10 pixels under the dialog width, then height = line height × (lines + 4). For
        // example, 3 lines of 30 px give 30 × 7 = 210.
        proportionalDialogHeight = getNumberOfLinesToBeDisplayed(message, tvContentPaint, dialogWidth - 10);
        proportionalDialogHeight = tempBound.height() * (proportionalDialogHeight + 4);
        rootView.findViewById(R.id.btSkip).setOnClickListener(this);
        rootView.findViewById(R.id.btBack).setOnClickListener(this);
        rootView.findViewById(R.id.btNext).setOnClickListener(this);

        // Created in code rather than in the layout; its id and layout params are assigned in
        // addViewsToContainer.
        arrowView = new ImageView(ctx);
        arrowView.setBackgroundResource(R.drawable.arrow_image);

    }

    /**
     * Computes the window position and arrow margins for the chosen arrow state from the target
     * geometry, the estimated dialog height and the action bar height.
     */
    private void setTutWindowRelativeToTheChildView(int actionBarHeight) {

        resetArrowMargins();
        if (arrowState != -1) {

            // Centres the dialog on the target's centre: x=400, width 200 and dialogWidth 700 give
            // 400 - (350 - 100) = 150, so the dialog spans 150 to 850 and is centred at 500.
            int leftConst = (childLocationOnScreen[0] - ((dialogWidth / 2) - (childViewDimensions[0] / 2)));

            // Centres the dialog vertically on the target, shifted by the action bar: y=800,
            // height 100, bar 150 and dialog 210 give 800 + 50 + 150 - 105 = 895.
            int topConst = childLocationOnScreen[1] + (childViewDimensions[1] / 2) + (actionBarHeight - (proportionalDialogHeight / 2));
            //conditional here added to put tutorial dialog at current screen center if the child view is almost at center
            if (((childLocationOnScreen[1] > (0.40 * devHeight) && childLocationOnScreen[1] < (0.60 * devHeight)) ||
                    (childLocationOnScreen[1] > (0.60 * devHeight) &&
                            ((childLocationOnScreen[1] + proportionalDialogHeight) < devHeight)))) {
                // This alternative drops the action-bar term: 800 - 50 - 105 = 645 in the same
                // example.
                topConst = childLocationOnScreen[1] - (childViewDimensions[1] / 2) - ((proportionalDialogHeight) / 2);
            }


            switch (arrowState) {
                case ARROW_STATE_UP:
                    tutPosX = leftConst;
                    tutPosY = childLocationOnScreen[1] + (childViewDimensions[1] / 2);
                    arrowView.setRotation(270);
                    // Centres the arrow horizontally, offset by 17, about half of the 35-pixel
                    // arrow width used in addViewsToContainer.
                    marginLeft = (dialogWidth / 2) - 17;
                    marginBottom = negativeMargin;
                    break;

                case ARROW_STATE_RIGHT:
                    // Places the dialog left of the target with a gap of a tenth of the dialog
                    // width: x=900 and dialogWidth 700 give 900 - 770 = 130.
                    tutPosX = (float) (childLocationOnScreen[0] - dialogWidth * 1.1);
                    tutPosY = topConst;
                    tutPosY = tutPosY < 0 ? 0 : tutPosY;
                    arrowView.setRotation(0);
                    marginTop = ((proportionalDialogHeight) / 2);
                    // The arrow's vertical offset follows the dialog's screen band; values exactly
                    // at 20% or 80% keep the half-height default.
                    if (tutPosY < (0.2 * devHeight))
                        marginTop = (childViewDimensions[1] / 2);
                    else if (tutPosY > (0.2 * devHeight) && tutPosY < (0.80 * devHeight))
                        marginTop = ((proportionalDialogHeight) / 2);
                    else if (tutPosY > (0.80 * devHeight))
                        marginTop = (proportionalDialogHeight - (childViewDimensions[1] / 2));
                    marginLeft = negativeMargin;

                    break;
                case ARROW_STATE_LEFT:
                    tutPosX = childLocationOnScreen[0] + childViewDimensions[0];
                    tutPosY = topConst;
                    tutPosY = tutPosY < 0 ? 0 : tutPosY;
                    arrowView.setRotation(180);
                    marginTop = ((proportionalDialogHeight) / 2);
                    // Unlike the RIGHT case, the middle band here is 40–60%, so positions in
                    // 20–40% or 60–80% keep the half-height default set just above.
                    if (tutPosY < (0.2 * devHeight))
                        marginTop = (childViewDimensions[1] / 2);
                    else if (tutPosY > (0.4 * devHeight) && tutPosY < (0.60 * devHeight))
                        marginTop = ((proportionalDialogHeight) / 2);
                    else if (tutPosY > (0.80 * devHeight))
                        marginTop = (proportionalDialogHeight - (childViewDimensions[1] / 2));
                    marginRight = negativeMargin;
                    break;
                case ARROW_STATE_DOWN:
                    tutPosX = leftConst;
                    // Places the dialog above the target: y=1400, dialog 210 and child height 100
                    // give 1400 - 210 - 150 = 1040.
                    tutPosY = (float) (childLocationOnScreen[1] - proportionalDialogHeight - (childViewDimensions[1] * 1.5));
                    arrowView.setRotation(90);
                    marginLeft = (dialogWidth / 2) - 17;
                    marginTop = negativeMargin;
                    break;

            }
        }

        Log.i("Ripple", "RPTutorialDialogFragment tutPosX" + tutPosX + " tutPosY" + tutPosY + " arrowState" + arrowState);

    }

    /**
     * Each arrow state sets only some margins, so all four are cleared first; otherwise values
     * from an earlier call on this instance would remain.
     */
    private void resetArrowMargins() {

        marginBottom = 0;
        marginRight = 0;
        marginTop = 0;
        marginLeft = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {

            // The title feature must be requested before content is added; the transparent
            // background leaves only the inflated layout visible.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mainView = inflater.inflate(R.layout.tutorial_container_layout_blank, null);
            initUI();

        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }

        // Returns null if the exception was thrown before inflation finished.
        return mainView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Runs on cancellation, such as a back press, but not on the dismiss() in onClick, so each
     * close reports to the listener only once.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (actionListener != null)
            actionListener.onDialogCancelled(TUTORIAL_CANCEL);
    }


    /**
     * INVISIBLE rather than GONE keeps the hidden button's space, so the layout does not shift
     * between steps; Skip is never hidden here.
     */
    private void initUI() {

        addViewsToContainer();
        switch (tutorialStatus) {
            case TUTORIAL_START_VIEW:
                rootView.findViewById(R.id.btBack).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.btNext).setVisibility(View.VISIBLE);
                break;
            case TUTORIAL_END_VIEW:
                rootView.findViewById(R.id.btBack).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.btNext).setVisibility(View.INVISIBLE);
                break;
            case TUTORIAL_MIDDLE_VIEW:
                rootView.findViewById(R.id.btBack).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.btNext).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * For UP and LEFT the arrow is added first and the content is placed relative to it; for DOWN
     * and RIGHT the content comes first and the arrow is placed relative to it. removeAllViews
     * prevents duplicate children if the view is built again.
     */
    private void addViewsToContainer() {
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(35, 35);
        imageViewParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        // The attribute object is edited in place; gravity LEFT|TOP makes x and y absolute offsets
        // from the top-left corner.
        WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();

        arrowView.setId(R.id.arrowViewID);
        rootView.setId(R.id.dialogContainerID);

        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(dialogWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ((RelativeLayout) mainView).removeAllViews();
        switch (arrowState) {
            case ARROW_STATE_UP:
                rootParams.addRule(RelativeLayout.BELOW, arrowView.getId());
                ((RelativeLayout) mainView).addView(arrowView);
                ((RelativeLayout) mainView).addView(rootView);
                break;
            case ARROW_STATE_LEFT:
                rootParams.addRule(RelativeLayout.RIGHT_OF, arrowView.getId());
                ((RelativeLayout) mainView).addView(arrowView);
                ((RelativeLayout) mainView).addView(rootView);
                break;
            case ARROW_STATE_DOWN:
                imageViewParams.addRule(RelativeLayout.BELOW, rootView.getId());
                ((RelativeLayout) mainView).addView(rootView);
                ((RelativeLayout) mainView).addView(arrowView);
                break;
            case ARROW_STATE_RIGHT:
                imageViewParams.addRule(RelativeLayout.RIGHT_OF, rootView.getId());
                ((RelativeLayout) mainView).addView(rootView);
                ((RelativeLayout) mainView).addView(arrowView);
                break;
        }
        rootView.setLayoutParams(rootParams);
        arrowView.setLayoutParams(imageViewParams);
        // Keeps the arrow drawn above the content where its margin makes the two overlap.
        arrowView.bringToFront();
        wmlp.gravity = Gravity.LEFT | Gravity.TOP;

        wmlp.x = (int) tutPosX;
        wmlp.y = (int) tutPosY;
    }

    @Override
    public void onClick(View v) {

        int actionStatus = 0;
        switch (v.getId()) {

            case R.id.btSkip:
                tutorialSkipped();
                actionStatus = TUTORIAL_SKIP;
                break;
            case R.id.btBack:
                actionStatus = TUTORIAL_BACK;
                break;
            case R.id.btNext:
                actionStatus = TUTORIAL_NEXT;
                break;
        }
        // Dismisses first, then notifies, so the listener acts after this dialog is closing.
        dismiss();
        if (actionListener != null)
            actionListener.onDialogActionsPerformed(actionStatus);
    }

    /**
     * Marks five tutorial keys as skipped through the application context, so skipping one step
     * skips all of them.
     */
    private void tutorialSkipped() {
        RPUtility.setTutorialsSkipped(getActivity().getApplicationContext(), "RPTUTO_RIPPLE_CARDS_SKIPPED");
        RPUtility.setTutorialsSkipped(getActivity().getApplicationContext(), "RPTUTO_MY_PROFILE_SKIPPED");
        RPUtility.setTutorialsSkipped(getActivity().getApplicationContext(), "RPTUTO_DROPBOWLS_SKIPPED");
        RPUtility.setTutorialsSkipped(getActivity().getApplicationContext(), "RPTUTO_STATISTICS_SKIPPED");
        RPUtility.setTutorialsSkipped(getActivity().getApplicationContext(), "RPTUTO_EXCHANGE_CARD_SKIPPED");

    }

    /**
     * Receives SKIP, BACK or NEXT from button clicks, and TUTORIAL_CANCEL when the dialog is
     * cancelled.
     */
    public interface OnDialogActionPerformed {
        public void onDialogActionsPerformed(int actionStatus);

        public void onDialogCancelled(int cancelStatus);
    }

    /**
     * Greedy word wrap: the devWidth parameter here is the wrap width passed in, shadowing the
     * field. Words with a trailing space are appended while the measured width fits; on overflow
     * the current line is counted and the same word is retried on a fresh line. With a width of
     * 100 and words measuring 40 px each, "a b c" overflows at 120, counts "a b ", then fits "c "
     * and returns 2. Counting stops at 10 lines, and an exception returns the lines counted so
     * far.
     */
    private int getNumberOfLinesToBeDisplayed(String longName, TextPaint tempTxtNamePaint, final int devWidth) {
        int l = 0;
        String test = "";
        Rect temp = new Rect();
        String[] splitStringBuilder = null;
        int tempStringWidth = 0;
        String tempStringNew = "";
        String[] tempStringArray = new String[10];
        try {
            splitStringBuilder = longName.split(" ");
            if (splitStringBuilder.length == 1) {

                tempTxtNamePaint.getTextBounds(test, 0, test.length(), temp);
                return (temp.width() / devWidth);
            } else {
                // The extra pass at j == len counts the final partial line.
                for (int j = 0, len = splitStringBuilder.length; j <= len; j++) {
                    if (j < len)
                        tempStringNew = test + splitStringBuilder[j] + " ";
                    tempTxtNamePaint.getTextBounds(tempStringNew, 0, tempStringNew.length(), temp);
                    tempStringWidth = temp.width();
                    if (tempStringWidth > devWidth) {
                        if (l >= 10) {
                            break;
                        }
                        l++;
                        tempStringArray[l - 1] = test;
                        test = "";
                        tempStringNew = "";
                        // retry the same word on a fresh line
                        j--;

                    } else if (j == len) {
                        l++;
                        tempStringArray[l - 1] = test;
                        break;
                    } else {
                        test = tempStringNew;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return l;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
