package fr.talvavio.extradrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;

import io.fabric.sdk.android.Fabric;

/**
 * Écran principal (la vue du menu) : scores de la semaine, conseils, trajet en cours, dernier
 * message reçu, et liens vers le compte, les paramètres et l'aide.
 */
public class MainActivity extends Activity {

    // Posé par OBD_Sensors quand la session a expiré : l'utilisateur a été déconnecté
    public static boolean syncFailed = false;
    // Vrai une fois le message de déconnexion affiché ; OBD_Sensors le remet à faux
    public static boolean syncFailedBox = false;

    private TextView scoreSemaineView, scoreMoyenneView, ecoMoyenneView, noteFreinageView, noteVirageView;
    private TextView distanceSemaineView, co2SemaineView, trajetSemaineView;
    private TextView conseilsGenerauxView, conseilsSouplesseView;
    private TextView vitesseView, tempsView, distanceView, notifTitreView, notifTexteView;
    private Button trajetButton;

    /**
     * Reçoit les diffusions locales "GPSLocationUpdates" du service et des messages push.
     */
    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("Status");
            if ("GPS".equals(status)) { // trajet en cours : valeurs déjà formatées par le service
                vitesseView.setText("Vitesse : " + intent.getStringExtra("Vitesse") + " km/h");
                tempsView.setText("Temps : " + intent.getStringExtra("Temps") + " min");
                distanceView.setText("Distance : " + intent.getStringExtra("Distance") + " km");
            } else if ("stop".equals(status)) { // fin du trajet : scores mis à jour
                vitesseView.setText("");
                tempsView.setText("");
                distanceView.setText("");
                showScores();
            } else if ("DisplayNotif".equals(status)) { // nouveau message push
                showNotif();
            } else if ("syncfail".equals(status)) { // session expirée
                showSyncFailed();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        scoreSemaineView = (TextView) findViewById(R.id.main_score_semaine);
        scoreMoyenneView = (TextView) findViewById(R.id.main_score_moyenne);
        ecoMoyenneView = (TextView) findViewById(R.id.main_eco_moyenne);
        noteFreinageView = (TextView) findViewById(R.id.main_note_freinage);
        noteVirageView = (TextView) findViewById(R.id.main_note_virage);
        distanceSemaineView = (TextView) findViewById(R.id.main_distance_semaine);
        co2SemaineView = (TextView) findViewById(R.id.main_co2_semaine);
        trajetSemaineView = (TextView) findViewById(R.id.main_trajet_semaine);
        conseilsGenerauxView = (TextView) findViewById(R.id.main_conseils_generaux);
        conseilsSouplesseView = (TextView) findViewById(R.id.main_conseils_souplesse);
        vitesseView = (TextView) findViewById(R.id.main_vitesse);
        tempsView = (TextView) findViewById(R.id.main_temps);
        distanceView = (TextView) findViewById(R.id.main_distance);
        notifTitreView = (TextView) findViewById(R.id.main_notif_titre);
        notifTexteView = (TextView) findViewById(R.id.main_notif_texte);
        trajetButton = (Button) findViewById(R.id.main_trajet_btn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver, new IntentFilter("GPSLocationUpdates"));

        if (syncFailed) { // déconnecté par le service pendant l'absence de l'écran
            showSyncFailed();
            return;
        }
        if (!new PreferencesManager(getApplicationContext()).isLoggedIn()) { // utilisateur déconnecté
            goToLogin();
            return;
        }

        // démarre le service de suivi, comme MyReceiver
        OBD_Sensors.lastIntent = new Intent(this, OBD_Sensors.class);
        startService(OBD_Sensors.lastIntent);

        showScores();
        showNotif();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsReceiver);
        super.onPause();
    }

    /**
     * Passe l'application en arrière plan, comme LoginActivity
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        moveTaskToBack(true);
    }

    /**
     * Charge les scores depuis SQLite et les affiche
     */
    private void showScores() {
        try {
            ScoreTracker.loadUserData(getApplicationContext());
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        scoreSemaineView.setText("Score de la semaine : " + note(ScoreTracker.scoreSemaine));
        scoreMoyenneView.setText("Score moyen : " + note(ScoreTracker.scoreMoyenne));
        ecoMoyenneView.setText("Score éco moyen : " + note(ScoreTracker.ecoMoyenne));
        noteFreinageView.setText("Freinage : " + note(ScoreTracker.noteFreinage));
        noteVirageView.setText("Virages : " + note(ScoreTracker.noteVirage));
        distanceSemaineView.setText("Distance de la semaine : " + String.format(Locale.US, "%.1f", ScoreTracker.distanceSemaine) + " km");
        co2SemaineView.setText("CO2 de la semaine : " + String.format(Locale.US, "%.0f", ScoreTracker.co2Semaine) + " g");
        trajetSemaineView.setText("Trajets de la semaine : " + String.format(Locale.US, "%.0f", ScoreTracker.trajetSemaine));
        conseilsGenerauxView.setText(ScoreTracker.conseilsGeneraux);
        conseilsSouplesseView.setText(ScoreTracker.conseilsSouplesse);
        trajetButton.setText(OBD_Sensors.tripOngoing ? "Arrêter le trajet" : "Démarrer le trajet");
    }

    /**
     * Note sur 100 ; une valeur négative (-1) veut dire "pas encore de trajet cette semaine"
     */
    private static String note(double value) {
        return value < 0 ? "-" : String.format(Locale.US, "%.0f", value);
    }

    /**
     * Affiche le dernier message push reçu
     */
    private void showNotif() {
        notifTitreView.setText(OBD_Sensors.lastMessage);
        notifTexteView.setText(OBD_Sensors.statusText);
    }

    /**
     * Prévient une seule fois l'utilisateur qu'il a été déconnecté, puis retourne au login
     */
    private void showSyncFailed() {
        syncFailed = false;
        if (syncFailedBox) {
            goToLogin();
            return;
        }
        syncFailedBox = true;
        new AlertDialog.Builder(this)
                .setTitle("Déconnexion")
                .setMessage("Vous avez été déconnecté. Merci de vous reconnecter.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToLogin();
                    }
                })
                .show();
    }

    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Démarre ou arrête le trajet à la main (utile sans pastille)
     */
    public void clickTrajet(View v) {
        OBD_Sensors.tripOngoing = !OBD_Sensors.tripOngoing;
        trajetButton.setText(OBD_Sensors.tripOngoing ? "Arrêter le trajet" : "Démarrer le trajet");
    }

    public void clickMoncompte(View v) {
        startActivity(new Intent(this, Moncompte.class));
        finish();
    }

    public void clickParametres(View v) {
        startActivity(new Intent(this, Parametres.class));
        finish();
    }

    public void clickAide(View v) {
        startActivity(new Intent(this, Aide.class));
        finish();
    }
}
