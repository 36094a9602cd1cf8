/*
 * Drives the sample app's account screen from the menu icon and checks what each sign-in path
 * leaves behind: the dialog's texts, the records BackEnd keeps and the stored preferences. Each
 * test first launches the app into the app field, since open() taps the icon in that activity's
 * window and builds the LoginScreen it asked for. The first open shows the sign-up form; once a
 * customer email is stored, the same call shows the profile instead. The form finishes whether
 * sign-up works or not, so the outcome is read only from the dialog's three texts.
 */
package com.brideno.masterproject;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.brideno.core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.BackEnd;
import standin.Start;

import static com.brideno.core.SignInSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** LoginScreen in the sample app, opened from the action bar's menu icon. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    private MainActivity app;

    /**
     * Stopping the back end drops every posted record, so each test's posted("customer") starts
     * empty.
     */
    @After
    public void stop() {
        BackEnd.stop();
    }

    @Test
    public void emailSignUpSignsInTheProfileShowsTheCustomerAndLogoutClearsIt() throws Exception {
        app = Start.launch();
        LoginScreen form = open();
        assertNotNull(find(form.getWindow().getDecorView(), "Continue with email"));
        assertTrue(((EditText) form.findViewById(R.id.password)).getTransformationMethod() instanceof PasswordTransformationMethod);

        assertEquals(Arrays.asList("Success", "You're signed in!", "OK"), signUp(form, "Ann Baker", "ann@example.com", "secret1"));
        // Each kept record is the request's parameters, so these keys are the names the app posts;
        // get(0) is the only customer this test created.
        Map<String, String> customer = BackEnd.posted("customer").get(0);
        assertEquals("ExampleApp", customer.get("appId"));
        assertEquals("Ann Baker", customer.get("name"));
        assertEquals("ann@example.com", customer.get("email"));
        // Mode 0 is MODE_PRIVATE; the file is named after the package.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
        assertEquals("ann@example.com", prefs.getString("CustomerEmail", ""));
        assertEquals("Ann Baker", prefs.getString("CustomerName", ""));

        // A stored customer email turns the same menu tap into the profile view rather than the
        // form.
        LoginScreen profile = open();
        assertEquals(Arrays.asList("Ann Baker", "EMAIL", "ann@example.com", "Log out"), Start.texts(profile.getWindow().getDecorView()));
        tap(find(profile.getWindow().getDecorView(), "Log out"));
        assertTrue(profile.isFinishing());
        // With "x" as the default, an empty result proves the keys are still present and hold
        // empty strings, so logout overwrites them rather than removing them.
        assertEquals("", prefs.getString("CustomerEmail", "x"));
        assertEquals("", prefs.getString("CustomerID", "x"));
        // After logout the menu again opens the sign-up form, which is the only view with the
        // email button.
        assertNotNull(open().findViewById(R.id.emailButton));
    }

    @Test
    public void signUpIsRefusedWhenAFieldIsEmptyOrTheEmailInvalid() throws Exception {
        app = Start.launch();
        List<String> failed = Arrays.asList("Failed", "Please try again", "OK");
        // Each case breaks one rule that BackEnd's save_customer route also checks: an empty name,
        // an email without "@", then an empty password.
        assertEquals(failed, signUp(open(), "", "ann@example.com", "secret1"));
        assertEquals(failed, signUp(open(), "Ann Baker", "ann.example.com", "secret1"));
        assertEquals(failed, signUp(open(), "Ann Baker", "ann@example.com", ""));

        // Nothing is kept whichever side refused, because the route adds to "customer" only after
        // all its checks pass.
        assertTrue(BackEnd.posted("customer").isEmpty());
        assertEquals("", app.getSharedPreferences(app.getPackageName(), 0).getString("CustomerEmail", ""));
        assertNotNull(open().findViewById(R.id.emailButton));
    }

    @Test
    public void theFacebookButtonSaysItCannotSignIn() throws Exception {
        app = Start.launch();
        LoginScreen form = open();
        tap(find(form.getWindow().getDecorView(), "Continue with Facebook"));

        // The Facebook path finishes the form just as email does, and its outcome too is read from
        // the dialog.
        assertTrue(form.isFinishing());
        assertEquals(Arrays.asList("Failed", "Please try again", "OK"), dialog());
        assertNotNull(open().findViewById(R.id.emailButton));
    }

    /** Taps the menu icon and starts the screen it asks for. */
    private LoginScreen open() throws Exception {
        // Robolectric records the started intent rather than starting the screen, so the screen is
        // built here from that intent, and setup() takes it from create through to visible.
        tap(app.getWindow().getDecorView().findViewWithTag("MenuButton"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginScreen.class, intent).setup().get();
    }

    /** Fills in the sign-up form, continues with email, and answers the dialog that follows. */
    private List<String> signUp(LoginScreen form, String name, String email, String password) throws Exception {
        ((EditText) form.findViewById(R.id.name)).setText(name);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        // After the tap the form finishes whatever the result, which the next line checks.
        tap(form.findViewById(R.id.emailButton));
        assertTrue(form.isFinishing());
        return dialog();
    }
}
