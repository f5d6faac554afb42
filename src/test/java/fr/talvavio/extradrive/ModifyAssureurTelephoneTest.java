/*
 * Checks the screen that changes a signed-up user's phone number and insurer. The insurer choice
 * is validated first, then an empty phone, then the phone's format; each refusal shows a toast and
 * leaves the screen open. A valid pair is sent to the user pool asynchronously, after which the
 * screen finishes and opens Moncompte. The stored attributes then hold the number in international
 * form, which Moncompte displays along with the email.
 */
package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.standin.StandInFolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Change phone and insurer in ModifyAssureurTelephone. */
@RunWith(RobolectricTestRunner.class)
public class ModifyAssureurTelephoneTest {

    @Before
    public void setUp() throws Exception {
        SignUpTest.freshStandIn();
    }

    @Test
    public void phoneAndInsurerGoToCognitoThenSqlite() throws Exception {
        SignUpTest.newUser("zoe@mail.fr", "Secret123");
        ModifyAssureurTelephone modify = Robolectric.setupActivity(ModifyAssureurTelephone.class);
        EditText phone = (EditText) modify.findViewById(R.id.phone);
        phone.setText("0798765432");
        modify.findViewById(R.id.next1).performClick();
        // A valid number is still refused while the spinner rests on its first entry, which shows
        // that the insurer check runs before any phone check.
        assertEquals("Merci de choisir un assureur", ShadowToast.getTextOfLatestToast());
        ((Spinner) modify.findViewById(R.id.spinner)).setSelection(4);
        // Spinner selection listeners run from a posted message, so the looper is idled for the
        // choice to register before the next click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        phone.setText("");
        modify.findViewById(R.id.next1).performClick();
        assertEquals("Merci de renseigner votre numéro de portable", ShadowToast.getTextOfLatestToast());
        phone.setText("0598765432");
        modify.findViewById(R.id.next1).performClick();
        // A 10-digit number starting with 05 is refused with the format message.
        assertEquals("Le numéro de téléphone doit commencer par 06 ou 07 et doit être composé de 10 chiffres",
                ShadowToast.getTextOfLatestToast());

        phone.setText("0798765432");
        modify.findViewById(R.id.next1).performClick();
        // The update completes asynchronously, so the test waits for the screen to finish rather
        // than checking right after the click.
        TestSupport.await(modify::isFinishing);
        assertEquals(Moncompte.class.getName(), shadowOf(modify).getNextStartedActivity().getComponent().getClassName());
        // The user pool file keys users by id, with the @ of the email written as %40.
        JSONObject attributes = StandInFolder.read("userpool.json").getJSONObject("users")
                .getJSONObject("zoe%40mail.fr").getJSONObject("attributes");
        // The leading 0 becomes +33, so 0798765432 is stored as +33798765432.
        assertEquals("+33798765432", attributes.getString("phone_number"));
        assertEquals("Generali", attributes.getString("custom:insurance"));
        Moncompte account = Robolectric.setupActivity(Moncompte.class);
        assertEquals("+33798765432", ((TextView) account.findViewById(R.id.telephonecompte)).getText().toString());
        assertEquals("Generali", ((TextView) account.findViewById(R.id.assureurCompte)).getText().toString());
        assertEquals("zoe@mail.fr", ((TextView) account.findViewById(R.id.emailcompte)).getText().toString());
    }
}
