/*
 * Registration screen with two paths: synchronising a pastille through Synchronisation, or buying
 * one through ChoixPastille, each of which finishes this activity. clickPastille shows an
 * informational dialog about the pastille, and the back key returns to Cgv.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class Reg3 extends Activity {

    @Override
	public void onBackPressed() {
		Intent in = new Intent(this,
				Cgv.class);
		startActivity(in);
		finish();
	}

    /**
     * Public with a single View parameter, the signature an android:onClick layout attribute
     * needs; it only builds and shows a dialog and changes no state.
     */
    public void clickPastille(View v)  {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml("<font color='#5C9CD5'><i>A quoi sert la pastille <b>Extra\u00a0Drive</b>? " +
                "Votre pastille permet, une fois installée, de reconnaitre votre téléphone et de lancer automatiquement l’enregistrement " +
                "de vos données de conduite nécessaires au calcul de votre score. " +
                "Là encore, pas d’enregistrement de vos trajets ni de géolocalisation!  Votre pastille <b>Extra\u00a0Drive</b> " +
                "doit être placée à l’intérieur de votre véhicule et ne coûte que 5 euros!</i></font>"))
                .setPositiveButton(Html.fromHtml("<font color='#5C9CD5'>OK</font>"), new DialogInterface.OnClickListener() {
                    // No action is needed here, since an AlertDialog button dismisses the dialog
                    // after its listener runs.
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                    }
                });

        // 2. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.register3);
		Button synchro = (Button) findViewById(R.id.synchro);
		Button achat = (Button) findViewById(R.id.achat);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		synchro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent n = new Intent(Reg3.this, Synchronisation.class);
				startActivity(n);
				finish();
			}
		});
		achat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent n = new Intent(Reg3.this, ChoixPastille.class);
				startActivity(n);
				finish();
			}
		});
	}}
