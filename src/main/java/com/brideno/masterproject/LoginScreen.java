/*
 * Shows either a sign-up screen or a profile screen, chosen by two static login flags, and runs
 * email registration and Facebook login. onCreate starts an access-token tracker, then loads the
 * profile layout when either flag is set, or else the sign-up layout and the Facebook button.
 * Email sign-up posts the trimmed form fields through the shared Volley queue. On success it sets
 * the email flag and stores the name and email. Facebook login sets its flag and fills the static
 * name, email and user id from an asynchronous Graph "me" request. These values are static, so
 * they outlive this activity and decide which layout the next launch shows.
 */
package com.brideno.masterproject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.R;
import com.brideno.core.Utilities;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreen extends Activity {

    /**
     * Endpoint for the registration POST; it receives the four form fields keyed by the constants
     * below.
     */
    private static final String REGISTER_URL = "https://vendor.example/manage_your_apps_dev/api2_save_customer.php";

    /**
     * Form keys written into the POST body by getParams in registerUser.
     */
    private static final String KEY_APPID = "appId";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "secret";

    //  for facebook login params
    private static CallbackManager callbackManager;
    /**
     * Holds the login button of the sign-up layout or the logout button of the profile layout,
     * depending on which setup method ran last.
     */
    private static LoginButton fbLoginButton;

    /**
     * Read once when the class loads, then overwritten by registerUser and by the Graph callback;
     * the Facebook profile branch displays these two values.
     */
    private static String userName = LVATabUtilities.getCustomerName();
    private static String emailAddress = LVATabUtilities.getEmail();
    /**
     * Set only by the Graph callback and used to build the profile picture address.
     */
    private static String fbUserId;

    /**
     * Static, so the flags persist across instances of this activity while the process lives.
     * setUpProfileLayout checks the email flag first, so if both are true the email profile is
     * shown.
     */
    public static Boolean isEmailLoggedIn = false;
    private static Boolean isFacebookLoggedIn = false;

    /**
     * Per-instance tracker, started in onCreate and stopped in onDestroy.
     */
    private AccessTokenTracker accessTokenTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getCallingActivity is null unless this activity was started for a result.
        Log.d("BRIDENO", "Calling activity - " + getCallingActivity());

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // A null token means the Facebook session ended, for example through the logout
                // button on the profile layout. Clearing the flag and closing makes the next
                // launch show the sign-up layout.
                if (currentAccessToken == null) {
                    isFacebookLoggedIn = false;
                    finish();
                }
            }
        };
        accessTokenTracker.startTracking();

        // The static flags alone pick the layout; nothing is checked against the server here.
        if (isEmailLoggedIn || isFacebookLoggedIn) {
            setContentView(R.layout.profile_screen);
            setUpProfileLayout();
        }
        else {
            setContentView(R.layout.login_screen); //loading layout from xml files

            // Both setup calls look up views that exist only in the sign-up layout, so they must
            // follow this setContentView.
            setUpLoginLayout();
            setUpFacebookButton();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Forwards the login result to the Facebook SDK so the FacebookCallback in
        // setUpFacebookButton fires. callbackManager is static and is created only in
        // setUpFacebookButton.
        callbackManager.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    protected void onDestroy() {
        // Stops tracking before the activity is torn down, so the tracker can no longer call
        // finish on this instance.
        accessTokenTracker.stopTracking();
        super.onDestroy();
    }

    /**
     * Styles the sign-up layout and wires the skip and continue buttons; it needs the login_screen
     * layout to be set.
     */
    private void setUpLoginLayout() {

        //  looking up the texts, images and blocks of the login layout
        ImageView backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        ImageView nameIcon = (ImageView) findViewById(R.id.nameIcon);
        ImageView emailIcon = (ImageView) findViewById(R.id.emailIcon);
        ImageView passwordIcon = (ImageView) findViewById(R.id.passwordIcon);

        TextView skip = (TextView) findViewById(R.id.skip);
        TextView signUpMessage = (TextView) findViewById(R.id.signUpMessage);
        TextView or = (TextView) findViewById(R.id.or);
        TextView terms_and_policies = (TextView) findViewById(R.id.terms_and_policies);

        LinearLayout nameBlock = (LinearLayout) findViewById(R.id.nameBlock);
        LinearLayout emailBlock = (LinearLayout) findViewById(R.id.emailBlock);
        LinearLayout passwordBlock = (LinearLayout) findViewById(R.id.passwordBlock);

        EditText name = (EditText) findViewById(R.id.name);
        // The email field's id comes from the Play services R class, not the app's; registerUser
        // looks it up with the same id, so both must stay in step.
        EditText email = (EditText) findViewById(com.google.android.gms.R.id.email);
        EditText password = (EditText) findViewById(R.id.password);

        Button emailButton = (Button) findViewById(R.id.emailButton);

        //  setting background image
        if ("true".equals(LVATabUtilities.appProperties.get("Onboarding"))) {
            String imageName = LVATabUtilities.appProperties.get("OnboardingScreenBackground");
            int imageURI = getResources().getIdentifier(imageName.replace(".png", ""), "drawable", getPackageName());
            Glide.with(this).load(imageURI).centerCrop().into(backgroundImage);
            // ImageView.setAlpha(int) takes 0–255, so 127 draws the background at about half
            // opacity.
            backgroundImage.setAlpha(127);
        }

        Glide.with(this).load(R.drawable.user).fitCenter().into(nameIcon);
        nameIcon.setColorFilter(Color.WHITE);
        Glide.with(this).load(R.drawable.ic_action_email).fitCenter().into(emailIcon);
        Glide.with(this).load(R.drawable.lock_filled_50).fitCenter().into(passwordIcon);

        //  skip button
        String skipText = "SKIP";
        // The underline spans the whole word, from 0 to its length of 4.
        SpannableString spanString = new SpannableString(skipText);
        spanString.setSpan(new UnderlineSpan(), 0, skipText.length(), 0);
        skip.setText(spanString);
        skip.setTypeface(LVATabUtilities.latoRegular);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip closes the screen without registering and without changing any flag.
                finish();
            }
        });

        //  signUpMessage
        String signUpMessageText = LVATabUtilities.appProperties.get("SignupMessage");
        signUpMessage.setText(signUpMessageText);
        signUpMessage.setTextSize(20);
        signUpMessage.setTypeface(LVATabUtilities.latoRegular);

        //  "or"
        or.setText("OR");

        //  "terms_and_policies"
        terms_and_policies.setTextSize(10);
        // Replaces the text with a sentence holding two clickable links; see customTextView.
        customTextView(terms_and_policies);

        //  name block
        nameBlock.setOrientation(LinearLayout.HORIZONTAL);
        nameBlock.setBackgroundColor(Color.parseColor("#55FFFFFF"));
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        name.setSingleLine();
        name.setHint("NAME");

        //  email block
        emailBlock.setOrientation(LinearLayout.HORIZONTAL);
        emailBlock.setBackgroundColor(Color.parseColor("#55FFFFFF"));
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setSingleLine();
        email.setHint("EMAIL");

        //  password block
        passwordBlock.setOrientation(LinearLayout.HORIZONTAL);
        passwordBlock.setBackgroundColor(Color.parseColor("#55FFFFFF"));
        password.setSingleLine();
        // The password variation masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint("PASSWORD");

        //  email button
        String emailButtonText = "Continue with email";
        SpannableString spanEmail = new SpannableString(emailButtonText);
        spanEmail.setSpan(new UnderlineSpan(), 0, emailButtonText.length(), 0);
        emailButton.setText(spanEmail); //Continue with Email Button

        //  styling emailButton
        emailButton.setTextSize(11);
        emailButton.setTypeface(LVATabUtilities.latoRegular);
        emailButton.setBackgroundColor(Color.RED);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // registerUser only queues the request, and finish runs straight after. The
                // success or failure dialog therefore appears later on
                // LVATabUtilities.mainActivity, not on this closed screen.
                registerUser();
                finish();
            }
        });
    }

    /**
     * Fills the profile layout for whichever flag is set, checking email first; if neither is set,
     * no view is filled.
     */
    private void setUpProfileLayout(){

        if (isEmailLoggedIn) {
            ImageView close = (ImageView) findViewById(R.id.close);
            Glide.with(this).load(R.drawable.delete_filled).into(close);
            close.setColorFilter(Color.BLACK);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            ImageView profileImage = (ImageView) findViewById(R.id.profileImage);
            ((RoundedImageView) profileImage).setCornerRadius(150);
            ((RoundedImageView) profileImage).setOval(true);
            ((RoundedImageView) profileImage).setBorderWidth(1 * LVATabUtilities.getScreenDensity());
            ((RoundedImageView) profileImage).setBorderColor(Color.WHITE);
            Glide.with(this).load(R.drawable.user_default).fitCenter().into(profileImage);

            TextView profileName = (TextView) findViewById(R.id.profileName);
            // This local userName hides the static field. It reads the name that registerUser's
            // success callback stored under "CustomerName", and defaults to empty.
            String userName = LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).getString("CustomerName", "");

            profileName.setText(userName);
            profileName.setTextSize(25);
            profileName.setTextColor(Color.BLACK);
            profileName.setTypeface(LVATabUtilities.latoRegular);

            TextView profileEmailTitle = (TextView) findViewById(R.id.profileEmailTitle);
            profileEmailTitle.setText("EMAIL");
            profileEmailTitle.setTextSize(20);
            profileEmailTitle.setTextColor(Color.DKGRAY);
            profileEmailTitle.setTypeface(LVATabUtilities.latoRegular);

            TextView profileEmailAddress = (TextView) findViewById(R.id.profileEmailAddress);
            // Falls back to Utilities.getCustomerEmail() when the preference is absent; an empty
            // result is replaced with a placeholder message.
            String stEmail = LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).getString("UserEmailAddress", Utilities.getCustomerEmail());
            if (TextUtils.isEmpty(stEmail))
                stEmail = "No Email Address Found";

            profileEmailAddress.setText(stEmail);
            profileEmailAddress.setTextSize(20);
            profileEmailAddress.setTextColor(Color.DKGRAY);
            profileEmailAddress.setTypeface(LVATabUtilities.latoRegular);

            //  showing a logout button if in the profile screen
            Button logoutButton = (Button) findViewById(R.id.logoutButton);
            logoutButton.setTextSize(15);
            logoutButton.setTypeface(LVATabUtilities.latoRegular);
            // HighlightHEX is stored without "#", so the prefix is added. Color.parseColor throws
            // IllegalArgumentException on a malformed value.
            logoutButton.setBackgroundColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")));
            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //  step 1: setting email flag to false
                    isEmailLoggedIn = false;
                    // The onboarding screen's email-match flag is cleared with the email login
                    // flag, so both report logged out.
                    OnBoardingActivity.isEmailMatch = false;

                    //  step 2: clearing saved preferences VHXCustomerID and VHXCustomerEmail
                    LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).edit().putString("VHXCustomerID", "").apply();
                    LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).edit().putString("VHXCustomerEmail", "").apply();

                    //  step 3: clearing saved customer email and external customer ID
                    Utilities.saveCustomerEmail("");
                    Utilities.saveExternalCustomerID("");

                    //  step 4: clearing unlocked products for Pivotshare
                    if (LVATabUtilities.getDataSource().equals("Pivotshare")) {
                        // Unlocked products are cleared only when the data source is this specific
                        // one; other sources keep theirs.
                        LVATabUtilities.clearUnlockProductsForPivotshare();
                    }

                    // Rebuilds the current fragment so it reflects the logged-out state before
                    // this screen closes.
                    Utilities.detachAndAttachCurrentFragment();
                    finish();
                }
            });
        }
        else if (isFacebookLoggedIn) {
            // The Facebook branch shows the static name, email and user id that the Graph callback
            // filled.
            ImageView close = (ImageView) findViewById(R.id.close);
            Glide.with(this).load(R.drawable.delete_filled).into(close);
            close.setColorFilter(Color.WHITE);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            ImageView profileImage = (ImageView) findViewById(R.id.profileImage);
            ((RoundedImageView) profileImage).setCornerRadius(150);
            ((RoundedImageView) profileImage).setOval(true);
            ((RoundedImageView) profileImage).setBorderWidth(1 * LVATabUtilities.getScreenDensity());
            ((RoundedImageView) profileImage).setBorderColor(Color.WHITE);
            // The picture address is built from the Facebook user id returned by the Graph
            // request.
            String url = "https://graph.facebook.com/" + fbUserId + "/picture?type=large";
            Glide.with(this).load(url).fitCenter().into(profileImage);

            TextView profileName = (TextView) findViewById(R.id.profileName);
            profileName.setText(userName);
            profileName.setTextSize(25);
            profileName.setTypeface(LVATabUtilities.latoRegular);

            TextView profileEmailTitle = (TextView) findViewById(R.id.profileEmailTitle);
            profileEmailTitle.setText("Email");
            profileEmailTitle.setTextSize(15);
            profileEmailTitle.setTypeface(LVATabUtilities.latoRegular);

            TextView profileEmailAddress = (TextView) findViewById(R.id.profileEmailAddress);
            profileEmailAddress.setText(emailAddress);
            profileEmailAddress.setTextSize(15);
            profileEmailAddress.setTypeface(LVATabUtilities.latoRegular);

            // The profile layout has its own LoginButton that works as logout. Logging out nulls
            // the access token, which makes the tracker clear the flag and finish.
            fbLoginButton = (LoginButton) findViewById(R.id.fbLogoutButton); //  showing the Facebook logout button
            fbLoginButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the callback manager and registers the login outcomes on the sign-up layout's
     * Facebook button.
     */
    private void setUpFacebookButton() {
        // A fresh manager is created each time the sign-up layout is shown; the static field is
        // the one onActivityResult forwards to.
        callbackManager = CallbackManager.Factory.create();

        fbLoginButton = (LoginButton) findViewById(R.id.fbLoginButton);
        fbLoginButton.setReadPermissions("user_status");
        fbLoginButton.setReadPermissions("email");
        fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The dialog is attached to the main activity because this activity finishes at
                // the end of the callback.
                new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle("Success")
                        .setMessage("You're signed in!")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .show();

                // The Graph request runs asynchronously, so its callback may fill the static
                // fields after this activity has already finished.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            try {
                                // getString throws JSONException when a key is missing. The
                                // assignments run in order, so if "email" is absent (for example,
                                // not granted) the name is kept but the id is not set.
                                userName = object.getString("name");
                                emailAddress = object.getString("email");
                                fbUserId = object.getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    });

                Bundle parameters = new Bundle();
                // Limits the Graph response to the three fields read in the callback.
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();

                // The flag is set immediately, before the Graph response arrives.
                isFacebookLoggedIn = true;
                finish();
            }

            @Override
            public void onCancel() {
                new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle("Canceled")
                        .setMessage("Please try again!")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .show();
                // Cancel and error close the screen and leave both flags unchanged.
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle("Failed")
                        .setMessage("Please try again")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .show();
                finish();
            }
        });

    }

    /**
     * Reads the sign-up form, queues the registration POST, and sets the static name and email at
     * once.
     */
    private void registerUser() {
        final EditText nameET = (EditText) findViewById(R.id.name);
        final EditText emailET = (EditText) findViewById(com.google.android.gms.R.id.email);
        final EditText passwordET = (EditText) findViewById(R.id.password);

        final String appId = LVATabUtilities.getAppId();
        // All three values are trimmed, including the password, so leading and trailing spaces are
        // dropped. Empty fields are still sent, as "".
        final String name = nameET.getText().toString().trim();
        final String email = emailET.getText().toString().trim();
        final String password = passwordET.getText().toString().trim();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any response Volley delivers here counts as success; the body is not
                        // inspected.
                        isEmailLoggedIn = true;
                        Utilities.saveCustomerEmail(email);
                        // Stores the name that the email profile reads back under "CustomerName".
                        LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).edit().putString("CustomerName", name).apply();
                        new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setTitle("Success")
                                .setMessage("You're signed in!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP error only shows a dialog; the flag and saved data
                        // stay unchanged.
                        new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("Failed")
                            .setMessage("Please try again")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            })
                            .show();
                    }
                }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put(KEY_APPID, appId);
                            params.put(KEY_NAME, name);
                            params.put(KEY_EMAIL, email);
                            params.put(KEY_PASSWORD, password);
                            return params;
                        }
        };

        // Runs asynchronously on the shared queue, so the callbacks fire after this method
        // returns.
        LVATabUtilities.volleyRequestQueue.add(stringRequest);

        // These run before the server replies and whatever the outcome, so the static values
        // reflect the form even if registration fails.
        userName = name;
        emailAddress = email;
    }

    /**
     * Builds the terms sentence with two links that open a browser chooser, a black " and" between
     * them, and makes the links clickable.
     */
    private void customTextView(TextView view) {
        //  setting the custom text view for 2 links' format
        SpannableStringBuilder spanTxt = new SpannableStringBuilder("By creating an account, you agree to our ");
        spanTxt.append("Term of Service");
        // Each span range is computed right after its append, as the current length minus the
        // phrase length. The prefix is 41 characters, so "Term of Service" (15) covers 41 to 56.
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = "http://vendor.example/terms-and-conditions";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);

                browserIntent.setData(Uri.parse(url));
                Intent chooserIntent = Intent.createChooser(browserIntent, "Please choose a browser to continue");

                startActivity(chooserIntent);
            }
        }, spanTxt.length() - "Term of Service".length(), spanTxt.length(), 0);

        // After " and" the text is 60 characters long.
        spanTxt.append(" and");
        // The span covers only the " and" appended just above.
        spanTxt.setSpan(new ForegroundColorSpan(Color.BLACK), spanTxt.length() - " and".length(), spanTxt.length(), 0);
        spanTxt.append(" Privacy Policy");

        // " Privacy Policy" is 15 characters including its leading space, so the span covers 60 to
        // 75, space included.
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = "http://vendor.example/privacy-policy";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);

                browserIntent.setData(Uri.parse(url));
                Intent chooserIntent = Intent.createChooser(browserIntent, "Please choose a browser to continue");

                startActivity(chooserIntent);
            }
        }, spanTxt.length() - " Privacy Policy".length(), spanTxt.length(), 0);


        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }

}
