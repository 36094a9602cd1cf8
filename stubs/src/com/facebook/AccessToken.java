/*
 * Stand-in for the Facebook SDK's access token (a sign-in service, not rebuilt).
 * No one can sign in through this stand-in, so no access token ever exists: the class cannot be made.
 */
package com.facebook;

public class AccessToken {

    private AccessToken() {
    }
}
