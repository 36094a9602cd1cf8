/*
 * Builds a modal panel for buying one video, in one of three modes chosen by flags: standard
 * purchase options, a Google account-picker login shown before a rental, or an email login checked
 * against the VHX customers API. onCreateView hands every view build to setUpPurchaseFragment,
 * which reads videoToPurchase, the colour fields and the mode flags, so these must be set before
 * the view is created. Modes are switched by changing a flag and then detaching and reattaching
 * the fragment, which rebuilds the whole view. Static fields shared by all instances carry the
 * typed email and the chosen rental across those rebuilds, and stop onResume from redrawing over
 * and over. Purchase buttons pass lowercased product IDs to the shared billing helper. A rental
 * with no known email goes through the login mode first, and purchaseQueryReturned continues it
 * once the server query comes back.
 */
package com.brideno.core;

import android.accounts.AccountManager;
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
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.bumptech.glide.Glide;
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

public class LVAPurchaseFragment extends LVAFragment {

    /**
     * Request code that links the account picker, started from the email field, to
     * onActivityResult; results with any other code are ignored.
     */
    private static final int REQUEST_CODE_EMAIL = 1;
    /**
     * Static, so it is shared by every instance. onPause clears it unless a refresh is under way,
     * so the next onResume redraws the view once.
     */
    static private Boolean TAB_REFRESHED = true;
    /**
     * True from the detach/attach started in onResume until the resume that the rebuild itself
     * brings. While true, onPause leaves TAB_REFRESHED set and that resume is used up without
     * another redraw.
     */
    static private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    /**
     * Written by saveEmailPassword just before each rebuild and put back into the new email field,
     * so a typed address survives the rebuild.
     */
    static public String emailBeforeRefresh = "";
    static public String passwordBeforeRefresh = "";

    /**
     * Must be set before the view is created; the standard mode reads its name, product ID,
     * description and thumbnail without checking for null.
     */
    public LVAVideo videoToPurchase;

    /**
     * Pixel sizes recomputed from screen density on every build; at density 2.0, for example,
     * cornerRadius is 14 px, closeButtonWidth 50 px and detailsButtonWidth 80 px.
     */
    public int cornerRadius;
    public int buttonCornerRadius;
    public int closeButtonWidth;
    public int detailsButtonWidth;
    public int buttonMargin;
    public int buttonPadding;
    public int layoutMargin;

    /**
     * Packed ARGB colours set by the caller. buttonHEX fills buttons, circles and price text,
     * buttonFontHEX colours button labels, textHEX colours the title and body text, and
     * backgroundHEX is only passed on to the details screen.
     */
    public int backgroundHEX;
    public int textHEX;
    public int buttonHEX;
    public int buttonFontHEX;

    /**
     * Mode flags: both false gives the standard purchase screen. If both are true, showLogin wins,
     * because the branches are tested in that order.
     */
    public Boolean showLogin = false;
    public Boolean showVHXLogin = false;
    /**
     * Lowercased ID of the rental last tapped. It is static so it survives the rebuild into login
     * mode and is still there when purchaseQueryReturned reads it.
     */
    public static String rentalPurchaseProductID;
    /**
     * Set when a login query is sent; purchaseQueryReturned does nothing unless it is true.
     */
    public Boolean waitingForPurchaseQueryToReturn = false;

    /**
     * Created only in the two login modes and null in standard mode, which saveEmailPassword's
     * catch absorbs.
     */
    private EditText emailAddressET;
    private EditText passwordET;

