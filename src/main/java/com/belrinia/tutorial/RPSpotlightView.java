package com.belrinia.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.wooplr.spotlight.SpotlightConfig;
import com.wooplr.spotlight.utils.SpotlightListener;

/**
 * Full-screen tutorial overlay laid over the activity's window. It darkens everything except a
 * circle around the target view, rings the circle, draws a line from it to a heading and a sub
 * heading, and offers a skip button. Colours, sizes, durations and how it may be closed come from
 * the SpotlightConfig. Closing it (tapping the target, the back key, touching the mask when allowed,
 * or skip) tells the SpotlightListener with the usage id.
 */
public class RPSpotlightView extends FrameLayout {

    private static final int LINE_LENGTH_DP = 40;
    private static final int MARGIN_DP = 16;

    private SpotlightConfig config = new SpotlightConfig();
    private SpotlightListener listener;
    private View.OnClickListener skipButtonClickListener;
    private View targetView;
    private int targetPadding;
    private String usageId;
    private boolean revealAnimation;
    private boolean dismissAfterShown;

    private final LinearLayout textContainer;
    private final TextView headingView;
    private final TextView subHeadingView;
    private final TextView skipButton;

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final Rect targetRect = new Rect();
    private final int[] location = new int[2];

    private float lineProgress;
    private boolean introStarted;
    private boolean isFullyShown;
    private boolean isDismissed;

