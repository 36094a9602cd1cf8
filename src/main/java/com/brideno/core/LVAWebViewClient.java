package com.brideno.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of the website tabs. Web pages load inside the tab; other links, such as mailto: or tel:,
 * are handed to the activity given by setActivity. When a page has loaded, the loading spinner
 * that the tab placed beside the WebView (id LVAConstants.PROGRESS_BAR) is hidden.
 */
public class LVAWebViewClient extends WebViewClient {

    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No app handles this link, so it is ignored.
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Looked up in the WebView's own parent, since every website tab uses the same id.
        if (view.getParent() instanceof View) {
            View progressBar = ((View) view.getParent()).findViewById(LVAConstants.PROGRESS_BAR);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
