/*
 * Builds and manages a detail screen for one video entry held in the static singleVideoToDisplay.
 * The screen shows a thumbnail with a play button, the title, the running time, an About/Chapters
 * pane, and a purchase, download or delete button chosen from the purchase and download state.
 * onCreateView picks the initial pane and hands all view building to setUpFullScreenPreview, whose
 * listeners call back into purchaseButtonClicked, downloadVideo and updateAboutAndChaptersButton.
 * Much of the state is static and so shared by every instance: the video shown, the chapter array
 * loaded for "Video With Chapter List" entries, the vhxVideo mode flag, the refresh flags and the
 * download task list. The static video must be assigned before the view is created, and onPause
 * and onResume together rebuild the view once each time the tab is returned to.
 */
package com.brideno.core;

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
import com.brideno.core.details_video.LVAChaptersAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The view is rebuilt by detaching and re-attaching the fragment, so setUpFullScreenPreview may
 * run many times on the same instance, and each run re-reads the static video and chapter data.
 */
public class LVASingleVideoTab extends LVAFragment {
    /**
     * These position fields default to -1, meaning not set. setUpFullScreenPreview uses tabNumber
     * and videoPosition to look up chapter data, and the delete dialogs use tabNumber to rebuild
     * the tab.
     */
    public int tabNumber = -1;
    /**
     * A value of -1 makes the chapter lookup use (tabNumber, videoPosition, -1); any other value
     * uses (tabNumber, subTabNumber, videoPosition).
     */
    public int subTabNumber = -1;
    public int subSubTabNumber = -1;
    public int videoPosition = -1;
    /**
     * Static and read by onCreateView, every listener and getUrlOfVideoBeingDisplayed, so it must
     * be set before this fragment's view is created, and it is shared with any other instance.
     */
    public static LVAVideo singleVideoToDisplay;
    /**
     * Holds either "About" or "Chapters". The two label listeners set it, and
     * updateAboutAndChaptersButton compares it as a string to decide which pane is visible.
     */
    String chaptersOrDescriptionBeingDisplayed = "About";
    /**
     * Set from the loaded chapter array. When it is true, a chapter tap reads its download status
     * from the first chapter, and playVideoFromFile opens the first chapter's file instead of the
     * tapped one.
     */
    Boolean singleFullVideo = false;

	/**
	 * Together with TAB_IN_MIDDLE_OF_REFRESH, this drives the once-per-return rebuild in onPause
	 * and onResume. Both flags are static, so all instances share them.
	 */
	public static Boolean TAB_REFRESHED = true;
    public static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    /**
     * When true, the description is rendered through Html.toHtml in updateAboutAndChaptersButton
     * instead of the styled HTML built in setUpFullScreenPreview, and the price and chapters label
     * are hidden for entries that are not chapter lists.
     */
    public static Boolean vhxVideo = false;
    /**
     * This colour is the accent for the selected pane label, the price text and the round buttons'
     * fill. titleFontHEX colours the round button icons, and the two description colours are only
     * passed to the VHX login screen.
     */
    public int titleBackgroundHEX;
    public int titleFontHEX;
    public int descriptionBackgroundHEX;
    public int descriptionFontHEX;
    public int runningTimeBackgroundHEX;
    public int runningTimeFontHEX;

    /**
     * Loaded in setUpFullScreenPreview only for chapter-list entries. streamVideo,
     * playVideoFromFile and the chapter-list branches of downloadVideo and
     * getUrlOfVideoBeingDisplayed index into it, so they depend on that load having happened.
     */
    static LVAVideo[] singleChapterVideosArray = null;

    static int thumbnailLayoutHeight;
    static int thumbnailLayoutWidth;

    /**
     * A static list of the download tasks started from this screen. downloadVideo scans it for a
     * RUNNING task before adding the next one.
     */
    static ArrayList<SingleDownloadTask> singleDownloadTasks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("BRIDENO", "LVAFullScreenPreview3 onCreateView");

        // A purchased entry opens on the Chapters pane and an unpurchased one on About. The choice
        // only changes what is visible for chapter-list entries.
        if(LVATabUtilities.isIAPPurchased(singleVideoToDisplay.getProductId())){
            chaptersOrDescriptionBeingDisplayed = "Chapters";
        }else{
            chaptersOrDescriptionBeingDisplayed = "About";
        }

