package com.amazonaws.mobilehelper.auth;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

/**
 * The user's identity in the Cognito identity pool.
 */
public class IdentityManager {

    private final CognitoCachingCredentialsProvider credentialsProvider;

    public IdentityManager(final CognitoCachingCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public CognitoCachingCredentialsProvider getUnderlyingProvider() {
        return credentialsProvider;
    }

    /** The identity id cached on the phone by the last refresh, null when there is none. */
    public String getCachedUserID() {
        return credentialsProvider.getIdentityId();
    }
}
