/*
 * Shows a web page inside a tab. onCreateView looks up the tab by tabId, takes its Website
 * property or the app-wide one, and builds a white RelativeLayout holding a centred loading
 * spinner and a JavaScript-enabled WebView. When the device is offline, a background thread checks
 * connectivity once a second and posts the page load to the WebView's thread once a connection
 * appears, stopping early if the view is torn down. mIsWebViewAvailable is shared by that thread,
 * getWebView and loadUrl; onDestroyView clears it and onDestroy releases the WebView. URLs for one
 * particular host are opened outside the app instead, and the fragment then returns no view.
 */
package com.brideno.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * A simple {@link LVAFragment} subclass.
 */
public class WebTab extends LVAFragment {
    /**
     * Made when the fragment object is constructed; onCreateView destroys this first instance
     * before building the one it actually displays.
     */
    private WebView mWebView = new WebView(LVATabUtilities.context);
    /**
     * Written on the UI thread and read by the polling thread, hence volatile; true from view
     * creation until onDestroyView.
     */
    private volatile boolean mIsWebViewAvailable;
    private String mUrl;
    ProgressBar progressBar;
    public String tabId;
    private Tab tab;
    private RelativeLayout webViewRL;
    private View lockedOverlay;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // tabId must be set through setTabId before the view is created, because the tab is looked
        // up by it here.
        tab = LVATabUtilities.vidAppTabs.get(tabId);
        // Destroy any existing WebView before creating a new one.
        if (mWebView != null) {
            mWebView.destroy();
        }

        mUrl = tab.getProperties().get("Website");
        // TextUtils.isEmpty treats null and "" alike, so a tab with no Website property, or an
        // empty one, falls back to the app-wide Website.
        if (TextUtils.isEmpty(mUrl)) {
            mUrl = LVATabUtilities.appProperties.get("Website");
        }
        Log.d("URL_WEB", mUrl);


        webViewRL = new RelativeLayout(LVATabUtilities.context);
        webViewRL.setId(getId());
        webViewRL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewRL.setBackgroundColor(Color.WHITE);

        progressBar = new ProgressBar(LVATabUtilities.context);

        RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarLP);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
        progressBar.setId(999999993);

        //Keep the content clear of the tab bar
        progressBar.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());
        webViewRL.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());

        mWebView = new WebView(LVATabUtilities.context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);


        LVAWebViewClient webViewClient = new LVAWebViewClient();
        webViewClient.setActivity(LVATabUtilities.mainActivity);
        mWebView.setWebViewClient(webViewClient);

        mIsWebViewAvailable = true;

        if (LVATabUtilities.isConnected()) {
            mWebView.loadUrl(mUrl);
        } else {
            Thread checkForInternetConnection = new Thread() {
                @Override
                public void run() {
                    // Checks once a second; the loop also ends as soon as onDestroyView clears the
                    // flag, and the check below then returns without loading anything.
                    while (mIsWebViewAvailable && !LVATabUtilities.isConnected()) {
                        Log.d("BRIDENO", "WebTab - Still not connected to the internet!");
                        try {
                            sleep(1000);
                        } catch (Exception e) {
                            Log.d("BRIDENO", "WebTabFragment ERROR", e);
                        }
                    }

                    if (!mIsWebViewAvailable) {
                        return;
                    }

                    Log.d("BRIDENO", "WebTabFragment - Connected!");
                    try {
                        // WebView calls must run on its UI thread, so the load is posted;
                        // getWebView checks the flag again because the view may have been
                        // destroyed before the posted Runnable runs.
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                WebView webView = getWebView();
                                if (webView != null) {
                                    webView.loadUrl(mUrl);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            checkForInternetConnection.start();
        }

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only key-down events are acted on, and every other action, such as key-up, is
                // reported as handled. On key-down, Back steps back through the WebView history
                // and passes to the activity's back handling once that history is used up; other
                // keys return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (mWebView.canGoBack()) {
                                mWebView.goBack();
                            } else {
                                LVATabUtilities.mainActivity.onBackPressed();
                            }
                            return true;
                    }
                    return false;
                }

                return true;
            }
        });

        // Links for this host open outside the app. The intent is first pinned to one browser
        // package; if no activity matches, the package is cleared so the system picks any handler.
        // Returning null leaves the fragment with no view of its own.
        if (mUrl.contains("zoom.us")) {
            Log.d("BRIDENO", "Zoom!");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            try {
                LVATabUtilities.context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Chrome browser presumably not installed so allow user to choose instead
                intent.setPackage(null);
                LVATabUtilities.context.startActivity(intent);
            }

            return null;
        } else {
            Log.d("BRIDENO", "NORMAL PROCEDURE!");

            // The spinner is added first, so the WebView added after it is drawn on top of it.
            webViewRL.addView(progressBar);
            webViewRL.addView(mWebView);
            return webViewRL;
        }
    }

    public void loadUrl(String url) {
        // Also stores the URL in mUrl. When the view is not available, the call only logs a
        // warning.
        if (mIsWebViewAvailable) getWebView().loadUrl(mUrl = url);
        else Log.w("OLDLVAWebViewFragment", "WebView cannot be found. Check the view and fragment have been loaded.");
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            mWebView.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        mIsWebViewAvailable = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    public WebView getWebView() {
        // Returns null from onDestroyView onward, although mWebView itself is only released in
        // onDestroy.
        return mIsWebViewAvailable ? mWebView : null;
    }

    public String getTabId() {
        return tabId;
    }
    public void setTabId(String tabId) {
        this.tabId = tabId;
    }
}
