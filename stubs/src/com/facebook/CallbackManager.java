/*
 * Stand-in for the Facebook SDK's callback manager (a sign-in service, not rebuilt).
 * No Facebook sign-in screen is ever started, so no activity result belongs to it: the login
 * button reports to its callback directly.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
