// Stand-in for the AWS SDK's Cognito challenge continuation (the service can't be reached here): the pool stand-in
// sets no challenge, so none is ever handed out.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

/**
 * Empty here, unlike the SDK's, which has members.
 */
public interface ChallengeContinuation {
}
