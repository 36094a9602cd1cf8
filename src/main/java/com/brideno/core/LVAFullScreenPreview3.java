/*
 * Builds the detail screen for the video held in the static videoToDisplay. The screen shows a
 * thumbnail with a centred play button, the title, the running time and a description in a
 * WebView, and for some videos a chapter list. It also adds one round action button (lock,
 * download or delete), chosen from the purchase and download state. onCreateView picks which pane
 * starts visible, then setUpFullScreenPreview inflates the layout and wires every listener, and
 * updateAboutAndChaptersButton switches between the About and Chapters panes. The static flags
 * TAB_REFRESHED and TAB_IN_MIDDLE_OF_REFRESH pass state between onPause and onResume so a
 * returning fragment rebuilds itself exactly once through a detach/attach. For non-VHX
 * chapter-list videos the setup fills the static chapterVideosArray, which the click handlers,
 * streamVideo, playVideoFromFile, downloadVideo and getUrlOfVideoBeingDisplayed read afterwards,
 * and downloads are tracked in the shared static downloadTasks list.
 */
package com.brideno.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brideno.core.details_video.DownloadTask;
import com.brideno.core.details_video.LVAChaptersAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class's fragment represents the screen that shows the title, running time, details, interactive photo and other information. 
 *
 */
public class LVAFullScreenPreview3 extends LVAFragment {
	
    //Refresh Tabs
    public static Boolean TAB_REFRESHED = true;
    /**
     * Set to true just before onResume starts its own detach/attach. The pause that the detach
     * brings about then leaves TAB_REFRESHED alone, and the following resume takes the else branch
     * and clears this flag, so the rebuild does not repeat.
     */
    public static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    
    //Variables needed to tell where this video is in the tab bar.
    public int tabNumber = -1;
    /**
     * Location of this video in the tab bar, with -1 meaning unset; a subTabNumber of -1 means
     * there is no sub tab, which changes the arguments passed to getTabData.
     */
    public int subTabNumber = -1;
    public int subSubTabNumber = -1;
    /**
     * Index of the video within its tab or sub tab, passed as the second or third argument to
     * getTabData depending on subTabNumber.
     */
    public int videoPosition = -1;

    //Status is displaying whether the chapters are being shown or the about section is shown.
	String chaptersOrDescriptionBeingDisplayed = "About";
	/**
	 * Filled from LVATabUtilities.singleFullVideo(chapterVideosArray) during setup; when true, row
	 * clicks and playVideoFromFile take the download status or file path from element 0.
	 */
	Boolean singleFullVideo = false;
	
	/**
	 * Static switch between the purchase/WebView branch and the VHX login branch of the setup; it
	 * also decides whether getRunningTime is read as seconds (false) or shown as minutes directly
	 * (true).
	 */
	public static Boolean vhxVideo = false;
	
	/**
	 * Shared by all instances and read at once in onCreateView, so it must be set before the
	 * fragment's view is created.
	 */
	public static LVAVideo videoToDisplay;
	
	static int thumbnailLayoutWidth;
	static int thumbnailLayoutHeight;
	
	/**
	 * Loaded only for non-VHX videos whose filename is "Video With Chapter List"; element 0 stands
	 * for the whole video in the purchase, download, delete and URL paths.
	 */
	public static LVAVideo[] chapterVideosArray = null;

	/**
	 * ARGB accent colour used for the About/Chapters text and the price; round buttons use it with
	 * its alpha replaced by 0xbb.
	 */
	public int titleBackgroundHEX;
	
	public int titleFontHEX;
	
    public int runningTimeBackgroundHEX;
	
	public int runningTimeFontHEX;
	
	/**
	 * The description colours are only passed on to showVHXLogin, together with the title colours.
	 */
	public int descriptionBackgroundHEX;
	
	public int descriptionFontHEX;
	/**
	 * Static and shared, so it also holds tasks started from earlier instances; each downloadVideo
	 * call appends one task, and the list is scanned for a RUNNING task before a new one is added.
	 */
	public static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("BRIDENO", "LVAFullScreenPreview3 onCreateView");
		
