/*
 * Runs a Bluetooth LE scan for a pastille beacon, then either links the beacon to the signed-in
 * account or offers another try. The sync button starts BleSyncTask, which switches scanning on
 * and off in timed passes. Meanwhile scanCallback, which shares this activity's fields, keeps the
 * strongest matching beacon in pastilleId, major and minor. A found result goes through
 * connectUser, then checkLastDevice, then updatePastilleAttribute; these write the id to the
 * account and to the local DatabaseHelper, or sign the user out when another device was used last.
 * Each way out of this screen shown here opens Parametres.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.AWSConfiguration;
import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.DevicesHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;

import java.util.List;

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;

public class ModifySynchro extends Activity {
    /**
     * Holds "none" until scanCallback matches a beacon. The scan task compares against this value
     * to choose found or notFound, and updatePastilleAttribute sends it unchanged.
     */
    String pastilleId="none";
    /**
     * Set by scanCallback from record bytes 25-26 and 27-28 of the strongest beacon, read
     * big-endian.
     */
    int minor=0,major=0;
    ProgressDialog progressDialog;
    DatabaseHelper userSession;
    /**
     * While true, back and the return link request cancellation instead of leaving the screen.
     */
    boolean syncStarted=false;
    /**
     * Polled once per scan pass; when true the loop breaks and the task publishes exit.
     */
    boolean cancelRequested=false;
    boolean syncRunning=false;
    View cursorView;
    /**
     * Measured on the first layout pass; startBleSync moves the cursor back to cursorStartX.
     */
    int cursorWidth;
    float cursorStartX;
    private BleSyncTask syncTask;
    private TextView syncStatusView;
    private BluetoothAdapter.LeScanCallback scanCallback;
    /**
     * Starts far below any real RSSI, so the first matching beacon always wins; later matches
     * replace it only with a strictly higher reading.
     */
    int bestRssi=-10000;
    /**
     * Static, so it outlives this activity; connectUser resets it and only a successful account
     * attribute update sets it true.
     */
    static boolean pastilleUpdated = false;
    TextView backView;

    /**
     * Maps a signed byte to 0..255. toHexString sign-extends negatives to eight digits, so keeping
     * the last two drops the ff padding: (byte)0x9C gives "ffffff9c", then "9c", then 156, while 5
     * gives "5" and 5.
     */
    private int hexByteToInt(byte b){
        String byteStr=Integer.toHexString(b);
        if (byteStr.length()==8) byteStr=byteStr.substring(6);
        return Integer.parseInt(byteStr,16);
    }

    /**
     * Builds the stored id from the major and minor bytes with a fixed FF:FF middle. For example,
     * 0x01, 0x2A, 0xC3, 0x07 gives "01:2a:FF:FF:c3:07"; the bytes are lowercase because
     * toHexString emits lowercase.
     */
    private String formatBeaconId(byte b1,byte b2,byte b3,byte b4){
        return toHexByte(b1)+":"+toHexByte(b2)+":FF:FF:"+toHexByte(b3)+":"+toHexByte(b4);
    }

    /**
     * Uses the same unsigned trimming as hexByteToInt and pads single digits to two, so 7 gives
     * "07".
     */
    private String toHexByte(byte b){
        String r=Integer.toHexString(b);
        if (r.length()==8) {
            r=r.substring(6);
        }else if(r.length()==1){
            r="0"+r;
        }
        return r;
    }


    /**
     * Runs the timed scan off the UI thread and reports through publishProgress keywords
     * (moveCursor, found, notFound or exit), which onProgress handles on the UI thread.
     */
    private class BleSyncTask extends AsyncTask<String,String,String>{
        //outils ble
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ModifySynchro owner;

        public BleSyncTask(ModifySynchro parent){
            this.owner=parent;
        }

        /**
         * If the adapter is off, it asks to enable it and waits 1.5 s; any exception there is
         * swallowed and scanning goes ahead anyway.
         */
        protected String scanInBackground(String... params){
            //si Bluetooth est désactivé
            try {
                if (this.adapter.getState() == BluetoothAdapter.STATE_OFF) {
                    //tentative d'activation du BLE
                    this.adapter.enable();
                    Thread.sleep(1500);
                }
            }catch(Exception ee){

            }
            String r="sync";
            try {
                try{
                    // Stops any scan already running with the same callback before the loop starts
                    // its own.
                    this.adapter.stopLeScan(scanCallback);
                }catch (Exception e){
                    e.printStackTrace();
                }


                try{
                    int i=0;
                    Thread.sleep(300);
                    //boucle de scan : 21 passages
                    while (i<=20){

                        try {
                            this.adapter.startLeScan(scanCallback);
                        }catch(Exception e){}

                        // Cancel is checked after the start call, so a cancelled pass leaves a
                        // scan running until the stop after the loop.
                        if (cancelRequested) break;
                        i++;

                        //déplacement du curseur tous les 4 passages
                        if (i % 4 == 0) {
                            // i is incremented before this test, so moves happen at i = 4, 8, 12,
                            // 16 and 20. These five steps of cursorWidth/5 carry the cursor one
                            // full width over the 21 passes.
                            publishProgress("moveCursor");
                        }

                        // Each pass scans for 300 ms and then pauses for 300 ms, so a full run
                        // takes about 21 × 600 ms = 12.6 s, plus the first 300 ms wait.
                        Thread.sleep(300);

                        try{
                            this.adapter.stopLeScan(scanCallback);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        Thread.sleep(300);
                    }

                    // This last stop covers a break on cancel, which skips the stop inside the
                    // loop.
                    try{
                        this.adapter.stopLeScan(scanCallback);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                //pastille trouvée
                if (!cancelRequested){
                    // Found depends only on whether scanCallback replaced the "none" set by
                    // startBleSync; a cancel takes precedence and yields exit.
                    if (!pastilleId.equalsIgnoreCase("none")) {
                        publishProgress("found");
                    }else{
                        //non trouvée
                        publishProgress("notFound");
                    }
                }else{
                    publishProgress("exit");
                }
            }catch(Exception e){

                e.printStackTrace();
            }


            return r;
        }

        @Override
        protected String doInBackground(String... params)
        {
            return scanInBackground(params);
        }

        @Override
        protected void onProgressUpdate(String... s)
        {
            onProgress(s);
        }

        /**
         * Runs on the UI thread. Each keyword triggers its own branch, and the status label is
         * hidden once the scan has an outcome.
         */
        protected void onProgress(String... s){

            if (s[0].equalsIgnoreCase("found")){
                onPastilleSynced();
                syncStatusView.setVisibility(View.INVISIBLE);
            }

            if (s[0].equalsIgnoreCase("notFound")){
                showNotFoundDialog();
                syncStatusView.setVisibility(View.INVISIBLE);
            }

            if (s[0].equalsIgnoreCase("moveCursor")){
                moveCursor();
            }

            if (s[0].equalsIgnoreCase("exit")){
                // A cancelled scan leaves straight for Parametres without touching the account.
                Intent intent = new Intent(owner, Parametres.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Shows a toast, then hands off to connectUser, which continues the account work
     * asynchronously.
     */
    private void onPastilleSynced(){

        Toast.makeText(ModifySynchro.this, "Pastille synchronisée", Toast.LENGTH_LONG).show();
        connectUser();

    }

    /**
     * Finds the device key with the latest last-access time among up to 60 listed devices. If that
     * key is not this device, the user is signed out locally and sent to settings; otherwise the
     * pastille is saved.
     */
    private void checkLastDevice(){

        final String thisDevice = DatabaseHelper.currentUser.thisDevice().getDeviceKey();

        Log.e("ID device this", thisDevice);

        DatabaseHelper.currentUser.listDevicesInBackground(60, null, new DevicesHandler() {
            @Override
            public void onSuccess(List<CognitoDevice> devices) {

                Log.e("ID device", String.valueOf(devices.size()));

                long maxTimeStamp = 0L, currentTimestamp = 0L;
                String deviceName = "";

                // Keeps a running maximum with strict >, so ties keep the earlier device: times
                // 100, 250, 250 end with the second device. An empty list leaves deviceName empty,
                // which differs from any nonempty key, so the sign-out branch runs.
                for(int i=0; i<devices.size(); i++) {
                    Log.e("ID device", devices.get(i).getDeviceKey()+" "+devices.get(i).getLastAccessedDate());
                    currentTimestamp = devices.get(i).getLastAccessedDate().getTime();
                    deviceName = (currentTimestamp>maxTimeStamp) ? devices.get(i).getDeviceKey():deviceName;
                    maxTimeStamp = (currentTimestamp>maxTimeStamp) ? currentTimestamp:maxTimeStamp;
                }
                Log.e("ID/Last Device", deviceName);

                if (!thisDevice.equalsIgnoreCase(deviceName)) {
                    hideProgress();

                    // Another device was used more recently. The user is rebuilt from the stored
                    // email, signed out, cached credentials and the stored token are wiped, and
                    // the logged-in preference that MyReceiver checks is set false.
                    DatabaseHelper database = new DatabaseHelper(getApplicationContext());
                    ClientConfiguration clientConfiguration = new ClientConfiguration();
                    DatabaseHelper.currentUser = new CognitoUserPool(getApplicationContext(), "YOUR_USER_POOL_ID", "YOUR_APP_CLIENT_ID",
                            "YOUR_APP_CLIENT_SECRET", clientConfiguration, AWSConfiguration.AMAZON_COGNITO_REGION)
                            .getUser(database.getUserMap().get("email").replace("@", "%40"));

                    DatabaseHelper.currentUser.signOut();

                    final CognitoCachingCredentialsProvider credentialsProvider =
                            AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider();
                    credentialsProvider.clearCredentials();
                    credentialsProvider.clear();

                    PreferencesManager pm = new PreferencesManager(ModifySynchro.this.getApplicationContext());
                    pm.setIdToken("");
                    pm.setLoggedIn(false);
                    ScoreTracker.sessionActive = false;

                    openSettings();
                }

                else {
                    updatePastilleAttribute();
                }
            }
            @Override
            public void onFailure(Exception exception) {
                // A failed device listing is logged to Crashlytics and handled like the case where
                // this device was used last.
                Crashlytics.logException(exception);
                updatePastilleAttribute();
            }
        });
    }

    /**
     * Writes pastilleId to the account attribute custom:pastille. The local DatabaseHelper copy is
     * updated whether the call succeeds or fails, but pastilleUpdated is set only on success; both
     * outcomes close the progress dialog and open settings.
     */
    private void updatePastilleAttribute (){

        // Captured in a final local so the handlers store exactly the value that was sent.
        final String pastille = this.pastilleId;
        final CognitoUserAttributes updatedUserAttributes = new CognitoUserAttributes();
        updatedUserAttributes.addAttribute("custom:pastille", pastille);
        final UpdateAttributesHandler updateAttributesHandler = new UpdateAttributesHandler() {
            @Override
            public void onSuccess(List<CognitoUserCodeDeliveryDetails> attributesVerificationList) {

                hideProgress();
                ModifySynchro.this.userSession.updatePastille(pastille);
                ModifySynchro.pastilleUpdated = true;
                openSettings();
            }

            @Override
            public void onFailure(Exception exception) {
                Crashlytics.logException(exception);
                hideProgress();
                ModifySynchro.this.userSession.updatePastille(pastille);
                openSettings();
            }
        };

        DatabaseHelper.currentUser.updateAttributesInBackground(updatedUserAttributes, updateAttributesHandler);
    }

    /**
     * Must run before checkLastDevice, which reads DatabaseHelper.currentUser. The progress dialog
     * stays up until one of the handlers calls hideProgress.
     */
    private void connectUser () {

        DatabaseHelper database = new DatabaseHelper(getApplicationContext());
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        DatabaseHelper.currentUser = new CognitoUserPool(getApplicationContext(), "YOUR_USER_POOL_ID", "YOUR_APP_CLIENT_ID",
                "YOUR_APP_CLIENT_SECRET", clientConfiguration, AWSConfiguration.AMAZON_COGNITO_REGION)
                .getUser(database.getUserMap().get("email").replace("@", "%40"));
        pastilleUpdated = false;
        progressDialog.setMessage("Connexion en cours  ...");
        showProgress();
        checkLastDevice();
    }

    private void openSettings(){

        Intent intent = new Intent(this, Parametres.class);
        startActivity(intent);
        finish();
    }

    /**
     * The isShowing checks make a second show or hide call do nothing, since several callback
     * paths reach these.
     */
    private void showProgress(){
        if (!ModifySynchro.this.progressDialog.isShowing()){
            ModifySynchro.this.progressDialog.show();
        }
    }
    private void hideProgress(){
        if (ModifySynchro.this.progressDialog.isShowing()){
            ModifySynchro.this.progressDialog.dismiss();
        }
    }

    /**
     * Restores pastilleId, the cursor position and the status label before each run, including
     * retries from the not-found dialog. executeParallel runs the task on AsyncTask's thread-pool
     * executor rather than the serial one.
     */
    private void startBleSync(){
        pastilleId="none";
        cursorView.setX(cursorStartX);
        syncStatusView.setVisibility(View.VISIBLE);
        syncTask = new BleSyncTask(ModifySynchro.this);
        AsyncTaskCompat.executeParallel(syncTask, "sync");
    }
    //déplacer le curseur
    private void moveCursor(){
        // cursorWidth/5 is integer division, so a width of 403 gives 80 px steps.
        cursorView.animate().translationXBy(cursorWidth/5);
    }

    /**
     * Offers to skip, which saves "none" through connectUser, or to scan again.
     */
    private void showNotFoundDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml("<font color='#5C9CD5'><i>" +
                "<b>Aucune pastille détectée!</b>\n" +
                "Assurez vous qu'elle est allumée " +
                "et à proximité de votre téléphone.\n" +
                "Si vous n'avez pas encore de pastille, vous pouvez passer cette étape et synchroniser votre pastille plus tard.</i></font>"));
        builder.setNegativeButton(Html.fromHtml("<font color='#5C9CD5'>Plus tard</font>"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Both the static id on OBD_Sensors and this screen's copy become "none" before
                // connectUser sends that value to the account.
                OBD_Sensors.pastilleId = "none";
                pastilleId = "none";
                connectUser();
            }
        });
        builder.setPositiveButton(Html.fromHtml("<font color='#5C9CD5'>Synchroniser</font>"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                //lancement synchronisation
                startBleSync();
            }
        });
        // Closing the dialog without a choice leaves no scan running, so back, the return link
        // and the sync button work again as before the first scan.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                syncStarted = false;
                syncRunning = false;
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
    }
    @Override
    public void onBackPressed() {
        // During a scan, back only requests cancellation; the task then publishes exit and leaves
        // for Parametres itself.
        if (syncStarted){
            cancelRequested=true;
        }
        else
        {
            Intent intent = new Intent(this, Parametres.class);
            startActivity(intent);
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        OBD_Sensors.mustStop = true;
        super.onCreate(savedInstanceState);

        // Starts Crashlytics, which the Cognito handlers use to log their failures.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.syncro);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //outils d'animation
        cursorView = findViewById(R.id.barresyncrocursor);
        syncStatusView=(TextView)findViewById(R.id.synchroencours);
        syncStatusView.setVisibility(View.INVISIBLE);
        backView=(TextView)findViewById(R.id.retourChoix3);
        //dataBase
        this.progressDialog = new ProgressDialog(ModifySynchro.this);
        // Not cancelable, so the user cannot dismiss it while the Cognito calls run; only
        // hideProgress closes it.
        this.progressDialog.setCancelable(false);
        this.userSession = new DatabaseHelper(getApplicationContext());

        Button syncButton = (Button)findViewById(R.id.synchroLE);
        syncButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // syncRunning is reset only when the not-found dialog is cancelled, so the button
                // starts one scan; other retries go through the dialog.
                if (!syncRunning) {
                    syncRunning=true;
                    syncStarted = true;
                    startBleSync();
                }
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Follows the same rule as onBackPressed: cancel a running scan, otherwise leave.
                if (syncStarted){
                    cancelRequested=true;
                }
                else
                {
                    Intent intent = new Intent(ModifySynchro.this, Parametres.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        //evalue la taille du curseur en fonction de la taille de l'écran

        ViewTreeObserver vto=cursorView.getViewTreeObserver();
        if (vto.isAlive()){
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {

                                // Width and X are valid only after layout, so they are read on the
                                // first global layout, and the listener removes itself so it runs
                                // once.
                                cursorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                cursorWidth=cursorView.getWidth();
                                cursorStartX=cursorView.getX();

                            }
                        }
            );
        }

        // Called for each advertisement during the scan windows. A record matches when its 16
        // bytes at indexes 9 to 24 equal PastilleSignature.hexIds as two-digit hex, ignoring case;
        // the strongest match so far sets pastilleId, major and minor from bytes 25 to 28.
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                try {


                    boolean isPastille = true;

                    try {
                        for (int i = 0; i < 16; i++) {
                            // Uses the same unsigned, zero-padded formatting as toHexByte, so the
                            // strings line up with hexIds.
                            String hexByte = Integer.toHexString(scanRecord[i + 9]);
                            if (hexByte.length() == 8) {
                                hexByte = hexByte.substring(6);

                            } else if (hexByte.length() == 1) {
                                hexByte = "0" + hexByte;
                            }
                            boolean byteMatches = hexByte.equalsIgnoreCase(PastilleSignature.hexIds[i]);
                            Log.e("SCAN", hexByte + "/" + PastilleSignature.hexIds[i] + "/" + Boolean.toString(byteMatches));
                            if (!byteMatches) {
                                isPastille = false;
                                break;
                            }
                        }
                    } catch (Exception f) {
                        // A record shorter than 25 bytes throws here and counts as not a pastille.
                        f.printStackTrace();
                        isPastille = false;
                    }
                    Log.e("TROUVE", String.valueOf(isPastille));

                    //c'est une pastille et le rssi est le meilleur
                    if (isPastille) {
                        if (bestRssi < rssi) {
                            bestRssi = rssi;

                            int maj1 = hexByteToInt(scanRecord[25]);
                            int maj2 = hexByteToInt(scanRecord[26]);
                            int min1 = hexByteToInt(scanRecord[27]);
                            int min2 = hexByteToInt(scanRecord[28]);

                            // Reads each byte pair big-endian: bytes 0x01 and 0x2A give 1*256 + 42
                            // = 298.
                            major = maj1*256+maj2;
                            minor = min1*256+min2;

                            Log.e("MAJOR",Integer.toString(major)+"/"+Integer.toString(minor));

                            pastilleId= formatBeaconId(scanRecord[25], scanRecord[26], scanRecord[27], scanRecord[28]);


                        }
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
    }
}
