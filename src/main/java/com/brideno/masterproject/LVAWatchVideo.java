package com.brideno.masterproject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brideno.core.LVAConstants;
import com.brideno.core.LVATabUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen player, started through LVATabUtilities.WatchVideoClass. The intent names the video
 * in up to three qualities (EXTRA_VIDEO_TITLE_LD, _SD, _HD). Each is a stream URL, the local path
 * of a downloaded file, or a comma-separated playlist of those, played one after another. The
 * quality chosen in the "videoDefinition" preference (LD by default) is played; when it names
 * nothing playable, the others are tried in the order LD, SD, HD. Playback starts
 * EXTRA_VIDEO_IN_TIME seconds into the first entry, for example a chapter's entry time.
 */
public class LVAWatchVideo extends Activity {

    private VideoView videoView;
    private List<Uri> playlist = new ArrayList<>();
    private int playlistIndex = 0;
    /**
     * Position in milliseconds to play from when the activity resumes.
     */
    private int resumePosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A VHX video ("VHX" and its id) plays from the file that VHX lists for it.
        String video = getIntent().getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD);
        if (video != null && video.matches("VHX\\d+")) {
            LVATabUtilities.downloadVHXVideo(video, new AsyncTask<String, Integer, String>() {
                @Override
                protected String doInBackground(String... url) {
                    return url[0];
                }

                @Override
                protected void onPostExecute(String url) {
                    getIntent().putExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD, url).putExtra(LVAConstants.EXTRA_VIDEO_TITLE_SD, url).putExtra(LVAConstants.EXTRA_VIDEO_TITLE_HD, url);
                    play();
                    start();
                }
            });
        } else {
            play();
        }
    }

    private void play() {
        String videoDefinition = PreferenceManager.getDefaultSharedPreferences(this).getString("videoDefinition", "LD");
        for (String definition : new String[]{videoDefinition, "LD", "SD", "HD"}) {
            playlist = getPlaylist(getIntent().getStringExtra(getExtraName(definition)));
            if (!playlist.isEmpty()) {
                Log.d("BRIDENO", "LVAWatchVideo playing " + definition + " - " + playlist);
                break;
            }
        }

        if (playlist.isEmpty()) {
            Log.d("BRIDENO", "LVAWatchVideo - no playable video in the intent");
            showVideoUnavailable();
            return;
        }

        resumePosition = getInTime(getIntent().getStringExtra(LVAConstants.EXTRA_VIDEO_IN_TIME));

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        layout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        // At the end of an entry the next one in the playlist plays; after the last one the
        // player closes.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playlistIndex++;
                if (playlistIndex < playlist.size()) {
                    resumePosition = 0;
                    videoView.setVideoURI(playlist.get(playlistIndex));
                    videoView.start();
                } else {
                    finish();
                }
            }
        });

        // Returning true replaces the system's own error dialog with ours.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("BRIDENO", "LVAWatchVideo error " + what + "/" + extra + " - " + playlist.get(playlistIndex));
                showVideoUnavailable();
                return true;
            }
        });

        videoView.setVideoURI(playlist.get(playlistIndex));
    }

    @Override
    protected void onResume() {
        super.onResume();
        start();
    }

    private void start() {
        if (videoView != null) {
            videoView.seekTo(resumePosition);
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before the video is prepared the position reads 0, so the start time is kept.
        if (videoView != null) {
            if (videoView.getCurrentPosition() > 0) {
                resumePosition = videoView.getCurrentPosition();
            }
            videoView.pause();
        }
    }

    private static String getExtraName(String videoDefinition) {
        if (videoDefinition.equals("HD")) {
            return LVAConstants.EXTRA_VIDEO_TITLE_HD;
        } else if (videoDefinition.equals("SD")) {
            return LVAConstants.EXTRA_VIDEO_TITLE_SD;
        }
        return LVAConstants.EXTRA_VIDEO_TITLE_LD;
    }

    /**
     * Splits a comma-separated list into the entries that can be played: URLs and other URIs with
     * a scheme, absolute paths of files that exist, and ids of Pivotshare videos. Empty entries and
     * those containing "null" (a missing file URL) are left out, as are other bare ids and names
     * that no URL was made for.
     */
    private static List<Uri> getPlaylist(String videos) {
        List<Uri> uris = new ArrayList<>();
        if (TextUtils.isEmpty(videos)) {
            return uris;
        }
        for (String video : videos.split(",")) {
            video = video.trim();
            // A Pivotshare video comes by its id and streams from its media's preview URL.
            if (LVATabUtilities.vidAppVideos.containsKey(video)) {
                video = LVATabUtilities.vidAppVideos.get(video).getPivotsharePreviewVideoUrl();
            }
            if (video.isEmpty() || video.contains("null")) {
                continue;
            }
            if (video.startsWith("/")) {
                if (new File(video).exists()) {
                    uris.add(Uri.fromFile(new File(video)));
                }
            } else if (Uri.parse(video).getScheme() != null) {
                uris.add(Uri.parse(video));
            }
        }
        return uris;
    }

    /**
     * The start time in seconds, as milliseconds. An empty or non-numeric time such as "blank"
     * starts at the beginning.
     */
    private static int getInTime(String inTime) {
        if (TextUtils.isEmpty(inTime)) {
            return 0;
        }
        try {
            return (int) (Double.parseDouble(inTime) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void showVideoUnavailable() {
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("Sorry, this video is temporarily unavailable.")
                .setMessage("If the problem persists, please contact us at support@streamhost.example.")
                .setNegativeButton("OK", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
