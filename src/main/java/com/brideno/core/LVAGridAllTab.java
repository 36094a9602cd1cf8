/*
 * Shows one tab's videos as a single-column grid and acts on each row's buttons: preview, details,
 * buy, download, play, delete, and opening nested tabs, PDFs or an about page. Tab, sub-tab and
 * sub-sub-tab numbers are set before onCreateView and select the videos and view properties.
 * Stored file sizes are restored from SharedPreferences there and saved again in onPause.
 * Downloads run in the inner AsyncTask and are kept in a static list. Any instance can then detect
 * a running download, and a recreated tab can re-point tasks at its new grid. Steps share static
 * state in LVATabUtilities, chiefly indexOfVideoToPlay, which handleButtonTouch sets first.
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
import android.graphics.drawable.StateListDrawable;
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.brideno.core.inappbilling.util.Purchase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LVAGridAllTab extends LVAFragment implements MediaPlayer.OnPreparedListener, View.OnTouchListener, LVAVideosTabInterface {
	/**
	 * Holds this tab's videos. Grid positions are indices into this array, and handleButtonTouch,
	 * DownloadTask and the interface methods all index it directly.
	 */
	public LVAVideo[] videos;
	GridView gridView;
	private String[] productTitle;
	private String[] productPrice;
	private String[] parentProductTitle;
	private String[] parentProductPrice;
	/**
	 * Shared by every instance. Each onCreateView replaces it, and onPrepared, onTouch and onStop
	 * act on whichever controller was created last.
	 */
	static LVAMediaController controller;
	/**
	 * Static, so it outlives any one fragment instance. Tasks are added in downloadVideo and
	 * remove themselves in onPostExecute, and downloadInProgress counts only those still RUNNING.
	 */
	static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
	/**
	 * -1 marks a nesting level that is not in use; handleButtonTouch tests these against -1 to
	 * decide whether a button belongs to a nested tab. All three must be set through the setters
	 * before onCreateView reads them.
	 */
	public int tabNumber = -1;
	public int subTabNumber = -1;
	public int subSubTabNumber = -1;
	Fragment subTab;
	private Boolean TAB_REFRESHED = true;
	private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
	public Map<String, String> viewProperties = new HashMap<String, String>();

	/**
	 * Row height recorded by the first progress update of a download and reset to -1 when a
	 * download ends. It is an instance field, so every task started from this instance shares it.
	 */
	int heightToSetProgressLayoutTo = -1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		Log.d("BRIDENO", "LVAGridAllTab onCreateView");
		Log.d("BRIDENO", "LVAGridAllTab tabNumber - " + tabNumber);
		Log.d("BRIDENO", "LVAGridAllTab subTabNumber - " + subTabNumber);
		Log.d("BRIDENO", "LVAGridAllTab subSubTabNumber - " + subSubTabNumber);

		viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);

		videos = LVATabUtilities.getTabData(tabNumber,subTabNumber,subSubTabNumber);


		// When the tab defines no ButtonHEX, all four grid colours are filled from the app-wide
		// grid properties, so later lookups get a value even for tabs without their own colours.
		if (viewProperties.get("ButtonHEX") == null) {

			// use tabless colours as default
			viewProperties.put("ButtonHEX",LVATabUtilities.getAppProperty("GridViewButtonHEX"));
			viewProperties.put("CellColourHEX",LVATabUtilities.getAppProperty("GridViewCellColourHEX"));
			viewProperties.put("ButtonTextHEX",LVATabUtilities.getAppProperty("GridViewButtonTextHEX"));
			viewProperties.put("ChapterViewCellTextHEX",LVATabUtilities.getAppProperty("GridViewCellTextHEX"));
		}

		Log.d("BRIDENO", "Reading video file sizes from SharedPreferences");

		// The SharedPreferences key is built from the tab and sub-tab numbers. onPause,
		// doInBackground and updateFileSize write under the same key, so all of them must build it
		// the same way.
		videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos,"LVAGridAllTab" + tabNumber + ":" + subTabNumber);

		// A new controller is made for each view creation, replacing the static one used by
		// onPrepared, onTouch and onStop.
		controller = new LVAMediaController(LVATabUtilities.mainActivity);

		return setUpGridView(inflater,container);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving here keeps file sizes recorded by updateFileSize or a download after the fragment
		// is paused.
		LVATabUtilities.writeVideosArrayToSharedPreferences(videos,"LVAGridAllTab" + tabNumber + ":" + subTabNumber);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("BRIDENO", "LVAGridAllTab onAttach()");
	}

	// Point download tasks started from this tab at the current gridView
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		Log.d("BRIDENO", "LVAGridAllTab onActivityCreated START");
		// A recreated fragment has a new gridView, so a task matched on all three tab numbers gets
		// this grid. Its progress and completion updates then reach the rows now on screen rather
		// than the old views.
		for (int i = 0; i < downloadTasks.size(); i++) {
			Log.d("BRIDENO", "downloadTask[" + i + "] tabNumber - " + downloadTasks.get(i).downloadTaskTabNumber);
			Log.d("BRIDENO", "downloadTask[" + i + "] subTabNumber - " + downloadTasks.get(i).downloadTaskSubTabNumber);
			Log.d("BRIDENO", "downloadTask[" + i + "] subSubTabNumber - " + downloadTasks.get(i).downloadTaskSubSubTabNumber);
			if ((downloadTasks.get(i).downloadTaskTabNumber == tabNumber) &&
					(downloadTasks.get(i).downloadTaskSubTabNumber == subTabNumber) &&
					(downloadTasks.get(i).downloadTaskSubSubTabNumber == subSubTabNumber)) {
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

		// For one particular SKU value, the video list is reloaded from the tab data and stored
		// preferences on every resume; otherwise the existing array is kept.
		if (LVATabUtilities.getAppProperty("SKU").equals("SampleCreatorKnots")) {
			videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);
			videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "LVAGridAllTab" + tabNumber + ":" + subTabNumber);
		}

		// Rebinds all visible rows so that states changed while paused, such as a finished or
		// deleted download, are redrawn.
		gridView.invalidateViews();
	}
	/**
	 * Returns true when at least one tracked task is RUNNING. Finished tasks have already removed
	 * themselves in onPostExecute, and tasks still PENDING are not counted.
	 */
	public static Boolean downloadInProgress() {
		Boolean downloadInProgress = false;
		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
				downloadInProgress = true;
			}
		}
		return downloadInProgress;
	}

		public void downloadVideo() {

			// A running download only triggers an informational dialog; the new task is still
			// created and started below.
			Boolean downloadInProgress = false;
			for (int i = 0; i < downloadTasks.size(); i++) {
				if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
					downloadInProgress = true;
				}
			}
			if (downloadInProgress) {
				new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
						.setTitle("Another download is currently in progress!")
						.setMessage("This download will start once your other downloads are complete.")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}
						).show();
			}

			// The task captures LVATabUtilities.indexOfVideoToPlay and this tab's numbers in its
			// constructor, so the caller must set the index first, as handleButtonTouch does.
			DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity);
			downloadTasks.add(downloadTask);

			String filenameToDownload = LVATabUtilities.getDownloadFilename(videos,LVATabUtilities.indexOfVideoToPlay);

			Log.d("BRIDENO", "Downloading - " + filenameToDownload);

			// execute() uses AsyncTask's default executor, which on newer platform versions runs
			// tasks one at a time. This task then waits behind any running download, as the dialog
			// text says.
			downloadTask.execute(filenameToDownload);
		}

	public ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container) {

		int screenWidth,screenHeight;
		ViewGroup rootView;
		int numColumns;
		int verticalSpacing;

		Log.d("BRIDENO", "setUpGridView  TAB " + tabNumber);
		int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
		screenWidth = screenSize[0];
		screenHeight = screenSize[1];

		if (LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined") {

			Log.d("BRIDENO", "Device size - small");
			// Compact layout: one column with vertical spacing of 1.5% of screen height, e.g.
			// (int)(0.015 * 1920) = 28 px.
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_grid_all_small, container, false);
			numColumns = 1;
			verticalSpacing = (int)(0.015 * screenHeight);
		}
		else {
			Log.d("BRIDENO", "Device size - large");
			// The large layout adds a main image and a title above the list. Each is hidden when
			// the tab does not configure it.
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_grid_all_large, container, false);

			numColumns = 1;
			verticalSpacing = (int)(0.01 * screenHeight);

			ImageView thumbnail = (ImageView) rootView.findViewById(R.id.thumbnail);
			String mainImageFilename = viewProperties.get("ContentImage");
			if ((viewProperties.get("ShowMainImage") != null && viewProperties.get("ShowMainImage").equals("on"))
					&& mainImageFilename != null) {
				// The drawable is looked up by the part of ContentImage before the first dot, e.g.
				// "cover.png" looks up drawable "cover". Glide then scales it to fit the
				// thumbnail.
				Glide.with(this).load(LVATabUtilities.mainActivity.getResources().getIdentifier(viewProperties.get("ContentImage").split("\\.")[0],"drawable", LVATabUtilities.mainActivity.getPackageName())).fitCenter().into(thumbnail);
			}
			else {
				// Collapsing the image to 0x0 removes its space from the layout.
				thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
			}
			TextView thumbnailLabel = (TextView) rootView.findViewById(R.id.thumbnailLabel);
			String mainTitle = viewProperties.get("ContentTitle");
			if (mainTitle != null && !mainTitle.equals("")){
				thumbnailLabel.setText(mainTitle);
				thumbnailLabel.setBackgroundColor(Color.parseColor("#777777"));
				thumbnailLabel.setTextColor(Color.parseColor("#FFFFFF"));
			}
			else {
				thumbnailLabel.setVisibility(View.GONE);
			}
		}

		gridView = (GridView) rootView.findViewById(R.id.gridView);
		gridView.setNumColumns(numColumns);
		gridView.setBackgroundColor(Color.TRANSPARENT);
		gridView.setVerticalSpacing(verticalSpacing);
		// Horizontal spacing is 2% of screen width, e.g. (int)(0.02 * 1080) = 21 px.
		gridView.setHorizontalSpacing((int)(0.02 * screenWidth));
		gridView.setCacheColorHint(Color.TRANSPARENT);
		gridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);

		// Five density-independent pixels, e.g. 15 px at density 3.0, applied to the left and
		// right edges only.
		final int padding = (int) (5 * LVATabUtilities.getScreenDensity());
		gridView.setPadding(padding,0,padding,0);

		// Pressed state uses a darker shade of the nav bar colour
		StateListDrawable sld = new StateListDrawable();

		int colour = Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX"));
		float[] hsv = new float[3];
		Color.colorToHSV(colour, hsv);
		// Scaling the HSV value to 60% darkens the nav bar colour while keeping its hue, e.g. a
		// value of 0.9 becomes 0.54.
		hsv[2] *= 0.6f;
		sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.HSVToColor(hsv)));
		gridView.setSelector(sld);

		gridView.setAdapter(new LVAGridAllArrayAdapter(this));

		Log.d("BRIDENO", "Setting up background for LVAGridAllTab");
		LVATabUtilities.setUpTabBackground(rootView, viewProperties);

		return rootView;
	}

	/**
	 * Downloads one video file into the app's external files directory and shows percentage
	 * progress on that video's row. The result string is null on success and an error description
	 * otherwise, and onPostExecute toasts the outcome.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, String> {

		private Context context;
		/**
		 * Captured when the task is created, so later changes to the shared index do not move this
		 * download to another video.
		 */
		private int index = LVATabUtilities.indexOfVideoToPlay;
		private String urlBeingDownloaded;
		/**
		 * Initialised from the outer gridView at construction; onActivityCreated may later replace
		 * it with a recreated fragment's grid.
		 */
		public GridView downloadTaskGridView = gridView;
		private int downloadTaskTabNumber;
		private int downloadTaskSubTabNumber;
		private int downloadTaskSubSubTabNumber;
		/**
		 * The highest percentage seen so far, used only to log each new maximum once.
		 */
		private int progress;

		public DownloadTask(Context context) {
			this.context = context;
			this.downloadTaskTabNumber = tabNumber;
			this.downloadTaskSubTabNumber = subTabNumber;
			this.downloadTaskSubSubTabNumber = subSubTabNumber;
			this.progress = 0;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			// keep the CPU awake while downloading
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// Acquired before any network work and released in the outer finally, so it is
			// released on every path, including early returns and caught exceptions.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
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

					// expect HTTP 200 OK
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						// A non-null message makes onPostExecute report the download as failed.
						return "Server returned HTTP " + connection.getResponseCode()
								+ " " + connection.getResponseMessage();
					}

					// might be -1: server did not report the length
					int fileLength = connection.getContentLength();

					// The reported length, which can be -1, is stored on the video and persisted
					// before the body is read.
					videos[index].setFileSize(fileLength);
					LVATabUtilities.writeVideosArrayToSharedPreferences(videos,"LVAGridAllTab" + tabNumber + ":" + subTabNumber);

					// download the file
					input = connection.getInputStream();
					// The local name is the S3 filename with all whitespace removed. PLAY, OPEN
					// and the failure cleanup build the same name, so any change must be made in
					// every place.
					output = new FileOutputStream(
							context.getExternalFilesDir(null) + "/" +
									videos[index].getS3Filename().replaceAll("\\s+", ""));

					byte data[] = new byte[4096];
					long total = 0;
					int count;
					// Reads in 4096-byte chunks. total is a long, so total * 100 cannot overflow
					// on large files; e.g. 500,000 of 2,000,000 bytes publishes 25.
					while ((count = input.read(data)) != -1) {
						total += count;
						// publishing the progress....
						if (fileLength > 0) // only if total length is known
							publishProgress((int) (total * 100 / fileLength));
						output.write(data, 0, count);
					}
				}
				catch (Exception e)
				{
					// The partial file is deleted only if the output stream had been opened, so a
					// failure before that leaves any existing file alone.
					if (output != null)
						new File(context.getExternalFilesDir(null) + "/" +
								videos[index].getS3Filename().replaceAll("\\s+", "")).delete();
					return e.toString();
				}
				finally {
					// Streams are closed before disconnecting. Close errors are ignored so they
					// cannot replace the result already returned.
					try {
						if (output != null)
							output.close();
						if (input != null)
							input.close();
					}
					catch (IOException ignored) {
					}

					if (connection != null)
						connection.disconnect();
				}
				return null;
			}
			finally {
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
			if (progress[0] > this.progress) {
				this.progress = progress[0];
				Log.d("BRIDENO", "Progress - " + progress[0]);
			}
			try {
				// Only visible rows exist as child views, and child i shows adapter position
				// firstVisiblePosition + i. For example, with first visible position 3, child 2 is
				// position 5. Only the row matching this task's index is updated.
				int numVisibleChildren = downloadTaskGridView.getChildCount();
				int firstVisiblePosition = downloadTaskGridView.getFirstVisiblePosition();
				for (int i = 0; i < numVisibleChildren; i++) {
					int positionOfView = firstVisiblePosition + i;
					if (positionOfView == index) {
						ViewGroup progressViewLayout = (ViewGroup) (downloadTaskGridView.getChildAt(i).findViewById(R.id.progressViewLayout));
						progressViewLayout.setVisibility(View.VISIBLE);
						progressViewLayout.setBackgroundColor(Color.parseColor("#1e1e1e"));
						progressViewLayout.setAlpha(0.85f);
						// Records the row height once per download.
						if (heightToSetProgressLayoutTo == -1) {
							heightToSetProgressLayoutTo = downloadTaskGridView.getChildAt(i).getHeight();
						}
						// Update download progress
						ProgressBar progressBar = (ProgressBar) (downloadTaskGridView.getChildAt(i).findViewById(R.id.progressBar));
						progressBar.setProgress(progress[0]);
					}
				}
			}
			catch(Exception e) {
				// A failure finding the row's views is logged and skipped, so a missing or
				// recycled view does not crash the UI thread.
				Log.d("BRIDENO", "ERROR ON PROGRESS UPDATE");
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Removing itself from the shared list means downloadInProgress no longer counts this
			// task.
			downloadTasks.remove(this);
			if (result != null) {
				Log.d("BRIDENO", "Download error: " + result);
				Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show();
			}
			else {
				Toast toast = Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG);
				toast.show();
			}
			// Reset so the next download records a fresh row height.
			heightToSetProgressLayoutTo = -1;
			int numVisibleChildren = downloadTaskGridView.getChildCount();
			int firstVisiblePosition = downloadTaskGridView.getFirstVisiblePosition();
			for (int i = 0; i < numVisibleChildren; i++) {
				int positionOfView = firstVisiblePosition + i;
				if (positionOfView == index) {
					ViewGroup progressViewLayout = (ViewGroup) (downloadTaskGridView.getChildAt(i).findViewById(R.id.progressViewLayout));
					progressViewLayout.setVisibility(View.GONE);
				}
			}
			// The overlay is hidden only on a visible row, so rebinding all rows lets every row
			// show the new downloaded state.
			downloadTaskGridView.invalidateViews();
		}
	}

		@Override
		public void updateFileSize(String urlBeingDownloaded, int fileLength) {
			for (int i = 0; i < videos.length; i++) {
				if (videos[i].getFilename().contains(urlBeingDownloaded.substring(0, (urlBeingDownloaded.length()-4)))) {
					Log.d("BRIDENO", "Updating video " + i + " with file size " + fileLength);
					videos[i].setFileSize(fileLength);
				}
			}
			printFileSizes();
			// Persisted under the same key onCreateView reads.
			LVATabUtilities.writeVideosArrayToSharedPreferences(videos,"LVAGridAllTab" + tabNumber + ":" + subTabNumber);
		}

	@Override
	public int isVideoDownloaded(int position) {

		Log.d("BRIDENO", "LVAGridViewTab isVideoDownloaded(" + position + ") for " +
				videos[position].getDisplayName());

		Log.d("BRIDENO", "isDownloaded - " + videos[position].isDownloaded(LVATabUtilities.mainActivity));

		return videos[position].isDownloaded(LVATabUtilities.mainActivity);
	}

	protected void onItemClick(ListView l, View v, int position, long id) {
		LVATabUtilities.playVideo(videos[position-1].getFilename(), "0");
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {

		int screenWidth = LVATabUtilities.getScreenSize()[0];

		// This layout's width sizes the controller's padding in landscape.
		View thumbnailRelativeLayout = getView().findViewById(R.id.thumbnailRelativeLayout);

		VideoView previewPaneVV = (VideoView) LVATabUtilities.mainActivity.findViewById(R.id.previewPaneVV);
		controller.setId(999999988);
		controller.setAnchorView(previewPaneVV);
		controller.setMediaPlayer(previewPaneVV);
		controller.setVideoView(previewPaneVV);

		// In landscape, the controller's right padding is the thumbnail layout width minus the
		// video width, e.g. 900 - 600 = 300. In portrait, the spare screen width is split evenly,
		// e.g. (1080 - 720) / 2 = 180 on each side.
		if (LVATabUtilities.mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			controller.setPadding(0, 0, thumbnailRelativeLayout.getWidth() - previewPaneVV.getWidth(), 0);
			}
			else
			{
				controller.setPadding((screenWidth - previewPaneVV.getWidth())/2, 0, (screenWidth - previewPaneVV.getWidth())/2, 0);
			}


		Log.d("BRIDENO", "previewPaneVV.getWidth() - " + previewPaneVV.getWidth());
		Log.d("BRIDENO", "screenWidth - " + screenWidth);
		Log.d("BRIDENO", "thumbnailRelativeLayout.getWidth() - " + thumbnailRelativeLayout.getWidth());

		previewPaneVV.setMediaController(controller);
		// The controller stays hidden until onTouch makes it visible.
		controller.setVisibility(View.GONE);
	}

	/**
	 * Must be called before onCreateView, which reads all three tab numbers to load data and
	 * properties.
	 */
	public void setTabPosition(int tabPos) {
		tabNumber = tabPos;

	}

	public void setSubTabNumber(int newSubTabNumber) {
		subTabNumber = newSubTabNumber;
	}

	public void setSubSubTabNumber(int newSubSubTabNumber) {
		subSubTabNumber = newSubSubTabNumber;
	}

    @Override
    public LVAVideo getVideo(int index) {
        return videos[index];
    }

    @Override
    public int videoCount() {
        return videos.length;
    }

	@Override
	public void printFileSizes() {
		for (int i = 0; i < videos.length; i++) {
			Log.d("BRIDENO", videos[i].getDisplayName() + " filesize - " + videos[i].getFileSize());
		}
	}

	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so other handlers still receive it.
		controller.setVisibility(View.VISIBLE);

		return false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hides the shared controller so it does not stay visible after this fragment stops.
		controller.setVisibility(View.GONE);
	}


	/**
	 * Plays the video's preview file rather than its main filename.
	 */
	public void playFreePreviewVideo(final int indexOfVideoToPlay) {

		Log.d("BRIDENO", "playFreePreviewVideo - " + videos[indexOfVideoToPlay].getPreviewVideo());

		LVATabUtilities.playVideo(videos[indexOfVideoToPlay].getPreviewVideo(),"0");
	}

	/**
	 * Acts on a row button whose tag has the form subTab|position|unused|subSubTab, e.g.
	 * "-1|4|x|-1" for the fifth video on a top-level tab. The button's text picks the action.
	 */
	public void handleButtonTouch(View view) {

		Log.d("BRIDENO", "LVAGridAllTab handleButtonTouch");

		try { // buttonTouchHandler LVAGridAllTab

			Button button = (Button) view;
			String[] buttonTagElements;
			// A tag with non-numeric fields or fewer than four parts throws an exception that is
			// not caught here. A non-Button view or a non-String tag throws ClassCastException,
			// which is handled at the end.
			buttonTagElements = ((String) (button.getTag())).split("\\|");
			int buttonSubTabNumber = Integer.parseInt(buttonTagElements[0]);
			int buttonPosition = Integer.parseInt(buttonTagElements[1]);
			String unUsedButtonChapterTabNumber = buttonTagElements[2];
			int buttonSubSubTabNumber = Integer.parseInt(buttonTagElements[3]);

			Boolean subTabButtonPressed = false;
			Boolean subSubTabButtonPressed = false;
			// A sub-sub-tab number counts only when a sub-tab number is also set.
			if (buttonSubTabNumber != -1) {
				subTabButtonPressed = true;
				if (buttonSubSubTabNumber != -1) {
					subSubTabButtonPressed = true;
				}
			}

			Log.d("BRIDENO", "buttonSubTabNumber - " + buttonSubTabNumber);
			Log.d("BRIDENO", "buttonSubSubTabNumber - " + buttonSubSubTabNumber);

			// && binds before ||. The button is forwarded when it belongs to a sub tab while this
			// fragment is top-level, or to a sub-sub tab while this fragment has none. For
			// example, tag "2|4|x|-1" on a tab whose subTabNumber is -1 is forwarded.
			if ((subTabButtonPressed) && (subTabNumber == -1) ||
					(subSubTabButtonPressed) && (subSubTabNumber == -1)) {

				// Both casts are tried. Only the one matching subTab's actual class succeeds; the
				// other throws and is logged, and a null subTab makes both fail.
				try {
					// pass button onto child fragments
					((LVAGridAllTab) subTab).handleButtonTouch(view);
				} catch (Exception e) {
					Log.d("BRIDENO", "LVAGridAllTab buttonTouchHandler LVAGridAllTab ERROR");
					e.printStackTrace();
				}
				try {
					// pass button onto child fragments
					((LVAGridChaptersTab) subTab).handleButtonTouch(view);
				} catch (Exception e) {
					Log.d("BRIDENO", "LVAGridAllTab buttonTouchHandler LVAGridChaptersTab ERROR");
					e.printStackTrace();
				}
				return;
			}


			// This string is only logged.
			String uniqueStringForMatchingVideoOnThisTab = (videos[buttonPosition].getFilename() + videos[buttonPosition].getDisplayName() + videos[buttonPosition].getSubtitle());

			// Set before any branch runs, because downloadVideo, DownloadTask and the dialog
			// callbacks read the shared index rather than buttonPosition.
			LVATabUtilities.indexOfVideoToPlay = buttonPosition;

			Log.d("BRIDENO", "Matching Unique String - " + uniqueStringForMatchingVideoOnThisTab);
			Log.d("BRIDENO", "Button Text - " + button.getText());

			// Actions are chosen by the button's visible text, so any change to the labels must be
			// matched in these comparisons.
			if (button.getText().equals("PREVIEW")) {

				// A description of five characters or fewer counts as empty, so the preview plays
				// straight away.
				if (videos[LVATabUtilities.indexOfVideoToPlay].getUnformattedDescription().length() > 5) {

					Log.d("BRIDENO", "Show description!");
					Log.d("BRIDENO", "LVATabUtilities.indexOfVideoToPlay - " + LVATabUtilities.indexOfVideoToPlay);
					Log.d("BRIDENO", "Description - " + videos[LVATabUtilities.indexOfVideoToPlay].getDescription());

					WebView myWebView = new WebView(LVATabUtilities.context);

					LVADetailsViewWebClient wvc = new LVADetailsViewWebClient();
					wvc.setActivity(LVATabUtilities.mainActivity);
					myWebView.setWebViewClient(wvc);
					myWebView.getSettings().setDefaultTextEncodingName("utf-8");

					// The colour word "black" becomes "white" and the htmlTitleTextSize
					// placeholder becomes 24 before the HTML is loaded.
					String htmlDescription = videos[LVATabUtilities.indexOfVideoToPlay].getDescription()
							.replace("black", "white")
							.replace("htmlTitleTextSize", "24");

					myWebView.loadData(htmlDescription, "text/html; charset=utf-8", "UTF-8");

					myWebView.setBackgroundColor(0x00000000);       // allows the html to inherit the color of the parent

					myWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

					myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
					myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

					new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
							.setView(myWebView)
							.setNegativeButton("Play preview",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// Reads the shared index at click time, so it plays
											// whatever index is current when the dialog button is
											// pressed.
											playFreePreviewVideo(LVATabUtilities.indexOfVideoToPlay);
										}
									}
							)
							.setPositiveButton("Close",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {

										}
									}
							).show();
				} else {
					// No description so skip dialog and play preview
					Log.d("BRIDENO", "Not showing description");
					playFreePreviewVideo(LVATabUtilities.indexOfVideoToPlay);
				}
			} else if (button.getText().equals("DETAILS")) {

				// The details screen receives the selected index and this tab's three numbers.
				subTab = new LVAFullScreenPreview();
				((LVAFullScreenPreview) subTab).indexOfVideoToPlay = LVATabUtilities.indexOfVideoToPlay;
				((LVAFullScreenPreview) subTab).tabNumber = tabNumber;
				((LVAFullScreenPreview) subTab).subTabNumber = subTabNumber;
				((LVAFullScreenPreview) subTab).subSubTabNumber = subSubTabNumber;
				LVATabUtilities.addFragmentToCurrentFragment(subTab, "DetailsScreen", false);
			}else if (((String) button.getText()).contains("BUY")) {

				Log.d("BRIDENO", "BUY - " + videos[LVATabUtilities.indexOfVideoToPlay].getProductId());

				// Colours come from the tab's properties with app-wide fallbacks and are handed to
				// the purchase screen.
				int buttonHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", viewProperties, ""));
				int buttonFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonTextHEX", viewProperties, ""));
				int backgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", viewProperties, ""));
				int textHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", viewProperties, ""));

				List<String> rentalOptions = LVATabUtilities.rentalOptionsForProductID(videos[LVATabUtilities.indexOfVideoToPlay].getProductId());
				Boolean parentProductAvailableForPurchase = LVATabUtilities.productHasBundleOptions(videos[LVATabUtilities.indexOfVideoToPlay].getProductId());
				Boolean rentalOptionsAvailable = rentalOptions.size() > 0 ? true : false;

				Log.e("BRIDENO", "purchaseVideo - " + videos[LVATabUtilities.indexOfVideoToPlay].getProductId());

				Log.d("BRIDENO", "parentProductAvailableForPurchase - " + parentProductAvailableForPurchase);
				Log.d("BRIDENO", "rentalOptionsAvailable - " + rentalOptionsAvailable);

				// With neither bundle nor rental options, the product is bought directly through
				// the billing helper using the lowercase product id. Otherwise a purchase screen
				// offers the choices, and it opens only when connected.
				if (!parentProductAvailableForPurchase && !rentalOptionsAvailable) {

					// Ends any async operation the helper has marked as running before the new
					// purchase flow is launched.
					if (LVATabUtilities.iabHelper != null) LVATabUtilities.iabHelper.flagEndAsync();
					Log.d("BRIDENO", "LAUNCH PURCHASE FLOW - " + videos[LVATabUtilities.indexOfVideoToPlay].getProductId().toLowerCase());
					LVATabUtilities.iabHelper.launchPurchaseFlow(LVATabUtilities.mainActivity, videos[LVATabUtilities.indexOfVideoToPlay].getProductId().toLowerCase(), 10001, LVATabUtilities.purchaseFinishedListener, "");
				}
				else {

					if (LVATabUtilities.isConnected()) {

						LVAPurchaseFragment purchaseScreen = new LVAPurchaseFragment();

						Log.d("BRIDENO", "Adding purchase fragment");


						purchaseScreen.buttonHEX = buttonHEX;
						purchaseScreen.buttonFontHEX = buttonFontHEX;
						purchaseScreen.backgroundHEX = backgroundHEX;
						purchaseScreen.textHEX = textHEX;
						purchaseScreen.videoToPurchase = videos[LVATabUtilities.indexOfVideoToPlay];



						Utilities.addFragmentToFragment(purchaseScreen,"PurchaseScreen", this);
					}
					else {
						new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
						.setTitle("Please check your internet connection.")
						.setMessage("An internet connection is required to purchase videos.")
						.setNegativeButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}
						).show();
					}
				}

			} else if (button.getText().equals("DOWNLOAD")) {

				downloadVideo();

			} else if (button.getText().equals("PLAY")) {

				// Videos that are downloading or not yet downloaded stream from their filename.
				// Only a completed download plays the local whitespace-stripped S3 file.
				int videoStatus = videos[LVATabUtilities.indexOfVideoToPlay].isDownloaded(LVATabUtilities.mainActivity);

				Log.d("BRIDENO", "videoStatus - " + videoStatus);

				if (videoStatus == LVAConstants.VIDEO_DOWNLOADING) {
					// Open streaming URL
					LVATabUtilities.playVideo(videos[LVATabUtilities.indexOfVideoToPlay].getFilename(),"0");
				} else if (videoStatus == LVAConstants.VIDEO_DOWNLOADED) {
					// Open downloaded file
					LVATabUtilities.playVideoFromFile(videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+",""));
				} else {
					LVATabUtilities.playVideo(videos[LVATabUtilities.indexOfVideoToPlay].getFilename(),"0");
				}
			} else if (button.getText().equals("DELETE")) {

				// The delete choice sits on the negative button. After deletion the grid is
				// rebound so the row's state is redrawn.
				new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
						.setTitle("Delete " + videos[LVATabUtilities.indexOfVideoToPlay].getDisplayName() + "?")
						.setMessage("This file will be deleted from your device.")
						.setNegativeButton("Yes, delete this file",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										videos[LVATabUtilities.indexOfVideoToPlay].deleteVideo(LVATabUtilities.mainActivity);
										gridView.invalidateViews();
									}
								}
						).setPositiveButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}
				).show();

			} else if (button.getText().equals("OPEN")) {

				if (videos[LVATabUtilities.indexOfVideoToPlay].getVideoType().equals("openPDF")) {

					// Uses the same whitespace-stripped name that the download wrote.
					File htmlFile = new File(LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(htmlFile), "application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					// A chooser is shown. If no app can view the file, the exception is swallowed
					// and nothing happens.
					Intent j = Intent.createChooser(intent, "Open File");
					try {
						startActivity(j);
					} catch (ActivityNotFoundException e) {
						// No application to view the file
					}

				} else if (videos[LVATabUtilities.indexOfVideoToPlay].getFilename().equals("Video With Chapter List")) {
					// On a top-level tab, the selected index becomes the child's sub-tab number;
					// on a sub tab it becomes the child's sub-sub-tab number. The shared
					// subTabBeingDisplayed and subSubTabBeingDisplayed are updated to match.
					Log.e("BRIDENO", "Open Video With Chapter List!");

					subTab = new LVAGridChaptersTab();
					if (subTabNumber == -1) {
						LVATabUtilities.subTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
						LVATabUtilities.subSubTabBeingDisplayed = -1;
						((LVAGridChaptersTab) subTab).setTabPosition(tabNumber);
						((LVAGridChaptersTab) subTab).setSubTabNumber(LVATabUtilities.indexOfVideoToPlay);
						((LVAGridChaptersTab) subTab).setSubSubTabNumber(-1);
					} else {
						((LVAGridChaptersTab) subTab).setTabPosition(tabNumber);
						((LVAGridChaptersTab) subTab).setSubTabNumber(subTabNumber);
						((LVAGridChaptersTab) subTab).setSubSubTabNumber(LVATabUtilities.indexOfVideoToPlay);
						LVATabUtilities.subTabBeingDisplayed = subTabNumber;
						LVATabUtilities.subSubTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
					}

					((LVAGridChaptersTab) subTab).setMainVideoDetails(videos[LVATabUtilities.indexOfVideoToPlay]);
					LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
				}
				else if (videos[LVATabUtilities.indexOfVideoToPlay].getFilename().equals("List View")) {
					Log.d("BRIDENO", "Open Grid All Tab!");

					// Follows the same nesting rule as the chapter list, opening another instance
					// of this class as the child.
					subTab = new LVAGridAllTab();
					if (subTabNumber == -1) {
						((LVAGridAllTab) subTab).setTabPosition(tabNumber);
						((LVAGridAllTab) subTab).setSubTabNumber(LVATabUtilities.indexOfVideoToPlay);
						((LVAGridAllTab) subTab).setSubSubTabNumber(-1);
						LVATabUtilities.subTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
						LVATabUtilities.subSubTabBeingDisplayed = -1;
					} else {
						((LVAGridAllTab) subTab).setTabPosition(tabNumber);
						((LVAGridAllTab) subTab).setSubTabNumber(subTabNumber);
						((LVAGridAllTab) subTab).setSubSubTabNumber(LVATabUtilities.indexOfVideoToPlay);
						LVATabUtilities.subTabBeingDisplayed = subTabNumber;
						LVATabUtilities.subSubTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
					}

					LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);

				}
				else if (videos[LVATabUtilities.indexOfVideoToPlay].getFilename().equals("About Tab")) {
					Log.e("BRIDENO", "Open About Tab!");

					// Not stored in subTab, so later buttons are not forwarded to it.
					Fragment aboutTab = new LVAAboutTabPlain();

					if (subTabNumber == -1) {

						LVATabUtilities.subTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
						LVATabUtilities.subSubTabBeingDisplayed = -1;
						((LVAAboutTabPlain) aboutTab).setPosition(tabNumber);
						((LVAAboutTabPlain) aboutTab).subTabNumber = LVATabUtilities.indexOfVideoToPlay;
						((LVAAboutTabPlain) aboutTab).subSubTabNumber = -1;
						Utilities.addFragmentToFragment(aboutTab, "", this);
					} else {

						// In this branch only the sub-sub-tab being displayed is updated;
						// subTabBeingDisplayed keeps its current value.
						LVATabUtilities.subSubTabBeingDisplayed = LVATabUtilities.indexOfVideoToPlay;
						((LVAAboutTabPlain) aboutTab).setPosition(tabNumber);
						((LVAAboutTabPlain) aboutTab).subTabNumber = subTabNumber;
						((LVAAboutTabPlain) aboutTab).subSubTabNumber = LVATabUtilities.indexOfVideoToPlay;


						Utilities.addFragmentToFragment(aboutTab, "", this);
					}
				}
				else {
					Log.d("BRIDENO", "Not Opening Anything!");
				}

			}
		} catch (ClassCastException e) {
			// Reached for a non-Button view, a non-String tag or any other failed cast above. The
			// touch is then offered to subTab as a chapter-list tab, and a failure there is only
			// logged.
			try { // buttonTouchHandler GridChaptersTab
				Log.d("BRIDENO", "1");
				((LVAGridChaptersTab) subTab).handleButtonTouch(view);
			} catch (Exception e2) {
				Log.d("BRIDENO", "2");
				e2.printStackTrace();
			}
		}

	}

}
