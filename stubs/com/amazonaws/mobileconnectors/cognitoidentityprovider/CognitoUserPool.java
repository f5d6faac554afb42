// Stand-in for the AWS SDK's Cognito user pool (the service can't be reached here): keeps the pool's users
// in userpool.json of the stand-in folder and "e-mails" codes by appending them, with the address, to mail.txt there.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;
import android.util.Patterns;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.standin.StandInFolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class CognitoUserPool {

    private static final String FILE = "userpool.json";
    private static final SecureRandom RANDOM = new SecureRandom();

    final Context context;
    final Regions region;

    /**
     * userPoolId, clientId, clientSecret and clientConfiguration are ignored in this stub, unlike
     * the SDK, which uses them to address and sign its requests to the pool.
     */
    public CognitoUserPool(Context context, String userPoolId, String clientId, String clientSecret,
                           ClientConfiguration clientConfiguration, Regions region) {
        this.context = context;
        this.region = region;
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(this, userId);
    }

    /**
     * validationData is ignored in this stub, while the SDK sends it along with the sign-up
     * request.
     */
    public void signUpInBackground(final String userId, final String password, final CognitoUserAttributes userAttributes,
                                   Map<String, String> validationData, final SignUpHandler handler) {
        new Call(true) {
            CognitoUserCodeDeliveryDetails details;

            @Override
            void work() throws Exception {
                String email = userAttributes.getAttributes().get("email");
                if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    throw new Exception("InvalidParameterException: Invalid email address format.");
                }
                synchronized (CognitoUserPool.class) {
                    JSONObject root = load();
                    JSONObject users = root.optJSONObject("users");
                    if (users == null) {
                        root.put("users", users = new JSONObject());
                    }
                    if (users.has(userId)) {
                        throw new Exception("UsernameExistsException: User already exists");
                    }
                    JSONObject attributes = new JSONObject();
                    for (Map.Entry<String, String> attribute : userAttributes.getAttributes().entrySet()) {
                        attributes.put(attribute.getKey(), attribute.getValue());
                    }
                    attributes.put("sub", UUID.randomUUID().toString());
                    JSONObject user = new JSONObject().put("password", password).put("confirmed", false)
                            .put("attributes", attributes).put("devices", new JSONObject());
                    users.put(userId, user);
                    details = mailCode(user);
                    save(root);
                }
            }

            @Override
            void success() {
                // The confirmation state passed here is always false, unlike the SDK, which passes
                // the state the service returned for the new user.
                handler.onSuccess(getUser(userId), false, details);
            }

            @Override
            void failure(Exception e) {
                handler.onFailure(e);
            }
        }.start();
    }

    static JSONObject load() {
        return StandInFolder.read(FILE);
    }

    static void save(JSONObject root) {
        StandInFolder.write(FILE, root);
    }

    /** Gives the user a new 6-digit code and mails it to the user's email attribute. */
    static CognitoUserCodeDeliveryDetails mailCode(JSONObject user) throws JSONException {
        String email = user.getJSONObject("attributes").getString("email");
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        user.put("code", code);
        StandInFolder.append("mail.txt", email + " " + code);
        return new CognitoUserCodeDeliveryDetails(email, "EMAIL", "email");
    }

    /**
     * One request to the pool: the work runs on a worker thread and its outcome goes to the main looper,
     * or both run on the caller's thread when not in background.
     */
    abstract static class Call implements Runnable {

        private final boolean background;
        private Exception error;

        Call(boolean background) {
            this.background = background;
        }

        abstract void work() throws Exception;

        abstract void success();

        abstract void failure(Exception e);

        void start() {
            if (background) {
                StandInFolder.inBackground(this);
            } else {
                run();
            }
        }

        @Override
        public void run() {
            try {
                work();
            } catch (Exception e) {
                error = e;
            }
            Runnable outcome = new Runnable() {
                @Override
                public void run() {
                    if (error == null) {
                        success();
                    } else {
                        failure(error);
                    }
                }
            };
            if (background) {
                StandInFolder.onMain(outcome);
            } else {
                outcome.run();
            }
        }
    }
}
