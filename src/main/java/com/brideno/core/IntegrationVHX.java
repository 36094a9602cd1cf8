/*
 * Loads a video catalogue from the VHX API into the app's shared tab, video and product maps, and
 * also creates VHX customers and reads and posts video comments. setUpVHX builds the Basic
 * authorization header and the Movies and Series tabs, then starts getVHXData with "products".
 * Every response goes through processVHXDataResponse, which hands it to an update method that
 * queues the next request: products lead to collections, each collection page leads to the next
 * page, and the last page starts an item fan-out over every collected id. getVHXData carries both
 * the kind of request and its payload in one string, a keyword followed by an id or a full
 * next-page URL. The static id lists and the retry counter are shared by all these calls, and when
 * offline the responses are replayed from the Volley cache entries that the parse steps create.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the catalogue state held here lives for the whole process and is
 * shared by every request and callback.
 */
public class IntegrationVHX {

    /**
     * Ids of every active product seen in a products response, appended by
     * updateIAPFromVHXRequest. The items fan-out requests videos for each one, and the purchase
     * check uses the first. The code here only appends, so a repeated products fetch adds the ids
     * again.
     */
    private static ArrayList<String> productIDs = new ArrayList<String>();
    /**
     * Ids of every collection on every collections page, appended in page order by
     * updateCollectionsFromVHXRequest and read by the "items" fan-out in getVHXData once the last
     * page has arrived.
     */
    private static ArrayList<String> collectionIDs = new ArrayList<String>();

    //INITIALIZE VHX AUTHENTICATION AND SET UP TABS
    public static void setUpVHX() {
        // The VHX API key switches the whole integration on or off: without it no tabs are made
        // and no request is sent.
        if(LVATabUtilities.appProperties.get("VHXAPI") != null) {
            Log.e("BRIDENO", "VHX API is not null, so setting up VHX authentication and volley variables.");
            //create a tab for VHX movies and another for series
            try {
                // The key is sent as the Basic user name with an empty password, so the encoded
                // text is the key followed by a colon. NO_WRAP keeps the value on one line, as a
                // header needs. getVHXHttpBasicAuthCredentials builds the same value whenever the
                // stored one is empty.
                String base64EncodedCredentials = "Basic " + Base64.encodeToString((LVATabUtilities.appProperties.get("VHXAPI") + ":").getBytes(), Base64.NO_WRAP);
                LVATabUtilities.appProperties.put("VHXHttpBasicAuthCredentials", base64EncodedCredentials);

                // The Movies and Series tabs must exist before any collection response arrives,
                // because addCollectionToVHXMoviesTab and addCollectionToVHXSeriesTab look them up
                // by these fixed keys.
                Tab vhxMovies = new Tab();
                vhxMovies.setName("Movies");
                vhxMovies.setTabId("VHXMovies");
                LVATabUtilities.vidAppTabs.put("VHXMovies", vhxMovies);

                Tab vhxSeries = new Tab();
                vhxSeries.setName("Series");
                vhxSeries.setTabId("VHXSeries");
                LVATabUtilities.vidAppTabs.put("VHXSeries", vhxSeries);

                Cache cache = LVATabUtilities.volleyRequestQueue.getCache();
                // Loading is deferred only when the device is offline and no products response is
                // cached. If a cached entry exists, getVHXData can replay it offline, so the
                // direct call is taken.
                if (!LVATabUtilities.isConnected() && cache.get("https://api.vhx.tv/products") == null) {
                    // The dialog only informs the user and its button does nothing. Loading
                    // resumes from the polling thread below, not from the dialog.
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, 5).setTitle("Please check your internet connection.")
                            .setMessage("It looks like your device is not connected to the internet. Please check your connection or try again later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //do nothing
                                }
                            })
                            .show();

                    // Runs on its own thread so the one-second sleeps do not block the caller.
                    // getVHXData is then started from this thread instead of the caller's.
                    Thread checkForInternetConnectionThread = new Thread() {
                        @Override
                        public void run() {
                            // Keeps waiting while both conditions hold, so the loop ends as soon
                            // as the device connects or a products response appears in the cache.
                            // An interrupted sleep is only logged, and the loop carries on.
                            while (!LVATabUtilities.isConnected() && cache.get("https://api.vhx.tv/products") == null) {
                                Log.d("BRIDENO", "Still can't load VHX data!");

                                try {
                                    sleep(1000);
                                } catch (Exception e) {
                                    Log.d("BRIDENO", "waitForVHXVideosToLoad ERROR", e);
                                }
                            }
                            Log.d("BRIDENO", "Now we can load data!");
                            //start everything
                            getVHXData("products");
                        }
                    };
                    checkForInternetConnectionThread.start();
                } else {
                    //start everything
                    getVHXData("products");
                }

