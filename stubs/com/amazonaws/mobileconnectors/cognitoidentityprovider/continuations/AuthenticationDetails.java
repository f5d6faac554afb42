// Stand-in for the AWS SDK's Cognito authentication details (the service can't be reached here): the password
// checked for the CognitoUser whose session was asked for.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import java.util.Map;

public class AuthenticationDetails {

    private final String password;

    /**
     * userId and validationData are dropped here, unlike the SDK, which keeps them.
     */
    public AuthenticationDetails(String userId, String password, Map<String, String> validationData) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
