/*
 * Checks that the legacy app, launched through LegacyStart with its bundled properties, builds the
 * expected fragment class for each tab and fills it with the expected texts and pictures. Tests
 * that change the app first call LVATabUtilities.getAppProperty, then put or remove keys in
 * LVATabUtilities.appProperties, and only then launch. The steps come from LegacySteps: find, tap
 * and near search the shown view tree, and openFromMore moves the pager to page 4 and taps a row
 * of the "More" list. The private helpers shows, pictures and webView walk the view tree
 * recursively to judge what a tab shows.
 */
package com.brideno.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.brideno.masterproject.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.BackEnd;
import standin.LegacyStart;
import standin.Start;

import static com.brideno.core.LegacySteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The tab types of the legacy app, built from its bundled properties_app (src/test/legacy/res/raw). */
@RunWith(LegacyStart.Runner.class)
@Config(qualifiers = "w360dp-h780dp")
public class LegacyTabsTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void stop() {
        BackEnd.stop();
        // appProperties is static, so keys a test put or removed could otherwise carry into the
        // next test.
        LVATabUtilities.appProperties.clear();
    }

    @Test
    public void eachTabTypeShowsItsContentFromThePropertiesAndTheStandIn() throws Exception {
        MainActivity app = LegacyStart.launch(LegacyStart.PASSWORD);
        View tabBar = app.findViewById(R.id.slidingTabLayoutContainer);
        // Start.texts lists the tab titles in order; only five titles show, with MORE fifth,
        // because the tabs past the fifth are reached as rows of the "More" tab.
        assertEquals(Arrays.asList("LESSONS", "BAKING", "LIBRARY", "BROWSE", "MORE"), Start.texts(tabBar));
        tap(tabBar, "BAKING");
        // Tapping the "BAKING" title moves the pager to index 1.
        assertEquals(1, LVATabUtilities.viewPager.getCurrentItem());

        // page, its tab type, what it shows, how many pictures
        Object[][] pages = {
                {0, LVAVideoTab.class, Arrays.asList("Welcome", "Knife Skills"), 2},
                {1, LVAGridAllTab2.class, Arrays.asList("Bread", "Pancakes"), 2},
                {2, LVAGridViewTab2.class, Arrays.asList("Strength", "FEATURED", "Yoga Flow"), 2},
                {3, LVAVideoTab.class, Arrays.asList("Strength", "Squat Basics", "Deadlift Form", "Daily Stretch", "Day 52"), 4},
                {4, LVATabBarOverflowTab.class, Arrays.asList("About", "Sourdough", "Stocks", "Web", "Apps"), 0},
        };
        // Each row of pages holds the page index, the expected fragment class, texts that must all
        // be found, and a minimum count of pictures.
        for (Object[] page : pages) {
            LVATabUtilities.viewPager.setCurrentItem((Integer) page[0]);
            Fragment tab = LVATabUtilities.fragments[(Integer) page[0]];
            // Content can arrive after the page is selected, so this polls at most 20 times 250
            // ms, about 5 s of scheduler time, until every text shows.
            for (int i = 0; i < 20 && !shows(tab.getView(), (List<?>) page[2]); i++) {
                Start.run(250);
            }
            Start.run(500);
            // Compares classes exactly, so a subclass of the expected tab type fails here.
            assertEquals(page[1], tab.getClass());
            assertTrue(page[1] + " shows " + Start.texts(tab.getView()), shows(tab.getView(), (List<?>) page[2]));
            // A lower bound, not an exact count: a page may show more pictures than listed.
            assertTrue(page[1] + " pictures", pictures(tab.getView()) >= (Integer) page[3]);
        }

        // the tabs past the fifth, each opened from the "More" tab
        Object[][] more = {
                {"About", LVAAboutTabPlain2.class, Arrays.<String>asList(), 1},
                {"Sourdough", LVASingleVideoTab.class, Arrays.asList("Sourdough", "ABOUT", "CHAPTERS", "Starter", "Shaping"), 1},
                {"Stocks", LVAListViewChapterTab.class, Arrays.asList("Stocks", "Play all", "Chicken Stock", "Vegetable Stock"), 1},
                {"Web", LVAWebViewFragment.class, Arrays.<String>asList(), 0},
                {"Apps", LVAOtherAppsTab.class, Arrays.asList("Example Garden", "Preview", "Buy"), 1},
        };
        // Each row of more holds the "More" label, the class of the tab it opens, texts to find
        // and a minimum count of pictures.
        for (Object[] row : more) {
            View shown = openFromMore(app, (String) row[0]);
            // The tab opened from "More" sits in the activity's own fragment manager under the tag
            // "OverflowTab", not under the pager's fragments.
            assertEquals(row[1], app.getSupportFragmentManager().findFragmentByTag("OverflowTab").getClass());
            assertTrue(row[0] + " shows " + Start.texts(shown), shows(shown, (List<?>) row[2]));
            assertTrue(row[0] + " pictures", pictures(shown) >= (Integer) row[3]);
            // About and Web list no texts, so shows passes trivially for them; their web view
            // content is checked here instead.
            if (row[0].equals("About")) {
                // For About the HTML goes through loadDataWithBaseURL, so the last data passed
                // there must hold the styled paragraph.
                assertTrue(shadowOf(webView(shown)).getLastLoadDataWithBaseURL().data.contains("<p style=\"color:#555555\">Cooking lessons from our kitchen.</p>"));
            } else if (row[0].equals("Web")) {
                // For Web the page is loaded by URL, so the last loaded URL is compared.
                assertEquals("https://app.example/ExampleApp/web/index.html", shadowOf(webView(shown)).getLastLoadedUrl());
            }
            // Going back removes the opened tab so the next openFromMore works from the "More"
            // list again.
            app.onBackPressed();
        }
    }

    @Test
    public void exactlyFiveTabsShowWithoutTheMoreTab() throws Exception {
        // Properties are read before they are edited, in the same order as the other tests that
        // edit them.
        LVATabUtilities.getAppProperty("SKU");
        // The pattern drops keys of tabs 5 to 9 only: "Tab5Name" matches, while "Tab4Name" and
        // "Tab10Name" do not, since the character after "Tab" must be 5 to 9.
        LVATabUtilities.appProperties.keySet().removeIf(key -> key.matches("Tab[5-9].*"));
        MainActivity app = LegacyStart.launch(LegacyStart.PASSWORD);

        assertEquals(5, LVATabUtilities.fragments.length);
        assertEquals(Arrays.asList("LESSONS", "BAKING", "LIBRARY", "BROWSE", "ABOUT"), Start.texts(app.findViewById(R.id.slidingTabLayoutContainer)));
        // With just five tabs no "More" tab is needed, so the fifth page is the About tab itself.
        assertTrue(LVATabUtilities.fragments[4] instanceof LVAAboutTabPlain2);
    }

    @Test
    public void theAboutTabAndAChapterListRefreshOnTheirFirstResume() throws Exception {
        LVATabUtilities.getAppProperty("SKU");
        // These keys add a third row to tab 0 that leads to another view, plus a chapter list with
        // one video to show there.
        String[][] soups = {{"Tab0Video2Filename", "Video With Chapter List"}, {"Tab0Video2VideoType", "goToAnotherView"}, {"Tab0Video2DisplayName", "Soups"},
                {"Tab0Sub2ContentImage", "stocks.png"}, {"Tab0Sub2Video0Filename", "https://media.example/ExampleApp/files/stocks.mp4"}, {"Tab0Sub2Video0DisplayName", "Onion Soup"}};
        for (String[] property : soups) {
            LVATabUtilities.appProperties.put(property[0], property[1]);
        }
        MainActivity app = LegacyStart.launch(LegacyStart.PASSWORD);
        final List<Object> built = new ArrayList<>();
        // Registered after launch, so only views created from here on are counted; the true
        // argument also counts child fragments, such as screens shown over a tab.
        app.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
                built.add(fragment.getClass());
            }
        }, true);

        // Tapping "Soups" opens the chapter list of the added row.
        tap(LVATabUtilities.fragments[0].getView(), "Soups");
        openFromMore(app, "About");
        // Each of these fragments has its view created twice after one opening.
        assertEquals(2, Collections.frequency(built, LVAGridChaptersTab.class));
        assertEquals(2, Collections.frequency(built, LVAAboutTabPlain2.class));
    }

    @Test
    public void aStripTabStaysShownWhenTheDeviceTurns() throws Exception {
        MainActivity app = LegacyStart.launch(LegacyStart.PASSWORD);
        LVATabUtilities.viewPager.setCurrentItem(3);
        Start.run(1000);

        // Adds the landscape qualifier to the current configuration; the activity is not recreated
        // here, so onConfigurationChanged is called by hand with the new configuration.
        RuntimeEnvironment.setQualifiers("+land");
        app.onConfigurationChanged(app.getResources().getConfiguration());
        Start.run(500);
        // The fourth page must still show its content after the turn.
        assertNotNull(find(LVATabUtilities.fragments[3].getView(), "Deadlift Form"));
    }

    /**
     * A wide landscape screen gives the grid of tab 0 room for more columns.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aLessonInTheFourthColumnOfAWideGridDownloads() throws Exception {
        LVATabUtilities.getAppProperty("SKU");
        // Two more rows in tab 0 bring it to four lessons, so Pancakes, the fourth, falls in the
        // fourth column.
        String[][] lessons = {{"Tab0Video2Filename", "https://media.example/ExampleApp/files/bread.mp4"}, {"Tab0Video2DisplayName", "Bread"},
                {"Tab0Video3Filename", "https://media.example/ExampleApp/files/pancakes.mp4"}, {"Tab0Video3DisplayName", "Pancakes"}};
        for (String[] property : lessons) {
            LVATabUtilities.appProperties.put(property[0], property[1]);
        }
        LegacyStart.launch(LegacyStart.PASSWORD);

        // near finds the view tagged "RoundButton" in the same cell as the "Pancakes" text.
        tap(near(LVATabUtilities.fragments[0].getView(), "Pancakes", "RoundButton"));
        // Polls until the file in the app's external files folder has the size of the served file,
        // then asserts the sizes match.
        downloaded("pancakes.mp4", "ExampleApp/files/pancakes.mp4");
    }

    /** Whether the view shows each text, on the screen or further down. */
    private static boolean shows(View view, List<?> texts) {
        // Stops at the first text not found; an empty list returns true.
        for (Object text : texts) {
            if (find(view, (String) text) == null) {
                return false;
            }
        }
        return true;
    }

    /** The shown pictures under the view: image views that hold an image. */
    private static int pictures(View view) {
        // Counts an image view only if it is shown, holds a drawable and has an id whose entry
        // name is one of the four listed; NO_ID is checked first because looking up the entry name
        // of NO_ID throws.
        int pictures = view.isShown() && view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && view.getId() != View.NO_ID && view.getResources().getResourceEntryName(view.getId()).matches("thumbnail|thumbnailImage|logo|mainImage") ? 1 : 0;
        // A hidden view hides its whole subtree, so the walk does not descend into it.
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            pictures += pictures(((ViewGroup) view).getChildAt(i));
        }
        return pictures;
    }

    /**
     * Unlike find, this does not check isShown, so a hidden web view is found too; the first match
     * in depth-first order wins.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
