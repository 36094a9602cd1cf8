/*
 * Downloads a video over HTTP into the app's external files directory while updating the
 * full-screen preview screen. The target video is chosen at construction from FullScreenPreview4's
 * static state. onPreExecute shows the progress bar and turns the round button into a cancel
 * button. doInBackground streams the body under a partial wake lock and publishes percent
 * progress. onPostExecute reports the outcome and rebuilds the current tab. urlBeingDownloaded
 * ties a task to the displayed video, both for progress updates and for cancelVideoDownload's pass
 * over FullScreenPreview4.downloadTasks.
 */
package com.brideno.core.details_video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brideno.core.LVATabUtilities;
import com.brideno.core.LVAVideo;
import com.brideno.core.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    /**
     * Highest percentage seen so far, used only to log when progress increases.
     */
    private int progress = 0;
    /**
     * Set in onPreExecute, then set again to the requested URL when doInBackground starts. It is
     * compared with FullScreenPreview4.getUrlOfVideoBeingDisplayed().
     */
    public String urlBeingDownloaded;
    /**
     * The video on screen when the task is made: for "Video With Chapter List" the first entry of
     * chapterVideosArray, otherwise videoToDisplay. The task saves and sizes this video only.
     */
    private LVAVideo video;

    public DownloadTask(Context context) {
        // Read once here, so later changes to videoToDisplay do not change which video this task
        // sizes and saves.
        video = FullScreenPreview4.videoToDisplay.getFilename().equals("Video With Chapter List") ? FullScreenPreview4.chapterVideosArray[0] : FullScreenPreview4.videoToDisplay;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        PowerManager pm = (PowerManager) LVATabUtilities.context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        // Keeps the CPU running while the screen is off; the outer finally releases the lock on
        // every exit, including the early HTTP-error return and exceptions.
        wakeLock.acquire();
        try {

            try {
                Log.d("BRIDENO", "LVAGridViewTab doInBackground(" + sUrl[0] + ")");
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
                input = connection.getInputStream();
                // Stores the length reported by the server, which may be -1.
                video.setFileSize(fileLength);
                // The file name is the S3 filename with all whitespace removed, so "My Video.mp4"
                // is saved as "MyVideo.mp4".
                output = new FileOutputStream(LVATabUtilities.context.getExternalFilesDir(null) + "/" + video.getS3Filename().replaceAll("\\s+",""));
                Log.e("BRIDENO", "Saving to filename - " + video.getS3Filename().replaceAll("\\s+",""));



                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Copies the body in chunks of up to 4096 bytes until read returns -1 at end of
                // stream.
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }


            } catch (Exception e) {
                // Any exception becomes its toString text, which onPostExecute searches for "No
                // space".
                return e.toString();
            } finally {
                // Errors while closing are ignored so that the disconnect below still runs.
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
        } finally {
            wakeLock.release();
        }
        return null;
    }

    // hides the title and running time by making their text transparent
    public void hideVideoTitleAndRunningTime(){

        TextView textViewRunningTime = (TextView)LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewRunningTime);
        textViewRunningTime.setTextColor(Color.TRANSPARENT);

        TextView textViewVideoTitle = (TextView)LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewVideoTitle);
        textViewVideoTitle.setTextColor(Color.TRANSPARENT);
    }

    /**
     * Cancels with interruption every task whose URL matches the displayed video's, deletes that
     * video's file (the first chapter for a chapter list) and re-attaches the visible tab to
     * rebuild its views. An interrupted task stops at its next isCancelled check in the read loop.
     */
    public static void cancelVideoDownload(){

        Log.e("BRIDENO", "CANCEL VIDEO DOWNLOADED");

        for(int i = 0; i < FullScreenPreview4.downloadTasks.size(); i++){
            if(TextUtils.equals(FullScreenPreview4.downloadTasks.get(i).urlBeingDownloaded, FullScreenPreview4.getUrlOfVideoBeingDisplayed())) {
                FullScreenPreview4.downloadTasks.get(i).cancel(true);
            }
        }
        if(FullScreenPreview4.videoToDisplay.getFilename().equals("Video With Chapter List")) {
            FullScreenPreview4.chapterVideosArray[0].deleteVideo(LVATabUtilities.context);
        }else{
            FullScreenPreview4.videoToDisplay.deleteVideo(LVATabUtilities.context);
        }
        LVATabUtilities.detachAndAttachFragment(LVATabUtilities.tabBeingDisplayed);
    }

    public void changeRoundButtonToCancelButton(){

        //Get the current roundButton that downloads the video
        ImageButton roundButtonDownload = ((ImageButton) ((ViewGroup) LVATabUtilities.mainActivity.findViewById(R.id.titleRunningTimeAndButtonsRL)).findViewWithTag("RoundButton"));
        roundButtonDownload.setImageResource(R.drawable.delete_filled);

        // Example: a button 120 px wide gets 30 px padding on each side, which shrinks the delete
        // icon inside it.
        int padding = roundButtonDownload.getLayoutParams().width/4;
        roundButtonDownload.setPadding(padding,padding,padding,padding);

        // set this to cancel the video download
        roundButtonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelVideoDownload();
            }
        });

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.e("BRIDENO", "LVAFullScreenPreview3 DownloadTask PreExecute");
        // Recorded now so a task still waiting in the queue can already be matched and cancelled.
        urlBeingDownloaded = LVATabUtilities.getDownloadFilename(video);
        // The bar starts at 0 here; onProgressUpdate moves it as percentages arrive.
        ProgressBar progressBar = (ProgressBar) LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        hideVideoTitleAndRunningTime();

        changeRoundButtonToCancelButton();

    }
    @Override
    protected void onProgressUpdate(Integer... progressLoaded) {
        super.onProgressUpdate(progressLoaded);

        // progress only grows, so each new percentage is logged just once.
        if(progressLoaded[0] > progress) {
            Log.e("BRIDENO", "Progress - " + progressLoaded[0]);
            progress = progressLoaded[0];
        }

        String currentPreviewURL;
        currentPreviewURL = FullScreenPreview4.getUrlOfVideoBeingDisplayed();

        // Only the download for the video on screen updates the views; other downloads continue
        // silently. Each update applies the hidden title and cancel button again, so views rebuilt
        // during the download return to the downloading look.
        if(urlBeingDownloaded.equals(currentPreviewURL)) {
            try {
                if (!isCancelled()) {
                    ProgressBar progressBar = (ProgressBar) LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewProgressBar);
                    progressBar.setVisibility(View.VISIBLE);

                    progressBar.setProgress(progressLoaded[0]);
                    hideVideoTitleAndRunningTime();
                    changeRoundButtonToCancelButton();
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }

    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // A null result means success, because AsyncTask calls onCancelled instead of this
            // method for cancelled tasks.
            if (result != null) {
                Log.d("BRIDENO", "LVAGridViewTab4 Download error: " + result);
                // Only an out-of-space error gets a dialog; any other error is only logged.
                if (result.contains("No space")) {
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("Download error")
                            .setMessage("No space left on device.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            } else
                Toast.makeText(LVATabUtilities.context, "Download complete!", Toast.LENGTH_LONG).show();

            // The tab is rebuilt after both success and failure so its buttons reflect the new
            // download state.
            LVATabUtilities.detachAndAttachFragment(LVATabUtilities.tabBeingDisplayed);

        }catch(Exception e){
            e.printStackTrace();
        }


    }
}
