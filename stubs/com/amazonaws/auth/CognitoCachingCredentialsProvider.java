// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider (Cognito identity pool, which can't be reached here):
// a user-pool id token in the logins gives that user's identity id, made once per user and kept in identities.json
// of the stand-in folder; the last identity id is cached on the phone.
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.amazonaws.regions.Regions;
import com.amazonaws.standin.StandInFolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class CognitoCachingCredentialsProvider {

    private static final String IDENTITIES = "identities.json";

    private final String identityPoolId;
    private final Regions region;
    private final SharedPreferences cache;
    private Map<String, String> logins = new HashMap<>();

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
        this.region = region;
        this.cache = context.getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE);
    }

    public synchronized void setLogins(Map<String, String> logins) {
        this.logins = new HashMap<>(logins);
    }

    public CognitoCachingCredentialsProvider withLogins(Map<String, String> logins) {
        setLogins(logins);
        return this;
    }

    /** Signs the logins in to the identity pool and caches the identity id they give. */
    public synchronized void refresh() {
        // Failures come as plain RuntimeExceptions whose message names the error, not as the SDK's
        // typed NotAuthorizedException.
        String identityId = null;
        for (String token : logins.values()) {
            JSONObject claims = claims(token);
            if (claims == null || !isUser(claims.optString("sub"))) {
                throw new RuntimeException("NotAuthorizedException: Invalid login token.");
            }
            if (claims.optLong("exp") * 1000 < System.currentTimeMillis()) {
                throw new RuntimeException("NotAuthorizedException: Invalid login token. Token expired.");
            }
            identityId = identityOf(claims.optString("sub"));
        }
        if (identityId == null) {
            throw new RuntimeException("NotAuthorizedException: Unauthenticated access is not supported for this identity pool.");
        }
        cache.edit().putString(identityPoolId + ".identityId", identityId).commit();
    }

    /**
     * Gives null until refresh has stored an identity id, unlike the SDK, which asks Cognito for
     * one when none is cached.
     */
    public String getIdentityId() {
        return cache.getString(identityPoolId + ".identityId", null);
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    /** Forgets the logins and the cached identity id. */
    public synchronized void clear() {
        logins = new HashMap<>();
        cache.edit().remove(identityPoolId + ".identityId").commit();
    }

    public void clearCredentials() {
        // No AWS credentials are held: nothing signs requests here.
    }

    /** The payload of a JWT id token, null when it can't be decoded. */
    private static JSONObject claims(String token) {
        try {
            return new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isUser(String sub) {
        JSONObject users = StandInFolder.read("userpool.json").optJSONObject("users");
        if (users == null) {
            return false;
        }
        for (Iterator<String> emails = users.keys(); emails.hasNext(); ) {
            JSONObject attributes = users.optJSONObject(emails.next()).optJSONObject("attributes");
            if (attributes != null && sub.equals(attributes.optString("sub", null))) {
                return true;
            }
        }
        return false;
    }

    private String identityOf(String sub) {
        synchronized (CognitoCachingCredentialsProvider.class) {
            JSONObject identities = StandInFolder.read(IDENTITIES);
            if (!identities.has(sub)) {
                try {
                    identities.put(sub, region.getName() + ":" + UUID.randomUUID());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                StandInFolder.write(IDENTITIES, identities);
            }
            return identities.optString(sub);
        }
    }
}
