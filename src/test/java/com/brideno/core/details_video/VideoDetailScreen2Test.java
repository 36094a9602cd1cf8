/*
 * Exercises the sample app's details screen. Each test reaches it by tapping a tab in the tab bar
 * and then an item of that tab's list. Assertions cover the texts shown, the intent that starts
 * the player and the player built from it, the PDF viewer, and download files stored under the
 * external files directory by video id. Every test launches a fresh MainActivity after clearing
 * the static LVATabUtilities.viewPager. Download state is read from
 * LVATabUtilities.videoDownloadTasks, keyed by video id, and from files compared byte for byte
 * with those under stubs/data.
 */
package com.brideno.core.details_video;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brideno.core.Chapter;
import com.brideno.core.File;
import com.brideno.core.LVAConstants;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.R;
import com.brideno.core.SlidingTabLayout;
import com.brideno.masterproject.LVAWatchVideo;
import com.brideno.masterproject.MainActivity;
import com.brideno.masterproject.PDFViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.BackEnd;
import standin.Start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The details screen of the sample app's videos: playback, the PDF viewer and downloads. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailScreen2Test {

    /**
     * Base address of the first video's file; each quality adds its own parameter, as in WELCOME +
     * "?q=sd".
     */
    private static final String WELCOME = "http://media.example/ExampleApp/files/welcome.mp4";
    private MainActivity app;

    @Before
    public void start() throws Exception {
        // The field is static and so outlives each activity; clearing it means every launch starts
        // with none set.
        LVATabUtilities.viewPager = null;
        app = Start.launch();
    }

    @After
    public void stop() {
        BackEnd.stop();
    }

    @Test
    public void aTappedVideoShowsItsDetailsChaptersAndUpNext() throws Exception {
        View details = open(0, 0).getView();
        // Gives the details time to load before its texts and thumbnail are read.
        Start.run(1000);
        List<String> texts = Start.texts(details);
        assertEquals(Arrays.asList("Welcome to the Kitchen", "Running Time: 2 minutes"), texts.subList(0, 2));
        texts = scrollToLists(details);
        // Chapter times are rendered from seconds; for example, the "Your tools" chapter at 40 s
        // shows as "00:40".
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("CHAPTERS", "UP NEXT", "Hello", "00:00", "Your tools", "00:40")));
        assertNotNull(((ImageView) details.findViewById(R.id.thumbnail)).getDrawable());

        TextView description = (TextView) details.findViewById(R.id.tvExpandDescription);
        // The description starts collapsed and ends in "..."; each ivExpand click switches between
        // full and collapsed.
        assertTrue(description.getText().toString(), description.getText().toString().endsWith("..."));
        details.findViewById(R.id.ivExpand).performClick();
        assertTrue(description.getText().toString().endsWith("Watch them in any order, at your own pace."));
        details.findViewById(R.id.ivExpand).performClick();
        assertTrue(description.getText().toString().endsWith("..."));

        ((TabLayout) details.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tab 1 of the details holds the Up Next list.
        assertTrue(scrollToLists(details).contains("Knife Skills"));
        ((RecyclerView) details.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The Up Next tap puts new details in place, so the fragment is looked up again rather
        // than reusing the old view.
        Start.run(1000);
        details = details(0).getView();
        assertEquals("Knife Skills", Start.texts(details).get(0));
        texts = scrollToLists(details);
        assertTrue(texts.toString(), texts.contains("Holding the knife"));
    }

    @Test
    public void playAndChaptersStartThePlayerWithTheChosenStream() throws Exception {
        // HD is preferred before opening. The thumbnail intent still carries the LD and SD
        // addresses, and the player started from a chapter ends up on ?q=hd.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("videoDefinition", "HD").apply();
        View details = open(0, 0).getView();
        details.findViewById(R.id.thumbnailLayout).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(LVAWatchVideo.class.getName(), play.getComponent().getClassName());
        assertEquals(WELCOME + "?q=ld", play.getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD));
        assertEquals(WELCOME + "?q=sd", play.getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE_SD));
        // Started from the thumbnail, the entry time is "0".
        assertEquals("0", play.getStringExtra(LVAConstants.EXTRA_VIDEO_IN_TIME));

        // Row 1 of the chapter list is "Your tools" at 00:40, so the player below is at 40000 ms.
        Start.run(500);
        ((RecyclerView) details.findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        // The player is built from the intent that the chapter tap started, and its shown
        // VideoView is then looked up.
        VideoView player = videoView(Robolectric.buildActivity(LVAWatchVideo.class, shadowOf(app).getNextStartedActivity()).setup().get());
        assertEquals(WELCOME + "?q=hd", shadowOf(player).getVideoURIString());
        assertEquals(40000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
    }

    @Test
    public void thePlayerSaysSoAndClosesWhenNoStreamIsUsable() {
        // The literal string "null" and a path to no file: neither stream can be used.
        Intent intent = new Intent(app, LVAWatchVideo.class).putExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD, "null")
                .putExtra(LVAConstants.EXTRA_VIDEO_TITLE_SD, "/no/such/file");
        LVAWatchVideo player = Robolectric.buildActivity(LVAWatchVideo.class, intent).setup().get();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry, this video is temporarily unavailable.", shadowOf(dialog).getTitle().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dialog's answer run before the check that the player is
        // finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }

    @Test
    public void aPdfIsFetchedAndHandedToTheViewer() throws Exception {
        // Item 3 of tab 3 is a PDF; the first tap fetches it into the local file named 1005.
        open(3, 3).getView().findViewById(R.id.thumbnailLayout).performClick();
        Start.run(1500);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/ExampleApp/files/recipe-card.pdf")), Files.readAllBytes(local("1005").toPath()));

        // With the file now present, tapping again on the same details opens the viewer.
        details(3).getView().findViewById(R.id.thumbnailLayout).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), intent.getComponent().getClassName());
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.pdfView).getVisibility());
        // The PDF shows in pdfView while the web view stays gone.
        assertEquals(View.GONE, viewer.findViewById(R.id.pdfWebview).getVisibility());
    }

    @Test
    public void aDownloadShowsProgressThenPlaysFromTheFileUntilDeleted() throws Exception {
        View details = open(0, 0).getView();
        details.findViewById(R.id.ivDownload).performClick();
        // The progress bar shows at once, before any running of the app.
        assertTrue(details.findViewById(R.id.fullScreenPreviewProgressBar).isShown());
        Start.run(1500);
        assertEquals("Download complete!", ShadowToast.getTextOfLatestToast());
        // The download is stored under the video id, 1001, and matches the served file byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/ExampleApp/files/welcome.mp4")), Files.readAllBytes(local("1001").toPath()));

        details = details(0).getView();
        details.findViewById(R.id.thumbnailLayout).performClick();
        VideoView player = videoView(Robolectric.buildActivity(LVAWatchVideo.class, shadowOf(app).getNextStartedActivity()).setup().get());
        assertEquals("file://" + local("1001"), shadowOf(player).getVideoURIString());

        // Tapping download on a downloaded video shows a dialog whose negative button removes the
        // file.
        details.findViewById(R.id.ivDownload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Start.run(300);
        assertFalse(local("1001").exists());
    }

    @Test
    public void aPaidVideoOffersThePurchaseInsteadOfPlaying() throws Exception {
        open(1, 1).getView().findViewById(R.id.thumbnailLayout).performClick();
        Start.run(1000);
        // The purchase screen is added over tab 1 and no activity is started.
        assertNotNull(LVATabUtilities.fragments[1].getChildFragmentManager().findFragmentByTag("PurchaseScreen"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theDownloadFetchesTheChosenFileOverHttpsWithDownloadSet() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("videoDefinition", "SD").apply();
        open(0, 0).getView().findViewById(R.id.ivDownload).performClick();
        // Read before the app runs, while the task is registered under its video id.
        VideoDownloadTask task = LVATabUtilities.videoDownloadTasks.get("1001");
        Start.run(1500);
        // The http address is fetched over https with the chosen ?q=sd and "&download=1" added.
        assertEquals("https://media.example/ExampleApp/files/welcome.mp4?q=sd&download=1", task.urlBeingDownloaded);
        assertTrue(local("1001").exists());
    }

    @Test
    public void aDownloadLinkThatIsAlreadySecureIsFetchedAsItIs() throws Exception {
        downloadTheOnlyFile("https://media.example/ExampleApp/files/welcome.mp4?q=ld");
        VideoDownloadTask task = LVATabUtilities.videoDownloadTasks.get("1001");
        Start.run(1500);
        // An address already on https keeps its scheme; only "&download=1" is added.
        assertEquals("https://media.example/ExampleApp/files/welcome.mp4?q=ld&download=1", task.urlBeingDownloaded);
        assertTrue(local("1001").exists());
    }

    @Test
    public void chapterEntryTimesReadAsMinutesOrHours() {
        // Each pair is input seconds and the text shown. 3725 s is 1 h 2 min 5 s, so "01:02:05",
        // while a non-number or empty input gives "".
        String[][] cases = {{"40", "00:40"}, {"3725", "01:02:05"}, {"blank", ""}, {"", ""}};
        for (String[] entry : cases) {
            Chapter chapter = new Chapter();
            chapter.setVideoEntryTime(entry[0]);
            assertEquals(entry[1], chapter.getVideoEntryTimeText());
        }
    }

    @Test
    public void aRefusedDownloadSavesNothingAndLeavesTheDownloadButton() throws Exception {
        // The address points at a file the back end refuses.
        downloadTheOnlyFile("http://media.example/ExampleApp/files/missing.mp4?q=ld");
        Start.run(1500);
        assertFalse(local("1001").exists());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(LVATabUtilities.videoDownloadTasks.isEmpty());
        // The progress bar is back to gone and no task remains registered.
        assertEquals(View.GONE, details(0).getView().findViewById(R.id.fullScreenPreviewProgressBar).getVisibility());
    }

    @Test
    public void aCancelledDownloadStopsAndLeavesNoFile() throws Exception {
        View details = open(0, 0).getView();
        details.findViewById(R.id.ivDownload).performClick();
        // The view tagged "RoundButton" is what cancels the running download.
        details.findViewWithTag("RoundButton").performClick();
        Start.run(1500);
        assertFalse(local("1001").exists());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(LVATabUtilities.videoDownloadTasks.isEmpty());
    }

    /** Opens the first video with this address as its only file and taps its download button. */
    private void downloadTheOnlyFile(String url) throws Exception {
        VideoDetailScreen2 screen = open(0, 0);
        File file = new File();
        file.setType("LD");
        file.setUrl(url);
        // The video's files are replaced by a single LD entry, so its address is the only one a
        // download can use.
        screen.video.setFiles(Collections.singletonMap("7001", file));
        screen.getView().findViewById(R.id.ivDownload).performClick();
    }

    /** Taps the tab in the tab bar, then the item in its list, as a person would. */
    private VideoDetailScreen2 open(int tab, int item) throws Exception {
        // Child 0 of the tab bar holds the tab views in tab order.
        SlidingTabLayout bar = find(app.getWindow().getDecorView(), SlidingTabLayout.class);
        ((ViewGroup) bar.getChildAt(0)).getChildAt(tab).performClick();
        RecyclerView list = null;
        // Polls up to twenty times, waiting 500 ms each, until the tab's list has more than item
        // rows; the loop ends after twenty rounds either way.
        for (int i = 0; i < 20 && (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() <= item); i++) {
            Start.run(500);
            list = find(LVATabUtilities.fragments[tab].getView(), RecyclerView.class);
        }
        // Scrolling first gives the item a bound view holder; findViewHolderForAdapterPosition
        // returns null for positions not laid out.
        list.scrollToPosition(item);
        Start.run(500);
        list.findViewHolderForAdapterPosition(item).itemView.performClick();
        Start.run(1000);
        return details(tab);
    }

    /** Scrolls the details page down to its lists, as a person would, and gives the texts then seen. */
    private static List<String> scrollToLists(View details) throws Exception {
        // Scrolls so the tab layout's top reaches the top of the scroll view, where the lists
        // begin.
        details.findViewById(R.id.scrollView).scrollTo(0, details.findViewById(R.id.tabLayout).getTop());
        Start.run(300);
        return Start.texts(details);
    }

    private static VideoDetailScreen2 details(int tab) {
        // The details screen is a child fragment of the tab's fragment, tagged "DetailsScreen".
        return (VideoDetailScreen2) LVATabUtilities.fragments[tab].getChildFragmentManager().findFragmentByTag("DetailsScreen");
    }

    private java.io.File local(String videoId) {
        // Downloads are stored in the app's external files directory, named by video id.
        return new java.io.File(app.getExternalFilesDir(null), videoId);
    }

    private static VideoView videoView(LVAWatchVideo player) {
        return find(player.getWindow().getDecorView(), VideoView.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first, giving the first shown view of the type in child order, or null.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
