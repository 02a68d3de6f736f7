/*
 * Runs a Runnable on the view's next animation frame, which needs API 16 or later.
 */
package com.belrinia.imagezoom;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {

  public static void postOnAnimation(View v, Runnable r) {
    v.postOnAnimation(r);
  }
}
