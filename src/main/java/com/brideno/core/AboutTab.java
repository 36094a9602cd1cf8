/*
 * Builds the About screen for one tab: a circular main image loaded with Glide, a bordered panel
 * that holds the tab's HTML description in a WebView, and a row of social media buttons.
 * onCreateView first sizes the image and the buttons from screen width and density. It then sets
 * topMargin, bottomMargin and horizontalMargin by device size class and orientation, and only
 * after that calls createDetailsPane, which reads those fields to place the panel and the text.
 * The fragment rebuilds itself by detaching and reattaching: on a resume that is not part of its
 * own refresh, on configuration changes, and when the main image fails to load. A failed load also
 * sets a static flag, so the rebuilt view leaves the image out.
 */
package com.brideno.core;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.makeramen.roundedimageview.RoundedImageView;

public class AboutTab extends LVAFragment implements LVAButtonTouchHandlerInterface {

    /**
     * Key into LVATabUtilities.vidAppTabs; it must be set before onCreateView, which looks the tab
     * up by it.
     */
    public String tabId;

    private Tab tab;
    private String aboutVideo;
    /**
     * Together with TAB_REFRESHED, this keeps the detach/attach in onResume from repeating on the
     * resume that the reattach itself causes.
     */
    private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    private Boolean TAB_REFRESHED = false;
    /**
     * Pixel margins computed in onCreateView and read by createDetailsPane; topMargin marks the
     * panel's top edge, where the image's center and, in some layouts, the buttons' centers sit.
     */
    private int topMargin;
    private int bottomMargin;
    private int horizontalMargin;
    /**
     * Static, so one failed image load hides the main image in every AboutTab view built
     * afterwards, not just in this instance.
     */
    private static Boolean errorShowingMainImageSoDontShow = false;
    private int mainImageHeight = 0;
    private int socialMediaButtonHeight = 0;
    /**
     * When true, the bottom margins computed for bottom-anchored layouts include the tab bar
     * height so the content clears the bar.
     */
    private boolean isBottomMargin = true;
    public void setBottomMargin(boolean bottomMargin){isBottomMargin = bottomMargin;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRIDENO", "AboutTab onCreateView");
        // If tabId has no entry, tab is null and the first use below throws a
        // NullPointerException, since there is no check.
        this.tab = LVATabUtilities.vidAppTabs.get(this.tabId);
        // Index 0 is width and index 1 is height, as used here and in createDetailsPane.
        int [] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        try {
            // short delay before the layout is built
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_about_plain_small, container, false);
        ImageView mainImage = (ImageView) rootView.findViewById(R.id.mainImage);
        ViewGroup detailsPane = (ViewGroup) rootView.findViewById(R.id.detailsPane);
        // Uses the same three-category test as the branches below: 20 px on the branch logged as a
        // large device, 30 otherwise; those branches later assign the same values again.
        this.horizontalMargin = (LVATabUtilities.getDeviceSizeCategory() != "small"
                && LVATabUtilities.getDeviceSizeCategory() != "normal"
                && LVATabUtilities.getDeviceSizeCategory() != "undefined") ? 20 : 30;
        // The image is shown only when MainImage is non-empty and no earlier load has failed;
        // otherwise the else branch collapses the image to zero size.
        if(tab.getProperties().get("MainImage")!=null
                && !tab.getProperties().get("MainImage").equals("")
                && !errorShowingMainImageSoDontShow) {
            if(LVATabUtilities.getDeviceSizeCategory() != "small"
                    && LVATabUtilities.getDeviceSizeCategory() != "normal"
                    && LVATabUtilities.getDeviceSizeCategory() != "undefined") {
                // 100 dp on large devices and 75 dp otherwise, converted to pixels by screen
                // density.
                mainImageHeight = (int) (100 * LVATabUtilities.getScreenDensity());
            } else {
                mainImageHeight = (int) (75 * LVATabUtilities.getScreenDensity());
            }
            Log.d("BRIDENO", "mainImageHeight - " + mainImageHeight);
            // The buttons get the half-width beside the image's center, minus the margin, split
            // into 4.2 button heights and capped at half the image. Example: width 1080, margin 30
            // and density 3 on a small device give an image of 225; the space is 540 - 30 - 112 =
            // 398, then 398 / 4.2 = 94, and min(94, 112) = 94.
            int spaceAvailableForButtons = (screenWidth / 2) - horizontalMargin - (mainImageHeight / 2);
            socialMediaButtonHeight = (int) (spaceAvailableForButtons / 4.2);
            Log.e("BRIDENO", "socialMediaButtonHeight 1 - " + socialMediaButtonHeight);
            Log.e("BRIDENO", "socialMediaButtonHeight 2 - " + (mainImageHeight / 2));
            socialMediaButtonHeight = Math.min(socialMediaButtonHeight, (mainImageHeight / 2));

            mainImage.getLayoutParams().width = mainImageHeight;
            mainImage.getLayoutParams().height = mainImageHeight;
            ((RoundedImageView) mainImage).setCornerRadius((float) mainImageHeight);
            ((RoundedImageView) mainImage).setOval(true);
            ((RoundedImageView) mainImage).setBorderWidth(1 * LVATabUtilities.getScreenDensity());
            ((RoundedImageView) mainImage).setBorderColor(0xff888888);

            // The image URL is built from the tab's app id and the MainImage file name.
            Glide.with(this).load("http://cdn.example/"
                        + tab.getAppId()
                        + "/images/" + tab.getProperties().get("MainImage"))
                        .fitCenter()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Record the failure, then rebuild this tab's fragment so
                                // onCreateView runs again and takes the no-image branch; tab
                                // positions are 1-based, so position 1 maps to fragments[0].
                                errorShowingMainImageSoDontShow = true;
                                int index = Integer.parseInt(tab.getPosition()) - 1;
                                getFragmentManager().beginTransaction()
                                        .detach(LVATabUtilities.fragments[index])
                                        .attach(LVATabUtilities.fragments[index]).commit();
                                // Returning false lets Glide carry on with its own failure
                                // handling for the target.
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Returning false lets Glide set the loaded image on mainImage
                                // itself.
                                return false;
                            }
                        })
                        .into(mainImage);
        } else {
            mainImageHeight = 0;
            mainImage.getLayoutParams().width = 0;
            mainImage.getLayoutParams().height = 0;
            Log.d("BRIDENO", "mainImageHeight - " + mainImageHeight);

            // Without an image, the buttons share the whole half-width in fifths, capped at 40 dp.
            // Example: width 1080, margin 30 and density 3 give 510 / 5 = 102 against a cap of
            // 120, so the result is 102.
            int spaceAvailableForButtons = (screenWidth / 2) - horizontalMargin;
            socialMediaButtonHeight = spaceAvailableForButtons / 5;

            int maxSocialMediaButtonHeight = (int) (40 * LVATabUtilities.getScreenDensity());
            socialMediaButtonHeight = Math.min(socialMediaButtonHeight, maxSocialMediaButtonHeight);
        }

        LinearLayout socialButtonsAndAboutVideoLL = (LinearLayout) rootView.findViewById(R.id.socialButtonsAndAboutVideoLL);
        if(LVATabUtilities.getDeviceSizeCategory() != "small"
                && LVATabUtilities.getDeviceSizeCategory() != "normal"
                && LVATabUtilities.getDeviceSizeCategory() != "undefined") {
            Log.e("BRIDENO", "Large device.");
            this.horizontalMargin = 20;

            // With an image, the buttons sit at the top, centered on the panel's top edge (their
            // margin is topMargin minus half their height); without one, they move to the bottom.
            if(mainImageHeight > 0) {
                // The upper half of the image hangs above the panel edge. Example: an image of 300
                // gives a topMargin of 170, and the image's own top margin, set at the end,
                // becomes 170 - 150 = 20.
                this.topMargin = (mainImageHeight/2) + 20;
                bottomMargin = LVATabUtilities.dpToPx(10);
                if (isBottomMargin){
                    bottomMargin += LVATabUtilities.getTabBarHeight();
                }
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).topMargin = topMargin - (socialMediaButtonHeight / 2);

            } else {
                this.topMargin = (mainImageHeight/2) + 20;
                // Half a button height is added so the bottom-anchored buttons, placed at
                // bottomMargin minus that half, straddle the panel's bottom edge.
                bottomMargin = LVATabUtilities.dpToPx(10) + (socialMediaButtonHeight / 2);
                if (isBottomMargin){
                    bottomMargin += LVATabUtilities.getTabBarHeight();
                }
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).bottomMargin = bottomMargin - (socialMediaButtonHeight / 2);
            }

        } else {
            Log.e("BRIDENO", "Small device.");
            this.horizontalMargin = 30;
            // On small devices, portrait always puts the buttons at the bottom; landscape puts
            // them at the top when there is an image and at the bottom otherwise.
            this.topMargin = LVATabUtilities.dpToPx(10);
            // Stays 0 in landscape with an image, so the panel then runs to the bottom with no tab
            // bar allowance.
            bottomMargin = 0;
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.topMargin += (mainImageHeight/2);
                bottomMargin = LVATabUtilities.dpToPx(10) + (socialMediaButtonHeight / 2);
                if (isBottomMargin){
                    bottomMargin += LVATabUtilities.getTabBarHeight();
                }
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).bottomMargin = bottomMargin - (socialMediaButtonHeight / 2);
            } else {
                if(mainImageHeight > 0) {
                    this.topMargin += (mainImageHeight/2);
                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).topMargin = topMargin - (socialMediaButtonHeight / 2);
                } else {
                    bottomMargin = LVATabUtilities.dpToPx(10) + (socialMediaButtonHeight / 2);
                    if (isBottomMargin){
                        bottomMargin += LVATabUtilities.getTabBarHeight();
                    }
                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).bottomMargin = bottomMargin - (socialMediaButtonHeight / 2);
                }
            }
        }

        // Must run after the margins above are set, since createDetailsPane reads topMargin,
        // bottomMargin, horizontalMargin and mainImageHeight.
        detailsPane.addView(createDetailsPane());

        RelativeLayout socialButtonsRL = (RelativeLayout) rootView.findViewById(R.id.socialButtonsRL);

        if(LVATabUtilities.numberOfSocialMediaButtons(this.tab.getProperties())>0){
            Log.d("BRIDENO", "Adding social media buttons");
            // The row starts half an image width in and gives each button a square slot, so its
            // width is the button count times socialMediaButtonHeight.
            LinearLayout socialButtonsLL = LVATabUtilities.socialMediaButtonLayout(this.tab.getProperties(), socialMediaButtonHeight);

            ((RelativeLayout.LayoutParams)socialButtonsLL.getLayoutParams()).leftMargin = mainImageHeight / 2;
            ((RelativeLayout.LayoutParams)socialButtonsLL.getLayoutParams()).rightMargin = horizontalMargin;
            ((RelativeLayout.LayoutParams)socialButtonsLL.getLayoutParams()).width = LVATabUtilities.numberOfSocialMediaButtons(this.tab.getProperties())
                                                                                    * socialMediaButtonHeight;
            socialButtonsRL.addView(socialButtonsLL);
        }

        ((RelativeLayout.LayoutParams) mainImage.getLayoutParams()).topMargin = this.topMargin - (mainImageHeight/2);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedBundle)
    {
        super.onActivityCreated(savedBundle);
        try {
            // A missing AboutVideo property throws inside the try and is only logged, which leaves
            // aboutVideo null; the value "No About Video" also leaves it null.
            if (!this.tab.getProperties().get("AboutVideo").equals("No About Video")) {
                aboutVideo = this.tab.getProperties().get("AboutVideo");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("BRIDENO", "About Tab Config Changed!");
        try {
            // Detaching and reattaching rebuild the view, so sizes and layout are recomputed for
            // the new configuration.
            this.getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns a RelativeLayout holding a grey bordered background view with a transparent WebView
     * on top of it; both are placed by margins derived from the fields set in onCreateView.
     */
    public View createDetailsPane() {
        RelativeLayout detailsPaneLayout = new RelativeLayout(LVATabUtilities.mainActivity);
        detailsPaneLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        WebView detailsWebView = new WebView(LVATabUtilities.mainActivity);
        detailsWebView.getSettings().setStandardFontFamily("Roboto");
        // AboutDesc is HTML containing the tokens htmlTitleTextSize, htmlBodyTextSize and
        // imageWidth, which are replaced below; a null value throws at the first replace.
        String detailsText = this.tab.getProperties().get("AboutDesc");

        int [] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        // Font sizes scale with screen height. Example: a 720 x 1280 screen gets a title size of
        // round(89.6) = 90, a body size of round(47.36) = 47 and an image width of 110.
        if(screenWidth<1000) {
            detailsText = detailsText.replace("htmlTitleTextSize", "" + (int) Math.round(0.07 * screenHeight));
            detailsText = detailsText.replace("htmlBodyTextSize", "" + (int) Math.round(0.037 * screenHeight));
            detailsText = detailsText.replace("imageWidth", "110");
        } else {
            detailsText = detailsText.replace("htmlTitleTextSize", "" + (int) Math.round(0.125 * screenHeight));
            detailsText = detailsText.replace("htmlBodyTextSize", "" + (int) Math.round(0.065 * screenHeight));
            detailsText = detailsText.replace("imageWidth", "200");
        }

        // Removes a fixed upload path prefix, so image references in the HTML become relative and
        // resolve against the base URL given to loadDataWithBaseURL.
        detailsText = detailsText.replace("/wp-content/themes/alittlevideostore/uploads/", "");

        // Half a percent of the shorter screen side; for example, 720 x 1280 gives 3 px.
        int strokeWidth;
        if(LVATabUtilities.getDeviceSizeCategory().equals("small")) {
            strokeWidth = (int) (0.005 * Math.min(screenWidth, screenHeight));
        } else {
            strokeWidth = (int) (0.005 * Math.min(screenWidth, screenHeight));
        }

        Spannable spannableDetailsText = new SpannableString(detailsText);
        Linkify.addLinks(spannableDetailsText, Linkify.ALL);

        // Wraps the text in a div that uses a font face loaded from the app's raw resources.
        String detailsString = "<style>@font-face {\n" +
                "            font-family: \"LatoRegular\";\n" +
                "            src: url('file:///android_res/raw/latoregular.ttf');\n" +
                "        }\n" +
                "        </style><div style='font-family: \"LatoRegular\"; ' >" + spannableDetailsText.toString() + "</div>";

        detailsWebView.loadDataWithBaseURL("http://app.example", detailsString, "text/html", "UTF-8", null);

        RelativeLayout.LayoutParams webViewLP =new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);


        // The text sits 20 px inside the panel on each side and starts 10 px below the bottom of
        // the main image, whose lower half overlaps the panel. Example: an image of 300 and a
        // topMargin of 170 give a top margin of 170 + 150 + 10 = 330.
        webViewLP.setMargins(  horizontalMargin + 20,
                this.topMargin + (mainImageHeight/2) + 10,
                horizontalMargin + 20,
                this.bottomMargin + 10);
        detailsWebView.setLayoutParams(webViewLP);

        detailsWebView.setBackgroundColor(Color.TRANSPARENT);
        detailsWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        detailsWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        TextView backgroundView = new TextView(LVATabUtilities.context);

        RelativeLayout.LayoutParams backgroundViewLP = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // This view is the visible panel: its top edge is at topMargin and it reaches 5 px further
        // down than bottomMargin.
        backgroundViewLP.setMargins(  horizontalMargin,
                this.topMargin,
                horizontalMargin,
                this.bottomMargin-5);

        backgroundView.setLayoutParams(backgroundViewLP);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#F2F2F2")); // Changes this drawbale to use a single color instead of a gradient
        try {
            // The border colour comes from the app's HighlightHEX property, which is stored
            // without a leading '#'.
            gd.setStroke(strokeWidth, Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")));
        } catch(NullPointerException e) {
            gd.setStroke(strokeWidth, Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")));
        }
        backgroundView.setBackgroundDrawable(gd);

        // Added first so the WebView draws over it.
        detailsPaneLayout.addView(backgroundView);
        detailsPaneLayout.addView(detailsWebView);

        return detailsPaneLayout;
    }

    @Override
    public void onResume () {
        Log.d("BRIDENO", "AboutTab onResume");
        super.onResume();
        try {
            // The first resume sets both flags and reattaches. The reattach passes through
            // onPause, which keeps TAB_REFRESHED because a refresh is in progress, and the resume
            // that follows takes the else branch and clears the in-progress flag. A later ordinary
            // pause resets TAB_REFRESHED, so the next resume refreshes again.
            if (!this.TAB_REFRESHED && !this.TAB_IN_MIDDLE_OF_REFRESH) {
                this.TAB_REFRESHED = true;
                this.TAB_IN_MIDDLE_OF_REFRESH = true;
                this.getFragmentManager().beginTransaction()
                        .detach(this)
                        .attach(this).commit();
            } else {
                this.TAB_IN_MIDDLE_OF_REFRESH = false;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(!this.TAB_IN_MIDDLE_OF_REFRESH) {
            this.TAB_REFRESHED = false;
        }
    }

    @Override
    public void processButtonTouch(String buttonTouched){
    }

    public String getTabId() {
        return this.tabId;
    }

    public void setTabId(String tabId) { this.tabId = tabId; }

}