    /**
     * Called again after every detach/attach, so each rebuild reads the current flags and
     * orientation from scratch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRIDENO", "LVAFullScreenPreview3 onCreateView");

        return setUpPurchaseFragment(inflater, container);

    }

    /**
     * Marks the tab for a redraw on its next resume, except during the pause that a refresh's own
     * detach causes.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!TAB_IN_MIDDLE_OF_REFRESH) {
            TAB_REFRESHED = false;
        }
    }

    /**
     * After an ordinary pause both statics are false, so this resume saves the email and rebuilds
     * the fragment once. Exceptions, such as no fragment manager being available, are printed and
     * the view is left as it is.
     */
    @Override
    public void onResume() {
        Log.d("BRIDENO", "LVAPurchaseFragment onResume");
        super.onResume();

        try {
            if (TAB_REFRESHED || TAB_IN_MIDDLE_OF_REFRESH) {
                //Two globals - TAB_REFRESHED and TAB_IN_MIDDLE_OF_REFRESH - keep the redraw from repeating.
                Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = FALSE");
                TAB_IN_MIDDLE_OF_REFRESH = false;
            } else {
                Log.d("BRIDENO", "Redrawing view");
                Log.d("BRIDENO", "TAB_REFRESHED = TRUE");
                Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = TRUE");
                TAB_REFRESHED = true;
                TAB_IN_MIDDLE_OF_REFRESH = true;

                // The detach that follows destroys the current view and its text, so the email is
                // copied out first.
                saveEmailPassword();
                getFragmentManager().beginTransaction().detach(this).attach(this).commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the field text into the statics. Any exception, such as a field that is still null,
     * clears both statics to empty, so the rebuilt view starts with an empty email.
     */
    public void saveEmailPassword() {
        
        try {

            //Save entered details before refreshing.
            emailBeforeRefresh = emailAddressET.getText().toString();
            passwordBeforeRefresh = passwordET.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
            emailBeforeRefresh = "";
            passwordBeforeRefresh = "";
        }
    }

    /**
     * Runs only when the activity handles configuration changes itself. The rebuild recomputes the
     * orientation-dependent layout: title padding, thumbnail visibility, details button placement
     * and panel width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d("BRIDENO", "LVATabUtilities.getDeviceSizeCategory(LVATabUtilities.mainActivity) - " + LVATabUtilities.getDeviceSizeCategory());

        try {
            saveEmailPassword();
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the panel without attaching it to container, because the fragment manager attaches
     * the returned root. It styles the shared parts, fills purchaseButtonLL for the current mode,
     * sizes the panel for the orientation and wires the close button.
     */
    public ViewGroup setUpPurchaseFragment(LayoutInflater inflater, ViewGroup container) {

        Log.d("BRIDENO", "LVAPurchaseFragment setUpPurchaseFragment");

        //Get the width and height of the screen.
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        // The larger side sizes the panel in landscape and the smaller side in portrait.
        int maxScreenHeightWidth = Math.max(screenHeight, screenWidth);
        int minScreenHeightWidth = Math.min(screenHeight, screenWidth);

        // Density scaling turns dp-like sizes into pixels; the casts truncate, so 7 at density 1.5
        // gives 10 px.
        cornerRadius = (int) (7 * (LVATabUtilities.getScreenDensity()));
        buttonCornerRadius = (int) (4 * (LVATabUtilities.getScreenDensity()));
        closeButtonWidth = (int) (25 * (LVATabUtilities.getScreenDensity()));
        detailsButtonWidth = (int) (40 * (LVATabUtilities.getScreenDensity()));
        buttonMargin = (int) (2 * (LVATabUtilities.getScreenDensity()));
        buttonPadding = (int) (8 * (LVATabUtilities.getScreenDensity()));
        layoutMargin = LVATabUtilities.dpToPx(15);

        ViewGroup purchaseFragment = (ViewGroup) inflater.inflate(R.layout.fragment_purchase, container, false);

        //Get references to the screen elements
        RelativeLayout fullScreenRL = (RelativeLayout) purchaseFragment.findViewById(R.id.fullScreenRL);
        RelativeLayout mainRL = (RelativeLayout) purchaseFragment.findViewById(R.id.mainRL);
        TextView videoTitle = (TextView) purchaseFragment.findViewById(R.id.videoTitle);
        TextView purchasePopupTextView1 = (TextView) purchaseFragment.findViewById(R.id.purchasePopupTextView1);
        TextView purchasePopupTextView2 = (TextView) purchaseFragment.findViewById(R.id.purchasePopupTextView2);
        RelativeLayout rlParent = (RelativeLayout) purchaseFragment.findViewById(R.id.rlParent);
        RelativeLayout relativeLayoutWithBottomPadding = (RelativeLayout) purchaseFragment.findViewById(R.id.relativeLayoutWithBottomPadding);

        // Top padding of half the close button keeps room for the button, e.g. 25 px for a 50 px
        // button; bottom padding of the tab bar height keeps the panel above the tabs.
        relativeLayoutWithBottomPadding.setPadding(0, closeButtonWidth/2, 0, LVATabUtilities.getTabBarHeight());

        final LinearLayout purchaseButtonLL = (LinearLayout) purchaseFragment.findViewById(R.id.purchaseButtonLL);

        purchaseButtonLL.setPadding(layoutMargin, 0, layoutMargin, 0);

        // Backdrop colour for the full-screen area behind the rounded panel.
        fullScreenRL.setBackgroundColor(Color.parseColor("#CC000000"));

        ImageView thumbnail = (ImageView) purchaseFragment.findViewById(R.id.thumbnail);
        // A video with no thumbnail throws a NullPointerException here, which is caught so the
        // panel still shows without an image. Portrait images are centred inside rather than
        // filled, and only the top two corners are rounded to match the panel.
        try {
            if (LVATabUtilities.imageIsPortrait(videoToPurchase.getThumbnail(LVATabUtilities.context))) {
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            ((RoundedImageView) thumbnail).setCornerRadius(cornerRadius, cornerRadius, 0, 0);
            Glide
                .with(this)
                .load(videoToPurchase.getThumbnail(LVATabUtilities.context))
                .fitCenter()         
                .into(thumbnail);

        } catch (NullPointerException npe) {
            Log.d("BRIDENO", "No thumbnail for this purchase fragment.");
            npe.printStackTrace();
        }

        //ADD IN ROUNDED CORNERS TO MAIN RELATIVE LAYOUT
        PaintDrawable roundedCornerBackground = new PaintDrawable(Color.parseColor("#141414"));
        roundedCornerBackground.setCornerRadius(cornerRadius);
        mainRL.setBackground(roundedCornerBackground);

        videoTitle.setTextColor(textHEX);
        purchasePopupTextView1.setTextColor(textHEX);
        purchasePopupTextView1.setText(LVATabUtilities.getLocalizedString("Which option would you like to purchase?"));
        purchasePopupTextView2.setTextColor(textHEX);
        // Colours and texts are set before the mode branch, which may replace them. In landscape
        // the title is then padded on both sides by twice detailsButtonWidth, e.g. 160 px at
        // density 2.0, to keep it clear of the details button placed at the top left.
        purchasePopupTextView2.setText(LVATabUtilities.getLocalizedString("Once purchased, this video will be available to stream and download to your iPhone or iPad. You can also stream to Apple TV or Chromecast."));

        //If on landscape, make sure title padding is correct.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            //Add padding to the title (make sure it doesn't overlap with the edges.)
            videoTitle.setPadding(detailsButtonWidth*2, 0, detailsButtonWidth*2, 0);
        }

        // Standard mode: subscription bundle rows, then rental buttons, then the single-product
        // buy button, then non-subscription bundle rows, in that order in purchaseButtonLL.
        if (!showLogin && !showVHXLogin) {
            //Standard purchase screen.

            videoTitle.setText(videoToPurchase.getDisplayName());

            //Go through each of the rental options and add them to the purchase screen
            Log.d("BRIDENO","Checking purchase options for - " + videoToPurchase.getProductId());
            // Product IDs of rental variants for this video; an empty list adds no rent buttons.
            List<String> rentalOptions = LVATabUtilities.rentalOptionsForProductID(videoToPurchase.getProductId());
            Boolean rentalOptionsAvailable = rentalOptions.size() > 0;

            //Go through each of the bundle options and add them to the purchase screen
            SharedPreferences sharedPreferences = LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE);
            // Read from the app's private preferences and only logged below.
            Boolean alreadyMadeAPurchase = sharedPreferences.getBoolean("AlreadyMadeAPurchase", false);

            // Starts true only when the video has a real description, and is cleared by any parent
            // bundle not mapped to "all videos".
            Boolean showAllVideoPurchaseOption = !videoToPurchase.getUnformattedDescription().equals("blank");

            //Uses implied bundle products (where a product has not been explicitly linked to another product however it has appeared in the bundle).
            Boolean parentProductAvailableForPurchase = LVATabUtilities.productHasBundleOptions(videoToPurchase.getProductId());

            Log.d("BRIDENO", "alreadyMadeAPurchase - " + alreadyMadeAPurchase);
            Log.d("BRIDENO", "parentProductAvailableForPurchase - " + parentProductAvailableForPurchase);

            // Non-subscription bundle rows are held here and added after the buy button, while
            // subscription rows go straight into the layout so they sit at the top.
            ArrayList<View> bundlePurchaseButtons = new ArrayList<>();

            if (parentProductAvailableForPurchase) {
                //The user is able to buy a bundle - the bundle relates to this product.

                String[] parentProducts = LVATabUtilities.returnParentProductIDsForGivenProductID(videoToPurchase.getProductId()).split("\\,");

                Boolean subscriptionBundlesOnOffer = false;

                // The parent IDs come as a comma-separated string, so "a,b" gives two entries. An
                // empty string splits to a single empty entry, which this check skips.
                if (!parentProducts[0].equals("")) {

                    // Stays true only if every parent is a subscription; together with
                    // subscriptionBundlesOnOffer it picks the heading below.
                    Boolean onlySubscriptionBundlesOnOffer = true;

                    for (int i=0; i<parentProducts.length; i++) {
                        Log.d("BRIDENO", "parentProducts[" + i + "]");
                        Log.d("BRIDENO", "parentProducts[" + i + "] - " + parentProducts[i]);

                        // Each parent becomes an inflated row with a circular icon tinted white on
                        // a buttonHEX disc and a price column at least 55 dp wide.
                        LVAInAppPurchase parentProduct = LVATabUtilities.getIAP(parentProducts[i]);
                        View view = View.inflate(getActivity(), R.layout.layout_item_purchase, null);
                        view.setBackgroundColor(Color.parseColor("#222222"));
                        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);

                        ImageView ivPurchase = (ImageView) view.findViewById(R.id.iv_purchase);


                        ShapeDrawable circleBackground = new ShapeDrawable(new OvalShape());
                        circleBackground.setIntrinsicWidth(closeButtonWidth);
                        circleBackground.getPaint().setColor(buttonHEX);
                        ivPurchase.setBackground(circleBackground);

                        ivPurchase.setColorFilter(Color.WHITE);
                        ivPurchase.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        TextView tvPrice = (TextView) view.findViewById(R.id.tv_price);
                        tvPrice.setMinWidth(LVATabUtilities.dpToPx(55));
                        tvPrice.setTextColor(buttonHEX);

                        String buyParentProductButtonText = "";

                        String price = "";
				
                        // A subscription label is built from the duration words, an optional trial
                        // in parentheses, then the title cut at its first "(" in small text. For
                        // example, "1 Month", "7 Day Trial" and "Premium (App)" give "1 Month (7
                        // Day Trial)<br /><small>Premium </small>" before localization.
                        if (parentProduct.getPurchaseType().equals("Subscription")) {
                            buyParentProductButtonText = LVATabUtilities.getLocalizedString(parentProduct.getRentalDurationInWords());
                            if (!parentProduct.getFreeTrialPeriod().equals("No Trial")) {
                                buyParentProductButtonText += " (" + LVATabUtilities.getLocalizedString(parentProduct.getFreeTrialPeriod()) + ")";
                            }
                            buyParentProductButtonText += "<br /><small>" + parentProduct.getTitle().split("\\(")[0] + "</small>";
                            subscriptionBundlesOnOffer = true;
                            price = parentProduct.getPrice();
                        } else {
                            // Non-subscription bundles show their store title and price unchanged.
                            price = LVATabUtilities.getIAP(parentProducts[i]).getPrice();
                            buyParentProductButtonText = LVATabUtilities.getIAP(parentProducts[i]).getTitle();
                            Log.d("BRIDENO", "Parent product title - " + buyParentProductButtonText);
                            onlySubscriptionBundlesOnOffer = false;
                        }

                        // Html.fromHtml turns the br and small tags in subscription labels into a
                        // line break and smaller text.
                        tvContent.setText(Html.fromHtml(buyParentProductButtonText));

                        // A non-empty price is shown with a dollar sign, so "4.99" reads "$4.99";
                        // an empty price leaves the column blank.
                        if (!TextUtils.isEmpty(price)) {
                            tvPrice.setText(String.format("$%s", price));
                        }

                        Log.d("BRIDENO", "Buy Parent Button Text - " + buyParentProductButtonText);
                        // Copied into a final local so the click listener can capture it; billing
                        // is always called with the lowercased ID.
                        final String finalParentProductID = parentProducts[i].toLowerCase();

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                //Make sure API call is not currently processing.
                                if (LVATabUtilities.iabHelper != null) {
                                    LVATabUtilities.iabHelper.flagEndAsync();
                                }

                                // Each purchase path uses the same request code and
                                // purchaseFinishedListener, so the outcome is handled there and
                                // not by this fragment.
                                LVATabUtilities.iabHelper.launchPurchaseFlow(LVATabUtilities.mainActivity, finalParentProductID, 10001, LVATabUtilities.purchaseFinishedListener, "");
                            }
                        });

                        // Subscription rows are added at once and other bundles are deferred, as
                        // the list above explains.
                        if (parentProduct.getPurchaseType().equals("Subscription")) {
                            purchaseButtonLL.addView(view);
                        } else {
                            bundlePurchaseButtons.add(view);
                        }


                        // The bundle map is keyed by the ID in its original case, not the
                        // lowercased copy used for billing.
                        if (!LVATabUtilities.iapBundles.get(parentProducts[i]).equals("all videos")) {
                            showAllVideoPurchaseOption = false;
                        }
                    }

                    // Only subscriptions gives "Subscribe now", with the app title put in place of
                    // %@; a mix gives "Subscribe or Purchase". With no subscriptions the title
                    // stays the video name.
                    if (subscriptionBundlesOnOffer && onlySubscriptionBundlesOnOffer) {
                        videoTitle.setText(LVATabUtilities.getLocalizedString("Subscribe now"));
                        purchasePopupTextView1.setText(LVATabUtilities.getLocalizedString("For unlimited access to the %@ app.").replace("%@", LVATabUtilities.getAppProperty("AndroidTitle")));
                    } else if (subscriptionBundlesOnOffer && !onlySubscriptionBundlesOnOffer) {
                        videoTitle.setText(LVATabUtilities.getLocalizedString("Subscribe or Purchase"));
                        purchasePopupTextView1.setText(LVATabUtilities.getLocalizedString("This video can be purchased or unlocked as part of a subscription bundle."));
                    }
                }
            }

