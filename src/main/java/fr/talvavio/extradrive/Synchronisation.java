/*
 * Pairs the user's Bluetooth LE "pastille". Once location permission is granted on Android M or
 * later, a background ScanTask scans for about six seconds. Meanwhile the scan callback keeps the
 * strongest advertisement whose bytes 9 to 24 match PastilleSignature.hexIds and builds pastilleId
 * from its bytes 25 to 28. The task reports to the UI thread through progress strings. On success
 * the id goes into the static user map and RegScoreco opens; otherwise a dialog offers to retry or
 * to skip with "none". The UI thread, the scan callback and the task all share the flags and
 * pastilleId.
 */
package fr.talvavio.extradrive;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.AsyncTaskCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class Synchronisation extends Activity {
    TextView returnLink;
    ProgressDialog progressDialog;
    /**
     * Once permissionGranted is set, back and the return link only raise exitRequested so the
     * running scan can stop itself. scanRequested keeps a second click from starting another scan.
     * Cancelling the not-found dialog clears both.
     */
    boolean         permissionGranted = false,
            exitRequested = false,
            scanRequested = false;
    private BluetoothAdapter.LeScanCallback scanCallback;
    DatabaseHelper  store;
    private TextView syncInProgressView;
    View cursorBar;
    int cursorWidth, minorValue, majorValue;
    float cursorStartX;
    String          pastilleId = "none";
    int requestCode= 0;
    /**
     * Starts below any real RSSI, so the first matching advertisement always wins the comparison
     * in the callback.
     */
    int bestSignal = -10000;
    private ScanTask scanTask;

    /**
     * Integer.toHexString sign-extends a negative byte to eight digits, so keeping the last two
     * gives its unsigned value: -1 becomes "ffffffff", then "ff", then 255, while 46 stays "2e",
     * then 46.
     */
    private int hexByteValue(final byte byteValue) {
        String statusStr = Integer.toHexString(byteValue);
        String hex = (statusStr.length() == 8 ? statusStr.substring(6) : statusStr);
        return Integer.parseInt(hex, 16);
    }

    /**
     * Joins four bytes around a fixed "FF:FF" middle. For example, bytes 1, 2, 10 and -1 give
     * "01:02:FF:FF:0a:ff"; the outer parts are lowercase because toHexByte builds them with
     * toHexString.
     */
    private String formatMacAddress(final byte n1, final byte n2, final byte n3, final byte n4) {
        return this.toHexByte(n1) + ":" + this.toHexByte(n2) + ":FF:FF:" + this.toHexByte(n3) + ":" + this.toHexByte(n4);
    }

    private void onPastilleDetected() {
        Toast.makeText(this, "Pastille détéctée", Toast.LENGTH_LONG).show();
        savePastilleAndContinue();
    }

    private boolean hasPermission(final String s) {
        return ContextCompat.checkSelfPermission(this, s) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the same trim as hexByteValue and also pads one-digit results, so 5 becomes "05", 0
     * becomes "00" and -1 becomes "ff".
     */
    private String toHexByte(final byte byteValue) {
        String statusStr = Integer.toHexString(byteValue);
        return (statusStr.length() == 8) ? statusStr.substring(6) : ((statusStr.length() == 1) ? ("0" + statusStr) : statusStr);
    }

    /**
     * Shared by the found path and the "later" choice; whatever pastilleId holds, including
     * "none", is written under "pastille" before this screen is replaced.
     */
    private void savePastilleAndContinue() {
        PreferencesManager sessionManager = new PreferencesManager(getApplicationContext());
        HashMap<String, String> userData = sessionManager.getUserStatic();
        userData.put("pastille", this.pastilleId);
        sessionManager.setUserStatic(userData);
        this.scanRequested = false;
        Intent intent = new Intent(this, RegScoreco.class);
        this.startActivity(intent);
        this.finish();
    }

    private void startSyncTask() {
        // Cleared first so that a value left from an earlier scan cannot be reported as found;
        // only the callback sets it again.
        this.pastilleId = "none";
        // Puts the cursor back at the X read during the first layout, since each scan moves it by
        // a full width.
        this.cursorBar.setX(this.cursorStartX);
        this.syncInProgressView.setVisibility(View.VISIBLE);
        scanTask = new ScanTask(this);
        // executeParallel runs the task on the thread pool; doInBackground does not read the
        // "sync" argument.
        AsyncTaskCompat.executeParallel(scanTask, new String[] { "sync" });
    }

    private void moveCursor() {
        // Moves by a fifth of the width, using integer division. The task asks for this at rounds
        // 4, 8, 12, 16 and 20, so over one full scan the bar travels its own width.
        this.cursorBar.animate().translationXBy(this.cursorWidth / 5);
    }

    private void showNotFoundDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(Html.fromHtml("<font color='#5C9CD5'><i><b>Aucune pastille détectée!</b>\nAssurez vous qu'elle est allumée et à proximité de votre téléphone.\nSi vous n'avez pas encore de pastille, vous pouvez passer cette étape et synchroniser votre pastille plus tard.</i></font>"));
        alertDialogBuilder.setNegativeButton(Html.fromHtml("<font color='#5C9CD5'>Plus tard</font>"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // Sets both the static OBD_Sensors id and this screen's id to "none", so the skip
                // is saved as no pastille.
                OBD_Sensors.pastilleId = "none";
                Synchronisation.this.pastilleId = "none";
                Synchronisation.this.savePastilleAndContinue();
            }
        });
        alertDialogBuilder.setPositiveButton(Html.fromHtml("<font color='#5C9CD5'>Synchroniser</font>"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // Retries with scanRequested and permissionGranted still true, so back and the
                // return link keep only flagging exit.
                Synchronisation.this.startSyncTask();
            }
        });
        // Closing the dialog without a choice leaves no scan running, so back, the return link
        // and the sync button work again as before the first scan.
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialogInterface) {
                Synchronisation.this.permissionGranted = false;
                Synchronisation.this.scanRequested = false;
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Only informs the user. OK does nothing, so the user has to tap the sync button again to
     * trigger a new permission request.
     */
    private void showLocationDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(Html.fromHtml("<font color='#5C9CD5'><i>Pour profiter d\'ExtraDrive et synchroniser votre pastille, merci d\'autoriser la localisation.</i></font>"));
        alertDialogBuilder.setNeutralButton(Html.fromHtml("<font color='#5C9CD5'>OK</font>"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
            }
        });
        alertDialogBuilder.create().show();
    }

    public void onBackPressed() {
        // While a scan may be running the activity is not left here; the task sees the flag and
        // publishes "exit", which opens Reg3.
        if (this.permissionGranted) {
            this.exitRequested = true;
        }
        else {
            this.startActivity(new Intent(this, Reg3.class));
            this.finish();
        }
    }

    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        Fabric.with(this, new Crashlytics());
        this.setContentView(R.layout.syncro);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.cursorBar = this.findViewById(R.id.barresyncrocursor);
        this.syncInProgressView = (TextView)this.findViewById(R.id.synchroencours);
        this.syncInProgressView.setVisibility(View.INVISIBLE);
        this.returnLink = (TextView)this.findViewById(R.id.retourChoix3);
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCancelable(false);
        this.store = new DatabaseHelper(this);
        ((Button)this.findViewById(R.id.synchroLE)).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Scanning starts only on API 23 and later; on older versions a click has no
                // effect.
                if (!Synchronisation.this.scanRequested) {
                    final String[] permissions = {
                            Manifest.permission.ACCESS_FINE_LOCATION};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Synchronisation.this.hasPermission(permissions[0])) {
                            Synchronisation.this.scanRequested = true;
                            Synchronisation.this.permissionGranted = true;
                            Synchronisation.this.startSyncTask();
                        }
                        else {
                            // The answer arrives in onRequestPermissionsResult, which starts the
                            // scan if the permission was granted.
                            Synchronisation.this.requestPermissions(permissions, Synchronisation.this.requestCode);
                        }
                    }
                }
            }
        });
        this.returnLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                if (Synchronisation.this.permissionGranted) {
                    Synchronisation.this.exitRequested = true;
                }
                else {
                    Intent intent = new Intent(Synchronisation.this, Reg3.class);
                    Synchronisation.this.startActivity(intent);
                    Synchronisation.this.finish();
                }
            }
        });
        // Width and X are known only after layout. The listener is removed after its first call,
        // because getX includes translation, and a later pass after the cursor moved would shift
        // the start position.
        final ViewTreeObserver viewTreeObserver = this.cursorBar.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                public void onGlobalLayout() {
                    Synchronisation.this.cursorBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    Synchronisation.this.cursorWidth = Synchronisation.this.cursorBar.getWidth();
                    Synchronisation.this.cursorStartX = Synchronisation.this.cursorBar.getX();
                }
            });
        }
        // Called for each advertisement seen. Any exception, such as a record shorter than 29
        // bytes, is caught, so that record is simply skipped.
        this.scanCallback = new BluetoothAdapter.LeScanCallback() {
            public void onLeScan(BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                boolean matches = true;
                try {
                    // Bytes 9..24 of the advertisement must equal the expected signature
                    for (int n = 0; n < 16; n++) {
                        // An index past the end of a short record lands here and counts as a
                        // mismatch.
                        try {
                            String hexByteStr = Integer.toHexString(scanRecord[n + 9]);
                            if (hexByteStr.length() == 8) {
                                hexByteStr = hexByteStr.substring(6);
                            }
                            else if (hexByteStr.length() == 1) {
                                hexByteStr = "0" + hexByteStr;
                            }
                            Log.e("SCAN", hexByteStr + "/" + Integer.toHexString(PastilleSignature.unsignedIds[n]));
                            // The comparison ignores case because toHexString gives lowercase
                            // while hexIds are uppercase.
                            final boolean byteMatches = hexByteStr.equalsIgnoreCase(PastilleSignature.hexIds[n]);
                            Log.e("SCAN", hexByteStr + "/" + PastilleSignature.hexIds[n] + "/" + Boolean.toString(byteMatches));
                            if (!byteMatches) {
                                matches = false;
                                break;
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            matches = false;
                            break;
                        }
                    }
                    Log.e("TROUVE", String.valueOf(matches));
                    // Keep the strongest matching signal
                    if (matches && Synchronisation.this.bestSignal < rssi) {
                        Synchronisation.this.bestSignal = rssi;
                        // Bytes 25 and 26 form a big-endian 16-bit major, and 27 and 28 form the
                        // minor. For example, 0x01 and 0x02 give 1*256+2 = 258.
                        final int major1 = Synchronisation.this.hexByteValue(scanRecord[25]);
                        final int major2 = Synchronisation.this.hexByteValue(scanRecord[26]);
                        final int minor1 = Synchronisation.this.hexByteValue(scanRecord[27]);
                        final int minor2 = Synchronisation.this.hexByteValue(scanRecord[28]);
                        Synchronisation.this.majorValue = major1 * 256 + major2;
                        Synchronisation.this.minorValue = minor1 * 256 + minor2;
                        Log.e("MAJOR", Integer.toString(Synchronisation.this.majorValue) + "/" + Integer.toString(Synchronisation.this.minorValue));
                        // Once this is no longer "none", doInBackground reports "found" when
                        // scanning ends.
                        Synchronisation.this.pastilleId = Synchronisation.this.formatMacAddress(scanRecord[25], scanRecord[26], scanRecord[27], scanRecord[28]);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * requestCode and grantResults are not read; the permission is checked again directly.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (!this.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            this.showLocationDialog();
        }
        else {
            this.scanRequested = true;
            this.permissionGranted = true;
            this.startSyncTask();
        }
    }

    /**
     * Scans in the background and reports to the UI thread through progress strings ("found",
     * "notFound", "moveCursor", "exit").
     */
    private class ScanTask extends AsyncTask<String, String, String>
    {
        /**
         * Holds the default adapter, read once at construction.
         */
        Synchronisation synchronisation;
        final BluetoothAdapter bluetoothAdapter;

        public ScanTask(final Synchronisation synchronisation) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            this.synchronisation = synchronisation;
        }

        @Override
        protected void onProgressUpdate(final String... values) {
            // Runs on the UI thread, which is why dialogs and activity changes happen here; each
            // publish carries a single string.
            if (values[0].equalsIgnoreCase("found")) {
                Synchronisation.this.onPastilleDetected();
                Synchronisation.this.syncInProgressView.setVisibility(View.INVISIBLE);
            }
            if (values[0].equalsIgnoreCase("notFound")) {
                Synchronisation.this.showNotFoundDialog();
                Synchronisation.this.syncInProgressView.setVisibility(View.INVISIBLE);
            }
            if (values[0].equalsIgnoreCase("moveCursor")) {
                Synchronisation.this.moveCursor();
            }
            if (values[0].equalsIgnoreCase("exit")) {
                final Intent intent = new Intent(Synchronisation.this, Reg3.class);
                Synchronisation.this.startActivity(intent);
                Synchronisation.this.finish();
            }
        }

        /**
         * If getDefaultAdapter returned null, every adapter call throws into one of the catches
         * and the result is "notFound". Each of the 21 rounds calls startLeScan again and ignores
         * failures, then sleeps 300 ms, giving about 6.3 s plus 300 ms before and after.
         */
        @Override
        protected String doInBackground(final String... params) {
            int i = 0;
            try {
                // enable() returns before the radio is up, hence the 1.5 s wait. Failures are
                // ignored and scanning is attempted anyway.
                if (this.bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    this.bluetoothAdapter.enable();
                    Thread.sleep(1500L);
                }
            }
            catch (Exception e) {}
            try {
                Thread.sleep(300L);
                while (i <= 20) {
                    try {
                        this.bluetoothAdapter.startLeScan(Synchronisation.this.scanCallback);
                    }
                    catch (Exception ex) {
                    }
                    // The flag is checked once per round, so a back press takes effect within
                    // about 300 ms, and stopLeScan below still runs.
                    if (Synchronisation.this.exitRequested) {
                        break;
                    }
                    ++i;
                    if (i % 4 == 0) {
                        this.publishProgress(new String[] { "moveCursor" });
                    }
                    Thread.sleep(300L);
                }
                try {
                    this.bluetoothAdapter.stopLeScan(Synchronisation.this.scanCallback);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                Thread.sleep(300L);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The outcome is decided only from pastilleId and exitRequested, and is delivered
                // through progress strings; the returned "sync" carries nothing.
                if (!Synchronisation.this.exitRequested) {
                    if (Synchronisation.this.pastilleId.equalsIgnoreCase("none")) {
                        this.publishProgress(new String[] { "notFound" });
                    }
                    else {
                        this.publishProgress(new String[] { "found" });
                    }
                    return "sync";
                }
                this.publishProgress(new String[] { "exit" });
                return "sync";
            }
            catch (Exception e) {
                e.printStackTrace();
                return "sync";
            }
        }
    }
}
