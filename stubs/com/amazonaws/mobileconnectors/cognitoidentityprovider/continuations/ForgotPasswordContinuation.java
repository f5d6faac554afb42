// Stand-in for the AWS SDK's Cognito forgot-password continuation (the service can't be reached here):
// handed to ForgotPasswordHandler.getResetCode; continueTask sets the new password when the code is right.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;

public interface ForgotPasswordContinuation {

    CognitoUserCodeDeliveryDetails getParameters();

    void setPassword(String password);

    void setVerificationCode(String verificationCode);

    void continueTask();
}
