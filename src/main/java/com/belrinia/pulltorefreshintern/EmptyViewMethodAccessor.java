package com.belrinia.pulltorefreshintern;

import android.view.View;

/**
 * This interface is used to expose a couple of Views methods, so that a
 * wrapping view can pass these calls onto its internal view.
 */
public interface EmptyViewMethodAccessor {

	public void setEmptyView(View emptyView);

	/**
	 * The internal variant lets the wrapper reach the inner view's own handling.
	 */
	public void setEmptyViewInternal(View emptyView);

}
