/*
 * Robolectric tests of logging in from LoginActivity against the services kept in the standIn
 * folder. A login on a phone with no preferences or database reads the week's scores back from the
 * cloud scores table. An account without scores is deleted and asked to sign up again. An
 * unreadable identity pool shows a communication error. Each test resets the folder, creates users
 * through SignUpTest, then edits the stored JSON files directly to shape what the login finds.
 */
package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.amazonaws.standin.StandInFolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;

/** Log in from LoginActivity's login button. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Scores table file: top-level keys are identity ids, each holding rows keyed by email.
     */
    private static final String TABLE = "dynamodb/extradrive-mobilehub-1875029967-scores.json";

    @Before
    public void setUp() throws Exception {
        SignUpTest.freshStandIn();
    }

    /** Types the email and password into a new login screen, clicks login and returns the screen. */
    static LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // Clearing toasts just before the click keeps messages from earlier attempts out of the
        // checks.
        ShadowToast.reset();
        login.findViewById(R.id.login_login_btn).performClick();
        return login;
    }

    @Test
    public void logInReadsScoresBackFromCloud() throws Exception {
        SignUpTest.newUser("zoe@mail.fr", "Secret123");
        SignUpTest.signUp("new@mail.fr", "Secret123", "0");
        // Another phone: no preferences, no SQLite; a trip scored on the first one is in the cloud table.
        Application app = RuntimeEnvironment.getApplication();
        // Clearing AppLogin and deleting the android_api database reproduce a phone that has never
        // logged in.
        app.getSharedPreferences("AppLogin", 0).edit().clear().commit();
        app.deleteDatabase("android_api");
        JSONObject table = StandInFolder.read(TABLE);
        // The first identity id in the table is taken as the one whose row is edited and later
        // expected as uid.
        String uid = table.keys().next();
        // A number here must come back from login as the string "7.5" in SQLite.
        table.getJSONObject(uid).getJSONObject("zoe@mail.fr").put("scoreSemaine", 7.5);
        StandInFolder.write(TABLE, table);

        logIn("zoe@mail.fr", "");
        // An empty field is refused locally, so the toast is read at once without waiting.
        assertEquals("Champ e-mail ou mot de passe vide.", ShadowToast.getTextOfLatestToast());
        logIn("zoe@mail.fr", "Wrong1234");
        SignUpTest.awaitToast("Mot de passe ou email incorrect");
        // An unknown email gets the same message as a wrong password.
        logIn("nobody@mail.fr", "Secret123");
        SignUpTest.awaitToast("Mot de passe ou email incorrect");
        // The account made with SignUpTest.signUp is sent to FinalReg, not MainActivity.
        LoginActivity login = logIn("new@mail.fr", "Secret123");
        TestSupport.await(login::isFinishing);
        assertEquals(FinalReg.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        LoginActivity good = logIn("zoe@mail.fr", "Secret123");
        TestSupport.await(good::isFinishing);
        Intent next = shadowOf(good).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        PreferencesManager prefs = new PreferencesManager(app);
        assertTrue(prefs.isLoggedIn());
        assertEquals(uid, prefs.getUid());
        // The identity provider cache keeps the id token under the user id with @ written as %40.
        assertTrue(app.getSharedPreferences("CognitoIdentityProviderCache", 0).contains("zoe%40mail.fr.idToken"));
        // Attributes and cloud scores end up in a single SQLite row.
        HashMap<String, String> row = new DatabaseHelper(app).getUserMap();
        assertEquals("zoe@mail.fr", row.get("email"));
        assertEquals("7.5", row.get("scoreSemaine"));
        assertEquals("AXA", row.get("insurance"));
    }

    @Test
    public void logInWithoutScoresInCloudDeletesAccountAndAsksForNewSignUp() throws Exception {
        SignUpTest.newUser("zoe@mail.fr", "Secret123");
        RuntimeEnvironment.getApplication().getSharedPreferences("AppLogin", 0).edit().clear().commit();
        JSONObject table = StandInFolder.read(TABLE);
        // Removing the only identity's entry leaves the account with no scores in the cloud.
        table.remove(table.keys().next());
        StandInFolder.write(TABLE, table);

        LoginActivity login = logIn("zoe@mail.fr", "Secret123");
        SignUpTest.awaitToast("Merci de vous ré-inscrire.");
        // The account's removal from the pool happens in the background, so it is polled for.
        TestSupport.await(() -> !StandInFolder.read("userpool.json").getJSONObject("users").has("zoe%40mail.fr"));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logInSaysSoWhenTheIdentityPoolFails() throws Exception {
        SignUpTest.newUser("zoe@mail.fr", "Secret123");
        RuntimeEnvironment.getApplication().getSharedPreferences("AppLogin", 0).edit().clear().commit();
        File identities = new File(System.getProperty("aws.standin.dir"), "identities.json");
        assertTrue(identities.delete() && identities.mkdir()); // the identity pool can't be read

        LoginActivity login = logIn("zoe@mail.fr", "Secret123");
        SignUpTest.awaitToast("Erreur de communication avec le serveur, veuillez réessayer.");
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
