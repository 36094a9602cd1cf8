/*
 * Drives a Pivotshare-configured MainActivity end to end under Robolectric on a w411dp-h891dp
 * screen. Each test taps views found by their shown text, then checks screens, started activities,
 * dialogs and what the BackEnd recorded. Setup gives LVATabUtilities.context resources that answer
 * app_id and data_source with PivotshareApp and Pivotshare, clears the static IabHelper.paidSkus,
 * launches the app and lets it run. Teardown walks the activity through pause, stop and destroy,
 * then stops the BackEnd. The sign-in and purchase helpers go through the locked Snow Line's
 * purchase screen, and play() returns the started player intent, or null while the video stays
 * locked.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.masterproject.LVAWatchVideo;
import com.brideno.masterproject.LoginScreen;
import com.brideno.masterproject.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import standin.BackEnd;
import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Pivotshare app (app id PivotshareApp, data source Pivotshare) against the stand-in's Pivotshare
 * API: its tabs, details and playback, the drawer's About and Account, sign-in and logout, and the
 * subscription purchase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class IntegrationPivotshareTest {

    /**
     * The activity under test, launched anew before each test.
     */
    private MainActivity app;
    /**
     * Its decor view, the root from which every text search starts.
     */
    private View screen;

    @Before
    public void start() throws Exception {
        final Resources base = RuntimeEnvironment.getApplication().getResources();
        // Built on the application's own assets, metrics and configuration, so only getString
        // differs and every other string id falls through to the real resources.
        final Resources pivotshareApp = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.app_id ? "PivotshareApp" : id == R.string.data_source ? "Pivotshare" : super.getString(id);
            }
        };
        // Set before Start.launch(), so code that reads resources through LVATabUtilities.context
        // during the launch already sees the Pivotshare app id and data source.
        LVATabUtilities.context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return pivotshareApp;
            }
        };
        // paidSkus is static, so a SKU marked paid by one test would carry into the next; in this
        // class only aPaidSubscriptionIsSavedAgainstTheNewCustomersEmail adds one.
        IabHelper.paidSkus.clear();
        app = Start.launch();
        screen = app.getWindow().getDecorView();
        // Runs the app for 5000 so the tabs have loaded before any test reads the screen.
        Start.run(5000);
    }

    @After
    public void stop() {
        // Drives the lifecycle in the usual order, pause then stop then destroy, before the
        // BackEnd is stopped.
        Instrumentation system = new Instrumentation();
        system.callActivityOnPause(app);
        system.callActivityOnStop(app);
        system.callActivityOnDestroy(app);
        BackEnd.stop();
    }

    @Test
    public void theTabsSitUnderTheToolbarInTheTintAndShowTheChannelsCollectionsAndMedia() throws Exception {
        TextView home = (TextView) find(screen, "HOME");
        int[] toolbar = new int[2];
        int[] tabBar = new int[2];
        app.findViewById(R.id.toolbar).getLocationOnScreen(toolbar);
        app.findViewById(R.id.slidingTabLayoutContainer).getLocationOnScreen(tabBar);
        // The tab bar's top must equal the toolbar's top plus its height, so it sits directly
        // below the toolbar with no gap and no overlap.
        assertEquals(toolbar[1] + app.findViewById(R.id.toolbar).getHeight(), tabBar[1]);
        assertEquals(0xFFE65100, home.getCurrentTextColor());
        // Before any tab is tapped, the home content shows both tab titles and each collection
        // with its videos.
        List<String> texts = Start.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("SHOWS", "SEASONS", "Featured Collections", "Staff Picks", "Winter Walks", "Latest Videos", "Camp Kitchen")));

        // Each tap runs the app afterwards, so the next assertion reads the loaded list.
        tap(find(screen, "SHOWS"));
        assertTrue(Start.texts(screen).toString(), Start.texts(screen).containsAll(List.of("Mara Hill", "Tom Reyes")));
        tap(find(screen, "SEASONS"));
        texts = Start.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Season 1", "Ridge at Dawn", "Fording the River", "Season 2", "Snow Line")));
        // Season 3 has no media: it is left out, and its empty answer does not hold back the others.
        assertFalse(texts.toString(), texts.contains("Season 3"));
    }

    @Test
    public void aVideoOpensItsDetailsAndPlaysItsStream() throws Exception {
        tap(find(screen, "Ridge at Dawn"));
        assertNotNull(find(screen, "Mara climbs the east ridge before sunrise."));

        Intent started = play("Ridge at Dawn");
        assertEquals(LVAWatchVideo.class.getName(), started.getComponent().getClassName());
        // The player is built from the very intent that the details screen started, so the URI it
        // plays comes from that intent.
        LVAWatchVideo player = Robolectric.buildActivity(LVAWatchVideo.class, started).setup().get();
        VideoView video = findVideo(player.getWindow().getDecorView());
        // The stream URL joins the media host, the app id and the file name.
        assertEquals("https://media.example/PivotshareApp/files/ridge-at-dawn.mp4", shadowOf(video).getVideoURIString());
    }

    @Test
    public void theDrawersAboutOpensTheWelcomeScreenWithTheChannelsDescriptions() throws Exception {
        // The menu button is found by tag, not by text; after the run the drawer must be open at
        // the start edge.
        screen.findViewWithTag("MenuButton").performClick();
        Start.run(1000);
        assertTrue(((DrawerLayout) app.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));

        tap(find(screen, "About"));
        assertNotNull(find(screen, "Walks, climbs and the people on the trail."));
        assertNotNull(find(screen, "New films every month from the hills: routes, river crossings, winter camps and the walkers who know them. Subscribe to watch every season."));
    }

    @Test
    public void signingInWithAKnownCustomerUnlocksTheSubscription() throws Exception {
        signIn("ann@trail.example", "switchback");
        assertEquals("Successful login!", dialogTitle());
        // A correct password shows the success dialog, and Snow Line then starts the player
        // instead of its purchase screen.
        assertEquals(LVAWatchVideo.class.getName(), play("Snow Line").getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheSubscriptionStaysLocked() throws Exception {
        signIn("ann@trail.example", "switchback!");
        assertEquals("Error", dialogTitle());
        // With the sign-in refused, no activity starts, and the subscription still asks for an
        // account, which shows that no customer is signed in.
        assertNull(play("Snow Line"));
        tap(find(screen, "Monthly subscription\nAll Access"));
        assertNotNull(find(screen, "Please create an account to subscribe."));
    }

    @Test
    public void aCustomerWithoutASubscriptionSignsInAndIsBackAtTheOffers() throws Exception {
        signIn("bo@trail.example", "tarn");
        tap(find(screen, "Monthly subscription\nAll Access"));
        // A signed-in customer is not asked to create an account, so the prompt must be absent.
        assertNull(find(screen, "Please create an account to subscribe."));
    }

    @Test
    public void theDrawersAccountOpensTheProfileWhoseLogoutLocksTheSubscriptionAgain() throws Exception {
        signIn("ann@trail.example", "switchback");
        tap(screen.findViewWithTag("MenuButton"));
        tap(find(screen, "Account"));
        // The Account item starts LoginScreen, which the test builds from the intent that
        // MainActivity queued.
        LoginScreen profile = Robolectric.buildActivity(LoginScreen.class, shadowOf(app).getNextStartedActivity()).setup().get();
        tap(find(profile.getWindow().getDecorView(), "Log out"));
        // After logout, Snow Line is locked again and no player starts.
        assertNull(play("Snow Line"));
    }

    @Test
    public void buyingTheSubscriptionCreatesTheCustomerAndGoesToTheBillingStandInUnpaid() throws Exception {
        buySubscriptionAsANewCustomer();
        // The sign-up posts a pivotshare_customer record with the typed name, but with no SKU paid
        // no purchase is posted and the video stays locked.
        assertEquals("Cal Stone", BackEnd.posted("pivotshare_customer").get(0).get("name"));
        assertTrue(BackEnd.posted("purchase").isEmpty());
        assertNull(play("Snow Line"));
    }

    @Test
    public void aPaidSubscriptionIsSavedAgainstTheNewCustomersEmail() throws Exception {
        // The SKU marked paid carries a .3 suffix, while the saved purchase is expected under the
        // product id without it.
        IabHelper.paidSkus.add("pivotshareapp.sub.all.access.monthly.3");
        buySubscriptionAsANewCustomer();
        Map<String, String> saved = BackEnd.posted("purchase").get(0);
        assertEquals("cal@trail.example", saved.get("email"));
        assertEquals("pivotshareapp.sub.all.access.monthly", saved.get("productId"));
        assertEquals("subscription", saved.get("purchaseType"));
        assertEquals(LVAWatchVideo.class.getName(), play("Snow Line").getComponent().getClassName());
    }

    /** Opens the locked Snow Line, then signs in from its purchase screen. */
    private void signIn(String email, String password) throws Exception {
        tap(find(screen, "Snow Line"));
        // Snow Line is locked, so its play button opens the purchase screen that holds the sign-in
        // link.
        tapPlay();
        tap(find(screen, "Already have an account? Sign in."));
        // Fields are found by hint, so the email and password land in whichever form is now shown.
        type("Email address", email);
        type("Password", password);
        tap(find(screen, "Continue"));
    }

    /** Opens the locked Snow Line, taps its subscription and signs up as Cal to buy it. */
    private void buySubscriptionAsANewCustomer() throws Exception {
        tap(find(screen, "Snow Line"));
        tapPlay();
        tap(find(screen, "Monthly subscription\nAll Access"));
        type("Name", "Cal Stone");
        type("Email address", "cal@trail.example");
        type("Password", "cairn");
        tap(find(screen, "Continue"));
    }

    /** Taps the details screen's play button of the video (opening it first): the player started, or null. */
    private Intent play(String title) throws Exception {
        // The first check covers no details fragment at all, the second a details fragment whose
        // view has gone; only then is the video opened by its title.
        if (details() == null || details().getView() == null) {
            tap(find(screen, title));
        }
        // Drains every intent already queued, so the one read after tapping play is only what that
        // tap started.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        tapPlay();
        // Null here means the tap started no activity, as happens for a locked video.
        return shadowOf(app).getNextStartedActivity();
    }

    private void tapPlay() throws Exception {
        tap(findPlay(details().getView()));
    }

    private static Fragment details() {
        // Searches only the child fragments of the tab fragment now displayed, so a details screen
        // open in another tab is not found.
        return LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed].getChildFragmentManager().findFragmentByTag("DetailsScreen");
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown or the latest one is no longer showing.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
    }

    private void type(String hint, String text) {
        for (View field : all(screen)) {
            // Every shown EditText with that hint gets the text, not just the first; hidden fields
            // are skipped.
            if (field instanceof EditText && field.isShown() && hint.equals(String.valueOf(((EditText) field).getHint()))) {
                ((EditText) field).setText(text);
            }
        }
    }

    private static View findPlay(View view) {
        for (View button : all(view)) {
            // Takes the first clickable ImageButton in depth-first order, which tapPlay uses as
            // the play button.
            if (button instanceof ImageButton && button.hasOnClickListeners()) {
                return button;
            }
        }
        return null;
    }

    private static VideoView findVideo(View view) {
        for (View video : all(view)) {
            if (video instanceof VideoView) {
                return (VideoView) video;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        for (View shown : all(view)) {
            // Matches only shown TextViews whose whole text equals the string, so "Monthly
            // subscription\nAll Access" must include its line break; the first match in
            // depth-first order wins, and null means there is none.
            if (shown.isShown() && shown instanceof TextView && ((TextView) shown).getText().toString().equals(text)) {
                return shown;
            }
        }
        return null;
    }

    private static List<View> all(View view) {
        List<View> views = new java.util.ArrayList<>();
        views.add(view);
        // Lists the view first and then each child's subtree in order, a depth-first pre-order
        // walk; a plain View yields a list holding only itself.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(all(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    /** Taps the view, or the nearest one around it that answers taps, and lets the app run. */
    private static void tap(View view) throws Exception {
        // Climbs the parents until it reaches a view with a click listener, so tapping a title
        // inside a clickable row taps the row.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs the app for 2000 after the click so that the screens and loads it starts are
        // finished before the next step.
        Start.run(2000);
    }
}
