/*
 * Downloads one video file in the background and saves it under the app's external files
 * directory, named by the video's id. The URL arrives as the first execute argument. Progress
 * percentages flow through onProgressUpdate to an optional DownloadCallback, whose startDownload,
 * downloadProgress and complete hooks follow the task's lifecycle. The result string is null on
 * success and holds error text otherwise; onPostExecute shows a toast on success or a dialog for a
 * full disk, then removes the task from the shared LVATabUtilities.videoDownloadTasks registry.
 */
package com.brideno.core.details_video;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.brideno.core.LVATabUtilities;
import com.brideno.core.R;
import com.brideno.core.Video;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoDownloadTask extends AsyncTask<String, Integer, String> {

    private DownloadCallback downloadCallback;

    public Video video;
    /**
     * The highest percentage seen so far, used only to log each new maximum.
     */
    private int progress = 0;
    /**
     * Identifies what is being downloaded: the video id for VHX sources, otherwise the request
     * URL.
     */
    public String urlBeingDownloaded;

    public VideoDownloadTask(Context context, Video video) {
        this.video   = video;
    }

    public void setDownloadCallback(DownloadCallback callback) {
        this.downloadCallback = callback;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        PowerManager pm = (PowerManager) LVATabUtilities.context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running during the transfer; the finally block
        // releases it on every exit path, including the early returns.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        wl.acquire();

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            Log.e("BRIDENO", "VideoDetailScreen doInBackground(" + sUrl[0] + ")");

            URL url = new URL(sUrl[0]);

            if( video.getDataSource().equals("VHX") ) {
                urlBeingDownloaded = video.getVideoId();
            } else {
                urlBeingDownloaded = sUrl[0];
            }

            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Returning before any file is opened means an error page is never saved as the
                // video.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            // Records the length the server reported, which is -1 when the server sends none.
            video.setFileSize(fileLength);
            output = new FileOutputStream( LVATabUtilities.context.getExternalFilesDir(null) + "/" + video.getVideoId() );

            Log.e("BRIDENO", "Saving to filename - "+video.getVideoId());

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // stop when the task is cancelled
                if (isCancelled()) {
                    // The cancel may have deleted the file before it was opened here, so the
                    // partly written file goes too. After a cancel, AsyncTask calls onCancelled
                    // instead of onPostExecute.
                    video.deleteVideo(LVATabUtilities.context);
                    return null;
                }
                // total is a long, so total * 100 cannot overflow; for example, 2,048,000 of
                // 4,096,000 bytes gives 50.
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any failure becomes the result text; for example, a write error whose text contains
            // "No space" later triggers the disk-full dialog.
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

            wl.release();
        }
        // Null signals success to onPostExecute.
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.e("BRIDENO", "VideoDetailScreen DownloadTask PreExecute");

        if( downloadCallback != null ) {
            downloadCallback.startDownload();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        // Only a new maximum is logged, because publishProgress sends a percentage for every
        // 4096-byte chunk and the same value repeats many times.
        if( progress[0] > this.progress ) {
            Log.e("BRIDENO", "Progress - " + progress[0]);
            this.progress = progress[0];
        }

        // Progress is not forwarded after a cancel, so the callback gets no updates for a
        // discarded download.
        if( downloadCallback != null && !isCancelled() ) {
            downloadCallback.downloadProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            if (result != null) {
                Log.d("BRIDENO", "LVAGridViewTab4 Download error: " + result);
                // Errors other than a full disk are only logged; no message is shown.
                if (result.contains("No space")) {
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, R.style.FullScreenDialogStyle)
                            .setTitle("Download error")
                            .setMessage("No space left on device.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LVATabUtilities.setFullscreen( LVATabUtilities.mainActivity );
                                }
                            })
                            .show();
                }
            } else {
                Toast.makeText(LVATabUtilities.context, "Download complete!", Toast.LENGTH_LONG).show();
            }

            // This runs on both success and failure, so afterwards the registry no longer lists
            // this video's id.
            LVATabUtilities.videoDownloadTasks.remove( video.getVideoId() );

            if( downloadCallback != null ) {
                downloadCallback.complete(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
