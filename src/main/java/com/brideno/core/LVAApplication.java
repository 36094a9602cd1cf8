package com.brideno.core;

import android.app.Application;

/**
 * The app's Application: shares its context through LVATabUtilities before any activity starts.
 */
public class LVAApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LVATabUtilities.context = this;
    }
}
