package com.belrinia.rpinterface;

/***
 *  Interface for managing Pull down ListView Functionality
 *
 */
public interface PullDownListViewListeners {

    /**
     * This listener has one refresh callback; ListPullListener below splits fetching into older
     * and newer data, each with the last index from the previous call.
     */
    interface PullDownListner{
        /**
         * Callback method invoked when list is pulled down to refresh.
         * @param index
         */
        void onPullDownRefreshData(int index);
    }

    /**
     *  Interface for managing ListView Functionality
     */
    interface ListPullListener {
        /***
         * Callback method invoked when list scroll to bottom.
         * @param index Last index returned by server api in previous call.
         */
        public void onListViewFetchOldData(final int index);
        /***
         * Callback method invoked on pull to refresh event.
         * @param index Last index returned by server api in previous call.
         */
        public void onListViewFetchNewData(final int index);
    }
}
