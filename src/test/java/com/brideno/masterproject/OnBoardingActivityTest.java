/*
 * Runs the onboarding of the VHXApp configuration. start() launches the app, checks that it asked
 * for OnBoardingActivity and builds that activity from the recorded intent. lastPage() turns the
 * pager to its final slide and returns the login button, and signIn() types an email beside that
 * button, taps it and returns the dialog's texts. Static sign-in flags are reset before each test,
 * and again in the middle of one to model a restart, while SharedPreferences and BackEnd's records
 * carry over.
 */
package com.brideno.masterproject;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.brideno.core.R;

import org.junit.After;
import org.junit.Before;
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

/** The onboarding of an app with the Onboarding property ("VHXApp"): slides, then a VHX sign-in. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {

    /**
     * Set by start(), which every test calls first.
     */
    private MainActivity app;
    private OnBoardingActivity onboarding;

    /** Each test, and each start of the app, begins as a new process would: with the sign-in flags unset. */
    @Before
    public void newProcess() {
        LoginScreen.isEmailLoggedIn = false;
        OnBoardingActivity.isFirstLoad = true;
        OnBoardingActivity.isEmailMatch = false;
        // Page 0 makes the onboarding open on the first slide.
        OnBoardingActivity.page = 0;
    }

    @After
    public void stop() {
        BackEnd.stop();
    }

    @Test
    public void theSlidesShowOverTheBlurredBackgroundTheLastPageSignsInAndTheNextStartSkipsThem() throws Exception {
        start();
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.container);
        ImageView background = (ImageView) onboarding.findViewById(R.id.bg_on_boarding);
        // Three slides, so the last one is at index 2.
        assertEquals(3, pager.getAdapter().getCount());
        assertNotNull(find(onboarding.getWindow().getDecorView(), "SKIP"));
        assertNotNull(((ImageView) pager.findViewById(R.id.section_img)).getDrawable());
        // On the first slide the background holds no bitmap yet; it gets one only when the last
        // page is reached.
        assertFalse(background.getDrawable() instanceof BitmapDrawable);

        View login = lastPage();
        assertTrue(background.getDrawable() instanceof BitmapDrawable);
        signIn(login, "vic@example.com");
        assertNotNull(find(onboarding.getWindow().getDecorView(), "Thanks for signing in!"));
        assertEquals("vic@example.com", app.getSharedPreferences(app.getPackageName(), 0).getString("CustomerEmail", ""));
        // The app's sign-in is kept under subscriber_login as the parameters it posted, so these
        // keys are its own field names.
        Map<String, String> saved = BackEnd.posted("subscriber_login").get(0);
        assertEquals("VHX", saved.get("dataSource"));
        assertEquals("5101", saved.get("sourceCustId"));
        // Closing the thanks view ends the onboarding activity.
        onboarding.findViewById(R.id.intro_btn_close).performClick();
        assertTrue(onboarding.isFinishing());

        // The next start: only what is stored remains.
        newProcess();
        app = Start.launch();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(LoginScreen.isEmailLoggedIn);
    }

    @Test
    public void theLastPageRefusesAnEmptyEmailAndSaysWhenNoCustomerHasIt() throws Exception {
        start();
        View login = lastPage();
        // An empty email is answered by the app with its own message; an unknown one brings the
        // no-user message.
        assertEquals(Arrays.asList("Please enter your email address!", "OK"), signIn(login, ""));
        assertEquals(Arrays.asList("Sorry, we can't find a user with that email address.", "OK"), signIn(login, "nobody@example.com"));
        // A refused email keeps the login page up and stores no customer id.
        assertTrue(login.isShown());
        assertEquals("", app.getSharedPreferences(app.getPackageName(), 0).getString("CustomerID", ""));
    }

    /** Starts the app, which opens the onboarding over it. */
    private void start() throws Exception {
        // The app is chosen before launch, so the launched app is the one whose start opens the
        // onboarding asserted below.
        useApp("VHXApp");
        app = Start.launch();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), intent.getComponent().getClassName());
        onboarding = Robolectric.buildActivity(OnBoardingActivity.class, intent).setup().get();
        // Lets the onboarding's queued work run before its pages are inspected.
        Start.run(500);
    }

    /** Turns to the last page; answers its login button. */
    private View lastPage() throws Exception {
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.container);
        // getCount() - 1 is the last slide: index 2 of three.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // The page turn and the background change it brings need run time before the button is
        // looked up.
        Start.run(1500);
        return pager.findViewById(R.id.btnLogin);
    }

    private List<String> signIn(View login, String email) throws Exception {
        ((EditText) ((View) login.getParent()).findViewById(R.id.email)).setText(email);
        tap(login);
        return dialog();
    }
}
