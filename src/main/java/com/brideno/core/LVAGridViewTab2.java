/*
 * Builds a tab of video thumbnails, split into stacked grids wherever consecutive videos change
 * section header. It takes its data either from the tab's own data or from the VHX categories,
 * collections, search results or downloads held in LVATabUtilities. While VHX data is not ready it
 * shows a loading spinner and polls until the data appears. Downloads run as DownloadTask
 * instances kept in a static list that is shared by every instance of the fragment;
 * onActivityCreated points matching tasks at the newly built grids.
 * LVATabUtilities.indexOfVideoToPlay picks the video for play, download and cancel, and that index
 * is global across all grids.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class LVAGridViewTab2 extends LVAFragment {

    /**
     * Together these three numbers identify the tab. A subTabNumber of -1 marks a top-level tab in
     * onResume. tabNumber also forms the shared-preferences key "LVAGridViewTab" + tabNumber.
     */
    public int tabNumber = -1;
    public int subTabNumber = -1;
    public int subSubTabNumber = -1;

    /**
     * Only the exact value "VHX View" takes the VHX data path; any other value loads data with
     * getTabData.
     */
    public String tabType = "Thumbnail View";

    /**
     * These flags are static, so every instance reads and changes the same pair through onResume
     * and onPause.
     */
    private static Boolean TAB_REFRESHED = false;
    private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    /**
     * An empty string means no collection or product is selected. When a search result is also
     * set, the search result is used instead.
     */
    public String vhxCollectionOrProductID = "";
    public String vhxSearchResult = "";
    /**
     * When this is true, a Subscription tab with no videos loaded and no collection or search
     * result shows the no-match alert.
     */
    public boolean searchAlert;
    /**
     * Holds one grid per section, in the same order they are added to the layout.
     * getGridViewForIndex and DownloadTask map a global video index to a grid by adding up the
     * grids' counts in this order.
     */
    ArrayList<LVANonScrollingGridView> gridViews = new ArrayList<>();

    /**
     * Static, so tasks outlive the fragment instance that started them and can be matched to a new
     * instance in onActivityCreated.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

    /**
     * A flat array that covers every section. Indexes into it are global, not positions within one
     * grid.
     */
    public LVAVideo[] videos;
    public Map<String, String> viewProperties;
    /**
     * Holds the placeholder layout so the loader thread can find its fullScreenRL after this
     * method returns.
     */
    private ViewGroup temporaryViewWithLoadingIcon;

    /**
     * Resolves the view properties, loads the videos, and returns either the finished grids or a
     * spinner placeholder while the data is still null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRIDENO", "LVAGridViewTab2 onCreateView");

        ViewGroup gridViewTab;

        //Get view properties.
        viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);

        Log.d("BRIDENO", "LVAGridViewTab2 viewProperties - " + viewProperties);

        // Null or empty properties fall back to the last stored set. A non-empty set is stored as
        // current, so later tabs with no properties of their own reuse it.
        if(viewProperties != null) {
            if (viewProperties.size() == 0) {
                Log.d("BRIDENO", "Use LVATabUtilities.viewProperties");
                viewProperties = LVATabUtilities.currentViewProperties;
            } else {
                Log.d("BRIDENO", "Set LVATabUtilities.viewProperties");
                LVATabUtilities.currentViewProperties = viewProperties;
            }
        } else {
            Log.d("BRIDENO", "Use LVATabUtilities.viewProperties");
            viewProperties = LVATabUtilities.currentViewProperties;
        }

        if(tabType.equals("VHX View")) {
            getVideosForVHXView();

            // A Downloads tab gets its array straight from getVHXDownloadedVideos, so only the
            // other VHX tab types start the poll.
            if(videos == null && !(viewProperties.get("VHXTabType").equals("Downloads"))) {
                Log.d("BRIDENO", "Videos weren't loaded - starting thread to poll for loading completion.");
                // Retries getVideosForVHXView once a second until videos is non-null. Other
                // exceptions are logged and the loop keeps going.
                Thread waitForVHXVideosToLoad = new Thread(){
                    public void run(){
                        while(videos == null) {
                            Log.d("BRIDENO", "Thread Videos is 0!");

                            try {
                                sleep(1000);

                                getVideosForVHXView();
                            } catch (InterruptedException e) {
                                // An interrupt ends the thread at once, without the fragment
                                // refresh below.
                                return;
                            } catch (Exception e) {
                                Log.d("BRIDENO", "waitForVHXVideosToLoad ERROR", e);
                            }
                        }

                        Log.d("BRIDENO", "Videos have been created! Killing thread and refreshing fragment.");

                        // Detaching and reattaching the fragment runs onCreateView again, and this
                        // time videos is ready, so the real grid replaces the spinner.
                        LVATabUtilities.detachAndAttachCurrentFragment();
                    }
                };
                waitForVHXVideosToLoad.start();
                // The thread is stored in the loadingThread field inherited from LVAFragment.
                loadingThread = waitForVHXVideosToLoad;
            }
        } else {
            videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);
        }

        // For a non-VHX tab the placeholder starts its own thread to load the data. A VHX tab
        // relies on the poll thread above.
        if(videos == null) {
            Log.e("BRIDENO", "This is a VHX view and the video data isn't ready to be displayed!");

            gridViewTab = (ViewGroup) returnEmptyFrameWithLoadingIcon(inflater, container);
        } else {
            Log.e("BRIDENO", "VHX View - Videos ready");
            Log.e("BRIDENO", "Videos length - " + videos.length);

            // Merges stored per-video state saved under the tab key. For tab 3 the key is
            // "LVAGridViewTab3", the same key onPause writes to.
            videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "LVAGridViewTab" + tabNumber);

            gridViewTab = setUpGridView(inflater, container);
        }

        return gridViewTab;
    }

    /**
     * Inflates the same layout the grids use, so the background matches, and centers an
     * indeterminate spinner in fullScreenRL.
     */
    public View returnEmptyFrameWithLoadingIcon(final LayoutInflater inflater, final ViewGroup container) {
        temporaryViewWithLoadingIcon = (ViewGroup) inflater.inflate(R.layout.fragment_grid_view, container, false);
        LVATabUtilities.setUpTabBackground(temporaryViewWithLoadingIcon, viewProperties);

        //Create and add loading icon.
        ProgressBar progressBar = new ProgressBar(LVATabUtilities.context);
        RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarLP);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
        // The bottom padding equals the tab bar height, so the spinner's center sits above the tab
        // bar.
        progressBar.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());
        RelativeLayout fullScreenRL = (RelativeLayout) temporaryViewWithLoadingIcon.findViewById(R.id.fullScreenRL);
        fullScreenRL.addView(progressBar);

        //Create and start thread to replace loading icon with complete view (from setUpGridView).
        if(!tabType.equals("VHX View")) {
            final LayoutInflater finalInflater = inflater;
            final ViewGroup finalContainer = container;
            Log.e("BRIDENO", "Creating thread");

            // Runs only for non-VHX tabs. It loads and merges the data off the UI thread, then
            // builds the grid on the UI thread. The spinner is not removed; the grid is added as a
            // further child of fullScreenRL.
            Thread replaceLoadingIconWithFullView = new Thread() {
                public void run() {
                    Log.e("BRIDENO", "Beginning of thread");

                    final RelativeLayout fullScreenRL = (RelativeLayout) temporaryViewWithLoadingIcon.findViewById(R.id.fullScreenRL);

                    // The data is reloaded on this thread, as onCreateView loads it, since videos
                    // is still null. Views may only be built and added on the UI thread.
                    videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber), "LVAGridViewTab" + tabNumber);
                    // View creation and addView must run on the UI thread, so only the grid
                    // building is posted there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fullScreenRL.addView(setUpGridView(finalInflater, finalContainer));
                        }
                    });
                }
            };
            Log.e("BRIDENO", "Starting thread");
            replaceLoadingIconWithFullView.start();
        }

        return temporaryViewWithLoadingIcon;
    }

    /**
     * Besides the flag handling below, this refreshes every grid so changes made while paused,
     * such as download state, are shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Only top-level tabs step the flags. Starting from false/false, a resume sets
        // REFRESHED=true and MIDDLE=true. The next resume clears MIDDLE, and the pause after that
        // clears REFRESHED again.
        if(subTabNumber == -1) {
            try {
                if (TAB_REFRESHED || TAB_IN_MIDDLE_OF_REFRESH) {
                    TAB_IN_MIDDLE_OF_REFRESH = false;
                } else {
                    TAB_REFRESHED = true;
                    TAB_IN_MIDDLE_OF_REFRESH = true;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // invalidateViews makes each grid rebind its visible cells through the adapter.
        try {
            for (LVANonScrollingGridView gridView : gridViews) {
                gridView.invalidateViews();
            }
        } catch(Exception e) {
            Log.d("BRIDENO", "ERROR INVALIDATING LVAGRIDVIEWTAB2 VIEWS ON RESUME");
            e.printStackTrace();
        }
    }

    /**
     * Saves the videos array under the same key that onCreateView merges from. REFRESHED is
     * cleared only when no refresh is still marked as in progress.
     */
    @Override
    public void onPause() {
        super.onPause();

        //Write videos list to shared preferences.
        LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridViewTab" + tabNumber);

        if(TAB_IN_MIDDLE_OF_REFRESH == false) {
            TAB_REFRESHED = false;
        }
    }

    @Override public void onStop() {
        super.onStop();

        Log.d("BRIDENO", "onStop");
    }

    /**
     * The column count depends on orientation, so each existing grid is given a new count when the
     * configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("BRIDENO", "LVAGridViewTab2 Config Changed!");

        // This particular SKU value always uses two columns, the same rule
        // addGridViewToLinearLayout applies.
        if(LVATabUtilities.getAppProperty("SKU").equals("ShazzyFitness")) {
            for (LVANonScrollingGridView gridView : gridViews) {
                gridView.setNumColumns(2);
            }
        } else {
            for (LVANonScrollingGridView gridView : gridViews) {
                gridView.setNumColumns(calculateNumberOfColumns());
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Repoints surviving download tasks at this instance's grids and the current main activity, so
     * their progress updates reach views that are on screen.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        for(int i=0;i<downloadTasks.size();i++) {
            Log.d("BRIDENO", "downloadTask[" + i + "] tabNumber - " + downloadTasks.get(i).downloadTaskTabNumber);
            Log.d("BRIDENO", "downloadTask[" + i + "] subTabNumber - " + downloadTasks.get(i).downloadTaskSubTabNumber);
            Log.d("BRIDENO", "downloadTask[" + i + "] subSubTabNumber - " + downloadTasks.get(i).downloadTaskSubSubTabNumber);


            // A task with a VHX id matches on that id alone. A task with an empty id matches only
            // when all three tab numbers are equal; for example, a task started on tab (2, -1, -1)
            // matches a fragment at (2, -1, -1).
            if((!(downloadTasks.get(i).downloadVhxCollectionOrProductID.equals("")) && (downloadTasks.get(i).downloadVhxCollectionOrProductID.equals(vhxCollectionOrProductID))) || ((downloadTasks.get(i).downloadVhxCollectionOrProductID.equals("")) && (downloadTasks.get(i).downloadTaskTabNumber == tabNumber && downloadTasks.get(i).downloadTaskSubTabNumber == subTabNumber && downloadTasks.get(i).downloadTaskSubSubTabNumber == subSubTabNumber))) {
                Log.d("BRIDENO", "Updating this download task!");

                // The task's global index is mapped to a grid again, because the grids were
                // rebuilt in onCreateView.
                downloadTasks.get(i).downloadGridView = getGridViewForIndex(downloadTasks.get(i).index);
                downloadTasks.get(i).downloadActivity = LVATabUtilities.mainActivity;
            }
        }
    }

    /**
     * Plays the file saved by DownloadTask, from the beginning (in-time "0").
     */
    public void playVideoFromFile() {
        Log.d("BRIDENO", "playVideoFromFile()");

        Intent playVideoIntent = new Intent(LVATabUtilities.mainActivity, LVATabUtilities.WatchVideoClass);
        // The path is the external files dir plus the S3 filename with all whitespace removed. "My
        // Clip.mp4" becomes "MyClip.mp4", the same name doInBackground writes.
        playVideoIntent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
        playVideoIntent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
        startActivity(playVideoIntent);
    }

    /**
     * Only RUNNING counts. PENDING or FINISHED tasks in the list do not make this true.
     */
    public static Boolean downloadInProgress() {
        Boolean b = false;

        for(int i=0;i<downloadTasks.size();i++) {
            if(downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                b = true;
                break;
            }
        }

        return b;
    }

    /**
     * Chooses the source array by VHXTabType. In Subscription and Titles, a search result takes
     * priority over a collection id, and with neither set the top-level list is used. A lookup
     * that yields null leaves videos null, which keeps the poll loop in onCreateView waiting.
     */
    public void getVideosForVHXView() {
        Log.d("BRIDENO", "getVideosForVHXView - " + viewProperties.get("VHXTabType"));

        if(viewProperties.get("VHXTabType").equals("Subscription")) {
            if(vhxCollectionOrProductID.equals("")) {
                if(vhxSearchResult.equals("")) {
                    // Checked before the assignment below, so the alert reflects the state from
                    // before this call.
                    if (videos == null) {
                        if (searchAlert) {
                            showSearchAlert();
                        }
                    }

                    // Subscription prefers the categories and falls back to the collections only
                    // when there are no categories.
                    if(LVATabUtilities.vhxCategories.length > 0) {
                        videos = LVATabUtilities.vhxCategories;
                    } else {
                        videos = LVATabUtilities.vhxCollections;
                    }
                } else {
                    videos = LVATabUtilities.vhxItems.get(vhxSearchResult);
                }
            } else if(vhxSearchResult.equals("")) {
                Log.d("BRIDENO", "Loading videos from VHX collection - " + vhxCollectionOrProductID);

                videos = LVATabUtilities.vhxItems.get(vhxCollectionOrProductID);
            } else {
                videos = LVATabUtilities.vhxItems.get(vhxSearchResult);
            }
        } else if(viewProperties.get("VHXTabType").equals("Titles")) {
            Log.d("BRIDENO", "VHX Titles!");

            if(vhxCollectionOrProductID.equals("")) {
                if(vhxSearchResult.equals("")) {
                    videos = LVATabUtilities.vhxCategories;
                } else {
                    videos = LVATabUtilities.vhxItems.get(vhxSearchResult);
                }
            } else if(vhxSearchResult.equals("")) {
                Log.d("BRIDENO", "Loading videos from VHX collection - " + vhxCollectionOrProductID);

                videos = LVATabUtilities.vhxItems.get(vhxCollectionOrProductID);
            } else {
                videos = LVATabUtilities.vhxItems.get(vhxSearchResult);
            }
        } else if(viewProperties.get("VHXTabType").equals("Downloads")) {
            // When the list comes back empty, an informational dialog is shown; its OK button only
            // dismisses it.
            videos = LVATabUtilities.getVHXDownloadedVideos();

            if(videos.length == 0) {
                new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle("No Downloaded Videos")
                        .setMessage("Download any unlocked video to watch offline later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Cancels every task whose index is the selected video, refreshes that task's grid, then asks
     * the video to delete its file. After a cancel, AsyncTask calls onCancelled instead of
     * onPostExecute, so no completion toast appears.
     */
    public void cancelVideoDownload() {
        Log.d("BRIDENO", "CANCEL VIDEO DOWNLOADED");

        for(int i=0;i<downloadTasks.size();i++) {
            // cancel(true) may interrupt the worker thread. doInBackground also checks isCancelled
            // after each chunk it reads.
            if(downloadTasks.get(i).index == LVATabUtilities.indexOfVideoToPlay) {
                downloadTasks.get(i).cancel(true);
                downloadTasks.get(i).downloadGridView.invalidateViews();
            }
        }

        videos[LVATabUtilities.indexOfVideoToPlay].deleteVideo(LVATabUtilities.context);
    }

    /**
     * The warning dialog only informs the user. The new task is still created, registered and
     * started below.
     */
    public void downloadVideo() {
        Boolean downloadInProgress = false;
        for(int i=0;i<downloadTasks.size();i++) {
            if(downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                downloadInProgress = true;
            }
        }

        if(downloadInProgress) {
            TextView downloadingAlertTV = new TextView(LVATabUtilities.mainActivity);

            new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Another download is currently in progress!")
                    .setMessage("This download will start once your other downloads are complete.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }

        // Constructing the task now captures the selected index and its grid. Adding it to the
        // list before it starts lets downloadInProgress, cancel and onActivityCreated find it.
        DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity);
        downloadTasks.add(downloadTask);

        Log.d("BRIDENO", "downloadVideo - " + videos[LVATabUtilities.indexOfVideoToPlay].getFilename());

        // Filenames starting with "VHX" go to LVATabUtilities.downloadVHXVideo along with the
        // task. Any other file gets its URL from getDownloadFilename and is executed here.
        if(videos[LVATabUtilities.indexOfVideoToPlay].getFilename().startsWith("VHX")) {
            LVATabUtilities.downloadVHXVideo(videos[LVATabUtilities.indexOfVideoToPlay].getFilename(), downloadTask);
        } else {
            String filenameToDownload = LVATabUtilities.getDownloadFilename(videos, LVATabUtilities.indexOfVideoToPlay);

            Log.d("BRIDENO", "Downloading - " + filenameToDownload);

            downloadTask.execute(filenameToDownload);
        }


    }

    /**
     * Groups consecutive videos that share a section header into one grid, each preceded by a
     * header label. For headers [A, A, B] the result is label A, a grid of 2, label B, a grid of
     * 1. Equal headers that are not adjacent form separate sections.
     */
    public ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container) {
        ViewGroup gridViewTab = (ViewGroup) inflater.inflate(R.layout.fragment_grid_view, container, false);
        LVATabUtilities.setUpTabBackground(gridViewTab, viewProperties);

        LinearLayout mainLinearLayout = (LinearLayout) gridViewTab.findViewById(R.id.mainLinearLayout);
        // Only the grids of this new view are kept, so index lookups find no detached grid.
        gridViews.clear();

        //Determine breaks in category (category specified in LVAVideo).
        //Start new list every time breaks in category found.
        //Iterate through lists, adding category text view and new LVANonScrollingGridView each time.

        String lastSectionHeader = "blank";
        // lastSectionHeader starts as "blank", so leading videos whose header is "blank" join the
        // first group, and that group gets no label.
        ArrayList<LVAVideo> videosToAdd = new ArrayList<LVAVideo>();

        for (int videoCounter = 0; videoCounter < videos.length; videoCounter++) {
            Log.d("BRIDENO", "Adding video " + videoCounter);

            if (videos[videoCounter].getSectionHeader().equals(lastSectionHeader)) {
                Log.d("BRIDENO", "Same section header as previous video! Adding to same category.");

                videosToAdd.add(videos[videoCounter]);
            } else {
                Log.d("BRIDENO", "Different section header to last video.");

                //New category - add current videos to a view, then start adding into a new list.
                lastSectionHeader = videos[videoCounter].getSectionHeader();

                // videosToAdd is non-empty only after at least one video has been seen, so
                // videoCounter - 1 is at least 0 and names the last video of the group just
                // finished.
                if (videosToAdd.size() > 0) {
                    Log.d("BRIDENO", "Adding videos for this category!");

                    // Inside the loop only "blank" suppresses a label. The final group below is
                    // also left unlabelled when its header is "".
                    if (!videos[videoCounter - 1].getSectionHeader().equals("blank")) {
                        addSectionHeaderToLinearLayout(mainLinearLayout, videos[videoCounter - 1].getSectionHeader());
                    }
                    addGridViewToLinearLayout(mainLinearLayout, videosToAdd.toArray(new LVAVideo[]{}));

                    videosToAdd = new ArrayList<LVAVideo>();
                    videosToAdd.add(videos[videoCounter]);
                } else {
                    Log.d("BRIDENO", "This was probably the first video and it has a section header, so just add it to the new list of videos for this category.");

                    videosToAdd.add(videos[videoCounter]);
                }
            }
        }

        if (videos.length > 0) {
            if (!videos[videos.length - 1].getSectionHeader().equals("blank") && !videos[videos.length - 1].getSectionHeader().equals("")) {
                addSectionHeaderToLinearLayout(mainLinearLayout, videos[videos.length - 1].getSectionHeader());
            }
        }
        // The last group is always added. With zero videos this still adds one empty grid, so
        // gridViews never ends up empty here.
        addGridViewToLinearLayout(mainLinearLayout, videosToAdd.toArray(new LVAVideo[]{}));

        return gridViewTab;
    }

    /**
     * Colors come from the tab's properties, then the app's, then the given hex defaults.
     * Color.parseColor throws IllegalArgumentException on a malformed value.
     */
    public void addSectionHeaderToLinearLayout(LinearLayout mainLinearLayout, String sectionHeader) {
        TextView sectionHeaderTV = new TextView(LVATabUtilities.context);
        sectionHeaderTV.setText(sectionHeader);
        sectionHeaderTV.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderHEX", viewProperties, "#1e1e1e")));
        sectionHeaderTV.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderTextHEX", viewProperties, "#ffffff")));
        sectionHeaderTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) sectionHeaderTV.getLayoutParams()).setMargins(25, 5, 25, 10);
        // Margins and padding are raw pixels, while the text size below is in dp.
        sectionHeaderTV.setPadding(10, 10, 10, 10);

        sectionHeaderTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        sectionHeaderTV.setGravity(Gravity.CENTER);

        mainLinearLayout.addView(sectionHeaderTV);
    }

    /**
     * Adds one section grid and its adapter for the given slice of videos.
     */
    public void addGridViewToLinearLayout(LinearLayout mainLinearLayout, LVAVideo[] videosToAdd) {
        LVANonScrollingGridView gridView = new LVANonScrollingGridView(LVATabUtilities.mainActivity);
        // The grid is registered in the same order it is added to the layout, which the global
        // index mapping depends on.
        gridViews.add(gridView);

        if(LVATabUtilities.getAppProperty("SKU").equals("ShazzyFitness")) {
            Log.d("BRIDENO", "SKU is ShazzyFitness, so setting number of columns to 2");

            gridView.setNumColumns(2);
        } else {
            Log.d("BRIDENO", "NOT ShazzyFitness");
            gridView.setNumColumns(calculateNumberOfColumns());
        }

        gridView.setBackgroundColor(Color.TRANSPARENT);
        mainLinearLayout.addView(gridView);
        // At density 2.0 this gives 4 px on the sides and 40 px on top, with the tab bar height at
        // the bottom. It is set again on every call with the same values.
        int gridViewPadding = (int) (2.0F * LVATabUtilities.getScreenDensity());
        mainLinearLayout.setPadding(gridViewPadding, gridViewPadding * 10, gridViewPadding, LVATabUtilities.getTabBarHeight());
        // Blocks focus from reaching the grids and their cells.
        mainLinearLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        gridView.setCacheColorHint(0x00000000);
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        gridView.setExpanded(true);

        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The adapter receives this fragment and only this section's videos, so its positions are
        // local to the grid.
        gridView.setAdapter(new LVAGridViewArrayAdapter2(this, videosToAdd));
    }

    /**
     * Returns how many columns of at least 300 dp fit across the screen.
     */
    public int calculateNumberOfColumns() {
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        // For example, at density 3.0 the minimum width is 900 px.
        int minimumThumbnailWidth = (int) (300 * LVATabUtilities.getScreenDensity());
        int numberOfColumns;

        // Portrait uses the shorter screen side and landscape the longer. On a 1080x1920 screen at
        // density 3.0 that gives 1080/900 = 1 column in portrait and 1920/900 = 2 in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int minScreenHeightWidth = Math.min(screenWidth, screenHeight);

            // Integer division rounds down, so a screen narrower than 300 dp yields 0.
            numberOfColumns = minScreenHeightWidth / minimumThumbnailWidth;
        } else {
            int maxScreenHeightWidth = Math.max(screenWidth, screenHeight);

            numberOfColumns = maxScreenHeightWidth / minimumThumbnailWidth;
        }

        return numberOfColumns;
    }

    //MARK: - DownloadTask
    public class DownloadTask extends AsyncTask<String, Integer, String> {

        private String urlBeingDownloaded;

        /**
         * Used for the wake lock, the external files dir and the completion toast.
         */
        private Context context;
        /**
         * Reassigned by onActivityCreated when the fragment is rebuilt.
         */
        private GridView downloadGridView;
        private Activity downloadActivity;
        /**
         * The global index into videos, captured when the task is created, because
         * indexOfVideoToPlay changes with later taps.
         */
        private int index;
        /**
         * The position of the video within downloadGridView's adapter, matched against visible
         * cells.
         */
        private int indexInGrid;
        /**
         * The highest percentage published so far.
         */
        private int progress;

        /**
         * Copies of the owning tab's identity, used by onActivityCreated to match the task to a
         * new fragment instance.
         */
        private int downloadTaskTabNumber;
        private int downloadTaskSubTabNumber;
        private int downloadTaskSubSubTabNumber;
        private String downloadVhxCollectionOrProductID;

        /**
         * Captures the video, its grid and the tab identity at construction, before anything is
         * executed.
         */
        public DownloadTask(Context context) {
            this.context = context;
            index = LVATabUtilities.indexOfVideoToPlay;
            downloadGridView = getGridViewForIndex(index);
            downloadActivity = LVATabUtilities.mainActivity;

            // The cell's position within its grid: index less the videos of the grids before it.
            indexInGrid = index;
            // Subtracts the counts of the grids before this one. With grid counts [3, 4] and index
            // 5, the grid is the second one and indexInGrid = 5 - 3 = 2. If no grid was found,
            // indexOf returns -1 and the index is left unchanged.
            for (int g = 0; g < gridViews.indexOf(downloadGridView); g++) {
                indexInGrid = indexInGrid - gridViews.get(g).getCount();
            }

            // Recorded for matching in onActivityCreated.
            downloadTaskTabNumber = tabNumber;
            downloadTaskSubTabNumber = subTabNumber;
            downloadTaskSubSubTabNumber = subSubTabNumber;
            downloadVhxCollectionOrProductID = vhxCollectionOrProductID;

            progress = 0;
        }

        /**
         * Downloads the URL in sURL[0] to the app's external files dir. It returns null on success
         * or cancel, and an error string otherwise.
         */
        @Override
        protected String doInBackground(String... sURL) {
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            // The partial wake lock is held for the whole transfer and released in finally, even
            // on an early return.
            wl.acquire();

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {
                Log.d("BRIDENO", "LVAGridViewTab doInBackground(" + sURL[0] + ")");

                URL url = new URL(sURL[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 response ends the task before any file is opened, and the status
                    // becomes the error result.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // getContentLength may be -1 when the length is unknown, and that value is stored
                // as-is. The array is then saved at once under the tab's preference key.
                videos[index].setFileSize(fileLength);
                LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridViewTab" + tabNumber);

                // download the file
                input = connection.getInputStream();
                // This is the same whitespace-stripped path that playVideoFromFile opens.
                output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+", ""));

                // The file is copied in 4 KiB chunks.
                byte data[] = new byte[4096];
                long total = 0;
                int count;

                // After a cancel the method returns null, and whatever was written so far stays in
                // the file.
                while ((count = input.read(data)) != -1) {
                    // stop when the download has been cancelled
                    if (isCancelled()) {
                        return null;
                    }

                    // total is a long, so total * 100 does not overflow for large files. For
                    // 2,500,000 of 10,000,000 bytes the published value is 25. No progress is
                    // published when the length is unknown.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));

                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, including a bad URL or an I/O error, becomes the result string
                // passed to onPostExecute.
                return e.toString();
            } finally {
                // IOExceptions from close are ignored, so disconnect and the wake lock release
                // still run.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();

                wl.release();
            }
            return null;
        }

        /**
         * Runs on the UI thread before the transfer. It switches the video's cell, if visible, to
         * a zeroed progress bar, hides the label and shows a stop button.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            int numberOfChildren = downloadGridView.getChildCount();
            int consistantFirstVisiblePosition = downloadGridView.getFirstVisiblePosition();

            for(int j=0;j<numberOfChildren;j++) {
                // A child's adapter position is the first visible position plus the child index.
                // With first visible 4, child 2 is position 6.
                int actualPositionOfView = consistantFirstVisiblePosition + j;

                if(actualPositionOfView == indexInGrid) {
                    ProgressBar progressBar = (ProgressBar) downloadGridView.getChildAt(j).findViewById(com.brideno.core.R.id.progressBar);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);

                    TextView labelTextView = (TextView) downloadGridView.getChildAt(j).findViewById(com.brideno.core.R.id.labelTextView);
                    labelTextView.setTextColor(Color.TRANSPARENT);

                    ImageButton roundButton = (ImageButton) downloadGridView.getChildAt(j).findViewWithTag("RoundButton");
                    roundButton.setImageResource(R.drawable.stop);

                    // The icon padding is a third of the button's width on each side; a width of
                    // 90 gives 30.
                    int iconPadding = roundButton.getLayoutParams().width / 3;
                    roundButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                    roundButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The selected index is set to this task's video first, because
                            // cancelVideoDownload acts on indexOfVideoToPlay.
                            LVATabUtilities.indexOfVideoToPlay = index;
                            cancelVideoDownload();
                        }
                    });
                }
            }
        }

        /**
         * Repeats the cell lookup on every update, because grid cells are reused as the grid
         * scrolls, and applies the new percentage.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // The field keeps the maximum, while the bar shows the value just published.
            if(progress[0] > this.progress) {
                this.progress = progress[0];
            }

            // Exceptions are printed so a failure while updating a cell does not stop the task.
            try {
                if(!isCancelled()) {
                    int numberOfChildren = downloadGridView.getChildCount();
                    int consistantFirstVisiblePosition = downloadGridView.getFirstVisiblePosition();

                    for(int j=0;j<numberOfChildren;j++) {
                        int actualPositionOfView = consistantFirstVisiblePosition + j;

                        if(actualPositionOfView == indexInGrid) {
                            ProgressBar progressBar = (ProgressBar) downloadGridView.getChildAt(j).findViewById(com.brideno.core.R.id.progressBar);
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(progress[0]);

                            TextView labelTextView = (TextView) downloadGridView.getChildAt(j).findViewById(com.brideno.core.R.id.labelTextView);
                            labelTextView.setTextColor(Color.TRANSPARENT);

                            ImageButton roundButton = (ImageButton) downloadGridView.getChildAt(j).findViewWithTag("RoundButton");
                            roundButton.setImageResource(R.drawable.stop);

                            int iconPadding = roundButton.getLayoutParams().width / 3;
                            roundButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                            roundButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LVATabUtilities.indexOfVideoToPlay = index;
                                    cancelVideoDownload();
                                }
                            });
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Not called after a cancel. An error is only logged; a success shows a toast.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                if (result != null) {
                    Log.d("BRIDENO", "LVAGridViewTab2 Download error: " + result);
                } else {
                    Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show();
                }
                // Rebinds the grid so the cell reflects its final state through the adapter.
                downloadGridView.invalidateViews();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the video's own isDownloaded result for the given global index.
     */
    public int isVideoDownloaded(int index) {
        return videos[index].isDownloaded(LVATabUtilities.mainActivity);
    }

    /**
     * Maps a global index to its grid by summing counts in order. With counts [3, 4], index 2 is
     * in the first grid, index 3 in the second, and index 7 or more returns null.
     */
    public LVANonScrollingGridView getGridViewForIndex(int givenIndex) {
        LVANonScrollingGridView relevantGridView;

        // A single grid is returned for any index. An empty list returns null.
        if(gridViews.size() != 1) {
            int numberOfPreviousVideos = 0;

            relevantGridView = null;

            for (LVANonScrollingGridView gridView : gridViews) {
                Log.d("BRIDENO", "GridView Video Count - " + gridView.getCount());
                // The index falls in this grid when it is below the running total of videos
                // including this grid.
                if (givenIndex < gridView.getCount() + numberOfPreviousVideos) {
                    relevantGridView = gridView;
                    break;
                } else {
                    numberOfPreviousVideos = numberOfPreviousVideos + gridView.getCount();
                }
            }
        } else {
            relevantGridView = gridViews.get(0);
        }

        return relevantGridView;
    }

    /**
     * Finds the first video whose thumbnail name, display name and product id all equal the given
     * video's, or -1 if none does.
     */
    public int getIndexForVideo(LVAVideo video) {
        int indexToReturn = -1;

        for(int i=0;i<videos.length;i++) {
            if(videos[i].getThumbnailName().equals(video.getThumbnailName()) && videos[i].getDisplayName().equals(video.getDisplayName()) && videos[i].getProductId().equals(video.getProductId())) {
                indexToReturn = i;

                break;
            }
        }

        return indexToReturn;
    }

    /**
     * Must be set before onCreateView, which reads tabNumber to load the data and to form the
     * preference key.
     */
    public void setTabPosition(int tabNumber) {
        this.tabNumber = tabNumber;
    }

    public void setSubTabNumber(int subTabNumber) {
        this.subTabNumber = subTabNumber;
    }

    public void setSubSubTabNumber(int subSubTabNumber) {
        this.subSubTabNumber = subSubTabNumber;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    public String getVHXCollectionOrProductID() {
        return vhxCollectionOrProductID;
    }

    public void setVHXCollectionOrProductID(String vhxCollectionOrProductID) {
        this.vhxCollectionOrProductID = vhxCollectionOrProductID;
    }

    public String getVHXSearchResult(String vhxSearchResult) {
        return vhxSearchResult;
    }

    public void setVHXSearchResult(String vhxSearchResult) {
        this.vhxSearchResult = vhxSearchResult;
    }

    /**
     * Sets the size on every video whose filename, minus its last four characters, appears in the
     * URL; "clip.mp4" is matched as "clip". A filename shorter than four characters throws
     * StringIndexOutOfBoundsException.
     */
    public void updateFileSize(String urlBeingDownloaded, int filesize) {
        for(int i=0;i<videos.length;i++) {
            if(urlBeingDownloaded.contains(videos[i].getFilename().substring(0, videos[i].getFilename().length() - 4))) {
                videos[i].setFileSize(filesize);
            }
        }

        printFileSizes();

        // Saves the updated sizes under the tab's preference key.
        LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridViewTab" + tabNumber);
    }

    /**
     * Logs each video's display name with its stored file size.
     */
    public void printFileSizes() {
        for(int i=0;i<videos.length;i++) {
            Log.d("BRIDENO", videos[i].getDisplayName() + " filesize - " + videos[i].getFileSize());
        }
    }

    /**
     * An informational dialog; its OK button only dismisses it.
     */
    public void showSearchAlert() {
        new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("No Matched Videos Found")
                .setMessage("Attempt another search later.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
