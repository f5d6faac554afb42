/*
 * Tests the Synchronisation screen's BLE scan with a shadow Bluetooth adapter. Advertisements are
 * pushed straight into the registered scan callback. setUp grants fine location, turns Bluetooth
 * on and makes one remote device that every record is reported from. The tests cover the choice of
 * the strongest matching pastille, the not-found dialog with its retry and later buttons, and the
 * back key once that dialog is gone. Results are read from PreferencesManager,
 * OBD_Sensors.pastilleId and the next started activity.
 */
package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The sign-up scan for the pastille's BLE advertisement. */
@RunWith(RobolectricTestRunner.class)
public class SynchronisationTest {

    private final PreferencesManager prefs = new PreferencesManager(RuntimeEnvironment.getApplication());
    private ShadowBluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        adapter = shadowOf(bluetooth);
        adapter.setState(BluetoothAdapter.STATE_ON);
        device = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        // pastilleId is a static of the service. It is cleared so that the "none" checked in the
        // later test cannot be left over from an earlier one.
        OBD_Sensors.pastilleId = "";
    }

    /** A pastille advertisement, with one signature byte changed when nearMiss. */
    private static byte[] record(boolean nearMiss, int... id) {
        byte[] record = TestSupport.advertisement(id);
        if (nearMiss) {
            // Byte 24 is the last of the 16 signature bytes at 9-24, so a near miss differs from a
            // real pastille in one byte only.
            record[24]++;
        }
        return record;
    }

    @Test
    public void syncStoresTheStrongestMatchingPastilleThenOpensRegScoreco() throws Exception {
        final Synchronisation activity = Robolectric.setupActivity(Synchronisation.class);
        activity.findViewById(R.id.synchroLE).performClick();
        BluetoothAdapter.LeScanCallback callback = TestSupport.scanCallback();

        // Only the -70, -50 and -90 records match. The -20 one is a near miss despite being
        // strongest, and the 20-byte one holds none of the signature. So -50 wins, and its major
        // 0x12 0x34 and minor 0xAB 0x78 give "12:34:FF:FF:ab:78".
        callback.onLeScan(device, -70, record(false, 0x00, 0x01, 0x00, 0x02));
        callback.onLeScan(device, -50, record(false, 0x12, 0x34, 0xAB, 0x78));
        callback.onLeScan(device, -20, record(true, 0x99, 0x99, 0x99, 0x99));
        callback.onLeScan(device, -90, record(false, 0x00, 0x03, 0x00, 0x04));
        callback.onLeScan(device, -10, new byte[20]);

        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("Pastille détéctée", ShadowToast.getTextOfLatestToast());
        assertEquals("12:34:FF:FF:ab:78", prefs.getUserStatic().get("pastille"));
        assertEquals(RegScoreco.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Once a pastille is chosen the scan is stopped, which leaves no callback registered.
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void noPastilleFoundOffersRetryThenLater() throws Exception {
        final Synchronisation activity = Robolectric.setupActivity(Synchronisation.class);
        activity.findViewById(R.id.synchroLE).performClick();
        BluetoothAdapter.LeScanCallback callback = TestSupport.scanCallback();
        // Only a near miss arrives, so the scan ends with the not-found dialog and starts no
        // activity.
        callback.onLeScan(device, -50, record(true, 0x12, 0x34, 0xAB, 0x78));

        AlertDialog first = TestSupport.shownDialog();
        assertTrue(shadowOf(first).getMessage().toString().contains("Aucune pastille détectée"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The positive button scans again; scanCallback waits until the new pass has registered
        // its callback.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.scanCallback();

        AlertDialog second = TestSupport.shownDialog();
        // The retry must show a new dialog instance, not the first one again.
        assertTrue(second != first);
        // The negative button sets the pastille to "none" both in the preferences and in the
        // service's static, then goes on to RegScoreco.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("none", prefs.getUserStatic().get("pastille"));
        assertEquals("none", OBD_Sensors.pastilleId);
        assertEquals(RegScoreco.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backLeavesOnceTheNotFoundDialogIsDismissed() throws Exception {
        Synchronisation activity = Robolectric.setupActivity(Synchronisation.class);
        activity.findViewById(R.id.synchroLE).performClick();
        // Cancelling dismisses the not-found dialog; after that, back leaves to Reg3 instead of
        // being taken by the dialog.
        TestSupport.shownDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        assertEquals(Reg3.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
