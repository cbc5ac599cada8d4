/*
 * An ImageView that tints its drawable with a ColorStateList through a colour filter, choosing the
 * colour that matches the view's current drawable state. The tint comes from a styled attribute
 * when inflated from XML, or from setTintList or setTintedImage in code. drawableStateChanged
 * reapplies the colour whenever a stateful list could give a different colour, for example when
 * the view is pressed. The blend mode defaults to SRC_IN, which keeps the drawable's shape and
 * replaces its colour.
 */
package com.mivorio.dev137436.app236905;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    public TintableImageView(final Context context) {
        super(context);
        this.tintMode = PorterDuff.Mode.SRC_IN;
    }

    public TintableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        this.loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        this.loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void updateTint() {
        if (this.tintList != null) {
            // When no state in the list matches, getColorForState falls back to 0, a fully
            // transparent colour.
            this.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // A null context skips attribute loading and leaves the view untinted.
        if (context != null) {
            try {
                // The tint attribute may be a colour-state-list resource or a plain colour. A
                // resource id goes through AppCompatResources so that selector lists also resolve
                // on older platforms.
                final TintTypedArray tintTypedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // getResourceId yields 0 when the attribute is a literal colour or is absent, so 0
                // selects the direct colour path.
                final int resourceId = tintTypedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                // For a literal colour this builds a single-colour list; an absent attribute gives
                // null, which means no tint.
                tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : tintTypedArray.getColorStateList(R.styleable.TintableImageView_tint);
                tintTypedArray.recycle();
                // Applies the tint at once, because no drawable state change may follow inflation.
                updateTint();
            } catch (Resources.NotFoundException ex) {
            }
        }
    }

    public static void setTintedImage(final TintableImageView tintableImageView, final int drawableResourceId, final ColorStateList tintList) {
        if (tintableImageView == null) {
            throw new IllegalArgumentException("target tintableImageView is null");
        }

        // A resource id of 0 clears the image instead of trying to load it.
        if (drawableResourceId != 0) {
            tintableImageView.setImageResource(drawableResourceId);
        } else {
            tintableImageView.setImageDrawable(null);
        }

        // The helper always uses SRC_IN, replacing any mode set earlier.
        tintableImageView.setTintList(tintList, PorterDuff.Mode.SRC_IN);
    }

    public final void setTintList(final ColorStateList tintList, final PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        if (this.tintList != null) {
            // The colour is picked for the current state right away and the view is invalidated to
            // redraw; a null list removes the filter entirely.
            super.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), tintMode);
            this.invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list yields the same colour in every state, so only stateful lists are
        // worth reapplying.
        if (this.tintList != null && this.tintList.isStateful()) {
            this.updateTint();
        }
    }
}
