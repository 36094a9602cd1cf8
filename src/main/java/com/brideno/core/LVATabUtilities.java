/*
 * Keeps the app-wide state in static fields and the helpers every screen shares. Configuration
 * comes lazily from the properties_app resource, and the Vimeo link maps are filled on that first
 * read. VHX catalogue data arrives through chains of paged Volley requests and is stored in
 * vhxTitles, vhxCollections, vhxCategories and vhxItems. Purchases and rentals are recorded in the
 * package-named SharedPreferences, which isIAPPurchased and rentalStatusesUpdated read back.
 * Navigation state (tabBeingDisplayed and the sub indexes) chooses the fragment that tabShown,
 * addFragmentToCurrentFragment and the "already loaded" checks act on. mainActivity and context
 * must be set before almost any other member is called.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brideno.core.details_video.FullScreenPreview4;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;
import com.brideno.core.inappbilling.util.Purchase;
import com.brideno.core.video_tab.CollectionOrVideoTab;
import com.brideno.masterproject.MainActivity;
import com.brideno.masterproject.OnBoardingActivity;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The static hub shared by every screen: the running activity and application context, the app's
 * configuration and data, the navigation state of the tabs, and helpers for playback, downloads,
 * purchases and layout.
 *
 * Older apps bundle their configuration as the raw resource properties_app: one "key = value" per
 * line, blank lines and lines starting with "#" ignored. App properties use their own names (SKU,
 * Password, HighlightHEX ...). A tab's properties are prefixed "Tab<N>" (Tab0Type, Tab0Name), a
 * view inside it "Tab<N>Sub<M>" and one level deeper "Tab<N>Sub<M>Sub<K>". The items of a view
 * are prefixed with the view's prefix and "Video<i>", counted from 0 while "...Video<i>Filename"
 * exists (Tab0Video0Filename, Tab0Video0DisplayName ...); the view opened from item i of tab N is
 * "Tab<N>Sub<i>". Download links per quality are "VimeoLD<name>", "VimeoSD<name>" and
 * "VimeoHD<name>", where name is the file name without its extension.
 */
public class LVATabUtilities {

    /**
     * Used to start activities, find views and reach the fragment manager, so it must be set
     * before any of the playback, navigation or action-bar helpers run.
     */
    public static MainActivity mainActivity;
    /**
     * Used for resources, system services and preferences; it may be a non-activity context, which
     * is why activities started from it carry FLAG_ACTIVITY_NEW_TASK.
     */
    public static Context context;
    public static OnBoardingActivity onBoardingActivity;
    /**
     * The activity that playVideo and playVideoFromFile start with the link extras.
     */
    public static Class<?> WatchVideoClass;
    /**
     * The activity that the menu button opens outside Pivotshare apps and when no back button is
     * shown.
     */
    public static Class<?> LoginScreenClass;

    /**
     * Index i is the fragment of tab i; tabShown, detachAndAttachFragment and the search-icon
     * check index it by tab number.
     */
    public static Fragment[] fragments;
    public static ViewPager viewPager;
    /**
     * The index into fragments of the tab the bar shows.
     */
    public static int tabBeingDisplayed = 0;
    /**
     * -1 while the tab's top level shows; otherwise the index of the sub view, following the
     * Tab<N>Sub<M> convention.
     */
    public static int subTabBeingDisplayed = -1;
    /**
     * -1 unless a view two levels deep shows, as in Tab<N>Sub<M>Sub<K>.
     */
    public static int subSubTabBeingDisplayed = -1;
    public static int indexOfVideoToPlay = 0;
    public static int lastSavedOrientation;
    public static boolean videoLoadingErrorAlreadyDisplayed = false;
    /**
     * The properties of the view now shown, without their prefix, as propertiesWithPrefix returns
     * them.
     */
    public static Map<String, String> currentViewProperties = new HashMap<String, String>();

    public static Typeface latoRegular;
    /**
     * Created by setupVolley; every VHX, rental and download request goes through it, so
     * setupVolley must run before them.
     */
    public static RequestQueue volleyRequestQueue;

