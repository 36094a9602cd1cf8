package com.brideno.core;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.brideno.masterproject.LoginScreen;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pivotshare data source: apps whose LVATabUtilities.getDataSource() is "Pivotshare". The channel's
 * properties, collections, shows (authors), seasons (categories), latest media and products come
 * from the Pivotshare API instead of the app's own back end, into the same LVATabUtilities maps.
 * The app gets three main tabs: HOME (featured collections and latest media), SHOWS and SEASONS.
 * The media of a collection, show or season are loaded when it is first shown, and a video's
 * details when its details screen opens.
 */
public class IntegrationPivotshare {

    /**
     * The data source name, as in Product.getDataSource() and LVATabUtilities.getDataSource().
     */
    public static final String PIVOT_SHARE = "Pivotshare";

    /**
     * The product type of a subscription, as in Product.getProductType().
     */
    public static final String SUBSCRIPTION = "subscription";

    /**
     * App id of the Pivotshare app whose every product on sale is offered for each video.
     */
    public static final String PIVOT_SHARE_EXCELLENT_ADVENTURES = "ExcellentAdventures";

    /**
     * Result of a customer look-up when the customer has an active subscription.
     */
    public static final String RESULT_USER_ACTIVE = "active";

    /**
     * The channel's latest media in the API's order, keyed by video id. HOME lists them.
     */
    public static Map<String, Video> latestMedia = new LinkedHashMap<String, Video>();

    /**
     * Answer to a request: success with its result, or fail with the error.
     */
    public interface ListenerResponse {
        void success(String result);

        void fail(String error);
    }

