// Stand-in for the AWS SDK's Cognito DevicesHandler (the service can't be reached here): the user's devices.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;

import java.util.List;

public interface DevicesHandler {

    void onSuccess(List<CognitoDevice> devices);

    void onFailure(Exception exception);
}