    /**
     * The billing helper that purchaseVideo uses to start a purchase flow.
     */
    public static IabHelper iabHelper;
    /**
     * Properties_app apps hold no products: a paid answer is recorded in PurchasesAlreadyMade, which
     * isIAPPurchased reads, and the screens shown are built again, unlocked.
     */
    public static IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed or cancelled result changes nothing; only a success is recorded and unlocks the
        // screens.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isSuccess()) {
                String purchased = preferences().getString("PurchasesAlreadyMade", "");
                // Appends the lower-cased SKU: an empty list "" becomes "abc", and "abc" becomes
                // "abc,def", which matches the comma split that isIAPPurchased does.
                preferences().edit().putBoolean("AlreadyMadeAPurchase", true).putString("PurchasesAlreadyMade", (purchased.equals("") ? "" : purchased + ",") + purchase.getSku().toLowerCase()).apply();
                // The purchase screen is closed first, so the rebuilt tab no longer shows it.
                removeFragmentFromCurrentViewPagerTab("PurchaseScreen");
                Utilities.detachAndAttachCurrentFragment();
            }
        }
    };
    /** What the store held at start-up, for isIAPPurchased: properties_app apps hold no products to mark. */
    static Inventory inventory;
    /**
     * Only logs the consumed SKU and the result message; it changes no state.
     */
    public static IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("BRIDENO", "Consumed " + purchase.getSku() + " - " + result.getMessage());
        }
    };

    /**
     * Empty until loadedAppProperties fills it; code that reads it directly rather than through
     * getAppProperty sees nothing before that first read.
     */
    public static Map<String, String> appProperties = new HashMap<String, String>();
    /**
     * Basic app details, keyed by name.
     */
    public static Map<String, String> appBasicInfo = new HashMap<String, String>();

    /**
     * Tabs and videos of the back end's data, keyed by id; returnSearchResult and tabListing
     * iterate them in hash order.
     */
    public static Map<String, Tab> vidAppTabs = new HashMap<String, Tab>();
    public static Map<String, Video> vidAppVideos = new HashMap<String, Video>();
    /**
     * getProduct searches this list and rentalStatusesUpdated walks it.
     */
    public static ArrayList<Product> vidAppProducts = new ArrayList<Product>();
    /**
     * The top-level tabs in bar order, as loadMainTabsIntoList builds them.
     */
    public static ArrayList<Tab> mainTabs = new ArrayList<Tab>();
    public static ArrayList<String> previewItems = new ArrayList<String>();

    /**
     * Each collection's or product's items keyed "VHXProduct<id>", "VHXCollection<id>", and a
     * product's items also under its bare id.
     */
    public static Map<String, LVAVideo[]> vhxItems = new HashMap<String, LVAVideo[]>();
    public static LVAVideo[] vhxCollections;
    /**
     * Starts as an empty array and keeps its last value when a products load finds no
     * subscription.
     */
    public static LVAVideo[] vhxCategories = new LVAVideo[0];
    public static LVAVideo[] vhxTitles;
    /**
     * Rebuilt by each returnSearchResult call; vhxSearchResults holds the VHX entries of the same
     * list, as the same objects.
     */
    public static ArrayList<TabItem> searchResults = new ArrayList<TabItem>();
    public static ArrayList<TabItem> vhxSearchResults = new ArrayList<TabItem>();

    /**
     * Links per quality keyed by file name without path or extension, filled from the VimeoLD,
     * VimeoSD and VimeoHD properties.
     */
    public static Map<String, String> vimeoLD = new HashMap<String, String>();
    public static Map<String, String> vimeoSD = new HashMap<String, String>();
    public static Map<String, String> vimeoHD = new HashMap<String, String>();
    public static Map<String, com.brideno.core.details_video.VideoDownloadTask> videoDownloadTasks = new HashMap<String, com.brideno.core.details_video.VideoDownloadTask>();

    /**
     * productId to "all videos" or "selected videos", written by getIAP each time it describes a
     * product.
     */
    public static Map<String, String> iapBundles = new HashMap<String, String>();
    /**
     * The id of the product whose purchase is under way; "" when none.
     */
    public static String productBeingPurchased = "";
    /**
     * The email typed on the purchase screen; when set, updateRentalIAPStatusesFromVidappServer
     * uses it before the stored one.
     */
    public static String emailAddressET;
    public static String nameET;

    /**
     * Empty until readLocalizedStringsFile runs, so until then getLocalizedString returns the
     * English text unchanged.
     */
    private static Map<String, String> localizedStrings = new HashMap<String, String>();
    /**
     * Set by showBackIconAndTitle and cleared by showAndHideSearchIcon; the menu button reads it
     * on each click to choose between going back and opening the menu.
     */
    private static boolean backIconShown = false;

    //<editor-fold desc="Set-up and configuration">
    public static void setupVolley() {
        // Responses are cached on disk, so a start offline can read them.
        volleyRequestQueue = Volley.newRequestQueue(context);

        // The font ships as a raw resource; Typeface reads it from a file.
        try {
            // The font is copied to the cache directory on each call, overwriting any earlier
            // copy.
            File fontFile = new File(context.getCacheDir(), "latoregular.ttf");
            InputStream in = context.getResources().openRawResource(R.raw.latoregular);
            OutputStream out = new FileOutputStream(fontFile);
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; a read of 0 would end
            // it too.
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            // When any step fails, latoRegular stays null and buttons built by
            // socialMediaButtonLayout get a null typeface.
            latoRegular = Typeface.createFromFile(fontFile);
        } catch (Exception e) {
            Log.d("BRIDENO", "Could not load latoregular");
            e.printStackTrace();
        }
    }

    public static String getAppId() {
        // Both values are string resources of the app build.
        return context.getString(R.string.app_id);
    }

    public static String getDataSource() {
        return context.getString(R.string.data_source);
    }

    /**
     * Turns a raw resource into a key-to-value map.
     */
    public static Map<String, String> readPropertiesFile(String rawResourceName) {
        Map<String, String> properties = new HashMap<String, String>();
        // getIdentifier answers 0 when the package has no raw resource by that name; the empty map
        // then stands for a missing file.
        int id = context.getResources().getIdentifier(rawResourceName, "raw", context.getPackageName());
        if (id == 0) {
            return properties;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(id), "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // A line is split at its first "=", so values may hold "=": "Link = a=b" gives key
                // "Link" and value "a=b". Lines without "=" are skipped, and a repeated key keeps
                // its last value.
                if (line.contains("=") && !line.trim().startsWith("#")) {
                    properties.put(line.substring(0, line.indexOf("=")).trim(), line.substring(line.indexOf("=") + 1).trim());
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * Apps with a properties_app resource get their properties from it the first time one is read.
     */
    public static String getAppProperty(String key) {
        // Answers null when the key is absent, which getPropertyTabAppDefault and getTabData rely
        // on.
        return loadedAppProperties().get(key);
    }

    private static Map<String, String> loadedAppProperties() {
        // The emptiness test stands for "not loaded yet"; while the resource holds no lines, every
        // call reads it again.
        if (appProperties.isEmpty()) {
            appProperties.putAll(readPropertiesFile("properties_app"));
            for (Map.Entry<String, String> property : appProperties.entrySet()) {
                // A key such as "VimeoSDintro" goes into vimeoSD under "intro". The three prefixes
                // are all 7 characters long, so cutting "VimeoLD".length() strips whichever one
                // the key has.
                if (property.getKey().matches("Vimeo(LD|SD|HD).+")) {
                    Map<String, String> links = property.getKey().startsWith("VimeoLD") ? vimeoLD : property.getKey().startsWith("VimeoSD") ? vimeoSD : vimeoHD;
                    links.put(property.getKey().substring("VimeoLD".length()), property.getValue());
                }
            }
        }
        return appProperties;
    }

    /**
     * The tab's value, then the app's, then the default.
     */
    public static String getPropertyTabAppDefault(String key, Map<String, String> tabProperties, String defaultValue) {
        // A key the tab holds wins even when the app holds it too; a null tab map falls straight
        // through to the app's value.
        if (tabProperties != null && tabProperties.get(key) != null) {
            return tabProperties.get(key);
        }
        // Example: ColorScheme set only app-wide to "Dark" gives "Dark"; set nowhere, it gives the
        // default passed in.
        return getAppProperty(key) != null ? getAppProperty(key) : defaultValue;
    }

    public static Map<String, String> getTabProperties(int tabIndex, int subTabIndex, int subSubTabIndex) {
        // (0, 2, -1) reads the Tab0Sub2 properties, with that prefix removed.
        return propertiesWithPrefix(viewPrefix(tabIndex, subTabIndex, subSubTabIndex));
    }

    public static LVAVideo[] getTabData(int tabIndex, int subTabIndex, int subSubTabIndex) {
        // The items of view "Tab0Sub2" are read from keys such as "Tab0Sub2Video0Filename".
        String prefix = viewPrefix(tabIndex, subTabIndex, subSubTabIndex) + "Video";
        ArrayList<LVAVideo> videos = new ArrayList<LVAVideo>();
        // Counting stops at the first index without a Filename, so a gap (Video0, Video2) hides
        // every item after it.
        for (int i = 0; getAppProperty(prefix + i + "Filename") != null; i++) {
            videos.add(createVideo(propertiesWithPrefix(prefix + i)));
        }
        return videos.toArray(new LVAVideo[videos.size()]);
    }

    private static String viewPrefix(int tabIndex, int subTabIndex, int subSubTabIndex) {
        // Examples: (0, -1, -1) gives "Tab0", (0, 2, -1) gives "Tab0Sub2" and (0, 2, 1) gives
        // "Tab0Sub2Sub1". A negative index adds nothing, so (0, -1, 1) gives "Tab0Sub1".
        return "Tab" + tabIndex + (subTabIndex >= 0 ? "Sub" + subTabIndex : "") + (subSubTabIndex >= 0 ? "Sub" + subSubTabIndex : "");
    }

    /**
     * The properties under the prefix, without it, leaving out those of nested views and items.
     */
    private static Map<String, String> propertiesWithPrefix(String prefix) {
        Map<String, String> properties = new HashMap<String, String>();
        for (Map.Entry<String, String> property : loadedAppProperties().entrySet()) {
            // Keys outside the prefix become "", which fails the capital-letter test below.
            String key = property.getKey().startsWith(prefix) ? property.getKey().substring(prefix.length()) : "";
            // The capital-letter test keeps "Tab1" from catching "Tab10Name", whose rest "0Name"
            // starts with a digit. The second test drops nested views and items: "Tab0Sub1Type"
            // and "Tab0Video0Filename" are left out.
            if (key.matches("[A-Z].*") && !key.matches("(Sub|Video)\\d.*")) {
                properties.put(key, property.getValue());
            }
        }
        return properties;
    }

    private static String value(Map<String, String> properties, String key, String defaultValue) {
        // Only a missing key takes the default; a key present with an empty value keeps "".
        return properties.get(key) != null ? properties.get(key) : defaultValue;
    }

    /**
     * Builds an LVAVideo from the properties of one item, filling every absent field with its
     * default.
     */
    private static LVAVideo createVideo(Map<String, String> properties) {
        LVAVideo video = new LVAVideo();
        String filename = value(properties, "Filename", "");
        video.setFilename(filename);
        // Without S3Filename the last path segment of Filename is used: "clips/intro.mp4" gives
        // "intro.mp4", and a name with no "/" is kept whole.
        video.setS3Filename(value(properties, "S3Filename", filename.substring(filename.lastIndexOf("/") + 1)));
        video.setDisplayName(value(properties, "DisplayName", ""));
        video.setSubtitle(value(properties, "Subtitle", "blank"));
        video.setDescription(value(properties, "Description", ""));
        video.setUnformattedDescription(value(properties, "UnformattedDescription", "blank"));
        video.setSectionHeader(value(properties, "SectionHeader", "blank"));
        video.setVideoType(value(properties, "VideoType", "video"));
        // "free" is the id that isIAPPurchased treats as bought.
        video.setProductId(value(properties, "ProductID", "free"));
        video.setParentProductId(value(properties, "ParentProductID", ""));
        video.setPreviewVideo(value(properties, "PreviewVideo", "No Preview Video"));
        video.setThumbnailName(value(properties, "ThumbnailName", ""));
        video.setThumbnailSmall(value(properties, "ThumbnailSmall", ""));
        video.setThumbnailMedium(value(properties, "ThumbnailMedium", ""));
        // RunningTime must be an integer; any other text makes parseInt throw
        // NumberFormatException.
        video.setRunningTime(Integer.parseInt(value(properties, "RunningTime", "0")));
        video.setVideoEntryTime(value(properties, "VideoEntryTime", "0"));
        video.setNumberOfVideosInSubTabs(value(properties, "NumberOfVideosInSubTabs", ""));
        video.setID(value(properties, "ID", ""));
        // Only the exact value "yes" sets the flag.
        video.setSubViewOnlyAccessibleAfterPurchase(value(properties, "SubViewOnlyAccessibleAfterPurchase", "").equals("yes"));
        return video;
    }

    /**
     * A localized_strings raw resource (in res/raw-<language> for each language) holds
     * "English text = translation" lines.
     */
    public static void readLocalizedStringsFile() {
        // Replaces the whole map. The resource is looked up by name, so Android resolves the
        // res/raw folder that fits the device language.
        localizedStrings = readPropertiesFile("localized_strings");
    }

    public static String getLocalizedString(String englishText) {
        return localizedStrings.get(englishText) != null ? localizedStrings.get(englishText) : englishText;
    }

    /**
     * Appends to target, in position order, the tabs whose position text equals position, position
     * + 1 and so on. For each position, only the first matching tab is taken.
     */
    public static void loadMainTabsIntoList(int position, ArrayList<Tab> source, ArrayList<Tab> target) {
        // Stops once position passes the number of source tabs, so a missing position cannot make
        // the recursion run forever.
        if (position <= source.size()) {
            for (Tab tab : source) {
                if (tab.getPosition().equals(String.valueOf(position))) {
                    target.add(tab);
                    break;
                }
            }
            // Example: three tabs at positions "0", "1" and "2", called with 0, add all three and
            // stop when target holds 3. The size test counts anything target already held before
            // the call.
            if (target.size() < source.size()) {
                loadMainTabsIntoList(position + 1, source, target);
            }
        }
    }

    public static Product getProduct(String productId) {
        for (Product product : vidAppProducts) {
            // Ids are compared without regard to case; the first match wins, and null means the id
            // is unknown.
            if (product.getProductId().equalsIgnoreCase(productId)) {
                return product;
            }
        }
        return null;
    }
    //</editor-fold>

    //<editor-fold desc="Search">
    public static ArrayList<TabItem> returnSearchResult(CharSequence query) {
        // Both lists are cleared first, so each query replaces the previous results instead of
        // adding to them.
        searchResults.clear();
        vhxSearchResults.clear();
        // Matching is a case-insensitive substring test: "cook" finds "Cooking Basics". An empty
        // query matches every title.
        String text = query.toString().toLowerCase();
        for (Video video : vidAppVideos.values()) {
            if (video.getTitle().toLowerCase().contains(text)) {
                addSearchResult("video", video.getVideoId(), video.getDataSource(), tabListing(video.getVideoId()));
            }
        }
        // Main tabs are left out, so only nested collections appear as results. Videos come before
        // collections, each group in map order.
        for (Tab tab : vidAppTabs.values()) {
            if (!tab.getIsMainTab().equals("1") && tab.getName().toLowerCase().contains(text)) {
                addSearchResult("collection", tab.getTabId(), tab.getDataSource(), "");
            }
        }
        return searchResults;
    }

    /**
     * A tab listing the video: its details screen takes the tab from the result (TabItem.getVideo).
     */
    private static String tabListing(String videoId) {
        // The first tab found that lists the video, in map order; "" when no tab lists it.
        for (Tab tab : vidAppTabs.values()) {
            if (tab.includesItem("video", videoId, false)) {
                return tab.getTabId();
            }
        }
        return "";
    }

    private static void addSearchResult(String type, String childId, String dataSource, String tabId) {
        TabItem result = new TabItem();
        result.setTabId(tabId);
        result.setType(type);
        result.setChildId(childId);
        result.setDataSource(dataSource);
        searchResults.add(result);
        // VHX results are put in both lists, as the same object.
        if (dataSource.equals("VHX")) {
            vhxSearchResults.add(result);
        }
    }
    //</editor-fold>

    //<editor-fold desc="VHX">
    /**
     * "products" loads the VHX catalogue of the properties_app path into vhxTitles (products sold
     * one by one), vhxCollections and vhxCategories (the collections of the subscription) and
     * vhxItems (the items of each, under "VHXProduct<id>", the bare product id and
     * "VHXCollection<id>"). Other requests are IntegrationVHX's.
     */
    public static void getVHXData(String typeOfRequest) {
        // Any request other than "products" is handed on unchanged.
        if (!typeOfRequest.equals("products")) {
            IntegrationVHX.getVHXData(typeOfRequest);
            return;
        }
        requestVHX("https://api.vhx.tv/products", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray products = vhxList(response, "products");
                ArrayList<LVAVideo> titles = new ArrayList<LVAVideo>();
                String subscriptionCollections = null;
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.optJSONObject(i);
                    String id = product.optString("id");
                    // Inactive products are skipped before anything else is read from them.
                    if (!product.optBoolean("is_active")) {
                        continue;
                    }
                    // A price with a "purchase" entry marks a product sold on its own; its items
                    // are loaded under "VHXProduct<id>" and also under the bare id.
                    if (product.optJSONObject("price") != null && product.optJSONObject("price").has("purchase")) {
                        titles.add(vhxVideo(product, "VHX Product", "free"));
                        loadVHXItems("https://api.vhx.tv/videos?page=1&per_page=100&product=https://api.vhx.tv/products/" + id, "VHXProduct" + id, id, new ArrayList<LVAVideo>());
                    } else {
                        // Any other active product is treated as the subscription. When several
                        // exist, the last one seen sets the collections to load.
                        subscriptionCollections = "https://api.vhx.tv/collections?product=https://api.vhx.tv/products/" + id;
                    }
                }
                // Titles are published at once, while collections arrive later through
                // loadVHXCollections.
                vhxTitles = titles.toArray(new LVAVideo[titles.size()]);
                if (subscriptionCollections != null) {
                    loadVHXCollections(subscriptionCollections, new ArrayList<LVAVideo>(), new ArrayList<LVAVideo>());
                } else {
                    vhxCollections = new LVAVideo[0];
                }
            }
        });
    }

    /**
     * Walks the pages of the collection list, carrying the same two lists from page to page.
     */
    private static void loadVHXCollections(String url, final ArrayList<LVAVideo> collections, final ArrayList<LVAVideo> categories) {
        requestVHX(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray found = vhxList(response, "collections");
                for (int i = 0; i < found.length(); i++) {
                    JSONObject collection = found.optJSONObject(i);
                    LVAVideo video = vhxVideo(collection, "VHX Collection", "free");
                    collections.add(video);
                    // Collections of type "category" also go into categories; every collection
                    // goes into collections.
                    if (collection.optString("type").equals("category")) {
                        categories.add(video);
                    }
                    // Each collection's items are requested as soon as the collection is seen, so
                    // these loads overlap with the paging.
                    loadVHXItems("https://api.vhx.tv/collections/" + collection.optString("id") + "/items", "VHXCollection" + collection.optString("id"), null, new ArrayList<LVAVideo>());
                }
                // The arrays are replaced only after the last page, so readers see either the
                // previous lists or the complete new ones, never a partial list.
                if (nextVHXPage(response) != null) {
                    loadVHXCollections(nextVHXPage(response), collections, categories);
                } else {
                    vhxCategories = categories.toArray(new LVAVideo[categories.size()]);
                    vhxCollections = collections.toArray(new LVAVideo[collections.size()]);
                }
            }
        });
    }

    /**
     * Videos of a collection or product are locked behind its key, which starts with "VHX" and so
     * leads to the VHX login; free ones and nested collections are open.
     */
    private static void loadVHXItems(String url, final String key, final String productId, final ArrayList<LVAVideo> items) {
        // Walks the pages of one product or collection; items collects across pages until the last
        // page is stored.
        requestVHX(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray found = vhxList(response, "videos", "items");
                for (int i = 0; i < found.length(); i++) {
                    JSONObject item = found.optJSONObject(i);
                    // An item without a "type" counts as a video.
                    if (item.optString("type", "video").equals("video")) {
                        // A paid video carries the key as its product id, so it stays locked until
                        // that key is purchased or the user signs in.
                        items.add(vhxVideo(item, null, item.optBoolean("is_free") ? "free" : key));
                    } else {
                        // A nested collection becomes an open link, and its own items are loaded
                        // under their own key.
                        items.add(vhxVideo(item, "VHX Collection", "free"));
                        loadVHXItems("https://api.vhx.tv/collections/" + item.optString("id") + "/items", "VHXCollection" + item.optString("id"), null, new ArrayList<LVAVideo>());
                    }
                }
                if (nextVHXPage(response) != null) {
                    loadVHXItems(nextVHXPage(response), key, productId, items);
                } else {
                    // The finished list is stored under the key; for a product it is also stored
                    // under the bare id, so both lookups find the same array.
                    vhxItems.put(key, items.toArray(new LVAVideo[items.size()]));
                    if (productId != null) {
                        vhxItems.put(productId, vhxItems.get(key));
                    }
                }
            }
        });
    }

    /**
     * A video when filename is null, otherwise a link to the collection or product it names.
     */
    private static LVAVideo vhxVideo(JSONObject item, String filename, String productId) {
        // A missing thumbnail object becomes an empty one, so the sizes read below become "".
        JSONObject thumbnail = item.optJSONObject("thumbnail") != null ? item.optJSONObject("thumbnail") : new JSONObject();
        Map<String, String> properties = new HashMap<String, String>();
        // A video gets the filename "VHX<id>", the form that getVHXDownloadedVideos and
        // downloadVHXVideo recognise.
        properties.put("Filename", filename == null ? "VHX" + item.optString("id") : filename);
        properties.put("ID", item.optString("id"));
        // Videos take their title from "title", while collections and products take it from
        // "name".
        properties.put("DisplayName", item.optString(filename == null ? "title" : "name"));
        properties.put("Description", item.optString("description"));
        properties.put("UnformattedDescription", item.optString("description"));
        properties.put("ThumbnailSmall", thumbnail.optString("small"));
        properties.put("ThumbnailMedium", thumbnail.optString("medium"));
        // Seconds become whole minutes: 125 seconds give 2, and a missing duration gives 0.
        properties.put("RunningTime", String.valueOf(item.optJSONObject("duration") != null ? item.optJSONObject("duration").optInt("seconds") / 60 : 0));
        properties.put("NumberOfVideosInSubTabs", item.optString("items_count"));
        // Links are typed "goToAnotherView" so that opening one shows the linked items instead of
        // playing a file.
        properties.put("VideoType", filename == null ? "video" : "goToAnotherView");
        properties.put("ProductID", productId);
        return createVideo(properties);
    }

    /**
     * Answers the first of the named arrays found under "_embedded"; an empty array when none is
     * there, so callers' loops do nothing.
     */
    private static JSONArray vhxList(JSONObject response, String... names) {
        JSONObject embedded = response.optJSONObject("_embedded");
        for (String name : names) {
            if (embedded != null && embedded.optJSONArray(name) != null) {
                return embedded.optJSONArray(name);
            }
        }
        return new JSONArray();
    }

    private static String nextVHXPage(JSONObject response) {
        JSONObject links = response.optJSONObject("_links");
        JSONObject next = links != null ? links.optJSONObject("next") : null;
        // Only a link starting with "http" continues the paging; anything else ends it.
        return next != null && next.optString("href").startsWith("http") ? next.optString("href") : null;
    }

    /**
     * An authorised GET of the VHX API. Answers are kept in the Volley cache under their URL and
     * read from there while the device is offline.
     */
    private static void requestVHX(final String url, final Response.Listener<JSONObject> listener) {
        Cache cache = volleyRequestQueue.getCache();
        // Offline, the cached answer is given to the listener straight away. Without a cached copy
        // the listener is never called, and that chain of loads ends there.
        if (!isConnected()) {
            try {
                if (cache.get(url) != null) {
                    listener.onResponse(new JSONObject(new String(cache.get(url).data, "UTF-8")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Entries are stored with a time-to-live of Long.MAX_VALUE, so Volley would treat a cached
        // copy as fresh forever. Removing it first forces a network fetch while online.
        cache.remove(url);
        volleyRequestQueue.add(new JsonObjectRequest(Request.Method.GET, url, null, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("BRIDENO", "VHX request failed - " + url);
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Every request sends the basic-auth credentials that IntegrationVHX builds.
                headers.put("Authorization", IntegrationVHX.getVHXHttpBasicAuthCredentials());
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The response is cached whatever its headers say, so the offline path above
                    // can find it under the URL.
                    Cache.Entry entry = new Cache.Entry();
                    entry.data = response.data;
                    entry.ttl = Long.MAX_VALUE;
                    entry.softTtl = Long.MAX_VALUE;
                    entry.responseHeaders = response.headers;
                    return Response.success(new JSONObject(new String(response.data, "UTF-8")), entry);
                } catch (Exception e) {
                    // A body that is not a JSON object becomes a ParseError, which reaches the
                    // error listener.
                    return Response.error(new ParseError(e));
                }
            }
        });
    }

    public static LVAVideo[] getVHXDownloadedVideos() {
        // The same video can be stored under a product key and under the bare id; keying by
        // filename keeps one copy, in the order first seen.
        Map<String, LVAVideo> downloaded = new LinkedHashMap<String, LVAVideo>();
        for (LVAVideo[] videos : vhxItems.values()) {
            for (LVAVideo video : videos) {
                // The pattern "VHX" plus digits picks real videos and leaves out links, whose
                // filenames are "VHX Product" or "VHX Collection".
                if (video.getFilename().matches("VHX\\d+") && video.isDownloaded(context) == LVAConstants.VIDEO_DOWNLOADED) {
                    downloaded.put(video.getFilename(), video);
                }
            }
        }
        return downloaded.values().toArray(new LVAVideo[downloaded.size()]);
    }

    /**
     * Asks VHX for the files of the video ("VHX<id>" or the bare id) and downloads its mp4 (else
     * its first file) with the given task.
     */
    public static void downloadVHXVideo(String vhxVideoIdOrFilename, final AsyncTask<String, Integer, String> downloadTask) {
        // "VHX123" and "123" both give the id 123.
        String url = "https://api.vhx.tv/videos/" + vhxVideoIdOrFilename.replaceFirst("^VHX", "") + "/files";
        volleyRequestQueue.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray files) {
                // Falls back to the first file when no mp4 is listed; an empty list gives null,
                // and then nothing is downloaded.
                JSONObject file = files.optJSONObject(0);
                for (int i = 0; i < files.length(); i++) {
                    if (files.optJSONObject(i).optString("format").equals("mp4")) {
                        file = files.optJSONObject(i);
                        break;
                    }
                }
                if (file != null) {
                    // The task receives the file's source link. An AsyncTask can be executed only
                    // once, so each download needs a new task.
                    downloadTask.execute(file.optJSONObject("_links").optJSONObject("source").optString("href"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", IntegrationVHX.getVHXHttpBasicAuthCredentials());
                return headers;
            }
        });
    }

    public static boolean isVHXUserLoggedIn() {
        // The placeholder default means no customer id was ever saved.
        String vhxCustomerID = preferences().getString("VHXCustomerID", "No VHX Customer ID");
        // Signed in with a saved customer id, or, in apps with a VHXAPI property, with a saved
        // external customer id.
        return !vhxCustomerID.equals("") && !vhxCustomerID.equals("No VHX Customer ID")
                || appProperties.get("VHXAPI") != null && !Utilities.getExternalCustomerID().equals("");
    }

    public static void showVHXLogin(int buttonHEX, int buttonTextHEX, int backgroundHEX, int textHEX) {
        // The purchase fragment opened in login mode, tagged "PurchaseScreen" so that
        // purchaseScreenAlreadyLoaded and rentalStatusesUpdated find it.
        LVAPurchaseFragment vhxLogin = new LVAPurchaseFragment();
        vhxLogin.showVHXLogin = true;
        vhxLogin.buttonHEX = buttonHEX;
        vhxLogin.buttonFontHEX = buttonTextHEX;
        vhxLogin.backgroundHEX = backgroundHEX;
        vhxLogin.textHEX = textHEX;
        addFragmentToCurrentFragment(vhxLogin, "PurchaseScreen", true);
    }
    //</editor-fold>

    //<editor-fold desc="Playback and downloads">
    /**
     * The file's name without its path and extension, the key of vimeoLD, vimeoSD and vimeoHD.
     */
    public static String getVimeoFilename(String videoFilename) {
        return videoFilename.substring(videoFilename.lastIndexOf("/") + 1).split("\\.")[0];
    }

    /**
     * The link of the quality chosen in "videoDefinition", or the file itself.
     */
    public static String getDownloadFilename(LVAVideo video) {
        // This setting is read from the default shared preferences, a different file from the
        // package-named one that preferences() opens. A missing or unknown value counts as LD.
        String videoDefinition = PreferenceManager.getDefaultSharedPreferences(context).getString("videoDefinition", "LD");
        Map<String, String> links = videoDefinition.equals("HD") ? vimeoHD : videoDefinition.equals("SD") ? vimeoSD : vimeoLD;
        String link = links.get(getVimeoFilename(video.getFilename()));
        // Without a link for that quality, the video's own filename is used.
        return link != null ? link : video.getFilename();
    }

    public static String getDownloadFilename(LVAVideo[] videos, int index) {
        return getDownloadFilename(videos[index]);
    }

    /**
     * Plays a file, a stream or a comma-separated playlist of them from inTime seconds.
     */
    public static void playVideo(String filenameOrPlaylist, String inTime) {
        String vimeoFilename = getVimeoFilename(filenameOrPlaylist);
        Intent intent = new Intent(mainActivity, WatchVideoClass);
        // The LD extra always holds something to play: the link when one is known, otherwise the
        // given name or playlist. The SD and HD extras may be null.
        intent.putExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD, vimeoLD.get(vimeoFilename) != null ? vimeoLD.get(vimeoFilename) : filenameOrPlaylist);
        intent.putExtra(LVAConstants.EXTRA_VIDEO_TITLE_SD, vimeoSD.get(vimeoFilename));
        intent.putExtra(LVAConstants.EXTRA_VIDEO_TITLE_HD, vimeoHD.get(vimeoFilename));
        intent.putExtra(LVAConstants.EXTRA_VIDEO_IN_TIME, inTime);
        intent.putExtra(LVAConstants.EXTRA_PACKAGE, context.getPackageName());
        mainActivity.startActivity(intent);
    }

    /**
     * Plays the downloaded copy when there is one, otherwise streams, from the video's entry time.
     */
    public static void playVideo(LVAVideo video) {
        if (video.isDownloaded(context) == LVAConstants.VIDEO_DOWNLOADED) {
            // The local copy is looked up by its S3 filename with all whitespace removed: "My
            // Clip.mp4" becomes "MyClip.mp4".
            playVideoFromFile(video.getS3Filename().replaceAll("\\s+", ""), video.getVideoEntryTime());
        } else {
            playVideo(video.getFilename(), video.getVideoEntryTime());
        }
    }

    public static void playVideoFromFile(String fileName) {
        playVideoFromFile(fileName, "0");
    }

    public static void playVideoFromFile(String fileName, String inTime) {
        Intent intent = new Intent(mainActivity, WatchVideoClass);
        // Downloaded files are read from the app's external files directory.
        intent.putExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD, mainActivity.getExternalFilesDir(null) + "/" + fileName);
        intent.putExtra(LVAConstants.EXTRA_VIDEO_IN_TIME, inTime);
        intent.putExtra(LVAConstants.EXTRA_PACKAGE, context.getPackageName());
        mainActivity.startActivity(intent);
    }

    /**
     * PDFs are kept with the app's other files on the file host.
     */
    public static String getUrlPDF(String originalFilename) {
        // A name containing "http" is taken as a full link already; any other name is URL-encoded
        // and placed under the app id's files folder.
        return originalFilename.contains("http") ? originalFilename : "https://d7ob2cm097929.cloudfront.net/" + getAppId() + "/files/" + Uri.encode(originalFilename);
    }

    /**
     * True when every chapter plays from the first chapter's file.
     */
    public static Boolean singleFullVideo(LVAVideo[] chapters) {
        // A null or empty array is false; a single chapter is true.
        if (chapters == null || chapters.length == 0) {
            return false;
        }
        for (LVAVideo chapter : chapters) {
            if (!chapter.getFilename().equals(chapters[0].getFilename())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Restores the file sizes saved under the key onto the same videos, which are returned.
     */
    public static LVAVideo[] updateVideosArrayFromSharedPreferences(LVAVideo[] videos, String key) {
        if (videos != null) {
            for (LVAVideo video : videos) {
                // Sizes are keyed by the given key, the S3 filename and "FileSize"; a video with
                // no saved size keeps its current one.
                video.setFileSize(preferences().getInt(key + video.getS3Filename() + "FileSize", video.getFileSize()));
            }
        }
        return videos;
    }

    /**
     * The counterpart of updateVideosArrayFromSharedPreferences, writing the sizes under the same
     * keys in a single edit.
     */
    public static void writeVideosArrayToSharedPreferences(LVAVideo[] videos, String key) {
        if (videos != null) {
            SharedPreferences.Editor editor = preferences().edit();
            for (LVAVideo video : videos) {
                editor.putInt(key + video.getS3Filename() + "FileSize", video.getFileSize());
            }
            editor.apply();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Purchases">
    /**
     * Free videos of properties_app apps have the product id "free"; their paid ones are bought
     * when PurchasesAlreadyMade or the store's inventory holds them.
     */
    public static Boolean isIAPPurchased(String productId) {
        // Checked from cheapest to dearest. The saved list holds lower-case ids split on commas,
        // so "ABC" is found in "abc,def". A missing inventory skips the store check.
        return productId.equals("free") || Utilities.isIAPPurchased(productId) || Arrays.asList(preferences().getString("PurchasesAlreadyMade", "").split(",")).contains(productId.toLowerCase())
                || (inventory != null && inventory.getPurchase(productId.toLowerCase()) != null);
    }

    public static List<String> rentalOptionsForProductID(String productId) {
        return Utilities.rentalOptionsForProductID(productId);
    }

    public static boolean productHasRentalOptions(String productId) {
        // Rental options come from Utilities; an empty list means none.
        return !Utilities.rentalOptionsForProductID(productId).isEmpty();
    }

    public static boolean productHasBundleOptions(String productId) {
        // Bundle options count only when the app has bundles at all.
        return Utilities.hasBundle() && Utilities.productBundleOptions(productId).size() > 0;
    }

    public static String returnParentProductIDsForGivenProductID(String productId) {
        // The parent bundle ids joined with commas, "" when there are none.
        return TextUtils.join(",", Utilities.productBundleOptions(productId));
    }

    /**
     * A bundle can be bought while it is for sale and not bought yet.
     */
    public static boolean bundleAvailableForPurchase(String productId) {
        Product bundle = getProduct(productId);
        // Only the exact value "no" takes a bundle off sale; any other value, empty included,
        // counts as for sale.
        return bundle != null && !bundle.getReadyForSale().equals("no") && !Utilities.isIAPPurchased(productId);
    }

    /**
     * The store description of a product, or null for an unknown one. Its bundle scope is recorded
     * in iapBundles: "all videos" when it covers everything.
     */
    public static LVAInAppPurchase getIAP(String productId) {
        Product product = getProduct(productId);
        if (product == null) {
            return null;
        }
        boolean allVideos = false;
        for (ProductItem item : product.getProductItems().values()) {
            // One item of type "all", in any case, is enough to make the product cover every
            // video.
            allVideos = allVideos || item.getType().equalsIgnoreCase("all");
        }
        iapBundles.put(productId, allVideos ? "all videos" : "selected videos");
        boolean subscription = product.getProductType().equals("subscription");
        // The pattern matches "", "0" or "null", each meaning no trial.
        boolean trial = !product.getSubscriptionTrial().matches("|0|null");
        // A product that is not a subscription shows its rental length, so RentalDays "30" reads
        // "30 days".
        return new LVAInAppPurchase(product.getPrice(), product.getDisplayName(), subscription ? "Subscription" : product.getProductType(),
                subscription ? product.getSubscriptionDisplay() : product.getRentalDays() + " days", trial ? product.getTrialDisplay() : "No Trial");
    }

    /**
     * Buys at once when the product has no bundle or rental options, otherwise opens the purchase
     * screen offering them.
     */
    public static void purchaseVideo(String productId, LVAVideo video, int buttonHEX, int buttonFontHEX, int backgroundHEX, int textHEX) {
        // A product with neither bundle nor rental options goes straight to the store's purchase
        // flow, skipping the purchase screen.
        if (!productHasBundleOptions(productId) && rentalOptionsForProductID(productId).isEmpty()) {
            if (iabHelper != null) {
                iabHelper.flagEndAsync();
            }
            iabHelper.launchPurchaseFlow(mainActivity, productId.toLowerCase(), 10001, purchaseFinishedListener, "");
        } else if (isConnected()) {
            // The purchase screen is opened only while online; offline the person is told why
            // instead.
            LVAPurchaseFragment purchaseScreen = new LVAPurchaseFragment();
            purchaseScreen.buttonHEX = buttonHEX;
            purchaseScreen.buttonFontHEX = buttonFontHEX;
            purchaseScreen.backgroundHEX = backgroundHEX;
            purchaseScreen.textHEX = textHEX;
            purchaseScreen.videoToPurchase = video;
            addFragmentToCurrentFragment(purchaseScreen, "PurchaseScreen", true);
        } else {
            new AlertDialog.Builder(mainActivity, 5).setTitle("Please check your internet connection.").setMessage("An internet connection is required to purchase videos.").setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }

    /**
     * A rental stays unlocked for rentalDays from now.
     */
    public static void savePurchaseDetails(String productId, int rentalDays) {
        // 86400000 is milliseconds per day. The L suffix keeps the product long: 30 days make
        // 2,592,000,000, more than an int can hold.
        saveRentalExpiry(productId, new Date().getTime() + rentalDays * 86400000L);
    }

    private static void saveRentalExpiry(String productId, long expiry) {
        String key = "RentalExpiry" + productId.toLowerCase();
        // The later expiry wins, so a shorter rental saved afterwards cannot cut short a longer
        // one.
        preferences().edit().putLong(key, Math.max(expiry, preferences().getLong(key, 0))).apply();
    }

    /**
     * Restores the rentals that the back end holds for the customer's email (GET api2_get_purchase,
     * a JSON array of the purchases held, each with ProductId and PurchaseDate yyyy-MM-dd): what it
     * holds for a rental replaces what this device knew. Unlocks the rentals still running and
     * locks the expired ones, then answers a waiting purchase screen.
     */
    public static void updateRentalIAPStatusesFromVidappServer() {
        // The email typed on the purchase screen wins over the stored one.
        String email = emailAddressET != null ? emailAddressET : getEmail();
        // Without an email or a connection, the saved statuses are still applied, so a waiting
        // purchase screen gets its answer.
        if (email.equals("No Email Address Found") || !isConnected()) {
            rentalStatusesUpdated();
            return;
        }
        String url = "https://streamhost.example/manage_your_apps_dev/api2_get_purchase.php?appId=" + getAppId() + "&email=" + Uri.encode(email);
        volleyRequestQueue.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray purchases) {
                // Expiries for every product the server returns are cleared first, so the max() in
                // saveRentalExpiry compares only the server's own dates, not what this device
                // knew.
                for (int i = 0; i < purchases.length(); i++) {
                    preferences().edit().remove("RentalExpiry" + purchases.optJSONObject(i).optString("ProductId").toLowerCase()).apply();
                }
                for (int i = 0; i < purchases.length(); i++) {
                    try {
                        JSONObject purchase = purchases.getJSONObject(i);
                        Product product = getProduct(purchase.getString("ProductId"));
                        // A 7-day rental expires at the purchase date plus 7 × 86400000 =
                        // 604,800,000 ms; when a product is listed twice, the later expiry is
                        // kept.
                        Date purchaseDate = new SimpleDateFormat("yyyy-MM-dd").parse(purchase.getString("PurchaseDate"));
                        saveRentalExpiry(product.getProductId(), purchaseDate.getTime() + Integer.parseInt(product.getRentalDays()) * 86400000L);
                    } catch (Exception e) {
                        // An unknown product, a rental length that is not a number or a date that
                        // does not parse all land here, and that product's expiry stays cleared.
                        Log.d("BRIDENO", "Not a rental - " + purchases.optJSONObject(i));
                    }
                }
                rentalStatusesUpdated();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A failed request still applies the saved statuses and answers the purchase
                // screen.
                rentalStatusesUpdated();
            }
        }));
    }

    private static void rentalStatusesUpdated() {
        // Splitting "" gives one empty entry, which the next line drops.
        List<String> purchased = new ArrayList<String>(Arrays.asList(preferences().getString("PurchasesAlreadyMade", "").split(",")));
        purchased.remove("");
        for (Product product : vidAppProducts) {
            // Only products with a saved rental expiry are touched; other purchases stay in the
            // list as they were.
            if (preferences().contains("RentalExpiry" + product.getProductId().toLowerCase())) {
                boolean running = preferences().getLong("RentalExpiry" + product.getProductId().toLowerCase(), 0) > new Date().getTime();
                product.setPurchased(running);
                // A rental's id is dropped and then added back only while it runs: an expired
                // "abc" leaves "abc,def" as "def".
                purchased.remove(product.getProductId().toLowerCase());
                if (running) {
                    purchased.add(product.getProductId().toLowerCase());
                }
            }
        }
        preferences().edit().putString("PurchasesAlreadyMade", TextUtils.join(",", purchased)).apply();

        // Both kinds of purchase screen are answered, whichever one the tab shows.
        Fragment purchaseScreen = currentTabFragment("PurchaseScreen");
        if (purchaseScreen instanceof PurchaseScreen) {
            ((PurchaseScreen) purchaseScreen).purchaseQueryReturned();
        } else if (purchaseScreen instanceof LVAPurchaseFragment) {
            ((LVAPurchaseFragment) purchaseScreen).purchaseQueryReturned();
        }
    }

    public static boolean alreadyMadeAPurchase() {
        return preferences().getBoolean("AlreadyMadeAPurchase", false);
    }

    public static void initializeIabHelper() {
        Utilities.initializeIabHelper();
    }

    public static String getEmail() {
        // The saved address comes first, then the customer email from Utilities; an empty result
        // becomes the placeholder that updateRentalIAPStatusesFromVidappServer checks.
        String email = preferences().getString("UserEmailAddress", Utilities.getCustomerEmail());
        return TextUtils.isEmpty(email) ? "No Email Address Found" : email;
    }

    public static String getCustomerName() {
        return preferences().getString("CustomerName", "");
    }

    public static boolean isEmailValid(String email) {
        // An empty string does not match, so it is not valid.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Only a sign-in the Pivotshare back end accepted saves the external customer ID (the customer
     * email PurchaseScreen saves is not yet checked); logout clears it.
     */
    public static boolean isPivotshareUserLoggedIn() {
        return !Utilities.getExternalCustomerID().equals("");
    }

    /**
     * Also drops them from PurchasesAlreadyMade, where a sign-in records them and from which the
     * inventory query unlocks them again at the next start.
     */
    public static void clearUnlockProductsForPivotshare() {
        // Unlike List.remove, removeAll below drops every copy of an id, so duplicates cannot
        // survive.
        List<String> purchased = new ArrayList<String>(Arrays.asList(preferences().getString("PurchasesAlreadyMade", "").split(",")));
        for (Product product : vidAppProducts) {
            if (product.getDataSource().equals("Pivotshare")) {
                product.setPurchased(false);
                purchased.removeAll(Arrays.asList(product.getProductId().toLowerCase()));
            }
        }
        preferences().edit().putString("PurchasesAlreadyMade", TextUtils.join(",", purchased)).apply();
        // The purchased flags just cleared are saved through Utilities.
        Utilities.saveIAPPurchasedValues();
    }

    /**
     * One form post for HTTPPostTask: its URL and the name-value pairs to send.
     */
    public static class HTTPPostParams {
        String url;
        List<NameValuePair> params;

        public HTTPPostParams(String url, List<NameValuePair> params) {
            this.url = url;
            this.params = params;
        }
    }

    /**
     * Posts the params as a form and answers the response code.
     */
    public static class HTTPPostTask extends AsyncTask<HTTPPostParams, Void, String> {
        @Override
        protected String doInBackground(HTTPPostParams... posts) {
            try {
                StringBuilder form = new StringBuilder();
                // Only the first post passed to execute is sent. Names and values are URL-encoded,
                // so "a b" is sent as "a+b", and a null value is sent as empty.
                for (NameValuePair param : posts[0].params) {
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getName(), "UTF-8")).append("=").append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(posts[0].url).openConnection();
                try {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(form.toString().getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                    // The result is the HTTP status code as text, such as "200", whatever the body
                    // says.
                    return String.valueOf(connection.getResponseCode());
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the exception text is the result, so onPostExecute logs that instead
                // of a code.
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("BRIDENO", "HTTPPostTask - " + result);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Fragments of the current tab">
    /**
     * The tab a person sees: one opened from the More list (the bar stays on More), else the bar's.
     */
    public static Fragment tabShown() {
        // The More tab opens tabs past the fifth under the tag "OverflowTab"; it counts only while
        // still added.
        Fragment opened = mainActivity.getSupportFragmentManager().findFragmentByTag("OverflowTab");
        return opened != null && opened.isAdded() ? opened : fragments[tabBeingDisplayed];
    }

    public static void addFragmentToCurrentFragment(Fragment fragment, String tag, boolean goingDeeper) {
        // The fragment goes into the tab shown, whatever goingDeeper is.
        Utilities.addFragmentToFragment(fragment, tag, tabShown());
    }

    public static void addFragmentToCurrentFragment(Fragment fragment, String tag, int tabPosition) {
        // Adds to the tab at that index instead of the one shown.
        Utilities.addFragmentToFragment(fragment, tag, fragments[tabPosition]);
    }

    public static void removeFragmentFromCurrentViewPagerTab(String tag) {
        Fragment fragment = currentTabFragment(tag);
        if (fragment != null) {
            FragmentManager fragmentManager = tabShown().getChildFragmentManager();
            // commitAllowingStateLoss lets the removal run even after the activity has saved its
            // state, for example when a purchase result arrives late.
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            // Also pops the top entry of the tab's child back stack.
            fragmentManager.popBackStack();
        }
    }

    /**
     * Rebuilds the tab's view; may be called from any thread.
     */
    public static void detachAndAttachFragment(final int tabIndex) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped when fragments is not set, the index is out of range or the tab is not
                // added, since detaching a fragment that is not added would fail.
                if (fragments != null && tabIndex < fragments.length && fragments[tabIndex].isAdded()) {
                    // Detaching and attaching again makes the fragment build its view anew, so
                    // changed purchase states show.
                    mainActivity.getSupportFragmentManager().beginTransaction().detach(fragments[tabIndex]).attach(fragments[tabIndex]).commitAllowingStateLoss();
                }
            }
        });
    }

    public static void detachAndAttachCurrentFragment() {
        Utilities.detachAndAttachCurrentFragment();
    }

    /**
     * The fragment with the tag inside the tab being displayed, or null.
     */
    private static Fragment currentTabFragment(String tag) {
        // Looks inside tabShown, which is the More tab's opened tab when there is one; null when
        // the bar's tab is not added.
        return currentTabShown() ? tabShown().getChildFragmentManager().findFragmentByTag(tag) : null;
    }

    private static boolean currentTabShown() {
        return fragments != null && tabBeingDisplayed < fragments.length && fragments[tabBeingDisplayed].isAdded();
    }

    public static boolean detailsScreenAlreadyLoaded() {
        return currentTabShown() && Utilities.detailsScreenAlreadyLoaded(tabShown());
    }

    public static boolean purchaseScreenAlreadyLoaded() {
        return currentTabFragment("PurchaseScreen") != null;
    }

    public static boolean searchViewAlreadyLoaded() {
        return currentTabFragment("SearchView") != null;
    }

    public static boolean welcomeScreenAlreadyLoaded() {
        // The welcome screen lives in the activity's own fragment manager, not inside a tab.
        return mainActivity.getSupportFragmentManager().findFragmentByTag("WelcomeScreen") != null;
    }

    public static void openWelcomeScreen() {
        // Adds the screen over the whole content view, sliding in from the right.
        mainActivity.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                .add(android.R.id.content, new WelcomeScreen(), "WelcomeScreen").commit();
    }

    public static void showDetailsScreen(LVAVideo[] videos, LVAVideo video, int titleBackgroundHEX, int titleFontHEX, int descriptionBackgroundHEX, int descriptionFontHEX, int tabNumber, int subTabNumber, int subSubTabNumber, int videoPosition) {
        FullScreenPreview4 detailsScreen = new FullScreenPreview4();
        // The videos after the chosen one become "up next": with 5 videos and position 1, videos 2
        // to 4; the last video gets none.
        if (videos.length - 1 > videoPosition) {
            detailsScreen.setUpNextVideosArray(Arrays.copyOfRange(videos, videoPosition + 1, videos.length));
        }
        detailsScreen.tabNumber = tabNumber;
        detailsScreen.subTabNumber = subTabNumber;
        detailsScreen.subSubTabNumber = subSubTabNumber;
        detailsScreen.videoPosition = videoPosition;
        // The video and its VHX flag are static, shared by every details screen.
        FullScreenPreview4.videoToDisplay = video;
        FullScreenPreview4.vhxVideo = false;
        detailsScreen.titleBackgroundHEX = titleBackgroundHEX;
        detailsScreen.titleFontHEX = titleFontHEX;
        detailsScreen.runningTimeBackgroundHEX = Color.BLACK;
        detailsScreen.runningTimeFontHEX = Color.WHITE;
        detailsScreen.descriptionBackgroundHEX = descriptionBackgroundHEX;
        detailsScreen.descriptionFontHEX = descriptionFontHEX;

        tabBeingDisplayed = tabNumber;
        // From a tab's top level (subTabNumber -1) the position becomes the sub index; inside a
        // sub view it becomes the sub-sub index, following the Tab<N>Sub<i> convention.
        subTabBeingDisplayed = subTabNumber == -1 ? videoPosition : subTabNumber;
        subSubTabBeingDisplayed = subTabNumber == -1 ? subSubTabNumber : videoPosition;
        addFragmentToCurrentFragment(detailsScreen, "DetailsScreen", false);
    }
    //</editor-fold>

    //<editor-fold desc="Action bar and window">
    /**
     * The action bar of properties_app apps. Utilities.setUpActionBar adds the "#" that their
     * HighlightHEX already holds, so it reads the colour without it.
     */
    public static void setUpActionBar() {
        String highlightHEX = appProperties.get("HighlightHEX");
        // "#3A7BD5" is passed as "3A7BD5" for the call, then the original value is put back.
        appProperties.put("HighlightHEX", String.valueOf(highlightHEX).replaceFirst("^#", ""));
        Utilities.setUpActionBar();
        appProperties.put("HighlightHEX", highlightHEX);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // The window must draw the system bar backgrounds for setStatusBarColor to take effect.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
    }

    /**
     * The action bar view with the tag given by Utilities.setUpActionBar, or null before it is set up.
     */
    private static View actionBarView(String tag) {
        // The custom action bar view, searched by tag; null before setUpActionBar has run.
        View actionBar = mainActivity.getSupportActionBar() != null ? mainActivity.getSupportActionBar().getCustomView() : null;
        return actionBar != null ? actionBar.findViewWithTag(tag) : null;
    }

    private static void showActionBarView(String tag, boolean show) {
        // Missing views are skipped, so these helpers can run before the action bar exists.
        if (actionBarView(tag) != null) {
            actionBarView(tag).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The action bar of a tab's top level: the app's title, the menu, and the search icon on tabs
     * listing videos and collections.
     */
    public static void showAndHideSearchIcon(int tabIndex) {
        backIconShown = false;
        if (actionBarView("AppTitle") != null) {
            ((TextView) actionBarView("AppTitle")).setText(appProperties.get("AppTitle"));
        }
        // The text title shows only when no title image is set.
        showActionBarView("AppTitle", TextUtils.isEmpty(appProperties.get("NavBarTitleImage")));
        showActionBarView("NavBarTitleImage", true);
        if (actionBarView("MenuButton") != null) {
            ((ImageButton) actionBarView("MenuButton")).setImageResource(R.drawable.ic_action_menu);
        }
        // The menu button is hidden in apps with a VHXAPI property.
        showActionBarView("MenuButton", TextUtils.isEmpty(appProperties.get("VHXAPI")));
        // Only tabs of the CollectionOrVideoTab type get the search icon.
        showActionBarView("SearchButton", fragments != null && tabIndex < fragments.length && fragments[tabIndex] instanceof CollectionOrVideoTab);
    }

    /**
     * The action bar of a view inside a tab: its title, and the menu button turned into a back button.
     */
    public static void showBackIconAndTitle(String title) {
        backIconShown = true;
        if (actionBarView("AppTitle") != null) {
            ((TextView) actionBarView("AppTitle")).setText(title);
        }
        showActionBarView("AppTitle", true);
        showActionBarView("NavBarTitleImage", false);
        showActionBarView("SearchButton", false);
        // Any open search header is closed along with the search icon.
        showActionBarView("SearchHeader", false);
        if (actionBarView("MenuButton") != null) {
            ((ImageButton) actionBarView("MenuButton")).setImageResource(R.drawable.abc_ic_ab_back_material);
        }
        showActionBarView("MenuButton", true);
    }

    public static void clickOnSearchIcon(final ImageButton searchButton, final LinearLayout searchHeader) {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchHeader.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Emptying the field also drops the results (see the field's TextWatcher).
     */
    public static void clickOnCancelButton(Button cancelButton, final ImageButton searchButton, final LinearLayout searchHeader, final EditText searchField) {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field triggers the TextWatcher, which drops the results, before the
                // header is hidden.
                searchField.setText("");
                searchHeader.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
                hideKeyboard();
            }
        });
    }

    /**
     * Opens the sign-in and profile screen (in Pivotshare apps the navigation drawer, which is
     * locked closed so that only this opens it), or goes back while a view inside a tab shows.
     */
    public static void clickOnMenuIcon(ImageButton menuButton) {
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // backIconShown is read at click time, so the same listener acts as back or menu
                // depending on the screen shown.
                if (backIconShown) {
                    mainActivity.onBackPressed();
                } else if (getDataSource().equals("Pivotshare")) {
                    ((DrawerLayout) mainActivity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
                } else {
                    mainActivity.startActivity(new Intent(mainActivity, LoginScreenClass));
                }
            }
        });
    }

    public static void hideKeyboard() {
        // With nothing focused, the decor view's window token is used, which still closes the
        // keyboard.
        View focus = mainActivity.getCurrentFocus() != null ? mainActivity.getCurrentFocus() : mainActivity.getWindow().getDecorView();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static void setFullscreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them only for
        // a moment.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void exitFullscreen(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Clears both the window flag and the system UI flags that setFullscreen set.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public static ProgressDialog getProgressDialog(Context ctx) {
        // Indeterminate and shown at once; the caller must dismiss it.
        return ProgressDialog.show(ctx, "", "Loading...", true);
    }
    //</editor-fold>

    //<editor-fold desc="Metrics and layout">
    public static float getScreenDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int[] getScreenSize() {
        return new int[]{context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels};
    }

    public static int dpToPx(int dp) {
        // Rounded to the nearest pixel: 15dp at density 1.5 gives 22.5, which rounds to 23.
        return Math.round(dp * getScreenDensity());
    }

    /**
     * The height of the tab bar once laid out, 50dp before.
     */
    public static int getTabBarHeight() {
        View tabBar = mainActivity != null ? mainActivity.findViewById(R.id.slidingTabLayoutContainer) : null;
        // A view not laid out yet has height 0, so the 50dp fallback is used until then.
        return tabBar != null && tabBar.getHeight() > 0 ? tabBar.getHeight() : dpToPx(50);
    }

    public static String getDeviceSizeCategory() {
        // Masking keeps only the size bits of screenLayout; any other value gives "undefined".
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /**
     * The height of all the list's items one under another.
     */
    public static int getAbsListViewHeight(AbsListView list) {
        int height = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A new view is made for each item. The spec UNSPECIFIED equals 0, which means size 0
            // with mode UNSPECIFIED, so each item takes its natural height. An empty adapter gives
            // 0.
            View item = list.getAdapter().getView(i, null, list);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        return height;
    }

    private static BitmapFactory.Options imageBounds(int drawableResId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image size, without decoding its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), drawableResId, options);
        return options;
    }

    public static boolean imageIsPortrait(int drawableResId) {
        BitmapFactory.Options bounds = imageBounds(drawableResId);
        return bounds.outHeight > bounds.outWidth;
    }

    public static boolean imageIsSquare(int drawableResId) {
        BitmapFactory.Options bounds = imageBounds(drawableResId);
        // A zero width is never square, so an image whose size could not be read does not count as
        // one.
        return bounds.outWidth > 0 && bounds.outWidth == bounds.outHeight;
    }

    /**
     * Height over width.
     */
    public static double getImageAspectRatio(int drawableResId) {
        BitmapFactory.Options bounds = imageBounds(drawableResId);
        // A 1080 × 1920 image gives about 1.78; a zero width gives 0 instead of dividing by zero.
        return bounds.outWidth > 0 ? (double) bounds.outHeight / bounds.outWidth : 0;
    }

    /**
     * A round button of the given width showing the icon for the type, placed at the bottom right of
     * a RelativeLayout.
     */
    public static ImageButton createRoundButton(String type, int widthPx, int backgroundColor, int foregroundColor) {
        // The type's prefix or exact name chooses the icon: "playNext" gets play, "buyBundle" gets
        // the lock, and any unlisted type gets the forward arrow.
        int icon = type.startsWith("play") ? R.drawable.ic_play : type.matches("close|delete") ? R.drawable.delete_filled
                : type.startsWith("download") ? R.drawable.ic_download : type.matches("lock|purchase|buy|buyBundle") ? R.drawable.lock_filled_50
                : type.equals("stop") ? R.drawable.stop : R.drawable.ic_action_forward2;
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(backgroundColor);

        ImageButton roundButton = new ImageButton(context);
        roundButton.setBackground(background);
        roundButton.setImageResource(icon);
        roundButton.setColorFilter(foregroundColor);
        roundButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A quarter of the width on each side: an 80px button keeps its icon within the middle
        // 40px.
        roundButton.setPadding(widthPx / 4, widthPx / 4, widthPx / 4, widthPx / 4);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthPx, widthPx);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        roundButton.setLayoutParams(layoutParams);
        return roundButton;
    }

    /**
     * Black with the dark colour scheme, light grey otherwise; a tab may set its own ColorScheme.
     */
    public static void setUpTabBackground(ViewGroup root, Map<String, String> viewProperties) {
        // Only the exact value "Dark" gives black; a tab's own ColorScheme beats the app's.
        root.setBackgroundColor(getPropertyTabAppDefault("ColorScheme", viewProperties, "Light").equals("Dark") ? Color.BLACK : Color.parseColor("#F5F5F5"));
    }

    private static final String[] SOCIAL_MEDIA = {"Facebook", "Twitter", "Instagram", "YouTube"};

    /**
     * The social links are the properties Facebook, Twitter, Instagram and YouTube.
     */
    public static int numberOfSocialMediaButtons(Map<String, String> properties) {
        int count = 0;
        for (String name : SOCIAL_MEDIA) {
            // Missing and empty links are not counted.
            count += TextUtils.isEmpty(properties.get(name)) ? 0 : 1;
        }
        return count;
    }

    /**
     * A row with a button per social link, each opening its page.
     */
    public static LinearLayout socialMediaButtonLayout(Map<String, String> properties, int buttonHeightPx) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, buttonHeightPx));
        for (String name : SOCIAL_MEDIA) {
            final String link = properties.get(name);
            if (!TextUtils.isEmpty(link)) {
                Button button = new Button(context);
                button.setText(name);
                button.setTypeface(latoRegular);
                // Width 0 with weight 1 gives every button an equal share of the row.
                button.setLayoutParams(new LinearLayout.LayoutParams(0, buttonHeightPx, 1));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // context may not be an activity, and starting an activity from one needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                });
                layout.addView(button);
            }
        }
        return layout;
    }

    public static boolean hasAboutVideo(Map<String, String> properties) {
        // An empty value and the placeholder "No About Video" both mean there is no video.
        return !TextUtils.isEmpty(properties.get("AboutVideo")) && !properties.get("AboutVideo").equals("No About Video");
    }

    public static boolean isConnected() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // There is no active network when the manager returns null.
        return network != null && network.isConnected();
    }

    private static SharedPreferences preferences() {
        // The package-named private file that holds purchases, rentals, file sizes and the
        // customer details.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
    //</editor-fold>
}
