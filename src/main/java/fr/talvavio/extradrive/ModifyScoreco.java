/*
 * Edits the user's vehicle energy and age and the CO2 rate used by the score feature, then saves
 * them to Cognito user attributes and to the local DatabaseHelper store. onCreate fills the CO2
 * field and two spinners from the stored user map, and the spinner listeners keep energyIndex and
 * ageIndex current. The Valider button turns the CO2 text into co2Value and the static
 * RegScoreco.activateScoreco flag, then calls saveAttributes, which sends the four attributes
 * asynchronously. Only when the update succeeds are the local store and ScoreTracker.co2Rate
 * changed and the user sent to Parametres; a failure leaves both as they were and shows a toast.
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobile.AWSConfiguration;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.List;

import io.fabric.sdk.android.Fabric;

public class ModifyScoreco extends Activity {

    EditText co2Input;

    DatabaseHelper userStore;

    /**
     * Positions in the nrj and age arrays; position 0 is saved as "0" rather than as the array
     * text.
     */
    int energyIndex;
    int ageIndex;
    /**
     * Set by the button handler just before saveAttributes reads it.
     */
    int co2Value;


    ProgressDialog progressDialog;

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the colonnev7 drawable in a dialog whose OK button has an empty handler, so pressing
     * it only closes the dialog.
     */
    public void casev7(View view) {

        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.colonnev7);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(image);
        alert.setPositiveButton(Html.fromHtml("<font color='#5C9CD5'>OK</font>"),new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.create().show();
    }

    /**
     * Same pattern as casev7, with a blue italic text message instead of an image.
     */
    public void devDurable(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(Html.fromHtml("<font color='#5C9CD5'><i>Une action de développement durable permet de préserver l’environnement de la planète. Chaque kg de CO2 compensé avec nos partenaires vous permet par exemple de contribuer à un nouvel arbre planté, ou à une action autre préservant notre environnement commun</i></font>"));
        alert.setPositiveButton(Html.fromHtml("<font color='#5C9CD5'>OK</font>"),new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.create().show();
    }

    @Override
    public void onBackPressed(){

        // Always goes to Parametres as a new activity and finishes this one.
        Intent tmpIntent = new Intent(ModifyScoreco.this,Parametres.class);
        startActivity(tmpIntent);
        ModifyScoreco.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.regscoreco);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        co2Input = (EditText) findViewById(R.id.CO2V7);

        Spinner energySpinner = (Spinner) findViewById(R.id.spinnernrj);


        progressDialog = new ProgressDialog(this);
        // Unlike the password screen, this dialog can be cancelled, which hides it without
        // stopping the update request.
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Connexion en cours  ...");

        userStore=new DatabaseHelper(getApplicationContext());

        HashMap<String, String> userInfo = userStore.getUserMap();

        // Pre-fills with the stored co2V7 value, so pressing Valider without edits resubmits it.
        co2Input.setText(userInfo.get("co2V7").toString());

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.nrj, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        energySpinner.setAdapter(adapter);
        // Starts at the stored energy, so saving without touching the spinner keeps it.
        energyIndex = Math.max(adapter.getPosition(userInfo.get("energieVehicule")), 0);
        energySpinner.setSelection(energyIndex);

        energySpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {

                        energyIndex=position;

                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                        // Falls back to position 0, which saveAttributes turns into "0".
                        energyIndex=0;
                    }
                });

        Spinner ageSpinner = (Spinner) findViewById(R.id.spinnerage);

        ArrayAdapter<CharSequence> ageAdapter = ArrayAdapter.createFromResource(this,R.array.age, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        ageSpinner.setAdapter(ageAdapter);
        // getPosition gives -1 when the stored age text is not in the array, and Math.max turns
        // that into 0, the position saved as "0".
        ageIndex = Math.max(ageAdapter.getPosition(userInfo.get("ageVehicule")), 0);
        ageSpinner.setSelection(ageIndex);

        ageSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {

                        ageIndex=position;

                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                        // Same fallback as the energy spinner: position 0, saved as "0".
                        ageIndex=0;
                    }
                });

        Button nextButton =(Button)findViewById(R.id.nextscoreco);
        nextButton.setText("Valider");

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String co2 = co2Input.getText().toString();

                // Empty text or exactly "0" disables the score feature with a CO2 of 0; any other
                // text enables it.
                if ((!co2.isEmpty()) && (!co2.equalsIgnoreCase("0")))

                {
                    RegScoreco.activateScoreco=1;
                    try{
                        // "120" gives 120; text that is not an integer, such as "12.5" or "abc",
                        // falls back to 150 while still enabling the feature.
                        co2Value = Integer.valueOf(co2);
                    }catch(Exception e){
                        co2Value=150;
                    }
                }
                else
                {
                    co2Value=0;
                    RegScoreco.activateScoreco=0;

                }

                saveAttributes();
            }
        });


    }
    /**
     * Builds the attributes from the current indexes, co2Value and activateScoreco, so the button
     * handler must set co2Value and the flag before calling it.
     */
    private void saveAttributes(){

        String[] energyNames = getApplicationContext().getResources().getStringArray(R.array.nrj);
        String[] ageNames = getApplicationContext().getResources().getStringArray(R.array.age);

        String chosenEnergy;
        // Example: energyIndex 2 sends energyNames[2]; index 0 sends "0".
        if(energyIndex==0)
            chosenEnergy="0";
        else
            chosenEnergy=energyNames[energyIndex];

        String chosenAge;
        if(ageIndex==0)
            chosenAge="0";
        else
            chosenAge=ageNames[ageIndex];

        // Final copies for use inside the callback, so the local store later receives exactly the
        // values sent to the server.
        final String energy=chosenEnergy;
        final String age=chosenAge;
        final String co2=String.valueOf(co2Value);
        final String activate=Integer.toString(RegScoreco.activateScoreco);

        CognitoUserAttributes userAttributes = new CognitoUserAttributes();
        // Attribute names carry the "custom:" prefix, while the local user map uses the bare names
        // such as co2V7 read in onCreate.
        userAttributes.addAttribute("custom:ageVehicule", chosenAge);
        userAttributes.addAttribute("custom:energieVehicule", chosenEnergy);
        userAttributes.addAttribute("custom:co2V7",String.valueOf(co2Value));
        userAttributes.addAttribute("custom:activateScoreco",Integer.toString(RegScoreco.activateScoreco));

        UpdateAttributesHandler updateHandler = new UpdateAttributesHandler() {
            @Override
            public void onSuccess(List<CognitoUserCodeDeliveryDetails> attributesVerificationList) {
                hideProgress();

                // The local store is updated only after the server accepts the change, keeping the
                // two in step.
                userStore.updateVehicleAndScoreco(energy,age,co2,activate);
                try{
                    // co2 holds the digits of co2Value, so "120" becomes 120.0; 150.0 is the
                    // fallback if parsing fails.
                    ScoreTracker.co2Rate=Double.valueOf(co2);
                }catch (Exception e){
                    ScoreTracker.co2Rate=150.0;
                    e.printStackTrace();
                }

                Intent tmpIntent=new Intent(ModifyScoreco.this,Parametres.class);
                ModifyScoreco.this.startActivity(tmpIntent);
                ModifyScoreco.this.finish();

                // finish() does not end this method, so the loop still runs and logs each
                // verification-delivery detail the server returned.
                for(CognitoUserCodeDeliveryDetails detail : attributesVerificationList) {

                    Log.e("LIST", detail.getAttributeName() + " " + detail.getDeliveryMedium() + " " + detail.getDestination());
                }

            }

            @Override
            public void onFailure(Exception exception) {
                Crashlytics.logException(exception);
                hideProgress();
                exception.printStackTrace();
                Toast.makeText(ModifyScoreco.this, "Erreur de communication avec le serveur", Toast.LENGTH_LONG).show();
            }
        };

        //Get user's id
        String username=userStore.getUserMap().get("email");
        // The stored email is used as the username, with "@" written as "%40" before looking up
        // the user.
        username=username.replace("@","%40");
        ClientConfiguration clientConfig=new ClientConfiguration();
        CognitoUserPool userPool = new CognitoUserPool(getApplicationContext(), "YOUR_USER_POOL_ID", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", clientConfig,AWSConfiguration.AMAZON_COGNITO_REGION);
        // Replaces the shared DatabaseHelper.currentUser, which ModifyPass also reads, with a user
        // object from a newly built pool.
        DatabaseHelper.currentUser=userPool.getUser(username);

        // Initiate the asynchronous call
        DatabaseHelper.currentUser.updateAttributesInBackground(userAttributes, updateHandler);
        // Shown after the call is queued; hideProgress in either callback closes it.
        showProgress();
    }


}
