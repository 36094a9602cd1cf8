/*
 * Hosts the app's main screen. It picks a layout by data source, publishes itself and its login
 * and video activity classes through static fields of LVATabUtilities, and fills
 * LVATabUtilities.fragments with one fragment per tab. An LVAPagerAdapter feeds that array to a
 * ViewPager with a sliding tab bar. There are two start-up paths. When a properties_app raw
 * resource exists, onCreate reads the TabNType properties and builds the tabs at once. Otherwise
 * it shows the splash screen and starts the API or "Pivotshare" data load, and displayApp, when
 * called, builds the tabs from LVATabUtilities.vidAppTabs through setUpFragments and then
 * setUpViewPager. When there are more tabs than the bottom bar can show, slot 4 of the fragment
 * array holds an overflow tab and later tabs shift up one slot. Back presses, button clicks and
 * billing results go to the shown tab or the billing helper, and onDestroy cancels queued requests
 * and disposes shared helpers.
 */
package com.brideno.masterproject;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bugsense.trace.BugSenseHandler;
import com.bumptech.glide.Glide;
import com.brideno.core.AboutTab;
import com.brideno.core.IntegrationPivotshare;
import com.brideno.core.IntegrationVidApp;
import com.brideno.core.LVAAboutTabPlain2;
import com.brideno.core.LVAButtonTouchHandlerInterface;
import com.brideno.core.LVAConstants;
import com.brideno.core.LVAGridAllTab;
import com.brideno.core.LVAGridAllTab2;
import com.brideno.core.LVAGridChaptersTab;
import com.brideno.core.LVAGridViewTab2;
import com.brideno.core.LVAGridViewTab3;
import com.brideno.core.LVAListViewChapterTab;
import com.brideno.core.LVAOtherAppsTab;
import com.brideno.core.LVAPagerAdapter;
import com.brideno.core.LVASingleVideoTab;
import com.brideno.core.LVASlidingTabLayout;
import com.brideno.core.LVATabBarOverflowTab;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.LVAVideo;
import com.brideno.core.LVAVideoTab;
import com.brideno.core.LVAWebViewFragment;
import com.brideno.core.PurchaseScreen;
import com.brideno.core.R;
import com.brideno.core.SlidingTabLayout;
import com.brideno.core.Tab;
import com.brideno.core.Utilities;
import com.brideno.core.WebTab;
import com.brideno.core.video_tab.CollectionOrVideoTab;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ActionBar tab and navigation callbacks here only log or keep the pager in step, and the
 * NavigationView callback serves the drawer set up for the "Pivotshare" data source; most shared
 * state lives in static fields of LVATabUtilities rather than in this class.
 */
public class MainActivity extends AppCompatActivity implements ActionBar.TabListener, ActionBar.OnNavigationListener, NavigationView.OnNavigationItemSelectedListener {

    private Boolean firstStartup = true;

    /**
     * Tab bar built on the properties-file path in onCreate; the API path in displayApp builds
     * slidingTabLayout instead, and each one is bound to LVATabUtilities.viewPager.
     */
    LVASlidingTabLayout   lvaSlidingTabLayout;
    SlidingTabLayout      slidingTabLayout;
    /**
     * Created afresh by each build path around the LVATabUtilities.fragments array, so every slot
     * must be assigned before it is constructed.
     */
    LVAPagerAdapter       lvaPagerAdapter;
    /**
     * One-pixel line pinned to the top of slidingTabLayoutContainer, grey #DDDDDD, or the
     * TabBarTintHEX colour for "Pivotshare" in displayApp.
     */
    View                  horizontalBorder;
    /**
     * mainLayout receives the ViewPager and slidingTabLayoutContainer receives the tab bar and
     * border; displaySplashScreen is what makes both of them visible.
     */
    RelativeLayout        mainLayout;
    RelativeLayout        slidingTabLayoutContainer;

    /**
     * Found and installed as the support action bar in onCreate; showToolbar dereferences it, so
     * it must not be called before that lookup.
     */
    private Toolbar toolbar;

    /**
     * Offset applied by the last pre-API-11 drawer animation; it is the start point of the next
     * zero-length TranslateAnimation, so the frame moves on from where it was instead of jumping
     * back.
     */
    float lastTranslate = 0.0F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d("BRIDENO", "MainActivity onCreate()");
        Log.d("BRIDENO", "Device size - " + LVATabUtilities.getDeviceSizeCategory());

        /* Any saved state is ignored */
        super.onCreate(null);

        // Because super.onCreate received null, the framework restores no old fragments, and every
        // tab fragment is built fresh below. These statics are set first because the toolbar
        // lookup just below already goes through LVATabUtilities.mainActivity.
        LVATabUtilities.mainActivity         = MainActivity.this;                 // Share this activity with LVATabUtilities
        LVATabUtilities.WatchVideoClass      = LVAWatchVideo.class;               // Share the WatchVideo class with LVATabUtilities
        LVATabUtilities.LoginScreenClass     = LoginScreen.class;                 // Share the LoginScreen class with LVATabUtilities

        /* Pivotshare apps use their own layout */
        if(LVATabUtilities.getDataSource().equals("Pivotshare") ) {
            setContentView(R.layout.activity_main_menu);
        }
        else {
            setContentView(R.layout.activity_main_menu_one);
        }
        
        // Both layouts must contain R.id.toolbar, R.id.mainContainer and
        // R.id.slidingTabLayoutContainer, because the code below uses these views without null
        // checks.
        toolbar = (Toolbar) LVATabUtilities.mainActivity.findViewById(R.id.toolbar);
        LVATabUtilities.mainActivity.setSupportActionBar(toolbar);

        mainLayout               = (RelativeLayout) findViewById(R.id.mainContainer);                //  Container that the ViewPager is added to
        slidingTabLayoutContainer = (RelativeLayout) findViewById(R.id.slidingTabLayoutContainer);

        // The VHX branch below reads the cache of volleyRequestQueue, so the queue has to exist
        // before that point.
        LVATabUtilities.setupVolley();                                                              // Set up the Volley request queue before any network calls

        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        /* Add data about the particular app package to the crash report to help with debugging */
        BugSenseHandler.addCrashExtraData("AppID",   getPackageName());

