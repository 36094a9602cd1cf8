/*
 * Stand-in for the Facebook SDK's Graph API response (a sign-in service, not rebuilt).
 * No Graph request is ever sent, so no response is ever made.
 */
package com.facebook;

public class GraphResponse {

    private GraphResponse() {
    }
}
