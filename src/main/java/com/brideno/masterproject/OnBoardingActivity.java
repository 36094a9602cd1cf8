/*
 * Runs a swipeable onboarding flow whose image pages come from the OnboardingScreens JSON app
 * property and whose last page is an email login form. onCreate binds the views, parses that
 * property into drawable IDs, builds one indicator dot per page and sets totalPages;
 * SectionsPagerAdapter returns totalPages as its count, and PlaceholderFragment uses it to decide
 * which page holds the form. State lives in static fields shared by the activity, the static
 * fragment and later activity instances, and LVATabUtilities.onBoardingActivity gives the
 * fragments a handle back to the activity. The data source picks the login path: Kajabi,
 * Pivotshare, or VHX for any other value. The VHX path looks the customer up by email, saves the
 * match and collapses the pager to one page. The background is blurred on the login page and
 * reloaded unblurred on the others.
 */
package com.brideno.masterproject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brideno.core.IntegrationKajabi;
import com.brideno.core.IntegrationPivotshare;
import com.brideno.core.IntegrationVHX;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are static so that the static PlaceholderFragment and its static showEmailMatch can
 * reach them; they hold the views and values of the most recently created instance.
 */
public class OnBoardingActivity extends Activity {
    static final String TAG = "PagerActivity";

    /**
     * Drawable IDs of the image pages in JSON order, so entry i feeds page i; recreated empty on
     * every load.
     */
    static ArrayList<Integer> imageResourceIds;
    /**
     * Set from the last entry of Type "background"; it is static and never reset, so without such
     * an entry it keeps its earlier value, 0 on first use.
     */
    static int backgroundResourceId;
    /**
     * Target of both the Glide load and the Blurry capture, so a reload replaces a blurred bitmap.
     */
    static ImageView backgroundImage;

    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Static views are rebound by setUpLayoutLogin on each onCreate.
     */
    private static ViewPager mViewPager;
    static Button mSkipBtn;
    public static ImageButton mCloseBtn;
    static LinearLayout indicators;
    static CoordinatorLayout mCoordinator;
    static View bgTopShadow;
    static RelativeLayout backgroundLL;
    /**
     * Cleared by the skip and close buttons; once false, later instances skip parsing and show
     * only the login page.
     */
    static boolean isFirstLoad = true;
    /**
     * Copied from LoginScreen.isEmailLoggedIn at each load; true forces a single page.
     */
    public static Boolean isEmailLoggedIn = false;
    /**
     * Set by showEmailMatch when the VHX lookup finds one customer, making the login page show its
     * success layout.
     */
    public static Boolean isEmailMatch = false;
    /**
     * Static, so a recreated activity reopens on the last page shown.
     */
    static int page = 0;
    /**
     * Page count returned by the adapter; index totalPages - 1 is always the login page.
     */
    static int totalPages = 0;
    static final String LOGIN = "Login";
    static final String RESEND_EMAIL = "Resend mail";
    /**
     * Captured from the email field by showEmailMatch and saved again by completeLogin.
     */
    public static String emailUser = "";
    /**
     * Set from the id of the single customer in the VHX lookup response.
     */
    public static String customerID = "";
    /**
     * Lets onPageSelected blur or reload only when moving onto or off the last page, not on every
     * swipe.
     */
    private boolean isBlurred = false;

