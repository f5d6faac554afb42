/*
 * Scores driving from a stream of GPS fixes and keeps a user's daily, weekly and monthly driving
 * statistics in static fields that are restored from the local database, appended to CSV files
 * under the app's files directory and pushed to a cloud table and storage bucket. Each fix given
 * to addLocation extends parallel per-trip lists of headings, speed classes and longitudinal and
 * lateral G values. processTrip then walks those lists, splits them into segments at long time
 * gaps, sums per-class counts and passes each large enough segment to computeSegment, which turns
 * the sums into sub-scores, rolls the day, week and month periods and folds the segment into the
 * weekly scores and advice. reset must empty the per-trip lists before the next trip, because
 * processTrip appends its six per-class slots. syncToCloud saves the static scores only when this
 * device is the account's most recently used one and signs the user out otherwise; failures set
 * pendingUpload so that addLocation retries.
 */
package fr.talvavio.extradrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.AWSConfiguration;
import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.DevicesHandler;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.models.nosql.ScoresDO;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

 /**
 * Manages the mobile score of a user
 */
public class ScoreTracker {
	//Score hebdomadaire et eco
	public static double noteVirage = 0;
	/**
	 * Weekly braking sub-score on a 0-100 scale, a driving-time-weighted mean of each segment's
	 * brake score; zeroed at each week change.
	 */
	public static double noteFreinage = 0;
	/**
	 * Monthly CO2 balance: each scored segment subtracts its CO2 estimate, and at a month change
	 * its positive part, capped at co2SoldeMax, becomes co2Compense before the balance restarts at
	 * zero.
	 */
	public static double co2Solde = 0;
	/**
	 * Lifts ecoSemaine toward 100 in proportion to co2Compense/co2Semaine, with the ratio capped
	 * at 1.
	 */
	public static double co2Compense = 0;
	
	//Mobile score and breakdown
	public static double distanceSemaine = 0;
	public static double distanceSemaineDerniere = 0;
	/**
	 * Running mean of scored segment distance in km, with trajetSemaine as the count.
	 */
	public static double distanceSemaineMoyenne = 0;
	/**
	 * Driving seconds of the previous week, copied from heureSemaine at the week change.
	 */
	public static double heureSemaineDerniere =0;
	public static double heureSemaineMoyenne =0;
	/**
	 * Seconds driven in segments whose start hour is 22 or later, or before 6.
	 */
	public static double heureNuit =0;
	public static double co2Semaine = 0;
	public static double co2SemaineDerniere =0 ;
	public static double co2SemaineMoyenne =0 ;
	/**
	 * Set to -1 at a week change, so the next segment replaces the value instead of blending with
	 * the old week's mean.
	 */
	public static double scoreSemaine = 0;
	public static double scoreSemaineDerniere =0;
	/**
	 * Mean of the current month's closed weeks, with semaineMois as the divisor; zeroed at a month
	 * change.
	 */
	public static double scoreMoyenne =0;
	/**
	 * Time-weighted mean over the week of each segment's total smoothness score times 100.
	 */
	public static double economique = 0;
	public static double ecoSemaine = 0;
	public static double ecoSemaineDerniere =0;
	public static double ecoMoyenne =0;
	/**
	 * Blend of the current week with the monthly mean, weighted as one week against semaineMois-1
	 * weeks.
	 */
	public static double ecoGlobal =0;
	public static double co2SoldeMax = 50000;

	//Vehicle CO2 rate and its low/high bounds
	public static double co2Rate = 0;
	/**
	 * loadUserData sets these to 0.8 and 1.2 times co2Rate; a rate of 120 gives 96 and 144.
	 */
	public static double co2Low = 0;
	public static double co2High = 0;
	public static double scoreGlobal = 0;
	/**
	 * Week of year of the last rollover; any difference from the current week, including the drop
	 * at a year change, counts as a new week.
	 */
	public static int lastWeek = 0;
	public static int lastMonth = 0;
	/**
	 * Divisor for the monthly means: set to 1 at a month change and incremented at each week
	 * change that closes a week with a positive score or eco score.
	 */
	public static int semaineMois = 0;
	
	/**
	 * Count of scored segments today, zeroed when the day of year changes.
	 */
	public static double trajetJour = 0;
	public static double trajetSemaine = 0;
	public static double trajetNuit = 0;
	/**
	 * Weekly driving seconds, used as the weight of the running weekly score means.
	 */
	public static double heureSemaine = 0;
	
	/**
	 * Per speed class (index 0-3) limits used by computeAdvice: a class whose smoothness score
	 * falls below its value raises a smoothness flag.
	 */
	public static ArrayList<Double> souplesseThresholds = new ArrayList<Double>(Arrays.asList(0.1,0.2,0.2,0.3));
	/**
	 * Compared with each class's positive-acceleration score; a lower score raises the matching
	 * tempsSouplesse flag.
	 */
	public static ArrayList<Double> freinageThresholds = new ArrayList<Double>(Arrays.asList(0.8,0.8,0.8,0.95));
	/**
	 * Compared with max(1 - brake rate/freinageScale, 0) for each class, so a class with a rate of
	 * 6 per 3600 samples gives 0.4 and is flagged against 0.5.
	 */
	public static ArrayList<Double> tempsThresholds = new ArrayList<Double>(Arrays.asList(0.3,0.3,0.5,0.5));
	/**
	 * The zero limits for classes 0 and 3 can never be undercut, since the compared value is
	 * clamped at 0.
	 */
	public static ArrayList<Double> virageThresholds = new ArrayList<Double>(Arrays.asList(0.0,0.5,0.5,0.0));
	/**
	 * Advice flags: a set flag at position k appends entry k of the matching string resource
	 * array, and the flags stay set until resetAdviceFlags.
	 */
	public static ArrayList<Boolean> souplesseFlags = new ArrayList<Boolean>(Arrays.asList(false,false,false));
	public static ArrayList<Boolean> tempsSouplesseFlags = new ArrayList<Boolean>(Arrays.asList(false,false,false));
	public static ArrayList<Boolean> freinageFlags = new ArrayList<Boolean>(Arrays.asList(false,false,false,false));
	public static ArrayList<Boolean> virageFlags = new ArrayList<Boolean>(Arrays.asList(false,false,false));
	

	/*------------------------------------------------------------------------*
     * TRIP EVALUATION PARAMETERS
     *------------------------------------------------------------------------*/
	//Scaling factor for corner score (higher value -> higher score)
	public static double virageScale = 15;
	//Scaling factor for braking score (higher value -> higher score)
	public static double freinageScale = 10;
	//Sample count and distance of the current segment
	private int segmentSampleCount = 0;
	/**
	 * Distance in km of the segment that processTrip is walking; it is compared with minDistanceKm
	 * and zeroed when a segment closes and at the end of the trip.
	 */
	private double segmentDistance = 0;
	//minimal interval (6 minutes) between trips split
	private static long maxGapSeconds =360;
	//Minmimum number of sample for valid trip
	private static long minSampleCount = 61;
	//minimal distance (km) for a valid trip
	private static double minDistanceKm = 0.3;
	//Scaling factor for acceleration smoothness score (higher value -> lower score)
	public static double smoothnessFactor = 2.5;
	//Scaling factor for positive acceleration score (higher value -> lower score)
	public static double brakingFactor = 3;
	//Cloud directories names for scores details files upload 
	private static String rawDataDir = "rawData/";
	private static String scoresDetailsDir= "scoresDetails/";
	/**
	 * Files in this folder are uploaded without the email in their key.
	 */
	public static String commandDir = "commande/";
	
 	public static int tripCount=0;
	/**
	 * Turned false when syncToCloud finds that another device was used more recently and signs
	 * out.
	 */
	public static boolean sessionActive = true;
	/**
	 * Set when a credential refresh or cloud save fails; addLocation then retries syncToCloud at
	 * every 60th stored location, and syncToCloud clears it at the start of each attempt.
	 */
	public static boolean pendingUpload = false;
	//Speed classifier variables
	//Parameters 
	//debounceCount: minimal number of samples between two detected brakes or turns
	//speedLow: Speed threshold for city class (km/h)
	//speedMid: Speed threshold for industrial/suburban class (km/h)
	//speedHigh: Speed threshold for industrial/motorway class (km/h)
	//speedStopped: Speed threshold for stop class (km/h)
	public static int debounceCount = 10;
	/**
	 * Compared with the smoothed speed in km/h with inclusive upper bounds: exactly 25 km/h is
	 * class 0 and 25.1 km/h is class 1.
	 */
	public static double speedLow = 25;
	public static double speedMid = 35;
	public static double speedHigh = 85;
	public static double speedStopped = 5;

