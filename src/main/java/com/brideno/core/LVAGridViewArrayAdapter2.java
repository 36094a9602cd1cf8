package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brideno.core.details_video.FullScreenPreview4;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grid adapter for the LVAVideo items of one LVAGridViewTab2. Each cell shows a label and a
 * thumbnail, plus one round button chosen from the item's product id, video type and purchase
 * state. The same click handler usually goes on both the button and the whole cell.
 */
public class LVAGridViewArrayAdapter2 extends BaseAdapter {

    private LVAVideo[] videos;
    private final LVAGridViewTab2 parentGridViewTab;

    private int labelFontSize;

    private int roundButtonWidth;

    private int thumbnailHorizontalPadding;

    //******* CONSTRUCTOR *********//
    public LVAGridViewArrayAdapter2(LVAGridViewTab2 gridViewTab, LVAVideo[] videoList) {

        parentGridViewTab = gridViewTab;
        videos = videoList;

    }

    /**
     * A new cell is inflated on every call and container is never reused. So each cell gets
     * exactly one round button container from addRoundButton, and no listener is carried over from
     * another position. labelFontSize, roundButtonWidth and thumbnailHorizontalPadding are set
     * here before any add*Button call, because addRoundButton reads them from the fields.
     */
    public View getView(final int position, View container,  final ViewGroup parent) {

        // Small, normal and undefined size categories get a 12dp label; every other category gets
        // 14dp.
        if (LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined"){
            labelFontSize = 12;
        }
        else {
            labelFontSize = 14;
        }

        // The button width is three times the label size in dp, converted to pixels. For example,
        // 12 * 3 = 36dp, which at density 2.0 gives 72px. The same width is added to the label's
        // right padding below so the text stops short of the button.
        roundButtonWidth = (int)(labelFontSize*3*LVATabUtilities.getScreenDensity()); //Based on text size (actually converting DP to PX

        LayoutInflater layoutInflater = (LayoutInflater) LVATabUtilities.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View videoView = layoutInflater.inflate(R.layout.grid_item2, parent, false);

        final RelativeLayout mainRL = (RelativeLayout) videoView.findViewById(R.id.mainRelativeLayout);
        final RelativeLayout thumbnailRL = (RelativeLayout) mainRL.findViewById(R.id.thumbnailRL);

        final TextView textView = (TextView) videoView.findViewById((R.id.labelTextView));
        textView.setText(videos[position].getDisplayName());

        //Set text size for label
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);

        //Set color for label
        textView.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s", "") + "LabelTextHEX", parentGridViewTab.viewProperties, "")));

        //See if we need to center the text instead
        if (LVATabUtilities.getAppProperty("SKU").equals("ShazzyFitness")) {
            Log.d("BRIDENO", "ShazzyFitness so centering text!");
            textView.setGravity(Gravity.CENTER);
        }


