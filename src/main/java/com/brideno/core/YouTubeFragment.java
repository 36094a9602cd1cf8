package com.brideno.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * In-app player of one YouTube video, opened from HorizontalScroll and Utilities.playVideo: the video's embed page in a
 * WebView.
 */
public class YouTubeFragment extends LVAFragment {

    private String videoId;

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView youTubePlayer = new WebView(getActivity());
        youTubePlayer.getSettings().setJavaScriptEnabled(true);
        youTubePlayer.setWebChromeClient(new WebChromeClient());
        youTubePlayer.loadUrl("https://www.youtube.com/embed/" + videoId);
        return youTubePlayer;
    }
}
