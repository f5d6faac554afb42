/*
 * Handles each incoming GCM message. It reads the Pinpoint title, body and silent flag from the
 * bundle. For a non-silent message that has both texts, it stores them in OBD_Sensors, posts a
 * notification that opens LoginActivity, and sends a local broadcast so in-process listeners can
 * react. The bundle is then rewritten as a silent push and handed to Pinpoint's
 * NotificationClient, which receives the message for its campaign analytics.
 */
package fr.talvavio.extradrive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationClient;
import com.google.android.gms.gcm.GcmListenerService;

public class PushListenerService extends GcmListenerService {
    /**
     * Uses the action "GPSLocationUpdates" with Status "DisplayNotif", so only receivers
     * registered with LocalBroadcastManager in this process for that action get it; it is called
     * after notify(), so the notification already exists when they run.
     */
    private void sendDisplayNotifBroadcast() {
        Intent localIntent = new Intent("GPSLocationUpdates");
        localIntent.putExtra("Status", "DisplayNotif");
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.e("GCM before", data.toString());
        // Make sure the AWSMobileClient is initialized.
        AWSMobileClient.initializeMobileClientIfNecessary(getApplicationContext());
        NotificationClient notificationClient = AWSMobileClient.defaultMobileClient()
                .getPinpointManager()
                .getNotificationClient();


        // These "" defaults keep the checks below working when a key is absent or its read throws:
        // a missing title or body means no notification, and a missing flag counts as not silent.
        String title = "";
        String message = "";
        String silentPush ="";

        // Extract the values sent from Pinpoint
        try {
            title = data.getString("pinpoint.notification.title", "");
        } catch (Exception e) {
        }
        try {
            message = data.getString("pinpoint.notification.body", "");
        } catch (Exception e) {
        }
        try {
            silentPush = data.getString("pinpoint.notification.silentPush", "");
        } catch (Exception e) {
        }

        // Only the flag value "1", in any letter case, marks a silent push; any other value, such
        // as "0" or "", lets the notification path run.
        if (!(silentPush.equalsIgnoreCase("1"))){
            if (!title.isEmpty() && !message.isEmpty()) {
                // The body goes into statusText and the title into lastMessage, static fields that
                // other code can read once the broadcast below is sent.
                OBD_Sensors.statusText = message;
                OBD_Sensors.lastMessage = title;

                // Now create and show a notification
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.logo)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                // While OBD_Sensors.gpsActive is true, the notification is posted plain, with no
                // sound, vibration, lights, high priority or auto-cancel; otherwise all of these
                // are added.
                if (!OBD_Sensors.gpsActive) {notificationBuilder.setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setLights(Color.BLUE, 300, 100)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);}

                // Tapping the notification opens LoginActivity on top of its declared parent
                // stack; request code 0 with FLAG_UPDATE_CURRENT makes every message reuse and
                // update one PendingIntent rather than create a new one.
                Intent notificationIntent = new Intent(this, LoginActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

                // Adds the back stack for the Intent (but not the Intent itself)
                stackBuilder.addParentStack(LoginActivity.class);

                // Adds the Intent that starts the Activity to the top of the stack
                stackBuilder.addNextIntent(notificationIntent);

                // Gets a PendingIntent containing the entire back stack
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

                notificationBuilder.setContentIntent(pendingIntent);

                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(3, notificationBuilder.build());
                // The fixed id 3 passed to notify() makes each new message replace the previous
                // notification instead of adding another one.
                sendDisplayNotifBroadcast();
            }}

        // Pass the message received from GCM, and the message class to Pinpoint to compute/log
        // analytics on the message.
        try {
            // The flag is overwritten only after the local notification step, so the bundle
            // Pinpoint handles below always carries silentPush "1", while the check above used the
            // value that arrived.
            data.remove("pinpoint.notification.silentPush");
            data.putString("pinpoint.notification.silentPush","1");
        } catch (Exception e) {
        }
        final NotificationClient.CampaignPushResult pushResult = notificationClient.handleGCMCampaignPush(from, data, getClass());
        Log.e("GCM after", data.toString());
        if (!NotificationClient.CampaignPushResult.NOT_HANDLED.equals(pushResult)) {
            // The push notification was originated from Pinpoint.
            if (NotificationClient.CampaignPushResult.APP_IN_FOREGROUND.equals(pushResult)) {
                // The app was in the foreground when the notification arrived.

            }
        }
    }
}
