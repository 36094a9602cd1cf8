/*
 * Drives videos of the legacy app through each tab that lists them: opening their details, playing
 * them, downloading them and buying them. Every test starts from a fresh launch in the Before
 * method, and the After method stops BackEnd and clears the paid SKUs and the properties, which
 * are static. page selects a pager page and answers its fragment's view; screens opened over a tab
 * are reached with over(page, tag). played reads the last activity the app started and renders it
 * as "<video> from <second>", so playback is checked by that string, e.g. FILES + "welcome.mp4
 * from 0" for a remote file or the external files folder plus the name for a downloaded one.
 */
package com.brideno.core;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.masterproject.LVAWatchVideo;
import com.brideno.masterproject.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import standin.BackEnd;
import standin.LegacyStart;
import standin.Start;

import static com.brideno.core.LegacySteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Videos of the legacy app: details, playback, downloads and purchases, from each tab that lists them. */
@RunWith(LegacyStart.Runner.class)
@Config(qualifiers = "w360dp-h780dp")
public class LegacyVideoJobsTest {

    /**
     * The URL prefix of the remote videos; a played file without it is one on the device.
     */
    private static final String FILES = "https://media.example/ExampleApp/files/";
    /**
     * Not final: a test that restarts the app replaces it.
     */
    private MainActivity app;

    @Before
    public void start() throws Exception {
        app = LegacyStart.launch(LegacyStart.PASSWORD);
    }

    @After
    public void stop() {
        BackEnd.stop();
        // paidSkus is static and decides which purchases succeed, so a paid SKU left over would
        // unlock videos in the next test.
        IabHelper.paidSkus.clear();
        LVATabUtilities.appProperties.clear();
    }

