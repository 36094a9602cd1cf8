/*
 * Launches the sample app against BackEnd's data and checks the tab bar, every tab template and
 * the navigation between tabs, collections and videos. Views are located the way a person would
 * find them: tap() and shown() search only visible, on-screen views by text or id, and
 * fragmentIn() picks the fragment whose view is visible inside a given container. find() ignores
 * visibility and is used only where a view is never laid out. The tabs past the fourth are reached
 * through MORE and appear in overflowContainer, not in mainContainer. Each tap is followed by
 * Start.run so that the work it posts has time to finish.
 */
package com.brideno.masterproject;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideno.core.AboutTab;
import com.brideno.core.LVATabBarOverflowTab;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.R;
import com.brideno.core.Tab;
import com.brideno.core.WebTab;
import com.brideno.core.video_tab.CollectionOrVideoTab;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import standin.BackEnd;
import standin.Start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start-up of the sample app from the stand-in back end, and the tabs of the API path. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartUpTest {

    private MainActivity app;

    @After
    public void stop() {
        // Frees ports 80 and 443 and drops posted records before the next test.
        BackEnd.stop();
    }

    @Test
    public void splashThenTheTabBarInPositionOrderWithMoreFifthUnderTheAppsActionBar() throws Exception {
        // This test builds MainActivity step by step instead of calling Start.launch, so it can
        // see the state after create() and before the data arrives.
        BackEnd.start();
        // Cleared so the polling below waits for this start's pager rather than finding one left
        // by an earlier test.
        LVATabUtilities.viewPager = null;
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).create();
        app = start.get();
        // After create() alone the spinner shows and no tab exists yet.
        assertEquals(View.VISIBLE, app.findViewById(R.id.mainLoadingSpinner).getVisibility());
        assertEquals(0, ((ViewGroup) app.findViewById(R.id.slidingTabLayoutContainer)).getChildCount());
        start.start().postCreate(null).resume().visible();
        // The pager is set once the tabs are built; the loop gives that at most 100 rounds of
        // Start.run(100), then allows a further run for drawing.
        for (int i = 0; i < 100 && LVATabUtilities.viewPager == null; i++) {
            Start.run(100);
        }
        Start.run(1000);

        assertFalse(app.findViewById(R.id.mainLoadingSpinner).isShown());
        // Five pages are shown, with MORE in the fifth place.
        assertEquals(Arrays.asList("START", "QUICK BITES", "FEATURED", "CLASSES", "MORE"), Start.texts(app.findViewById(R.id.slidingTabLayoutContainer)));
        assertEquals(Arrays.asList("Example App"), Start.texts(app.findViewById(R.id.toolbar)));
        TextView title = (TextView) actionBar("AppTitle");
        assertEquals(Color.parseColor("#222222"), title.getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) ((View) title.getParent()).getBackground()).getColor());
        tap("MORE");
        // The remaining tabs are listed under MORE, in the order the tabs are kept.
        assertEquals(Arrays.asList("SERIES", "BROWSE", "ABOUT", "WEBSITE"), Start.texts(app.findViewById(R.id.mainContainer)));
    }

    @Test
    public void collectionOrVideoTabShowsItsItemsInEveryTemplate() throws Exception {
        app = Start.launch();
        // Each row holds the tab's label, its template name, and the first two texts its page
        // shows.
        String[][] tabs = {
                {"START", "Videos (Basic Thumbnails)", "Welcome to the Kitchen", "2 MINS"},
                {"QUICK BITES", "Videos (Small Thumbnails)", "Welcome to the Kitchen", "Start here"},
                {"FEATURED", "Videos (Large Thumbnails)", "Knife Skills", "6 MINS"},
                {"CLASSES", "Videos (Basic Thumbnails with Button)", "Stocks and Sauces", "11 MINS"},
                {"SERIES", "Videos (Horizontal Scroll)", "Kitchen Basics", "3 videos"},
                {"BROWSE", "Videos (Horizontal &amp; Vertical Scroll)", "Kitchen Basics", "3 videos"}};
        for (String[] tab : tabs) {
            View page;
            // SERIES and BROWSE lie past the fourth tab, so they open through MORE and show in
            // overflowContainer.
            if (tab[0].equals("SERIES") || tab[0].equals("BROWSE")) {
                tap("MORE");
                tap(tab[0]);
                page = app.findViewById(R.id.overflowContainer);
            } else {
                tap(tab[0]);
                page = app.findViewById(R.id.mainContainer);
            }
            // The template is looked up through the id of the fragment visible in that container.
            assertEquals(tab[1], LVATabUtilities.vidAppTabs.get(((CollectionOrVideoTab) fragmentIn(page)).getTabId()).getTemplateName());
            List<String> texts = Start.texts(page);
            // The tab label is the failure message, so a failure names the tab.
            assertEquals(tab[0], tab[2], texts.get(0));
            assertEquals(tab[0], tab[3], texts.get(1));
            assertNotNull(tab[0], ((ImageView) shown(page, ImageView.class, R.id.thumbnailImage)).getDrawable());
        }
    }

    @Test
    public void aCollectionOpensWithABackIconAndItsTitleAndBackReturns() throws Exception {
        app = Start.launch();
        ((RecyclerView) shown(app.findViewById(R.id.mainContainer), RecyclerView.class, View.NO_ID)).scrollToPosition(2);
        // shown() skips off-screen views, so the list is scrolled to position 2 and given run time
        // before "Kitchen Basics" can be found and tapped.
        Start.run(500);
        tap("Kitchen Basics");
        assertEquals(Arrays.asList("Kitchen Basics"), Start.texts(app.findViewById(R.id.toolbar)));
        // Inside a collection the menu icon becomes the back arrow.
        assertEquals(R.drawable.abc_ic_ab_back_material, shadowOf(((ImageView) actionBar("MenuButton")).getDrawable()).getCreatedFromResId());
        assertTrue(actionBar("MenuButton").isShown());
        assertTrue(Start.texts(app.findViewById(R.id.mainContainer)).contains("Stocks and Sauces"));

        // The icon is clicked directly, because tap() finds views only by their text.
        actionBar("MenuButton").performClick();
        Start.run(1500);
        assertEquals(Arrays.asList("Example App"), Start.texts(app.findViewById(R.id.toolbar)));
        assertEquals(R.drawable.ic_action_menu, shadowOf(((ImageView) actionBar("MenuButton")).getDrawable()).getCreatedFromResId());
        assertTrue(Start.texts(app.findViewById(R.id.mainContainer)).contains("Kitchen Basics"));
        assertFalse(Start.texts(app.findViewById(R.id.mainContainer)).contains("Stocks and Sauces"));
    }

    @Test
    public void moreOpensTheAboutTabWithItsTextAndImageAndTheWebTabWithItsWebsite() throws Exception {
        app = Start.launch();
        tap("MORE");
        tap("ABOUT");
        Start.run(1500);
        View about = app.findViewById(R.id.overflowContainer);
        assertTrue(fragmentIn(about) instanceof AboutTab);
        // The About text goes in through loadDataWithBaseURL, and Robolectric's shadow records its
        // data.
        assertTrue(shadowOf(find(about, WebView.class)).getLastLoadDataWithBaseURL().data.contains("Example App teaches home cooking in short classes"));
        assertNotNull(((ImageView) shown(about, ImageView.class, R.id.mainImage)).getDrawable());

        tap("MORE");
        tap("WEBSITE");
        View web = app.findViewById(R.id.overflowContainer);
        assertTrue(fragmentIn(web) instanceof WebTab);
        assertEquals("http://app.example/ExampleApp/web/index.html", shadowOf(find(web, WebView.class)).getLastLoadedUrl());
    }

    /**
     * The sample app has 8 tabs. The fragment array holds 9: the MORE fragment sits at index 4 and
     * pushes each tab from the fifth onward back by one. Only the first 5 fragments are pager
     * pages.
     */
    @Test
    public void tabsPastTheFifthAreShiftedOneBehindTheMoreTabAndAreNoPages() throws Exception {
        app = Start.launch();
        List<Tab> tabs = LVATabUtilities.mainTabs;
        assertEquals(8, tabs.size());
        assertEquals(9, LVATabUtilities.fragments.length);
        assertEquals(5, LVATabUtilities.viewPager.getAdapter().getCount());
        for (int i = 0; i < LVATabUtilities.fragments.length; i++) {
            if (i == 4) {
                assertTrue(LVATabUtilities.fragments[i] instanceof LVATabBarOverflowTab);
            } else {
                // Index i below 5 maps to tab i, and index 5 or more to tab i - 1; for example
                // fragments[8] belongs to tabs[7], the last tab, WEBSITE.
                assertEquals(tabs.get(i < 5 ? i : i - 1).getTabId(), tabId(LVATabUtilities.fragments[i]));
            }
        }
        tap("MORE");
        tap("WEBSITE");
        // The fragment shown for WEBSITE is the very object at index 8, which confirms the shift.
        assertSame(LVATabUtilities.fragments[8], fragmentIn(app.findViewById(R.id.overflowContainer)));
    }

    @Test
    public void aTabOpenedFromMoreOpensItsCollectionsAndVideosAndBackStepsToTheMoreList() throws Exception {
        app = Start.launch();
        tap("MORE");
        tap("BROWSE");
        View page = app.findViewById(R.id.overflowContainer);
        tap("Kitchen Basics");
        assertEquals(Arrays.asList("Kitchen Basics"), Start.texts(app.findViewById(R.id.toolbar)));
        assertTrue(Start.texts(page).contains("Stocks and Sauces"));
        // Back from a collection restores the app's title while staying in the BROWSE page.
        app.onBackPressed();
        Start.run(1500);
        assertEquals(Arrays.asList("Example App"), Start.texts(app.findViewById(R.id.toolbar)));
        ((RecyclerView) shown(page, RecyclerView.class, View.NO_ID)).scrollToPosition(1);
        Start.run(500);
        // A video row opens its details page, which shows the running time.
        tap("Welcome to the Kitchen");
        assertTrue(Start.texts(page).contains("Running Time: 2 minutes"));
        // Clicking the thumbnail starts LVAWatchVideo; Robolectric only records that intent.
        page.findViewById(R.id.thumbnailLayout).performClick();
        assertEquals(LVAWatchVideo.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Back steps once to the collection, whose title is again the page's first text.
        app.onBackPressed();
        Start.run(1500);
        assertEquals("Kitchen Basics", Start.texts(page).get(0));
        // A further back leaves the BROWSE page empty, and the displayed tab is index 4, the MORE
        // fragment.
        app.onBackPressed();
        Start.run(1500);
        assertTrue(Start.texts(page).isEmpty());
        assertEquals(4, LVATabUtilities.tabBeingDisplayed);
    }

    /** The action bar's view with this tag. */
    private View actionBar(String tag) {
        // Looks only inside the action bar's custom view, where tags such as AppTitle and
        // MenuButton are set.
        return app.getSupportActionBar().getCustomView().findViewWithTag(tag);
    }

    /** Taps what shows the text, as a finger would: a row of a list, or the nearest view that answers taps. */
    private void tap(String text) throws InterruptedException {
        // Finds the first visible TextView whose text matches exactly; the assertion names the
        // text when none is found.
        View view = shown(app.getWindow().getDecorView(), TextView.class, View.NO_ID, text);
        assertNotNull(text, view);
        // Climbs from the text to either a list row (a direct child of an AdapterView) or the
        // nearest ancestor that has a click listener.
        while (!(view.getParent() instanceof AdapterView) && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // A list row is tapped through its list, which passes the row's position; the id
            // passed is always 0.
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
        // Every tap is followed by run time, so callers can read the result at once.
        Start.run(1500);
    }

    /** The first view of the class (and id, unless NO_ID) a person sees under the view. */
    private static View shown(View view, Class<?> type, int id) {
        return shown(view, type, id, null);
    }

    private static View shown(View view, Class<?> type, int id, String text) {
        // A hidden or fully clipped view prunes its whole subtree, so nothing below it can be
        // returned.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (type.isInstance(view) && (id == View.NO_ID || view.getId() == id)
                && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        // Depth first, in child order: the first match in drawing order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), type, id, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of the class under the view, shown or not (a WebView is never laid out here). */
    private static <T extends View> T find(View view, Class<T> type) {
        // Unlike shown(), this ignores visibility and layout.
        if (type.isInstance(view)) {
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

    /** The tab fragment a person sees in the container. */
    private Fragment fragmentIn(View container) {
        for (Fragment fragment : app.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            // Climbs from the fragment's view while each ancestor is visible and on screen;
            // reaching the container means the fragment shows in it, so fragments on pager pages
            // that are off screen do not match.
            while (view != null && view != container && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            // The first match in the fragment manager's order is returned.
            if (view == container) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Each of the three tab fragment types is asked for its own getTabId. Anything else is cast to
     * CollectionOrVideoTab, so the MORE fragment at index 4 must not be passed, and the loop above
     * skips it.
     */
    private static String tabId(Fragment fragment) {
        return fragment instanceof AboutTab ? ((AboutTab) fragment).getTabId()
                : fragment instanceof WebTab ? ((WebTab) fragment).getTabId() : ((CollectionOrVideoTab) fragment).getTabId();
    }
}
