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

public class LVAGridViewTab3 extends LVAFragment {
	/**
	 * Static, so these flags are shared by every instance of this class, at every tab level.
	 */
	private static Boolean TAB_REFRESHED = false;
	private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
	public int tabNumber = -1;
	public int subTabNumber = -1;
	public int subSubTabNumber = -1;
	public LVAVideo[] videos;
	public String tabType = "Thumbnail View";
	public String vhxCollectionOrProductID = "";
	public Map<String, String> viewProperties;
	/**
	 * Static and shared by every instance, so a download started in one tab is visible to all of
	 * them. Tasks are tied to a tab only by the numbers and ID stored in each task.
	 */
	static ArrayList<DownloadTask> downloadTasks= new ArrayList<DownloadTask>();
	private ViewGroup temporaryViewWithLoadingIcon;

    TableLayout tableLayout;
	private int labelFontSize;
	private int roundButtonWidth;
	private int thumbnailHorizontalPadding;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//Set labelFontSize
		if(LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined"){
			labelFontSize = 12;
		} else{
			labelFontSize = 14;
		}
		
		//The round button width scales with the label font size
        roundButtonWidth = (int) (labelFontSize*3*LVATabUtilities.getScreenDensity());

        //Either load or assign the viewProperties
        Log.d("BRIDENO", "LVAGridViewTab4 onCreateView");
        viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);
        Log.d("BRIDENO", "LVAGridViewTab4 viewProperties - " + viewProperties);

        // An empty map is treated the same as null.
        if(viewProperties != null && viewProperties.size() != 0){
            Log.d("BRIDENO","Set LVATabUtilities.viewProperties");
            //Keep the loaded properties as a backup for views that get no properties of their own
            LVATabUtilities.currentViewProperties = viewProperties;
        }
        else{
            Log.d("BRIDENO","Use LVATabUtilities.viewProperties");
            //Fall back to the last stored properties
            viewProperties = LVATabUtilities.currentViewProperties;
            // From here on viewProperties is never null, but individual keys such as VHXTabType
            // must still be present.
            if(viewProperties == null || viewProperties.size() == 0){
                viewProperties = new HashMap<String,String>();
            }
        }

		//Depending on the tabType, the video list will be loaded in one of two ways
		if (tabType.equals("VHX View")){
			getVideosForVHXView();
            // The Downloads type is excluded because getVideosForVHXView has already assigned its
            // list above.
            if (videos == null && !viewProperties.get("VHXTabType").equals("Downloads")){
                Log.d("BRIDENO", "Videos weren't loaded - starting thread to poll for loading completion.");
                //Poll until the VHX videos are available, then refresh the fragment
                Thread waitForVHXVideosToLoad = new Thread() {
                    @Override
                    public void run() {
                        // Checks once a second and stops only when videos becomes non-null. If the
                        // collection key never appears in vhxItems, it keeps running until the view
                        // is destroyed, which interrupts it. Other exceptions are logged and the
                        // loop continues.
                        while (videos == null) {
                            Log.d("BRIDENO", "Thread Videos is 0!");
                            try {
                                sleep(1000);
                                getVideosForVHXView();
                            } catch (InterruptedException e) {
                                return;
                            } catch (Exception e) {
                                Log.d("BRIDENO", "waitForVHXVideosToLoad ERROR", e);
                            }
                        }
                        Log.d("BRIDENO", "Videos have been created! Killing thread and refreshing fragment.");
                        // Rebuilding the tab runs onCreateView again, which now finds videos set
                        // and builds the grid.
                        LVATabUtilities.detachAndAttachFragment(tabNumber);
                    }
                };
                waitForVHXVideosToLoad.start();
                loadingThread = waitForVHXVideosToLoad;
            }
		} else {
			//Non-VHX tabs get their videos from the tab data
			videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);
		}

        View v;
        // videos is null when the data is not available yet. The spinner is shown until the tab is
        // rebuilt.
        if (videos == null){
            Log.d("BRIDENO","This is a VHX view and the video data isn't ready to be displayed!");
            v = returnEmptyFrameWithLoadingIcon(inflater, container);
        } else{
            // Overlays the saved per-video state onto the fresh array. The key must match the one
            // written in onPause and DownloadTask.
            videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "LVAGridViewTab" + tabNumber);
            v = setUpGridView(inflater, container);
        }
		return v;
    }

    public View returnEmptyFrameWithLoadingIcon(final LayoutInflater inflater, final ViewGroup container){
        //Inflate basic screenFrame and return as tempView
        temporaryViewWithLoadingIcon = (ViewGroup) inflater.inflate(R.layout.fragment_grid_view, container, false);
        LVATabUtilities.setUpTabBackground(temporaryViewWithLoadingIcon, viewProperties);

        //Programatically add progress bar to temporaryView
        final ProgressBar progressBar = new ProgressBar(LVATabUtilities.context);
        final RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarLP);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
        // The bottom padding equals the tab bar height, which lifts the spinner so it is centred
        // in the area above the tab bar.
        progressBar.setPadding(0,0,0,LVATabUtilities.getTabBarHeight());
        final RelativeLayout fullScreenRL = (RelativeLayout) temporaryViewWithLoadingIcon.findViewById(R.id.fullScreenRL);
        fullScreenRL.addView(progressBar);

        //For non-VHX tabs, load the tab data on a separate thread, then build the grid and add it to the fullScreenRL
        if(!tabType.equals("VHX View")) {
            Log.e("BRIDENO","Creating thread");
            Thread replaceLoadingIconWithFullView = new Thread() {
                @Override
                public void run() {
                    Log.e("BRIDENO","Beginning of thread");
                    final RelativeLayout fullScreenRL = (RelativeLayout) temporaryViewWithLoadingIcon.findViewById(R.id.fullScreenRL);
                    videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);
                    videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "LVAGridViewTab" + tabNumber);
                    // Views may only be built and attached on the UI thread, so the grid is made
                    // there with runOnUiThread. It is added after the spinner, so it draws over it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fullScreenRL.addView(setUpGridView(inflater, container));
                        }});
                }
            };
            Log.e("BRIDENO","Starting thread");
            replaceLoadingIconWithFullView.start();
        }
        return temporaryViewWithLoadingIcon;
    }

    @Override
	public void onResume(){
		super.onResume();
		if (subTabNumber == -1){
			try{
				// For a top-level tab, the first onResume moves the flags from (false, false) to
				// (true, true). The next one clears only the middle flag, after which onPause may
				// clear TAB_REFRESHED.
				if (TAB_REFRESHED==false && TAB_IN_MIDDLE_OF_REFRESH==false){
					TAB_REFRESHED = true;
					TAB_IN_MIDDLE_OF_REFRESH = true;
				}
				else{
					TAB_IN_MIDDLE_OF_REFRESH = false;
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Saves under a key built from the tab number alone, such as "LVAGridViewTab2". Sub tabs
		// of the same tab therefore share one key, which onCreateView and DownloadTask also use.
		LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridViewTab" + tabNumber);
		if (TAB_IN_MIDDLE_OF_REFRESH==false){
			//if the tab is not middle of the refresh, set this variable back to false
			TAB_REFRESHED = false;
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		Log.d("BRIDENO","onStop");
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("BRIDENO","LVAGridViewTab4 Config Changed!");
		if (LVATabUtilities.getAppProperty("SKU").equals("ShazzyFitness")){
		}
		
		//Replace the whole TableLayout with a newly built one so the columns match the new configuration
		//The loading spinner has no table yet, so there is nothing to replace
		if (tableLayout != null){
			ViewGroup parent = (ViewGroup) tableLayout.getParent();
			parent.removeView(tableLayout);
			setUpTableLayout();
			// The new table is appended as the last child of the same parent.
			parent.addView(tableLayout);
		}
		
	    super.onConfigurationChanged(newConfig);
	}	
	
    /**
     * Download tasks live in the static list and outlive the fragment that started them. When a
     * tab is created again, the tasks that belong to it get the current main activity. A VHX task
     * matches on its collection or product ID, and any other task matches on all three tab
     * numbers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    	
    	//update mainActivity pointer
    	for (int i=0; i<downloadTasks.size(); i++){
			//if this tab is a VHX tab and the video that's being downloaded has the same product ID as the tab
			//OR 
			//if this tab is not a VHX tab and the video is supposed to be displayed in this tab
			if ((!downloadTasks.get(i).downloadVhxCollectionOrProductID.equals("") && (downloadTasks.get(i).downloadVhxCollectionOrProductID.equals(vhxCollectionOrProductID)))||
			(downloadTasks.get(i).downloadVhxCollectionOrProductID.equals("") && (downloadTasks.get(i).downloadTaskTabNumber == tabNumber) && (downloadTasks.get(i).downloadTaskSubTabNumber == subTabNumber) && (downloadTasks.get(i).downloadTaskSubSubTabNumber == subSubTabNumber))){
    			downloadTasks.get(i).downloadActivity = LVATabUtilities.mainActivity;
			}
    	}
    }    
	
	public void playVideoFromFile(){
		Log.d("BRIDENO","playVideoFromFile()");
    	// Uses the shared indexOfVideoToPlay, which must be set first.
    	Intent intent = new Intent(LVATabUtilities.mainActivity, LVATabUtilities.WatchVideoClass);

		//Whitespace is stripped from the file name, matching the name the file was saved under
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[LVATabUtilities.indexOfVideoToPlay].getS3Filename().replaceAll("\\s+",""));
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
		startActivity(intent);		
	}	
	
	/**
	 * True when any task in the shared list is running, whichever tab started it.
	 */
	public static Boolean downloadInProgress(){		
		Boolean b = false;
		for (int i=0; i<downloadTasks.size(); i++){	
			if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING){
				b =true;
				break;
			}
		}
		return b;
	}	
	
	public void getVideosForVHXView(){
		//This function is called to populate the videos array with the correct information from the HashMap
		Log.d("BRIDENO","getVideosForVHXView - " + viewProperties.get("VHXTabType"));
		// The VHXTabType key must be present. A missing key makes get return null and equals
		// throw.
		if (viewProperties.get("VHXTabType").equals("Subscription")){
			if (vhxCollectionOrProductID.equals("")){
                videos = LVATabUtilities.vhxCollections;
			} else{
				//In this case, we're in a specific collection. The vhxCollectionOrProductID
				//is the correct hashmap key to use to access the VHX videos
				Log.d("BRIDENO","Loading videos from VHX collection - " + vhxCollectionOrProductID);
				// A key that is not in vhxItems leaves videos null, which keeps the polling thread
				// in onCreateView waiting.
				videos = LVATabUtilities.vhxItems.get(vhxCollectionOrProductID);
			}
		} else if (viewProperties.get("VHXTabType").equals("Titles")){
        	Log.d("BRIDENO","VHX Titles!");
			if (vhxCollectionOrProductID.equals("")){
				videos = LVATabUtilities.vhxTitles;
			} else{
				//Same lookup as for a collection
				Log.d("BRIDENO","Loading videos from VHX collection - " + vhxCollectionOrProductID);
				videos =LVATabUtilities.vhxItems.get(vhxCollectionOrProductID);
			}
		} else if (viewProperties.get("VHXTabType").equals("Downloads")){
			videos = LVATabUtilities.getVHXDownloadedVideos();
			// The dialog appears every time this runs with no downloads, including on each rebuild
			// of the tab.
			if (videos.length == 0){
					new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
				    .setTitle("No Downloaded Videos")
				    .setMessage("Download any unlocked video to watch offline later.")
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}})
				    .show();
			}
		}
	}	
	
	public void cancelVideoDownload(){
		Log.d("BRIDENO","CANCEL VIDEO DOWNLOADED");
		//If we run over a task for the video in question, we cancel the task
		for (int i=0; i<downloadTasks.size(); i++){	
			// Tasks are matched on list position alone, so indexOfVideoToPlay must be set first.
			// Every matching task in the shared list is cancelled.
			if (downloadTasks.get(i).index == LVATabUtilities.indexOfVideoToPlay){
				downloadTasks.get(i).cancel(true);
			}
		}		
		
		//Then delete the video
		videos[LVATabUtilities.indexOfVideoToPlay].deleteVideo(LVATabUtilities.context);
		// The rebuild makes the item show its new state.
		LVATabUtilities.detachAndAttachFragment(tabNumber);
	}

    public void downloadVideo(){

		Boolean downloadInProgress = false;
		for (int i=0; i<downloadTasks.size(); i++){	
			if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING){
				downloadInProgress = true;
			}
		}	
		
		// AsyncTask.execute runs tasks one at a time on its default serial executor. A new task
		// therefore waits for the running one, as the notice says, and is still created below.
		if(downloadInProgress==true){

			new TextView(LVATabUtilities.mainActivity);

				new android.app.AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
				.setTitle("Another download is currently in progress!")
				.setMessage("This download will start once your other downloads are complete.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}}).show();

		}

		// The task reads indexOfVideoToPlay in its constructor, so callers set the index before
		// calling downloadVideo.
		DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity);
		downloadTasks.add(downloadTask);

		Log.d("BRIDENO","downloadVideo - " + videos[LVATabUtilities.indexOfVideoToPlay].getFilename());

		//figure out what the filename of the download is and attach it
		//if the filename is a VHX identifier we use the VHX download function or else we use getDownloadFilename
		if (videos[LVATabUtilities.indexOfVideoToPlay].getFilename().startsWith("VHX")){
			LVATabUtilities.downloadVHXVideo(videos[LVATabUtilities.indexOfVideoToPlay].getFilename(), downloadTask);
		} else{
			String filenameToDownload = LVATabUtilities.getDownloadFilename(videos, LVATabUtilities.indexOfVideoToPlay);
			Log.d("BRIDENO","Downloading - " + filenameToDownload );
			downloadTask.execute(filenameToDownload);
		}

	}

	public ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container){
		//Inflate basic screenFrame and return as tempView
		ViewGroup gridViewTab = (ViewGroup) inflater.inflate(R.layout.fragment_grid_view, container, false);
		LVATabUtilities.setUpTabBackground(gridViewTab, viewProperties);

		LinearLayout mainLinearLayout = (LinearLayout) gridViewTab.findViewById(R.id.mainLinearLayout);

		//The tableLayout is built programmatically and kept as a field so it can be updated and replaced later
		setUpTableLayout();

		mainLinearLayout.addView(tableLayout);


		return gridViewTab;
	}	
	
	public void setUpTableLayout(){		
		// A new TableLayout replaces the field on each call, so a table already on screen must be
		// removed from its parent first, as onConfigurationChanged does.
		tableLayout = new TableLayout(LVATabUtilities.context);
		tableLayout.setBackgroundColor(Color.TRANSPARENT);
		final int tableLayoutPadding = (int) (2*LVATabUtilities.getScreenDensity());
		// For example, at density 2 the sides get 4 px and the top 20 px.
		tableLayout.setPadding(tableLayoutPadding, tableLayoutPadding*5, tableLayoutPadding, LVATabUtilities.getTabBarHeight());
		// Starting from "blank" means the first item always opens a header, unless its own header
		// is exactly "blank".
		String lastSectionHeader = "blank";
		View gridViewItem;
		
		//Temporary ViewArrayList for view rows
		ArrayList<View> tableRowViews = new ArrayList<View>();
		for (int i=0; i<videos.length; i++){
			// A header change first flushes the partial row, so a header never shares a row with
			// items from another section.
			if (!videos[i].getSectionHeader().equals(lastSectionHeader)){
				lastSectionHeader = videos[i].getSectionHeader();
				if (tableRowViews.size()>0){
					//In this case we have our previous gridviewitems ready to be added to the tablelayout as an rowView
					addRowToTableLayout(tableRowViews);
					//Then we restart the tableRowViews list
					tableRowViews = new ArrayList<View>();
				}
				addSectionHeaderToTableLayout(lastSectionHeader);
			}
			
			gridViewItem = getGridViewItem(i, tableLayout, tableLayout);
			
			//The index is stored as the tag so that individual items can be found again later
			gridViewItem.setTag(i);
			((LinearLayout.LayoutParams) gridViewItem.getLayoutParams()).weight = 1;

			tableRowViews.add(gridViewItem);

			// A row closes when it holds calculateNumberOfColumns() items, or at the last video.
			// For example, 7 videos in 3 columns give rows of 3, 3 and 1. With no videos nothing
			// is added.
			if (tableRowViews.size()==calculateNumberOfColumns()|| i == videos.length-1){
				//If tableRowViews has reached the maximum number of entries, we add the next line to the tableLayout
				addRowToTableLayout(tableRowViews);
				tableRowViews=new ArrayList<View>();
			}
		}
	}	
	
	public void addRowToTableLayout(ArrayList<View> tableRowViews){
		// Every cell gets width 0 and the same weight, so the row is split evenly. The weight
		// equals the column count, but only the fact that all cells share it matters.
		final TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
		//the margin here is in pixels
		tableRowParams.setMargins(1, 1, 1, 1);
		final TableRow tableRow = new TableRow(LVATabUtilities.context);
		
		int i;
		for (i=0; i<tableRowViews.size(); i++){
			tableRow.addView(tableRowViews.get(i), tableRowParams);
		}
		
		//Empty views fill the missing columns so that the items stay left aligned
		for (i=tableRowViews.size(); i<calculateNumberOfColumns(); i++){
			tableRow.addView(new View(LVATabUtilities.context), tableRowParams);
		}		
		
		tableLayout.addView(tableRow, new TableLayout.LayoutParams());
	}
	
	public View getGridViewItem(final int position, View convertView, ViewGroup parent) {

		//Set labelFontSize
		if(LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined"){
			labelFontSize = 12;
		} else{
			labelFontSize = 14;
		}		
		
        LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.grid_item4, parent, false);
        
      RelativeLayout mainRL = (RelativeLayout) convertView.findViewById(R.id.mainRelativeLayout);
      RelativeLayout layout = (RelativeLayout) mainRL.findViewById(R.id.thumbnailRL);
      RelativeLayout labelRL = (RelativeLayout) mainRL.findViewById(R.id.labelRL);
      final TextView textView = (TextView) convertView.findViewById(R.id.labelTextView);
      textView.setText(videos[position].getDisplayName());
      textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);
      // These colour properties must be set, because with the empty default Color.parseColor
      // throws.
      textView.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "")+"LabelTextHEX", viewProperties, "")));
      if(LVATabUtilities.getAppProperty("SKU").equals("ShazzyFitness")){
      	textView.setGravity(Gravity.CENTER);
      }
      //set padding for round button
      textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight()+roundButtonWidth, textView.getPaddingBottom());
      
      GradientDrawable gd = new GradientDrawable();
      gd.setColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "")+"LabelHEX", viewProperties, "")));
      gd.setCornerRadius(((int) (2*LVATabUtilities.getScreenDensity())));      
      textView.setBackground(gd);
      
      videos[position].getDisplayName();
      
      //We hide the loading icon with GONE so that we don't have to set proper layout rules in the .xml file
      final ProgressBar loadingIcon = (ProgressBar) convertView.findViewById(R.id.loadingIcon);
        
        final ImageView thumbnailImage = (ImageView) convertView.findViewById(R.id.thumbnailImage);
        final ImageView playSymbolImage = (ImageView) convertView.findViewById(R.id.playSymbolImage);
    	final TextView runningTime = (TextView) convertView.findViewById(R.id.runningTime);       
        
        String imageURI; //This is declared here because we need the URI for the image either from resources or loaded

        // getIdentifier returns 0 when no drawable has that name.
        if (videos[position].thumbnailIsLocal()){
            //Local thumbnails are the "reduced_" drawables; we first determine the resource ID for the reduced thumbnail name
            final int reducedThumbnailID = LVATabUtilities.context.getResources().getIdentifier("reduced_" + videos[position].getThumbnailName(), "drawable", LVATabUtilities.context.getPackageName());
            //We then turn the resource ID into a resource URI to use with the Glide library to load images
            imageURI = "android.resource://" + LVATabUtilities.context.getPackageName() + "/" + reducedThumbnailID;
        }
        else{
            imageURI = videos[position].getThumbnailSmall();
        }

        Glide.with(LVATabUtilities.mainActivity)
            .load(imageURI)
            .fitCenter()
            .listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    loadingIcon.setVisibility(View.GONE);
                    if(videos[position].getVideoType().equals("openPDF")){
                        thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                    //Square thumbnails for mp3's are not stretched
                    else if(videos[position].getVideoType().equals("openMP3")){
                        thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        playSymbolImage.setVisibility(View.VISIBLE);
                        runningTime.setVisibility(View.VISIBLE);
                        runningTime.setText(videos[position].getRunningTimeText());
                    }
                    else if(videos[position].getVideoType().equals("goToAnotherView")){
                        //Portrait thumbnails are shown without cropping
                        if (LVATabUtilities.imageIsPortrait(videos[position].getThumbnail(LVATabUtilities.context))){
                            thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        }
                    }
                    else{
                        playSymbolImage.setVisibility(View.VISIBLE);
                        //Portrait thumbnails are shown without cropping
                        if (LVATabUtilities.imageIsPortrait(videos[position].getThumbnail(LVATabUtilities.context))){
                            thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        }
                        runningTime.setVisibility(View.VISIBLE);
                        runningTime.setText(videos[position].getRunningTimeText());
                    }
                    return false;
                }
            })
            .into(thumbnailImage);

        thumbnailImage.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "")+"LabelHEX", viewProperties, "")));

        //Next, we add buttons to the video item as needed
        if(videos[position].getProductId().equals("free") && videos[position].getVideoType().equals("goToAnotherView")){
            addGoToAnotherViewButton(mainRL, labelRL, position);
        } else if (videos[position].getProductId().equals("free")&& !videos[position].getVideoType().equals("openPDF") && !videos[position].getVideoType().equals("openMP3")){//check to make sure that its not a pdf or mp3 file
            //Here we add a play video button
            addPlayVideoButton(mainRL, labelRL, position);
        } else if (videos[position].getVideoType().equals("goToAnotherView") && !LVATabUtilities.isIAPPurchased(videos[position].getProductId())){
            //This will be the case for a goToAnotherView product that hasn't been purchased
            addPurchaseButton(mainRL, labelRL, position);
        } else if (videos[position].getVideoType().equals("goToAnotherView")){
            //In here we handle cases for goToAnotherView items that have been purchased properly
            addGoToAnotherViewButton(mainRL, labelRL, position);
        } else if (!videos[position].getVideoType().equals("openPDF") && !videos[position].getVideoType().equals("openMP3")){//check to make sure that its not a pdf or mp3 file
            if (videos[position].getVideoType().equals("buyBundle") || videos[position].getVideoType().equals("BuyAll")){
                //Here we handle cases where we have a bundle item or an "all products" item
                if(videos[position].getPurchased()!=true){
                    addPurchaseButton(mainRL, labelRL, position);
                }
                //We don't load any button if the bundle is already purchased
            }
            else if(videos[position].getPurchased()!=true){
                //Here we add a purchase video button
                addPurchaseButton(mainRL, labelRL, position);
            }
            else{
                //A purchased video that's not a bundle item
                addPlayVideoButton(mainRL, labelRL, position);
            }
        }
        else if (videos[position].getPurchased() || videos[position].getProductId().equals("free")) {//either purchased or free
            //A PDF or MP3 that's been purchased or is free
            addPlayVideoButton(mainRL, labelRL, position);    //Note: addPlayVideoButton also includes the delete button
        } else{ //not purchased
            addPurchaseButton(mainRL, labelRL, position);
        }


        return convertView;
    }

	public void addGoToAnotherViewButton(RelativeLayout mainRL, RelativeLayout labelRL, final int position){
		final ImageButton roundButton = addRoundButton(labelRL, position, "more");
		//The same handler is used for the round button and the whole item

		View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener(){
			public void onClick(View v){
				Log.d("BRIDENO","Main RL Clicked! Tag - " + position);
				
				// The item's filename selects the view to open. In a top-level tab the item
				// becomes the sub tab and the sub-sub tab is reset to -1. Inside a sub tab it
				// becomes the sub-sub tab.
				if (videos[position].getFilename().equals("Video With Chapter List")){
					Log.d("BRIDENO","Open Video With Chapter List!");	
					Fragment subTab = new LVAGridChaptersTab();
					//These tracking variables are necessary because backstack gives wrong values for tracking purposes
					if (subTabNumber == -1){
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
					//Set mainVideo details
					((LVAGridChaptersTab) subTab).setMainVideoDetails(videos[position]);
				}
				else if (videos[position].getFilename().equals("List View")){
					Log.d("BRIDENO","Open Grid All Tab!");
					Fragment subTab = new LVAGridAllTab();
					//These tracking variables are necessary because backstack gives wrong values for tracking purposes
					if (subTabNumber == -1){
						LVATabUtilities.subTabBeingDisplayed = position;
						LVATabUtilities.subSubTabBeingDisplayed = -1;
						((LVAGridAllTab) subTab).setTabPosition(tabNumber);
						((LVAGridAllTab) subTab).setSubTabNumber(position);
						((LVAGridAllTab) subTab).setSubSubTabNumber(-1);
						LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
					} else {
						LVATabUtilities.subSubTabBeingDisplayed = position;
						((LVAGridAllTab) subTab).setTabPosition(tabNumber);
						((LVAGridAllTab) subTab).setSubTabNumber(subTabNumber);
						((LVAGridAllTab) subTab).setSubSubTabNumber(position);
						LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
					}
				}
				else if (videos[position].getFilename().equals("Thumbnail View")){
					Log.d("BRIDENO","Open Thumbnail Tab!");
					Fragment subTab = new LVAGridViewTab3();
					//These tracking variables are necessary because backstack gives wrong values for tracking purposes
					if (subTabNumber == -1){
						Log.e("BRIDENO","Position clicked - " + position);
						LVATabUtilities.subTabBeingDisplayed = position;
						LVATabUtilities.subSubTabBeingDisplayed = -1;
						((LVAGridViewTab3) subTab).setTabPosition(tabNumber);
						((LVAGridViewTab3) subTab).setSubTabNumber(position);
						((LVAGridViewTab3) subTab).setSubSubTabNumber(-1);
						LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
					} else {
						LVATabUtilities.subSubTabBeingDisplayed = position;
						((LVAGridViewTab3) subTab).setTabPosition(tabNumber);
						((LVAGridViewTab3) subTab).setSubTabNumber(subTabNumber);
						((LVAGridViewTab3) subTab).setSubSubTabNumber(position);
						LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
					}
				}
				else if (videos[position].getFilename().equals("About Tab")){
					Log.d("BRIDENO","Open About Tab!");
					Fragment subTab = new LVAAboutTabPlain();
					//These tracking variables are necessary because backstack gives wrong values for tracking purposes
					if (subTabNumber == -1){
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
					Log.d("BRIDENO","Open VHX Collection!");	
					Fragment subTab = new LVAGridViewTab3();
					((LVAGridViewTab3) subTab).setTabType("VHX View");
					//The key is the filename without whitespace followed by the ID
					Log.d("BRIDENO","Going to collection - " + videos[position].getID());
					((LVAGridViewTab3) subTab).setVHXCollectionOrProductID(videos[position].getFilename().replaceAll("\\s+", "") + videos[position].getID());
					LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
				}
			}
		};			
      roundButton.setOnClickListener(goToAnotherViewClickHandler);
      mainRL.setOnClickListener(goToAnotherViewClickHandler);
	}

	public void addPlayVideoButton(RelativeLayout mainRL, RelativeLayout labelRL, final int position){
		if (videos[position].isDownloaded(LVATabUtilities.context)==LVAConstants.VIDEO_DOWNLOADED){
			//IF VIDEO IS DOWNLOADED THEN DOWNLOAD BUTTON CHANGES TO DELETE BUTTON
			final ImageButton roundButton = addRoundButton(labelRL, position, "delete");
			mainRL.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					if (videos[position].getVideoType().equals("openPDF")){
						//Open the downloaded PDF in another app

						File file = new File(LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[position].getS3Filename().replaceAll("\\s+",""));

						Intent target = new Intent(Intent.ACTION_VIEW);
						target.setDataAndType(Uri.fromFile(file),"application/pdf");
						// NO_HISTORY keeps the viewer out of the back stack once the user leaves
						// it.
						target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

						Intent intent = Intent.createChooser(target, "Open File");
						try {
							// With no app able to open the chooser, the exception is swallowed and
							// nothing happens.
							LVATabUtilities.mainActivity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
					}
					else{
						LVATabUtilities.playVideoFromFile(videos[position].getS3Filename().replaceAll("\\s+",""));
					}
				}
			}
					);
			roundButton.setOnClickListener(new View.OnClickListener(){
				//This is for confirming that the video needs to actually be deleted
				public void onClick(View v){
					new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
							.setTitle("Are you sure you would like to delete this video?")
							.setNegativeButton("Yes", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {videos[position].deleteVideo(LVATabUtilities.context);LVATabUtilities.detachAndAttachFragment(tabNumber);}})
							.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}})
							.show();
				}
			});
		}
		else if (videos[position].isDownloaded(LVATabUtilities.context)==LVAConstants.VIDEO_DOWNLOADING){
			//IF A DOWNLOAD IS IN PROGRESS FOR THE ITEM, INSTEAD OF A DOWNLOAD BUTTON WE PUT THE CANCEL DOWNLOAD BUTTON
			final ImageButton roundButton = addRoundButton(labelRL, position, "delete");
			roundButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					LVATabUtilities.indexOfVideoToPlay = position;
					cancelVideoDownload();
				}
			});
		}
		else{
			//IF VIDEO IS NOT DOWNLOADED, THE ROUND BUTTON STARTS THE DOWNLOAD
			final ImageButton roundButton = addRoundButton(labelRL, position, "downloadLine");
			mainRL.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					//A PDF is downloaded rather than played
					if (videos[position].getVideoType().equals("openPDF")){
						LVATabUtilities.indexOfVideoToPlay = position;
						downloadVideo();
					}
					else{

						// An item that is not downloaded is streamed by filename from time "0".
						LVATabUtilities.playVideo(videos[position].getFilename(), "0");
					}
				}
			}
					);
			roundButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Log.d("BRIDENO","Round button clicked!");
					LVATabUtilities.indexOfVideoToPlay = position;
					downloadVideo();
				}
			});
		}
	}	
	
	public void addPurchaseButton(RelativeLayout mainRL, RelativeLayout labelRL, final int position){
		final ImageButton roundButton = addRoundButton(labelRL, position, "more");
		//The same handler is used for the round button and the whole item
		View.OnClickListener purchaseButtonClickHandler = new View.OnClickListener(){
			public void onClick(View v){
				Log.d("BRIDENO","Main RL Clicked! Tag - " + position);

				//Show the details screen for VHX tabs or when there's a description or preview video;
				//otherwise go straight to the purchase
				if (tabType.equals("VHX View") || videos[position].getUnformattedDescription().length()>5 || !(videos[position].getPreviewVideo().equals("No Preview Video") || videos[position].getPreviewVideo().equals(""))){
					FullScreenPreview4 detailsScreen = new FullScreenPreview4();
					// videoToDisplay and vhxVideo are static fields of FullScreenPreview4, shared
					// by every details screen.
					FullScreenPreview4.videoToDisplay = videos[position];
					// The next videos are the items after the tapped one, so position 1 of 4
					// passes items 2 and 3. The last item passes none.
					if (videos.length-1>position){
						detailsScreen.setUpNextVideosArray(Arrays.copyOfRange(videos, position+1, videos.length));
					}
                    detailsScreen.titleBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "")+"ButtonHEX", viewProperties, "#1E1E1E"));
                    detailsScreen.titleFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "")+"ButtonTextHEX", viewProperties, "#FFFFFF"));
                    detailsScreen.runningTimeBackgroundHEX = Color.BLACK;
                    detailsScreen.runningTimeFontHEX = Color.WHITE;
                    detailsScreen.descriptionBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "")+"LabelHEX", viewProperties, "#1E1E1E"));
                    detailsScreen.descriptionFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "")+"LabelTextHEX", viewProperties, "#FFFFFF"));

                    FullScreenPreview4.vhxVideo = tabType.equals("VHX View");
					LVATabUtilities.addFragmentToCurrentFragment(detailsScreen, "DetailsScreen", false);
					
				}
				else{

					int buttonHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "")+"ButtonHEX", viewProperties, "#999999"));
					int buttonTextHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "")+"ButtonTextHEX", viewProperties, "#FFFFFF"));
					int backgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "")+"LabelHEX", viewProperties, "#BBBBBB"));
					int textHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(tabType.replaceAll("\\s", "")+"LabelTextHEX", viewProperties, "#FFFFFF"));
					LVATabUtilities.purchaseVideo(videos[position].getProductId(), videos[position], buttonHEX, buttonTextHEX, backgroundHEX, textHEX);
				}
			}
		};		
		mainRL.setOnClickListener(purchaseButtonClickHandler);
		roundButton.setOnClickListener(purchaseButtonClickHandler);
		
	}
	
	public void addDownloadPDFMP3Button(RelativeLayout thumbnailRL, RelativeLayout labelRL, final int position){
	}
	
	public ImageButton addRoundButton(RelativeLayout containerRL, int position, String buttonType){
		ImageButton roundButton = LVATabUtilities.createRoundButton(buttonType, roundButtonWidth , 0, Color.parseColor("#999999"));
		//Place the button at the right, vertically centered in the container
		((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);

		containerRL.addView(roundButton);
		// DownloadTask finds the button by this tag to turn it into a cancel button.
		roundButton.setTag("RoundButton");
		return roundButton;
	}	
	
	public void addSectionHeaderToTableLayout(String sectionHeader){
		TextView sectionHeaderTV = new TextView(LVATabUtilities.context);
		sectionHeaderTV.setText(sectionHeader);
		// Header colours must be present in the properties, because the empty default makes
		// parseColor throw.
		sectionHeaderTV.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderHEX", viewProperties, "")));
		sectionHeaderTV.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderTextHEX", viewProperties, "")));
		sectionHeaderTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		((LinearLayout.LayoutParams) sectionHeaderTV.getLayoutParams()).setMargins(25, 5, 25, 10);
		// The padding is in raw pixels, while the text size is in dip.
		sectionHeaderTV.setPadding(10, 10, 10, 10);		
		sectionHeaderTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);	
		sectionHeaderTV.setGravity(Gravity.CENTER);
		TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 1f);
		//the margin here is in pixels
		tableRowParams.setMargins(1, 1, 1, 1);
		final TableRow tableRow = new TableRow(LVATabUtilities.context);
		tableRow.addView(sectionHeaderTV, tableRowParams);
		tableLayout.addView(tableRow);
	}	
	
	/**
	 * Integer division rounds down. At density 3 the minimum width is 900 px, so a 1080 x 1920
	 * screen gives 1 column in portrait and 2 in landscape. Taking the min or max side makes the
	 * result independent of whether the reported size follows the current rotation. A side shorter
	 * than the minimum gives 0.
	 */
	public int calculateNumberOfColumns(){
		int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];		
		//The minimum thumbnail width defines how many columns fit on the screen
		int minimumThumbnailWidth = (int) (300*LVATabUtilities.getScreenDensity());
		int numberOfColumns;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			int minScreenHeightWidth = Math.min(screenWidth, screenHeight);
			numberOfColumns = minScreenHeightWidth/minimumThumbnailWidth;
		} else {
			int maxScreenHeightWidth = Math.max(screenWidth, screenHeight);
			numberOfColumns = maxScreenHeightWidth/minimumThumbnailWidth;
		}
		return numberOfColumns;
	}

	public void updateFileSize(String urlBeingDownloaded, int fileLength ){
		for (int i=0; i<videos.length; i++){
			// Matches on the filename without its last four characters, so "intro.mp4" becomes
			// "intro". A filename shorter than four characters makes substring throw.
			if (urlBeingDownloaded.contains(videos[i].getFilename().substring(0,videos[i].getFilename().length()-4))){
				videos[i].setFileSize(fileLength);	
			}
		}		
		printFileSizes();
		LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridViewTab" + tabNumber);
	}	
	
	public int isVideoDownloaded(int index){
		return videos[index].isDownloaded(LVATabUtilities.mainActivity);
	}

	public View getGridViewItemFromTableLayout(int index){

		//Items are found by the video index stored in their tag
		for(int i=0;i<tableLayout.getChildCount();i++){
			TableRow trow = (TableRow) tableLayout.getChildAt(i);
			for(int j=0; j<trow.getChildCount(); j++){
				View tableChild = trow.getChildAt(j);
				
				try{
					// Tags are Integers set in setUpTableLayout, so equals compares by value.
					// Header rows and empty cells have no tag and throw here, and the catch skips
					// them.
					if (tableChild.getTag().equals(index)){
						return tableChild;
					}
				}
				catch(Exception e){
				}

			}
		}
		// When no item matches, callers get a new blank View that is not in the layout, and its
		// findViewById returns null.
		return new View(LVATabUtilities.context);
	}

	public void setTabPosition(int tabNumber){
		this.tabNumber = tabNumber;
	}
	
	public void setSubTabNumber(int subTabNumber){
		this.subTabNumber = subTabNumber;
	}
	
	public void setSubSubTabNumber(int subSubTabNumber){
		this.subSubTabNumber = subSubTabNumber;
	}	
	
	public void setTabType(String tabType){
		this.tabType = tabType;
	}
	
	public String getVHXCollectionOrProductID(){
		return vhxCollectionOrProductID;
	}

	public void setVHXCollectionOrProductID(String vhxCollectionOrProductID){
		this.vhxCollectionOrProductID = vhxCollectionOrProductID;
	}
	
	public void printFileSizes(){
		for (int j=0; j<videos.length;j++){
			Log.d("BRIDENO",videos[j].getDisplayName() + " filesize - " + videos[j].getFileSize());
		}
	}


