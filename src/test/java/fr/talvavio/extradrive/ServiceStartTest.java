package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/** At its start the tracking service uploads pending files and rolls the scores over to the new period. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File standIn;

    @Before
    public void setUp() throws Exception {
        standIn = TestSupport.freshStandIn();
        TripRecordingTest.resetService();
    }

    @After
    public void tearDown() throws Exception {
        TripRecordingTest.stopService();
    }

    @Test
    public void startUploadsPendingFilesAndRollsTheWeekOver() throws Exception {
        LoggedInUser.create(app); // scores of week 0, month 0: both roll over now
        new DatabaseHelper(app).updatePastille("none");
        // Each pending file holds its own relative path, so the content of an uploaded copy shows
        // which local file it came from.
        File[] pending = {pending("commande/" + LoggedInUser.EMAIL + ".json"), pending("scoresDetails/1.csv"), pending("rawData/1.csv")};

        // startCommand(0, 1) passes no flags and start id 1. Robolectric runs onStartCommand
        // directly, because it does not start services on its own.
        Robolectric.buildService(OBD_Sensors.class).create().startCommand(0, 1);
        // Polls for up to 30 s, idling the main looper, until all three files are gone and the
        // rolled-over week field is in the cloud item.
        TestSupport.await(() -> !pending[0].exists() && !pending[1].exists() && !pending[2].exists()
                && TripRecordingTest.cloudItem(app).has("scoreSemaineDerniere"));

        String bucket = "s3/YOUR_S3_BUCKET/uploads/";
        // The upload keys differ from the local paths: the scoresDetails and rawData files are put
        // under a folder named by the user's e-mail, while the commande file keeps its own name.
        assertEquals("commande/" + LoggedInUser.EMAIL + ".json",
                TripRecordingTest.read(new File(standIn, bucket + "commande/" + LoggedInUser.EMAIL + ".json")));
        assertEquals("scoresDetails/1.csv",
                TripRecordingTest.read(new File(standIn, bucket + "scoresDetails/" + LoggedInUser.EMAIL + "/1.csv")));
        assertEquals("rawData/1.csv", TripRecordingTest.read(new File(standIn, bucket + "rawData/" + LoggedInUser.EMAIL + "/1.csv")));
        assertFalse(pending[0].exists() || pending[1].exists() || pending[2].exists());

        // The rollover stores the week of the machine's calendar, so the expected value is read at
        // run time rather than fixed.
        int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        JSONObject item = TripRecordingTest.cloudItem(app);
        assertEquals(week, item.getInt("lastWeek"));
        // The week's score, distance and CO2 move into the SemaineDerniere fields. The current
        // week restarts at score -1 with no trips, and semaineMois becomes 1.
        assertEquals(72, item.getDouble("scoreSemaineDerniere"), 0);
        assertEquals(35.5, item.getDouble("distanceSemaineDerniere"), 0);
        assertEquals(4200, item.getDouble("co2SemaineDerniere"), 0);
        assertEquals(-1, item.getDouble("scoreSemaine"), 0);
        assertEquals(0, item.getDouble("trajetSemaine"), 0);
        assertEquals(1, item.getInt("semaineMois"));
        // The local database row must hold the same week as the cloud item, kept there as a
        // string.
        assertEquals(String.valueOf(week), new DatabaseHelper(app).getUserMap().get("lastWeek"));
        // this phone is the account's latest device: the pastille attribute is pushed
        TestSupport.await(() -> ModifySynchro.pastilleUpdated);
        assertEquals("none", LoggedInUser.attributes().getString("custom:pastille"));
    }

    /** A file waiting in the app's files folder, holding its own path. */
    private File pending(String path) throws Exception {
        // The parent folders are made first, because Files.write creates no folders and throws
        // when they are missing.
        File file = new File(app.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), path.getBytes("UTF-8"));
        return file;
    }
}
