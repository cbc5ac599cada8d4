/*
 * Tests the app's custom views under Robolectric: the three scrim-inset layouts,
 * TintableImageView, SlidingPanel's fade and ScrollingTextView's focus. Each view is built from an
 * attribute set holding one attribute, as if read from XML, with a set-up Activity as its context.
 * RecordingCanvas captures each drawRect call, so the scrim test can compare the exact strips a
 * layout paints.
 */
package com.mivorio.dev137436.app236905;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through its lifecycle, so the views get a working context and
        // theme.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    /**
     * Records the rectangles a colour drawable fills.
     */
    private static class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();

        @Override
        public void drawRect(Rect rect, Paint paint) {
            // The rect is copied so that later changes to the passed object cannot alter what was
            // recorded.
            rects.add(new Rect(rect));
        }
    }

    @Test
    public void scrimInsetsLayoutsDrawTheirForegroundOverTheInsets() {
        AttributeSet attrs = attrs(R.attr.insetForeground, "#80000000");
        for (ViewGroup layout : Arrays.<ViewGroup>asList(new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs))) {
            // Before insets arrive the layout skips drawing. Once fitSystemWindows returns true it
            // must draw.
            assertTrue(layout.willNotDraw());
            Rect insets = new Rect(0, 24, 0, 48);
            if (layout instanceof ScrimInsetsFrameLayout) {
                assertTrue(((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets));
            } else if (layout instanceof ScrimInsetsLinearLayout) {
                assertTrue(((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets));
            } else {
                assertTrue(((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets));
            }
            assertFalse(layout.willNotDraw());
            layout.layout(0, 0, 100, 200);
            RecordingCanvas canvas = new RecordingCanvas();
            layout.draw(canvas);
            // Worked for a 100x200 view with a top inset of 24 and a bottom inset of 48. The top
            // strip is 0..24. The bottom strip starts at 200-48=152. The left and right strips
            // span 24..152 with zero width, because both side insets are 0, but they are still
            // drawn.
            assertEquals(Arrays.asList(new Rect(0, 0, 100, 24), new Rect(0, 152, 100, 200),
                    new Rect(0, 24, 0, 152), new Rect(100, 24, 100, 152)), canvas.rects);
        }
    }

    @Test
    public void tintableImageViewTintsFromItsAttributeAndSetTintedImage() {
        TintableImageView view = new TintableImageView(activity, attrs(R.attr.tint, "#FF00FF00"));
        // The tint attribute becomes an SRC_IN colour filter in that colour.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        TintableImageView.setTintedImage(view, android.R.drawable.ic_media_play, ColorStateList.valueOf(Color.BLUE));
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Resource 0 with a null tint clears both the drawable and the filter.
        TintableImageView.setTintedImage(view, 0, null);
        assertNull(view.getDrawable());
        assertNull(view.getColorFilter());
        try {
            // A null view must throw IllegalArgumentException. Reaching the next line fails the
            // test.
            TintableImageView.setTintedImage(null, 0, null);
            throw new AssertionError("no view was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void slidingPanelFadesForItsDurationAndHidesWhenTheFadeEnds() throws Exception {
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.duration, "500"));
        // fadeAnimation is private, so reflection is used to read it and drive it by time.
        Field field = SlidingPanel.class.getDeclaredField("fadeAnimation");
        field.setAccessible(true);
        Animation fade = (Animation) field.get(panel);
        assertEquals(500, fade.getDuration());

        // With the start time at 0, time 0 is the first frame and 600 is past the 500 ms duration.
        // Only after the end should the panel become GONE.
        fade.setStartTime(0);
        fade.getTransformation(0, new Transformation());
        assertEquals(View.VISIBLE, panel.getVisibility());
        fade.getTransformation(600, new Transformation());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void scrollingTextViewStaysFocusedAfterLosingFocus() {
        ScrollingTextView text = new ScrollingTextView(activity);
        // Losing both view focus and window focus must still leave isFocused() true.
        text.onFocusChanged(false, View.FOCUS_DOWN, null);
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }
}
