package com.brideno.core;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Sizes for laying out groups of buttons.
 */
public class LVAButtonGroup {

    /**
     * Returns the display size in pixels as {width, height} for the current orientation, for
     * example {1080, 1920} in portrait and {1920, 1080} in landscape.
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return new int[]{displayMetrics.widthPixels, displayMetrics.heightPixels};
    }
}
