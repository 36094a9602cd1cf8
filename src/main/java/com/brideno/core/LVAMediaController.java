package com.brideno.core;

import android.content.Context;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Controller of the preview panes of the legacy tabs. It keeps the VideoView it controls.
 */
public class LVAMediaController extends MediaController {

    VideoView videoView;

    public LVAMediaController(Context context) {
        super(context);
    }

    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }
}