	//Evaluation parameters
	//accelThreshold: longitudinal G-Force treshold for acceleration detection
	//brakeThreshold: longitudinal G-Force treshold for hard braking detection
	//cornerGThreshold: lateral G-Force treshold for hard corning detection
	public static double accelThreshold = 0.15;
	/**
	 * Negative because braking lowers speed: a sample below -0.4 g counts as a hard brake.
	 */
	public static double brakeThreshold = -0.4;
	/**
	 * Compared with the center sample of a seven-sample lateral window in processTrip.
	 */
	public static double cornerGThreshold = 0.5;
	//Number of consecutive samples in the same speed class
	private double sameClassStreak = 0.0;
	/**
	 * Day of year of the last rollover; a change zeroes trajetJour.
	 */
	public static int lastDay = 0;
	public static int lastYear =0;
	/**
	 * Default text shown when no flag of a group is set; computeAdvice restores it when the
	 * rebuilt string is empty.
	 */
	public static String conseilsGeneraux ="Pas de conseils pour l'instant.";
	public static String conseilsSouplesse ="Pas de conseils pour l'instant.";

	//Internal state variables
	private long lastLocationTime = 0;
	/**
	 * Class of the previous fix, starting at 0, so a run of class 0 at the start of a trip begins
	 * with a streak of 1.
	 */
	private int previousClass =0;
	//GPS related arrays
    public ArrayList<Location> locations = new ArrayList<>();
    /**
     * Arrival clock times in ms, one per accepted fix; unlike fix times they record when each fix
     * came in, and computeSegment sums their gaps as driving time.
     */
    public ArrayList<Long> receptionTimes = new ArrayList<>();
    /**
     * From the second fix on, holds one entry fewer than locations; entry j is the bearing in
     * radians recorded for location j.
     */
    public ArrayList<Double> headingsRad = new ArrayList<>();
    /**
     * One entry per fix; 0 is written as a placeholder until a class has held long enough, then
     * the whole run is overwritten with the class.
     */
    public ArrayList<Integer> speedClasses = new ArrayList<>();
	/**
	 * Speeds in km/h after smoothing, one per fix.
	 */
	private ArrayList<Double> smoothedSpeeds = new ArrayList<>();
    /**
     * The G lists hold two entries fewer than locations; entry m comes from locations m and m+1,
     * so processTrip pairs it with the interval between those two fixes.
     */
    public ArrayList<Double> lateralG = new ArrayList<>();
    public ArrayList<Double> longitudinalG = new ArrayList<>();
	public ArrayList<Double> totalG = new ArrayList<>();
    //Per speed class values (0-3 = speed classes, 4 = total, 5 = stop)
    public ArrayList<Double> sampleCounts = new ArrayList<>();
    /**
     * After computeSegment, entries 0-4 of accelSums and positiveAccelCounts hold 0-1 scores and
     * brakeCounts and turnCounts hold rates per 3600 samples, while entry 5 keeps its raw sums.
     */
    public ArrayList<Double> positiveAccelCounts = new ArrayList<>();
    public ArrayList<Double> brakeCounts = new ArrayList<>();
    public ArrayList<Double> turnCounts = new ArrayList<>();
	public ArrayList<Double> distancesKm = new ArrayList<>();
	public ArrayList<Double> accelSums = new ArrayList<>();
	public ArrayList<Double> co2Sums = new ArrayList<>();

	/**
	 * Tracker class default constructor
	 */
    public ScoreTracker(){ }

	/**
	 * Format Location data for storage
	 * @param loc: location object
	 * @return Formatted text
	 */
	public static String formatLocation(Location loc) {
		// Returned unchanged when formatting throws, for example on a null location, because the
		// catch swallows any Throwable.
		String res = "Nothing to display";
		// Record tagged 07 with fix time in ms, speed in m/s and bearing in degrees, both with two
		// decimals.
		try {  res = String.format(Locale.US,"07,%d,%.2f,%.2f",loc.getTime(),loc.getSpeed(),loc.getBearing()); }
		catch (Throwable oops) {}
		return res;
	}

	/**
	 * Formats speed information
	 * @param value: speed value
	 * @param time: time data
	 */
	private void logSmoothedSpeed(double value ,long time)
	{
		String res = String.format(Locale.US,"%d,%.3f",time,value);
	}
	
	/**
	 * Records a heading for the latest locations, keeping the older heading when the previous one looks like a short deviation
	 * @param locationCount: number of stored locations
	 */
	private void recordHeading(int locationCount)
	{
		// Called after each append with the new size: the first fix records its own bearing, the
		// second adds nothing, and from the third on one heading is recorded for the
		// second-to-last fix, which keeps headingsRad one entry behind locations.
		switch(locationCount)
		{
			case 0:
				break;
			case 2:
				break;
			case 1:
				headingsRad.add(Math.toRadians(locations.get(locationCount-1).getBearing()));
				break;
			default:
				//asin(sin(.)) folds the heading difference into [-pi/2, pi/2]
				double l = Math.toRadians(locations.get(locationCount-3).getBearing());
				double l0=Math.toRadians(locations.get(locationCount-2).getBearing());
				double l1 = Math.toRadians(locations.get(locationCount-1).getBearing());
				// Example: bearings 90, 100 and 91 degrees give a newest-to-oldest gap of about
				// 0.017 rad (stable), a middle gap of about 0.175 rad (beyond 0.1), and a
				// difference of about 0.017 between the two gaps, so at over 1 m/s the 90-degree
				// bearing is stored instead of 100.
				boolean stableInitial = Math.abs(Math.asin(Math.sin(l1-l)))<0.1;
				boolean accelerating = Math.abs(Math.asin(Math.sin(l0-l)))>0.1;
				boolean didnotCurveTooMuch = Math.abs(Math.asin(Math.sin(l0-l)))-Math.abs(Math.asin(Math.sin(l1-l0)))<0.1;
				// getSpeed is in m/s, so this needs more than 3.6 km/h.
				boolean didnotStop = locations.get(locationCount-1).getSpeed()>1.0f;
				boolean decelerating = stableInitial&&accelerating&&didnotCurveTooMuch;
				if (didnotStop & decelerating) {
					headingsRad.add(l); 
				} else {
					headingsRad.add(l0); 
				}
				break;
		}//Switch	
	}
	
	/**
	 * Formats speed class
	 * @param speedClass: class value
	 * @param time: time data
	 */
	private void logSpeedClass(int speedClass, long time)
	{
		String res = String.format(Locale.US,"03,%d,%d",time,speedClass);
	}
	
	/**
	 * Logs summary information in the file
	 * @param context: application context
	 * @param tripStart: start of the trip
	 * @param tripEnd: end of the trip
	 */
	private void saveSummary(Context context, long tripStart,long tripEnd)
	{
        // The four detail values are recomputed for each index from the per-class lists as
        // computeSegment left them, and are forced to 0 for an index with no samples.
        double eleveur=0;
        double anticipation=0;
        double sameSpeed=0;
        double brakeStars=0;

		// Indices 0-3 are speed classes, 4 the total and 5 the stop class; each writes one 04 raw
		// line and one detail line, both into files named after the trip's first fix time, so
		// every segment of a trip lands in the same two files.
		for (int l=0; l<6;l++)
		{
	        String line = String.format(Locale.US,"04,%.0f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%d,%d,%d\n",trajetSemaine,sampleCounts.get(l),positiveAccelCounts.get(l),brakeCounts.get(l),turnCounts.get(l),accelSums.get(l),distancesKm.get(l),co2Sums.get(l),l,tripStart,tripEnd);
			appendRawData(locations.get(0).getTime(),line,context);
			if (sampleCounts.get(l)!=0) {
				 // Example: a brake rate of 4 per 3600 samples gives 100*(1-0.4) = 60, and a turn
				 // rate of 6 gives an anticipation of 100*(1-6/30) = 80.
				 eleveur=100*Math.max(1.0-brakeCounts.get(l)/10.0,0.0);
				 anticipation=100*Math.max(1.0-turnCounts.get(l)/30.0,0.0);
				 sameSpeed=100*Math.max(accelSums.get(l),0.0);
				 // With the values above, a smoothness score of 0.75 and a positive-acceleration
				 // score of 0.4 give 0.25*(60+80) + 25*(1.15) = 63.75.
				 brakeStars=0.25*(eleveur+anticipation)+25.0*(accelSums.get(l)+positiveAccelCounts.get(l));
				}
			else {
				 eleveur=0;
				 anticipation=0;
				 sameSpeed=0;
				 brakeStars=0; 
			}
			String line2 =String.format(Locale.US,"%d,%d,%f,%f,%f,%f,%f,%f,%f,%d,%d\n",locations.get(0).getTime(),l,distancesKm.get(l),eleveur,anticipation,brakeStars,sameSpeed,co2Sums.get(l),sampleCounts.get(l),tripStart,tripEnd);
			appendScoresDetail(locations.get(0).getTime(),line2, context);
		}
		// Weekly trip counters and driving-time figures as they stand after this segment.
		String line3 = String.format(Locale.US,"05,%.0f,%.0f,%.0f,%.3f,%.3f,%.3f,%d,%d\n",trajetJour,trajetSemaine,trajetNuit,heureSemaine,heureSemaineDerniere,heureSemaineMoyenne,tripStart,tripEnd);
		appendRawData(locations.get(0).getTime(),line3,context);
		// Weekly, previous and mean scores, CO2 and eco values after this segment has been folded
		// in.
		String line4 = String.format(Locale.US,"06,%.0f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%d,%d\n",trajetSemaine,scoreSemaine,scoreSemaineDerniere,scoreMoyenne,co2Semaine,co2SemaineDerniere,co2SemaineMoyenne,economique,ecoSemaine,ecoSemaineDerniere,ecoMoyenne,tripStart,tripEnd);
		appendRawData(locations.get(0).getTime(),line4,context);
	}
	
