/*
 * Downloads one video over HTTP into the app's external files directory on a background thread,
 * while the UI thread drives a shared full-screen progress bar and turns the round button into a
 * cancel button. The target is the first chapter entry when the displayed video's filename is
 * "Video With Chapter List", otherwise the displayed video itself; the same rule picks the file
 * that cancelVideoDownload deletes. doInBackground returns null when it finishes or stops on
 * cancellation, or an error string otherwise. onPostExecute turns that into a toast or dialog and
 * re-attaches the current tab's fragment. State is shared through static fields of
 * LVASingleVideoTab and LVATabUtilities, and tasks are matched to the displayed video by
 * urlBeingDownloaded.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class SingleDownloadTask extends AsyncTask<String, Integer, String> {

	/**
	 * Highest percentage logged so far; it only grows, so repeated or lower values are not logged
	 * again.
	 */
	private int progress = 0;
	public String urlBeingDownloaded;

	//Constructor
	public SingleDownloadTask(Context filler){
		
	}
	
	@Override
	protected String doInBackground(String... sUrl) {
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		
		//Keep the CPU running during download
		PowerManager pm = (PowerManager) LVATabUtilities.context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		// Acquired before the try so that the finally block releases it on every exit, including
		// the early returns inside.
		wl.acquire();

		try {
			Log.d("BRIDENO", "LVAGridViewTab doInBackground(" + sUrl[0] + ")");
			
			URL url = new URL(sUrl[0]);
			urlBeingDownloaded = sUrl[0];
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// For example, a 404 yields "Server returned HTTP 404 Not Found"; the finally
				// block still disconnects and releases the lock.
				return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
			}
			// This is -1 when the server sends no length; that value is still stored by
			// setFileSize, and progress is then never published.
			int fileLength = connection.getContentLength();
			input = connection.getInputStream();

			if (LVASingleVideoTab.singleVideoToDisplay.getFilename().equals("Video With Chapter List")) {
				LVASingleVideoTab.singleChapterVideosArray[0].setFileSize(fileLength);
				try {
					// All whitespace runs are stripped, so an S3 filename "my video.mp4" is saved
					// as "myvideo.mp4" in the external files directory.
					output = new FileOutputStream(LVATabUtilities.context.getExternalFilesDir(null) +"/"+ LVASingleVideoTab.singleChapterVideosArray[0].getS3Filename().replaceAll("\\s+",""));
					Log.e("BRIDENO", "Saving to filename - " + LVASingleVideoTab.singleChapterVideosArray[0].getS3Filename().replaceAll("\\s+",""));
				}catch (Exception e) {
					return e.toString();
				}
			} else {
				LVASingleVideoTab.singleVideoToDisplay.setFileSize(fileLength);
	
					
					try {
						output = new FileOutputStream(LVATabUtilities.context.getExternalFilesDir(null) +"/"+ LVASingleVideoTab.singleVideoToDisplay.getS3Filename().replaceAll("\\s+",""));
						Log.e("BRIDENO", "Saving to filename - " + LVASingleVideoTab.singleVideoToDisplay.getS3Filename().replaceAll("\\s+",""));
					}catch (Exception e) {
						return e.toString();
					}
				
			}
			byte data[] = new byte[4096];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				// stop if the task was cancelled
				if (isCancelled()) {
					// The partial file is left on disk here; cancelVideoDownload deletes it after
					// cancelling.
					return null;
				}
				total += count;
				// publishing the progress....
				if (fileLength > 0) // only if total length is known
					publishProgress((int) (total * 100 / fileLength));
				output.write(data, 0, count);
			}
		} catch (Exception e) {
			// Any failure becomes the result text; write errors whose message contains "No space"
			// are singled out in onPostExecute.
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
		return null;
	}

	
	
	
	public void hideVideoTitleAndRunningTime() {
		TextView textView = ((TextView) (LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewRunningTime)));
		// 0x00000000 is fully transparent ARGB, so the text disappears while the views keep their
		// layout space.
		textView.setTextColor(0x00000000);
		textView = ((TextView) (LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewVideoTitle)));
		textView.setTextColor(0x00000000);
	}

	/**
	 * Cancels every queued or running task for the displayed video, deletes that video's file,
	 * then re-attaches the tab fragment so the tab is rebuilt.
	 */
	public static void cancelVideoDownload() {
		Log.e("BRIDENO", "CANCEL VIDEO DOWNLOADED");
		for (int i = 0; i < LVASingleVideoTab.singleDownloadTasks.size(); i++) {
			String taskUrl = LVASingleVideoTab.singleDownloadTasks.get(i).urlBeingDownloaded;
			if (taskUrl != null && taskUrl.equals(LVASingleVideoTab.getUrlOfVideoBeingDisplayed())) {
				LVASingleVideoTab.singleDownloadTasks.get(i).cancel(true);
			}
		}
		if (LVASingleVideoTab.singleVideoToDisplay.getFilename().equals("Video With Chapter List")) {
			LVASingleVideoTab.singleChapterVideosArray[0].deleteVideo(LVATabUtilities.context);
		} else {
			LVASingleVideoTab.singleVideoToDisplay.deleteVideo(LVATabUtilities.context);
		}
		LVATabUtilities.detachAndAttachFragment(LVATabUtilities.tabBeingDisplayed);
	}

	public void changeRoundButtonToCancelButton() {
		ViewGroup vg = (ViewGroup) (LVATabUtilities.mainActivity.findViewById(R.id.titleRunningTimeAndButtonsRL));
		ImageButton roundButton = (ImageButton) vg.findViewWithTag("RoundButton");
		roundButton.setImageResource(R.drawable.delete_filled);
		// For example, a 200 px wide button gets 50 px padding on each side, leaving a 100 px icon
		// area.
		int specialPadding = roundButton.getLayoutParams().width / 4;
		roundButton.setPadding(specialPadding, specialPadding, specialPadding, specialPadding);
		// Clicking the button now cancels instead of starting a download; the listener is replaced
		// on each call.
		roundButton.setOnClickListener(new View.OnClickListener() {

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
		urlBeingDownloaded = LVASingleVideoTab.getUrlOfVideoBeingDisplayed();
		ProgressBar mProgressBar = (ProgressBar) (LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewProgressBar));
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.setProgress(0);

		hideVideoTitleAndRunningTime();
		changeRoundButtonToCancelButton();

	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		
		//Update progress bar
		if(progress[0] > this.progress) {
			Log.e("BRIDENO", "Progress - " + progress[0]);
			this.progress = progress[0];
		}
		//If URL being downloaded is the one we are watching in full-screen,
		//update the progress bar
		String urlOfVideoBeingDisplayed = LVASingleVideoTab.getUrlOfVideoBeingDisplayed();
		// Only the task for the video on screen touches the shared progress bar, so other
		// downloads never overwrite it.
		if(urlBeingDownloaded.equals(urlOfVideoBeingDisplayed)) {
			try {
				if (this.isCancelled() == false) {
					ProgressBar mprogressBar = (ProgressBar) (LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewProgressBar));
					mprogressBar.setVisibility(View.VISIBLE);
					mprogressBar.setProgress(progress[0]);
					hideVideoTitleAndRunningTime();
					// The views are looked up again on each update, so views rebuilt after
					// onPreExecute also show the downloading state.
					changeRoundButtonToCancelButton();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			if (result != null) {
				Log.d("BRIDENO", "LVAGridViewTab4 Download error: " + result);
				// Only out-of-space errors get a dialog; all other errors are just logged.
				if (result.contains("No space")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(LVATabUtilities.mainActivity, 5);
					builder.setTitle("Download error").setMessage("No space left on device.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					builder.show();
				}
			} else {
				Toast.makeText(LVATabUtilities.context, "Download complete!", Toast.LENGTH_LONG).show();
			}
			// Runs for success and failure alike, so the tab is redrawn with the new download
			// state.
			LVATabUtilities.detachAndAttachFragment(LVATabUtilities.tabBeingDisplayed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
}