                // Runs whether or not the data load was deferred. A non-empty customer email is
                // recorded as a VHX login together with the external customer id. equals is called
                // on the email, so it must not be null.
                String userEmail = Utilities.getCustomerEmail();
                Log.d("BRIDENO", "customerEmail - " + userEmail);
                if (!userEmail.equals("")) {
                    Log.d("BRIDENO", "saveVHXLoginToDB!");
                    Utilities.saveSubscriberLogin(userEmail, "VHX", Utilities.getExternalCustomerID(), "");
                }
            } catch (Exception e) {
                Log.d("BRIDENO", "Error setting up VHX authentication and volley variables.");
                e.printStackTrace();
            }
        } else {
            Log.e("BRIDENO", "VHX API is NULL, so not querying VHX.");
        }
    }

    //COMPILE LIST OF ALL PRODUCTS AND COLLECTIONS USING THE VHX API
    private static int numberOfVHXDataRetries;
    /**
     * The counter above is shared by every request made through getVHXData and is reset by any
     * success. This cap therefore allows 30 NoConnectionError retries in total without an
     * intervening success, not 30 per request.
     */
    private static final int MAXnumberOfVHXDATARetries = 30;
    /**
     * Turns a request keyword into a URL, then either queues a network request or, when offline,
     * replays the cached response for that URL. The recognised forms are "products"; "collections"
     * alone or followed by a next-page URL; "items"; "itemsForProduct" or "itemsForCollection"
     * followed by an id or a next-page URL; "videosForItem" plus an id; and
     * "checkVHXPurchasedProducts". The keyword is passed unchanged to processVHXDataResponse,
     * which parses the same forms again.
     */
    public static void getVHXData(final String typeOfRequest) {
        Log.e("BRIDENO", "getVHXData - "+typeOfRequest);
        // The URL stays empty for "items", for unknown keywords, and for "collections" when no
        // subscription product exists. With an empty URL nothing is queued while online.
        String url = "";
        if(typeOfRequest.equals("products")) {
            url = "https://api.vhx.tv/products";
        } else if(typeOfRequest.startsWith("collections")) {
            // A longer keyword carries the next link from the previous collections response after
            // the word "collections", and that link is requested as it stands.
            if(typeOfRequest.length() > "collections".length()) {//THIS IS RECURSIVE PAGINATION
                url = typeOfRequest.substring("collections".length());
                Log.e("BRIDENO", "Collections URL - "+url);
            } else {
                // Scans every product rather than stopping at the first match, so with several
                // subscription products the collections of the last one in vidAppProducts are
                // requested.
                for(int i=0; i<LVATabUtilities.vidAppProducts.size(); i++) {
                    if (LVATabUtilities.vidAppProducts.get(i).getProductType().equals("subscription")) {
                        url = "https://api.vhx.tv/collections?product=https://api.vhx.tv/products/" + LVATabUtilities.vidAppProducts.get(i).getSourceProductId();
                        Log.e("BRIDENO", "Setting subscription URL to - " + url);
                    }
                }
            }

        } else if(typeOfRequest.equals("items")) {
            //THIS IS NON-RECURSIVE NON-PAGINATED FIRST PAGE OF ITEMS
            for(int i=0; i<collectionIDs.size(); i++) {
                // Fans out one request per collection and per active product, then leaves the URL
                // empty so this call itself queues nothing. Each child request follows its own
                // next links, so their pages are fetched independently and may complete in any
                // order.
                getVHXData("itemsForCollection"+collectionIDs.get(i));
            }

            for(int i=0; i<productIDs.size(); i++) {
                getVHXData("itemsForProduct"+productIDs.get(i));
            }
        } else if(typeOfRequest.startsWith("itemsForProduct")) {
            // Next links from a product video listing are full URLs, detected by "http" and
            // requested as they are. A bare id builds the first page instead.
            if(typeOfRequest.contains("http")) {
                url = typeOfRequest.substring("itemsForProduct".length());
            } else {
                String productID = typeOfRequest.substring("itemsForProduct".length());
                // Requests 100 videos per page for the product; later pages come from the
                // response's next link.
                url = "https://api.vhx.tv/videos?page=1&per_page=100&product=https://api.vhx.tv/products/" + productID;
            }
        } else if(typeOfRequest.startsWith("itemsForCollection")) {
            if(typeOfRequest.contains("http")) {
                url = typeOfRequest.substring("itemsForCollection".length());
            } else {
                Log.e("BRIDENO", "Type of request - " + typeOfRequest);
                String collectionID = typeOfRequest.substring("itemsForCollection".length());
                // Requests the first page of a collection's items.
                // updateItemsFromVHXProductRequest treats each entry as a file, a video or a
                // nested collection.
                url = "https://api.vhx.tv/collections/" + collectionID + "/items";
                Log.e("BRIDENO", "Query URL - "+url);
            }
        } else if(typeOfRequest.startsWith("videosForItem")) {
            String itemID = typeOfRequest.substring("videosForItem".length());
            url = "https://api.vhx.tv/videos/" + itemID;
        } else if(typeOfRequest.startsWith("checkVHXPurchasedProducts")) {
            // Asks for the external customer together with the first id in productIDs, so a
            // products response must already have been processed.
            url = "https://api.vhx.tv/customers/" + Utilities.getExternalCustomerID() + "?product="+productIDs.get(0);
        }

        // The connection check decides between a live request and a replay of the Volley cache for
        // the same URL.
        if(LVATabUtilities.isConnected()) {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Any successful response clears the shared retry count before the
                            // keyword-specific processing runs.
                            numberOfVHXDataRetries = 0;
                            processVHXDataResponse(typeOfRequest, response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Only NoConnectionError is retried. The retry re-enters getVHXData
                            // with the same keyword, so the URL is rebuilt and the cache eviction
                            // repeats. Any other error, or a NoConnectionError once the cap is
                            // reached, is logged and that branch of the load stops there.
                            if(error.getClass().equals(NoConnectionError.class) && numberOfVHXDataRetries<MAXnumberOfVHXDATARetries) {
                                Log.d("BRIDENO", "getVHXData - Received NoConnectionError when there should be an internet connection. Trying again.");
                                numberOfVHXDataRetries++;
                                getVHXData(typeOfRequest);
                            } else {
                                Log.d("BRIDENO", "getVHXData JSON Request Error");
                                error.printStackTrace();
                            }
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley calls this for each request, so the header is taken from the stored
                    // credentials at send time.
                    HashMap<String, String> headers = new HashMap<>();
                    String auth = getVHXHttpBasicAuthCredentials();
                    headers.put("Authorization", auth);
                    return headers;
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        // The body is decoded with the platform default charset, while the offline
                        // branch decodes cached bytes as UTF-8.
                        String jsonString = new String(response.data);
                        JSONObject myResponse = new JSONObject(jsonString);
                        Map<String, String> headers = response.headers;
                        // The ttl is the parse time plus this constant in milliseconds; the
                        // server's own cache headers play no part in the expiry.
                        long cacheExpired = 118719488L;
                        long now = System.currentTimeMillis();
                        long ttl = now + cacheExpired;

                        Cache.Entry entry = new Cache.Entry();
                        entry.data = response.data;
                        entry.etag = headers.get("ETag");
                        entry.ttl = ttl;
                        // The etag and server date are copied from the response headers so Volley
                        // keeps them with the cached entry.
                        entry.serverDate = HttpHeaderParser.parseDateAsEpoch(headers.get("Date"));
                        entry.responseHeaders = headers;

                        return Response.success(myResponse, entry);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return Response.error(new VolleyError("Error parsing network response"));
                    }
                }
            };

            // Nothing is queued for an empty URL; this is where the "items" fan-out and unmatched
            // keywords end.
            if(!url.equals("")) {
                final Cache cache = LVATabUtilities.volleyRequestQueue.getCache();
                // Evicting the entry first makes Volley fetch from the network instead of
                // answering from its cache. The fresh response then replaces the entry through
                // parseNetworkResponse.
                if(cache.get(url)!=null) {
                    cache.remove(url);
                }
                LVATabUtilities.volleyRequestQueue.add(jsObjRequest);
            }
        } else {
            Log.d("BRIDENO", "No internet connection, getting cached result");
            //return result saved in Volley cache
            try {
                // The offline replay runs synchronously on the calling thread and feeds
                // processVHXDataResponse the same way a network success would, so the chain of
                // follow-up calls continues from cached pages. A URL with no cached entry ends
                // that branch silently.
                final Cache cache = LVATabUtilities.volleyRequestQueue.getCache();
                final Cache.Entry cacheResponse = cache.get(url);
                if (cacheResponse != null) {
                    JSONObject myResponse = new JSONObject(new String(cacheResponse.data, "UTF-8"));
                    processVHXDataResponse(typeOfRequest, myResponse);
                }
            } catch (Exception e) {
                Log.d("BRIDENO", "Error loading cached result");
                e.printStackTrace();
            }
        }

    }


    // The 0-based page of a paginated link, read from its "page" parameter; 0 when it has none.
    private static int pageOf(String link) {
        // For example, a link ending in ?page=3 gives 2, and ?page=1 gives 0, the same as a link
        // with no page parameter or a non-numeric one.
        String pageParam = Uri.parse(link).getQueryParameter("page");
        return (pageParam != null && pageParam.matches("\\d+")) ? Integer.parseInt(pageParam) - 1 : 0;
    }

    //PROCESS THE RESPONSE FROM EACH CALL TO THE VHX API
    private static void processVHXDataResponse(String typeOfRequest, JSONObject response) {
        Log.e("BrideNo", "processVHXDataResponse - "+typeOfRequest);
        // Collections are requested only after the products response is stored, so productIDs is
        // filled before the later items fan-out reads it.
        if(typeOfRequest.equals("products")) {
            updateIAPFromVHXRequest(response);
            //get all collections
            getVHXData("collections");
        } else if(typeOfRequest.startsWith("collections")) {
            Log.e("BRIDENO", "typeOfRequest - "+typeOfRequest);
            // The first collections call has no suffix and so counts as page 0. Later calls carry
            // the next link, whose page parameter sets the position offset.
            int page = pageOf(typeOfRequest.substring("collections".length()));
            updateCollectionsFromVHXRequest(response, page);

        } else if(typeOfRequest.startsWith("itemsForProduct")) {
            String productID = typeOfRequest.substring("itemsForProduct".length());
            if(productID.contains("http")) {
                productID = Uri.parse(Uri.parse(productID).getQueryParameter("product")).getLastPathSegment();
            }
            updateItemsFromVHXProductRequest("VHXProduct"+productID, response, 0);
        } else if(typeOfRequest.startsWith("itemsForCollection")) {
            if(typeOfRequest.contains("http")) {
                Log.e("BRIDENO", "TYPE OF REQUEST - " + typeOfRequest);
                String collectionID = typeOfRequest.split("\\/")[4];
                //get page number
                int page = pageOf(typeOfRequest.substring("itemsForCollection".length()));
                // Here the page read from the link offsets the keys and positions: page=2 gives
                // page 1, and its first item gets key "51".
                updateItemsFromVHXProductRequest("VHXCollection" + collectionID, response, page);
            } else {
                String collectionID = typeOfRequest.substring("itemsForCollection".length());
                updateItemsFromVHXProductRequest("VHXCollection" + collectionID, response, 0);
            }
        } else if(typeOfRequest.startsWith("checkVHXPurchasedProducts")) {
            // Passes the customer response on; its embedded product ids are then treated as the
            // customer's purchases.
            updatePurchasedProductsFromVHXRequest(response);
        }
    }

    //PROCESS THE RESPONSE FROM THE REQUEST FOR VHX PRODUCTS (INCLUDING SUBSCRIPTION AND TITLES)
    private static void updateIAPFromVHXRequest(JSONObject response) {
        // Turns the products response into the Titles tab. Each active product id is collected,
        // and each one with a purchase price also becomes its own collection tab plus an entry in
        // the Titles tab. The Titles tab's items are replaced as a whole by setTabItems, not
        // merged, so it holds only the purchasable products from this response.
        Log.d("BRIDENO", "updateIAPFromVHXRequest - "+response);
        try {
            // getInt fails when total is missing, and the outer catch then abandons the whole
            // update before any tab is touched.
            int total = response.getInt("total");
            JSONArray productsArray = response.getJSONObject("_embedded").getJSONArray("products");

            //Step 1 - get the tab id of the Titles Tab
            String titleTabId = "";
            // Looks for a VHX tab marked Titles. The loop runs to the end, so if there are several
            // such tabs, the last one in map iteration order is used.
            Iterator iter = LVATabUtilities.vidAppTabs.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry pair = (Map.Entry) iter.next();
                if(((Tab)pair.getValue()).getDataSource().equals("VHX")) {
                    if ((((Tab)pair.getValue()).getProperties().get("VHXTabType") != null) && (((Tab)pair.getValue()).getProperties().get("VHXTabType")).equals("Titles")) {
                        titleTabId = ((Tab) pair.getValue()).getTabId();
                    }
                }
            }

            //Step 2 - get a list of tab items
            Map<String, TabItem> tabItems = new HashMap<String, TabItem>();

            for(int i=0; i<productsArray.length(); i++) {
                JSONObject currentProduct = productsArray.getJSONObject(i);
                // Inactive products are skipped entirely. A product lacking is_active, or an
                // active one lacking price, throws and ends the whole update.
                if(currentProduct.getBoolean("is_active")) {
                    //save the product id in order to query the products to see which ones the user purchased
                    productIDs.add(currentProduct.getString("id"));
                    // Only active products with a purchase price become title collections; active
                    // products without one are still kept in productIDs above.
                    if(currentProduct.getJSONObject("price").has("purchase")) {//if the product has a "purchase" price listed
                            //add product as a tab
                            Tab titleCollection = new Tab();
                            titleCollection.setType("collection");
                            titleCollection.setDataSource("VHX");

                            titleCollection.setName(currentProduct.getString("name"));
                            titleCollection.setDescription(currentProduct.getString("description"));
                            titleCollection.setTabId(currentProduct.getString("id"));
                            titleCollection.getProperties().put("VHXTabType", "TitleCollection");

                            // Each thumbnail size sits in its own try, so a missing size or a
                            // missing thumbnail object skips just that size. The medium URL also
                            // becomes the tab's main thumbnail.
                            try {
                                titleCollection.getThumbnails().put("small", currentProduct.getJSONObject("thumbnail").getString("small"));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            try {
                                titleCollection.getThumbnails().put("medium", currentProduct.getJSONObject("thumbnail").getString("medium"));
                                titleCollection.setThumbnailSource(currentProduct.getJSONObject("thumbnail").getString("medium"));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            try {
                                titleCollection.getThumbnails().put("large", currentProduct.getJSONObject("thumbnail").getString("large"));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            // The tab is keyed by the raw product id, which is what
                            // updateItemsFromVHXProductRequest gets back by removing every
                            // non-digit from "VHXProduct" plus the id.
                            LVATabUtilities.vidAppTabs.put(currentProduct.getString("id"), titleCollection);
                            Log.e("BRIDENO", "Adding title collection with ID - "+currentProduct.getString("id"));

                            //add each product ID as a TabItem
                            TabItem titleCollectionTabItem = new TabItem();
                            titleCollectionTabItem.setTabId(titleTabId);
                            titleCollectionTabItem.setChildId(currentProduct.getString("id"));
                            titleCollectionTabItem.setType("collection");
                            try {
                                // items_count is optional here; if it is absent, only the count is
                                // left unset.
                                titleCollectionTabItem.setVhxItemsCount(currentProduct.getString("items_count"));
                            } catch(JSONException e) {
                                e.printStackTrace();
                            }
                            // Positions count purchasable products only, while the map key below
                            // is the product's index in the whole array. For example, purchasable
                            // products at indices 0 and 2 get keys "0" and "2" with positions "1"
                            // and "2".
                            titleCollectionTabItem.setPosition(String.valueOf(tabItems.size() + 1));
                            tabItems.put(String.valueOf(i), titleCollectionTabItem);

                    }
                }
            }
            //add the list of tab items
            LVATabUtilities.vidAppTabs.get(titleTabId).setTabItems(tabItems);
        } catch (Exception e) {
            Log.d("BRIDENO", "updateIAPFromVHXRequest ERROR");
            e.printStackTrace();
        }
    }

    //PROCESS THE LIST OF COLLECTIONS THAT WAS RETURNED
    private static void updateCollectionsFromVHXRequest(JSONObject response, int page) {
        // Handles one page of collections. It records every id for the items fan-out, registers
        // each collection as a tab, and places categories first and other collections after them
        // in the subscription tab. It also sends movie and series collections to their own tabs,
        // then either requests the next page or starts the items fan-out.
        Log.e("BRIDENO", "updateCollectionsFromVHXRequest - "+response);
        //Step 1 - get the tab id of the Subscription Tab
        try {
            JSONArray productsArray = response.getJSONObject("_embedded").getJSONArray("collections");
            // Every tab item added on this page is attached to the tab whose id this returns.
            String subscriptionTabId = getVHXSubscriptionTabId();

            Log.e("BRIDENO", "Tab Id of subscription tab - "+subscriptionTabId);
            Log.e("BRIDENO", "ProductsArray length - "+productsArray.length());
            // position numbers this page's entries in display order across both passes;
            // categoriesIndex counts the categories placed on this page.
            int categoriesIndex = 0;
            int position = 0;
            for (int i = 0; i < productsArray.length(); i++) {
                // Field reads with getString throw when a field is missing. That ends the whole
                // page, including the next-page request, through the outer catch; only the
                // thumbnails are guarded one by one.
                JSONObject currentCollection = productsArray.getJSONObject(i);
                Log.e("BRIDENO", "Processing collection - "+currentCollection);
                //collectionIDs are used in the next query to get each collection's items
                collectionIDs.add(currentCollection.getString("id"));
                //Add each as a tab
                Tab subscriptionCollection = new Tab();
                subscriptionCollection.setDataSource("VHX");
                subscriptionCollection.setType("collection");

                subscriptionCollection.setName(currentCollection.getString("name"));
                subscriptionCollection.setDescription(currentCollection.getString("description"));
                subscriptionCollection.setTabId(currentCollection.getString("id"));
                Log.e("BRIDENO", "Collection ID - "+currentCollection.getString("id"));
                subscriptionCollection.getProperties().put("VHXTabType", "SubscriptionCollection");

                try {
                    Log.e("BRIDENO", "Setting small thumbnail to "+currentCollection.getJSONObject("thumbnail").getString("small"));
                    subscriptionCollection.getThumbnails().put("small", currentCollection.getJSONObject("thumbnail").getString("small"));
                } catch (Exception e) {
                    Log.e("BRIDENO", "Error setting small thumbnail");
                    e.printStackTrace();
                }
                try {
                    subscriptionCollection.getThumbnails().put("medium", currentCollection.getJSONObject("thumbnail").getString("medium"));
                    subscriptionCollection.setThumbnailSource(currentCollection.getJSONObject("thumbnail").getString("medium"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    subscriptionCollection.getThumbnails().put("large", currentCollection.getJSONObject("thumbnail").getString("large"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An existing tab under this id is kept, so a collection already registered, from
                // an earlier page or as a nested collection, is not replaced.
                if(LVATabUtilities.vidAppTabs.get(currentCollection.getString("id")) == null) {
                    LVATabUtilities.vidAppTabs.put(currentCollection.getString("id"), subscriptionCollection);
                }
                //don't add Featured to subscription page
                if(!subscriptionCollection.getName().equals("FEATURED")) {
                    //add each product ID as a TabItem
                    TabItem subscriptionCollectionTabItem = new TabItem();
                    // Reached only for collections not named exactly "FEATURED" (case-sensitive).
                    // A FEATURED collection still gets its tab above and can still reach the
                    // Movies or Series tab below.
                    subscriptionCollectionTabItem.setTabId(subscriptionTabId);
                    subscriptionCollectionTabItem.setChildId(currentCollection.getString("id"));
                    subscriptionCollectionTabItem.setType("collection");
                    subscriptionCollectionTabItem.setVhxItemsCount(currentCollection.getString("items_count"));


                    // In the first pass only category collections get a slot, at page*50 +
                    // position + 1. For example, on the page with index 1 the first category gets
                    // position 51.
                    if(currentCollection.getString("type").equals("category")) {
                        subscriptionCollectionTabItem.setPosition(String.valueOf((page*50) + position + 1));
                        categoriesIndex++;
                        position++;
                        // Categories are keyed by collection id, so a category that arrives again
                        // replaces its earlier entry instead of adding another.
                        LVATabUtilities.vidAppTabs.get(subscriptionTabId).getTabItems().put(currentCollection.getString("id"), subscriptionCollectionTabItem);
                    }

                    //add an app product item - this is used in the ui to display available products
                    addCollectionToSubscriptionProducts(subscriptionCollection);
                }
                // The collection's type decides Movies or Series placement, independently of the
                // subscription filtering above.
                if(currentCollection.getString("type").equals("movie")) {
                    addCollectionToVHXMoviesTab(subscriptionCollection, currentCollection.getString("items_count"));
                } else if(currentCollection.getString("type").equals("series")) {
                    addCollectionToVHXSeriesTab(subscriptionCollection, currentCollection.getString("items_count"));
                }

                //after the last collection, make a second pass to add the non-category collections after the categories
                if(i == (productsArray.length()-1)) {

                    // The second pass runs once, when i reaches the last index, and walks the
                    // whole page again to append every non-category collection after the
                    // categories. For example, with categories A and B and series C and D on page
                    // 0, the positions come out A=1, B=2, C=3, D=4. An empty page skips both
                    // passes.
                    for(int k=0; k<productsArray.length(); k++) {
                        JSONObject newCurrentCollection = productsArray.getJSONObject(k);
                        //Add each as a tab
                        Tab newSubscriptionCollection = new Tab();
                        newSubscriptionCollection.setDataSource("VHX");
                        newSubscriptionCollection.setType("collection");

                        newSubscriptionCollection.setName(newCurrentCollection.getString("name"));
                        newSubscriptionCollection.setDescription(newCurrentCollection.getString("description"));
                        newSubscriptionCollection.setTabId(newCurrentCollection.getString("id"));
                        newSubscriptionCollection.getProperties().put("VHXTabType", "SubscriptionCollection");

                        try {
                            newSubscriptionCollection.getThumbnails().put("small", newCurrentCollection.getJSONObject("thumbnail").getString("small"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            newSubscriptionCollection.getThumbnails().put("medium", newCurrentCollection.getJSONObject("thumbnail").getString("medium"));
                            newSubscriptionCollection.setThumbnailSource(newCurrentCollection.getJSONObject("thumbnail").getString("medium"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            newSubscriptionCollection.getThumbnails().put("large", newCurrentCollection.getJSONObject("thumbnail").getString("large"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(LVATabUtilities.vidAppTabs.get(newCurrentCollection.getString("id")) == null) {
                            LVATabUtilities.vidAppTabs.put(newCurrentCollection.getString("id"), newSubscriptionCollection);
                        }
                        //add each product ID as a TabItem
                        TabItem newSubscriptionCollectionTabItem = new TabItem();
                        newSubscriptionCollectionTabItem.setTabId(subscriptionTabId);
                        newSubscriptionCollectionTabItem.setChildId(newCurrentCollection.getString("id"));
                        newSubscriptionCollectionTabItem.setType("collection");
                        newSubscriptionCollectionTabItem.setVhxItemsCount(newCurrentCollection.getString("items_count"));
                        // This pass does not exclude FEATURED, so a FEATURED collection that is
                        // not a category is still listed in the subscription tab.
                        if(!newCurrentCollection.getString("type").equals("category")) {
                            newSubscriptionCollectionTabItem.setPosition(String.valueOf((page*50) + position + 1));
                            position++;
                            // Non-category keys are the collection id with this page's category
                            // count appended; for example, id 42 after three categories becomes
                            // "423".
                            LVATabUtilities.vidAppTabs.get(subscriptionTabId).getTabItems().put(newCurrentCollection.getString("id")+categoriesIndex, newSubscriptionCollectionTabItem);
                        }
                    }
                }
            }

            // org.json reads a JSON null href back as the text "null", which marks the last page.
            // A missing _links or next object throws and ends the chain here.
            String nextLink = response.getJSONObject("_links").getJSONObject("next").getString("href");
            if(!nextLink.equals("null")) {
                Log.e("BRIDENO", "There's another page of collection results, so pulling those.");
                Log.e("BRIDENO", "nextLink - " + nextLink);
                // Passing the whole next link after the keyword lets getVHXData request it as is
                // and lets processVHXDataResponse read its page number.
                getVHXData("collections"+nextLink);
            } else {
                Log.e("BRIDENO", "This was the last page of collections, so now get all items for the collections.");
                // The items fan-out starts only after the last page, so collectionIDs holds the
                // ids from every page by then.
                getVHXData("items");
            }

        } catch (Exception e) {
            Log.d("BRIDENO", "updateVideosFromVHXCollectionsRequest ERROR");
            e.printStackTrace();
        }
    }

    //PROCESS THE LIST OF VIDEOS THAT WAS RETURNED FOR A COLLECTION
    private static void updateItemsFromVHXProductRequest(String productOrCollectionID, JSONObject response, int page) {
        // Stores one page of a product's video list or a collection's item list under its parent
        // tab. It creates Video objects for videos and tabs for nested collections, then follows
        // the next link. page offsets the keys and positions by 50 per page.
        try {
            // Only checks that total exists; a missing field throws and abandons the page.
            response.getInt("total");
            JSONArray videosArray;
            try {
                // Product video listings embed "videos"; when that key is absent, the collection
                // listing's "items" array is used instead.
                videosArray = response.getJSONObject("_embedded").getJSONArray("videos");
            } catch (JSONException e) {
                videosArray = response.getJSONObject("_embedded").getJSONArray("items");
            }

            //Step 2 - get a list of tab items
            for(int i=0; i<videosArray.length(); i++) {
                JSONObject currentVideoOrSubcategory = videosArray.getJSONObject(i);
                TabItem videoTabItem = new TabItem();
                // Items record the prefixed id, such as "VHXCollection42". The parent tab is found
                // after every non-digit is removed, giving "42", the raw id its tab was registered
                // under. Each entry is stored there at key page*50 + i + 1.
                videoTabItem.setTabId(productOrCollectionID);

                Video currentVideo = new Video();
                Tab subcategory = new Tab();
                if(currentVideoOrSubcategory.getString("type").equals("file")) {
                    //files are not loaded, only the bare tab item is added below
                } else if(currentVideoOrSubcategory.getString("type").equals("video")) {//it's an item of type video
                    currentVideo.setTitle(currentVideoOrSubcategory.getString("title"));
                    currentVideo.setDescription(currentVideoOrSubcategory.getString("description"));
                    try {
                        currentVideo.getThumbnails().put("small", currentVideoOrSubcategory.getJSONObject("thumbnail").getString("small"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        currentVideo.getThumbnails().put("medium", currentVideoOrSubcategory.getJSONObject("thumbnail").getString("medium"));
                        currentVideo.setThumbnailSource(currentVideoOrSubcategory.getJSONObject("thumbnail").getString("medium"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        currentVideo.getThumbnails().put("large", currentVideoOrSubcategory.getJSONObject("thumbnail").getString("large"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    currentVideo.setDataSource("VHX");
                    // duration.seconds is required for videos; a missing value throws and ends the
                    // page, including later items and the next-page request.
                    currentVideo.setDurationSeconds(String.valueOf(currentVideoOrSubcategory.getJSONObject("duration").getInt("seconds")));

                    //If the video listed is not free, set it's ID as the product ID
                    if(currentVideoOrSubcategory.getBoolean("is_free")) {
                        // "0" is the product id used to mark a free video.
                        currentVideo.setProductId("0");
                    } else {
                        currentVideo.setProductId(currentVideoOrSubcategory.getString("id"));
                    }
                    currentVideo.setVideoId(currentVideoOrSubcategory.getString("id"));

                    //add each product ID as a TabItem
                    videoTabItem.setChildId(currentVideoOrSubcategory.getString("id"));
                    videoTabItem.setType("video");
                    // The position matches the map key; for example, the third item on the page
                    // with index 1 gets 1*50 + 2 + 1 = 53.
                    videoTabItem.setPosition(String.valueOf(page*50 + i+1));

                    // Videos are keyed globally by id. A video listed by several parents is
                    // overwritten with the latest copy, while each parent keeps its own tab item.
                    LVATabUtilities.vidAppVideos.put(currentVideoOrSubcategory.getString("id"), currentVideo);
                } else { //it's an item of type collection
                    // Any type other than file and video, including movie and series, is handled
                    // as a nested collection with its own tab.
                    subcategory.setName(currentVideoOrSubcategory.getString("name"));
                    subcategory.setDescription(currentVideoOrSubcategory.getString("description"));
                    subcategory.setDataSource("VHX");
                    subcategory.setType("collection");

                    subcategory.getProperties().put("VHXTabType", "SubscriptionCollection");

                    try {
                        subcategory.getThumbnails().put("small", currentVideoOrSubcategory.getJSONObject("thumbnail").getString("small"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        subcategory.getThumbnails().put("medium", currentVideoOrSubcategory.getJSONObject("thumbnail").getString("medium"));
                        subcategory.setThumbnailSource(currentVideoOrSubcategory.getJSONObject("thumbnail").getString("medium"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        subcategory.getThumbnails().put("large", currentVideoOrSubcategory.getJSONObject("thumbnail").getString("large"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //add each product ID as a TabItem
                    subcategory.setTabId(currentVideoOrSubcategory.getString("id"));
                    videoTabItem.setChildId(currentVideoOrSubcategory.getString("id"));
                    videoTabItem.setType("collection");
                    videoTabItem.setVhxItemsCount(currentVideoOrSubcategory.getString("items_count"));
                    videoTabItem.setPosition(String.valueOf(page*50 + i+1));

                    // Put-if-absent keeps any tab already registered for this id, such as one
                    // created from the collections list.
                    if(LVATabUtilities.vidAppTabs.get(currentVideoOrSubcategory.getString("id")) == null) {
                        LVATabUtilities.vidAppTabs.put(currentVideoOrSubcategory.getString("id"), subcategory);
                    }

                    // Nested movie and series collections are also appended to the Movies or
                    // Series tab.
                    if(currentVideoOrSubcategory.getString("type").equals("movie")) {
                        Log.e("BRIDENO", "Adding movie!");
                        addCollectionToVHXMoviesTab(subcategory, currentVideoOrSubcategory.getString("items_count"));
                    } else if(currentVideoOrSubcategory.getString("type").equals("series")) {
                        Log.e("BRIDENO", "Adding series!");
                        addCollectionToVHXSeriesTab(subcategory, currentVideoOrSubcategory.getString("items_count"));
                    }
                }
                //add video or subcategory tab item to parent tab/collection
                LVATabUtilities.vidAppTabs.get(productOrCollectionID.replaceAll("[^\\d]", "")).getTabItems().put(String.valueOf(page*50 + (i+1)), videoTabItem);
            }

            // The next link decides which listing continues: links with a product parameter go
            // back through itemsForProduct, and all others through itemsForCollection.
            String nextLink = response.getJSONObject("_links").getJSONObject("next").getString("href");
            if(!nextLink.equals("null")) {
                Log.e("BRIDENO", "There's another page of collection results, so pulling those.");
                Log.e("BRIDENO", "nextLink - " + nextLink);
                if(nextLink.contains("product=")) {
                    getVHXData("itemsForProduct" + nextLink);
                } else {
                    getVHXData("itemsForCollection" + nextLink);
                }
            } else {
                Log.e("BRIDENO", "This was the last page of collections, so now get all items for the collections.");
            }
        } catch (Exception e) {
            Log.d("BRIDENO", "updateVideosFromVHXCollectionsRequest ERROR - "+e.toString());
            e.printStackTrace();
        }
    }

    //create a customer on the VHX server for the product being purchased
    public static void createVHXCustomer(final String googlePlayPurchaseToken) {
        // Registers the purchaser as a customer of the product being purchased, by POSTing a JSON
        // body to the customers endpoint. The email, name and product come from static fields of
        // PurchaseScreen, which must be set before this call. A success is only logged.
        Log.e("BRIDENO", "createVHXCustomerToVHX!");

        // The VHX product URL is built from the app product's source id.
        String productID = LVATabUtilities.getProduct(PurchaseScreen.productBeingPurchased).getSourceProductId();

        final String thisProductURL = "https://api.vhx.tv/products/"+productID;
        String url = "https://api.vhx.tv/customers";

        // A failed put is only logged, so the request is still sent with whatever fields were set
        // before the failure.
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("email", PurchaseScreen.emailAddressOfPurchaser);
            jsonRequest.put("name", PurchaseScreen.nameOfPurchaser);
            jsonRequest.put("product", thisProductURL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String requestBody = jsonRequest.toString();
        Log.e("BRIDENO", "JSON request object - " + requestBody);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("VIDAPP", "Successfully created a VHX user!");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("BRIDENO", "VHX Login JSON Request Error");
                // Only a NoConnectionError shows the dialog; other failures are just logged.
                if(error.getClass().equals(NoConnectionError.class)) {
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, 5).setTitle("Can't connect to the internet.")
                            .setMessage("Please check your connection or try again later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utilities.detachAndAttachCurrentFragment();
                                }
                            })
                            .show();
                }
                error.printStackTrace();
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The body is the JSON text encoded as UTF-8, matching the charset named in
                    // the content type above.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("BRIDENO", "Error adding body to request - " + requestBody);
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String auth = getVHXHttpBasicAuthCredentials();
                headers.put("Authorization", auth);
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                if(response != null) {
                    // The response body is dropped and only the HTTP status code is passed on as
                    // text, for example "200".
                    parsed = String.valueOf(response.statusCode);
                } else {
                    parsed = "";
                }
                return Response.success(parsed,
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        LVATabUtilities.volleyRequestQueue.add(stringRequest);
    }

    //PROCESS THE RESPONSE FROM THE REQUEST FOR THE PRODUCTS PURCHASED BY THE CUSTOMER
    private static void updatePurchasedProductsFromVHXRequest(JSONObject response) {
        // Reconciles the app's products with the purchases returned for the customer. A product
        // whose source id appears is recorded as purchased and every other product is marked not
        // purchased; then the current fragment is reattached and the purchased values are saved.
        Log.d("BRIDENO", "updatePurchasedProductsFromVHXRequest - "+response);
        try {
            JSONArray productsArray = response.getJSONObject("_embedded").getJSONArray("products");

            //Create a list of comma-separated VHX product ids purchased by this user
            String purchasedProductsCSV = ",";
            // Ids are wrapped in commas on both sides so that contains matches whole ids only. For
            // example, ids 12 and 345 give ",12,345,", where ",345," matches but ",34," does not.
            // An empty list leaves just "," and marks every product not purchased.
            for(int i=0; i<productsArray.length(); i++) {
                String purchasedProductID = productsArray.getJSONObject(i).getString("id");
                purchasedProductsCSV += purchasedProductID + ",";
            }
            Log.e("BRIDENO", "purchasedProductsCSV - "+purchasedProductsCSV);

            //For each product in the app, check if its id was returned, and if not, mark as not purchased.
            for(int i=0; i<LVATabUtilities.vidAppProducts.size(); i++) {
                Log.e("BRIDENO", "Checking if \","+LVATabUtilities.vidAppProducts.get(i).getProductId().replace("VHXProduct","")+", is included.");
                // The source product id is matched after any "VHXProduct" text is removed from it.
                if(purchasedProductsCSV.contains(","+LVATabUtilities.vidAppProducts.get(i).getSourceProductId().replace("VHXProduct","")+",")) {
                    // Purchases are recorded under the lower-cased app product id, not the VHX id.
                    Utilities.recordPurchasedProduct(LVATabUtilities.vidAppProducts.get(i).getProductId().toLowerCase(), null);
                } else {
                    LVATabUtilities.vidAppProducts.get(i).setPurchased(false);
                }
            }
            Utilities.detachAndAttachCurrentFragment();
        } catch (Exception e) {
            Log.d("BRIDENO", "updatePurchasedProductsFromVHXRequest ERROR");
            e.printStackTrace();
        }
        // Saving runs after the try, so it happens even when parsing failed and nothing was
        // updated.
        Utilities.saveIAPPurchasedValues();
    }

    //add the given product item/collection to the subscription product, so that the user knows which collections are available through the subscription
    public static void addCollectionToSubscriptionProducts(Tab subscriptionCollection) {
        // Every subscription product gains an item for this collection, keyed by the collection's
        // tab id, so adding the same collection twice replaces the earlier item.
        Log.d("BRIDENO", "addCollectionToSubscriptionProducts");
        for(Product currentProduct : LVATabUtilities.vidAppProducts) {
            if(currentProduct.isSubscription()) {
                Log.d("BRIDENO", "Subscription found - adding item");
                ProductItem subscriptionItem = new ProductItem();
                subscriptionItem.setType("collection");
                subscriptionItem.setChildId(subscriptionCollection.getTabId());

                currentProduct.getProductItems().put(subscriptionCollection.getTabId(), subscriptionItem);
            }
        }
    }

    /**
     * Appends a collection to the Movies tab. The key is the current item count and the position
     * is one more, so an empty tab gets key "0" and position "1", and the next entry gets "1" and
     * "2". Keys are counts, not collection ids, so adding the same collection again creates a
     * second entry. The VHXMovies tab from setUpVHX must exist.
     */
    public static void addCollectionToVHXMoviesTab(Tab collectionToAdd, String vhxItemsCount) {
        Log.e("BRIDENO", "addCollectionToVHXMoviesTab");
        TabItem movieTabItem = new TabItem();
        movieTabItem.setTabId("VHXMovies");
        movieTabItem.setPosition(""+(LVATabUtilities.vidAppTabs.get("VHXMovies").getTabItems().size()+1));
        movieTabItem.setChildId(collectionToAdd.getTabId());
        movieTabItem.setType("collection");
        movieTabItem.setVhxItemsCount(vhxItemsCount);

        Log.e("BRIDENO", "Movie - Set position to "+movieTabItem.getPosition());

        LVATabUtilities.vidAppTabs.get("VHXMovies").getTabItems().put(""+LVATabUtilities.vidAppTabs.get("VHXMovies").getTabItems().size(), movieTabItem);
    }

    /**
     * Works the same way as addCollectionToVHXMoviesTab, but for the VHXSeries tab.
     */
    public static void addCollectionToVHXSeriesTab(Tab collectionToAdd, String vhxItemsCount) {
        TabItem seriesTabItem = new TabItem();
        seriesTabItem.setTabId("VHXSeries");
        seriesTabItem.setPosition(""+(LVATabUtilities.vidAppTabs.get("VHXSeries").getTabItems().size()+1));
        seriesTabItem.setChildId(collectionToAdd.getTabId());
        seriesTabItem.setType("collection");
        seriesTabItem.setVhxItemsCount(vhxItemsCount);

        Log.e("BRIDENO", "Series - Set position to "+seriesTabItem.getPosition());

        LVATabUtilities.vidAppTabs.get("VHXSeries").getTabItems().put("" + LVATabUtilities.vidAppTabs.get("VHXSeries").getTabItems().size(), seriesTabItem);
    }


    /**
     * Returns the id of the first VHX tab whose VHXTabType is Subscription, in the map's iteration
     * order. If there is none, it returns the text "VHX Subscription Tab Not Found".
     */
    public static String getVHXSubscriptionTabId() {
        String vhxSubscriptionTabId = "";
        if(vhxSubscriptionTabId.equals("")) {
            Iterator iter = LVATabUtilities.vidAppTabs.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry pair = (Map.Entry) iter.next();
                if (((Tab) pair.getValue()).getDataSource().equals("VHX")) {
                    if ((((Tab) pair.getValue()).getProperties().get("VHXTabType") != null) && (((Tab) pair.getValue()).getProperties().get("VHXTabType")).equals("Subscription")) {
                        //the first VHX subscription tab found is used
                        vhxSubscriptionTabId = ((Tab) pair.getValue()).getTabId();
                        return vhxSubscriptionTabId;
                    }
                }
            }
        }
        return "VHX Subscription Tab Not Found";
    }

    /*
    *
    * Public Comments
    *
    * */

    public static void getCommentVideo(final String idVideoVHX, String linkNext, final ListenerResponse<Comments> listenerResponse) {
        // Fetches one page of comments for a video. With no next link, it builds the first-page
        // URL from the video id; otherwise it requests linkNext as given, such as Comments.next
        // from an earlier page. The result or failure goes to the listener, which may be null.
        String url = linkNext == null ? "https://api.vhx.tv/comments?video=https://api.vhx.tv/videos/" + idVideoVHX : linkNext;

        Log.e("BRIDENO", "URL to get app properties - " + url);

        if (LVATabUtilities.isConnected()) { //make call

            // Parsing happens in the success callback, so a malformed page is reported through
            // fail rather than as a network error.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("BRIDENO", "getAppProperties Response - " + response.toString());
                            try {
                                Comments comments = getComments(response);
                                if (listenerResponse != null) {
                                    listenerResponse.success(comments);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (listenerResponse != null) {
                                    listenerResponse.fail();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("BRIDENO", "getAppProperties JSON Request Error");
                            error.printStackTrace();
                            if (listenerResponse != null) {
                                listenerResponse.fail();
                            }
                        }
                    }) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data);
                        JSONObject myResponse = new JSONObject(jsonString);
                        Map<String, String> headers = response.headers;
                        // Uses the same fixed expiry as the catalogue requests, so comment pages
                        // stay in the cache for the offline branch.
                        long cacheExpired = 118719488L;
                        long now = System.currentTimeMillis();
                        long ttl = now + cacheExpired;

                        Cache.Entry entry = new Cache.Entry();
                        entry.data = response.data;
                        entry.etag = headers.get("ETag");
                        entry.ttl = ttl;
                        entry.serverDate = HttpHeaderParser.parseDateAsEpoch(headers.get("Date"));
                        entry.responseHeaders = headers;

                        return Response.success(myResponse, entry);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return Response.error(new VolleyError("Error parsing network response"));
                    }
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    String auth = getVHXHttpBasicAuthCredentials();
                    headers.put("Authorization", auth);
                    return headers;
                }

            };

            // As in getVHXData, the cached copy is evicted so online reads reach the network, and
            // the new response then replaces it.
            final Cache cache = LVATabUtilities.volleyRequestQueue.getCache();
            if (cache.get(url) != null) {
                cache.remove(url);
            }
            LVATabUtilities.volleyRequestQueue.add(jsonObjectRequest);
        } else {
            Log.d("BRIDENO", "No internet connection, getting cached result");
            //return result saved in Volley cache
            try {
                // Offline, the cached page is parsed and delivered synchronously; if there is no
                // cached copy, fail is called.
                final Cache cache = LVATabUtilities.volleyRequestQueue.getCache();
                final Cache.Entry cacheResponse = cache.get(url);
                if (cacheResponse != null) {
                    JSONObject myResponse = new JSONObject(new String(cacheResponse.data, "UTF-8"));
                    Log.e("BRIDENO", "getAppProperties Response - " + myResponse.toString());
                    Comments comments = getComments(myResponse);
                    if (listenerResponse != null) {
                        listenerResponse.success(comments);
                    }
                } else {
                    if (listenerResponse != null) {
                        listenerResponse.fail();
                    }
                }
            } catch (Exception e) {
                Log.d("BRIDENO", "Error loading cached result");
                e.printStackTrace();
                if (listenerResponse != null) {
                    listenerResponse.fail();
                }
            }
        }
    }

    /**
     * Posts a comment as the current external customer. Every parameter travels in the query
     * string and there is no body. Only the content is percent-encoded; the video and customer
     * URLs go in as they are. Nothing is cached and there is no offline path, so without a
     * connection the request fails through the error listener.
     */
    public static void postComment(final String idVideoVHX, String contentComment, final ListenerResponse<Comment> listenerResponse) {
        String videoLink = "https://api.vhx.tv/videos/" + idVideoVHX;
        String customerLink = "https://api.vhx.tv/customers/" + Utilities.getExternalCustomerID();

        String url = "https://api.vhx.tv/comments?video=" + videoLink + "&customer=" + customerLink + "&content=" + Uri.encode(contentComment);

        Log.e("BRIDENO", "URL to get app properties - " + url);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("BRIDENO", "getAppProperties Response - " + response.toString());

                        Comment comment = new Comment();

                        // Missing numeric fields fall back to -1 for the ids and 0 for the reply
                        // count; missing strings come back empty from optString.
                        comment.id = response.optInt("id", -1);
                        comment.video_id = response.optInt("video_id", -1);
                        comment.content = response.optString("content");
                        comment.comments_count = response.optInt("comments_count");
                        comment.created_at = response.optString("created_at");
                        comment.updated_at = response.optString("updated_at");

                        JSONObject _embedded = response.optJSONObject("_embedded");
                        if (_embedded != null) {
                            JSONObject customer = _embedded.optJSONObject("customer");
                            if (customer != null) {
                                comment.name = customer.optString("name");
                                comment.email = customer.optString("email");

                                JSONObject thumbnail = customer.optJSONObject("thumbnail");
                                if (thumbnail != null) {
                                    comment.small = thumbnail.optString("small");
                                    comment.medium = thumbnail.optString("medium");
                                    comment.large = thumbnail.optString("large");
                                }
                            }
                        }

                        if (listenerResponse != null) {
                            listenerResponse.success(comment);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("BRIDENO", "getAppProperties JSON Request Error");
                        error.printStackTrace();
                        if (listenerResponse != null) {
                            listenerResponse.fail();
                        }
                    }
                }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response<JSONObject> parsed;
                try {
                    // Unlike the other requests, this one decodes with the charset from the
                    // response headers and keeps Volley's normal cache headers.
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    parsed = Response.success(new JSONObject(jsonString),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    parsed = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    parsed = Response.error(new ParseError(je));
                }

                return parsed;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String auth = getVHXHttpBasicAuthCredentials();
                headers.put("Authorization", auth);
                return headers;
            }

        };

        LVATabUtilities.volleyRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Maps a comments page to a Comments object. The prev and next links are set only when
     * present, and the list only when _embedded exists; a missing comments array gives an empty
     * list. A prev or next value that is not a JSON object throws, and getCommentVideo turns that
     * into fail.
     */
    private static Comments getComments(JSONObject response) throws Exception {
        Comments comments = new Comments();

        JSONObject _embedded = response.optJSONObject("_embedded");
        JSONObject _links = response.optJSONObject("_links");

        if (_links != null) {
            if (_links.has("prev")) {
                comments.prev = _links.getJSONObject("prev").optString("href");
            }
            if (_links.has("next")) {
                comments.next = _links.getJSONObject("next").optString("href");
            }
        }

        if (_embedded != null) {
            JSONArray commentsJsonArray = _embedded.optJSONArray("comments");

            ArrayList<Comment> listComment = new ArrayList<Comment>();

            if (commentsJsonArray != null)
                for (int i = 0; i < commentsJsonArray.length(); i++) {
                    // getJSONObject throws for an element that is not an object, which ends the
                    // parse with an exception.
                    JSONObject commentJson = commentsJsonArray.getJSONObject(i);

                    if (commentJson != null) {
                        Comment comment = new Comment();

                        comment.id = commentJson.optInt("id", -1);
                        comment.video_id = commentJson.optInt("video_id", -1);
                        comment.content = commentJson.optString("content");
                        comment.comments_count = commentJson.optInt("comments_count");
                        comment.created_at = commentJson.optString("created_at");
                        comment.updated_at = commentJson.optString("updated_at");

                        JSONObject customerJson = commentJson.optJSONObject("_embedded");
                        if (customerJson != null) {
                            customerJson = customerJson.optJSONObject("customer");
                            if (customerJson != null) {
                                comment.name = customerJson.optString("name");
                                comment.email = customerJson.optString("email");

                                JSONObject thumbnail = customerJson.optJSONObject("thumbnail");
                                if (thumbnail != null) {
                                    comment.small = thumbnail.optString("small");
                                    comment.medium = thumbnail.optString("medium");
                                    comment.large = thumbnail.optString("large");
                                }
                            }
                        }
                        listComment.add(comment);

                    }
                }

            comments.comments = listComment;
        }

        return comments;
    }

    /**
     * Reads the stored Authorization value. When it is null or empty, it is rebuilt from the
     * VHXAPI key the same way setUpVHX builds it, then stored so later calls reuse it.
     */
    public static String getVHXHttpBasicAuthCredentials() {
        String VHXHttpBasicAuthCredentials = LVATabUtilities.getAppProperty("VHXHttpBasicAuthCredentials");

        if (TextUtils.isEmpty(VHXHttpBasicAuthCredentials)) {
            VHXHttpBasicAuthCredentials = "Basic " + Base64.encodeToString((LVATabUtilities.appProperties.get("VHXAPI") + ":").getBytes(), Base64.NO_WRAP);
            LVATabUtilities.appProperties.put("VHXHttpBasicAuthCredentials", VHXHttpBasicAuthCredentials);
        }

        return VHXHttpBasicAuthCredentials;
    }

    /**
     * Callback for the comment requests: success receives the parsed page or the posted comment,
     * and fail carries no detail.
     */
    public interface ListenerResponse<T> {

        void success(T object);

        void fail();
    }
}