        // If the package lookup fails, the crash report still gets a Version entry, holding an
        // error text instead of the version code.
        try {
            BugSenseHandler.addCrashExtraData("Version", "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        }
        catch(Exception e) {
            BugSenseHandler.addCrashExtraData("Version", "Error getting version");
        }

        // Stores the installed version code in preferences only on the first launch; see
        // checkVersionUpgrade.
        this.checkVersionUpgrade();

        // The flag holds only while this activity's window is showing, so the screen does not dim
        // during use.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /* Apps without a properties_app raw resource load their data from the API; older apps still
        read it from the properties files.
         */
        int propertiesResourceId = getResources().getIdentifier("properties_app", "raw", getPackageName());

        // getIdentifier returns 0 when the package has no raw resource named properties_app, and
        // that selects the API path; any other value selects the properties-file path.
        if( propertiesResourceId == 0 ) {                                                           // No properties_app file exists

            Log.e("BRIDENO", "No properties files exist, so calling VidApp API to get app data.");
            // On this path the tabs are not built in onCreate; the splash screen shows while the
            // data source loads, and displayApp builds the tabs later.
            displaySplashScreen();

            if(LVATabUtilities.getDataSource().equals("Pivotshare") ) {
                IntegrationPivotshare.setUpPivotshare();
            }
            else {
                IntegrationVidApp.getAppProperties();
            }
        }
        else {
            Log.e("BRIDENO", "Properties files exist, so using old way to get app data.");

            // Only apps whose properties define VHXAPI set up HTTP basic auth and fetch VHX
            // products; other apps go straight to billing and tab setup.
            if(LVATabUtilities.getAppProperty("VHXAPI") != null) {

                Log.d("BRIDENO", "VHX API is not null, so setting up VHX authentication and volley variables.");
                /* Set up the credentials for HTTP basic auth and get the VHX products. */
                try {

                    // NO_WRAP keeps line breaks out of the encoded text, so it can serve as a
                    // single header value. The result is stored with a "Basic " prefix in
                    // appProperties.
                    String base64String = Base64.encodeToString((LVATabUtilities.getAppProperty("VHXAPI") + ":").getBytes(), Base64.NO_WRAP);

                    /* HTTP basic auth uses the API code as the username and an empty password. */
                    LVATabUtilities.appProperties.put("VHXHttpBasicAuthCredentials", "Basic " + base64String);

                    // Declared final so the polling thread below can read it.
                    final Cache cache = LVATabUtilities.volleyRequestQueue.getCache();

                    // The dialog and polling thread run only when there is neither a connection
                    // nor a cached products response. If either is available, the products are
                    // fetched at once in the else branch.
                    if (LVATabUtilities.isConnected() == false && cache.get("https://api.vhx.tv/products") == null) {

                        new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setTitle("Please check your internet connection.")
                                .setMessage("It looks like your device is not connected to the internet. Please check your connection or try again later.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();

                        // Checks every second, off the main thread, until the device connects or a
                        // cached products response appears, and then starts the same products
                        // fetch as the else branch.
                        Thread myThread = new Thread() {  // Create a new thread

                            public void run() {

                                while(LVATabUtilities.isConnected() == false && cache.get("https://api.vhx.tv/products") == null) {
                                    Log.d("BRIDENO","Still can't load VHX data!");

                                    try{
                                        // An interrupted sleep is only logged, and the loop goes
                                        // on checking.
                                        sleep(1000);
                                    }
                                    catch(Exception e) {
                                        Log.d("BRIDENO", "waitForVHXVideosToLoad ERROR", e);
                                    }

                                }

                                Log.d("BRIDENO","Now we can load data!");

                                LVATabUtilities.getVHXData("products");

                            }

                        };

                        myThread.start();

                    }
                    else {
                        LVATabUtilities.getVHXData("products");
                    }

                    // Both values come from the private preferences file named after the package.
                    // An empty CustomerEmail means no subscriber login has been recorded, so
                    // nothing is saved.
                    String customerEmail = 		LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).getString("CustomerEmail", "");
                    String customerId    = 		LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).getString("ExternalCustomerId", "");

                    Log.d("BRIDENO", "customerEmail - " + customerEmail);

                    if( !customerEmail.equals("") ) {

                        Log.d("BRIDENO", "saveVHXLoginToDB!");
                        Utilities.saveSubscriberLogin(customerEmail, LVATabUtilities.getDataSource(), customerId, "");    // Log that the customer is a paying customer

                    }
                }
                catch(Exception e) {
                    Log.d("BRIDENO", "Error setting up VHX authentication and volley variables.");
                    e.printStackTrace();
                }

            }

            // Billing is set up only on this path. onDestroy checks LVATabUtilities.iabHelper for
            // null, and onActivityResult catches the exception if it is absent.
            LVATabUtilities.initializeIabHelper();

            displaySplashScreen();

            // Counts consecutive Tab0Type, Tab1Type and so on, stopping at the first missing one.
            // With Tab0Type to Tab5Type present counter ends at 6, and if Tab3Type is missing it
            // stops at 3 even when later tabs exist.
            int counter;

            for(counter = 0; LVATabUtilities.getAppProperty("Tab" + counter + "Type") != null; counter++) {
                Log.d("BRIDENO", "Tab" + counter + "Type - " + LVATabUtilities.getAppProperty("Tab" + counter + "Type"));
            }

            // Example: a count of 7 that exceeds the maximum gives 8 slots; slots 0 to 3 hold Tab0
            // to Tab3, slot 4 the overflow tab, and slots 5 to 7 hold Tab4 to Tab6.
            if(counter > LVAConstants.MAX_NUMBER_OF_TAB_ICONS_DISPLAYED_ALONG_BOTTOM) {
                counter++; // We need to add an extra tab for the "Menu" tabBar overflow tab
            }

            // Each slot is filled in the loop below; if a TabNType value matches none of the
            // branches, its slot stays null.
            LVATabUtilities.fragments = new Fragment[counter];

            String appType;
            int indexAdjustedIfNecessary;

            for(int i = 0; i < counter; i++) {

                /* The "Menu" tabBar overflow tab takes position 4 of the LVATabUtilities.fragments[] array, so
                tabs from position 5 on use the previous index.
                 */
                indexAdjustedIfNecessary = (i < 5) ? i : i - 1;

                // Slot 4 is the overflow tab only when the count exceeds the maximum. Every other
                // slot is built from the properties of tab indexAdjustedIfNecessary, and that
                // property index, not the array slot, is what each fragment gets as its position.
                if(counter > LVAConstants.MAX_NUMBER_OF_TAB_ICONS_DISPLAYED_ALONG_BOTTOM && i == 4)  {
                    LVATabUtilities.fragments[i] = new LVATabBarOverflowTab();
                }
                else {

                    // equals is called on appType below, so it must not be null; the counting loop
                    // above makes sure TabNType exists for every index this loop can reach.
                    appType = LVATabUtilities.getAppProperty("Tab" + indexAdjustedIfNecessary + "Type");

                    Log.d("BRIDENO", "Tab" + indexAdjustedIfNecessary + "Type - " + appType);

                    // Each branch accepts two spellings of the same tab type, which the trailing
                    // comments mark as the old and new names.
                    if (appType.equals("AboutTabPlain") || appType.equals("About Tab")) {                                 // Old or new name

                        Log.d("LITTLEVDIEOAPP", "Fragment " + i + " - Creating About Tab");

                        LVATabUtilities.fragments[i] = new LVAAboutTabPlain2();
                        ((LVAAboutTabPlain2)LVATabUtilities.fragments[i]).setPosition(indexAdjustedIfNecessary);

                    } else if (appType.equals("Thumbnail View") || appType.equals("GridView")) {                        // Old or new name

                        // SKU must be defined, since startsWith is called on it. DemoSku SKUs get
                        // LVAGridViewTab3, and all others get LVAVideoTab with the same "Thumbnail
                        // View" tab type.
                        if (LVATabUtilities.getAppProperty("SKU").startsWith("DemoSku")) {

                            LVATabUtilities.fragments[i] = new LVAGridViewTab3();
                            ((LVAGridViewTab3) LVATabUtilities.fragments[i]).setTabPosition(indexAdjustedIfNecessary);
                            ((LVAGridViewTab3) LVATabUtilities.fragments[i]).setTabType("Thumbnail View");

                        }
                        else {

                            LVATabUtilities.fragments[i] = new LVAVideoTab();
                            ((LVAVideoTab) LVATabUtilities.fragments[i]).setTabPosition(indexAdjustedIfNecessary);
                            ((LVAVideoTab) LVATabUtilities.fragments[i]).setTabType("Thumbnail View");

                        }

                    } else if (appType.equals("VHX View")) {

                        // "VHX View" uses LVAGridViewTab2, while the horizontal-scroll variant
                        // below reuses LVAVideoTab with the same tab type plus a "Horizontal
                        // Scroll" layout.
                        LVATabUtilities.fragments[i] = new LVAGridViewTab2();
                        ((LVAGridViewTab2) LVATabUtilities.fragments[i]).setTabPosition(indexAdjustedIfNecessary);
                        ((LVAGridViewTab2) LVATabUtilities.fragments[i]).setTabType("VHX View");

                    } else if (appType.equals("VHX View - Horizontal Scroll")) {

                        LVATabUtilities.fragments[i] = new LVAVideoTab();
                        ((LVAVideoTab) LVATabUtilities.fragments[i]).setTabPosition(indexAdjustedIfNecessary);
                        ((LVAVideoTab) LVATabUtilities.fragments[i]).setTabType("VHX View");
                        ((LVAVideoTab) LVATabUtilities.fragments[i]).setTabLayout("Horizontal Scroll");

                    } else if (appType.equals("GridAll") || appType.equals("List View")) {                             // Old or new name

                            Log.d("BRIDENO", "Creating GridAll tab");

                            // Some SKUs use the old grid tab rather than the new grid tab that supports a chapter list
                            if (!LVATabUtilities.getAppProperty("SKU").contains("JazzHeaven") && !LVATabUtilities.getAppProperty("SKU").startsWith("DemoSku")) {

                                // SKUs containing JazzHeaven or starting with DemoSku take the
                                // else branch and get LVAGridAllTab; all others get
                                // LVAGridAllTab2. Both are set up the same way, with -1 for the
                                // sub-tab and sub-sub-tab numbers.
                                LVATabUtilities.fragments[i] = new LVAGridAllTab2();

                                ((LVAGridAllTab2) LVATabUtilities.fragments[i]).setTabPosition(indexAdjustedIfNecessary);
                                ((LVAGridAllTab2) LVATabUtilities.fragments[i]).setSubTabNumber(-1);
                                ((LVAGridAllTab2) LVATabUtilities.fragments[i]).setSubSubTabNumber(-1);

                            }
                            else {

                                LVATabUtilities.fragments[i] = new LVAGridAllTab();

                                ((LVAGridAllTab) LVATabUtilities.fragments[i]).setTabPosition(indexAdjustedIfNecessary);
                                ((LVAGridAllTab) LVATabUtilities.fragments[i]).setSubTabNumber(-1);
                                ((LVAGridAllTab) LVATabUtilities.fragments[i]).setSubSubTabNumber(-1);

                            }

                    } else if (appType.equals("GridChapters") || appType.equals("Video With Chapter List")) {                    // Old or new name

                            Log.d("BRIDENO", "Creating GridChapters tab");

                            // Each colour comes from getPropertyTabAppDefault with this tab's
                            // properties and a hex default such as #1E1E1E. Color.parseColor
                            // throws IllegalArgumentException on a malformed string, and nothing
                            // here catches it.
                            LVATabUtilities.fragments[i] = new LVASingleVideoTab();

                            ((LVASingleVideoTab) LVATabUtilities.fragments[i]).titleBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewButtonHEX", LVATabUtilities.getTabProperties(indexAdjustedIfNecessary, -1, -1), "#1E1E1E"));
                            ((LVASingleVideoTab) LVATabUtilities.fragments[i]).titleFontHEX        = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewButtonTextHEX", LVATabUtilities.getTabProperties(indexAdjustedIfNecessary, -1, -1), "#FFFFFF"));

                            ((LVASingleVideoTab) LVATabUtilities.fragments[i]).descriptionBackgroundHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewLabelHEX", LVATabUtilities.getTabProperties(indexAdjustedIfNecessary, -1, -1), "#1E1E1E"));
                            ((LVASingleVideoTab) LVATabUtilities.fragments[i]).descriptionFontHEX       = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewLabelTextHEX", LVATabUtilities.getTabProperties(indexAdjustedIfNecessary, -1, -1), "#FFFFFF"));

                            ((LVASingleVideoTab) LVATabUtilities.fragments[i]).tabNumber     = indexAdjustedIfNecessary;
                            ((LVASingleVideoTab) LVATabUtilities.fragments[i]).subTabNumber  = -1;    // -1 specifies that there are no sub-tabs for this tab
                            ((LVASingleVideoTab) LVATabUtilities.fragments[i]).subSubTabNumber  = -1;    // -1 specifies that there are no sub-sub-tabs for this tab
                            ((LVASingleVideoTab) LVATabUtilities.fragments[i]).videoPosition = -1;    // This tab has no videos before it

                            // The one video this tab shows is built directly from the tab's own
                            // properties, not from a video list.
                            LVAVideo videoToDisplay = new LVAVideo();
                            Map<String, String> videoWithChapterListProperties = LVATabUtilities.getTabProperties(indexAdjustedIfNecessary, -1, -1);

                            videoToDisplay.setDisplayName(videoWithChapterListProperties.get("VideoTitle"));
                            videoToDisplay.setThumbnailName(videoWithChapterListProperties.get("ContentImage"));
                            // The drawable name is ContentImage up to its first dot, so
                            // "cover.png" looks up a drawable named "cover". getIdentifier yields
                            // 0 when no such drawable exists.
                            videoToDisplay.setThumbnail(getResources().getIdentifier(videoWithChapterListProperties.get("ContentImage").split("\\.")[0], "drawable", LVATabUtilities.mainActivity.getPackageName()));
                            videoToDisplay.setPreviewVideo(videoWithChapterListProperties.get("PreviewVideo"));
                            videoToDisplay.setProductId(videoWithChapterListProperties.get("ProductID"));
                            videoToDisplay.setParentProductId(videoWithChapterListProperties.get("ParentProductID"));
                            videoToDisplay.setDescription(videoWithChapterListProperties.get("FormattedVideoDescription"));
                            videoToDisplay.setUnformattedDescription(videoWithChapterListProperties.get("VideoDescription"));
                            videoToDisplay.setFilename("Video With Chapter List");

                            /* Set the static singleVideoToDisplay in LVASingleVideoTab so that it can be
                            used to populate the video screen.
                             */
                            LVASingleVideoTab.singleVideoToDisplay = videoToDisplay;

                            ((LVASingleVideoTab) LVATabUtilities.fragments[i]).runningTimeBackgroundHEX = Color.BLACK;
                            ((LVASingleVideoTab) LVATabUtilities.fragments[i]).runningTimeFontHEX = Color.WHITE;

                    } else if (appType.equals("ListTitles")) {

                            Log.d("BRIDENO", "Creating ListTitles tab");

                            // ListTitles tabs only need their position; every other setting comes
                            // from the fragment itself.
                            LVATabUtilities.fragments[i] = new LVAListViewChapterTab();

                            ((LVAListViewChapterTab) LVATabUtilities.fragments[i]).setTabPosition(indexAdjustedIfNecessary);
                    }
                    else if(appType.equals("Website")) {

                        // Website tabs get their property index through setTabNumber rather than
                        // setTabPosition.
                        LVATabUtilities.fragments[i] = new LVAWebViewFragment();

                        ((LVAWebViewFragment) LVATabUtilities.fragments[i]).setTabNumber(indexAdjustedIfNecessary);

                    }
                    else if(appType.equals("Other Apps")) {

                        Log.d("BRIDENO", "Creating Other Apps tab");

                        LVATabUtilities.fragments[i] = new LVAOtherAppsTab();
                        ((LVAOtherAppsTab) LVATabUtilities.fragments[i]).setTabPosition(indexAdjustedIfNecessary);
                    }
                }
            }

            // The adapter is given the array itself, so it is created only after every slot has
            // been assigned.
            lvaPagerAdapter = new LVAPagerAdapter(getSupportFragmentManager(), LVATabUtilities.fragments);

            // A pager created in code has no id until setId below; the support FragmentManager
            // needs a container id to attach fragment pages.
            LVATabUtilities.viewPager = new ViewPager(MainActivity.this);

            try {
                // Reflection writes 5 into the ViewPager's private DEFAULT_OFFSCREEN_PAGES field.
                // If the field cannot be found or written, the error is logged and the pager keeps
                // its own value.
                Field field = LVATabUtilities.viewPager.getClass().getDeclaredField("DEFAULT_OFFSCREEN_PAGES");
                field.setAccessible(true);
                field.set(LVATabUtilities.viewPager, 5);
            }
            catch (Exception e) {
                Log.e("BRIDENO", "Error updating DEFAULT_OFFSCREEN_PAGES");
                e.printStackTrace();
            }

            LVATabUtilities.viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The same fixed id is given to the pager built in setUpViewPager.
            LVATabUtilities.viewPager.setId(33833285);
            LVATabUtilities.viewPager.setAdapter(lvaPagerAdapter);
            LVATabUtilities.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {
                }

                @Override
                public void onPageSelected(int position) {

                    // On each page change, the shared indices are reset to the top level of the
                    // new tab before its properties are loaded.
                    LVATabUtilities.tabBeingDisplayed = position;
                    LVATabUtilities.subTabBeingDisplayed = -1; // Set sub-tab back to default
                    LVATabUtilities.subSubTabBeingDisplayed = -1; // Set sub-sub-tab back to default

                    // Converts the pager position back to a property index. With the overflow tab
                    // in slot 4, position 6 reads tab 5's properties, while positions up to 4 are
                    // used as they are.
                    LVATabUtilities.currentViewProperties = LVATabUtilities.getTabProperties((LVATabUtilities.fragments.length > LVAConstants.MAX_NUMBER_OF_TAB_ICONS_DISPLAYED_ALONG_BOTTOM && position > 4) ? position - 1 : position, -1, -1);

                    // A details screen opened in the current pager tab is removed, so a page
                    // change does not leave one open over the tab.
                    if(LVATabUtilities.detailsScreenAlreadyLoaded()) {
                        LVATabUtilities.removeFragmentFromCurrentViewPagerTab("DetailsScreen");
                    }

                    try {

                        getSupportFragmentManager().findFragmentByTag("Preview");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });

            // Unlike displayApp's tab bar, this one is never moved under the toolbar; it keeps the
            // position the layout gives its container.
            lvaSlidingTabLayout = new LVASlidingTabLayout(this);

            RelativeLayout.LayoutParams slidingTabLayoutLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            lvaSlidingTabLayout.setLayoutParams(slidingTabLayoutLP);
            lvaSlidingTabLayout.setDistributeEvenly(true);
            lvaSlidingTabLayout.setViewPager(LVATabUtilities.viewPager);
            // A fully transparent colour, so no selection indicator is drawn under the current
            // tab.
            lvaSlidingTabLayout.setCustomTabColorizer(new LVASlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    return 0x00000000;
                }
            });

