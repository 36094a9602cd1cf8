/*
 * Holds one chapter of a video as string fields. getVideo resolves videoId through the shared
 * LVATabUtilities.vidAppVideos map, and getVideoEntryTimeText turns the entry time in seconds into
 * clock text.
 */
package com.brideno.core;

import android.text.TextUtils;

public class Chapter {
    /**
     * Fields default to empty strings, so the getters return "" rather than null until a field is
     * set.
     */
    String chapterId = "";
    String appId = "";
    String videoId = "";
    String title = "";
    String videoEntryTime = "";
    String position = "";

    public Video getVideo() {
        return LVATabUtilities.vidAppVideos.get(videoId);
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideoEntryTime() {
        return videoEntryTime;
    }
    /**
     * An empty value or "blank" gives ""; anything else must parse as a long, or parseLong throws.
     * The hours field is dropped when it is zero: 125 gives 02:05 and 3725 gives 01:02:05.
     */
    public String getVideoEntryTimeText() {
        String entryTimeText = "";
        if(!TextUtils.isEmpty(videoEntryTime) && !videoEntryTime.equals("blank")) {
            // The long is narrowed to int before the division, so values past the int range wrap.
            long entryTime = Long.parseLong(videoEntryTime);
            int hours = (int) entryTime / 3600;
            int remainder = (int) entryTime - hours * 3600;
            int mins = remainder / 60;
            remainder = remainder - mins * 60;
            int secs = remainder;
            if(hours == 0) {
                entryTimeText = String.format("%02d", mins) + ":" + String.format("%02d", secs);
            } else {
                entryTimeText = String.format("%02d", hours) + ":" + String.format("%02d", mins) + ":" + String.format("%02d", secs);
            }
        }
        return entryTimeText;
    }

    public void setVideoEntryTime(String videoEntryTime) {
        this.videoEntryTime = videoEntryTime;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
