/*
 * Stand-in for the Facebook SDK's login button (a sign-in service, not rebuilt).
 * A plain Button, usable from a layout. It never signs in: a click tells the registered callback
 * through onError that Facebook sign-in is not available. Its text comes from the layout.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(String permission) {
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onError(new FacebookException("Facebook sign-in is not available"));
            }
        });
    }
}