	/**
	 * Computes information for each trip segment
	 * @param context: application context
	 * @param tripStart: trip start 
	 * @param tripEnd: trip end 
	 * @param segmentStart: segment start location/speed index (m)
	 * @param segmentEnd: segment end location/speed index
	 */
	private void computeSegment(Context context,long tripStart,long tripEnd,int segmentStart, int segmentEnd)
	{
		double curScore;
		
		OBD_Sensors.lastTripTime=tripStart;
		//Adding sums of different data
		for (int l=0; l<4;l++)
		{
			// Index 4 must be zero on entry, as resetClassArrays and processTrip leave it; classes
			// 0-3 are added into it.
			sampleCounts.set(4,sampleCounts.get(4)+sampleCounts.get(l));
			positiveAccelCounts.set(4,positiveAccelCounts.get(4)+positiveAccelCounts.get(l));
			brakeCounts.set(4,brakeCounts.get(4)+brakeCounts.get(l));
			turnCounts.set(4,turnCounts.get(4)+turnCounts.get(l));
			accelSums.set(4,accelSums.get(4)+accelSums.get(l));
			distancesKm.set(4,distancesKm.get(4)+distancesKm.get(l));
			co2Sums.set(4,co2Sums.get(4)+co2Sums.get(l));
		}
		// Stop-class distance and CO2 join the total, but its samples and events do not, so
		// stopped time does not lower the totals' rates and scores.
		distancesKm.set(4,distancesKm.get(4)+distancesKm.get(5));
		co2Sums.set(4,co2Sums.get(4)+co2Sums.get(5));
		
		
		//Update main scores
		for (int l=0; l<5;l++)
		{
			// Classes without samples are skipped and keep their zeros; index 5 is never
			// converted.
			if (sampleCounts.get(l)>0)
			{
				// Example: a mean squared acceleration of 0.01 g² gives 1 - 2.5*0.1 = 0.75, and 4%
				// of samples above accelThreshold give 1 - 3*0.2 = 0.4.
				accelSums.set(l,Math.max(1.0-smoothnessFactor*Math.sqrt(accelSums.get(l)/sampleCounts.get(l)),0.0));
				positiveAccelCounts.set(l,Math.max(1.0-brakingFactor*Math.sqrt(positiveAccelCounts.get(l)/sampleCounts.get(l)),0.0));
				// Brake and turn counts become counts per 3600 samples, e.g. 2 brakes in 1800
				// samples give 4.
				brakeCounts.set(l,3600*(brakeCounts.get(l)/sampleCounts.get(l)));
				turnCounts.set(l,3600*(turnCounts.get(l)/sampleCounts.get(l)));
			}
		}
		// Periods come from the segment start time, not the current clock, and are read in the
		// default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(tripStart);
		cal.setTimeZone(TimeZone.getDefault());
		int day=cal.get(Calendar.DAY_OF_YEAR);
		int week=cal.get(Calendar.WEEK_OF_YEAR);
		int month=cal.get(Calendar.MONTH)+1;
		int year=cal.get(Calendar.YEAR);
		if (month==12) year++;
		// Any change of day of year, including a year change, starts a new day count.
		if (Math.abs(day-lastDay)>0) {
			trajetJour=0; lastDay=day;
		}
		if (Math.abs(week-lastWeek)>0) {
			// Example: a second week at 80 after a first week averaging 70 gives (80 + 1*70)/2 =
			// 75, and semaineMois then becomes 3.
			if (scoreSemaine>0) scoreMoyenne=(scoreSemaine+(semaineMois-1)*scoreMoyenne)/semaineMois;
			if (ecoSemaine>0) ecoMoyenne=(ecoSemaine+(semaineMois-1)*ecoMoyenne)/semaineMois;
			if ((scoreSemaine>0)||(ecoSemaine>0))semaineMois++;

			lastWeek=week;

			heureSemaineDerniere=heureSemaine;
			scoreSemaineDerniere=scoreSemaine;
			distanceSemaineDerniere=distanceSemaine;
			ecoSemaineDerniere=ecoSemaine;

			distanceSemaine=0;
			trajetSemaine=0;
			trajetNuit=0;
			// -1 tells the scoring below that this is the week's first segment.
			scoreSemaine=-1;
			heureSemaine=0;
			heureSemaineMoyenne=0;
			heureNuit=0;
			noteFreinage=0;
			noteVirage=0;
			ecoSemaine=-1;
			economique=0;
		    resetAdviceFlags();
		}
		if (Math.abs(month-lastMonth)>0) {
			lastMonth=month;
			co2SemaineDerniere=co2Semaine;
			co2Semaine=0;
			co2SemaineMoyenne=0;
			scoreMoyenne=0;
			ecoMoyenne=0;
			semaineMois=1;
			// Example: a balance of -30 gives 0 compensation, and 60000 is capped at 50000.
			co2Compense=Math.min(Math.max(co2Solde,0.0),co2SoldeMax);
			co2Solde=0;
		}
		// After the rollovers, so a week change clears last week's advice, not this segment's.
		computeAdvice(context.getApplicationContext());
		//MobileScore
		if (locations.size()!=0) {
			// Hour of day of the segment start, used for the night test.
			int jour = cal.get(Calendar.HOUR_OF_DAY);
			//Driving time (seconds) of the segment, stops excluded
			double lastSave=0;
			// Sums arrival gaps whose earlier fix is not in class 5, bounded by the shorter list;
			// arrivals at 0, 1000 and 2500 ms with moving classes add 1 s and 1.5 s, giving 2.5 s.
			for (int k=segmentStart+2;k<=Math.min(Math.min(receptionTimes.size(),speedClasses.size()),segmentEnd);k++)
			{
				if (speedClasses.get(k-2)!=5)
				{
			    	try {
			    		lastSave=lastSave+Math.abs(receptionTimes.get(k-1) - receptionTimes.get(k-2))*0.001;
			    	} catch (Exception ex) {
			    		ex.printStackTrace();
			    	}
				}
	    	} 
			// Night means a start hour from 22 through 5.
			if (jour>21||jour<6) {
				trajetNuit=trajetNuit+1;
				heureNuit=heureNuit+lastSave;
			}
			trajetJour=trajetJour+1;
			trajetSemaine=trajetSemaine+1;
			co2Semaine=co2Semaine+co2Sums.get(4);
			double newHeureSemaine=heureSemaine+lastSave;
			// Example: a total brake rate of 2 per 3600 samples gives 100*(1-2/10) = 80, and a
			// turn rate of 3 gives 100*(1-3/15) = 80; with scores of 0.75 and 0.4 the segment
			// scores 40 + 28.75 = 68.75 out of at most 100.
			double brakeScore=100*Math.max(1.0-brakeCounts.get(4)/freinageScale,0.0);
			double turnScore=100*Math.max(1.0-turnCounts.get(4)/virageScale,0.0);
			curScore =0.25*(brakeScore+turnScore)
			+25.0*(accelSums.get(4)+positiveAccelCounts.get(4));
			if (scoreSemaine!=-1)
			{
				// Time-weighted blend: 3600 s at 70 plus a 1200 s segment at 80 give (80*1200 +
				// 70*3600)/4800 = 72.5; a zero-length week and segment would make this 0/0.
				noteFreinage=(brakeScore*lastSave+noteFreinage*heureSemaine)/newHeureSemaine;
				noteVirage=(turnScore*lastSave+noteVirage*heureSemaine)/newHeureSemaine;
				scoreSemaine=(curScore*lastSave+scoreSemaine*heureSemaine)/newHeureSemaine;
				economique=(Math.max(accelSums.get(4),0.0)*100*lastSave+economique*heureSemaine)/newHeureSemaine;
				// Example: economique 60, compensation 50 and weekly CO2 200 give 60 + 40*0.25 =
				// 70; zero weekly CO2 skips the ratio.
				if (co2Semaine==0) ecoSemaine=economique;
				else ecoSemaine=economique+(100-economique)*Math.min(co2Compense/co2Semaine,1.0);
			}
			else
			{
				noteFreinage=brakeScore;
				noteVirage=turnScore;
				scoreSemaine=curScore;
				economique=Math.max(accelSums.get(4),0.0)*100;
				// First segment of a week: the sub-scores are this segment's own values, and
				// without compensation ecoSemaine equals economique.
				if (co2Compense==0) ecoSemaine=economique;
				else
				{
				if (co2Semaine==0) ecoSemaine=100;
				ecoSemaine=economique+(100-economique)*Math.min(co2Compense/co2Semaine,1.0);
				}
			}
			// Example: semaineMois 3, ecoMoyenne 70 and ecoSemaine 76 give (76 + 2*70)/3 = 72.
			ecoGlobal=(ecoSemaine+(semaineMois-1)*ecoMoyenne)/semaineMois;
			scoreGlobal=(scoreSemaine+(semaineMois-1)*scoreMoyenne)/semaineMois;
	    	heureSemaine=newHeureSemaine;
	    	distanceSemaine=distanceSemaine+distancesKm.get(4);
	    	
			// trajetSemaine has already been incremented, so this is a running mean over the
			// week's scored segments.
			heureSemaineMoyenne=(heureSemaineMoyenne*(trajetSemaine-1)+lastSave)/trajetSemaine;
			co2SemaineMoyenne=(co2Sums.get(4)+co2SemaineMoyenne*(trajetSemaine-1))/trajetSemaine;
			distanceSemaineMoyenne=(distancesKm.get(4)+distanceSemaineMoyenne*(trajetSemaine-1))/trajetSemaine;
	   	 	// Segment CO2 always lowers the monthly balance here; the month change turns what is
	   	 	// left into compensation.
	   	 	co2Solde=co2Solde-co2Sums.get(4);
			//Write line to file
			saveSummary(context,tripStart,tripEnd);
		}
	}
	