            /* Create horizontal border between sliding tab bar and the main content area */
            horizontalBorder = new View(this);
            // MATCH_PARENT wide and exactly 1 pixel high.
            horizontalBorder.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            horizontalBorder.setBackgroundColor(Color.parseColor("#DDDDDD"));
            ((RelativeLayout.LayoutParams) horizontalBorder.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

            TextView tabBackground;

            for (int i = 0; i < LVATabUtilities.fragments.length; i++) {
                tabBackground = new TextView(LVATabUtilities.mainActivity);
                tabBackground.setTextColor(Color.parseColor("#999999"));
                tabBackground.setBackgroundDrawable(new ColorDrawable(0x00000000));
                tabBackground.setGravity(Gravity.CENTER);
                tabBackground.setText("" + LVATabUtilities.getAppProperty("Tab" + i + "Name"));
                tabBackground.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            LVATabUtilities.setUpActionBar();

            Log.d("BRIDENO", "LVATabUtilities.viewPager - " + LVATabUtilities.viewPager);
            Log.d("BRIDENO", "mainLayout - " + mainLayout.getId());

            // The views are attached only now, once the pager has its adapter and the tab bar is
            // bound to it.
            mainLayout.addView(LVATabUtilities.viewPager);
            slidingTabLayoutContainer.addView(lvaSlidingTabLayout);
            slidingTabLayoutContainer.addView(horizontalBorder);
            getSupportActionBar().show();

            /* Display an alert once to let users who may have rented videos know that they need to
            re-confirm their primary email.
             */
            Boolean alertAboutRentalProductsHasBeenDisplayed = LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).getBoolean("alertAboutRentalProductsHasBeenDisplayed", false);

            // Runs at most once per install and only for the exact SKU JazzHeaven. The flag is
            // saved before the purchases are read, so even if reading them fails, the alert is not
            // tried again.
            if (LVATabUtilities.getAppProperty("SKU").equals("JazzHeaven") && alertAboutRentalProductsHasBeenDisplayed == false) {

                LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("alertAboutRentalProductsHasBeenDisplayed", true).commit();

                try {

                    // PurchasesAlreadyMade is a comma-separated list. An empty string splits into
                    // a single empty entry with no full stops, so no alert is shown.
                    String purchasedProductsString = LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE).getString("PurchasesAlreadyMade", "");
                    Log.d("BRIDENO", "purchasedProductsString - " + purchasedProductsString);
                    String[] purchasedProductsArray = purchasedProductsString.split(",");
                    Boolean purchasedARentalProduct = false;

                    for (int i = 0; i < purchasedProductsArray.length; i++) {

                        Log.d("BRIDENO", "purchasedProductsArray " + i + " - " + purchasedProductsArray[i]);

                        Pattern p = Pattern.compile("\\.");
                        Matcher m = p.matcher(purchasedProductsArray[i]);

                        int numberOfFullStops = 0;

                        while (m.find()) {
                            numberOfFullStops++;
                        }

                        Log.d("BRIDENO", "Found " + numberOfFullStops + " full stops!");

                        // A product ID with exactly four full stops, such as "a.b.c.d.e", counts
                        // as a rental; three or five do not, and the first match ends the scan.
                        if (numberOfFullStops == 4) {
                            purchasedARentalProduct = true;

                            break;
                        }


                    }

                    if (purchasedARentalProduct) {

                       new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setTitle("Action required to regain access to rented videos.")
                                .setMessage("To regain access to any videos you've rented, please attempt to rent any video within this app.\n\nYou will be prompted to confirm your primary email address, then any videos you've rented will be made available again.\n\nThis is due to a requirement from Android. Our apologies for the inconvenience.\n\nIf you need any assistance, please don't hesitate to contact us at support@help-desk.example.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

    }

    @Override
    protected void onResume() {
        // If the layout has no R.id.mainLayout, the null view throws a NullPointerException, which
        // is caught and printed.
        super.onResume();

        try {
            ((RelativeLayout) findViewById(R.id.mainLayout)).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {

        if(isFinishing()){
        }

        /* Remember the orientation the device had when the activity was paused. */
        LVATabUtilities.lastSavedOrientation = getResources().getConfiguration().orientation;

        super.onPause();
    }

    /**
     * Bundle key under which onSaveInstanceState writes the shown tab index.
     */
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        Log.d("BRIDENO", "Saving navigation index - " + LVATabUtilities.tabBeingDisplayed);
        // Writes LVATabUtilities.tabBeingDisplayed; onCreate does not read this key, since it
        // hands null to its superclass.
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, LVATabUtilities.tabBeingDisplayed);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Same visibility reset as in onResume, done before the superclass restores the view
        // state.
        try {
            ((RelativeLayout) findViewById(R.id.mainLayout)).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The filter accepts every request, so every queued or running Volley request is cancelled
        // and none delivers a response after the activity is gone.
        if(LVATabUtilities.volleyRequestQueue != null) {
            LVATabUtilities.volleyRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }

        // dispose may throw IllegalArgumentException, which is printed. The field is set to null
        // either way, so no later caller reaches the disposed helper.
        if(LVATabUtilities.iabHelper != null) {
            try {
                LVATabUtilities.iabHelper.dispose();
            }
            catch (java.lang.IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        LVATabUtilities.iabHelper = null;

        try {
            // If vidAppProducts is null, clear throws and finish is skipped; the exception is
            // caught and printed.
            Runtime.getRuntime().gc();
            LVATabUtilities.vidAppProducts.clear();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d("BRIDENO", "MainActivity onOptionsItemSelected - " + item.getItemId());

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        // Reports the item as handled without switching any fragment.
        Log.d("BRIDENO", "Showing fragment " + position);
        return true;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Moves the pager to the selected ActionBar tab and records it as the shown tab, keeping
        // the two in step.
        Log.d("BRIDENO", "MainActivity onTabSelected(tab " + tab.getPosition() + ")");

        LVATabUtilities.viewPager.setCurrentItem(tab.getPosition());
        LVATabUtilities.tabBeingDisplayed = tab.getPosition();

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        Log.d("BRIDENO", "MainActivity onTabUnselected()");
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        Log.d("BRIDENO", "MainActivity onTabReselected()");
    }

    /* Passes activity results on to the in-app billing helper
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {

        try {

            Log.e("BRIDENO", "Calling LVATabUtilities.iabHelper.handleActivityResult");

            // If the billing helper consumes the result, the superclass never sees it. If
            // iabHelper is null, the NullPointerException is caught and the result goes on to
            // super.
            if (LVATabUtilities.iabHelper.handleActivityResult(requestCode, resultCode, data)) {

                return;

            }

        }
        catch(Exception e) {

            e.printStackTrace();

        }

        super.onActivityResult(requestCode, resultCode, data);

    }
    /* Passes a touched button on to every tab fragment
    */
    public void processButtonTouch(String buttonTouched) {
        Log.d("BRIDENO", "MainActivity buttonTouched() - " + buttonTouched);

        /* Loop through the fragments and pass the button touched click on (in case one or more
        of the fragments handles any button matching 'startsWith' click).
         */
        for(int i = 0; i < LVATabUtilities.fragments.length; i++) {

            Log.d("BRIDENO", "Calling buttonTouched() for fragment " + i);

            // A fragment that does not implement LVAButtonTouchHandlerInterface, or a null slot,
            // throws here. The exception is caught, so the remaining fragments still receive the
            // touch.
            try {
                ((LVAButtonTouchHandlerInterface) LVATabUtilities.fragments[i]).processButtonTouch(buttonTouched);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    /* Handler for when a click happens within
   any view
    */
    public void buttonTouchHandler(View view) {

        Log.d("BRIDENO", "MainActivity buttonTouchHandler()");

        // Tries three casts of the shown tab's fragment in turn. Each cast that does not match
        // throws ClassCastException, which is caught and logged, so only the handler for the
        // fragment's actual type runs.
        try {

            ((LVAGridAllTab) LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed]).handleButtonTouch(view);

        } catch (Exception e) {
            Log.d("BRIDENO", "MainActivity buttonTouchHandler - This fragment is not a  LVAGridAllTab");
            e.printStackTrace();
        }

        try {

            Log.d("BRIDENO", "LVATabUtilities.tabBeingDisplayed - " + LVATabUtilities.tabBeingDisplayed);
            Log.d("BRIDENO", "LVATabUtilities.subTabBeingDisplayed - " + LVATabUtilities.subTabBeingDisplayed);

            ((LVAGridChaptersTab) LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed]).handleButtonTouch(view);

        } catch (Exception e) {
            Log.d("BRIDENO", "MainActivity buttonTouchHandler - This fragment is not a  LVAGridChaptersTab");
            e.printStackTrace();
        }

        try {

            ((LVATabBarOverflowTab)LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed]).handleButtonTouch(view);

        } catch (Exception e) {
            Log.d("BRIDENO", "MainActivity buttonTouchHandler - This fragment is not a LVATabBarOverflowTab");
            e.printStackTrace();
        }

    }

    /**
     * Writes the installed version code under the key Version only when none is stored (read as
     * -1), so later launches keep the first value. If the package lookup fails, -1 is stored and
     * the write happens again on the next launch.
     */
    public void checkVersionUpgrade() {

        int oldVersion = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("Version", -1);
        int newVersion = -1;

        if(oldVersion == -1) {

            try {
                newVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putInt("Version", newVersion).apply();  // Set the version number for the app in the preferences file

        }

    }

    @Override
    public void onBackPressed() {

        //  Check whether the fragment should respond to a press of the
        //  "back" button before passing it on to the superclass and finishing the activity

        Log.d("BRIDENO", "MainActivity onBackPressed");

        try {

            // Uses the default behaviour when there are no tabs yet, the index is out of range, or
            // the shown fragment is not attached, for example on the API path before displayApp
            // has run.
            if (LVATabUtilities.fragments == null || LVATabUtilities.tabBeingDisplayed >= LVATabUtilities.fragments.length || !LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed].isAdded()) {

            /* No tab fragment can handle it, so let the activity handle it.
            */
                super.onBackPressed();
                return;

            }

            /* We need to get the child fragment manager here to handle the fact
            that there could be nested fragments at this point in the tab's view
            */
            FragmentManager currentTabFM = LVATabUtilities.tabShown().getChildFragmentManager();

            /* A web view tab goes back in its own history first. */
            try {
                // The exact-class test means a subclass of LVAWebViewFragment skips this step. A
                // web tab consumes the press only while its WebView has history; otherwise the
                // press goes on to the back stack checks below.
                if(LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed].getClass() == LVAWebViewFragment.class) {

                    if (((LVAWebViewFragment) LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed]).getWebView().canGoBack()) {

                        Log.d("BRIDENO", "Pressing back on web view fragment");

                        ((LVAWebViewFragment) LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed]).getWebView().goBack();

                        return;

                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            if (currentTabFM.getBackStackEntryCount() > 0) {   // The tab has a screen that we can pop back from

                // Only on the API path, with no properties_app: while the purchase screen shows
                // either login view, back returns to the purchase view instead of popping a
                // screen.
                if (LVATabUtilities.purchaseScreenAlreadyLoaded() && getResources().getIdentifier("properties_app", "raw", getPackageName()) == 0) {

                    final PurchaseScreen purchaseFragment = (PurchaseScreen) currentTabFM.findFragmentByTag("PurchaseScreen");

                    if (purchaseFragment.showLogin || purchaseFragment.showPivotshareLoginPurchase) {   // The login is currently showing, so get rid of that and display the purchase screen
                        purchaseFragment.showLogin                 = false;
                        purchaseFragment.showPivotshareLoginPurchase = false;
                        // Detaching and re-attaching the same fragment rebuilds its view, so it
                        // redraws with both login flags cleared.
                        purchaseFragment.getFragmentManager().beginTransaction().detach(purchaseFragment).attach(purchaseFragment).commit();
                        return;
                    }
                }

                // Looks at the fragment that will be on top after the pop. With 3 entries it reads
                // getFragments() index 1, and if that is a non-parent CollectionOrVideoTab, its
                // tab name is shown with the back icon.
                if(currentTabFM.getBackStackEntryCount() > 1) {

                    Fragment frag = currentTabFM.getFragments().get(currentTabFM.getBackStackEntryCount() - 2);

                    if( frag != null ) {                // frag could be null

                        if(frag instanceof CollectionOrVideoTab && !((CollectionOrVideoTab)frag).isParent()) {
                            LVATabUtilities.showBackIconAndTitle(((CollectionOrVideoTab)frag).getTab().getName());
                        }
                    }
                }

                // When the pop will leave the tab at its root, the "Pivotshare" tab bar reappears
                // 300 ms later and the search icon is updated for the shown tab.
                if(currentTabFM.getBackStackEntryCount() == 1) {
                    // Only one fragment is left in the tab's back stack

                    /* Show the sliding tab layout again after a short delay. */
                    if( (LVATabUtilities.getDataSource()).equals("Pivotshare") ) {

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LVATabUtilities.mainActivity.hideOrShowSlidingTab(true);
                            }
                        }, 300);

                    }

                    LVATabUtilities.showAndHideSearchIcon(LVATabUtilities.tabBeingDisplayed);
                }

                // popBackStack is asynchronous, so the checks above all use the entry count from
                // before the pop.
                currentTabFM.popBackStack();                                                      // Pop the fragment off the screen!
                return;
            }
        }
        catch (Exception e) {

            e.printStackTrace();

        }

        // Reached when the tab had nothing to pop or an exception was caught along the way, so the
        // activity handles the press itself.
        super.onBackPressed();
    }

    /**
     * Shows the image_launch drawable, when the package has one, in R.id.slashImage for 5000 ms,
     * then hides it and reveals the toolbar, pager container and tab bar container. Without that
     * drawable they are revealed at once. The delayed task runs on the calling thread's looper,
     * the main thread when called from onCreate.
     */
    public void displaySplashScreen() {

        int splashScreenID = getResources().getIdentifier("image_launch", "drawable", getPackageName());

        if(splashScreenID != 0) {                                                                   // If image_launch exists, display it

            final ImageView splashScreen = (ImageView) findViewById(R.id.slashImage);
            Glide.with(LVATabUtilities.mainActivity).load(splashScreenID).fitCenter().into(splashScreen);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    showToolbar(true);

                    splashScreen.setVisibility(View.GONE);

                    mainLayout.setVisibility(View.VISIBLE);
                    slidingTabLayoutContainer.setVisibility(View.VISIBLE);
                }
            }, 5000);

        }
        else {

            showToolbar(true);

            mainLayout.setVisibility(View.VISIBLE);
            slidingTabLayoutContainer.setVisibility(View.VISIBLE);

            Log.e("BRIDENO", "Set content view to act...");

        }
    }

    /**
     * Builds LVATabUtilities.fragments from LVATabUtilities.vidAppTabs. It keeps tabs whose
     * isMainTab is "1" and whose template ID is not "6", has loadMainTabsIntoList place them into
     * mainTabsInRightSequence, and stores that list as LVATabUtilities.mainTabs.
     */
    private void setUpFragments() {

        ArrayList<Tab> mainTabs = new ArrayList<>();

        Iterator<Map.Entry<String, Tab>> iterator = LVATabUtilities.vidAppTabs.entrySet().iterator();
        while (iterator.hasNext()) {

            Map.Entry<String, Tab> pair = iterator.next();

            // Add the tab to the list of main tabs if it is a main tab and its template ID is not 6
            if(pair.getValue().getIsMainTab().equals("1") && !pair.getValue().getTemplateId().equals("6")) {

                mainTabs.add(pair.getValue());

            }

        }

        ArrayList<Tab> mainTabsInRightSequence = new ArrayList<>();

        LVATabUtilities.loadMainTabsIntoList(1, mainTabs, mainTabsInRightSequence);

        LVATabUtilities.mainTabs = mainTabsInRightSequence;

        int numberOfMainTabs = mainTabsInRightSequence.size();

        // Example: 6 main tabs above the maximum give 7 slots; slots 0 to 3 take list items 0 to
        // 3, slot 4 the overflow tab, and slots 5 and 6 take items 4 and 5.
        if(numberOfMainTabs > LVAConstants.MAX_NUMBER_OF_TAB_ICONS_DISPLAYED_ALONG_BOTTOM) {
            numberOfMainTabs++; // We need to add an extra tab for the "Menu" tabBar overflow tab
        }

        LVATabUtilities.fragments = new Fragment[numberOfMainTabs];

        int indexAdjustedIfNecessary;

        for(int i = 0; i < numberOfMainTabs; i++) {

                /* The "Menu" tabBar overflow tab takes position 4 of the LVATabUtilities.fragments[] array, so
                tabs from position 5 on use the previous index.
                 */
            indexAdjustedIfNecessary = (i < 5) ? i : i - 1;

            Log.e("BRIDENO", "indexAdjustedIfNecessary - " + indexAdjustedIfNecessary);
            Log.e("BRIDENO", "numberOfMainTabs - " + numberOfMainTabs);

            // These lookups also run for the overflow slot, where i is 4 and item 4 is read but
            // not used; that item is placed in slot 5 on the next pass.
            String tabId      = mainTabsInRightSequence.get(indexAdjustedIfNecessary).getTabId();
            String templateId = mainTabsInRightSequence.get(indexAdjustedIfNecessary).getTemplateId();

            if(numberOfMainTabs > LVAConstants.MAX_NUMBER_OF_TAB_ICONS_DISPLAYED_ALONG_BOTTOM && i == 4)  {
                LVATabUtilities.fragments[i] = new LVATabBarOverflowTab();
            }
            else {

                // Template "4" makes an AboutTab and "5" a WebTab. Any other template makes a
                // CollectionOrVideoTab marked as a startup parent, whose position is the array
                // slot i rather than the list index.
                switch (templateId) {
                    case "4":

                        LVATabUtilities.fragments[i] = new AboutTab();
                        ((AboutTab)LVATabUtilities.fragments[i]).setTabId(tabId);

                        break;

                    case "5":

                        LVATabUtilities.fragments[i] = new WebTab();
                        ((WebTab)LVATabUtilities.fragments[i]).setTabId(tabId);

                        break;

                    default:                                            // All other tabs

                        LVATabUtilities.fragments[i] = new CollectionOrVideoTab();
                        ((CollectionOrVideoTab)LVATabUtilities.fragments[i]).setParent(true);
                        ((CollectionOrVideoTab)LVATabUtilities.fragments[i]).setIsOnStartUp(true);
                        ((CollectionOrVideoTab)LVATabUtilities.fragments[i]).setTabId(tabId);
                        ((CollectionOrVideoTab)LVATabUtilities.fragments[i]).setTemplateId(templateId);
                        ((CollectionOrVideoTab)LVATabUtilities.fragments[i]).setTabPosition(i);

                }

            }

        }

    }

    /**
     * Must run after setUpFragments, because the adapter takes the fragments array as it stands at
     * this moment.
     */
    private void setUpViewPager() {

        lvaPagerAdapter = new LVAPagerAdapter(getSupportFragmentManager(), LVATabUtilities.fragments);

        // Swiping between tabs is disabled
        LVATabUtilities.viewPager = new ViewPager(MainActivity.this){
            // Returning false from both touch methods means the pager never intercepts or handles
            // a touch, so pages change only through setCurrentItem calls such as the one in
            // onTabSelected.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {return false;}
            @Override
            public boolean onTouchEvent(MotionEvent event) {return false;}
        };

        try {
            Field field = LVATabUtilities.viewPager.getClass().getDeclaredField("DEFAULT_OFFSCREEN_PAGES");
            field.setAccessible(true);
            field.set(LVATabUtilities.viewPager, 5);
        }
        catch (Exception e) {
            Log.e("BRIDENO", "Error updating DEFAULT_OFFSCREEN_PAGES");
            e.printStackTrace();
        }

        LVATabUtilities.viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LVATabUtilities.viewPager.setId(33833285);
        // Asks the pager to keep up to 4 pages on each side of the current one attached.
        LVATabUtilities.viewPager.setOffscreenPageLimit(4);
        LVATabUtilities.viewPager.setAdapter(lvaPagerAdapter);
        LVATabUtilities.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {

                // Unlike the listener in onCreate, this one neither loads tab properties nor
                // removes a details screen; it only resets the shared indices.
                LVATabUtilities.tabBeingDisplayed = position;
                LVATabUtilities.subTabBeingDisplayed = -1; // Set sub-tab back to default
                LVATabUtilities.subSubTabBeingDisplayed = -1; // Set sub-sub-tab back to default

                try {

                    getSupportFragmentManager().findFragmentByTag("Preview");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

    }

    /**
     * Builds the tabs, the view pager and the sliding tab bar once the app data is ready.
     */
    public void displayApp() {

        Log.e("BRIDENO", "displayApp!");

        // R.id.mainLoadingSpinner must exist in the current layout, or this call throws.
        ProgressBar _mainLoadingSpinner = (ProgressBar) findViewById(R.id.mainLoadingSpinner);
        _mainLoadingSpinner.setVisibility(View.GONE);
        // The order matters: the fragments first, then the pager that wraps them, then the tab bar
        // bound to that pager.
        setUpFragments();                                       // Set up the fragments
        setUpViewPager();                                       // Set up the view pager

        // Get the layout params for the sliding tab layout container
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slidingTabLayoutContainer.getLayoutParams();

        // For "Pivotshare" the tab bar container moves from the bottom edge to just under the
        // toolbar, and the main layout is placed below it.
        if(LVATabUtilities.getDataSource().equals("Pivotshare")) {
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.BELOW, R.id.toolbar);
        }

        RelativeLayout.LayoutParams paramsMainLayout = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();

        if(LVATabUtilities.getDataSource().equals("Pivotshare")) {
            paramsMainLayout.addRule(RelativeLayout.BELOW, R.id.slidingTabLayoutContainer);
        }

        slidingTabLayout = new SlidingTabLayout(this);

        RelativeLayout.LayoutParams slidingTabLayoutLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        slidingTabLayout.setLayoutParams(slidingTabLayoutLP);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(LVATabUtilities.viewPager);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {

                if((LVATabUtilities.getDataSource()).equals("Pivotshare")) {
                    // TabBarTintHEX is stored without the '#', so "FF0000" becomes "#FF0000"; a
                    // missing property makes parseColor throw.
                    return Color.parseColor("#" + LVATabUtilities.getAppProperty("TabBarTintHEX"));
                }
                else {
                    return 0x00000000;
                }
            }
        });

        /* Create horizontal border between sliding tab bar and the main content area */
        horizontalBorder = new View(this);
        horizontalBorder.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        if((LVATabUtilities.getDataSource()).equals("Pivotshare")) {
            horizontalBorder.setBackgroundColor(Color.parseColor("#" + LVATabUtilities.getAppProperty("TabBarTintHEX")));
        }
        else {
            horizontalBorder.setBackgroundColor(Color.parseColor("#DDDDDD"));
        }

        ((RelativeLayout.LayoutParams) horizontalBorder.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        Log.d("BRIDENO", "LVATabUtilities.viewPager - " + LVATabUtilities.viewPager);
        Log.d("BRIDENO", "mainLayout - " + mainLayout.getId());

        mainLayout.addView(LVATabUtilities.viewPager);
        slidingTabLayoutContainer.addView(slidingTabLayout);
        slidingTabLayoutContainer.addView(horizontalBorder);

        // Onboarding opens only when the Onboarding property is set, no email login is recorded,
        // and the data source is not "Pivotshare". A stored customer email marks the user as
        // logged in instead of opening onboarding again.
        if(LVATabUtilities.appProperties.get("Onboarding") != null && !LoginScreen.isEmailLoggedIn && !LVATabUtilities.getDataSource().equals("Pivotshare")) {

            // Check if an onboarding signup has already occured
            String customerEmail = Utilities.getCustomerEmail();

            if(customerEmail == null || customerEmail.equals("")) {     // The user has not signed up through the onboarding screen yet

                Intent intent = new Intent(LVATabUtilities.mainActivity, OnBoardingActivity.class);
                LVATabUtilities.mainActivity.startActivity(intent);
            }
            else {                                                      // The user has already done an onboarding signup

                // Set isEmailLoggedIn to true because the user has already logged in with an email address
                LoginScreen.isEmailLoggedIn = true;
            }
        }

    }

    public void hideOrShowSlidingTab(boolean isShow) {

        Log.e("BRIDENO", "hideOrShowSlidingTab - " + isShow);

        // GONE rather than INVISIBLE, so the hidden container takes up no space in the layout.
        slidingTabLayoutContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);

    }