    /* setUpPivotshare replaces the own back end's chain at start-up: channel properties, then
     *  collections, products and latest media, then the app is displayed.
     */
    public static void setUpPivotshare() {
        LVATabUtilities.mainActivity.setUpNavigationView();

        addMainTab("HOME", "1", "Videos (Horizontal &amp; Vertical Scroll)");
        addMainTab("SHOWS", "2", "Videos (Basic Thumbnails)");
        addMainTab("SEASONS", "3", "Videos (Horizontal Scroll)");

        get("channel", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("BRIDENO", "Pivotshare channel Response - " + response);
                try {
                    JSONObject channel = new JSONObject(response);
                    for (Iterator<String> iter = channel.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        LVATabUtilities.appProperties.put(key, channel.getString(key));
                    }
                    Utilities.setUpActionBar();
                    LVATabUtilities.readLocalizedStringsFile();
                    getCollections();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, errorListener(null));
    }

    private static void addMainTab(String name, String position, String templateName) {
        Tab tab = new Tab();
        tab.setTabId(PIVOT_SHARE + name);
        tab.setName(name);
        tab.setIsMainTab("1");
        tab.setTemplateId("1");
        tab.setPosition(position);
        tab.setType("collection");
        tab.setTemplateName(templateName);
        tab.setDataSource(PIVOT_SHARE);
        LVATabUtilities.vidAppTabs.put(tab.getTabId(), tab);
    }

    /**
     * Collections, authors and categories all become tabs, told apart by their Pivotshare type.
     * Their media are loaded later.
     */
    private static void getCollections() {
        get("collections", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("BRIDENO", "Pivotshare collections Response - " + response);
                try {
                    JSONArray collections = new JSONArray(response);
                    for (int collectionIndex = 0; collectionIndex < collections.length(); collectionIndex++) {
                        JSONObject collection = collections.getJSONObject(collectionIndex);
                        Tab tab = new Tab();
                        tab.setTabId(collection.getString("Id"));
                        tab.setPivotshareType(collection.getString("Type"));
                        tab.setName(collection.getString("Name"));
                        tab.setThumbnailSource(collection.getString("ThumbnailSource"));
                        tab.mediaCount = collection.getInt("MediaCount");
                        tab.setTabItemPosition(collection.getString("Position"));
                        tab.setType("collection");
                        tab.setTemplateName("Videos (Basic Thumbnails)");
                        tab.setDataSource(PIVOT_SHARE);
                        LVATabUtilities.vidAppTabs.put(tab.getTabId(), tab);
                    }
                    getProducts();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, errorListener(null));
    }

    private static void getProducts() {
        get("products", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("BRIDENO", "Pivotshare products Response - " + response);
                try {
                    JSONArray products = new JSONArray(response);
                    for (int productIndex = 0; productIndex < products.length(); productIndex++) {
                        JSONObject productJSON = products.getJSONObject(productIndex);
                        Product product = new Product();
                        product.setProductId(productJSON.getString("ProductId"));
                        product.setProductType(productJSON.getString("ProductType"));
                        product.setReadyForSale(productJSON.getString("ReadyForSale"));
                        product.setPriceTier(productJSON.getString("PriceTier"));
                        product.setDisplayName(productJSON.getString("DisplayName"));
                        product.setSubscriptionDisplay(productJSON.getString("SubscriptionDisplay"));
                        product.setSubscriptionTrial(productJSON.getString("SubscriptionTrial"));
                        product.setTrialDisplay(productJSON.getString("TrialDisplay"));
                        product.setRentalDays(productJSON.getString("RentalDays"));
                        product.setSourceProductId(productJSON.getString("SourceProductId"));
                        product.setDataSource(PIVOT_SHARE);
                        LVATabUtilities.vidAppProducts.add(product);
                    }
                    getLatestMedia();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, errorListener(null));
    }

    private static void getLatestMedia() {
        get("media", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("BRIDENO", "Pivotshare latest media Response - " + response);
                try {
                    JSONArray media = new JSONArray(response);
                    for (int mediaIndex = 0; mediaIndex < media.length(); mediaIndex++) {
                        Video video = parseMedia(media.getJSONObject(mediaIndex));
                        video.tabItemPosition = String.valueOf(mediaIndex + 1);
                        latestMedia.put(video.getVideoId(), video);
                    }
                    Utilities.initializeIabHelper();
                    // Display the app
                    LVATabUtilities.mainActivity.displayApp();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, errorListener(null));
    }

    public static void getCollectionMedia(String tabId) {
        getTabMedia("collections/", tabId, null);
    }

    public static void getAuthorMedia(String tabId) {
        getTabMedia("authors/", tabId, null);
    }

    public static void getCategoryMedia(String tabId, ListenerResponse listener) {
        getTabMedia("categories/", tabId, listener);
    }

    /**
     * Replaces the tab's items with its media, in the API's order.
     */
    private static void getTabMedia(String path, final String tabId, final ListenerResponse listener) {
        get(path + tabId + "/media", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray media = new JSONArray(response);
                    Map<String, TabItem> tabItems = new HashMap<String, TabItem>();
                    for (int mediaIndex = 0; mediaIndex < media.length(); mediaIndex++) {
                        TabItem tabItem = new TabItem();
                        tabItem.setTabId(tabId);
                        tabItem.setChildId(parseMedia(media.getJSONObject(mediaIndex)).getVideoId());
                        tabItem.setType("video");
                        tabItem.setPosition(String.valueOf(mediaIndex + 1));
                        tabItem.setDataSource(PIVOT_SHARE);
                        tabItems.put(tabItem.getPosition(), tabItem);
                    }
                    LVATabUtilities.vidAppTabs.get(tabId).setTabItems(tabItems);
                    if (listener != null) {
                        listener.success(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.fail(e.toString());
                    }
                }
            }
        }, errorListener(listener));
    }

    /**
     * Loads the video's details and marks them loaded.
     */
    public static void getMedia(String videoId, final ListenerResponse listener) {
        get("media/" + videoId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    parseMedia(new JSONObject(response)).isLoadData = true;
                    listener.success(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.fail(e.toString());
                }
            }
        }, errorListener(listener));
    }

