package com.amazonaws.mobilehelper.auth;

/**
 * Told the outcome of the sign-in check made at start-up.
 */
public interface StartupAuthResultHandler {
    void onComplete(StartupAuthResult result);
}
