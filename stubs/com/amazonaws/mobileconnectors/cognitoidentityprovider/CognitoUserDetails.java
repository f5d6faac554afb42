// Stand-in for the AWS SDK's Cognito user details (the service can't be reached here): the user's attributes in the pool.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

/**
 * Lacks the SDK's getSettings for MFA options.
 */
public class CognitoUserDetails {

    private final CognitoUserAttributes attributes;

    CognitoUserDetails(CognitoUserAttributes attributes) {
        this.attributes = attributes;
    }

    public CognitoUserAttributes getAttributes() {
        return attributes;
    }
}
