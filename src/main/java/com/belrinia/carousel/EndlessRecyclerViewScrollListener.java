package com.belrinia.carousel;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end. It is added once page 1 is
 * showing, so the first request is page 2. A request stays open until the item count grows; a page
 * that adds nothing therefore ends the requests. A shrinking count (a reload) starts over at page 1.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

	/** The next page is asked for when no more than this many items follow the last visible one. */
	private static final int VISIBLE_THRESHOLD = 3;

	private final LinearLayoutManager layoutManager;
	private int currentPage = 1;
	private int previousTotalItemCount = 0;
	private boolean loading = false;

	public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	@Override
	public void onScrolled(RecyclerView view, int dx, int dy) {
		int totalItemCount = layoutManager.getItemCount();
		if (totalItemCount < previousTotalItemCount) {
			currentPage = 1;
			loading = false;
		} else if (loading && totalItemCount > previousTotalItemCount) {
			loading = false;
		}
		previousTotalItemCount = totalItemCount;
		int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
		if (!loading && totalItemCount > 0
				&& lastVisibleItemPosition + VISIBLE_THRESHOLD >= totalItemCount - 1) {
			currentPage++;
			loading = true;
			onLoadMore(currentPage, totalItemCount);
		}
	}

	/**
	 * Called with the page to load and the number of items the list holds now.
	 */
	public abstract void onLoadMore(int page, int totalItemsCount);
}
