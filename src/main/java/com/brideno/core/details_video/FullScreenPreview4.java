/*
 * Reuses the parent's chapter list and chapters button as an up-next list and its toggle whenever
 * showsUpNext holds. A tap on an entry makes it the displayed video, moves videoPosition forward,
 * trims the array to the entries after it, and rebuilds the view by detaching and reattaching the
 * fragment. The upNextBeingDisplayed flag decides which pane updateAboutAndChaptersButton shows.
 * setUpNextVideosArray has to be called before the view is created, or no up-next list appears.
 */
package com.brideno.core.details_video;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideno.core.LVAFullScreenPreview3;
import com.brideno.core.LVAVideo;
import com.brideno.core.R;

import java.util.Arrays;

/**
 * The details screen of the legacy grid tabs: LVAFullScreenPreview3, whose statics it shares, plus
 * an "UP NEXT" list of the videos that follow in the tab. A video with a chapter list keeps its
 * chapters instead.
 */
public class FullScreenPreview4 extends LVAFullScreenPreview3 {

    /**
     * Null means no up-next list, which showsUpNext checks.
     */
    private LVAVideo[] upNextVideosArray = null;
    /**
     * Lives on the fragment rather than the view, so the choice of pane outlasts the detach and
     * attach rebuild.
     */
    private boolean upNextBeingDisplayed = false;

    public void setUpNextVideosArray(LVAVideo[] upNextVideos) {
        upNextVideosArray = upNextVideos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup fullScreenPreview = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        if (showsUpNext()) {
            // The chapter list and its button are free for a video without chapters. The panes
            // were already set by updateAboutAndChaptersButton while the view was built.
            ListView upNextList = (ListView) fullScreenPreview.findViewById(R.id.chapterList);
            upNextList.setAdapter(new UpNextAdapter(Color.rgb(85, 85, 85), upNextVideosArray));
            upNextList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped video is shown next, followed by the videos after it.
                    videoToDisplay = upNextVideosArray[position];
                    // For example, videoPosition 3 and a tap on the second entry (position 1) give
                    // 5.
                    videoPosition = videoPosition + position + 1;
                    // With four entries, a tap on position 1 keeps entries 2 and 3; a tap on the
                    // last entry leaves null, so the rebuilt view has no up-next list.
                    upNextVideosArray = position + 1 < upNextVideosArray.length ? Arrays.copyOfRange(upNextVideosArray, position + 1, upNextVideosArray.length) : null;
                    // Detaching and reattaching recreates the view, so onCreateView runs again for
                    // the new video and its remaining list.
                    getFragmentManager().beginTransaction().detach(FullScreenPreview4.this).attach(FullScreenPreview4.this).commit();
                }
            });

            TextView upNextButton = (TextView) fullScreenPreview.findViewById(R.id.chaptersButton);
            upNextButton.setText("UP NEXT");
            upNextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    upNextBeingDisplayed = true;
                    updateAboutAndChaptersButton(fullScreenPreview);
                }
            });
            fullScreenPreview.findViewById(R.id.aboutButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    upNextBeingDisplayed = false;
                    updateAboutAndChaptersButton(fullScreenPreview);
                }
            });
        }
        return fullScreenPreview;
    }

    @Override
    public void updateAboutAndChaptersButton(ViewGroup viewGroup) {
        // The parent runs first, so the settings below overwrite the colours and visibility it
        // gave the shared views.
        super.updateAboutAndChaptersButton(viewGroup);

        if (showsUpNext()) {
            TextView upNextButton = (TextView) viewGroup.findViewById(R.id.chaptersButton);
            TextView aboutButton = (TextView) viewGroup.findViewById(R.id.aboutButton);
            WebView detailsWebView = (WebView) viewGroup.findViewById(R.id.detailsPane);
            ListView upNextList = (ListView) viewGroup.findViewById(R.id.chapterList);

            upNextButton.setVisibility(View.VISIBLE);
            // The active button takes titleBackgroundHEX and the other turns grey.
            upNextButton.setTextColor(upNextBeingDisplayed ? titleBackgroundHEX : Color.rgb(153, 153, 153));
            aboutButton.setTextColor(upNextBeingDisplayed ? Color.rgb(153, 153, 153) : titleBackgroundHEX);
            detailsWebView.setVisibility(upNextBeingDisplayed ? View.GONE : View.VISIBLE);
            upNextList.setVisibility(upNextBeingDisplayed ? View.VISIBLE : View.GONE);
        }
    }

    private boolean showsUpNext() {
        // Compares the filename with a fixed marker text, so videoToDisplay must be non-null by
        // now.
        return upNextVideosArray != null && !videoToDisplay.getFilename().equals("Video With Chapter List");
    }
}
