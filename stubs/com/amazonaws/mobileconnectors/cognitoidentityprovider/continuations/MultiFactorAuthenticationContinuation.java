// Stand-in for the AWS SDK's Cognito MFA continuation (the service can't be reached here): the pool stand-in
// asks for no MFA code, so none is ever handed out.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

/**
 * No setMfaCode here, unlike the SDK.
 */
public interface MultiFactorAuthenticationContinuation {

    void continueTask();
}
