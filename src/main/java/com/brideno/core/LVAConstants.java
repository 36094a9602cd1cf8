/*
 * Shared constants for video screens. They hold five integer codes for video download or embed
 * states, integer view ids, layout names as display strings, the orientation codes of button
 * groups, and the keys for intent extras. Every view id is VIDEO_EMBEDDED times a nine-digit
 * number, so each id equals that number only while VIDEO_EMBEDDED stays 1.
 */
package com.brideno.core;

public class LVAConstants {

    /**
     * The state codes run from 1 to 5 and must stay distinct, because a single int field can hold
     * only one of them.
     */
    public static final int VIDEO_EMBEDDED = 1;
    public static final int VIDEO_DOWNLOADED = 2;
    public static final int VIDEO_NEVER_DOWNLOADED = 3;
    public static final int VIDEO_DOWNLOADING = 4;
    public static final int VIDEO_NOT_EMBEDDED = 5;
    /**
     * With VIDEO_EMBEDDED at 1 this is 999999997. Setting it to 3 would give 2999999991, which is
     * past the int maximum of 2147483647 and wraps to a negative id. Any change to it also moves
     * every other id in this group.
     */
    public static final int BUTTON_GROUP_LINEAR_LAYOUT_ID = VIDEO_EMBEDDED*999999997;
    public static final int BUTTON_GROUP_RELATIVE_LAYOUT_ID = VIDEO_EMBEDDED*999999998;
    public static final int VIDEO_VIEW_BACKGROUND_ID = VIDEO_EMBEDDED*999999999;
    public static final int BACKGROUND_IMAGE = VIDEO_EMBEDDED*999999984;
    public static final int GRID_VIEW = VIDEO_EMBEDDED*999999986;
    public static final int LIST_VIEW = VIDEO_EMBEDDED*999999987;
    public static final int MEDIA_CONTROLLER = VIDEO_EMBEDDED*999999988;
    public static final int PREVIEW_IMAGE = VIDEO_EMBEDDED*999999989;
    public static final int CANCEL_BUTTON = VIDEO_EMBEDDED*999999990;
    public static final int DOWNLOADING_LABEL = VIDEO_EMBEDDED*999999992;
    public static final int PROGRESS_BAR = VIDEO_EMBEDDED*999999993;
    public static final int PROGRESS_VIEW = VIDEO_EMBEDDED*999999994;
    public static final int PREVIEW_INDICATOR_VIEW = VIDEO_EMBEDDED*999999995;
    public static final int PANE_ID = VIDEO_EMBEDDED*999999996;
    /**
     * The ids of the views in this group are not in sequence, so a new id has to be checked
     * against all the others here to avoid a clash.
     */
    public static final int BOTTOM_BUTTON = VIDEO_EMBEDDED*999998885;
    public static final int HIGHLIGHTED_EXTRA_ITEM = VIDEO_EMBEDDED*999999985;
    public static final int FRAGMENT_CONTAINER = VIDEO_EMBEDDED*999991000;
    /**
     * Caps how many tab icons appear along the bottom of the screen at once.
     */
    public static final int MAX_NUMBER_OF_TAB_ICONS_DISPLAYED_ALONG_BOTTOM = 5;

    public static final String DefaultButtonHEX = "#2B8CCC";
    /**
     * Layout names are matched by their exact text, so case and spacing must match the value they
     * are compared to.
     */
    public static final String VIDEOS_BASIC_THUMBNAILS = "Videos (Basic Thumbnails)";
    public static final String VIDEOS_SMALL_THUMBNAILS = "Videos (Small Thumbnails)";
    public static final String VIDEOS_LARGE_THUMBNAILS = "Videos (Large Thumbnails)";
    /**
     * The text holds "&amp;" literally, so a layout name compared against it must carry the same
     * characters.
     */
    public static final String VIDEOS_HORIZONTAL_VERTICAL = "Videos (Horizontal &amp; Vertical Scroll)";
    public static final String VIDEOS_HORIZONTAL_SCROLL = "Videos (Horizontal Scroll)";
    public static final String VIDEOS_BASIC_THUMBNAILS_WITH_BUTTON = "Videos (Basic Thumbnails with Button)";

    /**
     * Group orientation codes; they reuse the values 1 and 2, which match VIDEO_EMBEDDED and
     * VIDEO_DOWNLOADED, so they can be told apart only by context.
     */
    public static final int HORIZONTAL_GROUP =1;
    public static final int VERTICAL_GROUP =2;
    /**
     * Extra keys carry the package prefix so they do not collide with extras from other apps.
     */
    public static final String EXTRA_PACKAGE = "com.brideno.EXTRA_PACKAGE";
    public static final String EXTRA_CALLING_CLASS = "com.brideno.EXTRA_CALLING_CLASS";
    public static final String EXTRA_TAB = "com.brideno.EXTRA_TAB";
    public static final String EXTRA_VIDEO_TITLE = "com.brideno.EXTRA_VIDEO_TITLE";
    public static final String EXTRA_VIDEO_TITLE_LD = "com.brideno.EXTRA_VIDEO_TITLE_LD";
    public static final String EXTRA_VIDEO_TITLE_SD = "com.brideno.EXTRA_VIDEO_TITLE_SD";
    public static final String EXTRA_VIDEO_TITLE_HD = "com.brideno.EXTRA_VIDEO_TITLE_HD";
    public static final String EXTRA_VIDEO_ID = "com.brideno.EXTRA_VIDEO_ID";
    public static final String EXTRA_VIDEO_IN_TIME = "com.brideno.EXTRA_VIDEO_IN_TIME";
    public static final String EXTRA_PRODUCT_ID = "com.brideno.EXTRA_PRODUCT_ID";
    /**
     * Both sender and receiver should use this constant, because its text is not simply the
     * constant name written out.
     */
    public static final String EXTRA_TYPE_OF_SECONDARY_SCREEN = "com.brideno.EXTRA_TYPE_OF_SECONDAY_SCREEN";

    /**
     * Not final, so it can be assigned while the app runs, and every class reads the same shared
     * value.
     */
    public static String PACKAGE ="";

}
