package com.brideno.core;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A video of the back end (and of the VHX, YouTube and Pivotshare loaders), registered in
 * LVATabUtilities.vidAppVideos under its videoId. Every string field starts as "" rather than
 * null and the maps start empty, so a video filled with only an id and a title can still be read.
 * <p>
 * files holds the renditions, each a File whose type is "LD", "SD" or "HD". A downloaded video is
 * kept in the app's external files directory under its bare videoId.
 */
public class Video {
    String videoId = "";
    String appId = "";
    String originalFilename = "";
    String title = "";
    String subtitle = "";
    String description = "";
    String thumbnailSource = "";
    String previewVideoId = "";
    String durationSeconds = "";
    String productId = "";
    String vimeoId = "";
    String hasSmall = "";
    String hasMedium = "";
    String hasLarge = "";
    String status = "";
    String tabId = "";
    String tabItemPosition = "";
    String pivotsharePreviewVideoUrl = "";
    public String dataSource = "";
    int fileSize = 0;

    /**
     * Comments last fetched for this video, shown at once while a fresh page loads.
     */
    public Comments comments;
    /**
     * Set once a Pivotshare video's details have been fetched.
     */
    public boolean isLoadData = false;

    Map<String, File> files = new HashMap<>();
    Map<String, Chapter> chapters = new HashMap<>();
    Map<String, String> thumbnails = new HashMap<>();

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The literal text "null" counts as no description.
     */
    public boolean hasDescription() {
        return !TextUtils.isEmpty(description) && !description.equals("null");
    }

    public String getThumbnailSource() {
        return thumbnailSource;
    }

    public void setThumbnailSource(String thumbnailSource) {
        this.thumbnailSource = thumbnailSource;
    }

    public Map<String, String> getThumbnails() {
        return thumbnails;
    }

    public void setThumbnails(Map<String, String> thumbnails) {
        this.thumbnails = thumbnails;
    }

    /**
     * Uses the size-specific thumbnail when present, otherwise thumbnailSource. Any value lacking
     * "http" anywhere is treated as a file name under this app's images folder, as for tabs.
     */
    public String getThumbnailURI(String deviceSize) {
        String thumbnailURI = (thumbnails.get(deviceSize) != null) ? thumbnails.get(deviceSize) : thumbnailSource;
        if (thumbnailURI.contains("http") == false) {
            thumbnailURI = "http://d7ob2cm097929.cloudfront.net/" + LVATabUtilities.getAppId() + "/images/" + thumbnailURI;
        }
        return thumbnailURI;
    }

    public String getPreviewVideoId() {
        return previewVideoId;
    }

    public void setPreviewVideoId(String previewVideoId) {
        this.previewVideoId = previewVideoId;
    }

    /**
     * Returns null when previewVideoId is not in vidAppVideos, for example "0" for no preview.
     */
    public Video getPreviewVideo() {
        return LVATabUtilities.vidAppVideos.get(previewVideoId);
    }

    public boolean hasPreviewVideo() {
        return getPreviewVideo() != null;
    }

    public String getPivotsharePreviewVideoUrl() {
        return pivotsharePreviewVideoUrl;
    }

