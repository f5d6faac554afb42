/*
 * Runs a background Android service that decides when a drive starts and ends and records it. A
 * SyncTask loop, paced by short sleeps, checks the session and login; when a beacon id is stored
 * in pastilleId it runs a brief BLE scan for that beacon, otherwise it judges from tripOngoing and
 * recent GPS movement. Each pass posts a "start" or "stop" step that onProgressUpdate handles on
 * the main thread; "logout" and "serviceStop" steps also end the loop. Starting turns on GPS,
 * whose listener feeds ScoreTracker and broadcasts speed, time and distance. Stopping scores the
 * trip and turns GPS off, and while no trip runs it may push pending uploads to the cloud. State
 * is shared through static fields read by both threads.
 */
package fr.talvavio.extradrive;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Log;

import com.amazonaws.mobile.AWSMobileClient;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import io.fabric.sdk.android.Fabric;

public class OBD_Sensors extends Service {

    /**
     * Created in onCreate, so it is bound to the main thread's looper.
     */
    Handler handler;
    /**
     * Set by startSync and cleared by the "serviceStop" step; onCreate and onStartCommand check it
     * so that only one SyncTask loop is started.
     */
    private boolean syncStarted = false;
    public static String statusText;
    public static String lastMessage;
    public static Context appContext;
    /**
     * Filled by parseBeaconIds and compared with the major and minor values read from each
     * matching advertisement in the scan callback.
     */
    public static int expectedMajor;

    public static int expectedMinor;

    /**
     * Only read here: a nonzero value is shown as the "Dernier trajet" date in the trip
     * notification.
     */
    public static long lastTripTime=0;

    /**
     * Recomputed on each beacon-mode pass; when true and lastTripTime is set, the "start" step
     * shows the last-trip notification.
     */
    public static boolean sessionRecent=false;
    /**
     * Time of the last cloud sync attempt; the idle "stop" step only retries once more than three
     * minutes have passed.
     */
    private static long lastCheckTime=0;
    private static int notificationId = 934887569;

    /**
     * Last time a GPS fix reported at least 10 km/h; reset to 0 by stopLocationUpdates.
     */
    private static long lastMovingTime = 0;


    /**
     * Set once onDestroy has run; never cleared in this class.
     */
    public static boolean destroyed=false;
    
    private String logFileName = "log.txt";

    /**
     * True only after requestLocationUpdates succeeds, and false again after stopLocationUpdates;
     * the loop uses it to choose between starting GPS and scoring a finished trip.
     */
    public static Boolean gpsActive = false;

    private final IBinder binder = new ServiceBinder();
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;


    static File logFile = null;
    static Boolean running = false;
    static Boolean clearLogOnStart = false;
    static Boolean firstStart = true;
    static Intent lastIntent = null;
    /**
     * When true, the next loop pass sleeps one second, clears it and exits the loop.
     */
    static Boolean mustStop = false;

    /**
     * The value "none" (compared ignoring case) selects GPS-only mode; any other value selects
     * beacon mode and is parsed by parseBeaconIds.
     */
    public static String pastilleId = "none";


    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    public ScoreTracker tripManager = new ScoreTracker();

    private SyncTask syncTask;
    /**
     * Set when the "start" step turns on GPS; elapsed trip minutes are measured from it.
     */
    public static long tripStartTime = 0;

    /**
     * Read by the GPS-only branch of the loop and cleared by stopLocationUpdates.
     */
    public static boolean tripOngoing = false;

    private LocationManager locationManager;

    private LocationListener locationListener;

    private BluetoothAdapter.LeScanCallback scanCallback;

    public static String deviceName = "Radioland iBeacon";

    /**
     * Both times are kept in milliseconds: the last time the expected beacon was seen, and the
     * last fix at 15 km/h or more; the beacon-mode branch compares the time since each against its
     * limits.
     */
    public static long lastMajorSeenTime = 0;
    public static long lastSpeedTime = 0;


