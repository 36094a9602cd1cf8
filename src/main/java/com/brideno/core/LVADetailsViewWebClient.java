package com.brideno.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of the small HTML description panes. A tapped link opens outside the pane, through the
 * activity given by setActivity.
 */
public class LVADetailsViewWebClient extends WebViewClient {

    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No app handles this link, so it is ignored.
            e.printStackTrace();
        }
        return true;
    }
}
