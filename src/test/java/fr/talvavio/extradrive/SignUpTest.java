package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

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
import java.nio.file.Files;
import java.util.HashMap;

/** Sign up from RegScoreco, and confirm the account in FinalReg. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = freshStandIn();
    }

    /** TestSupport.freshStandIn, then the statics reset. */
    static File freshStandIn() throws Exception {
        // RegScoreco.activateScoreco and DatabaseHelper.currentUser are statics. Without this
        // reset, a test would see the values left by the one before.
        File dir = TestSupport.freshStandIn();
        RegScoreco.activateScoreco = 0;
        DatabaseHelper.currentUser = null;
        return dir;
    }

    /**
     * Fails with "timed out" after 30 s if the latest toast never has exactly this text.
     */
    static void awaitToast(String text) throws Exception {
        TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Leaves the preferences of the earlier registration steps (RegisterActivity, Reg1, Cgv, Synchronisation),
     * clicks next in RegScoreco with energy 2, age 3 and the CO2 value, and returns the Activity it starts.
     */
    static Intent signUp(String email, String password, String co2) throws Exception {
        // These preference values are the ones the Cognito attributes are checked against in
        // signUpCreatesCognitoUserWithVehicleAttributes.
        PreferencesManager prefs = new PreferencesManager(RuntimeEnvironment.getApplication());
        HashMap<String, String> user = new HashMap<>();
        user.put("nickname", "Zoe");
        user.put("email", email);
        user.put("pastille", "BEACON42");
        user.put("phone_number", "+33612345678");
        user.put("insurance", "AXA");
        user.put("cgv", "Accepted");
        prefs.setUserStatic(user);
        prefs.setEmail(email);
        prefs.setPassword(password);
        // setupActivity runs create, start and resume, so the spinners have their adapters before
        // their selections are set.
        RegScoreco reg = Robolectric.setupActivity(RegScoreco.class);
        ((Spinner) reg.findViewById(R.id.spinnernrj)).setSelection(2);
        ((Spinner) reg.findViewById(R.id.spinnerage)).setSelection(3);
        // Idling lets queued main-thread work, such as the spinners' selection callbacks, run
        // before the CO2 text is set and the click is made.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) reg.findViewById(R.id.CO2V7)).setText(co2);
        reg.findViewById(R.id.nextscoreco).performClick();
        // The click either finishes RegScoreco after starting the next screen or shows a toast, so
        // this wait covers both success and refused input. The Intent returned is null when
        // nothing was started.
        TestSupport.await(() -> reg.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return shadowOf(reg).getNextStartedActivity();
    }

    /** A confirmed user signed in on this phone (sign-up and confirmation through the screens): the final layout. */
    static FinalReg newUser(String email, String password) throws Exception {
        signUp(email, password, "0");
        FinalReg fin = Robolectric.setupActivity(FinalReg.class);
        ((EditText) fin.findViewById(R.id.code)).setText(TestSupport.lastMailedCode(email));
        fin.validateCode(null);
        // R.id.cache exists only in the final layout, so finding it marks a finished confirmation.
        TestSupport.await(() -> fin.findViewById(R.id.cache) != null);
        return fin;
    }

    @Test
    public void signUpCreatesCognitoUserWithVehicleAttributes() throws Exception {
        Intent next = signUp("zoe@mail.fr", "Secret123", "120");
        assertEquals(FinalReg.class.getName(), next.getComponent().getClassName());
        // The user id is the e-mail URL-encoded, with "@" turned into "%40". userpool.json is
        // keyed the same way.
        assertEquals("zoe%40mail.fr", DatabaseHelper.currentUser.getUserId());
        JSONObject user = StandInFolder.read("userpool.json").getJSONObject("users").getJSONObject("zoe%40mail.fr");
        assertEquals("Secret123", user.getString("password"));
        JSONObject attributes = user.getJSONObject("attributes");
        assertEquals("zoe@mail.fr", attributes.getString("email"));
        assertEquals("Zoe", attributes.getString("nickname"));
        assertEquals("+33612345678", attributes.getString("phone_number"));
        assertEquals("AXA", attributes.getString("custom:insurance"));
        assertEquals("BEACON42", attributes.getString("custom:pastille"));
        // Spinner position 2 for energy gives "Diesel", and position 3 for age gives "5 à 10 ans".
        assertEquals("Diesel", attributes.getString("custom:energieVehicule"));
        assertEquals("5 à 10 ans", attributes.getString("custom:ageVehicule"));
        assertEquals("120", attributes.getString("custom:co2V7"));
        assertEquals("1", attributes.getString("custom:activateScoreco"));
        HashMap<String, String> kept = new PreferencesManager(RuntimeEnvironment.getApplication()).getUserStatic();
        assertEquals("Diesel", kept.get("energieVehicule"));
        assertEquals("120", kept.get("co2V7"));
        assertNotNull(TestSupport.lastMailedCode("zoe@mail.fr"));

        // A second sign-up with the same e-mail is refused with a toast and leads to LoginActivity
        // instead of FinalReg.
        next = signUp("zoe@mail.fr", "Other1234", "0");
        assertEquals("zoe@mail.fr est déjà incrit.", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The toast shadow is cleared so the next check sees only the new toast. A malformed
        // e-mail starts nothing, so next is null.
        ShadowToast.reset();
        next = signUp("zoe.mail.fr", "Secret123", "0");
        assertEquals("Format de l'email invalide", ShadowToast.getTextOfLatestToast());
        assertNull(next);

        // a CO2 too large for an int counts as 150
        ShadowToast.reset();
        // 99999999999 is above Integer.MAX_VALUE (2147483647), so it cannot be parsed as an int.
        next = signUp("max@mail.fr", "Secret123", "99999999999");
        assertEquals(FinalReg.class.getName(), next.getComponent().getClassName());
        assertEquals("150", StandInFolder.read("userpool.json").getJSONObject("users").getJSONObject("max%40mail.fr")
                .getJSONObject("attributes").getString("custom:co2V7"));
    }

    @Test
    public void confirmWithMailedCodeSavesScoresAndLogsIn() throws Exception {
        signUp("zoe@mail.fr", "Secret123", "0");
        FinalReg fin = Robolectric.setupActivity(FinalReg.class);
        EditText code = (EditText) fin.findViewById(R.id.code);
        String mailed = TestSupport.lastMailedCode("zoe@mail.fr");

        // Five digits are refused before any server call, so the toast is checked at once without
        // waiting.
        code.setText("12345");
        fin.validateCode(null);
        assertEquals("Le code est composé de 6 chiffres", ShadowToast.getTextOfLatestToast());

        // Picks a six-digit code sure to differ from the mailed one, so the refusal comes from the
        // user pool's answer, which arrives asynchronously.
        code.setText(mailed.equals("000000") ? "111111" : "000000");
        fin.validateCode(null);
        awaitToast("Code invalide");

        fin.findViewById(R.id.resendCode).performClick();
        awaitToast("Votre demande a été prise en compte.");
        String resent = TestSupport.lastMailedCode("zoe@mail.fr");
        // mail.txt gets one line for each code sent, so the first code and the resent one make two
        // lines.
        assertEquals(2, Files.readAllLines(new File(dir, "mail.txt").toPath()).size());
        code.setText(resent);
        fin.validateCode(null);
        TestSupport.await(() -> fin.findViewById(R.id.cache) != null);
        PreferencesManager prefs = new PreferencesManager(RuntimeEnvironment.getApplication());
        assertTrue(prefs.isLoggedIn());
        assertEquals(View.VISIBLE, fin.findViewById(R.id.cache).getVisibility());
        String uid = prefs.getUid();
        // The scores table is keyed first by the uid kept in preferences, then by e-mail.
        JSONObject item = StandInFolder.read("dynamodb/extradrive-mobilehub-1875029967-scores.json")
                .getJSONObject(uid).getJSONObject("zoe@mail.fr");
        // A new account starts at score -1 with semaineMois 1, the same values the weekly rollover
        // sets.
        assertEquals(-1.0, item.getDouble("scoreSemaine"), 0);
        assertEquals(1, item.getInt("semaineMois"));
        HashMap<String, String> row = new DatabaseHelper(fin).getUserMap();
        assertEquals("zoe@mail.fr", row.get("email"));
        assertEquals("-1", row.get("scoreSemaine"));
        assertEquals("AXA", row.get("insurance"));
        assertNotNull(row.get("sub"));

        fin.startAppli(null);
        assertEquals(MainActivity.class.getName(), shadowOf(fin).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirmSaysSoWhenTheIdentityPoolFails() throws Exception {
        signUp("zoe@mail.fr", "Secret123", "0");
        FinalReg fin = Robolectric.setupActivity(FinalReg.class);
        // mkdirs returns true only when it created the folder, so this also proves no
        // identities.json existed yet.
        assertTrue(new File(dir, "identities.json").mkdirs()); // the identity pool can't be read
        ((EditText) fin.findViewById(R.id.code)).setText(TestSupport.lastMailedCode("zoe@mail.fr"));
        fin.validateCode(null);
        awaitToast("Erreur de communication avec le serveur, veuillez réessayer.");
        // After this failure the progress dialog is closed and the final layout is never shown.
        assertFalse(fin.progressDialog.isShowing());
        assertNull(fin.findViewById(R.id.cache));
    }
}
