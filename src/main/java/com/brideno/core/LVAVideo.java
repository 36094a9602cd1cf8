package com.brideno.core;

import android.content.Context;
import android.text.TextUtils;

/**
 * A video or navigation item of the legacy path, built from the properties_app tab data or from
 * VHX by LVATabUtilities. Strings default to "" rather than null; the properties use "blank" for a
 * missing subtitle, description or section header, and "No Preview Video" for a missing preview.
 * <p>
 * filename is what is streamed; "Video With Chapter List" and "List View" mark items that open a
 * sub-view. videoType is "openPDF", "openMP3", "goToAnotherView", "buyBundle", "BuyAll", or
 * anything else for a playable video. A downloaded copy is kept in the app's external files
 * directory under s3Filename with its whitespace removed.
 */
public class LVAVideo {
    String displayName = "";
    String filename = "";
    String s3Filename = "";
    String ID = "";
    String videoType = "";
    String sectionHeader = "";
    String subtitle = "";
    String description = "";
    String unformattedDescription = "";
    String productId = "";
    String parentProductId = "";
    String previewVideo = "";
    String thumbnailName = "";
    String thumbnailSmall = "";
    String thumbnailMedium = "";
    String numberOfVideosInSubTabs = "";
    String videoEntryTime = "0";
    int thumbnail = 0;
    int runningTime = 0;
    int fileSize = 0;
    boolean subViewOnlyAccessibleAfterPurchase = false;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getS3Filename() {
        return s3Filename;
    }

    public void setS3Filename(String s3Filename) {
        this.s3Filename = s3Filename;
    }

    /**
     * The VHX id of a VHX video, collection or product.
     */
    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(String sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * The description as HTML.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUnformattedDescription() {
        return unformattedDescription;
    }

    public void setUnformattedDescription(String unformattedDescription) {
        this.unformattedDescription = unformattedDescription;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * The bundle this video is sold in, or "" when there is none.
     */
    public String getParentProductId() {
        return parentProductId;
    }

    public void setParentProductId(String parentProductId) {
        this.parentProductId = parentProductId;
    }

    /**
     * True once the video's own product, or the bundle it belongs to, has been bought. Free
     * videos are told apart by their product id "free".
     */
    public boolean getPurchased() {
        return LVATabUtilities.isIAPPurchased(productId)
                || (!TextUtils.isEmpty(parentProductId) && LVATabUtilities.isIAPPurchased(parentProductId));
    }

    /**
     * True for a sub-view item that opens only after it is bought.
     */
    public boolean getSubViewOnlyAccessibleAfterPurchase() {
        return subViewOnlyAccessibleAfterPurchase;
    }

    public void setSubViewOnlyAccessibleAfterPurchase(boolean subViewOnlyAccessibleAfterPurchase) {
        this.subViewOnlyAccessibleAfterPurchase = subViewOnlyAccessibleAfterPurchase;
    }

    public String getPreviewVideo() {
        return previewVideo;
    }

    public void setPreviewVideo(String previewVideo) {
        this.previewVideo = previewVideo;
    }

    public boolean hasPreviewVideo() {
        return !TextUtils.isEmpty(previewVideo) && !previewVideo.equals("No Preview Video");
    }

    /**
     * The image file name; its drawable is named by the part before the first dot.
     */
    public String getThumbnailName() {
        return thumbnailName;
    }

    public void setThumbnailName(String thumbnailName) {
        this.thumbnailName = thumbnailName;
    }

    /**
     * The drawable id of the thumbnail. When none was set, it is looked up from the thumbnail
     * name, so "cover.png" gives drawable "cover"; 0 when there is no such drawable.
     */
    public int getThumbnail(Context context) {
        if (thumbnail == 0 && !TextUtils.isEmpty(thumbnailName)) {
            thumbnail = context.getResources().getIdentifier(thumbnailName.split("\\.")[0], "drawable", context.getPackageName());
        }
        return thumbnail;
    }

    public void setThumbnail(int thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnailSmall() {
        return thumbnailSmall;
    }

    public void setThumbnailSmall(String thumbnailSmall) {
        this.thumbnailSmall = thumbnailSmall;
    }

    public String getThumbnailMedium() {
        return thumbnailMedium;
    }

    public void setThumbnailMedium(String thumbnailMedium) {
        this.thumbnailMedium = thumbnailMedium;
    }

    /**
     * True when the thumbnail is a drawable of the app, that is when no thumbnail URL is set.
     */
    public boolean thumbnailIsLocal() {
        return TextUtils.isEmpty(thumbnailSmall) && TextUtils.isEmpty(thumbnailMedium);
    }

    /**
     * In seconds; VHX items hold whole minutes.
     */
    public int getRunningTime() {
        return runningTime;
    }

    public void setRunningTime(int runningTime) {
        this.runningTime = runningTime;
    }

    /**
     * The running time as mm:ss, or hh:mm:ss from one hour up; for example, 125 gives "02:05".
     */
    public String getRunningTimeText() {
        int hours = runningTime / 3600;
        int mins = (runningTime - hours * 3600) / 60;
        int secs = runningTime % 60;
        if (hours == 0) {
            return String.format("%02d", mins) + ":" + String.format("%02d", secs);
        }
        return String.format("%02d", hours) + ":" + String.format("%02d", mins) + ":" + String.format("%02d", secs);
    }

    /**
     * The offset in seconds at which a chapter starts in its file.
     */
    public String getVideoEntryTime() {
        return videoEntryTime;
    }

    public void setVideoEntryTime(String videoEntryTime) {
        this.videoEntryTime = videoEntryTime;
    }

    public String getNumberOfVideosInSubTabs() {
        return numberOfVideosInSubTabs;
    }

    public void setNumberOfVideosInSubTabs(String numberOfVideosInSubTabs) {
        this.numberOfVideosInSubTabs = numberOfVideosInSubTabs;
    }

    /**
     * The length the server reported when the download started; -1 when it reported none.
     */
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
     * VIDEO_DOWNLOADED (2) when the local file is complete, VIDEO_DOWNLOADING (4) while it is
     * shorter than the reported file size, and VIDEO_NEVER_DOWNLOADED (3) when there is no file.
     * An unknown size (0 or -1) counts a file as complete.
     */
    public int isDownloaded(Context context) {
        java.io.File localFile = getLocalFile(context);
        if (TextUtils.isEmpty(s3Filename) || !localFile.exists()) {
            return LVAConstants.VIDEO_NEVER_DOWNLOADED;
        }
        if (fileSize > 0 && localFile.length() < fileSize) {
            return LVAConstants.VIDEO_DOWNLOADING;
        }
        return LVAConstants.VIDEO_DOWNLOADED;
    }

    /**
     * Deletes the local file, complete or partial.
     */
    public void deleteVideo(Context context) {
        java.io.File localFile = getLocalFile(context);
        if (!TextUtils.isEmpty(s3Filename) && localFile.exists()) {
            localFile.delete();
        }
    }

    private java.io.File getLocalFile(Context context) {
        return new java.io.File(context.getExternalFilesDir(null) + "/" + s3Filename.replaceAll("\\s+", ""));
    }
}
