/*
 * Robolectric tests of the Commande order screen, with a user registration stored in preferences
 * before the activity starts. A valid form is written as JSON under the files directory, in a file
 * named after the stored email, and RegScoreco opens. Each invalid field shows its own toast, and
 * nothing is written. A billing setup that reports the service as unavailable leaves no order and
 * starts nothing. order() fills the six fields and clicks the button that follows them in the same
 * parent.
 */
package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import fr.talvavio.extradrive.billing.BillingHelper;
import fr.talvavio.extradrive.billing.BillingResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Ordering a pastille, with the user registration stored. */
@RunWith(RobolectricTestRunner.class)
public class CommandeTest {

    /**
     * The screen takes the file name from the stored registration's email.
     */
    private final File order = new File(RuntimeEnvironment.getApplication().getFilesDir(), "commande/jo@example.fr.json");
    private Commande activity;

    @Before
    public void setUp() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put("email", "jo@example.fr");
        user.put("phone_number", "+33612345678");
        // Stored before setupActivity so the screen can fill the phone field from it.
        new PreferencesManager(RuntimeEnvironment.getApplication()).setUserStatic(user);
        activity = Robolectric.setupActivity(Commande.class);
    }

    private void order(String nom, String prenom, String adresse, String cp, String ville, String telephone) {
        String[] values = {nom, prenom, adresse, cp, ville, telephone};
        int[] ids = {R.id.nom, R.id.prenom, R.id.adresse, R.id.codePostal, R.id.ville, R.id.telephone};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(values[i]);
        }
        // The "Commander" button (no id) follows the six fields.
        ((ViewGroup) activity.findViewById(R.id.telephone).getParent()).getChildAt(6).performClick();
    }

    @Test
    public void validOrderIsSavedAsJsonThenRegScorecoOpens() throws Exception {
        // The stored +33612345678 is shown in national form: +33 is replaced by 0, giving
        // 0612345678.
        assertEquals("0612345678", ((EditText) activity.findViewById(R.id.telephone)).getText().toString());

        // Accents, apostrophes, hyphens and spaces must pass validation and be saved unchanged.
        order("Lemaître", "Jean-Noël", "12 rue de l'Église", "37220", "L'Île-Bouchard", "0612345678");

        JSONObject json = new JSONObject(new String(Files.readAllBytes(order.toPath()), StandardCharsets.UTF_8));
        assertEquals("jo@example.fr", json.getString("email"));
        assertEquals("Lemaître", json.getString("nom"));
        assertEquals("Jean-Noël", json.getString("prenom"));
        assertEquals("12 rue de l'Église", json.getString("adresse"));
        assertEquals("37220", json.getString("codePostal"));
        assertEquals("L'Île-Bouchard", json.getString("ville"));
        assertEquals("0612345678", json.getString("telephone"));
        assertEquals("La commande a été prise en compte.", ShadowToast.getTextOfLatestToast());
        assertEquals(RegScoreco.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachInvalidFieldShowsItsToastAndNothingIsSaved() {
        // Every field breaks a rule: a digit in the last name, an empty first name, a # in the
        // address, a three-digit postcode, a digit in the city, and a number starting with 05.
        order("Dupont3", "", "12 rue #5", "750", "Paris 1", "0512345678");

        // Six toasts show that every field is checked, not just the first bad one.
        assertEquals(6, ShadowToast.shownToastCount());
        for (String text : new String[] {"Nom de famille invalide", "Prénom invalide", "Adresse invalide",
                "Le numéro de téléphone doit commencer par 06 ou 07 et doit être composé de 10 chiffres",
                "Code postal invalide", "Ville invalide"}) {
            assertTrue(text, ShadowToast.showedToast(text));
        }
        assertFalse(order.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void billingAnswersUnpaidSoNothingIsOrdered() {
        final BillingResult[] setup = new BillingResult[1];
        // The listener captures the setup result. Idling the main looper afterwards runs what
        // setup and queryInventory posted, so setup[0] is filled before the asserts.
        activity.billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            public void onSetupFinished(BillingResult result) {
                setup[0] = result;
            }
        });
        activity.queryInventory();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Billing service unavailable on device.", setup[0].getMessage());
        assertTrue(setup[0].isFailure());
        assertFalse(order.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
