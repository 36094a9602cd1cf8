/*
 * Runs the VHX-configured app under Robolectric on a 2000dp-high screen and checks its catalogue
 * tabs, a collection's paging, playback and the Downloads tab against what the BackEnd serves.
 * useApp picks the app before each launch, and the BackEnd is stopped after each test. tab(),
 * overTab(), find() and tap() come from SignInSteps, and texts are compared as Start.texts lists
 * in screen order.
 */
package com.brideno.core;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.brideno.core.video_tab.CollectionOrVideoTab;
import com.brideno.masterproject.LVAWatchVideo;
import com.brideno.masterproject.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import standin.BackEnd;
import standin.Start;

import static com.brideno.core.SignInSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The VHX catalogue of a VHX app ("VHXApp"), loaded from the stand-in's VHX API. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class IntegrationVHXTest {

    private MainActivity app;

    @Before
    public void start() throws Exception {
        useApp("VHXApp");
        app = Start.launch();
        Start.run(1000);
    }

    @After
    public void stop() {
        BackEnd.stop();
    }

    /** The Subscription tab lists its categories first, then the other collections; FEATURED is left out. */
    @Test
    public void theSubscriptionTitlesMoviesAndSeriesTabsListTheCatalogue() throws Exception {
        // Titles alternate with their item counts, and comparing the exact list proves that
        // FEATURED is absent.
        assertEquals(Arrays.asList("Strength", "2 ITEMS", "Yoga Flow", "1 ITEM", "The Long Run", "1 ITEM", "Daily Stretch", "52 ITEMS"),
                Start.texts(tab()));

        tap(find(app.getWindow().getDecorView(), "TITLES"));
        assertEquals(Arrays.asList("Mobility Masterclass"), Start.texts(tab()));
        tap(find(tab(), "Mobility Masterclass"));
        assertTrue(Start.texts(tab()).containsAll(Arrays.asList("Hip Mobility", "Shoulder Mobility")));

        tap(find(app.getWindow().getDecorView(), "BROWSE"));
        // Only the first eight texts are compared, so the BROWSE tab may list more below them.
        assertEquals(Arrays.asList("Movies", "1 video", "The Long Run", "1 item", "Series", "1 video", "Daily Stretch", "52 items"),
                Start.texts(tab()).subList(0, 8));
    }

    @Test
    public void aCollectionOpensItsVideosAndTheyPlayThroughThePlayer() throws Exception {
        tap(find(tab(), "Strength"));
        assertTrue(Start.texts(tab()).containsAll(Arrays.asList("Squat Basics", "Deadlift Form")));
        tap(find(tab(), "Squat Basics"));
        // On the details screen, the thumbnail is what starts the player.
        tap(overTab("DetailsScreen").getView().findViewById(R.id.thumbnailLayout));

        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(LVAWatchVideo.class.getName(), play.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(LVAWatchVideo.class, play).setup().get();
        Start.run(1500);
        // The VideoView is taken as the first child of the first child of the content view, so the
        // player's layout must keep it in that place.
        VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("https://media.example/VHXApp/files/squat-basics.mp4", shadowOf(video).getVideoURIString());
        // The player was run for 1500 first, so by now it must be playing, not just loaded.
        assertTrue(video.isPlaying());
    }

    /** Daily Stretch has 52 videos: VHX gives 50 a page, and the second page follows the first. */
    @Test
    public void pagesOfACollectionFollowInOrder() throws Exception {
        tap(find(tab(), "Daily Stretch"));
        // The collection's fragment is tagged with the class name followed by 2004, and its list
        // is the first child of mainLinearLayout.
        RecyclerView list = (RecyclerView) ((ViewGroup) overTab(CollectionOrVideoTab.class.getName() + "2004").getView()
                .findViewById(R.id.mainLinearLayout)).getChildAt(0);
        // 52 items means both pages, 50 and then 2, were joined into one adapter in order.
        assertEquals(52, list.getAdapter().getItemCount());
        // Scrolling to index 51, the last one, binds the final rows, whose texts end with Day 50
        // to Day 52, each followed by its running time.
        list.scrollToPosition(51);
        Start.run(500);
        List<String> end = Start.texts(list);
        assertEquals(Arrays.asList("Day 50", "6 MINS", "Day 51", "6 MINS", "Day 52", "6 MINS"), end.subList(end.size() - 6, end.size()));
    }

    /** A video downloaded, then deleted from its details screen, leaves the Downloads tab. */
    @Test
    public void theDownloadsTabListsOnlyTheVideosStillDownloaded() throws Exception {
        tap(find(tab(), "Strength"));
        tap(find(tab(), "Squat Basics"));
        tap(overTab("DetailsScreen").getView().findViewById(R.id.ivDownload));
        tap(find(app.getWindow().getDecorView(), "DOWNLOADS"));
        assertTrue(Start.texts(tab()).contains("Squat Basics"));

        tap(find(app.getWindow().getDecorView(), "SUBSCRIPTION"));
        // Back on SUBSCRIPTION the details screen is still shown, and tapping the download icon of
        // a downloaded video now opens a dialog whose negative button is pressed next.
        tap(overTab("DetailsScreen").getView().findViewById(R.id.ivDownload));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        tap(find(app.getWindow().getDecorView(), "DOWNLOADS"));
        assertFalse(Start.texts(tab()).contains("Squat Basics"));
    }
}
