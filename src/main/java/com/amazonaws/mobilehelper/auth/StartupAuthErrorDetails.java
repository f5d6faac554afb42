package com.amazonaws.mobilehelper.auth;

import com.amazonaws.mobilehelper.auth.signin.AuthException;

/**
 * Why the sign-in check made at start-up did not sign the user in.
 */
public class StartupAuthErrorDetails {

    private final AuthException providerRefreshException;

    public StartupAuthErrorDetails(final AuthException providerRefreshException) {
        this.providerRefreshException = providerRefreshException;
    }

    public boolean didErrorOccurRefreshingProvider() {
        return providerRefreshException != null;
    }

    public AuthException getProviderRefreshException() {
        return providerRefreshException;
    }
}
