package com.amazonaws.mobilehelper.auth.signin;

import android.content.Context;

import com.amazonaws.mobilehelper.auth.IdentityManager;

import fr.talvavio.extradrive.PreferencesManager;

/**
 * Knows whether the user signed in earlier, through the app's user pool.
 */
public class SignInManager {

    private final Context context;

    private SignInManager(final Context context) {
        this.context = context;
    }

    public static SignInManager getInstance(final Context context, final IdentityManager identityManager) {
        return new SignInManager(context.getApplicationContext());
    }

    /** The user pool provider while the app is logged in with a stored id token, else null. */
    public SignInProvider getPreviouslySignedInProvider() {
        final PreferencesManager preferences = new PreferencesManager(context);
        if (preferences.isLoggedIn() && !preferences.getIdToken().isEmpty()) {
            return new SignInProvider(context);
        }
        return null;
    }
}
