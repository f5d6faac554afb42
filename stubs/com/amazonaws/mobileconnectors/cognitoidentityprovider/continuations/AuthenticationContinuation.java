// Stand-in for the AWS SDK's Cognito authentication continuation (the service can't be reached here):
// handed to AuthenticationHandler.getAuthenticationDetails; continueTask signs in with the details set.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface AuthenticationContinuation {

    void setAuthenticationDetails(AuthenticationDetails authenticationDetails);

    void continueTask();
}
