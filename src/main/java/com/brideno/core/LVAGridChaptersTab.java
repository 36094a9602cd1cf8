/*
 * Shows one tab of chapter videos: a large thumbnail under a header, a grid of chapter cells, and
 * bottom buttons to download or delete. onCreateView loads the tab properties and the video array,
 * builds mainVideoDetails if none was supplied, decides purchasedThisProduct, and restores saved
 * video state; createGridChaptersTab then builds the views and wires the tap handlers. A tap goes
 * to streaming, local playback, a free preview or the purchase flow, depending on purchase state
 * and download status. Downloads run as DownloadTask instances kept in a static list shared by
 * every instance of this fragment. onPause writes video state to shared preferences, and onResume
 * forces one detach/attach refresh per visit.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brideno.core.inappbilling.util.IabHelper;
import com.makeramen.roundedimageview.RoundedImageView;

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

public class LVAGridChaptersTab extends LVAFragment implements View.OnTouchListener, MediaPlayer.OnPreparedListener{
    
    /**
     * Describes the tab's main product and video. setMainVideoDetails can supply it before
     * onCreateView; otherwise onCreateView builds it from the tab properties or from videos[0].
     */
    LVAVideo mainVideoDetails;
    /**
     * Chapter videos from LVATabUtilities.getTabData. indexOfVideoToPlay and DownloadTask.index
     * are positions in this array.
     */
    private LVAVideo[] videos;
    /**
     * Tab coordinates set through the setters before the view is created; -1 means unset. A subtab
     * of -1 enables the Price check in onCreateView and leaves subTabBeingDisplayed alone in
     * onResume and onPause.
     */
    private int tabNumber = -1;
    private int subTabNumber = -1;
    private int subSubTabNumber = -1;
    GridView gridView;
    /**
     * Static, so it is shared by every instance and holds the activity most recently passed to
     * onAttach; tap handlers and DownloadTask use it for paths, dialogs and status checks.
     */
    static public Activity mainActivity;
    /**
     * Works with TAB_IN_MIDDLE_OF_REFRESH so that each visit runs exactly one detach/attach cycle;
     * onResume and onPause explain the sequence.
     */
    private Boolean TAB_REFRESHED = false;
    private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    /**
     * Static list shared by all instances. Tasks are added by downloadVideo and by "Download all
     * videos", and the shown code never removes them, so finished tasks stay listed;
     * downloadInProgress and the cancel handlers walk the whole list.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
    /**
     * Static, and replaced with a new controller on every onCreateView; onPrepared attaches it to
     * the preview VideoView and onTouch reveals it.
     */
    static LVAMediaController controller;
    /**
     * Chapter picked by the last tap. streamVideo and playVideoFromFile read it, and DownloadTask
     * copies it into its own index when it is constructed, so it must be set before a task is
     * created.
     */
    public int indexOfVideoToPlay = 0;
    /**
     * Tab configuration from LVATabUtilities.getTabProperties. It is read by key, for example
     * "PreviewVideo", "Price", "HeaderHEX" and the colour keys.
     */
    public Map<String, String> viewProperties = new HashMap<String, String>();
    /**
     * True when the product is free or already bought. It decides where a tap goes, whether bottom
     * buttons appear, which symbol is shown, and what the grid adapter receives.
     */
    Boolean purchasedThisProduct = false;
    Boolean showDownloadProgress = false;
    /**
     * When true, only videos[0] is checked, downloaded, played from file and persisted, and
     * download progress goes to the tab-wide bar rather than to a grid cell.
     */
    Boolean singleFullVideo = false;
    public LVAVideosTabInterface videosTabInterface;
    
    
    private boolean videosAlreadyLoaded = false;

    /**
     * Loading order matters: viewProperties and videos must exist before the fallback branch reads
     * videos[0] and before the price check reads "Price". The purchase flag must be settled before
     * createGridChaptersTab hands it to the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRIDENO", "LVAGridChaptersTab onCreateView()");
        viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);
        videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);
        singleFullVideo = LVATabUtilities.singleFullVideo(videos);
        controller = new LVAMediaController(LVATabUtilities.mainActivity);
        
        Log.e("BRIDENO", "mainVideoDetails BEFORE - " + mainVideoDetails);
        if (mainVideoDetails == null) {
            Log.e("BRIDENO", "mainVideoDetails is NULL!");
        	mainVideoDetails = new LVAVideo();
        	// A PreviewVideo value longer than 5 characters counts as a real preview, and the main
        	// details then come only from tab properties. Otherwise filename, preview and product
        	// ids are copied from videos[0], so videos must not be empty.
        	if (this.viewProperties.get("PreviewVideo") != null && this.viewProperties.get("PreviewVideo").length() > 5) {
                mainVideoDetails.setDisplayName(this.viewProperties.get("VideoTitle"));
                mainVideoDetails.setThumbnailName(this.viewProperties.get("ContentImage"));
                // The drawable id is looked up from ContentImage with everything after the first
                // dot removed. For example, "cover.png" is looked up as the drawable "cover" in
                // the activity's package.
                mainVideoDetails.setThumbnail(this.getResources().getIdentifier(this.viewProperties.get("ContentImage").split("\\.")[0], "drawable",  LVATabUtilities.mainActivity.getPackageName()));
                mainVideoDetails.setPreviewVideo(this.viewProperties.get("PreviewVideo"));
                mainVideoDetails.setProductId(this.viewProperties.get("ProductID"));
                mainVideoDetails.setParentProductId(this.viewProperties.get("ParentProductID"));
                mainVideoDetails.setDescription(this.viewProperties.get("FormattedVideoDescription"));
                mainVideoDetails.setUnformattedDescription(this.viewProperties.get("VideoDescription"));
        	} else {
        		mainVideoDetails.setDisplayName(this.viewProperties.get("VideoTitle"));
                mainVideoDetails.setThumbnailName(this.viewProperties.get("ContentImage"));
                mainVideoDetails.setThumbnail(LVATabUtilities.mainActivity.getResources().getIdentifier(this.viewProperties.get("ContentImage").split("\\.")[0], "drawable",  LVATabUtilities.mainActivity.getPackageName()));
                mainVideoDetails.setFilename(videos[0].getFilename());
                mainVideoDetails.setPreviewVideo(videos[0].getPreviewVideo());
                mainVideoDetails.setProductId(videos[0].getProductId());
                mainVideoDetails.setParentProductId(videos[0].getParentProductId());
                mainVideoDetails.setDescription(videos[0].getDescription());
        	}

        }
        Log.e("BRIDENO", "mainVideoDetails - " + mainVideoDetails);
        Log.e("BRIDENO", "mainVideoDetails.getProductId() - " + mainVideoDetails.getProductId());
        Log.e("BRIDENO", "LVAGridChaptersTab tabNumber - " + tabNumber);
        Log.e("BRIDENO", "LVAGridChaptersTab subTabNumber - " + subTabNumber);
        Log.e("BRIDENO", "viewProperties - " + this.viewProperties);
        Log.e("BRIDENO", "viewProperties.get(\"Price\") - " + this.viewProperties.get("Price"));
        // The product is free when its id is "free", or when this is a top-level tab (subTabNumber
        // -1) whose Price is "0". In the second case "Price" must be present, because equals is
        // called on it directly.
        if (mainVideoDetails.getProductId().equals("free") || (subTabNumber == -1 && this.viewProperties.get("Price").equals("0")) ) {
        	Log.d("BRIDENO", "FREE!");
        	purchasedThisProduct = true;
        } else if (LVATabUtilities.isIAPPurchased(mainVideoDetails.getProductId())) {
        	purchasedThisProduct = true;
        }

        // Restores saved video state under the key "LVAGridChaptersTab<tab>:<subtab>"; for
        // example, tab 2 with no subtab uses "LVAGridChaptersTab2:-1". subSubTabNumber is not part
        // of the key. onPause and DownloadTask write under the same key.
        if (singleFullVideo) {
        	LVATabUtilities.updateVideosArrayFromSharedPreferences(new LVAVideo[]{videos[0]}, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);
        } else {
        	LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);
        }

        return createGridChaptersTab(inflater, container);
    }
    
    /**
     * Builds the tab's view tree. It reads mainActivity, videos, viewProperties, mainVideoDetails
     * and purchasedThisProduct, so onAttach and onCreateView must have run first. Portrait and
     * landscape get different sizing, padding and grid layout.
     */
    public ViewGroup createGridChaptersTab(LayoutInflater inflater, ViewGroup container) {
        Log.d("BRIDENO", "createGridChaptersTab");
        int[] screenSize = LVAButtonGroup.getScreenSize(mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        // Inflate the layout for this fragment
        ViewGroup gridChaptersTab = (ViewGroup) inflater.inflate(
                R.layout.fragment_grid_chapters_small, container, false);
        
        LVATabUtilities.setUpTabBackground(gridChaptersTab, this.viewProperties);
        
        // Adding title text
       	final TextView header = (TextView) gridChaptersTab.findViewById(R.id.videoTitle);
        String headerText = mainVideoDetails.getDisplayName();
        // A null or empty title hides the header. Otherwise it is coloured from the tab property,
        // then the app default, then the literal fallback.
        if (headerText != null && !headerText.equals("")) {
	    	header.setText(headerText);
	    	header.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderHEX", this.viewProperties, "#1E1E1E")));
	    	header.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderTextHEX", this.viewProperties, "#FFFFFF")));
    	} else {
    		header.setVisibility(View.GONE);
    	}

        // Pseudo click listener for thumbnail and PreviewLabel and PreviewSymbol
        final RelativeLayout thumbnailRelativeLayout = (RelativeLayout) gridChaptersTab
                .findViewById(R.id.thumbnailRelativeLayout);
        // Tapping the thumbnail area when purchased always starts from chapter 0. A download still
        // in progress is streamed rather than played, so a partly written file is never opened;
        // only a finished download plays from file. Without a purchase, the "No Preview Video"
        // value leads to the purchase alert instead of a preview.
        thumbnailRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	if (purchasedThisProduct) {
            		indexOfVideoToPlay = 0;
                    int videoStatus;
                    // In single-video mode the status always comes from videos[0], because only
                    // that file is downloaded.
                    if (singleFullVideo) {
                        videoStatus = videos[0].isDownloaded(LVATabUtilities.mainActivity);
                    } else {
                    	Log.d("BRIDENO", "Video Being Played - " + videos[indexOfVideoToPlay].getS3Filename());
                        videoStatus = videos[indexOfVideoToPlay].isDownloaded(LVATabUtilities.mainActivity);
                    }
                    if (videoStatus == LVAConstants.VIDEO_DOWNLOADING) {
                        streamVideo();
                    } else if (videoStatus == LVAConstants.VIDEO_DOWNLOADED) {
                        playVideoFromFile();
                    } else {
                        streamVideo();
                    }
            	} else {
            		if (mainVideoDetails.getPreviewVideo().equals("No Preview Video")) {
                		showPurchaseAlert();
                	} else {
                		playFreePreviewVideo();
                	}
            	}
            }
            
        });

        // Setting up Thumbnail
        final ImageView thumbnail = (ImageView) gridChaptersTab.findViewById(R.id.thumbnail);
        final ImageView playSymbol = (ImageView) gridChaptersTab.findViewById(R.id.playSymbol);
        final ImageView previewSymbol = (ImageView) gridChaptersTab.findViewById(R.id.previewSymbol);
        final ProgressBar loadingIcon = (ProgressBar) gridChaptersTab.findViewById(R.id.loadingIcon);
        final RelativeLayout previewAndPlaySymbolRL = (RelativeLayout) gridChaptersTab.findViewById(R.id.previewAndPlaySymbolRL);
        final RelativeLayout thumbnailAndTitleRL = (RelativeLayout) gridChaptersTab.findViewById(R.id.thumbnailAndTitleRL);

        Log.d("BRIDENO", "mainVideoImageFilename - " + mainVideoDetails.getThumbnailName());
        Log.d("BRIDENO", "mainVideoImage - " + mainVideoDetails.getThumbnail(LVATabUtilities.mainActivity));
        
        // Taking the max and min of the two sizes gives portrait height and width whatever order
        // getScreenSize returns them in. With a 1080x1920 screen and a ratio of 0.5625, the height
        // is 0.9*1080*0.5625 = 546, under the cap of 0.4*1920 = 768, so 546 is used.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        int verfiedScreenHeight = Math.max(screenHeight, screenWidth);
	        int verifiedScreenWidth = Math.min(screenHeight, screenWidth);
	        // Thumbnail height is capped at 40% of the screen height
	        int calculatedImageHeight = (int) ((0.9 * verifiedScreenWidth) * LVATabUtilities.getImageAspectRatio(mainVideoDetails.getThumbnail(LVATabUtilities.mainActivity)));
	        int maxImageHeight = (int) ((0.4) * (verfiedScreenHeight));
	        calculatedImageHeight = Math.min(calculatedImageHeight, maxImageHeight);
	        thumbnail.getLayoutParams().height = calculatedImageHeight;
	        // The width threshold is 400 scaled by screen density. At density 2.625 the threshold
	        // is 1050, so a 1080-pixel width gets symbols 20% wide (216 px); narrower screens get
	        // 25%.
	        if (verifiedScreenWidth < 400 * LVATabUtilities.getScreenDensity()) {
	        	playSymbol.getLayoutParams().width = (int) (verifiedScreenWidth * 0.25);
	        	previewSymbol.getLayoutParams().width = (int) (verifiedScreenWidth * 0.25);
	        } else {
	        	playSymbol.getLayoutParams().width = (int) (verifiedScreenWidth * 0.20);
	        	previewSymbol.getLayoutParams().width = (int) (verifiedScreenWidth * 0.20);
	        }
        }

        // Loads the thumbnail drawable by resource id. Header and thumbnail are revealed only once
        // the image is ready, and the spinner is hidden at the same time. The listener returns
        // false in both callbacks, so Glide still puts the image into the view and handles errors
        // its own way.
        Glide.with(this).load(Integer.valueOf(mainVideoDetails.getThumbnail(LVATabUtilities.mainActivity))).fitCenter()
                .listener(new RequestListener<Integer, GlideDrawable>() {
                	@Override
					public boolean onException(Exception e, Integer model,
							Target<GlideDrawable> target, boolean isFirstResource) {
						return false;
					}

					@Override
					public boolean onResourceReady(
							GlideDrawable resource,
							Integer model,
							Target<GlideDrawable> target,
							boolean isFromMemoryCache,
							boolean isFirstResource) {
						// The casts require the thumbnail view to be a RoundedImageView; any
						// failure here is caught so the loaded image still shows.
						try {
							Log.d("BRIDENO", "Loading complete! Setting image height to wrap_content.");
	                        ((RoundedImageView) thumbnail).setBorderColor(Color.parseColor("#999999"));
	                        ((RoundedImageView) thumbnail).setBorderWidth(1f);
	                        
	                        header.setVisibility(View.VISIBLE);
	                        
	                        loadingIcon.setVisibility(View.GONE);
	                        // In portrait, the thumbnail and its symbol overlay are shown. In
	                        // landscape, the whole thumbnail block is shown, its container wraps
	                        // its content, and the header is raised above the image.
	                        if (LVAGridChaptersTab.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	                        	thumbnail.setVisibility(View.VISIBLE);
	                        	previewAndPlaySymbolRL.setVisibility(View.VISIBLE);
	                        } else {
	                        	thumbnailRelativeLayout.setVisibility(View.VISIBLE);
	                        	thumbnailAndTitleRL.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	                        	header.bringToFront();
	                        }
                    	} catch (Exception e) {
                    		e.printStackTrace();
                    	}
						return false;
					}
                }).into(thumbnail);
        
        // Top padding is 2% of screen height; on a 1920-pixel-tall screen that is 38 px above the
        // thumbnail.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        int thumbnailRelativeLayoutVerticalPadding = (int) ((0.02) * (screenHeight));
	        thumbnailRelativeLayout.setPadding(0, thumbnailRelativeLayoutVerticalPadding, 0, 0);
	        thumbnail.setPadding(0, 0, 0, 0);
        } else {
        	// In landscape, the thumbnail block gets 2% padding on each side plus the tab bar
        	// height at the bottom. On a 1920x1080 screen that is 38 px left and right, 21 px at
        	// the top, and 21 px plus the tab bar at the bottom; the thumbnail itself gets 0.8%
        	// (15 px) side padding.
        	int thumbnailAndTitleRLPaddingVerticalPadding = (int) ((0.02) * (screenHeight));
            int thumbnailAndTitleRLHorizontalPadding = (int) ((0.02) * (screenWidth));
            thumbnailAndTitleRL.setPadding(thumbnailAndTitleRLHorizontalPadding, thumbnailAndTitleRLPaddingVerticalPadding, thumbnailAndTitleRLHorizontalPadding, (LVATabUtilities.getTabBarHeight() + thumbnailAndTitleRLPaddingVerticalPadding));
        	int thumbnailHorizontalPadding = (int) ((0.008) * (screenWidth));
        	thumbnail.setPadding(thumbnailHorizontalPadding, 0, thumbnailHorizontalPadding, 0);
        }
        
        // Landscape keeps one column; only portrait recomputes this value.
        int numColumns = 1;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        gridView = (GridView) gridChaptersTab.findViewById(R.id.gridView);
	        ((LVANonScrollingGridView) gridView).setExpanded(true);
	        gridView.setAdapter(new LVAGridChaptersArrayAdapter(LVATabUtilities.mainActivity, videos, screenWidth, screenHeight, this.viewProperties, purchasedThisProduct));
            // Columns are 0.9 times the number of 250dp cells that fit across the screen,
            // truncated. At 1080 px and density 2.625, a cell is 656.75 px, so 0.9*1.64 = 1.48
            // gives 1 column. At 1600 px and density 2, 0.9*3.197 = 2.88 gives 2 columns.
            numColumns = (int) ((0.9) * ((screenWidth) / (250 * this.getResources().getDisplayMetrics().density + 0.5f)));
            Log.d("BRIDENO", "numColumns - " + (0.9) * ((screenWidth) / (250 * this.getResources().getDisplayMetrics().density + 0.5f)));
            Boolean screenWidthLargerThanTwoColumns = screenWidth > 500 * this.getResources().getDisplayMetrics().density + 0.5f;
            if (screenWidthLargerThanTwoColumns) {
            }
        } else {
        	gridView = (GridView) gridChaptersTab.findViewById(R.id.gridView);
            // On "small" devices the landscape grid is 40% of the screen width, clamped between
            // 250dp and 400dp. At 1280 px and density 2 that is min(512, 800) = 512, then max(512,
            // 500) = 512 px. Other devices use a fixed 400dp.
            if (LVATabUtilities.getDeviceSizeCategory().equals("small")) {
            	int gridWidth = (int) (screenWidth * 0.4);
            	gridWidth = Math.min(gridWidth, (int) (400 * this.getResources().getDisplayMetrics().density + 0.5f));
            	gridWidth = Math.max(gridWidth, (int) (250 * this.getResources().getDisplayMetrics().density + 0.5f));
            	gridView.getLayoutParams().width = gridWidth;
            } else {
            	gridView.getLayoutParams().width = (int) (400 * this.getResources().getDisplayMetrics().density + 0.5f);
            }

        	gridView.setAdapter(new LVAGridChaptersArrayAdapter(LVATabUtilities.mainActivity, videos, screenWidth, screenHeight, this.viewProperties, purchasedThisProduct));
        	// Top padding is half the space left after subtracting the grid height, the tab bar
        	// and 25 from the screen height in dp, and never less than 0. For example, (360 - 200
        	// - 50 - 25) * 0.5 gives 42.
        	int screenHeightDP = (int) (screenHeight / LVATabUtilities.mainActivity.getResources().getDisplayMetrics().density);
        	int gridViewTopPaddingToCenterGridViewVertically = Math.max((int) ((screenHeightDP - LVATabUtilities.getAbsListViewHeight(gridView) - LVATabUtilities.getTabBarHeight() - 25) * 0.5), 0);
        	
    		// Right padding reuses the thumbnail's 0.8% side padding so the grid's right edge
    		// lines up with the image.
    		int gridViewRightPaddingSameAsThumbnailHorizontalPadding = (int) ((0.008) * (screenWidth));
    		gridView.setPadding(0, gridViewTopPaddingToCenterGridViewVertically, gridViewRightPaddingSameAsThumbnailHorizontalPadding, 0);
        }
        
        gridView.setNumColumns(numColumns);
        // A colour-0 drawable makes the selector transparent, so tapped cells show no highlight.
        gridView.setSelector(new ColorDrawable(0));

        // A grid tap without a purchase always opens the purchase alert, even when a preview
        // exists. With a purchase, the tapped position becomes the chapter to play, and it goes
        // through the same status routing as the thumbnail tap.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("BRIDENO", "Grid view clicked! purchasedThisProduct - " + purchasedThisProduct);
                if (!purchasedThisProduct) {
                    showPurchaseAlert();
                } else {
                    indexOfVideoToPlay = position;
                	int videoStatus;
                    if (singleFullVideo) {
                        videoStatus = videos[0].isDownloaded(mainActivity);
                    } else {
                        videoStatus = videos[indexOfVideoToPlay].isDownloaded(mainActivity);
                    }
                    Log.d("BRIDENO", "videoStatus - " + videoStatus);
                    if (videoStatus == LVAConstants.VIDEO_DOWNLOADING) {
                        streamVideo();
                    } else if (videoStatus == LVAConstants.VIDEO_DOWNLOADED) {
                        playVideoFromFile();
                    } else {
                        streamVideo();
                    }
                }
            }
        });

        // These run once here with the freshly built views; onResume, the delete handlers and
        // DownloadTask.onPostExecute run them again when state changes.
        updateBottomButton(gridChaptersTab);
        updatePlaySymbol(gridChaptersTab);

        return gridChaptersTab;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("BRIDENO", "onAttach()");
         // Sets the static field, so every instance of this fragment then uses the activity
         // attached last.
         mainActivity = activity;
         RelativeLayout layout;
         layout = (RelativeLayout) activity.findViewById(999991000);
    }

    @Override
    public void onStop() {
        super.onStop();
        showDownloadProgress = false;
        
    }

    /**
     * Points every task in the static list at this instance's grid and root view, whichever tab
     * started it. A download begun before a detach/attach or a rotation then draws progress into
     * the new views instead of the discarded ones.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        for (int i = 0; i < downloadTasks.size(); i++) {
            downloadTasks.get(i).downloadTaskGridView = gridView;
            downloadTasks.get(i).downloadTaskTab = (ViewGroup) getView();
        }
    }
    
    /**
     * Hides the main layout, then detaches and reattaches the fragment so the view is rebuilt with
     * the layout and sizes for the new orientation. Commit failures are only logged, and the
     * layout is shown again either way.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
     super.onConfigurationChanged(newConfig);
     Log.d("BRIDENO", "LVAGridChaptersTab Config Changed!");
     RelativeLayout mainLayout = (RelativeLayout) this.getView().findViewById(R.id.mainLayout);
     mainLayout.setVisibility(View.INVISIBLE);
     try {
         getFragmentManager().beginTransaction().detach(this).attach(this).commit();
     } catch (Exception e) {
         e.printStackTrace();
     }
     mainLayout.setVisibility(View.VISIBLE);
    }
    

    /**
     * Records the displayed subtab, which DownloadTask.onProgressUpdate compares against before
     * drawing progress.
     */
    @Override
    public void onResume() {
        Log.d("BRIDENO", "LVAGridChaptersTab - onResume");
    	super.onResume();
        showDownloadProgress = true;
        if (subTabNumber != -1) {
        	LVATabUtilities.subTabBeingDisplayed  = subTabNumber;
        }
        try {
            // On the first resume both flags are false, so a detach/attach is committed and both
            // flags are set. The onPause caused by that cycle keeps TAB_REFRESHED because a
            // refresh is in progress. The resume that follows the reattach takes the else branch
            // and clears the in-progress flag, so the refresh never repeats.
            if (!TAB_REFRESHED && !TAB_IN_MIDDLE_OF_REFRESH) {
                TAB_REFRESHED = true;
                TAB_IN_MIDDLE_OF_REFRESH = true;
                getFragmentManager().beginTransaction().detach(this).attach(this).commit();
            } else {
                TAB_IN_MIDDLE_OF_REFRESH = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The commit above runs later, so these calls still act on the current view; redrawing the
        // cells and buttons makes them reflect downloads finished while the tab was away.
        gridView.invalidateViews();
        updateBottomButton(this.getView());
        updatePlaySymbol(this.getView());
    }

    /**
     * Hides the activity-level progress bar and saves video state, including file sizes, under the
     * same key onCreateView restores. It clears subTabBeingDisplayed so progress updates for this
     * tab stop drawing. It resets TAB_REFRESHED, except during the pause caused by onResume's own
     * refresh, so the next visit refreshes again.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("BRIDENO", "LVAGridChaptersTab  onPause()");
        try {
            ViewGroup tabProgressViewLayout = (ViewGroup) LVATabUtilities.mainActivity.findViewById(R.id.tabProgressViewLayout);
            tabProgressViewLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (singleFullVideo) {
        	LVATabUtilities.writeVideosArrayToSharedPreferences(new LVAVideo[]{videos[0]}, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);
    	} else {
    		LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);
    	}
        if (subTabNumber != -1) {
        	LVATabUtilities.subTabBeingDisplayed = -1;
        }
        if (!TAB_IN_MIDDLE_OF_REFRESH) {
            TAB_REFRESHED = false;
        }
    }

    /**
     * These setters take effect only if called before onCreateView, which reads the values to load
     * tab data and build keys.
     */
    public void setMainVideoDetails(LVAVideo mainVideo) {
        this.mainVideoDetails = mainVideo;
    }

    public void setTabPosition(int newTabPosition) {
        this.tabNumber = newTabPosition;
    }

    public void setSubTabNumber(int newSubTabNumber) {
        this.subTabNumber = newSubTabNumber;
    }

    public void setSubSubTabNumber(int newSubSubTabNumber) {
        this.subSubTabNumber = newSubSubTabNumber;
    }

    /**
     * Colours the purchase dialog from the chapter cell and header properties, falling back to app
     * defaults and then to the literal colours. It always buys the main product id, whichever
     * chapter was tapped.
     */
    public void showPurchaseAlert() {
    	int buttonHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellHEX", this.viewProperties, "#FFFFFF"));
        int buttonFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellTextHEX", this.viewProperties, "#1E1E1E"));
        int backgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderHEX", this.viewProperties, "#1E1E1E"));
        int textHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderTextHEX", this.viewProperties, "#FFFFFF"));
    	LVATabUtilities.purchaseVideo(mainVideoDetails.getProductId(), mainVideoDetails, buttonHEX, buttonFontHEX, backgroundHEX, textHEX);
    }
    
    /**
     * Plays the main preview from entry time "0", whichever chapter was selected.
     */
    public void playFreePreviewVideo() {
    	LVATabUtilities.playVideo(mainVideoDetails.getPreviewVideo(), "0");
    }

    /**
     * Builds a comma-separated playlist from the chosen chapter to the last one. Chapters that are
     * not downloaded are added by filename, skipping exact duplicates; downloaded ones are added
     * by local path. For example, with chapters a, b, c, starting at a and only b downloaded, the
     * result is "a,<files dir>/<b's S3 name>,c". An internet connection is required even if every
     * later chapter is local.
     */
    public void streamVideo() {
        if (LVATabUtilities.isConnected()) {
            Log.d("BRIDENO", "LVAGridChaptersTab streamVideo()");
            String videosToPlay = videos[indexOfVideoToPlay].getFilename();
            for (int i = indexOfVideoToPlay + 1; i < videos.length; i++) {
                if (videos[i].isDownloaded(mainActivity) != LVAConstants.VIDEO_DOWNLOADED) {
                    if (!Arrays.asList(videosToPlay.split(",")).contains(videos[i].getFilename())) {
                        videosToPlay = videosToPlay + "," + videos[i].getFilename();
                    }
                } else {
                    String videoFilename = mainActivity.getExternalFilesDir(null) + "/"
                            + videos[i].getS3Filename().replaceAll("\\s+", "");
                    Log.d("BRIDENO", "Debug Add External - " + mainActivity.getExternalFilesDir(null));
                    Log.d("BRIDENO", "Debug Add S3 Filename - " + videos[i].getS3Filename().replaceAll("\\s+", ""));
                    // Local paths are checked as a substring of the whole list, whereas filenames
                    // are compared against the individual entries.
                    if (!videosToPlay.contains(videoFilename)) {
                        videosToPlay = videosToPlay + "," + videoFilename;
                    }
                }
            }
            LVATabUtilities.playVideo(videosToPlay, videos[indexOfVideoToPlay].getVideoEntryTime());
        } else {
            Log.d("BRIDENO", "Not connected to the internet");
            // With no connection, nothing plays; a dialog with a no-op OK button is shown instead.
            new AlertDialog.Builder(mainActivity, 5).setTitle("Please make sure you are connected to the internet.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }

                    }).show();
        }
    }

    /**
     * Opens the watch activity on the local file. Its path is the external files directory, "/",
     * and the S3 filename with all whitespace removed, so "Chapter 1.mp4" becomes
     * ".../Chapter1.mp4", the same path DownloadTask writes. The entry time always comes from
     * videos[indexOfVideoToPlay], even in single-video mode.
     */
    public void playVideoFromFile() {
        Intent intent = new Intent(mainActivity, LVATabUtilities.WatchVideoClass);
        if (singleFullVideo) {
            intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", mainActivity.getExternalFilesDir(null) + "/"
                    + videos[0].getS3Filename().replaceAll("\\s+", ""));
        } else {
            intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", mainActivity.getExternalFilesDir(null) + "/"
                    + videos[indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
        }
        intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", videos[indexOfVideoToPlay].getVideoEntryTime());
        intent.putExtra("com.brideno.EXTRA_PACKAGE", mainActivity.getPackageName());
        startActivity(intent);
    }

    /**
     * A task counts as running from execute() until its onPostExecute or onCancelled has finished.
     * Tasks that were created but never executed stay PENDING and are not counted.
     */
    public boolean downloadInProgress() {
        Boolean downloadInProgress = false;
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                downloadInProgress = true;
            }
        }
        return downloadInProgress;
    }

    /**
     * Only one download may run at a time from here; when another task is running, a dialog is
     * shown instead. The new task is created after indexOfVideoToPlay is set, so it captures the
     * right chapter. The button and progress state are refreshed right after execute.
     */
    public void downloadVideo() {
        if (!downloadInProgress()) {
            if (LVATabUtilities.isConnected()) {
                Log.d("BRIDENO", "Starting download task");
                DownloadTask downloadTask = new DownloadTask(mainActivity);
                downloadTasks.add(downloadTask);
                String videoToDownload;
                if (singleFullVideo) {
                	videoToDownload = videos[0].getFilename();
                } else {
                	videoToDownload = videos[indexOfVideoToPlay].getFilename();
                }
                Log.d("BRIDENO", "videoToDownload - " + videoToDownload);

                String vimeoFilename = LVATabUtilities.getVimeoFilename(videoToDownload);
                // Checking if there is a processed vimeo video; this drops anything after -VAP
                String vimeoFilenameWithPROCESSED = vimeoFilename.split("-VAP")[0] + "-PROCESSED-VAP"; 
                if (LVATabUtilities.vimeoLD.get(vimeoFilenameWithPROCESSED) != null) {
                	vimeoFilename = vimeoFilenameWithPROCESSED;
                }

                if (LVATabUtilities.vimeoLD.get(vimeoFilename) != null) {
                    Log.d("BRIDENO", "Vimeo link found - downloading from vimeo");
                    // The "videoDefinition" preference defaults to "LD". A value other than "LD",
                    // "SD" or "HD" executes nothing, and the task then stays PENDING in the list.
                    String videoDefinition = PreferenceManager.getDefaultSharedPreferences(LVATabUtilities.context).getString("videoDefinition", "LD");
                    if (videoDefinition.equals("LD")) {
                        downloadTask.execute(LVATabUtilities.vimeoLD.get(vimeoFilename));
                    } else if (videoDefinition.equals("SD")) {
                        downloadTask.execute(LVATabUtilities.vimeoSD.get(vimeoFilename));
                    } else  if (videoDefinition.equals("HD")) {
                        downloadTask.execute(LVATabUtilities.vimeoHD.get(vimeoFilename));
                    }
                } else {
                    Log.d("BRIDENO", "NO vimeo link found - downloading first video filename");
                    // Without a map entry, the main video's filename is downloaded with every
                    // "mp4" and "m4v" replaced by "webm", for example "clip.mp4" becomes
                    // "clip.webm". The file is still saved under the selected chapter's S3 name.
                    downloadTask.execute(mainVideoDetails.getFilename().replace("mp4", "webm").replace("m4v", "webm"));
                }
                showDownloadProgress = true;
                updateBottomButton(this.getView());
            } else {
                Log.d("BRIDENO", "Not connected to the internet");
                new AlertDialog.Builder(mainActivity, 5).setTitle("Please make sure you are connected to the internet.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        }).show();
            }
        } else {
            new AlertDialog.Builder(mainActivity, 5).setTitle("Another download is currently in progress!")
                    .setMessage("Please wait until the download is in progress before starting another download.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

	public IabHelper getIabHelper() {
		return LVATabUtilities.iabHelper;
	}

	public void processButtonTouch(String buttonTouched) {
        Log.d("BRIDENO", "LVAGridChaptersTab buttonTouched() - " + buttonTouched);
	}

	/**
	 * Called when the preview media is prepared. It attaches the shared controller to the
	 * activity's preview VideoView. In landscape, its right padding equals the thumbnail block
	 * width minus the video width, so the controls sit only under the video. The controller starts
	 * hidden until onTouch shows it.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
    	int[] screenSize = LVATabUtilities.getScreenSize();
    	int screenWidth = screenSize[0];
		View thumbnailRelativeLayout = this.getView().findViewById(R.id.thumbnailRelativeLayout);
        VideoView previewPaneVV = (VideoView) LVATabUtilities.mainActivity.findViewById(R.id.previewPaneVV);
        controller.setId(999999988);
        controller.setAnchorView(previewPaneVV);
        controller.setMediaPlayer(previewPaneVV);
        controller.setVideoView(previewPaneVV);
        if (LVATabUtilities.mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            controller.setPadding(0, 0, thumbnailRelativeLayout.getWidth() - previewPaneVV.getWidth(), 0);
        }
        previewPaneVV.setMediaController(controller);
        controller.setVisibility(View.GONE);
	}

	/**
	 * Returning false leaves the touch unconsumed, so the touched view's own handling still runs
	 * after the controller is shown.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
    	controller.setVisibility(View.VISIBLE);
    	return false;
	}

    /**
     * The button tag must have the form "position|action"; for example, "3|download" selects
     * chapter 3 and downloads it. Any action other than "download" or "playfromfile" only changes
     * the selected chapter.
     */
    public void handleButtonTouch(final View view) {
        Log.d("BRIDENO", "LVAGridChaptersTab - handleButtonTouch");
        final String[] buttonTagInfo = ((String) view.getTag()).split("\\|");
        int videoPosition = Integer.parseInt(buttonTagInfo[0]);
        String action = buttonTagInfo[1];
        indexOfVideoToPlay = videoPosition;
        if (action.equals("download")) {
            Log.d("BRIDENO", "Downloading...");
            downloadVideo();
        } else if (action.equals("playfromfile")) {
            Log.d("BRIDENO", "Playing from file...");
            playVideoFromFile();
        }
    }

    /**
     * Shows the play symbol and the "Play all" label when the product is unlocked, or when there
     * is no preview, in which case a tap opens the purchase alert. Otherwise only the preview
     * symbol shows. The unlocked branch also recreates the grid adapter so cells use the current
     * purchase flag.
     */
    public void updatePlaySymbol(View viewGroup) {
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        int verfiedScreenHeight = Math.max(screenHeight, screenWidth);
        int verifiedScreenWidth = Math.min(screenHeight, screenWidth);
        
    	if (purchasedThisProduct || (mainVideoDetails.getPreviewVideo().equals("No Preview Video"))) {
    		try {
            	final TextView previewLabel = (TextView) viewGroup.findViewById(R.id.previewLabel);
            	previewLabel.setText("Play all");
                updateBottomButton(viewGroup);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
    		ImageView previewSymbol = (ImageView) viewGroup.findViewById(R.id.previewSymbol);
    		previewSymbol.setVisibility(View.GONE);
    		ImageView playSymbol = (ImageView) viewGroup.findViewById(R.id.playSymbol);
    		playSymbol.setVisibility(View.VISIBLE);
    		playSymbol.getLayoutParams().width = (int) (verifiedScreenWidth * 0.25);

    		Log.d("BRIDENO", "(purchasedThisProduct || purchasedParentProduct) is " + purchasedThisProduct);
	    	// Setting the adapter to null before installing the new one makes the grid drop all
	    	// existing cell views.
	    	gridView.setAdapter(null);
	    	gridView.setAdapter(new LVAGridChaptersArrayAdapter(LVATabUtilities.mainActivity, videos, screenWidth, screenHeight, this.viewProperties, purchasedThisProduct));
	    	gridView.invalidateViews();
    	} else {
    		ImageView previewSymbol = (ImageView) viewGroup.findViewById(R.id.previewSymbol);
    		previewSymbol.setVisibility(View.VISIBLE);
    		previewSymbol.getLayoutParams().width = (int) (verifiedScreenWidth * 0.25);
    		ImageView playSymbol = (ImageView) viewGroup.findViewById(R.id.playSymbol);
    		playSymbol.setVisibility(View.GONE);
    	}
    }

    /**
     * The button colour comes from the tab's HeaderHEX, else the app's header colour, else #555555
     * if that lookup or parse throws. Unpurchased tabs hide the button. With several videos,
     * "Delete all" appears once any video is downloaded, a second button offers "Download all"
     * when any is missing, and it switches to cancelling when a task is running. A single video
     * gets Download or Delete. Landscape always hides the first button at the end.
     */
    public void updateBottomButton(View viewGroup) {
        Log.d("BRIDENO", "updateBottomButton");
        Button bottomButton = (Button) viewGroup.findViewById(R.id.bottomButton);
        if (this.viewProperties.get("HeaderHEX") != null) {
        	bottomButton.setBackgroundColor(Color.parseColor(this.viewProperties.get("HeaderHEX")));
        } else {
        	try {
            	bottomButton.setBackgroundColor(Color.parseColor(LVATabUtilities.getAppProperty("ChapterViewHeaderBackgroundHEX")));
        	} catch (Exception e) {
        		bottomButton.setBackgroundColor(Color.parseColor("#555555"));
        	}
        }
        if (!purchasedThisProduct) { // Updating bottom button
            Log.d("BRIDENO", "updateBottomButton - Product hasn't been purchased, hiding button");
            bottomButton.setVisibility(View.GONE);
        } else {
        	if (!singleFullVideo) {
                Log.d("BRIDENO", "updateBottomButton MULTIPLE VIDEOS"); // Updating bottom button
                bottomButton.setVisibility(View.GONE);
        		Boolean allVideosDownloaded = true;
        		// Visits every video: each downloaded one makes the first button "Delete all
        		// videos", and each missing one clears allVideosDownloaded.
        		for (int i = 0; i < videos.length; i++) {
        			Boolean deleteAllButtonAdded = false;
        			int downloadStatus = videos[i].isDownloaded(LVATabUtilities.mainActivity);
        			if (downloadStatus == LVAConstants.VIDEO_DOWNLOADED) {
        				if (!deleteAllButtonAdded) {
	                		bottomButton.setText("Delete all videos");
	                		bottomButton.setVisibility(View.VISIBLE);
			                bottomButton.setOnClickListener(new View.OnClickListener() {

			                    @Override
			                    public void onClick(View v) {
			                        new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
			                                .setTitle("Are you sure?")
			                                .setMessage("All videos downloaded via this view will be deleted from your device.")
	                                        .setNegativeButton("Yes, delete these videos", new DialogInterface.OnClickListener() {
	                                                    public void onClick(DialogInterface dialog, int which) {
	                                                        // Deletes the main video's file and every chapter's
	                                                        // file, then redraws the cells and recomputes both
	                                                        // buttons from the new status.
	                                                        mainVideoDetails.deleteVideo(LVATabUtilities.mainActivity);
	                                                        for (int i = 0 ; i < videos.length; i++) {
	                                                        	videos[i].deleteVideo(LVATabUtilities.mainActivity);
	                                                        }
	                                                        gridView.invalidateViews();
	                                                        updateBottomButton(LVAGridChaptersTab.this.getView());
	                                                    }
	                                        }).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
			                                    }).show();
			                        }
			                    });
        				}
                    } else {
                    	allVideosDownloaded = false;
                    	if (deleteAllButtonAdded) {
                    		//If there is at least one unDownloaded video then I want to stop looking
                    		break;
                    	}
                    }
                }
        		// The second button appears only when at least one chapter is not fully
        		// downloaded.
        		if (!allVideosDownloaded) {
	        		Button bottomButton2 = (Button) viewGroup.findViewById(R.id.bottomButton2);
	        		bottomButton2.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderBackgroundHEX", this.viewProperties, "#1E1E1E")));
	        		bottomButton2.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderTextHEX", this.viewProperties, "#FFFFFF")));
	        		bottomButton2.setText("Download all videos");
	        		bottomButton2.setVisibility(View.VISIBLE);
	                bottomButton2.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
	                                .setTitle("Are you sure?")
	                                .setMessage("All chapters will be downloaded, one after another")
                                    .setNegativeButton("Yes, download all videos", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                	// Queues one task per chapter not yet downloaded.
                                                	// indexOfVideoToPlay is set to i before each task is
                                                	// created because the task copies it as its index.
                                                	// HD or SD are used only when the map has them,
                                                	// otherwise LD. AsyncTask.execute runs tasks one
                                                	// after another by default, which matches the dialog
                                                	// text.
                                                	for (int i = 0; i < videos.length; i++) {
                                                		if (videos[i].isDownloaded(mainActivity) != LVAConstants.VIDEO_DOWNLOADED) {
                                                            indexOfVideoToPlay = i;
                                                            DownloadTask downloadTask = new DownloadTask(mainActivity);
                                                            downloadTasks.add(downloadTask);
                                                            String vimeoFilename = LVATabUtilities.getVimeoFilename(videos[i].getFilename());
                                                            Log.d("BRIDENO", "Vimeo link found - downloading from vimeo");
                                                            String videoDefinition = PreferenceManager.getDefaultSharedPreferences(LVATabUtilities.mainActivity).getString("videoDefinition", "LD");
                                                            if (videoDefinition.equals("HD") && LVATabUtilities.vimeoHD.get(vimeoFilename) != null) {
                                                                downloadTask.execute(LVATabUtilities.vimeoHD.get(vimeoFilename));
                                                            } else if (videoDefinition.equals("SD") && LVATabUtilities.vimeoSD.get(vimeoFilename) != null) {
                                                                downloadTask.execute(LVATabUtilities.vimeoSD.get(vimeoFilename));
                                                            } else {
                                                                downloadTask.execute(LVATabUtilities.vimeoLD.get(vimeoFilename));
                                                            }
                                                		}
                                                	}
                                                	// This looks the button up through the activity
                                                	// rather than the tab's view, and relabels it in
                                                	// place as a cancel-all control.
                                                	Button bottomButton2 = (Button) mainActivity.findViewById(R.id.bottomButton2);
                                            		bottomButton2.setText("Cancel all downloads");
                                            		bottomButton2.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                                                    .setTitle("Are you sure?")
                                                                    .setMessage("All queued downloads will be canceled")
                                                                    .setNegativeButton("Yes, cancel all downloads", new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    // Cancels every listed task, including finished ones
                                                                                    // from any tab, then hides the cells' progress
                                                                                    // overlays and the button.
                                                                                    for (int i = 0; i < downloadTasks.size(); i++) {
                                                                                        downloadTasks.get(i).cancel(true);
                                                                                    }
                                                                                    for (int i = 0; i < videos.length; i++) {
                                                                                        RelativeLayout progressViewLayout = (RelativeLayout) gridView
                                                                                                .getChildAt(i).findViewById(R.id.progressViewLayout);
                                                                                        progressViewLayout.setVisibility(View.GONE);
                                                                                    }
                                                                                    Button bottomButton2 = (Button) mainActivity.findViewById(R.id.bottomButton2);
                                                                                    bottomButton2.setVisibility(View.GONE);
                                                                                }
                                                                    }).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                }
                                                                    }).show();
                                                                }
                                            		});
	                                                }
	                                            }).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
	                                            }).show();
	                                    }
	                                });
	        		}
	    		// If any task is still running, this overrides the download-all setup above: the
	    		// second button becomes "Cancel all downloads" with its own confirmation.
	    		Button bottomButton2 = (Button) viewGroup.findViewById(R.id.bottomButton2);
                if (downloadInProgress()) {
                    Log.d("BRIDENO", "Download still in progress!");
                    bottomButton2.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderBackgroundHEX", this.viewProperties, "#1E1E1E")));
                    bottomButton2.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderTextHEX", this.viewProperties, "#FFFFFF")));
                    bottomButton2.setText("Cancel all downloads");
                    bottomButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                    .setTitle("Are you sure?")
                                    .setMessage("All queued downloads will be canceled")
                                    .setNegativeButton("Yes, cancel all downloads", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    for (int i = 0; i < downloadTasks.size(); i++) {
                                                        downloadTasks.get(i).cancel(true);
                                                    }
                                                    // Only views currently attached to the grid are
                                                    // touched, so this loop is bounded by the child
                                                    // count.
                                                    for (int i = 0; i < gridView.getChildCount(); i++) {
                                                        RelativeLayout progressViewLayout = (RelativeLayout) gridView
                                                                .getChildAt(i).findViewById(R.id.progressViewLayout);
                                                        progressViewLayout.setVisibility(View.GONE);
                                                    }
                                                    Button bottomButton2 = (Button) mainActivity.findViewById(R.id.bottomButton2);
                                                    bottomButton2.setVisibility(View.GONE);
                                                }
                                    }).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                    }).show();
                                }
                    });
                }
	    		
        	} else if (videos[0].isDownloaded(viewGroup.getContext()) != LVAConstants.VIDEO_DOWNLOADED) {
            	bottomButton.setText("Download");
                bottomButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadVideo();
                    }
                });
                bottomButton.setVisibility(View.VISIBLE);
                Log.d("BRIDENO", "updateBottomButton - Video hasn't been downloaded, setting button to 'Download'");
            } else {
            	bottomButton.setText("Delete");
                bottomButton.setVisibility(View.VISIBLE);
                bottomButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                .setTitle("Are you sure?")
                                .setMessage("This video will be deleted from your device.")
                                .setNegativeButton("Yes, delete this video", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // After deleting, the button is switched back to
                                                // "Download" in place rather than by calling
                                                // updateBottomButton again.
                                                videos[0].deleteVideo(LVATabUtilities.mainActivity);
                                                Button bottomButton = (Button) getView().findViewById(R.id.bottomButton);
                                                bottomButton.setText("Download");
                                                bottomButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        downloadVideo();
                                                    }
                                                });
                                            }
                                }).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                }).show();
                            }
                });
                Log.d("BRIDENO", "updateBottomButton - Video has been downloaded, setting button to 'Delete'");
            }
        }
        // Landscape never shows this button, whatever the branches above decided.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	bottomButton.setVisibility(View.GONE);
        }
    }

    /**
     * Downloads one video file in the background. Its field initialisers copy the fragment's grid,
     * root view, tab coordinates and indexOfVideoToPlay when the task is constructed.
     * onActivityCreated may later swap the grid and view, but the index and tab coordinates stay
     * fixed. Progress is drawn only while that same tab is on screen.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {
        public GridView downloadTaskGridView = gridView;
        public ViewGroup downloadTaskTab = (ViewGroup) LVAGridChaptersTab.this.getView();
        private int downloadTaskTabPosition = tabNumber;
        private int downloadTaskSubTab = subTabNumber;
        private int downloadTaskSubSubTab = subSubTabNumber;
        private int index = indexOfVideoToPlay;
        private int progress = 0;

        public DownloadTask(Context context) {
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // A partial wake lock keeps the CPU running for the whole transfer, and the finally
            // block always releases it.
            PowerManager powerManager = (PowerManager) downloadTaskGridView.getContext().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sleeplock");
            wakeLock.acquire();
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                Log.d("BRIDENO", "LVAListViewTab doInBackground(" + sUrl[0] + ")");
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                Log.d("BRIDENO", "LVAGridChaptersTab connection.getResponseCode() - " + connection.getResponseCode());
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode() + " "
                            + connection.getResponseMessage();
                }
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                Log.e("BRIDENO", "tabNumber - " + tabNumber);
                Log.e("BRIDENO", "subTabNumber - " + subTabNumber);
                // The output path uses the same whitespace-stripped S3 filename in the external
                // files directory that playVideoFromFile and streamVideo read.
                if (singleFullVideo) {
                    videos[0].setFileSize(fileLength);
            		LVATabUtilities.writeVideosArrayToSharedPreferences(new LVAVideo[]{videos[0]}, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);
                	input = connection.getInputStream();
                    output = new FileOutputStream(downloadTaskGridView.getContext().getExternalFilesDir(null) + "/"
                            + videos[0].getS3Filename().replaceAll("\\s+", ""));
                    Log.e("BRIDENO", "Saving to getS3Filename - " + videos[0].getS3Filename());
                } else {
                    videos[index].setFileSize(fileLength);
            		LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridChaptersTab" + tabNumber + ":" + subTabNumber);
                	input = connection.getInputStream();
                    output = new FileOutputStream(downloadTaskGridView.getContext().getExternalFilesDir(null) + "/"
                            + videos[index].getS3Filename().replaceAll("\\s+", ""));
                    Log.e("BRIDENO", "Saving to getS3Filename - " + videos[index].getS3Filename());
                }
                // Copies the stream in 4096-byte chunks and checks for cancellation before writing
                // each chunk, so cancel(true) stops the transfer within one read.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) { // only if total length is known
                        // Progress is computed in long arithmetic so total*100 cannot overflow an
                        // int; 2,500,000 of 10,000,000 bytes publishes 25.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, including a bad URL or an I/O error, ends the task with the
                // exception's text as its result.
                return e.toString();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
                wakeLock.release();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (singleFullVideo) {
                ViewGroup tabProgressViewLayout = (ViewGroup) downloadTaskTab.findViewById(R.id.tabProgressViewLayout);
                tabProgressViewLayout.setVisibility(View.VISIBLE);
                Button tabCancelButton = (Button) downloadTaskTab.findViewById(R.id.tabCancelButton);
                tabCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDownload();
                    }
                });
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            try {
            	if (progress[0] > this.progress) {
            		this.progress = progress[0];
                	Log.d("BRIDENO", "Progress - " + progress[0]);
            	}

                if (!isCancelled() && LVATabUtilities.tabBeingDisplayed == downloadTaskTabPosition && LVATabUtilities.subTabBeingDisplayed == downloadTaskSubTab && LVATabUtilities.subSubTabBeingDisplayed == downloadTaskSubSubTab) {
                    if (singleFullVideo) {
                        ViewGroup tabProgressViewLayout = (ViewGroup) downloadTaskTab
                                .findViewById(R.id.tabProgressViewLayout);
                        tabProgressViewLayout.setVisibility(View.VISIBLE);
                        ProgressBar tabProgressBar = (ProgressBar) downloadTaskTab.findViewById(R.id.tabProgressBar);
                        tabProgressBar.setProgress(progress[0]);
                        Button tabCancelButton = (Button) downloadTaskTab.findViewById(R.id.tabCancelButton);
                        tabCancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelDownload();
                            }
                        });
                    } else {
                        // Finds the cell for this task's chapter among the attached children: the
                        // child index is index minus the first visible position. For example, with
                        // the first visible position 4 and index 6, child 2 is updated. A chapter
                        // scrolled out of view gets no update.
                        int numVisibleChildren = downloadTaskGridView.getChildCount();
                        int firstVisiblePosition = downloadTaskGridView.getFirstVisiblePosition();
                        for (int i = 0; i < numVisibleChildren; i++) {
                            int positionOfView = firstVisiblePosition + i;
                            if (positionOfView == index) {
                                RelativeLayout progressViewLayout = (RelativeLayout) downloadTaskGridView.getChildAt(i)
                                        .findViewById(R.id.progressViewLayout);
                                progressViewLayout.setVisibility(View.VISIBLE);
                                progressViewLayout.setBackgroundColor(Color.parseColor("#555555"));
                                progressViewLayout.setAlpha(1.3f);
                                ProgressBar progressBar = (ProgressBar) downloadTaskGridView.getChildAt(i)
                                        .findViewById(R.id.progressBar);
                                progressBar.setProgress(progress[0]);
                                TextView downloadingLabel = (TextView) downloadTaskGridView.getChildAt(i)
                                        .findViewById(R.id.downloadingLabel);
                                downloadingLabel.setText("Downloading...");
                                ImageView downloadSymbol = (ImageView) downloadTaskGridView.getChildAt(i)
                                        .findViewById(R.id.downloadSymbol);
                            }
                        }
                    }
                }
                // After cancellation, the tab-wide bar is reset to zero.
                if (isCancelled()) {
                	ProgressBar tabProgressBar = (ProgressBar) downloadTaskTab.findViewById(R.id.tabProgressBar);
                    tabProgressBar.setProgress(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result != null) {
                    Toast.makeText(downloadTaskGridView.getContext(), "Download error: " + result, Toast.LENGTH_LONG).show();
                    Log.d("BRIDENO", "Download error: " + result);
                } else {
                    Toast.makeText(downloadTaskGridView.getContext(), "Download complete!", Toast.LENGTH_LONG).show();
                    Log.d("BRIDENO", "Download complete!");
                }
                if (singleFullVideo) {
                    ViewGroup tabProgressViewLayout = (ViewGroup) downloadTaskTab
                            .findViewById(R.id.tabProgressViewLayout);
                    tabProgressViewLayout.setVisibility(View.GONE);
                }
                // Redraws the cells and recomputes the buttons so the finished download shows as
                // downloaded.
                downloadTaskGridView.invalidateViews();
                updateBottomButton(downloadTaskTab);
                Button bottomButton2 = (Button) downloadTaskTab.findViewById(R.id.bottomButton2);
                boolean otherTaskRunning = false;
                for (int i = 0; i < downloadTasks.size(); i++) {
                    if (downloadTasks.get(i) != this && downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                        otherTaskRunning = true;
                    }
                }
                if (!otherTaskRunning) {
                    bottomButton2.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Cancels every task in the shared list, not only this one, then hides each attached
         * cell's progress overlay and the tab-wide progress bar.
         */
        public void cancelDownload() {
            for (int i = 0; i < downloadTasks.size(); i++) {
                downloadTasks.get(i).cancel(true);
            }
            showDownloadProgress = false;
            for (int i = 0; i < gridView.getChildCount(); i++) {
                RelativeLayout progressViewLayout = (RelativeLayout) gridView
                        .getChildAt(i).findViewById(R.id.progressViewLayout);
                progressViewLayout.setVisibility(View.GONE);
            }
            ViewGroup tabProgressViewLayout = (ViewGroup) downloadTaskTab.findViewById(R.id.tabProgressViewLayout);
            tabProgressViewLayout.setVisibility(View.GONE);
        }
    }

}