            // Each rental option becomes a full-width rent button added below any subscription
            // rows.
            if (rentalOptionsAvailable) {
                Log.d("BRIDENO", "Setting up rental options!");

                for (int i=0; i<rentalOptions.size(); i++) {
                    Log.d("BRIDENO", "rentalOptions[" + i + "] - " + rentalOptions.get(i));

                    //Create a 'rent this' button.
                    String rentalProductPrice = LVATabUtilities.getIAP(rentalOptions.get(i)).getPrice();
                    String rentalProductTitle = LVATabUtilities.getIAP(rentalOptions.get(i)).getTitle();

                    // For example, title "Film" and price "$2.99" give "Rent 'Film' for $2.99";
                    // unlike the buy button, this text is not localized.
                    String buyRentalProductButtonText = "Rent '" + rentalProductTitle + "' for " + rentalProductPrice;

                    TextView rentalProductButton = createPurchaseButton(buyRentalProductButtonText);

                    final String finalRentalProductID = rentalOptions.get(i).toLowerCase();
                    rentalProductButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Log.d("BRIDENO", "Rental purchase - " + finalRentalProductID);

                            // Stored in the static so it is still there after the login rebuild
                            // and when purchaseQueryReturned runs.
                            rentalPurchaseProductID = finalRentalProductID.toLowerCase();
                            // getEmail returns this exact text when no address is known, and then
                            // the rental goes through the login mode instead of billing.
                            if (LVATabUtilities.getEmail().equals("No Email Address Found")) {
                                //User cannot be identified on the vidapp server because they have no email. Ask them to log in.
                                showLoginScreen();
                            } else {
                                //User can be identified on the vidapp server. Proceed to purchase screen.
                                //Make sure API call is not currently processing.
                                if (LVATabUtilities.iabHelper != null) {
                                    LVATabUtilities.iabHelper.flagEndAsync();
                                }
                                // The known-email path starts billing at once, without the server
                                // query that the login path sends first.
                                LVATabUtilities.iabHelper.launchPurchaseFlow(LVATabUtilities.mainActivity, rentalPurchaseProductID, 10001, LVATabUtilities.purchaseFinishedListener, "");
                            }

                        }
                    });

                    //Add the 'rent this' button to the LinearLayout
                    purchaseButtonLL.addView(rentalProductButton);
                }
            }

            //Try and setup the 'buy this product' button.
            try {
                // Any exception while building this button, such as this video having no in-app
                // product, skips only the buy button; the bundle rows are still added below.
                Log.d("BRIDENO", "Setting up buy button for this product");

                //Add a 'buy this' button.
                String buyButtonText = "";
                // With price "$4.99" and title "Film" the text becomes "Film for $4.99" after
                // localization. An empty price leaves the text empty, but the button is still
                // added.
                String productPrice = LVATabUtilities.getIAP(videoToPurchase.getProductId()).getPrice();
                String productTitle = LVATabUtilities.getIAP(videoToPurchase.getProductId()).getTitle();
                Log.d("BRIDENO", "productTitle - " + productTitle);
                if (!productPrice.equals("")) {
                    buyButtonText += productTitle + " " + LVATabUtilities.getLocalizedString(" for") + " " + productPrice;
                    Log.d("BRIDENO", "buyButtonText - " + buyButtonText);
                }

                TextView purchaseThisProductButton = createPurchaseButton(buyButtonText);

                purchaseThisProductButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        //Make sure API call is not currently processing.
                        if (LVATabUtilities.iabHelper != null) {
                            LVATabUtilities.iabHelper.flagEndAsync();
                        }

                        // The product ID is read and lowercased at click time from
                        // videoToPurchase.
                        LVATabUtilities.iabHelper.launchPurchaseFlow(LVATabUtilities.mainActivity, videoToPurchase.getProductId().toLowerCase(), 10001, LVATabUtilities.purchaseFinishedListener, "");
                    }
                });

                purchaseButtonLL.addView(purchaseThisProductButton);
            } catch (Exception e) {
                Log.d("BRIDENO", "This product isn't available for purchase");
                e.printStackTrace();
            }

            //Add the bundle purchase buttons at the bottom, under the video purchase option.
            for (View bundlePurchaseButton : bundlePurchaseButtons) {
                // Deferred non-subscription bundle rows go last, below the buy button.
                purchaseButtonLL.addView(bundlePurchaseButton);
            }

            //Add the 'details' button if applicable
            if(!videoToPurchase.getUnformattedDescription().equals("blank")) {
                // Only videos with a description other than "blank" get a round details button.
                ImageButton detailsButton = LVATabUtilities.createRoundButton("details", detailsButtonWidth, buttonHEX, buttonFontHEX);

                detailsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If a details screen is already loaded beneath this panel, a back press
                        // returns to it instead of stacking a second one.
                        if (LVATabUtilities.detailsScreenAlreadyLoaded()) {
                            //Go back
                            LVATabUtilities.mainActivity.onBackPressed();
                        } else {
                            Fragment detailsFragment;
                            // Apps whose SKU contains "JazzHeaven" get LVAFullScreenPreview,
                            // located by tab index with -1 sub-indices; all others get
                            // LVAFullScreenPreview3, which is handed the video and this panel's
                            // colours.
                            if (!LVATabUtilities.getAppProperty("SKU").contains("JazzHeaven")) {
                                detailsFragment = new LVAFullScreenPreview3();
                                ((LVAFullScreenPreview3) detailsFragment).videoToDisplay = videoToPurchase;
                                ((LVAFullScreenPreview3) detailsFragment).titleBackgroundHEX = buttonHEX;
                                ((LVAFullScreenPreview3) detailsFragment).titleFontHEX = buttonFontHEX;
                                ((LVAFullScreenPreview3) detailsFragment).runningTimeBackgroundHEX = backgroundHEX;
                                ((LVAFullScreenPreview3) detailsFragment).runningTimeFontHEX = textHEX;
                                ((LVAFullScreenPreview3) detailsFragment).descriptionBackgroundHEX = backgroundHEX;
                                ((LVAFullScreenPreview3) detailsFragment).descriptionFontHEX = textHEX;
                                LVATabUtilities.addFragmentToCurrentFragment(detailsFragment, "DetailsScreen", false);
                            } else {
                                detailsFragment = new LVAFullScreenPreview();
                                ((LVAFullScreenPreview) detailsFragment).tabNumber = LVATabUtilities.tabBeingDisplayed;
                                ((LVAFullScreenPreview) detailsFragment).subTabNumber = -1;
                                ((LVAFullScreenPreview) detailsFragment).subSubTabNumber = -1;

                                LVATabUtilities.addFragmentToCurrentFragment(detailsFragment, "DetailsScreen", false);
                            }
                        }
                    }
                });

                // In portrait the button is aligned to the thumbnail's bottom edge, inset by half
                // its width from the right. In landscape, where the thumbnail is hidden, it moves
                // to the top left with the same inset, e.g. 40 px for an 80 px button.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.thumbnail);
                    int detailsButtonMargin = detailsButtonWidth/2;
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).setMargins(0, 0, detailsButtonMargin, 0);
                } else {
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    int detailsButtonMargin = detailsButtonWidth/2;
                    ((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).setMargins(detailsButtonMargin, 0, 0, 0);
                }
                // Added to mainRL, not purchaseButtonLL, so the RelativeLayout rules set above
                // take effect.
                mainRL.addView(detailsButton);
            }

        } else if (showLogin) {

            // Rental login mode: the field is filled only from the device account picker, and the
            // login button saves the address and sends the rental status query.
            videoTitle.setText(getResources().getString(R.string.rental_signup_main_text));
            purchasePopupTextView1.setText(getResources().getString(R.string.rental_signup_sub_text));
            purchasePopupTextView2.setVisibility(View.GONE);

            //Add the email address box and email button
            emailAddressET = new EditText(LVATabUtilities.context);
            // The field is not focusable, so no keyboard opens and typing is impossible; tapping
            // opens the Google account picker instead.
            emailAddressET.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            emailAddressET.setHint(getResources().getString(R.string.email_address));
            emailAddressET.setFocusable(false);
            emailAddressET.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

            //Re-insert earlier email if this is a reload
            emailAddressET.setText(emailBeforeRefresh);


            emailAddressET.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Log.d("BRIDENO", "Email clicked!");
                        // Only Google accounts are offered, and the true argument makes the picker
                        // always prompt, even when there is a single account.
                        String[] accountTypes = new String[]{"com.google"};
                        Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes,
                                true, null, null, null, null);
                        // Started from the fragment so the result returns to this fragment's
                        // onActivityResult with REQUEST_CODE_EMAIL.
                        startActivityForResult(intent, REQUEST_CODE_EMAIL);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });


            // createPurchaseButton gives the login button the same look as the purchase buttons;
            // its label is not localized.
            TextView loginButton = createPurchaseButton("Login");


            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("BRIDENO","Login! Email is - " + emailAddressET.getText().toString());

                    //Check that the fields aren't blank.
                    if (emailAddressET.getText().toString().equals("")) {

                        // An empty field shows a dialog whose OK button does nothing, and no query
                        // is sent.
                        new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("Please select an account before proceeding!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
                    } else {
                        //All fields populated. Save the email and sent in-app purchase query

                        //Save the email address.
                        SharedPreferences sharedPreferences =  getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                        // The address is saved under UserEmailAddress before the query is sent.
                        sharedPreferences.edit().putString("UserEmailAddress", emailAddressET.getText().toString()).apply();


                        Log.d("BRIDENO", "Sending purchase query!");
                        // purchaseQueryReturned acts on the outcome only while
                        // waitingForPurchaseQueryToReturn is true, which is set just below.
                        LVATabUtilities.updateRentalIAPStatusesFromVidappServer();

                        //Remove the login button
                        purchaseButtonLL.removeAllViews();

                        //Add a loading icon to the linear layout.
                        ProgressBar loadingIcon = new ProgressBar(LVATabUtilities.context);
                        // Swapping the buttons for a spinner keeps the query from being sent
                        // twice.
                        loadingIcon.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
                        purchaseButtonLL.addView(loadingIcon);

                        //Turn off the login screen, so that when this screen refreshes it returns to the normal purchase fragment.
                        showLogin = false;

                        // Clearing showLogin above means the next rebuild shows the standard
                        // purchase screen, not the login screen again.
                        waitingForPurchaseQueryToReturn = true;
                    }
                }
            });

            ((LinearLayout.LayoutParams) loginButton.getLayoutParams()).topMargin = (int) (10 * (LVATabUtilities.getScreenDensity()));

            //Add the views to the layout
            purchaseButtonLL.addView(emailAddressET);
            // Order in purchaseButtonLL: email field, then login button with a 10 dp top margin.
            purchaseButtonLL.addView(loginButton);

        }  else if (showVHXLogin) {
            Log.e("BRIDENO", "Showing VHX login!");

            // VHX login mode hides the thumbnail and takes a typed email, which is checked against
            // the VHX customers endpoint.
            thumbnail.setVisibility(View.GONE);

            //Login screen is being displayed.

            videoTitle.setText(getResources().getString(R.string.vhx_login_main_text));
            // The subtitle puts the app's AndroidTitle between two string resources, separated by
            // spaces.
            purchasePopupTextView1.setText(getResources().getString(R.string.vhx_login_sub_text_1) + " " + LVATabUtilities.getAppProperty("AndroidTitle") + " " + getResources().getString(R.string.vhx_login_sub_text_2));
            purchasePopupTextView2.setVisibility(View.GONE);

            //Add the email address box and email button
            emailAddressET = new EditText(LVATabUtilities.context);
            emailAddressET.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            emailAddressET.setHint(getResources().getString(R.string.email_address));
            emailAddressET.setHintTextColor(Color.LTGRAY);
            emailAddressET.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

            //Re-insert earlier email if this is a reload
            emailAddressET.setText(emailBeforeRefresh);

            // Unlike the rental login field, this one is focusable and typed into directly, styled
            // dark grey at 14 dip.
            emailAddressET.setTextColor(Color.DKGRAY);
            emailAddressET.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);

            GradientDrawable emailAddressBackground = new GradientDrawable();
            emailAddressBackground.setColor(Color.TRANSPARENT);
            // This local cornerRadius hides the density-scaled field, so the field border uses a
            // raw 4 px radius with a 1 px light grey stroke.
            int cornerRadius = 4;
            emailAddressBackground.setCornerRadius(cornerRadius);

            //Set border
            emailAddressBackground.setStroke(1, Color.LTGRAY);


            //Set background
            emailAddressET.setBackground(emailAddressBackground);

            //Create the login button
            TextView loginButton = createPurchaseButton("Login");

            // An empty email shows a dialog and sends nothing. Otherwise the email is saved, the
            // customer lookup is queued, and the buttons are replaced by a spinner until a
            // callback rebuilds the screen.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("BRIDENO","Login! Email is - " + emailAddressET.getText().toString());

                    //Check that the fields aren't blank.
                    if (emailAddressET.getText().toString().equals("")) {

                        new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("Please enter your email address!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
                    } else {
                        // Saved under UserEmailAddress, the same key the rental login uses.
                        SharedPreferences sharedPreferences = LVATabUtilities.mainActivity.getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                        sharedPreferences.edit().putString("UserEmailAddress", emailAddressET.getText().toString()).apply();


                        Log.e("BRIDENO", "Sending VHX login!");

                        String url = "https://api.vhx.tv/customers?email=" + Uri.encode(emailAddressET.getText().toString());
                        // The GET sends no body; the Authorization header comes from getHeaders
                        // below.
                        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // Every parsed response ends with
                                        // detachAndAttachCurrentFragment, whether the email
                                        // matched or not, and so does the failure dialog's OK
                                        // button.
                                        Log.e("BRIDENO", "Response for VHX Login - " + response.toString());

                                        try {
                                            //Get the customers for this email address.
                                            JSONArray customersForThisEmail = response.getJSONObject("_embedded").getJSONArray("customers");

                                            // The array is read from _embedded.customers; a
                                            // missing key throws a JSONException, which is caught,
                                            // leaving only the final refresh.
                                            Log.d("BRIDENO", "customersForThisEmail - " + customersForThisEmail);

                                            //Did one come back?
                                            if (customersForThisEmail.length() == 1) {
                                                // Exactly one customer counts as a match; zero or
                                                // several show the failure dialog.
                                                Log.d("BRIDENO", "Email match! Sending email to confirm login.");

                                                //Send an email to the user to confirm the login.
                                                sendVHXLoginConfirmationEmail(emailAddressET.getText().toString());

                                                //Save this new subscriber
                                                Utilities.saveSubscriberLogin(emailAddressET.getText().toString(), "VHX", Utilities.getExternalCustomerID(), "");

                                                //Get the customer ID and email for this user.
                                                try {
                                                    // The ID comes from the single matched entry and is
                                                    // saved with the email under VHXCustomerID and
                                                    // VHXCustomerEmail for later purchase requests.
                                                    String customerID = customersForThisEmail.getJSONObject(0).getString("id");
                                                    Log.d("BRIDENO", "Customer ID - " + customerID);

                                                    //Save the customer ID for future purchase requests.
                                                    LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).edit().putString("VHXCustomerID", customerID).apply();
                                                    LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).edit().putString("VHXCustomerEmail", emailAddressET.getText().toString()).apply();

                                                    //Check for any purchases
                                                    LVATabUtilities.getVHXData("checkVHXPurchasedProducts");

                                                    // Cleared before the screens close, so a later
                                                    // purchaseQueryReturned on this instance does
                                                    // nothing.
                                                    waitingForPurchaseQueryToReturn = false;

                                                    //Close the purchase fragment
                                                    LVATabUtilities.mainActivity.onBackPressed();

                                                    //Close the details page above it! (if applicable)
                                                    if (LVATabUtilities.detailsScreenAlreadyLoaded()) {
                                                        // A second back press also removes a details screen
                                                        // left under the closed purchase panel.
                                                        LVATabUtilities.mainActivity.onBackPressed();
                                                    }

                                                    LVATabUtilities.hideKeyboard();

                                                    //Detach/reattach all screens
                                                    for(int i = 0; i < LVATabUtilities.fragments.length; i++) {
                                                        if (LVATabUtilities.fragments[i].isAdded()) {
                                                            // Every added tab fragment is rebuilt so newly
                                                            // unlocked content shows. commitAllowingStateLoss
                                                            // keeps the commit from throwing if this callback
                                                            // runs after the activity saved its state.
                                                            LVATabUtilities.mainActivity.getSupportFragmentManager().beginTransaction().detach(LVATabUtilities.fragments[i]).attach(LVATabUtilities.fragments[i]).commitAllowingStateLoss();
                                                        }
                                                    }


                                                } catch (Exception e) {
                                                    // Any failure from reading the ID onward skips the
                                                    // rest of this block, including closing the screens.
                                                    e.printStackTrace();
                                                }

                                            } else {
                                                Log.d("BRIDENO", "Email not found!");

                                                // Each setTitle replaces the previous one, so the
                                                // dialog shows the second text.
                                                new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                                        .setTitle("Login Failed")
                                                        .setTitle("Sorry, we can't find a user with that email address.")
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                // OK clears the waiting flag and rebuilds the
                                                                // screen, which brings back the email field and
                                                                // login button.
                                                                waitingForPurchaseQueryToReturn = false;

                                                                //Refresh this screen
                                                                LVATabUtilities.detachAndAttachCurrentFragment();
                                                            }
                                                        }).show();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        //Refresh this screen
                                        LVATabUtilities.detachAndAttachCurrentFragment();
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.d("BRIDENO", "VHX Login JSON Request Error");


                                        // Only a lost connection shows a dialog, whose OK rebuilds
                                        // the screen; other errors are printed.
                                        if (error.getClass().equals(NoConnectionError.class)) {
                                            // Show connection error message
                                            new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                                    .setTitle("Can't connect to the internet.")
                                                    .setTitle("Please check your connection or try again later.")
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            //Refresh this screen
                                                            LVATabUtilities.detachAndAttachCurrentFragment();
                                                        }
                                                    }).show();
                                        }
                                        error.printStackTrace();
                                    }

                                }) {

                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                // Volley adds these headers to the lookup request; the credential
                                // value is used exactly as stored in the app property.
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("Authorization", LVATabUtilities.getAppProperty("VHXHttpBasicAuthCredentials"));
                                return params;
                            }
                        };
                        // Queued on the shared Volley queue; the listeners run later, after this
                        // click handler has returned.
                        LVATabUtilities.volleyRequestQueue.add(jsObjRequest);

                        //Remove all buttons
                        purchaseButtonLL.removeAllViews();

                        //Add a loading icon to the linear layout.
                        final ProgressBar loadingIcon = new ProgressBar(LVATabUtilities.context);
                        loadingIcon.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
                        purchaseButtonLL.addView(loadingIcon);

                        // Set after the request is queued; the success path clears it again, and
                        // so does the OK button of the failure dialog.
                        waitingForPurchaseQueryToReturn = true;
                    }
                }
            });

            ((LinearLayout.LayoutParams) loginButton.getLayoutParams()).setMargins(0, LVATabUtilities.dpToPx(10), 0, 0);

            //Add the views to the layout
            purchaseButtonLL.addView(emailAddressET);
            // Order in purchaseButtonLL: email field, then login button with a 10 dp top margin.
            purchaseButtonLL.addView(loginButton);
        }

        //Set the layouts to match the screen resolution
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            // Portrait sizing uses the smaller screen side times density. If the product exceeds
            // 500, e.g. 360 at density 2.0 gives 720, the panel is fixed at 400 times density, 800
            // px; otherwise it fills the screen less layoutMargin on every side.
            if (minScreenHeightWidth * LVATabUtilities.getScreenDensity() > 500) {
                Log.d("BRIDENO", "Greater than 300dp!");
                rlParent.getLayoutParams().width = (int) (400 * LVATabUtilities.getScreenDensity());
            } else {
                Log.d("BRIDENO", "Smaller than 300dp!");
                ((RelativeLayout.LayoutParams) rlParent.getLayoutParams()).setMargins(layoutMargin, layoutMargin, layoutMargin, layoutMargin);
            }

        } else {
            // Landscape always hides the thumbnail and applies the same 500 test to the larger
            // side.
            thumbnail.setVisibility(View.GONE);

            if (maxScreenHeightWidth * LVATabUtilities.getScreenDensity() > 500) {
                Log.d("BRIDENO", "Greater than 300dp!");
                rlParent.getLayoutParams().width = (int) (400 * LVATabUtilities.getScreenDensity());
            } else {
                Log.d("BRIDENO", "Smaller than 300dp!");
                ((RelativeLayout.LayoutParams) rlParent.getLayoutParams()).setMargins(layoutMargin, layoutMargin, layoutMargin, layoutMargin);
            }
        }

        // The bottom padding of 40 times density keeps the last button clear of the panel's lower
        // edge.
        mainRL.setPadding(0, 0, 0, (int) (40 * (LVATabUtilities.getScreenDensity())));

        //Add a close button
        fullScreenRL.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        // The close button is made a square of closeButtonWidth with a right margin of the same
        // width.
        ImageButton closeButton = (ImageButton) purchaseFragment.findViewById(R.id.closeButton);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();

        // Sets the width
        layoutParams.width = closeButtonWidth;
        // Sets the height
        layoutParams.height = closeButtonWidth;

        layoutParams.setMargins(0, 0, closeButtonWidth, 0);

        // requestFocus gives the close button the initial focus.
        closeButton.requestFocus();

        // The same buttonHEX disc as the bundle rows, with a white-tinted icon.
        ShapeDrawable circleBackground = new ShapeDrawable(new OvalShape());
        circleBackground.setIntrinsicWidth(closeButtonWidth);
        circleBackground.getPaint().setColor(buttonHEX);
        closeButton.setBackground(circleBackground);
        closeButton.setColorFilter(Color.WHITE);

        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // This local hides the buttonPadding field; a third of the width, e.g. 16 px for 50 px,
        // insets the icon inside the disc.
        int buttonPadding = closeButtonWidth / 3;
        closeButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

        closeButton.setImageResource(R.drawable.delete_filled);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Handle the close button
                Log.d("BRIDENO", "Closing purchase fragment!");
                // Closing is a back press, so it pops this panel the same way the system back
                // button does.
                LVATabUtilities.mainActivity.onBackPressed();
            }
        });
        return purchaseFragment;
    }

    /**
     * Builds a JSON body with the VHX client credentials and the email, and queues a request to
     * the login endpoint. The response is only logged and errors are only printed, so the login
     * flow that calls this carries on either way.
     */
    public void sendVHXLoginConfirmationEmail(String email) {
        //Requests a login confirmation email for the given address.
        Log.d("BRIDENO", "sendVHXLoginConfirmationEmail");

        try {
            String url = "https://www.vhx.tv/login.json";
            Log.d("BRIDENO", "URL - " + url);

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("client_id", LVATabUtilities.getAppProperty("VHXClientID"));
            jsonBody.put("client_secret", LVATabUtilities.getAppProperty("VHXClientSecret"));
            jsonBody.put("email", email);

            // Final so the anonymous request subclass can capture it in getBody.
            final String requestBody = jsonBody.toString();

            // The constructor's request body is null; the JSON body comes from the getBody
            // override, with the matching content type from getBodyContentType.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("BRIDENO", "Response for send email confirmation - " + response.toString());

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("BRIDENO", "Send Email Confirmation Request Error");
                    error.printStackTrace();
                }

            }) {

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() {
                    try {
                        // Encodes the body as UTF-8; if the encoding is unavailable, VolleyLog.wtf
                        // records it and null is returned, so no body is sent.
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                        return null;
                    }
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    Log.d("BRIDENO", "parseNetworkResponse");
                    Response parsed;
                    try {
                        // Decodes the bytes with the charset from the response headers, then
                        // parses them as one JSON object.
                        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        // Caching follows the response headers; a body that is empty or not a JSON
                        // object becomes a ParseError and goes to the error listener.
                        parsed = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        parsed = Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        parsed = Response.error(new ParseError(je));
                    }
                    return parsed;
                }
            };

            // Queued on the same shared queue as the customer lookup, so the two requests run
            // independently of each other.
            LVATabUtilities.volleyRequestQueue.add(jsObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs only while this instance is waiting on a login query. If the stored rental is already
     * purchased, it rebuilds the current fragment and removes the purchase and details screens
     * from history; otherwise it starts billing for that rental.
     */
    public void purchaseQueryReturned() {

        Log.d("BRIDENO", "PURCHASE QUERY RETURNED!");
        if (waitingForPurchaseQueryToReturn) {

            Log.d("BRIDENO", "Checking if product purchased - " + rentalPurchaseProductID);
            // Uses the static rentalPurchaseProductID, so it checks the rental tapped most
            // recently, even on another instance.
            if (LVATabUtilities.isIAPPurchased(rentalPurchaseProductID)) {

                LVATabUtilities.detachAndAttachCurrentFragment();

                //Remove this purchase fragment from the history so that it doesn't appear again.
                LVATabUtilities.removeFragmentFromCurrentViewPagerTab("PurchaseScreen");
                // The details screen is removed too only when one was loaded under this panel.
                if (LVATabUtilities.detailsScreenAlreadyLoaded()) {
                    LVATabUtilities.removeFragmentFromCurrentViewPagerTab("DetailsScreen");
                }
            } else {
                //Now continue to purchase screen.
                //Make sure API call is not currently processing.
                if (LVATabUtilities.iabHelper != null) {
                    LVATabUtilities.iabHelper.flagEndAsync();
                }

                // Uses the same request code and listener as the purchase buttons, so the outcome
                // is handled in the same place.
                LVATabUtilities.iabHelper.launchPurchaseFlow(LVATabUtilities.mainActivity, rentalPurchaseProductID, 10001, LVATabUtilities.purchaseFinishedListener, "");
            }
        }
    }

    /**
     * Sets the flag, then rebuilds through the fragment manager; the rebuild shows the rental
     * login mode.
     */
    public void showLoginScreen() {
        showLogin = true;
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();

    }
    /**
     * Makes a full-width rounded button from buttonHEX and buttonFontHEX, with padding and margins
     * of buttonPadding and buttonMargin. The text is passed through Html.fromHtml, so markup in it
     * is rendered.
     */
    private TextView createPurchaseButton(String buttonText) {
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(buttonHEX);
        buttonBackground.setCornerRadius(buttonCornerRadius);

        TextView purchaseButton = new TextView(LVATabUtilities.context);
        // LinearLayout params are set here, so the margin cast below works, and the button must be
        // added to a LinearLayout such as purchaseButtonLL.
        purchaseButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        purchaseButton.setBackground(buttonBackground);
        // setTextAppearance is applied before the typeface and colour calls, so those later calls
        // take precedence over the style.
        purchaseButton.setTextAppearance(LVATabUtilities.context, android.R.style.TextAppearance_DeviceDefault_Small);
        purchaseButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        purchaseButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        purchaseButton.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        purchaseButton.setTextColor(buttonFontHEX);
        purchaseButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        ((LinearLayout.LayoutParams) purchaseButton.getLayoutParams()).setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);


        purchaseButton.setText(Html.fromHtml(buttonText));

        return purchaseButton;
    }

    /**
     * Only picker results are handled, and resultCode is not checked. If the picker returns no
     * data, the exception is caught and the empty default is written, clearing the field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("BRIDENO", "LVAPurchaseFragment onActivityResult");

        String emailAddressSelected = "";
        if (requestCode == REQUEST_CODE_EMAIL) {
            try {
                emailAddressSelected = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                Log.d("BRIDENO", "ACCOUNT NAME RETURNED - " + emailAddressSelected);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // In standard mode emailAddressET is null, so this throws and is caught, and the
                // picked name is dropped.
                emailAddressET.setText(emailAddressSelected);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
