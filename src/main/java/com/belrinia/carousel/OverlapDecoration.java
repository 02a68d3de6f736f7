package com.belrinia.carousel;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Makes the carousel cards overlap: every card gets the (negative) offset above it, so it is laid
 * out that far into the card before it. The carousels pad their top by the same amount for the
 * first card.
 */
public class OverlapDecoration extends RecyclerView.ItemDecoration {

	private int offset = 0;

	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(0, offset, 0, 0);
	}
}
