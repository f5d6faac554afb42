// Stand-in for the AWS SDK's Cognito UpdateAttributesHandler (the service can't be reached here): the outcome of an attribute update.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;

import java.util.List;

public interface UpdateAttributesHandler {

    void onSuccess(List<CognitoUserCodeDeliveryDetails> attributesVerificationList);

    void onFailure(Exception exception);
}
