/*
 * Shows the legal notices layout and starts crash reporting. Pressing back finishes the screen and
 * opens Aide, whatever screen opened this one.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Activité interface permettant d'afficher les mentions légales associées à l'application
 */
public class MentionsLegales extends Activity {

    /**
     * Surcharge la méthode onBackPressed
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed(); // appelle la méthode du parent
        // super.onBackPressed has already finished this activity. The Aide screen is started
        // explicitly so back always lands there.
        Intent aide = new Intent(MentionsLegales.this, Aide.class); // va sur la vue d'aide
        startActivity(aide);
        finish();
    }

    /**
     * Surcharge la méthode onCreate
     *
     * @param savedInstanceState instance d'activité (non utilisé ici)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // appelle la méthode du parent
        setContentView(R.layout.mentionslegales); // affecte une vue
        Crashlytics crashReporter = new Crashlytics();
        Fabric.with(this, crashReporter);//initialise le reporter
    }
}
