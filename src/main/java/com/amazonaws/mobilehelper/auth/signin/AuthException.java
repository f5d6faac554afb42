package com.amazonaws.mobilehelper.auth.signin;

/**
 * A failure of a sign-in provider.
 */
public class AuthException extends Exception {

    private final SignInProvider provider;

    public AuthException(final SignInProvider provider, final Exception cause) {
        super(cause);
        this.provider = provider;
    }

    public SignInProvider getProvider() {
        return provider;
    }
}
