/*
 * Fragment that shows one video in full: thumbnail, title, running time, a play-preview button, a
 * buy button and an HTML description. onCreateView loads the tab's properties and videos for the
 * current tab numbers, overlays saved values from SharedPreferences, and then builds the views;
 * onPause writes the array back under the same key. The tab numbers and indexOfVideoToPlay must be
 * set before the view is created, because everything reads videos at that index.
 */
package com.brideno.core;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

public class LVAFullScreenPreview extends Fragment {

    public LVAVideo[] videos;
    /**
     * Static, so every instance shares it. TAB_REFRESHED starts as null and becomes false on pause
     * unless a refresh is in progress.
     */
    private static Boolean TAB_IN_MIDDLE_OF_REFRESH=false, TAB_REFRESHED;
    /**
     * -1 means the tab level was never set. These values go into the lookup calls and the
     * preference key.
     */
    public int tabNumber=-1, subTabNumber=-1, subSubTabNumber=-1;
    /**
     * The video shown, set before the view is built; it must index into videos or the array access
     * throws.
     */
    int indexOfVideoToPlay;
    /**
     * Static and replaced each time a view is created, so the last instance to build its view
     * decides what everyone sees.
     */
    public static Map<String, String> viewProperties = new HashMap<>();

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        Log.d("BRIDENO", "LVAFullScreenPreview onCreateView");

        viewProperties = LVATabUtilities.getTabProperties(tabNumber, subTabNumber, subSubTabNumber);
        videos = LVATabUtilities.getTabData(tabNumber, subTabNumber, subSubTabNumber);
        Log.d("BRIDENO", "Reading video file sizes from SharedPreferences");
        // Saved values are read under a key like "LVAGridAllTab2:-1" for tab 2 with no subtab
        // set.
        videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, "LVAGridAllTab" + tabNumber + ":" + subTabNumber);

        return setUpFullScreenPreview(inflater, container);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This uses the same key as the read in onCreateView, so saved values round-trip.
        // subSubTabNumber is not in the key, so sub-sub tabs under one subtab share one entry.
        LVATabUtilities.writeVideosArrayToSharedPreferences(videos, "LVAGridAllTab"+tabNumber+":"+subTabNumber);
        if (!TAB_IN_MIDDLE_OF_REFRESH) {
            TAB_REFRESHED = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("BRIDENO", "Other Apps Tab Config Changed!");
        Log.d("BRIDENO", "LVATabUtilities.getDeviceSizeCategory(getActivity()) - " + LVATabUtilities.getDeviceSizeCategory());
        // Only the "large" category rebuilds the view: detaching and reattaching runs onCreateView
        // again. A failed transaction is only printed.
        if(LVATabUtilities.getDeviceSizeCategory().equals("large")){
            try {
                getFragmentManager().beginTransaction().detach(this).attach(this).commit();
            }catch(Exception e){
                e.printStackTrace();
            }
        }


    }

    /**
     * Needs videos and indexOfVideoToPlay already set, as onCreateView sets them; otherwise the
     * first array access fails.
     */
    public ViewGroup setUpFullScreenPreview(LayoutInflater inflater, ViewGroup container) {
        int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_full_screen_preview, container, false);

        LinearLayout mainLinearLayout = (LinearLayout) rootView.findViewById(R.id.mainLinearLayout);
        mainLinearLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

        ImageView imageView = (ImageView) rootView.findViewById(R.id.thumbnail);
        Log.d("BRIDENO", "Setting thumbnail ID to "+videos[indexOfVideoToPlay].getThumbnail(getActivity()));
        Glide.with(this).load(videos[indexOfVideoToPlay].getThumbnail(getActivity())).fitCenter().into(imageView);

        TextView videoTitle = (TextView) rootView.findViewById(R.id.videoTitle);
        videoTitle.setText(videos[indexOfVideoToPlay].getDisplayName());

        TextView runningTime = (TextView) rootView.findViewById(R.id.runningTime);
        runningTime.setText("Running Time: "+videos[indexOfVideoToPlay].getRunningTime()+" minutes");

        Button topButton = (Button) rootView.findViewById(R.id.topButton);
        Button bottomButton = (Button) rootView.findViewById(R.id.bottomButton);
        // Color.parseColor throws IllegalArgumentException if the property is not a valid colour
        // string, which stops the view from being built.
        topButton.setBackgroundColor(Color.parseColor(LVATabUtilities.getAppProperty("GridViewButtonHEX")));
        bottomButton.setBackgroundColor(Color.parseColor(LVATabUtilities.getAppProperty("GridViewButtonHEX")));

        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BRIDENO","Play Preview");
                LVATabUtilities.playVideo(videos[indexOfVideoToPlay].getPreviewVideo(), "0");
            }
        });

        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BRIDENO","Buy");
                videos[indexOfVideoToPlay].setUnformattedDescription("blank");
                LVATabUtilities.purchaseVideo(videos[indexOfVideoToPlay].getProductId(), videos[indexOfVideoToPlay], Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", LVATabUtilities.currentViewProperties, "#1E1E1E")), -1, -1, Color.BLACK);

            }
        });

        WebView detailsWebView = (WebView) rootView.findViewById(R.id.detailsPane);
        LVADetailsViewWebClient detailsViewWebClient = new LVADetailsViewWebClient();
        detailsViewWebClient.setActivity(getActivity());
        detailsWebView.setWebViewClient(detailsViewWebClient);
        // Every "white" becomes "black" so the text shows on the white background set above, and
        // the placeholder htmlTitleTextSize becomes 24; for example "color:white" turns into
        // "color:black".
        Spannable htmlDetailsText = new SpannableString(Html.fromHtml(videos[indexOfVideoToPlay].getDescription().replace("white", "black").replace("htmlTitleTextSize", "24")));
        // Plain web addresses become link spans, which Html.toHtml then writes out as anchor tags.
        Linkify.addLinks(htmlDetailsText, Linkify.WEB_URLS);
        // With this base URL, relative image names in the HTML resolve against the app's drawable
        // resources.
        detailsWebView.loadDataWithBaseURL("file:///android_res/drawable/", Html.toHtml(htmlDetailsText), "text/html", "UTF-8", null);
        detailsWebView.setBackgroundColor(Color.TRANSPARENT);
        detailsWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        WebSettings webViewSettings = detailsWebView.getSettings();
        // With no cache, the description is loaded fresh each time the view is built.
        webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        return rootView;
    }

    /**
     * Sets only the top tab level. It must be called before onCreateView for the right data and
     * preference key to be used.
     */
    public void setTabPosition(int newTabPosition){
        tabNumber= newTabPosition;
    }
    public void setSubTabNumber(int newSubTabNumber){
        subTabNumber = newSubTabNumber;
    }

}
