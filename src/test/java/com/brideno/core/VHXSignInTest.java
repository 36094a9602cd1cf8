/*
 * Signs a customer in from the purchase screen of a locked video, with the app id switched to
 * "VHXApp" before launch. openSignIn walks from the "Strength" collection to the purchase screen
 * of "Deadlift Form" and opens its sign-in. signIn types an email into every field of that screen
 * and taps Login. Each outcome is read from the dialog, the app's shared preferences, the
 * subscriber_login posts that BackEnd keeps, and whether the video then starts LVAWatchVideo.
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

/** VHX customers sign in by email from the purchase screen of a VHX app ("VHXApp"). */
@RunWith(RobolectricTestRunner.class)
public class VHXSignInTest {

    /**
     * Set by openSignIn, so any test that reads it must call openSignIn first.
     */
    private MainActivity app;

    /** Starts the app and opens the sign-in of the purchase screen of a locked video. */
    private void openSignIn() throws Exception {
        // Called before launch so that the replaced app id is in place when the app starts.
        useApp("VHXApp");
        app = Start.launch();
        Start.run(1000);
        tap(find(tab(), "Strength"));
        // tapVideo taps the title and then its picture, which opens the purchase screen for this
        // locked video.
        tapVideo("Deadlift Form");
        tap(find(overTab("PurchaseScreen").getView(), "Already have an account? Sign in."));
    }

    @After
    public void stop() {
        BackEnd.stop();
    }

    @Test
    public void aKnownCustomerSignsInTheirProductsUnlockAndTheLoginIsRecorded() throws Exception {
        openSignIn();
        signIn("vic@example.com");

        // dialog() returns the texts including the button label and answers with the positive
        // button, so the screen below is usable again.
        assertEquals(Arrays.asList("Success!", "Thanks for signing in!", "OK"), dialog());
        // The preferences file is named after the package and opened with mode 0, private.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
        assertEquals("vic@example.com", prefs.getString("CustomerEmail", ""));
        assertEquals("5101", prefs.getString("CustomerID", ""));
        // get(0) takes the first subscriber_login post. The checks cover the email, the customer
        // id stored above and the app id set by useApp.
        Map<String, String> login = BackEnd.posted("subscriber_login").get(0);
        assertEquals("vic@example.com", login.get("email"));
        assertEquals("5101", login.get("sourceCustId"));
        assertEquals("VHXApp", login.get("appId"));
        assertTrue(plays("Deadlift Form"));
    }

    @Test
    public void anUnknownEmailFailsAndAnEmptyOneIsRefused() throws Exception {
        openSignIn();
        // The empty email is refused by a dialog, and the same screen is then reused for the
        // second attempt.
        signIn("");
        assertEquals(Arrays.asList("Please enter a valid email address!", "OK"), dialog());

        signIn("nobody@example.com");
        assertEquals(Arrays.asList("Login Failed", "Sorry, we can't find a user with that email address.", "OK"), dialog());
        assertNotNull(find(overTab("PurchaseScreen").getView(), "Login"));
        // The "" default comes back only if no CustomerID was ever stored.
        assertEquals("", app.getSharedPreferences(app.getPackageName(), 0).getString("CustomerID", ""));
        assertTrue(BackEnd.posted("subscriber_login").isEmpty());
        assertFalse(plays("Deadlift Form"));
    }

    @Test
    public void isEmailValid() {
        assertTrue(LVATabUtilities.isEmailValid("vic@example.com"));
        assertFalse(LVATabUtilities.isEmailValid(""));
        assertFalse(LVATabUtilities.isEmailValid("vic@"));
        assertFalse(LVATabUtilities.isEmailValid("vic example.com"));
    }

    private void signIn(String email) throws Exception {
        // type fills every EditText under the purchase screen, not only an email field.
        type(overTab("PurchaseScreen").getView(), email);
        tap(find(overTab("PurchaseScreen").getView(), "Login"));
    }

    /** Whether the video, tapped in its collection, plays rather than offering to buy it. */
    private boolean plays(String title) throws Exception {
        // Backs out of at most three purchase or details screens until the collection list shows
        // again; the cap ends the loop even if they stay.
        for (int i = 0; i < 3 && (shows("PurchaseScreen") || shows("DetailsScreen")); i++) {
            app.onBackPressed();
            Start.run(500);
        }
        // Drains activities started earlier, discarding each, so the read below sees only what
        // tapping the video starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        tapVideo(title);
        Intent started = shadowOf(app).getNextStartedActivity();
        // A locked video opens the purchase screen and starts no activity, so started is null and
        // this gives false.
        return started != null && started.getComponent().getClassName().equals(LVAWatchVideo.class.getName());
    }
}
