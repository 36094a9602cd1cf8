/*
 * Stand-in for the Facebook SDK's error (a sign-in service, not rebuilt).
 * The stand-in LoginButton hands one to its callback to say that sign-in is not available.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
