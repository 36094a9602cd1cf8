package com.brideno.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages the given fragments in array order, so page i is fragments[i], the same instance the rest
 * of the app reaches through LVATabUtilities.fragments. Only the first five are pages, one per tab
 * of the bar: those past the fifth are opened by the "More" tab (page 4) in R.id.overflowContainer.
 */
public class LVAPagerAdapter extends FragmentPagerAdapter {

    private Fragment[] fragments;

    public LVAPagerAdapter(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return Math.min(fragments.length, 5);
    }
}
