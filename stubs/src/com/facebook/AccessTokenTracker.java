/*
 * Stand-in for the Facebook SDK's access token tracker (a sign-in service, not rebuilt).
 * No access token ever exists, so the current token never changes and the subclass is never told.
 */
package com.facebook;

public abstract class AccessTokenTracker {

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
    }

    public void stopTracking() {
    }
}