	/**
	 * Uploads pending files to Amazon S3
	 * @param context: Application context
	 * @param email: User account email
	 * @param folderName: Name or prefix of the file
	 */
	private static void uploadPendingFiles(final Context context, final String email, final String folderName) {
		AmazonS3Client s3 = new AmazonS3Client(AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider());
		TransferUtility transferUtility = new TransferUtility(s3, context.getApplicationContext());
	    // Source folder is <filesDir>/<folderName>, created if absent so listing it has a folder
	    // to read.
	    File folder=new File(context.getFilesDir().toString()+"/"+folderName);
	    folder.mkdirs();
	    final File[] files = folder.listFiles();
	    String targetFolder="uploads/" + folderName + email;
	    if (folderName.equalsIgnoreCase(commandDir)) targetFolder= "uploads/" + folderName;
	    // Each file starts its own upload; a file is deleted only when its transfer reports
	    // COMPLETED, so any other outcome leaves it for the next call.
	    for (int i=0; i<files.length; i++){
			Log.e("S3 file:",files[i].getName());
			//File handled by this iteration, kept for the upload listener
			final File uploadedFile = files[i];
			try {
				TransferObserver upObserver = transferUtility.upload("YOUR_S3_BUCKET", targetFolder+"/"+ uploadedFile.getName(),
						uploadedFile);
				// Attach a listener to the observer to get state update and progress notifications
				upObserver.setTransferListener(new TransferListener() {

					@Override
					public void onStateChanged(int id, TransferState state) {
						if (state == TransferState.COMPLETED) {
							// Handle a completed upload.
							Log.e("S3","SUCCESS");
							try {
								uploadedFile.delete();
							} catch (Exception ex)
							{
								Crashlytics.logException(ex);
								ex.printStackTrace();
							}
						} else if (state == TransferState.WAITING_FOR_NETWORK) {
							Log.e("S3","WAITING FOR NETWORK");
						} else if (state == TransferState.WAITING) {
							Log.e("S3","WAITING");
						} else if (state == TransferState.CANCELED) {
							Log.e("S3","CANCELED");
						}
					}

					@Override
					public void onProgressChanged(int id, long current, long total) {
						Log.e("S3","Progress  "+Long.toString(current)+" "+Long.toString(total));
					}

					@Override
					public void onError(int id, Exception ex) {
						// Handle errors
						Crashlytics.logException(ex);
						ex.printStackTrace();
							Log.e("S3","Crashed "+ex.getMessage());
					}

				});
			} catch (Exception ex)
			{
				Log.e("S3","FAILED "+ex.getMessage());
				Crashlytics.logException(ex);
				ex.printStackTrace();
			}

	    }
		
	}
	
	/**
	 * Appends data to a text file on the device storage
	 * @param firstLocationTime
	 * @param data: text data to store
	 * @param context: Application context
	 */
	private void appendRawData(Long firstLocationTime, String data,Context context) {
		    // Appends to <filesDir>/rawData/<firstLocationTime>.csv; append mode lets every line
		    // of one trip share one file, and on failure the line is dropped after logging.
		    String dataFolder=context.getApplicationContext().getFilesDir().toString()+"/"+rawDataDir;
		    File folder=new File(dataFolder);
		    folder.mkdirs();
		    String fileName=dataFolder+"/"+Long.toString(firstLocationTime)+".csv";
			File file = new File(fileName);
		    try {
				FileOutputStream  writer = new FileOutputStream(file,true);
				writer.write(data.getBytes());
				writer.close();
			} catch (Exception ex) {
				Crashlytics.logException(ex);
			ex.printStackTrace();}
	}

	/**
	 * Loads user data from the local storage
	 * @param context: Application context
	 */
	public static void loadUserData(Context context) {
			// Restores the static score state from the local user record; every key read below
			// must be present and parseable.
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			HashMap<String, String> currentUserData= dbHelper.getUserMap();
			ClientConfiguration cc = new ClientConfiguration();
			CognitoUserPool tempPool = new CognitoUserPool(context,
					"YOUR_USER_POOL_ID",
					"YOUR_CLIENT_ID",
					"YOUR_CLIENT_SECRET",
					cc, AWSConfiguration.AMAZON_COGNITO_REGION);
			
			// The user name is the email with @ written as %40.
			DatabaseHelper.currentUser = tempPool.getUser(currentUserData.get("email").replace("@","%40"));
	        tripCount=0;
	        try{
	        // Any failure here, including a missing key, falls back to the id "none".
	        OBD_Sensors.pastilleId=currentUserData.get("pastille").toString();
	        OBD_Sensors.parseBeaconIds();
	        }
	        catch (Exception e)
	        {
				Crashlytics.logException(e);
	        OBD_Sensors.pastilleId="none";
	        e.printStackTrace();
	        }
	        // Each value is parsed from its stored string; a missing or malformed entry throws
	        // from valueOf and stops the load, leaving the remaining fields as they were.
	        RegScoreco.activateScoreco=Integer.valueOf(currentUserData.get("activateScoreco"));
	        co2Rate=Double.valueOf(currentUserData.get("co2V7"));
	        co2Low=0.8*co2Rate;
	        co2High=1.2*co2Rate;
	        lastWeek=Integer.valueOf(currentUserData.get("lastWeek"));
	        lastMonth=Integer.valueOf(currentUserData.get("lastMonth"));
	        semaineMois=Integer.valueOf(currentUserData.get("semaineMois"));
	        trajetSemaine=Double.valueOf(currentUserData.get("trajetSemaine"));
	        trajetJour=Double.valueOf(currentUserData.get("trajetJour"));
	        trajetNuit=Double.valueOf(currentUserData.get("trajetNuit"));
	    	heureSemaine=Double.valueOf(currentUserData.get("heureSemaine"));
	    	heureSemaineMoyenne=Double.valueOf(currentUserData.get("heureSemaineMoyenne"));
	    	heureSemaineDerniere=Double.valueOf(currentUserData.get("heureSemaineDerniere"));
	    	heureNuit=Double.valueOf(currentUserData.get("heureNuit"));
	    	distanceSemaine=Double.valueOf(currentUserData.get("distanceSemaine"));
	    	distanceSemaineDerniere=Double.valueOf(currentUserData.get("distanceSemaineDerniere"));
	    	distanceSemaineMoyenne=Double.valueOf(currentUserData.get("distanceSemaineMoyenne"));
	    	noteVirage=Double.valueOf(currentUserData.get("noteVirage"));
	    	noteFreinage=Double.valueOf(currentUserData.get("noteFreinage"));
	    	co2Semaine=Double.valueOf(currentUserData.get("co2Semaine"));
	    	co2SemaineMoyenne=Double.valueOf(currentUserData.get("co2SemaineMoyenne"));
	    	co2SemaineDerniere=Double.valueOf(currentUserData.get("co2SemaineDerniere"));
	    	scoreSemaine=Double.valueOf(currentUserData.get("scoreSemaine"));
	    	scoreSemaineDerniere=Double.valueOf(currentUserData.get("scoreSemaineDerniere"));
	    	scoreMoyenne=Double.valueOf(currentUserData.get("scoreMoyenne"));
	    	economique=Double.valueOf(currentUserData.get("economique"));
	    	ecoSemaine=Double.valueOf(currentUserData.get("ecoSemaine"));
	    	ecoSemaineDerniere=Double.valueOf(currentUserData.get("ecoSemaineDerniere"));
	    	ecoMoyenne=Double.valueOf(currentUserData.get("ecoMoyenne"));
	    	co2Compense=Double.valueOf(currentUserData.get("co2Compense"));
	    	co2Solde=Double.valueOf(currentUserData.get("co2Solde"));
	    	// With semaineMois at 0 these double divisions give infinity or NaN instead of
	    	// throwing.
	    	ecoGlobal=(ecoSemaine+(semaineMois-1)*ecoMoyenne)/semaineMois;
			scoreGlobal=(scoreSemaine+(semaineMois-1)*scoreMoyenne)/semaineMois;
			dbHelper.close();
	}

