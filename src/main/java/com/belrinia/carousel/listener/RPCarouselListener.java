package com.belrinia.carousel.listener;

/**
 * A scroll listener for the carousel.
 */
public interface RPCarouselListener {
    /**
     * Called while the carousel is scrolling. It carries no position or offset.
     */
    void isScrolling();
}
