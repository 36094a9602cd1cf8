package com.brideno.core;

/**
 * Implemented by tabs that react to the buttons MainActivity.processButtonTouch forwards to them.
 */
public interface LVAButtonTouchHandlerInterface {

    void processButtonTouch(String buttonTouched);
}
