// Stand-in for the AWS SDK's Cognito user session (the service can't be reached here): the id and access tokens
// CognitoUser issued or found cached on this phone.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

/**
 * Unlike the SDK's session, this one holds no refresh token.
 */
public class CognitoUserSession {

    private final Token idToken;
    private final Token accessToken;

    CognitoUserSession(String idToken, String accessToken) {
        this.idToken = new Token(idToken);
        this.accessToken = new Token(accessToken);
    }

    public Token getIdToken() {
        return idToken;
    }

    public Token getAccessToken() {
        return accessToken;
    }

    public static class Token {

        private final String jwt;

        Token(String jwt) {
            this.jwt = jwt;
        }

        public String getJWTToken() {
            return jwt;
        }
    }
}
