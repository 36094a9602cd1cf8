/*
 * Builds a fragment that shows the items of one tab as a vertical table of thumbnail cells,
 * horizontal scroll strips and section headers. The tab is looked up by tabId in the shared
 * LVATabUtilities.vidAppTabs map. When the tab's videos are not loaded yet, it asks the matching
 * integration class to fetch them and returns a spinner placeholder. A background thread then
 * polls once a second, up to 30 times, and either re-creates the fragment or shows a single
 * connection alert. Each cell gets a round button and tap handler chosen from its item type and
 * its purchase and download state. Downloads run in an inner AsyncTask kept in a static list,
 * which repaints its cell by integer tag and re-creates the current fragment when it ends.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Displays a grid of all of the media under a particular tab.
 *
 * Displays content at two levels:
 *   Level 1 - Tabs
 *     A Tab can have Videos or other Tabs under it.
 *   Level 2 - Videos
 */

public class VideoTab extends LVAFragment {
    /**
     * Static, so every VideoTab instance shares it: downloadVideo appends each new task,
     * downloadVideo scans it for a running task, and cancelVideoDownload matches entries by video
     * id. A download started from one tab is therefore visible from any other tab.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
    /**
     * Key into LVATabUtilities.vidAppTabs. It must be set through setTabId before the view is
     * created, because onCreateView reads it before anything else.
     */
    public String tabId;
    /**
     * Only read and written through its getter and setter in this class.
     */
    public String templateId;
    /**
     * A sub-tab gets its parent's value through setTabPosition, so it keeps the parent's position
     * and onCreateView does not derive one from the tab.
     */
    private int tabPosition = -1; // -1 until a position has been assigned

    /**
     * Both are resolved in onCreateView. Every cell builder and DownloadTask index tabItems by the
     * same position that is stored as each cell's tag.
     */
    private Tab tab;
    private ArrayList<TabItem> tabItems;

    /**
     * Rebuilt by setUpTableLayout on each onCreateView that takes the grid path.
     * getGridViewItemFromTableLayout searches it to find a cell again.
     */
    private TableLayout tableLayout;

    /**
     * A size in dp, set to 18 in onCreateView. The running-time label uses half of it, (int)(0.5 *
     * 18) = 9 dp.
     */
    private int labelFontSize;
    /**
     * In pixels: labelFontSize * 2 * density, so at density 2.0 it is 18 * 2 * 2 = 72 px. The
     * label text gets this much extra right padding, so the text never runs under the button.
     */
    private int roundButtonWidth;   // For text that should be vertically centered with a round button