    public String getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(String durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    /**
     * Whole minutes plus one, like the running time shown in tab rows: 59 s gives "1", 60 s gives
     * "2". A duration that is empty or not a number of seconds gives "0".
     */
    public String getRunningTime() {
        int seconds = getDurationInSeconds();
        return (seconds < 0) ? "0" : String.valueOf(seconds / 60 + 1);
    }

    /**
     * Formats the duration as mm:ss, or hh:mm:ss from one hour up, like
     * Chapter.getVideoEntryTimeText; for example, 125 gives "02:05". A duration that is empty or
     * not a number of seconds gives "".
     */
    public String getVideoEntryTimeText() {
        int seconds = getDurationInSeconds();
        if (seconds < 0) {
            return "";
        }
        int hours = seconds / 3600;
        int mins = (seconds - hours * 3600) / 60;
        int secs = seconds % 60;
        if (hours == 0) {
            return String.format("%02d", mins) + ":" + String.format("%02d", secs);
        }
        return String.format("%02d", hours) + ":" + String.format("%02d", mins) + ":" + String.format("%02d", secs);
    }

    /**
     * Returns -1 when durationSeconds is not a whole number of seconds, for example "" or a
     * YouTube duration such as "PT4M13S".
     */
    private int getDurationInSeconds() {
        try {
            return Integer.parseInt(durationSeconds.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Returns null when no product has this video's productId.
     */
    public Product getProduct() {
        return LVATabUtilities.getProduct(productId);
    }

    /**
     * Purchases are looked up with the fixed type "video" and this video's id, so the video must
     * be registered in vidAppVideos.
     */
    public boolean isPurchased() {
        return Utilities.isItemPurchased("video", videoId);
    }

    public void setVimeoId(String vimeoId) {
        this.vimeoId = vimeoId;
    }

    public void setHasSmall(String hasSmall) {
        this.hasSmall = hasSmall;
    }

    public void setHasMedium(String hasMedium) {
        this.hasMedium = hasMedium;
    }

    public void setHasLarge(String hasLarge) {
        this.hasLarge = hasLarge;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getTabItemPosition() {
        return tabItemPosition;
    }

    public Map<String, Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(Map<String, Chapter> chapters) {
        this.chapters = chapters;
    }

    /**
     * The chapters ordered by their position, compared as numbers, so "10" comes after "9".
     * Positions that are not numbers come first.
     */
    public ArrayList<Chapter> getChapterList() {
        ArrayList<Chapter> chapterList = new ArrayList<>(chapters.values());
        Collections.sort(chapterList, new Comparator<Chapter>() {
            @Override
            public int compare(Chapter chapter1, Chapter chapter2) {
                return Integer.compare(positionOf(chapter1), positionOf(chapter2));
            }
        });
        return chapterList;
    }

    private static int positionOf(Chapter chapter) {
        try {
            return Integer.parseInt(chapter.getPosition().trim());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    public void setFiles(Map<String, File> files) {
        this.files = files;
    }

    public String getLDFileUrl() {
        return getFileUrl("LD");
    }

    public String getSDFileUrl() {
        return getFileUrl("SD");
    }

    public String getHDFileUrl() {
        return getFileUrl("HD");
    }

    /**
     * The rendition chosen in the "videoDefinition" preference ("LD" by default); when the video
     * has no file of that type, the LD file.
     */
    public String getDownloadFileUrl() {
        String videoDefinition = PreferenceManager.getDefaultSharedPreferences(LVATabUtilities.context).getString("videoDefinition", "LD");
        String url = getFileUrl(videoDefinition);
        return url.equals("null") ? getLDFileUrl() : url;
    }

    /**
     * The url of the file of the given type, matched in any letter case. Without such a file it
     * is the text "null", which Utilities.playVideo reads as unavailable.
     */
    private String getFileUrl(String type) {
        for (Map.Entry<String, File> pair : files.entrySet()) {
            if (pair.getValue().getType().equalsIgnoreCase(type)) {
                return pair.getValue().getUrl();
            }
        }
        return "null";
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int isDownloaded() {
        return isDownloaded(LVATabUtilities.context);
    }

    /**
     * VIDEO_DOWNLOADING (4) while a download task is registered for this video in
     * LVATabUtilities.videoDownloadTasks, or while the local file is shorter than the expected
     * size. The expected size is fileSize, or after a restart the "<videoId>FileSize" preference
     * written when the download started; an unknown size (0 or -1) counts as complete.
     * VIDEO_DOWNLOADED (2) when the file is complete, and VIDEO_NEVER_DOWNLOADED (3) when there is
     * no file.
     */
    public int isDownloaded(Context context) {
        if (LVATabUtilities.videoDownloadTasks.get(videoId) != null) {
            return LVAConstants.VIDEO_DOWNLOADING;
        }
        java.io.File localFile = getLocalFile(context);
        if (videoId.equals("") || !localFile.exists()) {
            return LVAConstants.VIDEO_NEVER_DOWNLOADED;
        }
        int expectedSize = (fileSize != 0) ? fileSize : PreferenceManager.getDefaultSharedPreferences(context).getInt(videoId + "FileSize", -1);
        if (expectedSize > 0 && localFile.length() < expectedSize) {
            return LVAConstants.VIDEO_DOWNLOADING;
        }
        return LVAConstants.VIDEO_DOWNLOADED;
    }

    /**
     * Deletes the local file, complete or partial, and forgets its size.
     */
    public void deleteVideo(Context context) {
        java.io.File localFile = getLocalFile(context);
        if (!videoId.equals("") && localFile.exists()) {
            localFile.delete();
        }
        fileSize = 0;
    }

    private java.io.File getLocalFile(Context context) {
        return new java.io.File(context.getExternalFilesDir(null) + "/" + videoId);
    }
}
