/*
 * Launches the app with its default configuration, opens the Cooking on YouTube playlist, and
 * checks that its videos are listed. It then taps one video's thumbnail and checks that the
 * WebView of the YouTubeFragment loads the YouTube embed URL of that video's id. The launch
 * happens inside the test, and teardown only stops the BackEnd.
 */
package com.brideno.core;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.BackEnd;
import standin.Start;

import static com.brideno.core.SignInSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The sample app's YouTube playlist tab (TemplateId 3), loaded from the stand-in's YouTube Data API. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h2000dp")
public class IntegrationYouTubeTest {

    @After
    public void stop() {
        BackEnd.stop();
    }

    @Test
    public void aPlaylistTabListsItsPlaylistsVideosAndOnePlays() throws Exception {
        Start.launch();
        tap(find(tab(), "Cooking on YouTube"));
        assertTrue(Start.texts(tab()).containsAll(Arrays.asList("Pinch Grip in Two Minutes", "Dicing Without Tears",
                "Kneading by Hand", "Proofing Overnight", "Baking on a Stone")));

        tap(find(tab(), "Dicing Without Tears"));
        tap(overTab("DetailsScreen").getView().findViewById(R.id.thumbnailLayout));
        Fragment player = overTab("YouTubeFragment");
        // The fragment's root view is the WebView itself, and the URL is the embed address
        // followed by the video id.
        assertEquals("https://www.youtube.com/embed/Kn1feDiceB2", shadowOf((WebView) player.getView()).getLastLoadedUrl());
    }
}
