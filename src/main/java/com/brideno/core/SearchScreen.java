/*
 * Builds a grid of search-result cards from a list of TabItem objects and wires each card to open
 * details, open a child tab or collection, start a purchase, or play, download or delete a video.
 * onCreateView sizes the label and round button, then setUpTableLayout turns each item into a cell
 * tagged with its list index and packs the cells into TableRows whose column count comes from
 * screen width and orientation. The tabItems list must be supplied through setTabItems before the
 * view is created. Its index is the position that the cell builders, button handlers and
 * DownloadTask all use to reach the same item. Downloads run in the inner DownloadTask, which
 * streams the file to app storage and finds its cell again by tag to show progress. Tasks are
 * tracked in a static list shared by all instances, so a later tap can cancel one by its URL.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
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
import com.brideno.core.details_video.VideoDetailScreen2;
import com.brideno.core.video_tab.CollectionOrVideoTab;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Views are created from LVATabUtilities.context rather than the fragment's own context. Colors
 * come from LVATabUtilities.appProperties: a ColorScheme equal to "Dark" gives black backgrounds
 * and white text, and anything else, including a missing value, gives the light scheme.
 */
public class SearchScreen extends LVAFragment {

    /**
     * Items in display order. An item's index here is the Integer tag on its cell and the position
     * passed to every handler and DownloadTask, so reordering the list would make those tags point
     * at different items.
     */
    private ArrayList<TabItem> tabItems;
    /**
     * Root of the grid, replaced by setUpTableLayout on every onCreateView;
     * getGridViewItemFromTableLayout walks its rows to find a cell by tag.
     */
    private TableLayout tableLayout;
    /**
     * Label size in dip. The running-time text uses half of it, so 18 gives 9 after the int cast.
     */
    private int labelFontSize;
    /**
     * Diameter of the round action button in pixels. It is also added to the label's right padding
     * so the text stops before the button.
     */
    private int roundButtonWidth;

