package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brideno.core.video_tab.CollectionOrVideoTab;

/**
 * To be used with ViewPager to provide a tab indicator component which give
 * constant feedback as to the user's scroll progress.
 * <p>
 * To use the component, simply add it to your view hierarchy. Then in your
 * {@link android.app.Activity} or {@link android.support.v4.app.Fragment} call
 * {@link #setViewPager(ViewPager)} providing it the ViewPager this layout is
 * being used for.
 * <p>
 * The colors can be customized in two ways. The first and simplest is to
 * provide an array of colors via {@link #setSelectedIndicatorColors(int...)}.
 * The
 * alternative is via the {@link TabColorizer} interface which provides you
 * complete control over which color is used for any individual position.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * This value is in dp. It is converted to pixels at construction, so density 2.0 gives 48 px.
     */
    private static final int TITLE_OFFSET_DIPS = 24;

    private final SlidingTabStrip mTabStrip;

    private int mTitleOffset;

    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private boolean mDistributeEvenly;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    private SparseArray<String> mContentDescriptions = new SparseArray<String>();

    /**
     * A TabColorizer is used by the {@link SlidingTabLayout} to determine
     * which colour to use for the indicator line.
     */
    public static interface TabColorizer {

        /**
         * @return return the color of the indicator used when {@code position}
         * is selected.
         */
        int getIndicatorColor(int position);

    }

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //TABBAR BACKGROUND
        this.setBackgroundColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("TabBarBackgroundHEX")));

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);

        // Stretches the strip to the full width when the tabs are too few to fill the screen.
        setFillViewport(true);

        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new SlidingTabStrip(context);
        // The strip is the only child, since HorizontalScrollView accepts just one.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    }

    /**
     * Set the custom {@link TabColorizer} to be used.
     * <p>
     * If you only require simple custmisation then you can use
     * {@link #setSelectedIndicatorColors(int...)} to achieve
     * similar effects.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Sets the colors to be used for indicating the selected tab. These colors
     * are
     * treated as a circular array. Providing one color will mean that all tabs
     * are
     * indicated with the same color.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using
     * {@link SlidingTabLayout} you are required to set any
     * {@link ViewPager.OnPageChangeListener} through this method. This is so
     * that the layout can update it's scroll position correctly.
     *
     * @see ViewPager#setOnPageChangeListener(ViewPager.OnPageChangeListener)
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Set the custom layout to be inflated for the tab views.
     *
     * @param layoutResId Layout id to be inflated
     * @param textViewId  id of the TextView in the inflated view
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Sets the associated view pager. Note that the assumption here is that the
     * pager
     * content (number of tabs and tab titles) does not change after this call
     * has been made.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, so calling this again does not duplicate them.
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null) {
            // This replaces any listener already on the pager. Outside listeners must be set
            // through setOnPageChangeListener, and they are forwarded from here.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        mViewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();

        int numberOfTabIconsToLoad = 0;

        // Five or fewer fragments each get a tab. With more, only the first four get one plus a
        // MORE tab, so 7 fragments give 4 tabs and MORE.
        if (LVATabUtilities.fragments.length <= LVAConstants.MAX_NUMBER_OF_TAB_ICONS_DISPLAYED_ALONG_BOTTOM) {
            numberOfTabIconsToLoad = LVATabUtilities.fragments.length;
        } else {
            numberOfTabIconsToLoad = 4;
        }

        for (int i = 0; (i < numberOfTabIconsToLoad); i++) {
            RelativeLayout tabLinearLayout = (RelativeLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.tab_layout, mTabStrip, false);

            ImageView tabImageView = (ImageView) (tabLinearLayout.findViewById(R.id.tabIcon));

            String icon_url = "http://cdn.example/images/icons/" + LVATabUtilities.mainTabs.get(i).getIcon();
            Glide.with(LVATabUtilities.mainActivity).load(icon_url).fitCenter().into(tabImageView);

            tabImageView.setColorFilter(Color.parseColor("#999999"));


            TextView tabTextView = (TextView) (tabLinearLayout.findViewById(R.id.tabLabel));


            //IF THE TAB IS A PIVOTSHARETAB, MAKE TAB ICON GONE AND LINE TAB VISIBLE
            if (LVATabUtilities.mainTabs.get(i).getDataSource().equals("Pivotshare")) {
                // Pivotshare tabs show a larger text label with no icon.
                tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                tabImageView.setVisibility(View.GONE);
                tabTextView.setPadding(tabTextView.getPaddingLeft(), LVATabUtilities.dpToPx(10), tabTextView.getPaddingRight(), LVATabUtilities.dpToPx(10));
            }

            tabTextView.setText("" + LVATabUtilities.mainTabs.get(i).getName().toUpperCase());
            tabTextView.setTypeface(LVATabUtilities.latoRegular);
            tabLinearLayout.setOnClickListener(tabClickListener);
            mTabStrip.addView(tabLinearLayout);

            if (i < (numberOfTabIconsToLoad)) {
                if (LVATabUtilities.mainTabs.get(i).getDataSource().equals("Pivotshare")) {
                    View lineTab = tabLinearLayout.findViewById(R.id.lineTab);
                    lineTab.setVisibility(View.VISIBLE);
                }
            }

        }


        // The MORE tab sits at index 4. A click on it selects page 4, as with any other tab.
        if (LVATabUtilities.fragments.length > LVAConstants.MAX_NUMBER_OF_TAB_ICONS_DISPLAYED_ALONG_BOTTOM) {
            //AddMoreButtonTab

            RelativeLayout tabLinearLayout = (RelativeLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.tab_layout, mTabStrip, false);

            ImageView tabImageView = (ImageView) (tabLinearLayout.findViewById(R.id.tabIcon));

            // The drawable is looked up by name at runtime. If it is missing, the id is 0 and
            // getDrawable throws Resources.NotFoundException.
            int id = getResources().getIdentifier("ic_action_overflow", "drawable", getContext().getPackageName());
            Drawable dr = getResources().getDrawable(id);


            tabImageView.setImageDrawable(dr);

            tabImageView.setColorFilter(Color.parseColor("#999999"));


            TextView tabTextView = (TextView) (tabLinearLayout.findViewById(R.id.tabLabel));

            tabTextView.setText("MORE");

            tabLinearLayout.setOnClickListener(tabClickListener);

            mTabStrip.addView(tabLinearLayout);


        }


    }

    public void setContentDescription(int i, String desc) {
        mContentDescriptions.put(i, desc);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mViewPager != null) {
            // Attaching selects the tab of the pager's current page, and with it
            // tabBeingDisplayed.
            scrollToTab(mViewPager.getCurrentItem(), 0);
            LVATabUtilities.showAndHideSearchIcon(LVATabUtilities.tabBeingDisplayed);
        }
    }

    /**
     * Besides scrolling, this sets the global tabBeingDisplayed and currentViewProperties and
     * recolours every tab. An index without a tab is ignored.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        LVATabUtilities.tabBeingDisplayed = tabIndex;
        LVATabUtilities.currentViewProperties = LVATabUtilities.getTabProperties(tabIndex,
                -1, -1);

        //CHANGE TINT OF SELECTED TAB
        for (int i = 0; i < tabStripChildCount; i++) {

            View tabLinearLayout = mTabStrip.getChildAt(i);
            TextView tabTextView = (TextView) tabLinearLayout.findViewById(R.id.tabLabel);
            ImageView tabImageView = (ImageView) tabLinearLayout.findViewById(R.id.tabIcon);

            if (i == tabIndex) {
                tabTextView.setTextColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("TabBarTintHEX")));
                tabImageView.setColorFilter(Color.parseColor("#" + LVATabUtilities.appProperties.get("TabBarTintHEX")));
            } else {
                // Unselected labels are black for a Pivotshare source and grey otherwise.
                // Unselected icons are always grey.
                tabTextView.setTextColor((LVATabUtilities.getDataSource().equals("Pivotshare")) ? Color.BLACK : Color.parseColor("#999999"));
                tabImageView.setColorFilter(Color.parseColor("#999999"));
            }
        }
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // Steps back by mTitleOffset so the previous tab stays partly visible. A tab at left
            // 300 px with a 48 px offset scrolls to 252. The first tab at rest scrolls to 0.
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure
                // we obey
                // the offset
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
            // Pages with no tab are ignored. With 7 fragments the strip has 5 children, so pages 5
            // and 6 do nothing here.
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }
            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            // Partial pixels of the current tab's width. An offset of 0.5 on a 200 px tab gives
            // 100.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle
                    .getWidth()) : 0;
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
            // While dragging, onPageScrolled already moves the strip. Only a settled selection,
            // such as one set from code, is applied here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(position == i);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
            boolean isChild = false;
            String name = "";
            // tabBeingDisplayed is set to the selected page here, before it is used below.
            LVATabUtilities.tabBeingDisplayed = position;
            if (LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed].isAdded()) {
                FragmentManager mFragmentManager = LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed].getChildFragmentManager();
                if (mFragmentManager.getBackStackEntryCount() > 0 && mFragmentManager.getFragments().size() > 0) {
                    // The fragment at index backStackCount-1 is taken as the top of the child
                    // stack. A non-parent CollectionOrVideoTab there shows a back icon with its
                    // name.
                    Fragment f = mFragmentManager.getFragments().get(mFragmentManager.getBackStackEntryCount() - 1);
                    if (f != null && f instanceof CollectionOrVideoTab) {
                        if (!((CollectionOrVideoTab) f).isParent()) {
                            name = ((CollectionOrVideoTab) f).getTab().getName();
                            isChild = true;
                        }
                    }
                }
            }
            if (isChild && !TextUtils.isEmpty(name))
                LVATabUtilities.showBackIconAndTitle(name);
            else
                LVATabUtilities.showAndHideSearchIcon(LVATabUtilities.tabBeingDisplayed);
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {

            try {
                Log.d("BRIDENO", "Attempting to remove OverflowTab");
                // Any tab click first closes an open OverflowTab fragment. A failure here is only
                // logged, and tab selection still proceeds.
                Fragment f1 = LVATabUtilities.mainActivity.getSupportFragmentManager().findFragmentByTag("OverflowTab");
                if (f1 != null) {
                    Log.d("BRIDENO", "Removing OverflowTab!");
                    LVATabUtilities.mainActivity.getSupportFragmentManager().beginTransaction().remove(f1).commit();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                // Matches the clicked view by identity against the strip children to find its
                // index.
                if (v == mTabStrip.getChildAt(i)) {

                    LVATabUtilities.tabBeingDisplayed = i;
                    mViewPager.setCurrentItem(i);
                    scrollToTab(i, 0);

                    break;
                }
            }
        }
    }
}
