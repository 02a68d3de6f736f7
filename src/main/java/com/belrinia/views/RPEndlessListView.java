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
 * ListView that asks its listener for the next page when the last row comes into view, as long as
 * its EndlessAdapter holds fewer rows than getTotalItemCount. While a page loads, the loading view
 * is shown as a footer; addNewData appends the page and ends the load.
 */
public class RPEndlessListView extends ListView implements AbsListView.OnScrollListener {

    private View loadingView;
    private boolean isLoading;
    private EndlessListener listener;
    private EndlessAdapter adapter;
    /**
     * A scroll listener set by a caller; it still gets every scroll event.
     */
    private OnScrollListener callerScrollListener;

    public RPEndlessListView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public RPEndlessListView(Context context, AttributeSet attrs) {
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
     * Appends a page through the adapter's addAll, refreshes the rows and ends the current load.
     */
    public void addNewData(List<Object> data) {
        if (loadingView != null) {
            removeFooterView(loadingView);
        }
        adapter.addAll(data);
        adapter.notifyDataSetChanged();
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
        if (isLoading || listener == null || adapter == null || adapter.getCount() == 0) {
            return;
        }
        if (firstVisibleItem + visibleItemCount >= totalItemCount
                && adapter.getCount() < adapter.getTotalItemCount()) {
            isLoading = true;
            if (loadingView != null) {
                addFooterView(loadingView);
            }
            listener.loadData();
        }
    }

    public interface EndlessListener {
        void loadData();
    }
}
