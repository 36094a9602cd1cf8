/*
 * Signs Kajabi customers in through a locked video's purchase screen, then checks the dialog, the
 * saved customer preferences, the login posted to the BackEnd and which videos play afterwards.
 * start() picks KajabiApp and launches it. signIn() reuses a purchase screen that is already
 * shown, and plays() backs out, drains queued intents and taps the video, so its answer reflects
 * only that tap.
 */
package com.brideno.core;

import android.content.Intent;
import android.content.SharedPreferences;

import com.brideno.masterproject.LVAWatchVideo;
import com.brideno.masterproject.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import standin.BackEnd;
import standin.Start;

import static com.brideno.core.SignInSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Kajabi customers sign in by email in a Kajabi app ("KajabiApp"); their external purchases unlock. */
@RunWith(RobolectricTestRunner.class)
public class KajabiSignInTest {

    private MainActivity app;

    @After
    public void stop() {
        BackEnd.stop();
    }

    @Test
    public void aCustomerSignsInAndTheProductsOfTheirExternalPurchasesUnlock() throws Exception {
        start();
        signIn("Knife Course", "kate@example.com");

        // The alert's title, message and button text are compared together.
        assertEquals(Arrays.asList("Successful login!", "All of your content has been unlocked!", "OK"), dialog());
        // Reads the preferences named after the package, with mode 0, where the sign-in stored the
        // customer.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
        assertEquals("kate@example.com", prefs.getString("CustomerEmail", ""));
        assertEquals("k-101", prefs.getString("CustomerID", ""));
        assertEquals("Kate Cook", prefs.getString("CustomerName", ""));
        Map<String, String> login = BackEnd.posted("subscriber_login").get(0);
        assertEquals("Kajabi", login.get("dataSource"));
        assertEquals("k-101", login.get("sourceCustId"));
        // Only the product the customer bought unlocks, and Bread Course still does not start the
        // player.
        assertTrue(plays("Knife Course"));
        assertFalse(plays("Bread Course"));
    }

    @Test
    public void aCustomerWithNoPurchasesAndOneTheBackEndDoesNotKnowAreToldSo() throws Exception {
        start();
        signIn("Knife Course", "nick@example.com");
        assertEquals(Arrays.asList("Login failed", "Sorry, we can't find a user with that product purchased.", "OK"), dialog());

        // If the purchase screen is still shown after the first failure, signIn goes straight to
        // its form without reopening the video.
        signIn("Knife Course", "stranger@example.com");
        assertEquals(Arrays.asList("Login Failed", "Sorry, we can't find a user with that email address.", "OK"), dialog());
        assertFalse(plays("Knife Course"));
    }

    private void start() throws Exception {
        useApp("KajabiApp");
        app = Start.launch();
        Start.run(1000);
    }

    /** Opens the sign-in of the locked video's purchase screen, unless on show, and signs in with the email. */
    private void signIn(String title, String email) throws Exception {
        if (!shows("PurchaseScreen")) {
            back();
            tapVideo(title);
        }
        // When the form already shows Login, the sign-in link is not tapped again.
        if (find(overTab("PurchaseScreen").getView(), "Login") == null) {
            tap(find(overTab("PurchaseScreen").getView(), "Already have an account? Sign in."));
        }
        type(overTab("PurchaseScreen").getView(), email);
        tap(find(overTab("PurchaseScreen").getView(), "Login"));
    }

    /** Whether the video, tapped in its tab, plays rather than offering to buy it. */
    private boolean plays(String title) throws Exception {
        back();
        // Drains queued intents so that only an activity started by the next tap is read.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        tapVideo(title);
        Intent started = shadowOf(app).getNextStartedActivity();
        return started != null && started.getComponent().getClassName().equals(LVAWatchVideo.class.getName());
    }

    private void back() throws Exception {
        // At most three back presses, stopping as soon as neither the purchase screen nor the
        // details screen is shown.
        for (int i = 0; i < 3 && (shows("PurchaseScreen") || shows("DetailsScreen")); i++) {
            app.onBackPressed();
            Start.run(500);
        }
    }
}
