/*
 * Test fixture that builds a logged-in account as LoginActivity would leave it. It signs up and
 * confirms a user in the pool kept in the standIn folder, opens a session for its id token, saves
 * the credentials and token in PreferencesManager, and exchanges the token for an identity id. It
 * then writes the account's attributes and a fixed week of scores into SQLite, and marks the user
 * logged in last. Each background step is followed by TestSupport.await on a value its handler
 * sets, so each step finishes before the next reads its result. The other helpers edit or read
 * userpool.json and click views by their text.
 */
package fr.talvavio.extradrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.AWSConfiguration;
import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.standin.StandInFolder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A user signed up and confirmed in the stand-in pool, then logged in as LoginActivity logs in. */
final class LoggedInUser {

    static final String EMAIL = "jean.dupont@exemple.fr";
    /**
     * The pool's user id: EMAIL with @ written as %40, the key userpool.json files users under.
     */
    static final String USER_ID = "jean.dupont%40exemple.fr";
    static final String PASSWORD = "Secret123";
    static final String PASTILLE = "0a:01:FF:FF:00:02";

    private LoggedInUser() {
    }

    static void create(Context context) throws Exception {
        // The user pool id here must match the one in the logins key given to the provider below.
        CognitoUserPool pool = new CognitoUserPool(context, "YOUR_USER_POOL_ID", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET",
                new ClientConfiguration(), AWSConfiguration.AMAZON_COGNITO_REGION);
        CognitoUserAttributes attributes = new CognitoUserAttributes();
        attributes.addAttribute("email", EMAIL);
        attributes.addAttribute("nickname", "Jean");
        attributes.addAttribute("phone_number", "+33612345678");
        attributes.addAttribute("custom:insurance", "MAAF");
        attributes.addAttribute("custom:pastille", PASTILLE);
        attributes.addAttribute("custom:energieVehicule", "Essence");
        attributes.addAttribute("custom:ageVehicule", "2 à 5 ans");
        attributes.addAttribute("custom:co2V7", "120");
        attributes.addAttribute("custom:activateScoreco", "1");
        // One flag serves both steps: sign-up sets it true and confirmation sets it back to false,
        // so each await waits for its own flip.
        boolean[] done = new boolean[1];
        pool.signUpInBackground(USER_ID, PASSWORD, attributes, null, new SignUpHandler() {
            public void onSuccess(CognitoUser user, boolean confirmed, CognitoUserCodeDeliveryDetails details) {
                done[0] = true;
            }

            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        TestSupport.await(() -> done[0]);
        CognitoUser user = pool.getUser(USER_ID);
        // The code is the last one mailed to EMAIL; true is the SDK's forced alias creation flag.
        user.confirmSignUpInBackground(TestSupport.lastMailedCode(EMAIL), true, new GenericHandler() {
            public void onSuccess() {
                done[0] = false;
            }

            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        TestSupport.await(() -> !done[0]);

        String[] idToken = new String[1];
        // No await follows, so idToken[0] is set only if getSession calls onSuccess before
        // returning.
        user.getSession(new AuthenticationHandler() {
            public void onSuccess(CognitoUserSession session, CognitoDevice device) {
                idToken[0] = session.getIdToken().getJWTToken();
            }

            public void getAuthenticationDetails(AuthenticationContinuation continuation, String userId) {
                // User id and password; the third argument, validation data, is null.
                continuation.setAuthenticationDetails(new AuthenticationDetails(USER_ID, PASSWORD, null));
                continuation.continueTask();
            }

            public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            }

            public void authenticationChallenge(ChallengeContinuation continuation) {
            }

            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        PreferencesManager prefs = new PreferencesManager(context);
        prefs.setEmail(EMAIL);
        prefs.setPassword(PASSWORD);
        // setUserStatic takes a HashMap, so the singleton map is copied into one.
        prefs.setUserStatic(new HashMap<>(Collections.singletonMap("email", EMAIL)));
        prefs.setIdToken(idToken[0]);
        AWSMobileClient.initializeMobileClientIfNecessary(context);
        CognitoCachingCredentialsProvider provider = AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider();
        // The logins key is the user pool's issuer, region eu-central-1 plus pool id. refresh()
        // exchanges the id token for the identity id saved as uid.
        provider.setLogins(Collections.singletonMap("cognito-idp.eu-central-1.amazonaws.com/YOUR_USER_POOL_ID", idToken[0]));
        provider.refresh();
        prefs.setUid(provider.getIdentityId());

        // the account's attributes without "custom:" and the week's scores, into SQLite
        Map<String, String> form = new HashMap<>();
        user.getDetailsInBackground(new GetDetailsHandler() {
            public void onSuccess(CognitoUserDetails details) {
                for (Map.Entry<String, String> e : details.getAttributes().getAttributes().entrySet()) {
                    // Strips the prefix, so custom:co2V7 is stored as co2V7.
                    form.put(e.getKey().replace("custom:", ""), e.getValue());
                }
            }

            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        TestSupport.await(() -> !form.isEmpty());
        JSONObject scores = new JSONObject();
        // Every score key starts at "0"; a few are then overwritten with sample values, all as
        // strings.
        for (String key : ("lastWeek lastMonth trajetJour trajetNuit heureSemaine heureSemaineMoyenne heureSemaineDerniere"
                + " heureNuit distanceSemaineDerniere distanceSemaineMoyenne co2SemaineMoyenne scoreSemaineDerniere economique"
                + " ecoSemaine ecoSemaineDerniere co2SemaineDerniere co2Compense co2Solde").split(" ")) {
            scores.put(key, "0");
        }
        scores.put("semaineMois", "1").put("scoreSemaine", "72").put("scoreMoyenne", "65").put("ecoMoyenne", "58")
                .put("noteFreinage", "80").put("noteVirage", "-1").put("distanceSemaine", "35.5")
                .put("co2Semaine", "4200").put("trajetSemaine", "6");
        new DatabaseHelper(context).replaceUserData(new JSONObject(form), scores);
        prefs.setLoggedIn(true);
    }

    /** Records another phone of the account, used more recently than this one. */
    static void addNewerDevice() throws Exception {
        // lastAccess is one minute in the future, so this device counts as used more recently than
        // the phone under test.
        JSONObject pool = StandInFolder.read("userpool.json");
        pool.getJSONObject("users").getJSONObject(USER_ID).getJSONObject("devices")
                .put("eu-central-1_other-phone", new JSONObject().put("lastAccess", System.currentTimeMillis() + 60000));
        StandInFolder.write("userpool.json", pool);
    }

    /** The account's attributes as the stand-in pool holds them. */
    static JSONObject attributes() throws Exception {
        return StandInFolder.read("userpool.json").getJSONObject("users").getJSONObject(USER_ID).getJSONObject("attributes");
    }

    /** Clicks the first view showing this text. */
    static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Searches every view in the window; get(0) throws if no view shows the text.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }
}