        //Make label padding larger for buffer
        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight()+roundButtonWidth, textView.getPaddingBottom()); //Keeps the text clear of the round button

        //Change background color and shape according to TabInfo values
        GradientDrawable labelBackground = new GradientDrawable();
        // The property key is the tab type with all whitespace removed plus a suffix. For example,
        // "VHX View" becomes "VHXViewLabelHEX". The same key colours the thumbnail background
        // further down.
        labelBackground.setColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s", "") + "LabelHEX", parentGridViewTab.viewProperties, "")));
        labelBackground.setCornerRadius((int)(2*LVATabUtilities.getScreenDensity()));
        textView.setBackground(labelBackground);


        // 8dp of side padding, for example 24px at density 3.0. addRoundButton reuses this value
        // as the container's right padding, so the button lines up with the thumbnail edge.
        thumbnailHorizontalPadding = (int)(8*LVATabUtilities.getScreenDensity());
        thumbnailRL.setPadding(thumbnailHorizontalPadding, 0, thumbnailHorizontalPadding, 0);

        videos[position].getDisplayName();

        final ImageView thumbnailImage = (ImageView) videoView.findViewById(R.id.thumbnailImage);
        final ImageView playSymbolImage = (ImageView) videoView.findViewById(R.id.playSymbolImage);
        final ProgressBar loadingIcon = (ProgressBar) videoView.findViewById(R.id.loadingIcon);

        String thumbnailURI;
        if(videos[position].thumbnailIsLocal()) {
            // A local thumbnail is looked up as the drawable "reduced_" + thumbnail name. Its
            // resource id is passed to Glide as a resource URI, so both branches load a String
            // model and match the listener's RequestListener<String, ...> type.
            int resID = LVATabUtilities.context.getResources().getIdentifier("reduced_"+videos[position].getThumbnailName() , "drawable", LVATabUtilities.context.getPackageName());
            thumbnailURI = "android.resource://" + LVATabUtilities.context.getPackageName() + "/" + resID;
        }
        else
            thumbnailURI = videos[position].getThumbnailSmall();

        // Both callbacks return false, so Glide still puts the image or error into thumbnailImage
        // itself. The progress bar is hidden only on success; after a failed load it stays
        // visible.
        Glide.with(LVATabUtilities.mainActivity).load(thumbnailURI).fitCenter().listener(new RequestListener<String, GlideDrawable>() { //Adding listener in order to notify when finished with loading to remove progress bar and adjust image position

            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }

            // Scale type and play symbol are decided only once the image is ready. PDFs and MP3s
            // always use CENTER_INSIDE. Other types keep the layout's scale type unless the
            // thumbnail is portrait. The play symbol appears for everything except PDFs.
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                //Get rid of progress bar
                loadingIcon.setVisibility(View.GONE);

                //Making permanent (so even when recycled the imageview for the next item, it will have this scale type)
                if(videos[position].getVideoType().equals("openPDF"))
                    thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                else if(videos[position].getVideoType().equals("openMP3"))
                {
                    thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    //For MP3 files, we'll add the play symbol over the image (so there's the same icon as a mp4 video)
                    playSymbolImage.setVisibility(View.VISIBLE);

                }
                else {
                    playSymbolImage.setVisibility(View.VISIBLE);

                    //Scale the image fill by default, unless the image is portrait
                    if (LVATabUtilities.imageIsPortrait(videos[position].getThumbnail(LVATabUtilities.context)))
                        thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }

                return false;
            }
        }).into(thumbnailImage);


        //Changing background to match app color so we don't see background behind image, if image is small.

        thumbnailImage.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s", "") + "LabelHEX", parentGridViewTab.viewProperties, "")));

        //Before we add buttons, we determine if just need a play video button or a download button


        //Check to make sure this video (tag) is e.g. A free video, chapter from a free video?
        if(videos[position].getProductId().equals("free") && videos[position].getVideoType().equals("goToAnotherView") ) //Test for this first
            addGoToAnotherViewButton(mainRL, position);

        else if(videos[position].getProductId().equals("free") && !videos[position].getVideoType().equals("openPDF") && !videos[position].getVideoType().equals("openMP3") )
            //For free videos (except PDFs, Mp3's) give them the play button
            addPlayVideoButton(mainRL, position);


        else if (videos[position].getVideoType().equals("goToAnotherView"))
        {
            // Navigation items that are not free get the same button as free ones. The free case
            // is tested first because a free goToAnotherView item would otherwise match the free
            // play-button branch.
            addGoToAnotherViewButton(mainRL, position);
        }

        else if ((!videos[position].getVideoType().equals("openPDF") && !videos[position].getVideoType().equals("openMP3")))
        {
            //For bundles, we want to give them a purchase button because we are not saying we've bought every movie in it, just that we've bought access to watch any movie in it.
            if(videos[position].getVideoType().equals("buyBundle") || videos[position].getVideoType().equals("BuyAll"))
            {
                // A bundle that is already purchased gets no round button and no click handler at
                // all, so tapping its cell does nothing.
                if(!videos[position].getPurchased())
                    addPurchaseButton(mainRL, position);
            }
            else {
                //If the product (including videos within a bundle) have been purchased, give play video button (downloaded if available, or download button)
                if (videos[position].getPurchased())
                    addPlayVideoButton(mainRL, position);
                    //If not, give them a purchase button
                else
                    addPurchaseButton(mainRL, position);
            }
        }
        else
        {
            //If we see that the PDF or MP3 is free, just show the play button
            if(videos[position].getPurchased() || videos[position].getProductId().equals("free"))
                addPlayVideoButton(mainRL, position);
            else
                addPurchaseButton(mainRL, position);
        }

        return videoView;
    }



    /**
     * Opens a nested view chosen by the item's filename text: chapter list, list, thumbnail grid,
     * about page, or a VHX collection or product. A filename matching none of these makes the
     * click do nothing.
     */
    public void addGoToAnotherViewButton(RelativeLayout mainRL, final int position) {

        ImageButton roundButton = addRoundButton(mainRL, position, "goToAnotherView");

        //Adding click handler to rl and round button so when clicked either will open the other view
        // Click handler (Grid Child)
        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        Log.d("BRIDENO", "Main RL Clicked! Tag - " + position);

                //************ VIDEO WITH A CHAPTER LIST *************//
        if(videos[position].getFilename().equals("Video With Chapter List"))
        {
            Log.d("BRIDENO", "Open Video With Chapter List!");

            //*** Open subtab with chapter list
            Fragment subTab = new LVAGridChaptersTab();


            // A subTabNumber of -1 means this grid is at the top level. The new tab becomes a sub
            // tab, and the sub-sub level is reset to -1. Otherwise the new tab goes one level
            // deeper and keeps the parent's subTabNumber. Only these two levels are tracked in
            // LVATabUtilities.
            if (parentGridViewTab.subTabNumber == -1)
            {
                LVATabUtilities.subTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);

                LVATabUtilities.subSubTabBeingDisplayed = -1;

                //Send in the subTabIndex list to the sub tab to actually display the list
                ((LVAGridChaptersTab) subTab).setTabPosition(parentGridViewTab.tabNumber);
                ((LVAGridChaptersTab) subTab).setSubTabNumber(parentGridViewTab.getIndexForVideo(videos[position]));
                ((LVAGridChaptersTab) subTab).setSubSubTabNumber(-1); //By default we're at the top level

                //Going one level deeper - send in true
                LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);

            }
            else
            {
                LVATabUtilities.subSubTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);

                ((LVAGridChaptersTab) subTab).setTabPosition(parentGridViewTab.tabNumber);
                ((LVAGridChaptersTab) subTab).setSubTabNumber(parentGridViewTab.subTabNumber );
                ((LVAGridChaptersTab) subTab).setSubSubTabNumber(parentGridViewTab.getIndexForVideo(videos[position]));

                //Going one level deeper - send in true
                LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
            }

            ((LVAGridChaptersTab) subTab).setMainVideoDetails(videos[position]); //Needed to display a details view

        }

                //************ LIST VIEW *************//
        else if(videos[position].getFilename().equals("List View"))
        {
            Log.d("BRIDENO", "Open Grid All Tab!");

            //*** Open subtab with list
            Fragment subTab = new LVAGridAllTab();


            if (parentGridViewTab.subTabNumber == -1)
            {
                LVATabUtilities.subTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);

                LVATabUtilities.subSubTabBeingDisplayed = -1;

                //Send in the subTabIndex list to the sub tab to actually display the list
                ((LVAGridAllTab) subTab).setTabPosition(parentGridViewTab.tabNumber);
                ((LVAGridAllTab) subTab).setSubTabNumber(parentGridViewTab.getIndexForVideo(videos[position]));
                ((LVAGridAllTab) subTab).setSubSubTabNumber(-1); //By default we're at the top level

                //Going one level deeper - send in true
                LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);

            }
            else
            {
                LVATabUtilities.subSubTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);

                ((LVAGridAllTab) subTab).setTabPosition(parentGridViewTab.tabNumber);
                ((LVAGridAllTab) subTab).setSubTabNumber(parentGridViewTab.subTabNumber );
                ((LVAGridAllTab) subTab).setSubSubTabNumber(parentGridViewTab.getIndexForVideo(videos[position]));

                //Going one level deeper - send in true
                LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
            }
        }


                //************ THUMBNAIL VIEW *************//
        else if(videos[position].getFilename().equals("Thumbnail View"))
        {
            Log.d("BRIDENO", "Open Thumbnail Tab!");

            //*** Open subtab
            Fragment subTab = new LVAGridViewTab2();

            if (parentGridViewTab.subTabNumber == -1)
            {
                Log.e("BRIDENO", "Position clicked - " + parentGridViewTab.getIndexForVideo(videos[position]));
                LVATabUtilities.subTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);
                LVATabUtilities.subSubTabBeingDisplayed = -1;

                ((LVAGridViewTab2) subTab).setTabPosition(parentGridViewTab.tabNumber);
                ((LVAGridViewTab2) subTab).setSubTabNumber(parentGridViewTab.getIndexForVideo(videos[position]));
                ((LVAGridViewTab2) subTab).setSubSubTabNumber(-1); //By default we're at the top level
                LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
            }

            else
            {
                LVATabUtilities.subSubTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);

                ((LVAGridViewTab2) subTab).setTabPosition(parentGridViewTab.tabNumber);
                ((LVAGridViewTab2) subTab).setSubTabNumber(parentGridViewTab.subTabNumber);
                ((LVAGridViewTab2) subTab).setSubSubTabNumber(parentGridViewTab.getIndexForVideo(videos[position]));
                LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
            }
        }

                //************ ADD ABOUT PAGE *************//
        else if(videos[position].getFilename().equals("About Tab"))
        {
            Log.d("BRIDENO", "Open About Tab!");

            //*** Open subtab
            Fragment subTab = new LVAAboutTabPlain();

            if (parentGridViewTab.subTabNumber == -1)
            {
                LVATabUtilities.subTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);
                LVATabUtilities.subSubTabBeingDisplayed = -1;

                ((LVAAboutTabPlain) subTab).setPosition(parentGridViewTab.tabNumber);
                ((LVAAboutTabPlain) subTab).subTabNumber = parentGridViewTab.getIndexForVideo(videos[position]);
                ((LVAAboutTabPlain) subTab).subSubTabNumber = -1; //By default we're at the top level
                LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
            }

            else
            {
                LVATabUtilities.subSubTabBeingDisplayed = parentGridViewTab.getIndexForVideo(videos[position]);

                ((LVAAboutTabPlain) subTab).setPosition(parentGridViewTab.tabNumber);
                ((LVAAboutTabPlain) subTab).subTabNumber = parentGridViewTab.subTabNumber;
                ((LVAAboutTabPlain) subTab).subSubTabNumber = parentGridViewTab.getIndexForVideo(videos[position]);
                LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
            }
        }

        //************ ADD VHX COLLECTION TAB *************//


        else if(videos[position].getFilename().matches("VHX Collection|VHX Product")) {
            Log.d("BRIDENO", "Open VHX Collection!");

            //*** Open subtab
            Fragment subTab = new LVAGridViewTab2();
            ((LVAGridViewTab2) subTab).setTabType("VHX View");

            // The id handed on is the filename with whitespace removed followed by getID(). For
            // example, "VHX Collection" with id 42 gives "VHXCollection42". Unlike the other
            // branches, this one leaves subTabBeingDisplayed and subSubTabBeingDisplayed
            // unchanged.
            Log.d("BRIDENO", "Going to collection - "+ videos[position].getID());

            ((LVAGridViewTab2) subTab).setVHXCollectionOrProductID(videos[position].getFilename().replaceAll("\\s+", "") + videos[position].getID() );
            LVATabUtilities.addFragmentToCurrentFragment(subTab, "", true);
        }

            }};


        roundButton.setOnClickListener(goToAnotherViewClickHandler );
        mainRL.setOnClickListener(goToAnotherViewClickHandler);


    }



    /**
     * Picks the round button from isDownloaded. State 2 gets a delete button with a cell tap that
     * opens the local file. State 4 gets a stop button with no cell handler. Any other value gets
     * a download button.
     */
    public void addPlayVideoButton(RelativeLayout mainRL, final int position) {

        //If it's downloaded already, add delete button instead with remove onclick handler
        if (videos[position].isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADED) //is video downloaded
        {
            ImageButton roundButton = addRoundButton(mainRL, position, "delete");

            // Click handler (Grid Child)
            mainRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(videos[position].getVideoType().equals("openPDF")) {

                        // Whitespace is stripped from the S3 filename here and in the
                        // playVideoFromFile call, so both paths use the same name under the app's
                        // external files directory.
                        File pdfFile = new File(LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + videos[position].getS3Filename().replaceAll("\\s+", ""));
                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                        pdfIntent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
                        // NO_HISTORY keeps the viewer activity off the back stack. If no app can
                        // show the PDF, the exception is swallowed and the tap has no effect.
                        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        Intent intent = Intent.createChooser(pdfIntent, "Open File");
                        try {
                            LVATabUtilities.mainActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No application to view the file
                        }
                    }
                    else LVATabUtilities.playVideoFromFile(videos[position].getS3Filename().replaceAll("\\s+", ""));


                }
            });


            // Click handler (RoundButton asks whether to delete the downloaded video)
            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Show an alert asking the user if they want to delete the video
                    new AlertDialog.Builder(LVATabUtilities.mainActivity,5)
                            .setTitle("Are you sure you would like to delete this video?")
                            .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Deletion runs from the negative button, which is labelled
                                    // "Yes"; the positive "Cancel" button does nothing.
                                    // invalidateViews redraws the grid so getView picks this
                                    // item's button again from its new isDownloaded state.
                                    videos[position].deleteVideo(LVATabUtilities.context);
                                    parentGridViewTab.getGridViewForIndex(parentGridViewTab.getIndexForVideo(videos[position])).invalidateViews();
                                }
                            })
                            .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).show();


                }
            });



        }

        //If it's downloading
        else if(videos[position].isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADING)
        {
            ImageButton roundButton = addRoundButton(mainRL, position, "stop");
            // RoundButton click handler (stop download), where the parent container click doesn't do anything since the video is downloading...
            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancelVideoDownload and downloadVideo take no arguments. The item index goes
                    // through the static LVATabUtilities.indexOfVideoToPlay, so it has to be set
                    // before the call.
                    LVATabUtilities.indexOfVideoToPlay = parentGridViewTab.getIndexForVideo(videos[position]);
                    parentGridViewTab.cancelVideoDownload();
                }
            });

        }

        //For everything else....
        else {
            ImageButton roundButton = addRoundButton(mainRL, position, "download");


            // Click handler (Grid Child)
            mainRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In this state a cell tap on a PDF starts the same download as the round
                    // button. Any other type is played by filename instead.
                    if(videos[position].getVideoType().equals("openPDF"))
                    {
                        LVATabUtilities.indexOfVideoToPlay = parentGridViewTab.getIndexForVideo(videos[position]);
                        parentGridViewTab.downloadVideo();
                    }
                    else{
                        LVATabUtilities.playVideo(videos[position].getFilename(), "0");
                    }
                }
            });


            // RoundButton click handler (download)
            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.d("BRIDENO", "Round button clicked!");

                    LVATabUtilities.indexOfVideoToPlay = parentGridViewTab.getIndexForVideo(videos[position]);
                    parentGridViewTab.downloadVideo();



                }
            });
        }
    }

    /**
     * Both the cell and the button either go straight to purchase or open the details screen,
     * which offers the purchase.
     */
    public void addPurchaseButton(RelativeLayout mainRL, final int position) {
        //Add round button behind label so user won't click on both
        ImageButton roundButton = addRoundButton(mainRL, position, "purchase");

        //Adding click handler to rl and round button so when clicked either will open the purchase or details screen
        // Click handler
        View.OnClickListener purchaseButtonClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BRIDENO", "Main RL Clicked! Tag - " + position);

                //If there is no description and no preview video, just display the buy screen
                if((!parentGridViewTab.tabType.equals("VHX View")) && videos[position].getUnformattedDescription().length() <= 5 && (videos[position].getPreviewVideo().equals("No Preview Video") || videos[position].getPreviewVideo().equals("")))
                {
                    // The direct purchase path is taken only outside "VHX View", when the
                    // unformatted description is at most 5 characters and the preview is "No
                    // Preview Video" or empty. The four colours use the same tab-type key scheme
                    // as the label.
                    int buttonBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s", "") + "ButtonHEX", parentGridViewTab.viewProperties, "#999999"));
                    int buttonFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s", "") + "ButtonTextHEX", parentGridViewTab.viewProperties, "#FFFFFF"));
                    int descriptionBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s", "") + "LabelHEX", parentGridViewTab.viewProperties, "#BBBBBB"));
                    int descriptionFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s", "") + "LabelTextHEX", parentGridViewTab.viewProperties, "#FFFFFF"));
                    LVATabUtilities.purchaseVideo(videos[position].getProductId(), videos[position], buttonBackgroundHEX, buttonFontHEX, descriptionBackgroundHEX, descriptionFontHEX);
                }
                else
                {
                    //for VHX videos, we now just show the buy statement within in the FullScreenPreview but everything else stays the same....
                    FullScreenPreview4 FSP4 = new FullScreenPreview4();
                    // videoToDisplay and vhxVideo are static on FullScreenPreview4, set for each
                    // video shown.
                    FullScreenPreview4.videoToDisplay = videos[position];

                    //Pass in all videos after position so we can automatically open them when user presses "Up Next" button.
                    if (videos.length - 1 > position) {
                        // "Up Next" gets every item after this one. For example, with 5 videos and
                        // position 1 it gets indices 2 to 4. For the last item nothing is set.
                        FSP4.setUpNextVideosArray(Arrays.copyOfRange(videos, position + 1, videos.length));
                    }

                    //Sending event for details screen background and font color
                    FSP4.titleBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s", "") + "ButtonHEX", parentGridViewTab.viewProperties, "#1E1E1E"));
                    FSP4.titleFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s", "") + "ButtonTextHEX", parentGridViewTab.viewProperties, "#FFFFFF"));

                    FSP4.runningTimeBackgroundHEX = Color.parseColor("#000000");
                    FSP4.runningTimeFontHEX = Color.parseColor("#FFFFFF");

                    FSP4.descriptionBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s", "") + "LabelHEX", parentGridViewTab.viewProperties, "#1E1E1E"));
                    FSP4.descriptionFontHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s", "") + "LabelTextHEX", parentGridViewTab.viewProperties, "#FFFFFF"));

                    FullScreenPreview4.vhxVideo = parentGridViewTab.tabType.equals("VHX View"); //Video comes from a VHX collection


                    LVATabUtilities.addFragmentToCurrentFragment(FSP4, "DetailsScreen", false);
                }
            }
        };

        mainRL.setOnClickListener(purchaseButtonClickHandler);
        roundButton.setOnClickListener(purchaseButtonClickHandler);


    }

    public void addDownloadPDFMP3Button(RelativeLayout thumbnailRL, final int position) {
    }

    /**
     * Filters LVATabUtilities.vhxCollections, not this adapter's own list, by case-insensitive
     * substring match on the display name. An empty query returns the current videos unchanged.
     * Any other query replaces videos with the matches, which changes getCount, and opens a "VHX
     * View" search fragment. That fragment opens even when nothing matched.
     */
    public LVAVideo[] returnSearchResult(CharSequence charSequence)
    {
        LVAVideo[] allVideos = LVATabUtilities.vhxCollections; //All videos in the Search tab

        LVAVideo[] videoReturned;

        String search = charSequence.toString().toLowerCase();


        if(search == null || search.length() == 0)
        {
            videoReturned = videos;
        }

        else
        {
            List<LVAVideo> result = new ArrayList<LVAVideo>();
            for(int i = 0; i < allVideos.length; i++)
            {

                //Search on the display name
                if(allVideos[i].getDisplayName().toLowerCase().contains(search.toString()))
                {

                    Log.e("BRIDENO", "INPUT IS --- " + search);
                    result.add(allVideos[i]);
                }
            }
            //Send the search result to set as the new videos so when the BaseAdapter calls getCount, it'll be the right number of items

            videos = result.toArray(new LVAVideo[result.size()]);

            Fragment subFragment = new LVAGridViewTab2(); //Open a tab fragment with the vhx details in it
            ((LVAGridViewTab2) subFragment).setTabType("VHX View");

            // Each match is passed as filename without whitespace plus id, for example
            // "VHXProduct7", the same form used when opening a VHX collection.
            for(int i = 0; i < videos.length; i++)
                ((LVAGridViewTab2) subFragment).setVHXSearchResult(videos[i].getFilename().replaceAll("\\s+", "") + videos[i].getID());

            ((LVAGridViewTab2) subFragment).searchAlert = true;
            LVATabUtilities.addFragmentToCurrentFragment(subFragment, "SearchView", true);

            videoReturned = videos;
        }


        return videoReturned;
    }

    /**
     * Wraps the button in a full-width container pinned to the bottom of mainRL. Its right padding
     * is thumbnailHorizontalPadding and its bottom padding is 0.3 of the button width. For
     * example, a 72px button gives (int) 21.6 = 21px. It is added after the inflated children, so
     * it is drawn over them.
     */
    public ImageButton addRoundButton(RelativeLayout mainRL, final int position, String type) {
        //Instead of changing the background image programmatically, just add rounded button to the corner

        //Create the round button
        ImageButton roundButton = LVATabUtilities.createRoundButton(type, roundButtonWidth, Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s", "") + "ButtonHEX", parentGridViewTab.viewProperties, "")), Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(parentGridViewTab.tabType.replaceAll("\\s", "") + "ButtonTextHEX", parentGridViewTab.viewProperties, "")));


        //Put the round button within a container aligned to the bottom of the main RelativeLayout, so it sits over the bottom part of the label

        RelativeLayout roundButtonContainer = new RelativeLayout(LVATabUtilities.context);
        roundButtonContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) roundButtonContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        roundButtonContainer.setPadding(0, 0, thumbnailHorizontalPadding, (int)(.3*roundButtonWidth));
        roundButtonContainer.addView(roundButton);

        mainRL.addView(roundButtonContainer);

        //Set tag so I can identify and delete this later if need be
        roundButton.setTag("RoundButton");

        return roundButton;
    }

    @Override
    public int getCount() {
        // Follows the current videos array, which returnSearchResult can replace.
        return videos.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


}
