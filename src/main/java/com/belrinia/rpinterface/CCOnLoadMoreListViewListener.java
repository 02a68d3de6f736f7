package com.belrinia.rpinterface;

/**
 * Custom Listener Class For Load More ListView.
 * 
 */
public interface CCOnLoadMoreListViewListener {
   /**
    * Called when the list needs its next batch of items.
    */
   public void onLoadMore();
}
