/*
 * Models one navigation tab: its display fields, a map of child TabItem entries, and the rules
 * that decide whether its content has finished loading. getItemList builds the ordered list of
 * those items. For VidApp playlist tabs, Pivotshare HOME/SHOWS/SEASONS tabs and VHX download tabs
 * it first adds generated entries, then loadItemsIntoList walks positions 1, 2, 3 and so on. The
 * loading checks look up child ids in the shared maps LVATabUtilities.vidAppTabs and vidAppVideos,
 * so their answers change as other code fills those maps. itemList is one reused list: each
 * getItemList call clears and refills it and returns that same object.
 */
package com.brideno.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Tab {
    String tabId = "";
    String appId = "";
    String name = "";
    String templateId = "";
    String icon = "";
    /**
     * Flags and ordering values are kept as strings; position is compared as text, never parsed
     * here.
     */
    String isMainTab = "";
    String position = "";
    String thumbnailSource = "";
    String subtitle = "";
    String description = "";
    String previewVideoId = "";
    String type = "";
    String templateName = "";
    String hasSmall = "";
    String hasMedium = "";
    String hasLarge = "";
    /**
     * Compared against "VHX", "Pivotshare" and "VidApp" to pick which loading check and which
     * getItemList branch applies.
     */
    public String dataSource = "";
    /**
     * Copied into TabItem.mediaCount when this tab is wrapped as a Pivotshare collection item in
     * getItemList.
     */
    int mediaCount = 0;

    boolean containsCollection = false;
    boolean isContainVideo = false;
    /**
     * May stay null; getPivotshareType turns that into "" so the equals checks in getItemList
     * don't need a null test.
     */
    String pivotShareType;
    /**
     * The position this tab takes when getItemList wraps it as a Pivotshare collection item.
     */
    String tabItemPosition;

    /**
     * getItemList reads "PlaylistIds" (comma-separated child ids) and "VHXTabType" from this map.
     */
    Map<String, String> properties = new HashMap<>();
    /**
     * Keys are arbitrary (an index, a video id, a tab id or "FeaturedCollections"); display order
     * comes from each item's position string, not the key. getItemList writes into this map, so
     * generated entries stay between calls and are replaced only when a later call reuses the same
     * key.
     */
    Map<String, TabItem> tabItems = new HashMap<>();
    Map<String, String> thumbnails = new HashMap<>();

    /**
     * Shared result buffer: getItemList returns this same list, so a caller's earlier reference
     * changes on the next call.
     */
    private List<TabItem> itemList = new ArrayList<>();

    /**
     * Fails fast: returns false at the first video child missing from vidAppVideos or the first
     * collection/tab child missing from vidAppTabs, and ignores other item types. An empty
     * tabItems passes this loop, so an empty VHX or Pivotshare tab is still reported as unloaded
     * through the two helper checks.
     */
    public Boolean allVideosAreLoaded() {
        Boolean valueToReturn = true;
        for (Map.Entry<String, TabItem> pair : tabItems.entrySet()) {
            if (pair.getValue().getType().equals("video")) {
                if (LVATabUtilities.vidAppVideos.get(pair.getValue().getChildId()) == null) {
                    valueToReturn = false;
                    return valueToReturn;
                }
            } else if (pair.getValue().getType().equals("collection") ||
                    pair.getValue().getType().equals("tab")) {
                if (LVATabUtilities.vidAppTabs.get(pair.getValue().getChildId()) == null) {
                    valueToReturn = false;
                    return valueToReturn;
                }
            }
        }

        // The source-specific checks run only after every direct child is registered.
        if (isVHXTabWithVideosStillToBeLoaded()) {
            valueToReturn = false;
        } else if (isPivotshareTabWithVideosStillToBeLoaded()) {
            valueToReturn = false;
        }
        return valueToReturn;
    }

   /**
    * A VHX tab with no items is pending. Under template "3" (whatever the source), each registered
    * child whose count is not "0" is pending in two cases. First, it holds 0 items and its
    * declared count is under 50. Second, it holds exactly 50 items and its declared count is over
    * 50. Example: declared "120" with 50 items loaded is pending; with 60 items loaded it is not.
    */
   public Boolean isVHXTabWithVideosStillToBeLoaded() {
        boolean isTabStillToBeLoaded = false;
        if (dataSource.equals("VHX") && tabItems.isEmpty()) {
            isTabStillToBeLoaded = true;
        } else if (templateId.equals("3")) {
            Iterator it = tabItems.entrySet().iterator();
            // Stops scanning once one pending child is found.
            while ((it.hasNext()) && (!isTabStillToBeLoaded)) {
                Map.Entry<String, TabItem> pair = (Map.Entry<String, TabItem>) it.next();
                if (!pair.getValue().getVhxItemsCount().equals("0")) {
                    if (LVATabUtilities.vidAppTabs.get(pair.getValue().getChildId()) == null) {
                        // A child not yet in vidAppTabs is skipped here rather than counted as
                        // pending.
                        continue;
                    }
                    if (LVATabUtilities.vidAppTabs.get(pair.getValue().getChildId()).getTabItems().size() == 0) {
                        if (Integer.parseInt(pair.getValue().getVhxItemsCount()) < 50) {
                            isTabStillToBeLoaded = true;
                        }
                    } else if (LVATabUtilities.vidAppTabs.get(pair.getValue().getChildId()).getTabItems().size() == 50) {
                        if (Integer.parseInt(pair.getValue().getVhxItemsCount()) > 50) {
                            isTabStillToBeLoaded = true;
                        }
                    }
                }
            }
        }
        return isTabStillToBeLoaded;
    }

   /**
    * Pivotshare tabs count as pending only while they have no items at all.
    */
   public Boolean isPivotshareTabWithVideosStillToBeLoaded() {
        boolean isTabStillToBeLoaded = false;
        if (dataSource.equals("Pivotshare") && tabItems.isEmpty()) {
            isTabStillToBeLoaded = true;
        }
        return isTabStillToBeLoaded;
    }

   /**
    * Applies only to template "3" with the VidApp source, where an empty child name means its
    * details have not arrived. A child not yet in vidAppTabs also counts as not loaded.
    */
   public Boolean allYouTubeInformationIsLoaded() {
        if (templateId.equals("3") && dataSource.equals("VidApp")) {
            for (Map.Entry<String, TabItem> pair : tabItems.entrySet()) {
                Tab child = LVATabUtilities.vidAppTabs.get(pair.getValue().getChildId());
                if (child == null || child.getName().equals("")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fills itemList in position order: for each number from position upward it appends the first
     * item (in map iteration order) whose position string equals that number. It then recurses
     * with the next number until the list is as long as tabItems or the number passes the map
     * size. Example: three items at "1", "2", "4" yield only the first two, because 4 exceeds the
     * size 3.
     */
    private void loadItemsIntoList(int position) {
        if (position <= tabItems.size()) {
            for (Map.Entry<String, TabItem> pair : tabItems.entrySet()) {
                if (pair.getValue().getPosition().equals(String.valueOf(position))) {
                    // Keeps the list from growing past the number of items in the map.
                    if (itemList.size() < tabItems.size()) {
                        itemList.add(pair.getValue());
                    }
                    break;
                }
            }
            if (itemList.size() < tabItems.size()) {
                loadItemsIntoList(position + 1);
            }
        }
    }

    public ArrayList<TabItem> getItemList() {
        // Clears the reused list so each call rebuilds it from the current tabItems.
        if (itemList != null && itemList.size() > 0) {
            itemList.clear();
        }

        // For VidApp playlist tabs, each id in "PlaylistIds" becomes a collection item. "a,b"
        // gives key "0" → child a at position "1" and key "1" → child b at position "2". The fixed
        // keys overwrite the same entries on repeated calls.
        if (templateId.equals("3") && dataSource.equals("VidApp")) {
            if (properties.get("PlaylistIds") != null) {
                String[] playlistIds = properties.get("PlaylistIds").split(",");
                for (int i = 0; i < playlistIds.length; i++) {
                    TabItem tabItem = new TabItem();
                    tabItem.setChildId(playlistIds[i]);
                    tabItem.setType("collection");
                    tabItem.setPosition(String.valueOf(i + 1));
                    tabItems.put(String.valueOf(i), tabItem);
                }
            }
            loadItemsIntoList(1);
            return (ArrayList) itemList;
        } else if (name.equals("HOME") && dataSource.equals("Pivotshare")) {
            HashMap<String, TabItem> featuredCollections = new HashMap<>();
            // count is never changed, so it only prefixes positions with "0": a latest video at
            // "12" gets "012".
            int count = 0;
            for (Map.Entry<String, Tab> collection : LVATabUtilities.vidAppTabs.entrySet()) {
                if (collection.getValue().getPivotshareType().equals("collection")) {
                    TabItem item = new TabItem();
                    item.setDataSource("Pivotshare");
                    item.setType("collection");
                    item.setChildId(collection.getValue().getTabId());
                    item.setPosition(collection.getValue().getTabItemPosition());
                    item.setTemplate("horizontal");
                    item.setSectionHeader("Featured Collections");
                    item.mediaCount = collection.getValue().mediaCount;
                    featuredCollections.put(collection.getKey(), item);
                }
            }
            Tab collectionsTab = new Tab();
            collectionsTab.setDataSource("Pivotshare");
            collectionsTab.setType("collection");
            collectionsTab.setTabId("featuredCollectionsTab");
            collectionsTab.setTabItems(featuredCollections);
            // Registered under a fixed id, so each call replaces the previous generated tab in
            // vidAppTabs.
            LVATabUtilities.vidAppTabs.put(collectionsTab.getTabId(), collectionsTab);
            TabItem featuredCollectionsTabItem = new TabItem();
            featuredCollectionsTabItem.setDataSource("Pivotshare");
            featuredCollectionsTabItem.setType("collection");
            // Gives position "0-1". A position containing '-' is placed before every "0"+digit
            // position in the sort below.
            featuredCollectionsTabItem.setPosition("" + (count + "-1"));
            featuredCollectionsTabItem.setChildId("featuredCollectionsTab");
            tabItems.put("FeaturedCollections", featuredCollectionsTabItem);

            for (Map.Entry<String, Video> latestVideo : IntegrationPivotshare.latestMedia.entrySet()) {
                TabItem item = new TabItem();
                item.setDataSource("Pivotshare");
                item.setType("video");
                item.setTabId(tabId);
                item.setChildId(latestVideo.getValue().getVideoId());
                item.setPosition(count + latestVideo.getValue().getTabItemPosition());
                item.setTemplate("vertical");
                item.setSectionHeader("Latest Videos");
                tabItems.put(latestVideo.getValue().getVideoId(), item);
            }

            // Only latest-media entries and the featured-collections entry go into the list; any
            // other items already in tabItems are left out of HOME.
            for (Map.Entry<String, TabItem> item : tabItems.entrySet()) {
                if (IntegrationPivotshare.latestMedia.containsKey(item.getKey())) {
                    itemList.add(item.getValue());
                } else if (item.getKey().equals("FeaturedCollections")) {
                    itemList.add(0, item.getValue());
                }
            }

            // Shorter digit positions come first, so they order as numbers.
            Collections.sort(itemList, new Comparator<TabItem>() {
                @Override
                public int compare(final TabItem object1, final TabItem object2) {
                    String p1 = object1.getPosition();
                    String p2 = object2.getPosition();
                    // Example order: "0-1", then "03", then "012".
                    if (p1.contains("-") != p2.contains("-")) {
                        return p1.contains("-") ? -1 : 1;
                    }
                    if (p1.length() != p2.length()) {
                        return p1.length() - p2.length();
                    }
                    return p1.compareTo(p2);
                }
            });
            return (ArrayList) itemList;
        } else {
            // Pivotshare SHOWS lists every registered tab of type "author", keyed by tab id so
            // repeat calls overwrite rather than duplicate.
            if (name.equals("SHOWS") && dataSource.equals("Pivotshare")) {
                for (Map.Entry<String, Tab> collection : LVATabUtilities.vidAppTabs.entrySet()) {
                    if (collection.getValue().getPivotshareType().equals("author")) {
                        TabItem item = new TabItem();
                        item.setDataSource("Pivotshare");
                        item.setType("collection");
                        item.setChildId(collection.getValue().getTabId());
                        item.setPosition(collection.getValue().getTabItemPosition());
                        item.mediaCount = collection.getValue().mediaCount;
                        tabItems.put(collection.getValue().getTabId(), item);
                    }
                }
            }

            // Pivotshare SEASONS does the same for tabs of type "category".
            if (name.equals("SEASONS") && dataSource.equals("Pivotshare")) {
                for (Map.Entry<String, Tab> collection : LVATabUtilities.vidAppTabs.entrySet()) {
                    if (collection.getValue().getPivotshareType().equals("category")) {
                        TabItem item = new TabItem();
                        item.setDataSource("Pivotshare");
                        item.setType("collection");
                        item.setChildId(collection.getValue().getTabId());
                        item.setPosition(collection.getValue().getTabItemPosition());
                        item.mediaCount = collection.getValue().mediaCount;
                        tabItems.put(collection.getValue().getTabId(), item);
                    }
                }
            }

            // The map is cleared first, so a VHX downloads tab contains nothing but the generated
            // video entries.
            if (dataSource.equals("VHX") && properties.get("VHXTabType").equals("Downloads")) {
                tabItems.clear();
                int counter = 1;
                for (Map.Entry<String, Video> pair : LVATabUtilities.vidAppVideos.entrySet()) {
                    // Only videos whose isDownloaded() is 2 are listed. Each call starts over, so
                    // a deleted video leaves the list; they get positions 1..n in registry
                    // iteration order.
                    if (pair.getValue().isDownloaded() == LVAConstants.VIDEO_DOWNLOADED) {
                        TabItem tabItem = new TabItem();
                        tabItem.setType("video");
                        tabItem.setChildId(pair.getValue().getVideoId());
                        tabItem.setPosition(String.valueOf(counter));
                        tabItems.put(pair.getValue().getVideoId(), tabItem);
                        counter++;
                    }
                }
            }
            // Every branch except HOME is ordered by position through loadItemsIntoList.
            loadItemsIntoList(1);
            return (ArrayList) itemList;
        }
    }

    /**
     * Returns true when a direct item has the given type and child id. With checkSubTabs, it also
     * searches each tab or collection child looked up in vidAppTabs, always passing true so the
     * search covers every depth. The loop ends at the first match.
     */
    boolean includesItem(String itemType, String itemId, Boolean checkSubTabs) {
        boolean valueToReturn = false;
        Iterator<Map.Entry<String, TabItem>> it = tabItems.entrySet().iterator();
        while ((it.hasNext()) && (!valueToReturn)) {
            Map.Entry<String, TabItem> pair = it.next();
            TabItem tabItem = pair.getValue();
            if (tabItem.getType().equals(itemType) && tabItem.getChildId().equals(itemId)) {
                valueToReturn = true;
            } else if ((tabItem.getType().matches("tab|collection")) && checkSubTabs) {
                if (LVATabUtilities.vidAppTabs.get(tabItem.getChildId()).includesItem(itemType, itemId, true)) {
                    valueToReturn = true;
                }
            }
        }
        return valueToReturn;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIsMainTab() {
        return isMainTab;
    }

    public void setIsMainTab(String isMainTab) {
        this.isMainTab = isMainTab;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getThumbnailSource() {
        return thumbnailSource;
    }

    public void setThumbnailSource(String thumbnailSource) {
        this.thumbnailSource = thumbnailSource;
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

    public String getPreviewVideoId() {
        return previewVideoId;
    }

    public void setPreviewVideoId(String previewVideoId) {
        this.previewVideoId = previewVideoId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getHasSmall() {
        return hasSmall;
    }

    public void setHasSmall(String hasSmall) {
        this.hasSmall = hasSmall;
    }

    public String getHasMedium() {
        return hasMedium;
    }

    public void setHasMedium(String hasMedium) {
        this.hasMedium = hasMedium;
    }

    public String getHasLarge() {
        return hasLarge;
    }

    public void setHasLarge(String hasLarge) {
        this.hasLarge = hasLarge;
    }

    public Map<String, TabItem> getTabItems() {
        return tabItems;
    }

    public void setTabItems(Map<String, TabItem> tabItems) {
        this.tabItems = tabItems;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public Map<String, String> getThumbnails() {
        return thumbnails;
    }

    public void setThumbnails(Map<String, String> thumbnails) {
        this.thumbnails = thumbnails;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public boolean containsCollection() {
        return containsCollection;
    }

    public void setContainsCollection(boolean containsCollection) {
        this.containsCollection = containsCollection;
    }

    public boolean isContainVideo() {
        return isContainVideo;
    }

    public void setContainVideo(boolean containVideo) {
        isContainVideo = containVideo;
    }

    public String getPivotshareType() {
        // Returns "" for an unset type so callers can compare with equals.
        return pivotShareType == null ? "" : pivotShareType;
    }

    public void setPivotshareType(String pivotshareType) {
        this.pivotShareType = pivotshareType;
    }

    public String getTabItemPosition() {
        return tabItemPosition;
    }

    public void setTabItemPosition(String tabItemPosition) {
        this.tabItemPosition = tabItemPosition;
    }

    /**
     * Uses the thumbnail for deviceSize if present, else thumbnailSource. A value without "http"
     * is treated as a file name and prefixed with a fixed image host path that includes the app
     * id.
     */
    public String getThumbnailURI(String deviceSize) {
        String thumbnailURI = (thumbnails.get(deviceSize) != null) ? thumbnails.get(deviceSize) : thumbnailSource;
        if (thumbnailURI.contains("http") == false) {
            thumbnailURI = "http://d7ob2cm097929.cloudfront.net/" + LVATabUtilities.getAppId() + "/images/" + thumbnailURI;
        }
        return thumbnailURI;
    }

    /**
     * Purchase state is looked up under the item type "tab" and this tab's id.
     */
    public Boolean isPurchased() {
        return Utilities.isItemPurchased("tab", tabId);
    }

    /**
     * Returns null when the preview id is not in vidAppVideos.
     */
    public Video getPreviewVideo() {
        return LVATabUtilities.vidAppVideos.get(previewVideoId);
    }
}
