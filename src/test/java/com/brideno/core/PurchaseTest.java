/*
 * Buys and restores videos in the sample app through the purchase screen. A purchase succeeds only
 * when its SKU is in IabHelper.paidSkus, cleared before each launch; a success is posted to
 * BackEnd under "purchase", and tests read and even edit what was posted there. chapterPlays,
 * which taps a chapter of Knife Skills and checks whether LVAWatchVideo started, tells whether the
 * video is unlocked; restart closes the activity as the system does and launches again, so a video
 * that stays unlocked after it was restored at start. Utilities and LVATabUtilities are also
 * checked directly for how free ids, bundles, rentals and price tiers count as purchased.
 */
package com.brideno.core;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;

import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.masterproject.LVAWatchVideo;
import com.brideno.masterproject.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.BackEnd;
import standin.Start;

import static com.brideno.core.SignInSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchases in the sample app: the purchase screen, the billing stand-in, saving and restoring. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PurchaseTest {

    /**
     * The subscription option's text: its description and its name on two lines.
     */
    private static final String SUBSCRIPTION = "Join the Kitchen Club for a month (7-day free trial)\nKitchen Club";

    private MainActivity app;

    @Before
    public void start() throws Exception {
        // Cleared before the launch, so the start restores no purchase left by an earlier test.
        IabHelper.paidSkus.clear();
        app = Start.launch();
        Start.run(1000);
    }

    @After
    public void stop() {
        // The activity is ended before BackEnd stops, so nothing is still waiting on it when the
        // back end goes.
        close(app);
        BackEnd.stop();
    }

    @Test
    public void aPaidVideoOffersItsProductsAndStaysLockedWhenUnpaid() throws Exception {
        List<String> options = Start.texts(openPurchaseScreen());
        assertTrue(options.toString(), options.containsAll(Arrays.asList("Knife Skills", "Rent Knife Skills for 7 days", SUBSCRIPTION)));

        tap(find(overTab("PurchaseScreen").getView(), "Knife Skills"));
        // With no paid SKU, buying fails with this message and nothing is posted.
        assertEquals(Arrays.asList("In-app billing is not available: exampleapp.single.knifeskills was not bought", "OK"), dialog());
        assertTrue(BackEnd.posted("purchase").isEmpty());
        tap(overTab("PurchaseScreen").getView().findViewById(R.id.closeButton));
        // The close button removes the purchase screen, and the chapter stays locked.
        assertFalse(shows("PurchaseScreen"));
        assertFalse(chapterPlays());

        // Stocks and Sauces is in the Kitchen Basics collection, so its bundle is offered too.
        tap(find(app.getWindow().getDecorView(), "QUICK BITES"));
        tapVideo("Stocks and Sauces");
        options = Start.texts(overTab("PurchaseScreen").getView());
        // Stocks and Sauces also offers a bundle and the subscription.
        assertTrue(options.toString(), options.containsAll(Arrays.asList("Stocks and Sauces", "Kitchen Basics Bundle", SUBSCRIPTION)));
    }

    @Test
    public void aPaidPurchaseUnlocksTheVideoIsSavedAndIsRestoredAtStart() throws Exception {
        IabHelper.paidSkus.add("exampleapp.single.knifeskills");
        tap(find(openPurchaseScreen(), "Knife Skills"));

        assertFalse(shows("PurchaseScreen"));
        assertTrue(chapterPlays());
        Map<String, String> saved = BackEnd.posted("purchase").get(0);
        assertEquals("exampleapp.single.knifeskills", saved.get("productId"));
        assertEquals("single", saved.get("purchaseType"));
        // The saved purchase records its product, its type ("single") and the app.
        assertEquals("ExampleApp", saved.get("appId"));

        restart();
        // After a restart the chapter still plays.
        assertTrue(chapterPlays());
    }

    @Test
    public void aRentalIsSavedForTheEmailAndItsStatusAfterARestartIsTheBackEnds() throws Exception {
        IabHelper.paidSkus.add("exampleapp.single.knifeskills.rent7");
        tap(find(openPurchaseScreen(), "Rent Knife Skills for 7 days"));
        // A rental asks for an email address, then Login.
        type(overTab("PurchaseScreen").getView(), "ann@example.com");
        tap(find(overTab("PurchaseScreen").getView(), "Login"));

        assertTrue(chapterPlays());
        Map<String, String> saved = BackEnd.posted("purchase").get(0);
        assertEquals("exampleapp.single.knifeskills.rent7", saved.get("productId"));
        assertEquals("rental", saved.get("purchaseType"));
        assertEquals("ann@example.com", saved.get("email"));

        // Eight days on, the back end holds a rental of seven days that has run out.
        saved.put("purchaseDateString", daysAgo(8));
        restart();
        // Seven rental days from eight days ago have run out, so after the restart the chapter is
        // locked again.
        assertFalse(chapterPlays());
    }

    @Test
    public void aSubscriptionIsBoughtWithItsPriceTierAndRecordedWithout() throws Exception {
        IabHelper.paidSkus.add("exampleapp.sub.kitchen.club.monthly.3");
        tap(find(openPurchaseScreen(), SUBSCRIPTION));

        assertTrue(chapterPlays());
        // The SKU bought ends in ".3", but the posted productId has that ending stripped.
        assertEquals("exampleapp.sub.kitchen.club.monthly", BackEnd.posted("purchase").get(0).get("productId"));
        // An id without a price tier comes back unchanged.
        assertEquals("exampleapp.single.knifeskills.rent7", Utilities.stripPriceTierFromProductIdIfNecessary("exampleapp.single.knifeskills.rent7"));
    }

    @Test
    public void freeIdsBundlesAndRentalsCountAsPurchased() {
        // "0", "Free" and "NULL" each count as purchased.
        assertTrue(Utilities.isIAPPurchased("0") && Utilities.isIAPPurchased("Free") && Utilities.isIAPPurchased("NULL"));
        // Video 1001 counts as purchased without any purchase.
        assertTrue(Utilities.isItemPurchased("video", "1001"));
        assertFalse(Utilities.isIAPPurchased("exampleapp.single.stocks"));

        LVATabUtilities.getProduct("exampleapp.bundle.basics").setPurchased(true);
        // Marking the bundle purchased unlocks the single it holds, but not video 1002.
        assertTrue(Utilities.isIAPPurchased("exampleapp.single.stocks"));
        assertFalse(Utilities.isItemPurchased("video", "1002"));

        LVATabUtilities.getProduct("exampleapp.single.knifeskills.rent7").setPurchased(true);
        // A purchased rental makes its base id, without ".rent7", count as purchased too, and with
        // it video 1002.
        assertTrue(Utilities.isIAPPurchased("exampleapp.single.knifeskills"));
        assertTrue(Utilities.isItemPurchased("video", "1002"));
    }

    @Test
    public void aRentalHeldByTheBackEndRunsForItsRentalDays() throws Exception {
        Utilities.saveCustomerEmail("ann@example.com");
        Map<String, String> held = new HashMap<String, String>();
        held.put("appId", "ExampleApp");
        held.put("email", "ann@example.com");
        held.put("productId", "exampleapp.single.knifeskills.rent7");
        held.put("purchaseDateString", daysAgo(6));
        // Adds a rental held by the back end for the saved email address, bought six days ago.
        BackEnd.posted("purchase").add(held);

        // Reading rental statuses from the back end, then running 1 s, makes the six-day-old
        // rental count as purchased.
        LVATabUtilities.updateRentalIAPStatusesFromVidappServer();
        Start.run(1000);
        assertTrue(Utilities.isIAPPurchased("exampleapp.single.knifeskills.rent7"));
    }

    /** Opens Knife Skills (video 1002, which has a preview) in the first tab and taps a chapter. */
    private View openPurchaseScreen() throws Exception {
        tapChapter();
        return overTab("PurchaseScreen").getView();
    }

    private void tapChapter() throws Exception {
        // Opens the details screen only when it is not already shown, so a second call taps the
        // chapter again in place.
        if (!shows("DetailsScreen")) {
            tap(find(tab(), "Knife Skills"));
        }
        tap(find(overTab("DetailsScreen").getView(), "Holding the knife"));
    }

    /** Whether tapping a chapter of Knife Skills plays it, rather than offering to buy it. */
    private boolean chapterPlays() throws Exception {
        // Drains every activity started so far, so the read after the tap sees only what this tap
        // started.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        tapChapter();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Unlocked means LVAWatchVideo was started and no purchase screen shows; a tap that starts
        // nothing or opens the purchase screen counts as locked.
        return started != null && started.getComponent().getClassName().equals(LVAWatchVideo.class.getName()) && !shows("PurchaseScreen");
    }

    private void restart() throws Exception {
        close(app);
        app = Start.launch();
        // Runs 2 s so the new start can restore purchases before the next check.
        Start.run(2000);
    }

    /** Ends the activity as the system does when the app is closed. */
    private static void close(MainActivity app) {
        // Pause, stop, destroy: the order the system ends an activity in.
        Instrumentation system = new Instrumentation();
        system.callActivityOnPause(app);
        system.callActivityOnStop(app);
        system.callActivityOnDestroy(app);
    }

    private static String daysAgo(int days) {
        // Formats the date that many days before now as yyyy-MM-dd; daysAgo(8) gives the date
        // eight days back.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() - days * 86400000L));
    }
}
