/*
 * Loads an app's configuration from a backend through a fixed chain of JSON requests and fills the
 * shared collections on LVATabUtilities: properties, basic info, tabs, products and videos, then
 * asks the main activity to display the app. Each fetch method builds a GET URL from the app id
 * (and, except for basic info, the PROD flag); when connected it expires any cached copy and
 * queues a Volley request whose parser caches the body with a fixed lifetime, and when offline it
 * parses that cached body directly. Success triggers the next step: properties leads to basic info
 * and tabs (offline, tabs are reached through basic info), tabs lead to products, and products
 * lead to videos, the other integrations and displayApp. Failures go to handleVolleyError, which
 * shows a dialog only for timeouts.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static, and the methods share the PROD flag plus the
 * collections and request queue kept as static fields on LVATabUtilities, so a call from anywhere
 * affects one global loading state.
 */
public class IntegrationVidApp {

    /* PROD is a String that represents whether or not the app has been installed from Google Play.
     *  Default value is "prod". If the app has not been installed from Google Play, the
     *  value will be changed to "beta".
     */
    public static String PROD = "prod";

    /* configApiInstallerGooglePlayOrNot checks if the app has been
     *  downloaded from Google Play. If it has, it sets the
     *  prod value to "prod". If it has not, the value is set
     *  to "beta".
     */
    public static void configApiInstallerGooglePlayOrNot(Context context){
        // Only these two installer package names count. The test below is an exact, case-sensitive
        // list membership check, so any other installer string, however similar, leads to the beta
        // value.
        List<String> validInstallers = new ArrayList<String>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        // The package manager reports which package installed this app. It can return null, for
        // example when no installer was recorded, and the null check below turns that into beta.
        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        // Worked cases: installer null gives beta, installer com.android.vending gives prod,
        // installer com.google.android.feedback gives prod, and any other name gives beta.
        if (installer != null && validInstallers.contains(installer)) {
            // Because prod is assigned here and not only left as the field's initial value, a
            // later call can undo an earlier beta result; whichever call ran last decides the
            // value the fetch methods read.
            PROD = "prod";
        } else {
            // getAppProperties, getTabData, getProductData and getVideoData put PROD into their
            // URLs, so this method must run before them for the value to take effect, and
            // switching it changes which cache entries those methods find offline.
            PROD = "beta";
        }
    }

