/*
 * Links an app user to an external store account through three network calls on the shared Volley
 * queue in LVATabUtilities. createKajabiPurchase posts a form to the configured webhook and stores
 * the username on success. getCustomer looks up a customer by email, saves the returned ID and
 * name, then chains into getProductsForCustomer. That method maps the purchased source product IDs
 * onto app products, records the matches and sets OnBoardingActivity.isEmailMatch. Results arrive
 * only in callbacks, so callers get no return value and see the outcome through saved preferences,
 * static flags and alert dialogs.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brideno.masterproject.OnBoardingActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class containing methods to support the Kajabi integration.
 *
 */

public class IntegrationKajabi {

    /**
     * Both lookup endpoints end in "appId=", so callers append the app ID directly and then add
     * further query parameters with "&".
     */
    private static final String GetCustomerEndPoint = "https://app-backend.example/manage_your_apps_dev/api2_get_customer.php?appId=";
    private static final String GetProductsForCustomerEndPoint = "https://app-backend.example/manage_your_apps_dev/api2_get_external_purchase.php?appId=";
    /**
     * Read once when the class is initialised, so LVATabUtilities.appProperties must already hold
     * this entry before anything here is first touched; a null read then stays fixed for the life
     * of the process.
     */
    private static final String ZapierWebhook = LVATabUtilities.appProperties.get("ZapierWebhook");
    /**
     * The KEY_ constants name the form fields of the webhook post; KEY_CUSTOMER_NAME is also the
     * SharedPreferences key for the stored name.
     */
    private static final String KEY_CHANNEL_ID = "ChannelId";
    private static final String KEY_CUSTOMER_NAME = "CustomerName";
    private static final String KEY_SOURCE_PRODUCT_ID = "SourceProductId";
    private static final String KEY_EMAIL = "Email";
    private static final String KEY_VIDAPP_CUST_ID = "VidAppCustId";
    /**
     * Same one-time read as ZapierWebhook, taken from LVATabUtilities.appBasicInfo; it is sent as
     * the ChannelId form field.
     */
    private static final String ChannelId = LVATabUtilities.appBasicInfo.get("SourceChannelId");

    /**
     * Only queues the request and returns at once. The four arguments are captured by the
     * anonymous request and listeners, and all are sent as form fields. Only username is reused
     * afterwards, as the stored customer name.
     */
    public static void createKajabiPurchase(final String username, final String email, final String productID, final String customerID) {
        Log.e("BRIDENO", "username - " + username);
        Log.e("BRIDENO", "email - " + email);
        Log.e("BRIDENO", "productId - " + productID);
        Log.e("BRIDENO", "customerId - "+ customerID);
        Log.e("BRIDENO", "ZapierWebhook - " + ZapierWebhook);

        // A StringRequest is enough because the reply body is ignored: any successful reply goes
        // to onResponse, while HTTP error statuses, timeouts and lack of network go to the error
        // listener.
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, ZapierWebhook, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("BRIDENO", "The customer is successfully saved to Kajabi!");

                //Save the username in shared preferences
                SharedPreferences sharedPreferences = LVATabUtilities.mainActivity.getSharedPreferences(LVATabUtilities.mainActivity.getPackageName(), 0);
                // The file is named after the app package and opened with mode 0, the private
                // mode. getCustomer writes the same file and key, so whichever response arrives
                // last sets the stored name.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.putString(KEY_CUSTOMER_NAME, username).apply();
            }

        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("BRIDENO", "Zapier Json Error");

