/*
 * Opens a video's details from the Workouts collection, with the app id switched to
 * "SampleFitness". It selects the last tab of the details' tab layout and reads the author and
 * content texts from its recycler view. A signed-in customer is set up by saving an external
 * customer id before launch. Comments are sent through the comment box's done action and checked
 * both in the list and in the "vhx_comment" records BackEnd keeps. The paging test seeds fifty
 * comments into that record before the app starts.
 */
package com.brideno.core.details_video;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brideno.core.LVATabUtilities;
import com.brideno.core.R;
import com.brideno.core.Utilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.BackEnd;
import standin.Start;

import static com.brideno.core.SignInSteps.*;
import static org.junit.Assert.*;

/** The VHX comments of a video in the SampleFitness app, the one app that shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class VHXCommentsTest {

    /**
     * Set by openComments; send and the view assertions depend on it having run.
     */
    private View details;

    @After
    public void stop() {
        BackEnd.stop();
    }

    /** Starts the app, opens the video from the Workouts collection and shows its comments (the last list). */
    private List<String> openComments(String video) throws Exception {
        Start.launch();
        tap(find(tab(), "Workouts"));
        tap(find(tab(), video));
        details = overTab("DetailsScreen").getView();
        TabLayout tabs = (TabLayout) details.findViewById(R.id.tabLayout);
        // With n tabs this selects index n-1. The comments are reached whether chapters and Up
        // Next tabs come before them or not.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        Start.run(500);
        // Each comment adds two texts, the author then the content.
        return Start.texts(details.findViewById(R.id.recyclerView));
    }

    private void send(String comment) throws InterruptedException {
        EditText box = (EditText) details.findViewById(R.id.txtComment);
        box.setText(comment);
        // The done action on the box is what submits the comment.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Start.run(1500);
    }

    @Test
    public void theCommentsShowWithTheirAuthorsAndASignedInCustomersNewOneGoesOnTop() throws Exception {
        useApp("SampleFitness");
        // Customer id 4101 is saved before launch, and the posted comment must carry it.
        Utilities.saveExternalCustomerID("4101");
        assertEquals(Arrays.asList("Alex Kim", "The last round was tough.", "Jo Park", "Great way to start the day!"), openComments("Morning HIIT"));

        // A comment of only spaces posts nothing.
        send("   ");
        assertTrue(BackEnd.posted("vhx_comment").isEmpty());

        send("Loved the warm-up");
        // The new comment heads the list under the signed-in customer's name, ahead of the two
        // already there.
        assertEquals(Arrays.asList("Sam Rivera", "Loved the warm-up", "Alex Kim", "The last round was tough.", "Jo Park", "Great way to start the day!"),
                Start.texts(details.findViewById(R.id.recyclerView)));
        Map<String, String> posted = BackEnd.posted("vhx_comment").get(0);
        // Checks the video id of "Morning HIIT", the saved customer id and the text, in that
        // order.
        assertEquals(Arrays.asList("3301", "4101", "Loved the warm-up"), Arrays.asList(posted.get("video_id"), posted.get("customer"), posted.get("content")));
    }

    /** The last video of the collection has neither chapters nor an Up Next list: its comments show. */
    @Test
    public void commentsAreTheOnlyListOfTheLastVideo() throws Exception {
        useApp("SampleFitness");
        assertEquals(Arrays.asList("Jo Park", "Short and effective."), openComments("Core Burn"));
    }

    /** Only the newest page of comments shows; a customer who has not signed in cannot write one. */
    @Test
    public void commentPaging() throws Exception {
        useApp("SampleFitness");
        // BackEnd is started by hand here so the seeded comments are in its record before
        // openComments launches the app.
        BackEnd.start();
        for (int i = 1; i <= 50; i++) {
            Map<String, String> comment = new HashMap<>();
            comment.put("app", "SampleFitness");
            // Each seeded comment gets its own id and a time one minute apart; for example, i = 7
            // gives id 107 and 09:07:00.
            comment.put("id", String.valueOf(100 + i));
            comment.put("video_id", "3302");
            comment.put("customer", "4103");
            comment.put("content", "Round " + i);
            comment.put("created_at", String.format("2024-04-01T09:%02d:00Z", i));
            BackEnd.posted("vhx_comment").add(comment);
        }
        openComments("Core Burn");

        RecyclerView list = (RecyclerView) details.findViewById(R.id.recyclerView);
        // Video 3302 then has fifty-one comments, counting "Short and effective.", yet the list
        // holds fifty, and the next line shows that the left-out one is that older comment.
        assertEquals(50, list.getAdapter().getItemCount());
        assertFalse(Start.texts(details).contains("Short and effective."));
        // No customer id is saved in this test, so the comment box stays disabled.
        assertFalse(details.findViewById(R.id.txtComment).isEnabled());
    }
}
