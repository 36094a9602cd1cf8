/*
 * Shows one tab's entries as a single-column grid and handles each cell's buttons: preview,
 * details, buy, download, play, delete and open. The tab is picked by the tabNumber, subTabNumber
 * and subSubTabNumber triple, where -1 means that level is absent. Colours and entries come from
 * LVATabUtilities, and stored file sizes are laid over the entries from SharedPreferences.
 * handleButtonTouch decodes a button's tag and sets the shared LVATabUtilities.indexOfVideoToPlay
 * before it acts. downloadVideo and cancelVideoDownload both rely on that index. Downloads run as
 * DownloadTask instances kept in a static list, which outlives the fragment, and each task draws
 * its progress into the grid it is pointed at.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.brideno.core.details_video.FullScreenPreview4;
import com.brideno.core.inappbilling.util.Purchase;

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
 * Besides the grid, the class owns the media controller for the preview pane: onPrepared attaches
 * it, onTouch shows it and onStop hides it.
 */
public class LVAGridAllTab2 extends LVAFragment implements MediaPlayer.OnPreparedListener, View.OnTouchListener, LVAVideosTabInterface {
    GridView gridView;
    private String[] parentProductPrice;
    private String[] parentProductTitle;
    private String[] productPrice;
    private String[] productTitle;
    /**
     * Child fragment this tab opened most recently, through DETAILS or a "List View" entry; button
     * presses that belong to a deeper level are forwarded to it.
     */
    Fragment subTab;
    /**
     * Static, so it is shared by every instance, and each onCreateView replaces it with a new
     * controller.
     */
    static LVAMediaController controller;
    /**
     * Static so that running downloads and their progress reporting survive the fragment being
     * rebuilt; onActivityCreated re-points matching tasks at the new grid.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
    public LVAVideo[] videos;
    /**
     * -1 in any of these three means the fragment does not sit at that nesting level, e.g. a
     * top-level tab has subTabNumber -1.
     */
    public int tabNumber = -1;
    public int subTabNumber = -1;
    public int subSubTabNumber = -1;
    private Boolean TAB_REFRESHED = true;
    private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    public Map<String, String> viewProperties = new HashMap<String, String>();
    int heightToSetProgressLayoutTo = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRIDENO", "LVAGridAllTab2 onCreateView");
        Log.d("BRIDENO", "LVAGridAllTab tabNumber - " + tabNumber);
        Log.d("BRIDENO", "LVAGridAllTab subTabNumber - " + subTabNumber);
        Log.d("BRIDENO", "LVAGridAllTab subSubTabNumber - " + subSubTabNumber);

