/*
 * A horizontal or vertical LinearLayout that prepares a fade animation, taking its duration from a
 * styled attribute and its animation from an animation resource, and hides itself once that
 * animation ends. The nested SavedState class carries one int alongside the standard view state,
 * so that value can survive a save and restore through a Parcel.
 */
package com.mivorio.dev137436.app236905;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Once the panel's animation ends, the panel is hidden (GONE), so it no longer takes layout
     * space.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }
    };
    private int duration;
    private Animation fadeAnimation;
    private boolean animating;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The duration attribute is the animation duration, defaulting to 300 ms when absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        this.duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();
        // The duration set here replaces whatever duration the animation resource declares, so the
        // styled attribute decides the length.
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        this.fadeAnimation.setDuration(this.duration);
        // Attaching the listener is what makes the panel go GONE when the fade finishes.
        this.fadeAnimation.setAnimationListener(this.animationListener);
    }

    static class SavedState extends View.BaseSavedState {
        /**
         * Android recreates a Parcelable through a public static CREATOR field, so this field must
         * keep that name and signature.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            // The int is read only after the superclass state, matching the order writeToParcel
            // writes it, or the values would be misread.
            this.savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.savedValue);
        }
    }
}
