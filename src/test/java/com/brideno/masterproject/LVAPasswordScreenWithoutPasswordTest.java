package com.brideno.masterproject;

import com.brideno.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** LVAPasswordScreen in an app whose properties hold no Password: here the sample app, which has no properties_app. */
@RunWith(RobolectricTestRunner.class)
public class LVAPasswordScreenWithoutPasswordTest {

    @Test
    public void withoutAPasswordTheSplashOpensAtOnce() {
        LVAPasswordScreen gate = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
        assertNull(gate.findViewById(R.id.editText1));
        assertEquals(LVASplashScreen.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }
}
