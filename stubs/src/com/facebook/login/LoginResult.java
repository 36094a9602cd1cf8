/*
 * Stand-in for the Facebook SDK's sign-in result (a sign-in service, not rebuilt).
 * Sign-in never succeeds, so no result is ever made and no access token exists.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private LoginResult() {
    }

    public AccessToken getAccessToken() {
        return null;
    }
}
