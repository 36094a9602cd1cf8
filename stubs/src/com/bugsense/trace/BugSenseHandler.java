/*
 * Stand-in for the BugSense crash-reporting client, which no registry serves.
 * Crash reporting is not rebuilt: nothing is recorded or sent anywhere. The session start, the
 * extra crash data and the reported exceptions are accepted and dropped; the callers log their
 * exceptions themselves.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

    public static void initAndStartSession(Context context, String apiKey) {
    }

    public static void addCrashExtraData(String key, String value) {
    }

    public static void sendException(Exception exception) {
    }
}
