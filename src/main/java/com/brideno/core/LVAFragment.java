package com.brideno.core;

import android.support.v4.app.Fragment;

/**
 * Common base of the app's tab and screen fragments. It is a support Fragment, so every tab can be
 * held in LVATabUtilities.fragments and paged by LVAPagerAdapter.
 */
public class LVAFragment extends Fragment {
}
