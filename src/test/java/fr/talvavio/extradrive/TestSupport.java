/*
 * Shared helpers for the Robolectric tests. freshStandIn must run first in each test: it makes a
 * new temp folder, publishes it through the aws.standin.dir property and rebuilds the AWS client
 * and the local broadcast singleton. lastMailedCode reads mail.txt from that same folder. await is
 * the one polling loop the other helpers build on: scanCallback and shownDialog both wait through
 * it. advertisement builds the byte record that the BLE scan callbacks are fed.
 */
package fr.talvavio.extradrive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.mobile.AWSMobileClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/** What every test needs: a fresh folder for the AWS stand-ins, the codes they "e-mail", waiting, and a pastille's advertisement. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Points the stand-ins at a new empty folder, makes the AWS client anew for this test's app, and drops
     * the local broadcast receivers of earlier tests' screens.
     */
    public static File freshStandIn() throws Exception {
        File dir = Files.createTempDirectory("aws-standin").toFile();
        System.setProperty("aws.standin.dir", dir.getPath());
        // AWSMobileClient keeps its instance in a static field. Clearing it by reflection makes
        // initializeMobileClientIfNecessary build a new client for this test's Application.
        Field instance = AWSMobileClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AWSMobileClient.initializeMobileClientIfNecessary(RuntimeEnvironment.getApplication());
        // LocalBroadcastManager's singleton keeps the receivers registered by earlier tests'
        // screens. Nulling mInstance makes the next getInstance return an empty manager.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        return dir;
    }

    /** The last code mailed to this address, or null. */
    public static String lastMailedCode(String email) throws Exception {
        File mail = new File(System.getProperty("aws.standin.dir"), "mail.txt");
        String code = null;
        if (mail.exists()) {
            List<String> lines = Files.readAllLines(mail.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line.startsWith(email + " ")) {
                    code = line.substring(email.length() + 1);
                }
            }
        }
        return code;
    }

    /** Idles the main looper until the condition holds, for up to 30 s (stand-in callbacks and the service's work come from other threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 1500 rounds with a 20 ms sleep give the 30 s limit. Each round first runs the work
        // posted to the main looper.
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle and check after the loop. The assertion fails with "timed out" if the
        // condition still does not hold.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    /** Waits for the callback of the running BLE scan; none is registered between two scan passes. */
    public static BluetoothAdapter.LeScanCallback scanCallback() throws Exception {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothAdapter.LeScanCallback[] callback = new BluetoothAdapter.LeScanCallback[1];
        await(() -> {
            try {
                // Any RuntimeException from the shadow is taken as no scan running yet, and
                // polling goes on.
                callback[0] = shadowOf(adapter).getSingleLeScanCallback();
            } catch (RuntimeException e) {
                // between two scan passes
            }
            return callback[0] != null;
        });
        return callback[0];
    }

    /** Waits for a dialog to show, as the scan screens' not-found dialog, and gives it back. */
    public static AlertDialog shownDialog() throws Exception {
        // Both checks are needed, because the latest dialog can be one from earlier that has
        // already been dismissed.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** An iBeacon advertisement with the pastille signature at bytes 9-24, then major and minor. */
    public static byte[] advertisement(int... majorMinor) {
        // Bytes 0-8 and 29 stay zero, bytes 9-24 hold the signature, 25-26 the major and 27-28 the
        // minor. majorMinor needs at least four values, or the loop throws
        // ArrayIndexOutOfBoundsException.
        byte[] record = new byte[30];
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) PastilleSignature.unsignedIds[i];
        }
        for (int i = 0; i < 4; i++) {
            record[25 + i] = (byte) majorMinor[i];
        }
        return record;
    }
}
