/*
 * Choice screen offering a paid option or a free alternative. One handler shows an information
 * dialog, one opens the order screen (Commande), one opens RegScoreco, and both back and the
 * return link reopen Reg3. The three public handlers take a single View, the signature a layout's
 * android:onClick needs, and nothing in this class calls them.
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
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class ChoixPastille extends Activity {

    /**
     * Purely informational: the OK handler is empty, so closing the dialog leaves the user on this
     * screen.
     */
    public void clickPastilleChoix(View v) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(Html.fromHtml("<font color='#5C9CD5'><i>A quoi sert la pastille <b>Auto\u00a0Nova</b>? Votre pastille permet, une fois installée, de reconnaitre votre téléphone et de lancer automatiquement l’enregistrement de vos données de conduite nécessaires au calcul de votre score. Là encore, pas d’enregistrement de vos trajets ni de géolocalisation!  Votre pastille <b>Auto\u00a0Nova</b> doit être placée à l’intérieur de votre véhicule et ne coûte que 5 euros!</i></font>"));
        dialogBuilder.setPositiveButton(Html.fromHtml("<font color='#5C9CD5'>OK</font>"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        Intent i = new Intent(this, Reg3.class);
        startActivity(i);
        finish();
    }

    /**
     * Leads to the order screen and finishes this one, so back from there does not return here.
     */
    public void onClick(View v) {
        Intent myIntent = new Intent(this, Commande.class);
        startActivity(myIntent);
        finish();
    }

    /**
     * Same pattern as onClick but for RegScoreco; this screen is finished as well.
     */
    public void onClickEco(View v) {
        startActivity(new Intent(this, RegScoreco.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.choixpastille);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The retourChoix2 text acts as a return link. It starts Reg3 like the back key does, but
        // without calling super.onBackPressed, relying on finish() to close the screen.
        TextView tv1 = (TextView) findViewById(R.id.retourChoix2);

        tv1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(ChoixPastille.this, Reg3.class);
                startActivity(myIntent);
                finish();
            }
        });
    }
}