    /* getAppProperties is used to get the properties of the
     *  current app, then setting up the LVATabUtilities.appProperties
     *  map.
     */
    public static void getAppProperties() {
        // The full URL is also the Volley cache key for this GET request and the key the offline
        // branch looks up. An entry saved with prod=beta is therefore not found when PROD is prod,
        // and the other way round.
        String request = "https://apibackend.example/manage_your_apps_dev/api2_get_appproperty.php?appId=" + LVATabUtilities.getAppId() + "&prod=" + PROD;
        Log.e("BRIDENO", "URL to get app properties - " + request);

        // Connectivity is checked once, before any request is made. The true branch queues a
        // request and the false branch reads whatever entry is already cached for this exact URL;
        // neither branch switches to the other if it fails.
        if (LVATabUtilities.isConnected()) {
            // A GET with no request body. Both listeners below receive what parseNetworkResponse
            // returns, so the listener gets an already built JSONObject.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, request, null,
                    new Response.Listener<JSONObject>() {
                        // Runs with the parsed object once the request succeeds. It copies every
                        // top-level key into appProperties and only then starts the rest of the
                        // loading chain, so the calls below see the new properties.
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("BRIDENO", "getAppProperties Response - " + response.toString());
                            // The try covers only the copy loop. A JSONException stops copying the
                            // remaining keys, but the calls after the catch still run, so loading
                            // continues with whatever keys were copied before the failure.
                            try {
                                // Add the key and value from the results for each value
                                for (Iterator<String> iter = response.keys(); iter.hasNext(); ) {
                                    // Each key from the response overwrites the same key in
                                    // appProperties, and keys the map already holds but the
                                    // response lacks are left as they were. Example: map {a=1,
                                    // b=2} and response {"a":"3"} give {a=3, b=2}.
                                    String key = iter.next();
                                    // getString turns non-string JSON values into text, so a
                                    // number 5 or a boolean true is stored as "5" or "true". Every
                                    // value in appProperties is a String.
                                    LVATabUtilities.appProperties.put(key, response.getString(key));
                                }
                            // Catch the error
                            } catch (JSONException e) {
                                // The stack trace is printed and the exception is swallowed.
                                // appProperties then holds only the keys copied before the failing
                                // one.
                                e.printStackTrace();
                            }
                            // Set up the ActionBar
                            Utilities.setUpActionBar();
                            // Get information about the app basics
                            getAppBasicInformation();
                            // Get the data of the tabs
                            getTabData();
                            // Get and parse the localized strings
                            LVATabUtilities.readLocalizedStringsFile();
                        }
                    },
                    new Response.ErrorListener() {
                        // Any failed request ends here, including a body that parseNetworkResponse
                        // could not parse. None of the later loading steps starts from this path,
                        // so the chain stops at properties.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("BRIDENO", "getAppProperties JSON Request Error");
                            // Handle the error
                            handleVolleyError(error);
                        }
                    })
                    {
                        // Replaces the default parsing so the body is cached with a fixed lifetime
                        // computed here, regardless of any caching headers the server sends. It
                        // runs before either listener and decides which listener is called.
                        @Override
                        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                            Response<JSONObject> res;
                            try {
                                // new String(byte[]) decodes with the platform default charset,
                                // which is UTF-8 on Android. This matches the explicit UTF-8
                                // decoding used by the offline branch.
                                String jsonString = new String(response.data);
                                // A body that is not a JSON object throws here. The whole request
                                // then becomes an error response below instead of a success with
                                // bad data.
                                JSONObject json    = new JSONObject(jsonString);
                                // The same header map is stored in the cache entry and read for
                                // ETag and Date. A missing header yields null from get.
                                Map<String, String> headers = response.headers;
                                long now = System.currentTimeMillis();
                                // The entry's ttl is an absolute time in epoch milliseconds: the
                                // current time plus this fixed lifetime. softTtl is not set, so it
                                // keeps the default 0.
                                long cacheExpiration = 118719488L; // lifetime of the cache entry in milliseconds
                                // Stores the response
                                Cache.Entry entry = new Cache.Entry();
                                entry.data = response.data;
                                // When the server sends an ETag, Volley adds it as If-None-Match
                                // when it later revalidates this URL. When the header is absent
                                // this is null and no conditional header is sent.
                                entry.etag = headers.get("ETag");
                                // Example: if now is T, the entry expires at T plus the lifetime
                                // above. A later invalidate with true fully expires it at once,
                                // while its data stays readable for the offline branch.
                                entry.ttl = now + cacheExpiration;
                                // The server's Date header becomes the entry's serverDate in epoch
                                // milliseconds.
                                entry.serverDate = HttpHeaderParser.parseDateAsEpoch(headers.get("Date"));
                                entry.responseHeaders = headers;
                                // Response is returned as success with entry
                                res = Response.success(json, entry);
                            // If there is an error, an error Response is returned.
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // The parse failure is reported as a plain VolleyError. The error
                                // listener runs, and handleVolleyError prints it without the
                                // timeout dialog. An error response carries no cache entry, so
                                // nothing is cached for it.
                                res = Response.error(new VolleyError("Error parsing network response"));
                            }
                            return res;
                        }

                    };
            // If there is already a cache, mark it expired
            if(LVATabUtilities.volleyRequestQueue.getCache().get(request) != null)
                LVATabUtilities.volleyRequestQueue.getCache().invalidate(request, true);
            // Expiring the stored entry first makes the queue go to the network while keeping the
            // data for the offline branch. The new response replaces the entry when it arrives.
            LVATabUtilities.volleyRequestQueue.add(jsonObjectRequest);

        // If there is no internet connection, get the cached result
        } else {
            // Offline path. No request is queued, so nothing here can reach handleVolleyError;
            // problems only reach the log.
            Log.d("BRIDENO", "No internet connection, getting cached result");
            try {
                // The queue's cache is read directly on the calling thread instead of through a
                // queued request, so the listeners above play no part in this branch.
                Cache cache = LVATabUtilities.volleyRequestQueue.getCache();
                // An entry expired earlier by the online branch is still returned, because
                // invalidating only marks it expired. get returns null when nothing was ever
                // stored under this URL.
                Cache.Entry entry = cache.get(request);
                // With no cached entry the method simply ends: appProperties is untouched, the
                // action bar is not set up and no later loading step runs.
                if (entry != null) {
                    // Create a JSON object from the cache
                    JSONObject cachedResult = new JSONObject(new String(entry.data, "UTF-8"));
                    // In this branch the tabs and the localized strings are read by the offline
                    // path of getAppBasicInformation, not here.
                    Log.e("BRIDENO", "getAppProperties Response - " + cachedResult.toString());

                    // Add the key and value from the results for each value
                    try {
                        // Same merge as the online listener: each cached key overwrites its
                        // counterpart in appProperties and other keys stay.
                        for (Iterator<String> iter = cachedResult.keys(); iter.hasNext(); ) {
                            String key = iter.next();
                            LVATabUtilities.appProperties.put(key, cachedResult.getString(key));
                        }
                    } catch (JSONException e) {
                        // A failure here stops the copy but, as online, the action bar setup and
                        // the basic info call below still run.
                        e.printStackTrace();
                    }
                    // Set up the ActionBar
                    Utilities.setUpActionBar();
                    // Get information about the app basics
                    getAppBasicInformation();
                }
            } catch (Exception e) {
                // Catches the UnsupportedEncodingException from the UTF-8 decoding, a
                // JSONException when the cached body is not an object, and anything thrown by
                // setUpActionBar or getAppBasicInformation, since both run inside this try.
                Log.d("BRIDENO", "Error loading cached result");
                e.printStackTrace();
            }
        }

    }

    /**
     * Fetches a JSON array of objects and flattens all their key-value pairs into appBasicInfo.
     * Online, its listener only fills the map; offline, it also starts getTabData and the
     * localized strings, which getAppProperties starts itself when online.
     */
    public static void getAppBasicInformation() {
        // Unlike the other URLs this one carries no prod parameter, so the same URL and cache key
        // are used whatever PROD holds.
        String request = "https://apibackend.example/manage_your_apps_dev/api2_get_appbasicinfo.php?appId=" + LVATabUtilities.getAppId();
        Log.e("BRIDENO", "URL to get app basic information - " + request);

        // Checks for an internet connection
        if (LVATabUtilities.isConnected()) {

            // Same request pattern as getAppProperties, but the body is parsed as a JSON array, so
            // a top-level object from the server becomes a parse error.
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, request, null,
                    new Response.Listener<JSONArray>() {
                        // Merges the objects in array order, so a key repeated across objects
                        // keeps the last value. Example: [{"a":"1"},{"a":"2","b":"3"}] leaves a=2
                        // and b=3 in appBasicInfo.
                        @Override
                        public void onResponse(JSONArray response) {

                            Log.e("BRIDENO", "getAppBasicInformation Response - " + response.toString());

                            // One try wraps both loops, so the first failing element ends the
                            // merge for every element after it. Pairs already copied stay in the
                            // map.
                            try {
                                // Add the key and value from the results for each value
                                for (int pIndex = 0; pIndex < response.length(); pIndex++) {
                                    // getJSONObject throws if an array element is not an object,
                                    // which stops the merge at that element.
                                    for (Iterator<String> iter = response.getJSONObject(pIndex).keys(); iter.hasNext(); ) {
                                        String key = iter.next();
                                        LVATabUtilities.appBasicInfo.put(key, response.getJSONObject(pIndex).getString(key));
                                    }
                                }
                            // Catch the error
                            } catch (JSONException e) {
                                // Nothing else is called from this listener, on success or
                                // failure, so the online loading chain continues from
                                // getAppProperties, not from here.
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Failures only reach handleVolleyError; appBasicInfo keeps whatever it
                        // held before.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("BRIDENO", "getAppProperties JSON Request Error");
                            // Handle the error
                            handleVolleyError(error);
                        }
                    })
                    {
                        // Same caching parser as in getAppProperties, differing only in building a
                        // JSONArray. The same fixed lifetime and the same ETag and Date handling
                        // apply.
                        @Override
                        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                            Response<JSONArray> res;
                            try {
                                String jsonString = new String(response.data);
                                // A body that is not a JSON array throws here and becomes an error
                                // response, which sends the request to the error listener.
                                JSONArray json    = new JSONArray(jsonString);
                                // Store it in a map
                                Map<String, String> headers = response.headers;
                                long now = System.currentTimeMillis();
                                long cacheExpiration = 118719488L; // lifetime of the cache entry in milliseconds
                                Cache.Entry entry = new Cache.Entry();
                                entry.data = response.data;
                                entry.etag = headers.get("ETag");
                                entry.ttl = now + cacheExpiration;
                                entry.serverDate = HttpHeaderParser.parseDateAsEpoch(headers.get("Date"));
                                entry.responseHeaders = headers;
                                // Response is returned as success with entry
                                res = Response.success(json, entry);
                            // If there is an error, an error Response is returned.
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // As in getAppProperties, a parse failure is delivered as an error
                                // with no cache entry, leaving any earlier cached copy in place
                                // for the offline branch.
                                res = Response.error(new VolleyError("Error parsing network response"));
                            }
                            return res;
                        }

                    };
            // Expire a cache
            if(LVATabUtilities.volleyRequestQueue.getCache().get(request) != null)
                LVATabUtilities.volleyRequestQueue.getCache().invalidate(request, true);
            // The entry is expired first so this request always reaches the network when
            // connected, and it stays for the offline branch.
            LVATabUtilities.volleyRequestQueue.add(jsonArrayRequest);

         // If there is no internet connection, get the cached result
        } else {
            // Offline path. In the offline chain, this is where getTabData and the localized
            // strings get started.
            Log.d("BRIDENO", "No internet connection, getting cached result");
            try {
                Cache cache = LVATabUtilities.volleyRequestQueue.getCache();
                // Looked up by the same URL the online branch used. That URL has no prod
                // parameter, so one cached copy serves both PROD values.
                Cache.Entry entry = cache.get(request);
                // With nothing cached, neither getTabData nor the localized strings are started
                // from here, so offline loading stops at this point.
                if (entry != null) {
                    // Create a JSONArray from the cache
                    JSONArray cachedResult = new JSONArray(new String(entry.data, "UTF-8"));
                    Log.e("BRIDENO", "getAppBasicInfo Response - " + cachedResult.toString());
                    // This inner try keeps a malformed element from skipping the steps below:
                    // after a JSONException the tabs and localized strings are still loaded.
                    try {
                        // Add the key and value from the results for each value
                        for (int pIndex = 0; pIndex < cachedResult.length(); pIndex++) {
                            for (Iterator<String> iter = cachedResult.getJSONObject(pIndex).keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                // Same last-wins merge as online: pairs from earlier objects stay
                                // unless a later object repeats the key.
                                LVATabUtilities.appBasicInfo.put(key, cachedResult.getJSONObject(pIndex).getString(key));
                            }
                        }
                    } catch (JSONException e) {
                        // Only printed. Loading continues below with a partly filled appBasicInfo.
                        e.printStackTrace();
                    }
                    // Get the tab data
                    getTabData();
                    // Get and parse the localized strings
                    LVATabUtilities.readLocalizedStringsFile();
                }
            } catch (Exception e) {
                // Also catches a cached body that is not a JSON array and any exception thrown by
                // getTabData or readLocalizedStringsFile, since both run inside this try.
                Log.d("BRIDENO", "Error loading cached result");
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds one Tab per array element, with its items, properties and thumbnails, and stores it
     * in vidAppTabs by TabId. It also rebuilds previewItems and then starts getProductData. The
     * online and offline branches parse the same structure in the same way.
     */
    public static void getTabData() {
        // PROD is part of this URL and therefore of the cache key, so the offline branch only
        // finds data saved under the current PROD value.
        String request = "https://apibackend.example/manage_your_apps_dev/api2_get_tab.php?appId=" + LVATabUtilities.getAppId() + "&prod=" + PROD;

        // Connectivity is checked again here, separately from the method that called this one, so
        // the branch taken can differ from the caller's.
        if (LVATabUtilities.isConnected()) {

            // Same caching request as the other fetches. The listener does all the model building,
            // so the parser only checks that the body is an array.
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, request, null,
                    new Response.Listener<JSONArray>() {
                        // Runs on success with the parsed array. The whole build and the hand-off
                        // to getProductData sit inside one try.
                        @Override
                        public void onResponse(JSONArray response) {
                            Log.e("BRIDENO", "getTabs Response - " + response.toString());
                            // Any JSONException, such as a tab lacking one of the keys read below,
                            // abandons the remaining tabs and skips getProductData. Products,
                            // videos and displayApp are then not reached from this response, while
                            // tabs stored before the failure stay in vidAppTabs.
                            try {
                                // previewItems is emptied before refilling so it reflects only
                                // this response. vidAppTabs is not cleared, so ids missing from
                                // this response keep their earlier Tab.
                                LVATabUtilities.previewItems.clear();
                                for (int tabIndex = 0; tabIndex < response.length(); tabIndex++) {
                                    Tab tab = new Tab();
                                    // TabId keys both vidAppTabs and previewItems for this tab.
                                    String tabId = response.getJSONObject(tabIndex).getString("TabId");
                                    // Kept in a local because it is needed twice: for the preview
                                    // test and for setPreviewVideoId. getString throws if the key
                                    // is missing.
                                    String previewVideoId =  response.getJSONObject(tabIndex).getString("PreviewVideoId");

                                    // Worked cases: PreviewVideoId "25" adds the tab id, while "",
                                    // "0" and "-1" do not. The test compares text, not a parsed
                                    // number.
                                    if (!TextUtils.isEmpty(previewVideoId) && !previewVideoId.equals("0") && !previewVideoId.equals("-1")) {
                                        LVATabUtilities.previewItems.add(tabId);
                                    }


                                    // All fields are stored as the strings received, including
                                    // flags such as IsMainTab and HasSmall and numbers such as
                                    // Position; no conversion happens here.
                                    tab.setTabId(tabId);
                                    tab.setAppId(response.getJSONObject(tabIndex).getString("AppId"));
                                    tab.setName(response.getJSONObject(tabIndex).getString("Name"));
                                    tab.setTemplateId(response.getJSONObject(tabIndex).getString("TemplateId"));
                                    tab.setIcon(response.getJSONObject(tabIndex).getString("Icon"));
                                    tab.setIsMainTab(response.getJSONObject(tabIndex).getString("IsMainTab"));
                                    tab.setPosition(response.getJSONObject(tabIndex).getString("Position"));
                                    tab.setThumbnailSource(response.getJSONObject(tabIndex).getString("ThumbnailSource"));
                                    tab.setSubtitle(response.getJSONObject(tabIndex).getString("Subtitle"));
                                    tab.setDescription(response.getJSONObject(tabIndex).getString("Description"));
                                    tab.setPreviewVideoId(previewVideoId);
                                    tab.setType(response.getJSONObject(tabIndex).getString("Type"));
                                    tab.setDataSource(response.getJSONObject(tabIndex).getString("DataSource"));
                                    tab.setTemplateName(response.getJSONObject(tabIndex).getString("TemplateName"));
                                    tab.setHasSmall(response.getJSONObject(tabIndex).getString("HasSmall"));
                                    tab.setHasMedium(response.getJSONObject(tabIndex).getString("HasMedium"));
                                    tab.setHasLarge(response.getJSONObject(tabIndex).getString("HasLarge"));
                                    // GETTING TAB ITEMS

                                    JSONArray tabItemJSONArray = response.getJSONObject(tabIndex).getJSONArray("Items");
                                    // Items are keyed by TabItemId, so a repeated id keeps only
                                    // the last item. A HashMap has no order, so Position is the
                                    // only ordering the items carry.
                                    Map<String, TabItem> tabItems = new HashMap<String, TabItem>();
                                    // Both flags start false for each tab and turn true once any
                                    // item of that type is seen. An empty Items array leaves both
                                    // false.
                                    boolean containsVideo = false;
                                    boolean containsCollection = false;
                                    for (int tabItemIndex = 0; tabItemIndex < tabItemJSONArray.length(); tabItemIndex++) {
                                        TabItem tabItem = new TabItem();
                                        // The item's TabId is read from the item itself, not
                                        // copied from the enclosing tab, so both values are stored
                                        // as sent.
                                        String tabItemId = tabItemJSONArray.getJSONObject(tabItemIndex).getString("TabItemId");
                                        tabItem.setTabItemId(tabItemId);
                                        tabItem.setAppId(tabItemJSONArray.getJSONObject(tabItemIndex).getString("AppId"));
                                        tabItem.setTabId(tabItemJSONArray.getJSONObject(tabItemIndex).getString("TabId"));
                                        tabItem.setChildId(tabItemJSONArray.getJSONObject(tabItemIndex).getString("ChildId"));
                                        tabItem.setType(tabItemJSONArray.getJSONObject(tabItemIndex).getString("Type"));
                                        tabItem.setPosition(tabItemJSONArray.getJSONObject(tabItemIndex).getString("Position"));
                                        tabItem.setCategory(tabItemJSONArray.getJSONObject(tabItemIndex).getString("Category"));
                                        tabItem.setDataSource(tabItemJSONArray.getJSONObject(tabItemIndex).getString("DataSource"));

                                        // The match is exact and case-sensitive. Example: item
                                        // types video, audio and Video set containVideo true and
                                        // containsCollection false.
                                        if (tabItem.getType().equals("collection"))
                                            containsCollection = true;
                                        if (tabItem.getType().equals("video"))
                                            containsVideo = true;

                                        tabItems.put(tabItemId, tabItem);
                                    }

                                    tab.setContainVideo(containsVideo);
                                    tab.setContainsCollection(containsCollection);
                                    tab.setTabItems(tabItems);
                                    // GETTING PROPERTIES
                                    Map<String, String> properties = new HashMap<String, String>();
                                    // Properties must be a JSON object. Every key is copied as
                                    // text into a fresh map, so an empty object gives an empty
                                    // map, and a missing or non-object value throws.
                                    for (Iterator<String> iter = response.getJSONObject(tabIndex).getJSONObject("Properties").keys(); iter.hasNext(); ) {
                                        String key = iter.next();
                                        properties.put(key, response.getJSONObject(tabIndex).getJSONObject("Properties").getString(key));
                                    }
                                    tab.setProperties(properties);
                                    // GETTING THUMBNAILS
                                    Map<String, String> thumbnails = new HashMap<String, String>();
                                    // Thumbnails is copied the same way, with keys kept as the
                                    // server names them.
                                    for (Iterator<String> iter = response.getJSONObject(tabIndex).getJSONObject("Thumbnails").keys(); iter.hasNext(); ) {
                                        String key = iter.next();
                                        thumbnails.put(key, response.getJSONObject(tabIndex).getJSONObject("Thumbnails").getString(key));
                                    }
                                    tab.setThumbnails(thumbnails);
                                    // Put by TabId, so a repeated TabId in the array keeps the
                                    // later tab.
                                    LVATabUtilities.vidAppTabs.put(tabId, tab);
                                }

                                // Products are requested only after every tab has parsed, so tab
                                // data is in place before displayApp is reached through
                                // getProductData.
                                getProductData();

                            } catch (JSONException e) {
                                // Only printed. No dialog is shown for a malformed response, and
                                // loading stops here.
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // A failed tab request stops the chain here: vidAppTabs and previewItems
                        // keep their earlier contents and products are not requested.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("BRIDENO", "getTabProperties JSON Request Error");
                            //Handle the error
                            handleVolleyError(error);
                        }
                    })
                    {
                        // Same caching parser again. Unlike getProductData and getVideoData, a
                        // parse failure here is an error, not an empty success.
                        @Override
                        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                            Response<JSONArray> res;
                            try {
                                String jsonString = new String(response.data);
                                JSONArray json    = new JSONArray(jsonString);
                                Map<String, String> headers = response.headers;
                                long now = System.currentTimeMillis();
                                long cacheExpiration = 118719488L; // lifetime of the cache entry in milliseconds
                                Cache.Entry entry = new Cache.Entry();
                                entry.data = response.data;
                                entry.etag = headers.get("ETag");
                                entry.ttl = now + cacheExpiration;
                                entry.serverDate = HttpHeaderParser.parseDateAsEpoch(headers.get("Date"));
                                entry.responseHeaders = headers;
                                // Response is returned as success with entry
                                res = Response.success(json, entry);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                res = Response.error(new VolleyError("Error parsing network response"));
                            }
                            return res;
                        }
                    };
            // Expire cache
            if(LVATabUtilities.volleyRequestQueue.getCache().get(request) != null)
                LVATabUtilities.volleyRequestQueue.getCache().invalidate(request, true);
            // The entry is expired first so this request always reaches the network when
            // connected, and it stays for the offline branch.
            LVATabUtilities.volleyRequestQueue.add(jsonArrayRequest);
        // If there is no internet connection, get the cached result
        } else {
            // Offline path. It builds the same model from the cached array and, if that works,
            // continues to getProductData, which checks connectivity for itself.
            Log.d("BRIDENO", "No internet connection, getting cached result");
            try {
                Cache cache = LVATabUtilities.volleyRequestQueue.getCache();
                Cache.Entry entry = cache.get(request);
                // Without a cached entry neither tabs nor products are loaded, so displayApp is
                // not reached from this path.
                if (entry != null) {

                    // Cached bytes are decoded as UTF-8 and must form a JSON array; otherwise the
                    // outer catch only logs.
                    JSONArray cachedResult = new JSONArray(new String(entry.data, "UTF-8"));
                    Log.e("BRIDENO", "getTabs Response - " + cachedResult.toString());

                    // As online, one try covers the whole build and the call to getProductData, so
                    // one malformed tab stops everything after it.
                    try {
                        // Cleared here as well, so offline previews come only from the cached
                        // response.
                        LVATabUtilities.previewItems.clear();
                        for (int tabIndex = 0; tabIndex < cachedResult.length(); tabIndex++) {
                            Tab tab = new Tab();
                            String tabId = cachedResult.getJSONObject(tabIndex).getString("TabId");
                            String previewVideoId =  cachedResult.getJSONObject(tabIndex).getString("PreviewVideoId");

                            // Here a tab counts as having a preview when PreviewVideoId is
                            // non-empty and neither "0" nor "-1".
                            if (!TextUtils.isEmpty(previewVideoId) && !previewVideoId.equals("0") && !previewVideoId.equals("-1")) {
                                LVATabUtilities.previewItems.add(tabId);
                            }

                            tab.setTabId(tabId);
                            tab.setAppId(cachedResult.getJSONObject(tabIndex).getString("AppId"));
                            tab.setName(cachedResult.getJSONObject(tabIndex).getString("Name"));
                            tab.setTemplateId(cachedResult.getJSONObject(tabIndex).getString("TemplateId"));
                            tab.setIcon(cachedResult.getJSONObject(tabIndex).getString("Icon"));
                            tab.setIsMainTab(cachedResult.getJSONObject(tabIndex).getString("IsMainTab"));
                            tab.setPosition(cachedResult.getJSONObject(tabIndex).getString("Position"));
                            tab.setThumbnailSource(cachedResult.getJSONObject(tabIndex).getString("ThumbnailSource"));
                            tab.setSubtitle(cachedResult.getJSONObject(tabIndex).getString("Subtitle"));
                            tab.setDescription(cachedResult.getJSONObject(tabIndex).getString("Description"));
                            tab.setPreviewVideoId(previewVideoId);
                            tab.setType(cachedResult.getJSONObject(tabIndex).getString("Type"));
                            tab.setDataSource(cachedResult.getJSONObject(tabIndex).getString("DataSource"));
                            tab.setTemplateName(cachedResult.getJSONObject(tabIndex).getString("TemplateName"));
                            tab.setHasSmall(cachedResult.getJSONObject(tabIndex).getString("HasSmall"));
                            tab.setHasMedium(cachedResult.getJSONObject(tabIndex).getString("HasMedium"));
                            tab.setHasLarge(cachedResult.getJSONObject(tabIndex).getString("HasLarge"));
                            // GETTING TAB ITEMS
                            JSONArray tabItemJSONArray = cachedResult.getJSONObject(tabIndex).getJSONArray("Items");
                            // Same per-tab item map and type flags as the online listener: the
                            // last item wins on a repeated TabItemId.
                            Map<String, TabItem> tabItems = new HashMap<String, TabItem>();
                            boolean containsVideo = false;
                            boolean containsCollection = false;
                            for (int tabItemIndex = 0; tabItemIndex < tabItemJSONArray.length(); tabItemIndex++) {
                                TabItem tabItem = new TabItem();
                                String tabItemId = tabItemJSONArray.getJSONObject(tabItemIndex).getString("TabItemId");
                                tabItem.setTabItemId(tabItemId);
                                tabItem.setAppId(tabItemJSONArray.getJSONObject(tabItemIndex).getString("AppId"));
                                tabItem.setTabId(tabItemJSONArray.getJSONObject(tabItemIndex).getString("TabId"));
                                tabItem.setChildId(tabItemJSONArray.getJSONObject(tabItemIndex).getString("ChildId"));
                                tabItem.setType(tabItemJSONArray.getJSONObject(tabItemIndex).getString("Type"));
                                tabItem.setPosition(tabItemJSONArray.getJSONObject(tabItemIndex).getString("Position"));
                                tabItem.setCategory(tabItemJSONArray.getJSONObject(tabItemIndex).getString("Category"));
                                tabItem.setDataSource(tabItemJSONArray.getJSONObject(tabItemIndex).getString("DataSource"));

                                if (tabItem.getType().equals("collection"))
                                    containsCollection = true;
                                if (tabItem.getType().equals("video"))
                                    containsVideo = true;

                                tabItems.put(tabItemId, tabItem);
                            }

                            tab.setContainVideo(containsVideo);
                            tab.setContainsCollection(containsCollection);
                            tab.setTabItems(tabItems);
                            // GETTING PROPERTIES
                            Map<String, String> properties = new HashMap<String, String>();
                            for (Iterator<String> iter = cachedResult.getJSONObject(tabIndex).getJSONObject("Properties").keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                properties.put(key, cachedResult.getJSONObject(tabIndex).getJSONObject("Properties").getString(key));
                            }
                            tab.setProperties(properties);
                            // GETTING THUMBNAILS
                            Map<String, String> thumbnails = new HashMap<String, String>();
                            for (Iterator<String> iter = cachedResult.getJSONObject(tabIndex).getJSONObject("Thumbnails").keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                thumbnails.put(key, cachedResult.getJSONObject(tabIndex).getJSONObject("Thumbnails").getString(key));
                            }
                            tab.setThumbnails(thumbnails);
                            // Offline tabs replace earlier tabs with the same id in the same
                            // shared map.
                            LVATabUtilities.vidAppTabs.put(tabId, tab);
                        }

                        // getProductData checks connectivity itself, so if the connection is back
                        // by now it queues a network request instead of reading the cache.
                        getProductData();

                    } catch (JSONException e) {
                        // Printed only; products are not loaded after a malformed cached tab.
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Also catches any exception escaping getProductData, since it runs inside this
                // try.
                Log.d("BRIDENO", "Error loading cached result");
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds Product objects with their items from the product array and adds each to
     * vidAppProducts. It then starts getVideoData and the other integrations and finally calls
     * displayApp, so it is the step that ends the chain by showing the app.
     */
    public static void getProductData() {
        // PROD is part of the URL and cache key, as in getTabData.
        String request = "https://apibackend.example/manage_your_apps_dev/api2_get_product.php?appId=" + LVATabUtilities.getAppId() + "&prod=" + PROD;

        if (LVATabUtilities.isConnected()) {

            // Same caching request pattern. Its parser, unlike the earlier ones, turns an
            // unparsable body into an empty success.
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, request, null,
                    new Response.Listener<JSONArray>() {
                        // Runs both for a real response and for the empty array the parser
                        // substitutes, so the follow-on calls and displayApp run in both cases.
                        @Override
                        public void onResponse(JSONArray response) {
                            Log.e("BRIDENO", "getProducts Response - " + response.toString());
                            // One try covers the product loop and the follow-on calls, so a
                            // missing field in any product skips getVideoData, the integrations
                            // and displayApp.
                            try {
                                // GETTING PRODUCTS

                                for (int productIndex = 0; productIndex < response.length(); productIndex++) {
                                    Product product = new Product();
                                    // Two identifiers are stored, Id and ProductId. ProductId is
                                    // also kept in a local, and the product items below are keyed
                                    // by their own Id.
                                    product.setId(response.getJSONObject(productIndex).getString("Id"));
                                    product.setAppId(response.getJSONObject(productIndex).getString("AppId"));
                                    String productId = response.getJSONObject(productIndex).getString("ProductId");
                                    product.setProductId(productId);
                                    product.setReferenceName(response.getJSONObject(productIndex).getString("ReferenceName"));
                                    product.setProductType(response.getJSONObject(productIndex).getString("ProductType"));
                                    // ReadyForSale, PriceTier, RentalDays and the subscription
                                    // fields are kept as the server's strings; nothing here
                                    // converts or checks them.
                                    product.setReadyForSale(response.getJSONObject(productIndex).getString("ReadyForSale"));
                                    product.setPriceTier(response.getJSONObject(productIndex).getString("PriceTier"));
                                    // Logs the price tier read a second time from the JSON, not
                                    // the value stored in the product.
                                    Log.e("BRIDENO", "Setting price tier to - " + response.getJSONObject(productIndex).getString("PriceTier"));
                                    product.setDisplayName(response.getJSONObject(productIndex).getString("DisplayName"));
                                    product.setDescription(response.getJSONObject(productIndex).getString("Description"));
                                    product.setRentalDays(response.getJSONObject(productIndex).getString("RentalDays"));
                                    product.setSubscriptionDuration(response.getJSONObject(productIndex).getString("SubscriptionDuration"));
                                    product.setSubscriptionTrial(response.getJSONObject(productIndex).getString("SubscriptionTrial"));
                                    product.setIsIndividualPurchase(response.getJSONObject(productIndex).getString("IsIndividualPurchase"));
                                    product.setDataSource(response.getJSONObject(productIndex).getString("DataSource"));
                                    product.setSourceProductId(response.getJSONObject(productIndex).getString("SourceProductId"));
                                    product.setSubscriptionDisplay(response.getJSONObject(productIndex).getString("SubscriptionDisplay"));
                                    product.setTrialDisplay(response.getJSONObject(productIndex).getString("TrialDisplay"));
                                    // GETTING PRODUCT ITEMS
                                    JSONArray productItemJSONArray = response.getJSONObject(productIndex).getJSONArray("Items");
                                    // Items are keyed by their Id, so a repeated Id keeps the last
                                    // item, and an empty Items array gives an empty map.
                                    Map<String, ProductItem> productItems = new HashMap<String, ProductItem>();
                                    for (int productItemIndex = 0; productItemIndex < productItemJSONArray.length(); productItemIndex++) {
                                        ProductItem productItem = new ProductItem();
                                        String productItemId = productItemJSONArray.getJSONObject(productItemIndex).getString("Id");
                                        productItem.setId(productItemId);
                                        productItem.setAppId(productItemJSONArray.getJSONObject(productItemIndex).getString("AppId"));
                                        productItem.setProductId(productItemJSONArray.getJSONObject(productItemIndex).getString("ProductId"));
                                        productItem.setChildId(productItemJSONArray.getJSONObject(productItemIndex).getString("ChildId"));
                                        productItem.setType(productItemJSONArray.getJSONObject(productItemIndex).getString("Type"));
                                        productItems.put(productItemId, productItem);
                                    }

                                    product.setProductItems(productItems);
                                    // Products are added in array order. No id-based replacement
                                    // happens here, unlike the put calls used for tabs and videos.
                                    LVATabUtilities.vidAppProducts.add(product);
                                }

                                // Get video data and additional APIs

                                getVideoData();
                                // When getVideoData takes its online branch it returns as soon as
                                // the request is queued, so these calls and displayApp run before
                                // any network video response arrives. Its offline branch parses
                                // the cache before returning.
                                IntegrationYouTube.getYouTubePlaylists();
                                IntegrationVHX.setUpVHX();
                                // Called after the products are stored and before displayApp. The
                                // offline branch below keeps the same order for these calls.
                                Utilities.initializeIabHelper();
                                // Display the app
                                LVATabUtilities.mainActivity.displayApp();

                            } catch (JSONException e) {
                                // Printed only. After a malformed product the app is not displayed
                                // from this response.
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // A failed product request stops the chain before videos, the integrations
                        // and displayApp.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("BRIDENO", "getProductProperties JSON Request Error");
                            // Handle the error
                            handleVolleyError(error);
                        }
                    })
                    {
                        // Differs from the earlier parsers in its failure case. On success the
                        // body is cached with the fixed lifetime, but an unparsable body yields an
                        // empty array with no cache entry.
                        @Override
                        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                            Response<JSONArray> res;
                            try {
                                String jsonString = new String(response.data);
                                JSONArray json    = new JSONArray(jsonString);
                                Map<String, String> headers = response.headers;
                                long now = System.currentTimeMillis();
                                long cacheExpiration = 118719488L; // lifetime of the cache entry in milliseconds
                                Cache.Entry entry = new Cache.Entry();
                                entry.data = response.data;
                                entry.etag = headers.get("ETag");
                                entry.ttl = now + cacheExpiration;
                                entry.serverDate = HttpHeaderParser.parseDateAsEpoch(headers.get("Date"));
                                entry.responseHeaders = headers;
                                // Response is returned as success with entry
                                res = Response.success(json, entry);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Example: a plain-text body fails to parse, so onResponse
                                // receives [], adds no products and still runs getVideoData, the
                                // integrations and displayApp. The null entry means nothing is
                                // written to the cache, so an earlier cached copy stays for
                                // offline use.
                                res = Response.success(new JSONArray(), null);
                            }
                            return res;
                        }

                    };
            // Expires a cache
            if(LVATabUtilities.volleyRequestQueue.getCache().get(request) != null)
                LVATabUtilities.volleyRequestQueue.getCache().invalidate(request, true);
            // The entry is expired first so this request always reaches the network when
            // connected, and it stays for the offline branch.
            LVATabUtilities.volleyRequestQueue.add(jsonArrayRequest);
        // If there is no internet connection, get the cached results
        } else {
            // Offline path. It parses the cached product array and, on success, runs the same
            // follow-on calls and displayApp as the online listener.
            Log.d("BRIDENO", "No internet connection, getting cached result");
            try {
                Cache cache = LVATabUtilities.volleyRequestQueue.getCache();
                Cache.Entry entry = cache.get(request);
                // Without a cached entry the method ends, so neither videos nor displayApp are
                // reached offline.
                if (entry != null) {

                    // Decoded as UTF-8 like the other offline branches. An invalid body goes to
                    // the outer catch and displayApp is not called.
                    JSONArray cachedResult = new JSONArray(new String(entry.data, "UTF-8"));
                    Log.e("BRIDENO", "getProducts Response - " + cachedResult.toString());
                    // The inner try mirrors the online one: a malformed product skips everything
                    // after it, including displayApp.
                    try {
                        // GETTING PRODUCTS
                        for (int productIndex = 0; productIndex < cachedResult.length(); productIndex++) {
                            Product product = new Product();
                            product.setId(cachedResult.getJSONObject(productIndex).getString("Id"));
                            product.setAppId(cachedResult.getJSONObject(productIndex).getString("AppId"));
                            String productId = cachedResult.getJSONObject(productIndex).getString("ProductId");
                            product.setProductId(productId);
                            product.setReferenceName(cachedResult.getJSONObject(productIndex).getString("ReferenceName"));
                            product.setProductType(cachedResult.getJSONObject(productIndex).getString("ProductType"));
                            product.setReadyForSale(cachedResult.getJSONObject(productIndex).getString("ReadyForSale"));
                            // Offline, the price tier is stored without the extra log line the
                            // online listener writes.
                            product.setPriceTier(cachedResult.getJSONObject(productIndex).getString("PriceTier"));
                            product.setDisplayName(cachedResult.getJSONObject(productIndex).getString("DisplayName"));
                            product.setDescription(cachedResult.getJSONObject(productIndex).getString("Description"));
                            product.setRentalDays(cachedResult.getJSONObject(productIndex).getString("RentalDays"));
                            product.setSubscriptionDuration(cachedResult.getJSONObject(productIndex).getString("SubscriptionDuration"));
                            product.setSubscriptionTrial(cachedResult.getJSONObject(productIndex).getString("SubscriptionTrial"));
                            product.setIsIndividualPurchase(cachedResult.getJSONObject(productIndex).getString("IsIndividualPurchase"));
                            product.setDataSource(cachedResult.getJSONObject(productIndex).getString("DataSource"));
                            product.setSourceProductId(cachedResult.getJSONObject(productIndex).getString("SourceProductId"));
                            product.setSubscriptionDisplay(cachedResult.getJSONObject(productIndex).getString("SubscriptionDisplay"));
                            product.setTrialDisplay(cachedResult.getJSONObject(productIndex).getString("TrialDisplay"));
                            // GETTING PRODUCT ITEMS
                            JSONArray productItemJSONArray = cachedResult.getJSONObject(productIndex).getJSONArray("Items");
                            Map<String, ProductItem> productItems = new HashMap<String, ProductItem>();
                            for (int productItemIndex = 0; productItemIndex < productItemJSONArray.length(); productItemIndex++) {
                                ProductItem productItem = new ProductItem();
                                String productItemId = productItemJSONArray.getJSONObject(productItemIndex).getString("Id");
                                productItem.setId(productItemId);
                                productItem.setAppId(productItemJSONArray.getJSONObject(productItemIndex).getString("AppId"));
                                productItem.setProductId(productItemJSONArray.getJSONObject(productItemIndex).getString("ProductId"));
                                productItem.setChildId(productItemJSONArray.getJSONObject(productItemIndex).getString("ChildId"));
                                productItem.setType(productItemJSONArray.getJSONObject(productItemIndex).getString("Type"));
                                productItems.put(productItemId, productItem);
                            }

                            product.setProductItems(productItems);
                            // Added in array order, as online.
                            LVATabUtilities.vidAppProducts.add(product);
                        }
                        // Get video data and additional APIs
                        getVideoData();
                        // Same follow-on order as online. If getVideoData also takes its offline
                        // branch, vidAppVideos is filled from the cache before displayApp runs.
                        IntegrationYouTube.getYouTubePlaylists();
                        IntegrationVHX.setUpVHX();
                        Utilities.initializeIabHelper();
                        // Display the app
                        LVATabUtilities.mainActivity.displayApp();

                    } catch (JSONException e) {
                        // Printed only; the app is not displayed after a malformed cached product.
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                // Also catches anything thrown by getVideoData, the integrations or displayApp,
                // which all run inside this try.
                Log.d("BRIDENO", "Error loading cached result");
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds Video objects with their files, chapters and thumbnails and stores them in
     * vidAppVideos by VideoId. It starts no further step and is the end of the chain.
     */
    public static void getVideoData() {
        String request = "https://apibackend.example/manage_your_apps_dev/api2_get_video.php?appId=" + LVATabUtilities.getAppId() + "&prod=" + PROD;

        if (LVATabUtilities.isConnected()) {

            // Same request pattern as getProductData, including the parser that turns an
            // unparsable body into an empty success.
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, request, null,
                    new Response.Listener<JSONArray>() {
                        // Runs on success. Each video is built completely before it is put into
                        // vidAppVideos, so a failure midway never stores a half-built video.
                        @Override
                        public void onResponse(JSONArray response) {
                            Log.e("BRIDENO", "getVideos Response - " + response.toString());
                            // One try covers all videos, so the first malformed video stops the
                            // rest while earlier ones remain stored.
                            try {
                                // GETTING VIDEOS
                                for (int videoIndex = 0; videoIndex < response.length(); videoIndex++) {
                                    Video video = new Video();
                                    // VideoId keys vidAppVideos, so a repeated id replaces the
                                    // earlier video.
                                    String videoId = response.getJSONObject(videoIndex).getString("VideoId");
                                    video.setVideoId(videoId);
                                    video.setAppId(response.getJSONObject(videoIndex).getString("AppId"));
                                    video.setOriginalFilename(response.getJSONObject(videoIndex).getString("OriginalFilename"));
                                    video.setTitle(response.getJSONObject(videoIndex).getString("Title"));
                                    video.setSubtitle(response.getJSONObject(videoIndex).getString("Subtitle"));
                                    video.setDescription(response.getJSONObject(videoIndex).getString("Description"));
                                    video.setThumbnailSource(response.getJSONObject(videoIndex).getString("ThumbnailSource"));
                                    video.setPreviewVideoId(response.getJSONObject(videoIndex).getString("PreviewVideoId"));
                                    // DurationSeconds, like the size and entry-time fields below,
                                    // is kept as the server's string, not as a number.
                                    video.setDurationSeconds(response.getJSONObject(videoIndex).getString("DurationSeconds"));
                                    video.setProductId(response.getJSONObject(videoIndex).getString("ProductId"));
                                    video.setVimeoId(response.getJSONObject(videoIndex).getString("VimeoId"));
                                    video.setHasSmall(response.getJSONObject(videoIndex).getString("HasSmall"));
                                    video.setHasMedium(response.getJSONObject(videoIndex).getString("HasMedium"));
                                    video.setHasLarge(response.getJSONObject(videoIndex).getString("HasLarge"));
                                    video.setStatus(response.getJSONObject(videoIndex).getString("Status"));
                                    // GETTING FILES
                                    JSONArray videoFileJSONArray = response.getJSONObject(videoIndex).getJSONArray("Files");
                                    // File here is a type from this package, not java.io.File,
                                    // which is not imported. Files are keyed by VideoFileId, and
                                    // the last one wins on a repeated id.
                                    Map<String, File> files = new HashMap<String, File>();
                                    for (int videoFileIndex = 0; videoFileIndex < videoFileJSONArray.length(); videoFileIndex++) {
                                        File file = new File();
                                        String videoFileId = videoFileJSONArray.getJSONObject(videoFileIndex).getString("VideoFileId");
                                        file.setVideoFileId(videoFileId);
                                        file.setAppId(videoFileJSONArray.getJSONObject(videoFileIndex).getString("AppId"));
                                        file.setOriginalFilename(videoFileJSONArray.getJSONObject(videoFileIndex).getString("OriginalFilename"));
                                        file.setVideoId(videoFileJSONArray.getJSONObject(videoFileIndex).getString("VideoId"));
                                        file.setType(videoFileJSONArray.getJSONObject(videoFileIndex).getString("Type"));
                                        // The file's address comes from the upper-case URL key,
                                        // unlike the mixed-case keys around it; the lookup is
                                        // case-sensitive.
                                        file.setUrl(videoFileJSONArray.getJSONObject(videoFileIndex).getString("URL"));
                                        file.setSize(videoFileJSONArray.getJSONObject(videoFileIndex).getString("Size"));
                                        files.put(videoFileId, file);
                                    }
                                    video.setFiles(files);


                                    // GETTING CHAPTERS
                                    JSONArray chapterJSONArray = response.getJSONObject(videoIndex).getJSONArray("Chapters");
                                    // Chapters are keyed by ChapterId in a HashMap with no order.
                                    // Position and VideoEntryTime are the values that carry
                                    // ordering and timing.
                                    Map<String, Chapter> chapters = new HashMap<String, Chapter>();
                                    for (int chapterIndex = 0; chapterIndex < chapterJSONArray.length(); chapterIndex++) {
                                        Chapter chapter = new Chapter();
                                        String chapterId = chapterJSONArray.getJSONObject(chapterIndex).getString("ChapterId");
                                        chapter.setChapterId(chapterId);
                                        chapter.setAppId(chapterJSONArray.getJSONObject(chapterIndex).getString("AppId"));
                                        chapter.setVideoId(chapterJSONArray.getJSONObject(chapterIndex).getString("VideoId"));
                                        chapter.setTitle(chapterJSONArray.getJSONObject(chapterIndex).getString("Title"));
                                        chapter.setVideoEntryTime(chapterJSONArray.getJSONObject(chapterIndex).getString("VideoEntryTime"));
                                        chapter.setPosition(chapterJSONArray.getJSONObject(chapterIndex).getString("Position"));
                                        chapters.put(chapterId, chapter);
                                    }
                                    video.setChapters(chapters);
                                    // GETTING THUMBNAILS
                                    Map<String, String> thumbnails = new HashMap<String, String>();
                                    // Thumbnails must be a JSON object. A missing key or a
                                    // non-object value throws and stops the remaining videos.
                                    for (Iterator<String> iter = response.getJSONObject(videoIndex).getJSONObject("Thumbnails").keys(); iter.hasNext(); ) {
                                        String key = iter.next();
                                        thumbnails.put(key, response.getJSONObject(videoIndex).getJSONObject("Thumbnails").getString(key));
                                    }
                                    video.setThumbnails(thumbnails);
                                    // Stored only after files, chapters and thumbnails are
                                    // attached.
                                    LVATabUtilities.vidAppVideos.put(videoId, video);
                                }

                            } catch (JSONException e) {
                                // Printed only. Nothing is chained from here, so a malformed video
                                // leaves the rest of the app loaded but without the later videos.
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Online, displayApp may already have run by the time a failed video
                        // request reaches handleVolleyError, so a timeout dialog can appear over
                        // the displayed app.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("BRIDENO", "getVideoProperties JSON Request Error");
                            // handle the error
                            handleVolleyError(error);
                        }
                    })
                    {
                        // Same parser as getProductData: success caches the body with the fixed
                        // lifetime, and failure yields an empty array with no cache entry.
                        @Override
                        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                            Response<JSONArray> res;
                            try {
                                String jsonString = new String(response.data);
                                JSONArray json    = new JSONArray(jsonString);
                                Map<String, String> headers = response.headers;
                                long now = System.currentTimeMillis();
                                long cacheExpiration = 118719488L; // lifetime of the cache entry in milliseconds
                                Cache.Entry entry = new Cache.Entry();
                                entry.data = response.data;
                                entry.etag = headers.get("ETag");
                                entry.ttl = now + cacheExpiration;
                                entry.serverDate = HttpHeaderParser.parseDateAsEpoch(headers.get("Date"));
                                entry.responseHeaders = headers;
                                // Response is returned as success with entry
                                res = Response.success(json, entry);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // An empty array means onResponse adds no videos, and vidAppVideos
                                // keeps whatever it held before.
                                res = Response.success(new JSONArray(), null);
                            }
                            return res;
                        }

                    };
            // Expire a cache
            if(LVATabUtilities.volleyRequestQueue.getCache().get(request) != null)
                LVATabUtilities.volleyRequestQueue.getCache().invalidate(request, true);
            // The entry is expired first so this request always reaches the network when
            // connected, and it stays for the offline branch.
            LVATabUtilities.volleyRequestQueue.add(jsonArrayRequest);
        // If there is no internet connection, get the cached results
        } else {
            // Offline path. It parses the cached video array before returning, which is why the
            // offline getProductData has videos stored before displayApp.
            Log.d("BRIDENO", "No internet connection, getting cached result");
            try {
                Cache cache = LVATabUtilities.volleyRequestQueue.getCache();
                Cache.Entry entry = cache.get(request);
                // Without a cached entry no videos are loaded and nothing else is affected; the
                // caller still goes on to displayApp.
                if (entry != null) {

                    JSONArray cachedResult = new JSONArray(new String(entry.data, "UTF-8"));
                    Log.e("BRIDENO", "getVideos Response - " + cachedResult.toString());
                    // As online, the first malformed video stops the rest, and earlier videos
                    // remain in vidAppVideos.
                    try {
                        // GETTING VIDEOS
                        for (int videoIndex = 0; videoIndex < cachedResult.length(); videoIndex++) {
                            Video video = new Video();

                            String videoId = cachedResult.getJSONObject(videoIndex).getString("VideoId");
                            video.setVideoId(videoId);
                            video.setAppId(cachedResult.getJSONObject(videoIndex).getString("AppId"));
                            video.setOriginalFilename(cachedResult.getJSONObject(videoIndex).getString("OriginalFilename"));
                            video.setTitle(cachedResult.getJSONObject(videoIndex).getString("Title"));
                            video.setSubtitle(cachedResult.getJSONObject(videoIndex).getString("Subtitle"));
                            video.setDescription(cachedResult.getJSONObject(videoIndex).getString("Description"));
                            video.setThumbnailSource(cachedResult.getJSONObject(videoIndex).getString("ThumbnailSource"));
                            video.setPreviewVideoId(cachedResult.getJSONObject(videoIndex).getString("PreviewVideoId"));
                            video.setDurationSeconds(cachedResult.getJSONObject(videoIndex).getString("DurationSeconds"));
                            video.setProductId(cachedResult.getJSONObject(videoIndex).getString("ProductId"));
                            video.setVimeoId(cachedResult.getJSONObject(videoIndex).getString("VimeoId"));
                            video.setHasSmall(cachedResult.getJSONObject(videoIndex).getString("HasSmall"));
                            video.setHasMedium(cachedResult.getJSONObject(videoIndex).getString("HasMedium"));
                            video.setHasLarge(cachedResult.getJSONObject(videoIndex).getString("HasLarge"));
                            video.setStatus(cachedResult.getJSONObject(videoIndex).getString("Status"));
                            // GETTING FILES
                            JSONArray videoFileJSONArray = cachedResult.getJSONObject(videoIndex).getJSONArray("Files");
                            Map<String, File> files = new HashMap<String, File>();
                            for (int videoFileIndex = 0; videoFileIndex < videoFileJSONArray.length(); videoFileIndex++) {
                                File file = new File();
                                String videoFileId = videoFileJSONArray.getJSONObject(videoFileIndex).getString("VideoFileId");
                                file.setVideoFileId(videoFileId);
                                file.setAppId(videoFileJSONArray.getJSONObject(videoFileIndex).getString("AppId"));
                                file.setOriginalFilename(videoFileJSONArray.getJSONObject(videoFileIndex).getString("OriginalFilename"));
                                file.setVideoId(videoFileJSONArray.getJSONObject(videoFileIndex).getString("VideoId"));
                                file.setType(videoFileJSONArray.getJSONObject(videoFileIndex).getString("Type"));
                                file.setUrl(videoFileJSONArray.getJSONObject(videoFileIndex).getString("URL"));
                                file.setSize(videoFileJSONArray.getJSONObject(videoFileIndex).getString("Size"));
                                files.put(videoFileId, file);
                            }
                            video.setFiles(files);


                            // GETTING CHAPTERS
                            JSONArray chapterJSONArray = cachedResult.getJSONObject(videoIndex).getJSONArray("Chapters");
                            Map<String, Chapter> chapters = new HashMap<String, Chapter>();
                            for (int chapterIndex = 0; chapterIndex < chapterJSONArray.length(); chapterIndex++) {
                                Chapter chapter = new Chapter();
                                String chapterId = chapterJSONArray.getJSONObject(chapterIndex).getString("ChapterId");
                                chapter.setChapterId(chapterId);
                                chapter.setAppId(chapterJSONArray.getJSONObject(chapterIndex).getString("AppId"));
                                chapter.setVideoId(chapterJSONArray.getJSONObject(chapterIndex).getString("VideoId"));
                                chapter.setTitle(chapterJSONArray.getJSONObject(chapterIndex).getString("Title"));
                                chapter.setVideoEntryTime(chapterJSONArray.getJSONObject(chapterIndex).getString("VideoEntryTime"));
                                chapter.setPosition(chapterJSONArray.getJSONObject(chapterIndex).getString("Position"));
                                chapters.put(chapterId, chapter);
                            }
                            video.setChapters(chapters);
                            // GETTING THUMBNAILS
                            Map<String, String> thumbnails = new HashMap<String, String>();
                            for (Iterator<String> iter = cachedResult.getJSONObject(videoIndex).getJSONObject("Thumbnails").keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                thumbnails.put(key, cachedResult.getJSONObject(videoIndex).getJSONObject("Thumbnails").getString(key));
                            }
                            video.setThumbnails(thumbnails);
                            // Replaces an earlier video with the same id, as the online listener
                            // does.
                            LVATabUtilities.vidAppVideos.put(videoId, video);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                // Also catches a cached body that cannot be decoded or is not a JSON array. The
                // caller continues regardless, because this catch does not rethrow.
                Log.d("BRIDENO", "Error loading cached result");
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by every error listener in this class. It prints each error and shows a dialog only
     * for timeouts, so the user sees nothing for other failures.
     */
    public static void handleVolleyError(VolleyError error) {

        // The exact class is compared, so only a TimeoutError itself, not a subclass, shows the
        // dialog. NoConnectionError, server errors and parse errors only reach the log.
        if (error.getClass() == TimeoutError.class) {
            // runOnUiThread runs the dialog code at once if already on the UI thread and posts it
            // otherwise, so this works from whichever thread delivers the error.
            LVATabUtilities.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Built on mainActivity, so a timeout in any of the chained requests shows the
                    // same dialog. Several timeouts in one loading run show several dialogs.
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("Sorry, your connection timed out.")
                            .setMessage("Please check your internet connection and try again later.")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                // The handler does nothing extra; pressing the button still
                                // dismisses the dialog, as AlertDialog buttons do.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                }
            });
        }
        // Runs for every error, timeouts included, after any dialog has been scheduled.
        error.printStackTrace();
    }
}
