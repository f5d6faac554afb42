/*
 * Sign-up step for accepting the terms of sale. Accepting records the choice in the stored user
 * details and moves on to Reg3, refusing only shows a reminder dialog and keeps the user here, and
 * back returns to Reg1.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class Cgv extends Activity {
    DatabaseHelper dataHelper;
    private ProgressDialog progressDialog;

    /**
     * The empty OK handler just lets the dialog close, so refusing never advances the flow.
     */
    private void showTermsDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(Html.fromHtml("<font color='#5C9CD5'><i>Pour utiliser l’application, veuillez accepter les présentes conditions.<i></font>"));
        dialogBuilder.setPositiveButton(Html.fromHtml("<font color='#5C9CD5'>OK</font>"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void acceptTerms() {
        PreferencesManager preferencesManager = new PreferencesManager(getApplicationContext());

        // Read-modify-write of the whole stored map: the other user details are kept and only the
        // "cgv" entry is added or overwritten. The map returned must not be null.
        HashMap<String, String> userDetails = preferencesManager.getUserStatic();

        userDetails.put("cgv", "Accepted");
        preferencesManager.setUserStatic(userDetails);
        // finish() removes this step, so back from Reg3 does not reopen the terms.
        Intent i = new Intent(this, Reg3.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already closes this screen, and Reg1 is started explicitly as the
        // previous step.
        Intent i = new Intent(this, Reg1.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /**
         * Start Crashlytics
         */
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.cgv);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //Data helper
        dataHelper = new DatabaseHelper(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        // next2 accepts and no refuses; both buttons must exist in the cgv layout or the cast
        // result is null.
        Button acceptButton = (Button) findViewById(R.id.next2);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptTerms();
            }
        });

        Button refuseButton = (Button) findViewById(R.id.no);
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsDialog();
            }
        });
    }
}
