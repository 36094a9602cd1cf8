/*
 * Stand-in for the Facebook SDK's sign-in callback (a sign-in service, not rebuilt).
 * Only onError is ever called, by the stand-in LoginButton: sign-in is not available.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
