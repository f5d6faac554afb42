// Stand-in for the AWS SDK's Cognito GetDetailsHandler (the service can't be reached here): the user's details.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;

public interface GetDetailsHandler {

    void onSuccess(CognitoUserDetails cognitoUserDetails);

    void onFailure(Exception exception);
}
