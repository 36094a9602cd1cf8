package com.brideno.core.details_video.views;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Outer scroll view of the detail screen. The child tagged "sticky" (the Chapters / Up Next /
 * Comments tab bar) scrolls with the page until it reaches the top, then stays pinned there while
 * the list below it keeps scrolling. Without such a child it is a plain NestedScrollView.
 */
public class StickyNestedscrollview extends NestedScrollView {

    public static final String STICKY_TAG = "sticky";

    public StickyNestedscrollview(Context context) {
        super(context);
    }

    public StickyNestedscrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyNestedscrollview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateStickyView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The description can expand or collapse above the sticky view, which moves it.
        updateStickyView();
    }

    /**
     * Shifts the sticky view down by as much as the page has scrolled past it, so it stays at the
     * top edge. Raising it keeps it drawn, and touched, above the views that scroll under it.
     */
    private void updateStickyView() {
        View stickyView = findViewWithTag(STICKY_TAG);
        if (stickyView == null) {
            return;
        }
        // Top of the sticky view within the scrolled content, without its current shift.
        int top = 0;
        for (View v = stickyView; v != this && v != null; v = (View) v.getParent()) {
            top += v.getTop();
        }
        int shift = Math.max(0, getScrollY() - top);
        stickyView.setTranslationY(shift);
        ViewCompat.setTranslationZ(stickyView, shift > 0 ? 1 : 0);
    }
}
