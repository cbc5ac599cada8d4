/*
 * Paints a drawable, read from the insetForeground attribute, over the strips of this frame that
 * system windows cover, using the insets last passed to fitSystemWindows. Construction reads the
 * drawable and turns drawing off. fitSystemWindows stores a copy of the insets, turns drawing back
 * on only when a drawable exists, and schedules a redraw. draw then paints four strips over the
 * children, and attaching or detaching the view links or unlinks the drawable's callback.
 */
package com.mivorio.dev137436.app236905;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A {@link FrameLayout} intended to be used as a top-level content view 
 * that fits system windows. 
 * This layout draws a {@code Drawable}, read from its styled attributes,
 * over the inset areas.
 * 
 * An {@link #callback} can be set but is not invoked.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;

    private Rect insets;
    private Rect tempRect = new Rect();
    private OnInsetsCallback callback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Attributes are read from the ScrimInsetsFrameLayout styleable, and the drawable comes from
     * insetForeground.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        // If the styled attributes are unavailable, the drawable stays null and the
        // setWillNotDraw(true) below is skipped.
        if(a == null) return;
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing stays off until fitSystemWindows supplies insets, since draw has nothing to
        // paint before then.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if(insets != null && scrimDrawable != null) {
            // The saved count goes to restoreToCount, so the translation below does not carry over
            // into later drawing.
            int sc = canvas.save();
            // Shifting by the scroll offset pins the strips to the visible edges rather than to
            // the scrolled content.
            canvas.translate(getScrollX(), getScrollY());
            
            // Top
            tempRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
           
            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
           
            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips run only between the top and bottom strips, so corners are not
            // painted twice; e.g. width 1080, height 1920, insets top 63, bottom 126, left and
            // right 0 give top (0,0,1080,63), bottom (0,1794,1080,1920) and an empty left strip
            // (0,63,0,1794).
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
 
            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so draw reads the values as they were passed here.
        this.insets = new Rect(insets);
        // init turned drawing off, so this is where drawing starts, and only when a drawable
        // exists.
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so they are not passed on to child views.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering this view as the drawable's callback lets the drawable's own invalidation
        // redraw this view.
        if(scrimDrawable != null) scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the callback on detach stops the drawable from holding a reference to a
        // detached view.
        if(scrimDrawable != null) scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.callback = callback;
    }

    public static interface OnInsetsCallback {
    }
}
