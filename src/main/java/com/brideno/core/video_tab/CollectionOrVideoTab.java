/*
 * A fragment that shows one tab's items in a RecyclerView, either as a grid or as a vertical list.
 * onCreateView picks one of three paths: build the view at once, wait in a background thread for
 * the shared Tab to finish loading, or build a downloads view straight from the item list. When
 * data is ready, setUpGridView assembles tabItems, and loadDataTabHorizontalScroll may first
 * request Pivotshare category media. setUpRecyclerView then creates the adapter and the layout
 * manager, and the adapter calls back into addSymbolButton to wire row clicks to detail screens or
 * nested fragments. DownloadTask streams a video file to app storage while updating that row's
 * progress bar; tasks are kept in a static list shared by every instance.
 */
package com.brideno.core.video_tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brideno.core.IntegrationPivotshare;
import com.brideno.core.IntegrationVHX;
import com.brideno.core.IntegrationYouTube;
import com.brideno.core.LVAButtonGroup;
import com.brideno.core.LVAConstants;
import com.brideno.core.LVAFragment;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.R;
import com.brideno.core.Tab;
import com.brideno.core.TabItem;
import com.brideno.core.Utilities;
import com.brideno.core.Video;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's listener. CollectionOrVideoAdapter receives this fragment in
 * setUpRecyclerView, so row buttons and click handlers are attached through the addSymbolButton
 * overloads.
 */
