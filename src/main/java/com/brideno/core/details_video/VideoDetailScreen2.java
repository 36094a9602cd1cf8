/*
 * Builds and drives a full-screen detail view for one video, looked up by videoId in the shared
 * LVATabUtilities maps. onCreateView either fetches the video's data first and then rebuilds
 * itself by detaching and re-attaching the fragment, or collects the up-next list, chapters and
 * colour settings and hands off to setUpDetailScreen. setUpDetailScreen inflates the layout and
 * picks click handlers for play, download, delete and purchase from the purchase and download
 * state. The selected tab label in chaptersOrDescriptionBeingDisplayed decides which of up to
 * three adapters the one shared RecyclerView shows. Download progress arrives through the
 * DownloadCallback methods, and resetFragment re-runs onCreateView whenever the video, its
 * download state or the up-next list changes.
 */
package com.brideno.core.details_video;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brideno.core.Chapter;
import com.brideno.core.Comment;
import com.brideno.core.Comments;
import com.brideno.core.IntegrationPivotshare;
import com.brideno.core.IntegrationVHX;
import com.brideno.core.LVAButtonGroup;
import com.brideno.core.LVAConstants;
import com.brideno.core.LVAFragment;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.R;
import com.brideno.core.Tab;
import com.brideno.core.TabItem;
import com.brideno.core.Utilities;
import com.brideno.core.Video;
import com.brideno.core.details_video.views.ExpandableTextView;
import com.brideno.core.details_video.views.StickyNestedscrollview;

import java.util.ArrayList;
import java.util.List;

public class VideoDetailScreen2 extends LVAFragment implements DownloadCallback {


    /**
     * Looked up again from LVATabUtilities.vidAppVideos on every onCreateView, so it always
     * matches the current videoId.
     */
    public Video video;

    /**
     * -1 means "not set yet"; onCreateView then derives it from the tab's one-based position
     * string, and it is passed on to the purchase screen.
     */
    public int tabPosition = -1;
    /**
     * Key into the shared video, tab-item and download-task maps. It must be set before the view
     * is created. An up-next click replaces it and then rebuilds the fragment.
     */
    public String videoId;
    public Tab tab;
    /**
     * Holds one of the tab labels "Chapters", "Up Next" or "Comments".
     * updateAboutAndChaptersButton matches it to choose the RecyclerView adapter. Any other value,
     * such as the initial empty string, leaves the adapter as it is.
     */
    private String chaptersOrDescriptionBeingDisplayed = "";
    public int descriptionBackgroundHEX;
    public int descriptionFontHEX;
    /**
     * Highlight colour with its alpha forced to 0xBB. It is used for the selected tab text, the
     * tab indicator and the hidden round button.
     */
    int colorHex;
    private RecyclerView recyclerView;
    private UpNextAdapter2 adapter;
    private ArrayList<Chapter> chapters ;
    private ChaptersArrayAdapter2 chapterAdapter;
    /**
     * Videos listed after the current one in its tab. The field survives resetFragment, so a
     * trimmed list from an up-next click is reused. Null makes onCreateView rebuild it from the
     * tab.
     */
    private List<Video> upNextVideosArray = null;
    private CommentsAdapter commentsAdapter;

