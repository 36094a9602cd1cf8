/*
 * Starts the app with no network and checks what MainActivity shows from what an earlier online
 * start cached. One test first launches online, stops BackEnd and takes the network down, then
 * clears the static tab state of LVATabUtilities, so the second start can only rebuild the tabs
 * from the cache. The other starts offline with nothing cached. startOffline counts the tabs as
 * built once LVATabUtilities.viewPager is no longer null, so each test resets it to null first.
 */
package com.brideno.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.brideno.masterproject.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import standin.BackEnd;
import standin.Start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A start with the network down: IntegrationVidApp's offline branch, from the Volley cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineStartTest {

    @After
    public void stop() {
        BackEnd.stop();
    }

    @Test
    public void aSecondStartOfflineShowsTheSameTabsFromTheCacheOnce() throws Exception {
        MainActivity online = Start.launch();
        // The titles of the online start are kept to compare with the offline one.
        List<String> tabBar = Start.texts(online.findViewById(R.id.slidingTabLayoutContainer));
        BackEnd.stop();
        networkDown();
        // a new process starts with none of the first one's data
        LVATabUtilities.appProperties.clear();
        LVATabUtilities.vidAppTabs.clear();
        LVATabUtilities.vidAppVideos.clear();
        // Reset because startOffline stops polling as soon as viewPager is set.
        LVATabUtilities.viewPager = null;

        MainActivity app = startOffline();
        assertEquals(tabBar, Start.texts(app.findViewById(R.id.slidingTabLayoutContainer)));
        // The first text of the main container is the welcome text.
        assertEquals("Welcome to the Kitchen", Start.texts(app.findViewById(R.id.mainContainer)).get(0));
        // One child in the main container means the tabs were built once, not added twice.
        assertEquals(1, ((ViewGroup) app.findViewById(R.id.mainContainer)).getChildCount());
    }

    @Test
    public void aFirstStartOfflineHasNothingCachedAndStaysOnTheSpinner() throws Exception {
        networkDown();
        // Without this, a pager left by an earlier start would end the poll at once.
        LVATabUtilities.viewPager = null;
        MainActivity app = startOffline();
        // With nothing cached no tabs are built: the poll runs the full 5 s, the spinner stays
        // shown and viewPager stays null.
        assertTrue(app.findViewById(R.id.mainLoadingSpinner).isShown());
        assertNull(LVATabUtilities.viewPager);
    }

    private static void networkDown() {
        // A null active network info is how the connectivity shadow reports no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Starts MainActivity, with no back end to ask, and runs until its tabs show or 5 s pass. */
    private static MainActivity startOffline() throws InterruptedException {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls at most 50 times 100 ms; the extra second after it lets the tabs finish showing.
        for (int i = 0; i < 50 && LVATabUtilities.viewPager == null; i++) {
            Start.run(100);
        }
        Start.run(1000);
        return app;
    }
}
