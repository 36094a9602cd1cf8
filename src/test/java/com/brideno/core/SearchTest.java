/*
 * Drives the app's action-bar search as a person would. The first search in a test launches the
 * app, opens the field from the search icon and keeps the activity and field, so later searches in
 * the same test reuse them. Each search sets the text, fires the keyboard's search action, waits,
 * and returns every text in the "SearchView" fragment over the tab on show. Tests then tap
 * results, Cancel or a main tab through the SignInSteps helpers and check what the tab shows.
 */
package com.brideno.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brideno.masterproject.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import standin.BackEnd;
import standin.Start;

import static com.brideno.core.SignInSteps.*;
import static org.junit.Assert.*;

/** Searching the sample app from the action bar's search field. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SearchTest {

    /**
     * Null until the first search of a test; JUnit builds a new test instance for each test, so
     * each test launches the app once.
     */
    private MainActivity app;
    /**
     * Child 0 of the view tagged "SearchHeader", kept so repeated searches and the Cancel check
     * use the same field.
     */
    private EditText field;

    @After
    public void stop() {
        // Runs after every test, whether it passed or failed.
        BackEnd.stop();
    }

    /** Types the text into the search field, opened from the search icon, and sends it. */
    private List<String> search(String text) throws InterruptedException {
        // Only the first call opens the search; later calls skip this and type into the field
        // already open.
        if (app == null) {
            app = Start.launch();
            View bar = app.getSupportActionBar().getCustomView();
            bar.findViewWithTag("SearchButton").performClick();
            field = (EditText) ((ViewGroup) bar.findViewWithTag("SearchHeader")).getChildAt(0);
        }
        field.setText(text);
        // The search is submitted through the editor action, as the keyboard's search key does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Start.run(1500);
        // Titles and their subtitles come back interleaved in view order, e.g. "Welcome to the
        // Kitchen" then "2 MINS".
        return Start.texts(overTab("SearchView").getView());
    }

    @Test
    public void aWordListsTheVideosAndCollectionsItIsInAndEachOpens() throws Exception {
        assertEquals(Arrays.asList("Welcome to the Kitchen", "2 MINS", "Kitchen Basics", "3 VIDEOS"), search("kitchen"));
        tap(find(overTab("SearchView").getView(), "Welcome to the Kitchen"));
        assertTrue(Start.texts(tab()).contains("Running Time: 2 minutes"));

        // Searching again brings the result list back after the earlier tap opened the video over
        // it.
        search("kitchen");
        tap(find(overTab("SearchView").getView(), "Kitchen Basics"));
        assertTrue(Start.texts(tab()).containsAll(Arrays.asList("Kitchen Basics", "Stocks and Sauces", "Bread Basics")));
    }

    @Test
    public void aWordThatMatchesNothingShowsNoResultsAndTheAppStaysUsable() throws Exception {
        assertEquals(Arrays.asList(), search("zucchini"));
        // Cancel lives in the action bar's custom view, not among the results.
        tap(find(app.getSupportActionBar().getCustomView(), "Cancel"));
        assertFalse(field.isShown());
        tap(find(app.getWindow().getDecorView(), "QUICK BITES"));
        assertTrue(Start.texts(tab()).contains("Stocks and Sauces"));
    }

    /** Titles and collection names match in any case; main tabs are not results; found YouTube videos open. */
    @Test
    public void searchMatching() throws Exception {
        assertTrue(search("STOCKS").contains("Stocks and Sauces"));
        // "bites" appears only in the "QUICK BITES" tab name, so the empty result shows that main
        // tabs are not searched.
        assertEquals(Arrays.asList(), search("bites"));
        assertTrue(search("dicing").contains("Dicing Without Tears"));
        tap(find(overTab("SearchView").getView(), "Dicing Without Tears"));
        assertTrue(Start.texts(tab()).contains("An onion, diced fast and safely."));
    }
}
