/*
 * Runs under LegacyStart.Runner and checks the password gate that a legacy app opens on. A wrong
 * password shows a refusal dialog, clears the field after OK and starts nothing.
 * LegacyStart.PASSWORD starts the splash screen and then the main activity, whose splash image
 * gives way to the tabs. A second gate then shows no field and starts the splash at once.
 * Launching through the launcher with a wrong password ends in the same refusal.
 */
package com.brideno.masterproject;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;

import com.brideno.core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackEnd;
import standin.LegacyStart;
import standin.Start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The password gate a legacy app opens on, with the Password of its properties_app. */
@RunWith(LegacyStart.Runner.class)
public class LVAPasswordScreenTest {

    @After
    public void stop() {
        BackEnd.stop();
    }

    @Test
    public void aWrongPasswordIsRefusedTheRightOneOpensTheSplashAndTheTabsAndTheNextStartSkipsTheGate() throws Exception {
        // BackEnd is started before the gate is built.
        BackEnd.start();
        LVAPasswordScreen gate = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
        EditText password = gate.findViewById(R.id.editText1);
        password.setText("Kitchen");
        gate.findViewById(R.id.button1).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry, wrong password", shadowOf(refused).getTitle());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(200);
        // The field is cleared only after OK is tapped and the app has run.
        assertEquals("", password.getText().toString());
        assertNull(shadowOf(gate).getNextStartedActivity());

        password.setText(LegacyStart.PASSWORD);
        gate.findViewById(R.id.button1).performClick();
        // peekNextStartedActivity leaves the intent queued rather than taking it.
        assertEquals(LVASplashScreen.class.getName(), shadowOf(gate).peekNextStartedActivity().getComponent().getClassName());
        MainActivity app = (MainActivity) LegacyStart.startStarted();
        Start.run(1000);
        assertNotNull(((ImageView) app.findViewById(R.id.slashImage)).getDrawable());
        assertFalse(app.findViewById(R.id.slidingTabLayoutContainer).isShown());
        // Until showTabs, the splash image covers the tab bar.
        LegacyStart.showTabs(app);
        assertFalse(app.findViewById(R.id.slashImage).isShown());
        assertTrue(Start.texts(app.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("LESSONS", "BAKING", "MORE")));

        LVAPasswordScreen next = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
        // The second gate shows no password field, and the splash start is recorded on the
        // application, not on the gate.
        assertNull(next.findViewById(R.id.editText1));
        assertEquals(LVASplashScreen.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLauncherOpensTheGate() throws Exception {
        // launch gives null here, since the wrong password leaves the gate up.
        assertNull(LegacyStart.launch("Kitchen"));
        assertEquals("Sorry, wrong password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
