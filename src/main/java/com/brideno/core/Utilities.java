/*
 * Decides whether a video or other item is unlocked, runs Google Play in-app billing from setup
 * through inventory query, purchase and consumption, starts playback, and builds the custom action
 * bar with its search header. All methods are static and share state held in LVATabUtilities: the
 * product list vidAppProducts, the tab and video maps, the IabHelper, the main activity and the
 * app properties. Billing runs in a fixed order. initializeIabHelper sets up the helper and on
 * success calls queryInventory, whose listener marks each product purchased and saves the flags. A
 * purchase started from purchaseVideo or launchPurchaseFlow comes back through
 * purchaseFinishedListener, which records it locally, posts it to the server and redraws the shown
 * tab. Purchased product IDs are also kept in shared preferences as a comma-separated list, so
 * products recorded there stay unlocked even when the store inventory has no purchase for them.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.bugsense.trace.BugSenseHandler;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brideno.core.details_video.VideoDetailScreen2;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;
import com.brideno.core.inappbilling.util.Purchase;
import com.brideno.core.inappbilling.util.SkuDetails;
import com.brideno.masterproject.PDFViewerActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Utilities {

    /**
     * Returns true when any of four routes unlocks the item, checked in this order. First, the
     * logged-in VHX user's subscription tab includes it. Second, the video's product ID is "free"
     * or "0". Third, a purchased product whose data source is IntegrationPivotshare.PIVOT_SHARE
     * and whose type is SUBSCRIPTION includes the video. Fourth, a product that isIAPPurchased
     * reports as owned includes the item. The free test looks itemId up in vidAppVideos, so a
     * video ID must be present there.
     */
    public static Boolean isItemPurchased(String itemType, String itemId){

        if (LVATabUtilities.isVHXUserLoggedIn()){
            Tab vhxSubscriberTab = LVATabUtilities.vidAppTabs.get(IntegrationVHX.getVHXSubscriptionTabId());
            // vidAppTabs must hold the tab named by getVHXSubscriptionTabId whenever a user is
            // logged in, because its result is used without a null check.
            if (vhxSubscriberTab.includesItem(itemType, itemId, true)){
                return true;
            }
        }

        // The product ID is lowercased before comparing, so "Free", "FREE" and "free" all count,
        // as does "0".
        if (itemType.equals("video") && (LVATabUtilities.vidAppVideos.get(itemId).getProductId().toLowerCase().equals("free") || LVATabUtilities.vidAppVideos.get(itemId).getProductId().toLowerCase().equals("0"))){
            return true;
        }

        // Each product is tested against the subscription rule and then the ownership rule before
        // the loop moves on; the first match returns.
        for (Product productBeingChecked : LVATabUtilities.vidAppProducts){

            // First check if this is a Pivotshare subscription.
            if (itemType.equals("video")){
                // This applies only to videos: a purchased subscription product from that source
                // unlocks any video it includes, apart from the store ownership test below.
                if (productBeingChecked.getPurchased() && productBeingChecked.getDataSource().equals(IntegrationPivotshare.PIVOT_SHARE) && productBeingChecked.getProductType().equals(IntegrationPivotshare.SUBSCRIPTION)){
                    if (productBeingChecked.includesItem("video", itemId)) {
                        return true;
                    }
                }
            }

            // isIAPPurchased also treats the IDs "0", "NULL" and "Free" as owned, so a product
            // with such an ID unlocks whatever it includes.
            if (isIAPPurchased(productBeingChecked.getProductId())){

                if (productBeingChecked.includesItem(itemType, itemId)){
                    return true;
                }

            }

        }

        return false;
    }

    /**
     * Answers whether a product ID is owned directly, through a rental-style variant, or through a
     * bundle that contains it. These free IDs are compared case-sensitively, unlike the lowercased
     * "free" test in isItemPurchased. An exception in any lookup is printed, and the method then
     * falls through to false.
     */
    public static Boolean isIAPPurchased(String productID){

        if (productID.equals("0") || productID.equals("NULL") || productID.equals("Free")){
            return true;
        }

        try{

            for (int i = 0; i < LVATabUtilities.vidAppProducts.size(); i++){

                // Direct match: the IDs are compared case-insensitively, and the product must
                // carry the purchased flag set by gotInventoryListener or recordPurchasedProduct.
                if (LVATabUtilities.vidAppProducts.get(i).getProductId() != null && LVATabUtilities.vidAppProducts.get(i).getProductId().toLowerCase().equals(productID.toLowerCase()) && LVATabUtilities.vidAppProducts.get(i).getPurchased()){
                    return true;
                }

                // Variant match: a purchased product whose ID contains the given ID followed by a
                // dot counts, so owning "movie1.7" unlocks "movie1". The test is contains, not
                // startsWith, so "xmovie1.7" matches "movie1" too.
                if (LVATabUtilities.vidAppProducts.get(i).getProductId() != null && LVATabUtilities.vidAppProducts.get(i).getProductId().toLowerCase().contains(productID.toLowerCase() + "." ) && LVATabUtilities.vidAppProducts.get(i).getPurchased()){
                    return true;
                }

            }

            // The bundle route is tried only when some product is sold as a bundle.
            // productBundleOptions lists products whose tabs hold an item with this product ID,
            // and owning any one of them is enough.
            if (hasBundle() && productBundleOptions(productID).size() > 0){

                for (int i = 0; i < productBundleOptions(productID).size(); i++){
                    if (isProductPurchased(productBundleOptions(productID).get(i))){
                        return true;
                    }
                }

            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true as soon as one product has getIsIndividualPurchase equal to "0". An empty
     * product list gives false.
     */
    public static Boolean hasBundle(){

        for (int i = 0; i < LVATabUtilities.vidAppProducts.size(); i++){

            if (LVATabUtilities.vidAppProducts.get(i).getIsIndividualPurchase().equals("0")){
                return true;
            }


        }

        return false;
    }

    /**
     * A plain ownership test with no free IDs, variants or bundles. Because isIAPPurchased calls
     * this for each bundle rather than calling itself, the bundle search does not recurse.
     */
    public static Boolean isProductPurchased(String productID) {


        for (int i = 0; i < LVATabUtilities.vidAppProducts.size(); i++){

            if (LVATabUtilities.vidAppProducts.get(i).getProductId() != null && LVATabUtilities.vidAppProducts.get(i).getProductId().toLowerCase().equals(productID.toLowerCase()) && LVATabUtilities.vidAppProducts.get(i).getPurchased()){
                return true;
            }

        }

        return false;
    }

    /**
     * Chooses between buying the video's product at once and showing PurchaseScreen with choices.
     * The direct flow runs only when three things hold: no ready-for-sale product contains the
     * video, no product ID extends the video's product ID with a dot, and the product ID is
     * non-empty. Otherwise the colors and list position are passed to showPurchaseAlert.
     */
    public static void purchaseVideo(String videoID, Video videoToPurchase, int buttonHEX, int buttonFontHEX, int backgroundHEX, int textHEX, int position){

        // Rental options are the other product IDs that contain the video's product ID followed by
        // a dot.
        List<String> rentalOptions = rentalOptionsForProductID(videoToPurchase.getProductId());

        Boolean parentProductAvailableForPurchase;
        // For the app with the special ID in videoBundleOptions, every ready-for-sale product is
        // listed. So if that app has any such product, its videos go to the purchase screen.
        if (videoBundleOptions(videoID).size() > 0){
            parentProductAvailableForPurchase = true;
        }
        else{
            parentProductAvailableForPurchase = false;
        }

        Boolean rentalOptionsAvailable;
        if (rentalOptions.size() > 0){
            rentalOptionsAvailable = true;
        }
        else{
            rentalOptionsAvailable = false;
        }

        Log.e("BRIDENO", "purchaseVideo - videoID - " + videoID);
        Log.e("BRIDENO", "purchaseVideo - productID - " + videoToPurchase.getProductId());
        Log.e("BRIDENO", "parentProductAvailableForPurchase - " + parentProductAvailableForPurchase);
        Log.e("BRIDENO", "rentalOptionsAvailable - " + rentalOptionsAvailable);

        if (!parentProductAvailableForPurchase && !rentalOptionsAvailable && !TextUtils.isEmpty(videoToPurchase.getProductId())) {

            // flagEndAsync is called before launching so that the helper's in-progress state from
            // an earlier asynchronous call does not block the new flow.
            if (LVATabUtilities.iabHelper != null){
                LVATabUtilities.iabHelper.flagEndAsync();
            }

            Log.d("BRIDENO", "LAUNCH PURCHASE FLOW - " + videoID.toLowerCase());
            // The SKU is the lowercased product ID, and the result comes back through
            // purchaseFinishedListener.
            LVATabUtilities.iabHelper.launchPurchaseFlow(LVATabUtilities.mainActivity, videoToPurchase.getProductId().toLowerCase(), 10001,
                    purchaseFinishedListener, "");
        }
        else{
            showPurchaseAlert(videoToPurchase, buttonHEX, buttonFontHEX, backgroundHEX, textHEX, position);
        }
    }

    /**
     * With a connection, this builds a PurchaseScreen for the video, gives it the four colors and
     * the video, and adds it to the tab at position. Without a connection, it shows an alert whose
     * OK button does nothing, and no screen is added.
     */
    public static void showPurchaseAlert(Video videoToPurchase, int buttonHEX, int buttonFontHEX, int backgroundHEX, int textHEX, int position){

        if (LVATabUtilities.isConnected()){

            final PurchaseScreen purchaseScreen = new PurchaseScreen();

            purchaseScreen.setVideoId(videoToPurchase.getVideoId());

            Log.d("BRIDENO", "Adding purchase fragment");
            purchaseScreen.buttonHEX = buttonHEX;
            purchaseScreen.buttonFontHEX = buttonFontHEX;
            purchaseScreen.backgroundHEX = backgroundHEX;
            purchaseScreen.textHEX = textHEX;
            purchaseScreen.video = videoToPurchase;

            // The tag "PurchaseScreen" is the same one purchaseFinishedListener passes to
            // removeFragmentFromCurrentViewPagerTab after a successful purchase.
            LVATabUtilities.addFragmentToCurrentFragment(purchaseScreen, "PurchaseScreen", position);
        }
        else{
            AlertDialog alertDialog = new AlertDialog.Builder(LVATabUtilities.mainActivity, 5).setTitle("Please check your internet connection.").setMessage("An internet connection is required to purchase videos.").setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }

    /**
     * Receives the result of every purchase flow started in this class. On failure it only logs.
     * On success it does five things in turn: strips any price tier from the SKU, records the
     * product, saves rental details when the product has rental days, registers the purchase with
     * the external service the app is set up for, and closes the purchase and details screens
     * before redrawing the current tab.
     */
    static IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
        public void onIabPurchaseFinished(IabResult result, Purchase purchase){
            Log.e("BRIDENO", "purchaseFinishedListener - " + purchase.getSku());
            Log.e("BRIDENO", "result.getResponse() - " + result.getResponse());
            Log.e("BRIDENO", "result.getMessage() - " + result.getMessage());

            if (result.isFailure()) {
                Log.e("BRIDENO", "Purchase failed (" + result.getResponse() + ") with message - " + result.getMessage());
            }
            else if (result.isSuccess()) {

                Log.e("BRIDENO", "Success!");

                // The subscription flow appends "." and the price tier to the SKU, and stripping
                // gives back the ID the product is stored under. Example:
                // "com.app.videos.series.monthly.3" has five dots and becomes
                // "com.app.videos.series.monthly".
                String purchasedProductId = stripPriceTierFromProductIdIfNecessary(purchase.getSku());

                recordPurchasedProduct(purchasedProductId, purchase);

                // The string "null" is treated like a missing value, so only a real day count
                // reaches Integer.parseInt.
                if (LVATabUtilities.getProduct(purchasedProductId).getRentalDays() != null && !LVATabUtilities.getProduct(purchasedProductId).getRentalDays().equals("null")){
                    Log.d("BRIDENO", "This is a rental purchase, so save rental details.");
                    LVATabUtilities.savePurchaseDetails(purchasedProductId, Integer.parseInt(LVATabUtilities.getProduct(purchasedProductId).getRentalDays()));
                }

                // A non-null VHXAPI property takes priority. The Kajabi branch runs only
                // otherwise, and it reads the buyer's name, email, product and customer ID from
                // PurchaseScreen's static fields. Those fields must be filled before the flow
                // starts.
                if (LVATabUtilities.appProperties.get("VHXAPI") != null){
                    Log.e("BRIDENO", "Creating VHX customer!");
                    IntegrationVHX.createVHXCustomer(purchase.getToken());
                }
                else if (LVATabUtilities.appBasicInfo != null && LVATabUtilities.appBasicInfo.get("DataSource") != null && LVATabUtilities.appBasicInfo.get("DataSource").equals("Kajabi")){
                    Log.e("BRIDENO", "Creating Kajabi customer!");
                    IntegrationKajabi.createKajabiPurchase(PurchaseScreen.nameOfPurchaser, PurchaseScreen.emailAddressOfPurchaser, LVATabUtilities.getProduct(PurchaseScreen.productBeingPurchased).getSourceProductId(), PurchaseScreen.newVidappCustomerId);
                }

                // Each screen is removed only when it is loaded, and both removals happen before
                // the redraw.
                if (LVATabUtilities.purchaseScreenAlreadyLoaded()){
                    LVATabUtilities.removeFragmentFromCurrentViewPagerTab("PurchaseScreen");
                }

                if (LVATabUtilities.detailsScreenAlreadyLoaded()){
                    LVATabUtilities.removeFragmentFromCurrentViewPagerTab("DetailsScreen");
                }

                // Detaching and reattaching rebuilds the shown tab, so it is drawn again with the
                // updated purchased flags.
                Utilities.detachAndAttachCurrentFragment();

            }
        }
    };

    /**
     * Collects every product ID that contains the given ID, lowercased, followed by a dot. For
     * "movie1", the IDs "movie1.7" and "movie1.30" are both returned, in product-list order. Only
     * the searched ID is lowercased; stored IDs are compared as they are.
     */
    public static List<String> rentalOptionsForProductID(String productID){

        // The list stays empty when nothing matches, which purchaseVideo reads as having no rental
        // choice.
        List<String> rentalOptions = new ArrayList<String>();

        Log.d("BRIDENO", "rentalOptionsForProductID - " + productID);

        for (int i = 0; i < LVATabUtilities.vidAppProducts.size(); i++){

            Log.d("BRIDENO", "Checking if (" + LVATabUtilities.vidAppProducts.get(i).getProductId() + ") contains - " + productID.toLowerCase() + ".");

            if (LVATabUtilities.vidAppProducts.get(i).getProductId().contains(productID.toLowerCase() + ".")){
                rentalOptions.add(LVATabUtilities.vidAppProducts.get(i).getProductId());
            }
        }

        return rentalOptions;

    }

    /**
     * Lists the IDs of products that are ready for sale, meaning getReadyForSale is neither "no"
     * nor empty, and that include the video. Each ID appears once. For the app whose ID equals
     * IntegrationPivotshare.PIVOT_SHARE_EXCELLENT_ADVENTURES, every ready-for-sale product is
     * listed without checking what it contains.
     */
    public static ArrayList<String> videoBundleOptions(String videoId){

        Log.e("VIDAPP", "videoBundleOptions for " + videoId);

        List<String> bundleIDs = new ArrayList<String>();

        for (Product productToCheck : LVATabUtilities.vidAppProducts) {

            Log.e("BRIDENO", "Checking if video is in product - " + productToCheck.getProductId());

            // The contains test on bundleIDs keeps each product ID once, even if two products
            // share it.
            if (!productToCheck.getReadyForSale().equals("no") && !productToCheck.getReadyForSale().equals("") && !bundleIDs.contains(productToCheck.getProductId())) {

                if (LVATabUtilities.getAppId().equals(IntegrationPivotshare.PIVOT_SHARE_EXCELLENT_ADVENTURES)){
                    bundleIDs.add(productToCheck.getProductId());
                    continue;
                }

                if (productToCheck.includesItem("video", videoId)) {
                    bundleIDs.add(productToCheck.getProductId());
                }
            }
        }

        // The cast holds because bundleIDs was created as an ArrayList.
        return (ArrayList<String>) bundleIDs;
    }

    /**
     * Returns every tab that has an item whose child ID equals itemId, in the iteration order of
     * vidAppTabs. A tab with two such items appears twice, and an unmatched ID gives an empty
     * list.
     */
    public static ArrayList<Tab> getParentTab(String itemId){

        ArrayList<Tab> potentialParentTabs = new ArrayList<>();

        for (Map.Entry<String, Tab> pair : LVATabUtilities.vidAppTabs.entrySet()) {

            Tab potentialParentTab = pair.getValue();

            if (!potentialParentTab.getTabItems().isEmpty()){

                for (Map.Entry<String, TabItem> innerPair : potentialParentTab.getTabItems().entrySet()) {

                    // Every tab item here needs a non-null child ID, since equals is called on it.
                    if (innerPair.getValue().getChildId().equals(itemId)){
                        potentialParentTabs.add(potentialParentTab);
                    }

                }

            }

        }

        return potentialParentTabs;

    }

    /**
     * Finds products that act as bundles for productID by looking up to two levels into the tabs
     * each product lists. A ready-for-sale product with at least one item is listed outright when
     * its data source is "VHX". Otherwise, for each of its items that names a tab, the tab's items
     * are searched: a video item matches when its own product ID equals productID, and any other
     * item is treated as a sub-tab whose items are checked the same way. A product is added once
     * per matching item, so the result can hold duplicates. Matching is case-sensitive.
     */
    public static ArrayList<String> productBundleOptions(String productID){

        Log.d("VIDAPP", "productBundleOptions for " + productID);

        List<String> bundleIDs = new ArrayList<String>();

        for (int i = 0; i < LVATabUtilities.vidAppProducts.size(); i++){

            // Products that are not ready for sale, or that have no items, are skipped.
            if (!LVATabUtilities.vidAppProducts.get(i).getReadyForSale().equals("no") && LVATabUtilities.vidAppProducts.get(i).getProductItems().size() > 0){

                // Any ready "VHX" product counts as a bundle for every product ID, without looking
                // at its items.
                if (LVATabUtilities.vidAppProducts.get(i).getDataSource().equals("VHX")){
                    bundleIDs.add(LVATabUtilities.vidAppProducts.get(i).getProductId());
                    continue;
                }
                else{

                    for (Map.Entry<String, ProductItem> pair : LVATabUtilities.vidAppProducts.get(i).getProductItems().entrySet()) {

                        // Only items of type tab, or of type collection whose tab exists, are searched.
                        if (!pair.getValue().getType().equals("tab") && (!pair.getValue().getType().equals("collection") || LVATabUtilities.vidAppTabs.get(pair.getValue().getChildId()) == null)){
                            continue;
                        }

                        for (Map.Entry<String, TabItem> innerPair : LVATabUtilities.vidAppTabs.get(pair.getValue().getChildId()).getTabItems().entrySet()) {

                            if (!innerPair.getValue().getType().equals("video")) {

                                // Only one nested level is searched; tabs below a sub-tab are not
                                // visited.
                                for (Map.Entry<String, TabItem> innerInnerPair : LVATabUtilities.vidAppTabs.get(innerPair.getValue().getChildId()).getTabItems().entrySet()) {

                                    if (innerInnerPair.getValue().getProductId() != null && innerInnerPair.getValue().getProductId().equals(productID)){
                                        bundleIDs.add(LVATabUtilities.vidAppProducts.get(i).getProductId());
                                    }

                                }

                            }
                            else{

                                if (innerPair.getValue().getProductId() != null && innerPair.getValue().getProductId().equals(productID)){
                                    bundleIDs.add(LVATabUtilities.vidAppProducts.get(i).getProductId());
                                }

                                // This continue only ends the handling of this tab item; the loop
                                // goes on to the next one.
                                continue;
                            }

                        }
                    }
                }
            }
        }
        return (ArrayList<String>)bundleIDs;
    }


    /**
     * Routes an item to a viewer. A PDF, judged by its original filename ending in ".pdf" in any
     * case, goes to PDFViewerActivity with the video ID. A downloaded file plays from storage. A
     * "YouTube" item opens YouTubeFragment in the shown tab. Anything else streams through the
     * activity class in LVATabUtilities.WatchVideoClass. videoInTime is only passed on, either to
     * the file player or as an intent extra.
     */
    public static void playVideo(Video videoToPlay, String videoInTime) {

        Log.e("BRIDENO", "isDownloaded - " + videoToPlay.isDownloaded());
        Log.e("BRIDENO", "VIDEO_DOWNLOADED - 2");

        if (videoToPlay.getOriginalFilename().toLowerCase().endsWith(".pdf")){

            Intent i = new Intent(LVATabUtilities.mainActivity, PDFViewerActivity.class);
            i.putExtra("com.brideno.EXTRA_VIDEO_ID", videoToPlay.getVideoId());
            LVATabUtilities.mainActivity.startActivity(i);

        }
        else{

            // 2 means the video has been downloaded.
            if (videoToPlay.isDownloaded() == LVAConstants.VIDEO_DOWNLOADED){
                Log.e("BRIDENO", "Playing downloaded video.");
                LVATabUtilities.playVideoFromFile(videoToPlay.getVideoId(), videoInTime);
            }
            else{
                Log.e("BRIDENO", "Streaming video.");

                // A YouTube video plays in its embed page.
                if (videoToPlay.dataSource.equals("YouTube")) {
                    YouTubeFragment youTubeFragment = new YouTubeFragment();
                    youTubeFragment.setVideoId(videoToPlay.getVideoId());
                    // The return skips the watch activity; the fragment goes onto the tab
                    // currently displayed.
                    LVATabUtilities.addFragmentToCurrentFragment(youTubeFragment, "YouTubeFragment", LVATabUtilities.tabBeingDisplayed);
                    return;
                }

                String vimeoVideosLD = "";
                String vimeoVideosSD = "";
                String vimeoVideosHD = "";

                // The intent is built here but started only when at least one source is usable.
                Intent i = new Intent(LVATabUtilities.mainActivity, LVATabUtilities.WatchVideoClass);

                Log.d("BRIDENO", "playVideo - " + videoToPlay);

                // "VHX" items pass the video ID with a "VHX" prefix in all three quality slots, so
                // the watch screen receives an ID rather than a file URL. "Pivotshare" items pass
                // the bare ID in the low slot only and leave the other two empty.
                if (videoToPlay.dataSource.equals("VHX")){
                    vimeoVideosLD = "VHX" + videoToPlay.getVideoId();
                    vimeoVideosSD = "VHX" + videoToPlay.getVideoId();
                    vimeoVideosHD = "VHX" + videoToPlay.getVideoId();
                }
                else if (videoToPlay.dataSource.equals("Pivotshare")){
                    vimeoVideosLD = videoToPlay.getVideoId();
                }
                else{
                    // All other sources pass the three file URLs as the video returns them.
                    vimeoVideosLD = videoToPlay.getLDFileUrl();
                    vimeoVideosSD = videoToPlay.getSDFileUrl();
                    vimeoVideosHD = videoToPlay.getHDFileUrl();
                }

                Log.d("BRIDENO", "vimeoVideosLD - " + vimeoVideosLD);
                Log.d("BRIDENO", "vimeoVideosSD - " + vimeoVideosSD);
                Log.d("BRIDENO", "vimeoVideosHD - " + vimeoVideosHD);

                // The unavailable alert needs all three slots to contain "null". The "Pivotshare"
                // branch leaves two slots empty, so for it the intent is started whatever the ID
                // holds.
                if (vimeoVideosLD.contains("null") && vimeoVideosSD.contains("null") && vimeoVideosHD.contains("null")){
                    AlertDialog alertDialog = new AlertDialog.Builder(LVATabUtilities.mainActivity, 5).setTitle("Sorry, this video is temporarily unavailable.").setMessage("If the problem persists, please contact us at support@streamhost.example.").setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
                else{
                    // The values stored under these TITLE keys are file URLs or prefixed IDs, not
                    // titles.
                    i.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", vimeoVideosLD);

                    i.putExtra("com.brideno.EXTRA_VIDEO_TITLE_SD", vimeoVideosSD);

                    i.putExtra("com.brideno.EXTRA_VIDEO_TITLE_HD", vimeoVideosHD);

                    i.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", videoInTime);

                    LVATabUtilities.mainActivity.startActivity(i);
                }

            }

        }

    }

    /**
     * Marks a product as bought on this device and forwards it to the server. The ID is normalized
     * by stripping any price tier and lowercasing. It is appended to the comma-separated
     * PurchasesAlreadyMade preference that gotInventoryListener reads back, and the product's
     * purchased flag is set. Rentals with a positive day count also have their days saved through
     * savePurchaseDetails and their store purchase consumed.
     */
    public static void recordPurchasedProduct(String purchasedProductID, Purchase purchase){
        Log.e("BRIDENO", "Recording purchased product - " + purchasedProductID);

        try{
            // Stripping again does nothing when the caller already stripped, since an ID without
            // exactly five dots is returned unchanged. If this line throws, the rest of the block
            // is skipped and the raw ID is used below.
            purchasedProductID = stripPriceTierFromProductIdIfNecessary(purchasedProductID).toLowerCase();

            // The activity and the context both open the preferences file named after the package,
            // so these keys are shared with every preference read in this class.
            LVATabUtilities.mainActivity.getSharedPreferences(LVATabUtilities.mainActivity.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("AlreadyMadeAPurchase", true).apply();
            LVATabUtilities.mainActivity.getSharedPreferences(LVATabUtilities.mainActivity.getPackageName(), Context.MODE_PRIVATE).edit().putInt("DateInAppPurchasesLastUpdated", (int) new Date().getTime()).apply();

            // A missing key reads as an empty string, which the next step treats as an empty list.
            String existingPurchasedProducts = LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).getString("PurchasesAlreadyMade", "");

            Log.d("BRIDENO", "existingPurchasedProducts BEFORE - " + existingPurchasedProducts);

            // Example: an empty list becomes "movie1", and "movie1" becomes "movie1,series2". An
            // ID already present is appended again.
            existingPurchasedProducts = existingPurchasedProducts.equals("") ? purchasedProductID : existingPurchasedProducts + "," + purchasedProductID;

            Log.d("BRIDENO", "existingPurchasedProducts AFTER - " + existingPurchasedProducts);

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next read sees the new list.
            LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).edit().putString("PurchasesAlreadyMade", existingPurchasedProducts).apply();
        }
        catch (Exception e){
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        }


        try {

            Log.d("BRIDENO", "Product SKU - " + purchasedProductID);

            Log.e("BRIDENO", "Rental days - " + LVATabUtilities.getProduct(purchasedProductID).getRentalDays());

            // A null day count makes Integer.parseInt throw on the next line, and a zero or
            // negative count fails the second test. In either case nothing is consumed; the catch
            // only logs and reports the exception.
            boolean isRentalPurchase = LVATabUtilities.getProduct(purchasedProductID).getRentalDays() != null ? true : false;
            boolean rentalPurchaseHasDaysValue = Integer.parseInt(LVATabUtilities.getProduct(purchasedProductID).getRentalDays()) > 0 ? true : false;

            if (isRentalPurchase & rentalPurchaseHasDaysValue) {
                Log.d("BRIDENO", "Rental product - saving purchase details and consuming item.");
                // The store purchase is consumed only for rentals, so the same rental SKU can be
                // bought again. Other purchases stay owned and are found again by queryInventory.
                LVATabUtilities.savePurchaseDetails(purchasedProductID, Integer.parseInt(LVATabUtilities.getProduct(purchasedProductID).getRentalDays()));
                // Rental, so consume purchase here
                LVATabUtilities.iabHelper.consumeAsync(purchase, LVATabUtilities.consumeFinishedListener);
            }


        } catch (Exception e) {
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        }

        // This runs outside both try blocks, so the flag is set even when the preference writes or
        // the rental step failed. getProduct must find the normalized ID.
        LVATabUtilities.getProduct(purchasedProductID).setPurchased(true);

        // A null purchase records the product locally without posting it.
        if (purchase != null) { // Save the purchase to the server.
            savePurchase(purchasedProductID, purchase);
        }


    }


    /**
     * Posts one purchase record to the server as form fields. The fields are the app ID, platform
     * "Android", product type, store order ID, package name, data source, source product ID,
     * product ID, the email last stored by PurchaseScreen, and today's date. productID must match
     * a product that getProduct finds, and purchase must be non-null because its order ID is read.
     */
    public static void savePurchase(String productID, Purchase purchase){

        Log.e("BRIDENO", "savePurchase");

        Product purchasedProduct = LVATabUtilities.getProduct(productID);
        String appId = LVATabUtilities.getAppId();
        String platform = "Android";
        String purchaseType = purchasedProduct.getProductType();
        String origTranId = purchase.getOrderId();
        String bundleId = LVATabUtilities.context.getPackageName();
        String dataSource = purchasedProduct.getDataSource();
        String sourceProductId = purchasedProduct.getSourceProductId();
        // The email is whatever value PurchaseScreen last put in its static field.
        String email = PurchaseScreen.emailAddressOfPurchaser;

        DateFormat dateFormat;
        Date date;

        // The date is formatted as year-month-day in the device's default time zone.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        date = new Date();
        String purchaseDateString = dateFormat.format(date);

        Log.e("BRIDENO", "appId - " + appId);
        Log.e("BRIDENO", "platform - " + platform);
        Log.e("BRIDENO", "purchaseType - " + purchaseType);
        Log.e("BRIDENO", "origTranId - " + origTranId);
        Log.e("BRIDENO", "bundleId - " + bundleId);
        Log.e("BRIDENO", "dataSource - " + dataSource);
        Log.e("BRIDENO", "sourceProductId - " + sourceProductId);
        Log.e("BRIDENO", "email - " + email);
        Log.e("BRIDENO", "purchaseDateString - " + purchaseDateString);

        // The capacity of 9 is only an initial size; ten pairs are added and the list grows.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
        nameValuePairs.add(new BasicNameValuePair("appId", appId));
        nameValuePairs.add(new BasicNameValuePair("platform", platform));
        nameValuePairs.add(new BasicNameValuePair("purchaseType",purchaseType));
        nameValuePairs.add(new BasicNameValuePair("origTranId",origTranId));
        nameValuePairs.add(new BasicNameValuePair("bundleId",bundleId));
        nameValuePairs.add(new BasicNameValuePair("dataSource",dataSource));
        nameValuePairs.add(new BasicNameValuePair("sourceProductId",sourceProductId));
        nameValuePairs.add(new BasicNameValuePair("productId",productID));
        nameValuePairs.add(new BasicNameValuePair("email",email));
        nameValuePairs.add(new BasicNameValuePair("purchaseDateString", purchaseDateString));

        // Execute HTTP Post Request
        String postURL;
        // matches tests the whole string as a regular expression, so only a data source of exactly
        // "Pivotshare" uses the first endpoint.
        if (LVATabUtilities.getDataSource().matches("Pivotshare")){
            postURL = "https://api.streamhost.example/dev/app/" + appId + "/customers";
        } else {
            postURL = "https://streamhost.example/manage_your_apps_dev/api2_save_purchase.php";
        }
        Log.e("BRIDENO", "Endpoint for saving purchase - " + postURL);
        LVATabUtilities.HTTPPostParams httpPostParams = new LVATabUtilities.HTTPPostParams(postURL, nameValuePairs);

        // The post is handed to HTTPPostTask, and this method neither waits for nor inspects its
        // result.
        LVATabUtilities.HTTPPostTask httpPostTask = new LVATabUtilities.HTTPPostTask();
        httpPostTask.execute(new LVATabUtilities.HTTPPostParams[]{httpPostParams});

    }

    /**
     * Creates the billing helper once, with the GooglePlayPublicKey app property, and starts its
     * setup on every call. Only a successful setup leads to queryInventory, so purchased flags are
     * refreshed from the store only after that. Setup failures are logged, and exceptions while
     * creating or starting the helper are reported through BugSenseHandler.
     */
    public static void initializeIabHelper(){
        try{
            if(LVATabUtilities.iabHelper == null) {
                // The helper lives in LVATabUtilities and is reused by the purchase flows and
                // queryInventory; a second call keeps it but runs startSetup again.
                LVATabUtilities.iabHelper = new IabHelper(LVATabUtilities.context, LVATabUtilities.getAppProperty("GooglePlayPublicKey"));
            }

            LVATabUtilities.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // A failed setup leaves every purchased flag as it was.
                    if (!result.isSuccess()) {
                        Log.d("BRIDENO", "MainActivity - In-app Billing setup failed: " + result);
                    } else {
                        Log.d("BRIDENO", "MainActivity - In-app Billing is set up OK");
                        if (LVATabUtilities.iabHelper != null) {
                            queryInventory();
                        }
                    }
                }


            });
        }
        catch (Exception iabHelperException){
            Log.d("BRIDENO", "Error setting up iabHelper");
            iabHelperException.printStackTrace();
            BugSenseHandler.sendException(iabHelperException);
        }
    }

    /**
     * Receives the store inventory after queryInventory. For each product it looks up the
     * lowercased SKU, with any subscription price tier appended, and takes its price when details
     * exist. It marks the product purchased when the store holds a purchase for that SKU or the
     * product's ID is in the PurchasesAlreadyMade list. It then redraws the shown tab and saves
     * every flag to preferences. Each product's work is wrapped separately, so one bad product
     * does not stop the rest.
     */
    static IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // The inventory is stored in LVATabUtilities before any product is updated.
            LVATabUtilities.inventory = inventory;
            for (int i = 0; i < LVATabUtilities.vidAppProducts.size(); i++) {

                Product product = LVATabUtilities.vidAppProducts.get(i);

                try {

                    Log.e("BRIDENO", "Getting details for - " + product.getProductIdWithPriceTierAppendedForSubscriptions().toLowerCase());

                    // The inner try lets a missing SKU detail leave the price unset without
                    // skipping the ownership check below.
                    try {
                        SkuDetails skuDetails = inventory.getSkuDetails(product.getProductIdWithPriceTierAppendedForSubscriptions().toLowerCase());
                        product.setPrice(skuDetails.getPrice());
                        Log.e("BRIDENO", "Price for " + product.getProductIdWithPriceTierAppendedForSubscriptions().toLowerCase() + " is " + skuDetails.getPrice() + ".");
                        Log.e("BRIDENO", "Title for " + product.getProductIdWithPriceTierAppendedForSubscriptions().toLowerCase() + " is " + skuDetails.getDescription() + ".");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // getPurchase gives the owned purchase for that SKU, or null when the store
                    // has none.
                    Purchase purchase = inventory.getPurchase(product.getProductIdWithPriceTierAppendedForSubscriptions().toLowerCase());
                    Boolean purchasedThisIAP = null;

                    if (purchase != null){
                        purchasedThisIAP = true;
                    }
                    else{
                        purchasedThisIAP = false;
                    }

                    String productsAlreadyPurchased = LVATabUtilities.mainActivity.getSharedPreferences(LVATabUtilities.mainActivity.getPackageName(), Context.MODE_PRIVATE).getString("PurchasesAlreadyMade", "");
                    Boolean rentalOrExternalPurchaseStillValid;

                    Log.e("BRIDENO", "productsAlreadyPurchased - " + productsAlreadyPurchased);
                    // Wrapping both sides in commas makes the test match whole entries only.
                    // Example: with "movie1,series2" stored, ",movie1,series2," contains
                    // ",movie1," but not ",movie,", so a product "movie" is not counted as bought.
                    rentalOrExternalPurchaseStillValid = ("," + productsAlreadyPurchased + ",").contains("," + product.getProductId().toLowerCase() + ",");
                    Log.e("BRIDENO", "Checking if products already purchased includes - " + product.getProductId().toLowerCase());

                    // The flag is overwritten in both directions. A product found in neither the
                    // store nor the stored list becomes unpurchased, even if it was marked
                    // purchased before.
                    product.setPurchased(purchasedThisIAP || rentalOrExternalPurchaseStillValid);

                    Log.e("BRIDENO", "purchasedThisIAP - " + purchasedThisIAP);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            detachAndAttachCurrentFragment();

            // Saving after the loop stores the final flags, including any cleared in this pass.
            saveIAPPurchasedValues();

        }
    };

    /**
     * Stamps the update time, asks the store for the inventory and SKU details of every product,
     * and then asks the server for rental statuses. Each step has its own try, so a billing error
     * does not stop the server request.
     */
    public static void queryInventory() {

        Log.e("BRIDENO", "Utilities queryInventory");

        try{
            // This writes the same DateInAppPurchasesLastUpdated key that recordPurchasedProduct
            // writes.
            LVATabUtilities.mainActivity.getSharedPreferences(LVATabUtilities.mainActivity.getPackageName(), Context.MODE_PRIVATE).edit().putInt("DateInAppPurchasesLastUpdated", (int) new Date().getTime()).apply();

            List<String> skuList = new ArrayList<String>();

            int i;

            for (i = 0; i < LVATabUtilities.vidAppProducts.size(); i++) {
                    // SKUs are built exactly as gotInventoryListener looks them up, lowercased
                    // with the tier appended for subscriptions, so both sides use the same keys.
                    skuList.add(LVATabUtilities.vidAppProducts.get(i).getProductIdWithPriceTierAppendedForSubscriptions().toLowerCase());
            }

            for (i = 0; i < skuList.size(); i++) {
                Log.e("BRIDENO", "Querying for SKU - " + skuList.get(i));
            }

            try {
                // The helper's in-progress state is cleared here for the same reason as in
                // purchaseVideo.
                LVATabUtilities.iabHelper.flagEndAsync();
                // Passing true asks for SKU details as well, which is where gotInventoryListener
                // gets its prices.
                LVATabUtilities.iabHelper.queryInventoryAsync(true, skuList, gotInventoryListener);

            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }

        try{
            LVATabUtilities.updateRentalIAPStatusesFromVidappServer();
        }
        catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Subscriptions get "." and the price tier appended and go through the subscription flow;
     * other products are bought under the given ID unchanged. Example: a subscription
     * "a.b.c.d.monthly" with tier "3" becomes "a.b.c.d.monthly.3", which has five dots and is
     * stripped back by purchaseFinishedListener. getProduct must find productID.
     */
    public static void launchPurchaseFlow(String productID) {
        Log.e("BRIDENO", "launchPurchaseFlow - " + productID);

        String productIDToPurchase = productID;

        if (LVATabUtilities.getProduct(productIDToPurchase).getProductType().equals("subscription")) {
            productIDToPurchase = productIDToPurchase + "." + LVATabUtilities.getProduct(productIDToPurchase).getPriceTier();
            Log.e("BRIDENO", "Updated product ID to " + productIDToPurchase + " becuase it's a subscription!");
            LVATabUtilities.iabHelper.launchSubscriptionPurchaseFlow(LVATabUtilities.mainActivity, productIDToPurchase, 10001, purchaseFinishedListener, "");
        } else {
            LVATabUtilities.iabHelper.launchPurchaseFlow(LVATabUtilities.mainActivity, productIDToPurchase, 10001, purchaseFinishedListener, "");
        }
    }

    /**
     * Writes one boolean per product under "StoredPurchasedValue" followed by the product ID as
     * stored, not lowercased. Each write is applied on its own.
     */
    public static void saveIAPPurchasedValues(){

        for (int i = 0; i < LVATabUtilities.vidAppProducts.size(); i++) {

            LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("StoredPurchasedValue" + LVATabUtilities.vidAppProducts.get(i).getProductId(), LVATabUtilities.vidAppProducts.get(i).getPurchased()).apply();
            Log.d("BRIDENO", "Purchased value for " + LVATabUtilities.vidAppProducts.get(i).getProductId() + " saved as - " + LVATabUtilities.vidAppProducts.get(i).getPurchased());
        }

    }

    /**
     * Detaching and reattaching the shown tab's fragment in one transaction makes it rebuild its
     * view. The call is skipped when the fragments array is missing, the index is past its end, or
     * the fragment is not added. commitAllowingStateLoss lets the transaction commit after the
     * activity has saved its state, where commit would throw.
     */
    public static void detachAndAttachCurrentFragment(){
        Log.e("BRIDENO", "detachAndAttachCurrentFragment");

        if (LVATabUtilities.fragments != null && LVATabUtilities.tabBeingDisplayed < LVATabUtilities.fragments.length && LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed].isAdded()) {
            Log.d("BRIDENO", "Detaching and attaching tab " + LVATabUtilities.tabBeingDisplayed);
            LVATabUtilities.mainActivity.getSupportFragmentManager().beginTransaction().detach(LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed]).attach(LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed]).commitAllowingStateLoss();
        }
    }


    /**
     * Replaces the action bar content with a custom RelativeLayout. In drawing order it holds a
     * title text, an optional title image, a search button, a menu button, and a hidden search
     * header with an input field, a clear button and a Cancel button. Colors come from app
     * properties given as hex digits without "#". The buttons' click handling is set up by
     * clickOnCancelButton, clickOnSearchIcon and clickOnMenuIcon in LVATabUtilities.
     */
    public static void setUpActionBar() {

        Log.e("BRIDENO", "setUpActionBar");

        try {
            // A missing or malformed NavBarBackgroundHEX makes Color.parseColor throw, and the
            // catch then paints the status bar and action bar white.
            LVATabUtilities.setStatusBarColor(LVATabUtilities.mainActivity, Color.parseColor("#" + LVATabUtilities.getAppProperty("NavBarBackgroundHEX")));
            LVATabUtilities.mainActivity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + LVATabUtilities.getAppProperty("NavBarBackgroundHEX"))));
        }
        catch (Exception e){
            e.printStackTrace();
            LVATabUtilities.setStatusBarColor(LVATabUtilities.mainActivity, Color.WHITE);
            LVATabUtilities.mainActivity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }

        RelativeLayout actionBarRL = new RelativeLayout(LVATabUtilities.context);
        actionBarRL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        actionBarRL.setGravity(Gravity.CENTER_VERTICAL);
        actionBarRL.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + LVATabUtilities.getAppProperty("NavBarBackgroundHEX"))));

        LVATabUtilities.mainActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        LVATabUtilities.mainActivity.getSupportActionBar().setDisplayUseLogoEnabled(false);
        LVATabUtilities.mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        LVATabUtilities.mainActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);
        LVATabUtilities.mainActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
        LVATabUtilities.mainActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        LVATabUtilities.mainActivity.getSupportActionBar().setCustomView(actionBarRL);
        LVATabUtilities.mainActivity.getSupportActionBar().setElevation(1.5f);

        // The custom view's parent is the Toolbar only after setCustomView has attached it, so
        // this must follow the calls above. Its insets are cleared so the custom layout can span
        // the full width.
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) actionBarRL.getParent();
        RelativeLayout.LayoutParams toolbarLP = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        toolbar.requestLayout();

        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setContentInsetsRelative(0,0);
        toolbar.setContentInsetStartWithNavigation(0);
        // Only 5dp of vertical padding remains around the custom layout.
        toolbar.setPadding(0,LVATabUtilities.dpToPx(5),0,LVATabUtilities.dpToPx(5));

        TextView customTitle = new TextView(LVATabUtilities.context);
        customTitle.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Titles wrap to at most two lines and end with an ellipsis.
        customTitle.setMaxLines(2);
        customTitle.setEllipsize(TextUtils.TruncateAt.END);
        // The 50dp side padding keeps the centered title clear of the menu and search buttons at
        // the edges.
        customTitle.setPadding(LVATabUtilities.dpToPx(50), 0, LVATabUtilities.dpToPx(50), 0);
        customTitle.setTag("AppTitle");
        customTitle.setTextColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("NavBarTitleHEX")));
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        customTitle.setTypeface(LVATabUtilities.latoRegular);
        customTitle.setGravity(Gravity.CENTER);
        // The title starts hidden and is shown only when no title image is set.
        customTitle.setVisibility(View.GONE);

        actionBarRL.addView(customTitle);

        // A non-empty NavBarTitleImage property shows an image instead of the text title.
        if (LVATabUtilities.appProperties.get("NavBarTitleImage") != null && !LVATabUtilities.appProperties.get("NavBarTitleImage").equals("")){

            Log.e("BRIDENO", "Displaying NavBarTitleImage!");

            final ImageView imageView = new ImageView(LVATabUtilities.mainActivity);
            LinearLayout.LayoutParams titleImageLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            titleImageLP.setMargins(LVATabUtilities.dpToPx(50), LVATabUtilities.dpToPx(3), LVATabUtilities.dpToPx(50), LVATabUtilities.dpToPx(3));
            imageView.setLayoutParams(titleImageLP);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setAdjustViewBounds(true);

            // The listener tags the image "NavBarTitleImage" whether loading succeeds or fails.
            // Returning false lets Glide still apply its own result or error handling.
            RequestListener<Object, GlideDrawable> loadImageInsideImageView = new RequestListener<Object, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {
                    imageView.setTag("NavBarTitleImage");
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, Object model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    imageView.setTag("NavBarTitleImage");
                    return false;
                }
            };

            // For "Pivotshare", the property value is loaded directly by Glide. Otherwise the part
            // before the first dot is looked up as a drawable name in this package, so "logo.png"
            // gives "logo". An unknown name makes getIdentifier return 0.
            if (LVATabUtilities.getDataSource().equals("Pivotshare")){
                Glide.with(LVATabUtilities.mainActivity).load(LVATabUtilities.appProperties.get("NavBarTitleImage")).listener(loadImageInsideImageView).fitCenter().into(imageView);

            } else {
                int drawableID = LVATabUtilities.mainActivity.getResources().getIdentifier(LVATabUtilities.appProperties.get("NavBarTitleImage").split("\\.")[0], "drawable", LVATabUtilities.context.getPackageName());
                Glide.with(LVATabUtilities.mainActivity).load(drawableID).listener(loadImageInsideImageView).fitCenter().into(imageView);
            }

            // The image is added after the title, so it is drawn above the hidden text view.
            actionBarRL.addView(imageView);
        }
        else{
            Log.e("BRIDENO", "Just displaying NavBarText.");
            Log.e("BRIDENO", "AppTitle - " + LVATabUtilities.appProperties.get("AppTitle"));
            customTitle.setText(LVATabUtilities.appProperties.get("AppTitle"));
            customTitle.setVisibility(View.VISIBLE);
        }


        // Create search button
        ImageButton searchButton = new ImageButton(LVATabUtilities.mainActivity);
        // The search button is 50dp wide, fixed to the right edge, and starts hidden. Its first
        // color filter is replaced by the branch below.
        searchButton.setTag("SearchButton");
        RelativeLayout.LayoutParams searchButtonLP = new RelativeLayout.LayoutParams(LVATabUtilities.dpToPx(50), RelativeLayout.LayoutParams.MATCH_PARENT);
        searchButton.setLayoutParams(searchButtonLP);
        searchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        searchButton.setPadding(LVATabUtilities.dpToPx(8), LVATabUtilities.dpToPx(8), LVATabUtilities.dpToPx(8), LVATabUtilities.dpToPx(8));
        ((RelativeLayout.LayoutParams) searchButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        searchButton.setImageResource(R.drawable.places_ic_search);
        searchButton.setColorFilter(Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")));
        searchButton.setVisibility(View.GONE);
        searchButton.setBackgroundColor(Color.TRANSPARENT);
        // The background is compared with "FFFFFF" exactly as written, so "ffffff" counts as a
        // colored bar and gets white icons.
        if (LVATabUtilities.getAppProperty("NavBarBackgroundHEX") != null && !LVATabUtilities.getAppProperty("NavBarBackgroundHEX").equals("FFFFFF")) {
            searchButton.setColorFilter(Color.WHITE);
        } else {
            searchButton.setColorFilter(Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")));
        }

        // Create menu button
        ImageButton menuButton = new ImageButton(LVATabUtilities.mainActivity);
        menuButton.setBackgroundColor(Color.TRANSPARENT);
        menuButton.setTag("MenuButton");
        // The menu button is 25dp wide with a 10dp left margin and is centered vertically; its
        // tint follows the same rule as the search button.
        RelativeLayout.LayoutParams menuButtonLP = new RelativeLayout.LayoutParams(LVATabUtilities.dpToPx(25), RelativeLayout.LayoutParams.MATCH_PARENT);
        menuButton.setLayoutParams(menuButtonLP);
        menuButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        menuButtonLP.leftMargin = LVATabUtilities.dpToPx(10);
        ((RelativeLayout.LayoutParams) menuButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        menuButton.setImageResource(R.drawable.ic_action_menu);
        if (LVATabUtilities.getAppProperty("NavBarBackgroundHEX") != null && !LVATabUtilities.getAppProperty("NavBarBackgroundHEX").equals("FFFFFF")) {
            menuButton.setColorFilter(Color.WHITE);
        } else {
            menuButton.setColorFilter(Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")));
        }

        // Used with searchHeader
        LinearLayout searchHeader = new LinearLayout(LVATabUtilities.context);
        // The header fills the bar, starts hidden and takes the nav bar color, falling back to
        // white when that color cannot be parsed. Its children share the width by weights 8, 1 and
        // 2 for the field, the clear button and Cancel.
        searchHeader.setGravity(Gravity.CENTER_VERTICAL);
        searchHeader.setTag("SearchHeader");
        searchHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        searchHeader.setOrientation(LinearLayout.HORIZONTAL);
        searchHeader.setBackgroundColor(Color.TRANSPARENT);
        searchHeader.setVisibility(View.GONE);
        try{
            searchHeader.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + LVATabUtilities.getAppProperty("NavBarBackgroundHEX"))));
        }
        catch(Exception e){
            e.printStackTrace();
            searchHeader.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }



        // Used with searchHeader
        final ImageButton closeButton = new ImageButton(LVATabUtilities.mainActivity);
        // The clear button starts GONE and is made visible by the text watcher once the text
        // changes.
        closeButton.setBackgroundColor(Color.WHITE);
        closeButton.setColorFilter(Color.GRAY);
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeButton.setImageResource(R.drawable.delete_filled);
        LinearLayout.LayoutParams closeButtonLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        closeButtonLP.setMargins(0, 15, 0, 15);
        closeButton.setLayoutParams(closeButtonLP);
        closeButton.setVisibility(View.GONE);

        // Used with searchHeader
        final EditText search = new EditText(LVATabUtilities.mainActivity);
        // A single-line text field with the keyboard's search action, which the editor listener
        // set in onTextChanged acts on.
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setSingleLine();
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setHint("Search");
        Drawable searchIcon = LVATabUtilities.context.getResources().getDrawable(R.drawable.places_ic_search);
        search.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);
        LinearLayout.LayoutParams searchLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 8);
        searchLP.setMargins(50, 15, 0, 15);
        search.setLayoutParams(searchLP);
        search.setPadding(5, 5, 5, 5);
        search.setBackgroundColor(Color.WHITE);
        search.setTextColor(Color.BLACK);

        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs on every change. It shows the clear button and replaces the clear and editor
            // listeners, so they capture the latest text s and a fresh SearchScreen. It removes
            // any results view already shown and empties both result lists. Results are computed
            // only when the search action is pressed, not while typing.
            public void onTextChanged(final CharSequence s, int start, int before, int count) {

                // A new SearchScreen is made per change; only the one held by the latest editor
                // listener is ever shown.
                final SearchScreen searchScreenView = new SearchScreen();

                closeButton.setVisibility(View.VISIBLE);

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // setText("") itself fires onTextChanged, which makes the button visible
                        // again, so hiding it has to come after this line.
                        search.setText("");
                        closeButton.setVisibility(View.INVISIBLE);
                        LVATabUtilities.hideKeyboard();
                    }
                });

                search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // The results are set on the new screen first, then the tab is
                            // redrawn, and then the screen is added under "SearchView", the tag
                            // that onTextChanged removes on the next edit.
                            searchScreenView.setTabItems(LVATabUtilities.returnSearchResult(s));
                            detachAndAttachCurrentFragment();
                            LVATabUtilities.addFragmentToCurrentFragment(searchScreenView, "SearchView", true);
                            LVATabUtilities.hideKeyboard();
                            handled = true;
                        }
                        return handled;
                    }
                });



                // Removing the old results screen on each edit keeps stale results from staying
                // over the tab.
                if (LVATabUtilities.searchViewAlreadyLoaded()){
                    LVATabUtilities.removeFragmentFromCurrentViewPagerTab("SearchView");
                }

                LVATabUtilities.searchResults.clear();
                LVATabUtilities.vhxSearchResults.clear();
            }

            public void afterTextChanged(Editable s) {

            }
        };

        search.addTextChangedListener(textWatcher);

        // Create cancel button
        final Button cancelButton = new Button(LVATabUtilities.mainActivity);
        String cancelText = "Cancel";
        SpannableString content = new SpannableString(cancelText);
        // The underline span covers the whole word "Cancel".
        content.setSpan(new UnderlineSpan(), 0, cancelText.length(), 0);
        cancelButton.setText(content);
        cancelButton.setTypeface(LVATabUtilities.latoRegular);
        cancelButton.setPadding(5, 5, 5, 5);
        cancelButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
        if (LVATabUtilities.getAppProperty("NavBarBackgroundHEX") != null && !LVATabUtilities.getAppProperty("NavBarBackgroundHEX").equals("FFFFFF")) {
            cancelButton.setTextColor(Color.WHITE);
        } else {
            cancelButton.setTextColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")));
        }

        cancelButton.setBackgroundColor(Color.TRANSPARENT);

        LVATabUtilities.clickOnCancelButton(cancelButton, searchButton, searchHeader, search);
        LVATabUtilities.clickOnSearchIcon(searchButton, searchHeader);
        LVATabUtilities.clickOnMenuIcon(menuButton);

        searchHeader.addView(search);
        searchHeader.addView(closeButton);
        searchHeader.addView(cancelButton);

        // No search button is added for "Pivotshare", so its settings and click handler never take
        // effect there.
        if (!LVATabUtilities.getDataSource().equals("Pivotshare")){
            actionBarRL.addView(searchButton);
        }
        actionBarRL.addView(menuButton);

        // The menu button shows only when VHXAPI is null or empty.
        if (TextUtils.isEmpty(LVATabUtilities.appProperties.get("VHXAPI"))){
            menuButton.setVisibility(View.VISIBLE);
        }
        else{
            menuButton.setVisibility(View.GONE);
        }
        // The header is added last, so when made visible it is drawn over the title and buttons.
        actionBarRL.addView(searchHeader);
    }

    /**
     * Adds a fragment inside the view of fragmentToAddTo, using the child fragment manager of the
     * tab from tabShown, with slide animations. It goes on the back stack, so Back removes it.
     * fragmentToAddTo must already have a view, and that view's ID must belong to a container
     * under that tab.
     */
    public static void addFragmentToFragment(Fragment fragmentToAdd, String newFragmentTag, Fragment fragmentToAddTo) {

        final FragmentManager fm = LVATabUtilities.tabShown().getChildFragmentManager();

        fm.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right).add(fragmentToAddTo.getView().getId(), fragmentToAdd, newFragmentTag).addToBackStack(null).commit();
    }

    /**
     * Stores the tab's ID on the video's entry in vidAppVideos, then opens VideoDetailScreen2 for
     * the video under the tag "DetailsScreen". purchaseFinishedListener removes that tag after a
     * purchase. The video must be present in vidAppVideos.
     */
    public static void showDetailsScreen(Video video, Tab tab, Fragment fragmentToAddTo, int tabPosition){
        LVATabUtilities.vidAppVideos.get(video.getVideoId()).setTabId(tab.tabId);

        Fragment subTab = new VideoDetailScreen2();
        ((VideoDetailScreen2)subTab).setVideoId(video.getVideoId());
        ((VideoDetailScreen2)subTab).setTab(tab);
        ((VideoDetailScreen2)subTab).setTabPosition(tabPosition);
        LVATabUtilities.addFragmentToCurrentFragment(subTab, "DetailsScreen", tabPosition);
    }

    public static Boolean detailsScreenAlreadyLoaded(Fragment fragmentBeingChecked) {

        Log.d("BRIDENO", "detailScreenAlreadyLoaded");

        // Only the child fragments of the given fragment are searched; a null result means not
        // loaded.
        return fragmentBeingChecked.getChildFragmentManager().findFragmentByTag("DetailsScreen") == null ? false : true;
    }

    /**
     * && binds tighter than ||, so this is true when the VHXAPI property exists, or when
     * DataSource is "Kajabi". A null map makes its half false.
     */
    public static Boolean appOffersSignInToUnlockContent() {
        return LVATabUtilities.appProperties != null && LVATabUtilities.appProperties.get("VHXAPI") != null || LVATabUtilities.appBasicInfo != null && LVATabUtilities.appBasicInfo.get("DataSource") != null && LVATabUtilities.appBasicInfo.get("DataSource").equals("Kajabi") ? true : false;
    }

    /**
     * Returns the same condition as appOffersSignInToUnlockContent.
     */
    public static Boolean accountCreationOrSignInRequiredBeforeMakingAPurchase() {

        return LVATabUtilities.appProperties != null && LVATabUtilities.appProperties.get("VHXAPI") != null || LVATabUtilities.appBasicInfo != null && LVATabUtilities.appBasicInfo.get("DataSource") != null && LVATabUtilities.appBasicInfo.get("DataSource").equals("Kajabi") ? true : false;
    }

    // A product ID with five dots carries a price tier as its last part.
    public static String stripPriceTierFromProductIdIfNecessary(String productId){
        // Counts dots by removing them and comparing lengths; exactly five means the last dot and
        // what follows it are dropped. "a.b.c.d.e.3" becomes "a.b.c.d.e", while IDs with four or
        // six dots come back unchanged.
        return productId.length() - productId.replace(".", "").length() == 5 ? productId.substring(0, productId.lastIndexOf(".")) : productId;
    }

    /**
     * Posts the subscriber's email, data source and both customer IDs through Volley, with an
     * Authorization header taken as is from the VHXHttpBasicAuthCredentials property. The response
     * is reduced to its status code as text and only logged, and errors are printed.
     */
    public static void saveSubscriberLogin(final String email, final String dataSource, final String sourceCustomerId, final String vidappCustomerId){

        String url = "https://streamhost.example/manage_your_apps_dev/api2_save_subscriber_login.php";
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e("VIDAPP", "Successfully saved user to subscriber table!");
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Authorization", LVATabUtilities.getAppProperty("VHXHttpBasicAuthCredentials"));
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                // Volley sends these pairs as the form body of the POST.
                Map<String, String> params = new HashMap<String, String>();
                params.put("appId", LVATabUtilities.getAppId());
                params.put("platform", "Android");
                params.put("email", email);
                params.put("dataSource", dataSource);
                params.put("sourceCustId", sourceCustomerId);
                params.put("customerId", vidappCustomerId);
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String responseString = "";

                if (response != null) {
                    // The returned text is the HTTP status code, such as "200", not the response
                    // body.
                    responseString = String.valueOf(response.statusCode);
                }

                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }
        };



        // Any cached entry for this URL is removed first, so the queue does not return an earlier
        // cached response for it.
        if (LVATabUtilities.volleyRequestQueue.getCache().get(url) != null) {
            LVATabUtilities.volleyRequestQueue.getCache().remove(url);
        }

        // The request runs on Volley's queue, and this method returns before it completes.
        LVATabUtilities.volleyRequestQueue.add(jsObjRequest);
    }

    /**
     * Closes the purchase screen and then the details screen with a back press when each is
     * loaded, then redraws the shown tab. A back press is issued only when its check passes, so a
     * missing screen does not pop an extra fragment.
     */
    public static void returnToAppAfterPurchaseComplete() {

        if (LVATabUtilities.purchaseScreenAlreadyLoaded()) {
            LVATabUtilities.mainActivity.onBackPressed();
        }

        if (LVATabUtilities.detailsScreenAlreadyLoaded()){
            LVATabUtilities.mainActivity.onBackPressed();
        }

        Utilities.detachAndAttachCurrentFragment();
    }

    public static String getCustomerEmail() {

        // Returns an empty string when no email has been saved by saveCustomerEmail.
        return LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).getString("CustomerEmail", "");
    }

    public static void saveCustomerEmail(String email) {

        LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).edit().putString("CustomerEmail", email).apply();

    }

    public static String getExternalCustomerID() {
        // Reads the "CustomerID" key that saveExternalCustomerID writes, or an empty string when
        // unset.
        return LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).getString("CustomerID", "");
    }

    public static void saveExternalCustomerID(String customerId) {

        LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).edit().putString("CustomerID", customerId).apply();
    }
}