    /**
     * Keeps the hole on the target while the target moves, e.g. when its scroll view scrolls. A
     * target that has left the window (its list reloaded) leaves the hole where it was.
     */
    private final ViewTreeObserver.OnPreDrawListener targetTracker = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (updateTargetRect()) {
                requestLayout();
                invalidate();
            }
            return true;
        }
    };

    private RPSpotlightView(Context context) {
        super(context);
        setWillNotDraw(false);
        setFocusableInTouchMode(true);

        textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        headingView = new TextView(context);
        subHeadingView = new TextView(context);
        textContainer.addView(headingView);
        textContainer.addView(subHeadingView);
        int margin = dp(MARGIN_DP);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = margin;
        textParams.rightMargin = margin;
        addView(textContainer, textParams);

        skipButton = new TextView(context);
        skipButton.setText(R.string.spotlight_skip);
        skipButton.setTypeface(Typeface.DEFAULT_BOLD);
        skipButton.setPadding(margin, margin / 2, margin, margin / 2);
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skipButtonClickListener != null) {
                    skipButtonClickListener.onClick(v);
                }
                dismiss();
            }
        });
        addView(skipButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2));
        maskPath.setFillType(Path.FillType.EVEN_ODD);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void applyConfiguration() {
        maskPaint.setColor(config.getMaskColor());
        linePaint.setColor(config.getLineAndArcColor());
        headingView.setTextColor(config.getHeadingTvColor());
        subHeadingView.setTextColor(config.getSubHeadingTvColor());
        skipButton.setTextColor(config.getLineAndArcColor());
        if (config.getHeadingTvSize() > 0) {
            headingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getHeadingTvSize());
        }
        if (config.getSubHeadingTvSize() > 0) {
            subHeadingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getSubHeadingTvSize());
        }
    }

    /**
     * Reads the target's bounds relative to this view. Returns whether they changed.
     */
    private boolean updateTargetRect() {
        if (targetView == null || !targetView.isAttachedToWindow()) {
            return false;
        }
        targetView.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        getLocationInWindow(location);
        left -= location[0];
        top -= location[1];
        int right = left + targetView.getWidth();
        int bottom = top + targetView.getHeight();
        if (targetRect.left == left && targetRect.top == top && targetRect.right == right && targetRect.bottom == bottom) {
            return false;
        }
        targetRect.set(left, top, right, bottom);
        return true;
    }

    private int holeRadius() {
        return Math.max(targetRect.width(), targetRect.height()) / 2 + targetPadding;
    }

    /**
     * The texts go below the hole when the target is in the upper half of the screen, else above.
     */
    private boolean isTargetInUpperHalf() {
        return targetRect.centerY() < getHeight() / 2;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateTargetRect();
        int margin = dp(MARGIN_DP);
        int radius = holeRadius();
        int lineLength = dp(LINE_LENGTH_DP);
        boolean upper = isTargetInUpperHalf();

        int textWidth = textContainer.getMeasuredWidth();
        int textHeight = textContainer.getMeasuredHeight();
        int textTop = upper ? targetRect.centerY() + radius + lineLength
                : targetRect.centerY() - radius - lineLength - textHeight;
        textContainer.layout(margin, textTop, margin + textWidth, textTop + textHeight);

        // The skip button sits in the corner of the half the target is not in, inside the part of
        // the window not covered by the status and navigation bars.
        Rect visibleFrame = new Rect();
        getWindowVisibleDisplayFrame(visibleFrame);
        int skipWidth = skipButton.getMeasuredWidth();
        int skipHeight = skipButton.getMeasuredHeight();
        int skipTop = upper ? Math.min(getHeight(), visibleFrame.bottom) - margin - skipHeight
                : visibleFrame.top + margin;
        int skipRight = getWidth() - margin;
        skipButton.layout(skipRight - skipWidth, skipTop, skipRight, skipTop + skipHeight);

        if (!introStarted) {
            introStarted = true;
            post(new Runnable() {
                @Override
                public void run() {
                    startIntro();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = targetRect.centerX();
        float cy = targetRect.centerY();
        int radius = holeRadius();

        maskPath.reset();
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        maskPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.drawPath(maskPath, maskPaint);

        canvas.drawCircle(cx, cy, radius, linePaint);
        if (lineProgress > 0) {
            float lineLength = dp(LINE_LENGTH_DP) * lineProgress;
            float startY = isTargetInUpperHalf() ? cy + radius : cy - radius;
            float endY = isTargetInUpperHalf() ? startY + lineLength : startY - lineLength;
            canvas.drawLine(cx, startY, cx, endY, linePaint);
        }
    }

    /**
     * Reveals the overlay from the target (or fades it in), then draws the line and fades the texts
     * in.
     */
    private void startIntro() {
        if (isDismissed) {
            return;
        }
        Animator intro;
        if (revealAnimation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intro = ViewAnimationUtils.createCircularReveal(this, targetRect.centerX(), targetRect.centerY(), 0,
                    (float) Math.hypot(getWidth(), getHeight()));
        } else {
            intro = ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f);
        }
        intro.setDuration(config.getIntroAnimationDuration());
        intro.start();
        // The line and texts follow once the intro's time is up (a reveal drawn off the main thread
        // does not always report its end).
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startLineAndTexts();
            }
        }, config.getIntroAnimationDuration());
    }

    private void startLineAndTexts() {
        ValueAnimator line = ValueAnimator.ofFloat(0f, 1f);
        line.setDuration(config.getLineAnimationDuration());
        line.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lineProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        line.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                textContainer.animate().alpha(1f).setDuration(config.getFadingTextDuration())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                isFullyShown = true;
                            }
                        });
            }
        });
        line.start();
    }

    /**
     * With dismiss-after-shown, the overlay can be closed only once its intro has finished.
     */
    private boolean canDismiss() {
        return !dismissAfterShown || isFullyShown;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is taken, so nothing under the mask reacts to it.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && canDismiss()) {
            float dx = event.getX() - targetRect.centerX();
            float dy = event.getY() - targetRect.centerY();
            boolean onTarget = dx * dx + dy * dy <= (float) holeRadius() * holeRadius();
            if (onTarget) {
                dismiss();
                if (config.isPerformClick()) {
                    targetView.performClick();
                }
            } else if (config.isDismissOnTouch()) {
                dismiss();
            }
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && config.isDismissOnBackpress()) {
            if (event.getAction() == KeyEvent.ACTION_UP && canDismiss()) {
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void show(Activity activity) {
        applyConfiguration();
        textContainer.setAlpha(0f);
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getViewTreeObserver().addOnPreDrawListener(targetTracker);
        requestFocus();
    }

    private void dismiss() {
        if (isDismissed) {
            return;
        }
        isDismissed = true;
        getViewTreeObserver().removeOnPreDrawListener(targetTracker);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (listener != null) {
            listener.onUserClicked(usageId);
        }
    }

    public static class Builder {

        private final Activity activity;
        private final RPSpotlightView spotlightView;

        public Builder(Activity activity) {
            this.activity = activity;
            this.spotlightView = new RPSpotlightView(activity);
        }

        public Builder setConfiguration(SpotlightConfig config) {
            spotlightView.config = config;
            return this;
        }

        public Builder setSkipButtonClickListener(View.OnClickListener listener) {
            spotlightView.skipButtonClickListener = listener;
            return this;
        }

        /**
         * May also be set after show(); the listener hears about the close whenever it happens.
         */
        public Builder setListener(SpotlightListener listener) {
            spotlightView.listener = listener;
            return this;
        }

        public Builder enableRevalAnimation(boolean enable) {
            spotlightView.revealAnimation = enable;
            return this;
        }

        public Builder enableDismissAfterShown(boolean enable) {
            spotlightView.dismissAfterShown = enable;
            return this;
        }

        public Builder headingTvText(String text) {
            spotlightView.headingView.setText(text);
            return this;
        }

        public Builder subHeadingTvText(String text) {
            spotlightView.subHeadingView.setText(text);
            return this;
        }

        /**
         * Space in dp between the target and the edge of the hole.
         */
        public Builder targetPadding(int padding) {
            spotlightView.targetPadding = spotlightView.dp(padding);
            return this;
        }

        /**
         * The id handed to the SpotlightListener when the overlay is closed.
         */
        public Builder usageId(String usageId) {
            spotlightView.usageId = usageId;
            return this;
        }

        public Builder target(View view) {
            spotlightView.targetView = view;
            return this;
        }

        /**
         * Lays the overlay over the activity. Without a target there is nothing to show.
         */
        public RPSpotlightView show() {
            if (spotlightView.targetView != null && spotlightView.getParent() == null && !spotlightView.isDismissed) {
                spotlightView.show(activity);
            }
            return spotlightView;
        }
    }
}
