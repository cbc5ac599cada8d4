package com.mivorio.dev137436.app236905;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * {@link TextView} that always reports itself as focused, so that its
 * marquee keeps scrolling.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }
    
    /*
     * Always claims focus so the view keeps behaving as focused.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    
    /*
     * Only focus gains are passed on; focus losses are ignored.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Because losses never reach TextView, its focus-loss handling, such as stopping the
        // marquee, does not run.
        if(focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /*
     * Only window focus gains are passed on; losses are ignored.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Window focus losses are kept from TextView for the same reason, so the marquee is not
        // stopped.
        if(hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

}
