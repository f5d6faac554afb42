/*
 * Walks the registration screens under Robolectric. Reg0 opens RegisterActivity, whose account
 * step saves the nickname, email and password and seeds a score map before opening Reg1. Reg1
 * stores the phone in +33 form with the chosen insurer and opens Cgv, and Cgv records acceptance
 * and opens Reg3. Reg3 and ChoixPastille then branch to synchronisation, ordering or skipping.
 * Each refusal is checked three ways: by its toast or dialog, by no activity being started and by
 * the preferences staying empty. Later steps add to the user map saved by earlier ones, so the
 * tests seed an email and check that it survives.
 */
package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The registration screens from Reg0 to the choice of the pastille path. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * The inner prefs field is read directly to assert that a refused step wrote nothing at all.
     */
    private final PreferencesManager prefs = new PreferencesManager(RuntimeEnvironment.getApplication());

    /**
     * Pops the next started activity from the shadow and returns its class name, or null when none
     * was started.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The layouts' onClick views have no id: they are reached as the child at index of the id'd view's parent. */
    private static View child(Activity activity, int id, int index) {
        // Index 0 of R.id.synchro's parent opens the pastille explanation; in ChoixPastille,
        // indexes 1 and 2 of R.id.retourChoix2's parent lead to Commande and to RegScoreco.
        return ((ViewGroup) activity.findViewById(id).getParent()).getChildAt(index);
    }

    /**
     * Builds a fresh RegisterActivity on each call, so a refused case leaves no typed text behind
     * for the next one.
     */
    private RegisterActivity fillAccount(String pseudo, String email, String pass1, String pass2) {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        set(activity, R.id.pseudo, pseudo);
        set(activity, R.id.reg_email, email);
        set(activity, R.id.reg_pass1, pass1);
        set(activity, R.id.reg_pass2, pass2);
        activity.findViewById(R.id.register_register_btn).performClick();
        return activity;
    }

    @Test
    public void accountStepSavesTheAccountAndOpensReg1() {
        Reg0 reg0 = Robolectric.setupActivity(Reg0.class);
        reg0.findViewById(R.id.buttonBegin).performClick();
        assertEquals(RegisterActivity.class.getName(), next(reg0));

        // The padded nickname shows that it is trimmed before being saved.
        RegisterActivity activity = fillAccount(" Jo ", "jo@example.fr", "Abcdefg1", "Abcdefg1");

        assertEquals(Reg1.class.getName(), next(activity));
        HashMap<String, String> user = prefs.getUserStatic();
        assertEquals("Jo", user.get("nickname"));
        assertEquals("jo@example.fr", user.get("email"));
        assertEquals("jo@example.fr", prefs.getEmail());
        assertEquals("Abcdefg1", prefs.getPassword());
        // A new account starts with scoreSemaine -1, semaineMois 1 and distanceSemaine 0, all
        // stored as strings.
        HashMap<String, String> score = prefs.getScoreStatic();
        assertEquals("-1", score.get("scoreSemaine"));
        assertEquals("1", score.get("semaineMois"));
        assertEquals("0", score.get("distanceSemaine"));
    }

    @Test
    public void accountFieldRulesRefuseWithTheirToast() {
        String weak = "Le mot de passe doit contenir au moins 1 chiffre et 1 lettre capitale."
                + "Il ne doit pas contenir d'espace.";
        // Each row holds the nickname, the email, the first and second passwords, then the
        // expected toast. In these rows, passwords lacking a lowercase letter, a capital or a
        // digit are refused, as are those with a space or fewer than eight characters: Abcdefg1
        // passes while Abcdef1, at seven, does not. An email of one space counts as empty.
        String[][] cases = {
                {"Jo", "jo@example.fr", "Abcdefg1", "Abcdefg2", "Les mots de passe ne correspondent pas"},
                {"Jo", "jo@example.fr", "abcdefg1", "abcdefg1", weak},
                {"Jo", "jo@example.fr", "ABCDEFG1", "ABCDEFG1", weak},
                {"Jo", "jo@example.fr", "Abcdefgh", "Abcdefgh", weak},
                {"Jo", "jo@example.fr", "Abcdef1", "Abcdef1", weak},
                {"Jo", "jo@example.fr", "Abcd efg1", "Abcd efg1", weak},
                {"", "jo@example.fr", "Abcdefg1", "Abcdefg1", "Tous les champs doivent être remplis"},
                {"Jo", " ", "Abcdefg1", "Abcdefg1", "Tous les champs doivent être remplis"},
        };
        for (String[] c : cases) {
            RegisterActivity activity = fillAccount(c[0], c[1], c[2], c[3]);
            // The first password serves as the assertion message, naming the failing row.
            assertEquals(c[2], c[4], ShadowToast.getTextOfLatestToast());
            assertNull(c[2], next(activity));
            assertTrue(prefs.prefs.getAll().isEmpty());
        }
    }

    /**
     * Picks the insurer by spinner position and idles so the selection listener runs, then types
     * the phone and clicks next.
     */
    private Reg1 fillPhone(int insurer, String phone) {
        Reg1 activity = Robolectric.setupActivity(Reg1.class);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(insurer);
        shadowOf(Looper.getMainLooper()).idle();
        set(activity, R.id.phone, phone);
        activity.findViewById(R.id.next1).performClick();
        return activity;
    }

    @Test
    public void phoneStepStoresInternationalNumberAndInsurerThenOpensCgv() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put("email", "jo@example.fr");
        prefs.setUserStatic(user);

        // Uses position 2 and a number padded with spaces, which is trimmed before its leading 0
        // becomes +33.
        Reg1 activity = fillPhone(2, " 0712345678 ");

        assertEquals(Cgv.class.getName(), next(activity));
        user = prefs.getUserStatic();
        assertEquals("+33712345678", user.get("phone_number"));
        assertEquals("AXA", user.get("insurance"));
        // The email seeded beforehand shows that the step adds its keys to the saved user map
        // instead of replacing it.
        assertEquals("jo@example.fr", user.get("email"));
    }

    @Test
    public void phoneStepRules() {
        String format = "Le numéro de téléphone doit commencer par 06 ou 07 et doit être composé de 10 chiffres";
        // Position 0 is refused as no insurer chosen, even with a valid number; the other rows
        // give a 05 prefix, 9 digits and 11 digits.
        Object[][] cases = {
                {0, "0612345678", "Merci de choisir un assureur"},
                {1, "", "Merci de renseigner votre numéro de portable"},
                {1, "0512345678", format},
                {1, "061234567", format},
                {1, "06123456789", format},
        };
        for (Object[] c : cases) {
            Reg1 activity = fillPhone((Integer) c[0], (String) c[1]);
            assertEquals((String) c[1], c[2], ShadowToast.getTextOfLatestToast());
            assertNull(next(activity));
            assertTrue(prefs.prefs.getAll().isEmpty());
        }
    }

    @Test
    public void termsRefuseRemindsAndAcceptStoresAcceptedThenOpensReg3() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put("email", "jo@example.fr");
        prefs.setUserStatic(user);
        Cgv activity = Robolectric.setupActivity(Cgv.class);

        // Refusing shows a reminder dialog and keeps the screen, without saving a cgv key.
        activity.findViewById(R.id.no).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("veuillez accepter les présentes conditions"));
        assertNull(next(activity));
        assertNull(prefs.getUserStatic().get("cgv"));

        activity.findViewById(R.id.next2).performClick();
        assertEquals(Reg3.class.getName(), next(activity));
        // Accepting stores "Accepted" next to the email already saved.
        assertEquals("Accepted", prefs.getUserStatic().get("cgv"));
        assertEquals("jo@example.fr", prefs.getUserStatic().get("email"));
    }

    @Test
    public void pastillePathLeadsToSyncOrOrderOrSkip() {
        Reg3 reg3 = Robolectric.setupActivity(Reg3.class);
        child(reg3, R.id.synchro, 0).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("A quoi sert la pastille"));
        reg3.findViewById(R.id.synchro).performClick();
        assertEquals(Synchronisation.class.getName(), next(reg3));
        // A new Reg3 is built for each branch, so each button is tried on a fresh screen.
        reg3 = Robolectric.setupActivity(Reg3.class);
        reg3.findViewById(R.id.achat).performClick();
        assertEquals(ChoixPastille.class.getName(), next(reg3));

        ChoixPastille choix = Robolectric.setupActivity(ChoixPastille.class);
        child(choix, R.id.retourChoix2, 1).performClick();
        assertEquals(Commande.class.getName(), next(choix));
        choix = Robolectric.setupActivity(ChoixPastille.class);
        child(choix, R.id.retourChoix2, 2).performClick();
        assertEquals(RegScoreco.class.getName(), next(choix));
    }
}
