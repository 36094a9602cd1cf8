package com.brideno.core;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideno.masterproject.LVAWatchVideo;
import com.brideno.masterproject.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps the tests of the legacy (properties_app) app share: what a person sees and taps, and what the app starts. */
public class LegacySteps {

    /** The first shown text view under the view with exactly this text, or null. */
    public static TextView find(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the shown text as a finger would: the nearest view around it that takes taps. */
    public static void tap(View view, String text) throws InterruptedException {
        View target = find(view, text);
        while (!target.hasOnClickListeners()) {
            target = (View) target.getParent();
        }
        tap(target);
    }

    public static void tap(View view) throws InterruptedException {
        view.performClick();
        Start.run(1000);
    }

    /** Picks the item at this position of a list or grid. */
    public static void pick(AdapterView<?> items, int position) throws InterruptedException {
        items.performItemClick(items.getChildAt(position), position, position);
        Start.run(1000);
    }

    /** The view with this id (an Integer) or tag (a String) nearest to the shown text: in the same cell. */
    public static View near(View view, String text, Object idOrTag) {
        for (View around = find(view, text); around != null; around = (View) around.getParent()) {
            View found = idOrTag instanceof Integer ? around.findViewById((Integer) idOrTag) : around.findViewWithTag(idOrTag);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    /** The screen that the tab on this page shows over its content under the tag, or null. */
    public static View over(int page, String tag) {
        Fragment screen = LVATabUtilities.fragments[page].getChildFragmentManager().findFragmentByTag(tag);
        return screen == null ? null : screen.getView();
    }

    /** Opens the row of the "More" tab with this label; answers where the tab is shown. */
    public static View openFromMore(MainActivity app, String label) throws InterruptedException {
        LVATabUtilities.viewPager.setCurrentItem(4);
        Start.run(1000);
        ListView rows = (ListView) ((ViewGroup) LVATabUtilities.fragments[4].getView()).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (find(rows.getChildAt(i), label) != null) {
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        Start.run(1500);
        return app.findViewById(R.id.overflowContainer);
    }

    /** The video the app last asked LVAWatchVideo to play, and from which second: "url from 0". */
    public static String played() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LVAWatchVideo.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD) + " from " + intent.getStringExtra(LVAConstants.EXTRA_VIDEO_IN_TIME);
    }

    /** The message of the dialog shown last. */
    public static String dialog() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The app's copy of a file, once it holds what the back end serves at stubs/data/<path>. */
    public static File downloaded(String name, String path) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        for (int i = 0; i < 40 && file.length() != Files.size(Paths.get("stubs/data", path)); i++) {
            Start.run(250);
        }
        assertEquals(Files.size(Paths.get("stubs/data", path)), file.length());
        Start.run(500);
        return file;
    }
}
