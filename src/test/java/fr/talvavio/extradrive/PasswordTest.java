/*
 * Covers the password change in ModifyPass, reached two ways. From Moncompte, the static
 * ModifyPass.returnToLogin is set to false; from the login screen's forgotten-password link, it is
 * set to true and the current user is selected. The test then walks the forgotten path step by
 * step: a connection-failure toast, a code refused before any was mailed, a code mailed and read
 * back, a mismatch, a weak password and a wrong code refused asynchronously. It ends with success,
 * which logs the user out and returns to login, where only the new password works.
 */
package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Forgotten password from LoginActivity, or change from Moncompte, in ModifyPass. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * Assigned in the test before submit is first called, since submit reads its fields.
     */
    private ModifyPass pass;

    @Before
    public void setUp() throws Exception {
        SignUpTest.freshStandIn();
    }

    /**
     * Fills the code field and both new-password fields of pass, then clicks confirm; the caller
     * reads the outcome from the latest toast.
     */
    private void submit(String code, String p1, String p2) {
        ((EditText) pass.findViewById(R.id.old_pass)).setText(code);
        ((EditText) pass.findViewById(R.id.new_pass1)).setText(p1);
        ((EditText) pass.findViewById(R.id.new_pass2)).setText(p2);
        pass.findViewById(R.id.modfy_pass_ok_btn).performClick();
    }

    @Test
    public void forgottenPasswordIsChangedWithMailedCode() throws Exception {
        SignUpTest.newUser("zoe@mail.fr", "Secret123");
        Moncompte account = Robolectric.setupActivity(Moncompte.class);
        account.clickModPass(null);
        assertEquals(ModifyPass.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ModifyPass.returnToLogin);

        // Marks the session logged out before the login screen is created, since the
        // forgotten-password path starts from a logged-out state.
        new PreferencesManager(RuntimeEnvironment.getApplication()).setLoggedIn(false);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.login_forgot_pass).performClick();
        assertEquals(ModifyPass.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ModifyPass.returnToLogin);
        // The forgotten-password link selects the user from the stored email, whose id has the @
        // written as %40.
        assertEquals("zoe%40mail.fr", DatabaseHelper.currentUser.getUserId());

        pass = Robolectric.setupActivity(ModifyPass.class);
        // a failure that carries no message, as a lost connection gives
        pass.forgotPasswordHandler.onFailure(new RuntimeException());
        assertEquals("Erreur de connexion au serveur.", ShadowToast.getTextOfLatestToast());
        // Before a code has been requested, any code is refused at once with a toast that can be
        // read right after the click.
        submit("123456", "NewPass123", "NewPass123");
        assertEquals("Le code est invalide", ShadowToast.getTextOfLatestToast());
        pass.findViewById(R.id.receiveCode).performClick();
        // Sending the code is asynchronous, so the toast is awaited rather than read directly.
        SignUpTest.awaitToast("Le code a été envoyé à cette adresse: zoe@mail.fr");
        String code = TestSupport.lastMailedCode("zoe@mail.fr");
        submit(code, "NewPass123", "NewPass124");
        assertEquals("Les mots de passe ne correspondent pas", ShadowToast.getTextOfLatestToast());
        // With the mailed code and matching fields, an all-lowercase password is still refused
        // with a toast read right after the click, unlike the wrong-code refusal below.
        submit(code, "newpass123", "newpass123");
        assertEquals("Le mot de passe doit contenir au moins 1 chiffre et 1 lettre capitale.Il ne doit pas contenir d'espace.",
                ShadowToast.getTextOfLatestToast());
        // Picks a six-digit code sure to differ from the mailed one; this refusal arrives
        // asynchronously and has to be awaited.
        submit(code.equals("000000") ? "111111" : "000000", "NewPass123", "NewPass123");
        SignUpTest.awaitToast("Le code est invalide");
        submit(code, "NewPass123", "NewPass123");
        // Success finishes the screen, shows the reconnect toast, opens LoginActivity on this path
        // and clears the logged-in flag.
        TestSupport.await(pass::isFinishing);
        assertEquals("Mot de passe modifié. Merci de vous reconnecter.", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(pass).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new PreferencesManager(RuntimeEnvironment.getApplication()).isLoggedIn());

        // The old password no longer logs in, while the new one leads to MainActivity.
        LoginTest.logIn("zoe@mail.fr", "Secret123");
        SignUpTest.awaitToast("Mot de passe ou email incorrect");
        LoginActivity again = LoginTest.logIn("zoe@mail.fr", "NewPass123");
        TestSupport.await(again::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
