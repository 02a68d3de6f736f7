// Stand-in for androidx.core.widget.CompoundButtonCompat (androidx.core is not in this support-28 build;
// Flexbox 3.0.0 calls it at layout): hands on to the platform.
package androidx.core.widget;

import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

public class CompoundButtonCompat {

    public static Drawable getButtonDrawable(CompoundButton button) {
        return button.getButtonDrawable();
    }
}
