/*
 * A fragment that shows one video's detail page: thumbnail with a play button, title, running
 * time, an About/Chapters toggle over a description web view and chapter list, and a round action
 * button that is a lock, download or delete button depending on purchase and download state.
 * onCreateView looks the video up by videoId in the shared map, fills in tabPosition if it is
 * unset and picks the first pane. setUpDetailScreen then inflates and wires the layout and ends by
 * calling updateAboutAndChaptersButton to apply that pane. The video field and the download task
 * list are static, so every listener reads whatever video the most recently created screen stored.
 * Taps lead to purchaseButtonClicked, Utilities.playVideo or downloadVideo.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class VideoDetailScreen extends LVAFragment {
	/**
	 * Static and reassigned in each onCreateView, so click handlers built earlier act on the
	 * latest screen's video, not necessarily on their own.
	 */
	public static Video video;
	public Tab tab;
	public String videoId;
	private ArrayList<Chapter> chapters;

	/**
	 * A value of -1 means the position has not been set; onCreateView then derives it from the
	 * tab. It is passed to the purchase flow and used to rebuild this tab after a delete.
	 */
	public int tabPosition = -1;

	/**
	 * Holds "About" or "Chapters"; updateAboutAndChaptersButton treats any value other than
	 * "About" as Chapters. It must be set before that method runs, or equals would throw on null.
	 */
	private String chaptersOrDescriptionBeingDisplayed;
	/**
	 * Shared by all instances so downloadVideo can see tasks started from any detail screen.
	 */
	static ArrayList<VideoDownloadTask> videoDownloadTasks = new ArrayList<>();


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Log.d("BRIDENO", "VideoDetailScreen onCreateView");

		// videoId must be set beforehand and present in the map, otherwise video is null and the
		// next line throws.
		video = LVATabUtilities.vidAppVideos.get(videoId);
        chapters = video.getChapterList();

		// Tab positions arrive as strings and are stored one lower, e.g. "3" becomes 2. A
		// non-numeric position throws NumberFormatException.
		if (this.tabPosition == -1)
			this.tabPosition = Integer.parseInt(getTab().getPosition()) - 1;

		// Owners start on the chapter list and everyone else on the description.
		if (video.getProduct().getPurchased())
			chaptersOrDescriptionBeingDisplayed = "Chapters";
		else
			chaptersOrDescriptionBeingDisplayed = "About";

		return this.setUpDetailScreen(inflater, container);
    }


	public ViewGroup setUpDetailScreen(LayoutInflater inflater, ViewGroup container) {
		final ViewGroup fullScreenPreview;

		// Sizes are taken from the larger and smaller screen sides so the margins do not change
		// with orientation.
		int [] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];
		int maxScreenHeightWidth = Math.max(screenHeight, screenWidth);
		int minScreenHeightWidth = Math.min(screenHeight, screenWidth);

		// Inflate fullscreenpreview layout
		fullScreenPreview = (ViewGroup) inflater.inflate(R.layout.fragment_full_screen_preview3,  container, false);

		// Set thumbnail image
		ImageView thumbnail =  fullScreenPreview.findViewById(R.id.thumbnail);
        String imageURI;

        // A source containing "http" means the video carries full thumbnail URLs, so the "medium"
        // entry is used. Otherwise the value is a bare file name that gets joined to the app's
        // image path.
        if (video.getThumbnailSource().contains("http"))
            imageURI = video.getThumbnails().get("medium");
        else
            imageURI = "http://media-cdn.example/" + video.getAppId() + "/images/" + video.getThumbnailSource();

        Glide.with(this).load(imageURI).fitCenter().into(thumbnail);

		// Set Full Screen Preview Video Title
		TextView videoTitle =  fullScreenPreview.findViewById(R.id.fullScreenPreviewVideoTitle);
		videoTitle.setText(video.getTitle());
		videoTitle.setTextColor(Color.rgb(85, 85, 85));
		videoTitle.setTypeface(LVATabUtilities.latoRegular);

		// Set Full Screen Preview Running time
		TextView runningTime =  fullScreenPreview.findViewById(R.id.fullScreenPreviewRunningTime);
		runningTime.setText("Running Time: " + video.getRunningTime());
		runningTime.setTextColor(Color.rgb(153, 153, 153));
		runningTime.setTypeface(LVATabUtilities.latoRegular);

		// Set Full Screen Preview About Button
		TextView aboutButton = fullScreenPreview.findViewById(R.id.aboutButton);
		aboutButton.setBackgroundColor(Color.TRANSPARENT);
		aboutButton.setTextColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("NavBarBackgroundHEX")));
		aboutButton.setTypeface(LVATabUtilities.latoRegular);
		aboutButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				chaptersOrDescriptionBeingDisplayed = "About";
				updateAboutAndChaptersButton(fullScreenPreview);
			}
		});

		// Set Full Screen Preview Chapters Button
		TextView chaptersButton = fullScreenPreview.findViewById(R.id.chaptersButton);


		// With no chapters the toggle button is removed and no listener is attached, so the only
		// way to change the pane is through About.
		if (video.getChapters().size() == 0) {
			chaptersButton.setVisibility(View.GONE);
		}else{
			chaptersButton.setBackgroundColor(Color.TRANSPARENT);
			chaptersButton.setTextColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("NavBarBackgroundHEX")));
			chaptersButton.setTypeface(LVATabUtilities.latoRegular);
			chaptersButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					chaptersOrDescriptionBeingDisplayed = "Chapters";
					updateAboutAndChaptersButton(fullScreenPreview);
				}
			});
		}


		RelativeLayout layout = fullScreenPreview.findViewById(R.id.detailsPaneRL);


		// Example on a 1920-pixel long side at density 3: margin = 76, round button = min(114,
		// 120) = 114 px, bottom margin = 38.
		int detailsPaneMargin = (int) (.04 * maxScreenHeightWidth);
		int roundButtonWidth = Math.min((int) (detailsPaneMargin * 1.5), (int) (40 * LVATabUtilities.getScreenDensity()));
		int detailsPaneBottomMargin = (int) (detailsPaneMargin * .5);

		int marginBottom = detailsPaneBottomMargin + LVATabUtilities.getTabBarHeight();


		/* Set URL Links in the Details area */
		WebView detailsWebView =  fullScreenPreview.findViewById(R.id.detailsPane);
		RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) detailsWebView.getLayoutParams());
		// The bottom margin equals the tab bar height, which keeps the description from sitting
		// underneath the tab bar.
		params.setMargins(0,0,0, LVATabUtilities.getTabBarHeight());
		detailsWebView.setPadding(0,0,0,0);
		LVADetailsViewWebClient webViewClient = new LVADetailsViewWebClient();
		webViewClient.setActivity(LVATabUtilities.mainActivity);
		detailsWebView.setWebViewClient(webViewClient);


		// add the urls on the fly to the text
		String unformattedDescription;
		// Falls back to the subtitle when the description is empty, and if both are empty the
		// placeholder below replaces the text.
		if (!video.getDescription().equals("")) {
			unformattedDescription = video.getDescription();
		} else {
			unformattedDescription = video.getSubtitle();
		}


		Spannable spannableDetailsText = new SpannableString(unformattedDescription);
		// Linkify attaches URL spans to the detected web, e-mail, phone and map text, and
		// Html.toHtml later turns those spans into anchor tags, so the web view shows them as
		// links handled by LVADetailsViewWebClient.
		Linkify.addLinks(spannableDetailsText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES); // Find all the links
	
		if (unformattedDescription.equals("")){
			String descriptionText = "No description.";
			spannableDetailsText = new SpannableString(descriptionText);
		}
	
	
	    // The base URL makes relative references in the HTML resolve against the app's drawable
	    // resources.
	    detailsWebView.loadDataWithBaseURL("file:///android_res/drawable/", "<body>"+ Html.toHtml(spannableDetailsText) +"</body>", "text/html", "UTF-8",null);
	    
	    detailsWebView.setBackgroundColor(Color.parseColor("#F5F5F5"));
	    detailsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    detailsWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	    detailsWebView.setVerticalScrollBarEnabled(false);


	    /* PREVIEW OF AVAILABLE CHAPTERS */
		final ListView chapterList =  fullScreenPreview.findViewById(R.id.chapterList);
			
	    ChaptersArrayAdapter chapterThumbAdapter = new ChaptersArrayAdapter(LVATabUtilities.mainActivity, chapters, screenWidth, screenHeight,
                Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")), false);
	    chapterList.setAdapter(chapterThumbAdapter);
	    
	    
	    /* Add Padding to bottom */
	    chapterList.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight() + 20);
	
	    /* Add Borders */
	    chapterList.setDivider(this.getResources().getDrawable(R.drawable.list_divide));
	    chapterList.setDividerHeight(2);
	
	
	    chapterList.setOnItemClickListener(new OnItemClickListener() {

	    	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		
	    		// Only the in-app purchase record decides here: non-owners go to the purchase
	    		// flow, and owners play the full video starting at the tapped chapter's entry
	    		// time. The status is only logged.
	    		if (!Utilities.isIAPPurchased(video.getProductId())) {
	    			purchaseButtonClicked();
	    		}else{
                    int videoStatus = video.isDownloaded();
                    Log.d("BRIDENO", "videoStatus - " + videoStatus);
                    Utilities.playVideo(video, chapters.get(position).getVideoEntryTime());
 
    			}
	    		
	    	}
	    });
	
	
	    /* Bottom info bar - Video duration video price */
        RelativeLayout titleRunningTimeAndButtonsRL = fullScreenPreview.findViewById(R.id.titleRunningTimeAndButtonsRL);
	
        final TextView price = fullScreenPreview.findViewById(R.id.fullScreenPreviewPrice);
	
		ImageButton roundButton = null;
	    /* Purchased Buttons */
	    if (Utilities.isIAPPurchased(video.getProductId())) {
	
	    	price.setVisibility(View.GONE);
			Log.e("BRIDENO", "isDownloaded - " + video.isDownloaded());
	    	
	    	// Delete button (download status 2 means the video is downloaded)
			Log.e("BRIDENO", "VIDEO_DOWNLOADED - 2");
			if (video.isDownloaded() == LVAConstants.VIDEO_DOWNLOADED) {

				// The colour keeps the highlight colour's RGB and forces the alpha byte to 0xbb.
				// For example, 0xFF3366 becomes 0xBBFF3366, making the button translucent.
				roundButton = LVATabUtilities.createRoundButton("close", (roundButtonWidth*1), Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")) & 0xffffff | 0xbb000000, Color.WHITE);
				
			 	roundButton.setOnClickListener(new OnClickListener() {
		            public void onClick(View v) {
		            	Log.e("BRIDENO", "Delete video!"); 

						new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					    .setTitle("Are you sure you would like to delete this video?")
					    .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					        	video.deleteVideo(LVATabUtilities.context);
					        	
					        	// Refresh this tab.
								LVATabUtilities.detachAndAttachFragment(tabPosition);	
					        }
					     })
					    .setPositiveButton("Cancel", new DialogInterface.OnClickListener() 
					    {
					        public void onClick(DialogInterface dialog, int which) {
					            // do nothing
					        }
					    })
					    .show();  

		            }
		        });  
				
			}else{
				if(LVATabUtilities.isConnected()){
                    // Download button
                    roundButton = LVATabUtilities.createRoundButton("download", (roundButtonWidth*1), Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")) & 0xffffff | 0xbb000000, Color.WHITE);

                    roundButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            Log.e("BRIDENO", "Download video!");

                            downloadVideo();
                        }
                    });
                } else {
					new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					    .setTitle("Please check your internet connection.")
					    .setMessage("An internet connection is required to purchase videos.")
					    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					            // do nothing
					        }
					    })
					    .show();
				}

			}
	
			if (roundButton != null) {
				roundButton.setTag("RoundButton");
		    	((LayoutParams)roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				((LayoutParams)roundButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
				((LayoutParams)roundButton.getLayoutParams()).setMargins(0, 0, (int) (20* LVATabUtilities.getScreenDensity()), 0);
				titleRunningTimeAndButtonsRL.addView(roundButton);
			}
	
		/* Lock Buttons */
	    } else {

	    	// "0" and "NULL" product ids have no price to look up, so the label is emptied and its
	    	// padding removed. If the lookup throws, the exception is only printed and the label
	    	// keeps its layout text.
	    	if(!video.getProductId().equals("0") && !video.getProductId().equals("NULL")) {
		    	try {
					price.setText(LVATabUtilities.getProduct(video.getProductId()).getPrice());
					price.setTextColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")));
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	} else {
	    		price.setText("");
	    		price.setPadding(0,0,0,0);
	    	}
	
			// The price label and the lock button share one listener, so tapping either one opens
			// the purchase flow.
			OnClickListener purchaseVideoCL = new OnClickListener() {
	            public void onClick(View v) {
	            	purchaseButtonClicked();
	            }
			};
	
	    	// Lock button
    		price.setOnClickListener(purchaseVideoCL);
	
		    roundButton = LVATabUtilities.createRoundButton("lock", (roundButtonWidth*1), Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")) & 0xffffff | 0xbb000000, Color.WHITE);

			roundButton.setTag("RoundButton");

	    	((LayoutParams)roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	((LayoutParams)roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			((LayoutParams)roundButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
			((LayoutParams)roundButton.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.fullScreenPreviewPrice);
			titleRunningTimeAndButtonsRL.addView(roundButton);
			roundButton.setOnClickListener(purchaseVideoCL);
	
	    }
	
	    Log.d("VIDAPP", "VideoDetailScreen - Preview video is available.");
	    
	    /* Play Button */
	    final ImageButton playButton = LVATabUtilities.createRoundButton("play", (int) (roundButtonWidth*1.5), Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")) & 0xffffff | 0xbb000000, Color.WHITE);


		OnClickListener thumbnailOCL;

		// This check uses video.isPurchased(), which is separate from the isIAPPurchased check
		// used for the action button. Owners play from "0", non-owners play the preview when there
		// is one, and otherwise they are sent to purchase.
		if (video.isPurchased()) {
			thumbnailOCL = new OnClickListener() {
				public void onClick(View v) {
					Log.d("BRIDENO", "playButton Main Video Clicked!");
					Utilities.playVideo(video, "0");
				}
			};
		} else if (video.hasPreviewVideo()){
			thumbnailOCL = new OnClickListener() {
				public void onClick(View v) {
					Log.d("BRIDENO", "playButton Preview Clicked!");
					Utilities.playVideo(video.getPreviewVideo(), "0");
				}
			};
		} else {
			thumbnailOCL = new OnClickListener() {
				public void onClick(View v) {
					purchaseButtonClicked();
				}
			};
		}

	    
		playButton.setOnClickListener(thumbnailOCL);
		   ((LayoutParams)playButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		   ((LayoutParams)playButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		   ((LayoutParams)playButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		   RelativeLayout thumbnailLayout =  fullScreenPreview.findViewById(R.id.thumbnailLayout);
		   thumbnailLayout.addView(playButton);
		   // The whole thumbnail area shares the play button's listener, so a tap anywhere on the
		   // image does the same thing.
		   thumbnailLayout.setOnClickListener(thumbnailOCL);

		// Applies the pane chosen in onCreateView; the button listeners call this again after
		// changing the field.
		this.updateAboutAndChaptersButton(fullScreenPreview);

		return fullScreenPreview;
	}

	/**
	 * Views are looked up again by id on every call, so this works on any inflated copy of the
	 * layout. It highlights the active button, greys the other and shows exactly one of the web
	 * view and the chapter list.
	 */
	public void updateAboutAndChaptersButton(ViewGroup fullScreenPreview) {
		TextView chaptersButton = fullScreenPreview.findViewById(R.id.chaptersButton);
	    TextView aboutButton = fullScreenPreview.findViewById(R.id.aboutButton);
	    WebView detailsPane = fullScreenPreview.findViewById(R.id.detailsPane);
		ListView chapterList = fullScreenPreview.findViewById(R.id.chapterList);

		
		if (chaptersOrDescriptionBeingDisplayed.equals("About")) {
	    	chaptersButton.setTextColor(Color.rgb(153, 153, 153));
	    	aboutButton.setTextColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")));
	    	detailsPane.setVisibility(View.VISIBLE);
	    	chapterList.setVisibility(View.GONE);
	    } else {
	    	chaptersButton.setTextColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")));
	    	aboutButton.setTextColor(Color.rgb(153, 153, 153));
	    	detailsPane.setVisibility(View.GONE);
	    	chapterList.setVisibility(View.VISIBLE);
	    }

	}

	public void purchaseButtonClicked() {
		
		Log.d("BRIDENO", "purchaseButton Clicked!");
		Log.d("BRIDENO", "Product ID " + video.getProductId());
		
		// If a purchase screen is already showing, a back press is used instead of stacking a
		// second one. Otherwise the purchase flow opens with the highlight colour, black and this
		// tab's position.
		if (LVATabUtilities.purchaseScreenAlreadyLoaded()) {
			LVATabUtilities.mainActivity.onBackPressed();
		} else {
			Utilities.purchaseVideo(video.getVideoId(), video, Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")), -1, -1, Color.BLACK, tabPosition);
		}
	}

    public void downloadVideo() {

        Boolean downloadInProgress = false;
        // Only tasks in the RUNNING state count; finished or pending tasks in the list are
        // ignored.
        for(int i=0; i<videoDownloadTasks.size(); i++) {
            if(videoDownloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                downloadInProgress = true;
            }
        }

        // The dialog is only informational: a new task is created and executed either way.
        // AsyncTask.execute runs tasks one after another on a single background thread, which
        // matches the dialog's message that the download starts later.
        if(downloadInProgress) {
            new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Another download is currently in progress!")
                    .setMessage("This download will start once your other downloads are complete.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    }).show();
        }

        VideoDownloadTask videoDownloadTask = new VideoDownloadTask(LVATabUtilities.mainActivity);
        videoDownloadTasks.add(videoDownloadTask);
        videoDownloadTask.execute((video.getDownloadFileUrl() + "&download=1").replaceFirst("^http://", "https://"));
    }


	public Tab getTab() {
		return tab;
	}

	public void setTab(Tab tab) {
		this.tab = tab;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public int getTabPosition() {
		return tabPosition;
	}

	/**
	 * Setting this before the view is created stops onCreateView from deriving the position from
	 * the tab.
	 */
	public void setTabPosition(int tabPosition) {
		this.tabPosition = tabPosition;
	}
}
