package com.belrinia.pulltorefresh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrinia.R;

/**
 * Vertical layout holding a loading header above a refreshable view. When the refreshable view is
 * at its start, dragging down stretches the header; releasing it past the header's full height
 * starts a refresh, which lasts until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * The header grows by one pixel for every FRICTION pixels the finger travels.
     */
    private static final float FRICTION = 2.0f;

    public enum Mode {
        /**
         * Pulling down from the start of the refreshable view refreshes.
         */
        PULL_FROM_START
    }

    public interface OnRefreshListener2<V extends View> {

        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private Mode mode = Mode.PULL_FROM_START;
    private State state = State.RESET;
    private OnRefreshListener2<T> onRefreshListener;

    private final int touchSlop;
    private float initialX, initialY;
    private boolean isBeingDragged;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        headerLayout = new LoadingLayout(context);
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Creates the view that is wrapped, from the same XML attributes as this layout.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Whether the refreshable view shows its very start, so that a pull can begin.
     */
    protected abstract boolean isReadyForPullStart();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener = listener;
    }

    /**
     * Ends a refresh, or a pull in progress, and collapses the header. Does nothing when idle.
     */
    public void onRefreshComplete() {
        if (state != State.RESET) {
            setState(State.RESET);
        }
    }

    public void setLoadingTextColor(int color) {
        headerLayout.setTextColor(color);
    }

    /**
     * The height the loading header takes up at the moment: its full height while refreshing, 0
     * when collapsed.
     */
    public int getLoadingHeaderHeight() {
        return headerLayout.getLayoutParams().height;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode != Mode.PULL_FROM_START) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            isBeingDragged = false;
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && isBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                initialX = event.getX();
                initialY = event.getY();
                isBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A refresh already running is not restarted by another pull.
                if (state != State.REFRESHING && isReadyForPullStart()) {
                    float dy = event.getY() - initialY;
                    float dx = event.getX() - initialX;
                    if (dy > touchSlop && dy > Math.abs(dx)) {
                        isBeingDragged = true;
                    }
                }
                break;
            default:
                break;
        }
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode != Mode.PULL_FROM_START) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch, e.g. an empty list.
                if (state != State.REFRESHING && isReadyForPullStart()) {
                    initialX = event.getX();
                    initialY = event.getY();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!isBeingDragged && state != State.REFRESHING && event.getY() - initialY > touchSlop) {
                    isBeingDragged = true;
                }
                if (isBeingDragged) {
                    onPull(Math.round(Math.max(0, event.getY() - initialY) / FRICTION));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isBeingDragged) {
                    isBeingDragged = false;
                    if (state == State.RELEASE_TO_REFRESH) {
                        setState(State.REFRESHING);
                    } else {
                        setState(State.RESET);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void onPull(int pullHeight) {
        setHeaderHeight(pullHeight);
        if (pullHeight >= headerLayout.getContentHeight()) {
            if (state != State.RELEASE_TO_REFRESH) {
                setState(State.RELEASE_TO_REFRESH);
            }
        } else if (state != State.PULL_TO_REFRESH) {
            setState(State.PULL_TO_REFRESH);
        }
    }

    private void setState(State newState) {
        state = newState;
        switch (newState) {
            case RESET:
                isBeingDragged = false;
                setHeaderHeight(0);
                headerLayout.reset();
                break;
            case PULL_TO_REFRESH:
                headerLayout.pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                headerLayout.releaseToRefresh();
                break;
            case REFRESHING:
                setHeaderHeight(headerLayout.getContentHeight());
                headerLayout.refreshing();
                if (onRefreshListener != null) {
                    onRefreshListener.onPullDownToRefresh(this);
                }
                break;
            default:
                break;
        }
    }

    private void setHeaderHeight(int height) {
        LayoutParams lp = (LayoutParams) headerLayout.getLayoutParams();
        if (lp.height != height) {
            lp.height = height;
            headerLayout.setLayoutParams(lp);
        }
    }

    /**
     * The loading header: a progress indicator and a label showing pull, release or refreshing
     * text, with an optional second line. Its content is aligned to the bottom, so while the header
     * is stretched the label shows first.
     */
    static class LoadingLayout extends FrameLayout implements ILoadingLayout {

        private final View content;
        private final ProgressBar progressBar;
        private final TextView labelView;
        private final TextView subLabelView;
        private CharSequence pullLabel;
        private CharSequence releaseLabel;
        private CharSequence refreshingLabel;

        LoadingLayout(Context context) {
            super(context);
            content = LayoutInflater.from(context).inflate(R.layout.layout_pull_to_refresh_header, this, false);
            addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            progressBar = (ProgressBar) content.findViewById(R.id.pb_ptr_progress);
            labelView = (TextView) content.findViewById(R.id.tv_ptr_text);
            subLabelView = (TextView) content.findViewById(R.id.tv_ptr_sub_text);

            setPullLabel(context.getString(R.string.ptr_pull_label));
            setReleaseLabel(context.getString(R.string.ptr_release_label));
            setRefreshingLabel(context.getString(R.string.ptr_refreshing_label));
            reset();
        }

        /**
         * The natural height of the header content, which is also how far it must be pulled.
         */
        int getContentHeight() {
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            return content.getMeasuredHeight();
        }

        void setTextColor(int color) {
            labelView.setTextColor(color);
            subLabelView.setTextColor(color);
        }

        void reset() {
            progressBar.setVisibility(View.GONE);
            labelView.setText(pullLabel);
        }

        void pullToRefresh() {
            labelView.setText(pullLabel);
        }

        void releaseToRefresh() {
            labelView.setText(releaseLabel);
        }

        void refreshing() {
            progressBar.setVisibility(View.VISIBLE);
            labelView.setText(refreshingLabel);
        }

        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            subLabelView.setText(label);
            subLabelView.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void setLoadingDrawable(Drawable drawable) {
            progressBar.setIndeterminateDrawable(drawable);
        }

        @Override
        public void setPullLabel(CharSequence pullLabel) {
            this.pullLabel = pullLabel;
        }

        @Override
        public void setRefreshingLabel(CharSequence refreshingLabel) {
            this.refreshingLabel = refreshingLabel;
        }

        @Override
        public void setReleaseLabel(CharSequence releaseLabel) {
            this.releaseLabel = releaseLabel;
        }

        @Override
        public void setTextTypeface(Typeface tf) {
            labelView.setTypeface(tf);
            subLabelView.setTypeface(tf);
        }
    }
}
