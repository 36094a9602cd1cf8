package com.brideno.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tabs inside SlidingTabLayout and LVASlidingTabLayout. Under the selected tab it draws
 * an indicator line in the colour the colorizer gives for that position. While the pager is
 * dragged, the line slides toward the next tab and its colour blends into the next tab's colour.
 */
class SlidingTabStrip extends LinearLayout {

    /**
     * Height of the indicator line in dp; density 2.0 gives 6 px.
     */
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;

    private final int mSelectedIndicatorThickness;
    private final Paint mSelectedIndicatorPaint = new Paint();

    private int mSelectedPosition;
    private float mSelectionOffset;

    private SlidingTabLayout.TabColorizer mCustomTabColorizer;
    private int[] mIndicatorColors = new int[]{Color.WHITE};

    SlidingTabStrip(Context context) {
        super(context);
        // A LinearLayout draws nothing of its own unless told to.
        setWillNotDraw(false);
        setOrientation(HORIZONTAL);
        mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
    }

    /**
     * Takes precedence over the colours given to setSelectedIndicatorColors.
     */
    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        mCustomTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * The colours repeat, so tab i gets colors[i % colors.length]; one colour serves every tab.
     */
    void setSelectedIndicatorColors(int... colors) {
        mCustomTabColorizer = null;
        mIndicatorColors = colors;
        invalidate();
    }

    /**
     * position is the tab on the left of the pages being shown, and offset (0 to 1) how far the
     * pager has moved toward the next one.
     */
    void onViewPagerPageChanged(int position, float positionOffset) {
        mSelectedPosition = position;
        mSelectionOffset = positionOffset;
        invalidate();
    }

    private int getIndicatorColor(int position) {
        if (mCustomTabColorizer != null) {
            return mCustomTabColorizer.getIndicatorColor(position);
        }
        return mIndicatorColors[position % mIndicatorColors.length];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getChildCount() == 0 || mSelectedPosition >= getChildCount()) {
            return;
        }
        View selectedTab = getChildAt(mSelectedPosition);
        int left = selectedTab.getLeft();
        int right = selectedTab.getRight();
        int color = getIndicatorColor(mSelectedPosition);

        if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
            View nextTab = getChildAt(mSelectedPosition + 1);
            // For example, halfway (offset 0.5) from a tab at 0-200 to one at 200-400 the line
            // spans 100-300.
            left = (int) (mSelectionOffset * nextTab.getLeft() + (1f - mSelectionOffset) * left);
            right = (int) (mSelectionOffset * nextTab.getRight() + (1f - mSelectionOffset) * right);
            color = blendColors(getIndicatorColor(mSelectedPosition + 1), color, mSelectionOffset);
        }

        mSelectedIndicatorPaint.setColor(color);
        canvas.drawRect(left, getHeight() - mSelectedIndicatorThickness, right, getHeight(), mSelectedIndicatorPaint);
    }

    /**
     * Mixes two colours channel by channel, alpha included; ratio 1 gives color1 and 0 gives
     * color2.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        float inverseRatio = 1f - ratio;
        return Color.argb(
                (int) (Color.alpha(color1) * ratio + Color.alpha(color2) * inverseRatio),
                (int) (Color.red(color1) * ratio + Color.red(color2) * inverseRatio),
                (int) (Color.green(color1) * ratio + Color.green(color2) * inverseRatio),
                (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio));
    }
}
