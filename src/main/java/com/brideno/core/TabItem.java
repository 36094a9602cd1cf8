/*
 * One entry of a Tab that points, by childId, at a video in LVATabUtilities.vidAppVideos when type
 * is "video", and otherwise at a tab in vidAppTabs. The display getters (title, thumbnails,
 * running time or item count) look the child up on every call instead of storing copies, so the
 * child must be in the matching map before they run. Tab orders items by the position string.
 * getItemList sets template, sectionHeader and mediaCount on the Pivotshare items it generates.
 */
package com.brideno.core;

import java.util.Map;

public class TabItem {
    String tabItemId = "";
    String appId = "";
    String tabId = "";
    public String childId = "";
    String type = "";
    String position = "";
    String category = "";
    String dataSource = "";
    public int mediaCount = 0;
    /**
     * Declared item count as text; Tab compares it with "0" and parses it, while the label here
     * shows it as-is.
     */
    private String vhxItemsCount = "";
    private String template = "";
    private String sectionHeader = "";

    public TabItem() {
    }

    /**
     * Every type other than "video" is resolved as a tab.
     */
    public String getItemNameOrTitle() {
        String itemName = "";
        if (type.equals("video")) {
            itemName = LVATabUtilities.vidAppVideos.get(childId).getTitle();
        } else {
            itemName = LVATabUtilities.vidAppTabs.get(childId).getName();
        }
        return itemName;
    }

    public String getThumbnailSource() {
        String thumbnailSource = "";
        if (type.equals("video")) {
            thumbnailSource = LVATabUtilities.vidAppVideos.get(childId).getThumbnailSource();
        } else {
            thumbnailSource = LVATabUtilities.vidAppTabs.get(childId).getThumbnailSource();
        }
        return thumbnailSource;
    }

    public Map<String, String> getThumbnails() {
        Map<String, String> thumbnails;
        if (type.equals("video")) {
            thumbnails = LVATabUtilities.vidAppVideos.get(childId).getThumbnails();
        } else {
            thumbnails = LVATabUtilities.vidAppTabs.get(childId).getThumbnails();
        }
        return thumbnails;
    }

    public String getThumbnailURI(String deviceSize) {
        String thumbnailURI = "";
        if (type.equals("video")) {
            thumbnailURI = LVATabUtilities.vidAppVideos.get(childId).getThumbnailURI(deviceSize);
        } else {
            thumbnailURI = LVATabUtilities.vidAppTabs.get(childId).getThumbnailURI(deviceSize);
        }
        return thumbnailURI;
    }

    /**
     * Videos show whole minutes rounded up by one: 59 s gives "1 MIN", 60 s gives "2 MINS", 125 s
     * gives "3 MINS". An empty duration shows "0 MINS", and PDF or MP3 items show nothing.
     */
    public String getRunningTimeOrNumberOfItemsInSubTabs() {
        String textToDisplay = "";
        if (type.equals("video")) {
            if (isPdfFile()) {
                textToDisplay = "";
            } else {
                if (!LVATabUtilities.vidAppVideos.get(childId).getDurationSeconds().equals("")) {
                    int seconds = Integer.parseInt(LVATabUtilities.vidAppVideos.get(childId).getDurationSeconds());
                    // Singular only when the result is 1, which means under 60 seconds.
                    if (seconds / 60 + 1 == 1) {
                        textToDisplay = (seconds / 60 + 1) + " MIN";
                    } else {
                        textToDisplay = (seconds / 60 + 1) + " MINS";
                    }
                } else {
                    textToDisplay = "0 MINS";
                }
            }
        } else {
            int subTabItemCount = LVATabUtilities.vidAppTabs.get(childId).getTabItems().size();
            if (LVATabUtilities.vidAppTabs.get(childId).getDataSource().equals("VHX")) {
                // For VHX children the label uses this item's declared count, not the number of
                // items the child has loaded.
                switch (vhxItemsCount) {
                    case "":
                        textToDisplay = "";
                        break;
                    case "1":
                        textToDisplay = vhxItemsCount + " ITEM";
                        break;
                    default:
                        textToDisplay = vhxItemsCount + " ITEMS";
                        break;
                }
            } else {
                // Other sources count the child's loaded items, worded by its flags: collections
                // only, mixed items, or videos. Counts of 0 or 1 use the singular, so an empty
                // child reads "0 VIDEO".
                if (LVATabUtilities.vidAppTabs.get(childId).containsCollection()) {
                    if (!LVATabUtilities.vidAppTabs.get(childId).isContainVideo()) {
                        textToDisplay = (subTabItemCount > 1) ? (subTabItemCount + " COLLECTIONS") : (subTabItemCount + " COLLECTION");
                    } else {
                        textToDisplay = (subTabItemCount > 1) ? (subTabItemCount + " ITEMS") : (subTabItemCount + " ITEM");
                    }
                } else {
                    textToDisplay = (subTabItemCount > 1) ? (subTabItemCount + " VIDEOS") : (subTabItemCount + " VIDEO");
                }
            }
        }
        return textToDisplay;
    }

    /**
     * Stamps the shared Video with this item's tabId minus "VHXCollection" ("VHXCollection42"
     * becomes "42") before returning it. Returns null if the video isn't registered.
     */
    public Video getVideo() {
        Video vid = LVATabUtilities.vidAppVideos.get(childId);
        if (vid != null) {
            vid.setTabId(tabId.replace("VHXCollection", ""));
        }
        return vid;
    }

    /**
     * Returns "" rather than null when the video isn't registered.
     */
    public String getProductId() {
        Video vid = LVATabUtilities.vidAppVideos.get(childId);
        return (vid == null) ? "" : vid.getProductId();
    }

    public String getTabItemId() {
        return tabItemId;
    }

    public void setTabItemId(String tabItemId) {
        this.tabItemId = tabItemId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getChildId() {
        return childId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getVhxItemsCount() {
        return vhxItemsCount;
    }

    public void setVhxItemsCount(String vhxItemsCount) {
        this.vhxItemsCount = vhxItemsCount;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(String sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    /**
     * Purchase state is keyed by this item's type and child id.
     */
    public boolean isPurchased() {
        return Utilities.isItemPurchased(type, childId);
    }

    /**
     * True when the registered video's original file name ends in ".pdf" or ".mp3", ignoring case.
     * False when no video is registered under childId.
     */
    public boolean isPdfFile() {
        Video itemVideo = LVATabUtilities.vidAppVideos.get(childId);
        if(itemVideo != null && (itemVideo.getOriginalFilename().toLowerCase().endsWith(".pdf") ||
                itemVideo.getOriginalFilename().toLowerCase().endsWith(".mp3"))) {
            return true;
        }
        else {
            return false;
        }
    }
}
