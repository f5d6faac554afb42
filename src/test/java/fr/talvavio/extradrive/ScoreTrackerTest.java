/*
 * Feeds synthetic GPS fixes to ScoreTracker and checks how trips are scored: a speed class per fix
 * that settles only after 120 fixes, and lateral and longitudinal g from heading and speed
 * changes. It also checks that trips split on gaps over six minutes and drop short segments, that
 * the week and eco scores are weighted by driving time and compensated CO2, and that weeks and
 * months roll over. ScoreTracker keeps its totals in static fields, so setUp restores an empty
 * current week before each test, and tests set the fields directly to arrange a history. One test
 * also reads a pastille id into beacon major and minor values through OBD_Sensors.
 */
package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.location.Location;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/** The rules trips are scored by (ScoreTracker) and the pastille id is read by (OBD_Sensors). */
@RunWith(RobolectricTestRunner.class)
public class ScoreTrackerTest {

    /**
     * Read once when the class loads; fixes are timed from here, and WEEK and MONTH are the
     * current period.
     */
    private static final long T0 = System.currentTimeMillis();
    private static final int WEEK = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
    /**
     * Calendar.MONTH counts from 0, hence the plus one to get 1 to 12.
     */
    private static final int MONTH = Calendar.getInstance().get(Calendar.MONTH) + 1;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStandIn();
        newWeek();
        // Matching the current week and month keeps processTrip from rolling the period over,
        // unless a test changes these values.
        ScoreTracker.lastWeek = WEEK;
        ScoreTracker.lastMonth = MONTH;
        ScoreTracker.semaineMois = 1;
        ScoreTracker.scoreMoyenne = 0;
        // With a rate of 100, a trip's CO2 in grams is 100 times its km: 1.17 km gives 117 g in
        // the week-score test.
        ScoreTracker.co2Rate = 100;
        ScoreTracker.co2Compense = 0;
        ScoreTracker.co2Solde = 0;
        ScoreTracker.resetAdviceFlags();
        // processTrip sets OBD_Sensors.lastTripTime to the first fix of the last counted segment,
        // so it is cleared here.
        OBD_Sensors.lastTripTime = 0;
    }

    /** A week without trips yet. */
    private static void newWeek() {
        // A value of -1 marks a week with no scored trip, the same value a new account's score map
        // holds.
        ScoreTracker.scoreSemaine = -1;
        ScoreTracker.ecoSemaine = -1;
        ScoreTracker.heureSemaine = 0;
        ScoreTracker.trajetSemaine = 0;
        ScoreTracker.distanceSemaine = 0;
        ScoreTracker.co2Semaine = 0;
    }

    @Test
    public void speedClassIsKeptOnlyAfter120StableFixes() {
        ScoreTracker tracker = new ScoreTracker();
        // Sends 120 fixes at 60 km/h, converted to m/s by dividing by 3.6; all of them are still
        // class 0.
        long last = drive(tracker, T0, 120, 60 / 3.6f);
        assertEquals(Collections.nCopies(120, 0), tracker.speedClasses);
        add(tracker, last + 1000, 60 / 3.6f, 0);
        // The 121st fix settles the class, and every earlier entry is rewritten to it, giving 121
        // copies of class 2.
        assertEquals(Collections.nCopies(121, 2), tracker.speedClasses);
        add(tracker, last + 2000, 100 / 3.6f, 0); // one fast fix barely moves the smoothed speed
        assertEquals(2, (int) tracker.speedClasses.get(121));

        // Each row gives km/h, the number of fixes and the expected class of the first fix. 30
        // km/h gives class 1 and 100 km/h gives class 3, while 3 km/h reads as stopped, class 5,
        // only after more than 300 fixes.
        int[][] kmhFixesClass = {{30, 121, 1}, {100, 121, 3}, {3, 300, 0}, {3, 301, 5}}; // stopped: after 300
        for (int[] c : kmhFixesClass) {
            ScoreTracker other = new ScoreTracker();
            drive(other, T0, c[1], c[0] / 3.6f);
            assertEquals(c[2], (int) other.speedClasses.get(0));
        }
    }

    @Test
    public void gForcesComeFromSpeedChangesAndSteadyTurns() {
        ScoreTracker tracker = new ScoreTracker();
        // Location bearings are in degrees, so 0.3 rad is converted before being set.
        float turned = (float) Math.toDegrees(0.3);
        add(tracker, T0, 10, 0);
        add(tracker, T0 + 1000, 10, 0);
        add(tracker, T0 + 2000, 10, turned);
        add(tracker, T0 + 3000, 5, turned);
        add(tracker, T0 + 4000, 5, turned);
        // 0.3 rad in 1 s at 10 m/s: 3 m/s² sideways; 10 to 5 m/s in 1 s: -5 m/s²
        assertEquals(0, tracker.lateralG.get(0), 1e-6);
        // Lateral g appears only at index 1, where the new heading held on the following fix;
        // dividing by 9.81 expresses it in g.
        assertEquals(3 / 9.81, tracker.lateralG.get(1), 1e-6);
        assertEquals(0, tracker.lateralG.get(2), 1e-6);
        // Five fixes give three longitudinal values, and the slowdown appears only in the last
        // one.
        assertEquals(Arrays.asList(0.0, 0.0, -5 / 9.81), tracker.longitudinalG);
        // Total g at index 2 is the magnitude of a lateral 0 and a longitudinal -5/9.81.
        assertEquals(5 / 9.81, tracker.totalG.get(2), 1e-9);

        ScoreTracker swerve = new ScoreTracker(); // a heading off for one fix only is taken as noise
        add(swerve, T0, 10, 0);
        add(swerve, T0 + 1000, 10, turned);
        add(swerve, T0 + 2000, 10, 0);
        add(swerve, T0 + 3000, 10, 0);
        assertEquals(Arrays.asList(0.0, 0.0), swerve.lateralG);
    }

    @Test
    public void gapOverSixMinutesSplitsTheTripAndShortSegmentsAreDropped() {
        // 29 samples, a 400 s gap, then 78 samples of 1 s at 15 m/s: only the second part counts
        ScoreTracker tracker = new ScoreTracker();
        // drive returns the last fix time, T0 + 29 s here, so the second part starts 400 s after
        // it, past the six-minute limit of 360 s.
        long second = drive(tracker, T0, 30, 15) + 400000;
        drive(tracker, second, 80, 15);
        process(tracker);
        assertEquals(1, ScoreTracker.trajetSemaine, 0);
        // lastTripTime is the first fix of the kept segment, not of the dropped one.
        assertEquals(second, OBD_Sensors.lastTripTime);
        // 78 × 15 m = 1170 m, stored in km.
        assertEquals(1.17, ScoreTracker.distanceSemaine, 1e-9);
        // heureSemaine gains the 77 s of the kept segment.
        assertEquals(77, ScoreTracker.heureSemaine, 1e-9);

        // two equal drives with a hard brake each, split by a gap, score the same as one
        newWeek();
        tracker = new ScoreTracker();
        long last = driveWithBrake(tracker, T0, 30);
        driveWithBrake(tracker, last + 400000, 31);
        process(tracker);
        // A single 0.6 value among 68 samples gives an RMS of 0.6/√68 ≈ 0.0728, so smoothness is 1
        // − 2.5 × 0.0728 ≈ 0.818.
        double smoothness = 1 - 2.5 * Math.sqrt(0.6 * 0.6 / 68);
        assertEquals(2, ScoreTracker.trajetSemaine, 0);
        // Two trips with the same smoothness give the same score as one: 25 + 25 × 1.818 ≈ 70.45.
        assertEquals(25 + 25 * (smoothness + 1), ScoreTracker.scoreSemaine, 1e-9);
        assertEquals(100 * smoothness, ScoreTracker.economique, 1e-9);
        // Each trip adds 39 × 15 m and 29 × 9 m, written in km: 0.585 + 0.261 = 0.846 km per trip.
        assertEquals(2 * (39 * 0.015 + 29 * 0.009), ScoreTracker.distanceSemaine, 1e-9);
        String[] braking = app.getResources().getStringArray(R.array.conseilFreinage);
        // Entries 2 and 3 of conseilFreinage appear once, even though both trips braked hard.
        assertEquals(braking[2] + braking[3], ScoreTracker.conseilsGeneraux); // all class 2 after 121 fixes

        // 78 samples at 3 m/s make 0.234 km: too short to count
        newWeek();
        tracker = new ScoreTracker();
        drive(tracker, T0, 80, 3);
        process(tracker);
        // A segment this short adds no trip.
        assertEquals(0, ScoreTracker.trajetSemaine, 0);
    }

    @Test
    public void weekScoreIsWeightedByDrivingTimeAndEcoScoreByCompensatedCo2() {
        ScoreTracker.scoreSemaine = 70;
        ScoreTracker.economique = 40;
        ScoreTracker.heureSemaine = 200;
        ScoreTracker.co2Semaine = 83;
        ScoreTracker.co2Compense = 50;
        ScoreTracker.semaineMois = 2;
        ScoreTracker.scoreMoyenne = 60;
        ScoreTracker tracker = new ScoreTracker();
        drive(tracker, T0, 80, 15); // 77 s of steady driving: 100 points, 1.17 km, 117 g of CO2
        process(tracker);

        // 77 s at 100 points and the stored 200 s at 70 give (7700 + 14000) / 277 = 21700 / 277 ≈
        // 78.3.
        assertEquals((100 * 77 + 70 * 200) / 277.0, ScoreTracker.scoreSemaine, 1e-9);
        double economique = (100 * 77 + 40 * 200) / 277.0;
        assertEquals(economique, ScoreTracker.economique, 1e-9);
        // The stored 83 g plus 117 g for this trip.
        assertEquals(200, ScoreTracker.co2Semaine, 1e-9);
        // Compensated CO2 closes part of the gap to 100: 50 g out of 200 g moves the eco score a
        // quarter of the way up.
        assertEquals(economique + (100 - economique) * 50 / 200, ScoreTracker.ecoSemaine, 1e-9);
        // The global score is the mean of this week's score and the stored mean of 60.
        assertEquals((ScoreTracker.scoreSemaine + 60) / 2, ScoreTracker.scoreGlobal, 1e-9);
        assertEquals(277, ScoreTracker.heureSemaine, 1e-9);
    }

    @Test
    public void tripInANewWeekOrMonthRollsTheScoresOver() {
        // WEEK % 52 + 1 never equals the current week (52 wraps to 1, 53 gives 2), so the trip
        // triggers a rollover.
        ScoreTracker.lastWeek = WEEK % 52 + 1;
        ScoreTracker.scoreSemaine = 82;
        ScoreTracker.semaineMois = 3;
        ScoreTracker.scoreMoyenne = 70;
        ScoreTracker.distanceSemaine = 40;
        ScoreTracker.freinageFlags.set(1, true); // last week's advice
        driveWithBrake(T0, 30);
        assertEquals(82, ScoreTracker.scoreSemaineDerniere, 0);
        assertEquals(40, ScoreTracker.distanceSemaineDerniere, 0);
        // Last week's 82 is folded into a mean over semaineMois weeks, (82 + 2 × 70) / 3 = 74, and
        // semaineMois then grows to 4.
        assertEquals((82 + 2 * 70) / 3.0, ScoreTracker.scoreMoyenne, 1e-9);
        assertEquals(4, ScoreTracker.semaineMois);
        assertEquals(1, ScoreTracker.trajetSemaine, 0);
        assertEquals(WEEK, ScoreTracker.lastWeek);
        // this trip's advice only: a hard brake in town
        assertEquals(app.getResources().getStringArray(R.array.conseilFreinage)[0], ScoreTracker.conseilsGeneraux);

        // a new month: the positive CO2 balance becomes the compensation, the means restart
        ScoreTracker.lastWeek = WEEK % 52 + 1;
        // Same wrap for the month, with 12 becoming 1.
        ScoreTracker.lastMonth = MONTH % 12 + 1;
        ScoreTracker.co2Solde = 20;
        ScoreTracker.co2Semaine = 500;
        driveWithBrake(T0, 30);
        double co2 = ScoreTracker.co2Semaine;
        assertEquals(500, ScoreTracker.co2SemaineDerniere, 0);
        assertEquals(20, ScoreTracker.co2Compense, 0);
        // After the month rollover, the balance restarts as minus the week's CO2 after this trip.
        assertEquals(-co2, ScoreTracker.co2Solde, 1e-9);
        assertEquals(1, ScoreTracker.semaineMois);
        assertEquals(0, ScoreTracker.scoreMoyenne, 0);
        double economique = ScoreTracker.economique;
        // With a compensation of 20, the eco score rises by 20/co2 of its gap to 100.
        assertEquals(economique + (100 - economique) * 20 / co2, ScoreTracker.ecoSemaine, 1e-9);
    }

    @Test
    public void serviceStartRollsTheStoredWeekOver() throws Exception {
        JSONObject user = new JSONObject().put("email", "a@b.fr").put("nickname", "A").put("sub", "s").put("pastille", "none")
                .put("co2V7", "100").put("activateScoreco", "1").put("phone_number", "+33600000000").put("insurance", "MAAF");
        JSONObject scores = new JSONObject();
        // Gives each listed score key the value "0", so the stored row holds all of them.
        for (String key : ("lastWeek lastMonth semaineMois trajetSemaine trajetJour trajetNuit heureSemaine heureSemaineMoyenne"
                + " heureSemaineDerniere heureNuit distanceSemaine distanceSemaineDerniere distanceSemaineMoyenne noteVirage"
                + " noteFreinage co2Semaine co2SemaineMoyenne scoreSemaine scoreSemaineDerniere scoreMoyenne economique"
                + " ecoSemaine ecoSemaineDerniere ecoMoyenne co2SemaineDerniere co2Compense co2Solde").split(" ")) {
            scores.put(key, "0");
        }
        DatabaseHelper db = new DatabaseHelper(app);
        db.replaceUserData(user, scores);
        ScoreTracker.lastWeek = WEEK % 52 + 1;
        ScoreTracker.scoreSemaine = 82;
        ScoreTracker.semaineMois = 3;
        ScoreTracker.scoreMoyenne = 70;
        db.refreshUserScores();
        ScoreTracker.freinageFlags.set(0, true); // last week's advice

        // The rollover moves 82 to last week, resets the week score to -1, folds it into the mean
        // (74) and clears the advice flags. It also saves lastWeek and scoreSemaineDerniere in the
        // row as strings, with 82 written as "82.0".
        ScoreTracker.checkPeriodRollover(app);
        assertEquals(82, ScoreTracker.scoreSemaineDerniere, 0);
        assertEquals(-1, ScoreTracker.scoreSemaine, 0);
        assertEquals((82 + 2 * 70) / 3.0, ScoreTracker.scoreMoyenne, 1e-9);
        assertEquals(String.valueOf(WEEK), db.getUserMap().get("lastWeek"));
        assertEquals("82.0", db.getUserMap().get("scoreSemaineDerniere"));
        assertFalse(ScoreTracker.freinageFlags.get(0));
    }

    @Test
    public void pastilleIdGivesMajorAndMinor() {
        // The first two groups form the major and the last two the minor, each read as hex, so
        // 12:34 gives 0x1234 and ab:78 gives 0xab78; the middle pair is not used.
        OBD_Sensors.pastilleId = "12:34:FF:FF:ab:78";
        OBD_Sensors.parseBeaconIds();
        assertEquals(0x1234, OBD_Sensors.expectedMajor);
        assertEquals(0xab78, OBD_Sensors.expectedMinor);
        OBD_Sensors.pastilleId = "none";
        // A value without hex groups, such as "none", throws instead of yielding ids.
        assertThrows(NumberFormatException.class, OBD_Sensors::parseBeaconIds);
    }

    /**
     * Builds a fix with the given time in ms, speed in m/s and bearing in degrees, and hands it to
     * the tracker with the application context.
     */
    private void add(ScoreTracker tracker, long time, float speed, float bearing) {
        Location fix = new Location("gps");
        fix.setTime(time);
        fix.setSpeed(speed);
        fix.setBearing(bearing);
        tracker.addLocation(fix, app);
    }

    /** Fixes one second apart at a steady speed (m/s); returns the time of the last. */
    private long drive(ScoreTracker tracker, long start, int count, float speed) {
        for (int i = 0; i < count; i++) {
            add(tracker, start + i * 1000L, speed, 0);
        }
        // For example, 30 fixes from T0 end at T0 + 29000 ms.
        return start + (count - 1) * 1000L;
    }

    /** 39 fixes at 15 m/s, then a hard brake to 9 m/s held for this many fixes; returns the time of the last. */
    private long driveWithBrake(ScoreTracker tracker, long start, int slowFixes) {
        drive(tracker, start, 39, 15);
        // The slow part starts at start + 39 s, one second after the last fast fix at start + 38
        // s, so there is no gap between the two parts.
        return drive(tracker, start + 39000, slowFixes, 9);
    }

    /** A whole trip of that kind, scored. */
    private void driveWithBrake(long start, int slowFixes) {
        ScoreTracker tracker = new ScoreTracker();
        driveWithBrake(tracker, start, slowFixes);
        process(tracker);
    }

    /** Scores the trip as a phone does that got each fix at its own time. */
    private void process(ScoreTracker tracker) {
        for (int i = 0; i < tracker.locations.size(); i++) {
            // Sets each fix's reception time equal to its own time. receptionTimes must already
            // hold one entry per location, because List.set does not grow the list.
            tracker.receptionTimes.set(i, tracker.locations.get(i).getTime());
        }
        tracker.processTrip(app);
    }
}
