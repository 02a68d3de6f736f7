/*
 * Returns a Bitmap to draw for the given texture int and showAddUser flag.
 */
package com.belrinia.coverflow;

import android.graphics.Bitmap;

public interface DrawCanvasListener {
	Bitmap onDrawCanvas(int mTexture, boolean showAddUser);
}