    /**
     * Shows or hides the toolbar only.
     */
    public void showToolbar(boolean show) {

        if( !show ) {                   // Hide the toolbar
            toolbar.setVisibility(View.GONE);
        }
        else {                          // Show the toolbar
            toolbar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Only the "Pivotshare" data source gets a drawer. It is locked closed, so a swipe cannot open
     * it, and its item clicks go to onNavigationItemSelected(MenuItem) on this activity.
     */
    public void setUpNavigationView() {

        if((LVATabUtilities.getDataSource()).equals("Pivotshare")) {

            final DrawerLayout drawer                       = (DrawerLayout) findViewById(R.id.drawer_layout);
            final NavigationView mDrawerList                = (NavigationView) findViewById(R.id.nav_view);
            final RelativeLayout frame                      = (RelativeLayout) findViewById(R.id.mainLayout);

            // The toggle is built without a toolbar; here it only tracks the drawer and moves the
            // frame as the drawer slides.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

                public void onDrawerSlide(View drawerView, float slideOffset)
                {
                    super.onDrawerSlide(drawerView, slideOffset);

                    // Move the main layout along with the drawer
                    float moveFactor = (mDrawerList.getWidth() * slideOffset);

                    // Example: a 300-pixel-wide drawer at slideOffset 0.5 shifts the frame 150
                    // pixels. From API 11 setTranslationX moves it; below that, a zero-length
                    // TranslateAnimation that keeps its end position does the same.
                    if (Build.VERSION.SDK_INT >= 11)
                    {
                        frame.setTranslationX(moveFactor);
                    }

                    else
                    {
                        TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
                        anim.setDuration(0);
                        anim.setFillAfter(true);
                        frame.startAnimation(anim);

                        lastTranslate = moveFactor;
                    }
                }
            };

            drawer.addDrawerListener(toggle);
            toggle.syncState();
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            // LVATabUtilities.mainActivity is this activity, set at the start of onCreate.
            mDrawerList.setNavigationItemSelectedListener(LVATabUtilities.mainActivity);

        }

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Every selection returns true.
        switch (item.getItemId()) {
            // About opens the welcome screen and Account starts LoginScreen, and each then closes
            // the drawer from the start edge; any other item ID does nothing.
            case R.id.nav_about:

                LVATabUtilities.openWelcomeScreen();
                ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);

                break;

            case R.id.nav_account:

                startActivity(new Intent(this, LoginScreen.class));
                ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);

                break;

        }

        return true;

    }

}
