package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.standin.StandInFolder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Trips recorded by the OBD_Sensors service, from GPS fixes and the pastille's advertisements. */
@RunWith(RobolectricTestRunner.class)
public class TripRecordingTest {

    static final String TABLE = "dynamodb/extradrive-mobilehub-1875029967-scores.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private File standIn;
    /** Every GPSLocationUpdates broadcast the service sent: its "Status", and the speed and distance shown. */
    final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        standIn = TestSupport.freshStandIn();
        resetService();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // freshStandIn has just cleared the broadcast singleton, so this receiver hears only this
        // test's broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("Status");
                statuses.add("GPS".equals(status) ? status + " " + intent.getStringExtra("Vitesse") + " "
                        + intent.getStringExtra("Distance") : status);
            }
        }, new IntentFilter("GPSLocationUpdates"));
    }

    @After
    public void tearDown() throws Exception {
        stopService();
    }

    @Test
    public void tripWithoutPastilleIsScoredStoredAndUploaded() throws Exception {
        LoggedInUser.create(app);
        new DatabaseHelper(app).updatePastille("none");
        // The boot broadcast only queues a start intent for the service. The test checks that
        // intent, then builds the service itself.
        new MyReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(OBD_Sensors.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        OBD_Sensors service = Robolectric.buildService(OBD_Sensors.class).create().startCommand(0, 1).get();
        OBD_Sensors.tripOngoing = true;
        LocationManager gps = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        // Fixes are sent only once the service reports GPS as active.
        TestSupport.await(() -> OBD_Sensors.gpsActive);
        long start = System.currentTimeMillis();
        // 80 fixes 15 m apart span 79 × 15 = 1185 m, shown as 1.2 km, and 15 m/s × 3.6 gives the
        // 54 km/h shown.
        drive(gps, start, 80, 15f);
        assertTrue(statuses.contains("GPS 54 1.2"));
        assertEquals("Trajet en cours", notificationText(934887569));
        OBD_Sensors.tripOngoing = false;
        // Clearing tripOngoing ends the trip. cloudItem returns an empty item until the row
        // exists, so optDouble gives NaN, which keeps the wait going until trajetSemaine is 1.
        TestSupport.await(() -> statuses.contains("stop") && cloudItem(app).optDouble("trajetSemaine") == 1);

        // 78 scored samples of 1 s at 15 m/s, steady: full marks
        assertEquals(100, ScoreTracker.scoreSemaine, 1e-9);
        // 78 scored samples × 15 m = 1170 m, which is 1.17 km.
        assertEquals(1.17, ScoreTracker.distanceSemaine, 1e-9);
        assertEquals("Pas de conseils pour l'instant.", ScoreTracker.conseilsGeneraux);
        // The trip's time is that of its first fix.
        assertEquals(start, OBD_Sensors.lastTripTime);
        assertFalse(OBD_Sensors.gpsActive);
        assertEquals("1.0", new DatabaseHelper(app).getUserMap().get("trajetSemaine"));
        assertEquals(100, cloudItem(app).getDouble("scoreSemaine"), 1e-9);
        String bucket = "s3/YOUR_S3_BUCKET/uploads/";
        String raw = read(new File(standIn, bucket + "rawData/" + LoggedInUser.EMAIL + "/" + start + ".csv"));
        // The raw file opens with the second fix, at start + 1000 ms, at 15.00 m/s.
        assertTrue(raw.startsWith("07," + (start + 1000) + ",15.00,0.00\n"));
        assertTrue(raw.contains("\n05,1,1,") && raw.contains("\n06,1,100.000000,"));
        String details = read(new File(standIn, bucket + "scoresDetails/" + LoggedInUser.EMAIL + "/" + start + ".csv"));
        assertEquals(6, details.split("\n").length);
        // The local files are removed after upload on another thread, so that deletion is awaited.
        TestSupport.await(() -> !new File(app.getFilesDir(), "rawData/" + start + ".csv").exists());
        assertFalse(new File(app.getFilesDir(), "scoresDetails/" + start + ".csv").exists());
    }

    @Test
    public void pastilleAdvertisementsKeepTheTripGoing() throws Exception {
        LoggedInUser.create(app);
        Robolectric.buildService(OBD_Sensors.class).create().startCommand(0, 1);
        BluetoothAdapter.LeScanCallback scan = TestSupport.scanCallback();

        // Major 0x0a01 with minor 0x0003 is not the user's pastille, so two loop rounds pass
        // without GPS starting.
        scan.onLeScan(null, -60, TestSupport.advertisement(0x0a, 0x01, 0x00, 0x03)); // another pastille
        awaitLoops(2);
        assertFalse(OBD_Sensors.gpsActive);
        scan.onLeScan(null, -60, TestSupport.advertisement(0x0a, 0x01, 0x00, 0x02)); // "0a:01:FF:FF:00:02"
        TestSupport.await(() -> OBD_Sensors.gpsActive);
        // Only the matching advertisement turns GPS on and posts the notification with id 0.
        assertEquals("Pastille d\u00e9tect\u00e9e", notificationText(0));
        awaitLoops(1);
        assertTrue(OBD_Sensors.gpsActive);
        assertFalse(statuses.contains("stop"));

        OBD_Sensors.lastMajorSeenTime -= 16 * 60 * 1000; // as if last seen 16 minutes ago
        // With the last sighting 16 minutes back, the worker loop ends the trip and broadcasts
        // "stop".
        TestSupport.await(() -> statuses.contains("stop"));
        assertFalse(OBD_Sensors.gpsActive);
    }

    private String notificationText(int id) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(id).extras.getString(Notification.EXTRA_TEXT);
    }

    /** Waits for this many more broadcasts: the worker loop sends one a round. */
    private void awaitLoops(int rounds) throws Exception {
        // The target is fixed before waiting, so broadcasts that arrive in the meantime count
        // toward it.
        int target = statuses.size() + rounds;
        TestSupport.await(() -> statuses.size() >= target);
    }

    /** Fixes one second apart, heading north at a steady speed (m/s), each handed to the service's listener. */
    static void drive(LocationManager gps, long start, int count, float speed) {
        for (int i = 0; i < count; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setTime(start + i * 1000L);
            // Elapsed realtime advances by exactly one second per fix, matching the wall-clock
            // times set above.
            fix.setElapsedRealtimeNanos(i * 1000000000L);
            fix.setSpeed(speed);
            // About 111000 m per degree of latitude, so each fix lies speed metres north of the
            // one before.
            fix.setLatitude(45 + i * speed / 111000.0);
            fix.setLongitude(5);
            // The fix goes to the listeners registered on the shadow, and idling runs their posted
            // work before the next fix is sent.
            shadowOf(gps).simulateLocation(fix);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The user's item in the stand-in scores table, empty when there is none. */
    static JSONObject cloudItem(Context context) {
        JSONObject items = StandInFolder.read(TABLE).optJSONObject(new PreferencesManager(context).getUid());
        // Returns an empty object instead of null, so callers can use has and optDouble without
        // checks.
        return items == null || !items.has(LoggedInUser.EMAIL) ? new JSONObject() : items.optJSONObject(LoggedInUser.EMAIL);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** The service's statics that outlive a test. */
    static void resetService() throws Exception {
        OBD_Sensors.tripOngoing = false;
        OBD_Sensors.gpsActive = false;
        OBD_Sensors.mustStop = false;
        OBD_Sensors.running = false;
        OBD_Sensors.lastMajorSeenTime = 0;
        OBD_Sensors.lastSpeedTime = 0;
        OBD_Sensors.lastTripTime = 0;
        ScoreTracker.pendingUpload = false;
        // sessionActive is set to true, unlike the other flags, which are cleared.
        ScoreTracker.sessionActive = true;
        MainActivity.syncFailed = false;
        ModifySynchro.pastilleUpdated = false;
    }

    /** Ends the service's worker loop as a logout does, and lets its last callbacks run. */
    static void stopService() throws Exception {
        new PreferencesManager(RuntimeEnvironment.getApplication()).setLoggedIn(false);
        // The worker loop clears running when it sees the logged-out state. The extra 300 ms that
        // follow keep idling the looper, so the loop's last posted callbacks run before the next
        // test.
        TestSupport.await(() -> !OBD_Sensors.running);
        long end = System.currentTimeMillis() + 300;
        TestSupport.await(() -> System.currentTimeMillis() > end);
    }
}