	/**
	 * Refreshes access token from Amazon cloud
	 * @param context: Application context
	 * @param currentUserData: Hash table of data about current user
	 * @param preferences: Manager of shared preferences
	 */
	private static void refreshToken(Context context, HashMap<String, String> currentUserData,PreferencesManager preferences)
	{
		// A new user pool and user object are built for each call.
		ClientConfiguration cc = new ClientConfiguration();

		CognitoUserPool tempPool = new CognitoUserPool(context,
				"YOUR_USER_POOL_ID",
				"YOUR_CLIENT_ID",
				"YOUR_CLIENT_SECRET",
				cc, AWSConfiguration.AMAZON_COGNITO_REGION);

		DatabaseHelper.currentUser = tempPool.getUser(currentUserData.get("email").replace("@","%40"));

		// Only onSuccess acts, storing the new ID token and starting uploadAllFiles; the other
		// callbacks only log, so a request for details, an MFA code or a challenge ends without a
		// new token.
		DatabaseHelper.currentUser.getSession(new AuthenticationHandler() {

			@Override
			public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId)
			{
				Log.e("ID token","Need Auth");
				Log.e("ID token Auth",currentUserData.get("email").replace("@","%40"));
			}

			@Override
			public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
				Log.e("ID token","Need MFA");
			}

			@Override
			public void onSuccess(CognitoUserSession session, CognitoDevice device) {
				preferences.setIdToken(session.getIdToken().getJWTToken());
				uploadAllFiles(context);
				Log.e("ID token","Token refreshed");
			}

			@Override
			public void authenticationChallenge(ChallengeContinuation continuation) {
				Log.e("ID token","Need Challenge");
			}

			@Override
			public void onFailure(Exception exception)
			{
				Log.e("ID token",String.valueOf(exception.getMessage()));
				exception.printStackTrace();
				Crashlytics.logException(exception);

			}
		});
	}

	/**
	 * Classifies speed into classes , computes last valid smoothed speed value 
	 * 5 =STOP
	 * 0 = Low speed (city)
	 * 1 = Mid speed (rural) 
	 * 2 = High speed (industrial)
	 * 3 = Very High speed (highway) 
	 *  
	 * @param loc: raw GPS location
	 */
    private void classifySpeed(Location loc){
		//m/s to km/h
		double lastSpeedRaw = 3.6*loc.getSpeed();
		// Fix time is logged with each smoothed value.
		long lastLocation = loc.getTime();

		// The first fix of a trip is kept as is.
		if (smoothedSpeeds.size()==0)
			{
			smoothedSpeeds.add(1.0*lastSpeedRaw);
			logSmoothedSpeed(lastSpeedRaw,lastLocation);
			}
		//Then average out until index 100
		else if (smoothedSpeeds.size()<=100)
		{
			// With n stored values, the new value is (raw + last*(n-1))/n: two stored values with
			// last 20 km/h and raw 30 give (30+20)/2 = 25.
			double average=(lastSpeedRaw+(1.0*smoothedSpeeds.get(smoothedSpeeds.size()-1))*(smoothedSpeeds.size()-1))/(1.0*smoothedSpeeds.size());
			smoothedSpeeds.add(average);
			logSmoothedSpeed(average,lastLocation);
		}
		else {
			// Past 100 values: raw 50, last 40 and the value 100 entries back 30 give |0.5 + 40 -
			// 0.3| = 40.2.
			double slope=Math.abs(
					lastSpeedRaw/100.0+
					(smoothedSpeeds.get(smoothedSpeeds.size()-1)
					-smoothedSpeeds.get(smoothedSpeeds.size()-101)/100.0)
					);
			smoothedSpeeds.add(slope);
			logSmoothedSpeed(slope,lastLocation);
		}

		double lastSpeed = smoothedSpeeds.get(smoothedSpeeds.size()-1);
		// currentClass starts at 0 and the checks below cover each speed once: 4 km/h gives 5, 30
		// gives 1, 90 gives 3; a NaN speed matches none and stays 0.
		int currentClass=0;
		//Detecting that car has stopped if below 5km/h
	    if (lastSpeed<=speedStopped)
	    			currentClass=5;
	    //Detection of low speed (city, then default value)
	    if (lastSpeed > speedStopped && lastSpeed <=speedLow)
	    			currentClass=0;
	    if (lastSpeed > speedLow&& lastSpeed <=speedMid) 
	    			currentClass=1;

	    if (lastSpeed > speedMid&& lastSpeed <=speedHigh)
	    			currentClass=2;

	    if (lastSpeed > speedHigh) 	currentClass=3;
	    //Ensuring that the current class is stable
	    if (previousClass==currentClass)
	    {
	    	// Counts repeats, so a class seen for the 121st time in a row has a streak of 120.
	    	sameClassStreak++;
	    }
	    else sameClassStreak=0;
	    previousClass=currentClass;
	    //Debounce-Check for large series

	    if (currentClass!=5) {
				// A moving class is written only after 121 consecutive fixes; until then 0 is
				// appended as a placeholder.
				if (sameClassStreak >120) speedClasses.add(currentClass);
				else if (sameClassStreak == 120) {
					speedClasses.add(currentClass);
					// Overwrites the previous 120 entries, so the whole 121-fix run carries the
					// class; a list shorter than that is overwritten from its start.
					for (int m = Math.max(speedClasses.size()-121,0); m < speedClasses.size() - 1; m++) {
						speedClasses.set(m,currentClass);
					}
				} else speedClasses.add(0);
		} else{
	    	//Debounce-Check for large series for 5-speed (stop)

	    	if (sameClassStreak >300) speedClasses.add(currentClass);
	    	else if (sameClassStreak == 300) {
	    		speedClasses.add(currentClass);
				for (int m = Math.max(speedClasses.size()-301,0); m < speedClasses.size() - 1; m++) {
				speedClasses.set(m,currentClass);
				}
	    	}
			else speedClasses.add(0);
	    }
    }
	
    /**
     * Saves a the detailed score summary
     * @param firstLocationTime: 
     * @param data: text data to store
     * @param context: Application context
     */
	private void appendScoresDetail(Long firstLocationTime, String data,Context context) {
	    // Appends to <filesDir>/scoresDetails/<firstLocationTime>.csv, so each trip has one detail
	    // file.
	    String dataFolder=context.getApplicationContext().getFilesDir().toString()+"/"+scoresDetailsDir;
	    File folder=new File(dataFolder);
	    folder.mkdirs();
	    String fileName=dataFolder+"/"+Long.toString(firstLocationTime)+".csv";

	    File file = new File(fileName);
		try {
			FileOutputStream writer = new FileOutputStream(file,true);
			writer.write(data.getBytes());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	
	}
	
	/**
	 * Computes the G-Force (longitudinal and lateral) based on the current speed, location and heading
	 */
    private void computeGForces() {
    	// Needs two headings, so nothing is added until the third fix; entries then use locations
    	// and headings curIndex-2 and curIndex-1.
    	int curIndex=headingsRad.size();
    	if (curIndex<2) return;
    	double speed1 = locations.get(curIndex-2).getSpeed();
    	double speed2 = locations.get(curIndex-1).getSpeed();
    	// Interval from the fixes' own times, not arrival times.
    	double seconds = Math.abs(locations.get(curIndex-1).getTime()-locations.get(curIndex-2).getTime())*0.001;
    	double h1 = headingsRad.get(curIndex-1);
    	double h1_ = headingsRad.get(curIndex-2);
    	double radius;
    	double lateralAccel;
    	// Lateral acceleration is computed only above 5 m/s (18 km/h) and for a heading change.
    	if ((speed1 > 5.00) && (h1 != h1_)) {
    		// Radius is arc length over turned angle: 10 m/s for 1 s through 0.1 rad gives 100 m
    		// and 10²/100 = 1 m/s², about 0.102 g.
    		radius = Math.abs(speed1*seconds/Math.asin(Math.sin(Math.abs(h1-h1_))));
        	if (radius!=0.0){
        		lateralAccel = speed1*speed1/radius;
        	}
        	else lateralAccel=0.0;
    	} else {
    		lateralAccel = 0.0;
    		radius = 0.0;
    	}
    	double longitudinalDenominator=seconds;
    	double longitudinalAccel=0.0;
    	// Two fixes with the same time give zero longitudinal acceleration instead of a division
    	// by zero.
    	if (longitudinalDenominator!=0)
    	longitudinalAccel = (speed2-speed1)/longitudinalDenominator;
    	double totalAccel= Math.sqrt(lateralAccel*lateralAccel+longitudinalAccel*longitudinalAccel);
		// Each value is divided by 9.81 m/s² to express it in g.
		lateralG.add(lateralAccel/9.81);
		longitudinalG.add(longitudinalAccel/9.81);
		totalG.add(totalAccel/9.81);
    	String res = String.format(Locale.US,"%d,%.3f,%.3f,%.3f,%.3f", locations.get(curIndex-1).getTime(),radius,lateralAccel/9.81,longitudinalAccel/9.81,totalAccel/9.81);
    }
    
    /**
     * Update mobile score and send it to the cloud
     * @param context: Application context
     */
	public static void updateScores(Context context){
        // Runs the local refresh, then the device registration only while pastilleUpdated is
        // false, then the cloud sync.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        dbHelper.refreshUserScores();
        if (!ModifySynchro.pastilleUpdated) WifiReceiver.registerDevice(context);
    	try {syncToCloud(context.getApplicationContext());}catch (Exception ex){Crashlytics.logException(ex);ex.printStackTrace();}
	}
	
	/**
	 * Clear acceleration data and total mileage
	 */
	private void resetClassArrays()
	{
		// Leaves six zeros in each list so indices 0-5 line up with classes, total and stop for
		// the next segment.
		sampleCounts.clear();
		positiveAccelCounts.clear();
		brakeCounts.clear();
		turnCounts.clear();
		accelSums.clear();
		distancesKm.clear();
		co2Sums.clear();
	    for (int m =0; m<6;m++) {
			sampleCounts.add(0.0);
			positiveAccelCounts.add(0.0);
			brakeCounts.add(0.0);
			turnCounts.add(0.0);
			accelSums.add(0.0);
			distancesKm.add(0.0);
			co2Sums.add(0.0);
	    }
	}
	
    /**
	 * Saves the scores to the cloud database if this device is the last one used by the account, signs out otherwise
	 */
	public static void syncToCloud(Context context)
	{
		// A null context does nothing.
		if (context!=null)
		{		DatabaseHelper dbHelper = new DatabaseHelper(context);
				final HashMap<String, String> currentUserData= dbHelper.getUserMap();
				Log.e("ID EXTENDED USERDB",currentUserData.get("email"));
		// Cleared first, so only a failure in this attempt sets it again.
		pendingUpload=false;

		// Saving runs on its own thread, started once the device check allows it or fails.
		final Runnable next = new Runnable() {
		@Override
		public void run() {
			// Initialize the Amazon mobile client
			AWSMobileClient.initializeMobileClientIfNecessary(context);
			final DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
			final ScoresDO scoresDO = new ScoresDO();
			// current stays null, so the branch below that refreshes the token is the one taken.
			String current = null;
			
			try { Log.e("ID cached Extended",current);} catch (Exception ex) { Log.e("ID cached Extended","null");}

			if (current==null)
			{
				PreferencesManager preferences = new PreferencesManager(context);
			    Map<String, String> logins = new HashMap<String, String>();
				refreshToken(context,currentUserData,preferences);
				// The identity pool login uses the token stored in the preferences at this point.
				logins.put("cognito-idp." + Regions.EU_CENTRAL_1.getName() + ".amazonaws.com/YOUR_USER_POOL_ID", preferences.getIdToken());
				try{
				AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().setLogins(logins);
				AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().refresh();
				final String credentialsProviderIdentity = AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().getIdentityId();
				//Sets the cached credentials expiration 8.5 minutes ahead
				SharedPreferences awsPrefs = context.getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE);
				awsPrefs.edit().putLong(credentialsProviderIdentity + ".expirationDate", System.currentTimeMillis()+8500*60).commit();
				Log.e("ID CREDENTIAL",credentialsProviderIdentity);
				} catch (Exception ex)
				{
					Crashlytics.logException(ex);
					ex.printStackTrace();
					// A credential failure still lets saveScores run below.
					pendingUpload=true;
				}
				// The user id for the record comes from the preferences.
				final String cognitoIdentityId = preferences.getUid();
				Log.e("ID EXTENDED session",cognitoIdentityId);
				saveScores(scoresDO, currentUserData, dynamoDBMapper, cognitoIdentityId);
			}
			else {
				final String cognitoIdentityId=null;
				saveScores(scoresDO, currentUserData, dynamoDBMapper, cognitoIdentityId);
				}
			}

	// Copies every static score field and the email into one record stamped with the current time,
	// so the saved row is a snapshot of the state at that moment.
	private void saveScores(ScoresDO scoresDO, HashMap<String, String> currentUserData, DynamoDBMapper dynamoDBMapper, String cognitoIdentityId) {
		Log.e("ID cached","Dans next");
		scoresDO.setUserId(cognitoIdentityId);
		scoresDO.setLastWeek(lastWeek);
		scoresDO.setLastMonth(lastMonth);
		scoresDO.setSemaineMois(semaineMois);
		scoresDO.setTrajetSemaine(trajetSemaine);
		scoresDO.setTrajetJour(trajetJour);
		scoresDO.setTrajetNuit(trajetNuit);
		scoresDO.setHeureSemaine(heureSemaine);
		scoresDO.setHeureSemaineMoyenne(heureSemaineMoyenne);
		scoresDO.setHeureSemaineDerniere(heureSemaineDerniere);
		scoresDO.setHeureNuit(heureNuit);
		scoresDO.setDistanceSemaine(distanceSemaine);
		scoresDO.setDistanceSemaineDerniere(distanceSemaineDerniere);
		scoresDO.setDistanceSemaineMoyenne(distanceSemaineMoyenne);
		scoresDO.setNoteVirage(noteVirage);
		scoresDO.setNoteFreinage(noteFreinage);
		scoresDO.setCo2Semaine(co2Semaine);
		scoresDO.setCo2SemaineMoyenne(co2SemaineMoyenne);
		scoresDO.setScoreSemaine(scoreSemaine);
		scoresDO.setScoreSemaineDerniere(scoreSemaineDerniere);
		scoresDO.setScoreMoyenne(scoreMoyenne);
		scoresDO.setEconomique(economique);
		scoresDO.setEcoSemaine(ecoSemaine);
		scoresDO.setEcoSemaineDerniere(ecoSemaineDerniere);
		scoresDO.setEcoMoyenne(ecoMoyenne);
		scoresDO.setCo2SemaineDerniere(co2SemaineDerniere);
		scoresDO.setCo2Compense(co2Compense);
		scoresDO.setCo2Solde(co2Solde);
		scoresDO.setUpdatedAt(System.currentTimeMillis());
		scoresDO.setEmail(currentUserData.get("email"));
		Log.e("ID EXTENDED",scoresDO.getEmail()+" "+scoresDO.getUserId());

			try {
				// A failed save is retried through pendingUpload.
				dynamoDBMapper.save(scoresDO);
			} catch (Exception ex)
			{Crashlytics.logException(ex);
				pendingUpload=true;
			ex.printStackTrace();
			}
		}};
		ClientConfiguration cc = new ClientConfiguration();
			CognitoUserPool tempPool = new CognitoUserPool(context,
					"YOUR_USER_POOL_ID",
					"YOUR_CLIENT_ID",
					"YOUR_CLIENT_SECRET",
					cc, AWSConfiguration.AMAZON_COGNITO_REGION);
		DatabaseHelper.currentUser = tempPool.getUser(currentUserData.get("email").replace("@","%40"));
        // This device's key, compared below with the most recently used device of the account.
        String currentDeviceKey = DatabaseHelper.currentUser.thisDevice().getDeviceKey();
		Log.e("ID device this",currentDeviceKey);
        // Lists up to 60 devices in the background.
        DatabaseHelper.currentUser.listDevicesInBackground(60, null, new DevicesHandler() {
           	@Override
            public void onSuccess(List<CognitoDevice> devices) {
           		Log.e("ID device",String.valueOf( devices.size()));

        		// Picks the device with the latest access time; with no devices the key stays
        		// empty and never matches this device.
        		long maxTime = 0;
        		String resDeviceKey = "";

           		for (int k=0;k<devices.size();k++) {
        			Log.e("ID device",devices.get(k).getDeviceKey()+" "+(devices.get(k).getLastAccessedDate()));
        			if (devices.get(k).getLastAccessedDate().getTime()>maxTime) {
        				resDeviceKey=devices.get(k).getDeviceKey();
        				maxTime=devices.get(k).getLastAccessedDate().getTime();
        			}
        		}
        		Log.e("ID/Last Device",resDeviceKey);
        		// The key comparison ignores case; a mismatch signs out and clears cached
        		// credentials, the stored token, the logged-in flag and the cached identity
        		// preferences, and the scores are not saved.
        		if  (!currentDeviceKey.equalsIgnoreCase(resDeviceKey))
        			{
	        			DatabaseHelper.currentUser = tempPool.getUser(dbHelper.getUserMap().get("email").replace("@","%40"));
		        		DatabaseHelper.currentUser.signOut();
		        		CognitoCachingCredentialsProvider cachedUser = AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider();
		        		cachedUser.clearCredentials();
		        		cachedUser.clear();
		        		PreferencesManager prefs = new PreferencesManager(context.getApplicationContext());
		        		prefs.setIdToken("");
		        		prefs.setLoggedIn(false);
		        		sessionActive=false;
		        		try {
		        			SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("CognitoIdentityProviderCache", Context.MODE_PRIVATE);
		         		   	preferences.edit().clear().commit();
		        		} catch (Exception ex)
		        		{
		        			ex.printStackTrace();
		        		}
		        		
	        		}	//Force logout
	            	else {
	           		new Thread(next).start();}
  
           }

		   @Override
		   public void onFailure(Exception exception) {
			   exception.printStackTrace();	               
	           Log.e("ID Device",String.valueOf(exception.getMessage()));
	           Log.e("ID device","Failure");
			   Crashlytics.logException(exception);
	            // When the device list cannot be fetched, the scores are saved anyway.
	            new Thread(next).start();}
            });			
		}
	}
	
    /**
	 * Uploads data and command files to the cloud
	 */
	public static void uploadAllFiles(Context context)
	{
			// Uploads command files, then score details, then raw data; each upload runs
			// asynchronously.
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			HashMap<String, String> currentUserData= dbHelper.getUserMap();
	        uploadPendingFiles(context,currentUserData.get("email"),commandDir);
	        uploadPendingFiles(context,currentUserData.get("email"),scoresDetailsDir);
	        uploadPendingFiles(context,currentUserData.get("email"),rawDataDir);
	}
	
    /**
	 * Check the periods (day, week, month) and updates the scores when the week changed
	 */
	public static void checkPeriodRollover(Context context) {
		//Stays 1 only when the week changed
		int weekChanged =1;
		
		// Reloads the stored state first, so the rollover works on persisted values rather than
		// in-memory ones.
		loadUserData(context);
		
		// Unlike computeSegment, periods here come from the current clock.
		Calendar cal = Calendar.getInstance();

		int day=cal.get(Calendar.DAY_OF_YEAR);
		int year=cal.get(Calendar.YEAR);
		
		int week=cal.get(Calendar.WEEK_OF_YEAR);
		int month=cal.get(Calendar.MONTH)+1;
		if (year>lastYear) lastYear=year;
		if (Math.abs(day-lastDay)>0) {
			trajetJour=0; lastDay=day;
		}
		// Same week rollover as computeSegment, except that the month check sits inside it.
		if (Math.abs(week-lastWeek)>0) {
			if (scoreSemaine>0) scoreMoyenne=(scoreSemaine+(semaineMois-1)*scoreMoyenne)/semaineMois;
			if (ecoSemaine>0) ecoMoyenne=(ecoSemaine+(semaineMois-1)*ecoMoyenne)/semaineMois;
			if ((scoreSemaine>0)||(ecoSemaine>0))semaineMois++;

			lastWeek=week;

			heureSemaineDerniere=heureSemaine;
			scoreSemaineDerniere=scoreSemaine;
			distanceSemaineDerniere=distanceSemaine;
			ecoSemaineDerniere=ecoSemaine;

			distanceSemaine=0;
			trajetSemaine=0;
			trajetNuit=0;
			scoreSemaine=-1;
			heureSemaine=0;
			Log.d("HeureSemaine","MAJLA "+String.valueOf(heureSemaine));

			heureSemaineMoyenne=0;
			heureNuit=0;
			noteFreinage=0;
			noteVirage=0;
			ecoSemaine=-1;
			economique=0;
			resetAdviceFlags();
		// Nested in the week block, so a month change is applied only together with a week change.
		if (Math.abs(month-lastMonth)>0) {
			lastMonth=month;
			co2SemaineDerniere=co2Semaine;
			co2Semaine=0;
			co2SemaineMoyenne=0;
			scoreMoyenne=0;
			ecoMoyenne=0;
			semaineMois=1;
			// As in computeSegment, the ended month's positive balance becomes the compensation
			// and the balance starts again at zero.
			co2Compense=Math.min(Math.max(co2Solde,0.0),co2SoldeMax);
			co2Solde=0;
		}
		}
		   	else {weekChanged=0;}
		
		// Scores are pushed only when the week changed.
		if (weekChanged!=0)
		{
		    updateScores(context);
		}
	}

	/**
	 * Resets tip advice flags
	 */
	public static void resetAdviceFlags()
	{
		// Strings stay empty until the next computeAdvice call restores the default text.
		conseilsGeneraux="";
		conseilsSouplesse="";
		for (int k=0; k<souplesseFlags.size();k++) souplesseFlags.set(k,false);
		for (int k=0; k<tempsSouplesseFlags.size();k++) tempsSouplesseFlags.set(k,false);
		for (int k=0; k<freinageFlags.size();k++) freinageFlags.set(k,false);
		for (int k=0; k<virageFlags.size();k++) virageFlags.set(k,false);
	}

	/**
	 * Runs after computeSegment's conversion, so it compares 0-1 scores and per-3600 rates against
	 * the limits. Flags are only ever set here, so advice builds up across segments until
	 * resetAdviceFlags at a week change, while both strings are rebuilt from all set flags on each
	 * call.
	 */
	public  void computeAdvice(Context context)
	{
		conseilsSouplesse="";
		conseilsGeneraux="";
		for (int k=0; k<4; k++)
		{
			// Classes without samples raise no flags.
			if (sampleCounts.get(k)!=0) {
				// Example: class 2 with a smoothness score of 0.15 is below 0.2 and sets flag 1.
				if (accelSums.get(k) < souplesseThresholds.get(k))//Souple seuil1
					switch (k) {
						case 0://Souple 0
							souplesseFlags.set(0,true);
							break;
						case 1://Souple 1
							souplesseFlags.set(0,true);
							break;
						case 2://Souple 2
							souplesseFlags.set(1,true);
							break;
						case 3://Souple 3
							souplesseFlags.set(2,true);
							break;
						default:break;
					}
				// Class 3 has no case here, so only classes 0-2 raise these flags.
				if (positiveAccelCounts.get(k) < freinageThresholds.get(k))//Anticip
				{
					switch (k) {
						case 0://Anticip 0
							tempsSouplesseFlags.set(0,true);
							break;
						case 1://Anticip 1
							tempsSouplesseFlags.set(1,true);
							break;
						case 2://Anticip 2
							tempsSouplesseFlags.set(2,true);
							break;
						default:break;
					}
				}

				// Example: a class 2 rate of 8 per 3600 gives 1 - 8/10 = 0.2, below 0.5, and sets
				// brake flags 2 and 3.
				if (Math.max(1.0 - brakeCounts.get(k) / freinageScale, 0.0) < tempsThresholds.get(k))
				{
						switch(k){
							case 0://Freinage 0
								freinageFlags.set(0,true);
								break;
							case 1://Freinage 1
								freinageFlags.set(1,true);
								break;
							case 2://Freinage 2
								freinageFlags.set(2,true);
								freinageFlags.set(3,true);
								break;
							case 3://Freinage 3
								freinageFlags.set(2,true);
								break;
							default:break;
					}
				}
				// Only classes 1 and 2 have cases and non-zero limits.
				if (Math.max(1.0 - turnCounts.get(k) / virageScale, 0.0) <virageThresholds.get(k))
				{
					switch(k) {
						case 1://Virage 1
							virageFlags.set(0,true);
							break;
						case 2://Virage 2
							virageFlags.set(1,true);
							break;
						 default:break;
		    	}
				}
			}
		}
		// Each resource array must have at least as many entries as its flag list (3, 3, 4 and 3),
		// or indexing it throws.
		String[] conseilsSouple = context.getResources().getStringArray(R.array.conseilsSouplesse);
		String[] conseilsTempsSouplesse = context.getResources().getStringArray(R.array.conseilTempsSouple);
		String[] conseilsFreinage =context.getResources().getStringArray(R.array.conseilFreinage);
		String[] conseilsVirage =	context.getResources().getStringArray(R.array.conseilVirageFort);
		for (int k=0; k< souplesseFlags.size();k++)
		{
			if (souplesseFlags.get(k))
			conseilsSouplesse+=conseilsSouple[k];
		}
		for (int k=0; k<tempsSouplesseFlags.size();k++)
		{
			if (tempsSouplesseFlags.get(k))
				conseilsGeneraux+=conseilsTempsSouplesse[k];
		}
		for (int k=0; k<freinageFlags.size();k++)
		{
			if (freinageFlags.get(k))
				conseilsGeneraux+=conseilsFreinage[k];
		}
		for (int k=0; k<virageFlags.size();k++)
		{
			if (virageFlags.get(k))
				conseilsGeneraux+=conseilsVirage[k];
		}
		if (conseilsSouplesse.isEmpty()) conseilsSouplesse="Pas de conseils pour l'instant.";
		if (conseilsGeneraux.isEmpty()) conseilsGeneraux="Pas de conseils pour l'instant.";
	}

	/**
	 * Adds a new location in the Location objects list as well as all derived data
	 * @param loc: location data
	 */
	public void addLocation(Location loc, Context context)
	{		
		//Avoid adding locations with repeated time !
		if (lastLocationTime != loc.getTime()) {
			
			// Fixes repeating the previous fix time are ignored, which keeps the parallel lists
			// free of duplicates.
			lastLocationTime=loc.getTime();
			
			String currentLoc = formatLocation(loc);
			try {appendRawData(locations.get(0).getTime(),currentLoc+"\n",context);} catch (Exception ex){ Crashlytics.logException(ex);ex.printStackTrace();}
			// Order matters: the arrival time and location go in first, recordHeading needs the
			// new size, and computeGForces needs the heading just recorded.
			receptionTimes.add(System.currentTimeMillis());
			locations.add(loc);
			recordHeading(locations.size());
			classifySpeed(loc);
			computeGForces();
			// Retries a failed sync at every 60th stored location.
			if ((locations.size()%60==0)&&pendingUpload){
				try {syncToCloud(context.getApplicationContext());} catch (Exception ex){Crashlytics.logException(ex);ex.printStackTrace();}
			}
		}
	}

	/**
	 * Resets current trip
	 */
	public void reset() {	
		// Empties the per-trip lists and the speed streak so processTrip starts from a clean
		// state; previousClass and the segment counters are left as they are.
		locations.clear();
		headingsRad.clear();
		speedClasses.clear();
		smoothedSpeeds.clear();
		lateralG.clear();
		longitudinalG.clear();
		totalG.clear();
		sampleCounts.clear();
		positiveAccelCounts.clear();
		brakeCounts.clear();
		turnCounts.clear();
		distancesKm.clear();
		accelSums.clear();
		co2Sums.clear();
		sameClassStreak=0.0;
		receptionTimes.clear();
		lastLocationTime=0;
	}
	
	/**
	 * Computes all scores on trip data (single optimized pass over data)
	 */
	public void processTrip(Context context){
		// Starting at -debounceCount turns the test into m > 0 for the first event; after that an
		// event needs more than 10 samples since the last counted one.
		int lastBrakeStart=-debounceCount;
		int lastTurnStart=-debounceCount;
        
        // The number of G samples, two fewer than locations, so locations m+1 stays in range.
        int limit = totalG.size();

	    // Appends six slots, which line up with indices 0-5 only when reset emptied the lists
	    // beforehand.
	    for (int m =0; m<6;m++) {
			sampleCounts.add(0.0);
			positiveAccelCounts.add(0.0);
			brakeCounts.add(0.0);
			turnCounts.add(0.0);
			accelSums.add(0.0);
			distancesKm.add(0.0);
			co2Sums.add(0.0);
	    }
	   
	    // With one or two fixes, limit is 0 and the loop is skipped, so the trip ends in
	    // resetClassArrays.
	    if (locations.size()!=0) {
	    	int segmentStart=0;
	    	long segmentStartTime=locations.get(0).getTime();
	    	for (int m=0;m<limit;m++){
	    		segmentSampleCount++;
	    		// Interval between fixes m and m+1, the same pair that produced G sample m.
	    		double seconds=(locations.get(m+1).getTime()-locations.get(m).getTime())*0.001;
	    		// A gap of more than maxGapSeconds between two fixes closes the current segment.
	    		// The segment is scored only with more than minSampleCount samples and more than
	    		// minDistanceKm; either way its per-class sums are zeroed and the next segment
	    		// starts after the gap, whose own sample is not counted.
	    		if (seconds>maxGapSeconds)
	    		{
	    			if (segmentSampleCount>minSampleCount&&segmentDistance>minDistanceKm)
	    			{
			    		computeSegment(context,segmentStartTime,locations.get(m).getTime(),segmentStart,m);
	    			}
	    			resetClassArrays();
	    			segmentStartTime=locations.get(m+1).getTime();
	    			segmentStart=m+1;

	    			segmentSampleCount=0;
	    			segmentDistance=0;
	    			continue;
	    		}
	   	    	int speedClass=speedClasses.get(m);
	   	    	logSpeedClass(speedClass,locations.get(m).getTime());
		    	sampleCounts.set(speedClass,sampleCounts.get(speedClass)+1);
		    	// Deceleration and acceleration both count, clamped at 0.6 g before squaring, so
		    	// 0.8 g adds 0.36.
		    	double local_accel=Math.min(Math.abs(longitudinalG.get(m)),0.6);
		    	
		    	accelSums.set(speedClass,accelSums.get(speedClass)+(local_accel*local_accel));
		    	
		    	if (longitudinalG.get(m)>accelThreshold) 	positiveAccelCounts.set(speedClass,positiveAccelCounts.get(speedClass)+1);
		    	
		        if ((longitudinalG.get(m)<brakeThreshold)&&(m>lastBrakeStart+debounceCount)) {
		        	brakeCounts.set(speedClass,brakeCounts.get(speedClass)+1);
		        	lastBrakeStart=m;
		        }
		        if (m>5)
		        {
		        	// Window around center m-3, whose value is subtracted; with a center of 0.6 g
		        	// and six neighbours at 0.2 g the sum is 1.2 - 0.6 = 0.6 > 0, so a turn
		        	// counts.
		        	double cumulativeLateralG = lateralG.get(m-6) + lateralG.get(m-5) + lateralG.get(m-4) - lateralG.get(m-3) + lateralG.get(m-2) + lateralG.get(m-1) + lateralG.get(m);
		        	if (lateralG.get(m-3)>cornerGThreshold && cumulativeLateralG>0 && (m-3>lastTurnStart+debounceCount)) {
		        		lastTurnStart=m-3;
			    		turnCounts.set(speedClass,turnCounts.get(speedClass)+1);}
		        }
			        //Distance cumul
		        	double speed = locations.get(m).getSpeed();
		        	// Speed in m/s times seconds over 1000 gives km: 20 m/s for 1 s adds 0.02 km,
		        	// and CO2 scales that by co2Rate.
		        	distancesKm.set(speedClass,distancesKm.get(speedClass)+(speed*seconds/1000));
		        	//CO2 Estimation using a predefined factor
		        	co2Sums.set(speedClass,co2Sums.get(speedClass)+(speed*seconds*co2Rate/1000));
			        segmentDistance+=speed*seconds/1000;
	    	}
	   	    // The last segment ends at the last fix and passes limit as its end index.
	   	    if (segmentSampleCount>minSampleCount&&segmentDistance>minDistanceKm)
			{
	    		computeSegment(context,segmentStartTime,locations.get(locations.size()-1).getTime(),segmentStart,limit);
			}
			else
			{
				// A trip too short or too small to score leaves the per-class lists zeroed.
				resetClassArrays();
			}
			// The segment counters are instance fields, so they are zeroed here for the next trip.
			segmentSampleCount=0;
			segmentDistance=0;
	   	    }
		}
}
