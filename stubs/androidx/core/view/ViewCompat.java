// Stand-in for androidx.core.view.ViewCompat (androidx.core is not in this support-28 build; Flexbox
// 3.0.0 calls it at layout): hands on to the platform.
package androidx.core.view;

import android.view.View;

public class ViewCompat {

    public static int getLayoutDirection(View view) {
        return view.getLayoutDirection();
    }
}
