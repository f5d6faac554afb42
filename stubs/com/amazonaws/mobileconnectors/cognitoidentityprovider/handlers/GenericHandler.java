// Stand-in for the AWS SDK's Cognito GenericHandler (the service can't be reached here): the outcome of a request that returns nothing.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

public interface GenericHandler {

    void onSuccess();

    void onFailure(Exception exception);
}
