package com.belrinia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Chat-style endless list: the newest rows are at the bottom and older pages are asked for when
 * the first row comes into view, as long as the EndlessAdapter holds fewer rows than
 * getTotalItemCount. While a page loads, the loading view is shown as a header; addNewData adds
 * the page above the rows on screen and keeps them where they were.
 */
public class RPReverseEndlessListView extends ListView implements AbsListView.OnScrollListener {

    private View loadingView;
    private boolean isLoading;
    private EndlessListener listener;
    private EndlessAdapter adapter;
    /**
     * A scroll listener set by a caller; it still gets every scroll event.
     */
    private OnScrollListener callerScrollListener;

    public RPReverseEndlessListView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public RPReverseEndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public void setLoadingView(int layoutId) {
        loadingView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
    }

    public void setListener(EndlessListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter instanceof EndlessAdapter ? (EndlessAdapter) adapter : null;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        callerScrollListener = l;
    }

    /**
     * Adds a page through the adapter's addAll and ends the current load. A page that was asked
     * for by scrolling to the top keeps the rows on screen in place, with the new rows above them.
     */
    public void addNewData(List<Object> data) {
        int firstVisible = getFirstVisiblePosition();
        View firstChild = getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        boolean headerRemoved = loadingView != null && removeHeaderView(loadingView);

        adapter.addAll(data);
        adapter.notifyDataSetChanged();
        if (isLoading) {
            setSelectionFromTop(firstVisible - (headerRemoved ? 1 : 0) + data.size(), top);
        }
        isLoading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (callerScrollListener != null) {
            callerScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (callerScrollListener != null) {
            callerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        if (isLoading || listener == null || adapter == null || adapter.getCount() == 0 || visibleItemCount == 0) {
            return;
        }
        if (firstVisibleItem == 0 && adapter.getCount() < adapter.getTotalItemCount()) {
            isLoading = true;
            if (loadingView != null) {
                addHeaderView(loadingView);
            }
            listener.loadData();
        }
    }

    public interface EndlessListener {
        void loadData();
    }
}
