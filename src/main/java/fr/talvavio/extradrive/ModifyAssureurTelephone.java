/*
 * Lets a signed-in user change the insurer and mobile number on their Cognito account, reusing the
 * register1 layout with its button relabelled. A spinner filled from the planets_array resource
 * records the chosen position in insurerIndex. The button validates that choice and the phone
 * format before calling updatePhoneAndInsurer. That method converts the number to +33 form and
 * sends both attributes for DatabaseHelper.currentUser. On success it copies them into the local
 * database and returns to Moncompte; on failure it shows a toast and stays on this screen.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;
import com.crashlytics.android.Crashlytics;

import java.util.List;

import io.fabric.sdk.android.Fabric;

/**
 * Activité interface permettant à l'utilisateur de modifier son assureur et son numéro de téléphone associés à son compte
 */
public class ModifyAssureurTelephone extends Activity
{
    EditText phoneField;  // champ texte pour le n° de téléphone
    DatabaseHelper localStore;// base de données SQLite
    private ProgressDialog progressDialog;// barre de progression
    /**
     * Index into planets_array. Position 0 is rejected by the button handler, so a real choice
     * must be made before submission.
     */
    int insurerIndex = 0; // emplacement de l'assureur dans le tableau

    /**
     * Affiche la barre de progression jusqu'à l'exécution d'une tâche
     */
    private void showProgress() {
            if (!progressDialog.isShowing()) { // si la barre n'est pas déjà affichée
                progressDialog.show(); // l'affiche
        }
    }

    /**
     * Cache la barre de progression
     */
    private void hideProgress() {
            if (progressDialog.isShowing()) { // si la barre s'affiche à l'écran
                progressDialog.dismiss(); // la cache
            }
    }

    @Override
    public void onBackPressed()
    {
        // Back always returns to Moncompte and closes this screen, without calling the parent
        // method.
        Intent compte = new Intent(ModifyAssureurTelephone.this, Moncompte.class); // va sur la vue du compte
        startActivity(compte);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics crashReporter = new Crashlytics(); // déclare le reporter d'erreurs
        Fabric.with(this, crashReporter); //initialise le reporter
        setContentView(R.layout.register1);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progressDialog = new ProgressDialog(ModifyAssureurTelephone.this);
        // Not cancelable, so the user cannot dismiss the spinner while the update is pending. Both
        // handler outcomes dismiss it.
        progressDialog.setCancelable(false);

        localStore = new DatabaseHelper(getApplicationContext());

        phoneField = (EditText) findViewById(R.id.phone); // champ de n° de téléphone
        Button nextButton = (Button) findViewById(R.id.next1);
        // The register1 layout is reused, and its next button is relabelled to submit the change.
        nextButton.setText("Valider");

        Spinner spinner = (Spinner) findViewById(R.id.spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.planets_array, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // pos indexes the same array that updatePhoneAndInsurer reads back, so the stored
                // label matches what was shown.
                insurerIndex = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                insurerIndex = 0;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() { // si clic sur le bouton principal
            @Override
            public void onClick(View v)
            {
                String phone = phoneField.getText().toString().trim(); // récupère le champ de numéro de téléphone, en le trimmant (ne prenant pas en compte les espaces blancs)

                // Expects a number with no spaces: 0, then 6 or 7, then eight digits. For example,
                // 0612345678 passes, while 061234567 (nine digits) and +33612345678 fail.
                boolean isPhone = phone.matches("^0[67][0-9]{8}$"); // phone vérifie les conditions associées au n° de tél. (commence par 06 ou 07, comporte 10 chiffres)

                // The checks run in order (insurer, then empty phone, then format), and only the
                // first failing one is reported.
                if(insurerIndex==0)
                {
                    Toast.makeText(getApplicationContext(), "Merci de choisir un assureur", Toast.LENGTH_LONG).show(); // renvoie une erreur
                }
                else if(phone.isEmpty()) // si le champ est vide
                {
                    Toast.makeText(getApplicationContext(), "Merci de renseigner votre numéro de portable", Toast.LENGTH_LONG).show(); // renvoie une erreur
                }
                else if(!isPhone) // si le téléphone ne répond pas aux critères
                {
                    Toast.makeText(getApplicationContext(), "Le numéro de téléphone doit commencer par 06 ou 07 et doit être composé de 10 chiffres", Toast.LENGTH_LONG).show(); // renvoie une erreur
                }
                else
                {
                    updatePhoneAndInsurer(phone); // met à jour le téléphone et l'assureur
                }
            }
        });
    }

    private void updatePhoneAndInsurer(String phoneNumber)
    {

        progressDialog.setMessage("Connexion en cours  ...");
        showProgress();

        CognitoUserAttributes userAttributesForm = new CognitoUserAttributes(); // attributs d'utilisateurs Cognito

        // Drops the leading 0 and prefixes +33, so 0612345678 becomes +33612345678. The regex
        // check guarantees the leading 0 and the ten digits.
        final String phone = "+33" + phoneNumber.substring(1);

        String[] insurers = getApplicationContext().getResources().getStringArray(R.array.planets_array);

        // Reads the same resource array the spinner shows, so for example index 2 sends the third
        // entry.
        final String insurer = insurers[insurerIndex];

        String insuranceAttribute = "insurance";
        String phoneAttribute = "phone_number"; // attribut de n° de téléphone dans Cognito

        userAttributesForm.addAttribute(phoneAttribute, phone);
        // The insurer goes into the custom:insurance attribute, while phone_number is a standard
        // Cognito attribute.
        userAttributesForm.addAttribute("custom:" + insuranceAttribute, insurer);
        final UpdateAttributesHandler updateHandler = new UpdateAttributesHandler()
        {
            @Override
            public void onSuccess(List<CognitoUserCodeDeliveryDetails> cognitoUserCodeDeliveryDetails)
            {
                hideProgress();
                // The local copy is updated only after Cognito accepts the change, and it stores
                // the +33 form of the number.
                localStore.updatePhoneAndInsurance(phone, insurer);

                Intent moncompte = new Intent(ModifyAssureurTelephone.this, Moncompte.class); // appelle la vue du compte
                startActivity(moncompte); // lance la vue de la page suivante
                finish(); // termine la vue actuelle
                // finish does not stop this method, so the delivery details are still logged after
                // the next screen is requested.
                for(CognitoUserCodeDeliveryDetails user : cognitoUserCodeDeliveryDetails)
                {
                    Log.e("LIST",user.getAttributeName() + " " + user.getDeliveryMedium() + " " + user.getDestination());
                }
            }

            @Override
            public void onFailure(Exception exception) { // si échec
                Crashlytics.logException(exception); // génère un rapport d'erreur
                hideProgress();
                exception.printStackTrace();
                Toast.makeText(ModifyAssureurTelephone.this, "Erreur de communication avec le serveur", Toast.LENGTH_LONG).show(); // renvoie une erreur de communication
            }
        };
        // Relies on DatabaseHelper.currentUser having been set beforehand, for example by signIn
        // in LoginActivity. The update runs in the background and reports through updateHandler.
        DatabaseHelper.currentUser.updateAttributesInBackground(userAttributesForm, updateHandler);
    }
}
