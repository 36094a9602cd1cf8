/*
 * Runs the app under an app id that BackEnd has no data folder for. The test swaps
 * LVATabUtilities.context for a wrapper whose resources answer that id, and only then launches.
 * Every configuration call then gets the empty list BackEnd gives for an unknown app, so the start
 * must neither build the pager nor finish.
 */
package com.brideno.masterproject;

import android.content.ContextWrapper;
import android.content.res.Resources;

import com.brideno.core.LVATabUtilities;
import com.brideno.core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackEnd;
import standin.Start;

import static org.junit.Assert.*;

/** An app id the back end does not know. */
@RunWith(RobolectricTestRunner.class)
public class UnknownAppTest {

    @After
    public void stop() {
        BackEnd.stop();
    }

    @Test
    public void anAppIdTheBackEndDoesNotKnowStaysOnTheSpinner() throws Exception {
        final Resources base = RuntimeEnvironment.getApplication().getResources();
        // Shares the assets, display metrics and configuration of the real resources and changes
        // only the app_id string.
        final Resources other = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.app_id ? "NoSuchApp" : super.getString(id);
            }
        };
        // Set before launch, so the app reads its id through this wrapper.
        LVATabUtilities.context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return other;
            }
        };
        MainActivity app = Start.launch();
        assertTrue(app.findViewById(R.id.mainLoadingSpinner).isShown());
        // No pager means the tabs were never built.
        assertNull(LVATabUtilities.viewPager);
        assertFalse(app.isFinishing());
    }
}