    /**
     * Both sizes are set before setUpGridView because the cell builders read them. With
     * labelFontSize 18 and a density of 2.0, roundButtonWidth is 18 * 2 * 2 = 72 pixels.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("CLIPSTORE", "SearchScreen onCreateView");

        labelFontSize = 18;
        roundButtonWidth = (int) (labelFontSize * 2 * LVATabUtilities.getScreenDensity());

        return setUpGridView(inflater, container);
    }

    /**
     * Inflates the fragment layout and puts the freshly built table inside it. The layout must
     * contain a LinearLayout with the id mainLinearLayout.
     */
    private ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container) {

        ViewGroup gridViewTab = (ViewGroup) inflater.inflate(R.layout.fragment_grid_view, container, false);

        final LinearLayout mainLinearLayout = (LinearLayout) gridViewTab.findViewById(R.id.mainLinearLayout);

        // The table must exist before it can be added, and the field is replaced on every call.
        setUpTableLayout();

        // adds table view to fragment
        mainLinearLayout.addView(tableLayout);

        return gridViewTab;
    }

    /**
     * Creates the table and fills it row by row. Cells are buffered in tableRowViews and flushed
     * through addRowToTableLayout when the buffer holds one row's worth of columns or the last
     * item has been added. With 3 columns and 7 items the rows hold 3, 3 and 1 cells, and the
     * short last row is then padded out.
     */
    private void setUpTableLayout(){

        tableLayout = new TableLayout(LVATabUtilities.context);
        tableLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LinearLayout.LayoutParams) tableLayout.getLayoutParams()).setMargins(0,0,0,0);
        // A missing ColorScheme property falls through to the white background.
        if(LVATabUtilities.appProperties.get("ColorScheme") != null && LVATabUtilities.appProperties.get("ColorScheme").equals("Dark")) {
            tableLayout.setBackgroundColor(Color.BLACK);
        }
        else{
            tableLayout.setBackgroundColor(Color.WHITE);
        }

        // With density 2.0 the base padding is 4 pixels, giving 20 pixels on top, and 20 plus the
        // tab bar height at the bottom.
        int tableLayoutPadding = (int) (2 * LVATabUtilities.getScreenDensity());
        tableLayout.setPadding(0,tableLayoutPadding*5,0,tableLayoutPadding*5+LVATabUtilities.getTabBarHeight());

        ArrayList<View> tableRowViews = new ArrayList<View>();
        for(int i=0;i<tabItems.size();i++){

            // adds grid view to row
            View gridViewItem = getBasicGridViewItem(i, tableLayout);
            // The Integer tag is the item's list index; getGridViewItemFromTableLayout and
            // DownloadTask find the cell again by comparing against it.
            gridViewItem.setTag(i);
            ((LinearLayout.LayoutParams) gridViewItem.getLayoutParams()).weight = 1;
            tableRowViews.add(gridViewItem);

            // row is full of grid views or last item reached
            if(tableRowViews.size() == calculateNumberOfColumns() | i == tabItems.size()-1) {

                // add row to table layout
                addRowToTableLayout(tableRowViews);
                tableRowViews = new ArrayList<View>();
            }
        }
    }

    /**
     * Wraps one row's cells in a TableRow. Every cell, real or filler, gets width 0 and a weight
     * equal to the column count, so the cells split the row evenly. Filler Views fill up a short
     * row, so a lone item keeps the width of one column instead of stretching across the row. Each
     * cell also gets a bottom margin of 25 dip.
     */
    private void addRowToTableLayout(ArrayList<View> tableRowViews){

        int topMargin = (int) (25 * LVATabUtilities.getScreenDensity());
        int horizontalMargin = (int) (8 * LVATabUtilities.getScreenDensity());

        // Single-column layout: no side margins, so the card spans the full width.
        TableRow.LayoutParams tableRowParamsNoHorizontalPadding = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowParamsNoHorizontalPadding.setMargins(0, 0, 0, topMargin);
        TableRow.LayoutParams tableRowParamsWithHorizontalPadding = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowParamsWithHorizontalPadding.setMargins(0, 0, horizontalMargin, topMargin);
        // Only the first cell gets a left margin and every cell gets a right margin. With 8 dip
        // each, this leaves equal 8 dip gaps at both edges and between neighbouring cells.
        TableRow.LayoutParams tableRowParamsWithHorizontalPaddingFirstColumn = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowParamsWithHorizontalPaddingFirstColumn.setMargins(horizontalMargin, 0, horizontalMargin, topMargin);

        TableRow tableRow = new TableRow(LVATabUtilities.context);

        // one item per row
        if(calculateNumberOfColumns() == 1){
            // With one column every row is flushed after a single cell, so the filler loop below
            // adds nothing here.
            for(int i = 0; i < tableRowViews.size(); i++) {
                tableRow.addView(tableRowViews.get(i), tableRowParamsNoHorizontalPadding);
            }
            for(int i = tableRowViews.size(); i < calculateNumberOfColumns(); i++) {
                tableRow.addView(new View(LVATabUtilities.context), tableRowParamsNoHorizontalPadding);
            }
        }
        else {
            for (int i = 0; i < tableRowViews.size(); i++) {
                if (i == 0) {
                    tableRow.addView(tableRowViews.get(i), tableRowParamsWithHorizontalPaddingFirstColumn);
                } else {
                    tableRow.addView(tableRowViews.get(i), tableRowParamsWithHorizontalPadding);
                }
            }
            // Pads a short last row; one item in a 3-column layout gets two empty Views, keeping
            // its card one column wide.
            for(int i=tableRowViews.size();i<calculateNumberOfColumns();i++){
                tableRow.addView(new View(LVATabUtilities.context), tableRowParamsWithHorizontalPadding);
            }
        }
        tableLayout.addView(tableRow, new TableLayout.LayoutParams());
    }

    /**
     * Builds a larger card from grid_item5 whose action depends on item type and purchase state.
     * An unpurchased video opens details if it has chapters and otherwise offers a purchase. A
     * purchased video opens details if it has chapters and otherwise gets play and download
     * controls. Tabs and collections open their child view.
     */
    private View getLargeGridViewItem(final int position, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridViewItem = inflater.inflate(R.layout.grid_item5, parent, false);

        RelativeLayout mainRL = (RelativeLayout) gridViewItem.findViewById(R.id.mainRelativeLayout);
        RelativeLayout thumbnailRL = (RelativeLayout) mainRL.findViewById(R.id.thumbnailRL);
        final RelativeLayout labelRL = (RelativeLayout) mainRL.findViewById(R.id.labelRL);
        TextView textView = (TextView) gridViewItem.findViewById(R.id.labelTextView);
        TextView labelRunningTime = (TextView) gridViewItem.findViewById(R.id.labelRunningTime);

        // top label
        textView.setText(tabItems.get(position).getItemNameOrTitle());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);

        if(LVATabUtilities.appProperties.get("ColorScheme") != null && LVATabUtilities.appProperties.get("ColorScheme").equals("Dark")) {
            textView.setTextColor(Color.WHITE);
        }
        else{
            textView.setTextColor(Color.BLACK);
        }

        textView.setTypeface(LVATabUtilities.latoRegular);
        // Extra right padding of roundButtonWidth keeps the title from running under the round
        // button that addRoundButton pins to the right edge of labelRL.
        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight() + roundButtonWidth, textView.getPaddingBottom());
        GradientDrawable labelBackground = new GradientDrawable();
        labelBackground.setColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")));
        labelBackground.setCornerRadius((int) (2 * LVATabUtilities.getScreenDensity()));
        labelRL.setBackgroundColor(Color.parseColor("#55000000"));

        if(LVATabUtilities.appProperties.get("ColorScheme") != null && LVATabUtilities.appProperties.get("ColorScheme").equals("Dark")) {
            labelRunningTime.setTextColor(Color.WHITE);
        }
        else{
            labelRunningTime.setTextColor(Color.BLACK);
        }
        labelRunningTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (0.5 * labelFontSize));
        labelRunningTime.setTypeface(LVATabUtilities.latoRegular);
        labelRunningTime.setText(tabItems.get(position).getRunningTimeOrNumberOfItemsInSubTabs());

        final String thumbnailName = tabItems.get(position).getThumbnailURI("medium");
        final ImageView thumbnailImage = (ImageView) gridViewItem.findViewById(R.id.thumbnailImage);
        ImageView playSymbolImage = (ImageView) gridViewItem.findViewById(R.id.playSymbolImage);

        final ProgressBar loadingIcon = (ProgressBar) gridViewItem.findViewById(R.id.loadingIcon);

        TextView runningTimeView = (TextView) gridViewItem.findViewById(R.id.runningTime);

        // thumbnail image
        String imageURI;
        // Bare file names are expanded into a URL on the app's image host, built from the app id,
        // only while the shared search-results list is empty. Names that already contain "http",
        // and any name while that list has entries, are loaded as given.
        if((LVATabUtilities.vhxSearchResults.size()<=0) && !thumbnailName.contains("http"))
            imageURI = "http://images-cdn.example/" + LVATabUtilities.getAppId() + "/images/" + thumbnailName;
        else
            imageURI = thumbnailName;

        // Glide loads the thumbnail scaled to fit the view. Both listener methods return false, so
        // Glide still applies the image or its normal error handling. The spinner is hidden only
        // on success and stays visible if loading fails.
        Glide.with(this)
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
                        return false;
                    }
                })
                .into(thumbnailImage);

        // VIDEO

        if(tabItems.get(position).getType().equals("video")){
            // Purchase state is read by product id at the moment the card is built.
            if(!Utilities.isIAPPurchased(tabItems.get(position).getProductId())) {

                if(tabItems.get(position).getVideo().getChapters().size() > 0){
                    addShowDetailButton(mainRL, labelRL, tabItems.get(position).getVideo());
                }
                else{
                    addPurchaseButton(mainRL, labelRL, tabItems.get(position).getVideo());
                }

            } else {

                // Purchased video: chapters take priority and open details. Otherwise the preview
                // video is used when getPreviewVideoId is not the string "0", and the full video
                // when it is.
                if(tabItems.get(position).getVideo().getChapters().size() > 0) {
                    addShowDetailButton(mainRL, labelRL, tabItems.get(position).getVideo());
                }
                else if(!tabItems.get(position).getVideo().getPreviewVideoId().equals("0"))
                    addPlayVideoButton(mainRL, labelRL, position, tabItems.get(position).getVideo().getPreviewVideo());
                else
                    addPlayVideoButton(mainRL, labelRL, position, tabItems.get(position).getVideo());
            }
        }

        // COLLECTIONS AND TABS

        if(tabItems.get(position).getType().equals("tab") || tabItems.get(position).getType().equals("collection")) {
            // Both "tab" and "collection" items open the view named by getChildId. Types other
            // than these and "video" get no button and no card tap handler.
            addGoToAnotherViewButton(mainRL, labelRL, tabItems.get(position).getChildId());
        }

        return gridViewItem;
    }

    /**
     * Builds the card that setUpTableLayout uses, from grid_item_basic. It matches
     * getLargeGridViewItem in label, thumbnail and tab handling, but the label area is transparent
     * and every video only gets the details button.
     */
    private View getBasicGridViewItem(final int position, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridViewItem = inflater.inflate(R.layout.grid_item_basic, parent, false);

        RelativeLayout mainRL = (RelativeLayout) gridViewItem.findViewById(R.id.mainRelativeLayout);
        RelativeLayout thumbnailRL = (RelativeLayout) mainRL.findViewById(R.id.thumbnailRL);
        final RelativeLayout labelRL = (RelativeLayout) mainRL.findViewById(R.id.labelRL);
        TextView textView = (TextView) gridViewItem.findViewById(R.id.labelTextView);
        TextView labelRunningTime = (TextView) gridViewItem.findViewById(R.id.labelRunningTime);

        // top label
        textView.setText(tabItems.get(position).getItemNameOrTitle());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);

        if(LVATabUtilities.appProperties.get("ColorScheme") != null && LVATabUtilities.appProperties.get("ColorScheme").equals("Dark")) {
            textView.setTextColor(Color.WHITE);
        }
        else{
            textView.setTextColor(Color.BLACK);
        }

        textView.setTypeface(LVATabUtilities.latoRegular);
        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight() + roundButtonWidth, textView.getPaddingBottom());
        GradientDrawable labelBackground = new GradientDrawable();
        labelBackground.setColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")));
        labelBackground.setCornerRadius((int) (2 * LVATabUtilities.getScreenDensity()));

        labelRL.setBackgroundColor(Color.TRANSPARENT);

        if(LVATabUtilities.appProperties.get("ColorScheme") != null && LVATabUtilities.appProperties.get("ColorScheme").equals("Dark")) {
            textView.setTextColor(Color.WHITE);
        }
        else{
            textView.setTextColor(Color.BLACK);
        }

        labelRunningTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (0.5 * labelFontSize));
        labelRunningTime.setTypeface(LVATabUtilities.latoRegular);
        labelRunningTime.setText(tabItems.get(position).getRunningTimeOrNumberOfItemsInSubTabs());

        String thumbnailName = tabItems.get(position).getThumbnailURI("medium");
        final ImageView thumbnailImage = (ImageView) gridViewItem.findViewById(R.id.thumbnailImage);
        ImageView playSymbolImage = (ImageView) gridViewItem.findViewById(R.id.playSymbolImage);

        final ProgressBar loadingIcon = (ProgressBar) gridViewItem.findViewById(R.id.loadingIcon);

        TextView runningTimeView = (TextView) gridViewItem.findViewById(R.id.runningTime);

        // thumbnail image
        String imageURI;
        // Same image URI rule as the large card: the host prefix is added only for bare names
        // while the shared search-results list is empty.
        if((LVATabUtilities.vhxSearchResults.size()<=0) && !thumbnailName.contains("http"))
            imageURI = "http://images-cdn.example/" + LVATabUtilities.getAppId() + "/images/" + thumbnailName;
        else
            imageURI = thumbnailName;

        Glide.with(this)
                .load(imageURI)
                .fitCenter()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Hides this cell's spinner once the image is ready; returning false lets
                        // Glide set the image on thumbnailImage as usual.
                        loadingIcon.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(thumbnailImage);

        // Every video card opens the detail screen, whether purchased or not.
        if(tabItems.get(position).getType().equals("video")){
            addShowDetailButton(mainRL, labelRL, tabItems.get(position).getVideo());
        }

        if(tabItems.get(position).getType().equals("tab") || tabItems.get(position).getType().equals("collection")) {
            addGoToAnotherViewButton(mainRL, labelRL, tabItems.get(position).getChildId());
        }

        return gridViewItem;
    }

    /**
     * Builds a placeholder from the same fragment layout: a light grey background with an
     * indeterminate spinner centered in fullScreenRL. Bottom padding equal to the tab bar height
     * moves the spinner's center up by half that height.
     */
    private View returnEmptyFrameWithLoadingIcon(LayoutInflater inflater, ViewGroup container){
        ViewGroup temporaryViewWithLoadingIcon = (ViewGroup) inflater.inflate(R.layout.fragment_grid_view, container, false);
        temporaryViewWithLoadingIcon.setBackgroundColor(Color.parseColor("#F2F2F2"));

        ProgressBar progressBar = new ProgressBar(LVATabUtilities.context);
        RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(progressBarLP);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
        progressBar.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());

        RelativeLayout fullScreenRL = (RelativeLayout) temporaryViewWithLoadingIcon.findViewById(R.id.fullScreenRL);
        fullScreenRL.addView(progressBar);

        return temporaryViewWithLoadingIcon;
    }

    /**
     * Counts how many cards of at least 300 dip fit across the screen. Portrait uses the shorter
     * screen side and landscape the longer one. Integer division rounds down: at density 2.0 the
     * minimum is 600 pixels, so a 1080 by 1920 screen gives 1080 / 600 = 1 column in portrait and
     * 1920 / 600 = 3 in landscape.
     */
    private int calculateNumberOfColumns(){
        int screenWidth = 0;
        int screenHeight = 0;
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        screenWidth = screenSize[0];
        screenHeight = screenSize[1];

        int numberOfColumns = 0;
        int minimumThumbnailWidth = (int) (300 * LVATabUtilities.getScreenDensity());

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            int minScreenHeightWidth = Math.min(screenWidth,screenHeight);
            numberOfColumns = minScreenHeightWidth/minimumThumbnailWidth;
        }
        else{
            int maxScreenHeightWidth = Math.max(screenWidth,screenHeight);
            numberOfColumns = maxScreenHeightWidth/minimumThumbnailWidth;
        }

        return numberOfColumns;
    }

    /**
     * Adds the highlight-colored round button and makes both it and the whole card open
     * VideoDetailScreen2 for this video, through LVATabUtilities.addFragmentToCurrentFragment. The
     * listener reads tabBeingDisplayed when tapped, not when the card is built.
     */
    private void addShowDetailButton(RelativeLayout mainRL, RelativeLayout labelRL, final Video video){
        ImageButton roundButton = addRoundButton(labelRL,
                "goToAnotherView",
                Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")),
                Color.WHITE);

        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CLIPSTORE", "Open Thumbnail Tab!");
                Fragment subTab = new VideoDetailScreen2();
                ((VideoDetailScreen2) subTab).setVideoId(video.getVideoId());
                ((VideoDetailScreen2) subTab).setTabPosition(LVATabUtilities.tabBeingDisplayed);
                LVATabUtilities.addFragmentToCurrentFragment(subTab, "", LVATabUtilities.tabBeingDisplayed);
            }
        };

        roundButton.setOnClickListener(goToAnotherViewClickHandler);
        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }

    /**
     * Picks the round button by the video's local download state. Downloaded: a delete button, and
     * tapping the card plays the video. Downloading: a delete button that cancels the download,
     * with no card tap handler. Otherwise: a download button, and tapping the card plays the
     * video. position is passed through so the download code can reach both the item and its cell.
     */
    private void addPlayVideoButton(RelativeLayout mainRL, RelativeLayout labelRL, final int position, final Video video){
        if(video.isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADED){
            ImageButton roundButton = addRoundButton(labelRL,
                    "delete",
                    Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")),
                    Color.WHITE);

            mainRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.playVideo(video,"0");
                }
            });

            // DELETE VIDEO
            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "Yes" deletes the stored video and then rebuilds the current fragment
                    // through Utilities.detachAndAttachCurrentFragment, so the cell is built again
                    // from the new state. "Cancel" only closes the dialog.
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                            .setTitle("Are you sure you would like to delete this video?")

                            .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    video.deleteVideo(LVATabUtilities.context);
                                    Utilities.detachAndAttachCurrentFragment();
                                }
                            })
                            .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });
        }
        else if(video.isDownloaded(LVATabUtilities.context) == LVAConstants.VIDEO_DOWNLOADING){

            ImageButton roundButton = addRoundButton(labelRL,
                    "delete",
                    Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")),
                    Color.WHITE);

            // cancelVideoDownload also deletes the video after stopping its task, so a partial
            // file does not remain as a download.
            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelVideoDownload(position);
                }
            });
        }
        else{
            ImageButton roundButton = addRoundButton(labelRL,
                    "download",
                    Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")),
                    Color.WHITE);

            mainRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.playVideo(video,"0");
                }
            });

            // DOWNLOAD VIDEO
            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("CLIPSTORE", "Round button clicked!");
                    // downloadVideo checks connectivity before starting a DownloadTask for this
                    // item.
                    downloadVideo(position);
                }
            });
        }
    }

    /**
     * Makes the round button and the whole card open a CollectionOrVideoTab for childId, added
     * under this fragment with the tag "SearchView". screen holds the fragment because this inside
     * the anonymous listener refers to the listener itself.
     */
    private void addGoToAnotherViewButton(RelativeLayout mainRL, RelativeLayout labelRL, final String childId){
        ImageButton roundButton = addRoundButton(labelRL,
                "goToAnotherView",
                Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")),
                Color.WHITE);

        final SearchScreen screen = this;
        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CLIPSTORE", "Go to a subTab!");
                Fragment subTab = new CollectionOrVideoTab();
                ((CollectionOrVideoTab) subTab).setTabId(childId);
                ((CollectionOrVideoTab) subTab).setTabPosition(LVATabUtilities.tabBeingDisplayed);

                Utilities.addFragmentToFragment(subTab,"SearchView", (Fragment) screen);
            }
        };

        roundButton.setOnClickListener(goToAnotherViewClickHandler);
        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }
    /**
     * Makes the round button and the card start the purchase flow for this video. When a purchase
     * screen is already loaded, a tap calls onBackPressed on the main activity instead of opening
     * another one.
     */
    private void addPurchaseButton(RelativeLayout mainRL, RelativeLayout labelRL, final Video video){
        ImageButton roundButton = addRoundButton(labelRL,
                "purchase",
                Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")),
                Color.WHITE);

        View.OnClickListener goToAnotherViewClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CLIPSTORE", "Open purchase screen!");

                if(LVATabUtilities.purchaseScreenAlreadyLoaded())
                    LVATabUtilities.mainActivity.onBackPressed();
                else
                    Utilities.purchaseVideo(video.getVideoId(),video, Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")), -1, -1, Color.BLACK, LVATabUtilities.tabBeingDisplayed);
            }
        };

        roundButton.setOnClickListener(goToAnotherViewClickHandler);
        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }
    /**
     * Creates the round button at roundButtonWidth, pins it to the right edge of the container and
     * centers it vertically, dropping any ALIGN_PARENT_BOTTOM rule. The right margin of 25 is raw
     * pixels, not scaled by density. The "RoundButton" tag is how DownloadTask later finds this
     * button inside a cell with findViewWithTag.
     */
    private ImageButton addRoundButton(RelativeLayout containerRL, String buttonType, int backgroundColor, int foregroundColor){

        ImageButton roundButton = LVATabUtilities.createRoundButton(buttonType, roundButtonWidth, backgroundColor, foregroundColor);
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).rightMargin = 25;
        containerRL.addView(roundButton);

        roundButton.setTag("RoundButton");
        return roundButton;
    }

    /**
     * Static, so every SearchScreen shares it and it outlives the screen that started a task.
     * downloadVideo adds each task and checks whether any is RUNNING, and cancelVideoDownload
     * matches tasks by their urlBeingDownloaded.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

    /**
     * Cancels every task whose URL equals this item's download URL, built exactly as in
     * downloadVideo. cancel(true) interrupts the background thread, and doInBackground also checks
     * isCancelled between reads. The video is then deleted and the fragment rebuilt whether or not
     * a matching task was found.
     */
    private void cancelVideoDownload(int position){
        Log.d("CLIPSTORE", "CANCEL VIDEO DOWNLOADED");

        for(int i=0;i<downloadTasks.size();i++){
            if(downloadTasks.get(i).urlBeingDownloaded.equals((tabItems.get(position).getVideo().getDownloadFileUrl() + "&download=1").replaceFirst("^http://", "https://"))){
                downloadTasks.get(i).cancel(true);
            }
        }
        tabItems.get(position).getVideo().deleteVideo(LVATabUtilities.context);
        Utilities.detachAndAttachCurrentFragment();
    }

    /**
     * Starts a download for the item at position when a connection is available; otherwise it
     * shows a dialog and starts nothing. If a tracked task is still RUNNING, a notice is shown
     * first. execute uses AsyncTask's default serial executor, so the new task waits behind the
     * running one.
     */
    private void downloadVideo(final int position){
        if(LVATabUtilities.isConnected()) {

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

                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }

            final DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity, position);
            downloadTasks.add(downloadTask);
            downloadTask.execute((tabItems.get(position).getVideo().getDownloadFileUrl() + "&download=1").replaceFirst("^http://", "https://"));
        }
        else
        {
            new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                    .setTitle("Please check your internet connection.")
                    .setMessage("An internet connection is required to download videos.")

                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

        }
    }
    /**
     * Downloads one video's file on a background thread. The String result is null on success or
     * cancellation and an error description otherwise, and onPostExecute uses it to decide what to
     * show. Progress is published as a whole percent, and the UI callbacks look up the cell by
     * position each time instead of keeping a view reference.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        /**
         * Highest percent reported so far; onProgressUpdate only ever raises it.
         */
        private int progress;

        /**
         * Set once doInBackground starts, and read on the UI thread by cancelVideoDownload to
         * match this task.
         */
        public String urlBeingDownloaded;
        private int position;

        public DownloadTask(Context context, int position) {
            this.context = context;
            this.position = position;
            this.progress = 0;
        }

        /**
         * Holds a partial wake lock for the whole download. It is released in the innermost
         * finally, so it is let go on success, error and cancellation alike.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            // keep the CPU awake while the file is downloading
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wl.acquire();

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                Log.d("CLIPSTORE", "CollectionOrVideoTab doInBackground(" + sUrl[0]+")");
                URL url = new URL(sUrl[0]);
                urlBeingDownloaded = sUrl[0];
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 ends the task with this message as its result, and
                    // nothing is written to disk.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // The reported length is stored on the video as-is, including -1.
                tabItems.get(position).getVideo().setFileSize(fileLength);

                // Persists the size under the video id plus "FileSize" and the product's purchased
                // flag under the product id plus "Purchased". A failure here is printed and the
                // download carries on.
                try{
                    PreferenceManager.getDefaultSharedPreferences(LVATabUtilities.mainActivity).edit().putInt(tabItems.get(position).getVideo().getVideoId() + "FileSize", tabItems.get(position).getVideo().getFileSize()).apply();
                    PreferenceManager.getDefaultSharedPreferences(LVATabUtilities.mainActivity).edit().putBoolean("" + tabItems.get(position).getVideo().getProductId() + "Purchased", tabItems.get(position).getVideo().getProduct().getPurchased()).apply();
                }catch(Exception e){
                    e.printStackTrace();
                }

                // download the file
                input = connection.getInputStream();
                // The file goes into the app's external files directory, named by video id, and an
                // existing file of that name is truncated and overwritten.
                output = new FileOutputStream(context.getExternalFilesDir(null) + "/"+tabItems.get(position).getVideo().getVideoId());

                // Reads in 4096-byte chunks and writes each chunk before reading the next.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop when the task has been cancelled
                    if (isCancelled()) {
                        input.close();
                        // After a cancel AsyncTask calls onCancelled, not onPostExecute, so no
                        // toast or refresh comes from this task.
                        return null;
                    }
                    // total is a long, so total * 100 does not overflow for large files; 1,000,000
                    // of 4,000,000 bytes publishes 25.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including a full disk during a write, becomes the result string;
                // onPostExecute looks for "No space" in it.
                return e.toString();
            } finally {
                try {
                    // Close failures are ignored so that the connection is still disconnected and
                    // the wake lock still released.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                } finally {
                    wl.release();
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread before the download starts. It shows the cell's progress bar at 0,
         * hides the title and running time by making their text transparent, and turns the round
         * button into a filled delete icon whose tap cancels this download.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            View gridViewItem = getGridViewItemFromTableLayout(position);

            ProgressBar pb = (ProgressBar) gridViewItem.findViewById(R.id.progressBar);
            pb.setVisibility(View.VISIBLE);
            pb.setProgress(0);
            TextView labelTextView = (TextView) gridViewItem.findViewById(R.id.labelTextView);
            TextView labelRunningTime = (TextView) gridViewItem.findViewById(R.id.labelRunningTime);
            labelTextView.setTextColor(Color.TRANSPARENT);
            labelRunningTime.setTextColor(Color.TRANSPARENT);

            ImageButton roundButton = ((ImageButton) gridViewItem.findViewWithTag("RoundButton"));
            roundButton.setImageResource(R.drawable.delete_filled);

            // Set special padding
            int specialPadding = roundButton.getLayoutParams().width/3;
            roundButton.setPadding(specialPadding,specialPadding,specialPadding,specialPadding);

            // Set special listener
            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelVideoDownload(position);
                }
            });
        }

        /**
         * Runs on the UI thread for each published percent. It applies the whole downloading look
         * again, not just the bar, to whichever cell carries the tag at that moment. Nothing is
         * changed once the task is cancelled, and exceptions are printed and ignored.
         */
        @Override
        protected void onProgressUpdate(Integer... prog) {
            super.onProgressUpdate(prog);

            if(prog[0] > progress){
                progress = prog[0];
            }

            try {
                if(!isCancelled()) {

                    // Change grid item
                    View gridViewItem = getGridViewItemFromTableLayout(position);

                    ProgressBar pb = (ProgressBar) gridViewItem.findViewById(R.id.progressBar);
                    pb.setVisibility(View.VISIBLE);
                    // The bar shows the value just published, not the stored maximum.
                    pb.setProgress(prog[0]);
                    TextView labelTextView = (TextView) gridViewItem.findViewById(R.id.labelTextView);
                    TextView labelRunningTime = (TextView) gridViewItem.findViewById(R.id.labelRunningTime);
                    labelTextView.setTextColor(Color.TRANSPARENT);
                    labelRunningTime.setTextColor(Color.TRANSPARENT);

                    ImageButton roundButton = ((ImageButton) gridViewItem.findViewWithTag("RoundButton"));
                    roundButton.setImageResource(R.drawable.delete_filled);

                    // Set special padding
                    int specialPadding = roundButton.getLayoutParams().width / 3;
                    roundButton.setPadding(specialPadding, specialPadding, specialPadding, specialPadding);

                    // Set special listener
                    roundButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelVideoDownload(position);
                        }
                    });

                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Only errors containing "No space" get a dialog; other errors are only logged, and
         * success shows a toast. In every case the current fragment is then detached and
         * reattached so its cells are built again, and any exception is printed and ignored.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                if (result != null) {
                    Log.d("CLIPSTORE", "CollectionOrVideoTab Download error: " + result);

                    if(result.contains("No space")){
                        new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                .setTitle("Download error")
                                .setMessage("No space left on device.")

                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                } else {
                    Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show();
                }

                Utilities.detachAndAttachCurrentFragment();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first cell whose tag equals the given position, searching row by row. When none
     * matches, it returns a new View that is not part of the table.
     */
    private View getGridViewItemFromTableLayout(int tag){
        for(int i=0;i<tableLayout.getChildCount();i++){
            TableRow tr = (TableRow) tableLayout.getChildAt(i);
            for(int k=0;k<tr.getChildCount();k++) {
                View gridViewItem = tr.getChildAt(k);
                try {
                    // Filler cells added by addRowToTableLayout have no tag. The resulting
                    // exception is swallowed so the search moves on. The tag is matched as the
                    // Integer set in setUpTableLayout.
                    if (gridViewItem.getTag().equals(tag))
                        return gridViewItem;
                } catch (Exception e) {
                }
            }
        }

        return new View(LVATabUtilities.context);
    }

    public ArrayList<TabItem> getTabItems() {
        return tabItems;
    }

    /**
     * Must be called before the fragment creates its view, since setUpTableLayout reads the list.
     * The list is kept by reference.
     */
    public void setTabItems(ArrayList<TabItem> tabItems) {
        this.tabItems = tabItems;
    }
}
