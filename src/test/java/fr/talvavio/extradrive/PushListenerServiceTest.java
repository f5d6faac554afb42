/*
 * Feeds push-message intents straight into PushListenerService and checks three results: a posted
 * notification, a "DisplayNotif" status on the "GPSLocationUpdates" local broadcast, and a
 * campaign event recorded for Pinpoint. A message with a title and a non-empty body that is not
 * marked silent gets all three, while a silent or bodiless one gets only the event. setUp
 * registers a receiver that collects every Status extra into statuses. pinpointEvents makes the
 * analytics client submit before reading the recorded events, one line per event.
 */
package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.mobile.AWSMobileClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push message delivered to PushListenerService. */
@RunWith(RobolectricTestRunner.class)
public class PushListenerServiceTest {

    /**
     * Filled by the receiver registered in setUp, in the order the broadcasts arrive.
     */
    private final List<String> statuses = new ArrayList<String>();
    /**
     * Folder returned in setUp; pinpointEvents reads pinpoint/events.txt under it.
     */
    private File standIn;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        standIn = TestSupport.freshStandIn();
        // gpsActive is a static field on OBD_Sensors, reset so that each test starts with it
        // false.
        OBD_Sensors.gpsActive = false;
        Context context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Collects the Status extra of every local "GPSLocationUpdates" broadcast sent while the
        // test runs.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                statuses.add(intent.getStringExtra("Status"));
            }
        }, new IntentFilter("GPSLocationUpdates"));
    }

    /**
     * Builds the intent a push provider would deliver, carrying the sender plus the Pinpoint
     * campaign, title, body and silent-push extras. It then runs the service's onCreate and
     * onStartCommand and idles the main looper, so posted work and local broadcasts are delivered
     * before the test checks.
     */
    private static void deliver(String campaign, String title, String body, String silent) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushListenerService.class)
                .putExtra("from", "123456")
                .putExtra("pinpoint.campaign.campaign_id", campaign)
                .putExtra("pinpoint.notification.title", title)
                .putExtra("pinpoint.notification.body", body)
                .putExtra("pinpoint.notification.silentPush", silent);
        Robolectric.buildService(PushListenerService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The campaign events Pinpoint recorded, once submitted. */
    private List<String> pinpointEvents() throws Exception {
        // The analytics client holds recorded events until submitEvents is called, so the file is
        // read only after this call.
        AWSMobileClient.defaultMobileClient().getPinpointManager().getAnalyticsClient().submitEvents();
        return Files.readAllLines(new File(standIn, "pinpoint/events.txt").toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void messageWithTitleAndBodyPostsNotificationAndDisplayNotif() throws Exception {
        deliver("c1", "Bravo", "Votre score progresse", "0");

        assertEquals(1, notifications.size());
        // The notification is looked up by the id 3 under which the service posts it.
        Notification notification = notifications.getNotification(3);
        assertEquals("Bravo", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Votre score progresse", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notification.contentIntent != null);
        // Exactly one local broadcast was sent, and it carried the Status "DisplayNotif".
        assertEquals("[DisplayNotif]", statuses.toString());
        List<String> events = pinpointEvents();
        assertEquals(1, events.size());
        assertTrue(events.get(0).contains("\"campaign_id\":\"c1\""));
        assertTrue(events.get(0).contains("\"from\":\"123456\""));
    }

    @Test
    public void silentOrBodilessMessagePostsNothingButReachesPinpoint() throws Exception {
        // A silentPush of "1" suppresses the notification even with a title and body; the next
        // delivery has an empty body with silentPush "0".
        deliver("c2", "Bravo", "Votre score progresse", "1");
        deliver("c3", "Bravo", "", "0");

        assertEquals(0, notifications.size());
        assertTrue(statuses.isEmpty());
        List<String> events = pinpointEvents();
        // Both messages are still recorded as campaign events, in delivery order.
        assertEquals(2, events.size());
        assertTrue(events.get(0).contains("\"campaign_id\":\"c2\""));
        assertTrue(events.get(1).contains("\"campaign_id\":\"c3\""));
    }
}
