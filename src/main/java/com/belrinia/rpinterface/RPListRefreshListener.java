package com.belrinia.rpinterface;

/***
 * Interface for refreshing list.
 *
 */
public interface RPListRefreshListener {
    /***
     * Interface for refreshing list.
     */
    interface ListRefreshListener {
        /***
         * Callback method invoked to refresh list.
         */
        void onListRefreshData();

    }

}
