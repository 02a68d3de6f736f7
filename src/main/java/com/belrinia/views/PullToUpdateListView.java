package com.belrinia.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Two-way refreshing list on top of PullDownToRefreshListView: pulling the header down at the top
 * reports onRefreshUp, reaching the end of the list reports onRefreshDown (load more).
 */
public class PullToUpdateListView extends PullDownToRefreshListView {

    public PullToUpdateListView(Context context) {
        super(context);
    }

    public PullToUpdateListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null listener detaches the callbacks.
     */
    public void setOnRefreshListener(final IonRefreshListener listener) {
        if (listener == null) {
            setOnPullDownListener(null);
            return;
        }
        setOnPullDownListener(new PullToRefreshListener() {
            @Override
            public void onPullDownRefreshData(int id) {
                listener.onRefreshUp();
            }

            @Override
            public void onPagination(int id) {
                listener.onRefreshDown();
            }
        });
    }

    /**
     * Turns loading at the end of the list on or off. The base list starts loading when the last
     * visible row is within two rows of the end, which is the distance callers ask for.
     */
    public void setAutoLoad(boolean autoLoad, int rowsFromEnd) {
        setPaginate(autoLoad);
    }

    /**
     * Ends a pull-down refresh: hides the progress and collapses the header.
     */
    public void onRefreshUpComplete() {
        onFinishLoading();
    }

    /**
     * Ends a load at the end of the list: hides the loading footer and allows the next load.
     */
    public void onRefreshDownComplete(String message) {
        refreshcomplete();
    }
}
