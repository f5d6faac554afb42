/*
 * Keeps a local SQLite copy of the signed-in user's profile, vehicle settings and weekly driving
 * scores, plus a rawData table. replaceUserData wipes both tables and rebuilds the user row from
 * two JSON objects. The update methods overwrite chosen profile columns, refreshUserScores
 * rewrites the row with the current ScoreTracker values while keeping its profile columns, and
 * getUserMap reads the row back as column-name-to-string pairs. Each method opens its own
 * connection and closes it before returning. The update statements carry no WHERE clause, so they
 * rely on the table holding at most one row, which the rebuild and refresh paths keep by deleting
 * before inserting.
 */
package fr.talvavio.extradrive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * SQLiteOpenHelper opens the file lazily: onCreate or onUpgrade only run on the first
 * getReadableDatabase or getWritableDatabase call, not in the constructor.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // Logcat tag
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "android_api";

    // Setup current user
    public static CognitoUser currentUser;
    public static CognitoUserCodeDeliveryDetails codeDeliveryDetails;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, when the database file does not exist yet. Every data column is TEXT, so numbers
     * are stored and read back as strings.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL("CREATE TABLE user("
                + "id INTEGER PRIMARY KEY, nickname TEXT, email TEXT UNIQUE, sub TEXT, pastille TEXT, "
                + "energieVehicule TEXT, ageVehicule TEXT, co2V7 TEXT,"
                + "activateScoreco TEXT, lastWeek TEXT, lastMonth TEXT, semaineMois TEXT,"
                + " trajetSemaine TEXT, trajetJour TEXT, trajetNuit TEXT,"
                + " heureSemaine TEXT, heureSemaineMoyenne TEXT, heureSemaineDerniere TEXT,"
                + " heureNuit TEXT, distanceSemaine TEXT, distanceSemaineDerniere TEXT,"
                + " distanceSemaineMoyenne TEXT, noteVirage TEXT, noteFreinage TEXT,"
                + " co2Semaine TEXT, co2SemaineMoyenne TEXT,"
                + " scoreSemaine TEXT, scoreSemaineDerniere TEXT,"
                + " scoreMoyenne TEXT, economique TEXT,"
                + " ecoSemaine TEXT, ecoSemaineDerniere TEXT,"
                + " ecoMoyenne TEXT, co2SemaineDerniere TEXT,"
                + " phone_number TEXT, insurance TEXT,"
                + " co2Solde TEXT, co2Compense TEXT)");
        // rawData is dropped and recreated together with user in onUpgrade and replaceUserData, so
        // its rows never survive either of those calls.
        db.execSQL("CREATE TABLE rawData("
                + "id INTEGER PRIMARY KEY, dataId TEXT, data TEXT"
                + " )");
    }

    /**
     * Any bump of DATABASE_VERSION discards all stored rows. The user row only comes back on the
     * next replaceUserData call.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Drop older table if existed
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS user");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS rawData");

        // Create tables again
        onCreate(sqLiteDatabase);
    }

    // Refresh user scores parameter in sqlite
    public void refreshUserScores() {
        // Database connection
        SQLiteDatabase database = this.getReadableDatabase();
        // Only the static profile and vehicle columns are read, so the old score values and the
        // old id are not carried into the rewritten row.
        String selectQuery = "SELECT nickname ,email ,sub ,phone_number ,insurance ,pastille ,energieVehicule ,ageVehicule ,co2V7 ,activateScoreco FROM user";
        Cursor cursor = database.rawQuery(selectQuery, null);
        // On an empty table moveToFirst is false and nothing is written, so the ScoreTracker
        // values are only saved once replaceUserData has created a row.
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            // Create our ContentValues that we will use as insertion object
            ContentValues values = new ContentValues();

            //Read static user data from cursor to values
            int userColumn;
            // Only the first row is copied, keyed by column name so the keys match the insert
            // below. This copy must finish before the delete that follows, which removes every
            // row; after it, values is the only copy of the profile.
            for (userColumn = 0; userColumn < cursor.getColumnCount(); userColumn++) {
                values.put(cursor.getColumnName(userColumn), cursor.getString(userColumn));
            }

            //Delete the rows
            database.delete("user", null, null);

            //Write new score data to values
            values.put("lastWeek", ScoreTracker.lastWeek);
            values.put("lastMonth", ScoreTracker.lastMonth);
            values.put("semaineMois", ScoreTracker.semaineMois);
            values.put("trajetSemaine", ScoreTracker.trajetSemaine);
            values.put("trajetJour", ScoreTracker.trajetJour);
            values.put("trajetNuit", ScoreTracker.trajetNuit);
            values.put("heureSemaine", ScoreTracker.heureSemaine);
            values.put("heureSemaineMoyenne", ScoreTracker.heureSemaineMoyenne);
            values.put("heureSemaineDerniere", ScoreTracker.heureSemaineDerniere);
            values.put("heureNuit", ScoreTracker.heureNuit);
            values.put("distanceSemaine", ScoreTracker.distanceSemaine);
            values.put("distanceSemaineDerniere", ScoreTracker.distanceSemaineDerniere);
            values.put("distanceSemaineMoyenne", ScoreTracker.distanceSemaineMoyenne);
            values.put("noteVirage", ScoreTracker.noteVirage);
            values.put("noteFreinage", ScoreTracker.noteFreinage);
            values.put("co2Semaine", ScoreTracker.co2Semaine);
            values.put("co2SemaineMoyenne", ScoreTracker.co2SemaineMoyenne);
            values.put("scoreSemaine", ScoreTracker.scoreSemaine);
            values.put("scoreSemaineDerniere", ScoreTracker.scoreSemaineDerniere);
            values.put("scoreMoyenne", ScoreTracker.scoreMoyenne);
            values.put("economique", ScoreTracker.economique);
            values.put("ecoSemaine", ScoreTracker.ecoSemaine);
            values.put("ecoSemaineDerniere", ScoreTracker.ecoSemaineDerniere);
            values.put("ecoMoyenne", ScoreTracker.ecoMoyenne);
            values.put("co2SemaineDerniere", ScoreTracker.co2SemaineDerniere);
            values.put("co2Compense", ScoreTracker.co2Compense);
            values.put("co2Solde", ScoreTracker.co2Solde);
            // Inserting without an id lets SQLite assign a new one. insert returns -1 on failure
            // instead of throwing, and in that case the row deleted above is not restored.
            database.insert("user", null, values);
        }

        //cloture connection
        cursor.close();
        database.close();
    }

    // Refresh data parameter of pastille in sqlite
    public void updatePastille(String pastille) {
        // Database connection
        SQLiteDatabase database = this.getReadableDatabase();
        // There is no WHERE clause, so every row in user is changed.
        String selectQuery = "UPDATE user SET pastille = ?";
        // String.valueOf turns a null argument into the four-character text "null", so
        // updatePastille(null) stores "null" rather than SQL NULL.
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(pastille)});
        // rawQuery runs its statement only when the cursor is first stepped. Without this
        // moveToFirst, the UPDATE would never be applied before close.
        cursor.moveToFirst();

        //cloture connection
        cursor.close();
        database.close();
    }

    // Refresh phone number and insurance in sqlite
    public void updatePhoneAndInsurance(String phone, String insurance) {
        // Database connection
        SQLiteDatabase database = this.getReadableDatabase();
        // Like updatePastille, this changes every row and stores a null argument as the text
        // "null".
        String selectQuery = "UPDATE user SET phone_number = ?, insurance = ?";
        Cursor cursor = database.rawQuery(selectQuery,
                new String[]{String.valueOf(phone), String.valueOf(insurance)});
        // Stepping the cursor is what executes the UPDATE.
        cursor.moveToFirst();

        //cloture connection
        cursor.close();
        database.close();
    }

    // Refresh vehicle data and scoreco activation in sqlite
    public void updateVehicleAndScoreco(String energie, String age, String co2, String activate) {
        // Database connection
        SQLiteDatabase database = this.getReadableDatabase();
        // All four columns are written together. Passing null for one of them stores "null" in it
        // rather than leaving the old value.
        String selectQuery = "UPDATE user SET energieVehicule = ?, ageVehicule = ?, co2V7 = ?, activateScoreco = ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(energie),
                String.valueOf(age), String.valueOf(co2), String.valueOf(activate)});
        // Stepping the cursor is what executes the UPDATE.
        cursor.moveToFirst();

        //cloture connection
        cursor.close();
        database.close();
    }

    // Recreate the tables and store the user form and score data in sqlite
    public void replaceUserData(JSONObject userForm, JSONObject linkageData) {
        // Database connection
        SQLiteDatabase database = this.getWritableDatabase();
        // Both tables are dropped, so any rawData rows are lost on every replace, not just the
        // user row.
        database.execSQL("DROP TABLE IF EXISTS user");
        database.execSQL("DROP TABLE IF EXISTS rawData");
        // This leaves both tables empty, with the schema from onCreate.
        onCreate(database);
        ContentValues values = new ContentValues();

        // JSONObject.get throws on a missing key, and a null userForm throws here too. Either way
        // the rest of this block is skipped but the insert still runs. Example: if "pastille" is
        // absent, phone_number and insurance are kept, while pastille, activateScoreco, co2V7,
        // energieVehicule and ageVehicule are left unset.
        try {
            values.put("phone_number", userForm.get("phone_number").toString());
            values.put("insurance", userForm.get("insurance").toString());
            values.put("pastille", userForm.get("pastille").toString());
            values.put("activateScoreco", userForm.get("activateScoreco").toString());
            values.put("co2V7", userForm.get("co2V7").toString());
            values.put("energieVehicule", userForm.get("energieVehicule").toString());
            values.put("ageVehicule", userForm.get("ageVehicule").toString());
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // Any missing key in this block, in either object, skips the insert entirely. The tables
        // were already recreated, so user stays empty and getUserMap then returns an empty map.
        // Example: a linkageData without "co2Solde" leaves no row at all.
        try {
            values.put("nickname", userForm.get("nickname").toString());
            values.put("email", userForm.get("email").toString());
            values.put("sub", userForm.get("sub").toString());
            values.put("lastWeek", linkageData.get("lastWeek").toString());
            values.put("lastMonth", linkageData.get("lastMonth").toString());
            values.put("semaineMois", linkageData.get("semaineMois").toString());
            values.put("trajetSemaine", linkageData.get("trajetSemaine").toString());
            values.put("trajetJour", linkageData.get("trajetJour").toString());
            values.put("trajetNuit", linkageData.get("trajetNuit").toString());
            values.put("heureSemaine", linkageData.get("heureSemaine").toString());
            values.put("heureSemaineMoyenne", linkageData.get("heureSemaineMoyenne").toString());
            values.put("heureSemaineDerniere", linkageData.get("heureSemaineDerniere").toString());
            values.put("heureNuit", linkageData.get("heureNuit").toString());
            values.put("distanceSemaine", linkageData.get("distanceSemaine").toString());
            values.put("distanceSemaineDerniere", linkageData.get("distanceSemaineDerniere").toString());
            values.put("distanceSemaineMoyenne", linkageData.get("distanceSemaineMoyenne").toString());
            values.put("noteVirage", linkageData.get("noteVirage").toString());
            values.put("noteFreinage", linkageData.get("noteFreinage").toString());
            values.put("co2Semaine", linkageData.get("co2Semaine").toString());
            values.put("co2SemaineMoyenne", linkageData.get("co2SemaineMoyenne").toString());
            values.put("scoreSemaine", linkageData.get("scoreSemaine").toString());
            values.put("scoreSemaineDerniere", linkageData.get("scoreSemaineDerniere").toString());
            values.put("scoreMoyenne", linkageData.get("scoreMoyenne").toString());
            values.put("economique", linkageData.get("economique").toString());
            values.put("ecoSemaine", linkageData.get("ecoSemaine").toString());
            values.put("ecoSemaineDerniere", linkageData.get("ecoSemaineDerniere").toString());
            values.put("ecoMoyenne", linkageData.get("ecoMoyenne").toString());
            values.put("co2SemaineDerniere", linkageData.get("co2SemaineDerniere").toString());
            values.put("co2Compense", linkageData.get("co2Compense").toString());
            values.put("co2Solde", linkageData.get("co2Solde").toString());

            //insert data in database
            database.insert("user", null, values);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        // The connection is only closed after both try blocks, so it is closed whether or not the
        // insert ran.
        database.close();
    }

    // returns all parameter stored on user table
    public HashMap<String, String> getUserMap() {
        // Returned empty when the table has no row, never null.
        HashMap<String, String> userMap = new HashMap();
        // SELECT * also returns the id column, so the map holds an "id" entry beside the data
        // columns.
        String selectQuery = "SELECT  * FROM user";

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        // On an empty table the map stays empty. Otherwise only the first row is read.
        if (cursor.getCount() > 0) {
            // Read all the columns and store them in Java Dictionary
            int userColumn;
            for (userColumn = 0; userColumn < cursor.getColumnCount(); userColumn++) {
                // getString gives null for a column that was never set, so a key can be present
                // with a null value. Example: after a replaceUserData whose first block failed at
                // "pastille", "pastille" maps to null.
                userMap.put(cursor.getColumnName(userColumn), cursor.getString(userColumn));
            }
        }
        cursor.close();
        database.close();

        return userMap;
    }
}