    @Test
    public void eachTabThatListsVideosOpensOneAndPlaysItThroughLVAWatchVideo() throws Exception {
        View lessons = page(0);
        // Tapping a title plays it straight away.
        tap(lessons, "Welcome");
        assertEquals(FILES + "welcome.mp4 from 0", played());
        // The round button in the same cell as the title opens the details screen over tab 0
        // instead.
        tap(near(lessons, "Knife Skills", "RoundButton"));
        assertNotNull(find(over(0, "DetailsScreen"), "Knife Skills"));

        tap(near(page(1), "Bread", R.id.informationButton));
        // On the details screen the thumbnail plays the video.
        tap(over(1, "DetailsScreen").findViewById(R.id.thumbnailLayout));
        assertEquals(FILES + "bread.mp4 from 0", played());

        tap(page(2), "Strength");
        tap(page(2), "Squat Basics");
        // Read directly rather than with played, because the intent carries an id ("VHX3001") in
        // place of a URL.
        Intent squat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("VHX3001", squat.getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD));
        // Building the player with that intent and running it for 1.5 s leaves the URL of the
        // video in the same extra.
        LVAWatchVideo player = Robolectric.buildActivity(LVAWatchVideo.class, squat).setup().get();
        Start.run(1500);
        assertEquals("https://media.example/VHXApp/files/squat-basics.mp4", player.getIntent().getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD));

        tap(page(3), "Deadlift Form");
        assertNotNull(find(over(3, "DetailsScreen"), "Deadlift Form"));

        // Item 1 of the chapter list starts the video at its chapter's second, 60.
        pick((ListView) openFromMore(app, "Sourdough").findViewById(R.id.chapterList), 1);
        assertEquals(FILES + "sourdough.mp4 from 60", played());
        // Back closes the tab opened from "More" before the next one is opened.
        app.onBackPressed();

        pick((GridView) openFromMore(app, "Stocks").findViewById(R.id.gridView), 1);
        assertEquals(FILES + "stocks.mp4 from 120", played());
        app.onBackPressed();

        tap(openFromMore(app, "Apps"), "Preview");
        assertEquals(FILES + "knife-preview.mp4 from 0", played());
    }

    @Test
    public void aDownloadedVideoPlaysFromTheDevice() throws Exception {
        // Downloads land in the app's external files folder, so played files there start with this
        // prefix.
        String device = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/";

        // The round button next to a title in tab 0 starts its download.
        tap(near(page(0), "Welcome", "RoundButton"));
        downloaded("welcome.mp4", "ExampleApp/files/welcome.mp4");
        // Once the file is there, tapping the title plays the local copy, not the URL.
        tap(page(0), "Welcome");
        assertEquals(device + "welcome.mp4 from 0", played());

        // opening the next video from "UP NEXT" before the connection returns leaves its file alone
        tap(near(page(1), "Bread", R.id.informationButton));
        tap(over(1, "DetailsScreen"), "UP NEXT");
        // Clicked directly rather than through tap, so no scheduler time passes before the chapter
        // pick below.
        over(1, "DetailsScreen").findViewWithTag("RoundButton").performClick();
        pick((ListView) over(1, "DetailsScreen").findViewById(R.id.chapterList), 0);
        downloaded("bread.mp4", "ExampleApp/files/bread.mp4");
        // Only the picked video's file is written; no pancakes.mp4 appears.
        assertFalse(new File(device + "pancakes.mp4").exists());
        tap(near(page(1), "Bread", R.id.informationButton));
        tap(over(1, "DetailsScreen").findViewById(R.id.thumbnailLayout));
        assertEquals(device + "bread.mp4 from 0", played());
        app.onBackPressed();
        tap(page(1), "Bread");
        // The title in the list plays the same local copy as the thumbnail of the details screen.
        assertEquals(device + "bread.mp4 from 0", played());

        tap(page(2), "Strength");
        // the tab is built again, as after a purchase or sign-in, before the download starts
        LVATabUtilities.detachAndAttachCurrentFragment();
        Start.run(1000);
        // The download starts on the rebuilt tab, not the one shown before.
        tap(near(page(2), "Squat Basics", "RoundButton"));
        // This video is saved under its id, "VHX3001", not under the name in its URL.
        downloaded("VHX3001", "VHXApp/files/squat-basics.mp4");
        tap(page(2), "Squat Basics");
        assertEquals(device + "VHX3001 from 0", played());

        View sourdough = openFromMore(app, "Sourdough");
        tap(sourdough.findViewWithTag("RoundButton"));
        downloaded("sourdough.mp4", "ExampleApp/files/sourdough.mp4");
        // The single-video tab plays its local copy from its thumbnail.
        tap(sourdough.findViewById(R.id.thumbnailLayout));
        assertEquals(device + "sourdough.mp4 from 0", played());
        app.onBackPressed();

        View stocks = openFromMore(app, "Stocks");
        // The chapter grid tab downloads through a button labelled "Download".
        tap(stocks, "Download");
        downloaded("stocks.mp4", "ExampleApp/files/stocks.mp4");
        pick((GridView) stocks.findViewById(R.id.gridView), 1);
        // A chapter of the downloaded video still starts at its own second, 120, from the local
        // file.
        assertEquals(device + "stocks.mp4 from 120", played());
    }

    @Test
    public void aListViewDownloadTappedAgainWhileItRunsStartsNoSecondDownload() throws Exception {
        View download = near(page(1), "Bread", R.id.round_button);
        // downloadTasks is a static list, so its size is read first and only the growth is
        // checked.
        int tasks = LVAGridAllTab2.downloadTasks.size();
        download.performClick();
        // The second click comes before any scheduler time runs, while the first download is still
        // going.
        download.performClick();
        // Two clicks add a single task.
        assertEquals(tasks + 1, LVAGridAllTab2.downloadTasks.size());
        downloaded("bread.mp4", "ExampleApp/files/bread.mp4");
    }

    @Test
    public void aListViewItemShowsItsDetailsWhereTheAppSetsNoGridColours() throws Exception {
        // Removing the four grid colour keys leaves the tab with none of those colours.
        LVATabUtilities.appProperties.keySet().removeAll(Arrays.asList("GridViewButtonHEX", "GridViewButtonTextHEX", "GridViewCellHEX", "GridViewCellTextHEX"));
        LVATabUtilities.appProperties.put("Tab1Video1VideoType", "BuyAll");
        // The app is already running, so tab 1 is rebuilt after the edits.
        LVATabUtilities.detachAndAttachFragment(1);
        tap(near(page(1), "Pancakes", R.id.round_button));
        assertNotNull(find(over(1, "DetailsScreen"), "Pancakes"));
    }

    @Test
    public void aLockedVHXVideoAsksToSignInAndAPaidVideoIsBoughtThroughTheBillingStandInUnpaid() throws Exception {
        tap(page(3), "Deadlift Form");
        // The locked video's details screen shows "Locked".
        assertNotNull(find(over(3, "DetailsScreen"), "Locked"));
        ViewGroup locked = over(3, "DetailsScreen").findViewById(R.id.detailsPaneRL);
        // The last child of the details pane opens the purchase screen, which asks to sign in.
        tap(locked.getChildAt(locked.getChildCount() - 1));
        View signIn = over(3, "PurchaseScreen");
        assertNotNull(find(signIn, "Sign in"));
        assertNotNull(find(signIn, "Enter the email address you use for Example Kitchen to sign in."));

        // the video of a tab of the app's own is sold through billing, after a VHX one as before
        tap(near(page(0), "Knife Skills", "RoundButton"));
        // Taps the round button on the details screen of "Knife Skills", a video of the app's own
        // tab.
        tap(over(0, "DetailsScreen").findViewWithTag("RoundButton"));
        // With its SKU not in paidSkus, the purchase fails and the app shows this message.
        assertEquals("In-app billing is not available: com.example.kitchen.knifeskills was not bought", dialog());
        assertFalse(LVATabUtilities.isIAPPurchased("com.example.kitchen.knifeskills"));
    }

    @Test
    public void aPaidPurchasePlaysAndStaysUnlockedAfterARestartWhereTheStoreRestoresAnother() throws Exception {
        // Adding the SKU before buying lets the purchase succeed.
        IabHelper.paidSkus.add("com.example.kitchen.knifeskills");
        tap(near(page(0), "Knife Skills", "RoundButton"));
        tap(over(0, "DetailsScreen").findViewWithTag("RoundButton"));
        tap(page(0), "Knife Skills");
        assertEquals(FILES + "knife-skills.mp4 from 0", played());

        // The next launch gets a different paid SKU, so Knife Skills is no longer one of them.
        IabHelper.paidSkus.clear();
        IabHelper.paidSkus.add("com.example.kitchen.pancakes");
        app = LegacyStart.launch(LegacyStart.PASSWORD);
        tap(page(0), "Knife Skills");
        // Knife Skills still plays after the restart, though its SKU is not paid any more.
        assertEquals(FILES + "knife-skills.mp4 from 0", played());
        tap(near(page(1), "Pancakes", R.id.informationButton));
        tap(over(1, "DetailsScreen").findViewById(R.id.thumbnailLayout));
        // Pancakes, the SKU paid at the relaunch, is unlocked too and plays from its details
        // screen.
        assertEquals(FILES + "pancakes.mp4 from 0", played());
    }

    /** Shows the page of the tab bar and answers its view. */
    private static View page(int page) throws InterruptedException {
        // Selecting a page and then running 1 s gives its fragment time to build its view before
        // it is read.
        LVATabUtilities.viewPager.setCurrentItem(page);
        Start.run(1000);
        return LVATabUtilities.fragments[page].getView();
    }
}
