package com.belrinia.carousel;

/**
 * This is the interface for any adapter of Carousel
 * The adapter should be set with the card height and card width
 * so that all item view's in the card should scale according to this
 */
public interface CarousalAdapter {

    /**
     * Carousal calls both setters with pixel sizes before attaching the adapter.
     */
    public void setCardWidth(int cardWidth);
    public void setCardHeight(int cardHeight);

}