    /**
     * Converts a signed byte to 0 to 255 through its hex text: a negative byte such as -56 is
     * sign-extended to "ffffffc8", so the last two digits "c8" give 200, while 5 gives "5" and
     * parses as 5.
     */
    private int unsignedByte(byte value) {
        String hexValue = Integer.toHexString(value);
        if (hexValue.length() == 8) {
            hexValue = hexValue.substring(6);
        }
        return Integer.parseInt(hexValue, 16);
    }

    /**
     * Its handleMessage does nothing, so the start ids queued by onStartCommand are consumed
     * without effect.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    /**
     * Alert notification with sound, vibration, lights and high priority; it is posted under id 0,
     * so it does not replace the foreground notification that uses notificationId.
     */
    private void showNotification(String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.logo)
                .setContentTitle("ExtraDrive").setContentText(message).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH).setLights(Color.BLUE, 300, 100)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Intent activityIntent = new Intent(this, LoginActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(LoginActivity.class);
        stackBuilder.addNextIntent(activityIntent);
        // All three builders use request code 0 with the same LoginActivity intent, so they share
        // one PendingIntent, and FLAG_UPDATE_CURRENT refreshes it in place.
        PendingIntent activitypendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(activitypendingIntent);
        NotificationManager notificationService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationService.notify(0, builder.build());
    }

    /**
     * Running trip distance in kilometres, summed by the location listener and reset to 0 by the
     * "stop" step.
     */
    public double distanceKm=0;

    /**
     * Sends a local broadcast with action "GPSLocationUpdates"; the Status extra ("GPS", "stop" or
     * "syncfail") tells receivers which of the three senders it came from.
     */
    private void broadcastGpsUpdate(String speedValue,String timeValue,String distanceValue){
        Intent intent = new Intent("GPSLocationUpdates");

        intent.putExtra("Status","GPS");
        intent.putExtra("Vitesse",speedValue);
        intent.putExtra("Temps",timeValue);
        intent.putExtra("Distance",distanceValue);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * These hold the last formatted values and stay empty until the first fix of a trip; the
     * "start" step broadcasts zeros while any of them is empty.
     */
    private String elapsedMinutes="";
    private String speedKmh="";
    private String distanceText = "";

    /**
     * Posted under the same id as the foreground notification, so while the service is in the
     * foreground this replaces that notification's text instead of adding a second one.
     */
    private void showTripNotification(String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentText(message)
                .setSmallIcon(R.mipmap.logo)
                .setContentTitle("Extra Drive");

        Intent activityIntent = new Intent(this, LoginActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(LoginActivity.class);
        stackBuilder.addNextIntent(activityIntent);

        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationService.notify(notificationId, builder.build());
    }

    /**
     * Takes tokens 0 and 1 of the colon-separated pastilleId as the high and low bytes of the
     * major value, and tokens 4 and 5 as those of the minor value, all in hex. For tokens
     * "0A:1F:x:x:00:02" the major is 10*256+31 = 2591 and the minor is 2. Fewer than six tokens,
     * or a non-hex token, makes it throw.
     */
    public static void parseBeaconIds(){
        String[] parsedTokens = pastilleId.split(":");

        int majorHigh = Integer.parseInt(parsedTokens[0],16);
        int majorLow = Integer.parseInt(parsedTokens[1],16);

        int minorHigh = Integer.parseInt(parsedTokens[4],16);
        int minorLow = Integer.parseInt(parsedTokens[5],16);

        expectedMajor = (majorHigh * 256) + majorLow;
        expectedMinor = minorLow + (minorHigh * 256);
    }


    private void startForegroundNotification(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.logo)
                .setContentTitle("Extradrive").setContentText("ExtraDrive est actif");
        Intent activityIntent = new Intent(this, LoginActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(LoginActivity.class);
        stackBuilder.addNextIntent(activityIntent);
        PendingIntent activitypendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(activitypendingIntent);
        startForeground(notificationId,builder.build());
    }

    /**
     * cancelAll also removes the alert notification posted under id 0.
     */
    private void stopForegroundNotification(){
        NotificationManager notificationService = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationService.cancelAll();
        stopForeground(true);
    }

    private void broadcastStop(){
        Intent intent = new Intent("GPSLocationUpdates");

        intent.putExtra("Status","stop");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastSyncFail(){
        Intent intent = new Intent("GPSLocationUpdates");

        intent.putExtra("Status","syncfail");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * The loop runs in doInBackground on a parallel executor; each publishProgress step is handled
     * later on the main thread, so the GPS and notification changes it makes are not yet visible
     * when the loop goes on.
     */
    private class SyncTask extends AsyncTask<String, String, String> {


        OBD_Sensors service;

        public SyncTask(OBD_Sensors service) {
            this.service=service;
        }

        @Override
        protected void onProgressUpdate(String... progressValues) {

            // "top", sent on every pass, matches none of the branches below and changes nothing.
            String info = progressValues[0];


            if (info.equalsIgnoreCase("start")) {
                Log.e("SYNC", "START");

                if (sessionRecent) {

                    if (lastTripTime != 0) {
                        // Formatage de la date
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        // Uses whichever is later, the stored last trip time or the start of the
                        // current GPS session.
                        long t = Math.max(lastTripTime, tripStartTime);

                        Date checkDate = new Date(t);
                        String date = sdf.format(checkDate);

                        // Notification avec le premier texte fixe
                        showTripNotification("Dernier trajet: " + date);

                    }
                }

                // A trip is only started when GPS is off, so repeated "start" steps during a trip
                // just refresh the broadcast values.
                if (!gpsActive) {

                    Log.e("SYNC", "START LOC");
                    tripStartTime = System.currentTimeMillis();

                    if (!pastilleId.equalsIgnoreCase("none")) {
                        Log.e("SYNC", "LOC PASTILLE");
                        showNotification("Pastille d\u00e9tect\u00e9e");
                    } else {
                        // In beacon mode the foreground notification was already started in
                        // runSync, so only GPS-only mode starts it here.
                        startForegroundNotification();
                    }

                    showTripNotification("Trajet en cours");

                    // Start GPS
                    tripManager.reset();
                    service.startLocationUpdates();


                }
                // Afficher
                if (speedKmh.isEmpty() || elapsedMinutes.isEmpty() || distanceText.isEmpty()){
                    // Remplacer par 0
                    String distance="0.0";
                    String speed="0";
                    String temps="0";
                    broadcastGpsUpdate(speed,temps,distance);
                }
                else{
                    broadcastGpsUpdate(speedKmh,elapsedMinutes,distanceText);
                }
            }


            if (info.equalsIgnoreCase("stop")) {

                Log.e("SYNC", "STOP");

                // Reset values
                distanceKm=0;
                speedKmh="";
                elapsedMinutes="";
                distanceText="";

                // Update UIs
                String distance="0.0";
                String speed="0";
                String temps="0";
                service.broadcastGpsUpdate(speed,temps,distance);

                PreferencesManager mPreferencesManager = new PreferencesManager(getApplicationContext());

                // With GPS on, this "stop" ends a trip; with GPS off no trip is running and the
                // else branch only checks whether to sync.
                if (gpsActive) {
                    try {
                        // Calculate last time between user movement and major introduction
                        long ltMajor = Math.min(Math.abs(System.currentTimeMillis() - lastMajorSeenTime), 60 * 60 * 1000);
                        long ltSpeed = Math.min(Math.abs(System.currentTimeMillis() - lastSpeedTime), 2000 * 10 * 100);
                        Log.e("SYNC", "STOP LOC. Last Time: " + String.valueOf(ltMajor) + " LastUp10: " + String.valueOf(ltSpeed));
                    }
                    catch (Exception e){
                        Log.e("SYNC", "STOP LOC Exception");
                        e.printStackTrace();
                    }

                    service.stopLocationUpdates();

                    // In GPS-only mode the foreground notification is removed; in beacon mode it
                    // is kept and its text changed to the last trip date.
                    if (pastilleId.equalsIgnoreCase("none")) {
                        service.stopForegroundNotification();
                    } else if (lastTripTime != 0) {
                        // Formatage de la date
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                        Date checkDate = new Date(lastTripTime);
                        String date = sdf.format(checkDate);

                        showTripNotification("Dernier trajet: " + date);
                    }

                    broadcastStop();

                } else {


                    // In GPS-only mode with no trip, "stop" is posted on every pass, so the
                    // three-minute check below keeps syncToCloud from being called each time.
                    long currentTime = System.currentTimeMillis();

                    Log.e("STOP", String.valueOf(ScoreTracker.pendingUpload) + " " + String.valueOf(lastCheckTime));
                    boolean networkAvailable = false;


                    final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                    if (networkInfo != null) {
                        // Math.abs makes the gap positive either way; with lastCheckTime still 0
                        // the first check passes at once.
                        if (Math.abs(lastCheckTime - currentTime) > 3*60 * 1000) {
                            // Regarder si un upload est pending
                            if (ScoreTracker.pendingUpload) {
                                networkAvailable = true;
                            }
                        }
                    }


                    if (networkAvailable) {
                        lastCheckTime = currentTime;

                        ScoreTracker.syncToCloud(getApplicationContext());
                    }
                }

            }

            // Posted by the loop when ScoreTracker.sessionActive was false: it alerts the user,
            // marks them logged out and tells receivers with a "syncfail" broadcast.
            if (info.equalsIgnoreCase("logout")) {
                showNotification("Vous avez \u00e9t\u00e9 d\u00e9connect\u00e9.");

                PreferencesManager mPreferencesManager = new PreferencesManager(getApplicationContext());
                MainActivity.syncFailedBox =false;
                mPreferencesManager.setLoggedIn(false);

                broadcastSyncFail();

                stopForegroundNotification();

            }
            if (info.equalsIgnoreCase("serviceStop")) {
                syncStarted = false;
                Log.e("SYNC", "service stop");
                // Calls onDestroy directly, which scores any open trip, stops GPS and quits the
                // service looper.
                onDestroy();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return runSync(params);
        }

        protected String runSync(String... params) {

            PreferencesManager mPreferencesManager = new PreferencesManager(getApplicationContext());

            // In beacon mode the service goes to the foreground for the whole loop, not only
            // during trips.
            if (!pastilleId.equalsIgnoreCase("none")) {
                startForegroundNotification();
            }


            while (true) {
                try {

                    publishProgress(new String[]{"top"});
                    Log.e("SYNC",String.valueOf(mustStop));
                    // A false session flag is turned back to true before the logout step is
                    // posted, so the next loop started will not log out again at once.
                    if (!ScoreTracker.sessionActive) {
                        ScoreTracker.sessionActive=true;
                        MainActivity.syncFailed = true;
                        publishProgress(new String[]{"logout"});
                        Log.e("SYNC", "BREAK SESSION lastSucces");
                        break;
                    }

                    // Being logged out ends the loop quietly, with no logout notification.
                    boolean result = mPreferencesManager.isLoggedIn();

                    if (!result) {
                        Log.e("SYNC", "BREAK SESSION OFF");
                        break;
                    } else {


                        if (!pastilleId.equalsIgnoreCase("none")) {

                            // Short BLE scan window to look for the paired beacon
                            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                                bluetoothAdapter.enable();
                                try {
                                    Thread.sleep(1500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                bluetoothAdapter.startLeScan(scanCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // If starting the scan throws, the callback is rebuilt so that the
                                // next pass scans with a fresh one.
                                createScanCallback();
                            }

                            try {
                                // Scan window of 300 ms; matches found in it only update
                                // lastMajorSeenTime through the callback.
                                Thread.sleep(300);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                bluetoothAdapter.stopLeScan(scanCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        } else {
                            try {
                                Thread.sleep(600);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                        if (!mustStop) {

                            if (pastilleId.equalsIgnoreCase("none")) {

                                if (tripOngoing) {
                                    // 500*200 is 100,000 ms: any real epoch time is larger, while
                                    // the 0 set by stopLocationUpdates is not, so this checks that
                                    // a moving fix was seen in this trip.
                                    if (lastMovingTime > 500 * 200) {
                                        long timeDiff = Math.abs(lastMovingTime - System.currentTimeMillis());

                                        // 2,000,000 ms is about 33 minutes without a fix at 10
                                        // km/h or more before the trip is ended.
                                        if (timeDiff > 2000 * 10 * 100) { // Temps entre le dernier mouvement et maintenant
                                            // The trip is scored and reset here, on the background
                                            // thread, before "stop" turns GPS off on the main
                                            // thread.
                                            if (gpsActive) {
                                                tripManager.processTrip(getApplicationContext());
                                                ScoreTracker.updateScores(getApplicationContext());
                                                tripManager.reset();
                                            }
                                            publishProgress(new String[]{"stop"});

                                        } else {
                                            publishProgress(new String[]{"start"});
                                        }
                                    } else {
                                        publishProgress(new String[]{"start"});
                                    }
                                } else {
                                    if (gpsActive) {
                                        tripManager.processTrip(getApplicationContext());
                                        ScoreTracker.updateScores(getApplicationContext());
                                        tripManager.reset();
                                    }
                                    publishProgress(new String[]{"stop"});
                                }

                            } else {

                                // Calculate last time between user movement and major introduction
                                long ltMajor=Math.min(Math.abs(System.currentTimeMillis()-lastMajorSeenTime),60*60*1000);
                                // Each gap is capped, at 60 minutes and 2,000,000 ms. For example,
                                // a beacon last seen 20 minutes ago gives ltMajor of 1,200,000 ms.
                                long ltSpeed=Math.min(Math.abs(System.currentTimeMillis()-lastSpeedTime),2000*10*100);

                                // If both are past time boundaries, disconnect
                                if (ltMajor>15*60*1000 && (ltSpeed>10*60*1000||ltMajor>10*60*1000)) {
                                    if (gpsActive) {
                                        tripManager.processTrip(getApplicationContext());
                                        ScoreTracker.updateScores(getApplicationContext());
                                        tripManager.reset();
                                    }
                                    publishProgress(new String[]{"stop"});
                                }
                                else{
                                    publishProgress(new String[]{"start"});
                                }

                                // As above, this comes to the beacon being unseen for more than 5
                                // minutes; sessionRecent is then true only while GPS is still on.
                                if (ltMajor>5*60*1000 && (ltSpeed>2*60*1000||ltMajor>2*60*1000)) {
                                    if (gpsActive){
                                        sessionRecent=true;
                                    }
                                    else{
                                        sessionRecent=false;
                                    }
                                }
                                else{
                                    sessionRecent=false;
                                }
                            }
                        }
                        else{
                            Log.e("MUST STOP","ON");

                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                            // mustStop is cleared before the break so that a later loop does not
                            // exit on its first pass.
                            mustStop=false;
                            Log.e("SYNC","BREAK MUST");
                            Log.e("SYNC",String.valueOf(mustStop));
                            break;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SYNC","Breaking while");
                    // Any exception in a pass ends the loop after a two-second pause, which leads
                    // to serviceStop below.
                    try {
                        Thread.sleep(2 * 1000);
                    } catch (Exception ex) {

                        ex.printStackTrace();

                    }
                    break;
                }
            }


            // Reached after every exit from the loop; it resets syncStarted and runs onDestroy on
            // the main thread.
            publishProgress(new String[]{"serviceStop"});



            try {

                stopForegroundNotification();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";

        }


    }

    void startSync(){
        // The AWS client is set up before the loop can start any cloud sync.
        AWSMobileClient.initializeMobileClientIfNecessary(getApplicationContext());
        syncStarted = true;
        syncTask=new SyncTask(OBD_Sensors.this);
        // executeParallel keeps this long-running loop from blocking other AsyncTasks on the
        // serial executor.
        AsyncTaskCompat.executeParallel(syncTask, new String[]{""});
    }

    public void startLocationUpdates() {
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                try {

                    // 10 km/h is about 2.78 m/s, the unit getSpeed returns; fixes at or above it
                    // count as moving.
                    if (location.getSpeed() >= 10 * 1000.0 / 3600.0) {
                        lastMovingTime = System.currentTimeMillis();
                    }

                    // 15 km/h is about 4.17 m/s; lastSpeedTime feeds the ltSpeed gap in beacon
                    // mode.
                    if (location.getSpeed() >= 15 * 1000.0 / 3600.0) {
                        lastSpeedTime = System.currentTimeMillis();
                    }


                    tripManager.addLocation(location, getApplicationContext());

                    if (tripManager.locations.size() != 0) {

                        // The entry before the last one, or index 0 when fewer than two locations
                        // are held.
                        int indexBefore = Math.max(0, tripManager.locations.size() - 2);

                        long currentTime = location.getTime();
                        Location previous = tripManager.locations.get(indexBefore);
                        long previousTime = previous.getTime();
                        // Fix times are in milliseconds, so elapsed is in seconds.
                        double elapsed = (currentTime - previousTime) * 1e-3;

                        // Adds seconds times m/s, divided by 1000, in km: a 2 s gap at 20 m/s adds
                        // 0.04 km.
                        distanceKm += elapsed * location.getSpeed() * 1e-3;

                        double elapsedMs = System.currentTimeMillis() - tripStartTime;
                        // Rounded to whole minutes: 90,000 ms gives 1.5, shown as "2".
                        elapsedMinutes = String.format(Locale.US, "%.0f", elapsedMs / (60 * 1000.0));

                        // m/s times 3.6 gives km/h: 20 m/s is shown as "72".
                        speedKmh = String.format(Locale.US, "%.0f", location.getSpeed() * 3.6);

                        distanceText = String.format(Locale.US, "%.1f", distanceKm);

                        Log.d("temps",elapsedMinutes);
                        broadcastGpsUpdate(speedKmh, elapsedMinutes, distanceText);
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };


        // Only warns the user; the request below is still made even when GPS is off.
        if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            showNotification("Merci d'allumer la localisation.");
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Asks for GPS fixes at most every 100 ms, with no minimum distance.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, locationListener);
                gpsActive=true;
            }
            catch (Exception e){
                Crashlytics.logException(e);
                e.printStackTrace();
            }

        }
    }

    public void stopLocationUpdates() {

        // Without location permission nothing is reset here, and gpsActive, tripOngoing and
        // lastMovingTime keep their values.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (gpsActive) {
                try {
                    locationManager.removeUpdates(locationListener);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }

            }
            gpsActive = false;
            tripOngoing=false;
            lastMovingTime = 0;


        }
    }

    void createScanCallback(){
        // Recreated in onCreate and after a failed scan start; it runs on the Bluetooth callback
        // thread and writes only lastMajorSeenTime.
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, final byte[] bytes) {

                boolean beaconFound = true;
                try {
                    String hexIdByte;

                    // Compare the 16 identifier bytes of the advertisement with the expected ones
                    for (int index = 0; index < 16; index++) {
                        // The bytes at offsets 9 to 24 are compared in turn with the 16 entries of
                        // PastilleSignature.hexIds; negative bytes are cut to their last two hex
                        // digits and single digits get a leading 0.
                        hexIdByte = Integer.toHexString(bytes[index + 9]);

                        if (hexIdByte.length() == 8) {
                            hexIdByte = hexIdByte.substring(6);
                        } else if (hexIdByte.length() == 1) {
                            hexIdByte = "0" + hexIdByte;
                        }

                        if (!hexIdByte.equalsIgnoreCase(PastilleSignature.hexIds[index])) {
                            beaconFound = false;
                            break;
                        }

                    }
                } catch (Exception e) {
                    // A record shorter than 25 bytes throws here and is treated as not matching.
                    beaconFound = false;
                    e.printStackTrace();
                }
                if (beaconFound) {

                    try {

                        // Major and minor values follow the identifier
                        int majorHigh = unsignedByte(bytes[25]);
                        int majorLow = unsignedByte(bytes[26]);
                        int minorHigh = unsignedByte(bytes[27]);
                        int minorLow = unsignedByte(bytes[28]);

                        int major = majorHigh * 256 + majorLow;
                        int minor = minorHigh * 256 + minorLow;

                        if (expectedMajor == major && expectedMinor == minor) {
                            Log.e("MAJOR OK", Integer.toString(major) + "/" + Integer.toString(minor));
                            lastMajorSeenTime = System.currentTimeMillis();
                        }

                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            }
        };
    }



    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returned from onBind so that a bound client in the same process can get this service
     * instance.
     */
    public class ServiceBinder extends Binder {
        OBD_Sensors getService() {
            return OBD_Sensors.this;
        }
    }



    @Override
    public void onCreate() {
        // Crashlytics is set up first so that the exceptions logged by the steps below are
        // reported.
        Fabric.with(this,new Crashlytics());
        appContext=this.getApplicationContext();

        try {
            ScoreTracker.loadUserData(appContext);
        }
        catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        try {
            ScoreTracker.uploadAllFiles(this);
        }
        catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        running=true;
        mustStop=false;


        // The handler thread only serves ServiceHandler, whose messages do nothing.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_FOREGROUND);
        thread.start();

        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        handler=new Handler();
        // The scan callback must exist before startSync, because the loop scans with it.
        createScanCallback();

        try {
            ScoreTracker.checkPeriodRollover(getApplicationContext());
        }
        catch (Exception e){
            e.printStackTrace();
        }


        // syncStarted is false on a fresh instance, so this starts the loop at once;
        // onStartCommand then sees it set and does not start a second loop.
        if (!syncStarted){

            try {
                ScoreTracker.loadUserData(appContext);
                ScoreTracker.lastDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                tripManager.reset();
            }
            catch (Exception e){
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            startSync();
        }


    }

    @Override
    public void onDestroy() {
        try {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Any trip still in progress is scored before scanning and GPS are stopped.
        tripManager.processTrip(this);

        Log.d("SYNC","ONDESTROY");

        destroyed=true;
        ScoreTracker.updateScores(getApplicationContext());
        tripManager.reset();
        stopLocationUpdates();
        running=false;
        // Ends the handler thread started in onCreate.
        serviceLooper.quit();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!syncStarted) {
            running=true;
            mustStop=false;
            // Runs only when no loop is running, for example after the "serviceStop" step has
            // cleared syncStarted.
            ScoreTracker.loadUserData(appContext);
            ScoreTracker.lastDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            tripManager.reset();
            startSync();
        }
        if (clearLogOnStart) {
            logFile.delete();
        }
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        serviceHandler.sendMessage(msg);
        // The log file is only assigned on the first start of the process, and firstStart is then
        // cleared.
        if (firstStart) {
            logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),logFileName);

            try {
               firstStart = false;
            }
            catch (Exception e){
                Crashlytics.logException(e);
                e.printStackTrace();
            }

        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Log.e("ON TASK", "ON TASK");
    }

}