                // Only an exact NoConnectionError gets a dialog, because getClass().equals does
                // not match subclasses; every other error reaches only the log and the printed
                // stack trace.
                if(error.getClass().equals(NoConnectionError.class)) {
                    // The dialog is built on LVATabUtilities.mainActivity, so that activity must
                    // still be showing when the callback fires; pressing OK calls
                    // LVATabUtilities.detachAndAttachCurrentFragment.
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("Can't connect to the internet.")
                            .setMessage("Please check your connection or try again later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LVATabUtilities.detachAndAttachCurrentFragment();
                                }
                            }).show();
                }

                error.printStackTrace();
            }
        }) {
            // Volley calls getParams when it builds the POST body and form-encodes the map as
            // key=value pairs joined by "&"; for example, a username "Ann Lee" is sent as
            // CustomerName=Ann+Lee.
            @Override
            protected Map<String, String> getParams() {
                Log.e("BRIDENO", "ChannelId - " + ChannelId);

                Map<String, String> params = new HashMap<>();
                params.put(KEY_CHANNEL_ID, ChannelId);
                params.put(KEY_CUSTOMER_NAME, username);
                params.put(KEY_SOURCE_PRODUCT_ID, productID);
                params.put(KEY_EMAIL, email);
                params.put(KEY_VIDAPP_CUST_ID, customerID);
                return params;
            }
        };

        // Adding to the shared queue runs the request on Volley's worker threads; the listeners
        // run later on the main thread, after this method has returned.
        LVATabUtilities.volleyRequestQueue.add(jsonObjectRequest);
    }

    /**
     * contextToDisplayDialogs is used only for the "not found" and parse-error dialogs, while
     * connection errors use LVATabUtilities.mainActivity. On a match the method starts the product
     * lookup, saves the login and closes the onboarding screen.
     */
    public static void getCustomer(final String email, final Context contextToDisplayDialogs) {

        String urlGetCustomer = GetCustomerEndPoint + LVATabUtilities.getAppId() + "&email=" + Uri.encode(email);

        JsonArrayRequest jsonQueryByEmail = new JsonArrayRequest
                (Request.Method.GET, urlGetCustomer, null, new com.android.volley.Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        Log.e("BRIDENO", "Response for Kajabi Login - " + response.toString());

                        // Any non-empty array counts as a match, and only its first element is
                        // read; further entries are ignored. An empty array leads to the "Login
                        // Failed" dialog instead.
                        try {
                            // On a successful login, the response contains the Customer ID and
                            // Customer Name. First, check that the array is not empty.
                            if (response.length() >= 1) {
                                //Email matched
                                Log.e("BRIDENO", "Email match! Sending email to confirm login.");

                                try {
                                    //Get the CustomerID from the response and save it
                                    JSONObject customer = response.getJSONObject(0);

                                    // getString throws JSONException when CustomerId or
                                    // CustomerName is missing. The inner catch then only prints
                                    // the trace, so nothing is saved, no product lookup is queued
                                    // and the onboarding screen stays open.
                                    String CustomerID = customer.getString("CustomerId");
                                    String CustomerName = customer.getString("CustomerName");
                                    // The product request below is queued before the ID and name
                                    // are saved. Its response is delivered on the main thread,
                                    // which this callback occupies, so those saves are done before
                                    // the products are processed.
                                    Log.e("BRIDENO", "Customer ID - " + CustomerID);

                                    //Get the Product IDs for the Customer
                                    getProductsForCustomer(email, CustomerID);

                                    //Save the email and Customer ID
                                    Utilities.saveCustomerEmail(email.toString());
                                    // The customer ID is stored both as the external customer ID
                                    // and inside the subscriber login record, which gets a fixed
                                    // source label and an empty last argument.
                                    Utilities.saveExternalCustomerID(CustomerID);

                                    Utilities.saveSubscriberLogin(
                                            email.toString(), "Kajabi", CustomerID, "");

                                    //Save the customer name in shared preferences
                                    SharedPreferences sharedPreferences = LVATabUtilities.mainActivity.getSharedPreferences(LVATabUtilities.mainActivity.getPackageName(), 0);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // This uses the same preferences file and key as
                                    // createKajabiPurchase, so it overwrites any name stored
                                    // there. The onboarding screen is then closed by invoking the
                                    // click listener of the static OnBoardingActivity.mCloseBtn;
                                    // if that fails, the inner catch only prints the trace, after
                                    // everything above is saved.
                                    editor.putString(KEY_CUSTOMER_NAME, CustomerName).apply();

                                    //Close the onboarding screen
                                    OnBoardingActivity.mCloseBtn.callOnClick();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                Log.e("BRIDENO", "Email not found!");

                                // Shown on contextToDisplayDialogs, so the dialog appears over the
                                // caller's screen rather than over the main activity.
                                new AlertDialog.Builder(contextToDisplayDialogs, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("Login Failed")
                                        .setMessage("Sorry, we can't find a user with that email address.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                LVATabUtilities.detachAndAttachCurrentFragment();
                                            }
                                        }).show();
                            }
                        } catch (Exception e) {
                            // The outer catch covers the length check and the not-found dialog;
                            // anything thrown there is printed and never shown to the user.
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // NoConnectionError gets a connection dialog. ParseError, which Volley
                        // raises when the body is not a valid JSON array, is reported as an
                        // unknown email. Any other error, such as an HTTP error status, is only
                        // logged.
                        Log.e("BRIDENO", "Kajabi Login JSON Request Error");

                        //If there is an error let the user know and recommend checking their connection
                        if (error.getClass().equals(NoConnectionError.class)) {
                            new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("Can't connect to the internet.")
                                    .setMessage("Please check your connection or try again later.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LVATabUtilities.detachAndAttachCurrentFragment();
                                        }
                                    }).show();
                        }
                        else if (error.getClass().equals(ParseError.class)) {
                            new AlertDialog.Builder(contextToDisplayDialogs, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("Sorry, we can't find a user matching this email address!")
                                    .setMessage("Please double check your login details and try again.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LVATabUtilities.detachAndAttachCurrentFragment();
                                        }
                                    }).show(); }

                        error.printStackTrace();

                    }
                });

        LVATabUtilities.volleyRequestQueue.add(jsonQueryByEmail);
    }

    public static void getProductsForCustomer(final String email, final String CustomerID) {

        // Both the email and CustomerID are encoded; for a customer ID "c 7" the URL ends
        // "&customerId=c%207".
        String urlGetCustomerPurchases = GetProductsForCustomerEndPoint + LVATabUtilities.getAppId() + "&email=" + Uri.encode(email) + "&customerId=" + Uri.encode(CustomerID);

        JsonArrayRequest jsonQueryByEmail = new JsonArrayRequest
                (Request.Method.GET, urlGetCustomerPurchases, null, new com.android.volley.Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        Log.e("BRIDENO", "Response for Kajabi External Products Login - " + response.toString());

                        try {
                            // An empty array means no purchases are on record: a failure dialog
                            // appears and the method returns before the success dialog and the
                            // return-to-app step.
                            if (response.length() == 0) {
                                Log.e("BRIDENO", "Product not found!");

                                new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("Login failed")
                                        .setMessage("Sorry, we can't find a user with that product purchased.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                LVATabUtilities.detachAndAttachCurrentFragment();
                                            }
                                        }).show();
                                return;
                            }

                            // On a successful response, this will give us the Source (Kajabi Product IDs)
                            // for all products purchased by the customer
                            for (int i=0;i<response.length();i++) {
                                // getJSONObject and getString throw on a non-object entry or a
                                // missing SourceProductId. That jumps to the catch and skips the
                                // remaining entries and the success dialog, but products recorded
                                // before that point stay recorded.
                                JSONObject product = response.getJSONObject(i);

                                //Check if the ProductID matches any of the Product IDs in the app
                                //Compare lowercase values
                                String sourceProductId = product.getString("SourceProductId").toLowerCase();
                                // Both sides are lowercased, so a purchased "PROD-A1" matches an
                                // app product whose source ID is "prod-a1". The inner loop checks
                                // every entry of LVATabUtilities.vidAppProducts, so two app
                                // products sharing a source ID are both recorded, and a repeated
                                // purchase is recorded again.
                                Log.e("BRIDENO", "Found purchased sourceProductId - " + sourceProductId);

                                for (int j=0;j<LVATabUtilities.vidAppProducts.size();j++) {
                                    Log.d("BRIDENO", "Checking against - " + LVATabUtilities.vidAppProducts.get(j).getProductId().toLowerCase());
                                    if (sourceProductId.equals(
                                            LVATabUtilities.vidAppProducts.get(j).getSourceProductId().toLowerCase())) {
                                        Log.e("BRIDENO", "Matched! " + LVATabUtilities.vidAppProducts.get(j).getProductId().toLowerCase());
                                        // The app's own product ID, lowercased, is what gets
                                        // recorded, not the source ID. The isEmailMatch flag is
                                        // only ever set to true here, never cleared.
                                        Utilities.recordPurchasedProduct(LVATabUtilities.vidAppProducts.get(j).getProductId().toLowerCase(), null);
                                        //Flag that a purchased product was matched
                                        OnBoardingActivity.isEmailMatch = true;
                                    }
                                }
                            }
                            // Reached whenever the array is non-empty and no entry throws, whether
                            // or not any product matched. returnToAppAfterPurchaseComplete runs
                            // right after show(), without waiting for OK.
                            new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("Successful login!")
                                    .setMessage("All of your content has been unlocked!")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LVATabUtilities.detachAndAttachCurrentFragment();
                                        }
                                    }).show();

                            //navigate back to the main activity
                            Utilities.returnToAppAfterPurchaseComplete();
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike getCustomer, only NoConnectionError gets a dialog here. A
                        // ParseError or HTTP error is only logged, which leaves the customer data
                        // saved by getCustomer in place with no recorded products.
                        Log.e("BRIDENO", "Kajabi Login JSON Request Error");
                        //If there is an error let the user know and recommend checking their connection
                        if (error.getClass().equals(NoConnectionError.class)) {
                            new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("Can't connect to the internet.")
                                    .setMessage("Please check your connection or try again later.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LVATabUtilities.detachAndAttachCurrentFragment();
                                        }
                                    }).show();
                        }

                        error.printStackTrace();

                    }
                });

        // Called from getCustomer's response callback, so normally this request follows a
        // successful customer lookup whose ID it reuses.
        LVATabUtilities.volleyRequestQueue.add(jsonQueryByEmail);
    }
}
