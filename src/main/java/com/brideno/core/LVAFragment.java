package com.brideno.core;

import android.support.v4.app.Fragment;

/**
 * Common base of the app's tab and screen fragments. It is a support Fragment, so every tab can be
 * held in LVATabUtilities.fragments and paged by LVAPagerAdapter.
 */
public class LVAFragment extends Fragment {

    /**
     * A thread that polls until what this view waits for (its data, a connection) is there. It is
     * interrupted when the view is destroyed.
     */
    protected Thread loadingThread;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadingThread != null) {
            loadingThread.interrupt();
        }
    }
}
