// Stand-in for the AWS SDK's Cognito user (the service can't be reached here): the user's requests to the pool
// kept by CognitoUserPool. This phone keeps the user's tokens in the CognitoIdentityProviderCache preferences
// and its device key in the CognitoDeviceStandIn preferences.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.DevicesHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CognitoUser {

    private static final int BASE64URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private static final String DEVICE_PREFS = "CognitoDeviceStandIn";

    private final CognitoUserPool pool;
    private final String userId;

    CognitoUser(CognitoUserPool pool, String userId) {
        this.pool = pool;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * forcedAliasCreation is ignored here, whereas the SDK sends it to the pool, which uses it to
     * decide whether an alias already held by another user moves to this one.
     */
    public void confirmSignUpInBackground(final String confirmationCode, boolean forcedAliasCreation, final GenericHandler handler) {
        new Change(true) {
            @Override
            void change(JSONObject user) throws Exception {
                checkCode(user, confirmationCode);
                user.put("confirmed", true);
            }

            @Override
            void success() {
                handler.onSuccess();
            }

            @Override
            void failure(Exception e) {
                handler.onFailure(e);
            }
        }.start();
    }

    public void resendConfirmationCodeInBackground(final VerificationHandler handler) {
        new Change(true) {
            CognitoUserCodeDeliveryDetails details;

            @Override
            void change(JSONObject user) throws Exception {
                details = CognitoUserPool.mailCode(user);
            }

            @Override
            void success() {
                handler.onSuccess(details);
            }

            @Override
            void failure(Exception e) {
                handler.onFailure(e);
            }
        }.start();
    }

    public void forgotPasswordInBackground(final ForgotPasswordHandler handler) {
        new Change(true) {
            CognitoUserCodeDeliveryDetails details;

            @Override
            void change(JSONObject user) throws Exception {
                details = CognitoUserPool.mailCode(user);
            }

            @Override
            void success() {
                handler.getResetCode(new ForgotPasswordContinuation() {
                    private String password, code;

                    @Override
                    public CognitoUserCodeDeliveryDetails getParameters() {
                        return details;
                    }

                    @Override
                    public void setPassword(String newPassword) {
                        password = newPassword;
                    }

                    @Override
                    public void setVerificationCode(String verificationCode) {
                        code = verificationCode;
                    }

                    @Override
                    public void continueTask() {
                        new Change(true) {
                            @Override
                            void change(JSONObject user) throws Exception {
                                checkCode(user, code);
                                user.put("password", password);
                            }

                            @Override
                            void success() {
                                handler.onSuccess();
                            }

                            @Override
                            void failure(Exception e) {
                                handler.onFailure(e);
                            }
                        }.start();
                    }
                });
            }

            @Override
            void failure(Exception e) {
                handler.onFailure(e);
            }
        }.start();
    }

    public void getSessionInBackground(AuthenticationHandler handler) {
        session(handler, true);
    }

    /** As getSessionInBackground, on the caller's thread. */
    public void getSession(AuthenticationHandler handler) {
        session(handler, false);
    }

    /** The tokens this phone holds for the user when unexpired, else asks the handler for the password. */
    private void session(final AuthenticationHandler handler, final boolean background) {
        new CognitoUserPool.Call(background) {
            CognitoUserSession session;
            CognitoDevice device;

            @Override
            void work() throws Exception {
                // No refresh token is kept, so once the access token expires the handler is always
                // asked for the password, unlike the SDK, which first renews the session with its
                // refresh token.
                JSONObject user = find(CognitoUserPool.load());
                session = user == null ? null : cachedSession(user);
                device = session == null ? null : thisDevice();
            }

            @Override
            void success() {
                if (session != null) {
                    handler.onSuccess(session, device);
                    return;
                }
                handler.getAuthenticationDetails(new AuthenticationContinuation() {
                    private AuthenticationDetails details;

                    @Override
                    public void setAuthenticationDetails(AuthenticationDetails authenticationDetails) {
                        details = authenticationDetails;
                    }

                    @Override
                    public void continueTask() {
                        authenticate(details, handler, background);
                    }
                }, userId);
            }

            @Override
            void failure(Exception e) {
                handler.onFailure(e);
            }
        }.start();
    }

    /** Checks the password, records this phone as one of the user's devices and caches new tokens here. */
    private void authenticate(final AuthenticationDetails details, final AuthenticationHandler handler, boolean background) {
        new Change(background) {
            CognitoUserSession session;
            CognitoDevice device;

            @Override
            void change(JSONObject user) throws Exception {
                // The password is compared directly with the stored one, unlike the SDK, which
                // checks it through an SRP exchange with the pool.
                if (!user.getString("password").equals(details.getPassword())) {
                    throw new Exception("NotAuthorizedException: Incorrect username or password.");
                }
                if (!user.getBoolean("confirmed")) {
                    throw new Exception("UserNotConfirmedException: User is not confirmed.");
                }
                SharedPreferences phone = pool.context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
                String deviceKey = phone.getString(userId, null);
                if (deviceKey == null) {
                    deviceKey = pool.region.getName() + "_" + UUID.randomUUID();
                    phone.edit().putString(userId, deviceKey).commit();
                }
                JSONObject record = new JSONObject().put("lastAccess", System.currentTimeMillis());
                user.getJSONObject("devices").put(deviceKey, record);
                device = new CognitoDevice(deviceKey, record);

                JSONObject attributes = user.getJSONObject("attributes");
                long expiry = System.currentTimeMillis() / 1000 + 3600;
                session = new CognitoUserSession(token(attributes, "id", expiry), token(attributes, "access", expiry));
                cache().edit().putString(userId + ".idToken", session.getIdToken().getJWTToken())
                        .putString(userId + ".accessToken", session.getAccessToken().getJWTToken()).commit();
            }

            @Override
            void success() {
                handler.onSuccess(session, device);
            }

            @Override
            void failure(Exception e) {
                handler.onFailure(e);
            }
        }.start();
    }

    public void getDetailsInBackground(final GetDetailsHandler handler) {
        new CognitoUserPool.Call(true) {
            CognitoUserDetails details;

            @Override
            void work() throws Exception {
                JSONObject user = signedIn(CognitoUserPool.load());
                CognitoUserAttributes attributes = new CognitoUserAttributes();
                JSONObject stored = user.getJSONObject("attributes");
                for (Iterator<String> names = stored.keys(); names.hasNext(); ) {
                    String name = names.next();
                    attributes.addAttribute(name, stored.getString(name));
                }
                details = new CognitoUserDetails(attributes);
            }

            @Override
            void success() {
                handler.onSuccess(details);
            }

            @Override
            void failure(Exception e) {
                handler.onFailure(e);
            }
        }.start();
    }

    public void updateAttributesInBackground(final CognitoUserAttributes attributes, final UpdateAttributesHandler handler) {
        new Change(true) {
            @Override
            void change(JSONObject user) throws Exception {
                requireSession(user);
                JSONObject stored = user.getJSONObject("attributes");
                for (Map.Entry<String, String> attribute : attributes.getAttributes().entrySet()) {
                    stored.put(attribute.getKey(), attribute.getValue());
                }
            }

            @Override
            void success() {
                // Always an empty list, because no change here sends a verification code, unlike
                // the SDK, where changing the email or phone number can report where a code went.
                handler.onSuccess(new ArrayList<CognitoUserCodeDeliveryDetails>());
            }

            @Override
            void failure(Exception e) {
                handler.onFailure(e);
            }
        }.start();
    }

    public void listDevicesInBackground(final int limit, String paginationToken, final DevicesHandler handler) {
        new CognitoUserPool.Call(true) {
            List<CognitoDevice> devices = new ArrayList<CognitoDevice>();

            @Override
            void work() throws Exception {
                JSONObject stored = signedIn(CognitoUserPool.load()).getJSONObject("devices");
                // paginationToken is ignored, so every call lists from the first device up to
                // limit, unlike the SDK, which continues after the token.
                for (Iterator<String> keys = stored.keys(); keys.hasNext() && devices.size() < limit; ) {
                    String key = keys.next();
                    devices.add(new CognitoDevice(key, stored.getJSONObject(key)));
                }
            }

            @Override
            void success() {
                handler.onSuccess(devices);
            }

            @Override
            void failure(Exception e) {
                handler.onFailure(e);
            }
        }.start();
    }

    /** This phone as a device of the user, null when the user never signed in on it. */
    public CognitoDevice thisDevice() {
        String deviceKey = pool.context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE).getString(userId, null);
        if (deviceKey == null) {
            return null;
        }
        JSONObject user = find(CognitoUserPool.load());
        return new CognitoDevice(deviceKey, user == null ? null : user.optJSONObject("devices").optJSONObject(deviceKey));
    }

    /** Forgets the user's tokens on this phone. */
    public void signOut() {
        cache().edit().remove(userId + ".idToken").remove(userId + ".accessToken").commit();
    }

    /** Deletes the signed-in user from the pool, answering on the caller's thread. */
    public void deleteUser(final GenericHandler handler) {
        new CognitoUserPool.Call(false) {
            @Override
            void work() throws Exception {
                synchronized (CognitoUserPool.class) {
                    JSONObject root = CognitoUserPool.load();
                    signedIn(root);
                    root.getJSONObject("users").remove(userId);
                    CognitoUserPool.save(root);
                }
                signOut();
            }

            @Override
            void success() {
                handler.onSuccess();
            }

            @Override
            void failure(Exception e) {
                handler.onFailure(e);
            }
        }.start();
    }

    private SharedPreferences cache() {
        return pool.context.getSharedPreferences("CognitoIdentityProviderCache", Context.MODE_PRIVATE);
    }

    /** The user's record in the pool, null when there is none. */
    private JSONObject find(JSONObject root) {
        JSONObject users = root.optJSONObject("users");
        return users == null ? null : users.optJSONObject(userId);
    }

    private JSONObject user(JSONObject root) throws Exception {
        JSONObject user = find(root);
        if (user == null) {
            // Errors here are plain Exceptions whose message starts with the service's error name,
            // unlike the SDK, which throws typed exceptions such as UserNotFoundException.
            throw new Exception("UserNotFoundException: User does not exist.");
        }
        return user;
    }

    private JSONObject signedIn(JSONObject root) throws Exception {
        JSONObject user = user(root);
        requireSession(user);
        return user;
    }

    private void requireSession(JSONObject user) throws Exception {
        if (cachedSession(user) == null) {
            throw new Exception("NotAuthorizedException: Invalid Access Token");
        }
    }

    /** The tokens this phone holds for the user, when the access token is unexpired and names the user's sub. */
    private CognitoUserSession cachedSession(JSONObject user) throws JSONException {
        String idToken = cache().getString(userId + ".idToken", null);
        String accessToken = cache().getString(userId + ".accessToken", null);
        if (idToken == null || accessToken == null) {
            return null;
        }
        JSONObject payload = new JSONObject(new String(Base64.decode(accessToken.split("\\.")[1], BASE64URL), StandardCharsets.UTF_8));
        boolean valid = payload.getLong("exp") * 1000 > System.currentTimeMillis()
                && payload.getString("sub").equals(user.getJSONObject("attributes").getString("sub"));
        return valid ? new CognitoUserSession(idToken, accessToken) : null;
    }

    private static void checkCode(JSONObject user, String code) throws Exception {
        if (!user.has("code") || !user.getString("code").equals(code)) {
            throw new Exception("CodeMismatchException: Invalid verification code provided, please try again.");
        }
        user.remove("code");
    }

    /** A JWT-shaped token: header.payload.digest, base64url, the payload naming the user's sub and email. */
    private static String token(JSONObject attributes, String use, long expiry) throws Exception {
        JSONObject payload = new JSONObject().put("sub", attributes.getString("sub")).put("email", attributes.optString("email"))
                .put("token_use", use).put("exp", expiry);
        String body = base64url("{\"typ\":\"JWT\"}") + "." + base64url(payload.toString());
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
        return body + "." + Base64.encodeToString(digest, BASE64URL);
    }

    private static String base64url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), BASE64URL);
    }

    /** A request that changes the user's record in the pool. */
    private abstract class Change extends CognitoUserPool.Call {

        Change(boolean background) {
            super(background);
        }

        abstract void change(JSONObject user) throws Exception;

        @Override
        void work() throws Exception {
            synchronized (CognitoUserPool.class) {
                JSONObject root = CognitoUserPool.load();
                change(user(root));
                CognitoUserPool.save(root);
            }
        }
    }
}
