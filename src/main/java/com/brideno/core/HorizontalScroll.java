/*
 * Shows one tab as a vertical stack of horizontally scrolling rows, one row per child collection,
 * each with an optional title and count header above thumbnail cards for that collection's videos
 * and sub-collections. onCreateView reads the tab from the shared LVATabUtilities maps. If video
 * or YouTube data is not ready yet, it returns a spinner frame and starts a background thread that
 * polls once a second, then calls LVATabUtilities.detachAndAttachFragment for this tab's position.
 * Once the data is ready, setUpGridView hands off to setUpHorizontalScrollLayout, which builds
 * each row with the getHorizontalScrollViewItem overloads and inserts a spacer TableRow from
 * addRowToHorizontalLayout. Tapping a video card opens its detail screen, and tapping a collection
 * card pushes a nested VideoTab.
 */
package com.brideno.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

public class HorizontalScroll extends LVAFragment {

    /**
     * Key into LVATabUtilities.vidAppTabs. It must be set, directly or through setTabId, before
     * onCreateView runs, because a missing key makes the lookup return null and the next line
     * throws.
     */
    public String tabId;
    private Tab tab;
    /**
     * Each entry's child id names another tab in vidAppTabs, and that tab's items make up one
     * scrolling row.
     */
    private ArrayList<TabItem> tabItems;
    /**
     * Zero-based position of this tab. It is passed on to the fragment re-attach, the detail
     * screen, nested VideoTabs and the YouTube player.
     */
    private int tabPosition;
    /**
     * Base label size; running-time labels use half of it, truncated to an int (18 gives 9).
     */
    private int labelFontSize;
    /**
     * Twice the label font size converted to pixels, for example 18 * 2 * density 2.0 = 72 px.
     */
    private int roundButtonWidth;
    /**
     * Read only by getGridViewItemFromTableLayout; the layout built in setUpHorizontalScrollLayout
     * is held in a local variable of the same name.
     */
    private TableLayout tableLayout;

