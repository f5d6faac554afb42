package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.standin.StandInFolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Connectivity changes, and the device check that signs this phone out when another one is newer. */
@RunWith(RobolectricTestRunner.class)
public class WifiReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStandIn();
        TripRecordingTest.resetService();
        LoggedInUser.create(app);
    }

    @After
    public void tearDown() throws Exception {
        TripRecordingTest.stopService();
    }

    @Test
    public void connectivityChangeWithoutPingReplyChangesNothing() throws Exception {
        // /system/bin/ping does not exist on this machine: the server counts as unreachable
        ScoreTracker.pendingUpload = true;
        new WifiReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertTrue(ScoreTracker.pendingUpload);
        assertFalse(ModifySynchro.pastilleUpdated);
        assertFalse(StandInFolder.dir().toPath().resolve(TripRecordingTest.TABLE).toFile().exists());
        assertTrue(new PreferencesManager(app).isLoggedIn());
    }

    @Test
    public void newerDeviceSignsThisOneOutAndTheServiceSaysSo() throws Exception {
        LoggedInUser.addNewerDevice();
        List<String> statuses = new ArrayList<>();
        // The receiver is registered before the service starts, so a status sent while the service
        // is starting is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("Status"));
            }
        }, new IntentFilter("GPSLocationUpdates"));

        // the new week at the start makes the service update the scores, which checks the devices
        Robolectric.buildService(OBD_Sensors.class).create().startCommand(0, 1);
        // The status is waited for rather than read at once because the device check finishes
        // after startCommand returns.
        TestSupport.await(() -> statuses.contains("syncfail"));

        assertTrue(statuses.contains("syncfail"));
        assertTrue(MainActivity.syncFailed);
        PreferencesManager prefs = new PreferencesManager(app);
        assertFalse(prefs.isLoggedIn());
        // After sign-out the id token reads as an empty string rather than being absent.
        assertEquals("", prefs.getIdToken());
        assertFalse(ModifySynchro.pastilleUpdated);
    }
}