/*************** ANDROID DOWNLOAD TASK CODE *******************/
public class DownloadTask extends AsyncTask<String, Integer, String> {

    private Context context;
	private String urlBeingDownloaded;
    private int index;
    private int progress;
    private Activity downloadActivity;
    //The tab the download was started from
    private int downloadTaskTabNumber;
    private int downloadTaskSubTabNumber;
    private int downloadTaskSubSubTabNumber;
	private String downloadVhxCollectionOrProductID;

    /**
     * Captures the shared indexOfVideoToPlay and this tab's numbers at construction, so callers
     * must set indexOfVideoToPlay before creating the task. The task is an inner class and works
     * on this fragment's videos and tableLayout.
     */
    public DownloadTask(Context context){
        this.context = context;
    	this.index = LVATabUtilities.indexOfVideoToPlay;
    	this.progress = 0;
    	downloadActivity = LVATabUtilities.mainActivity;
    	downloadTaskTabNumber = tabNumber;
    	downloadTaskSubTabNumber = subTabNumber;
        downloadTaskSubSubTabNumber = subSubTabNumber;
        
		//For VHX downloads the collection or product ID identifies the tab the download belongs to
        downloadVhxCollectionOrProductID = vhxCollectionOrProductID;
    }
	
	/**
	 * Runs on the UI thread before the download starts. Nothing here is guarded, unlike
	 * onProgressUpdate, so the item for index must be present in the current table.
	 */
	@Override
	protected void onPreExecute(){
         super.onPreExecute();

    	View gridViewItem = getGridViewItemFromTableLayout(index);
    	ProgressBar progressBar = (ProgressBar)gridViewItem.findViewById(R.id.progressBar);
    	progressBar.setVisibility(View.VISIBLE);
    	progressBar.setProgress(0);

    	//Then I hide the name of the video
    	TextView labelTextView = (TextView) gridViewItem.findViewById(R.id.labelTextView);
    	labelTextView.setTextColor(Color.TRANSPARENT);

		//Next, I add a cancel button in place of the download arrow
		ImageButton roundButton = (ImageButton) gridViewItem.findViewWithTag("RoundButton");
		roundButton.setImageResource(R.drawable.delete_filled);

		//By dividing by 3 we ensure that the cancel button will appear to be the correct
		//size as the delete button
		int specialPadding = roundButton.getLayoutParams().width/3;
		roundButton.setPadding(specialPadding, specialPadding, specialPadding, specialPadding);
		roundButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				LVATabUtilities.indexOfVideoToPlay = index;
				cancelVideoDownload();
			}
		});
	}
	
	/**
	 * Called on the UI thread with the latest percentage. The item is looked up by index on every
	 * update because the tab can be rebuilt while the download runs, which replaces all item
	 * views. The same styling as in onPreExecute is then reapplied to the new view.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		//Keep track of the highest progress reported so far
		if(progress[0]>this.progress){
			this.progress = progress[0];
		}
		// The lookup may return a blank view with none of these children, so failures are caught
		// here rather than ending the task.
		try{
			if (!this.isCancelled()){       		    	
		    	View gridViewItem = getGridViewItemFromTableLayout(index);

		    	ProgressBar progressBar = (ProgressBar)gridViewItem.findViewById(R.id.progressBar);
		    	progressBar.setVisibility(View.VISIBLE);
		    	progressBar.setProgress(progress[0]);
		
		    	//Keep the name of the video hidden
		    	TextView labelTextView = (TextView) gridViewItem.findViewById(R.id.labelTextView);
		    	labelTextView.setTextColor(Color.TRANSPARENT);

				//Next, I add a cancel button in place of the download arrow
		    	ImageButton roundButton = (ImageButton) gridViewItem.findViewWithTag("RoundButton");
			    	roundButton.setImageResource(R.drawable.delete_filled);
			    	int specialPadding = roundButton.getLayoutParams().width/3;
			    	roundButton.setPadding(specialPadding, specialPadding, specialPadding, specialPadding);
			    	roundButton.setOnClickListener(new View.OnClickListener(){
			            public void onClick(View v){
			            	LVATabUtilities.indexOfVideoToPlay = index;
			            	cancelVideoDownload();
			            }
			    	});
		    	}			
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
             getClass().getName());
        // A partial wake lock keeps the CPU running while the screen is off, so the transfer is
        // not suspended. The finally block releases it on every exit path, including the early
        // return on a non-200 response, an exception and cancellation.
        wl.acquire();
        
        try {
            Log.d("BRIDENO","LVAGridViewTab doInBackground(" + sUrl[0] + ")");
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
           
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-null return marks a failure and carries the message. Null means success,
                // and onPostExecute relies on that split.
                return "Server returned HTTP " + connection.getResponseCode()
                    + " " + connection.getResponseMessage();
            }
            
            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            
            //We update the video filesize at the start
    		videos[index].setFileSize(fileLength);	
            // update saved video array
    		LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridViewTab" + tabNumber);

            // download the file into the app's external files directory
            input = connection.getInputStream();
			// The local name is the S3 filename with all whitespace removed, so "My Clip.mp4"
			// becomes "MyClip.mp4". playVideoFromFile and the PDF opener build the same path, so
			// the three must stay in step.
			output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+",""));
            
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            // Reads up to 4,096 bytes at a time until the end of the stream. Cancellation is
            // checked once per chunk, so a cancel takes effect at the next read.
            // cancelVideoDownload calls deleteVideo right after cancelling.
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                // The running total is a long, so total*100 stays exact past the int limit of
                // about 21 MB. For example, 2,048 of 8,192 bytes publishes 25. Progress is only
                // published when the server sent a length, since getContentLength gives -1
                // otherwise.
                total += count;
                // publishing the progress, only if the total length is known
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            return e.toString();
        } finally {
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
            
            wl.release();
        }
        
        // Cancellation also returns null. AsyncTask calls onCancelled instead of onPostExecute for
        // a cancelled task, so no toast appears then.
        return null;
    }

    
    /**
     * Runs on the UI thread, only for tasks that were not cancelled. A non-null result is an error
     * text and is only logged. Either way the tab is rebuilt so the item shows its new download
     * state.
     */
    @Override
    protected void onPostExecute(String result) {
    	try{
			if (result != null){
				Log.d("BRIDENO","LVAGridViewTab4 Download error: "+result);
             }
     		else 
             {
             	Toast.makeText(context,"Download complete!", Toast.LENGTH_LONG).show();
             }     	
         	//Refresh the tab so the item shows its new state
         	LVATabUtilities.detachAndAttachFragment(tabNumber);
        } catch (Exception e){
        	e.printStackTrace();
        }
    }
}
}
