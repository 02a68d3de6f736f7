// Stand-in for androidx.core.view.MarginLayoutParamsCompat (androidx.core is not in this support-28
// build; Flexbox 3.0.0 calls it at layout): hands on to the platform.
package androidx.core.view;

import android.view.ViewGroup;

public class MarginLayoutParamsCompat {

    public static int getMarginStart(ViewGroup.MarginLayoutParams lp) {
        return lp.getMarginStart();
    }

    public static int getMarginEnd(ViewGroup.MarginLayoutParams lp) {
        return lp.getMarginEnd();
    }
}
