package com.amazonaws.mobilehelper.auth.signin;

import android.content.Context;

import com.amazonaws.regions.Regions;

import fr.talvavio.extradrive.PreferencesManager;

/**
 * The app's one sign-in provider: its Cognito user pool, whose id token the app keeps in its
 * preferences.
 */
public class SignInProvider {

    private final Context context;

    SignInProvider(final Context context) {
        this.context = context;
    }

    public String getDisplayName() {
        return "Cognito User Pool";
    }

    /** The key of the user pool's token in the identity pool's logins. */
    public String getCognitoLoginKey() {
        return "cognito-idp." + Regions.EU_CENTRAL_1.getName() + ".amazonaws.com/YOUR_USER_POOL_ID";
    }

    /** The id token stored at the last sign-in. */
    public String refreshToken() {
        return new PreferencesManager(context).getIdToken();
    }
}
