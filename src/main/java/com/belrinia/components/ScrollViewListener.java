package com.belrinia.components;

/**
 * interface listener to listen and respond to scroll of view.
 */
public interface ScrollViewListener {

    /**
     * Gets the new scroll position as x and y, and the previous one as oldx and oldy.
     */
    void onScrollChanged(ScrollViewWithListener scrollView,
                         int x, int y, int oldx, int oldy);
}
