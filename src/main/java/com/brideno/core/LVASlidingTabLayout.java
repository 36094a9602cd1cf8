package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p>
 * To use the component, simply add it to your view hierarchy. Then in your
 * {@link android.app.Activity} or {@link android.support.v4.app.Fragment} call
 * {@link #setViewPager(android.support.v4.view.ViewPager)} providing it the ViewPager this
 * layout is being used for.
 * <p>
 * The colors can be customized in two ways. The first and simplest is to provide an array of colors
 * via {@link #setSelectedIndicatorColors(int...)}. The
 * alternative is via the {@link TabColorizer} interface which provides you complete control over
 * which color is used for any individual position.
 */
public class LVASlidingTabLayout extends HorizontalScrollView {

    /**
     * Allows complete control over the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer extends SlidingTabLayout.TabColorizer {
        /**
         * Re-declares the parent colorizer's method so callers work with this layout's own
         * interface type. The contract is unchanged.
         */
        @Override
        int getIndicatorColor(int position);
    }

    private static final int TITLE_OFFSET_DIPS = 24;


    private int mTitleOffset;

    private int mTabViewLayoutId;
    private int mTabViewTextViewId;

    private boolean mDistributeEvenly;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    private final SlidingTabStrip mTabStrip;

    /**
     * Constructor for use when instantiating via XML.
     */
    public LVASlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The background comes from the TabBarColourHEX app property, falling back to white.
        // Color.parseColor throws on a malformed value, which makes construction fail.
        this.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("TabBarColourHEX", LVATabUtilities.appProperties, "#FFFFFF")));

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // Converts dips to pixels: at density 2.0 this gives 48 px. The offset keeps part of the
        // previous tab visible when scrolling to a later one.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        mTabStrip = new SlidingTabStrip(context);
        // The strip is the only direct child, as HorizontalScrollView allows just one.
        addView(mTabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);



    }

    public LVASlidingTabLayout(Context context) {
        this(context, null);
    }

    public LVASlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Set the custom {@link TabColorizer} to be used. <p/> If you only require simple custmisation
     * then you can use {@link #setSelectedIndicatorColors(int...)} to achieve
     * similar effects.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Sets the colors to be used for indicating the selected tab. These colors are treated as a
     * circular array. Providing one color will mean that all tabs are indicated with the same color.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} you are
     * required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so
     * that the layout can update it's scroll position correctly.
     *
     * @see ViewPager#setOnPageChangeListener(ViewPager.OnPageChangeListener)
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Stores a custom layout for the tab views. The tab strip itself is always built from
     * R.layout.tab_layout.
     *
     * @param layoutResId Layout id
     * @param textViewId  id of the {@link TextView} in the layout
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Sets the associated view pager. Note that the assumption here is that the pager content
     * (number of tabs and tab titles) does not change after this call has been made.
     */
    public void setViewPager(ViewPager viewPager) {
        // Clears first so repeated calls don't stack duplicate tabs. A null pager leaves the strip
        // empty and disables the initial scroll in onAttachedToWindow.
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null) {
            // This replaces any listener already on the pager. Other listeners must be set through
            // setOnPageChangeListener to receive the forwarded events.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        mViewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();

        // Up to five tabs fit in the bar; beyond that show four tabs and a More tab
        int numberOfTabIconsToLoad;
        // With 5 fragments there are 5 tabs. With 7 there are 4 tabs plus More, so the strip never
        // holds more than 5 children.
        if(LVATabUtilities.fragments.length <= LVAConstants.MAX_NUMBER_OF_TAB_ICONS_DISPLAYED_ALONG_BOTTOM){
            numberOfTabIconsToLoad = LVATabUtilities.fragments.length;
        } else {
            numberOfTabIconsToLoad = 4; //One less because eventually add a More tab
        }

        for (int i = 0; i < numberOfTabIconsToLoad; i++) {

            ViewGroup tabLinearLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, mTabStrip, false);

            // If the setting isn't there or the setting is true then we will show the tab icon
            Log.d("BRIDENO", "Tab Image - " + LVATabUtilities.getAppProperty("Tab" + i + "Image"));
            // The icon is shown only when TabNImage exists and ShowTabImagesOnAndroid is absent or
            // exactly "True" (case-sensitive).
            if (LVATabUtilities.getAppProperty("Tab" + i + "Image") != null && (LVATabUtilities.getAppProperty("ShowTabImagesOnAndroid") == null || LVATabUtilities.getAppProperty("ShowTabImagesOnAndroid").equals("True"))) {
                ImageView tabIcon = tabLinearLayout.findViewById(R.id.tabIcon);

                try{
                    // The file extension is dropped to find a drawable by name, so "home.png"
                    // looks up "home". Any exception is logged and the tab keeps its label.
                    Glide.with(LVATabUtilities.mainActivity).load(getResources().getIdentifier(LVATabUtilities.getAppProperty("Tab" + i + "Image").split("\\.")[0], "drawable", getContext().getPackageName())).fitCenter().into(tabIcon);

                } catch (Exception e){
                    e.printStackTrace();
                }

                // Unselected grey. scrollToTab later recolours the selected tab.
                tabIcon.setColorFilter(Color.parseColor("#999999"));
            }

            TextView tabLabel = tabLinearLayout.findViewById(R.id.tabLabel);
            // Every shown tab needs a TabNName property; a null value throws NullPointerException
            // on toUpperCase.
            tabLabel.setText((CharSequence) LVATabUtilities.getAppProperty("Tab" + i + "Name").toUpperCase());
            tabLabel.setTypeface(LVATabUtilities.latoRegular);

            tabLinearLayout.setOnClickListener(tabClickListener);

            mTabStrip.addView(tabLinearLayout);



        }

        // If there are more than 5 tabs then we need to add an overflow menu tab
        if(LVATabUtilities.fragments.length > LVAConstants.MAX_NUMBER_OF_TAB_ICONS_DISPLAYED_ALONG_BOTTOM){
            // The More tab is the fifth child, index 4, so clicking it selects pager item 4.
            ViewGroup tabLinearLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, mTabStrip, false);
            Log.d("BRIDENO", "Show overflow symbol");

            // If the setting isn't there or the setting is true then we will show the tab icon
            if (LVATabUtilities.getAppProperty("ShowTabImagesOnAndroid") == null || LVATabUtilities.getAppProperty("ShowTabImagesOnAndroid").equals("True")) {
                // The More icon depends only on the show-images flag, not on any TabNImage
                // property.
                ImageView tabIcon = tabLinearLayout.findViewById(R.id.tabIcon);

                try{
                    tabIcon.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("ic_action_overflow", "drawable", getContext().getPackageName())));
                } catch (Exception e){
                    e.printStackTrace();
                }

                tabIcon.setColorFilter(Color.parseColor("#999999"));

            }

            TextView tabLabel = tabLinearLayout.findViewById(R.id.tabLabel);
            tabLabel.setText("MORE");

            tabLinearLayout.setOnClickListener(tabClickListener);

            mTabStrip.addView(tabLinearLayout);
        }

    }

    public void setContentDescription(int i, String desc) {
        mContentDescriptions.put(i, desc);
    }

    private SparseArray<String> mContentDescriptions = new SparseArray<>();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Highlights and scrolls to the first tab once attached, but only after setViewPager has
        // supplied a pager.
        if (mViewPager != null) {
            scrollToTab(0, 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        // Out-of-range indexes are ignored, such as pager pages that have no tab in the strip.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        // Updates shared state on every call, including each scroll frame, so the global current
        // tab follows the pager.
        LVATabUtilities.tabBeingDisplayed = tabIndex;
        LVATabUtilities.currentViewProperties = LVATabUtilities.getTabProperties(tabIndex, -1, -1);


        for (int i=0; i < tabStripChildCount; i++) {
            View child = mTabStrip.getChildAt(i);
            TextView tabLabel = child.findViewById(R.id.tabLabel);
            ImageView tabIcon = child.findViewById(R.id.tabIcon);

            if(i == tabIndex){
                // The selected tab uses that tab's TabBarTintHEX, defaulting to #1E1E1E. All the
                // others are grey.
                tabLabel.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("TabBarTintHEX", LVATabUtilities.currentViewProperties, "#1E1E1E")));
                tabIcon.setColorFilter(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("TabBarTintHEX", LVATabUtilities.currentViewProperties, "#1E1E1E")));

            } else {
                tabLabel.setTextColor(Color.parseColor(("#999999")));
                tabIcon.setColorFilter(Color.parseColor(("#999999")));
            }
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // With tab 2 at left 400 px, offset 0 and mTitleOffset 48, this scrolls to 352. Tab 0
            // at rest scrolls to its own left edge with no subtraction.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= mTitleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            // Pages beyond the strip's children are ignored, leaving the strip where it is.
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            // With a title 200 px wide and positionOffset 0.25 this is 50 px, so the strip follows
            // the swipe.
            int extraOffset = (selectedTitle != null)
                    ? (int) (selectedTitle.getWidth() * positionOffset)
                    : 0;
            scrollToTab(position, extraOffset);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset,
                        positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only when idle. While dragging or settling, onPageScrolled already drives the strip.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }


            int tabStripChildCount = mTabStrip.getChildCount();
            for (int i = 0; i < tabStripChildCount; i++) {
                // Marks every child, so exactly one tab is in the selected state.
                mTabStrip.getChildAt(i).setSelected(position == i);

            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

    }

    private class TabClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Removes any fragment tagged "OverflowTab" so a page chosen from the More list
            // doesn't stay on top. commit is asynchronous, and a failure is only logged, so the
            // tab switch still runs.
            Fragment overflowFragment = null;
            try{
                Log.d("BRIDENO", "Attempting to remove OverflowTab");
                overflowFragment = LVATabUtilities.mainActivity.getSupportFragmentManager().findFragmentByTag("OverflowTab");
                if(overflowFragment != null){

                    Log.d("BRIDENO", "Removing OverflowTab!");
                    LVATabUtilities.mainActivity.getSupportFragmentManager().beginTransaction().remove(overflowFragment).commit();

                }
            } catch(Exception e){
                e.printStackTrace();
            }


            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                // The clicked tab is matched by identity among the strip's children.
                if (v == mTabStrip.getChildAt(i)) {

                    LVATabUtilities.tabBeingDisplayed = i;


                    // setCurrentItem fires the pager callbacks, which recolour and scroll the
                    // strip.
                    mViewPager.setCurrentItem(i);
                    scrollToTab(i, 0);

                    break;
                }
            }
        }
    }

}
