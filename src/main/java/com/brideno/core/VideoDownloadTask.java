package com.brideno.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Background task that handles downloading user selected videos to the user's device
 */
class VideoDownloadTask extends AsyncTask<String, Integer, String> {
    /**
     * Set in doInBackground from the first URL argument. Other code matches tasks by comparing it
     * with the displayed video's download URL plus "&download=1", with "http" replaced by "https",
     * so callers must pass the URL in exactly that form.
     */
    public String urlBeingDownloaded;
    /**
     * Highest percentage seen so far. It only limits logging to increases; the progress bar is
     * updated on every call.
     */
    private int progress = 0;
    /** The video on screen when the task is made; the task saves and sizes this video only. */
    private Video video;

    public VideoDownloadTask(Context context) {
        video = VideoDetailScreen.video;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        // keep the CPU running while the download is in progress
        PowerManager pm = (PowerManager) LVATabUtilities.context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off. The finally
        // block releases it on every exit path, including errors and cancellation.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        wl.acquire();

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        String outputPath = null;
        try {
            Log.d("BRIDENO", "VideoDetailScreen doInBackground(" + sUrl[0] + ")");
            URL url = new URL(sUrl[0]);
            // Recorded before connecting, so cancelVideoDownload can match this task even while
            // the connection is still opening.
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

            // download the file
            input = connection.getInputStream();
            // May be -1 when the server does not report a length.
            video.setFileSize(fileLength);

            // The file is named by video id in the app's external files directory. An existing
            // file with that name is truncated and overwritten.
            outputPath = LVATabUtilities.context.getExternalFilesDir(null) + "/" + video.getVideoId();
            output = new FileOutputStream(outputPath);

            Log.e("BRIDENO", "Saving to filename - " + video.getVideoId());
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    // Checked once per 4096-byte chunk, so cancel(true) takes effect after the
                    // current read returns.
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any failure comes back as its toString(). A full disk produces an IOException whose
            // message contains "No space", which onPostExecute looks for.
            if (outputPath != null)
                new File(outputPath).delete();
            return e.toString();
        } finally {
            // Close failures are ignored so that disconnect and the wake lock release still run.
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
        // Null tells onPostExecute the download succeeded.
        return null;
    }


    /**
     * The text is made transparent rather than hidden, so the views keep their place in the
     * layout.
     */
    public void hideVideoTitleAndRunningTime() {
        TextView runningTime = (TextView) LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewRunningTime);
        runningTime.setTextColor(Color.TRANSPARENT);

        TextView videoTitle = (TextView) LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewVideoTitle);
        videoTitle.setTextColor(Color.TRANSPARENT);
    }


    /**
     * Cancels every task downloading the displayed video, then deletes that video and reattaches
     * the current tab to rebuild its screen.
     */
    public static void cancelVideoDownload() {
        Log.e("BRIDENO", "CANCEL VIDEO DOWNLOADED");
        for (int i = 0; i < VideoDetailScreen.videoDownloadTasks.size(); i++) {
            if (VideoDetailScreen.videoDownloadTasks.get(i).urlBeingDownloaded.equals((VideoDetailScreen.video.getDownloadFileUrl() + "&download=1").replaceFirst("^http://", "https://"))) {
                VideoDetailScreen.videoDownloadTasks.get(i).cancel(true);
            }
        }
        VideoDetailScreen.video.deleteVideo(LVATabUtilities.context);
        LVATabUtilities.detachAndAttachFragment(LVATabUtilities.tabBeingDisplayed);
    }


    public void changeRoundButtonToCancelButton() {
        //Change the "download" button to the new "cancel" button
        ViewGroup innerRL = (ViewGroup) LVATabUtilities.mainActivity.findViewById(R.id.titleRunningTimeAndButtonsRL);
        ImageButton roundButton = (ImageButton) innerRL.findViewWithTag("RoundButton");

        roundButton.setImageResource(R.drawable.delete_filled);
        // A quarter of the width on each side, e.g. a 120 px button gets 30 px padding, so the
        // icon fills the middle half.
        int specialPadding = roundButton.getLayoutParams().width / 4;
        roundButton.setPadding(specialPadding, specialPadding, specialPadding, specialPadding);

        //If pressed, we want the button to cancel the download
        roundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelVideoDownload();
            }
        });
    }


    /**
     * Runs on the UI thread before doInBackground
     * - modifies the LVATabUtilities.mainActivity
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.e("BRIDENO", "VideoDetailScreen DownloadTask PreExecute");
        // Recorded now so a task still waiting in the queue can already be matched and cancelled.
        urlBeingDownloaded = (video.getDownloadFileUrl() + "&download=1").replaceFirst("^http://", "https://");

        ProgressBar progressBar = (ProgressBar) LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        hideVideoTitleAndRunningTime();
        changeRoundButtonToCancelButton();
    }

    /**
     * Runs on the UI Thread
     * - Modifies the LVATabUtilities.mainActivity
     *
     * @param progress progress[0] is the percentage of the download completed
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (progress[0] > this.progress) {
            Log.e("BRIDENO", "Progress - " + progress[0]);
            this.progress = progress[0];
        }
        String urlOfVideoBeingDisplayed = (VideoDetailScreen.video.getDownloadFileUrl() + "&download=1").replaceFirst("^http://", "https://");

        // Several tasks can run at once. Only the task for the video on screen touches the shared
        // detail views.
        if (urlBeingDownloaded.equals(urlOfVideoBeingDisplayed)) {
            try {
                if (!isCancelled()) {
                    // Reapplied on every update, not only in onPreExecute, so the views found by
                    // ID at this moment show the download state.
                    ProgressBar progressBar = ((ProgressBar) LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewProgressBar));
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress[0]);

                    hideVideoTitleAndRunningTime();
                    changeRoundButtonToCancelButton();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * @param result Error message from doInBackground, null if no errors
     */
    @Override
    protected void onPostExecute(String result) {
        try {
            if (result != null) {
                Log.d("BRIDENO", "LVAGridViewTab4 Download error: " + result);

                // Only out-of-space errors get a dialog. Other errors are only logged.
                if (result.contains("No space")) {
                    //Alert user there is no space left on their device
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("Download error")
                            .setMessage("No space left on device.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            } else {
                Toast.makeText(LVATabUtilities.context, "Download complete!", Toast.LENGTH_LONG).show();
            }

            // The tab is rebuilt after both success and failure.
            LVATabUtilities.detachAndAttachFragment(LVATabUtilities.tabBeingDisplayed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