    /**
     * Called each time the fragment is attached or re-attached. The detach-and-attach calls
     * elsewhere in this class rely on this method running again and choosing the grid path once
     * the tab reports all of its videos loaded.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View returnedView; // The view that gets returned from this function

        Log.d("BRIDENO", "VideoTab onCreateView TabId - " + tabId);

        tab = LVATabUtilities.vidAppTabs.get(tabId);

        // tabItems is read once per view creation, so items added to the tab later are shown only
        // after the next re-creation.
        tabItems = tab.getItemList();

        if (tabPosition == -1) { // If this isn't a subtab
            // The tab's position is a one-based string; for example "3" becomes index 2. That
            // index is what detachAndAttachFragment receives once the videos finish loading.
            tabPosition = Integer.parseInt(tab.getPosition()) - 1;
        }

        labelFontSize = 18;
        // Example at density 3.0: (int)(18 * 2 * 3.0) = 108 px for the round button's width.
        roundButtonWidth = (int)(labelFontSize * 2 * LVATabUtilities.getScreenDensity());

        // A loaded tab is drawn at once. Otherwise fetches are started, a placeholder is returned,
        // and the polling thread below triggers a redraw.
        if (tab.allVideosAreLoaded()) {
            returnedView = setUpGridView(inflater, container);
        } else {
            // VHX data hasn't been loaded yet

            if (tab.isVHXTabWithVideosStillToBeLoaded()) {
                Log.e("BRIDENO", "This is a VHX tab with items still to be loaded!");
                // Get items for collection and assign them to tab item
                if (tab.getProperties().get("VHXTabType").equals("SubscriptionCollection")) {
                    // The request key is a prefix joined to tabId; for tabId "12" it is
                    // "itemsForCollection12". Only the two VHXTabType values tested here start a
                    // fetch; any other value starts none.
                    IntegrationVHX.getVHXData("itemsForCollection" + tabId);
                } else if (tab.getProperties().get("VHXTabType").equals("TitleCollection")) {
                    IntegrationVHX.getVHXData("itemsForProduct" + tabId);
                }
            }

            // Pivotshare data hasn't been loaded yet

            if (tab.isPivotshareTabWithVideosStillToBeLoaded()) {
                // Both Pivotshare checks run independently of the VHX check above, so a tab that
                // matched neither integration only waits for the poll to time out.
                Log.e("BRIDENO", "This is a Pivotshare tab with items still to be loaded!");
                // Get items for collection and assign them to tab item
                if (tab.getDataSource().equals("Pivotshare") && tab.getPivotshareType().equals("collection")) {
                    // A "collection" tab loads its media through getCollectionMedia. An "author"
                    // tab is handled by the next check through getAuthorMedia.
                    IntegrationPivotshare.getCollectionMedia(tabId);
                }
                // If it's an author channel, assign videos to tab item and don't display tabs under author channel
                if (tab.getDataSource().equals("Pivotshare") && tab.getPivotshareType().equals("author")) {
                    IntegrationPivotshare.getAuthorMedia(tabId);
                }

            }

            // Create a thread to detach and attach the fragment after the videos have loaded
            Thread waitForVideosToLoad = new Thread() {
                public void run() {
                    // Thirty attempts with one-second sleeps means the alert can appear about 30
                    // seconds after the fragment first opened.
                    int retryCounter = 0;
                    int maxRetries = 30;
                    while (!tab.allVideosAreLoaded() && retryCounter < maxRetries) {
                        Log.d("BRIDENO", "All videos have not yet been loaded!");
                        try {
                            Log.d("BRIDENO", "Sleeping...");
                            // An interrupt is only logged; the counter still advances, so an
                            // interrupted sleep shortens the total wait.
                            sleep(1000);
                        } catch (Exception e) {
                            Log.d("BRIDENO", "waitForVideosToLoad ERROR", e);
                        }
                        retryCounter++;
                    }

                    // If all videos have been loaded, detach and attach fragment
                    if (tab.allVideosAreLoaded()) {
                        Log.d("BRIDENO",
                                "All videos have been loaded! Detaching and attaching fragment.");
                        // Runs from the background thread. Re-attaching makes onCreateView run
                        // again, and this time it takes the grid branch.
                        LVATabUtilities.detachAndAttachFragment(tabPosition);
                    } else {
                        // Alert the user of connection problems if enough retries have failed
                        if (retryCounter >= maxRetries) {
                            // The flag is static and shared by all tabs. Once any tab has shown
                            // the alert, later timeouts on any tab only log.
                            if (!LVATabUtilities.videoLoadingErrorAlreadyDisplayed) {
                                Log.e("BRIDENO",
                                        "ERROR - Videos were not loaded after " + maxRetries + " " +
                                                "retries.");
                                // Dialogs must be built on the main thread, and this code runs on
                                // the polling thread, so the builder is posted with runOnUiThread.
                                LVATabUtilities.mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(LVATabUtilities.mainActivity,5)
                                                .setTitle("Sorry, we couldn't load your video information.")
                                                .setMessage("Please check your internet connection and try again " +
                                                        "later.")
                                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                    }
                                                }).show();
                                    }
                                });
                            }
                            // Set outside the inner check, so it is also assigned again when it
                            // was already true.
                            LVATabUtilities.videoLoadingErrorAlreadyDisplayed = true;
                        }
                    }
                }
            };
            waitForVideosToLoad.start();

            // Return empty frame with loading icon as a placeholder
            returnedView = returnEmptyFrameWithLoadingIcon(inflater, container);
        }
        return returnedView;
    }

    /**
     * Inflates the grid container, fills a new tableLayout from tabItems, and places the table
     * inside the layout's mainLinearLayout.
     */
    private ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container) {
        ViewGroup gridViewTab = (ViewGroup)inflater.inflate(R.layout.fragment_grid_view, container, false);

        // Set main relative layout to linear layout

        LinearLayout mainLinearLayout =
                (LinearLayout)gridViewTab.findViewById(R.id.mainLinearLayout);

        // Create TableLayout

        setUpTableLayout();

        // setUpTableLayout must run first, because it creates the tableLayout instance that is
        // added here.
        mainLinearLayout.addView(tableLayout);

        return gridViewTab;
    }

    /**
     * Walks tabItems in order and chooses a rendering by each item's template. "horizontal" items
     * become a scroll strip of collection thumbnails. "vertical" and all other items become
     * weighted cells that are collected in tableRowViews and flushed as a row when the row is full
     * or at the last item. Pending cells are always flushed before a section header is added, so
     * headers never appear in the middle of a row.
     */
    private void setUpTableLayout() {
        tableLayout = new TableLayout(LVATabUtilities.context);
        tableLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        ((LinearLayout.LayoutParams)tableLayout.getLayoutParams()).setMargins(0, 0, 0, 0);
        tableLayout.setBackgroundColor(Color.BLACK);
        // At density 2.0 this base is 4 px. The top padding is then 20 px, and the bottom padding
        // is 20 px plus the tab bar height, so the last row is also padded by the bar's height.
        int tableLayoutPadding = (int)(2 * LVATabUtilities.getScreenDensity());
        tableLayout.setPadding(0, tableLayoutPadding * 5, 0, tableLayoutPadding * 5 +
                LVATabUtilities.getTabBarHeight());

        // Add a category header if necessary, and add the video collection views to the TableLayout
        ArrayList<View> tableRowViews = new ArrayList<View>();
        // Counts the horizontal items seen so far. A "vertical" item gets a header only when its
        // index equals this count, meaning every item before it was horizontal. For templates [h,
        // h, v, v], only the item at index 2 gets a header. For a first item that is vertical, 0
        // == 0 also gives it a header.
        int count = 0;
        for (int i = 0; i < tabItems.size(); i++) {
            // Special treatment for horizontal scroll template
            if (tabItems.get(i).getTemplate().equals("horizontal")) {
                // Only a horizontal item at index 0 adds a section header. Later horizontal strips
                // are appended without one.
                if (i == 0) {
                    String sectionHeader = tabItems.get(i).getSectionHeader();


                    // Flushes any cells still waiting, so they land above the header instead of in
                    // a row after it.
                    if (tableRowViews.size() > 0) {
                        addRowToTableLayout(tableRowViews);
                        tableRowViews = new ArrayList<View>();
                    }
                    addSectionHeaderToTableLayout(sectionHeader);
                }
                int topMargin = (int) (25 * LVATabUtilities.getScreenDensity());
                int horizontalMargin = (int) (8 * LVATabUtilities.getScreenDensity());
                HorizontalScrollView scrollView =
                        new HorizontalScrollView(LVATabUtilities.context);
                scrollView.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                scrollView.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout horizontalVideos =
                        new LinearLayout(LVATabUtilities.context);
                horizontalVideos.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));
                horizontalVideos.setOrientation(LinearLayout.HORIZONTAL);
                horizontalVideos.setBackgroundColor(Color.TRANSPARENT);
                // Each horizontal item points to a child tab. Its own items are the entries that
                // may appear in the strip.
                ArrayList<TabItem> collectionTabItems = LVATabUtilities.vidAppTabs.get(
                        tabItems.get(i).getChildId()).getItemList();
                // The array is indexed like collectionTabItems. Entries whose type is not
                // "collection" stay null and are skipped when the strip is built.
                Tab[] videosToPutInHorizontalScroll = new Tab[collectionTabItems.size()];
                for (int i2 = 0; i2 < videosToPutInHorizontalScroll.length; i2++) {
                    if (collectionTabItems.get(i2).getType().equals("collection")) {
                        videosToPutInHorizontalScroll[i2] = (LVATabUtilities.vidAppTabs.get(
                                collectionTabItems.get(i2).getChildId()));
                    }
                }
                // If any strip item throws a NullPointerException before the loop ends, the stack
                // trace is printed, and the strip is never added to the table.
                try {
                    for (int i2 = 0; i2 < videosToPutInHorizontalScroll.length; i2++) {
                        Log.e("BRIDENO", "Adding video " + i2);
                        // Only positions filled with a Tab are turned into views; the skipped
                        // indexes leave no gap.
                        if (videosToPutInHorizontalScroll[i2] == null) continue;
                        // Each strip view is given the same 8 dp left margin, so the items are
                        // spaced evenly from the screen edge and from each other.
                        View gridViewItem = getHorizontalScrollViewItem(
                                i2, videosToPutInHorizontalScroll, horizontalVideos);
                        ((LinearLayout.LayoutParams) gridViewItem.getLayoutParams()).leftMargin =
                                horizontalMargin;
                        horizontalVideos.addView(gridViewItem);
                    }
                    scrollView.addView(horizontalVideos);
                    tableLayout.addView(scrollView);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Only horizontal items increase count, which is what the header test in the
                // "vertical" branch depends on.
                count++;
            } // Special treatment for full width templates
            else if (tabItems.get(i).getTemplate().equals("vertical")) {
                // With templates [v, v], count stays 0, so only index 0 matches and a single
                // header starts the run.
                if (i == count) {
                    String sectionHeader = tabItems.get(i).getSectionHeader();
                    if (tableRowViews.size() > 0) {
                        addRowToTableLayout(tableRowViews);
                        tableRowViews = new ArrayList<View>();
                    }
                    addSectionHeaderToTableLayout(sectionHeader);
                }
                // The cell's tag is the boxed Integer index into tabItems. DownloadTask relies on
                // that tag, through getGridViewItemFromTableLayout, to find the cell again.
                View gridViewItem = getBasicGridViewItem(i, tableLayout);
                gridViewItem.setTag(i);
                ((LinearLayout.LayoutParams)gridViewItem.getLayoutParams()).weight = 1;
                tableRowViews.add(gridViewItem);
                // If the number of items in TableRowViews is equal to number of columns, add the view
                if (tableRowViews.size() == calculateNumberOfColumns() || i == tabItems.size()-1) {
                    // Add new row to the table layout
                    addRowToTableLayout(tableRowViews);
                    tableRowViews = new ArrayList<View>();
                }
            } else { // Normal treatment for any unspecified template
                // Any template other than the two named above is treated the same way as
                // "vertical", except that it never adds a section header.
                View gridViewItem = getBasicGridViewItem(i, tableLayout);
                gridViewItem.setTag(i);
                ((LinearLayout.LayoutParams)gridViewItem.getLayoutParams()).weight = 1;
                tableRowViews.add(gridViewItem);
                // If the number of items in TableRowViews is equal to number of columns, add the view
                if (tableRowViews.size() == calculateNumberOfColumns() || i == tabItems.size()-1) {
                    // Add new row to the table layout
                    addRowToTableLayout(tableRowViews);
                    tableRowViews = new ArrayList<View>();
                }
            }
        }
    }

    /**
     * Turns the collected cell views into one TableRow. Every cell gets width 0 and the same
     * weight, equal to the column count, so all cells share the row width equally. Empty views
     * fill the missing columns, so a short last row keeps the same cell widths as the full rows
     * above it.
     */
    private void addRowToTableLayout(ArrayList<View> tableRowViews) {
        int i;

        // topMargin is applied as each cell's bottom margin, which spaces the rows apart. At
        // density 2.0 the values are 50 px vertically and 16 px horizontally.
        int topMargin = (int)(25 * LVATabUtilities.getScreenDensity());
        int horizontalMargin = (int)(8 * LVATabUtilities.getScreenDensity());
        TableRow.LayoutParams tableRowParamsNoHorizontalPadding =
                new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowParamsNoHorizontalPadding.setMargins(0, 0, 0, topMargin);
        TableRow.LayoutParams tableRowParamsWithHorizontalPadding =
                new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowParamsWithHorizontalPadding.setMargins(0, 0, horizontalMargin, topMargin);
        TableRow.LayoutParams tableRowParamsWithHorizontalPaddingFirstColumn =
                new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowParamsWithHorizontalPaddingFirstColumn.setMargins(
                horizontalMargin, 0, horizontalMargin, topMargin);
        TableRow tableRow = new TableRow(LVATabUtilities.context);
        // With one column, the cell spans the full width with no side margins; only the bottom
        // spacing remains.
        if (calculateNumberOfColumns() == 1) { // If there is only one column, no need for x padding
            for (i = 0; i < tableRowViews.size(); i++) {
                tableRow.addView(tableRowViews.get(i), tableRowParamsNoHorizontalPadding);
            }
            for (i = tableRowViews.size(); i < calculateNumberOfColumns(); i++) {
                // Add empty views if needed
                tableRow.addView(new View(LVATabUtilities.context), tableRowParamsNoHorizontalPadding);
            }
        } else {
            for (i = 0; i < tableRowViews.size(); i++) {
                // Only the first cell gets a left margin. With each cell carrying a right margin,
                // the row ends up with equal 8 dp gaps at both edges and between cells.
                if (i == 0) {
                    // Add margins to left and right sides of view
                    tableRow.addView(tableRowViews.get(i),
                            tableRowParamsWithHorizontalPaddingFirstColumn);
                } else {
                    // Add margin to right side of view
                    tableRow.addView(tableRowViews.get(i),
                            tableRowParamsWithHorizontalPadding);
                }
            }
            // The filler views take the right-margin params, so the gaps stay consistent across a
            // partial row.
            for (i = tableRowViews.size(); i < calculateNumberOfColumns(); i++) {
                // Add empty views if needed
                tableRow.addView(new View(LVATabUtilities.context),
                        tableRowParamsWithHorizontalPadding);
            }
        }
        tableLayout.addView(tableRow, new TableLayout.LayoutParams());

    }

    /**
     * Builds a cell from grid_item5 with a semi-transparent label strip. It chooses the button the
     * same way getBasicGridViewItem does, but it checks purchase state through
     * Utilities.isIAPPurchased on the product id and treats preview id "0" as having no preview.
     */
    private View getLargeGridViewItem(final int position, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        View gridViewItem = inflater.inflate(R.layout.grid_item5, parent, false);

        RelativeLayout mainRL =
                (RelativeLayout) gridViewItem.findViewById(R.id.mainRelativeLayout);

        RelativeLayout thumbnailRL =
                (RelativeLayout) mainRL.findViewById(R.id.thumbnailRL);

        RelativeLayout labelRL =
                (RelativeLayout) mainRL.findViewById(R.id.labelRL);

        // Text for label
        TextView textView = (TextView) gridViewItem.findViewById(R.id.labelTextView);
        TextView labelRunningTime = (TextView) gridViewItem.findViewById(R.id.labelRunningTime);
        textView.setText(tabItems.get(position).getItemNameOrTitle());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(LVATabUtilities.latoRegular);
        textView.setPadding(
                textView.getPaddingLeft(),
                textView.getPaddingTop(),
                textView.getPaddingRight() + roundButtonWidth,
                textView.getPaddingBottom());

        GradientDrawable labelBackground = new GradientDrawable();
        labelBackground.setColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")));
        labelBackground.setCornerRadius((int)(2 * LVATabUtilities.getScreenDensity()));

        // An ARGB value whose alpha is 0x55 (85 of 255, about a third), so the thumbnail shows
        // through the dark label strip.
        labelRL.setBackgroundColor(Color.parseColor("#55000000"));
        // Description below the title (currently: running time)
        labelRunningTime.setTextColor(Color.WHITE);
        // Half the label size, truncated to an int: 18 becomes 9 dp.
        labelRunningTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(0.5 * labelFontSize));
        labelRunningTime.setTypeface(LVATabUtilities.latoRegular);

        labelRunningTime.setText(tabItems.get(position).getRunningTimeOrNumberOfItemsInSubTabs());


        final String thumbnailName = tabItems.get(position).getThumbnailSource();

        final ImageView thumbnailImage = (ImageView) gridViewItem.findViewById(R.id.thumbnailImage);
        final ImageView playSymbolImage =
                (ImageView) gridViewItem.findViewById(R.id.playSymbolImage);
        final ProgressBar loadingIcon = (ProgressBar) gridViewItem.findViewById(R.id.loadingIcon);

        final TextView runningTimeTextView =
                (TextView) gridViewItem.findViewById(R.id.runningTime);

        // Asynchronously load thumbnail images
        String imageURI;

        // For these two data sources the thumbnail source is used as a complete URI. For any other
        // source, a URL is built from the app id and the thumbnail file name.
        if(tab.dataSource.equals("VHX") || tab.dataSource.equals("Pivotshare")) {
            imageURI = thumbnailName;
        } else {
            imageURI = "http://thumbnails.example/"
                    + tab.getAppId() + "/images/" + thumbnailName;
        }

        // Both listener methods return false, so Glide still handles the result itself. Only a
        // successful load hides the cell's spinner; on failure the spinner keeps showing.
        Glide.with(this).load(imageURI).fitCenter().listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                       boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable>
                    target, boolean isFromMemoryCache, boolean isFirstResource) {
                loadingIcon.setVisibility(View.GONE);
                return false;
            }
        }).into(thumbnailImage);

        // If video is not purchased, add purchase button. Else, add play button.
        if (tabItems.get(position).getType().equals("video")) {
            // An unpurchased video that has chapters opens details instead of a purchase prompt.
            // The chapter check comes first in both the purchased and unpurchased cases.
            if (!Utilities.isIAPPurchased(tabItems.get(position).getProductId())) {
                if (tabItems.get(position).getVideo().getChapters().size() > 0) {
                    addShowDetailButton(mainRL, labelRL,tabItems.get(position).getVideo());
                } else {
                    addPurchaseButton(mainRL, labelRL, tabItems.get(position).getVideo());
                }
            } else {
                if (tabItems.get(position).getVideo().getChapters().size() > 0) {
                    addShowDetailButton(mainRL, labelRL,tabItems.get(position).getVideo());
                } else {
                    // If the product is purchased and a preview video exists, display it
                    if (!tabItems.get(position).getVideo().getPreviewVideoId().equals("0")) {
                        addPlayVideoButton(mainRL, labelRL, position, tabItems.get(position).getVideo().getPreviewVideo());
                    } else {
                        addPlayVideoButton(mainRL, labelRL, position, tabItems.get(position).getVideo());
                    }
                }
            }
        }

        // "tab" and "collection" items both navigate into their child tab. A "video" item never
        // reaches this branch, so each cell gets at most one button.
        if (tabItems.get(position).getType().equals("tab") ||
                tabItems.get(position).getType().equals("collection")) {
            addGoToAnotherViewButton(mainRL, labelRL, tabItems.get(position).getChildId());
        }
        return gridViewItem;
    }

    /**
     * Builds a standard cell from grid_item_basic: title and running time (or sub-item count), an
     * asynchronously loaded thumbnail, and one round button whose action depends on the item type.
     * Its label strip is transparent, and it asks the Video itself for purchase and preview state.
     */
    private View getBasicGridViewItem(final int position, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        View gridViewItem = inflater.inflate(R.layout.grid_item_basic, parent, false);

        RelativeLayout mainRL =
                (RelativeLayout) gridViewItem.findViewById(R.id.mainRelativeLayout);

        RelativeLayout thumbnailRL =
                (RelativeLayout) mainRL.findViewById(R.id.thumbnailRL);

        RelativeLayout labelRL =
                (RelativeLayout) mainRL.findViewById(R.id.labelRL);

        // Text for label
        TextView textView = (TextView) gridViewItem.findViewById(R.id.labelTextView);
        TextView labelRunningTime = (TextView) gridViewItem.findViewById(R.id.labelRunningTime);
        textView.setText(tabItems.get(position).getItemNameOrTitle());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(LVATabUtilities.latoRegular);
        textView.setPadding(
                textView.getPaddingLeft(),
                textView.getPaddingTop(),
                textView.getPaddingRight() + roundButtonWidth,
                textView.getPaddingBottom());

        GradientDrawable labelBackground = new GradientDrawable();
        labelBackground.setColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")));
        labelBackground.setCornerRadius((int)(2 * LVATabUtilities.getScreenDensity()));

        // A transparent strip places the label text directly over the thumbnail, unlike the dark
        // strip in getLargeGridViewItem.
        labelRL.setBackgroundColor(Color.TRANSPARENT);
        // Description below the title (currently: running time)
        labelRunningTime.setTextColor(Color.WHITE);
        labelRunningTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(0.5 * labelFontSize));
        labelRunningTime.setTypeface(LVATabUtilities.latoRegular);

        // For sub-tab items this shows a count of contained items instead of a running time, so
        // the same label serves both kinds of cell.
        labelRunningTime.setText(tabItems.get(position).getRunningTimeOrNumberOfItemsInSubTabs());


        final String thumbnailName = tabItems.get(position).getThumbnailSource();

        final ImageView thumbnailImage = (ImageView) gridViewItem.findViewById(R.id.thumbnailImage);
        final ImageView playSymbolImage =
                (ImageView) gridViewItem.findViewById(R.id.playSymbolImage);
        final ProgressBar loadingIcon = (ProgressBar) gridViewItem.findViewById(R.id.loadingIcon);

        final TextView runningTimeTextView =
                (TextView) gridViewItem.findViewById(R.id.runningTime);

        // Asynchronously load thumbnail images
        String imageURI;

        // Same URI rule as in getLargeGridViewItem: a full URI for the two named sources, a built
        // URL for all others.
        if(tab.dataSource.equals("VHX") || tab.dataSource.equals("Pivotshare")) {
            imageURI = thumbnailName;
        } else {
            imageURI = "http://thumbnails.example/"
                    + tab.getAppId() + "/images/" + thumbnailName;
        }

        // The spinner is hidden only in onResourceReady. Returning false leaves Glide to place the
        // image into thumbnailImage itself.
        Glide.with(this).load(imageURI).fitCenter().listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                       boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable>
                    target, boolean isFromMemoryCache, boolean isFirstResource) {
                loadingIcon.setVisibility(View.GONE);
                return false;
            }
        }).into(thumbnailImage);

        // If video is not purchased, add purchase button. Else, add play button.
        if (tabItems.get(position).getType().equals("video")) {
            // Looked up once and reused for the checks below. The unpurchased chapter branch still
            // fetches it again from tabItems, which returns the same video.
            Video videoBeingDisplayed = tabItems.get(position).getVideo();
            // Four outcomes: unpurchased with chapters opens details; unpurchased without chapters
            // offers purchase; purchased with chapters opens details; purchased without chapters
            // plays the preview if there is one, otherwise the video.
            if (!videoBeingDisplayed.isPurchased()) {
                if (videoBeingDisplayed.getChapters().size() > 0) {
                    addShowDetailButton(mainRL, labelRL, tabItems.get(position).getVideo());
                } else {
                    addPurchaseButton(mainRL, labelRL, videoBeingDisplayed);
                }
            } else {
                if (videoBeingDisplayed.getChapters().size() > 0) {
                    addShowDetailButton(mainRL, labelRL, videoBeingDisplayed);
                } else {
                    // If the product is purchased and a preview video exists, display it
                    if (videoBeingDisplayed.hasPreviewVideo()) {
                        addPlayVideoButton(mainRL, labelRL, position,
                                videoBeingDisplayed.getPreviewVideo());
                    } else {
                        addPlayVideoButton(mainRL, labelRL, position, videoBeingDisplayed);
                    }
                }
            }
        }

        if (tabItems.get(position).getType().equals("tab") ||
                tabItems.get(position).getType().equals("collection")) {
            addGoToAnotherViewButton(mainRL, labelRL, tabItems.get(position).getChildId());
        }
        return gridViewItem;
    }

    /**
     * Builds one strip card from a child collection Tab. position indexes the collections array,
     * not tabItems, so these cards carry no tag and DownloadTask never looks them up.
     */
    private View getHorizontalScrollViewItem(final int position, final Tab[] collections,
                                             ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        View horizontalViewItem = inflater.inflate(R.layout.horizontal_item, parent, false);

        RelativeLayout mainRL =
                (RelativeLayout) horizontalViewItem.findViewById(R.id.mainRelativeLayout);

        RelativeLayout thumbnailRL =
                (RelativeLayout) mainRL.findViewById(R.id.thumbnailRL);

        // Text for label
        TextView textView = (TextView) horizontalViewItem.findViewById(R.id.labelTextView);
        TextView runningTimeTextView = (TextView) horizontalViewItem.findViewById(R.id.labelRunningTime);
        // Fixed card width of 200 dp, for example 400 px at density 2.0. The strip's total width
        // therefore grows with the number of cards and scrolls sideways.
        mainRL.getLayoutParams().width =
                (int)(200 * LVATabUtilities.getScreenDensity());
        textView.setText(collections[position].getName());
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(LVATabUtilities.latoRegular);

        final ImageView thumbnailImage =
                (ImageView) horizontalViewItem.findViewById(R.id.thumbnailImage);
        final ImageView lockSymbolImage =
                (ImageView) horizontalViewItem.findViewById(R.id.lockSymbolImage);
        final ProgressBar loadingIcon = (ProgressBar) horizontalViewItem.findViewById(R.id.loadingIcon);

        // Special case for YouTube playlists -- don't lock them and use special thumbnail URLs
        String imageURI;
        // The source check reads the "DataSource" property for one source and getDataSource() for
        // the other. Only these two hide the lock icon; for all other sources it keeps the
        // layout's default visibility.
        if (tab.getProperties().get("DataSource").equals("YouTube") ||
                tab.getDataSource().equals("Pivotshare")) {
            lockSymbolImage.setVisibility(View.GONE);
            imageURI = collections[position].getThumbnailSource();
        } else {
            imageURI = "http://thumbnails.example/"
                    + tab.getAppId() + "/images/" + collections[position].getThumbnailSource();
        }

        Log.e("BRIDENO", "Image URI - " + imageURI);

        // As in the grid cells, only a successful load hides this card's spinner.
        Glide.with(this).load(imageURI).fitCenter().listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                       boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable>
                    target, boolean isFromMemoryCache, boolean isFirstResource) {
                loadingIcon.setVisibility(View.GONE);
                return false;
            }
        }).into(thumbnailImage);
        return horizontalViewItem;
    }

    /**
     * Reuses the grid layout but fills it with a light grey background and a centered white
     * spinner. It stays on screen until the polling thread re-attaches the fragment.
     */
    private View returnEmptyFrameWithLoadingIcon(LayoutInflater inflater, ViewGroup container) {
        // Create a frame layout full of the background color that fills the entire screen,
        //     and put a loading icon in the middle

        ViewGroup temporaryViewWithLoadingIcon =
                (ViewGroup)inflater.inflate(R.layout.fragment_grid_view, container, false);

        temporaryViewWithLoadingIcon.setBackgroundColor(Color.parseColor("#F2F2F2"));

        ProgressBar progressBar = new ProgressBar(LVATabUtilities.context);
        RelativeLayout.LayoutParams progressBarLP =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarLP);
        // getResources() needs the fragment to be attached. That holds here, because this method
        // is only called from onCreateView.
        progressBar.setIndeterminateDrawable(getResources()
                .getDrawable(R.drawable.white_indeterminate_loading_icon));

        // Bottom padding of the tab bar's height lifts the spinner so it stays centered above the
        // bar instead of the full screen.
        progressBar.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());

        RelativeLayout fullScreenRL =
                (RelativeLayout) temporaryViewWithLoadingIcon.findViewById(R.id.fullScreenRL);
        fullScreenRL.addView(progressBar);

        return temporaryViewWithLoadingIcon;

    }

    /**
     * Adds one full-width TableRow with centered header text. Its margins and padding are raw
     * pixel values, not scaled by density, while the text size is 16 dp.
     */
    private void addSectionHeaderToTableLayout(String sectionHeader) {
        TextView sectionHeaderTV = new TextView(LVATabUtilities.context);
        sectionHeaderTV.setText(sectionHeader);
        sectionHeaderTV.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams)sectionHeaderTV.getLayoutParams()).setMargins(25, 5, 25, 10);
        sectionHeaderTV.setPadding(10, 10, 10, 10);
        sectionHeaderTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        sectionHeaderTV.setGravity(Gravity.CENTER);
        // MATCH_PARENT with weight 1 lets the single header cell span the whole row, even though
        // the table also has multi-column rows.
        TableRow.LayoutParams tableRowParams =
                new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT,
                        1.0f);
        tableRowParams.setMargins(1, 1, 1, 1);
        TableRow tableRow = new TableRow(LVATabUtilities.context);
        tableRow.addView(sectionHeaderTV, tableRowParams);
        tableLayout.addView(tableRow);
    }

    /**
     * The number of 300 dp thumbnails that fit across the screen, by integer division. Example at
     * density 3.0 on a 1080 × 1920 screen: the minimum is 900 px, so portrait gives 1080 / 900 = 1
     * column and landscape gives 1920 / 900 = 2. It is recalculated on every call, so all rows
     * built in one pass use the current orientation.
     */
    private int calculateNumberOfColumns() {
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        int minimumThumbnailWidth = (int)(300 * LVATabUtilities.getScreenDensity());
        int numberOfColumns;

        // The min/max choice keeps the result right whichever way getScreenSize orders width and
        // height for the current rotation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int minScreenHeightWidth = Math.min(screenWidth, screenHeight);
            numberOfColumns = minScreenHeightWidth / minimumThumbnailWidth;
        } else {
            int maxScreenHeightWidth = Math.max(screenWidth, screenHeight);
            numberOfColumns = maxScreenHeightWidth / minimumThumbnailWidth;
        }
        return numberOfColumns;
    }

    /**
     * Makes both the round button and the whole cell open the details screen for the video.
     */
    private void addShowDetailButton(RelativeLayout mainRL,
                                     RelativeLayout labelRL, final Video video) {
        ImageButton roundButton = addRoundButton(
                labelRL, "goToAnotherView",
                Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")),
                Color.WHITE);

        // The local name tab refers to this fragment and shadows the field tab, the Tab data. That
        // is why the Tab is passed explicitly as VideoTab.this.tab below.
        final VideoTab tab = this;
        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BRIDENO", "Open Thumbnail Tab!");
                Utilities.showDetailsScreen(video, VideoTab.this.tab, tab, tabPosition);
            }
        };
        roundButton.setOnClickListener(goToAnotherViewClickHandler);
        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }

    /**
     * Chooses one of three cell states from the video's download status. When downloaded, a tap
     * plays and the button asks before deleting. While downloading, the button cancels, and the
     * cell itself has no tap handler. Otherwise a tap plays and the button starts a download.
     */
    private void addPlayVideoButton(RelativeLayout mainRL,
                                    RelativeLayout labelRL,
                                    final int position, final Video video) {
        ImageButton roundButton;

        // isDownloaded is evaluated separately for each branch test, so the status is read again
        // for the downloading check.
        if(video.isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADED) {
            roundButton = addRoundButton(
                    labelRL, "delete",
                    Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")),
                    Color.WHITE);

            mainRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.playVideo(video, "0");
                }
            });

            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In this dialog "Yes" is set as the negative button and "Cancel" as the
                    // positive one. Only "Yes" deletes.
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                            .setTitle("Are you sure you would like to delete this video?")
                            .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    video.deleteVideo(LVATabUtilities.context);
                                    // Re-creating the fragment rebuilds the cell, which now takes
                                    // the not-downloaded branch and shows the download icon.
                                    Utilities.detachAndAttachCurrentFragment();
                                }
                            }).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                            .show();
                }
            });
        }

        else if(video.isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADING) {
            roundButton = addRoundButton(labelRL, "delete", Color.parseColor("#" + LVATabUtilities.appProperties.get(
                    "HighlightHEX")), Color.WHITE);

            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is passed so the matching task can be found by the video id at
                    // that index in tabItems.
                    cancelVideoDownload(position);
                }
            });
        }
        else {
            roundButton = addRoundButton(
                    labelRL, "download",
                    Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")),
                    Color.WHITE);
            mainRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.playVideo(video, "0");
                }
            });

            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BRIDENO", "Round button clicked!");
                    // The cell keeps its download icon until DownloadTask.onPreExecute swaps it to
                    // the cancel look.
                    downloadVideo(position);
                }
            });
        }

    }

    /**
     * Makes both the round button and the whole cell open a new VideoTab for childId, nested
     * inside this fragment.
     */
    private void addGoToAnotherViewButton(RelativeLayout mainRL, RelativeLayout labelRL,
                                          final String childId) {
        ImageButton roundButton = addRoundButton(
                labelRL, "goToAnotherView",
                Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")),
                Color.WHITE);

        // Captured under another name because, inside the listener, this would refer to the
        // listener object.
        final VideoTab tab = this;

        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BRIDENO", "Go to a subTab!");
                // Passing this fragment's tabPosition marks the new fragment as a sub-tab: its
                // onCreateView skips deriving a position, and a later reload targets the same
                // top-level position.
                Fragment subTab = new VideoTab();
                ((VideoTab) subTab).setTabId(childId);
                ((VideoTab) subTab).setTabPosition(tabPosition);
                Utilities.addFragmentToFragment(subTab, "", tab);
            }
        };
        roundButton.setOnClickListener(goToAnotherViewClickHandler);
        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }

    /**
     * Makes both the round button and the whole cell go to purchase. A video with chapters or a
     * description opens the details screen; any other video starts a direct purchase.
     */
    private void addPurchaseButton(RelativeLayout mainRL,
                                   RelativeLayout labelRL, final Video video) {
        ImageButton roundButton = addRoundButton(
                labelRL, "purchase",
                Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")),
                Color.WHITE);

        final VideoTab tab = this;


        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BRIDENO", "Open purchase screen!");

                // Prevent opening purchase screen if it's already loaded
                if (LVATabUtilities.purchaseScreenAlreadyLoaded()) {
                    LVATabUtilities.mainActivity.onBackPressed();
                } else {
                    boolean showsDescriptionScreen = false;

                    if (video.getChapters().size() > 0 || video.hasDescription() ) {
                        showsDescriptionScreen = true;
                    }

                    if (!showsDescriptionScreen) {
                        // Throws if the "ColorScheme" property is absent, since equals is called
                        // on the returned value. "Dark" gives a #141414 background with white
                        // text; any other value gives white with black text.
                        String colorScheme = LVATabUtilities.appProperties.get("ColorScheme");
                        Utilities.purchaseVideo(
                                video.getVideoId(), video,
                                Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")),
                                Color.WHITE,
                                colorScheme.equals("Dark") ? Color.parseColor("#141414") : Color.WHITE,
                                colorScheme.equals("Dark") ? Color.WHITE : Color.BLACK,
                                LVATabUtilities.tabBeingDisplayed);
                    } else {
                        // Here too, VideoTab.this.tab is the Tab data and tab is this fragment.
                        Utilities.showDetailsScreen(video, VideoTab.this.tab,
                                tab, tabPosition);
                    }
                }
            }
        };
        roundButton.setOnClickListener(goToAnotherViewClickHandler);
        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }

    /**
     * Creates the round button sized roundButtonWidth and pins it to the right edge, centered
     * vertically in the label strip. The tag "RoundButton" is how DownloadTask finds the button
     * again with findViewWithTag. The 25 right margin is raw pixels.
     */
    private ImageButton addRoundButton(RelativeLayout labelRL, String iconName,
                                       int backgroundColor, int tintColor) {
        ImageButton roundButton = LVATabUtilities.createRoundButton(iconName, roundButtonWidth,
                backgroundColor, tintColor);
        ((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).rightMargin = 25;
        labelRL.addView(roundButton);
        roundButton.setTag("RoundButton");
        return roundButton;
    }

    /**
     * Downloads one video file to the app's external files directory. The parameter is the URL,
     * progress is a percentage, and the result is an error string, or null on success or
     * cancellation. It updates the cell whose tag equals position in this instance's tableLayout.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * Used for the power service and the target directory; downloadVideo passes the main
         * activity.
         */
        private Context context;
        /**
         * Captured in the constructor, so cancelVideoDownload can match this task by video id.
         */
        private String videoId;
        /**
         * Set only once doInBackground has started, so it is null for a task that has not begun
         * running.
         */
        public String urlBeingDownloaded;
        /**
         * Holds the highest percentage published so far. Displays use the incoming value instead.
         */
        private int progress;
        /**
         * Index into tabItems. It is used both for the video's data and to find the cell by its
         * tag.
         */
        private int position;

        public DownloadTask(Context context, int position) {
            this.context = context;
            this.position = position;
            // Throws in the constructor if the item at position has no video.
            this.videoId = tabItems.get(position).getVideo().getVideoId();
            this.progress = 0;
        }

        @Override
        protected String doInBackground(String... urls) {
            // Keep the CPU running while the file is being downloaded
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off. It is released in
            // the outer finally on every exit, including the early return for a non-200 response.
            PowerManager.WakeLock wakeLock =
                    powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                Log.d("BRIDENO", "VideoTab doInBackground(" + urls[0] + ")");

                URL url = new URL(urls[0]);
                // Recorded before connecting, so the field names the URL even when the connection
                // fails.
                urlBeingDownloaded = urls[0];
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();


                // The reported length, possibly -1, is stored on the video and in default
                // preferences under videoId + "FileSize". The purchased flag is stored under
                // productId + "Purchased". A failure while saving is only printed, and the
                // download continues.
                tabItems.get(position).getVideo().setFileSize(fileLength);

                try {
                    PreferenceManager.getDefaultSharedPreferences(LVATabUtilities.mainActivity).edit()
                            .putInt(tabItems.get(position).getVideo().getVideoId() + "FileSize",
                                    tabItems.get(position).getVideo().getFileSize()).apply();
                    PreferenceManager.getDefaultSharedPreferences(LVATabUtilities.mainActivity).edit()
                            .putBoolean("" + tabItems.get(position).getVideo().getProductId() + "Purchased",
                                    tabItems.get(position).getVideo().getProduct().getPurchased()).apply();
                } catch (Exception e) { e.printStackTrace(); }

                // download the file
                input = connection.getInputStream();
                // The file is named by the video id alone. A later download of the same video
                // overwrites it, and cancelVideoDownload deletes it through the Video object.
                output = new FileOutputStream(context.getExternalFilesDir(null) + "/"
                        + tabItems.get(position).getVideo().getVideoId());
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reads in 4096-byte chunks and checks isCancelled before each write. A cancelled
                // task returns null and, per AsyncTask, gets onCancelled instead of onPostExecute.
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {// only if total length is known
                        // total is a long, so total * 100 cannot overflow for large files.
                        // Example: 1,048,576 bytes of 4,194,304 gives (int)(104,857,600 /
                        // 4,194,304) = 25.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, including a full disk or a cancel-time interrupt, becomes the
                // exception's text. onPostExecute looks for "No space" in that text.
                return e.toString();
            } finally {
                // The output and input streams are closed first, then the connection. The outer
                // try/finally makes sure the wake lock is released even if closing or
                // disconnecting throws.
                try {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                } finally {
                    wakeLock.release();
                }
            }
            return null;
        }

        /**
         * Runs on the main thread before the download starts. It shows the cell's progress bar at
         * 0, hides the label text by making it transparent, and turns the round button into a
         * cancel button.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            View gridViewItem = getGridViewItemFromTableLayout(position);
            ProgressBar progressBar = (ProgressBar) gridViewItem.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            TextView labelTextView = (TextView) gridViewItem.findViewById(R.id.labelTextView);
            TextView labelRunningTime = (TextView) gridViewItem.findViewById(R.id.labelRunningTime);
            labelTextView.setTextColor(Color.TRANSPARENT);
            labelRunningTime.setTextColor(Color.TRANSPARENT);
            ImageButton roundButton = (ImageButton) gridViewItem.findViewWithTag("RoundButton");
            roundButton.setImageResource(R.drawable.delete_filled);
            // Padding of a third of the button width on each side shrinks the icon. For a 72 px
            // button that is 24 px per side, leaving 24 px for the icon.
            int tempPadding = roundButton.getLayoutParams().width / 3;
            roundButton.setPadding(tempPadding, tempPadding, tempPadding, tempPadding);
            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelVideoDownload(position);
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Only the stored maximum is guarded; the bar itself is set to whatever value arrives.
            if (progress[0] > this.progress) {
                this.progress = progress[0];
            }
            // Repeats the same setup as onPreExecute on every update, so the cell shows progress
            // again after the fragment has rebuilt it. Any failure while finding or updating the
            // cell is printed and ignored.
            try {
                if (!isCancelled()) {
                    View gridViewItem = getGridViewItemFromTableLayout(position);
                    ProgressBar progressBar = (ProgressBar) gridViewItem.findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress[0]);
                    TextView labelTextView = (TextView) gridViewItem.findViewById(R.id.labelTextView);
                    TextView labelRunningTime = (TextView) gridViewItem.findViewById(R.id.labelRunningTime);
                    labelTextView.setTextColor(Color.TRANSPARENT);
                    labelRunningTime.setTextColor(Color.TRANSPARENT);
                    ImageButton roundButton = (ImageButton) gridViewItem.findViewWithTag("RoundButton");
                    roundButton.setImageResource(R.drawable.delete_filled);
                    int tempPadding = roundButton.getLayoutParams().width / 3;
                    roundButton.setPadding(tempPadding, tempPadding, tempPadding, tempPadding);
                    roundButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelVideoDownload(position);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs only for tasks that were not cancelled. Only a "No space" error shows a dialog; any
         * other non-null result is just logged, and success shows a toast. Either way the current
         * fragment is re-created so the cell shows its new download state.
         */
        @Override
        protected void onPostExecute(String result) {
            try {


                if (result != null) {
                    Log.d("BRIDENO", "VideoTab Download error: " + result);
                    if (result.contains("No space")) {
                        new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                .setTitle("Download error")
                                .setMessage("No space left on device.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                } else {
                    Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show();
                }

                Utilities.detachAndAttachCurrentFragment();
            } catch (Exception e) {e.printStackTrace();}
        }

    }

    /**
     * Cancels every task in the shared list whose video id matches the video at position, with
     * interruption. It then deletes the partial file and re-creates the fragment, so the cell
     * shows its not-downloaded state again.
     */
    private void cancelVideoDownload(int position) {
        Log.d("BRIDENO", "CANCEL VIDEO DOWNLOADED");
        // cancel any running download of this video
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).videoId.
                    equals(tabItems.get(position).getVideo().getVideoId())) {
                downloadTasks.get(i).cancel(true);
            }
        }

        // delete the partial download
        tabItems.get(position).getVideo().deleteVideo(LVATabUtilities.context);

        // re-attach and detach fragment
        Utilities.detachAndAttachCurrentFragment();
    }

    /**
     * Starts a download of the video at position when a connection is reported. If another task is
     * running, an alert is shown first, but the code does not return: it still creates, records
     * and starts the new task. On this AsyncTask, execute() runs tasks one at a time on a serial
     * executor, so the new task starts after the running one finishes.
     */
    private void downloadVideo(int position) {
        if (LVATabUtilities.isConnected()) {
            Boolean downloadInProgress = false;
            // Check if there is already another download in progress, and alert the user if so
            for (int i = 0; i < downloadTasks.size(); i++) {
                // Any task in the shared list counts, including tasks started by other VideoTab
                // instances, because the list is static.
                if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                    downloadInProgress = true;
                }
            }
            if (downloadInProgress) {
                new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                        .setTitle("Another download is currently in progress!")
                        .setMessage("This download will start once your other downloads are complete.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
            DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity, position);
            // The task is recorded before it starts, so cancelVideoDownload can find it even while
            // it is still waiting.
            downloadTasks.add(downloadTask);
            // VHX videos hand the task to LVATabUtilities.downloadVHXVideo along with the video
            // id. All other videos execute it directly with the URL built below.
            if (tabItems.get(position).getVideo().getDataSource().equals("VHX")) {
                LVATabUtilities.downloadVHXVideo(
                        tabItems.get(position).getVideo().getVideoId(), downloadTask);
            } else {
                downloadTask.execute(
                        (tabItems.get(position).getVideo().getDownloadFileUrl() + "&download=1")
                                .replaceFirst("^http://", "https://"));
            }
        } else {
            // Without a connection no task is created, and the list is left unchanged.
            new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                    .setTitle("Please check your internet connection.")
                    .setMessage("An internet connection is required to download videos.")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }

    }

    /**
     * Finds the cell whose tag equals the tabItems index. The int is autoboxed to Integer, which
     * matches the Integer tag set in setUpTableLayout. Every child of each row is checked, and
     * untagged views throw an exception, which is ignored.
     */
    private View getGridViewItemFromTableLayout(int index) {
        // The table's children include section-header rows and the horizontal scroll strips, not
        // only cell rows. Each one is read through the ViewGroup cast.
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) tableLayout.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View childAt =  row.getChildAt(j);
                try {
                    // Header text views, filler views and the strip's inner layout have no tag.
                    // Calling getTag() on them gives null, and equals then throws inside the
                    // ignored try.
                    if (childAt.getTag().equals(index)) {
                        return childAt;
                    }
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
        // When nothing matches, a new unattached View is returned instead of null. For example,
        // this happens for an index that belongs to a horizontal-strip item, which is never
        // tagged.
        return new View(LVATabUtilities.context);
    }

    //<editor-fold desc="Getters and Setters">
    public String getTabId() {
        return tabId;
    }

    /**
     * Must be called before the fragment's view is created, because onCreateView looks the tab up
     * by this value.
     */
    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public int getTabPosition() {
        return tabPosition;
    }

    /**
     * Set by addGoToAnotherViewButton on sub-tabs before they are shown. Any value other than -1
     * stops onCreateView from deriving the position from the tab.
     */
    public void setTabPosition(int tabPosition) {
        this.tabPosition = tabPosition;
    }
    //</editor-fold>
}
