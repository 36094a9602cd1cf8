/*
 * Launches the legacy app through LegacyStart with the SKU property set to DemoSkuKitchen, then
 * checks the two tabs built for it: an LVAGridViewTab3 first and an LVAGridAllTab second. Each
 * test plays a video from its remote URL, downloads it, and plays it again from the device's
 * external files directory. It also finds that a paid video is answered with the in-app billing
 * message. tap, near, over, played, downloaded and dialog come from LegacySteps.
 */
package com.brideno.core;

import android.view.View;

import com.brideno.masterproject.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.BackEnd;
import standin.LegacyStart;
import standin.Start;

import static com.brideno.core.LegacySteps.*;
import static org.junit.Assert.*;

/** The legacy app with a demo SKU, which builds its "Thumbnail View" and "List View" tabs from other tab types. */
@RunWith(LegacyStart.Runner.class)
@Config(qualifiers = "w360dp-h780dp")
public class LegacyDemoSkuTest {

    /**
     * Remote folder of the app's files; played() results join it with a file name and the start
     * position.
     */
    private static final String FILES = "https://media.example/ExampleApp/files/";
    /**
     * Where downloads land on the device, with a trailing slash so that a file name can be
     * appended.
     */
    private final String device = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/";
    private MainActivity app;

    @Before
    public void start() throws Exception {
        // The property map is read before the SKU is written into it, and stop() clears the map so
        // later tests start without the demo SKU.
        LVATabUtilities.getAppProperty("SKU");
        LVATabUtilities.appProperties.put("SKU", "DemoSkuKitchen");
        app = LegacyStart.launch(LegacyStart.PASSWORD);
    }

    @After
    public void stop() {
        BackEnd.stop();
        LVATabUtilities.appProperties.clear();
    }

    @Test
    public void itsThumbnailViewIsLVAGridViewTab3WhichPlaysDownloadsAndSellsItsVideos() throws Exception {
        // The first tab is read straight from the static fragments array.
        View lessons = LVATabUtilities.fragments[0].getView();
        assertTrue(LVATabUtilities.fragments[0] instanceof LVAGridViewTab3);
        assertTrue(Start.texts(lessons).containsAll(Arrays.asList("Welcome", "01:35", "Knife Skills", "10:00")));

        tap(lessons, "Welcome");
        assertEquals(FILES + "welcome.mp4 from 0", played());
        tap(near(lessons, "Welcome", "RoundButton"));
        downloaded("welcome.mp4", "ExampleApp/files/welcome.mp4");
        tap(LVATabUtilities.fragments[0].getView(), "Welcome");
        // After the download, the same tap plays the local copy, still from position 0.
        assertEquals(device + "welcome.mp4 from 0", played());

        tap(LVATabUtilities.fragments[0].getView(), "Knife Skills");
        assertNotNull(find(over(0, "DetailsScreen"), "Knife Skills"));
        tap(over(0, "DetailsScreen").findViewWithTag("RoundButton"));
        // Knife Skills is offered for sale, and buying it ends in the billing dialog naming its
        // product id.
        assertEquals("In-app billing is not available: com.example.kitchen.knifeskills was not bought", dialog());
    }

    @Test
    public void itsListViewIsLVAGridAllTabWhichPlaysDownloadsShowsDetailsAndSellsItsVideos() throws Exception {
        // The second tab is selected through the shared ViewPager and given time to build.
        LVATabUtilities.viewPager.setCurrentItem(1);
        Start.run(1000);
        View baking = LVATabUtilities.fragments[1].getView();
        assertTrue(LVATabUtilities.fragments[1] instanceof LVAGridAllTab);
        // Bread shows play and download actions, while Pancakes shows only details and a bundle
        // offer.
        assertEquals(Arrays.asList("Bread", "PLAY", "DOWNLOAD", "Pancakes", "DETAILS", "BUY BUNDLE"), Start.texts(baking));

        tap(baking, "PLAY");
        assertEquals(FILES + "bread.mp4 from 0", played());
        tap(baking, "DOWNLOAD");
        downloaded("bread.mp4", "ExampleApp/files/bread.mp4");
        tap(baking, "PLAY");
        assertEquals(device + "bread.mp4 from 0", played());

        tap(baking, "DETAILS");
        assertEquals(Arrays.asList("Pancakes", "Running Time: 240 minutes", "Preview", "Buy"), Start.texts(over(1, "DetailsScreen")));
        // Back closes the details screen so that the tab's BUY BUNDLE button can be tapped.
        app.onBackPressed();
        tap(baking, "BUY BUNDLE");
        assertEquals("In-app billing is not available: com.example.kitchen.pancakes was not bought", dialog());
    }
}
