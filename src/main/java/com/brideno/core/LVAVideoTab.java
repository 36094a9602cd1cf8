package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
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
import com.brideno.core.details_video.FullScreenPreview4;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Instances are configured through the setters and public fields before being shown, because
 * onCreateView reads tabNumber, subTabNumber, subSubTabNumber, tabType, tabLayout and the two VHX
 * keys to decide what to load and how to lay it out.
 */
public class LVAVideoTab extends LVAFragment {

    /**
     * Entries are indexed by position: table cells get their index as a tag, and DownloadTask,
     * cancelVideoDownload and playVideoFromFile index this array with a shared position. It stays
     * null while VHX data is still loading. Background threads in onCreateView and
     * returnEmptyFrameWithLoadingIcon assign it, so it can change after the fragment is first
     * shown.
     */
    public LVAVideo[] videos;
    /**
     * Style and type keys for this tab, such as VHXTabType and the colour keys ending in LabelHEX;
     * after onCreateView it is never null.
     */
    public Map<String, String> viewProperties;

    /**
     * Label text size in dp for cells and strip headers; onCreateView sets it to 18 once videos
     * are ready.
     */
    private int labelFontSize;
    /**
     * Diameter in pixels for round buttons, and also the extra right padding on labels. For 18 dp
     * at density 2.0 it is 18 * 2 * 2.0 = 72.
     */
    private int roundButtonWidth;

    /**
     * The three position fields locate this tab's data for getTabProperties and getTabData, and -1
     * means the level is not used. subTabNumber == -1 marks a top-level tab, which changes how
     * clicked positions are recorded when opening child views.
     */
    public int tabNumber = -1;
    public int subTabNumber = -1;
    public int subSubTabNumber = -1;
    /**
     * Compared against "VHX View" and "Thumbnail View". With its whitespace removed it is also the
     * prefix for colour keys, so "Thumbnail View" reads "ThumbnailViewLabelHEX".
     */
    public String tabType = "";
    /**
     * Key into LVATabUtilities.vhxItems, built as a filename with whitespace removed followed by
     * an ID; for example "VHX Collection" with ID 42 gives "VHXCollection42". An empty value means
     * the tab shows its top-level list.
     */
    public String vhxCollectionOrProductID = "";
    /**
     * "Horizontal Scroll" selects setUpHorizontalScrollLayout; any other value, including empty,
     * builds the table.
     */
    public String tabLayout = "";
    /**
     * Key into vhxItems for search results; when non-empty, getVideosForVHXView uses it in place
     * of vhxCollectionOrProductID.
     */
    public String vhxSearchResultID = "";
    
	/**
	 * Shared across instances. getVideosForVHXView reads it to decide whether a top-level
	 * Subscription list waits for every collection's items, and whether a missing array raises the
	 * no-match dialog.
	 */
	public static boolean searchAlert = false;

    /**
     * Loading frame returned by returnEmptyFrameWithLoadingIcon, kept in a field so the loader
     * thread can reach its fullScreenRL.
     */
    private ViewGroup temporaryViewWithLoadingIcon;

    /**
     * Only setUpTableLayout assigns this; the row builder, the header builder and the cell lookup
     * all add to or read this same table.
     */
    TableLayout tableLayout;

    /**
     * Static flags shared by every instance. Only top-level tabs change them in onResume, while
     * onPause from any tab clears TAB_REFRESHED when no refresh is in progress.
     */
    private static Boolean TAB_REFRESHED = false;
    private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;

    /**
     * Static, so downloads outlive the fragment that started them and are visible to every
     * instance. downloadVideo appends to it and entries are kept after they finish, so lookups
     * filter by status or by index.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

    /**
     * Resolves styling and data before building any view. Properties come from this tab's position
     * or fall back to the last stored ones, and videos come from getTabData or
     * getVideosForVHXView; a null result gives a loading frame instead of the grid. It can run
     * several times for one fragment, since the poll thread, downloads and deletions call
     * detachAndAttachFragment to rebuild it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("BRIDENO", "LVAVideoTab onCreateView");

        // When this position has its own properties they also become
        // LVATabUtilities.currentViewProperties, so a later child tab without properties inherits
        // this tab's styling.
        viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);

        if (viewProperties != null && viewProperties.size() != 0) {

            Log.d("BRIDENO", "Set LVATabUtilities.viewProperties");

            LVATabUtilities.currentViewProperties = viewProperties;

        } else {

            Log.d("BRIDENO", "Use LVATabUtilities.viewProperties");

            viewProperties = LVATabUtilities.currentViewProperties;

            if (viewProperties == null || viewProperties.size() == 0) {
                // An empty map rather than null keeps later lookups on viewProperties itself from
                // running on null.
                viewProperties = new HashMap<String, String>();
            }
        }

        // Ordinary tabs get their array at once. "VHX View" tabs read shared arrays that may still
        // be filling, so the result can be null here.
        if (!tabType.equals("VHX View")) {

            videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);

        } else {

            getVideosForVHXView();

            // Start a thread to poll for the completion of creation of the VHX video array.
            // Once all tab data has been loaded, kill the thread and refresh the fragment.
            if (videos == null && !viewProperties.get("VHXTabType").equals("Downloads")) {

                Log.d("BRIDENO", "Videos weren't loaded - starting thread to poll for loading completion.");

                // Checks once a second by calling getVideosForVHXView again. The Downloads type is
                // excluded because its array comes straight from getVHXDownloadedVideos. An
                // interrupt ends the loop without a redraw, while any other exception is logged
                // and the loop continues.
                Thread waitForVHXVideosToLoad = new Thread() {

                    public void run() {

                        while (videos == null) {

                            Log.d("BRIDENO", "Thread Videos is 0!");

                            try {
                                // Thread will sleep for 1 second
                                sleep(1000);

                                getVideosForVHXView();

                            } catch (InterruptedException e) {
                                return;
                            } catch (Exception e) {

                                Log.d("BRIDENO", "waitForVHXVideosToLoad ERROR", e);

                            }

                        }

                        Log.d("BRIDENO", "Videos have been created! Killing thread and refreshing fragment.");

                        // Detaching and reattaching reruns onCreateView, which now finds videos
                        // set and builds the grid instead of the loading frame.
                        LVATabUtilities.detachAndAttachFragment(tabNumber);

                    }
                };

                // Start thread
                waitForVHXVideosToLoad.start();
                // An interrupt on the thread stored in loadingThread ends the poll during its
                // sleep.
                loadingThread = waitForVHXVideosToLoad;
            }
        }

        View view;

        // A null array means the data is not ready, so the loading frame is shown; for ordinary
        // tabs that frame also starts its own loader.
        if (videos == null) {
            Log.e("BRIDENO", "This is a VHX view and the video data isn't ready to be displayed!");
            // Return a blank ViewGroup with a loading symbol in the center of the screen.
           view = returnEmptyFrameWithLoadingIcon(inflater, container);
        }
        else
        {
            Log.e("BRIDENO", "VHX View - Videos ready");
            Log.e("BRIDENO", "Videos length - " + videos.length);

            // Overlays per-video values saved earlier by writeVideosArrayToSharedPreferences,
            // which onPause and DownloadTask also call.
            videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "");

            // Every size category gets 18 dp, so the category test does not change the result.
            if (LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined") {

                labelFontSize = 18;
            } else {

                labelFontSize = 18;
            }

            roundButtonWidth = (int) (labelFontSize * 2 * LVATabUtilities.getScreenDensity());

            view = setUpGridView(inflater, container);
        }

        return view;
    }

    /**
     * Returns a blank grid frame with a spinner centred in fullScreenRL. For ordinary tabs it also
     * starts a loader thread that fetches the data and appends the finished grid to the same
     * frame. "VHX View" tabs rely on the poll thread from onCreateView instead.
     */
    public View returnEmptyFrameWithLoadingIcon(LayoutInflater inflater, ViewGroup container) {

        temporaryViewWithLoadingIcon = (ViewGroup) inflater.inflate(
                R.layout.fragment_grid_view, container, false);

        temporaryViewWithLoadingIcon.setBackgroundColor(Color.parseColor("#F2F2F2"));

        ProgressBar progressBar = new ProgressBar(LVATabUtilities.context);

        RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);

