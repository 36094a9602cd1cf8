/*
 * Shows a modal purchase popup for one video and runs the sign-in, account-creation and
 * store-purchase flows that start from it. onCreateView looks up the video for videoId and passes
 * control to setUpPurchaseFragment. That method builds either the list of subscription, rental and
 * bundle buttons or, when one of the show* flags is set, a login or sign-up form. A view switch
 * sets a flag and then detaches and reattaches the fragment so the view is rebuilt; static fields
 * carry typed text, the chosen product and purchaser details across the rebuild. Network calls go
 * through Volley requests on the shared queue or through the integration classes, and their
 * callbacks show alerts, refresh the current fragment or back out of the purchase, details and
 * welcome screens through returnToAppAfterPurchaseComplete.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.common.AccountPicker;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseScreen extends LVAFragment {
    /**
     * Request code handed to startActivityForResult when the account picker opens;
     * onActivityResult only reads the returned account name when the incoming code equals this
     * value.
     */
    private final static int REQUEST_CODE_EMAIL = 1;
    // These static fields keep the name, email address and password a user entered while the fragment is refreshed
    public static String nameBeforeRefresh = "";
    public static String emailBeforeRefresh = "";
    public static String passwordBeforeRefresh = "";
    private static Boolean TAB_REFRESHED = true;
    private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    /**
     * Static, so these values belong to the class rather than one popup instance and stay set
     * after the fragment is detached, reattached or replaced. The rental login and
     * account-creation handlers below write them.
     */
    public static String emailAddressOfPurchaser = "";
    public static String nameOfPurchaser = "";
    public static String productBeingPurchased = "";
    /**
     * Lowercased ID of the rental last tapped. purchaseQueryReturned reads it after the server
     * query to choose between closing the popup and starting the store flow.
     */
    public static String rentalPurchaseProductID;
    /**
     * Filled from the account-creation response after every character other than digits and '.' is
     * stripped.
     */
    public static String newVidappCustomerId = "";

    /**
     * Pixel sizes derived from screen density at the start of setUpPurchaseFragment.
     * createPurchaseButton and createItemPurchase read them, so those helpers must only run after
     * that setup step, as they do inside the same method.
     */
    private int corner_radius;
    private int buttonCornerRadius;
    private int closeButtonWidth;
    private int detailsButtonWidth;
    private int buttonMargin;
    private int buttonPadding;
    private int layoutMargin;
    /**
     * Form fields are recreated on every rebuild of a form view and stay null until a form branch
     * runs. saveEmailPassword and onActivityResult catch the exception raised when one of them is
     * missing.
     */
    private EditText emailAddressET;
    private EditText passwordET;
    private EditText nameET;
    /**
     * Key into LVATabUtilities.vidAppVideos. It must be set with setVideoId before onCreateView
     * runs. The value "-1111" skips the thumbnail lookup.
     */
    public String videoId;
    public Video video;

    /**
     * These flags select the view that setUpPurchaseFragment builds. They are checked in the order
     * showLogin, showVHXLogin, showVHXAccountCreation, then either Pivotshare flag, and all false
     * gives the purchase-option list. They are instance fields, so the same instance keeps them
     * through a detach and attach.
     */
    public Boolean showLogin = false;
    public Boolean showVHXLogin = false;
    public Boolean showVHXAccountCreation = false;
    /**
     * Set to true when a login or sign-up request is sent. purchaseQueryReturned ignores its call
     * unless this is true.
     */
    public Boolean waitingForPurchaseQueryToReturn = false;
    public Boolean showPivotshareLogin = false;
    public Boolean showPivotshareLoginPurchase = false;
    /**
     * ARGB colours used for button fills, button text, the popup background and body text. They
     * are not assigned in this class and must be set before onCreateView; an unset int stays 0,
     * which draws as fully transparent black.
     */
    public int buttonFontHEX;
    public int buttonHEX;
    public int backgroundHEX;

    public int textHEX;

    /**
     * Background colour of each item row built by createItemPurchase, chosen from the colour
     * scheme in onCreateView.
     */
    private int colorItemPurchase = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The window is resized rather than panned while the soft keyboard is open, so the form
        // fields shrink into view; onDestroyView restores ADJUST_PAN.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Log.e("BRIDENO", "PurchaseScreen onCreateView");

        // Get video info
        video = LVATabUtilities.vidAppVideos.get(videoId);

        String colorTab = "Light";
        if (LVATabUtilities.appProperties.get("ColorScheme") != null)
            colorTab = LVATabUtilities.appProperties.get("ColorScheme");
        // A missing ColorScheme property or the value "Light" gives the light row colour #F5F5F5.
        // Any other value, for example "Dark", gives #222222.
        colorItemPurchase = (colorTab != null && !colorTab.equals("Light")) ? Color.parseColor("#222222") :
                Color.parseColor("#F5F5F5");

        // Set up purchase fragment
        return setUpPurchaseFragment(inflater, container);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView(){
        // Puts back the pan mode that was replaced when the view was created, so other screens are
        // not left in resize mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.e("BRIDENO", "PurchaseFragment onResume");

        super.onResume();
    }

    /**
     * Copies the three fields into the static *BeforeRefresh values so the next rebuild can refill
     * them. If any of the three fields has not been created yet, the NullPointerException is
     * caught and all three values are reset to empty, including any already copied before the
     * failure.
     */
    public void saveEmailPassword() {

        try {
            emailBeforeRefresh = emailAddressET.getText().toString();
            nameBeforeRefresh = nameET.getText().toString();
            passwordBeforeRefresh = passwordET.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
            emailBeforeRefresh = "";
            passwordBeforeRefresh = "";
            nameBeforeRefresh = "";
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.e("BRIDENO", "LVATabUtilities.getDeviceSizeCategory(LVATabUtilities.mainActivity) - " + LVATabUtilities.getDeviceSizeCategory());
    }


    /**
     * Runs on every onCreateView, so each detach and attach rebuilds every child view and listener
     * from the current flag values. It first derives the pixel sizes, then inflates
     * fragment_purchase, then fills in either the option list or a form, then sizes the popup for
     * the orientation, and last wires the close button. Returns the inflated root, which becomes
     * the fragment's view.
     */
    public ViewGroup setUpPurchaseFragment(LayoutInflater inflater, ViewGroup container) {
        Log.e("BRIDENO", "PurchaseScreen setUpPurchaseScreen");

        // Get screen size information
        int screenWidth = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity)[0];
        int screenHeight = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity)[1];

        // The larger and smaller screen dimensions feed the orientation-based width rules near the
        // end of this method.
        int largestDimension = Math.max(screenHeight, screenWidth);
        int smallestDimension = Math.min(screenHeight, screenWidth);

        // Set some layout values
        corner_radius = (int)(7 * LVATabUtilities.getScreenDensity());
        // Worked example at density 2.0: corner_radius 14 px, buttonCornerRadius 8,
        // closeButtonWidth and detailsButtonWidth 80, buttonMargin 4, buttonPadding 16. Each cast
        // to int truncates fractional densities, so at density 1.5 a radius of 7 becomes 10 px
        // rather than 10.5.
        buttonCornerRadius = (int)(4 * LVATabUtilities.getScreenDensity());
        closeButtonWidth = (int) (40 * LVATabUtilities.getScreenDensity());
        detailsButtonWidth = (int) (40 * LVATabUtilities.getScreenDensity());
        buttonMargin = (int)(2 * LVATabUtilities.getScreenDensity());
        buttonPadding = (int)(8 * LVATabUtilities.getScreenDensity());
        layoutMargin = LVATabUtilities.dpToPx(15);

        // Get layout
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_purchase, container, false);
        RelativeLayout fullScreenRL = (RelativeLayout)rootView.findViewById(R.id.fullScreenRL);
        RelativeLayout mainRL = (RelativeLayout)rootView.findViewById(R.id.mainRL);
        TextView videoTitle = (TextView)rootView.findViewById(R.id.videoTitle);
        TextView purchasePopupTextView1 = (TextView)rootView.findViewById(R.id.purchasePopupTextView1);
        TextView purchasePopupTextView2 = (TextView)rootView.findViewById(R.id.purchasePopupTextView2);
        TextView purchasePopupTextView3 = (TextView)rootView.findViewById(R.id.purchasePopupTextView3);
        RelativeLayout rlParent = (RelativeLayout)rootView.findViewById(R.id.rlParent);
        RelativeLayout relativeLayoutWithBottomPadding = (RelativeLayout)rootView.findViewById(R.id.relativeLayoutWithBottomPadding);
        // Top padding is half the close-button width (40 px at density 2.0). Bottom padding equals
        // the tab bar height.
        relativeLayoutWithBottomPadding.setPadding(0, closeButtonWidth / 2, 0, LVATabUtilities.getTabBarHeight());
        final LinearLayout purchaseButtonLL = (LinearLayout)rootView.findViewById(R.id.purchaseButtonLL);
        // The 15 dp side padding applies to form views and to rental-only lists; the
        // parent-product loop sets it back to zero so item rows span the full width.
        purchaseButtonLL.setPadding(layoutMargin, 0, layoutMargin, 0);

        // Fade out the background on the main activity
        fullScreenRL.setBackgroundColor(Color.parseColor("#CC000000"));

        // Get the thumbnail
        final RoundedImageView thumbnail = (RoundedImageView)rootView.findViewById(R.id.thumbnail);

        // A null video, thumbnail map entry or resulting URL anywhere in this block raises a
        // NullPointerException. The handler only logs it, so the popup opens with an empty
        // thumbnail.
        try {
            // If this fragment was initialized with a video
            if (!videoId.equals("-1111")) {
                // Selection order, traced: with medium and large present the URL is large; with
                // only medium it is medium; with large and source but no medium it is source,
                // because large is only consulted after medium was found. A null thumbnail map
                // falls back to getThumbnailSource.
                String thumbURL = "";

                if(video.getThumbnails() != null) {

                    // Try to get the medium sized thumbnail
                    if(video.getThumbnails().get("medium") != null)
                        thumbURL = video.getThumbnails().get("medium");

                    // If the medium thumbnail was found, prefer the large one when available
                    if(!thumbURL.equals(""))
                        if(video.getThumbnails().get("large") != null)
                            thumbURL = video.getThumbnails().get("large");

                    // If nothing was found, use the source thumbnail
                    if(thumbURL.equals(""))
                        thumbURL = video.getThumbnails().get("source");

                } else {
                    thumbURL = video.getThumbnailSource();
                }

                // Make sure thumbURL is not a relative path
                if (!thumbURL.startsWith("http"))
                    thumbURL = "http://images.example/" + LVATabUtilities.getAppId() + "/images/" + thumbURL;

                // showImageItem defers the load until the view has a measured width. Only the top
                // two corners are rounded, so the image lines up with the rounded top edge of the
                // popup background.
                showImageItem(thumbURL, 0, thumbnail);

                thumbnail.setCornerRadius(corner_radius, corner_radius, 0, 0);
            }
        } catch (NullPointerException npe) {
            Log.e("BRIDENO", "No thumbnail for this purchase fragment.");
            npe.printStackTrace();
        }

        // Set values for dynamic view components
        PaintDrawable roundedCornerBackground = new PaintDrawable(backgroundHEX);
        // Rounded background in backgroundHEX, drawn with the same radius as the thumbnail's top
        // corners.
        roundedCornerBackground.setCornerRadius(corner_radius);
        mainRL.setBackground(roundedCornerBackground);
        videoTitle.setTextColor(textHEX);
        purchasePopupTextView1.setTextColor(textHEX);
        purchasePopupTextView1.setText(LVATabUtilities.getLocalizedString("Which option would you like to purchase?"));
        purchasePopupTextView2.setTextColor(textHEX);
        purchasePopupTextView2.setText(LVATabUtilities.getLocalizedString("Once purchased, this video will be available to stream and download to any Android device."));

        // In landscape the title is inset by two details-button widths on each side, 160 px each
        // at density 2.0.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            videoTitle.setPadding(detailsButtonWidth * 2, 0, detailsButtonWidth * 2, 0);

        // If we're not waiting for a purchase flow to return
        if  (
                !showLogin
                && !showVHXLogin
                && !showVHXAccountCreation
                && !showPivotshareLogin
                && !showPivotshareLoginPurchase
            )
        {

            // Default view: no form flag is set, so the popup lists what can be bought for this
            // video.
            videoTitle.setText(video.getTitle());

            // Show sign in only for Pivotshare
            if (LVATabUtilities.getDataSource().equals("Pivotshare")) {
                purchasePopupTextView3.setVisibility(View.VISIBLE);
                purchasePopupTextView3.setTextColor(textHEX);
                purchasePopupTextView3.setText(Html.fromHtml(LVATabUtilities.getLocalizedString("Already have an account? <u>Sign in.</u>")));

                // Tapping the link sets showPivotshareLoginPurchase and reattaches this fragment,
                // which rebuilds it as the Pivotshare sign-in form. If
                // appOffersSignInToUnlockContent also holds, the listener set further down
                // replaces this one.
                purchasePopupTextView3.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                showPivotshareLoginPurchase = true;
                                PurchaseScreen detachedFragment = PurchaseScreen.this;
                                getFragmentManager().beginTransaction().detach(detachedFragment).attach(detachedFragment).commit();
                            }
                        }
                );
            }

            Log.e("BRIDENO", "Checking purchase options for - " + video.getProductId());

            // Rental product IDs linked to the video's product; an empty list means no rental rows
            // are added.
            List<String> rentalOptions = Utilities.rentalOptionsForProductID(video.getProductId());

            // Determine if rental options are available
            Boolean rentalOptionsAvailable = false;
            if(rentalOptions.size() > 0)
                rentalOptionsAvailable = true;

            // Get purchase status from SharedPreferences
            SharedPreferences prefs = LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE);
            Boolean alreadyMadeAPurchase = prefs.getBoolean("AlreadyMadeAPurchase", false);
            // True when the video belongs to at least one bundle or subscription product, which is
            // also the precondition for indexing parentProducts[0] below.
            Boolean parentProductAvailableForPurchase = (Utilities.videoBundleOptions(video.getVideoId()).size() > 0) ? true : false;

            Log.e("BRIDENO", "alreadyMadeAPurchase - " + alreadyMadeAPurchase);
            Log.e("BRIDENO", "parentProductAvailableForPurchase - " + parentProductAvailableForPurchase);

            // Set up parent product purchase button
            ArrayList<View> bundlePurchaseButtons = new ArrayList<>();

            Log.e("BRIDENO", "parentProductAvailableForPurchase is - " + parentProductAvailableForPurchase);
            if (parentProductAvailableForPurchase) {
                // The bundle option list is converted to an array of product IDs; each entry
                // becomes one item row.
                String[] parentProducts = Utilities.videoBundleOptions(video.getVideoId()).toArray(new String[Utilities.videoBundleOptions(video.getVideoId()).size()]);
                Boolean anyVHXSubscriptionProducts = false;

                // If parent products exist, show as many buttons as necessary
                if (!parentProducts[0].equals("")) {
                    Boolean onlySubscriptionProducts = true;

                    // Remove the padding so the product items fill the width
                    purchaseButtonLL.setPadding(0,0,0,0);

                    // Add one button for each parent product
                    for(int parentProductIndex = 0; parentProductIndex < parentProducts.length; parentProductIndex++) {

                        Log.e("BRIDENO", "parentProducts[" + parentProductIndex + "]");
                        Log.e("BRIDENO", "parentProducts[" + parentProductIndex + "] - " + parentProducts[parentProductIndex]);

                        // For a subscription the row text is its localized display text, plus the
                        // trial text in brackets when getSubscriptionTrial is not "0", plus the
                        // product name on a second, smaller line. Example: display Monthly, trial
                        // Free trial, name Gold gives "Monthly (Free trial)<br
                        // /><small>Gold</small>", which Html.fromHtml renders as two lines. Other
                        // product types show just the display name.
                        final Product parentProduct = LVATabUtilities.getProduct(parentProducts[parentProductIndex]);
                        String parentProductBuyButtonText = "";
                        if (parentProduct.getProductType().equals("subscription")) {
                            parentProductBuyButtonText = LVATabUtilities.getLocalizedString(parentProduct.getSubscriptionDisplay());

                            // Handle free trial, if selected
                            if (!parentProduct.getSubscriptionTrial().equals("0"))
                                parentProductBuyButtonText += " (" + LVATabUtilities.getLocalizedString(parentProduct.getTrialDisplay()) + ")";

                            parentProductBuyButtonText += "<br /><small>" + parentProduct.getDisplayName() + "</small>";

                            anyVHXSubscriptionProducts = true;
                        } else {
                            parentProductBuyButtonText = parentProduct.getDisplayName();
                            onlySubscriptionProducts = false;
                        }

                        // Save product name for Iabhelper
                        final String parentProductID = parentProducts[parentProductIndex].toLowerCase();

                        final View buyParentProductButton = createItemPurchase(parentProductBuyButtonText,parentProduct.getPrice());

                        // The row dispatches by data source at click time: Pivotshare apps go
                        // through purchaseProductPivotshare, which may ask for a sign-in first,
                        // and all others go through purchaseProduct.
                        buyParentProductButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Start a parent product purchase using IAB Helper
                                if(!LVATabUtilities.getDataSource().equals("Pivotshare"))
                                    purchaseProduct(parentProductID);
                                else
                                    purchaseProductPivotshare(parentProductID);
                            }
                        });

                        // Subscription buttons are added right away; other bundle buttons are added after the rental buttons
                        if (parentProduct.getProductType().equals("subscription"))
                            purchaseButtonLL.addView(buyParentProductButton);
                        else bundlePurchaseButtons.add(buyParentProductButton);

                        // This option is available for subscription products alone
                        if (anyVHXSubscriptionProducts && onlySubscriptionProducts) {
                            // The heading is rewritten on each loop pass. onlySubscriptionProducts
                            // becomes false for good at the first non-subscription product.
                            // Traced: with [subscription, bundle] it reads "Subscribe now" after
                            // pass one and "Subscribe or Purchase" after pass two; with [bundle,
                            // subscription] only the second text is set; with bundles alone the
                            // heading is never changed.
                            videoTitle.setText(LVATabUtilities.getLocalizedString("Subscribe now"));
                            purchasePopupTextView1.setText(LVATabUtilities.getLocalizedString("For unlimited access to the %@ vid-app.").replace("%@",
                                    LVATabUtilities.getLocalizedString(LVATabUtilities.appProperties.get("AndroidTitle"))));
                        } else if(anyVHXSubscriptionProducts)  {
                            videoTitle.setText(LVATabUtilities.getLocalizedString("Subscribe or Purchase"));
                            purchasePopupTextView1.setText(LVATabUtilities.getLocalizedString("This video can be purchased or unlocked as part of a subscription bundle."));

                        }

                    }
                }
            }

            // Rental options are only offered when we're NOT using Pivotshare
            if (!LVATabUtilities.getDataSource().equals("Pivotshare"))
                if (rentalOptionsAvailable) {
                    Log.e("BRIDENO", "Setting up rental options!");
                    // Show as many buttons as necessary
                    for (int rentalOptionsIndex = 0; rentalOptionsIndex < rentalOptions.size(); rentalOptionsIndex++) {
                        Log.e("BRIDENO", "rentalOptions[" + rentalOptionsIndex + "] - " + rentalOptions.get(rentalOptionsIndex));
                        // Price and display name are read from the product record for each rental
                        // ID; createItemPurchase localizes the price and leaves the layout's
                        // default price text when it is empty.
                        final String rentalProductPrice = LVATabUtilities.getProduct(rentalOptions.get(rentalOptionsIndex)).getPrice();
                        final String rentalProductTitle = LVATabUtilities.getProduct(rentalOptions.get(rentalOptionsIndex)).getDisplayName();

                        // Final variable (must be final to be used inside the OnClick listener below)
                        final String finalRentalProductID = rentalOptions.get(rentalOptionsIndex).toLowerCase();

                        final View buyRentalProductButton = createItemPurchase(rentalProductTitle,rentalProductPrice);

                        // Set button on click handler
                        buyRentalProductButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.e("BRIDENO", "Rental purchase - " + finalRentalProductID);

                                // Stored statically so the login flow and purchaseQueryReturned
                                // can still reach this rental after the view is rebuilt.
                                rentalPurchaseProductID = finalRentalProductID.toLowerCase();

                                // Check if we know this user's email address
                                if (LVATabUtilities.getEmail().equals("No Email Address Found")) {
                                    // getEmail returns this fixed text when no address is known;
                                    // the rental then waits for the email form instead of opening
                                    // the store.
                                    showLoginScreen();
                                } else {
                                    // IAB Helper may be in the middle of its own launchPurchaseFlow. If so, we need to end it.
                                    if (LVATabUtilities.iabHelper != null)
                                        LVATabUtilities.iabHelper.flagEndAsync();

                                    // 10001 is the request code and "" the payload passed to the
                                    // billing helper's purchase flow; the result is delivered to
                                    // Utilities.purchaseFinishedListener.
                                    LVATabUtilities.iabHelper.launchPurchaseFlow(LVATabUtilities.mainActivity, rentalPurchaseProductID, 10001, Utilities.purchaseFinishedListener, "");

                                }
                            }
                        });

                        purchaseButtonLL.addView(buyRentalProductButton);

                    }
                }

            // Final row order is subscription rows, then rental rows, then non-subscription bundle
            // rows, because bundle rows were held back in bundlePurchaseButtons until now.
            for(View button : bundlePurchaseButtons) {
                purchaseButtonLL.addView(button);
            }

            if (Utilities.appOffersSignInToUnlockContent()) {
                // Reuses the third text line as a sign-in link that switches to the VHX email
                // login form.
                purchasePopupTextView3.setVisibility(View.VISIBLE);
                purchasePopupTextView3.setTextColor(textHEX);
                purchasePopupTextView3.setText(Html.fromHtml(LVATabUtilities.getLocalizedString("Already have an account? <u>Sign in.</u>")));

                purchasePopupTextView3.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                showVHXLoginScreen();
                            }
                        }
                );
            }

        } else {

            // Rental sign-up form: one email field plus a Login button. The field can only be
            // filled from the Google account picker.
            if (showLogin) {
                // Show filler text
                videoTitle.setText(getResources().getString(R.string.rental_signup_main_text));
                purchasePopupTextView1.setText(getResources().getString(R.string.rental_signup_sub_text));
                purchasePopupTextView2.setVisibility(View.GONE);

                // Show email address text field
                emailAddressET = new EditText(LVATabUtilities.context);
                emailAddressET.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT ,RelativeLayout.LayoutParams.MATCH_PARENT));
                emailAddressET.setHint(getResources().getString(R.string.email_address));
                // A non-focusable EditText takes no keyboard input; a tap runs the click listener
                // below, and the chosen account arrives through onActivityResult.
                emailAddressET.setFocusable(false);
                emailAddressET.setTextColor(textHEX);
                emailAddressET.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                emailAddressET.setText(emailBeforeRefresh);
                emailAddressET.setPadding(25, 20, 25, 20);

                // Show email address picker when opened
                emailAddressET.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Log.e("BRIDENO", "Email clicked!");
                            // The picker is limited to accounts of type "com.google" and always
                            // prompts. If no activity can handle the intent, the exception is
                            // swallowed and the tap does nothing.
                            Intent i = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
                            startActivityForResult(i, REQUEST_CODE_EMAIL);
                        } catch (ActivityNotFoundException e) {

                        }
                    }
                });

                // Show login button
                final TextView loginButton = createPurchaseButton("Login");
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("BRIDENO", "Login! Email is - " + emailAddressET.getText().toString());

                        // An empty or invalid address only shows an alert; nothing is saved or
                        // sent and the form stays as it is.
                        if (emailAddressET.getText().toString().equals("") || !LVATabUtilities.isEmailValid(emailAddressET.getText().toString())) {
                            new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                    .setTitle("Please enter an email address!")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        } else {
                            // Save email address for rental purchases that occur after the app resumes
                            LVATabUtilities.emailAddressET = emailAddressET.getText().toString();
                            emailAddressOfPurchaser = LVATabUtilities.emailAddressET;

                            // Save email address to SharedPreferences
                            Utilities.saveCustomerEmail(emailAddressET.getText().toString());

                            // The address is saved in LVATabUtilities.emailAddressET,
                            // emailAddressOfPurchaser and SharedPreferences before the server
                            // query starts. Clearing showLogin does not rebuild the view, so the
                            // spinner stays until something else refreshes the fragment; the next
                            // rebuild then shows the option list.
                            Log.e("BRIDENO", "Sending purchase query!");

                            // Check purchase data from the server
                            LVATabUtilities.updateRentalIAPStatusesFromVidappServer();

                            // Show loading icon (hiding login fields or button feels more professional and prevents double clicks)
                            purchaseButtonLL.removeAllViews();
                            // Replacing every child of the button column with a spinner removes
                            // the field and button, so the query cannot be sent twice from this
                            // view.
                            final ProgressBar loadingIcon = new ProgressBar(LVATabUtilities.context);
                            loadingIcon.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));

                            purchaseButtonLL.addView(loadingIcon);

                            // No longer show login
                            showLogin = false;

                            // Arms purchaseQueryReturned, which then checks
                            // rentalPurchaseProductID once the rental status query reports back.
                            waitingForPurchaseQueryToReturn = true;
                        }
                    }
                });

                // Set up margin above button
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)loginButton.getLayoutParams();
                // The cast holds because createPurchaseButton gives every button LinearLayout
                // params; the 10 dp top margin is 20 px at density 2.0.
                params.topMargin = (int)(10 * LVATabUtilities.getScreenDensity());

                // Add objects
                purchaseButtonLL.addView(emailAddressET);
                purchaseButtonLL.addView(loginButton);

            } else if (showVHXLogin) {
                Log.e("BRIDENO", "Showing VHX login!");
                // The email login hides the thumbnail and, unlike the rental form, accepts typed
                // input.
                thumbnail.setVisibility(View.GONE);
                // Show filler text
                videoTitle.setText(getResources().getString(R.string.vhx_login_main_text));
                purchasePopupTextView1.setText(getResources().getString(R.string.vhx_login_sub_text_1) + " " + LVATabUtilities.getAppProperty("AndroidTitle") + " " + getResources().getString(R.string.vhx_login_sub_text_2));
                purchasePopupTextView2.setVisibility(View.GONE);

                // Show email address text field
                emailAddressET = new EditText(LVATabUtilities.context);
                emailAddressET.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT ,RelativeLayout.LayoutParams.MATCH_PARENT));
                emailAddressET.setHint(getResources().getString(R.string.email_address));
                emailAddressET.setHintTextColor(Color.LTGRAY);
                emailAddressET.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                emailAddressET.setText(emailBeforeRefresh);
                emailAddressET.setTextColor(textHEX);
                emailAddressET.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                emailAddressET.setPadding(25, 20, 25, 20);
                // Outline shared by the form fields: transparent fill, a 4 px corner radius and a
                // 1 px light-gray stroke, both in raw pixels rather than density-scaled.
                GradientDrawable emailAddressBackground = new GradientDrawable();
                emailAddressBackground.setColor(Color.TRANSPARENT);
                emailAddressBackground.setCornerRadius(4);
                emailAddressBackground.setStroke(1,Color.LTGRAY);
                emailAddressET.setBackground(emailAddressBackground);

                // Show login button
                final TextView loginButton = createPurchaseButton("Login");
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("BRIDENO", "Login! Email is - " + emailAddressET.getText().toString());

                        // Validation runs first; the request is only built when the field holds a
                        // valid address.
                        if (emailAddressET.getText().toString().equals("") || !LVATabUtilities.isEmailValid(emailAddressET.getText().toString())) {
                            new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                    .setTitle("Please enter a valid email address!")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        } else {
                            // Check to see if this is a VHX or Kajabi Customer
                            if (LVATabUtilities.appProperties.get("VHXAPI") != null || LVATabUtilities.getDataSource().equals("Pivotshare")) {
                                // Save email address for rental purchases that occur after the app resumes
                                LVATabUtilities.emailAddressET = emailAddressET.getText().toString();

                                // Save email address to SharedPreferences
                                Utilities.saveCustomerEmail(emailAddressET.getText().toString());

                                // Taken when a VHXAPI property exists or the data source is
                                // Pivotshare; the address is saved before the lookup so it is kept
                                // whatever the result.
                                Log.e("BRIDENO", "Sending VHX login!");
                                String url = "https://api.vhx.tv/customers?email=" + Uri.encode(emailAddressET.getText().toString());
                                JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                Log.e("BRIDENO", "Response for VHX Login - " + response.toString());

                                                try {
                                                    // The lookup succeeds only when _embedded.customers
                                                    // holds exactly one entry. Zero or several matches
                                                    // show "Login Failed"; missing keys throw a
                                                    // JSONException that is only logged.
                                                    JSONObject embedded = response.getJSONObject("_embedded");
                                                    JSONArray customersForThisEmail = embedded.getJSONArray("customers");

                                                    Log.e("BRIDENO", "customersForThisEmail - " + customersForThisEmail);

                                                    if (customersForThisEmail.length() == 1) {
                                                        Log.e("BRIDENO", "Email match! Sending email to confirm login.");

                                                        try {
                                                            // Save VHX ID for this customer
                                                            String customerID = customersForThisEmail.getJSONObject(0).getString("id");
                                                            Log.e("BRIDENO", "Customer ID - " + customerID);

                                                            // Save the logged-in email address
                                                            Utilities.saveCustomerEmail(emailAddressET.getText().toString());
                                                            Utilities.saveExternalCustomerID(customerID);

                                                            // Check for VHX purchased products
                                                            IntegrationVHX.getVHXData("checkVHXPurchasedProducts");

                                                            Utilities.saveSubscriberLogin(Utilities.getCustomerEmail(), LVATabUtilities.getDataSource(), customerID, "");

                                                            waitingForPurchaseQueryToReturn = false;

                                                            Log.e("BRIDENO", "Login complete! Pressing back if necessary to remove login and details screens!");

                                                            returnToAppAfterPurchaseComplete();

                                                            // Alert user that we successfully logged in
                                                            new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                                                    .setTitle("Success!")
                                                                    .setMessage("Thanks for signing in!")
                                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            LVATabUtilities.detachAndAttachCurrentFragment();
                                                                        }
                                                                    })
                                                                    .show();

                                                        } catch (final Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        Log.e("BRIDENO", "Email not found!");

                                                        // Alert user that no account was found for this email address
                                                        new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                                                .setTitle("Login Failed")
                                                                .setMessage("Sorry, we can't find a user with that email address.")
                                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // Dismissing the failure alert clears the waiting
                                                                        // flag and refreshes the current fragment.
                                                                        waitingForPurchaseQueryToReturn = false;
                                                                        Utilities.detachAndAttachCurrentFragment();
                                                                    }
                                                                })
                                                                .show();
                                                    }
                                                }
                                                catch (final Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.e("BRIDENO", "VHX Login JSON Request Error");

                                        // The exact class is compared, so only a NoConnectionError
                                        // shows the offline alert; every other error is just
                                        // printed.
                                        if (error.getClass().equals(NoConnectionError.class)) {

                                            // Show alert to user
                                            new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                                    .setTitle("Can't connect to the internet.")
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
                                }
                                ) {

                                    @Override
                            /** Passing some request headers* */
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        HashMap<String, String> headers = new HashMap<String, String>();
                                        // The Authorization header carries the
                                        // VHXHttpBasicAuthCredentials app property unchanged.
                                        headers.put("Authorization", LVATabUtilities.getAppProperty("VHXHttpBasicAuthCredentials"));

                                        return headers;
                                    }
                                };

                                // Add this request to the Volley request queue
                                LVATabUtilities.volleyRequestQueue.add(jsObjRequest);

                                // Show loading icon (hiding login fields or button feels more professional and prevents double clicks)
                                purchaseButtonLL.removeAllViews();
                                // Spinner swap as in the rental form; it blocks a second tap while
                                // the lookup runs.
                                final ProgressBar loadingIcon = new ProgressBar(LVATabUtilities.context);
                                loadingIcon.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));

                                purchaseButtonLL.addView(loadingIcon);

                                waitingForPurchaseQueryToReturn = true;
                            } else if (LVATabUtilities.appBasicInfo != null && LVATabUtilities.appBasicInfo.get("DataSource") != null && LVATabUtilities.appBasicInfo.get("DataSource").equals("Kajabi")) {
                                // Save email address to SharedPreferences
                                Utilities.saveCustomerEmail(emailAddressET.getText().toString());

                                // Reached only when the VHX branch is not taken and appBasicInfo
                                // names Kajabi as its DataSource. IntegrationKajabi.getCustomer
                                // gets the address and this view's context. When neither branch
                                // matches, the click ends after validation with nothing sent.
                                Log.e("BRIDENO", "Sending Kajabi login!");
                                Log.e("BRIDENO", "productBeingPurchased - " + productBeingPurchased);
                                Log.e("BRIDENO", "LVATabUtilities.getProduct(productBeingPurchased) - " + LVATabUtilities.getProduct(productBeingPurchased));

                                IntegrationKajabi.getCustomer(emailAddressET.getText().toString(), purchaseButtonLL.getContext());

                                // Show loading icon (hiding login fields or button feels more professional and prevents double clicks)
                                purchaseButtonLL.removeAllViews();
                                final ProgressBar loadingIcon = new ProgressBar(LVATabUtilities.context);
                                loadingIcon.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));

                                purchaseButtonLL.addView(loadingIcon);

                            }
                        }
                    }
                });

                // Set up margin above button
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)loginButton.getLayoutParams();
                // Same 10 dp top gap as in the rental form, here computed through dpToPx.
                params.setMargins(0, LVATabUtilities.dpToPx(10), 0, 0);

                // Add objects
                purchaseButtonLL.addView(emailAddressET);
                purchaseButtonLL.addView(loginButton);

            } else if (showVHXAccountCreation) {
                // Show filler text
                videoTitle.setText("");
                // Account-creation form: name field, email field and a Create Account button.
                purchasePopupTextView1.setText("Please create an account to subscribe.");
                purchasePopupTextView2.setVisibility(View.GONE);

                // Show name text field
                nameET = new EditText(LVATabUtilities.context);
                nameET.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.MATCH_PARENT));
                nameET.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                nameET.setHint("Name");
                nameET.setHintTextColor(Color.LTGRAY);
                nameET.setText(nameBeforeRefresh);
                nameET.setTextColor(textHEX);
                nameET.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                nameET.setPadding(25, 20, 25, 20);

                // One drawable instance serves as the background of both the name and the email
                // field.
                GradientDrawable emailAddressBackground = new GradientDrawable();
                emailAddressBackground.setColor(Color.TRANSPARENT);
                emailAddressBackground.setCornerRadius(4);
                emailAddressBackground.setStroke(1,Color.LTGRAY);

                nameET.setBackground(emailAddressBackground);

                // Show email address text field
                emailAddressET = new EditText(LVATabUtilities.context);
                emailAddressET.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.MATCH_PARENT));
                emailAddressET.setHint(getResources().getString(R.string.email_address));
                emailAddressET.setHintTextColor(Color.LTGRAY);
                emailAddressET.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                emailAddressET.setText(emailBeforeRefresh);
                emailAddressET.setTextColor(textHEX);
                emailAddressET.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                emailAddressET.setPadding(25, 20, 25, 20);

                emailAddressET.setBackground(emailAddressBackground);

                // Set up margin above email field
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)emailAddressET.getLayoutParams();
                // 5 dp gap between the name and email fields, 10 px at density 2.0.
                params.topMargin = (int)(5 * LVATabUtilities.getScreenDensity());

                // Show account creation button
                final TextView loginButton = createPurchaseButton("Create Account");
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("BRIDENO", "Login! Email is - " + emailAddressET.getText().toString());

                        // Checks run in order, name then email, and the first failure shows its
                        // alert and stops the click.
                        if (nameET.getText().toString().equals("")) {
                            new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                    .setTitle("Please enter your name before proceeding!")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();

                        } else if (emailAddressET.getText().toString().equals("") || !LVATabUtilities.isEmailValid(emailAddressET.getText().toString())) {
                            new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                    .setTitle("Please enter a valid email address before proceeding!")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        } else {
                            // Save email address for rental purchases that occur after the app resumes
                            LVATabUtilities.emailAddressET = emailAddressET.getText().toString();
                            LVATabUtilities.nameET = nameET.getText().toString();

                            // Save email address to SharedPreferences
                            Utilities.saveCustomerEmail(emailAddressET.getText().toString());

                            Log.e("BRIDENO", "Sending account creation!");
                            String url = "https://apps.example/manage_your_apps_dev/api2_save_customer.php";
                            // Body fields are email, name, source "VHX" and appId. A failure in
                            // put is only printed, so the body may then be sent with fewer fields.
                            JSONObject jsonBody = new JSONObject();
                            try {
                                jsonBody.put("email", emailAddressET.getText().toString());
                                jsonBody.put("name", nameET.getText().toString());
                                jsonBody.put("source", "VHX");
                                jsonBody.put("appId", LVATabUtilities.getAppId());
                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                            // Captured as a final string so the anonymous request subclass can
                            // return its bytes from getBody.
                            final String requestBody = jsonBody.toString();

                            // A StringRequest is used so that parseNetworkResponse below can
                            // decide what the success listener receives.
                            StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            Log.e("BRIDENO", "Response for VidApp new account creation - " + response.toString());

                                            // Save information for purchase fragment
                                            nameOfPurchaser = nameET.getText().toString();
                                            // The listener receives the status-code string
                                            // produced by parseNetworkResponse. The replaceAll on
                                            // the next line deletes every character other than
                                            // digits and '.', so "201" stays "201" and "a1.2b"
                                            // would become "1.2".
                                            emailAddressOfPurchaser = emailAddressET.getText().toString();

                                            // Keep only the digits of the response
                                            newVidappCustomerId = response.replaceAll("[^\\d.]", "");

                                            // productBeingPurchased was set by purchaseProduct
                                            // before the form appeared, so the purchase the user
                                            // started continues once the account request returns.
                                            // The popup and the screens behind it are backed out
                                            // afterwards.
                                            Utilities.launchPurchaseFlow(productBeingPurchased);

                                            returnToAppAfterPurchaseComplete();
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e("BRIDENO", "VHX Login JSON Request Error");

                                    if (error.getClass().equals(NoConnectionError.class)) {

                                        // Show alert to user
                                        new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                                .setTitle("Can't connect to the internet.")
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
                            }
                            ) {

                                @Override
                            /** Passing some request headers* */
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    HashMap<String, String> headers = new HashMap<String, String>();
                                    headers.put("Authorization", LVATabUtilities.getAppProperty("VHXHttpBasicAuthCredentials"));

                                    return headers;
                                }

                                @Override
                                public String getBodyContentType() {
                                    // Declares a JSON body so the server reads the UTF-8 bytes
                                    // from getBody as JSON.
                                    return "application/json; charset=utf-8";
                                }

                                @Override
                                public byte[] getBody() throws AuthFailureError {
                                    try {
                                        // The JSON text is sent as UTF-8 bytes; if that encoding
                                        // were unsupported, the failure is logged and no body is
                                        // sent.
                                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                                    } catch (UnsupportedEncodingException uee) {
                                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                                        return null;
                                    }
                                }

                                @Override
                                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                                    // Only the HTTP status code is kept, as a decimal string such
                                    // as "200"; a null response gives "".
                                    String responseString = "";
                                    if (response != null) {
                                        // can get more details such as response.headers
                                        responseString = String.valueOf(response.statusCode);
                                    }

                                    return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                                }
                            };

                            // Add this request to the Volley request queue
                            LVATabUtilities.volleyRequestQueue.add(jsObjRequest);

                            // Show loading icon (hiding login fields or button feels more professional and prevents double clicks)
                            purchaseButtonLL.removeAllViews();
                            final ProgressBar loadingIcon = new ProgressBar(LVATabUtilities.context);
                            loadingIcon.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));

                            purchaseButtonLL.addView(loadingIcon);

                            // Arms the waiting flag, as the other form submissions do.
                            waitingForPurchaseQueryToReturn = true;
                        }
                    }
                });

                // Set up margin above button
                LinearLayout.LayoutParams loginButtonParams = (LinearLayout.LayoutParams)loginButton.getLayoutParams();
                // Same 10 dp gap above the button as in the other forms.
                loginButtonParams.topMargin = (int)(10 * LVATabUtilities.getScreenDensity());

                // Add objects
                purchaseButtonLL.addView(nameET);
                purchaseButtonLL.addView(emailAddressET);
                purchaseButtonLL.addView(loginButton);
            } else if (showPivotshareLogin || showPivotshareLoginPurchase) {
                // Both Pivotshare flags share one builder, which decides between the
                // create-account and sign-in variants itself.
                loginWithPivotshare(videoTitle, purchasePopupTextView1, purchasePopupTextView2, purchasePopupTextView3, purchaseButtonLL);
            }
        }

        // Adjust layout based on device orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            // Portrait sizing uses the smaller screen dimension. Example: 360 × density 2.0 = 720,
            // which is over 500, so the popup is fixed at 400 × 2.0 = 800 px wide; 200 × 2.0 = 400
            // is under 500, so the popup keeps its own width with 15 dp margins on every side.
            if ((smallestDimension * LVATabUtilities.getScreenDensity()) > 500.0F) {
                // Constrain popup to set DP
                Log.e("BRIDENO", "Greater than 300dp!");
                int popupWidth = (int)(400 * LVATabUtilities.getScreenDensity());
                rlParent.getLayoutParams().width = popupWidth;

            } else {
                Log.e("BRIDENO", "Smaller than 300dp!");

                // Add some margins
                ((RelativeLayout.LayoutParams)rlParent.getLayoutParams()).setMargins(layoutMargin, layoutMargin, layoutMargin, layoutMargin);
            }

        } else {

            // In landscape, hide the thumbnail
            thumbnail.setVisibility(View.GONE);

            // Landscape applies the same 500 threshold to the larger dimension, after hiding the
            // thumbnail.
            if ((largestDimension * LVATabUtilities.getScreenDensity()) > 500.0F) {
                // Constrain popup to set DP
                Log.e("BRIDENO", "Greater than 300dp!");
                int popupWidth = (int)(400 * LVATabUtilities.getScreenDensity());
                rlParent.getLayoutParams().width = popupWidth;

            } else {
                Log.e("BRIDENO", "Smaller than 300dp!");

                // Add some margins
                ((RelativeLayout.LayoutParams)rlParent.getLayoutParams()).setMargins(layoutMargin, layoutMargin, layoutMargin, layoutMargin);
            }

        }

        // Add padding to popup
        mainRL.setPadding(0, 0, 0, (int)(40*LVATabUtilities.getScreenDensity()));
        // 40 dp of space under the content inside the popup, and buttonPadding (16 px at density
        // 2.0) around the dimmed full-screen backdrop.
        fullScreenRL.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

        // Position the close button
        final ImageButton closeButton = (ImageButton)rootView.findViewById(R.id.closeButton);
        // The close button is a square one closeButtonWidth across, with an equal right margin.
        RelativeLayout.LayoutParams closeButtonLayoutParams = ((RelativeLayout.LayoutParams)closeButton.getLayoutParams());
        closeButtonLayoutParams.width = closeButtonWidth;
        closeButtonLayoutParams.height = closeButtonWidth;
        closeButtonLayoutParams.setMargins(0, 0, closeButtonWidth, 0);

        // Focus goes to the close button rather than to the first form field.
        closeButton.requestFocus();

        // Create the round button background
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        // Round backdrop in the button colour; the icon is tinted white on top of it.
        drawable.setIntrinsicWidth(closeButtonWidth);
        drawable.getPaint().setColor(buttonHEX);

        closeButton.setBackground(drawable);
        closeButton.setColorFilter(Color.WHITE);
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Padding of one third per side, using integer division: 80 / 3 = 26 px at density 2.0,
        // leaving 28 px for the icon.
        closeButton.setPadding(closeButtonWidth / 3, closeButtonWidth / 3, closeButtonWidth / 3, closeButtonWidth / 3);

        closeButton.setImageResource(R.drawable.delete_filled);

        // Add on click listener
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("BRIDENO","Closing purchase fragment!");

                // Closing removes this fragment from the current tab by its tag and hides any open
                // keyboard.
                LVATabUtilities.removeFragmentFromCurrentViewPagerTab("PurchaseScreen");

                LVATabUtilities.hideKeyboard();
            }
        });

        return rootView;

    }

    /**
     * Builds a JSON body with the VHXClientID and VHXClientSecret app properties and the given
     * address, sends it as a Volley request and only logs the response or the error. Any exception
     * while building the request is printed and nothing is queued.
     */
    public void sendVHXLoginConfirmationEmail(String email) {
        Log.e("BRIDENO","sendVHXLoginConfirmationEmail");

        try {
            String url = "https://www.vhx.tv/login.json";

            Log.e("BRIDENO","URL - " + url);

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("client_id", LVATabUtilities.getAppProperty("VHXClientID"));
            jsonBody.put("client_secret", LVATabUtilities.getAppProperty("VHXClientSecret"));
            jsonBody.put("email", email);

            final String requestBody = jsonBody.toString();

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("BRIDENO", "Response for send email confirmation - " + response.toString());

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("BRIDENO", "Send Email Confirmation Request Error");

                    error.printStackTrace();
                }
            }
            ) {

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() {
                    try {
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                        return null;
                    }
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    Log.e("BRIDENO","parseNetworkResponse");

                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                        return Response.success(new JSONObject(jsonString),
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }
            };

            // Add this request to the Volley request queue
            LVATabUtilities.volleyRequestQueue.add(jsObjRequest);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing unless the waiting flag was set by a login or sign-up submission. If
     * rentalPurchaseProductID is now marked purchased, it refreshes the current fragment, removes
     * the purchase screen and, when loaded, the details screen. Otherwise it ends any pending
     * billing call and starts the store purchase for that rental. The waiting flag itself is left
     * set.
     */
    public void purchaseQueryReturned() {
        Log.e("BRIDENO", "PURCHASE QUERY RETURNED!");

        if (waitingForPurchaseQueryToReturn) {
            // Check purchase status in SharedPreferences
            Log.e("BRIDENO", "Checking if product purchased - " + rentalPurchaseProductID);
            if (LVATabUtilities.isIAPPurchased(rentalPurchaseProductID)) {
                Utilities.detachAndAttachCurrentFragment();

                LVATabUtilities.removeFragmentFromCurrentViewPagerTab("PurchaseScreen");

                if (LVATabUtilities.detailsScreenAlreadyLoaded())
                    LVATabUtilities.removeFragmentFromCurrentViewPagerTab("DetailsScreen");
            } else {
                // IAB Helper may be in the middle of its own launchPurchaseFlow. If so, we need to end it.
                if (LVATabUtilities.iabHelper != null)
                    LVATabUtilities.iabHelper.flagEndAsync();

                LVATabUtilities.iabHelper.launchPurchaseFlow(LVATabUtilities.mainActivity, rentalPurchaseProductID, 10001, Utilities.purchaseFinishedListener, "");
            }
        }
    }

    /**
     * The flag must be set before the detach and attach, because reattaching runs onCreateView,
     * which picks the view from the flags. The fragment must be attached for getFragmentManager to
     * return a manager.
     */
    public void showLoginScreen() {
        // Show login
        showLogin = true;

        // Reload fragment
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    /**
     * Same rebuild pattern as showLoginScreen, selecting the VHX email login form.
     */
    public void showVHXLoginScreen() {
        // Show login
        showVHXLogin = true;

        // Reload fragment
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    /**
     * Same rebuild pattern, selecting the account-creation form; purchaseProduct uses it when a
     * sign-in is required first.
     */
    public void showAccountCreationScreen() {
        showVHXAccountCreation = true;

        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    /**
     * Returns a full-width button filled with buttonHEX and rounded by buttonCornerRadius. Its
     * LinearLayout params are set before getLayoutParams is cast, which is what lets this method
     * and its callers add margins. The text passes through Html.fromHtml, so markup such as <br />
     * or <small> is rendered.
     */
    private TextView createPurchaseButton(String buttonText) {
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(buttonHEX);
        buttonBackground.setCornerRadius(buttonCornerRadius);

        TextView purchaseButton = new TextView(LVATabUtilities.context);
        purchaseButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        purchaseButton.setBackground(buttonBackground);
        purchaseButton.setTextAppearance(LVATabUtilities.context, android.R.style.TextAppearance_DeviceDefault_Small);
        purchaseButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        purchaseButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        purchaseButton.setGravity(Gravity.CENTER);
        purchaseButton.setTextColor(buttonFontHEX);
        purchaseButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

        LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams)purchaseButton.getLayoutParams();
        buttonLayoutParams.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
        purchaseButton.setText(Html.fromHtml(buttonText));

        return purchaseButton;
    }

    /**
     * Only REQUEST_CODE_EMAIL is handled and resultCode is ignored. When the picker is cancelled
     * with null data, reading the extra throws, accountName stays "", and the email field is
     * cleared. Each step has its own catch so a failure in one still lets the next run.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        Log.e("BRIDENO", "LVAPurchaseFragment onActivityResult");

        // We should only be here if the user requested to use their Google account as the login
        // (clicked on the email address text field during a purchase)
        Log.e("BRIDENO", "requestCode - " + requestCode);
        Log.e("BRIDENO", "REQUEST_CODE_EMAIL - " + REQUEST_CODE_EMAIL);
        if (requestCode == REQUEST_CODE_EMAIL) {
            try {
                String accountName = "";

                // Try getting the account name from the intent
                try {
                    accountName = data.getStringExtra("authAccount");
                    Log.e("BRIDENO", "ACCOUNT NAME RETURNED - " + accountName);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Set the account name
                try {
                    emailAddressET.setText(accountName);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Boolean parentFragmentIsDetailsScreen() {
        Log.e("BRIDENO", "Parent Fragment Tag - " + String.valueOf(getParentFragment().getClass()));

        return true;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    // Set up a purchase for the given product
    public void purchaseProduct(String productID) {
        // Product being purchased
        productBeingPurchased = productID;
        // The product is stored both here and in LVATabUtilities so the account-creation response
        // can launch the same purchase after the view has been rebuilt.
        LVATabUtilities.productBeingPurchased = productID;

        // IAB Helper may be in the middle of its own launchPurchaseFlow. If so, we need to end it.
        if (LVATabUtilities.iabHelper != null)
            LVATabUtilities.iabHelper.flagEndAsync();

        // When the app needs an account or sign-in before buying and no VHX user is logged in, the
        // account-creation form is shown and the store flow waits for that request to succeed;
        // otherwise the store flow starts at once.
        if (Utilities.accountCreationOrSignInRequiredBeforeMakingAPurchase() && !LVATabUtilities.isVHXUserLoggedIn()) {
            showAccountCreationScreen();
        } else {
            Utilities.launchPurchaseFlow(productID);
        }
    }

    // Set up a purchase for the given product, signing in to Pivotshare first if needed
    public void purchaseProductPivotshare(String productID) {
        // Product being purchased
        productBeingPurchased = productID;
        // Stored for the Pivotshare create-account form, whose success callback launches this
        // product.
        LVATabUtilities.productBeingPurchased = productID;

        // IAB Helper may be in the middle of its own launchPurchaseFlow. If so, we need to end it.
        if (LVATabUtilities.iabHelper != null)
            LVATabUtilities.iabHelper.flagEndAsync();

        // A user who is not logged in gets the create-account variant, which has a name field,
        // through the same flag-and-reattach rebuild.
        if (!LVATabUtilities.isPivotshareUserLoggedIn()) {
            showPivotshareLogin = true;
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
        else
            Utilities.launchPurchaseFlow(productID);
    }

    /**
     * Presses back once for each of the purchase, details and welcome screens found loaded,
     * checking each after the previous press. Example: with purchase and details loaded and no
     * welcome screen, back is pressed twice. It then hides the keyboard and leaves fullscreen.
     */
    public void returnToAppAfterPurchaseComplete() {
        if (LVATabUtilities.purchaseScreenAlreadyLoaded()) {
            LVATabUtilities.mainActivity.onBackPressed();
        }

        if ( LVATabUtilities.detailsScreenAlreadyLoaded()) {
            LVATabUtilities.mainActivity.onBackPressed();
        }

        if (LVATabUtilities.welcomeScreenAlreadyLoaded()) {
            LVATabUtilities.mainActivity.onBackPressed();
        }

        // Hide the keyboard
        LVATabUtilities.hideKeyboard();

        // End fullscreen mode if we were in it
        LVATabUtilities.exitFullscreen(LVATabUtilities.mainActivity);
    }

    /**
     * The row is inflated without a parent, so its LinearLayout params and 5 dp vertical margins
     * are set explicitly at the end. The oval icon backdrop is one closeButtonWidth wide in
     * buttonHEX with a white tint, and the price text is at least 55 dp wide in the button colour.
     */
    public View createItemPurchase(String txtContent, String txtPrice) {
        String priceLocalized = LVATabUtilities.getLocalizedString(txtPrice);

        View view= LayoutInflater.from(getActivity()).inflate(R.layout.layout_item_purchase, null);
        view.setBackgroundColor(colorItemPurchase);

        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        tvContent.setTextColor(textHEX);

        ImageView ivPurchase = (ImageView) view.findViewById(R.id.iv_purchase);

        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.setIntrinsicWidth(closeButtonWidth);
        drawable.getPaint().setColor(buttonHEX);

        ivPurchase.setBackground(drawable);
        ivPurchase.setColorFilter(Color.parseColor("#ffffff"));

        TextView tvPrice = (TextView) view.findViewById(R.id.tv_price);
        tvPrice.setMinWidth(LVATabUtilities.dpToPx(55));
        tvPrice.setTextColor(buttonHEX);

        tvContent.setText(Html.fromHtml(txtContent));
        // An empty localized price leaves whatever text the layout defines for the price view.
        if (!TextUtils.isEmpty(priceLocalized))
            tvPrice.setText(priceLocalized);

        Log.e("BRIDENO", "Buy Parent Button Text - " + txtContent);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, LVATabUtilities.dpToPx(5), 0, LVATabUtilities.dpToPx(5));
        view.setLayoutParams(layoutParams);

        // Return
        return view;
    }

    /**
     * Loads an image into the given view once it has a width. An unmeasured view gets a one-shot
     * pre-draw listener that removes itself, calls this method again and returns true so drawing
     * goes on. The load is scaled to the measured width and original height: fitCenter for a URL,
     * or centerCrop for the drawable resource when the URL is null. The result is set straight on
     * the view.
     */
    public void showImageItem(final String urlImage, final int resourceDrawable, final RoundedImageView imageView) {

        // Wait until the image view has been measured
        if (imageView.getWidth() == 0) {
            imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                    showImageItem(urlImage, resourceDrawable, imageView);
                    return true;
                }
            });
        } else {
            BaseTarget<GlideDrawable> target = new BaseTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    imageView.setImageDrawable(resource);
                }

                @Override
                public void getSize(SizeReadyCallback cb) {

                }
            };

            if (urlImage != null) {
                Glide.with(LVATabUtilities.context)
                        .load(urlImage)
                        .fitCenter()
                        .override(imageView.getWidth(), Target.SIZE_ORIGINAL)
                        .into(target);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(LVATabUtilities.context)
                        .load(resourceDrawable)
                        .centerCrop()
                        .override(imageView.getWidth(), Target.SIZE_ORIGINAL)
                        .into(target);
            }
        }
    }

    public void loginWithPivotshare(TextView videoTitle, TextView purchasePopupTextView1,
                                              TextView purchasePopupTextView2, TextView purchasePopupTextView3, final ViewGroup purchaseButtonLL) {
        // showPivotshareLogin gives the create-account variant with a name field; otherwise this
        // is the sign-in variant opened from the purchase list, with email and password only.
        if (showPivotshareLogin) {
            purchasePopupTextView1.setText("Please create an account to subscribe.");
        } else {
            purchasePopupTextView1.setTextColor(textHEX);
            purchasePopupTextView1.setText(Html.fromHtml(LVATabUtilities.getLocalizedString("Already have an account? Sign in here.")));
            purchasePopupTextView1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                        }
                    }
            );
        }

        purchasePopupTextView1.setVisibility(View.VISIBLE);

        videoTitle.setText("");
        purchasePopupTextView2.setVisibility(View.GONE);

        // One drawable serves as the outline of every field in this form.
        GradientDrawable emailAddressBackground = new GradientDrawable();
        emailAddressBackground.setColor(Color.TRANSPARENT);
        emailAddressBackground.setCornerRadius(4);
        emailAddressBackground.setStroke(1,Color.LTGRAY);

        if (showPivotshareLogin) {
            // Show name text field
            nameET = new EditText(LVATabUtilities.context);
            nameET.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.MATCH_PARENT));
            nameET.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            nameET.setHint("Name");
            nameET.setHintTextColor(Color.LTGRAY);
            nameET.setText(nameBeforeRefresh);
            nameET.setTextColor(textHEX);
            nameET.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            nameET.setPadding(25, 20, 25, 20);

            nameET.setBackground(emailAddressBackground);
        }

        // Show email address text field
        emailAddressET = new EditText(LVATabUtilities.context);
        emailAddressET.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.MATCH_PARENT));
        emailAddressET.setHint(getResources().getString(R.string.email_address));
        emailAddressET.setHintTextColor(Color.LTGRAY);
        emailAddressET.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        emailAddressET.setText(emailBeforeRefresh);
        emailAddressET.setTextColor(textHEX);
        emailAddressET.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        emailAddressET.setPadding(25, 20, 25, 20);

        emailAddressET.setBackground(emailAddressBackground);

        // Set up margin above email field
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)emailAddressET.getLayoutParams();
        params.topMargin = (int)(5 * LVATabUtilities.getScreenDensity());

        passwordET = new EditText(LVATabUtilities.context);
        // The password field is masked by PasswordTransformationMethod and wraps its height, while
        // the email and name fields use MATCH_PARENT.
        passwordET.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.WRAP_CONTENT));
        passwordET.setHint(getResources().getString(R.string.password));
        passwordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordET.setHintTextColor(Color.LTGRAY);
        passwordET.setTextColor(textHEX);
        passwordET.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        passwordET.setText(passwordBeforeRefresh);
        passwordET.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        passwordET.setPadding(25, 20, 25, 20);

        passwordET.setBackground(emailAddressBackground);

        // Set up margin above password field
        LinearLayout.LayoutParams passwordParams = (LinearLayout.LayoutParams)passwordET.getLayoutParams();
        passwordParams.topMargin = (int)(5 * LVATabUtilities.getScreenDensity());

        // Show account creation button
        final TextView loginButton = createPurchaseButton("Continue");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("BRIDENO", "Login! Email is - " + emailAddressET.getText().toString());

                // Checks run in order: name (only when a name field exists), email, then password.
                // The first failure shows its alert and stops the click.
                if (nameET != null && nameET.getText().toString().equals("")) {
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                            .setTitle("Please enter your name before proceeding!")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();

                } else if (emailAddressET.getText().toString().equals("") || !LVATabUtilities.isEmailValid(emailAddressET.getText().toString())) {
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                            .setTitle("Please enter your email before proceeding!")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else if (passwordET.getText().toString().equals("")) {
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                            .setTitle("Please enter your password before proceeding!")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else {
                    // Save email address for rental purchases that occur after the app resumes
                    LVATabUtilities.emailAddressET = emailAddressET.getText().toString();

                    // Save full name to static field if this is 'create an account' scenario
                    if (nameET != null) {
                        LVATabUtilities.nameET = nameET.getText().toString();
                    }

                    // Save email address to SharedPreferences
                    Utilities.saveCustomerEmail(emailAddressET.getText().toString());

                    Log.e("BRIDENO", "Sending account creation!");

                    // When offline, no request is sent; the alert's OK refreshes the current
                    // fragment.
                    if (LVATabUtilities.isConnected()) {
                        String name = null;
                        if (nameET != null)
                            name = nameET.getText().toString().trim();
                        // Name is trimmed or null when there is no name field, email is trimmed,
                        // and the password is passed exactly as typed.
                        IntegrationPivotshare.getCustomer(name, emailAddressET.getText().toString().trim(), passwordET.getText().toString(), new IntegrationPivotshare.ListenerResponse() {
                            @Override
                            public void success(final String result) {
                                // An active user backs out of the screens, refreshes and sees the
                                // success alert. Otherwise the create-account variant starts the
                                // store purchase for the stored product, and the sign-in variant
                                // clears its flag and refreshes so the purchase list comes back.
                                if (result.equals(IntegrationPivotshare.RESULT_USER_ACTIVE)) {
                                    returnToAppAfterPurchaseComplete();

                                    LVATabUtilities.detachAndAttachCurrentFragment();
                                    LVATabUtilities.hideKeyboard();

                                    new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                            .setTitle("Successful login!")
                                            .setMessage("All of your content has been unlocked!")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    LVATabUtilities.detachAndAttachCurrentFragment();
                                                }
                                            })
                                            .show();
                                } else if (showPivotshareLogin) {
                                    Utilities.launchPurchaseFlow(productBeingPurchased);
                                    returnToAppAfterPurchaseComplete();
                                } else {
                                    showPivotshareLoginPurchase = false;
                                    Utilities.detachAndAttachCurrentFragment();
                                }
                            }

                            @Override
                            public void fail(String error) {
                                // Any failure reported by the integration shows a generic error,
                                // and OK refreshes the current fragment.
                                new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                        .setTitle("Error")
                                        .setMessage("Something went wrong. Please try again later.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Utilities.detachAndAttachCurrentFragment();
                                            }
                                        })
                                        .show();
                            }
                        });

                        // Show loading icon (hiding login fields or button feels more professional and prevents double clicks)
                        purchaseButtonLL.removeAllViews();
                        final ProgressBar loadingIcon = new ProgressBar(LVATabUtilities.context);
                        // Both the progress and the indeterminate drawable are set to the same
                        // white loading icon.
                        loadingIcon.setProgressDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
                        loadingIcon.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));

                        purchaseButtonLL.addView(loadingIcon);

                        waitingForPurchaseQueryToReturn = true;
                    } else {
                        new AlertDialog.Builder(LVATabUtilities.mainActivity, 5)
                                .setTitle("Can't connect to the internet.")
                                .setMessage("Please check your connection or try again later.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Utilities.detachAndAttachCurrentFragment();
                                    }
                                })
                                .show();
                    }
                }
            }
        });

        // Set up margin above button
        LinearLayout.LayoutParams loginButtonParams = (LinearLayout.LayoutParams)loginButton.getLayoutParams();
        loginButtonParams.topMargin = (int)(10 * LVATabUtilities.getScreenDensity());

        // Add objects
        if (nameET != null)
            purchaseButtonLL.addView(nameET);
        // Children are added top to bottom: the name field when present, then email, password and
        // the Continue button.
        purchaseButtonLL.addView(emailAddressET);
        purchaseButtonLL.addView(passwordET);
        purchaseButtonLL.addView(loginButton);
    }
}
