/*
 * Loads the YouTube playlists named on the app's YouTube tab into LVATabUtilities' shared tab and
 * video maps, using the YouTube Data API through a Volley request queue. getYouTubePlaylists calls
 * getPlaylistData for each playlist id. That builds a collection Tab of video items, calls
 * getVideoDuration for each item and then getPlaylistTitle, and these two fill the static
 * durations and titles maps. When online these calls are asynchronous requests whose responses are
 * cached; when offline the same parsing runs at once on the cached bodies. loadDurationsAndTitles
 * must run afterwards to copy the collected values onto videos and tabs, and it applies only what
 * has arrived by then.
 */
package com.brideno.core;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every call shares one set of duration and title maps, and nothing in
 * this class ever clears them.
 */
public class IntegrationYouTube {
    // YouTube API key
    private static String apiKey = "YOUR_YOUTUBE_API_KEY";
    // Map to store video durations
    private static Map<String, String> durations = new HashMap<>();
    // Map to store playlist titles
    private static Map<String, String> titles = new HashMap<>();

    /**
     * Entry point for loading. A missing or malformed tab property, or any other exception during
     * the scan, is only printed, so the caller gets no signal that nothing was loaded.
     */
    public static void getYouTubePlaylists() {
        try {
            // The return after the first match also means the outer iterator is not advanced again
            // after the offline path has put new tabs into this same map.
            for (Map.Entry pair : LVATabUtilities.vidAppTabs.entrySet()) {
                // Tabs whose template id is "3" are the ones treated as YouTube tabs.
                if (((Tab) pair.getValue()).getTemplateId().equals("3")) {
                    // PlaylistIds is a comma-separated list. If the property is missing, the
                    // value is null and the resulting exception is swallowed below, so no playlist
                    // loads.
                    String[] ids = ((Tab) pair.getValue()).getProperties().get("PlaylistIds").split(",");
                    Log.e("BRIDENO", "Number of YouTubePlaylists: " + ids.length);
                    // Ids are used exactly as split, with no trimming. "PL1,PL2" gives two
                    // playlists, fetched in that order, but "PL1, PL2" passes " PL2" with its
                    // leading space into the request URL.
                    for (int i = 0; i < ids.length; i++) {
                        getPlaylistData(ids[i]);
                    }
                    // only the first YouTube tab is loaded
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after the playlist, duration and title lookups have delivered. Online those arrive
     * through later callbacks, so calling this straight after getYouTubePlaylists may find the
     * maps empty or partly filled. Keys that match no video or tab are skipped, and repeat calls
     * apply the same values again.
     */
    public static void loadDurationsAndTitles() {

        // Matches by key: a duration stored under video id "abc" goes onto the vidAppVideos entry
        // "abc". The value is the raw contentDetails.duration string from the API, passed on
        // exactly as stored.
        for (Map.Entry pair : durations.entrySet()) {
            for (Map.Entry videoPair : LVATabUtilities.vidAppVideos.entrySet()) {
                if (pair.getKey().equals(videoPair.getKey())) {
                    ((Video) videoPair.getValue()).setDurationSeconds((String) pair.getValue());
                }
            }
        }

        // Titles are keyed by playlist id, and getPlaylistData stores each playlist's Tab under
        // that same id, so the title becomes the name of the matching tab.
        for (Map.Entry pair : titles.entrySet()) {
            for (Map.Entry tabPair : LVATabUtilities.vidAppTabs.entrySet()) {
                if (pair.getKey().equals(tabPair.getKey())) {
                    ((Tab) tabPair.getValue()).setName((String) pair.getValue());
                }
            }
        }

    }

    /**
     * Fetches at most one page of playlist items and turns it into a Tab. Online, the request is
     * queued and the Tab appears only when the response arrives. Offline, the Tab is built
     * synchronously from the cache, or not at all when nothing is cached for this URL.
     */
    private static void getPlaylistData(String playlistId) {
        // This exact URL is also the key used for the offline cache lookup below. For a GET
        // request Volley caches by URL, so any change to the parameters orphans entries already
        // cached.
        String plURL = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet,contentDetails&maxResults=49&playlistId=" + playlistId + "&key=" + apiKey;

        //attempt a fresh download
        if (LVATabUtilities.isConnected()) {
            // The listener runs once Volley delivers the response parsed by parseNetworkResponse
            // below.
            JsonObjectRequest playlistItemsRequest = new JsonObjectRequest(Request.Method.GET, plURL, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("BRIDENO", "getYouTubePlaylist Response - " + response.toString());
                    try {
                        // If a JSONException occurs partway through, videos already added stay in
                        // vidAppVideos, but no Tab is stored and no title is requested.
                        Tab pl = new Tab();
                        Map<String, TabItem> plItems = new HashMap<>();
                        JSONArray items = response.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            TabItem item = new TabItem();
                            Video video = new Video();
                            // Each item must have contentDetails.videoId, snippet.title,
                            // snippet.description and snippet.thumbnails, or
                            // getJSONObject/getString throws and the rest of the playlist is
                            // dropped.
                            final String videoId = items.getJSONObject(i).getJSONObject("contentDetails").getString("videoId");
                            video.setVideoId(videoId);
                            video.setTitle(items.getJSONObject(i).getJSONObject("snippet").getString("title"));
                            video.setDescription(items.getJSONObject(i).getJSONObject("snippet").getString("description"));
                            // A deleted or private video comes with empty thumbnails.
                            JSONObject high = items.getJSONObject(i).getJSONObject("snippet").getJSONObject("thumbnails").optJSONObject("high");
                            video.setThumbnailSource(high == null ? "" : high.getString("url"));
                            // YouTube videos are public: free, and played by YouTube.
                            video.setProductId("0");
                            video.setDataSource("YouTube");
                            // Starts one separate duration lookup for every video, so a playlist
                            // of 49 items issues 49 extra requests when online.
                            getVideoDuration(videoId);
                            item.setChildId(videoId);
                            item.setType("video");
                            // Map keys are zero-based and positions one-based: three items give
                            // keys "0", "1", "2" with positions "1", "2", "3".
                            item.setPosition(String.valueOf(i + 1));
                            plItems.put(String.valueOf(i), item);
                            LVATabUtilities.vidAppVideos.put(videoId, video);
                        }
                        // Requested only after every item parsed. Its result is stored separately
                        // in titles and does not name this Tab until loadDurationsAndTitles runs.
                        getPlaylistTitle(playlistId);
                        pl.setTabId(playlistId);
                        pl.setType("collection");
                        pl.setTabItems(plItems);
                        // Storing under the playlist id replaces any earlier Tab loaded for the
                        // same playlist.
                        LVATabUtilities.vidAppTabs.put(playlistId, pl);
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("BRIDENO", "getYouTubePlaylist JSON Request Error");
                    error.printStackTrace();
                }
            }) {
                // Runs on a Volley worker thread. It parses the body and attaches a hand-built
                // cache entry so that the offline branch can later read the same bytes back.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        // Decodes with the platform default charset, whereas the offline branch
                        // decodes cached bytes explicitly as UTF-8.
                        String jsonString = new String(response.data);
                        JSONObject responseData = new JSONObject(jsonString);
                        Map<String, String> responseHeaders = response.headers;
                        // The entry is considered valid until this many milliseconds after the
                        // response was parsed, whatever caching headers the server sent.
                        long cacheExpired = 118719488L; // cache entry lifetime in milliseconds
                        long now = System.currentTimeMillis();
                        long ttl = now + cacheExpired;
                        // The raw response bytes are cached rather than the parsed object, which
                        // is why the offline branch parses JSON again.
                        Cache.Entry cacheEntry = new Cache.Entry();
                        cacheEntry.data = response.data;
                        cacheEntry.etag = responseHeaders.get("ETag");
                        cacheEntry.ttl = ttl;
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(responseHeaders.get("Date"));
                        cacheEntry.responseHeaders = responseHeaders;
                        // Passing the cache entry makes Volley store it under this request's cache
                        // key, the URL.
                        return Response.success(responseData, cacheEntry);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not valid JSON reaches the error listener, and nothing is
                        // cached for it.
                        return Response.error(new VolleyError("Error parsing network response"));
                    }
                }
            };
            // The cached copy is marked expired so Volley goes to the network instead of serving it,
            // while it stays available for offline use. parseNetworkResponse then stores a fresh
            // entry under the same URL.
            if (LVATabUtilities.volleyRequestQueue.getCache().get(plURL) != null) {
                LVATabUtilities.volleyRequestQueue.getCache().invalidate(plURL, true);
            }
            // Queuing returns immediately. Parsing and the listener callbacks happen later, not
            // inside this call.
            LVATabUtilities.volleyRequestQueue.add(playlistItemsRequest);
        }
        //load cached data
        else {
            // Offline, the same parsing as the online listener runs on the cached body. The
            // duration and title lookups it triggers also read from the cache synchronously, so
            // offline everything is ready when getYouTubePlaylists returns.
            Log.d("BRIDENO", "No internet connection, getting cached result");
            try {
                JSONObject response;
                Cache cache = LVATabUtilities.volleyRequestQueue.getCache();
                Cache.Entry entry = cache.get(plURL);
                if (entry != null) {
                    // A cached entry is used even if its ttl has passed, including one that the
                    // online branch marked expired. The lookup does not check expiry.
                    String data = new String(entry.data, "UTF-8");
                    response = new JSONObject(data);
                    Log.e("BRIDENO", "getYouTubePlaylist Response - " + response.toString());
                    try {
                        Tab pl = new Tab();
                        Map<String, TabItem> plItems = new HashMap<>();
                        JSONArray items = response.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            TabItem item = new TabItem();
                            Video video = new Video();
                            final String videoId = items.getJSONObject(i).getJSONObject("contentDetails").getString("videoId");
                            video.setVideoId(videoId);
                            video.setTitle(items.getJSONObject(i).getJSONObject("snippet").getString("title"));
                            video.setDescription(items.getJSONObject(i).getJSONObject("snippet").getString("description"));
                            // A deleted or private video comes with empty thumbnails.
                            JSONObject high = items.getJSONObject(i).getJSONObject("snippet").getJSONObject("thumbnails").optJSONObject("high");
                            video.setThumbnailSource(high == null ? "" : high.getString("url"));
                            // YouTube videos are public: free, and played by YouTube.
                            video.setProductId("0");
                            video.setDataSource("YouTube");
                            // While still offline this reads the cached duration at once, so
                            // durations fills before loadDurationsAndTitles is called.
                            getVideoDuration(videoId);
                            item.setChildId(videoId);
                            item.setType("video");
                            item.setPosition(String.valueOf(i + 1));
                            plItems.put(String.valueOf(i), item);
                            LVATabUtilities.vidAppVideos.put(videoId, video);
                        }
                        getPlaylistTitle(playlistId);
                        pl.setTabId(playlistId);
                        pl.setType("collection");
                        pl.setTabItems(plItems);
                        LVATabUtilities.vidAppTabs.put(playlistId, pl);
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Catches the UTF-8 decoding and top-level JSON parsing failures of the cached
                // body. Failures inside the item loop are caught by the inner handler instead.
                Log.d("BRIDENO", "Error loading cached result");
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up one video's duration and stores it in durations under the id that the response
     * returns, not the id passed in, so it waits there until loadDurationsAndTitles.
     */
    private static void getVideoDuration(String videoId) {
        String vidDurationURL = "https://www.googleapis.com/youtube/v3/videos?id=" + videoId + "&part=contentDetails&maxResults=49&key=" + apiKey;

        //attempt a fresh download
        if (LVATabUtilities.isConnected()) {
            JsonObjectRequest durationRequest = new JsonObjectRequest(Request.Method.GET, vidDurationURL, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("BRIDENO", "getYouTubeVideoDuration Response - " + response.toString());
                    try {
                        JSONArray items = response.getJSONArray("items");
                        // Only the first element of items is read. A video the API does not return
                        // gives an empty items array, so getJSONObject(0) throws and no duration
                        // is stored for that video.
                        durations.put(items.getJSONObject(0).getString("id"), items.getJSONObject(0).getJSONObject("contentDetails").getString("duration"));
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() { //Handle errors
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("BRIDENO", "getYouTubeVideoDuration JSON Request Error");
                    error.printStackTrace();
                }
            }) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data);
                        JSONObject responseData = new JSONObject(jsonString);
                        Map<String, String> responseHeaders = response.headers;
                        long cacheExpired = 118719488L; // cache entry lifetime in milliseconds
                        long now = System.currentTimeMillis();
                        long ttl = now + cacheExpired;
                        Cache.Entry cacheEntry = new Cache.Entry();
                        cacheEntry.data = response.data;
                        cacheEntry.etag = responseHeaders.get("ETag");
                        cacheEntry.ttl = ttl;
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(responseHeaders.get("Date"));
                        cacheEntry.responseHeaders = responseHeaders;
                        return Response.success(responseData, cacheEntry);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return Response.error(new VolleyError("Error parsing network response"));
                    }
                }
            };
            // Same expiry step as for playlist items. A cached duration is marked expired so the
            // request goes to the network, while the entry stays readable for the offline branch.
            if (LVATabUtilities.volleyRequestQueue.getCache().get(vidDurationURL) != null) {
                LVATabUtilities.volleyRequestQueue.getCache().invalidate(vidDurationURL, true);
            }
            LVATabUtilities.volleyRequestQueue.add(durationRequest);
        }
        //load cached data
        else {
            Log.d("BRIDENO", "No internet connection, getting cached result");
            try {
                JSONObject response;
                Cache cache = LVATabUtilities.volleyRequestQueue.getCache();
                // Offline, the cached duration response for this exact URL is used if present;
                // otherwise durations gets nothing for this video.
                Cache.Entry entry = cache.get(vidDurationURL);
                if (entry != null) {
                    String data = new String(entry.data, "UTF-8");
                    response = new JSONObject(data);
                    Log.e("BRIDENO", "getYouTubeVideoDuration Response - " + response.toString());
                    try {
                        JSONArray items = response.getJSONArray("items");
                        durations.put(items.getJSONObject(0).getString("id"), items.getJSONObject(0).getJSONObject("contentDetails").getString("duration"));
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Log.d("BRIDENO", "Error loading cached result");
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up a playlist's title and stores it in titles under the id that the response returns,
     * to be applied to the matching tab by loadDurationsAndTitles.
     */
    private static void getPlaylistTitle(String playlistId) {
        String vidTitleURL = "https://www.googleapis.com/youtube/v3/playlists?part=snippet,contentDetails&id=" + playlistId + "&key=" + apiKey;

        //attempt a fresh download
        if (LVATabUtilities.isConnected()) {
            JsonObjectRequest titleRequest = new JsonObjectRequest(Request.Method.GET, vidTitleURL, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("BRIDENO", "getYouTubePlaylistTitle Response - " + response.toString());
                    try {
                        JSONArray items = response.getJSONArray("items");
                        // As with durations, an empty items array, as for a playlist the API does
                        // not return, throws here, so the tab keeps whatever name it had.
                        titles.put(items.getJSONObject(0).getString("id"), items.getJSONObject(0).getJSONObject("snippet").getString("title"));
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() { //Handle errors
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("BRIDENO", "getYouTubePlaylistTitle JSON Request Error");
                    error.printStackTrace();
                }
            }) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data);
                        JSONObject responseData = new JSONObject(jsonString);
                        Map<String, String> responseHeaders = response.headers;
                        long cacheExpired = 118719488L; // cache entry lifetime in milliseconds
                        long now = System.currentTimeMillis();
                        long ttl = now + cacheExpired;
                        Cache.Entry cacheEntry = new Cache.Entry();
                        cacheEntry.data = response.data;
                        cacheEntry.etag = responseHeaders.get("ETag");
                        cacheEntry.ttl = ttl;
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(responseHeaders.get("Date"));
                        cacheEntry.responseHeaders = responseHeaders;
                        return Response.success(responseData, cacheEntry);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return Response.error(new VolleyError("Error parsing network response"));
                    }
                }
            };
            // Same cache expiry as in getPlaylistData, so the title is always fetched fresh when
            // online.
            if (LVATabUtilities.volleyRequestQueue.getCache().get(vidTitleURL) != null) {
                LVATabUtilities.volleyRequestQueue.getCache().invalidate(vidTitleURL, true);
            }
            LVATabUtilities.volleyRequestQueue.add(titleRequest);
        }
        //load cached data
        else {
            Log.d("BRIDENO", "No internet connection, getting cached result");
            try {
                JSONObject response;
                Cache cache = LVATabUtilities.volleyRequestQueue.getCache();
                Cache.Entry entry = cache.get(vidTitleURL);
                // Without a cached response for this URL, offline loading leaves the title unset,
                // while the playlist's videos may still have loaded.
                if (entry != null) {
                    String data = new String(entry.data, "UTF-8");
                    response = new JSONObject(data);
                    Log.e("BRIDENO", "getYouTubePlaylistTitle Response - " + response.toString());
                    try {
                        JSONArray items = response.getJSONArray("items");
                        titles.put(items.getJSONObject(0).getString("id"), items.getJSONObject(0).getJSONObject("snippet").getString("title"));
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Log.d("BRIDENO", "Error loading cached result");
                e.printStackTrace();
            }
        }
    }
}