    /**
     * Chooses one of three paths: build the rows now, poll for YouTube info, or poll for videos.
     * In the two polling paths the placeholder is returned at once and the thread later triggers a
     * re-attach so the checks run again.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("BRIDENO", "HorizontalScroll onCreateView");
        this.tab = LVATabUtilities.vidAppTabs.get(this.tabId);
        this.tabItems = this.tab.getItemList();
        // The stored position is one-based text; parseInt throws NumberFormatException on a
        // non-numeric value. For example "3" becomes index 2.
        this.tabPosition = Integer.parseInt(this.tab.getPosition())-1;
        this.labelFontSize = 18;
        this.roundButtonWidth = (int)(this.labelFontSize*2*LVATabUtilities.getScreenDensity());


        View rootView;
        // Rows are built only when both flags are true; the YouTube flag is not checked until
        // videos are loaded.
        if (tab.allVideosAreLoaded()){
            if (tab.allYouTubeInformationIsLoaded()){
                rootView = setUpGridView(inflater, container);
            }
            else {
                Thread waitForVideosToLoad = new Thread() {
                    public void run() {
                        // This polling runs off the UI thread. An interruption ends the polling;
                        // any other exception is only logged, and the loop keeps waiting.
                        while (!tab.allYouTubeInformationIsLoaded()) {
                            try {
                                Log.e("BRIDENO", "Still looping...");
                                sleep (1000);
                                // Only for the "VidApp" data source does this thread itself call
                                // the YouTube duration and title load, once per pass; for other
                                // sources it just waits for the flag to flip.
                                if (tab.getDataSource().equals("VidApp")){
                                    IntegrationYouTube.loadDurationsAndTitles();
                                }
                            } catch (InterruptedException e) {
                                return;
                            } catch (Exception e) {
                                Log.d("BRIDENO", "waitForVideosToLoad ERROR", e);
                            }
                        }

                        // Reached only after the flag turns true; an interrupted thread returned
                        // above and never re-attaches.
                        LVATabUtilities.detachAndAttachFragment(tabPosition);
                    }
                };
                waitForVideosToLoad.start();
                // Kept in the field inherited from LVAFragment, so interrupting this thread
                // through that field ends the loop without a re-attach.
                loadingThread = waitForVideosToLoad;
                rootView = returnEmptyFrameWithLoadingIcon(inflater, container);
            }
        }
        else {
            // Waits only for the video flag; the YouTube-info check happens on the next
            // onCreateView pass after the re-attach.
            Thread waitForVideosToLoad = new Thread() {
                public void run() {
                    while (!tab.allVideosAreLoaded()) {
                        try {
                            sleep (1000);
                        } catch (InterruptedException e) {
                            return;
                        } catch (Exception e) {
                            Log.d("BRIDENO", "waitForVideosToLoad ERROR", e);
                        }
                    }

                    LVATabUtilities.detachAndAttachFragment(tabPosition);
                }
            };
            waitForVideosToLoad.start();
            loadingThread = waitForVideosToLoad;
            rootView = returnEmptyFrameWithLoadingIcon(inflater, container);
        }

        return rootView;
    }

    private ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container){
        // Inflated with attachToRoot false because onCreateView's caller attaches the returned
        // view.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_grid_view, container, false);
        LinearLayout mainLinearLayout = (LinearLayout) rootView.findViewById(R.id.mainLinearLayout);
        setUpHorizontalScrollLayout(mainLinearLayout);

        return rootView;
    }

    private void setUpHorizontalScrollLayout(LinearLayout mainLinearLayout){
        // 1. Set up TableLayout, which will hold the HorizontalScrollViews
        TableLayout tableLayout = (TableLayout) mainLinearLayout.findViewById(R.id.tableLayout);
        tableLayout.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tableLayout.getLayoutParams();
        layoutParams.setMargins(0,0,0,0);
        String colorScheme = LVATabUtilities.appProperties.get("ColorScheme");
        // Throws if the ColorScheme property is absent; "Dark" gives black, and any other value
        // gives light gray.
        tableLayout.setBackgroundColor(colorScheme.equals("Dark") ? Color.BLACK : Color.LTGRAY);

        // Two dp in pixels, used five times over: at density 2.0 that is 4 px, so 20 px top and 20
        // px plus the tab bar height at the bottom, keeping the last row clear of the tab bar.
        int tableLayoutPadding = (int) (2 * LVATabUtilities.getScreenDensity());
        tableLayout.setPadding(0,
                tableLayoutPadding*5,
                0,
                tableLayoutPadding*5 + LVATabUtilities.getTabBarHeight());

        // Rows
        // 1st-dimension array list is all of the lists of views.
        // Each 2nd-dimension array list is the set of views for a single row (in a VERTICAL scroll list,
        // full-screen view, for example, these rows are what's arranged vertically)
        final ArrayList<ArrayList<View>> tableRowViews = new ArrayList<>();
        // One list shared by every row. Each row's pass adds this same list to tableRowViews
        // again, so tableRowViews.size() equals the number of rows handled so far, and that size
        // is all addRowToHorizontalLayout reads.
        final ArrayList<View> scrollRowViews = new ArrayList<>();

        // Create the new HorizontalScrollViews
        for(int i =0; i< this.tabItems.size(); i++){
            // 25 dp above each header and 8 dp left of each header label and each card.
            final int topMargin = (int) (25 * LVATabUtilities.getScreenDensity());
            int sideMargin = (int) (8 * LVATabUtilities.getScreenDensity());
            HorizontalScrollView horizontalScrollView = new HorizontalScrollView(LVATabUtilities.context);
            horizontalScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            horizontalScrollView.setBackgroundColor(Color.TRANSPARENT);

            LinearLayout horizontalVideos = new LinearLayout(LVATabUtilities.context);
            horizontalVideos.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            horizontalVideos.setOrientation(LinearLayout.HORIZONTAL);
            horizontalVideos.setBackgroundColor(Color.TRANSPARENT);

            // vidAppTabs will already have this tab, since all of the videos have been loaded prior to the scroll views being created
            final ArrayList<TabItem> collectionTabItems = LVATabUtilities.vidAppTabs.get(tabItems.get(i).getChildId()).getItemList();

            // Parallel arrays indexed like collectionTabItems: each slot holds a video or a
            // collection, and an item of any other type leaves both slots null.
            final Video[] videosToPutInHorizontalScroll = new Video[collectionTabItems.size()];
            final Tab[]      collectionsToPutInHorizontalScroll = new Tab[collectionTabItems.size()];
            for (int count=0; count < collectionTabItems.size(); count++){
                if (collectionTabItems.get(count).getType().equals("video")){
                    videosToPutInHorizontalScroll[count] = LVATabUtilities.vidAppVideos.get(collectionTabItems.get(count).getChildId());
                }
                if (collectionTabItems.get(count).getType().equals("collection")){
                    collectionsToPutInHorizontalScroll[count] = LVATabUtilities.vidAppTabs.get(collectionTabItems.get(count).getChildId());
                }
            }

            final LinearLayout header = new LinearLayout(LVATabUtilities.context);
            header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final TextView title = new TextView(LVATabUtilities.context);
            final TextView numberOfVideos = new TextView(LVATabUtilities.context);
            title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            numberOfVideos.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((LinearLayout.LayoutParams) title.getLayoutParams()).setMargins(sideMargin, topMargin, 0, 0);
            ((LinearLayout.LayoutParams) numberOfVideos.getLayoutParams()).setMargins(sideMargin, topMargin, 0, 0);
            // The header text comes from the child tab itself, while the count comes from the tab
            // item that points to it.
            title.setText(LVATabUtilities.vidAppTabs.get(this.tabItems.get(i).getChildId()).getName());
            numberOfVideos.setText(this.tabItems.get(i).getVhxItemsCount());
            title.setTextColor(Color.WHITE);
            // White at alpha 0x55, a dimmed count beside the solid white title.
            numberOfVideos.setTextColor(Color.parseColor("#55FFFFFF"));
            title.setTypeface(LVATabUtilities.latoRegular);
            numberOfVideos.setTypeface(LVATabUtilities.latoRegular);
            // The header is added only for a positive count, but the row below is built either
            // way; a non-numeric count string throws NumberFormatException here.
            if (Integer.parseInt(this.tabItems.get(i).getVhxItemsCount()) > 0){
                header.addView(title);
                header.addView(numberOfVideos);
                tableLayout.addView(header);
            }

            // Size of the shared list before this row, so the fallback can drop only this row's
            // partial entries.
            int rowStart = scrollRowViews.size();
            // First tries the row as all videos. A null slot makes getHorizontalScrollViewItem
            // throw a NullPointerException when it reads the title, which sends the row to the
            // mixed fallback below.
            try{
                for (int j=0; j < videosToPutInHorizontalScroll.length; j++){
                    Log.e("BRIDENO", "Adding video " + j);
                    View gridViewItem = getHorizontalScrollViewItem(j, videosToPutInHorizontalScroll, horizontalVideos);
                    ((LinearLayout.LayoutParams)gridViewItem.getLayoutParams()).leftMargin = sideMargin;
                    scrollRowViews.add(gridViewItem);
                    horizontalVideos.addView(gridViewItem);
                }
                // Per row, the table receives the header if any, then a spacer TableRow, then the
                // scroll view.
                tableRowViews.add(scrollRowViews);
                addRowToHorizontalLayout(tableLayout, tableRowViews);

                horizontalScrollView.addView(horizontalVideos);
                tableLayout.addView(horizontalScrollView);
            }
            catch (java.lang.NullPointerException e){
                // The row holds collections, possibly mixed with videos
                horizontalVideos.removeAllViews();
                // Undoes this row's partial entries; cards from earlier rows stay in the shared
                // list.
                scrollRowViews.subList(rowStart, scrollRowViews.size()).clear();
                // Rebuilds in item order, for example videos [V0, null, V2] and collections [null,
                // C1, null] give cards V0, C1, V2.
                for (int j=0; j < collectionsToPutInHorizontalScroll.length; j++){
                    Log.e("BRIDENO", "Adding video " + j);
                    View gridViewItem;
                    // A collection slot is checked before a video slot; at most one of them is
                    // non-null for a given index.
                    if (collectionsToPutInHorizontalScroll[j] != null){
                        gridViewItem = getHorizontalScrollViewItem(j, collectionsToPutInHorizontalScroll, horizontalVideos);
                    }
                    else if (videosToPutInHorizontalScroll[j] != null){
                        gridViewItem = getHorizontalScrollViewItem(j, videosToPutInHorizontalScroll, horizontalVideos);
                    }
                    else {
                        // Items that are neither a video nor a collection get no card.
                        continue;
                    }
                    ((LinearLayout.LayoutParams)gridViewItem.getLayoutParams()).leftMargin = sideMargin;
                    scrollRowViews.add(gridViewItem);
                    horizontalVideos.addView(gridViewItem);
                }
                tableRowViews.add(scrollRowViews);
                addRowToHorizontalLayout(tableLayout, tableRowViews);

                horizontalScrollView.addView(horizontalVideos);
                tableLayout.addView(horizontalScrollView);
            }
        }
    }


    // Horizontal Scroll Views
    private View getHorizontalScrollViewItem(final int position, final Video[] videos, ViewGroup parent){
        // Builds one video card. The layout is inflated against the parent only for its
        // LayoutParams and is not attached, so the caller adds it and can cast the params to
        // LinearLayout.LayoutParams.
        final LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View horizontalViewItem = inflater.inflate(R.layout.horizontal_item, parent, false);

        RelativeLayout mainRL = (RelativeLayout) horizontalViewItem.findViewById(R.id.mainRelativeLayout);
        RelativeLayout layout = (RelativeLayout) mainRL.findViewById(R.id.thumbnailRL);
        TextView textView = (TextView) horizontalViewItem.findViewById(R.id.labelTextView);
        TextView labelRunningTime = (TextView) horizontalViewItem.findViewById(R.id.labelRunningTime);

        // Fixed card width of 200 dp, for example 400 px at density 2.0.
        mainRL.getLayoutParams().width =(int)(200*LVATabUtilities.getScreenDensity());
        textView.setText(videos[position].getTitle());
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(LVATabUtilities.latoRegular);
        labelRunningTime.setTextColor(Color.WHITE);
        // Half the base font size in dip, so 18 gives 9.
        labelRunningTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (0.5 * (this.labelFontSize)));
        labelRunningTime.setTypeface(LVATabUtilities.latoRegular);
        labelRunningTime.setText(videos[position].getRunningTime());

        final ImageView thumbnailImage = (ImageView) horizontalViewItem.findViewById(R.id.thumbnailImage);
        final ImageView lockSymbolImage = (ImageView) horizontalViewItem.findViewById(R.id.lockSymbolImage);
        final ProgressBar loadingIcon = (ProgressBar) horizontalViewItem.findViewById(R.id.loadingIcon);

        String imageURI;
        // A source containing "http" is used as given and hides the lock icon; any other source
        // keeps the lock as the layout sets it.
        if (videos[position].getThumbnailSource().contains("http")){
            imageURI = videos[position].getThumbnailSource();
            lockSymbolImage.setVisibility(View.GONE);
        }
        else {
            // A relative file name is resolved under this fragment's app id, not under the video's
            // own tab.
            imageURI = "http://cdn-images.example/" + tab.getAppId() + "/images/" + videos[position].getThumbnailSource();
        }
        // Glide.with(this) ties the request to this fragment's lifecycle.
        Glide.with(this)
                .load(imageURI)
                .fitCenter()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource){
                        // Returning false leaves failure handling to Glide's default, and the
                        // loading spinner stays visible.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Hides the spinner; returning false lets Glide still place the drawable
                        // into thumbnailImage.
                        loadingIcon.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(thumbnailImage);

        // Tapping the card opens the video's detail screen.
        addShowDetailButton(mainRL, position, videos);

        return horizontalViewItem;
    }

    /**
     * Same card layout as the video overload, but filled from a collection; the lint warning is
     * suppressed for the concatenated count label.
     */
    @SuppressLint("SetTextI18n")
    private View getHorizontalScrollViewItem(final int position, final Tab[] collections, ViewGroup parent){
        final LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View horizontalViewItem = inflater.inflate(R.layout.horizontal_item, parent, false);

        RelativeLayout mainRL = (RelativeLayout) horizontalViewItem.findViewById(R.id.mainRelativeLayout);
        RelativeLayout layout = (RelativeLayout) mainRL.findViewById(R.id.thumbnailRL);
        TextView textView = (TextView) horizontalViewItem.findViewById(R.id.labelTextView);
        TextView labelRunningTime = (TextView) horizontalViewItem.findViewById(R.id.labelRunningTime);

        mainRL.getLayoutParams().width =(int)(200*LVATabUtilities.getScreenDensity());
        textView.setText(collections[position].getName());
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(LVATabUtilities.latoRegular);
        labelRunningTime.setTextColor(Color.WHITE);
        labelRunningTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (0.5 * (this.labelFontSize)));
        labelRunningTime.setTypeface(LVATabUtilities.latoRegular);
        // Counts every entry of the collection, for example 4 items gives "4 Videos", whatever
        // their types.
        labelRunningTime.setText(collections[position].getTabItems().size() + " Videos");

