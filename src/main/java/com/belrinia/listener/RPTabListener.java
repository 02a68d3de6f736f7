package com.belrinia.listener;

/**
 * Callback contract for a tab to run a search, retry, and read the current search text.
 */
public interface RPTabListener {
    void search(String s);
    void retry();
    String getSearchString();
}
