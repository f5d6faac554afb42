/*
 * Drives the home screen under Robolectric in three situations. A logged-in user sees stored
 * scores, gets the OBD_Sensors service started, sees live trip figures from "GPSLocationUpdates"
 * local broadcasts, can toggle a trip and can open the menu screens. A "syncfail" status raises a
 * notice whose confirm button returns to login, and a logged-out start goes to login at once. The
 * static flags the activity and service share are cleared before each test. Each intent check pops
 * the next started activity or service from the shadow's queue, so the assertions must follow the
 * order in which the app starts them.
 */
package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The home screen of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // OBD_Sensors and MainActivity keep these flags in static fields, which outlive a single
        // test in the same JVM. Without this reset, a trip left running or a sync failure flagged
        // by one test would change what the next one sees.
        TestSupport.freshStandIn();
        OBD_Sensors.tripOngoing = false;
        MainActivity.syncFailed = false;
        MainActivity.syncFailedBox = false;
    }

    @Test
    public void homeShowsScoresLiveTripAndLinks() throws Exception {
        LoggedInUser.create(RuntimeEnvironment.getApplication());
        MainActivity home = Robolectric.setupActivity(MainActivity.class);

        assertEquals("Score de la semaine : 72", text(home, R.id.main_score_semaine));
        assertEquals("Score moyen : 65", text(home, R.id.main_score_moyenne));
        assertEquals("Virages : -", text(home, R.id.main_note_virage));
        assertEquals("Distance de la semaine : 35.5 km", text(home, R.id.main_distance_semaine));
        // Creating the activity with a user present starts the OBD_Sensors service, whose class
        // name is read from the started-service queue.
        assertEquals(OBD_Sensors.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());

        Intent gps = new Intent("GPSLocationUpdates").putExtra("Status", "GPS")
                .putExtra("Vitesse", "54").putExtra("Temps", "12").putExtra("Distance", "8.3");
        LocalBroadcastManager.getInstance(home).sendBroadcast(gps);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so the text
        // views only change once the looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals("Vitesse : 54 km/h", text(home, R.id.main_vitesse));
        assertEquals("Temps : 12 min", text(home, R.id.main_temps));
        assertEquals("Distance : 8.3 km", text(home, R.id.main_distance));

        // The same button starts and stops a trip: the first click sets tripOngoing and relabels
        // the button, and the second click clears the flag.
        home.findViewById(R.id.main_trajet_btn).performClick();
        assertTrue(OBD_Sensors.tripOngoing);
        assertEquals("Arrêter le trajet", text(home, R.id.main_trajet_btn));
        home.findViewById(R.id.main_trajet_btn).performClick();
        assertFalse(OBD_Sensors.tripOngoing);

        // Each getNextStartedActivity call removes the intent it returns, so the three menu
        // choices are checked one after the other, in click order.
        LoggedInUser.click(home, "Mon compte");
        assertEquals(Moncompte.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        LoggedInUser.click(home, "Paramètres");
        assertEquals(Parametres.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        LoggedInUser.click(home, "Aide");
        assertEquals(Aide.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disconnectionNoticeLeadsToLogin() throws Exception {
        LoggedInUser.create(RuntimeEnvironment.getApplication());
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // Pops the service start made on creation so it does not linger in the shadow's queue.
        shadowOf(home).getNextStartedService();

        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("GPSLocationUpdates").putExtra("Status", "syncfail"));
        ShadowLooper.idleMainLooper();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog button's click reaches its listener through a message on the main looper, so
        // the looper must be idled before the login start can be seen.
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void loggedOutUserGoesToLogin() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // Without a user, the activity ends before starting the background service.
        assertNull(shadowOf(home).getNextStartedService());
    }

    /**
     * Reads the displayed text of the view with that id; a ClassCastException here means the id
     * does not belong to a TextView.
     */
    private static String text(MainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