public class CollectionOrVideoTab  extends LVAFragment implements CollectionOrVideoListener {
    /**
     * Static, so cancelVideoDownload and the in-progress check in downloadVideo see tasks started
     * from any instance of this fragment. downloadVideo adds to it, and no code in this class
     * removes entries.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<>();
    /**
     * Counts Pivotshare category requests that have not answered yet. Each success or failure
     * subtracts one, and reaching zero triggers the rebuild. For example, three empty subtabs set
     * it to 3, and the third answer brings it to 0.
     */
    public int countLoadData;
    /**
     * Set once every category request of this view has answered, so a category that failed or has
     * no media is not requested again when the grid is rebuilt.
     */
    private boolean isCategoryMediaAnswered = false;
    /**
     * While false, download progress updates also make the row's title and running-time labels
     * transparent.
     */
    private boolean isItem3 = false;
    /**
     * When true, onViewCreated leaves the back icon, title, orientation and sliding tab untouched.
     */
    private boolean isParent = false;
    /**
     * Key into LVATabUtilities.vidAppTabs. It must be set before onCreateView, which looks the tab
     * up and uses it without a null check.
     */
    public String tabId;
    public String templateId;
    private Tab tab;
    /**
     * -1 means no position was passed in. onCreateView then derives it from the tab's 1-based
     * position string. The value is handed on to child fragments, detail screens and
     * detachAndAttachFragment.
     */
    private int tabPosition = -1;
    private RecyclerView recyclerView;
    /**
     * The list the adapter shows. setUpGridView replaces it on every build, and download, cancel
     * and position-based lookups index into it, so an index is only meaningful against the list
     * given to the adapter.
     */
    private ArrayList<TabItem> tabItems;
    private int labelFontSize;
    /**
     * Pixel size of each row's round button. At density 2.0 it is 30 × 2 = 60 px for Small
     * Thumbnails and 18 × 2 × 2 = 72 px for every other template.
     */
    private int roundButtonWidth;
    private LinearLayout mainLinearLayout;
    /**
     * Keeps the empty-downloads dialog from appearing again on later view creations. Only the
     * dialog's OK handler clears it.
     */
    private boolean isAlertShown = false;
    private boolean isDownloadsTab = false;
    /**
     * When true, it suppresses the empty-downloads dialog for exactly one onViewCreated call,
     * which then clears it.
     */
    private boolean isOnStartUp = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRIDENO", "CollectionOrVideoTab onCreateView TabId - " + tabId);
        // tabId must name an entry in vidAppTabs, because the tab returned here is used below
        // without a null check.
        tab = LVATabUtilities.vidAppTabs.get(tabId);
        // Reset so that a recreated view asks again for any Pivotshare category media that is
        // still empty.
        isCategoryMediaAnswered = false;
        if (tabPosition ==-1) { // No position was passed
            // The tab's position string is 1-based, so "3" gives index 2. A non-numeric string
            // makes parseInt throw NumberFormatException.
            tabPosition = Integer.parseInt(tab.getPosition())-1;
        }
        // The label size is used in this file only to size the round button.
        labelFontSize = 18;
        if (tab.getTemplateName().equals("Videos (Small Thumbnails)")) {
            roundButtonWidth = (int) (30.0F * LVATabUtilities.getScreenDensity());
        } else {
            roundButtonWidth = (int) (labelFontSize * 2 * LVATabUtilities.getScreenDensity());
        }
        // attachToRoot is false because the returned view is attached by the fragment framework.
        final ViewGroup gridViewTab = (ViewGroup) inflater.inflate(R.layout.layout_collection_video, container, false);
        mainLinearLayout = (LinearLayout) gridViewTab.findViewById(R.id.mainLinearLayout);
        // The order of these branches matters. The horizontal path for this one app id wins first.
        // A downloads tab is built straight from its item list with no remote loading. Everything
        // else goes through loadingDataTab. VHX tabs must carry a String VHXTabType property,
        // because it is compared without a null check.
        if (LVATabUtilities.getAppId().equals("ExampleFitness") && tab.getTemplateName().equals("Videos (Horizontal Scroll)")) {
            loadDataHorizontal();
        } else if ( tab.getDataSource().equals("VHX") && tab.getProperties().get("VHXTabType").equals("Downloads")) {
            // This flag also makes setUserVisibleHint rebuild the fragment each time the tab
            // becomes visible.
            isDownloadsTab = true;
            setUpGridView();
        } else {
            loadingDataTab(gridViewTab);
        }
        return gridViewTab;
    }

    /**
     * Returns true when the grid can be shown now. For the Horizontal Scroll template with a
     * Pivotshare source, it requests media for every child tab whose item list is still empty and
     * returns false. setUpGridView then runs again once every request has answered, and that pass
     * sends no more requests.
     */
    public boolean loadDataTabHorizontalScroll() {
        // Defaults to true, so every template other than a Pivotshare horizontal scroll builds at
        // once. Once the requests have answered, this template builds at once too.
        boolean result = true;
        // Tests the app-wide data source, not the tab's own data source.
        if (!isCategoryMediaAnswered && tab.getTemplateName().equals("Videos (Horizontal Scroll)") && LVATabUtilities.getDataSource().equals("Pivotshare")) {
            List<String> tabIds = new ArrayList<String>();
            tabItems = tab.getItemList();
            for (TabItem tabItem : tabItems) {
                // This local tab shadows the field and refers to the subtab named by the item's
                // childId. A childId that does not resolve is skipped.
                Tab tab = LVATabUtilities.vidAppTabs.get(tabItem.childId);
                if (tab != null) {  // Found the subtab
                    ArrayList<TabItem> tabItems = tab.getItemList();
                    // A null or empty item list counts as not yet loaded and gets a request.
                    if (tabItems == null || tabItems.size() == 0) {
                        tabIds.add(tab.getTabId());
                    }
                }
            }
            // The counter is set to the full total before any request is sent, so answers that
            // arrive early still count down from the right number.
            countLoadData = tabIds.size();
            for (String id: tabIds) {
                IntegrationPivotshare.getCategoryMedia(id, new IntegrationPivotshare.ListenerResponse() {
                    @Override
                    public void success(String result) {
                        // Success and failure are handled the same way, and the response text is
                        // ignored. The grid is rebuilt after the last answer whatever the outcomes
                        // were.
                        countLoadData--;
                        if (countLoadData == 0) {
                            isCategoryMediaAnswered = true;
                            // setUpGridView calls this method again, and it now returns true
                            // because the flag is set, so no second round of requests goes out.
                            setUpGridView();
                        }
                    }

                    @Override
                    public void fail(String error) {
                        countLoadData--;
                        if (countLoadData == 0) {
                            isCategoryMediaAnswered = true;
                            setUpGridView();
                        }
                    }
                });
            }
            // If no subtab was empty, nothing is sent: result stays true and the flag stays false,
            // so the next rebuild scans the subtabs again.
            if (tabIds.size() != 0) {
                result = false;
            }
        }
        return result;
    }

    public void loadingDataTab(ViewGroup gridViewTab) {
        // setUpGridView later replaces this value, but tabItems is non-null from here on.
        tabItems = tab.getItemList();
        if (tab.allVideosAreLoaded()) {
            setUpGridView();
        } else {
            // The spinner stays until setUpGridView clears mainLinearLayout and adds the
            // RecyclerView.
            emptyFrameWithLoadingIcon();

            // IF this is a VHX tab that still has to load its items
            if (tab.isVHXTabWithVideosStillToBeLoaded()) {
                Log.e("BRIDENO", "This is a VHX tab with items still to be loaded!");
                // The VHXTabType property must be present, because it is compared without a null
                // check. The request key is a fixed prefix joined to tabId, so tabId "42" asks for
                // "itemsForCollection42".
                if (tab.getProperties().get("VHXTabType").equals("SubscriptionCollection")) {
                    IntegrationVHX.getVHXData("itemsForCollection" + tabId);
                } else if (tab.getProperties().get("VHXTabType").equals("TitleCollection")) {
                    IntegrationVHX.getVHXData("itemsForProduct" + tabId);
                }
            }

            // IF this is a Pivotshare tab that still has to load it's subtabs
            if (tab.isPivotshareTabWithVideosStillToBeLoaded()) {
                Log.e("BRIDENO", "This is a Pivotshare tab with items still to be loaded!");
                Log.e("BRIDENO", "" + tab.getDataSource());
                Log.e("BRIDENO", "" + tab.getPivotshareType());
                // Each check tests the data source again. A Pivotshare type other than collection
                // or author sends no request, so the polling below can only succeed if the data
                // arrives by some other route.
                if (tab.getDataSource().equals("Pivotshare") && tab.getPivotshareType() != null && tab.getPivotshareType().equals("collection")) {
                    IntegrationPivotshare.getCollectionMedia(tabId);
                }
                if (tab.getDataSource().equals("Pivotshare") && tab.getPivotshareType() != null && tab.getPivotshareType().equals("author")) {
                    IntegrationPivotshare.getAuthorMedia(tabId);
                }
            }

            // Polls once per second, at most 30 times (about 30 seconds), so the UI thread is
            // never blocked while waiting.
            Thread waitForVideosToLoad = new Thread() {
                public void run() {
                    int retryCounter = 0;
                    int maxRetries = 30;
                    while (!tab.allVideosAreLoaded() && retryCounter < maxRetries) {
                        Log.d("BRIDENO", "All videos have not yet been loaded!");
                        try {
                            Log.d("BRIDENO", "Sleeping...");
                            // An interrupted sleep is logged and still counts as one try, so the
                            // loop stays bounded.
                            sleep(1000L);
                        } catch (Exception e) {
                            Log.d("BRIDENO", "waitForVideosToLoad ERROR", e);
                        }
                        retryCounter++;
                    }
                    // Checked once more after the loop, so loading that finished during the last
                    // sleep still builds the grid.
                    if (tab.allVideosAreLoaded()) {
                        Log.d("BRIDENO", "All videos have been loaded! Show data to UI.");
                        // setUpGridView changes views, so it is posted to the main thread.
                        LVATabUtilities.mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setUpGridView();
                            }
                        });
                    } else if (retryCounter >= maxRetries && !LVATabUtilities.videoLoadingErrorAlreadyDisplayed) {
                        Log.e("BRIDENO", "ERROR - VIdeos were not loaded after " + maxRetries + " retries.");
                        LVATabUtilities.mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                        .setTitle("Sorry, we couldn't load your video information.")
                                        .setMessage("Please check your internet connection and try again later.")
                                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Do nothing
                                            }
                                        })
                                        .show();
                            }
                        });
                        LVATabUtilities.videoLoadingErrorAlreadyDisplayed = true;
                    }
                }
            };
            waitForVideosToLoad.start();
        }
    }

    /**
     * Three cases. Everything is loaded: build now. Videos are loaded but YouTube details are not:
     * poll, then build. Videos are not loaded: poll, then reload the fragment. Neither polling
     * loop has a retry limit; each runs until its condition holds or the view is destroyed.
     */
    public void loadDataHorizontal() {
        if (tab.allVideosAreLoaded()) {
            if (tab.allYouTubeInformationIsLoaded()) {
                setUpGridView();
            } else {
                // Checks YouTube details once per second, and for the VidApp data source asks
                // IntegrationYouTube to load durations and titles again on every pass.
                Thread waitForVideosToLoad = new Thread() {
                    public void run() {
                        while (!tab.allYouTubeInformationIsLoaded()) {
                            try {
                                Log.e("BRIDENO", "Still looping...");
                                sleep(1000L);
                                if (tab.getDataSource().equals("VidApp")) {
                                    IntegrationYouTube.loadDurationsAndTitles();
                                }
                            } catch (InterruptedException e) {
                                // An interrupt ends the thread without calling setUpGridView.
                                // Interrupting the thread stored in loadingThread therefore stops
                                // it cleanly.
                                return;
                            } catch (Exception e) {
                                Log.d("BRIDENO", "waitForVideosToLoad ERROR", e);
                            }
                        }
                        LVATabUtilities.mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setUpGridView();
                            }
                        });
                    }
                };
                waitForVideosToLoad.start();
                loadingThread = waitForVideosToLoad;
                // The spinner is added after the thread starts. If the details are already
                // complete, the posted setUpGridView clears it anyway.
                emptyFrameWithLoadingIcon();
            }
        } else {
            Thread waitForVideosToLoad = new Thread() {
                public void run() {
                    // This loop only waits; it asks for no data and has no retry limit.
                    while (!tab.allVideosAreLoaded()) {
                        try {
                            sleep(1000L);
                        } catch (InterruptedException e) {
                            return;
                        } catch (Exception e) {
                            Log.d("BRIDENO", "waitForVideosToLoad ERROR", e);
                        }
                    }
                    // Reload the tab after the videos are loaded
                    LVATabUtilities.detachAndAttachFragment(tabPosition);
                }
            };
            waitForVideosToLoad.start();
            loadingThread = waitForVideosToLoad;
            emptyFrameWithLoadingIcon();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only a non-parent view, such as a pushed subtab, shows the back icon and title and
        // unlocks rotation.
        if (!isParent) {
            LVATabUtilities.showBackIconAndTitle(tab.getName());
            if (LVATabUtilities.getDataSource().equals("Pivotshare")) {
                LVATabUtilities.exitFullscreen(LVATabUtilities.mainActivity);
            }
            // Any sensor orientation is allowed. onConfigurationChanged then rebuilds the layout
            // with a new column count.
            LVATabUtilities.mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            if (LVATabUtilities.getDataSource().equals("Pivotshare")) {
                LVATabUtilities.mainActivity.hideOrShowSlidingTab(false);
            }
        }
        // The dialog needs three things: it has not been shown, this is a downloads tab, and this
        // is not the start-up creation. The inner test repeats the one that set isDownloadsTab.
        if (!isAlertShown && isDownloadsTab && !isOnStartUp) {
            if ( tab.getDataSource().equals("VHX") && tab.getProperties().get("VHXTabType").equals("Downloads")) {
                // tabItems is the tab's own item list, set by setUpGridView through the downloads
                // path in onCreateView.
                if (tabItems.isEmpty()) {
                    new android.app.AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("No Downloaded Videos")
                            .setMessage("Download any unlocked video to watch offline later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    isAlertShown = false;
                                }
                            })
                            .show();
                }
                // Set whether or not the dialog appeared, so a non-empty downloads list also
                // disables the alert until an OK press clears the flag.
                isAlertShown = true;
            }
        }
        // Start-up suppression lasts for one view creation only.
        isOnStartUp = false;
    }

    private void setUpGridView() {
        // A fresh list on each call, so repeated builds do not add duplicate entries.
        tabItems = new ArrayList<>();
        if (tab.getTemplateName().equals("Videos (Horizontal Scroll)")) {
            // The Movies and Series entries come first, in that order, and only when those global
            // tabs exist and have items. The child tabs follow.
            if ( LVATabUtilities.vidAppTabs.get("VHXMovies") != null && LVATabUtilities.vidAppTabs.get("VHXMovies").getTabItems().size() > 0 ) {
                Log.e("BRIDENO", "Adding movies tab!");
                // Add "Movies" tab
                TabItem vhxMoviesTabItem = new TabItem();
                vhxMoviesTabItem.setType("collection");
                vhxMoviesTabItem.setChildId("VHXMovies");
                tabItems.add(vhxMoviesTabItem);
            } else {
                Log.e("BRIDENO", "NOT adding movies tab!");
            }
            if ( LVATabUtilities.vidAppTabs.get("VHXSeries") != null && LVATabUtilities.vidAppTabs.get("VHXSeries").getTabItems().size() > 0 ) {
                Log.e("BRIDENO", "Adding series tab!");
                // Add "Series" tab
                TabItem vhxSeriesTabItem = new TabItem();
                vhxSeriesTabItem.setType("collection");
                vhxSeriesTabItem.setChildId("VHXSeries");
                tabItems.add(vhxSeriesTabItem);
            } else {
                Log.e("BRIDENO", "NOT adding series tab!");
            }
            // Add childtabs that have videos
            List<TabItem> list = new ArrayList<>(tab.getItemList());
            for (TabItem tabItem : list) {
                // Every childId must resolve to a tab, because the result is used without a null
                // check.
                Tab tab = LVATabUtilities.vidAppTabs.get(tabItem.childId);
                // Children without items are left out. With three children where one is empty,
                // only two are added.
                if (tab.getTabItems().values().size() > 0) {

                    tabItems.add(tabItem);
                }
            }
        } else { // templateName != horizontal scroll
            tabItems = tab.getItemList();
        }
        // Removes the spinner or the previous RecyclerView before anything new is added.
        mainLinearLayout.removeAllViews();
        // Returns false while Pivotshare category requests are pending. A spinner is shown then,
        // and the last request callback runs this method again.
        if (loadDataTabHorizontalScroll()) {
            setUpRecyclerView();
            mainLinearLayout.addView(recyclerView);
        } else {
            emptyFrameWithLoadingIcon();
        }


    }

    private void setUpRecyclerView() {
        // A new RecyclerView and adapter are created on every build, including rotations.
        recyclerView = new RecyclerView(LVATabUtilities.context);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ((LinearLayout.LayoutParams) recyclerView.getLayoutParams()).setMargins(0, 0, 0, 0);

        // ColorScheme defaults to Light. The background is black for Dark, otherwise white for
        // Pivotshare and light grey for any other source.
        String colorScheme = (LVATabUtilities.appProperties.get("ColorScheme") != null) ? LVATabUtilities.appProperties.get("ColorScheme") : "Light";
        mainLinearLayout.setBackgroundColor(colorScheme.equals("Dark") ? Color.BLACK : (LVATabUtilities.getDataSource().equals("Pivotshare") ? Color.WHITE : Color.parseColor("#F5F5F5")));
        // Add space above recyclerView
        int px = (int) (2 * LVATabUtilities.getScreenDensity());
        recyclerView.setPadding(0, 5 * px, 0, LVATabUtilities.getTabBarHeight() + 5 * px);
        LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CollectionOrVideoAdapter adapter = new CollectionOrVideoAdapter(inflater, tab, roundButtonWidth, this);
        final GridLayoutManager gridLayoutManager;
        int column = calculateNumberOfColumns();
        // For SHOWS on Pivotshare, 1 column becomes 2 and 3 columns become 4. A count of 0 stays 0
        // and falls through to the list layout.
        if (tab.getName().equals("SHOWS") && LVATabUtilities.getDataSource().equals("Pivotshare")) {
            // Double a single column, otherwise add one more column
            if (column < 2) {
                column *= 2;
            } else {
                column++;
            }
        }
        // A grid is used only with more than one column and a template other than Horizontal
        // Scroll. Otherwise the items go into a vertical linear list.
        if (column > 1 && !tab.getTemplateName().equals("Videos (Horizontal Scroll)" )) {
            // Add padding on horizontal edges for templates > 1 column
            adapter.setPadding(tab.getTemplateName().equals("Videos (Small Thumbnails)") ||
                    tab.getTemplateName().equals("Videos (Large Thumbnails)") ? LVATabUtilities.dpToPx(5) : 0);
            gridLayoutManager = new GridLayoutManager(LVATabUtilities.context, column);
            // The template name is matched against this exact text, including "&amp;".
            if (tab.getTemplateName().equals("Videos (Horizontal &amp; Vertical Scroll)") ) {
                // Position 0 spans the whole row like a header, and every other item takes one
                // span. With 3 columns, item 0 takes 3 spans.
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (position == 0) {
                            // Reads the span count from the manager, so it always matches the
                            // column count chosen above.
                            return gridLayoutManager.getSpanCount();
                        }
                        return 1;
                    }
                });

            }
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            // Add divider for horizontal Pivotshare templates
            recyclerView.setLayoutManager(new LinearLayoutManager(LVATabUtilities.context));
            if (LVATabUtilities.getDataSource().equals("Pivotshare") && tab.getTemplateName().equals("Videos (Horizontal Scroll)")) {
                recyclerView.addItemDecoration(new DividerItemDecoration(LVATabUtilities.context, DividerItemDecoration.VERTICAL));
            }
        }
        recyclerView.setAdapter(adapter);
        // The data is handed over after the adapter is attached, and it is the tabItems list built
        // by setUpGridView.
        adapter.setDataSource(tabItems);
    }

    private void emptyFrameWithLoadingIcon() {
        // Adds a spinner to whatever views are already present. Callers that rebuild the layout
        // clear it first.
        mainLinearLayout.setBackgroundColor(Color.parseColor("#F2F2F2"));
        ProgressBar progressBar = new ProgressBar(LVATabUtilities.context);
        LinearLayout.LayoutParams progressBarLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(progressBarLP);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
        // The bottom padding lifts the spinner above the tab bar.
        progressBar.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());
        mainLinearLayout.addView(progressBar);
    }

    /**
     * Columns are the screen side divided by 280 dp. In portrait the shorter side is used and in
     * landscape the longer one. On a 1080×1920 px screen at density 3 the minimum is 840 px, which
     * gives 1 column in portrait and 2 in landscape. On an exception the result stays 1.
     */
    private int calculateNumberOfColumns() {
        int numberOfColumns = 1;
        try {
            // Get Screen size
            int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
            int device_width = screenSize[0];
            int device_height = screenSize[1];

            // Get screen/density ratio
            int suggestedMinimumWidth = (int) (LVATabUtilities.getScreenDensity() * 280.0F);

            // The configuration's orientation decides which side to use, since getScreenSize may
            // report the two sides in either order.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                numberOfColumns = Math.min(device_width, device_height) / suggestedMinimumWidth;
            } else {
                numberOfColumns = Math.max(device_width, device_height) / suggestedMinimumWidth;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return numberOfColumns;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait trigger a rebuild. Errors are printed, for example when no
        // view exists yet and mainLinearLayout is null.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                mainLinearLayout.removeAllViews();
                // The rebuild recalculates the column count but reuses the current tabItems
                // without loading anything.
                setUpRecyclerView();
                mainLinearLayout.addView(recyclerView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time a downloads tab becomes visible, the current fragment is detached and
        // reattached, so onCreateView runs again and the downloads list is rebuilt.
        if (isVisibleToUser && isDownloadsTab) {
            Utilities.detachAndAttachCurrentFragment();
        }
    }

    /**
     * The URL is passed as a String, progress is reported as an integer percent, and the result is
     * an error text, or null on success. As an inner class it reads the fragment's tabItems and
     * recyclerView.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        /**
         * The highest percentage seen so far. The UI updates use the value just published instead.
         */
        private int progress;
        /**
         * Captured at construction, so cancelVideoDownload can match the task by video even after
         * tabItems changes.
         */
        private String videoId;
        private int position;

        public String urlBeingDownloaded;

        public DownloadTask(Context context, int position) {
            this.context = context;
            this.position = position;
            // position must be a valid index into tabItems when the task is created.
            videoId = tabItems.get(position).getVideo().getVideoId();
            this.progress = 0;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // Keep the CPU awake while downloading
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off. The finally block
            // releases it on every path after acquire, including the early returns.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wl.acquire();
            Log.d("BRIDENO", "CollectionOrVideoTab doInBackground(" + sUrl[0] + ")");
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // Only the first URL argument is used.
                URL url = new URL(sUrl[0]);
                urlBeingDownloaded = sUrl[0];
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // The content length can be -1. It is stored on the video and saved under the
                // video id plus "FileSize", and the purchase flag is saved under the product id
                // plus "Purchased". Failures here are printed, and the download continues.
                tabItems.get(position).getVideo().setFileSize(fileLength);
                try {
                    PreferenceManager.getDefaultSharedPreferences(LVATabUtilities.mainActivity).edit().putInt(tabItems.get(position).getVideo().getVideoId() + "FileSize", tabItems.get(position).getVideo().getFileSize()).apply();
                    PreferenceManager.getDefaultSharedPreferences(LVATabUtilities.mainActivity).edit().putBoolean("" + tabItems.get(position).getVideo().getProductId() + "Purchased", tabItems.get(position).getVideo().getProduct().getPurchased()).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // download the file
                input = connection.getInputStream();
                // The file is named after the video id and placed in the app-specific external
                // files directory. Opening it without append mode overwrites any earlier copy.
                output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + tabItems.get(position).getVideo().getVideoId());

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) { // only if total length is known
                        // total is a long, so total × 100 does not overflow. 1,048,576 of
                        // 4,194,304 bytes publishes 25.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // The exception's text becomes the result. onPostExecute alerts only when that
                // text contains "No space".
                return e.toString();
            } finally {
                try {
                    // Both streams are closed, and a failure while closing is ignored, so
                    // disconnect and the wake-lock release below still run.
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
                wl.release();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the row's progress bar at 0 and turns its round button into a delete icon that
            // cancels this download.
            View gridViewItem = recyclerView.getLayoutManager().findViewByPosition(position);
            ProgressBar progressBar = (ProgressBar) gridViewItem.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            if (!isItem3) {
                TextView labelTextView = (TextView) gridViewItem.findViewById(R.id.labelTextView);
                TextView labelRunningTime = (TextView) gridViewItem.findViewById(R.id.labelRunningTime);
                labelTextView.setTextColor(Color.TRANSPARENT);
                labelRunningTime.setTextColor(Color.TRANSPARENT);
            }
            ImageButton roundButton = (ImageButton) gridViewItem.findViewWithTag("RoundButton");
            roundButton.setImageResource(R.drawable.delete_filled);
            // Padding of one third of the width on each side leaves a third for the icon. A 72 px
            // button gets 24 px on each side.
            int specialPadding = roundButton.getLayoutParams().width / 3;
            roundButton.setPadding(specialPadding, specialPadding, specialPadding, specialPadding);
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
            if (progress[0] > this.progress) {
                this.progress = progress[0];
            }
            try {
                // The row is not touched after cancellation. Errors, for example when the row is
                // not laid out, are printed and ignored.
                if (!isCancelled()) {
                    View gridViewItem = recyclerView.getLayoutManager().findViewByPosition(position);
                    ProgressBar progressBar = (ProgressBar) gridViewItem.findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress[0]);
                    if (!isItem3) {
                        TextView labelTextView = (TextView) gridViewItem.findViewById(R.id.labelTextView);
                        TextView labelRunningTime = (TextView) gridViewItem.findViewById(R.id.labelRunningTime);
                        labelTextView.setTextColor(Color.TRANSPARENT);
                        labelRunningTime.setTextColor(Color.TRANSPARENT);
                    }
                    ImageButton roundButton = (ImageButton) gridViewItem.findViewWithTag("RoundButton");
                    roundButton.setImageResource(R.drawable.delete_filled);
                    int specialPadding = roundButton.getLayoutParams().width / 3;
                    roundButton.setPadding(specialPadding, specialPadding, specialPadding, specialPadding);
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

        @Override
        protected void onPostExecute(String result) {
            try {
                // A null result means success, because cancelled runs do not reach this method.
                // Every non-null result is logged, but only storage-full errors show a dialog.
                if (result != null) {
                    Log.d("BRIDENO", "CollectionOrVideoTab Download error: " + result);
                    if (result.contains("No space")) {
                        new android.app.AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setTitle("Download error")
                                .setMessage("No space left on device.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                })
                                .show();
                    }
                } else {
                    Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show();
                }
                // The fragment is rebuilt after success or failure, so the row's button matches
                // the new download state.
                Utilities.detachAndAttachCurrentFragment();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void addShowDetailButton(RelativeLayout mainRL, final RelativeLayout labelRL, final Video video) {
        // HighlightHEX must be a hex color without the leading '#', because parseColor throws on
        // anything else.
        ImageButton roundButton = addRoundButton(labelRL, "goToAnotherView", Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")), Color.WHITE);
        final CollectionOrVideoTab outerTab = this;
        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BRIDENO", "Open Thumbnail Tab!");
                Utilities.showDetailsScreen(video, tab, outerTab, tabPosition);
            }
        };
        roundButton.setOnClickListener(goToAnotherViewClickHandler);
        // The round button and the whole row open the same detail screen.
        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }

    private void addPlayVideoButton(RelativeLayout mainRL, final RelativeLayout labelRL, final int position, final Video video) {
        // Three states decide the button. Downloaded: the row plays and the button deletes after
        // confirmation. Downloading: the button cancels and the row's click is left unchanged.
        // Otherwise: the row plays and the button downloads.
        if (video.isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADED) { // Display delete button
            ImageButton roundButton = addRoundButton(labelRL, "delete", Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")), Color.WHITE);
            mainRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.playVideo(video, "0");
                }
            });
            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new android.app.AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("Are you sure you would like to delete this video?")
                            .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                // "Yes" sits on the negative button. Pressing it deletes the video
                                // and rebuilds the fragment so the button returns to download.
                                public void onClick(DialogInterface dialog, int which) {
                                    video.deleteVideo(LVATabUtilities.context);
                                    Utilities.detachAndAttachCurrentFragment();
                                }
                            })
                            .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            })
                            .show();
                }
            });
        } else if (video.isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADING) { // Display cancel download button
            ImageButton roundButton = addRoundButton(labelRL, "delete", Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")), Color.WHITE);
            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelVideoDownload(position);
                }
            });
        } else { // Display download button
            ImageButton roundButton = addRoundButton(labelRL, "download", Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")), Color.WHITE);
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
                    downloadVideo(position);
                }
            });
        }
    }

    private void addGoToAnotherViewButton(RelativeLayout mainRL, final RelativeLayout labelRL, final String childId) {
        // This overload draws a transparent button, tinted white for the Dark scheme and black
        // otherwise. The four-argument overload uses the highlight color and a button type chosen
        // by the caller.
        ImageButton roundButton = addRoundButton(labelRL, "goToAnotherView", 0,  "Dark".equals(LVATabUtilities.appProperties.get("ColorScheme")) ? Color.WHITE : Color.BLACK);
        final CollectionOrVideoTab outerTab = this;
        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BRIDENO", "Go to a subTab!");
                // The subtab is added inside this fragment. Its tag is the class name plus
                // childId, so each child tab gets its own tag.
                Fragment subTab = new CollectionOrVideoTab();
                ((CollectionOrVideoTab) subTab).setTabId(childId);
                ((CollectionOrVideoTab) subTab).setTabPosition(tabPosition);
                Utilities.addFragmentToFragment(subTab, subTab.getClass().getName() + childId, outerTab);
            }
        };
        roundButton.setOnClickListener(goToAnotherViewClickHandler);
        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }

    private void addGoToAnotherViewButton(RelativeLayout mainRL, final RelativeLayout labelRL, final String childId,
                                          final String buttonType) {
        ImageButton roundButton = addRoundButton(labelRL, buttonType,
                Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")), Color.WHITE);
        final CollectionOrVideoTab outerTab = this;
        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BRIDENO", "Go to a subTab!");
                Fragment subTab = new CollectionOrVideoTab();
                ((CollectionOrVideoTab) subTab).setTabId(childId);
                ((CollectionOrVideoTab) subTab).setTabPosition(tabPosition);
                Utilities.addFragmentToFragment(subTab, subTab.getClass().getName() + childId, outerTab);
            }
        };
        roundButton.setOnClickListener(goToAnotherViewClickHandler);
        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }

    private void addPurchaseButton(RelativeLayout mainRL, RelativeLayout labelRL, final Video video) {
        ImageButton roundButton = addRoundButton(labelRL, "purchase", Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")), Color.WHITE);
        final CollectionOrVideoTab outerTab = this;
        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BRIDENO", "Open purchase screen!");
                // Check if Purchase Screen is already loaded
                if (LVATabUtilities.purchaseScreenAlreadyLoaded()) {
                    LVATabUtilities.mainActivity.onBackPressed();
                } else if (video.getChapters().size() > 0 || video.hasDescription()) { // If there is a description or chapters, open them
                    Utilities.showDetailsScreen(video, tab, outerTab, tabPosition);
                } else { // Open purchase screen right away
                    String colorScheme = LVATabUtilities.appProperties.get("ColorScheme");
                    Utilities.purchaseVideo(video.getVideoId(), video, Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")), Color.WHITE, colorScheme.equals("Dark") ? Color.parseColor("#141414") : Color.WHITE, colorScheme.equals("Dark") ? Color.WHITE : Color.BLACK, LVATabUtilities.tabBeingDisplayed);
                }
            }
        };
        roundButton.setOnClickListener(goToAnotherViewClickHandler);
        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }

    private ImageButton addRoundButton(RelativeLayout containerRL, String buttonType,
                                       int backgroundColor, int tintColor) {
        // createRoundButton must return RelativeLayout.LayoutParams, because they are cast here.
        // The button is aligned to the right with a 25 px margin, and its bottom alignment rule is
        // removed.
        ImageButton roundButton = LVATabUtilities.createRoundButton(buttonType, roundButtonWidth, backgroundColor, tintColor);
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).rightMargin=25;
        containerRL.addView(roundButton);
        // Add RoundButton tag so it's easily identified
        roundButton.setTag("RoundButton");
        return roundButton;
    }

    @Override
    public void addSymbolButton(final TabItem tabItem, RelativeLayout mainRL, final RelativeLayout symbolImage, TextView labelRunningTime, final View symbolLock, int position) {
        // Rows for a tab or collection open a nested fragment. Basic Thumbnails uses the
        // highlighted button type "goToAnotherView2" and reads the childId from tabItems at this
        // position.
        if (tabItem.getType().equals("tab") || tabItem.getType().equals("collection")) { // Go to another screen after clicking element
            if (tab.getTemplateName().equals("Videos (Basic Thumbnails)")) {
                addGoToAnotherViewButton(mainRL, symbolImage, tabItems.get(position).getChildId(), "goToAnotherView2");
            } else {
                addGoToAnotherViewButton(mainRL, symbolImage, tabItem.getChildId());
            }
        } else { // Show video description screen after clicking element
            ImageButton roundButton = addRoundButton(symbolImage, "goToAnotherView", Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")), Color.WHITE);
            // The listeners are cleared and then set again below, so a reused row keeps no handler
            // from its previous item.
            roundButton.setOnClickListener(null);
            mainRL.setOnClickListener(null);
            final Video videoBeingDisplayed = tabItem.getVideo();
            // The lock is only ever shown here, for an unpurchased video, and never hidden.
            if (symbolLock != null && !videoBeingDisplayed.isPurchased()) {
                symbolLock.setVisibility(View.VISIBLE);
            }
            View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.showDetailsScreen(videoBeingDisplayed, tab, CollectionOrVideoTab.this, tabPosition);
                }
            };
            roundButton.setOnClickListener(goToAnotherViewClickHandler);
            mainRL.setOnClickListener(goToAnotherViewClickHandler);
        }
    }

    @Override
    public void addSymbolButton(final TabItem tabItem, RelativeLayout mainRL, final View symbolLock) {
        // This overload adds no round button; only the whole row takes clicks.
        if (tabItem.getType().equals("tab") || tabItem.getType().equals("collection")) { // Go to another screen after clicking element
            final CollectionOrVideoTab outerTab = this;
            View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BRIDENO", "Go to a subTab!");
                    Fragment subTab = new CollectionOrVideoTab();
                    ((CollectionOrVideoTab) subTab).setTabId(tabItem.childId);
                    ((CollectionOrVideoTab) subTab).setTabPosition(tabPosition);
                    Utilities.addFragmentToFragment(subTab, subTab.getClass().getName() + tabItem.childId, outerTab);
                }
            };
            mainRL.setOnClickListener(goToAnotherViewClickHandler);
            // For a tab or collection, a purchased item hides the lock. For a video, an
            // unpurchased one shows it.
            if (symbolLock != null && tabItem.isPurchased()) {
                symbolLock.setVisibility(View.GONE);
            }
        } else { // Show video description screen after clicking element
            final Video videoBeingDisplayed = tabItem.getVideo();
            if (symbolLock != null && !videoBeingDisplayed.isPurchased()) {
                symbolLock.setVisibility(View.VISIBLE);
            }
            View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Use the tab the item belongs to
                    Tab tab = LVATabUtilities.vidAppTabs.get(tabItem.getTabId());

                    Utilities.showDetailsScreen(videoBeingDisplayed, tab, CollectionOrVideoTab.this, tabPosition);
                }
            };

            mainRL.setOnClickListener(goToAnotherViewClickHandler);
        }
    }

    private void cancelVideoDownload(int position) {
        Log.d("BRIDENO", "CANCEL VIDEO DOWNLOADED");
        // Every task whose video id matches is cancelled, so duplicate downloads of the same video
        // all stop. The video's files are then deleted and the fragment is rebuilt.
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).videoId.equals(tabItems.get(position).getVideo().getVideoId())) {
                downloadTasks.get(i).cancel(true);
            }
        }
        tabItems.get(position).getVideo().deleteVideo(LVATabUtilities.context);
        Utilities.detachAndAttachCurrentFragment();
    }

    private void downloadVideo(int position) {
        if (LVATabUtilities.isConnected()) {
            // If any task is running, the dialog only informs the user. The new task is still
            // created and queued, and AsyncTask.execute runs tasks one after another, so it starts
            // once the others finish.
            Boolean downloadInProgress = false;
            for (int i = 0; i < downloadTasks.size(); i++) {
                if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                    downloadInProgress = true;
                }
            }
            if (downloadInProgress == true) {
                        new android.app.AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("Another download is currently in progress!")
                            .setMessage("This download will start once your other downloads are complete.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            })
                            .show();
            }
            DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity, position);
            downloadTasks.add(downloadTask);
            // For VHX videos the task and video id go to downloadVHXVideo, and the task is not
            // executed here.
            if (tabItems.get(position).getVideo().getDataSource().equals("VHX")) {
                LVATabUtilities.downloadVHXVideo(tabItems.get(position).getVideo().getVideoId(), downloadTask);
            } else {
                // "&download=1" is appended, which assumes the URL already has a query string, and
                // http is switched to https.
                downloadTask.execute((tabItems.get(position).getVideo().getDownloadFileUrl() + "&download=1").replace("http://", "https://"));
            }
        } else {
            new android.app.AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Please check your internet connection.")
                    .setMessage("An internet connection is required to download videos.")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    })
                    .show();
        }
    }

    public String getTabId() {
        return tabId;
    }

    /**
     * Must be called before the fragment's view is created, because onCreateView looks the tab up
     * by this id.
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
     * Setting a value other than -1 before view creation skips deriving the position from the tab.
     */
    public void setTabPosition(int tabPosition) {
        this.tabPosition = tabPosition;
    }

    public void setParent(boolean parent) {
        isParent = parent;
    }

    public Tab getTab() {
        return tab;
    }

    public boolean isParent() {
        return isParent;
    }

    public void setIsOnStartUp(boolean isOnStartUp) {
        this.isOnStartUp = isOnStartUp;
    }
}
