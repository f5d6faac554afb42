package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** My account, vehicle / scoreco and pastille re-sync, for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStandIn();
        DatabaseHelper.currentUser = null;
        ScoreTracker.co2Rate = 0;
        LoggedInUser.create(RuntimeEnvironment.getApplication());
    }

    @Test
    public void accountShowsStoredDetailsAndOpensEditScreens() {
        Moncompte account = Robolectric.setupActivity(Moncompte.class);
        assertEquals(LoggedInUser.EMAIL, ((TextView) account.findViewById(R.id.emailcompte)).getText().toString());
        assertEquals("MAAF", ((TextView) account.findViewById(R.id.assureurCompte)).getText().toString());
        assertEquals("+33612345678", ((TextView) account.findViewById(R.id.telephonecompte)).getText().toString());

        LoggedInUser.click(account, "Modifier assureur");
        assertEquals(ModifyAssureurTelephone.class.getName(), next(account).getComponent().getClassName());
        ModifyPass.returnToLogin = true;
        LoggedInUser.click(account, "Modifier le mot de passe");
        Intent modifyPass = next(account);
        assertEquals(ModifyPass.class.getName(), modifyPass.getComponent().getClassName());
        ModifyPass pass = Robolectric.buildActivity(ModifyPass.class, modifyPass).setup().get();
        pass.onBackPressed();
        assertEquals(Moncompte.class.getName(), next(pass).getComponent().getClassName());
    }

    @Test
    public void scorecoSavesVehicleAndCo2() throws Exception {
        ModifyScoreco scoreco = openFromSettings("Scoréco", ModifyScoreco.class);
        assertEquals("120", ((EditText) scoreco.findViewById(R.id.CO2V7)).getText().toString());
        assertEquals("Essence", ((Spinner) scoreco.findViewById(R.id.spinnernrj)).getSelectedItem().toString());
        assertEquals("2 à 5 ans", ((Spinner) scoreco.findViewById(R.id.spinnerage)).getSelectedItem().toString());
        ((Spinner) scoreco.findViewById(R.id.spinnernrj)).setSelection(2);
        ((Spinner) scoreco.findViewById(R.id.spinnerage)).setSelection(3);
        ((EditText) scoreco.findViewById(R.id.CO2V7)).setText("135");
        scoreco.findViewById(R.id.nextscoreco).performClick();
        TestSupport.await(() -> shadowOf(scoreco).peekNextStartedActivity() != null);

        assertEquals(Parametres.class.getName(), next(scoreco).getComponent().getClassName());
        JSONObject attributes = LoggedInUser.attributes();
        assertEquals("Diesel", attributes.getString("custom:energieVehicule"));
        assertEquals("5 à 10 ans", attributes.getString("custom:ageVehicule"));
        assertEquals("135", attributes.getString("custom:co2V7"));
        assertEquals("1", attributes.getString("custom:activateScoreco"));
        Map<String, String> row = new DatabaseHelper(scoreco).getUserMap();
        assertEquals("Diesel", row.get("energieVehicule"));
        assertEquals("5 à 10 ans", row.get("ageVehicule"));
        assertEquals("135", row.get("co2V7"));
        assertEquals("1", row.get("activateScoreco"));
        assertEquals(135.0, ScoreTracker.co2Rate, 0);

        // an empty CO2 turns scoreco off; the untouched spinners keep the vehicle
        ModifyScoreco again = Robolectric.setupActivity(ModifyScoreco.class);
        ((EditText) again.findViewById(R.id.CO2V7)).setText("");
        again.findViewById(R.id.nextscoreco).performClick();
        TestSupport.await(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals("0", LoggedInUser.attributes().getString("custom:activateScoreco"));
        assertEquals("Diesel", LoggedInUser.attributes().getString("custom:energieVehicule"));
        assertEquals("5 à 10 ans", LoggedInUser.attributes().getString("custom:ageVehicule"));
        row = new DatabaseHelper(again).getUserMap();
        assertEquals("0", row.get("activateScoreco"));
        assertEquals("Diesel", row.get("energieVehicule"));
        assertEquals(0.0, ScoreTracker.co2Rate, 0);
    }

    @Test
    public void resyncRetriesAfterNotFoundThenStoresTheBeacon() throws Exception {
        ModifySynchro sync = openFromSettings("Synchroniser la pastille", ModifySynchro.class);
        sync.findViewById(R.id.synchroLE).performClick();
        AlertDialog notFound = TestSupport.shownDialog();
        notFound.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advertise(-60);

        TestSupport.await(() -> shadowOf(sync).peekNextStartedActivity() != null);
        assertEquals(Parametres.class.getName(), next(sync).getComponent().getClassName());
        assertEquals("01:02:FF:FF:03:04", LoggedInUser.attributes().getString("custom:pastille"));
        assertEquals("01:02:FF:FF:03:04", new DatabaseHelper(sync).getUserMap().get("pastille"));
    }

    @Test
    public void laterStoresNone() throws Exception {
        ModifySynchro sync = openFromSettings("Synchroniser la pastille", ModifySynchro.class);
        sync.findViewById(R.id.synchroLE).performClick();
        AlertDialog notFound = TestSupport.shownDialog();
        assertEquals("Plus tard", notFound.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        notFound.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        TestSupport.await(() -> shadowOf(sync).peekNextStartedActivity() != null);
        assertEquals(Parametres.class.getName(), next(sync).getComponent().getClassName());
        assertEquals("none", LoggedInUser.attributes().getString("custom:pastille"));
        assertEquals("none", new DatabaseHelper(sync).getUserMap().get("pastille"));
    }

    @Test
    public void returnLeavesOnceTheNotFoundDialogIsDismissed() throws Exception {
        ModifySynchro sync = openFromSettings("Synchroniser la pastille", ModifySynchro.class);
        sync.findViewById(R.id.synchroLE).performClick();
        TestSupport.shownDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        sync.findViewById(R.id.retourChoix3).performClick();
        assertEquals(Parametres.class.getName(), next(sync).getComponent().getClassName());
    }

    @Test
    public void moreRecentDeviceSignsThisOneOut() throws Exception {
        LoggedInUser.addNewerDevice();

        ModifySynchro sync = openFromSettings("Synchroniser la pastille", ModifySynchro.class);
        sync.findViewById(R.id.synchroLE).performClick();
        advertise(-60);

        TestSupport.await(() -> shadowOf(sync).peekNextStartedActivity() != null);
        assertEquals(Parametres.class.getName(), next(sync).getComponent().getClassName());
        assertFalse(new PreferencesManager(sync).isLoggedIn());
        assertEquals("", new PreferencesManager(sync).getIdToken());
        assertEquals(LoggedInUser.PASTILLE, LoggedInUser.attributes().getString("custom:pastille"));
        assertEquals(LoggedInUser.PASTILLE, new DatabaseHelper(sync).getUserMap().get("pastille"));
    }

    /** Opens Parametres, clicks the button and starts the screen it opens. */
    private static <T extends Activity> T openFromSettings(String button, Class<T> screen) {
        Parametres settings = Robolectric.setupActivity(Parametres.class);
        LoggedInUser.click(settings, button);
        Intent intent = next(settings);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands a pastille advertisement (major 0x0102, minor 0x0304) to the running scan. */
    private static void advertise(int rssi) throws Exception {
        TestSupport.scanCallback().onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), rssi,
                TestSupport.advertisement(1, 2, 3, 4));
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
