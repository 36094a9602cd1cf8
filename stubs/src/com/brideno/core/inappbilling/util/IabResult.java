/*
 * Stand-in for the in-app billing helper's result (billing is not rebuilt; see IabHelper).
 * The answer of one billing operation: a response code, where OK is success, and a message.
 */
package com.brideno.core.inappbilling.util;

public class IabResult {

    static final int OK = 0;

    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
