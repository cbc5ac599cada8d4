package com.mivorio.dev137436.app236905;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private int padding;
    private boolean showDefault;
    private int spacing;
    private boolean hasHeader;

    /**
     * Constructor.
     *
     * @param context     calling context
     * @param attrs       set of attributes containing the list divider
     * @param orientation orientation of the layout, either <code>RecyclerView.HORIZONTAL</code>
     *                    or <code>RecyclerView.VERTICAL</code>
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The theme's android:listDivider drawable supplies the divider; its intrinsic height or
        // width is the divider thickness used by both offsets and drawing.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only HORIZONTAL and VERTICAL are accepted, so onDraw and getItemOffsets each need just
        // two branches.
        if (orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        // Spacing starts equal to padding, so the first divider-bearing item gets the padding
        // twice.
        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.spacing = padding;
    }

    /**
     * Holders that implement DividerProvider decide for themselves. Every other holder falls back
     * to showDefault, which no shown code ever assigns, so it stays false.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder != null && holder instanceof DividerProvider) {
            return ((DividerProvider) holder).isDividable();
        } else {
            return showDefault;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Offsets are keyed by adapter position, not child index. The first content item is
        // position 1 when a header occupies position 0.
        int itemIndex = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int bottomSpacing = 0;
        int topSpacing = 0;
        // Because of the else-if, an item that is both the first content item and the last item
        // gets only the leading spacing.
        if (itemIndex == (hasHeader ? 1 : 0)) {
            topSpacing = spacing;
        } else if (itemIndex == parent.getAdapter().getItemCount() - 1) {
            bottomSpacing = spacing;
        }

        // Position 0 never gets a divider gap. For a divider-bearing item, the leading offset is
        // spacing plus padding plus divider thickness. Example: padding 16 and divider 2 at
        // position 1 with a header gives 16 + 16 + 2 = 34 px on top.
        if (itemIndex > 0 && shouldDrawDivider(view, parent)) {
            topSpacing += padding;
            if (orientation == RecyclerView.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, topSpacing + divider.getIntrinsicHeight(), 0, bottomSpacing);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(topSpacing + divider.getIntrinsicWidth(), 0, bottomSpacing, 0);
            }
        } else {
            if (orientation == RecyclerView.VERTICAL) {
                outRect.set(0, topSpacing, 0, bottomSpacing);
            } else {
                outRect.set(topSpacing, 0, bottomSpacing, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Initialized so the compiler sees every bound as assigned
        int left = 0, right = 0, top = 0, bottom = 0, size;
        int orientation = this.orientation != RecyclerView.HORIZONTAL ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL;

        if (orientation == RecyclerView.VERTICAL) {
            size = divider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else { //horizontal
            size = divider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        final int childCount = parent.getChildCount();
        // As in getItemOffsets, adapter position 0 never has a divider drawn above it; the first
        // visible child at a later position does.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                if (orientation == RecyclerView.VERTICAL) {
                    // The divider sits in the gap just above the child, outside its margin. It
                    // follows the translation, rounded half-up, so a translationY of 2.6 moves it
                    // 3 px.
                    bottom = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    top = bottom - size;
                } else { //horizontal
                    right = child.getLeft() - params.leftMargin
                            + (int) (child.getTranslationX() + 0.5f);
                    left = right - size;
                }
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Mark an object to show one or more dividers
     */
    public interface DividerProvider {
        /**
         * Return true if the divider should be displayed
         *
         * @return true if dividers should be displayed, else false
         */
        boolean isDividable();
    }
}
