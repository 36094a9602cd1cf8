package com.brideno.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.Start;

/** Steps the sign-in tests share: another app id, finding and tapping what a person sees. */
public class SignInSteps {

    /** Makes the app read this app id, as from its string resource. */
    public static void useApp(final String appId) {
        final Resources base = RuntimeEnvironment.getApplication().getResources();
        final Resources other = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.app_id ? appId : super.getString(id);
            }
        };
        LVATabUtilities.context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return other;
            }
        };
    }

    /** The shown view under this one with the text, or null. */
    public static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view (or the nearest one around it that answers taps), then lets the app run. */
    public static void tap(View view) throws InterruptedException {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Start.run(1500);
    }

    /** Types the text into every text field under the view. */
    public static void type(View view, String text) {
        if (view instanceof EditText) {
            ((EditText) view).setText(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            type(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** The texts of the dialog on show, which is then answered with its button; none if none shows. */
    public static List<String> dialog() throws InterruptedException {
        Start.run(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return new ArrayList<>();
        }
        List<String> texts = Start.texts(dialog.getWindow().getDecorView());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.run(1000);
        return texts;
    }

    /** The fragment with this tag over the tab on show, or null. */
    public static Fragment overTab(String tag) {
        return LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed].getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Whether the fragment with this tag shows over the tab. */
    public static boolean shows(String tag) {
        return overTab(tag) != null && overTab(tag).getView() != null;
    }

    /** The tab on show and what is over it. */
    public static View tab() {
        return LVATabUtilities.fragments[LVATabUtilities.tabBeingDisplayed].getView();
    }

    /** Taps the video in the tab on show, then its picture, which offers to buy it while locked. */
    public static void tapVideo(String title) throws InterruptedException {
        tap(find(tab(), title));
        tap(overTab("DetailsScreen").getView().findViewById(R.id.thumbnailLayout));
    }
}