    private EditText txtComment;
    /**
     * Root of the inflated detail layout. The download callbacks look up the progress bar and the
     * text views inside it, so they need the view to have been created first.
     */
    private ViewGroup fullScreenPreview;
    private ImageView ivDownload;
    private ExpandableTextView tvExpandDescription;
    private RelativeLayout thumbnailLayout;
    private ImageView ivExpand;

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        // The custom animation is loaded from the resource only when the superclass supplies none.
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getContext(), nextAnim);
        }
        // Only the entering animation gets a listener. Fullscreen and portrait lock are applied
        // once it ends, and onDestroy undoes both.
        if (anim != null && enter) {
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LVATabUtilities.setFullscreen(getActivity());
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }

            });
        }
        return anim;
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        LVATabUtilities.exitFullscreen(getActivity());

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A download started from an earlier instance of this screen is still registered under the
        // same videoId. Re-pointing its callback here and calling startDownload restores the
        // progress bar and the cancel button.
        VideoDownloadTask downloadTask = LVATabUtilities.videoDownloadTasks.get(videoId);
        if (downloadTask != null) {
            downloadTask.setDownloadCallback(this);
            startDownload();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.d("BRIDENO", "VideoDetailScreen onCreateView");

        // Throws if videoId has no entry in the shared video map, because video is dereferenced on
        // the next line.
        video = LVATabUtilities.vidAppVideos.get(videoId);
        // Video data not loaded yet for this data source: show a progress dialog and fetch it. The
        // fragment then rebuilds itself once the fetch returns.
        if (!video.isLoadData && LVATabUtilities.getDataSource().equals("Pivotshare")) {
            final ProgressDialog progressDialog = LVATabUtilities.getProgressDialog(getContext());
            IntegrationPivotshare.getMedia(videoId, new IntegrationPivotshare.ListenerResponse() {
                @Override
                public void success(String content) {
                    progressDialog.dismiss();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down, R.anim.slide_in_down, R.anim.slide_out_down);
                    // Detaching and re-attaching makes onCreateView run again, this time with the
                    // fetched data.
                    transaction.detach(VideoDetailScreen2.this).attach(VideoDetailScreen2.this).commitAllowingStateLoss();
                }

                @Override
                public void fail(String content) {
                    progressDialog.dismiss();
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, R.style.FullScreenDialogStyle)
                            .setTitle("Error")
                            .setMessage("Something went wrong. Please try again later.")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Going back closes this screen, because it has no data to
                                    // show.
                                    getActivity().onBackPressed();

                                }
                            }).show();
                }
            });
            // Only a placeholder view comes from the superclass while the fetch is in flight.
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            colorHex = Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX"));
            // Keeps the RGB bits and replaces the alpha with 0xBB. Example: "FF5500" parses to
            // 0xFFFF5500, then masking with 0xffffff gives 0x00FF5500, and OR-ing gives
            // 0xBBFF5500.
            colorHex = 0xbb000000 | (colorHex & 0xffffff);

            tab = LVATabUtilities.vidAppTabs.get(video.getTabId());

            // ====================FIND UP NEXT VIDEOS ARRAY=================================
            if (tab != null) {
                // The list is built only when the field is null, so a list already trimmed by an
                // up-next click is kept across resetFragment.
                if (this.upNextVideosArray == null) {
                    this.upNextVideosArray = new ArrayList<>();

                    ArrayList<TabItem> itemList = tab.getItemList();
                    if (itemList != null && itemList.size() > 0) {
                        boolean currentVideoFound = false;

                        // Example: tab items A, B, C, B, D with videoId B give an up-next list of
                        // C and D.
                        for (TabItem tabItem : itemList) {
                            // Checked before the match below sets currentVideoFound, so the current video
                            // itself is never added. Later entries with the same child id are
                            // skipped too.
                            if (currentVideoFound && !videoId.equals(tabItem.getChildId())) {
                                // Tab items without a Video object are left out of the list.
                                Video v = tabItem.getVideo();
                                if (v != null) {
                                    upNextVideosArray.add(v);
                                }

                            }

                            if (videoId.equals(tabItem.getChildId())) {
                                currentVideoFound = true;
                            }
                        }
                    }
                }
            }

            // Without a tab the list stays empty rather than null, so later size checks are
            // simple.
            if (this.upNextVideosArray == null) {
                this.upNextVideosArray = new ArrayList<>();
            }
            // ==============================================================================

            chapters = video.getChapterList();

            if (this.tabPosition == -1 && tab != null) {
                // Converts the one-based position string to a zero-based index, for example "3"
                // becomes 2. parseInt throws if the string is not numeric.
                tabPosition = Integer.parseInt(tab.getPosition()) - 1;
            }

            if (video.getProduct() != null) {
                if (video.getProduct().getPurchased()) {
                    // Only a starting value. setUpDetailScreen overwrites it whenever it finds
                    // chapters or sets the first tab.
                    chaptersOrDescriptionBeingDisplayed = "Chapters";
                }
            }

            String colorScheme = "Light";
            if (LVATabUtilities.appProperties.get("ColorScheme") != null) {
                colorScheme = LVATabUtilities.appProperties.get("ColorScheme");
            }
            // Any ColorScheme value other than "Dark", including a missing one, gives white
            // background with black text.
            descriptionBackgroundHEX = colorScheme.equals("Dark") ? Color.parseColor("#101010") : Color.WHITE;
            descriptionFontHEX = colorScheme.equals("Dark") ? Color.WHITE : Color.BLACK;


            return setUpDetailScreen(inflater, container);
        }

    }

    /**
     * Builds the whole view tree for the current video and wires it up. It also sets several
     * fields: recyclerView, the three adapters, ivDownload, fullScreenPreview and the selected
     * tab. It ends by calling updateAboutAndChaptersButton so the first tab's list is shown.
     */
    public ViewGroup setUpDetailScreen(LayoutInflater inflater, ViewGroup container) {

        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);

        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        // Sizes are derived from the larger screen side, so the result does not depend on the
        // current orientation.
        int max = Math.max(screenHeight, screenWidth);
        int min = Math.min(screenHeight, screenWidth);

        fullScreenPreview = (ViewGroup) inflater.inflate(R.layout.layout_detail_screen, container, false);

        StickyNestedscrollview nestedscrollview = (StickyNestedscrollview) fullScreenPreview.findViewById(R.id.scrollView);

        //set up comment

        txtComment = (EditText) fullScreenPreview.findViewById(R.id.txtComment);
        txtComment.setTextColor(descriptionFontHEX);
        txtComment.setImeActionLabel("Send", EditorInfo.IME_ACTION_DONE);
        // Handles only the keyboard's Done action, which is relabelled "Send". Returning true
        // consumes the action; any other action returns false and gets default handling.
        txtComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (!LVATabUtilities.isConnected()) {
                        new AlertDialog.Builder(LVATabUtilities.mainActivity, R.style.FullScreenDialogStyle)
                                .setTitle("Error")
                                .setMessage("No internet connection.Please try again !")
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                }).show();
                    } else {
                        // Whitespace-only input is cleared and not posted.
                        if (TextUtils.isEmpty(txtComment.getText().toString().trim())) {
                            txtComment.setText("");
                            LVATabUtilities.hideKeyboard();
                        } else {
                            IntegrationVHX.postComment(videoId, txtComment.getText().toString().trim(), new IntegrationVHX.ListenerResponse<Comment>() {

                                @Override
                                public void success(Comment content) {
                                    LVATabUtilities.hideKeyboard();
                                    txtComment.setText("");
                                    // A successful post is inserted at the top of the list and the
                                    // list scrolls to it. The list may show a different tab at
                                    // that moment.
                                    commentsAdapter.addItemAtFirst(content);
                                    recyclerView.scrollToPosition(0);

                                }

                                @Override
                                public void fail() {
                                    new AlertDialog.Builder(LVATabUtilities.mainActivity, R.style.FullScreenDialogStyle)
                                            .setTitle("Error")
                                            .setMessage("Something went wrong. Please try again later.")
                                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            }).show();

                                }
                            });
                        }
                    }

                    handled = true;
                }
                return handled;
            }
        });
        ImageView thumbnail = (ImageView) fullScreenPreview.findViewById(R.id.thumbnail);
        final RelativeLayout previewRL = (RelativeLayout) fullScreenPreview.findViewById(R.id.previewRL);

        final ImageView ivClose = (ImageView) fullScreenPreview.findViewById(R.id.ivClose);
        ivClose.setColorFilter(Color.WHITE);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        ivDownload = (ImageView) fullScreenPreview.findViewById(R.id.ivDownload);

        //click to play trailer

        if (!TextUtils.isEmpty(video.getPivotsharePreviewVideoUrl())) {
            previewRL.setVisibility(View.VISIBLE);
            previewRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.playVideo(video, "0");
                }
            });

            ivDownload.setVisibility(View.GONE);
        }

        String colorScheme = "Light";
        if (LVATabUtilities.appProperties.get("ColorScheme") != null) {
            colorScheme = LVATabUtilities.appProperties.get("ColorScheme");
        }


        String imageURI = "";


        // With no tab, imageURI stays the empty string and Glide is given that.
        if (this.tab != null) {
            // For the three data sources checked here, the video's own thumbnail source is used as
            // is.
            if (tab.dataSource.equals("VHX") || (tab.getProperties() != null && tab.getProperties().get("DataSource") != null && tab.getProperties().get("DataSource").equals("YouTube")) || this.tab.getDataSource().equals("Pivotshare")) {
                imageURI = video.getThumbnailSource();
            } else {
                String nameImg = null;

                // Order of preference: "medium" thumbnail, then "large", then the thumbnail
                // source.
                if (video.getThumbnails() != null) {
                    if (!TextUtils.isEmpty(video.getThumbnails().get("medium"))) {
                        nameImg = video.getThumbnails().get("medium");
                    }

                    if (TextUtils.isEmpty(nameImg)) {
                        if (!TextUtils.isEmpty(video.getThumbnails().get("large"))) {
                            nameImg = video.getThumbnails().get("large");
                        }
                    }

                }

                if (TextUtils.isEmpty(nameImg)) {
                    nameImg = video.getThumbnailSource();
                }


                // Any name containing "http" is treated as a full URL. Other names are placed
                // under a fixed image path built from the tab's app id.
                if (nameImg.contains("http")) {
                    imageURI = nameImg;
                } else {
                    imageURI = "http://media.example/" + this.tab.getAppId() + "/images/" + nameImg;
                }
            }


        }


        Glide.with(this).load(imageURI).fitCenter().into(thumbnail);
        // Set up the background

        LinearLayout mainLinearLayout = (LinearLayout) fullScreenPreview.findViewById(R.id.mainLinearLayout);
        mainLinearLayout.setBackgroundColor(descriptionBackgroundHEX);


        // Set up Title's TextView
        TextView title = (TextView) fullScreenPreview.findViewById(R.id.fullScreenPreviewVideoTitle);

        title.setTextColor(descriptionFontHEX);

        title.setText(video.getTitle().trim());
        title.setTypeface(LVATabUtilities.latoRegular);
        // Example on a 1920-pixel long side: padding is 76, the round button is 114, and that is
        // under the cap of 40 dp (120 px at density 3). The play button is then 171 px.
        int paddingBelowRunningTimeIfThereAreNoChaptersAndNoDownloadButton = (int) (0.04*max);
        int roundButtonWidth = (int) (1.5 * paddingBelowRunningTimeIfThereAreNoChaptersAndNoDownloadButton);
        roundButtonWidth = Math.min(roundButtonWidth, (int)(40 * LVATabUtilities.getScreenDensity()));

        // The button is built with the 0xBB-alpha highlight and a white icon. It is created again
        // further down before anything places it in the layout.
        ImageButton playButton = LVATabUtilities.createRoundButton("play2", (int) (1.5 * roundButtonWidth), Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")) & 0xffffff | 0xBB000000, Color.WHITE);

        TextView runningTime = (TextView) fullScreenPreview.findViewById(R.id.fullScreenPreviewRunningTime);

        // Running Time
        if (!video.getOriginalFilename().toLowerCase().endsWith(".pdf")) {
            runningTime.setText("Running Time: " + video.getRunningTime() + (video.getRunningTime().equals("1") ? " minute" : " minutes"));
        } else {
            playButton.setImageResource(R.drawable.pdf_play);
            playButton.setColorFilter(Color.WHITE);
        }

        runningTime.setTextColor(Color.rgb(153, 153, 153));
        runningTime.setTypeface(LVATabUtilities.latoRegular);
        runningTime.setPadding(0, 0, 0, LVATabUtilities.dpToPx(7));

        TabLayout tabLayout = (TabLayout) fullScreenPreview.findViewById(R.id.tabLayout);
        tabLayout.setTabTextColors(descriptionFontHEX, colorHex);
        tabLayout.setSelectedTabIndicatorColor(colorHex);
        tabLayout.setBackgroundColor(colorScheme.equals("Dark") ? Color.parseColor("#1A1A1A") : Color.parseColor("#f5f5f5"));

        recyclerView = (RecyclerView) fullScreenPreview.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration horizontalDividerItemDecoration = new DividerItemDecoration(LVATabUtilities.context, DividerItemDecoration.VERTICAL);
        Drawable horizontalDivider = ContextCompat.getDrawable(getActivity(), R.drawable.recyclerview_divider);
        horizontalDividerItemDecoration.setDrawable(horizontalDivider);
        recyclerView.addItemDecoration(horizontalDividerItemDecoration);
        // Both calls turn off the list's own nested scrolling, leaving scrolling to the outer
        // sticky scroll view.
        recyclerView.setNestedScrollingEnabled(false);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
        // Bottom margin is set to the tab bar height.
        lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, LVATabUtilities.getTabBarHeight());
        recyclerView.setLayoutParams(lp);

        // Tab labels in display order: Chapters, Up Next, Comments. Each is added only if its
        // content exists, and the first one added becomes the displayed list.
        List<String> textTabs = new ArrayList<>();

        if (chapters != null && chapters.size() > 0) {
            chaptersOrDescriptionBeingDisplayed = "Chapters";
            textTabs.add("Chapters");

            recyclerView.setVisibility(View.VISIBLE);

            chapterAdapter = new ChaptersArrayAdapter2(LVATabUtilities.mainActivity.getLayoutInflater(), LVATabUtilities.mainActivity, screenHeight, Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")), descriptionFontHEX, false,
                    new ChaptersArrayAdapter2.OnItemClickListener() {
                        @Override
                        public void onItemClick(Chapter item, int position) {
                            // Tapping a chapter before purchase opens the purchase flow. After
                            // purchase it plays from that chapter's entry time.
                            if (!video.isPurchased()) {
                                purchaseButtonClicked();
                            } else {
                                int videoStatus = video.isDownloaded();
                                Log.d("BRIDENO", "videoStatus - " + videoStatus);
                                Utilities.playVideo(video, chapters.get(position).getVideoEntryTime());
                            }
                        }
                    });
            recyclerView.setAdapter(chapterAdapter);
            // Sets the chapters
            chapterAdapter.setDataSource(chapters);
        }

        if (upNextVideosArray != null && upNextVideosArray.size() > 0) {

            recyclerView.setVisibility(View.VISIBLE);
            adapter = new UpNextAdapter2(LVATabUtilities.mainActivity.getLayoutInflater(), descriptionFontHEX,
                    new UpNextAdapter2.OnItemClickListener() {
                        @Override
                        public void onItemClick(Video item, int position) {

                            // Shadows the field video. The tapped up-next entry becomes the new
                            // videoId.
                            Video video = upNextVideosArray.get(position);

                            videoId = video.getVideoId();

                            // Example: with up-next list C, D, E, tapping D (position 1) leaves E
                            // for the next screen. Tapping the last entry sets the list to null,
                            // so onCreateView rebuilds it from the tab.
                            if (upNextVideosArray.size() - 1 > position) {
                                upNextVideosArray = upNextVideosArray.subList(position + 1, upNextVideosArray.size());
                            } else {
                                upNextVideosArray = null;
                            }

                            resetFragment();

                        }
                    });
            // Up Next becomes the displayed list only if there is no Chapters tab before it.
            if (textTabs.size() == 0) {
                chaptersOrDescriptionBeingDisplayed = "Up Next";
                recyclerView.setAdapter(adapter);
            }

            textTabs.add("Up Next");

            adapter.setDataSource(upNextVideosArray);
        }
        // Only this app gets the comment tab

        if (LVATabUtilities.getAppId().equals("SampleFitness")) {
            recyclerView.setAdapter(adapter);
            commentsAdapter = new CommentsAdapter(LVATabUtilities.mainActivity.getLayoutInflater(), LVATabUtilities.context, descriptionFontHEX);

            if (textTabs.size() == 0) {
                chaptersOrDescriptionBeingDisplayed = "Comments";
                recyclerView.setAdapter(commentsAdapter);
            }
            textTabs.add("Comments");

            // Comments cached on the video are shown at once. The request below replaces them when
            // it succeeds and leaves them untouched when it fails.
            if (video.comments != null && video.comments.comments != null)
                commentsAdapter.setDataSource(video.comments.comments);

            IntegrationVHX.getCommentVideo(video.getVideoId(), null, new IntegrationVHX.ListenerResponse<Comments>() {
                @Override
                public void success(Comments content) {

                    video.comments = content;
                    if (video.comments != null && video.comments.comments != null) {
                        commentsAdapter.setDataSource(video.comments.comments);
                    }

                }

                @Override
                public void fail() {

                }
            });
        }

        // Set up the tabLayout
        if (textTabs.size() == 0) {
            tabLayout.setVisibility(View.GONE);

        } else {
            // One custom tab view is built per label. The label string is also stored as the tab's
            // tag, and the selection listener reads it back.
            for (int i = 0; i < textTabs.size(); i++) {


                RelativeLayout tabLinearLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, tabLayout, false);

                ImageView img = (ImageView) tabLinearLayout.findViewById(R.id.tabIcon);

                TextView tabLabel = (TextView) tabLinearLayout.findViewById(R.id.tabLabel);
                tabLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                img.setVisibility(View.GONE);
                tabLabel.setPadding(tabLabel.getPaddingLeft(), LVATabUtilities.dpToPx(10), tabLabel.getPaddingRight(), LVATabUtilities.dpToPx(10));
                tabLabel.setText(textTabs.get(i).toUpperCase());
                tabLabel.setTypeface(LVATabUtilities.latoRegular);


                // Every tab except the last gets a 2 dp grey separator line.
                if (i < textTabs.size() - 1) {


                    View lineTab = tabLinearLayout.findViewById(R.id.lineTab);
                    lineTab.getLayoutParams().width = LVATabUtilities.dpToPx(2);
                    lineTab.setBackgroundColor(Color.parseColor("#878787"));
                    lineTab.setVisibility(View.VISIBLE);
                }


                // The first tab starts highlighted, matching the list chosen above.
                if (i == 0) {

                    tabLabel.setTextColor(colorHex);

                } else {

                    tabLabel.setTextColor(descriptionFontHEX);
                }


                TabLayout.Tab t = tabLayout.newTab();
                t.setTag(textTabs.get(i));
                t.setCustomView(tabLinearLayout);
                tabLayout.addTab(t);


            }

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    TextView tabLabel = (TextView) tab.getCustomView().findViewById(R.id.tabLabel);

                    tabLabel.setTextColor(colorHex);


                    // The tag holds the tab's label string. Copying it here and calling
                    // updateAboutAndChaptersButton swaps the list.
                    chaptersOrDescriptionBeingDisplayed = tab.getTag().toString();

                    updateAboutAndChaptersButton();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {


                    TextView tabLabel = (TextView) tab.getCustomView().findViewById(R.id.tabLabel);

                    tabLabel.setTextColor(descriptionFontHEX);


                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

        tvExpandDescription = (ExpandableTextView) fullScreenPreview.findViewById(R.id.tvExpandDescription);
        tvExpandDescription.setTextColor(descriptionFontHEX);
        ivExpand = (ImageView) fullScreenPreview.findViewById(R.id.ivExpand);
        ivExpand.setColorFilter(descriptionFontHEX);

        // The expand icon is handed to the text view. The click handler below keeps the icon
        // drawable in step with the expanded state.
        tvExpandDescription.setToggleButton(ivExpand);

        ivExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvExpandDescription.isExpanded()) {
                    tvExpandDescription.collapse();
                    ivExpand.setImageResource(R.drawable.ic_expand_more);
                } else {
                    tvExpandDescription.expand();
                    ivExpand.setImageResource(R.drawable.ic_expand_less);

                }
            }
        });

        String unformattedDescription;
        // The literal text "null" counts as no description. The subtitle is then used, and an
        // empty string if that is empty too.
        if (!TextUtils.isEmpty(video.getDescription()) && !video.getDescription().equals("null")) {
            unformattedDescription = video.getDescription();
        } else {
            unformattedDescription = video.getSubtitle();
        }

        if (TextUtils.isEmpty(unformattedDescription))
            unformattedDescription = "";

        tvExpandDescription.setTypeface(LVATabUtilities.latoRegular);
        tvExpandDescription.setCharSequence(unformattedDescription.trim());

        Log.d("BRIDENO", "Showing description - " + unformattedDescription);

        // Without tabs, show the full description
        if (tabLayout.getVisibility() == View.GONE) {
            tvExpandDescription.expand();
            ivExpand.setImageResource(R.drawable.ic_expand_less);
        }

        // Set up the right side view
        RelativeLayout titleRunningTimeAndButtonsRL = (RelativeLayout) fullScreenPreview.findViewById(R.id.titleRunningTimeAndButtonsRL);

        // Set up the progress bar


        ProgressBar progressBar = (ProgressBar) fullScreenPreview.findViewById(R.id.fullScreenPreviewProgressBar);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        // Example: on a 1080-pixel-wide screen with 114-pixel round buttons, the bar is 1080 - 570
        // = 510 px wide.
        int progressBarMaxWidth = screenWidth - (5 * roundButtonWidth);
        params.width = progressBarMaxWidth;
        params.setMargins(0, 0, LVATabUtilities.dpToPx(10), 0);

        final TextView price = (TextView) fullScreenPreview.findViewById(R.id.fullScreenPreviewPrice);

        Log.d("VIDAPP", "VideoDetailScreen - Preview video is available.");

        // This new play button is the one that gets the click handler and is added to the
        // thumbnail.
        playButton = LVATabUtilities.createRoundButton("play2", (int) (1.5 * roundButtonWidth), Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")) & 0xffffff | 0xBB000000, Color.WHITE);
        if (video.getOriginalFilename().toLowerCase().endsWith(".pdf")) {
            playButton.setImageResource(R.drawable.pdf_play);
            playButton.setColorFilter(Color.WHITE);
        }
        ImageButton downloadCancelButton = LVATabUtilities.createRoundButton("close", (1 * roundButtonWidth), Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")) & 0xffffff | 0xBB000000, Color.WHITE);

        // Default handler that does nothing. It stays in place when an unpurchased video has a
        // preview.
        View.OnClickListener downloadButtonOC = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };

        // Commenting is enabled only for a logged-in user. The field is shown only on the Comments
        // tab.
        if (LVATabUtilities.isVHXUserLoggedIn()) {
            txtComment.setHint("Write a comment...");
            txtComment.setEnabled(true);
        }

        final View.OnClickListener playButtonOC;

        // Free videos count as purchased. Product id "0" or "Free" hides the price and the
        // trailer.
        if (video.isPurchased() || video.getProductId().equals("0") || video.getProductId().equals("Free")) {
            price.setVisibility(View.GONE);
            previewRL.setVisibility(View.GONE);
            // Set up download button onClickListener

            Log.e("BRIDENO", "isDownloaded - " + video.isDownloaded());
            Log.e("BRIDENO", "VIDEO_DOWNLOADED - 2");
            // Already downloaded: the download icon becomes delete, and play streams or plays from
            // time "0".
            if (video.isDownloaded() == LVAConstants.VIDEO_DOWNLOADED) {
                ivDownload.setImageResource(R.drawable.ic_delete_download);

                downloadButtonOC = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("BRIDENO", "Delete video!");
                        // "Yes" is the negative button and runs the delete. "Cancel" is the
                        // positive one and only restores fullscreen.
                        new AlertDialog.Builder(LVATabUtilities.mainActivity, R.style.FullScreenDialogStyle)
                                .setTitle("Are you sure you would like to delete this video?")
                                .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        video.deleteVideo(LVATabUtilities.context);
                                        // Rebuilding re-reads isDownloaded, so the download
                                        // handlers replace the delete handlers.
                                        resetFragment();

                                    }
                                })
                                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        LVATabUtilities.setFullscreen(getActivity());

                                    }
                                })
                                .show();

                    }
                };

                // Set up playButton onClickListener
                playButtonOC = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("BRIDENO", "playButton Main Video Clicked!");
                        Utilities.playVideo(video, "0");
                    }
                };
            } else {

                downloadButtonOC = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!LVATabUtilities.isConnected()) {
                            new AlertDialog.Builder(LVATabUtilities.mainActivity, R.style.FullScreenDialogStyle)
                                    .setTitle("Please check your internet connection.")
                                    .setMessage("An internet connection is required to purchase videos.")
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            LVATabUtilities.setFullscreen(getActivity());

                                        }
                                    }).show();
                        } else {
                            Log.e("BRIDENO", "Download video 5!");
                            downloadVideo();
                        }
                    }
                };


                // Set up playButton onClickListener
                playButtonOC = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.d("BRIDENO", "playButton Main Video Clicked!");
                        // For PDFs, play starts a download instead of playback.
                        if (video.getOriginalFilename().toLowerCase().endsWith(".pdf")) {
                            downloadVideo();
                        } else {
                            Utilities.playVideo(video, "0");
                        }

                    }
                };
            }
        } else    // The user has not purchased this video
        {
            // Not purchased: play shows the preview if there is one. Otherwise both play and
            // download open the purchase flow.
            if (video.hasPreviewVideo()) {
                View.OnClickListener playPreviewOL = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("BRIDENO", "playButton Preview Clicked!");
                        Utilities.playVideo(video.getPreviewVideo(), "0");
                    }
                };

                playButtonOC = playPreviewOL;
            } else {

                View.OnClickListener purchaseButtonClickedOL = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        purchaseButtonClicked();
                    }

                };

                // Override the default downloadVideoOnClickListener with the
                // purchase button's onClickListener.
                downloadButtonOC = purchaseButtonClickedOL;

                // Override the default playVideoOnClickListener with the
                // purchase button's onClickListener.
                playButtonOC = purchaseButtonClickedOL;
            }
        }

        // Set onClickListeners

        ivDownload.setOnClickListener(downloadButtonOC);

        // The same handler goes on the button and, below, on the whole thumbnail area. A tap
        // anywhere on the thumbnail acts like pressing play.
        playButton.setOnClickListener(playButtonOC);
        ((RelativeLayout.LayoutParams) playButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((RelativeLayout.LayoutParams) playButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) playButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

        thumbnailLayout = (RelativeLayout) fullScreenPreview.findViewById(R.id.thumbnailLayout);
        thumbnailLayout.addView(playButton);
        thumbnailLayout.setOnClickListener(playButtonOC);

        fullScreenPreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the scroll view is reset to the top only after
                // the first layout pass.
                fullScreenPreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                nestedscrollview.scrollTo(0, 0);
            }
        });
        // Hidden placeholder placed right of the progress bar. changeRoundButtonToCancelButton
        // finds it by the "RoundButton" tag and turns it into the cancel button.
        ImageButton roundButton = LVATabUtilities.createRoundButton("delete", (1 * roundButtonWidth), colorHex, Color.WHITE);

        roundButton.setTag("RoundButton");
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams) roundButton.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.fullScreenPreviewProgressBar);
        titleRunningTimeAndButtonsRL.addView(roundButton);

        roundButton.setVisibility(View.GONE);

        this.updateAboutAndChaptersButton();

        return fullScreenPreview;
    }

    /**
     * Detach/attach runs onCreateView again using the current fields, for example a new videoId. The
     * commit goes through even after state was saved. Any other exception is only logged.
     */
    private void resetFragment() {
        try {
            // Detaching and re-attaching destroys and recreates the view. onDestroyView drops the
            // download callback, and onCreateView runs again from the fields.
            getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the comment field, then points the shared RecyclerView at the adapter for the current
     * tab label. Only the Comments tab shows the field again. If that adapter was never created,
     * the exception is caught and logged, and the list keeps the adapter it was given.
     */
    public void updateAboutAndChaptersButton() {
        txtComment.setVisibility(View.GONE);
        try {
            if (chaptersOrDescriptionBeingDisplayed.equals("Chapters")) {
                recyclerView.setAdapter(chapterAdapter);
                chapterAdapter.notifyDataSetChanged();
            } else if (chaptersOrDescriptionBeingDisplayed.equals("Up Next")) {
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else if (chaptersOrDescriptionBeingDisplayed.equals("Comments")) {
                recyclerView.setAdapter(commentsAdapter);
                commentsAdapter.notifyDataSetChanged();
                txtComment.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lets the first resume skip fullscreen, which the enter animation's end handler applies.
     * Later resumes, such as returning from playback, set it here.
     */
    private boolean isFirst = true;

    @Override
    public void onResume() {
        super.onResume();
        if (!isFirst) {
            LVATabUtilities.setFullscreen(getActivity());
        }
        isFirst = false;
    }

    public void purchaseButtonClicked() {
        Log.d("BRIDENO", "purchaseButton Clicked!");

        Log.d("BRIDENO", "Product ID " + video.getProductId());

        // When a purchase screen is already open, this goes back to it instead of opening another.
        if (LVATabUtilities.purchaseScreenAlreadyLoaded()) {
            LVATabUtilities.mainActivity.onBackPressed();
        } else {

            // && binds tighter than ||. The "no products" alert shows only when the data source is
            // not the first one named, and the product id is empty, or is the two-character text
            // of two quotes while the basic-info data source is not the second one named.
            if (!LVATabUtilities.getDataSource().equals("Pivotshare") && (TextUtils.isEmpty(video.getProductId()) || video.getProductId().equals("\"\"") && !LVATabUtilities.appBasicInfo.get("DataSource").equals("Kajabi"))) {
                new AlertDialog.Builder(LVATabUtilities.mainActivity, R.style.FullScreenDialogStyle).setMessage("Sorry, there are no products for this video").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }

                }).show();
            } else {

                String colorScheme = "Light";
                if (LVATabUtilities.appProperties.get("ColorScheme") != null) {
                    colorScheme = LVATabUtilities.appProperties.get("ColorScheme");
                }

                // The purchase screen gets the highlight colour, white, and background and text
                // colours from the colour scheme, plus tabPosition.
                Utilities.purchaseVideo(
                        this.video.getVideoId(),
                        this.video,
                        Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")),
                        Color.WHITE,
                        colorScheme.equals("Dark") ? Color.parseColor("#141414") : Color.WHITE,
                        colorScheme.equals("Dark") ? Color.WHITE : Color.BLACK,
                        this.tabPosition);
            }

        }
    }

    /**
     * Starts a download of the current video unless a task is already registered under the same
     * videoId. The task is put in the shared map before it starts, so a later instance of this
     * screen can find it in onActivityCreated.
     */
    public void downloadVideo() {

        Boolean downloadInProgress = false;

        downloadInProgress = (LVATabUtilities.videoDownloadTasks.get(videoId) != null);

        if (downloadInProgress) {

            new AlertDialog.Builder(LVATabUtilities.mainActivity, R.style.FullScreenDialogStyle)
                    .setTitle("Another download is currently in progress!")
                    .setMessage("This download will start once your other downloads are complete.")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    LVATabUtilities.setFullscreen(getActivity());

                                }
                            }).show();
        } else {

            VideoDownloadTask videoDownloadTask = new VideoDownloadTask(LVATabUtilities.context, video);
            videoDownloadTask.setDownloadCallback(this);
            LVATabUtilities.videoDownloadTasks.put(videoId, videoDownloadTask);


            String urlDownload = "";

            // For this data source the helper is handed only the id and the task, and it starts
            // the download itself.
            if (video.getDataSource().equals("VHX")) {
                Log.e("BRIDENO", "Downloading VHX video!");

                LVATabUtilities.downloadVHXVideo(video.getVideoId(), videoDownloadTask);

            } else {
                urlDownload = video.getDownloadFileUrl();

                urlDownload += "&download=1";

                urlDownload = urlDownload.replaceFirst("^http://", "https://");

                if (video.getOriginalFilename().toLowerCase().endsWith(".pdf")) {

                    urlDownload = LVATabUtilities.getUrlPDF(video.getOriginalFilename());
                }

                videoDownloadTask.execute(new String[]{urlDownload});
            }

        }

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

    /**
     * The id must name an entry in the shared video map before the view is created.
     */
    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public int getTabPosition() {
        return tabPosition;
    }

    /**
     * A value other than -1 set here keeps onCreateView from deriving the position from the tab.
     */
    public void setTabPosition(int tabPosition) {
        this.tabPosition = tabPosition;
    }

    /**
     * Cancels the running task if there is one and unregisters it. It deletes the video's stored
     * data and then rebuilds the screen in its not-downloaded state.
     */
    public void cancelVideoDownload() {
        Log.e("BRIDENO", "CANCEL VIDEO DOWNLOADED");
        VideoDownloadTask videoDownloadTask = LVATabUtilities.videoDownloadTasks.get(videoId);
        if (videoDownloadTask != null) {
            videoDownloadTask.cancel(true);
        }
        LVATabUtilities.videoDownloadTasks.remove(videoId);
        video.deleteVideo(LVATabUtilities.context);

        LVATabUtilities.videoDownloadTasks.remove(videoId);
        resetFragment();
    }

    public void changeRoundButtonToCancelButton() {

        String roundButtonTag = "RoundButton";
        // Set up the button icons
        ViewGroup titleRunningTimeAndButtonsRL = (ViewGroup) LVATabUtilities.mainActivity.findViewById(R.id.titleRunningTimeAndButtonsRL);
        ImageButton roundButton = (ImageButton) titleRunningTimeAndButtonsRL.findViewWithTag(roundButtonTag);
        roundButton.setVisibility(View.VISIBLE);
        roundButton.setImageResource(R.drawable.delete_filled);

        // Example: a 114-pixel-wide button gets 28 px padding on each side.
        int specialPadding = roundButton.getLayoutParams().width / 4;

        roundButton.setPadding(specialPadding, specialPadding, specialPadding, specialPadding);


        roundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cancelVideoDownload();
            }
        });
    }

    /**
     * Transparent text keeps the title and running time taking up their layout space while the
     * progress bar sits in that area.
     */
    public void hideVideoTitleAndRunningTime() {
        TextView runningTime = (TextView) fullScreenPreview.findViewById(R.id.fullScreenPreviewRunningTime);
        runningTime.setTextColor(Color.TRANSPARENT);

        TextView title = (TextView) fullScreenPreview.findViewById(R.id.fullScreenPreviewVideoTitle);
        title.setTextColor(Color.TRANSPARENT);
    }

    /**
     * Called by the task when it starts and from onActivityCreated. It needs fullScreenPreview and
     * the tagged round button to exist already.
     */
    @Override
    public void startDownload() {
        ProgressBar progressBar = (ProgressBar) fullScreenPreview.findViewById(R.id.fullScreenPreviewProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        hideVideoTitleAndRunningTime();

        changeRoundButtonToCancelButton();
    }

    @Override
    public void downloadProgress(Integer progress) {
        ProgressBar progressBar = (ProgressBar) fullScreenPreview.findViewById(R.id.fullScreenPreviewProgressBar);
        // The value is passed to the bar unchanged; no scaling is done here.
        progressBar.setProgress(progress);
    }

    @Override
    public void complete(String videoDownloadId) {

        // Rebuilding re-reads the download state, so the buttons switch to their downloaded
        // handlers.
        this.resetFragment();

    }

    @Override
    public void onDestroyView() {
        // The task can outlive this view, so its callback is cleared before the view goes.
        // Otherwise progress and completion calls would still reach views that no longer exist.
        VideoDownloadTask videoDownloadTask = LVATabUtilities.videoDownloadTasks.get(videoId);
        if (videoDownloadTask != null) {
            videoDownloadTask.setDownloadCallback(null);
        }
        super.onDestroyView();
    }


}
