/*
 * Edit text that uses an asset font and offers two callbacks. One receives key events before the
 * input method handles them; the other receives changes in the view's height after its first
 * layout.
 */
package com.belrinia.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class RPCustomEditText extends EditText {


    public interface KeyImeChange {
        public void onKeyIme(int keyCode, KeyEvent event);
    }

    private KeyImeChange keyImeChangeListener;

    public interface RPEditTextHeightChangeListener {
        public void onHeightChanged(int oldHeight, int newHeight);
    }

    private RPEditTextHeightChangeListener rpEditTextHeightChangeListener = null;

    public RPCustomEditText(Context context) {
        super(context);
        if (!isInEditMode()) {
            initUI();
        }
    }

    public RPCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initUI();
        }
    }

    public RPCustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initUI();
        }
    }

    private void initUI() {
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/futura-normal.ttf");
        setTypeface(typeface, Typeface.NORMAL);
    }

    @Override
    public boolean onKeyPreIme (int keyCode, KeyEvent event) {
        // Forwards every key event before the input method sees it, then returns false so the
        // event continues to be handled as usual.
        if (keyImeChangeListener != null) {
            keyImeChangeListener.onKeyIme(keyCode, event);
        }

        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh is 0 on the first layout, so that layout is not reported. Later, a change from 120
        // to 180 px calls onHeightChanged(120, 180). Width-only changes are ignored.
        if (oldh > 0 && h != oldh && rpEditTextHeightChangeListener != null) {
            rpEditTextHeightChangeListener.onHeightChanged(oldh, h);
        }
    }

    public void setRpEditTextHeightChangeListener(RPEditTextHeightChangeListener rpEditTextHeightChangeListener) {
        this.rpEditTextHeightChangeListener = rpEditTextHeightChangeListener;
    }
}