		//We will make the details pane of IAP videos be the chapters list.
		if (LVATabUtilities.isIAPPurchased(videoToDisplay.getProductId())) {
			// Decided before setup because updateAboutAndChaptersButton, called at the end of
			// setUpFullScreenPreview, reads this value to choose the visible pane.
			chaptersOrDescriptionBeingDisplayed = "Chapters";
		} else {
			chaptersOrDescriptionBeingDisplayed = "About";
		}
		return setUpFullScreenPreview(inflater,container);

    }

    @Override
    public void onPause() 
    {
        super.onPause();
        
        //If we're not in the middle of a refresh we should set it to false - do not refresh
		if (!TAB_IN_MIDDLE_OF_REFRESH){
			// Outside a self-started refresh, marking the tab as not refreshed makes the next
			// onResume rebuild the view with current data; during the refresh the flag stays true
			// so the rebuild is not triggered again.
			TAB_REFRESHED = false;
		}
    }
    
    @SuppressLint("NewApi")
	@Override
    public void onDestroy() 
    {
        super.onDestroy();
        // Leaving the screen hands rotation back to the full sensor, undoing the portrait lock
        // that onResume applies.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }
    
    @SuppressLint("NewApi")
	@Override
	public void onResume() 
	{           
		Log.e("BRIDENO","LVAFullScreenPreview onResume");
		super.onResume();
		try{
			// On first creation TAB_REFRESHED still holds its initial true, so no rebuild happens.
			// After a normal pause it is false: both flags become true, the fragment is detached
			// and attached, and the resume that follows sees TAB_REFRESHED true and clears the
			// middle-of-refresh flag.
			if (!TAB_REFRESHED && !TAB_IN_MIDDLE_OF_REFRESH) {
				Log.d("BRIDENO", "Redrawing view");
				Log.d("BRIDENO","TAB_REFRESHED = TRUE");
				Log.d("BRIDENO","TAB_IN_MIDDLE_OF_REFRESH = TRUE");
				TAB_REFRESHED = true;
				TAB_IN_MIDDLE_OF_REFRESH = true;
				// A detach followed by an attach in one transaction tears down the view and runs
				// onCreateView again, so purchase and download state are read afresh.
				getFragmentManager().beginTransaction()
				.detach(this)
				.attach(this)
				.commit();
			} else {
				Log.d("BRIDENO","TAB_IN_MIDDLE_OF_REFRESH = FALSE");
				TAB_IN_MIDDLE_OF_REFRESH = false;
			}
		} catch(Exception e){
			// Any exception from the transaction is only printed, so the orientation lock below
			// still runs.
			e.printStackTrace();
		}
	    
	    //Keeps this screen in portrait, following the sensor.
 		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);	
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig); 
    	Log.d("BRIDENO", "Full Screen Preview 2 Config Changed!");
    	
    	try{
			// Rebuilds the view after a configuration change so sizes derived from the screen
			// dimensions in setUpFullScreenPreview are computed again.
			getFragmentManager().beginTransaction()
			.detach(this)
			.attach(this)
			.commit();
    	} catch(Exception e){
    		e.printStackTrace();
    	}	
    }
    
    /*
     * Set up full screen preview
     */
    @SuppressLint({ "ClickableViewAccessibility", "InlinedApi" })
	public ViewGroup setUpFullScreenPreview(LayoutInflater inflater, ViewGroup container){
		// Element 0 is taken as the width and element 1 as the height.
		int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
		int screenWidth = screenSize[0];
	    int screenHeight = screenSize[1];
	    // Sizes below are based on the longer screen side, so they do not change between portrait
	    // and landscape.
	    int maxScreenHeightWidth = Math.max(screenHeight, screenWidth);
	    int minScreenHeightWidth = Math.min(screenHeight, screenWidth);
		
	    // Inflated without attaching to the container, because the fragment framework attaches the
	    // returned view itself.
	    final ViewGroup fullScreenPreview = (ViewGroup) inflater.inflate(R.layout.fragment_full_screen_preview3, container, false);
    	
		
		//Gets the layout of the thumbnailLayout of the current view
		Log.d("BRIDENO","Setting thumbnail ID to " + videoToDisplay.getThumbnail(LVATabUtilities.context));
		ImageView thumbnail = (ImageView) fullScreenPreview.findViewById(R.id.thumbnail);
		//Sets the image of the thumbnailLayout to the thumbnail desired - grabbed from the list of Videos.
		if (videoToDisplay.thumbnailIsLocal()) {
			// A local thumbnail is boxed with Integer.valueOf so that Glide treats it as a
			// resource id; otherwise the medium-size remote thumbnail is loaded by URL.
			Glide.with(this).load(Integer.valueOf(videoToDisplay.getThumbnail(LVATabUtilities.mainActivity))).fitCenter().into(thumbnail);
		} else {
			Glide.with(this).load(videoToDisplay.getThumbnailMedium()).fitCenter().into(thumbnail);
		}
		
		TextView videoTitle = (TextView) fullScreenPreview.findViewById(R.id.fullScreenPreviewVideoTitle);
		videoTitle.setText(videoToDisplay.getDisplayName());
		videoTitle.setTextColor(Color.rgb(85,85,85));
		videoTitle.setTypeface(LVATabUtilities.latoRegular);
		//Shows the running time.
		TextView runningTime = (TextView) fullScreenPreview.findViewById(R.id.fullScreenPreviewRunningTime);
		// A running time is shown only when the sub-tab count is "0", "1" or empty; in every other
		// case the text is made transparent instead of hidden, so it still takes up layout space.
		if (videoToDisplay.getNumberOfVideosInSubTabs().equals("0") || videoToDisplay.getNumberOfVideosInSubTabs().equals("1") || videoToDisplay.getNumberOfVideosInSubTabs().equals("")) {
			if (!vhxVideo) {
				// Non-VHX running times are in seconds, divided with integer division and then
				// increased by one; for example 125 s gives 2 + 1 = 3 minutes, and 59 s gives 0 +
				// 1 = 1 minute.
				int runningTimeMinutes = (videoToDisplay.getRunningTime()/60) + 1;
				runningTime.setText("Running Time: " + runningTimeMinutes + " minutes");
			} else {
				// VHX running times are printed as stored, already in minutes.
				runningTime.setText("Running Time: " + videoToDisplay.getRunningTime() + " minutes");
			}
			runningTime.setTextColor(Color.rgb(153,153,153));
		} else {
			runningTime.setTextColor(Color.TRANSPARENT);
		}
		runningTime.setTypeface(LVATabUtilities.latoRegular);
		TextView aboutButton = (TextView) fullScreenPreview.findViewById(R.id.aboutButton);
		aboutButton.setBackgroundColor(Color.TRANSPARENT);
		// Both tab labels start in the accent colour; updateAboutAndChaptersButton later greys out
		// the one that is not selected.
		aboutButton.setTextColor(titleBackgroundHEX);
		aboutButton.setTypeface(LVATabUtilities.latoRegular);
		aboutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View viewAboutButton) {
				// The tab listeners only change the mode string and reapply visibility, so nothing
				// is reloaded when switching tabs.
				chaptersOrDescriptionBeingDisplayed = "About";
				updateAboutAndChaptersButton(fullScreenPreview);
			}
		});
		
		TextView chaptersButton = (TextView) fullScreenPreview.findViewById(R.id.chaptersButton);
		chaptersButton.setBackgroundColor(Color.TRANSPARENT);
		chaptersButton.setTextColor(titleBackgroundHEX);
		chaptersButton.setTypeface(LVATabUtilities.latoRegular);
		chaptersButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				chaptersOrDescriptionBeingDisplayed = "Chapters";
				updateAboutAndChaptersButton(fullScreenPreview);
			}
		});
    	
		// Only used in the VHX not-logged-in branch, where the Locked text and lock symbol are
		// added into it.
		RelativeLayout detailsPaneRL = (RelativeLayout) fullScreenPreview.findViewById(R.id.detailsPaneRL);
        
		// Example on a 1080 x 1920 screen at density 3: the margin is (int)(0.04 * 1920) = 76, and
		// the round button is min(76 * 1.5, 40 * 3) = min(114, 120), so 114 px.
		int detailsPaneMargin = (int) (.04 * (maxScreenHeightWidth));
		int roundButtonWidth = (int) Math.min(detailsPaneMargin * 1.5, 40 * LVATabUtilities.getScreenDensity());
		final int buttonHeight = (int) (detailsPaneMargin*.5) + LVATabUtilities.getTabBarHeight();
		
		
		//Part 1 - Let's take care of loading the descriptions.
		if (!vhxVideo) {
			final WebView detailsWebView = (WebView) fullScreenPreview.findViewById(R.id.detailsPane);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) detailsWebView.getLayoutParams();
			// The bottom margin equals the tab bar height, keeping the end of the description
			// clear of the tab bar.
			layoutParams.setMargins(0, 0, 0,LVATabUtilities.getTabBarHeight());
			detailsWebView.setPadding(0, 0,0,0);
			
			LVADetailsViewWebClient detailsWebViewClient = new LVADetailsViewWebClient();
			detailsWebViewClient.setActivity(LVATabUtilities.mainActivity);
			detailsWebView.setWebViewClient(detailsWebViewClient);
			String detailsText;
			// The string "blank" marks a missing value: the subtitle is used when the description
			// is "blank", and when both are "blank" a centred "No description." is shown instead.
			if (!videoToDisplay.getUnformattedDescription().equals("blank")) {
				detailsText = videoToDisplay.getUnformattedDescription();
			} else {
				detailsText = videoToDisplay.getSubtitle();
			}
			if (!detailsText.equals("blank")){
				detailsText = "<style>@font-face {\n" +
			            "            font-family: \"LatoRegular\";\n" +
			            "            src: url('file:///android_res/raw/latoregular.ttf');\n" +
			            "        }\n" +
			            "        </style>" + "<div style='font-family: \"LatoRegular\"; background: transparent; background-color: transparent; color: #"+"555555; margin: 0px; padding: 7px; font-size: 12px;"+"  ' >" + detailsText +"</div>";
			} else {
				detailsText = "<style>@font-face {\n" +
			            "            font-family: \"LatoRegular\";\n" +
			            "            src: url('file:///android_res/raw/latoregular.ttf');\n" +
			            "        }\n" +
			            "        </style>" + "<div style='font-family: \"LatoRegular\"; background: transparent; background-color: transparent; color: #"+"555555; margin: 0px; padding: 7px; padding-top: 30px; font-size: 12px; text-align: center; "+" ' >" + "No description." +"</div>";
			}
			Log.d("BRIDENO", "Showing description - " + detailsText);
			Spannable spannableDetailsText = new SpannableString(detailsText);
			Linkify.addLinks(spannableDetailsText, Linkify.WEB_URLS);
			// The base URL points at the app's drawable resources, so relative references in the
			// HTML resolve against those resources.
			detailsWebView.loadDataWithBaseURL("file:///android_res/drawable/", spannableDetailsText.toString(), "text/html", "UTF-8",null); 
			detailsWebView.setBackgroundColor(Color.parseColor("#F5F5F5"));
			detailsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			detailsWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			detailsWebView.setVerticalScrollBarEnabled(false);
			
			
			//Part 2 - Let's take care of loading the chapterList
			if (videoToDisplay.getFilename().equals("Video With Chapter List")) {
				
				// Example: for tab 2 with no sub tab and position 5 the call is getTabData(2, 5,
				// -1); with sub tab 1 it becomes getTabData(2, 1, 5).
				if (subTabNumber == -1) {
					chapterVideosArray = LVATabUtilities.getTabData(tabNumber, videoPosition, -1);
				} else {
					chapterVideosArray = LVATabUtilities.getTabData(tabNumber, subTabNumber, videoPosition);
				}
				// Computed from the freshly loaded chapters and read later by the row click
				// handler and by playVideoFromFile.
				singleFullVideo = LVATabUtilities.singleFullVideo(chapterVideosArray);
				ListView chapterList = (ListView) fullScreenPreview.findViewById(R.id.chapterList);
				chapterList.setAdapter(new LVAChaptersAdapter(LVATabUtilities.mainActivity, chapterVideosArray,screenWidth, screenHeight, titleBackgroundHEX, Color.rgb(85,85,85), false));
				// The extra padding of the tab bar height plus 20 px lets the last chapter row
				// scroll above the tab bar.
				chapterList.setPadding(0, 0,0,LVATabUtilities.getTabBarHeight() + 20);
				chapterList.setDivider(getResources().getDrawable(R.drawable.list_divide));
				chapterList.setDividerHeight(2);
				chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					// For an unpurchased video any row tap opens the purchase flow; for a
					// purchased one the tapped chapter is played.
					public void onItemClick(AdapterView<?> parent, View view, int position, long id){
						//Playing the fullscreen video when clicking on item in list view.
						if (!LVATabUtilities.isIAPPurchased(videoToDisplay.getProductId())) {
							purchaseButtonClicked();
							
						} else {
							int videoStatus;
							if (singleFullVideo) {
								videoStatus = chapterVideosArray[0].isDownloaded();
							} else {
								videoStatus = chapterVideosArray[position].isDownloaded();
							}
				    		
				    		Log.d("BRIDENO", "videoStatus - " + videoStatus);
				    		
				    		// Plays the chapter at the tapped row position.
				    		LVATabUtilities.playVideo(chapterVideosArray[position]);
				    		
						}
					}
				});
			}
			
			
			RelativeLayout titleRunningTimeAndButtonsRL = (RelativeLayout) fullScreenPreview.findViewById(R.id.titleRunningTimeAndButtonsRL);
			TextView price = (TextView) fullScreenPreview.findViewById(R.id.fullScreenPreviewPrice);
			ImageButton roundButton = null;
			// For a purchased video the price is hidden and the round button reflects download
			// state: the first chapter's state for chapter-list videos, otherwise the video's own
			// state.
			if (LVATabUtilities.isIAPPurchased(videoToDisplay.getProductId())) {
				//Video has been purchased.
				price.setVisibility(View.GONE);
				if (videoToDisplay.getFilename().equals("Video With Chapter List")) {
					Log.e("BRIDENO", "isDownloaded - " + chapterVideosArray[0].isDownloaded());
					Log.e("BRIDENO", "VIDEO_DOWNLOADED - 2");
					// When already downloaded, the button is a close icon that deletes the file
					// after confirmation. The delete handler is attached with setNegativeButton
					// under the label "Yes", and "Cancel" sits on the positive button.
					if (chapterVideosArray[0].isDownloaded() == LVAConstants.VIDEO_DOWNLOADED) {
						// The mask keeps the RGB part of the accent colour and sets the alpha to
						// 0xbb; for example 0xFF1E88E5 becomes 0xBB1E88E5. In Java, & binds
						// tighter than |, so the masking happens before the alpha is added.
						roundButton = LVATabUtilities.createRoundButton("close", roundButtonWidth * 1, titleBackgroundHEX & 0xffffff | 0xbb000000, titleFontHEX);
						roundButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View viewCloseButton) {
								Log.e("BRIDENO", "Delete video!");
								new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					    		.setTitle("Are you sure you would like to delete this video?")
					    		.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
									@Override
					    			public void onClick(DialogInterface dialog, int which) {
										// Deletes the file of element 0, then calls
										// detachAndAttachFragment with this screen's tabNumber.
										chapterVideosArray[0].deleteVideo(LVATabUtilities.context);
										Log.e("BrideNo", "Deleting video - " + chapterVideosArray[0].getFilename());
										LVATabUtilities.detachAndAttachFragment(tabNumber);
					    			}
					    		})
					    		.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
					    			public void onClick(DialogInterface dialog, int which) {
					    				
					    			}
					    		})
					    		.show();
							}
						});
					} else {
						//download
						if (LVATabUtilities.isConnected()) {
							// A download button is created only when a connection is available.
							roundButton = LVATabUtilities.createRoundButton("download", roundButtonWidth * 1, titleBackgroundHEX & 0xffffff | 0xbb000000, titleFontHEX);
							roundButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View viewCloseButton) {
									Log.e("BRIDENO", "Download video!");
									downloadVideo();
								}
							});
						} else {
							// This dialog is shown while the view is being built, so it appears
							// each time the screen is created or rebuilt offline for an
							// undownloaded purchased chapter video, and no round button is added.
							new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
							.setTitle("Please check your internet connection.")
							.setMessage("An internet connection is required to purchase videos.")
				    		.setNegativeButton("OK", new DialogInterface.OnClickListener() {
								@Override
				    			public void onClick(DialogInterface dialog, int which) {
				    				
				    			}
				    		})
				    		.show();
						}
					}
					
		    	
				} else {
					Log.e("BRIDENO", "isDownloaded - " + videoToDisplay.isDownloaded());
					Log.e("BRIDENO", "VIDEO_DOWNLOADED - 2");
					// For a single video the same close-or-download choice is made, but the
					// download button is created without a connectivity check.
					if (videoToDisplay.isDownloaded() == LVAConstants.VIDEO_DOWNLOADED) {
						roundButton = LVATabUtilities.createRoundButton("close", roundButtonWidth * 1, titleBackgroundHEX & 0xffffff | 0xbb000000, titleFontHEX);
						roundButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View viewCloseButton) {
								Log.e("BRIDENO", "Delete video!");
								new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					    		.setTitle("Are you sure you would like to delete this video?")
					    		.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
									@Override
					    			public void onClick(DialogInterface dialog, int which) {
										videoToDisplay.deleteVideo(LVATabUtilities.context);
										Log.e("BrideNo", "Deleting video - " + videoToDisplay.getFilename());
										LVATabUtilities.detachAndAttachFragment(tabNumber);
					    			}
					    		})
					    		.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
					    			public void onClick(DialogInterface dialog, int which) {
					    				
					    			}
					    		})
					    		.show();
							}
						});
					} else {
						//download
						roundButton = LVATabUtilities.createRoundButton("download", roundButtonWidth * 1, titleBackgroundHEX & 0xffffff | 0xbb000000, titleFontHEX);
						roundButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View viewCloseButton) {
								Log.e("BRIDENO", "Download video!");
								downloadVideo();
							}
						});
					}
				}
				//No button is created when offline and the video isn't downloaded.
				if (roundButton != null) {
					// The tag lets the end of setup find this button with findViewWithTag and hide
					// it. The button's bottom alignment is swapped for vertical centring, with a
					// right margin of 20 dp.
					roundButton.setTag("RoundButton");
					((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
					((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).setMargins(0,0,(int) (20 * LVATabUtilities.getScreenDensity()),0);
					
					titleRunningTimeAndButtonsRL.addView(roundButton);
				}
			} else {
				//Video hasn't been purchased.
				//Price will only show if an in-app purchase exists for the product ID
				if (LVATabUtilities.getIAP(videoToDisplay.getProductId()) == null) {
					// With no in-app purchase for the product id, the price is emptied and its
					// padding removed so it takes no space; the lock button is still placed
					// relative to it.
					price.setText("");
					price.setPadding(0,0,0,0);
				} else {
					price.setText(LVATabUtilities.getIAP(videoToDisplay.getProductId()).getPrice());
					price.setTextColor(titleBackgroundHEX);
				}
				
				OnClickListener purchaseVideoCL = new OnClickListener() {
					@Override
					public void onClick(View viewCloseButton) {
						purchaseButtonClicked();
					}
				};
				
				price.setOnClickListener(purchaseVideoCL);
				// The lock button is positioned LEFT_OF the price view, so the price must stay in
				// the same RelativeLayout for this rule to work.
				roundButton = LVATabUtilities.createRoundButton("lock", roundButtonWidth * 1, titleBackgroundHEX & 0xffffff | 0xbb000000, titleFontHEX);
				roundButton.setTag("RoundButton");
				((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
				((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.fullScreenPreviewPrice);
				titleRunningTimeAndButtonsRL.addView(roundButton);
				
				// The price and the lock button share one listener, so tapping either starts the
				// purchase flow.
				roundButton.setOnClickListener(purchaseVideoCL);
			}
		} else {
			// VHX videos skip the purchase and download buttons: without a login the details pane
			// shows a Locked label with a lock symbol, and with a login the description is loaded
			// through updateAboutAndChaptersButton.
			if (!LVATabUtilities.isVHXUserLoggedIn()) {
				//LOGIN
				
				//Creating the "Locked" text
				TextView lockedText = new TextView(LVATabUtilities.context);
				// The label takes the fragment's id so the lock symbol's ABOVE rule has an id to
				// refer to.
				lockedText.setId(getId());
				lockedText.setLayoutParams(new RelativeLayout.LayoutParams(
				        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				((RelativeLayout.LayoutParams)lockedText.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
				lockedText.setText("Locked");
				
				// The symbol is two thirds of the round button width, for example 114 / 1.5 = 76
				// px, and is drawn grey with a white icon.
				ImageButton lockSymbol = LVATabUtilities.createRoundButton("purchase", (int)(roundButtonWidth/1.5), Color.parseColor("#BBBBBB"), Color.WHITE);
				lockSymbol.setLayoutParams(new RelativeLayout.LayoutParams(
				        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				((RelativeLayout.LayoutParams)lockSymbol.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL,lockedText.getId());
				((RelativeLayout.LayoutParams)lockSymbol.getLayoutParams()).addRule(RelativeLayout.ABOVE,lockedText.getId());
				
				lockSymbol.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View lockSymbol) {
						purchaseButtonClicked();
					}
				});
				
				detailsPaneRL.addView(lockedText);
				detailsPaneRL.addView(lockSymbol);
			} else {
				//Alternate behavior for VHX
				updateAboutAndChaptersButton(fullScreenPreview);
			}
		}
		
		Log.d("VIDAPP","LVAFullScreenPreview3 - Preview video is available.");
		// The play button is 1.5 times the round button width, for example 114 * 1.5 = 171 px.
		ImageButton playButton = LVATabUtilities.createRoundButton("play", (int)(roundButtonWidth * 1.5), titleBackgroundHEX & 0xffffff | 0xbb000000, titleFontHEX);
		
		//Allows the playback of the video to occur.
		OnClickListener thumbnailOCL;
		
		// The click behaviour is fixed when the view is built: a purchased video plays its first
		// chapter or itself, an unpurchased one with a preview plays the preview, and otherwise
		// the purchase flow opens. The same listener is set on both the button and the whole
		// thumbnail.
		if (LVATabUtilities.isIAPPurchased(videoToDisplay.getProductId())) {
			thumbnailOCL = new OnClickListener() {
				public void onClick(View thumbnailLayout) {
					Log.e("BRIDENO", "Video has been purchased.");
					Log.e("BRIDENO", "playButton Clicked!");
					if (videoToDisplay.getFilename().equals("Video With Chapter List")) {
						LVATabUtilities.playVideo(chapterVideosArray[0]);
					} else {
						LVATabUtilities.playVideo(videoToDisplay);
					}
				}
			};
		} else {
			//If it hasn't yet been purchased but has a preview video to show.
			if (videoToDisplay.hasPreviewVideo()) {
				thumbnailOCL = new OnClickListener() {
					public void onClick(View v) {
						Log.e("BRIDENO", "Video hasn't been purchased and has a preview - " + videoToDisplay.getPreviewVideo());
						Log.d("BRIDENO", "playButton Clicked!");
						// The second argument is in the same position as the chapter entry time in
						// streamVideo, so the preview starts at "0".
						LVATabUtilities.playVideo(videoToDisplay.getPreviewVideo(),"0");
					}
				};
			} else {
				thumbnailOCL = new OnClickListener() {
					public void onClick(View v) {
						Log.e("BRIDENO", "Video hasn't been purchased and does NOT have a preview.");
						purchaseButtonClicked();
					}
				};
			}
		}
		playButton.setOnClickListener(thumbnailOCL);
		((RelativeLayout.LayoutParams)playButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		((RelativeLayout.LayoutParams)playButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		((RelativeLayout.LayoutParams)playButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		//Add the play button to the thumbnail layout.
		RelativeLayout thumbnailLayout = (RelativeLayout) fullScreenPreview.findViewById(R.id.thumbnailLayout);
		thumbnailLayout.addView(playButton);
		// The whole thumbnail area responds like the play button, so a tap beside the button also
		// triggers playback or purchase.
		thumbnailLayout.setOnClickListener(thumbnailOCL);
            
                
		// Applies the pane chosen in onCreateView; by this point the chapter list and the WebView
		// both exist for the visibility switch.
		updateAboutAndChaptersButton(fullScreenPreview);
		
		
		//Hide the running time and buttons for entries that open another view
		if (videoToDisplay.getVideoType().equals("goToAnotherView") && !videoToDisplay.getFilename().equals("Video With Chapter List")) {
			// Entries that open another view hide the running time, the play button and the round
			// button with INVISIBLE, which keeps their layout space; chapter-list videos are
			// excluded.
			runningTime.setVisibility(View.INVISIBLE);
			playButton.setVisibility(View.INVISIBLE);
			try{
				// findViewWithTag returns null when no round button was added, for example for VHX
				// videos or when offline, and the resulting exception is caught and printed.
				fullScreenPreview.findViewWithTag("RoundButton").setVisibility(View.INVISIBLE);
			} catch(Exception e){
				e.printStackTrace();
			}
		} 
		
		return fullScreenPreview;
	}
	
	/**
	 * Handles three cases: chapter-list videos switch between the WebView and the list, logged-in
	 * VHX videos show a single DESCRIPTION tab with the description loaded into the WebView, and
	 * all other videos just hide the Chapters label.
	 */
	public void updateAboutAndChaptersButton(ViewGroup viewGroup) {
		TextView chaptersButton = (TextView) viewGroup.findViewById(R.id.chaptersButton);
		TextView aboutButton = (TextView) viewGroup.findViewById(R.id.aboutButton);
		WebView detailsWebView = (WebView) viewGroup.findViewById(R.id.detailsPane);
		ListView chapterList = (ListView) viewGroup.findViewById(R.id.chapterList);
		if (videoToDisplay.getFilename().equals("Video With Chapter List")) {
			
			// Only the exact string "About" selects the description; any other value shows the
			// chapter list.
			if (chaptersOrDescriptionBeingDisplayed.equals("About")) {
				chaptersButton.setTextColor(Color.rgb(153,153,153));
				aboutButton.setTextColor(titleBackgroundHEX);
				detailsWebView.setVisibility(View.VISIBLE);
				chapterList.setVisibility(View.GONE);
			} else {
				chaptersButton.setTextColor(titleBackgroundHEX);
				aboutButton.setTextColor(Color.rgb(153,153,153));
				detailsWebView.setVisibility(View.GONE);
				chapterList.setVisibility(View.VISIBLE);
			}
		} else if (vhxVideo && LVATabUtilities.isVHXUserLoggedIn()) {
			//chapter list = DESCRIPTION
			
			chaptersButton.setVisibility(View.GONE);
			// The About label is reused as the only tab, retitled DESCRIPTION, and its size of 11
			// is read as scaled pixels by setTextSize(float).
			aboutButton.setTextColor(titleBackgroundHEX);
			aboutButton.setText("DESCRIPTION");
			aboutButton.setTextSize(11);
			//Show Description
			chapterList.setVisibility(View.GONE);
			TextView price = (TextView) viewGroup.findViewById(R.id.fullScreenPreviewPrice);
			price.setVisibility(View.GONE);
			detailsWebView.setVisibility(View.VISIBLE);
			
			
			
			// The same bottom margin and web client as in the setup are applied here, because this
			// path loads the VHX description itself.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) detailsWebView.getLayoutParams();
			layoutParams.setMargins(0, 0, 0,LVATabUtilities.getTabBarHeight());
			detailsWebView.setPadding(0, 0,0,0);
			
			LVADetailsViewWebClient detailsWebViewClient = new LVADetailsViewWebClient();
			detailsWebViewClient.setActivity(LVATabUtilities.mainActivity);
			detailsWebView.setWebViewClient(detailsWebViewClient);
			String detailsText;
			
			
			
			if (!videoToDisplay.getUnformattedDescription().equals("blank")) {
				detailsText = videoToDisplay.getUnformattedDescription();
			} else {
				detailsText = videoToDisplay.getSubtitle();
			}
			
			
			//Setting the text of the details pane
			
			Spannable spannableDetailsText = null;
			String htmlDetailsText = null;
			// A value of "blank", an empty string or whitespace only is replaced with "No
			// description."
			if (detailsText.equals("blank") || detailsText.trim().equals("")) {
				detailsText = "No description.";
				spannableDetailsText = new SpannableString(detailsText);
			} else {
				spannableDetailsText = new SpannableString(detailsText);
			}
			// Linkify.ALL marks web addresses, email addresses, phone numbers and map addresses,
			// and Html.toHtml turns those spans into anchor tags while escaping the rest of the
			// text.
			Linkify.addLinks(spannableDetailsText, Linkify.ALL);

			htmlDetailsText = "<body>" + Html.toHtml(spannableDetailsText) + "</body>";
			detailsWebView.loadDataWithBaseURL("file:///android_res/drawable/", htmlDetailsText, "text/html", "UTF-8",null); 
			detailsWebView.setBackgroundColor(Color.parseColor("#F5F5F5"));
			detailsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			detailsWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			detailsWebView.setVerticalScrollBarEnabled(false);
		} else {
			chaptersButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Code to run when the purchase button is clicked.
	 */
	public void purchaseButtonClicked() {
		Log.e("BRIDENO", "purchaseButton Clicked!");
		Log.e("BRIDENO", "Product ID " + videoToDisplay.getProductId());
		
		//Check if the purchase screen is already loaded, if so then close and go back to the previous view.
		//Otherwise purchase video.
		if (LVATabUtilities.purchaseScreenAlreadyLoaded()) {
			// The purchase screen is closed through the activity's back handling rather than being
			// opened a second time.
			LVATabUtilities.mainActivity.onBackPressed();
		} else {
			// Product ids starting with "VHX" open the VHX login with the four screen colours; any
			// other id starts an in-app purchase highlighted in the current view's HighlightHEX,
			// falling back to "#1E1E1E".
			if (videoToDisplay.getProductId().startsWith("VHX")) {
				LVATabUtilities.showVHXLogin(titleBackgroundHEX, titleFontHEX,descriptionBackgroundHEX,descriptionFontHEX);
			} else {
				// Color.parseColor throws IllegalArgumentException if the HighlightHEX property is
				// not a valid colour string.
				LVATabUtilities.purchaseVideo(videoToDisplay.getProductId(), videoToDisplay, Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", LVATabUtilities.currentViewProperties, "#1E1E1E")),Color.WHITE,Color.WHITE,Color.BLACK);
			}
		}
	}
	
	//Stream Video
	public void streamVideo(int indexOfVideoToPlay) {
		//Check internet connectivity
		if (LVATabUtilities.isConnected()) {
			Log.d("BRIDENO", "LVAGridChaptersTab streamVideo()");
			//Link of all the videos together.
			String videosToPlay = chapterVideosArray[indexOfVideoToPlay].getFilename();
			// Builds a comma-separated playlist from the chosen chapter to the end of the array:
			// undownloaded chapters are added by filename, downloaded ones by local path, and
			// repeats are skipped. For example, with chapters a, b, c where only b is downloaded
			// and index 0, the result is "a,<files dir>/b,c". The starting chapter is always added
			// by plain filename.
			for (int i=indexOfVideoToPlay + 1;i<chapterVideosArray.length;i++) {
				if (chapterVideosArray[i].isDownloaded() != LVAConstants.VIDEO_DOWNLOADED) {
					// Undownloaded names are checked against the exact items of the list so far,
					// while downloaded paths below are checked as a substring of the whole string.
					if (!Arrays.asList(videosToPlay.split(",")).contains(chapterVideosArray[i].getFilename())) {
						videosToPlay = videosToPlay + "," + chapterVideosArray[i].getFilename(); 
					}
				} else {
					// All whitespace is removed from the S3 filename, so "My Clip.mp4" becomes
					// "MyClip.mp4"; playVideoFromFile applies the same step, so both build the
					// same path.
					String videoFilename = getActivity().getExternalFilesDir(null) + "/" + chapterVideosArray[i].getS3Filename().replaceAll("\\s+", "");
					Log.d("BRIDENO", "Debug Add External - " + getActivity().getExternalFilesDir(null));					
					Log.d("BRIDENO", "Debug Add S3 Filename - " + chapterVideosArray[i].getS3Filename().replaceAll("\\s+", ""));
					//check contains
					if (!videosToPlay.contains(videoFilename)) {
						videosToPlay = videosToPlay + "," + videoFilename;
					}
				}
			}
			// Playback starts at the entry time of the chosen chapter, while the later playlist
			// items follow it.
			LVATabUtilities.playVideo(videosToPlay,chapterVideosArray[indexOfVideoToPlay].getVideoEntryTime());
		} else {
			//Not connected
			Log.d("BRIDENO", "Not connected to the internet");
    		// When offline only this dialog is shown and nothing is played.
    		new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
    		.setTitle("Please make sure you are connected to the internet.")
    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
    			public void onClick(DialogInterface dialog, int which) {
    				
    			}
    		})
    		.show();
        }
	}
	
	//Play Video From File
	public void playVideoFromFile(int indexOfVideoToPlay){
		// The watch activity receives three extras: the local file path, the entry time and the
		// package name.
		Intent intent = new Intent(getActivity(), LVATabUtilities.WatchVideoClass);
		// For a single full video the file always comes from element 0, while the entry time below
		// still comes from the chosen index, so different chapters open the same file at different
		// start points.
		if (this.singleFullVideo) {
			intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", getActivity().getExternalFilesDir(null) + "/" + chapterVideosArray[0].getS3Filename().replaceAll("\\s+", ""));
		} else {
			intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", getActivity().getExternalFilesDir(null) + "/" + chapterVideosArray[indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
		}
		
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", chapterVideosArray[indexOfVideoToPlay].getVideoEntryTime());
		intent.putExtra("com.brideno.EXTRA_PACKAGE", getActivity().getPackageName());

        startActivity(intent);
	}
	
	/**
	 * The in-progress dialog is informational only: a new task is created, added to downloadTasks
	 * and started in every case.
	 */
	public void downloadVideo() {
		//Check download already in progress
		Boolean downloadInProgressAlert = false;
		// Any task with status RUNNING triggers the notice; finished tasks stay in the list but no
		// longer report RUNNING, so they are ignored.
		for (int i=0;i<downloadTasks.size();i++) {
			if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
				downloadInProgressAlert = true;
			}
		}
		
		//If we are currently downloading we are adding this download to the queue.
		if (downloadInProgressAlert) {
			
			TextView titleTextView = new TextView(LVATabUtilities.mainActivity);

			new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
    		.setTitle("Another download is currently in progress!")
    		.setMessage("This download will start once your other downloads are complete.")
    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
    			public void onClick(DialogInterface dialog, int which) {
    				
    			}
    		})
    		.show();
		}
		
		DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity);
		downloadTasks.add(downloadTask);
		// Filenames starting with "VHX" are handed to downloadVHXVideo together with the task
		// instead of being started here with execute.
		if (videoToDisplay.getFilename().startsWith("VHX")) {
			LVATabUtilities.downloadVHXVideo(videoToDisplay.getFilename(),downloadTask);
		} else {
			if (videoToDisplay.getFilename().equals("Video With Chapter List")) {
				Log.e("BRIDENO", "downloadVideo - " + chapterVideosArray[0].getFilename());
				// For a chapter-list video the file of element 0 is downloaded. AsyncTask.execute
				// runs tasks one after another on its default serial executor, which is how a
				// second download waits for the first.
				downloadTask.execute(LVATabUtilities.getDownloadFilename(chapterVideosArray[0]));
			} else {
				Log.e("BRIDENO", "downloadVideo - " + videoToDisplay.getFilename());
				downloadTask.execute(LVATabUtilities.getDownloadFilename(videoToDisplay));
			}
		}
	} 
	
	/**
	 * Static, so it can be called without an instance, but it needs videoToDisplay set and, for
	 * chapter-list videos, chapterVideosArray loaded by a previous setup. It returns the same
	 * download name that downloadVideo passes to execute.
	 */
	public static String getUrlOfVideoBeingDisplayed(){
		if (videoToDisplay.getFilename().equals("Video With Chapter List")) {
			return LVATabUtilities.getDownloadFilename(chapterVideosArray[0]);
		} else {
			return LVATabUtilities.getDownloadFilename(videoToDisplay);
		}
	}
}