        progressBar.setLayoutParams(progressBarLP);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));

        // Ensure that the loading icon is not centered on the entire screen.
        progressBar.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());

        RelativeLayout fullScreenRL = (RelativeLayout) temporaryViewWithLoadingIcon.findViewById(R.id.fullScreenRL);

        fullScreenRL.addView(progressBar);

        // Create a thread if the grid view will be loading videos from local storage.
        // If it's a VHX view, the fragment will be refreshed once all videos have loaded - see onCreateView().
        if (!tabType.equals("VHX View")) {

            // Create variables to store local LayoutInflater and ViewGroup data for the thread.
            final LayoutInflater finalInflater = inflater;
            final ViewGroup finalContainer = container;

            Log.e("BRIDENO", "Creating thread");

            // Create a thread to display the full grid view once it has been fully created.
            Thread replaceLoadingIconWithFullView = new Thread() {

                public void run() {

                    Log.e("BRIDENO", "Beginning of thread");

                    // The lookup runs on the worker thread but only reads the view tree; the tree
                    // itself is changed inside runOnUiThread.
                    RelativeLayout fullScreenRL = (RelativeLayout) temporaryViewWithLoadingIcon.findViewById(R.id.fullScreenRL);

                    // The tab data is loaded again on this worker thread, as onCreateView loads it.
                    // The grid is built and attached on the UI thread through runOnUiThread.
                    videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);

                    // Saved values are overlaid here too, in the same way as the ready path in
                    // onCreateView.
                    videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "");

                    // Views may only be changed on the UI thread. The spinner is not removed; the
                    // grid is added as another child of fullScreenRL.
                    getActivity().runOnUiThread(new Runnable() {

                        public void run() {

                            fullScreenRL.addView(setUpGridView(finalInflater, finalContainer));
                        }
                    });
                }
            };

            // Start thread
            Log.e("BRIDENO", "Starting thread");

            replaceLoadingIconWithFullView.start();
        }

        // Returned at once, before the loader thread has finished, so the spinner appears first.
        return temporaryViewWithLoadingIcon;
    }

    /**
     * Tracks a refresh cycle for top-level tabs with the two static flags. Traced from both false:
     * the first resume sets both true, and the next pause keeps TAB_REFRESHED because a refresh is
     * in progress. The next resume then clears TAB_IN_MIDDLE_OF_REFRESH, and the pause after that
     * clears TAB_REFRESHED.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (subTabNumber == -1) {
            try {
                if (TAB_REFRESHED == false && TAB_IN_MIDDLE_OF_REFRESH == false) {
                    TAB_REFRESHED = true;
                    TAB_IN_MIDDLE_OF_REFRESH = true;

                } else {

                    TAB_IN_MIDDLE_OF_REFRESH = false;
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

        }

        // Reapplies saved per-video values on every resume, so values written by other fragments
        // or by DownloadTask are picked up.
        videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "");

    }

    @Override
    public void onPause() {

        super.onPause();

        // Saves the array on every pause so a later instance, or this one on resume, reads the
        // same values.
        LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "");
        if (TAB_IN_MIDDLE_OF_REFRESH == false) {
            TAB_REFRESHED = false;
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        Log.d("BRIDENO", "onStop");
    }

    /**
     * Called only when the activity handles configuration changes itself; otherwise the fragment
     * is recreated and onCreateView builds a fresh table.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("BRIDENO", "LVAGridViewTab4 Config Changed!");


        if (LVATabUtilities.getAppProperty("SKU").equals("ShazzyFitness")) {
        }

        // The table is rebuilt on rotation because the column count depends on orientation. Only
        // the grid sets the tableLayout field in setUpTableLayout; the horizontal-scroll layout
        // uses a local table and the loading frame has none, so they are left as they are. The new
        // table is added at the end of the old parent.
        if (tableLayout != null) {

            ViewGroup parent = (ViewGroup) tableLayout.getParent();

            // The old table must leave its parent before setUpTableLayout replaces the field, or
            // the reference needed to remove it would be lost.
            parent.removeView(tableLayout);

            setUpTableLayout();

            parent.addView(tableLayout);
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Re-links downloads to the current activity after recreation. A task matches when its
     * collection key is non-empty and equals this tab's, or when its key is empty and all three
     * tab numbers match. For example, a task with no key from tab 2, sub-tab 1, sub-sub-tab -1
     * matches any instance at those numbers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        for (int i = 0; i < downloadTasks.size(); i++) {

            // Re-link running downloads that belong to this tab to the current activity.
            if ((!downloadTasks.get(i).downloadVhxCollectionOrProductID.equals("") && downloadTasks.get(i).downloadVhxCollectionOrProductID.equals(vhxCollectionOrProductID)) || (downloadTasks.get(i).downloadVhxCollectionOrProductID.equals("") && downloadTasks.get(i).downloadTaskTabNumber == tabNumber && downloadTasks.get(i).downloadTaskSubTabNumber == subTabNumber && downloadTasks.get(i).downloadTaskSubSubTabNumber == subSubTabNumber)) {

                downloadTasks.get(i).downloadActivity = LVATabUtilities.mainActivity;
            }
        }

    }

    /**
     * Downloads one URL in the background and reports percent progress as Integer. The String
     * result is null on success or cancellation, and an error text otherwise. As an inner class it
     * reads the enclosing fragment's videos and table, so progress is drawn in the fragment that
     * created it.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        /**
         * Set to the main activity here, and replaced in onActivityCreated when a matching
         * fragment is recreated.
         */
        private Activity downloadActivity;
        /**
         * The tab numbers and collection key are copied at construction so onActivityCreated can
         * match this task to a later fragment for the same tab.
         */
        private int downloadTaskTabNumber;
        private int downloadTaskSubTabNumber;
        private int downloadTaskSubSubTabNumber;
        private String downloadVhxCollectionOrProductID;

        /**
         * Highest percent reported so far; onProgressUpdate only raises it.
         */
        private int progress;
        /**
         * Video position copied from LVATabUtilities.indexOfVideoToPlay at construction, so later
         * changes to that shared index do not move the download. It indexes videos, finds the cell
         * by tag, and is what cancelVideoDownload matches.
         */
        private int index;
        private String urlBeingDownloaded;

        /**
         * Must be built after indexOfVideoToPlay has been set, since the constructor copies it.
         * The context supplies the power service, the external files directory and the completion
         * toast.
         */
        public DownloadTask(Context context) {

            this.context = context;

            index = LVATabUtilities.indexOfVideoToPlay;
            downloadActivity = LVATabUtilities.mainActivity;
            downloadTaskTabNumber = tabNumber;
            downloadTaskSubTabNumber = subTabNumber;
            downloadTaskSubSubTabNumber = subSubTabNumber;
            downloadVhxCollectionOrProductID = vhxCollectionOrProductID;

            progress = 0;
        }

        @Override
        protected String doInBackground(String... sUrl) {

            // A partial wake lock keeps the CPU running with the screen off; the finally block
            // releases it on every exit, including errors and cancellation.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {

                Log.d("BRIDENO", "LVAGridViewTab doInBackground(" + sUrl[0] + ")");

                // Only the first argument is used as the download URL.
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // The reported length, which may be -1 when the server gives none, is stored on
                // the video and persisted before any bytes are read.
                videos[index].setFileSize(fileLength);

                LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "");

                // download the file
                input = connection.getInputStream();
                // The target path is the external files directory plus the S3 filename with all
                // whitespace removed, so "Week 1.mp4" becomes "Week1.mp4". playVideoFromFile and
                // the PDF open handlers build the same path, so the rule must match in all of
                // them. An existing file of that name is overwritten.
                output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+", ""));

                // Copies in 4096-byte chunks; read returns -1 at the end of the stream.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task has been cancelled
                    if (isCancelled()) {
                        // On cancellation the stream is closed and the task returns. The partly
                        // written file stays until cancelVideoDownload calls deleteVideo, and
                        // AsyncTask then calls onCancelled rather than onPostExecute.
                        input.close();
                        return null;
                    }
                    // total is a long, so total * 100 cannot overflow. With 1,048,576 of 4,194,304
                    // bytes read, the percent is 104,857,600 / 4,194,304 = 25. Progress is only
                    // published when the length is known.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);

                }

            } catch (Exception e) {
                // Any exception becomes its toString text, which onPostExecute searches for "No
                // space" to detect a full disk.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();

                wakeLock.release();
            }
            // null tells onPostExecute that the download succeeded.
            return null;
        }


        /**
         * Runs on the UI thread before doInBackground and switches the cell at index to its
         * downloading look. The progress bar is set to 0, the label text is made transparent, and
         * the round button becomes a delete button that cancels this download.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show the progress bar & change the download button into a delete button.

            View gridViewItem = getGridViewItemFromTableLayout(index);

            ProgressBar progressBar = (ProgressBar) gridViewItem.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);

            TextView labelTextView = (TextView) gridViewItem.findViewById(R.id.labelTextView);
            labelTextView.setTextColor(Color.TRANSPARENT);

            ImageButton roundButton = (ImageButton) gridViewItem.findViewWithTag("RoundButton");

            roundButton.setImageResource(R.drawable.delete_filled);

            // A third of the button width as padding on each side leaves a third for the icon; for
            // a 72-pixel button that is 24 pixels of padding all round.
            int specialPadding = roundButton.getLayoutParams().width / 3;
            roundButton.setPadding(specialPadding, specialPadding, specialPadding, specialPadding);

            roundButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    // cancelVideoDownload reads the shared index, so it is set to this task's
                    // index first.
                    LVATabUtilities.indexOfVideoToPlay = index;
                    cancelVideoDownload();
                }
            });

        }

        /**
         * Reapplies the whole downloading look on every update. It looks the cell up each time
         * rather than keeping a reference, so the right view is used even after the table has been
         * rebuilt. Failures while updating are printed and ignored.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if (progress[0] > this.progress) {
                this.progress = progress[0];
            }

            try {

                // Nothing is drawn once cancel has been requested; cancelVideoDownload redraws the
                // tab after cancelling.
                if (!isCancelled()) {

                    View gridViewItem = getGridViewItemFromTableLayout(index);

                    ProgressBar progressBar = (ProgressBar) gridViewItem.findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress[0]);

                    TextView labelTextView = (TextView) gridViewItem.findViewById(R.id.labelTextView);
                    labelTextView.setTextColor(Color.TRANSPARENT);

                    ImageButton roundButton = (ImageButton) gridViewItem.findViewWithTag("RoundButton");

                    roundButton.setImageResource(R.drawable.delete_filled);

                    int specialPadding = roundButton.getLayoutParams().width / 3;
                    roundButton.setPadding(specialPadding, specialPadding, specialPadding, specialPadding);

                    roundButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {

                            LVATabUtilities.indexOfVideoToPlay = index;
                            cancelVideoDownload();

                        }
                    });
                }

            } catch (Exception e) {

                e.printStackTrace();

            }
        }

        /**
         * Success shows a toast. An error containing "No space" shows a dialog, and other errors
         * are only logged. In every case the tab is redrawn, so the cell shows the state that
         * isDownloaded now reports.
         */
        @Override
        protected void onPostExecute(String result) {

            try {

                if (result != null) {

                    Log.d("BRIDENO", "LVAGridViewTab4 Download error: " + result);

                    if (result.contains("No space")) {

                        new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                .setTitle("Download error")
                                .setMessage("No space left on device.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }

                }

                else {
                    Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show();
                }

                LVATabUtilities.detachAndAttachFragment(tabNumber);
            }

            catch (Exception e) {

                e.printStackTrace();
            }
        }

    }//AsyncTask Class

    /**
     * Chooses the array from shared VHX data by the VHXTabType property. For Subscription and
     * Titles, a non-empty vhxSearchResultID wins, then a non-empty vhxCollectionOrProductID, then
     * the top-level list; Downloads reads getVHXDownloadedVideos. Any other type leaves videos
     * unchanged. A lookup whose array is not available yet leaves videos null, which keeps the
     * poll thread in onCreateView waiting.
     */
    public void getVideosForVHXView() {

        Log.d("BRIDENO", "getVideosForVHXView - " + viewProperties.get("VHXTabType"));

        if (viewProperties.get("VHXTabType").equals("Subscription")) {

            if (vhxCollectionOrProductID.equals("")) {

                if (vhxSearchResultID.equals("")) {

                    // With searchAlert false, the top-level Subscription list is used only after
                    // every collection's items are loaded; until then videos is set to null so the
                    // poll continues.
                    if(searchAlert == false) {

                        if(allVHXDataHasLoaded() == true) {

                            if(videos == null && searchAlert == true)
                            {
                                showSearchAlert();

                                LVATabUtilities.removeFragmentFromCurrentViewPagerTab("SearchView");
                            }

                            videos = LVATabUtilities.vhxCollections;

                        } else {
                            videos = null;
                        }

                    } else {

                        // With searchAlert true and no array yet, the no-match dialog is shown and
                        // the SearchView fragment is removed before the collection list is used.
                        if(videos == null && searchAlert == true)
                        {
                            showSearchAlert();

                            LVATabUtilities.removeFragmentFromCurrentViewPagerTab("SearchView");
                        }

                        videos = LVATabUtilities.vhxCollections;
                    }

                }  else {

                    videos = LVATabUtilities.vhxItems.get(vhxSearchResultID);
                }

            } else {

                if (vhxSearchResultID.equals("")) {

                    Log.d("BRIDENO", "Loading videos from VHX collection - " + vhxCollectionOrProductID);

                    videos = LVATabUtilities.vhxItems.get(vhxCollectionOrProductID);

                } else {

                    videos = LVATabUtilities.vhxItems.get(vhxSearchResultID);
                }

            }

        } else if(viewProperties.get("VHXTabType").equals("Titles")) {

            Log.d("BRIDENO", "VHX Titles!");

            if (vhxCollectionOrProductID.equals("")) {

                if (vhxSearchResultID.equals("")) {

                    videos = LVATabUtilities.vhxTitles;

                } else {

                    videos = LVATabUtilities.vhxItems.get(vhxSearchResultID);
                }

            } else {

                if (vhxSearchResultID.equals("")) {

                    Log.d("BRIDENO", "Loading videos from VHX collection - " + vhxCollectionOrProductID);

                    videos = LVATabUtilities.vhxItems.get(vhxCollectionOrProductID);

                } else {

                    videos = LVATabUtilities.vhxItems.get(vhxSearchResultID);
                }
            }

        } else if(viewProperties.get("VHXTabType").equals("Downloads")) {

            // Downloads read local state and onCreateView starts no poll for this type, so an
            // empty result is reported at once with a dialog.
            videos = LVATabUtilities.getVHXDownloadedVideos();

            if(videos.length == 0)
            {
                new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                        .setTitle("No Downloaded Videos")
                        .setMessage("Download any unlocked video to watch offline later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        }
    }

    /**
     * Returns true only when vhxItems holds an array for every collection. It uses the same key as
     * the collection click handler: the filename without whitespace plus the ID. The first missing
     * key returns false, and an empty collection list gives true.
     */
    private boolean allVHXDataHasLoaded() {

        for(int i = 0; i < LVATabUtilities.vhxCollections.length; i++)
        {
            LVAVideo[] subVideos = LVATabUtilities.vhxItems.get(LVATabUtilities.vhxCollections[i].getFilename().replaceAll("\\s+", "") + LVATabUtilities.vhxCollections[i].getID());

            if(subVideos == null)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Starts the watch activity on the downloaded copy of the video at indexOfVideoToPlay. It
     * passes the local path, built the same way as in DownloadTask, and a start time of "0".
     */
    public void playVideoFromFile() {

        Log.d("BRIDENO", "playVideoFromFile()");

        Intent intent = new Intent(LVATabUtilities.mainActivity, LVATabUtilities.WatchVideoClass);

        intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
        intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");

        startActivity(intent);
    }

    /**
     * True when any stored task is in the RUNNING state; tasks still PENDING in AsyncTask's queue
     * or already FINISHED do not count.
     */
    public static Boolean downloadInProgress() {

        Boolean downloadInProgress = false;

        for (int i = 0; i < downloadTasks.size(); i++) {

            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {

                downloadInProgress = true;

                break;
            }
        }

        return downloadInProgress;

    }

    /**
     * Cancels every stored task whose captured index equals indexOfVideoToPlay, matching by index
     * alone, whatever tab started the task. It then calls deleteVideo on that entry and redraws
     * the tab.
     */
    public void cancelVideoDownload() {

        Log.d("BRIDENO", "CANCEL VIDEO DOWNLOADED");

        for (int i = 0; i < downloadTasks.size(); i++) {

            if (downloadTasks.get(i).index == LVATabUtilities.indexOfVideoToPlay) {
                // cancel(true) also interrupts the worker thread, and doInBackground checks
                // isCancelled after each chunk it reads.
                downloadTasks.get(i).cancel(true);
            }
        }

        videos[LVATabUtilities.indexOfVideoToPlay].deleteVideo(LVATabUtilities.context);

        LVATabUtilities.detachAndAttachFragment(tabNumber);
    }

    /**
     * Starts a download for the video at indexOfVideoToPlay. When another task is running it shows
     * a warning and still goes on to create the new task. Tasks executed here run one after
     * another on AsyncTask's default serial executor, so a new one waits for the running one.
     */
    public void downloadVideo() {

        Boolean downloadInProgress = false;

        for (int i = 0; i < downloadTasks.size(); i++) {

            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {

                downloadInProgress = true;
            }
        }

        if (downloadInProgress == true) {

            TextView tv = new TextView(LVATabUtilities.mainActivity);

            new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                    .setTitle("Another download is currently in progress!")
                    .setMessage("This download will start once your other downloads are complete.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }

        // The task is stored before it starts, so downloadInProgress and cancelVideoDownload can
        // see it.
        DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity);
        downloadTasks.add(downloadTask);

        Log.d("BRIDENO", "downloadVideo - " + videos[LVATabUtilities.indexOfVideoToPlay].getFilename());

        // Filenames starting with "VHX" pass the task to downloadVHXVideo instead of executing it
        // here; other files get their URL from getDownloadFilename.
        if (videos[LVATabUtilities.indexOfVideoToPlay].getFilename().startsWith("VHX")) {

            LVATabUtilities.downloadVHXVideo(videos[LVATabUtilities.indexOfVideoToPlay].getFilename(), downloadTask);

        } else {

            String filenameToDownload = LVATabUtilities.getDownloadFilename(videos, LVATabUtilities.indexOfVideoToPlay);

            Log.d("BRIDENO", "Downloading - " + filenameToDownload);

            downloadTask.execute(filenameToDownload);
        }
    }

    /**
     * Inflates the grid frame and applies the tab background. It then fills mainLinearLayout with
     * either the horizontal-scroll strips or a newly built table.
     */
    public ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container) {

        ViewGroup gridViewTab = (ViewGroup) inflater.inflate(
                R.layout.fragment_grid_view, container, false);

        LVATabUtilities.setUpTabBackground(gridViewTab, viewProperties);

        LinearLayout mainLinearLayout = (LinearLayout) gridViewTab.findViewById(R.id.mainLinearLayout);

        if (tabLayout.equals("Horizontal Scroll")) {

            setUpHorizontalScrollLayout(mainLinearLayout);

        } else {

            setUpTableLayout();

            mainLinearLayout.addView(tableLayout);
        }

        return gridViewTab;
    }

    /**
     * Builds a new table from videos, replacing the tableLayout field. Each change of section
     * header closes the open row and inserts a header row. A row is also closed when it reaches
     * calculateNumberOfColumns cells, or at the last video. With 3 columns and headers A, A, B the
     * result is header A, a row of two cells plus one spacer, then header B and a row of one cell
     * plus two spacers.
     */
    public void setUpTableLayout() {

        tableLayout = new TableLayout(LVATabUtilities.context);

        tableLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        ((LinearLayout.LayoutParams) tableLayout.getLayoutParams()).setMargins(0, 0, 0, 0);

        tableLayout.setBackgroundColor(Color.TRANSPARENT);

        // 2 dp in pixels, times 5, gives 10 dp at top and bottom, which is 20 pixels at density
        // 2.0. The bottom also adds the tab bar height so the last row clears the bar.
        int tableLayoutPadding = (int) (2 * (LVATabUtilities.getScreenDensity()));

        tableLayout.setPadding(0, tableLayoutPadding * 5, 0, tableLayoutPadding * 5 + LVATabUtilities.getTabBarHeight());

        // "blank" is a starting marker: the first video gets a header row unless its header is
        // exactly "blank".
        String lastSectionHeader = "blank";

        ArrayList<View> tableRowViews = new ArrayList<>();

        for (int i = 0; i < videos.length; i++) {

            if (!videos[i].getSectionHeader().equals(lastSectionHeader)) {

                lastSectionHeader = videos[i].getSectionHeader();

                if (tableRowViews.size() > 0) {

                    addRowToTableLayout(tableRowViews);

                    tableRowViews = new ArrayList<>();
                }

                addSectionHeaderToTableLayout(lastSectionHeader);
            }

            View gridViewItem = getGridViewItem(i, tableLayout, tableLayout);

            // The position tag lets getGridViewItemFromTableLayout find this cell for
            // DownloadTask.
            gridViewItem.setTag(i);

            ((LinearLayout.LayoutParams) gridViewItem.getLayoutParams()).weight = 1;

            tableRowViews.add(gridViewItem);

            // When calculateNumberOfColumns returns 0 the size test never matches, so rows are
            // closed only at header changes and at the last video.
            if (tableRowViews.size() == calculateNumberOfColumns() || i == videos.length - 1) {

                addRowToTableLayout(tableRowViews);

                tableRowViews = new ArrayList<>();
            }

        }//For Loop

    }

    /**
     * Builds one titled horizontal strip for each entry whose filename is "Thumbnail View", "VHX
     * Collection" or "VHX Product", filled with that entry's child videos; other entries are
     * skipped. It works on the layout's own table through a local variable, so the tableLayout
     * field is not set.
     */
    public void setUpHorizontalScrollLayout(LinearLayout mainLinearLayout) {

        TableLayout tableLayout = (TableLayout) mainLinearLayout.findViewById(R.id.tableLayout);

        tableLayout.setVisibility(View.VISIBLE);

        ((LinearLayout.LayoutParams) tableLayout.getLayoutParams()).setMargins(0, 0, 0, 0);
        tableLayout.setBackgroundColor(Color.TRANSPARENT);

        int tableLayoutPadding = (int) (2 * (LVATabUtilities.getScreenDensity()));

        tableLayout.setPadding(0, tableLayoutPadding * 5, 0, tableLayoutPadding * 5 + LVATabUtilities.getTabBarHeight());

        ArrayList<ArrayList<View>> tableRowViews = new ArrayList<ArrayList<View>>();

        ArrayList<View> scrollRowViews = new ArrayList<View>();

        for (int i = 0; i < videos.length; i++) {

            if (videos[i].getFilename().equals("Thumbnail View") || videos[i].getFilename().matches("VHX Collection|VHX Product")) {

                // 25 dp above each header and 8 dp of horizontal spacing, which at density 2.0 are
                // 50 and 16 pixels.
                int topMargin = (int) (25 * LVATabUtilities.getScreenDensity());
                int horizontalMargin = (int) (8 * LVATabUtilities.getScreenDensity());

                LinearLayout.LayoutParams hsvLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                HorizontalScrollView scrollView = new HorizontalScrollView(LVATabUtilities.context);
                scrollView.setLayoutParams(hsvLayoutParams);

                scrollView.setBackgroundColor(Color.TRANSPARENT);

                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                LinearLayout horizontalVideos = new LinearLayout(LVATabUtilities.context);
                horizontalVideos.setLayoutParams(linearLayoutParams);
                horizontalVideos.setOrientation(LinearLayout.HORIZONTAL);

                horizontalVideos.setBackgroundColor(Color.TRANSPARENT);

                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                LinearLayout header = new LinearLayout(LVATabUtilities.context);
                header.setLayoutParams(ll);

                TextView headerText = new TextView(LVATabUtilities.context);

                linearLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                headerText.setLayoutParams(linearLayoutParams);
                ((LinearLayout.LayoutParams) headerText.getLayoutParams()).setMargins(horizontalMargin, topMargin, 0, 0);

                headerText.setText(videos[i].getDisplayName());
                headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);
                headerText.setTextColor(Color.WHITE);
                headerText.setTypeface(LVATabUtilities.latoRegular);

                header.addView(headerText);
                tableLayout.addView(header);

                LVAVideo[] videosToPutInHorizontalScroll;

                // Child arrays come from vhxItems, keyed by the ID alone for a product, or by the
                // filename without whitespace plus the ID for a collection. Ordinary tabs load
                // them with getTabData, using the entry's position i as the sub-tab number.
                if (tabType.equals("VHX View")) {

                    if (videos[i].getFilename().equals("VHX Product")) {
                        videosToPutInHorizontalScroll = LVATabUtilities.vhxItems.get(videos[i].getID());
                    } else {
                        videosToPutInHorizontalScroll = LVATabUtilities.vhxItems.get(videos[i].getFilename().replaceAll("\\s+", "") + videos[i].getID());
                    }

                } else {

                    videosToPutInHorizontalScroll = LVATabUtilities.getTabData(tabNumber, i, -1);
                }

                // A missing child array raises NullPointerException in the loop, which is printed.
                // The header has already been added, so it stays with no strip under it.
                try {

                    for (int j = 0; j < videosToPutInHorizontalScroll.length; j++) {

                        Log.e("BRIDENO", "Adding video " + j);

                        View gridViewItem = getHorizontalScrollViewItem(j, videosToPutInHorizontalScroll, horizontalVideos);

                        ((LinearLayout.LayoutParams) gridViewItem.getLayoutParams()).leftMargin = horizontalMargin;

                        scrollRowViews.add(gridViewItem);

                        horizontalVideos.addView(gridViewItem);
                    }

                    tableRowViews.add(scrollRowViews);

                    // A row of blank spacer views is placed above the strip.
                    addRowToHorizontalLayout(tableLayout, tableRowViews);

                    scrollView.addView(horizontalVideos);
                    tableLayout.addView(scrollView);

                } catch (NullPointerException e) {

                    e.printStackTrace();
                }

            }

        }//For Loop
    }

    /**
     * Adds one table row from the given cells. Every cell gets width 0 and the same weight, so
     * cells share the width equally. Blank views pad short rows, so a last row of 1 cell in 3
     * columns keeps that cell one third wide. With several columns the first cell has 8 dp on both
     * sides and the rest 8 dp on the right, giving equal gaps; a single column gets no side
     * margins. A 25 dp bottom margin separates rows.
     */
    public void addRowToTableLayout(ArrayList<View> tableRowViews) {

        int topMargin = (int) (25 * LVATabUtilities.getScreenDensity());
        int horizontalMargin = (int) (8 * LVATabUtilities.getScreenDensity());

        TableRow.LayoutParams tableRowParamsNoHorizontalPadding = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowParamsNoHorizontalPadding.setMargins(0, 0, 0, topMargin);

        TableRow.LayoutParams tableRowParamsWithHorizontalPadding = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowParamsWithHorizontalPadding.setMargins(0, 0, horizontalMargin, topMargin);

        TableRow.LayoutParams tableRowParamsWithHorizontalPaddingFirstColumn = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowParamsWithHorizontalPaddingFirstColumn.setMargins(horizontalMargin, 0, horizontalMargin, topMargin);

        TableRow tableRow = new TableRow(LVATabUtilities.context);

        if (calculateNumberOfColumns() == 1) {

            //For Loop
            for (int i = 0; i < tableRowViews.size(); i++) {

                tableRow.addView(tableRowViews.get(i), tableRowParamsNoHorizontalPadding);
            }

            for (int i = tableRowViews.size(); i < calculateNumberOfColumns(); i++) {

                tableRow.addView(new View(LVATabUtilities.context), tableRowParamsNoHorizontalPadding);
            }

        } else {

            //For Loop
            for (int i = 0; i < tableRowViews.size(); i++) {

                if (i == 0) {
                    tableRow.addView(tableRowViews.get(i), tableRowParamsWithHorizontalPaddingFirstColumn);
                } else {
                    tableRow.addView(tableRowViews.get(i), tableRowParamsWithHorizontalPadding);
                }

            }

            for (int i = tableRowViews.size(); i < calculateNumberOfColumns(); i++) {

                tableRow.addView(new View(LVATabUtilities.context), tableRowParamsWithHorizontalPadding);
            }
        }

        tableLayout.addView(tableRow, new TableLayout.LayoutParams());
    }

    /**
     * Adds a row made only of blank views with 8 dp side margins and no vertical margins, one per
     * list entry, padded up to the column count. It carries no content and only adds space.
     */
    public void addRowToHorizontalLayout(TableLayout tableLayout, ArrayList<ArrayList<View>> tableRowViews) {

        int horizontalMargin = (int) (8 * LVATabUtilities.getScreenDensity());

        TableRow.LayoutParams tableRowParamsNoHorizontalPadding = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowParamsNoHorizontalPadding.setMargins(0, 0, 0, 0);

        TableRow.LayoutParams tableRowParamsWithHorizontalPadding = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowParamsWithHorizontalPadding.setMargins(0, 0, horizontalMargin, 0);

        TableRow.LayoutParams tableRowParamsWithHorizontalPaddingFirstColumn = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowParamsWithHorizontalPaddingFirstColumn.setMargins(horizontalMargin, 0, horizontalMargin, 0);

        TableRow tableRow = new TableRow(LVATabUtilities.context);

        if (calculateNumberOfColumns() == 1) {

            //For Loop
            for (int i = 0; i < tableRowViews.size(); i++) {

                tableRow.addView(new View(LVATabUtilities.context), tableRowParamsWithHorizontalPadding);
            }

            for (int i = tableRowViews.size(); i < calculateNumberOfColumns(); i++) {

                tableRow.addView(new View(LVATabUtilities.context), tableRowParamsNoHorizontalPadding);
            }

        } else {

            //For Loop
            for (int i = 0; i < tableRowViews.size(); i++) {

                if (i == 0) {
                    tableRow.addView(new View(LVATabUtilities.context), tableRowParamsWithHorizontalPadding);
                } else {
                    tableRow.addView(new View(LVATabUtilities.context), tableRowParamsWithHorizontalPadding);
                }

            }

            for (int i = tableRowViews.size(); i < calculateNumberOfColumns(); i++) {

                tableRow.addView(new View(LVATabUtilities.context), tableRowParamsWithHorizontalPadding);
            }
        }

        tableLayout.addView(tableRow, new TableLayout.LayoutParams());
    }

    /**
     * Inflates one table cell for videos[position] and sets its label, running-time text and
     * thumbnail. It then adds the buttons and click handlers that fit the entry's type, price and
     * purchase state. convertView is not read.
     */
    public View getGridViewItem(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View gridViewItem;

        // Both branches inflate grid_item5, so the tab type does not change the cell layout here.
        if (tabType.equals("Thumbnail View")) {

            gridViewItem = inflater.inflate(
                    R.layout.grid_item5, parent,
                    false);

        } else {

            gridViewItem = inflater.inflate(
                    R.layout.grid_item5, parent, false);
        }

        RelativeLayout mainRL = (RelativeLayout) gridViewItem.findViewById(R.id.mainRelativeLayout);

        RelativeLayout thumbnailRL = (RelativeLayout) mainRL.findViewById(R.id.thumbnailRL);
        RelativeLayout labelRL = (RelativeLayout) mainRL.findViewById(R.id.labelRL);

        TextView textView = (TextView) gridViewItem
                .findViewById(R.id.labelTextView);

        TextView labelRunningTime = (TextView) gridViewItem
                .findViewById(R.id.labelRunningTime);

        textView.setText(videos[position].getDisplayName());

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(LVATabUtilities.latoRegular);
        if (LVATabUtilities.getAppProperty("SKU").equals("ShazzyFitness")) {

            textView.setGravity(Gravity.CENTER);
        }

        // Extra right padding equal to the round button's width keeps the label text clear of the
        // button placed at the right of labelRL.
        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight() + roundButtonWidth, textView.getPaddingBottom());

        GradientDrawable labelBackground = new GradientDrawable();
        labelBackground.setColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "LabelHEX", viewProperties, "#FFFFFF")));
        labelBackground.setCornerRadius((int) (2 * LVATabUtilities.getScreenDensity()));

        labelRL.setBackgroundColor(Color.parseColor("#55000000"));

        labelRunningTime.setTextColor(Color.WHITE);
        labelRunningTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (labelFontSize * .5));
        labelRunningTime.setTypeface(LVATabUtilities.latoRegular);

        // Any value other than empty, "0" or "1" is shown as a count, such as "12 VIDEOS"; those
        // three fall through to the running time.
        if (!videos[position].getNumberOfVideosInSubTabs().equals("") && !videos[position].getNumberOfVideosInSubTabs().equals("0") && !videos[position].getNumberOfVideosInSubTabs().equals("1")) {

            labelRunningTime.setText(videos[position].getNumberOfVideosInSubTabs() + " VIDEOS");

        } else {

            if (!tabType.equals("VHX View")) {

                // Seconds become whole minutes plus one: 59 s gives 0 + 1 = 1 MIN, 60 s gives 2
                // MINS and 125 s gives 3 MINS.
                int runningTimeInMins = (videos[position].getRunningTime() / 60) + 1;

                if (runningTimeInMins == 1) {
                    labelRunningTime.setText("" + runningTimeInMins + " MIN");
                } else {
                    labelRunningTime.setText("" + runningTimeInMins + " MINS");
                }

            } else {

                // For "VHX View" the stored running time is shown as minutes without conversion.
                int runningTimeInMins = videos[position].getRunningTime();

                if (runningTimeInMins == 1) {
                    labelRunningTime.setText("" + runningTimeInMins + " MIN");
                } else {
                    labelRunningTime.setText("" + runningTimeInMins + " MINS");
                }
            }

        }

        String videoTitle = videos[position].getDisplayName();

        ImageView thumbnailImage = (ImageView) gridViewItem
                .findViewById(R.id.thumbnailImage);

        ImageView playSymbolImage = (ImageView) gridViewItem.findViewById(R.id.playSymbolImage);

        final ProgressBar loadingIcon = (ProgressBar) gridViewItem.findViewById(R.id.loadingIcon);

        TextView runningTimeView = ((TextView) gridViewItem.findViewById(R.id.runningTime));

        final int reducedThumbnailID;

        String thumbnailURI;

        if (videos[position].thumbnailIsLocal()) {

            // getIdentifier returns 0 when no drawable named "reduced_" plus the thumbnail name
            // exists. The id is passed to Glide as a resource URI.
            reducedThumbnailID = LVATabUtilities.context.getResources().getIdentifier("reduced_" + videos[position].getThumbnailName(), "drawable", LVATabUtilities.context.getPackageName());

            thumbnailURI = "android.resource://" + LVATabUtilities.context.getPackageName() + "/" + reducedThumbnailID;

        } else{

            thumbnailURI = videos[position].getThumbnailSmall();

        }

        // Glide.with(this) ties the request to the fragment's lifecycle. On success the spinner is
        // hidden, and PDF and MP3 thumbnails, plus portrait thumbnails of other types, are drawn
        // CENTER_INSIDE. Both callbacks return false so Glide still sets the image itself; on
        // failure the spinner stays visible.
        Glide.with(this)
                       .load(thumbnailURI)
                .fitCenter()
                .listener(new RequestListener<String, GlideDrawable>() {

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false; // important to return false so the error placeholder can be placed
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                        loadingIcon.setVisibility(View.GONE);

                        if (videos[position].getVideoType().equals("openPDF")) {

                            Log.e("BRIDENO", "videoType is openPDF!");

                            thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                        } else if (videos[position].getVideoType().equals("openMP3")) {

                            thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                        } else if (videos[position].getVideoType().equals("goToAnotherView")) {

                            if (LVATabUtilities.imageIsPortrait(videos[position].getThumbnail(LVATabUtilities.context))) {

                                thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            }

                        } else {

                            if (LVATabUtilities.imageIsPortrait(videos[position].getThumbnail(LVATabUtilities.context))) {

                                thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            }
                        }

                        return false;
                    }//onResourceReady

                })
                .into(thumbnailImage);

        // The image background uses the tab's LabelHEX colour, white by default. The chain below
        // then picks the controls. Free navigation entries get a go-to button, and other free
        // items except PDF and MP3 get play or download. Paid navigation entries get purchase. PDF
        // and MP3 hide the running time and get play when purchased or free, purchase otherwise.
        // Bundles get purchase only while unpurchased, and everything else gets play when
        // purchased and purchase otherwise.
        thumbnailImage.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "LabelHEX", viewProperties, "#FFFFFF")));

        //Add buttons depending upon if the item has been purchased or not.

        if (videos[position].getProductId().equals("free") && videos[position].getVideoType().equals("goToAnotherView")) {

            addGoToAnotherViewButton(mainRL, labelRL, position, videos);

        } else if (videos[position].getProductId().equals("free") && !videos[position].getVideoType().equals("openPDF") && !videos[position].getVideoType().equals("openMP3")) {

            addPlayVideoButton(mainRL, labelRL, position, videos);

        } else if (videos[position].getVideoType().equals("goToAnotherView")) {

            addPurchaseButton(mainRL, labelRL, position, videos);

        } else if (videos[position].getVideoType().equals("openPDF") || videos[position].getVideoType().equals("openMP3")) {

            hideRunningTime(mainRL);

            if (videos[position].getPurchased() || videos[position].getProductId().equals("free")) {

                addPlayVideoButton(mainRL, labelRL, position, videos);

            } else {

                addPurchaseButton(mainRL, labelRL, position, videos);
            }

        } else if (videos[position].getVideoType().equals("buyBundle") || videos[position].getVideoType().equals("BuyAll")) {

            if (!videos[position].getPurchased()) {
                addPurchaseButton(mainRL, labelRL, position, videos);
            }

        } else {

            if (videos[position].getPurchased()) {

                addPlayVideoButton(mainRL, labelRL, position, videos);

            } else {

                addPurchaseButton(mainRL, labelRL, position, videos);
            }
        }

        return gridViewItem;
    }

    /**
     * Builds a 200 dp wide card for a horizontal strip. It mirrors getGridViewItem, but the array
     * is a parameter, so position indexes the strip's child array rather than the videos field. It
     * sets no label text size and uses the click-only overloads with no round button. Purchased
     * ordinary videos open the details screen and hide the lock symbol instead of getting play
     * controls.
     */
    public View getHorizontalScrollViewItem(int position, LVAVideo[] videos, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View horizontalViewItem;

        horizontalViewItem = inflater.inflate(
                R.layout.horizontal_item, parent,
                false);

        RelativeLayout mainRL = (RelativeLayout) horizontalViewItem.findViewById(R.id.mainRelativeLayout);

        RelativeLayout thumbnailRL = (RelativeLayout) mainRL.findViewById(R.id.thumbnailRL);

        TextView textView = (TextView) horizontalViewItem
                .findViewById(R.id.labelTextView);

        TextView labelRunningTime = (TextView) horizontalViewItem
                .findViewById(R.id.labelRunningTime);

        // 200 dp in pixels, for example 400 at density 2.0.
        mainRL.getLayoutParams().width = (int) (200 * LVATabUtilities.getScreenDensity());

        textView.setText(videos[position].getDisplayName());

        textView.setTextColor(Color.WHITE);
        textView.setTypeface(LVATabUtilities.latoRegular);
        if (LVATabUtilities.getAppProperty("SKU").equals("ShazzyFitness")) {

            textView.setGravity(Gravity.CENTER);
        }

        labelRunningTime.setTextColor(Color.WHITE);
        labelRunningTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (labelFontSize * .5));
        labelRunningTime.setTypeface(LVATabUtilities.latoRegular);

        if (!videos[position].getNumberOfVideosInSubTabs().equals("") && !videos[position].getNumberOfVideosInSubTabs().equals("0") && !videos[position].getNumberOfVideosInSubTabs().equals("1")) {

            labelRunningTime.setText(videos[position].getNumberOfVideosInSubTabs() + " VIDEOS");

        } else {

            if (!tabType.equals("VHX View")) {

                int runningTimeInMins = (videos[position].getRunningTime() / 60) + 1;

                if (runningTimeInMins == 1) {
                    labelRunningTime.setText(runningTimeInMins + " MIN");
                } else {
                    labelRunningTime.setText(runningTimeInMins + " MINS");
                }

            } else {

                int runningTimeInMins = videos[position].getRunningTime();

                if (runningTimeInMins == 1) {
                    labelRunningTime.setText(runningTimeInMins + " MIN");
                } else {
                    labelRunningTime.setText(runningTimeInMins + " MINS");
                }
            }

        }

        String videoTitle = videos[position].getDisplayName();

        ImageView thumbnailImage = (ImageView) horizontalViewItem
                .findViewById(R.id.thumbnailImage);

        ImageView lockSymbolImage = (ImageView) horizontalViewItem.findViewById(R.id.lockSymbolImage);

        final ProgressBar loadingIcon = (ProgressBar) horizontalViewItem.findViewById(R.id.loadingIcon);

        final int reducedThumbnailID;

        String thumbnailURI;

        if (videos[position].thumbnailIsLocal()) {

            reducedThumbnailID = LVATabUtilities.context.getResources().getIdentifier("reduced_" + videos[position].getThumbnailName(), "drawable", LVATabUtilities.context.getPackageName());

            thumbnailURI = "android.resource://" + LVATabUtilities.context.getPackageName() + "/" + reducedThumbnailID;

        } else{

            thumbnailURI = videos[position].getThumbnailSmall();

        }

        Glide.with(this)
                .load(thumbnailURI)
                .fitCenter()
                .listener(new RequestListener<String, GlideDrawable>() {

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false; // important to return false so the error placeholder can be placed
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                        loadingIcon.setVisibility(View.GONE);

                        if (videos[position].getVideoType().equals("openPDF")) {

                            Log.e("BRIDENO", "videoType is openPDF!");

                            thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                        } else if (videos[position].getVideoType().equals("openMP3")) {

                            thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                        } else if (videos[position].getVideoType().equals("goToAnotherView")) {

                            if (LVATabUtilities.imageIsPortrait(videos[position].getThumbnail(LVATabUtilities.context))) {

                                thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            }

                        } else {

                            if (LVATabUtilities.imageIsPortrait(videos[position].getThumbnail(LVATabUtilities.context))) {

                                thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            }
                        }

                        return false;
                    }//onResourceReady

                })
                .into(thumbnailImage);

        thumbnailImage.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "LabelHEX", viewProperties, "#FFFFFF")));

        //Add buttons depending upon if the item has been purchased or not.

        if (videos[position].getProductId().equals("free") && videos[position].getVideoType().equals("goToAnotherView")) {

            addGoToAnotherViewButton(mainRL, position, videos);

        } else if (videos[position].getProductId().equals("free") && !videos[position].getVideoType().equals("openPDF") && !videos[position].getVideoType().equals("openMP3")) {

            addPlayVideoButton(mainRL, position, videos);

        } else if (videos[position].getVideoType().equals("goToAnotherView")) {

            addPurchaseButton(mainRL, position, videos);

        } else if (videos[position].getVideoType().equals("openPDF") || videos[position].getVideoType().equals("openMP3")) {

            hideRunningTime(mainRL);

            if (videos[position].getPurchased() || videos[position].getProductId().equals("free")) {

                addPlayVideoButton(mainRL, position, videos);

            } else {

                addPurchaseButton(mainRL, position, videos);
            }

        } else if (videos[position].getVideoType().equals("buyBundle") || videos[position].getVideoType().equals("BuyAll")) {

            if (!videos[position].getPurchased()) {

                addPurchaseButton(mainRL, position, videos);
            }

        } else {

            if (videos[position].getPurchased()) {

                addDetailsButton(mainRL, position, videos);
                hideLockedSymbol(mainRL);

            } else {

                addPurchaseButton(mainRL, position, videos);
            }
        }

        return horizontalViewItem;
    }

    /**
     * INVISIBLE keeps the lock's space in the layout, so the card's contents do not shift.
     */
    private void hideLockedSymbol(RelativeLayout mainRL) {

        ImageView lockSymbolImage = (ImageView) mainRL.findViewById(R.id.lockSymbolImage);

        lockSymbolImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Records position as the shared index before opening details, since showDetailsScreen reads
     * indexOfVideoToPlay to build the up-next list and record the displayed position.
     */
    public void addDetailsButton(RelativeLayout mainRL, final int position, final LVAVideo[] videos) {

        mainRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                LVATabUtilities.indexOfVideoToPlay = position;

                showDetailsScreen(videos, videos[position]);
            }
        });
    }

    /**
     * Opens a FullScreenPreview4 for video, with the rest of the array after indexOfVideoToPlay as
     * its up-next list and colours taken from the tab properties. The caller must set
     * indexOfVideoToPlay to the video's position in videos first.
     */
    public void showDetailsScreen(LVAVideo[] videos, LVAVideo video) {

        FullScreenPreview4 detailsScreen = new FullScreenPreview4();

        // Only entries after the current one are passed: length 5 at index 2 copies positions 3
        // and 4, and the last entry gets no list.
        if (videos.length - 1 > LVATabUtilities.indexOfVideoToPlay) {

            detailsScreen.setUpNextVideosArray(Arrays.copyOfRange(videos, LVATabUtilities.indexOfVideoToPlay + 1, videos.length));
        }

        detailsScreen.tabNumber = tabNumber;
        detailsScreen.subTabNumber = subTabNumber;
        detailsScreen.subSubTabNumber = subSubTabNumber;
        detailsScreen.videoPosition = LVATabUtilities.indexOfVideoToPlay;

        // videoToDisplay and vhxVideo are static on FullScreenPreview4, so they hold the values
        // for the most recently opened details screen.
        FullScreenPreview4.videoToDisplay = video;

        detailsScreen.titleBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", viewProperties, "#1E1E1E"));
        detailsScreen.titleFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "ButtonTextHEX", viewProperties, "#FFFFFF"));
        detailsScreen.runningTimeBackgroundHEX = Color.BLACK;
        detailsScreen.runningTimeFontHEX = Color.WHITE;
        detailsScreen.descriptionBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "LabelHEX", viewProperties, "#1E1E1E"));
        detailsScreen.descriptionFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "") + "LabelTextHEX", viewProperties, "#FFFFFF"));

        FullScreenPreview4.vhxVideo = tabType.equals("VHX View");

        // Records where the details screen sits. From a top-level tab the chosen index becomes the
        // sub-tab, and the tab is 0 when the search view is loaded. From a sub-tab the index
        // becomes the sub-sub-tab.
        if (subTabNumber == -1) {

            if (LVATabUtilities.searchViewAlreadyLoaded() == true) {

                LVATabUtilities.tabBeingDisplayed = 0;

            } else {

                LVATabUtilities.tabBeingDisplayed = tabNumber;
            }

            LVATabUtilities.subTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
            LVATabUtilities.subSubTabBeingDisplayed = subSubTabNumber;
        } else {

            LVATabUtilities.tabBeingDisplayed = tabNumber;
            LVATabUtilities.subTabBeingDisplayed = subTabNumber;
            LVATabUtilities.subSubTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
        }

        LVATabUtilities.addFragmentToCurrentFragment(detailsScreen, "DetailsScreen", false);
    }

    /**
     * Adds a go-to round button, and makes both the button and the whole cell open a child view
     * chosen by the entry's filename: a chapter list, list view, thumbnail tab, about tab, or a
     * VHX collection or product. Other filenames do nothing. Both tabType branches create the same
     * button.
     */
    public void addGoToAnotherViewButton(RelativeLayout mainRL, final RelativeLayout labelRL, final int position, final LVAVideo[] videos) {

        final ImageButton roundButton;

        if (tabType.equals("Thumbnail View")) {

            roundButton = addRoundButton(labelRL, position, "goToAnotherView", Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", viewProperties, "#999999")), Color.WHITE);

        } else {

            roundButton = addRoundButton(labelRL, position, "goToAnotherView", Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", viewProperties, "#999999")), Color.WHITE);

        }

        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                Log.d("BRIDENO", "Main RL Clicked! Tag - " + position);

                if (videos[position].getFilename().equals("Video With Chapter List")) {

                    Log.d("BRIDENO", "Open Video With Chapter List!");

                    Fragment subTab = new LVAGridChaptersTab();

                    // From a top-level tab the clicked position becomes the child's sub-tab
                    // number, with sub-sub-tab -1. From a sub-tab it becomes the sub-sub-tab
                    // number. The same numbers are written to LVATabUtilities so its displayed
                    // position matches the child.
                    if (subTabNumber == -1) {

                        LVATabUtilities.subTabBeingDisplayed = position;


                        LVATabUtilities.subSubTabBeingDisplayed = -1;
                        ((LVAGridChaptersTab) subTab).setTabPosition(tabNumber);
                        ((LVAGridChaptersTab) subTab).setSubTabNumber(position);
                        ((LVAGridChaptersTab) subTab).setSubSubTabNumber(-1);


                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);

                    } else {

                        LVATabUtilities.subSubTabBeingDisplayed = position;


                        ((LVAGridChaptersTab) subTab).setTabPosition(tabNumber);
                        ((LVAGridChaptersTab) subTab).setSubTabNumber(subTabNumber);
                        ((LVAGridChaptersTab) subTab).setSubSubTabNumber(position);

                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }

                    ((LVAGridChaptersTab) subTab).setMainVideoDetails(videos[position]);
                }

                else if (videos[position].getFilename().equals("List View")) {

                    Log.d("BRIDENO", "Open Grid All Tab!");

                    Fragment subTab = new LVAGridAllTab2();

                    if (subTabNumber == -1) {

                        LVATabUtilities.subTabBeingDisplayed = position;
                        LVATabUtilities.subSubTabBeingDisplayed = -1;
                        ((LVAGridAllTab2) subTab).setTabPosition(tabNumber);
                        ((LVAGridAllTab2) subTab).setSubTabNumber(position);
                        ((LVAGridAllTab2) subTab).setSubSubTabNumber(-1);


                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);

                    } else {

                        LVATabUtilities.subSubTabBeingDisplayed = position;


                        ((LVAGridAllTab2) subTab).setTabPosition(tabNumber);
                        ((LVAGridAllTab2) subTab).setSubTabNumber(subTabNumber);
                        ((LVAGridAllTab2) subTab).setSubSubTabNumber(position);

                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }
                }

                else if (videos[position].getFilename().equals("Thumbnail View")) {

                    Log.d("BRIDENO", "Open Thumbnail Tab!");

                    Fragment subTab = new LVAVideoTab();

                    if (subTabNumber == -1) {

                        Log.e("BRIDENO", "Position clicked - " + position);
                        Log.e("BRIDENO", "NUMBER OF VIDEOS IN SUB TABS - " + videos[position].getNumberOfVideosInSubTabs());

                        LVATabUtilities.subTabBeingDisplayed = position;
                        LVATabUtilities.subSubTabBeingDisplayed = -1;
                        ((LVAVideoTab) subTab).setTabPosition(tabNumber);
                        ((LVAVideoTab) subTab).setSubTabNumber(position);
                        ((LVAVideoTab) subTab).setSubSubTabNumber(-1);


                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);

                    } else {

                        LVATabUtilities.subSubTabBeingDisplayed = position;


                        ((LVAVideoTab) subTab).setTabPosition(tabNumber);
                        ((LVAVideoTab) subTab).setSubTabNumber(subTabNumber);
                        ((LVAVideoTab) subTab).setSubSubTabNumber(position);

                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }

                } else if (videos[position].getFilename().equals("About Tab")) {

                    Log.d("BRIDENO", "Open About Tab!");

                    Fragment subTab = new LVAAboutTabPlain();

                    if (subTabNumber == -1) {

                        LVATabUtilities.subTabBeingDisplayed = position;
                        LVATabUtilities.subSubTabBeingDisplayed = -1;

                        ((LVAAboutTabPlain) subTab).setPosition(tabNumber);
                        ((LVAAboutTabPlain) subTab).subTabNumber = position;
                        ((LVAAboutTabPlain) subTab).subSubTabNumber = -1;

                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);

                    } else {

                        LVATabUtilities.subSubTabBeingDisplayed = position;


                        ((LVAAboutTabPlain) subTab).setPosition(tabNumber);
                        ((LVAAboutTabPlain) subTab).subTabNumber = subTabNumber;
                        ((LVAAboutTabPlain) subTab).subSubTabNumber = position;

                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }

                }

                else if (videos[position].getFilename().matches("VHX Collection|VHX Product")){

                    Log.d("BRIDENO", "Open VHX Collection!");

                    // A collection or product opens as a "VHX View" keyed by the filename without
                    // whitespace plus the ID, the same key allVHXDataHasLoaded checks. No tab
                    // numbers are set, so they stay -1.
                    Fragment subTab = new LVAVideoTab();

                    ((LVAVideoTab) subTab).setTabType("VHX View");
                    
                    Log.d("BRIDENO", "Going to collection - " + videos[position].getID());

                    ((LVAVideoTab) subTab).setVHXCollectionOrProductID(videos[position].getFilename().replaceAll("\\s+", "") + videos[position].getID());

                    LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);

                }

            }
        };

        roundButton.setOnClickListener(goToAnotherViewClickHandler);
        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }

    /**
     * Same dispatch as the four-argument overload but with no round button; only the whole card is
     * clickable.
     */
    public void addGoToAnotherViewButton(RelativeLayout mainRL, final int position, final LVAVideo[] videos) {

        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                Log.d("BRIDENO", "Main RL Clicked! Tag - " + position);

                if (videos[position].getFilename().equals("Video With Chapter List")) {

                    Log.d("BRIDENO", "Open Video With Chapter List!");

                    Fragment subTab = new LVAGridChaptersTab();

                    if (subTabNumber == -1) {

                        LVATabUtilities.subTabBeingDisplayed = position;
                        LVATabUtilities.subSubTabBeingDisplayed = -1;
                        ((LVAGridChaptersTab) subTab).setTabPosition(tabNumber);
                        ((LVAGridChaptersTab) subTab).setSubTabNumber(position);
                        ((LVAGridChaptersTab) subTab).setSubSubTabNumber(-1);

                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);

                    } else {

                        LVATabUtilities.subSubTabBeingDisplayed = position;


                        ((LVAGridChaptersTab) subTab).setTabPosition(tabNumber);
                        ((LVAGridChaptersTab) subTab).setSubTabNumber(subTabNumber);
                        ((LVAGridChaptersTab) subTab).setSubSubTabNumber(position);

                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }

                    ((LVAGridChaptersTab) subTab).setMainVideoDetails(videos[position]);
                }

                else if (videos[position].getFilename().equals("List View")) {

                    Log.d("BRIDENO", "Open Grid All Tab!");

                    Fragment subTab = new LVAGridAllTab2();

                    if (subTabNumber == -1) {

                        LVATabUtilities.subTabBeingDisplayed = position;
                        LVATabUtilities.subSubTabBeingDisplayed = -1;
                        ((LVAGridAllTab2) subTab).setTabPosition(tabNumber);
                        ((LVAGridAllTab2) subTab).setSubTabNumber(position);
                        ((LVAGridAllTab2) subTab).setSubSubTabNumber(-1);


                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);

                    } else {

                        LVATabUtilities.subSubTabBeingDisplayed = position;


                        ((LVAGridAllTab2) subTab).setTabPosition(tabNumber);
                        ((LVAGridAllTab2) subTab).setSubTabNumber(subTabNumber);
                        ((LVAGridAllTab2) subTab).setSubSubTabNumber(position);

                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }
                }

                else if (videos[position].getFilename().equals("Thumbnail View")) {

                    Log.d("BRIDENO", "Open Thumbnail Tab!");

                    Fragment subTab = new LVAVideoTab();

                    if (subTabNumber == -1) {

                        Log.e("BRIDENO", "Position clicked - " + position);
                        Log.e("BRIDENO", "NUMBER OF VIDEOS IN SUB TABS - " + videos[position].getNumberOfVideosInSubTabs());

                        LVATabUtilities.subTabBeingDisplayed = position;
                        LVATabUtilities.subSubTabBeingDisplayed = -1;
                        ((LVAVideoTab) subTab).setTabPosition(tabNumber);
                        ((LVAVideoTab) subTab).setSubTabNumber(position);
                        ((LVAVideoTab) subTab).setSubSubTabNumber(-1);


                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);

                    } else {

                        LVATabUtilities.subSubTabBeingDisplayed = position;


                        ((LVAVideoTab) subTab).setTabPosition(tabNumber);
                        ((LVAVideoTab) subTab).setSubTabNumber(subTabNumber);
                        ((LVAVideoTab) subTab).setSubSubTabNumber(position);

                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }

                }

                else if (videos[position].getFilename().equals("About Tab")) {

                    Log.d("BRIDENO", "Open About Tab!");

                    Fragment subTab = new LVAAboutTabPlain();

                    if (subTabNumber == -1) {

                        LVATabUtilities.subTabBeingDisplayed = position;
                        LVATabUtilities.subSubTabBeingDisplayed = -1;
                        ((LVAAboutTabPlain) subTab).setPosition(tabNumber);
                        ((LVAAboutTabPlain) subTab).subTabNumber = position;
                        ((LVAAboutTabPlain) subTab).subSubTabNumber = -1;

                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);

                    } else {

                        LVATabUtilities.subSubTabBeingDisplayed = position;


                        ((LVAAboutTabPlain) subTab).setPosition(tabNumber);
                        ((LVAAboutTabPlain) subTab).subTabNumber = subTabNumber;
                        ((LVAAboutTabPlain) subTab).subSubTabNumber = position;

                        LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                    }

                }

                else if (videos[position].getFilename().matches("VHX Collection|VHX Product")){

                    Log.d("BRIDENO", "Open VHX Collection!");

                    Fragment subTab = new LVAVideoTab();

                    ((LVAVideoTab) subTab).setTabType("VHX View");

                    Log.d("BRIDENO", "Going to collection - " + videos[position].getID());

                    ((LVAVideoTab) subTab).setVHXCollectionOrProductID(videos[position].getFilename().replaceAll("\\s+", "") + videos[position].getID());

                    LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);

                }

            }
        };

        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }

    /**
     * Sets controls by the download state from isDownloaded. A downloaded entry gets a delete
     * button with a confirmation dialog, and a cell tap opens the local copy. A downloading entry
     * gets a delete button that cancels the download and no cell tap handler. Otherwise the entry
     * gets a download button, and a cell tap downloads PDFs or streams other types with playVideo
     * from time "0".
     */
    public void addPlayVideoButton(RelativeLayout mainRL, final RelativeLayout labelRL, final int position, final LVAVideo[] videos) {

        if (videos[position].isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADED) {

            final ImageButton roundButton = addRoundButton(labelRL, position, "delete", Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", viewProperties, "#999999")), Color.WHITE);

            mainRL.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {


                    if (videos[position].getVideoType().equals("openPDF")) {

                        // PDFs open through an app chooser with a file URI of the local copy. When
                        // no app can handle it, ActivityNotFoundException is caught and nothing
                        // else happens.
                        File file = new File(LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[position].getS3Filename().replaceAll("\\s+", ""));

                        Intent target = new Intent(Intent.ACTION_VIEW);
                        target.setDataAndType(Uri.fromFile(file), "application/pdf");
                        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        Intent intent = Intent.createChooser(target, "Open File");
                        try {
                            LVATabUtilities.mainActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app is available to open the PDF.
                        }

                    } else {

                        LVATabUtilities.playVideoFromFile(videos[position].getS3Filename().replaceAll("\\s+", ""));
                    }

                }
            });

            roundButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    // "Yes" is attached as the negative button and "Cancel" as the positive one.
                    // Deleting runs only from the "Yes" listener, and the tab is then redrawn.
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                            .setTitle("Are you sure you would like to delete this video?")
                            .setNegativeButton("Yes", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    videos[position].deleteVideo(LVATabUtilities.context);
                                    LVATabUtilities.detachAndAttachFragment(tabNumber);
                                }
                            }).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            });

        } else if (videos[position].isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADING) {

            final ImageButton roundButton = addRoundButton(labelRL, position, "delete", Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", viewProperties, "#999999")), Color.WHITE);

            roundButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    // Cancels the running download.

                    LVATabUtilities.indexOfVideoToPlay = position;

                    cancelVideoDownload();

                }
            });

        } else {

            final ImageButton roundButton = addRoundButton(labelRL, position, "download", Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", viewProperties, "#999999")), Color.WHITE);

            mainRL.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    // A PDF is downloaded on tap rather than streamed, so it can then be opened
                    // from local storage.
                    if (videos[position].getVideoType().equals("openPDF")) {

                        LVATabUtilities.indexOfVideoToPlay = position;

                        downloadVideo();

                    } else {

                        LVATabUtilities.playVideo(videos[position].getFilename(), "0");
                    }
                }
            });

            roundButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    Log.d("BRIDENO", "Round button clicked!");

                    LVATabUtilities.indexOfVideoToPlay = position;

                    downloadVideo();
                }
            });

        }
    }

    /**
     * Card version: only a downloaded entry gets a tap handler, which opens the local copy;
     * entries not downloaded get no handler at all.
     */
    public void addPlayVideoButton(RelativeLayout mainRL, final int position, final LVAVideo[] videos) {

        if (videos[position].isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADED) {

            mainRL.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {


                    if (videos[position].getVideoType().equals("openPDF")) {

                        File file = new File(LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[position].getS3Filename().replaceAll("\\s+", ""));

                        Intent target = new Intent(Intent.ACTION_VIEW);
                        target.setDataAndType(Uri.fromFile(file), "application/pdf");
                        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        Intent intent = Intent.createChooser(target, "Open File");
                        try {
                            LVATabUtilities.mainActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app is available to open the PDF.
                        }

                    } else {

                        LVATabUtilities.playVideoFromFile(videos[position].getS3Filename().replaceAll("\\s+", ""));
                    }

                }
            });

        }
    }

    /**
     * Adds a forward button. Both the button and the cell open the details screen when the tab is
     * a "VHX View", the description is longer than 5 characters, or a preview video is set;
     * otherwise they start the purchase directly. A 5-character description such as "Short" with
     * no preview goes straight to purchaseVideo.
     */
    public void addPurchaseButton(RelativeLayout mainRL, final RelativeLayout labelRL, final int position, final LVAVideo[] videos) {

        final ImageButton roundButton = addRoundButton(labelRL, position, "forward", Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", viewProperties, "#999999")), Color.WHITE);

        View.OnClickListener purchaseButtonClickHandler = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                Log.d("BRIDENO", "Main RL Clicked! Tag - " + position);

                if (tabType.equals("VHX View") || videos[position].getUnformattedDescription().length() > 5 || (!videos[position].getPreviewVideo().equals("No Preview Video") && !videos[position].getPreviewVideo().equals(""))) {

                    LVATabUtilities.indexOfVideoToPlay = position;

                    showDetailsScreen(videos, videos[position]);

                } else {

                    LVATabUtilities.purchaseVideo(videos[position].getProductId(), videos[position], Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", viewProperties, "#1E1E1E")), -1, -1, Color.BLACK);
                }
            }
        };

        mainRL.setOnClickListener(purchaseButtonClickHandler);

        roundButton.setOnClickListener(purchaseButtonClickHandler);
    }

    /**
     * Card version of addPurchaseButton with the same rule and no round button.
     */
    public void addPurchaseButton(RelativeLayout mainRL, final int position, final LVAVideo[] videos) {

        View.OnClickListener purchaseButtonClickHandler = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                Log.d("BRIDENO", "Main RL Clicked! Tag - " + position);

                if (tabType.equals("VHX View") || videos[position].getUnformattedDescription().length() > 5 || (!videos[position].getPreviewVideo().equals("No Preview Video") && !videos[position].getPreviewVideo().equals(""))) {

                    LVATabUtilities.indexOfVideoToPlay = position;

                    showDetailsScreen(videos, videos[position]);

                } else {

                    LVATabUtilities.purchaseVideo(videos[position].getProductId(), videos[position], Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", viewProperties, "#1E1E1E")), -1, -1, Color.BLACK);
                }

            }
        };

        mainRL.setOnClickListener(purchaseButtonClickHandler);
    }

    public void addDownloadPDFMP3Button(RelativeLayout thumbnailRL, RelativeLayout labelRL, int position) {

    }

    /**
     * Wraps LVATabUtilities.createRoundButton, whose layout params are cast to
     * RelativeLayout.LayoutParams. The button is placed at the right edge, centred vertically,
     * with a 25-pixel right margin. The "RoundButton" tag is how DownloadTask finds the button in
     * a cell.
     */
    public ImageButton addRoundButton(RelativeLayout containerRL, int position, String buttonType, int backgroundColor, int tintColor) {

        ImageButton roundButton = LVATabUtilities.createRoundButton(buttonType, roundButtonWidth, backgroundColor, tintColor);

        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).rightMargin = 25;

        containerRL.addView(roundButton);

        roundButton.setTag("RoundButton");

        return roundButton;
    }

    /**
     * INVISIBLE hides the running-time label for PDF and MP3 entries while keeping its space.
     */
    public void hideRunningTime(RelativeLayout mainRL) {

        Log.e("BRIDENO", "Hiding running time 2");

        TextView runningTimeView = ((TextView) mainRL.findViewById(R.id.labelRunningTime));
        runningTimeView.setVisibility(View.INVISIBLE);

    }


    /**
     * Adds a full-width row holding one centred header label, coloured by GridViewHeaderHEX and
     * GridViewHeaderTextHEX or their defaults.
     */
    public void addSectionHeaderToTableLayout(String sectionHeader) {

        TextView sectionHeaderTV = new TextView(LVATabUtilities.context);

        sectionHeaderTV.setText(sectionHeader);

        sectionHeaderTV.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderHEX", viewProperties, "#FFFFFF")));
        sectionHeaderTV.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderTextHEX", viewProperties, "#1E1E1E")));

        sectionHeaderTV.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ((LinearLayout.LayoutParams) sectionHeaderTV.getLayoutParams()).setMargins(25, 5, 25, 10);

        sectionHeaderTV.setPadding(10, 10, 10, 10);

        sectionHeaderTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        sectionHeaderTV.setGravity(Gravity.CENTER);

        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tableRowParams.setMargins(1, 1, 1, 1);

        TableRow tableRow = new TableRow(LVATabUtilities.context);

        tableRow.addView(sectionHeaderTV, tableRowParams);

        // Appended to the tableLayout field, so it must run after setUpTableLayout has created the
        // table.
        tableLayout.addView(tableRow);
    }//addSectionHeaderToTableLayout

    /**
     * Fits 300 dp cells into the shorter screen side in portrait and the longer side in landscape,
     * rounding down. At 1080 x 1920 pixels and density 3.0 a cell is 900 pixels, so portrait gives
     * 1080 / 900 = 1 and landscape gives 1920 / 900 = 2. A screen side under 300 dp gives 0.
     */
    public int calculateNumberOfColumns() {

        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);

        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        int itemWidth = (int) (LVATabUtilities.getScreenDensity() * 300);

        int numberOfColumns;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            int minScreenHeightWidth = Math.min(screenWidth, screenHeight);
            numberOfColumns = minScreenHeightWidth / itemWidth;

        } else {

            int maxScreenHeightWidth = Math.max(screenWidth, screenHeight);
            numberOfColumns = maxScreenHeightWidth / itemWidth;

        }

        return numberOfColumns;
    }

    /**
     * Finds entries whose filename, less its last four characters, appears in the URL, and sets
     * their size; it then logs all sizes and saves the array. For "Intro.mp4" the text searched
     * for is "Intro". Filenames shorter than four characters raise
     * StringIndexOutOfBoundsException.
     */
    public void updateFileSize(String urlBeingDownloaded, int fileLength) {

        for (int i = 0; i < videos.length; i++) {

            if (urlBeingDownloaded.contains(videos[i].getFilename().substring(0, videos[i].getFilename().length() - 4))) {

                videos[i].setFileSize(fileLength);
            }
        }

        printFileSizes();

        LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "");
    }

    /**
     * Returns the state constant from isDownloaded, such as LVAConstants.VIDEO_DOWNLOADED or
     * VIDEO_DOWNLOADING.
     */
    public int isVideoDownloaded(int i) {

        return videos[i].isDownloaded(LVATabUtilities.mainActivity);
    }

    /**
     * Finds a grid item by its integer tag, looking through every cell of each row. Header rows
     * and spacer views have no tag, so the exception they raise is caught and skipped.
     * When nothing matches, the result is a new View that is not attached to the table.
     */
    public View getGridViewItemFromTableLayout(int index) {

        for (int i = 0; i < tableLayout.getChildCount(); i++) {

            // The cast holds for tables from setUpTableLayout, where both cells and section
            // headers are wrapped in a TableRow.
            TableRow row = (TableRow) tableLayout.getChildAt(i);

            for (int y = 0; y < row.getChildCount(); y++)
            {
                View item = row.getChildAt(y);
                try {
                    // index is boxed to Integer, so equals matches the Integer tag set by
                    // setUpTableLayout. A null tag throws NullPointerException, which the catch
                    // below skips.
                    if (item.getTag().equals(index)) {
                        return item;
                    }

                } catch (Exception e) {


                }
            }
        }

        return new View(LVATabUtilities.context);
    }

    /**
     * Searches the top-level vhxCollections by case-insensitive substring of the display name and
     * replaces this fragment's videos with the matches. It then opens a new "VHX View" tagged
     * "SearchView" and returns the matches. An empty query changes nothing and returns the current
     * videos.
     */
    public LVAVideo[] returnSearchResult(CharSequence s) {

        LVAVideo[] results = new LVAVideo[0];

        LVAVideo[] allVideos = LVATabUtilities.vhxCollections;

        CharSequence input = s.toString().toLowerCase();

        if (input != null && input.length() != 0) {

            ArrayList<LVAVideo> searchResults = new ArrayList<LVAVideo>();

            for (int i = 0; i < allVideos.length; i++) {

                Log.e("BRIDENO", "INPUT IS --- " + input);

                if (allVideos[i].getDisplayName().toString().toLowerCase().contains(input.toString())) {
                    searchResults.add(allVideos[i]);
                }
            }

            videos = searchResults.toArray(new LVAVideo[searchResults.size()]);

            Fragment searchView = new LVAVideoTab();

            ((LVAVideoTab) searchView).setTabType("VHX View");

            // Each match overwrites the search key, so the new view gets the key of the last
            // match. With no matches the key stays empty and the view uses whatever list
            // getVideosForVHXView chooses without one.
            for (int i = 0; i < videos.length; i++) {

                ((LVAVideoTab) searchView).setVhxSearchResultID(videos[i].getFilename().replaceAll("\\s+", "") + videos[i].getID());

            }

            // The current fragment is redrawn before the search view is added on top of it.
            LVATabUtilities.detachAndAttachCurrentFragment();
            LVATabUtilities.addFragmentToCurrentFragment(searchView, "SearchView", true);

            results = videos;

        } else {

            results = videos;
        }

        return results;
    }

    /**
     * Shows the no-match dialog used by getVideosForVHXView; its OK button only dismisses it.
     */
    public void showSearchAlert() {

        new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                .setTitle("No Matched Videos Found")
                .setMessage("Attempt another search later.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * These setters must run before the fragment is shown, because onCreateView reads the values
     * they set.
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

    public void setVHXCollectionOrProductID(String productID) {

        this.vhxCollectionOrProductID = productID;
    }

    public String getTabLayout() {

        return tabLayout;
    }

    public void setTabLayout(String tabLayout) {

        this.tabLayout = tabLayout;
    }

    public String getVhxSearchResultID() {

        return vhxSearchResultID;
    }

    public void setVhxSearchResultID(String vhxSearchResultID) {

        this.vhxSearchResultID = vhxSearchResultID;
    }

    /**
     * Logs each entry's display name and file size; updateFileSize calls it after changing sizes.
     */
    public void printFileSizes() {

        for (int i = 0; i < videos.length; i++) {

            Log.d("BRIDENO", videos[i].getDisplayName() + " filesize - " + videos[i].getFileSize());
        }
    }
}
