package com.amazonaws.mobilehelper.auth;

/**
 * Outcome of the sign-in check made at start-up.
 */
public class StartupAuthResult {

    private final IdentityManager identityManager;
    private final boolean userSignedIn;
    private final StartupAuthErrorDetails errorDetails;

    public StartupAuthResult(final IdentityManager identityManager, final boolean userSignedIn,
                             final StartupAuthErrorDetails errorDetails) {
        this.identityManager = identityManager;
        this.userSignedIn = userSignedIn;
        this.errorDetails = errorDetails;
    }

    public IdentityManager getIdentityManager() {
        return identityManager;
    }

    public boolean isUserSignedIn() {
        return userSignedIn;
    }

    public StartupAuthErrorDetails getErrorDetails() {
        return errorDetails;
    }
}