    /**
     * Order matters: views are bound, the screens are parsed, the dots are counted to set
     * totalPages, and only then is the adapter attached, since getCount reads totalPages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BRIDENO", "OnBoardingActivity onCreate()");
        setContentView(R.layout.activity_on_boarding);

        View decorView = this.getWindow().getDecorView();
        // Hides the navigation bar; without an immersive flag Android shows it again on the first
        // touch.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        // Lets the fragments reach this activity
        LVATabUtilities.onBoardingActivity = this;

        // Must run first, since loadBackground and the dot setup use the static view fields.
        setUpLayoutLogin();

        // Fills imageResourceIds, which the dot count below is taken from.
        loadDataForOnBoarding();

        // Sets totalPages, so it has to come before the adapter asks for getCount.
        setUpIndicatorsAndButtons();


        // Initialise the adapter that will provide the fragment pages for each of the sections
		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // ViewPager clamps the stored page if the new count is smaller.
        mViewPager.setCurrentItem(page);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                page = position;
                updateIndicatorsAndButtons(page);

                // Example with 4 pages: selecting page 3 applies the blur once, then selecting
                // page 2 reloads the plain image through Glide, which overwrites the blurred
                // bitmap.
                if (page == totalPages - 1) {
                    if (!isBlurred) {
                        LVATabUtilities.onBoardingActivity.createBlurForBackground();
                        isBlurred = true;
                    }
                } else {
                    if (isBlurred) {
                        loadBackground();
                        isBlurred = false;
                    }
                }

                //Force Hide Keyboard when swipe occurs - important for when user clicks email box and textbox, then swipes to change page
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        // Skip and close end onboarding the same way; clearing isFirstLoad makes any later
        // instance open with only the login page, and full screen is left on the main activity
        // before finishing.
        mSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFirstLoad = false;
                LVATabUtilities.exitFullscreen(LVATabUtilities.mainActivity);
                finish();
            }
        });

        // mCloseBtn is public so the Pivotshare success path can trigger this handler through
        // callOnClick.
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isFirstLoad = false;
                LVATabUtilities.exitFullscreen(LVATabUtilities.mainActivity);
                finish();
            }
        });
        // onPageSelected does not fire for the starting page, so the dots and buttons are set here
        // once.
        updateIndicatorsAndButtons(page);
    }


    /**
     * Highlights the dot at position and sets skip, close and shadow visibility for that page; the
     * loop also resets every other dot to the unselected drawable.
     */
    void updateIndicatorsAndButtons(int position) {

        Drawable background = null;
        for (int i = 0; i < indicators.getChildCount(); i++) {
            if (i == position) {
                String strHighlightHex = LVATabUtilities.getAppProperty("HighlightHEX");
                background = getResources().getDrawable(R.drawable.indicator_selected);
                // The code prepends '#', so HighlightHEX must hold bare hex digits, e.g. "FF5722"
                // becomes "#FF5722"; Color.parseColor throws IllegalArgumentException on an
                // invalid colour.
                background.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + strHighlightHex), PorterDuff.Mode.SRC_IN));
            }
            else {
                background = getResources().getDrawable(R.drawable.indicator_unselected);
            }

            if (background != null) {
                indicators.getChildAt(i).setBackground(background);
            }
        }

        // A single page is the login form alone, so there are no dots, no skip and no shadow, only
        // close.
        if (totalPages == 1) {
            indicators.setVisibility(View.GONE);
            mSkipBtn.setVisibility(View.GONE);
            mCloseBtn.setVisibility(View.VISIBLE);
            bgTopShadow.setVisibility(View.GONE);
        }
        else {
            // Example with 4 pages: position 3 shows close only, while positions 0 to 2 show skip
            // and the top shadow.
            mCloseBtn.setVisibility(position == totalPages - 1 ? View.VISIBLE : View.GONE);
            mSkipBtn.setVisibility(position == totalPages - 1 ? View.GONE : View.VISIBLE);
            bgTopShadow.setVisibility(position == totalPages - 1 ? View.GONE : View.VISIBLE);
        }
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_on_boarding, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Reads OnboardingScreens as a JSON array of objects with Type and ImageName. "background"
     * entries set backgroundResourceId, with the last one winning; "image" entries are appended in
     * order; other types are skipped.
     */
    private void loadDataForOnBoarding() {
        String strOnboardingScreens = LVATabUtilities.appProperties.get("OnboardingScreens");
        Log.d("BRIDENO","loadDataForOnBoarding - " + strOnboardingScreens);
        imageResourceIds = new ArrayList<>();
        isEmailLoggedIn = LoginScreen.isEmailLoggedIn;

        // Skipped once onboarding was dismissed or the user is logged in, leaving imageResourceIds
        // empty; a null property also leaves it empty.
        if (isFirstLoad && !isEmailLoggedIn) {
            if (strOnboardingScreens != null) {
                try {
                    JSONArray jsonArr = new JSONArray(strOnboardingScreens);
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObj = jsonArr.getJSONObject(i);
                        String imageType = jsonObj.getString("Type");
                        LVATabUtilities.getAppId();

                        if (imageType.equals("background")) {
                            String backgroundImageName = getFileNameWithoutExtension(jsonObj.getString("ImageName"));
                            // Example: "bg_home.png" is looked up as drawable "bg_home";
                            // getIdentifier returns 0 when no such resource exists.
                            backgroundResourceId = getResources().getIdentifier(backgroundImageName, "drawable", getPackageName());
                        }
                        else if (imageType.equals("image")) {
                            String imageName = getFileNameWithoutExtension(jsonObj.getString("ImageName"));
                            // IDs are added even when 0, so an image entry with no matching
                            // drawable still takes a page slot.
                            int id = getResources().getIdentifier(imageName, "drawable", getPackageName());
                            imageResourceIds.add(id);
                        }

                    }
                }
                catch (JSONException e) {
                    // A malformed array or entry stops parsing at that point; IDs already added
                    // are kept.
                    e.printStackTrace();
                }
            }
        } else {
            // setUpIndicatorsAndButtons later overwrites totalPages from the dot count, which is
            // also 1 here because the image list is empty.
            totalPages = 1;
        }
    }

    /**
     * Adds one dot per image page plus one for the login page, then takes totalPages from the dot
     * count. Example: three image entries give four dots and totalPages 4, with pages 0 to 2
     * showing images and page 3 the login form.
     */
    private void setUpIndicatorsAndButtons() {
        // LayoutParams sizes and margins are raw pixels, not dp.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(16,16);
        lparams.setMarginEnd(16);

        for (int i = 0; i < imageResourceIds.size() + 1; i++) {
            ImageView indicator = new ImageView(this);
            indicator.setLayoutParams(lparams);
            indicator.setBackgroundResource(R.drawable.indicator_unselected);
            indicators.addView(indicator);
        }

        loadBackground();
        // A logged-in user gets only the login page, even though a dot was created for each image.
        totalPages = isEmailLoggedIn ? 1 : indicators.getChildCount();
    }

    /**
     * Binds the static view fields from the activity layout; every later step of onCreate relies
     * on them.
     */
    private void setUpLayoutLogin() {
        mSkipBtn = (Button) findViewById(R.id.intro_btn_skip);
        mCloseBtn = (ImageButton) findViewById(R.id.intro_btn_close);
        mCoordinator = (CoordinatorLayout) findViewById(R.id.main_content);
        indicators = (LinearLayout) findViewById(R.id.intro_indicator_list);
        backgroundLL = (RelativeLayout) findViewById(R.id.bg_linear);
        bgTopShadow = findViewById(R.id.bg_top_shadow);
        backgroundImage = (ImageView) findViewById(R.id.bg_on_boarding);
        mViewPager = (ViewPager) findViewById(R.id.container);
    }

    /**
     * Blurs the background view in place. The work is posted so it runs after the view has been
     * laid out. Blurry captures the view, downsamples by 8, blurs at radius 10 off the main
     * thread, adds a translucent black overlay and draws the result back into the same view.
     */
    public void createBlurForBackground() {
        //Collect information and make the blur effect
        backgroundImage.post(new Runnable() {
            @Override
            public void run() {
                Blurry.with(OnBoardingActivity.this).radius(10).sampling(8).async().color(Color.argb(100, 0, 0, 0)).capture(findViewById(R.id.bg_on_boarding)).into((ImageView) findViewById(R.id.bg_on_boarding));
            }
        });
    }

    /**
     * Reloads the unblurred background into the same view, replacing any blurred bitmap. Returning
     * false from both callbacks lets Glide deliver the image or error to the view as usual.
     */
    public void loadBackground() {
        //Load base photo for blurring effect
        Glide.with(OnBoardingActivity.this).load(backgroundResourceId).listener(new RequestListener<Integer, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // With only one page, onPageSelected never fires for the login page, so the blur
                // is started here; its posted capture runs after Glide has set this image.
                if (totalPages == 1) {
                    LVATabUtilities.onBoardingActivity.createBlurForBackground();

                }
                return false;
            }

        }).centerCrop().into(backgroundImage);
    }

    /**
     * Cuts at the last dot: "intro_1.png" gives "intro_1" and "a.b.jpg" gives "a.b". A name with
     * no dot, or whose only dot is the first character, returns an empty string rather than the
     * name.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        String fileNameWithOutExt = "";
        int dotPosition = fileName.lastIndexOf(".");
        if (dotPosition > 0) {
            fileNameWithOutExt = fileName.substring(0, dotPosition);
        }
        return fileNameWithOutExt;
    }

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        ImageView img;
        Button loginBtn;
        /**
         * Static so showEmailMatch can read the typed email; it holds the fields of the login page
         * built most recently.
         */
        static EditText emailEdt;
        static EditText passwordEdt;
        TextView loginTitleTV;
        TextView loginSubTitleTV;
        LinearLayout purchaseButtonLL;
        LinearLayout loginPage;
        LinearLayout loginPageSuccess;
        /**
         * True while the VHX lookup is in flight, cleared when a match is saved or the not-found
         * dialog is dismissed.
         */
        boolean waitingForPurchaseQueryToReturn = false;
        /**
         * Static, so once set it stays set for every later fragment.
         */
        static boolean mUserSeen = false;
        /**
         * Counts 202 replies while polling a status URL; polling stops when it reaches 40.
         */
        public int counter = 0;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The page index travels in the arguments bundle so a fragment recreated by the
            // framework keeps it.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The framework needs a public no-argument constructor to recreate the fragment.
         */
        public PlaceholderFragment() {
        }

        /**
         * Builds the login form for the page at totalPages - 1 and an image page for every earlier
         * index. totalPages is read when the view is created, so views rebuilt after the count
         * changes can switch layouts.
         */
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int position = getArguments().getInt(ARG_SECTION_NUMBER);
            Log.d("BRIDENO", "PlaceholderFragment onCreateView() postion - " + position);
            View rootView = null;
            if (position == totalPages - 1) {
                rootView = inflater.inflate(R.layout.fragment_on_boarding_login, container, false);

                loginBtn = (Button) rootView.findViewById(R.id.btnLogin);
                loginBtn.setBackgroundColor(Color.parseColor("#" + LVATabUtilities.appProperties.get("HighlightHEX")));
                emailEdt = (EditText) rootView.findViewById(R.id.email);
                passwordEdt = (EditText) rootView.findViewById(R.id.password);
                loginTitleTV = (TextView) rootView.findViewById(R.id.login_title);
                loginSubTitleTV = (TextView) rootView.findViewById(R.id.login_subtitle);
                // The subtitle string takes the app name as its format argument.
                loginSubTitleTV.setText(LVATabUtilities.context.getString(R.string.bad_yogi_login_subtitle, LVATabUtilities.context.getResources().getString(R.string.app_name)));
                purchaseButtonLL = (LinearLayout) rootView.findViewById(R.id.purchaseButtonLL);
                loginPage = (LinearLayout) rootView.findViewById(R.id.login_page);
                loginPageSuccess = (LinearLayout) rootView.findViewById(R.id.login_page_success);

                String strHighlightHex = LVATabUtilities.getAppProperty("HighlightHEX");
                Drawable background = getResources().getDrawable(R.drawable.rounded_button);
                // SRC_IN tints the rounded shape with the highlight colour while keeping its
                // outline.
                background.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + strHighlightHex), PorterDuff.Mode.SRC_IN));
                loginBtn.setBackground(background);

                // After a VHX match, the rebuilt login page shows the success layout instead of
                // the form, and the button listener is not set.
                if (isEmailMatch) {
                    loginPage.setVisibility(View.GONE);
                    loginPageSuccess.setVisibility(View.VISIBLE);
                } else {
                    loginPage.setVisibility(View.VISIBLE);
                    loginPageSuccess.setVisibility(View.GONE);

                    // Only Pivotshare asks for a password; for other sources the field keeps the
                    // visibility set in the layout.
                    if (LVATabUtilities.getDataSource().equals("Pivotshare")) {
                        passwordEdt.setVisibility(View.VISIBLE);
                    }

                    setUpVerifyPassword();
                }

            } else {
                rootView = inflater.inflate(R.layout.fragment_on_boarding, container, false);
                img = (ImageView) rootView.findViewById(R.id.section_img);
                // Image pages come before the login page, so the position indexes imageResourceIds
                // directly.
                int resId = imageResourceIds.get(getArguments().getInt(ARG_SECTION_NUMBER));
                Glide.with(this).load(resId).centerCrop().into(img);
            }

            return rootView;
        }

        @Override
        public void onPause() {
            super.onPause();
            InputMethodManager systemService = (InputMethodManager) LVATabUtilities.onBoardingActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        /**
         * An empty or invalid email shows a dialog and sends nothing; otherwise the email goes to
         * the integration named by the data source.
         */
        public void setUpVerifyPassword() {

            loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("BRIDENO","Login! Email is - " + emailEdt.getText().toString());
                    if (emailEdt.getText().toString().equals("") || !LVATabUtilities.isEmailValid(emailEdt.getText().toString())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LVATabUtilities.onBoardingActivity, 5);
                        builder.setTitle("Please enter your email address!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                    else {
                        if (LVATabUtilities.getDataSource().equals("Kajabi")) {
                            // IntegrationKajabi handles the result itself, using the button's
                            // context.
                            IntegrationKajabi.getCustomer(emailEdt.getText().toString(), loginBtn.getContext());
                        }
                        else if (LVATabUtilities.getDataSource().equals("Pivotshare")) {
                            // The email is trimmed, but the password is sent as typed.
                            IntegrationPivotshare.getCustomer("", emailEdt.getText().toString().trim(), passwordEdt.getText().toString(), new IntegrationPivotshare.ListenerResponse() {
                                @Override
                                public void success(String result) {
                                    // Only an active-user result leads to the dialog and closing;
                                    // any other success result gives no feedback here.
                                    if (result.equals(IntegrationPivotshare.RESULT_USER_ACTIVE)) {

                                        // Built on the main activity, since the close click just
                                        // below finishes this one.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(LVATabUtilities.mainActivity, 5);
                                        builder.setTitle("Success!")
                                                .setMessage("Thanks for signing in!")
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        LVATabUtilities.detachAndAttachCurrentFragment();
                                                    }
                                                })
                                                .show();

                                        // Runs the close button's handler, which leaves full
                                        // screen and finishes onboarding.
                                        mCloseBtn.callOnClick();
                                    }
                                }

                                @Override
                                public void fail(String error) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LVATabUtilities.onBoardingActivity, 5);
                                    builder.setTitle("Sorry, we couldn't find a user that matches your login details")
                                            .setMessage("Please check your login details and try again.")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Utilities.detachAndAttachCurrentFragment();
                                                }
                                            })
                                            .show();
                                }
                            });
                        }

                        else {
                            Log.e("BRIDENO","Sending VHX login!");
                            // Send a GET request to VHX to get customers
                            String url = "https://api.vhx.tv/customers?email=" + Uri.encode(emailEdt.getText().toString());
                            // The email went through Uri.encode above, so characters such as '+'
                            // and '@' stay within a single query value.
                            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.e("BRIDENO", "Response for VHX Login - " + response.toString());

                                    try {
                                        // The customer list sits under "_embedded"; a missing key
                                        // throws and is caught below without any dialog.
                                        JSONArray customersForThisEmail = response.getJSONObject("_embedded").getJSONArray("customers");
                                        Log.e("BRIDENO","customersForThisEmail - " + customersForThisEmail);
                                        // Exactly one customer counts as a match; zero, or several
                                        // for the same email, falls through to the not-found
                                        // dialog.
                                        if (customersForThisEmail.length() == 1) {
                                            // Runs first because it copies the typed email into
                                            // emailUser, which the save calls below use.
                                            showEmailMatch();

                                            try {
                                                customerID = customersForThisEmail.getJSONObject(0).getString("id");
                                                Utilities.saveCustomerEmail(emailUser);
                                                Utilities.saveExternalCustomerID(customerID);
                                                IntegrationVHX.getVHXData("checkVHXPurchasedProducts");
                                                Utilities.saveSubscriberLogin(emailUser, "VHX", customerID, "");
                                                Log.e("BRIDENO", "Customer ID - " + customerID);
                                                waitingForPurchaseQueryToReturn = false;
                                                Log.e("BRIDENO","Login complete! Pressing back if necessary to remove login and details screens!");
                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Runs even if reading the id failed, in which case it
                                            // saves whatever customerID already holds and marks
                                            // the user logged in.
                                            completeLogin();
                                        }
                                        else {
                                            // The VHX request was sent correctly, but there is no user matching that email address
                                            Log.e("BRIDENO", "Email not found!");
                                            // Removes the spinner that was added when the request
                                            // was sent.
                                            purchaseButtonLL.removeAllViews();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(LVATabUtilities.onBoardingActivity, 5);
                                            builder.setTitle("Login Failed")
                                                    .setTitle("Sorry, we can't find a user with that email address.")
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            waitingForPurchaseQueryToReturn = false;
                                                            Utilities.detachAndAttachCurrentFragment();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Error with the request itself (e.g. no connection)
                                    Log.e("BRIDENO", "VHX Login JSON Request Error");
                                    // Only an exact NoConnectionError gets a dialog; timeouts and
                                    // server errors are only logged, and the spinner stays in
                                    // place.
                                    if (error.getClass().equals(NoConnectionError.class)) {
                                        purchaseButtonLL.removeAllViews();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(LVATabUtilities.onBoardingActivity, 5);
                                        builder.setTitle("Can't connect to the internet.")
                                                .setMessage("Please check your connection or try again later.")
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        Utilities.detachAndAttachCurrentFragment();
                                                    }
                                                })
                                                .show();
                                    }
                                    error.printStackTrace();
                                }
                            }) {
                                /** Passing some request headers* */
                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    // The credential string from the app properties is sent as the
                                    // header value exactly as stored.
                                    params.put("Authorization", LVATabUtilities.getAppProperty("VHXHttpBasicAuthCredentials"));
                                    return params;
                                }
                            };

                            // Volley delivers responses on the main thread, so the spinner below
                            // is always in place before either listener runs and removes it.
                            LVATabUtilities.volleyRequestQueue.add(jsObjRequest);
                            purchaseButtonLL.removeAllViews();
                            ProgressBar loadingIcon = new ProgressBar(LVATabUtilities.context);
                            loadingIcon.setIndeterminateDrawable(getResources().getDrawable(R.drawable.white_indeterminate_loading_icon));
                            purchaseButtonLL.addView(loadingIcon);
                            waitingForPurchaseQueryToReturn = true;

                        }

                    }
                }
            });
        }

        /**
         * Asks VHX to email a sign-in link. It posts the client id, client secret and email as
         * JSON, and passes the raw response, success or error, to
         * handleResultForEmailConfirmation, which may start polling.
         */
        public void sendVHXLoginConfirmationEmail(String email) {
            Log.e("BRIDENO", "sendVHXLoginConfirmationEmail");
            try {
                //Create the URL
                String url = "https://www.vhx.tv/login.json";
                Log.e("BRIDENO","URL - " + url);
                //Build the JSON object to pass parameters
                JSONObject jsonBody = new JSONObject();

                jsonBody.put("client_id", LVATabUtilities.getAppProperty("VHXClientID"));
                jsonBody.put("client_secret", LVATabUtilities.getAppProperty("VHXClientSecret"));
                jsonBody.put("email", email);

                // Kept as a string so getBody can send exactly these UTF-8 bytes.
                final String requestBody = jsonBody.toString();
                JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("BRIDENO", "Response for send email confirmation - " + response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("BRIDENO", "Response for send email confirmation - " + String.valueOf(error.networkResponse));
                    }
                }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public byte[] getBody() {
                        try {
                            return requestBody == null ? null : requestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                    requestBody, "utf-8");
                            return null;
                        }
                    }

                    @Override
                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                        Log.e("BRIDENO", "parseNetworkResponse");

                        // Runs on a Volley worker thread before the body is parsed, so a status
                        // URL is acted on even if the body then fails to parse for the listener.
                        handleResultForEmailConfirmation(response);

                        try {
                            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                        } catch (UnsupportedEncodingException e) {
                            return Response.error(new ParseError(e));
                        } catch (JSONException je) {
                            return Response.error(new ParseError(je));
                        }
                    }

                    @Override
                    protected VolleyError parseNetworkError(VolleyError volleyError) {
                        // No response at all when the connection itself failed
                        if (volleyError.networkResponse != null) {
                            handleResultForEmailConfirmation(volleyError.networkResponse);
                        }
                        // The error still reaches the error listener as usual.
                        return super.parseNetworkError(volleyError);
                    }
                };
                LVATabUtilities.volleyRequestQueue.add(jsObjRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Switch labels match by value regardless of order, so 401, 404 and 0 only log, while
         * every other status, 200 included, is read as UTF-8 JSON and searched for a status_url.
         * Example: a status_url of "/abc" is prefixed with the VHX host and polled.
         */
        public void handleResultForEmailConfirmation(NetworkResponse response) {
            String utf8String = "";
            switch (response.statusCode) {
                default:
                    // Any other status: look for a status URL and start polling it
                    if (response.data != null) {
                        try {
                            // With no body there is nothing to parse, so the JSONException below
                            // is caught and no polling starts.
                            utf8String = new String(response.data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        JSONObject jsonResult = new JSONObject(utf8String);
                        Log.d("BRIDENO", "handleResultForEmailConfirmation result- " + jsonResult.toString());

                        // A status_url that is present but empty is ignored.
                        if (jsonResult.has("status_url") && !jsonResult.getString("status_url").equals("")) {
                            String url = "https://www.vhx.tv" + jsonResult.getString("status_url");
                            Log.d("BRIDENO", "handleResultForEmailConfirmation url - " + url);
                            startEmailLoginTimerForStatusURL(url);
                        }


                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 401:
                    Log.e("BRIDENO", "handleResultForEmailConfirmation - 401 Unauthorized, check client id & secret");
                    break;
                case 404:
                    Log.e("BRIDENO", "handleResultForEmailConfirmation - No user is set up with this email");
                    break;
                case 0:
                    Log.e("BRIDENO", "handleResultForEmailConfirmation - Oops, there was a server error");
                    break;
            }
        }

        /**
         * Polls the status URL until the emailed link is used. 200 or 201 completes the login, 202
         * sends the same request again at once, and any other status stops. The check runs in
         * parseNetworkResponse on a Volley worker thread, before the listener logs the body.
         */
        public void startEmailLoginTimerForStatusURL(final String url) {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("BRIDENO", "startEmailLogintimerForStatusURL Response - " + response.toString());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("BRIDENO", "startEmailLogintimerForStatusURL Error");
                    error.printStackTrace();
                }
            }) {
                /** Passing some request headers* */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", LVATabUtilities.getAppProperty("VHXHttpBasicAuthCredentials"));
                    return params;
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    Log.e("BRIDENO", "startEmailLogintimerForStatusURL status code - " + response.statusCode);
                    Log.e("BRIDENO", "startEmailLogintimerForStatusURL counter - " + counter);
                    new String(response.data);

                    if (response.statusCode == 200 || response.statusCode == 201) {
                        completeLogin();


                    }
                    else if (response.statusCode == 202) {
                        // A new request goes out only while counter is below 40; the 40th 202
                        // reply therefore resets it to 0 and ends the polling.
                        counter++;
                        if (counter < 40) {
                            startEmailLoginTimerForStatusURL(url);
                        }
                        else {
                            counter = 0;
                            // End the timer
                        }

                    }
                    else if (response.statusCode == 401) {
                        // End the timer
                    }
                    else if (response.statusCode == 500) {
                        // End the timer
                    }
                    // Parses the body as JSON for the listener, whatever the status.
                    return super.parseNetworkResponse(response);

                }
            };

            LVATabUtilities.volleyRequestQueue.add(jsObjRequest);

        }

        /**
         * Saves the email and customer id, then marks the user logged in and refreshes the current
         * app fragment.
         */
        public void completeLogin() {
            Utilities.saveCustomerEmail(emailUser);
            Utilities.saveExternalCustomerID(OnBoardingActivity.customerID);
            returnToAppAfterPurchaseComplete();
        }

        public void returnToAppAfterPurchaseComplete() {
            // Makes the next onboarding start with only the login page.
            LoginScreen.isEmailLoggedIn = true;
            Utilities.detachAndAttachCurrentFragment();
        }

        /**
         * Records a VHX match: it hides the keyboard, captures the typed email and collapses the
         * pager to one page. Because getItemPosition returns POSITION_NONE, notifyDataSetChanged
         * rebuilds the pages, and the only page left, index 0, is now the login page with
         * isEmailMatch set, so it shows the success layout.
         */
        public static void showEmailMatch() {
            InputMethodManager imm = (InputMethodManager) LVATabUtilities.onBoardingActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailEdt.getWindowToken(), 0);
            emailUser = emailEdt.getText().toString();
            isEmailMatch = true;
            totalPages = 1;
            LVATabUtilities.onBoardingActivity.mSectionsPagerAdapter.notifyDataSetChanged();
            Utilities.saveCustomerEmail(emailUser);
        }

        /**
         * Switches the login page into resend mode: the button reads RESEND_EMAIL and sends a
         * confirmation email to emailUser, while the email field and dots are hidden and only
         * close is offered.
         */
        public void setUpSuccessfulLogin() {
            loginBtn.setText(RESEND_EMAIL);
            loginTitleTV.setText("Check your inbox");
            loginSubTitleTV.setText("We've emailed " + emailUser + " a link to sign in. Tap it and you'll be signed into the app automatically!");
            emailEdt.setVisibility(View.GONE);
            indicators.setVisibility(View.GONE);
            mCloseBtn.setVisibility(View.VISIBLE);
            mSkipBtn.setVisibility(View.GONE);

            loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendVHXLoginConfirmationEmail(emailUser);
                }
            });
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // Only a visible single-page flow sets the flag, and only the first time.
            if (totalPages == 1 && !mUserSeen && isVisibleToUser) {
                mUserSeen = true;
            }
        }
    }

    /**
     * Non-static so showEmailMatch can reach it through the activity to announce a change in page
     * count.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private long baseId = 0;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
            // Called only when the fragment manager holds no fragment under this position's item
            // id.
            return PlaceholderFragment.newInstance(position);

		}

		@Override
        public int getItemPosition(@NonNull Object object) {
            // Reports every page as changed, so notifyDataSetChanged tears down all pages and each
            // view is recreated against the new totalPages.
            return POSITION_NONE;
        }

        @Override
        public long getItemId(int position) {
            // The item id is the position, so a torn-down page is reattached from the fragment
            // stored for that index instead of calling getItem again, and its view is rebuilt.
            return position;
        }

        public void notifyChangeInPosition(int n) {
            baseId += getCount() + n;
        }

		@Override
		public int getCount() {
            // totalPages must be set before the adapter is attached and must be announced through
            // notifyDataSetChanged whenever it changes.
            return totalPages;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Only positions 0 to 2 have titles; later positions return null.
			switch (position) {
			case 0:
				return "SECTION 1";
			case 1:
				return "SECTION 2";
			case 2:
				return "SECTION 3";
			}
			return null;
		}
	}

}