        // Order matters: properties and entries are loaded first, then saved file sizes are laid
        // over the fresh entries before the adapter reads them in setUpGridView.
        viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);
        videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);

        // A tab without its own ButtonHEX falls back to the app-wide grid colours, and all four
        // colour keys are filled together.
        if (viewProperties.get("ButtonHEX") == null) {
            viewProperties.put("ButtonHEX", LVATabUtilities.getAppProperty("GridViewButtonHEX"));
            viewProperties.put("CellColourHEX", LVATabUtilities.getAppProperty("GridViewCellColourHEX"));
            viewProperties.put("ButtonTextHEX", LVATabUtilities.getAppProperty("GridViewButtonTextHEX"));
            viewProperties.put("ChapterViewCellTextHEX", LVATabUtilities.getAppProperty("GridViewCellTextHEX"));
        }

        Log.d("BRIDENO", "Reading video file sizes from SharedPreferences");
        videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "");

        // Rebuilt on each view creation because the activity-level controller is static and must
        // point at the current activity.
        controller = new LVAMediaController(LVATabUtilities.mainActivity);

        return setUpGridView(inflater, container);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persists file sizes and other entry state so the next onCreateView or onResume can
        // restore it with updateVideosArrayFromSharedPreferences.
        LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.d("BRIDENO", "LVAGridAllTab onAttach()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("BRIDENO", "LVAGridAllTab onActivityCreated START");
        int i;
        // A download started before the fragment was rebuilt still holds the old, detached grid.
        // Tasks whose stored triple matches this tab are moved to the new gridView so their
        // progress shows again.
        for (i = 0; i < downloadTasks.size(); i++) {
            Log.d("BRIDENO", "downloadTask[" + i + "] tabNumber - " + downloadTasks.get(i).downloadTaskTabNumber);
            Log.d("BRIDENO", "downloadTask[" + i + "] subTabNumber - " + downloadTasks.get(i).downloadTaskSubTabNumber);
            Log.d("BRIDENO", "downloadTask[" + i + "] subSubTabNumber - " + downloadTasks.get(i).downloadTaskSubSubTabNumber);

            if (downloadTasks.get(i).downloadTaskTabNumber == tabNumber &&
                    downloadTasks.get(i).downloadTaskSubTabNumber == subTabNumber &&
                    downloadTasks.get(i).downloadTaskSubSubTabNumber == subSubTabNumber) {
                Log.d("BRIDENO", "Updating this download task!");
                downloadTasks.get(i).downloadTaskGridView = gridView;
            }
        }
        Log.d("BRIDENO", "LVAGridAllTab onActivityCreated END");
    }

    @Override
    public void onResume() {
        Log.d("BRIDENO", "LVAGridAllTab onResume");
        super.onResume();

        // Only when the SKU app property equals that value are the entries reloaded from source
        // and re-overlaid with saved sizes; otherwise the current array is kept as is.
        if (LVATabUtilities.getAppProperty("SKU").equals("ExampleSku")) {
            videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);
            videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "");
        }

        // Forces every visible cell to rebind, so download or delete state changed while the
        // fragment was paused is drawn again.
        gridView.invalidateViews();
    }

    /**
     * Counts only tasks in the RUNNING state; pending or finished tasks left in the list do not
     * make this true.
     */
    public static Boolean downloadInProgress() {
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                return true;
            }
        }

        return false;
    }

    public class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        /**
         * Starts as the grid that was current when the task was built; onActivityCreated may
         * replace it after the fragment is rebuilt.
         */
        public GridView downloadTaskGridView = gridView;
        private int downloadTaskTabNumber;
        private int downloadTaskSubTabNumber;
        private int downloadTaskSubSubTabNumber;
        private int progress;
        /**
         * Captured when the task is built, so later changes to the shared indexOfVideoToPlay do
         * not change which entry or cell this task updates.
         */
        private int index = LVATabUtilities.indexOfVideoToPlay;
        private String urlBeingDownloaded;

        /**
         * Copies the owning tab's triple so onActivityCreated can tell which rebuilt fragment this
         * task belongs to.
         */
        public DownloadTask(Context context) {
            this.context = context;
            this.downloadTaskTabNumber = tabNumber;
            this.downloadTaskSubTabNumber = subTabNumber;
            this.downloadTaskSubSubTabNumber = subSubTabNumber;
            this.progress = 0;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running while the screen is off; the outer
            // finally releases it on every return path, including the early HTTP-error return.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wl.acquire();

            try {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    Log.d("BRIDENO", "LVAGridAllTab doInBackground(" + sUrl[0] + ")");
                    URL url = new URL(sUrl[0]);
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
                    // The reported length is stored and persisted before the body is read, so the
                    // size is saved even if the transfer later fails; it can be -1 when the server
                    // sends no length.
                    videos[index].setFileSize(fileLength);
                    LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "");

                    // download the file
                    input = connection.getInputStream();
                    // The target name is the entry's S3 filename with all whitespace removed, e.g.
                    // "My Clip.mp4" becomes "MyClip.mp4". The same stripped name is used when
                    // opening or playing the file later, so these must stay in step.
                    output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+", ""));

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // Percent is worked out in long arithmetic to avoid overflow, e.g. 2048
                        // bytes of 8192 gives 2048*100/8192 = 25. It is only published when the
                        // length is known.
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    // Any failure, including a full disk, comes back as the exception's text.
                    // onPostExecute searches that text for "No space".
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
                }
                // Null means success; any non-null string is an error message for onPostExecute.
                return null;
            } finally {
                wl.release();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // The stored progress only ever rises, so only increases are logged, but the cell
            // below is still redrawn on every update.
            if (progress[0] > this.progress) {
                this.progress = progress[0];

                Log.d("BRIDENO", "Progress - " + progress[0]);
            }

            try {
                int numVisibleChildren = downloadTaskGridView.getChildCount();
                int firstVisiblePosition = downloadTaskGridView.getFirstVisiblePosition();

                for (int i = 0; i < numVisibleChildren; i++) {

                    int positionOfView = firstVisiblePosition + i;

                    ImageButton cancelButton;
                    // Sizes scale with density, e.g. density 2.0 gives a 50 px button, a 25 px
                    // margin and 16 px padding on each side.
                    int buttonWidth = (int) (25 * LVATabUtilities.getScreenDensity()), margin = (buttonWidth / 2);

                    // Only the cell whose adapter position equals this task's index is restyled.
                    // The loop turns each visible child back into its adapter position by adding
                    // firstVisiblePosition.
                    if (positionOfView == index) {

                        // Hide the sublabel
                        TextView buyTextLabel = (TextView) downloadTaskGridView.getChildAt(i).findViewById(R.id.sublabel);
                        // The sublabel is hidden so the progress bar and cancel button can use the
                        // bottom of the cell.
                        buyTextLabel.setVisibility(View.INVISIBLE);

                        cancelButton = (ImageButton) downloadTaskGridView.getChildAt(i).findViewById(R.id.round_button);

                        // Set Size
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonWidth, buttonWidth);
                        // These fresh params replace the button's old ones, so the alignment rules
                        // and margins below are added to this new object.
                        cancelButton.setLayoutParams(params);

                        // Change Shape
                        ShapeDrawable focusDrawable = new ShapeDrawable(new OvalShape());
                        focusDrawable.setIntrinsicHeight(buttonWidth);
                        focusDrawable.setIntrinsicWidth(buttonWidth);
                        focusDrawable.getPaint().setColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", viewProperties, "#777777")));
                        cancelButton.setBackground(focusDrawable);
                        cancelButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        cancelButton.setPadding(buttonWidth / 3, buttonWidth / 3, buttonWidth / 3, buttonWidth / 3);

                        // Position Bottom Right
                        RelativeLayout.LayoutParams paramsOfButton = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
                        paramsOfButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        paramsOfButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                        // Set symbol colour
                        int color = Color.WHITE;
                        cancelButton.setColorFilter(color);

                        // Add margins
                        paramsOfButton = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
                        // The button sits half its own width in from the bottom-right corner of
                        // the cell.
                        paramsOfButton.setMargins(0, 0, margin, margin);

                        // Set Image
                        Glide.with(LVATabUtilities.mainActivity)
                                .load(R.drawable.delete_filled)
                                .fitCenter()
                                .into(cancelButton);

                        // Set Onclicklistener
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The cell's delete button becomes a cancel control during the
                                // download. Choosing "OK" calls cancelVideoDownload, which acts on
                                // the shared indexOfVideoToPlay rather than on this task's index.
                                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                alertDialog.setTitle("Cancel video download?");

                                alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        cancelVideoDownload();
                                    }
                                });

                                alertDialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                                alertDialog.show();


                            }
                        });

                        // The cell's progress bar shows the newest percent, which need not equal
                        // the stored maximum this.progress.
                        ProgressBar pbDownloadProgress = (ProgressBar) downloadTaskGridView.getChildAt(i).findViewById(R.id.progressBar);
                        pbDownloadProgress.setProgress(progress[0]);
                        pbDownloadProgress.setVisibility(View.VISIBLE);
                        pbDownloadProgress.setBackgroundColor(Color.GRAY);

                        // Position Bottom Left
                        RelativeLayout.LayoutParams paramsOfProgressBar = (RelativeLayout.LayoutParams) pbDownloadProgress.getLayoutParams();
                        paramsOfProgressBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        paramsOfProgressBar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                    }
                }
            } catch (Exception e) {
                Log.d("BRIDENO", "ERROR ON PROGRESS UPDATE");
                e.printStackTrace();
            }

        }

        @Override
        protected void onPostExecute(String result) {

            // On error, a dialog appears only for a full disk; any other error is just logged.
            if (result != null) {
                Log.d("BRIDENO", "Download error: " + result);

                if (result.contains("No space")) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    alertDialog.setTitle("Download error");
                    alertDialog.setMessage("No space left on device.");
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }

            } else
                Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show();

            // The downloaded entry's cell is found by subtracting the first visible position;
            // getChildAt gives null when that cell is scrolled off-screen, and the click handler
            // is then skipped.
            View downloadedCell = downloadTaskGridView.getChildAt(index - downloadTaskGridView.getFirstVisiblePosition());
            if (result == null && downloadedCell != null) {
                RelativeLayout innerRelativeLayout = (RelativeLayout) downloadedCell.findViewById(R.id.innerRelativeLayout);
                innerRelativeLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // PDF entries open through a system chooser on the stored file, and a
                        // missing viewer is ignored; other entries play from the same
                        // whitespace-stripped file name.
                        if (videos[index].getVideoType().equals("openPDF")) {
                            File file = new File(LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+", ""));
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                            Intent j = Intent.createChooser(intent, "Open File");
                            try {
                                LVATabUtilities.mainActivity.startActivity(j);
                            } catch (ActivityNotFoundException e) {

                            }
                        } else {
                            LVATabUtilities.playVideoFromFile(videos[index].getS3Filename().replaceAll("\\s+", ""));
                        }
                    }
                });
            }

            // Rebinding the cells lets the adapter replace the progress styling with the
            // downloaded state.
            downloadTaskGridView.invalidateViews();
        }
    }

    /**
     * Cancels every listed task whose captured index equals the shared indexOfVideoToPlay,
     * whatever tab started it. Then it deletes the entry's local data and rebuilds the tab so the
     * cell shows its normal state again.
     */
    public void cancelVideoDownload() {
        Log.d("BRIDENO", "CANCEL VIDEO DOWNLOADED");
        // Find specific download task for this video
        int j = 0;
        for (j = 0; j < downloadTasks.size(); j++) {
            if (downloadTasks.get(j).index == LVATabUtilities.indexOfVideoToPlay) {
                // cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead
                // of onPostExecute, so no "Download complete" toast appears.
                downloadTasks.get(j).cancel(true);
            }
        }

        videos[LVATabUtilities.indexOfVideoToPlay].deleteVideo(LVATabUtilities.context);
        // Detaching and re-attaching the tab's fragment recreates the view, which clears the
        // progress styling drawn into the cell.
        LVATabUtilities.detachAndAttachFragment(tabNumber);
    }

    /**
     * Needs LVATabUtilities.indexOfVideoToPlay to be set to the entry first. Only one download
     * runs at a time: if any task is running, the user is offered to cancel and delete instead,
     * and no new task starts.
     */
    public void downloadVideo() {
        Boolean downloadInProgress = false;
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                downloadInProgress = true;
            }
        }

        if (downloadInProgress) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            alertDialog.setTitle("Delete " + videos[LVATabUtilities.indexOfVideoToPlay].getDisplayName() + "?");
            alertDialog.setMessage("This file will be deleted from your device.");

            alertDialog.setNegativeButton("Yes, delete this file", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancelVideoDownload();
                }
            });

            alertDialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alertDialog.show();
            return;

        }

        // The task is built before execute so its constructor captures this tab's triple and the
        // current index. It goes in the static list so onActivityCreated and cancelVideoDownload
        // can find it later.
        DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity);
        downloadTasks.add(downloadTask);
        // The URL comes from LVATabUtilities.getDownloadFilename for the current index and is
        // passed to doInBackground as sUrl[0].
        String filenameToDownload = LVATabUtilities.getDownloadFilename(videos, LVATabUtilities.indexOfVideoToPlay);
        Log.d("BRIDENO", "Downloading - " + filenameToDownload);
        downloadTask.execute(filenameToDownload);
    }

    /**
     * Inflates the small layout every time and sets up a one-column grid whose cells come from
     * LVAGridAllArrayAdapter2, which receives this fragment.
     */
    public ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container) {
        Log.d("BRIDENO", "setUpGridView " + " TAB " + tabNumber);
        ViewGroup gridAllTab;

        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);

        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        Log.d("BRIDENO", "Device size - small");
        gridAllTab = (ViewGroup) inflater.inflate(R.layout.fragment_grid_all_small, container, false);

        // Spacing scales with the screen, e.g. 1080x1920 gives 21 px horizontal and 28 px vertical
        // gaps.
        int numColumns = 1, horizontalSpacing = (int) (0.02 * screenWidth), verticalSpacing = (int) (0.015 * screenHeight);

        gridView = (GridView) gridAllTab.findViewById(R.id.gridView);
        gridView.setNumColumns(numColumns);
        gridView.setBackgroundColor(Color.TRANSPARENT);
        gridView.setVerticalSpacing(verticalSpacing);
        gridView.setHorizontalSpacing(horizontalSpacing);
        gridView.setCacheColorHint(Color.TRANSPARENT);
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        int bp = (int) (5 * LVATabUtilities.getScreenDensity());
        // The extra bottom padding equal to the tab bar height lets the last cell scroll clear of
        // the tab bar.
        gridView.setPadding(0, 20, 0, LVATabUtilities.getTabBarHeight() + 20);

        // Set GridViews Selected State
        StateListDrawable listSelector = new StateListDrawable();
        // The pressed-state colour is the nav bar colour at 60% brightness: its HSV value is
        // multiplied by 0.6, so a value of 1.0 becomes 0.6 while hue and saturation stay the same.
        int selectedState = Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX"));
        float brightFactor = (float) 0.6;
        float[] hsv = new float[3];
        Color.colorToHSV(selectedState, hsv);
        hsv[2] *= brightFactor;
        listSelector.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(Color.HSVToColor(hsv)));

        gridView.setSelector(listSelector);

        LVAGridAllArrayAdapter2 listAdapter = new LVAGridAllArrayAdapter2(this);

        gridView.setAdapter(listAdapter);
        Log.d("BRIDENO", "Setting up background for LVAGridAllTab");

        return gridAllTab;
    }

    /**
     * Sets the size on every entry whose filename contains the URL minus its last four characters,
     * e.g. "clip.mp4" matches on "clip". The URL must be at least four characters long, or
     * substring throws. Every match is updated, then all sizes are logged and persisted.
     */
    public void updateFileSize(String urlBeingDownloaded, int fileLength) {
        int i;
        for (i = 0; i < videos.length; i++) {
            if (videos[i].getFilename().contains(urlBeingDownloaded.substring(0, urlBeingDownloaded.length() - 4))) {
                Log.d("BRIDENO", "Updating video " + i + " with file size " + fileLength);
                videos[i].setFileSize(fileLength);
            }
        }

        printFileSizes();

        LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "");
    }

    /**
     * Returns the entry's download status code from isDownloaded, which is checked once for the
     * log and once for the result.
     */
    public int isVideoDownloaded(int index) {
        Log.d("BRIDENO", "LVAGridViewTab isVideoDownloaded(" + index + ") for " + videos[index].getDisplayName());
        Log.d("BRIDENO", "isDownloaded - " + videos[index].isDownloaded(LVATabUtilities.mainActivity));
        return videos[index].isDownloaded(LVATabUtilities.mainActivity);
    }

    protected void onItemClick(ListView l, View v, int position, long id) {
        LVATabUtilities.playVideo(videos[position - 1].getFilename(), "0");
    }

    /**
     * Once the preview pane's player is ready, the shared controller is tied to that VideoView and
     * padded to line up with it, then left hidden until onTouch shows it.
     */
    public void onPrepared(MediaPlayer mediaPlayer) {
        int screenWidth = LVATabUtilities.getScreenSize()[0];

        View thumbnailRelativeLayout = getView().findViewById(R.id.thumbnail);
        VideoView previewPaneVV = (VideoView) LVATabUtilities.mainActivity.findViewById(R.id.previewPaneVV);

        controller.setId(999999988);
        controller.setAnchorView(previewPaneVV);
        controller.setMediaPlayer(previewPaneVV);
        controller.setVideoView(previewPaneVV);

        // In landscape the right padding is the thumbnail's width minus the video's width. In
        // portrait the video is centred, e.g. a 1080 px screen and 720 px video give 180 px on
        // each side.
        if (LVATabUtilities.mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            controller.setPadding(0, 0, thumbnailRelativeLayout.getWidth() - previewPaneVV.getWidth(), 0);
        } else {
            controller.setPadding((screenWidth - previewPaneVV.getWidth()) / 2, 0, (screenWidth - previewPaneVV.getWidth()) / 2, 0);
        }

        Log.d("BRIDENO", "previewPaneVV.getWidth() - " + previewPaneVV.getWidth());
        Log.d("BRIDENO", "screenWidth - " + screenWidth);
        Log.d("BRIDENO", "thumbnailRelativeLayout.getWidth() - " + thumbnailRelativeLayout.getWidth());

        previewPaneVV.setMediaController(controller);
        controller.setVisibility(View.GONE);
    }

    public void setTabPosition(int tabNumber) {
        this.tabNumber = tabNumber;
    }

    public void setSubTabNumber(int subTabNumber) {
        this.subTabNumber = subTabNumber;
    }

    public void setSubSubTabNumber(int subSubTabNumber) {
        this.subSubTabNumber = subSubTabNumber;
    }

    public LVAVideo getVideo(int index) {
        return videos[index];
    }

    public int videoCount() {
        return videos.length;
    }

    public void printFileSizes() {
        int i;
        for (i = 0; i < videos.length; i++) {
            Log.d("BRIDENO", videos[i].getDisplayName() + " filesize - " + videos[i].getFileSize());
        }
    }

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so other handlers still get the event after
        // the controller is shown.
        controller.setVisibility(View.VISIBLE);

        return false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides the static controller so it is not left on screen once this fragment stops.
        controller.setVisibility(View.GONE);
    }

    /**
     * Plays the entry's preview video starting from the beginning, marked by "0".
     */
    public void playFreePreviewVideo(int videoPosition) {
        Log.d("BRIDENO", "playFreePreviewVideo - " + this.videos[videoPosition].getPreviewVideo());
        LVATabUtilities.playVideo(this.videos[videoPosition].getPreviewVideo(), "0");
    }

    /**
     * The button tag must read "subTab|position|filterTag|subSubTab|action", e.g.
     * "-1|3|all|-1|PLAY" plays entry 3 of a top-level tab. A missing part or a non-number throws,
     * and only ClassCastException is caught here.
     */
    public void handleButtonTouch(View view) {
        Log.d("BRIDENO", "LVAGridAllTab handleButtonTouch");

        try {
            ImageButton b = (ImageButton) view;
            String[] params = ((String) b.getTag()).split("\\|");
            int buttonSubTabNumber = Integer.parseInt(params[0]);
            Log.d("BRIDENO", "buttonSubTabNumber - " + buttonSubTabNumber);
            int buttonPosition = Integer.parseInt(params[1]);
            Log.d("BRIDENO", "buttonPosition - " + buttonPosition);
            String buttonFilterTag = params[2];
            int buttonSubSubTabNumber = Integer.parseInt(params[3]);
            String buttonAction = params[4];

            // A press counts as sub-sub-tab only when it is also a sub-tab press, so a tag with
            // subTab -1 is never routed by its subSubTab part.
            Boolean buttonPressedingSubTab = false;
            if (buttonSubTabNumber != -1) buttonPressedingSubTab = true;

            Boolean buttonPressedinSubSubTab = false;
            if (buttonPressedingSubTab && buttonSubSubTabNumber != -1) buttonPressedinSubSubTab = true;

            Log.e("BRIDENO", "Button Action - " + buttonAction);

            // A press that belongs to a deeper level than this fragment is handed to subTab. Each
            // cast is tried in its own try, so whichever of the two child types subTab is handles
            // it, and the failed cast is logged.
            if ((buttonPressedingSubTab && subTabNumber == -1) || (buttonPressedinSubSubTab && subSubTabNumber == -1)) {
                try {
                    ((LVAGridAllTab2) subTab).handleButtonTouch(view);
                } catch (Exception e) {
                    Log.d("BRIDENO", "LVAGridAllTab buttonTouchHandler LVAGridAllTab ERROR");
                    e.printStackTrace();
                }

                try {
                    ((LVAGridChaptersTab) subTab).handleButtonTouch(view);
                } catch (Exception e) {
                    Log.d("BRIDENO", "LVAGridAllTab buttonTouchHandler LVAGridChaptersTab ERROR");
                    e.printStackTrace();
                }
            } else {

                String sessionKey = videos[buttonPosition].getFilename() + videos[buttonPosition].getDisplayName() + videos[buttonPosition].getSubtitle();

                // Every branch below reads the shared indexOfVideoToPlay, and downloadVideo and
                // cancelVideoDownload rely on it, so it is set before any action runs.
                LVATabUtilities.indexOfVideoToPlay = buttonPosition;

                if (buttonAction.equals("PREVIEW")) {

                    // Descriptions of five characters or fewer skip the dialog and play the
                    // preview at once.
                    if (this.videos[LVATabUtilities.indexOfVideoToPlay].getUnformattedDescription().length() > 5) {
                        Log.d("BRIDENO", "Show description!");
                        Log.d("BRIDENO", "LVATabUtilities.indexOfVideoToPlay - " + LVATabUtilities.indexOfVideoToPlay);
                        Log.d("BRIDENO", "Description - " + this.videos[LVATabUtilities.indexOfVideoToPlay].getDescription());

                        final WebView detailsWebView = new WebView(LVATabUtilities.context);

                        final LVADetailsViewWebClient lvaDetailsViewWebClient = new LVADetailsViewWebClient();
                        lvaDetailsViewWebClient.setActivity(LVATabUtilities.mainActivity);
                        detailsWebView.setWebViewClient(lvaDetailsViewWebClient);
                        detailsWebView.getSettings().setDefaultTextEncodingName("utf-8");

                        // Before loading, every "black" in the description HTML becomes "white"
                        // and the htmlTitleTextSize token becomes 24, to suit the transparent
                        // dialog background.
                        detailsWebView.loadData(this.videos[LVATabUtilities.indexOfVideoToPlay].getDescription().replace("black", "white").replace("htmlTitleTextSize", "24"), "text/html; charset=utf-8", "UTF-8");

                        detailsWebView.setBackgroundColor(Color.TRANSPARENT);
                        detailsWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                        detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                        detailsWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        alertDialog.setView(detailsWebView);
                        // The listener reads indexOfVideoToPlay when tapped, so a press elsewhere
                        // while the dialog is open would change which preview plays.
                        alertDialog.setNegativeButton("Play preview", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                LVAGridAllTab2.this.playFreePreviewVideo(LVATabUtilities.indexOfVideoToPlay);
                            }
                        });

                        alertDialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alertDialog.show();

                    } else {
                        Log.d("BRIDENO", "Not showing description");

                        playFreePreviewVideo(LVATabUtilities.indexOfVideoToPlay);
                    }
                } else if (buttonAction.equals("DETAILS")) {

                    // The details screen gets the entry through static fields on
                    // FullScreenPreview4, so only one entry can be shown there at a time.
                    this.subTab = new FullScreenPreview4();
                    FullScreenPreview4.videoToDisplay = this.videos[LVATabUtilities.indexOfVideoToPlay];
                    FullScreenPreview4.vhxVideo = false;

                    // Only entries after the chosen one are passed as the up-next list, e.g. with
                    // 5 entries and index 2, entries 3 and 4 are passed; for the last entry
                    // nothing is set.
                    if (this.videos.length - 1 > LVATabUtilities.indexOfVideoToPlay) { // Not the last video on tab
                        ((FullScreenPreview4) subTab).setUpNextVideosArray(Arrays.copyOfRange(this.videos, LVATabUtilities.indexOfVideoToPlay + 1, this.videos.length));
                    }

                    ((FullScreenPreview4) subTab).titleBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", viewProperties, "#1E1E1E"));
                    ((FullScreenPreview4) subTab).titleFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonTextHEX", viewProperties, "#FFFFFF"));

                    ((FullScreenPreview4) subTab).runningTimeBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", viewProperties, "#FFFFFF"));
                    ((FullScreenPreview4) subTab).runningTimeFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", viewProperties, "#1E1E1E"));

                    ((FullScreenPreview4) subTab).descriptionBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", viewProperties, "#1E1E1E"));
                    ((FullScreenPreview4) subTab).descriptionFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", viewProperties, "#FFFFFF"));

                    // Added with the "DetailsScreen" tag and false, unlike the true used for
                    // nested list tabs.
                    LVATabUtilities.addFragmentToCurrentFragment(subTab, "DetailsScreen", false);


                } else if (buttonAction.contains("BUY")) { //This is a buy button we've just pressed
                    // Any action containing "BUY" goes here, and LVATabUtilities.showDetailsScreen
                    // builds the screen with the thumbnail colour properties and this tab's full
                    // position.
                    Log.d("BRIDENO", "BUY - " + this.videos[LVATabUtilities.indexOfVideoToPlay].getProductId());

                    LVATabUtilities.showDetailsScreen(videos, this.videos[LVATabUtilities.indexOfVideoToPlay], Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewButtonHEX", viewProperties, "#1E1E1E")), Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewButtonTextHEX", viewProperties, "#FFFFFF")), Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewLabelHEX", viewProperties, "#1E1E1E")), Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewLabelTextHEX", viewProperties, "#FFFFFF")), tabNumber, subTabNumber, subSubTabNumber, LVATabUtilities.indexOfVideoToPlay);


                } else if (buttonAction.equals("DOWNLOAD")) {

                    // Starts the download for indexOfVideoToPlay, or offers to cancel if another
                    // download is running.
                    downloadVideo();

                } else if (buttonAction.equals("PLAY")) {

                    // Status codes come from LVAConstants; a finished download plays from the
                    // local file, and the other statuses stream by filename.
                    int videoStatus = this.videos[LVATabUtilities.indexOfVideoToPlay].isDownloaded(LVATabUtilities.mainActivity);
                    Log.d("BRIDENO", "videoStatus - " + videoStatus);

                    // status 2 means the video is stored as a downloaded file
                    if (videoStatus == LVAConstants.VIDEO_DOWNLOADING) {
                        LVATabUtilities.playVideo(this.videos[LVATabUtilities.indexOfVideoToPlay].getFilename(), "0");
                    } else if (videoStatus == LVAConstants.VIDEO_DOWNLOADED) {
                        LVATabUtilities.playVideoFromFile(this.videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
                    } else {
                        LVATabUtilities.playVideo(this.videos[LVATabUtilities.indexOfVideoToPlay].getFilename(), "0");
                    }
                } else if (buttonAction.equals("DELETE")) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    alertDialog.setTitle("Delete " + this.videos[LVATabUtilities.indexOfVideoToPlay].getDisplayName() + "?");
                    alertDialog.setMessage("This file will be deleted from your device.");

                    alertDialog.setNegativeButton("Yes, delete this file", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Only the local data is removed and the grid is rebound; unlike
                            // cancelVideoDownload, the fragment is not rebuilt.
                            LVAGridAllTab2.this.videos[LVATabUtilities.indexOfVideoToPlay].deleteVideo(LVATabUtilities.mainActivity);
                            gridView.invalidateViews();
                        }
                    });

                    alertDialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    alertDialog.show();
                } else if (buttonAction.equals("OPEN")) {

                    // PDFs are opened from the same whitespace-stripped path the download wrote
                    // to, and a missing viewer is ignored.
                    if (videos[LVATabUtilities.indexOfVideoToPlay].getVideoType().equals("openPDF")) {
                        File file = new File(LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        Intent j = Intent.createChooser(intent, "Open File");
                        try {
                            startActivity(j);
                        } catch (ActivityNotFoundException e) {

                        }
                    } else {
                        //Filename matches 'Video With Chapter List'
                        if (this.videos[LVATabUtilities.indexOfVideoToPlay].getFilename().equals("Video With Chapter List")) {
                            // Entries whose filename is exactly "Video With Chapter List" open the
                            // details screen instead of playing.
                            Log.e("BRIDENO", "Open Video With Chapter List!");

                            showDetailsScreen(this.videos[LVATabUtilities.indexOfVideoToPlay]);

                        }

                        //Filename matches 'List View'
                        else if (this.videos[LVATabUtilities.indexOfVideoToPlay].getFilename().equals("List View")) {
                            // A "List View" entry opens a nested grid one level deeper: from a
                            // top-level tab the clicked index becomes the child's subTabNumber,
                            // and from a sub tab it becomes the child's subSubTabNumber.
                            Log.d("BRIDENO", "Open Grid All Tab!");

                            subTab = new LVAGridAllTab2();
                            if (subTabNumber == -1) {
                                ((LVAGridAllTab2) subTab).setTabPosition(tabNumber);
                                ((LVAGridAllTab2) subTab).setSubTabNumber(LVATabUtilities.indexOfVideoToPlay);
                                ((LVAGridAllTab2) subTab).setSubSubTabNumber(-1);
                                LVATabUtilities.subTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
                                LVATabUtilities.subSubTabBeingDisplayed = -1;
                                // The shared "being displayed" fields are set before the fragment
                                // is added so other code sees the new nesting level.
                                LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                            } else {
                                ((LVAGridAllTab2) subTab).setTabPosition(tabNumber);
                                ((LVAGridAllTab2) subTab).setSubTabNumber(subTabNumber);
                                ((LVAGridAllTab2) subTab).setSubSubTabNumber(LVATabUtilities.indexOfVideoToPlay);
                                LVATabUtilities.subTabBeingDisplayed = subTabNumber;
                                LVATabUtilities.subSubTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
                                LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
                            }

                        } else {
                            Log.d("BRIDENO", "Not Opening Anything!");
                        }
                    }
                }
            }
        } catch (ClassCastException e) {
            // Reached when the view is not an ImageButton or its tag is not a String; the press is
            // then offered to subTab as a chapters tab, and a failure there is only logged.
            try {
                Log.d("BRIDENO", "1");
                ((LVAGridChaptersTab) subTab).handleButtonTouch(view);
            } catch (Exception e1) {
                Log.d("BRIDENO", "2");
                e1.printStackTrace();
            }
        }
    }

    /**
     * Builds the details screen for the given entry with this tab's position and thumbnail
     * colours; running time is always white on black.
     */
    public void showDetailsScreen(LVAVideo videoToLoad) {
        FullScreenPreview4 detailsScreen = new FullScreenPreview4();

        detailsScreen.tabNumber = tabNumber;
        detailsScreen.subTabNumber = subTabNumber;
        detailsScreen.subSubTabNumber = subSubTabNumber;
        detailsScreen.videoPosition = LVATabUtilities.indexOfVideoToPlay;
        FullScreenPreview4.videoToDisplay = videoToLoad;
        FullScreenPreview4.vhxVideo = false;

        detailsScreen.titleBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewButtonHEX", viewProperties, "#1E1E1E"));
        detailsScreen.titleFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewButtonTextHEX", viewProperties, "#FFFFFF"));

        detailsScreen.runningTimeBackgroundHEX = Color.BLACK;
        detailsScreen.runningTimeFontHEX = Color.WHITE;

        detailsScreen.descriptionBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewLabelHEX", viewProperties, "#1E1E1E"));
        detailsScreen.descriptionFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewLabelTextHEX", viewProperties, "#FFFFFF"));

        // The shared display fields record one level deeper than this tab, with the same rule as
        // the "List View" branch: the clicked index fills the first level that is -1.
        if (subTabNumber == -1) {
            LVATabUtilities.tabBeingDisplayed = tabNumber;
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
     * True only when the filename is exactly "List View"; the match is case-sensitive.
     */
    public boolean containsListView(LVAVideo video) {
        boolean containsListView = false;

        if (video.getFilename().equals("List View")) {
            containsListView = true;
        }

        return containsListView;
    }
}