    /**
     * Updates the registered video of that id, or registers a new one.
     */
    private static Video parseMedia(JSONObject media) throws JSONException {
        String videoId = media.getString("Id");
        Video video = LVATabUtilities.vidAppVideos.containsKey(videoId) ? LVATabUtilities.vidAppVideos.get(videoId) : new Video();
        video.setVideoId(videoId);
        video.setTitle(media.getString("Title"));
        video.setDescription(media.getString("Description"));
        video.setThumbnailSource(media.getString("ThumbnailSource"));
        video.setDurationSeconds(media.getString("DurationSeconds"));
        video.setProductId(media.getString("ProductId"));
        video.pivotsharePreviewVideoUrl = media.getString("PreviewUrl");
        video.setDataSource(PIVOT_SHARE);
        LVATabUtilities.vidAppVideos.put(videoId, video);
        return video;
    }

    /**
     * Signs the customer in, or creates the account when a name is given. Success answers the
     * customer's status; an active customer has the Pivotshare subscriptions unlocked, and a
     * purchase made after it is saved against the customer's email. An unknown customer or a wrong
     * password fails. Only success signs the customer in: the email is kept as the external
     * customer ID, which LVATabUtilities.isPivotshareUserLoggedIn reads, and LoginScreen shows the
     * profile.
     */
    public static void getCustomer(String name, final String email, String password, final ListenerResponse listener) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("name", (name == null) ? "" : name);
        params.put("email", email);
        params.put("password", password);

        StringRequest customerRequest = new StringRequest(Request.Method.POST, getUrl("customers"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("BRIDENO", "Pivotshare customer Response - " + response);
                try {
                    String status = new JSONObject(response).getString("Status");
                    Utilities.saveCustomerEmail(email);
                    Utilities.saveExternalCustomerID(email);
                    LoginScreen.isEmailLoggedIn = true;
                    PurchaseScreen.emailAddressOfPurchaser = email;
                    if (status.equals(RESULT_USER_ACTIVE)) {
                        for (Product product : LVATabUtilities.vidAppProducts) {
                            if (product.getProductType().equals(SUBSCRIPTION)) {
                                Utilities.recordPurchasedProduct(product.getProductId(), null);
                            }
                        }
                    }
                    listener.success(status);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.fail(e.toString());
                }
            }
        }, errorListener(listener)) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        LVATabUtilities.volleyRequestQueue.add(customerRequest);
    }

    private static String getUrl(String path) {
        return "https://api.streamhost.example/dev/app/" + LVATabUtilities.getAppId() + "/" + path;
    }

    /**
     * GETs the API path as text, the way IntegrationVidApp does: online, the answer always comes
     * from the network and is kept in the Volley cache under its URL; offline, the cached answer
     * is handed on at once, and nothing happens when there is none.
     */
    private static void get(String path, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = getUrl(path);
        Cache cache = LVATabUtilities.volleyRequestQueue.getCache();

        if (LVATabUtilities.isConnected()) {
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener, errorListener) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    Cache.Entry entry = new Cache.Entry();
                    entry.data = response.data;
                    entry.etag = response.headers.get("ETag");
                    entry.ttl = System.currentTimeMillis() + 118719488L; // lifetime of the cache entry in milliseconds
                    entry.serverDate = HttpHeaderParser.parseDateAsEpoch(response.headers.get("Date"));
                    entry.responseHeaders = response.headers;
                    return Response.success(new String(response.data, Charset.forName("UTF-8")), entry);
                }
            };
            cache.remove(url);
            LVATabUtilities.volleyRequestQueue.add(stringRequest);
        } else if (cache.get(url) != null) {
            Log.d("BRIDENO", "No internet connection, getting cached result");
            listener.onResponse(new String(cache.get(url).data, Charset.forName("UTF-8")));
        }
    }

    /**
     * Without a listener (the start-up chain and the loads that the tabs wait for) the error is
     * handled as in the own back end's chain.
     */
    private static Response.ErrorListener errorListener(final ListenerResponse listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener == null) {
                    IntegrationVidApp.handleVolleyError(error);
                } else {
                    error.printStackTrace();
                    listener.fail(error.toString());
                }
            }
        };
    }
}