        return setUpFullScreenPreview(inflater, container);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A pause caused by this tab's own detach/attach rebuild leaves TAB_REFRESHED alone. Any
        // other pause marks the view as needing a rebuild on the next resume.
        if(TAB_IN_MIDDLE_OF_REFRESH != true) {
			TAB_REFRESHED = false;
		}
    }

    public void onDestroy(){
    	super.onDestroy();
        // Releases the portrait lock that onResume sets, so later screens can follow the sensor in
        // any orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void onResume(){
    	Log.e("BRIDENO", "LVAFullScreenPreview onResume");
        super.onResume();

        try {
            // Trace: a fresh fragment resumes with TAB_REFRESHED true and takes the else branch.
            // Leaving the tab pauses it and sets TAB_REFRESHED to false. On return both flags are
            // false, so both become true and the detach/attach rebuilds the view. The pause this
            // causes sees the mid-refresh flag and keeps TAB_REFRESHED true, and the next resume
            // takes the else branch and clears the mid-refresh flag.
            if (TAB_REFRESHED != true && TAB_IN_MIDDLE_OF_REFRESH != true) {
                Log.d("BRIDENO", "Redrawing view");
            	Log.d("BRIDENO", "TAB_REFRESHED = TRUE");
            	Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = TRUE");

                TAB_REFRESHED = true;
            	TAB_IN_MIDDLE_OF_REFRESH = true;                                                                //This variable signifies that this tab is going through a refresh cycle.
    			getFragmentManager().beginTransaction().detach(this).attach(this).commit();                          //Redraw screen
    		} else {                                                                                                //Screen is not redrawn at this point - "TAB_IN_MIDDLE_OF_REFRESH" is reset for the next time onResume is called.
            	Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = FALSE");
            	TAB_IN_MIDDLE_OF_REFRESH = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Locks this screen to portrait, normal or reversed as the sensor reports, while it is
        // showing.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d("BRIDENO", "Full Screen Preview 2 Config Changed!");
        
        try {
			// Rebuilds the view so setUpFullScreenPreview measures the screen again under the new
			// configuration. Android calls this method only for changes the activity has declared
			// it handles itself.
			getFragmentManager().beginTransaction().detach(this).attach(this).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Inflates fragment_single_video, fills it for singleVideoToDisplay and returns the root that
     * onCreateView hands back. It branches on vhxVideo, on whether the product is purchased and on
     * whether the entry is a chapter list. Listeners capture the returned root so later clicks can
     * re-run updateAboutAndChaptersButton on it.
     */
    public ViewGroup setUpFullScreenPreview(LayoutInflater inflater, ViewGroup container) {
        int[] screenDimens = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenDimens[0];
        int screenHeight = screenDimens[1];

        // Taking the longer side as the width makes the sizes below the same in either
        // orientation. For a 1080x1920 screen, pageWidth is 1920 whichever way the device is held.
        int pageWidth = Math.max(screenHeight, screenWidth);
        int pageHeight = Math.min(screenHeight, screenWidth);

        final ViewGroup fullScreenPreview = (ViewGroup) inflater.inflate(R.layout.fragment_single_video, container, false);

        Log.d("BRIDENO", "Setting thumbnail ID to " + singleVideoToDisplay.getThumbnail(LVATabUtilities.context));

        //<editor-fold desc="Setup Thumbnail">
        ImageView thumbnail = (ImageView) fullScreenPreview.findViewById(R.id.thumbnail);
        String imageURI;
        if(singleVideoToDisplay.thumbnailIsLocal()){
            // A local thumbnail is a resource ID, so it is passed to Glide as a resource URI.
            imageURI = "android.resource://" + LVATabUtilities.context.getPackageName() + "/" + singleVideoToDisplay.getThumbnail(LVATabUtilities.mainActivity);
        }else{
            imageURI = singleVideoToDisplay.getThumbnailMedium();
        }
        // fitCenter scales the whole image to fit inside the view without cropping it.
        Glide.with(this).load(imageURI).fitCenter().into(thumbnail);
        //</editor-fold>

        TextView videoTitle = (TextView) fullScreenPreview.findViewById(R.id.fullScreenPreviewVideoTitle);
        videoTitle.setText(singleVideoToDisplay.getDisplayName());
        videoTitle.setTextColor(Color.rgb(85, 85, 85));
        videoTitle.setTypeface(LVATabUtilities.latoRegular);

        //<editor-fold desc="Setup Running Time View">
        TextView runningTime = (TextView) fullScreenPreview.findViewById(R.id.fullScreenPreviewRunningTime);
        // The running time is shown only when the entry holds at most one video. The count is
        // compared as the strings "0" and "1" or an empty string.
        if(singleVideoToDisplay.getNumberOfVideosInSubTabs().equals("0") || singleVideoToDisplay.getNumberOfVideosInSubTabs().equals("1") || singleVideoToDisplay.getNumberOfVideosInSubTabs().equals("")){
            if(LVASingleVideoTab.vhxVideo != true){
                // Integer division by 60 plus one: 125 gives 2 + 1 = 3, and 120 also gives 3. VHX
                // running times are printed unchanged.
                runningTime.setText("Running Time: " + (singleVideoToDisplay.getRunningTime() / 60 + 1) + " minutes");
            }else{
                runningTime.setText("Running Time: " + singleVideoToDisplay.getRunningTime() + " minutes");
            }
        }else{
            runningTime.setTextColor(Color.TRANSPARENT);
        }
        runningTime.setTextColor(Color.rgb(153, 153, 153));
        runningTime.setTypeface(LVATabUtilities.latoRegular);
        //</editor-fold>

        //<editor-fold desc="Setup About/Chapters Buttons + ListeNers">
        TextView aboutButton = (TextView) fullScreenPreview.findViewById(R.id.aboutButton);
        aboutButton.setBackgroundColor(Color.TRANSPARENT);
        // These are initial colours. updateAboutAndChaptersButton, called near the end, sets the
        // final selected and unselected colours.
        aboutButton.setTextColor(titleBackgroundHEX);
        aboutButton.setTypeface(LVATabUtilities.latoRegular);
        // Both label listeners only change the selected pane name and re-apply visibility on the
        // same inflated root. No data is reloaded.
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chaptersOrDescriptionBeingDisplayed = "About";
                updateAboutAndChaptersButton(fullScreenPreview);
            }
        });

        TextView chaptersButton = (TextView) fullScreenPreview.findViewById(R.id.chaptersButton);
        chaptersButton.setBackgroundColor(Color.TRANSPARENT);
        chaptersButton.setTextColor(titleBackgroundHEX);
        chaptersButton.setTypeface(LVATabUtilities.latoRegular);
        chaptersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chaptersOrDescriptionBeingDisplayed = "Chapters";
                updateAboutAndChaptersButton(fullScreenPreview);
            }
        });
        //</editor-fold>

        RelativeLayout detailsPaneRL = (RelativeLayout) fullScreenPreview.findViewById(R.id.detailsPaneRL);

        // Sizes scale with the longer screen side. With pageWidth 1920, viewPadding is 76. The
        // round button is then the smaller of 114 px and 40 dp, so at density 3.0 (120 px) it is
        // 114 px.
        int viewPadding = (int) (pageWidth * 0.04);
        int roundButtonWidth = Math.min((int) (viewPadding * 1.5), (int) (40 * LVATabUtilities.getScreenDensity()));
        int moveUpRelativeToTabsBy = (int) (viewPadding * 0.5) + LVATabUtilities.getTabBarHeight();

        //<editor-fold desc="Set Description Text">
        if (!vhxVideo) {
            WebView detailsWebView = (WebView) fullScreenPreview.findViewById(R.id.detailsPane);

            ((RelativeLayout.LayoutParams) detailsWebView.getLayoutParams()).setMargins(0, 0, 0, LVATabUtilities.getTabBarHeight());
            detailsWebView.setPadding(0, 0, 0, 0);

            // Navigation inside this WebView goes through LVADetailsViewWebClient, which is given
            // the main activity.
            LVADetailsViewWebClient webViewClient = new LVADetailsViewWebClient();
            webViewClient.setActivity(LVATabUtilities.mainActivity);
            detailsWebView.setWebViewClient(webViewClient);

            String detailsText;
            // The string "blank" marks a missing value. The description is used unless it is
            // "blank"; then the subtitle is used, and if that is also "blank" the placeholder
            // below is shown.
            if (!singleVideoToDisplay.getUnformattedDescription().equals("blank")) {
                detailsText = singleVideoToDisplay.getUnformattedDescription();
            } else {
                detailsText = singleVideoToDisplay.getSubtitle();
            }

            if (detailsText.equals("blank")) {
                detailsText = "No description.";

                String cssText = "<style>@font-face {\n" +
                        "            font-family: \"LatoRegular\";\n" +
                        "            src: url('file:///android_res/raw/latoregular.ttf');\n" +
                        "        }\n" +
                        "        </style>";

                // The placeholder is centred and gets 30px of extra top padding. Real descriptions
                // use the same style without those two rules.
                String htmlTag = "<div style='" +
                        "font-family: \"LatoRegular\"; " +
                        "background: transparent; " +
                        "background-color: transparent; " +
                        "color: #555555; " +
                        "margin: 0px; " +
                        "padding: 7px; " +
                        "padding-top: 30px; " +
                        "font-size: 12px; " +
                        "text-align: center; " + " " + "' >";

                detailsText = cssText + htmlTag + detailsText + "</div>";
            } else {
                String cssText = "<style>@font-face {\n" +
                        "            font-family: \"LatoRegular\";\n" +
                        "            src: url('file:///android_res/raw/latoregular.ttf');\n" +
                        "        }\n" +
                        "        </style>";

                String htmlTag = "<div style='" +
                        "font-family: \"LatoRegular\"; " +
                        "background: transparent; " +
                        "background-color: transparent; " +
                        "color: #555555; " +
                        "margin: 0px; " +
                        "padding: 7px; " +
                        "font-size: 12px; " + " " + "' >";

                detailsText = cssText + htmlTag + detailsText + "</div>";
            }
            Log.d("BRIDENO", "Showing description - " + detailsText);

            Spannable spannableDetailsText = new SpannableString(detailsText);
            Linkify.addLinks(spannableDetailsText, Linkify.WEB_URLS);

            // The base URL under android_res/drawable makes relative references in the HTML
            // resolve against the app's drawable resources.
            detailsWebView.loadDataWithBaseURL("file:///android_res/drawable/", spannableDetailsText.toString(), "text/html", "UTF-8", null);
            detailsWebView.setBackgroundColor(Color.parseColor("#F5F5F5"));
            // Software rendering, no caching and the #F5F5F5 background are applied to the
            // WebView. The background shows through the transparent div.
            detailsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            detailsWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            detailsWebView.setVerticalScrollBarEnabled(false);
            //</editor-fold>

            //<editor-fold desc="Set Up Chapter List">
            if (singleVideoToDisplay.getFilename().equals("Video With Chapter List")) {
                if (subTabNumber == -1) {
                    singleChapterVideosArray = LVATabUtilities.getTabData(tabNumber, videoPosition, -1);
                } else {
                    singleChapterVideosArray = LVATabUtilities.getTabData(tabNumber, subTabNumber, videoPosition);
                }

                // LVATabUtilities decides from the loaded array whether the chapters share a
                // single full video. The result changes which chapter supplies download state and
                // file.
                singleFullVideo = LVATabUtilities.singleFullVideo(singleChapterVideosArray);

                //Setup chapter list below description
                ListView chapterList = (ListView) fullScreenPreview.findViewById(R.id.chapterList);
                LVAChaptersAdapter chapterListArrayAdapter = new LVAChaptersAdapter(LVATabUtilities.mainActivity, singleChapterVideosArray, screenWidth, screenHeight, titleBackgroundHEX, Color.rgb(85, 85, 85), false);
                chapterList.setAdapter(chapterListArrayAdapter);
                // A bottom padding of the tab bar height plus 20 px lets the last chapter scroll
                // clear of the tab bar.
                chapterList.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight() + 20);
                chapterList.setDivider(getResources().getDrawable(R.drawable.list_divide));
                chapterList.setDividerHeight(2);
                chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View clickedView, int indexOfVideoToPlay, long p) {
                        // Purchase is checked again at tap time, so a purchase made after the list
                        // was built takes effect without a rebuild. Taps on an unpurchased entry
                        // open the purchase flow.
                        if (LVATabUtilities.isIAPPurchased(singleVideoToDisplay.getProductId())) {
                            int videoStatus;
                            // The status is read from the first chapter for a single full video
                            // and from the tapped chapter otherwise, and it is only logged.
                            // Playback in this branch uses the tapped chapter.
                            if(singleFullVideo){
                                videoStatus = singleChapterVideosArray[0].isDownloaded();
                            }else{
                                videoStatus = singleChapterVideosArray[indexOfVideoToPlay].isDownloaded();
                            }
                            Log.d("BRIDENO", "videoStatus - " + videoStatus);

                            LVATabUtilities.playVideo(singleChapterVideosArray[indexOfVideoToPlay]);
                        //If chapter isn't bought
                        } else {
                            purchaseButtonClicked();
                        }
                    }
                });
                //</editor-fold>
            }

            //<editor-fold desc="Set Up Price / Rounded Button Underneath Preview Video Box">
            final RelativeLayout titleRunningTimeAndButtonsRL = (RelativeLayout) fullScreenPreview.findViewById(R.id.titleRunningTimeAndButtonsRL);
            final TextView price = (TextView) fullScreenPreview.findViewById(R.id.fullScreenPreviewPrice);

            ImageButton roundButton = null;
            // Purchased entries get a delete or a download button depending on download state.
            // Unpurchased ones get the price label and a lock button, and both open the purchase
            // flow.
            if (LVATabUtilities.isIAPPurchased(singleVideoToDisplay.getProductId())) {
                //The video is purchased, so hide the price.
                price.setVisibility(View.GONE);

                if (singleVideoToDisplay.getFilename().equals("Video With Chapter List")) {
                    Log.e("BRIDENO", "isDownloaded - " + singleChapterVideosArray[0].isDownloaded());
                    Log.e("BRIDENO", "VIDEO_DOWNLOADED - 2");
                    // For chapter lists, the download state and file come from the first chapter,
                    // matching downloadVideo and getUrlOfVideoBeingDisplayed.
                    if (singleChapterVideosArray[0].isDownloaded() == LVAConstants.VIDEO_DOWNLOADED) {
                        // The fill keeps the RGB of titleBackgroundHEX and replaces its alpha byte
                        // with 0xBB, so 0xFF336699 becomes 0xBB336699.
                        roundButton = LVATabUtilities.createRoundButton("close", roundButtonWidth * 1, (titleBackgroundHEX & 0xFFFFFF) | 0xBB000000, titleFontHEX);
                        roundButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.e("BRIDENO", "Delete video!");
                                new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                        .setTitle("Are you sure you would like to delete this video?")
                                        .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                singleChapterVideosArray[0].deleteVideo(LVATabUtilities.context);
                                                Log.e("BrideNo", "Deleting video - " + singleChapterVideosArray[0].getFilename());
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
                        // Connectivity is checked once, while the view is built, so this alert
                        // appears as the screen opens rather than on a tap.
                        if(LVATabUtilities.isConnected()) {
                            roundButton = LVATabUtilities.createRoundButton("download", roundButtonWidth * 1, (titleBackgroundHEX & 0xFFFFFF) | 0xBB000000, titleFontHEX);
                            roundButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.e("BRIDENO", "Download video!");
                                    downloadVideo();
                                }
                            });
                        }else{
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
                    Log.e("BRIDENO", "isDownloaded - " + singleVideoToDisplay.isDownloaded());
                    Log.e("BRIDENO", "VIDEO_DOWNLOADED - 2");
                    if (singleVideoToDisplay.isDownloaded() == LVAConstants.VIDEO_DOWNLOADED) {
                        roundButton = LVATabUtilities.createRoundButton("close", roundButtonWidth, (titleBackgroundHEX & 0xFFFFFF) | 0xBB000000, titleFontHEX);
                        roundButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.e("BRIDENO", "Delete video!");
                                new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                        .setTitle("Are you sure you would like to delete this video?")
                                        .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                singleVideoToDisplay.deleteVideo(LVATabUtilities.context);
                                                Log.e("BrideNo", "Deleting video - " + singleVideoToDisplay.getFilename());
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
                        // Single videos get a download button without any connectivity check.
                        roundButton = LVATabUtilities.createRoundButton("download", roundButtonWidth, (titleBackgroundHEX & 0xFFFFFF) | 0xBB000000, titleFontHEX);
                        roundButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.e("BRIDENO", "Download video!");
                                downloadVideo();
                            }
                        });
                    }
                }

                //No button is created when offline and the video is not downloaded.
                if (roundButton != null) {
                    // The tag lets the goToAnotherView check near the end find and hide this
                    // button. The rules move it from the bottom to vertical centre, with a 20 dp
                    // right margin.
                    roundButton.setTag("RoundButton");
                    ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
                    ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).setMargins(0, 0, (int) (20 * LVATabUtilities.getScreenDensity()), 0);
                    titleRunningTimeAndButtonsRL.addView(roundButton);
                }
            } else {
                //The video is not purchased, so show a purchase button instead of a download button.
                if (LVATabUtilities.getIAP(singleVideoToDisplay.getProductId()) == null) {
                    price.setText("");
                    price.setPadding(0, 0, 0, 0);
                } else {
                    price.setText(LVATabUtilities.getIAP(singleVideoToDisplay.getProductId()).getPrice());
                    price.setTextColor(titleBackgroundHEX);
                }
                View.OnClickListener purchaseVideoCL = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        purchaseButtonClicked();
                    }
                };
                price.setOnClickListener(purchaseVideoCL);

                // The LEFT_OF rule on fullScreenPreviewPrice places the lock button beside the
                // price, which is why right alignment is removed first.
                roundButton = LVATabUtilities.createRoundButton("lock", roundButtonWidth, (titleBackgroundHEX & 0xFFFFFF) | 0xBB000000, titleFontHEX);
                roundButton.setTag("RoundButton");
                ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);

                ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.fullScreenPreviewPrice);
                titleRunningTimeAndButtonsRL.addView(roundButton);

                roundButton.setOnClickListener(purchaseVideoCL);
            }
            //</editor-fold>
        }else{
			if(LVASingleVideoTab.vhxVideo != true){
                TextView lockedText = new TextView(LVATabUtilities.context);
                lockedText.setId(this.getId());
                lockedText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                ((RelativeLayout.LayoutParams) lockedText.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
                lockedText.setText("Locked");

                ImageButton lockSymbol = LVATabUtilities.createRoundButton("purchase", (int) (roundButtonWidth / 1.5), Color.parseColor("#BBBBBB"), Color.WHITE);
                lockSymbol.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                ((RelativeLayout.LayoutParams) lockSymbol.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, lockedText.getId());
                ((RelativeLayout.LayoutParams) lockSymbol.getLayoutParams()).addRule(RelativeLayout.ABOVE, lockedText.getId());

                detailsPaneRL.addView(lockedText);
                detailsPaneRL.addView(lockSymbol);
            }else {
                // In VHX mode, updateAboutAndChaptersButton loads the description into the details
                // pane and hides the chapters label and the price.
                updateAboutAndChaptersButton(fullScreenPreview);
            }
		}

        //<editor-fold desc="Set Up Preview Video Box">
        Log.d("VIDAPP", "LVAFullScreenPreview3 - Preview video is available.");
        // The play button is 1.5 times the round button size, so 171 px when the round button is
        // 114 px.
        final ImageButton playButton = LVATabUtilities.createRoundButton("play", (int) (roundButtonWidth * 1.5), (titleBackgroundHEX & 0xFFFFFF) | 0xBB000000, titleFontHEX);

        View.OnClickListener thumbnailOCL;
        // Click action: purchased entries play the full video, using the first chapter for chapter
        // lists. Otherwise a preview plays from "0" if one exists, and with no preview the tap
        // opens the purchase flow. The same listener goes on the play button and on the whole
        // thumbnail area.
        if(LVATabUtilities.isIAPPurchased(singleVideoToDisplay.getProductId())) {
            thumbnailOCL = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BRIDENO", "playButton Clicked!");
                    if (singleVideoToDisplay.getFilename().equals("Video With Chapter List")) {
                        LVATabUtilities.playVideo(singleChapterVideosArray[0]);
                    } else {
                        LVATabUtilities.playVideo(singleVideoToDisplay);
                    }
                }
            };
        }else if(!singleVideoToDisplay.getPreviewVideo().equals("No Preview Video")){
            thumbnailOCL = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BRIDENO", "playButton Clicked!");
                    LVATabUtilities.playVideo(singleVideoToDisplay.getPreviewVideo(), "0");
                }
            };
        }else{
            thumbnailOCL = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchaseButtonClicked();
                }
            };
        }
        playButton.setOnClickListener(thumbnailOCL);

        ((RelativeLayout.LayoutParams) playButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((RelativeLayout.LayoutParams) playButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) playButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout thumbnailLayout = (RelativeLayout) fullScreenPreview.findViewById(R.id.thumbnailLayout);

        thumbnailLayout.addView(playButton);
        thumbnailLayout.setOnClickListener(thumbnailOCL);
        //</editor-fold>

        updateAboutAndChaptersButton(fullScreenPreview);

        //Entries that lead to another view hide their running time and buttons.
        if(singleVideoToDisplay.getVideoType().equals("goToAnotherView") && !singleVideoToDisplay.getFilename().equals("Video With Chapter List")){
            runningTime.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            // findViewWithTag returns null when no round button was added, for example in VHX
            // mode. The exception that follows is caught and only logged, and the remaining views
            // stay as set.
            try {
                fullScreenPreview.findViewWithTag("RoundButton").setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fullScreenPreview;
    }

    /**
     * Applies the About/Chapters selection to the given root. Chapter-list entries switch between
     * the description WebView and the chapter list and swap the accent and grey label colours.
     * Other entries hide the chapters label, and in VHX mode this method also hides the price and
     * loads the description.
     */
    public void updateAboutAndChaptersButton(ViewGroup viewGroup){
        TextView chaptersButton = (TextView) viewGroup.findViewById(R.id.chaptersButton);
        TextView aboutButton = (TextView) viewGroup.findViewById(R.id.aboutButton);

        final WebView detailsPane = (WebView) viewGroup.findViewById(R.id.detailsPane);
        ListView chapterList = (ListView) viewGroup.findViewById(R.id.chapterList);

        if (singleVideoToDisplay.getFilename().equals("Video With Chapter List")) {
            //If the About button is selected.
            if (chaptersOrDescriptionBeingDisplayed.equals("About")) {
                chaptersButton.setTextColor(Color.rgb(153, 153, 153));
                aboutButton.setTextColor(titleBackgroundHEX);

                detailsPane.setVisibility(View.VISIBLE);
                chapterList.setVisibility(View.GONE);
            } else {
                chaptersButton.setTextColor(titleBackgroundHEX);
                aboutButton.setTextColor(Color.rgb(153, 153, 153));

                detailsPane.setVisibility(View.GONE);
                chapterList.setVisibility(View.VISIBLE);
            }
        } else {
            if (vhxVideo) {
                chaptersButton.setVisibility(View.GONE);

                aboutButton.setTextColor(titleBackgroundHEX);
                aboutButton.setText("DESCRIPTION");
                aboutButton.setTextSize(11);

                chapterList.setVisibility(View.GONE);

                TextView price = (TextView) viewGroup.findViewById(R.id.fullScreenPreviewPrice);
                price.setVisibility(View.GONE);

                detailsPane.setVisibility(View.VISIBLE);

                ((RelativeLayout.LayoutParams) detailsPane.getLayoutParams()).setMargins(0, 0, 0, LVATabUtilities.getTabBarHeight());
                detailsPane.setPadding(0, 0, 0, 0);

                LVADetailsViewWebClient webViewClient = new LVADetailsViewWebClient();
                webViewClient.setActivity(LVATabUtilities.mainActivity);
                detailsPane.setWebViewClient(webViewClient);

                String detailsText;
                if (!singleVideoToDisplay.getUnformattedDescription().equals("blank")) {
                    detailsText = singleVideoToDisplay.getUnformattedDescription();
                } else {
                    detailsText = singleVideoToDisplay.getSubtitle();
                }

                Spannable spannableDetailsText = new SpannableString(detailsText);
                // Linkify.ALL marks web, email, phone and map addresses as spans. Html.toHtml
                // below turns those spans into anchors and escapes the rest of the text.
                Linkify.addLinks(spannableDetailsText, Linkify.ALL);

                // A description that is "blank" or only whitespace is replaced, and the spannable
                // is rebuilt, so the placeholder carries no link spans.
                if (detailsText.equals("blank") || detailsText.trim().equals("")) {
                    detailsText = "No description.";
                    spannableDetailsText = new SpannableString(detailsText);
                }

                // The converted HTML is wrapped in a body and loaded with the same drawable base
                // URL as the non-VHX path.
                detailsPane.loadDataWithBaseURL("file:///android_res/drawable/", "<body>" + Html.toHtml(spannableDetailsText) + "</body>", "text/html", "UTF-8", null);
                detailsPane.setBackgroundColor(Color.parseColor("#F5F5F5"));
                detailsPane.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                detailsPane.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                detailsPane.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                detailsPane.setVerticalScrollBarEnabled(false);
            } else {
                chaptersButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Routes a purchase request. It backs out of an open purchase screen, sends product IDs that
     * start with "VHX" to the VHX login with this screen's colours, and otherwise starts the
     * in-app purchase with a highlight colour from the view properties, defaulting to #1E1E1E.
     */
    public void purchaseButtonClicked(){
        //<editor-fold desc="Purchase Button Clicked">
        Log.d("BRIDENO", "purchaseButton Clicked!");
        Log.d("BRIDENO", "Product ID " + singleVideoToDisplay.getProductId());

        //This if statement ensures that only one purchase screen is active at any time on the tab.
        if(LVATabUtilities.purchaseScreenAlreadyLoaded()){
            LVATabUtilities.mainActivity.onBackPressed();
        }else if(singleVideoToDisplay.getProductId().startsWith("VHX")){
            LVATabUtilities.showVHXLogin(titleBackgroundHEX, titleFontHEX, descriptionBackgroundHEX, descriptionFontHEX);
        }else{
            LVATabUtilities.purchaseVideo(singleVideoToDisplay.getProductId(), singleVideoToDisplay, Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", LVATabUtilities.currentViewProperties, "#1E1E1E")), -1, -1, Color.BLACK);
        }
        //</editor-fold>
    }

    /**
     * Plays the chapter at indexOfVideoToPlay and queues the chapters after it as one
     * comma-separated list, starting at the chosen chapter's entry time. singleChapterVideosArray
     * must be loaded and the index must be within it. When offline, it shows an alert and plays
     * nothing.
     */
    public void streamVideo(int indexOfVideoToPlay){
        if(LVATabUtilities.isConnected()) {
            Log.d("BRIDENO", "LVAGridChaptersTab streamVideo()");

            // The chosen chapter is added by its filename whatever its download state.
            String videosToPlay = singleChapterVideosArray[indexOfVideoToPlay].getFilename();
            // Example: chapters A, B and C, where A and B name file x and C names file y, none
            // downloaded. Starting at A gives "x", B is skipped as a duplicate, and C makes "x,y".
            for (int i = indexOfVideoToPlay+1; i < singleChapterVideosArray.length; i++) {
                //If the video is not downloaded, stream it.
                if(singleChapterVideosArray[i].isDownloaded() != LVAConstants.VIDEO_DOWNLOADED) {
                    // A name already in the playlist is skipped, so several chapters sharing one
                    // file are queued only once.
                    if (!Arrays.asList(videosToPlay.split(",")).contains(singleChapterVideosArray[i].getFilename())) {
                        videosToPlay += "," + singleChapterVideosArray[i].getFilename();
                    }
                //If the video is downloaded, play it from file.
                }else{
                    // Downloaded chapters are added as a path in the app's external files
                    // directory with all whitespace removed from the stored name, so "My Clip.mp4"
                    // becomes ".../MyClip.mp4". This path is deduplicated by substring match, not
                    // by list entry.
                    String videoFilename = getActivity().getExternalFilesDir(null) + "/" + singleChapterVideosArray[i].getS3Filename().replaceAll("\\s+","");
                    Log.d("BRIDENO", "Debug Add External - " + getActivity().getExternalFilesDir(null));
                    Log.d("BRIDENO", "Debug Add S3 Filename - " + singleChapterVideosArray[i].getS3Filename().replaceAll("\\s+",""));
                    if(!videosToPlay.contains(videoFilename)) {
                        videosToPlay += "," + videoFilename;
                    }
                }
            }

            LVATabUtilities.playVideo(videosToPlay, singleChapterVideosArray[indexOfVideoToPlay].getVideoEntryTime());
        }else{
            Log.d("BRIDENO", "Not connected to the internet");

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

    /**
     * Starts the watch activity on a local file built the same way as in streamVideo. For a single
     * full video the file is the first chapter's and only the entry time comes from the tapped
     * chapter, so chapters act as positions in one file. Otherwise the tapped chapter's own file
     * is used.
     */
    public void playVideoFromFile(int indexOfVideoToPlay){
        //<editor-fold desc="Play Video From File">
        Intent intent = new Intent(getActivity(), LVATabUtilities.WatchVideoClass);
        if(singleFullVideo){
            intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", getActivity().getExternalFilesDir(null) + "/" + singleChapterVideosArray[0].getS3Filename().replaceAll("\\s+",""));
        }else {
            intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", getActivity().getExternalFilesDir(null) + "/" + singleChapterVideosArray[indexOfVideoToPlay].getS3Filename().replaceAll("\\s+",""));
        }
        intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", singleChapterVideosArray[indexOfVideoToPlay].getVideoEntryTime());
        intent.putExtra("com.brideno.EXTRA_PACKAGE", getActivity().getPackageName());
        startActivity(intent);
        //</editor-fold>
    }

    /**
     * Starts a download for the displayed entry and records its task in the static list. A running
     * task only triggers the notice dialog; a new task is still created and started after it.
     */
    public void downloadVideo() {
        //<editor-fold desc="Download Video">
        Boolean downloadInProgress = false;
        for(int i=0; i<singleDownloadTasks.size(); i++){
            if(singleDownloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING){
                downloadInProgress = true;
            }
        }

        if(downloadInProgress){
            new TextView(LVATabUtilities.mainActivity);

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

        // The task is recorded before it starts, so a later call finds it in the RUNNING scan.
        SingleDownloadTask singleDownloadTask = new SingleDownloadTask(LVATabUtilities.mainActivity);
        singleDownloadTasks.add(singleDownloadTask);

        // VHX filenames hand the task to downloadVHXVideo, chapter lists download the first
        // chapter's file, and other entries download their own. The last two resolve the file
        // through getDownloadFilename.
        if(singleVideoToDisplay.getFilename().startsWith("VHX")){
            LVATabUtilities.downloadVHXVideo(singleVideoToDisplay.getFilename(), singleDownloadTask);
        }else if(singleVideoToDisplay.getFilename().equals("Video With Chapter List")){
            Log.e("BRIDENO", "downloadVideo - " + singleChapterVideosArray[0].getFilename());
            singleDownloadTask.execute(LVATabUtilities.getDownloadFilename(singleChapterVideosArray[0]));
        } else{
            Log.e("BRIDENO", "downloadVideo - " + singleVideoToDisplay.getFilename());
            singleDownloadTask.execute(LVATabUtilities.getDownloadFilename(singleVideoToDisplay));
        }
        //</editor-fold>
    }

    /**
     * Static, so callers need no instance. It resolves the same file that downloadVideo fetches,
     * which for chapter lists means the chapter array from the most recent view build.
     */
    public static String getUrlOfVideoBeingDisplayed(){
        //<editor-fold desc="Get URL of Video Being Displayed">
        String urlOfVideoBeingDisplayed;
        if(singleVideoToDisplay.getFilename().equals("Video With Chapter List")) {
            urlOfVideoBeingDisplayed = LVATabUtilities.getDownloadFilename(singleChapterVideosArray[0]);
        }else{
            urlOfVideoBeingDisplayed = LVATabUtilities.getDownloadFilename(singleVideoToDisplay);
        }
        return urlOfVideoBeingDisplayed;
        //</editor-fold>
    }
}