        final ImageView thumbnailImage = (ImageView) horizontalViewItem.findViewById(R.id.thumbnailImage);
        final ImageView lockSymbolImage = (ImageView) horizontalViewItem.findViewById(R.id.lockSymbolImage);
        final ProgressBar loadingIcon = (ProgressBar) horizontalViewItem.findViewById(R.id.loadingIcon);

        String imageURI;
        if (collections[position].getThumbnailSource().contains("http")){
            lockSymbolImage.setVisibility(View.GONE);
            imageURI = collections[position].getThumbnailSource();
        }
        else {
            // Same URL rule as video cards, resolved under this fragment's app id.
            imageURI = "http://cdn-images.example/" + tab.getAppId() + "/images/" + collections[position].getThumbnailSource();
        }
        Glide.with(this)
                .load(imageURI)
                .fitCenter()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource){
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        loadingIcon.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(thumbnailImage);

        // Tapping the card pushes a nested VideoTab instead of a detail screen.
        addGoToAnotherViewButton(mainRL, position, collections);

        return horizontalViewItem;
    }

    private void addRowToHorizontalLayout(TableLayout tableLayout, ArrayList<ArrayList<View>> tableRowViews){
        int sideMargin = (int) (8 * LVATabUtilities.getScreenDensity());
        // Zero width with a weight lets the TableRow split its width by weights; the weight is the
        // current column count, recomputed from the screen size on each call.
        TableRow.LayoutParams tableRowParamsNoHorizontalPadding = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowParamsNoHorizontalPadding.setMargins(0, 0, 0, 0);
        TableRow.LayoutParams tableRowParamsWithHorizontalPadding = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowParamsWithHorizontalPadding.setMargins(0, 0, sideMargin, 0);
        TableRow.LayoutParams tableRowParamsWithHorizontalPaddingFirstColumn = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, calculateNumberOfColumns());
        tableRowParamsWithHorizontalPaddingFirstColumn.setMargins(sideMargin, 0, sideMargin, 0);

        TableRow tableRow = new TableRow(LVATabUtilities.context);
        // Adds one empty spacer per entry in tableRowViews, then pads up to the column count. For
        // example, with 2 columns the first row gets 1 spacer and 1 pad, and the third row gets 3
        // spacers and no pad.
        if (this.calculateNumberOfColumns() == 1){
            for (int i=0; i < tableRowViews.size(); i++){
                tableRow.addView(new View(LVATabUtilities.context), tableRowParamsWithHorizontalPadding);
            }
            for (int i=tableRowViews.size(); i < calculateNumberOfColumns(); i++) {
                tableRow.addView(new View(LVATabUtilities.context), tableRowParamsNoHorizontalPadding);
            }
        }
        else {
            for (int i=0; i < tableRowViews.size(); i++){
                if (i==0){
                    tableRow.addView(new View(LVATabUtilities.context), tableRowParamsWithHorizontalPadding);
                }
                else {
                    tableRow.addView(new View(LVATabUtilities.context), tableRowParamsWithHorizontalPadding);
                }
            }

            for (int i = tableRowViews.size(); i < calculateNumberOfColumns(); i++) {
                tableRow.addView(new View(LVATabUtilities.context), tableRowParamsWithHorizontalPadding);
            }
        }

        // The spacer row goes in just before the row's scroll view.
        tableLayout.addView(tableRow, new TableLayout.LayoutParams());
    }

    private View returnEmptyFrameWithLoadingIcon(LayoutInflater inflater, ViewGroup container){
        // Reuses the grid layout as the placeholder, so it has the same fullScreenRL container.
        ViewGroup temporaryViewWithLoadingIcon = (ViewGroup) inflater.inflate(R.layout.fragment_grid_view, container, false);
        temporaryViewWithLoadingIcon.setBackgroundColor(Color.parseColor("#F2F2F2"));

        ProgressBar progressBar = new ProgressBar(LVATabUtilities.context);
        RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarLP);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
        // Bottom padding equal to the tab bar height lifts the spinner so it is centred above the
        // tab bar rather than behind it.
        progressBar.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());

        RelativeLayout fullScreenRL = (RelativeLayout) temporaryViewWithLoadingIcon.findViewById(R.id.fullScreenRL);
        fullScreenRL.addView(progressBar);

        return temporaryViewWithLoadingIcon;
    }

    private int calculateNumberOfColumns(){
        // Index 0 is read as width and index 1 as height.
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        int minimumThumbnailWidth = (int) (300 * LVATabUtilities.getScreenDensity()); // The minimum width of each thumbnail
        int numberOfColumns;

        // Taking the min or max of the two sides gives the right width whichever way getScreenSize
        // reports them. For example, 1080x1920 at density 3.0 gives a 900 px minimum: portrait
        // 1080/900 = 1 column, landscape 1920/900 = 2.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            int screenWidthPortrait = Math.min(screenWidth, screenHeight);
            numberOfColumns = screenWidthPortrait/minimumThumbnailWidth;
        }
        else {
            int screenWidthLandscape = Math.max(screenWidth, screenHeight);
            numberOfColumns = screenWidthLandscape/minimumThumbnailWidth;
        }

        // Integer division, so a screen narrower than 300 dp yields 0.
        return numberOfColumns;
    }

    private void addShowDetailButton(RelativeLayout mainRL, final int position, final Video[] videos){
        // Captured because this inside the anonymous listener refers to the listener, not the
        // fragment.
        final HorizontalScroll scroll = this;
        View.OnClickListener goToAnotherViewClickHandler =
                new View.OnClickListener(){
                    public void onClick(View v){
                        Log.d("BRIDENO", "Open Thumbnail Tab!");
                        // Passes this fragment's tab, not the video's, together with this
                        // fragment's position.
                        Utilities.showDetailsScreen(videos[position], tab, (android.support.v4.app.Fragment) scroll, tabPosition);
                    }
                };
        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }

    private void addPlayVideoButton(RelativeLayout mainRL, final int position, final Video[] videos){
        // "VidApp" tabs play through the in-app YouTube fragment; any other source goes to
        // Utilities.playVideo with the fixed string "0" as its second argument.
        if (this.tab.getDataSource().equals("VidApp")){
            mainRL.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    playYouTubeVideoButton(videos[position]);
                }
            });
        }
        else {
            mainRL.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utilities.playVideo(videos[position], "0");
                }
            });
        }
    }

    private void addGoToAnotherViewButton(RelativeLayout mainRL, final int position, final Tab[] collections){
        final HorizontalScroll scroll = this;
        View.OnClickListener goToAnotherViewClickHandler =
                new View.OnClickListener(){
                    public void onClick(View v){
                        Log.d("BRIDENO", "Go to a subTab!");
                        // A new VideoTab is created on each tap, pointed at the tapped
                        // collection's tab id and sharing this tab's position.
                        Fragment subTab = new VideoTab();
                        ((VideoTab) subTab).setTabId(collections[position].getTabId());
                        ((VideoTab) subTab).setTabPosition(tabPosition);
                        // Added as a child of this fragment with an empty tag.
                        Utilities.addFragmentToFragment(subTab, "", (android.support.v4.app.Fragment) scroll);
                    }
                };
        mainRL.setOnClickListener(goToAnotherViewClickHandler);
    }

    private View getGridViewItemFromTableLayout(int index){
        // Every child of the layout is cast to TableRow, so this search only works on a table
        // whose children are all TableRows.
        for (int i=0; i < this.tableLayout.getChildCount(); i++){
            TableRow row  = (TableRow) this.tableLayout.getChildAt(i);
            // Checks only the first three children; getChildAt returns null past the end, and the
            // resulting exception is swallowed below.
            for (int j=0; j < 3; j++){
                View view = row.getChildAt(j);
                try {
                    // index is boxed to an Integer, so only a tag that is an Integer with the same
                    // value matches.
                    if (view.getTag().equals(index)){
                        return view;
                    }
                }
                catch (java.lang.Exception e) {
                    // Missing child or tag; keep searching
                }
            }

        }

        // The method never returns null; a caller cannot tell a miss apart from a hit without
        // checking the view's tag.
        return new View(LVATabUtilities.context); // If it doesn't find the right view, return an empty one.
    }

    private void playYouTubeVideoButton(Video video){
        // Without a connection, a dialog is shown instead and nothing is played.
        if (LVATabUtilities.isConnected()){
            YouTubeFragment youTubeFragment = new YouTubeFragment();
            youTubeFragment.setVideoId(video.getVideoId());
            // The player is added under the tag "YouTubeFragment" at this tab's position.
            LVATabUtilities.addFragmentToCurrentFragment(youTubeFragment, "YouTubeFragment", this.tabPosition);
        }
        else {
            new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Please check your internet connection.")
                    .setMessage("An internet connection is required to play videos.")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        // Empty handler; the button's default behaviour dismisses the dialog.
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    }

    public String getTabId() {
        return tabId;
    }

    /**
     * Must be called before the fragment's view is created; changing it later has no effect until
     * onCreateView runs again.
     */
    public void setTabId(String tabId) {
        this.tabId = tabId;
    }
}
