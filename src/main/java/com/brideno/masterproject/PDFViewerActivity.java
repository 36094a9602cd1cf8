/*
 * Displays a document for a video entry found by an id passed in the intent, under a header styled
 * from app properties. The header shows a title image when one is configured, or else a text
 * title. If the entry is marked downloaded and its file exists in the app's external files
 * directory under the video id, PDFView renders it locally. Otherwise a WebView loads a remote
 * document viewer pointed at the file's URL. When the id matches no entry, neither viewer is
 * shown.
 */
package com.brideno.masterproject;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.barteksc.pdfviewer.PDFView;
import com.brideno.core.LVAConstants;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.Video;

import java.io.File;

public class PDFViewerActivity extends Activity {
    /**
     * Called when the activity is created.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.brideno.core.R.layout.activity_pdf_viewer);

        // A missing extra gives a null id, which finds no video below.
        String id = getIntent().getStringExtra("com.brideno.EXTRA_VIDEO_ID");
        findViewById(com.brideno.core.R.id.ivClose).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

        RelativeLayout rlHeader = (RelativeLayout) findViewById(com.brideno.core.R.id.rlHeader);
        try {
            // parseColor throws on a missing or malformed property; the catch falls back to a
            // white header.
            rlHeader.setBackgroundColor(Color.parseColor("#" + LVATabUtilities.getAppProperty("NavBarBackgroundHEX")));
        } catch (Exception e) {
            e.printStackTrace();
            rlHeader.setBackgroundColor(Color.WHITE);
        }

        // The text title is always added but starts hidden; it becomes visible only in the
        // no-image branch.
        TextView customTitle = new TextView(LVATabUtilities.context);
        customTitle.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        customTitle.setMaxLines(2);
        customTitle.setEllipsize(TextUtils.TruncateAt.END);
        customTitle.setPadding(LVATabUtilities.dpToPx(50), 0, LVATabUtilities.dpToPx(50), 0);
        customTitle.setTag("AppTitle");
        customTitle.setTextColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("NavBarTitleHEX")));
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        customTitle.setTypeface(LVATabUtilities.latoRegular);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setVisibility(View.GONE);
        rlHeader.addView(customTitle);

        // A title image is used only when the property is both non-null and non-empty.
        if (!(LVATabUtilities.appProperties.get("NavBarTitleImage") == null) && !LVATabUtilities.appProperties.get("NavBarTitleImage").equals("")) {
            Log.e("BRIDENO", "Displaying NavBarTitleImage");
            final ImageView imageView = new ImageView(LVATabUtilities.mainActivity);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            imageView.setPadding(5, 5, 5, 5);

            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setAdjustViewBounds(true);

            Glide.with(LVATabUtilities.mainActivity)
                    .load(LVATabUtilities.mainActivity.getResources().getIdentifier(LVATabUtilities.appProperties.get("NavBarTitleImage").split("\\.")[0], "drawable", LVATabUtilities.context.getPackageName()))
                    .listener(new RequestListener<Integer, GlideDrawable>() {
                                  @Override
                                  public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                                      // Both callbacks set the same tag. Returning false lets
                                      // Glide continue its normal handling of the result or the
                                      // error.
                                      imageView.setTag("NavBarTitleImage");
                                      return false;
                                  }

                                  @Override
                                  public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                      imageView.setTag("NavBarTitleImage");
                                      return false;
                                  }
                              }
                    ).fitCenter().

                    into(imageView);
            rlHeader.

                    addView(imageView);
        } else

        {
            customTitle.setText(LVATabUtilities.appProperties.get("AppTitle"));
            customTitle.setVisibility(View.VISIBLE);
        }

        // A null lookup skips both viewers and leaves only the header on screen.
        Video video = LVATabUtilities.vidAppVideos.get(id);
        PDFView.Configurator configurator = null;
        if (video != null) {
            if (video.isDownloaded() == LVAConstants.VIDEO_DOWNLOADED) {
                // A downloaded file is expected at the external files directory plus "/" plus the
                // video id.
                File file = new File(LVATabUtilities.mainActivity.getExternalFilesDir(null) + "/" + video.getVideoId());
                if (file.exists()) {
                    PDFView pdfView = (PDFView) findViewById(com.brideno.core.R.id.pdfView);
                    pdfView.setVisibility(View.VISIBLE);
                    configurator = pdfView.fromFile(file);
                    configurator.enableSwipe(true) // allows to block changing pages using swipe
                                .swipeHorizontal(false)
                                .enableDoubletap(true)
                                .defaultPage(0)
                                .enableAnnotationRendering(false) // render annotations (such as comments, colors or forms)
                                .password(null)
                                .scrollHandle(null)
                                .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                                .spacing(0) // in dp
                                .load();
                }
            }

            // configurator stays null when the entry is not marked downloaded or its file is
            // missing, so the WebView fallback runs.
            if (configurator == null) {
                WebView webView = (WebView) findViewById(com.brideno.core.R.id.pdfWebview);
                webView.setVisibility(View.VISIBLE);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                // The viewer URL wraps the address that getUrlPDF builds from the entry's original
                // file name.
                webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + LVATabUtilities.getUrlPDF(video.getOriginalFilename()));
            }
        }
    }
}
