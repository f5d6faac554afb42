/*
 * Final sign-up step: it collects vehicle details and creates the account in an Amazon Cognito
 * user pool. onCreate loads the user map saved by earlier screens into formData and wires two
 * spinners and a CO2 field. The Next button turns the CO2 text into co2Value and the
 * activateScoreco flag. submitSignUp then adds these to formData, saves it, converts it into
 * Cognito attributes and starts a background sign-up. signUpHandler receives the outcome: success
 * passes the Cognito user to FinalReg through static fields of DatabaseHelper, and failure shows a
 * toast chosen from the exception message.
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobile.AWSConfiguration;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RegScoreco extends Activity {
	/**
	 * Static, so the last value set here can be read from other classes; it is 1 when a CO2 value
	 * was entered and 0 when the field was empty or "0".
	 */
	public static int activateScoreco;
	/**
	 * Spinner positions in R.array.nrj and R.array.age, turned into labels only in submitSignUp.
	 */
	int energyIndex;
	int ageIndex;
	int co2Value;
	/**
	 * User map loaded from PreferencesManager in onCreate; submitSignUp adds the vehicle keys to
	 * it, and buildUserAttributes reads its values.
	 */
	HashMap<String, String> formData;
	EditText co2Field;
	ProgressDialog progressDialog;
	DatabaseHelper sessionHolder;
	PreferencesManager preferences;
	/**
	 * Callbacks for signUpInBackground; both start by hiding the progress dialog, so it does not
	 * stay on screen after either result.
	 */
	SignUpHandler signUpHandler = new SignUpHandler() {
		/**
		* Interacting with the Cognito user pool
		*/
		@Override
		public void onSuccess(final CognitoUser cognitoUser, boolean userConfirmed, CognitoUserCodeDeliveryDetails codeDeliveryDetails) {
			hideProgress();
			// Sign-up was successful
			DatabaseHelper.currentUser = cognitoUser;
			DatabaseHelper.codeDeliveryDetails = codeDeliveryDetails;

			// Move to FinalReg to confirm account
			Intent n = new Intent(RegScoreco.this, FinalReg.class);
			startActivity(n);
			finish();
		}
		@Override
		public void onFailure(Exception exception) {
			// Sign-up failed, check exception for the cause
			Crashlytics.logException(exception);
			hideProgress();
			Log.e("ERROR", String.valueOf(exception.getMessage()));
			// String.valueOf turns a null message into "null", so an exception without a message
			// falls through to the generic error toast instead of throwing.
			if (String.valueOf(exception.getMessage()).contains("UsernameExistsException")) {
				Toast.makeText(RegScoreco.this,
						formData.get("email") + " est déjà incrit.", Toast.LENGTH_LONG).show();
				// An existing account sends the user back to LoginActivity, while an invalid email
				// keeps this screen open so the form can be submitted again.
				Intent n = new Intent(RegScoreco.this, LoginActivity.class);
				startActivity(n);
				finish();
			} else if (String.valueOf(exception.getMessage()).contains("InvalidParameterException")) {
				Toast.makeText(RegScoreco.this,
						"Format de l'email invalide", Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(
						RegScoreco.this,
						"Erreur de communication avec le serveur, veuillez réessayer.",
						Toast.LENGTH_LONG).show();
			}
			exception.printStackTrace();
		}
	};

 	// Build user attributes for sign up
	private CognitoUserAttributes buildUserAttributes(Map<String, String> formData) {
		// Every key other than email, phone_number and nickname is sent under a custom: prefix;
		// e.g. insurance becomes custom:insurance and co2V7 becomes custom:co2V7. Values are read
		// from the formData field, which submitSignUp passes in as the argument, so both refer to
		// the same map.
		CognitoUserAttributes userAttributes = new CognitoUserAttributes();

		Iterator<Map.Entry<String, String>> it = formData.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pair = it.next();
			if (!("email".equalsIgnoreCase(pair.getKey())
					|| "phone_number".equalsIgnoreCase(pair.getKey())
					|| "nickname".equalsIgnoreCase(pair.getKey()))) {
				Log.e("Erreur", pair.getKey() +" = "+ pair.getValue());
				userAttributes.addAttribute("custom:" + pair.getKey(), this.formData.get(pair.getKey()));
			}
		}
		// The three standard attributes are added after the loop, under their plain names.
		userAttributes.addAttribute("phone_number", this.formData.get("phone_number"));
		userAttributes.addAttribute("nickname", this.formData.get("nickname"));
		userAttributes.addAttribute("email", this.formData.get("email"));
		return userAttributes;
	}

	/**
	 * Submit the sign up form and sign up a new user
	 */
	private void submitSignUp() {

		// Save extra attributes entered into preference object
		String[] availableEnergies = getApplicationContext().getResources().getStringArray(R.array.nrj);
		// Index 0 is stored as "0", not as the first label. Example: energyIndex 2 stores
		// availableEnergies[2].
		String energyText = "0";
		if (energyIndex != 0){
			energyText = availableEnergies[energyIndex];
		}
		String[] availableAges = getApplicationContext().getResources().getStringArray(R.array.age);
		String ageText = "0";
		if (ageIndex != 0){
			ageText = availableAges[ageIndex];
		}
		formData.put("energieVehicule", energyText);
		formData.put("ageVehicule", ageText);
		formData.put("co2V7", Integer.toString(co2Value));

		formData.put("activateScoreco", Integer.toString(activateScoreco));

		// The map is saved before the network call, so the vehicle data stays stored even if the
		// sign-up then fails.
		preferences.setUserStatic(formData);

		ClientConfiguration clientConfiguration = new ClientConfiguration();

		// Instantiate a CognitoUserPool
		CognitoUserPool userPool = new CognitoUserPool(this,
				"YOUR_USER_POOL_ID", "YOUR_CLIENT_ID",
				"YOUR_CLIENT_SECRET", clientConfiguration, AWSConfiguration.AMAZON_COGNITO_REGION);

		Log.e("ERREUR", formData.get("email"));

		// Build user attributes to send to Cognito
		CognitoUserAttributes userAttributes = buildUserAttributes(formData);

		// Display a progress dialog
		progressDialog.setMessage("Inscription en cours  ...");
		showProgress();

		// Sign up the user
		userPool.signUpInBackground(formData.get("email").replace("@","%40"),
				preferences.getPassword(),
				userAttributes, null, signUpHandler);
	}

	/**
	 * Guarded so that a second call while the dialog is visible does not show it again.
	 */
	private void showProgress() {
		if (!progressDialog.isShowing())
			progressDialog.show();
	}

	/**
	 * Guarded so that a callback arriving when no dialog is visible does nothing.
	 */
	private void hideProgress() {
		if (progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * Shows R.drawable.colonnev7 as the whole content of a dialog with only an OK button; like
	 * devDurable, it changes no state.
	 */
	public void casev7(View v)  {
		ImageView image = new ImageView(RegScoreco.this);
		image.setImageResource(R.drawable.colonnev7);   // pull image from resources

		AlertDialog.Builder builder = new AlertDialog.Builder(this);                      // make a dialog without a titlebar
		builder.setView(image);                                                      // set the ImageView as the content of the dialog
		builder.setPositiveButton(Html.fromHtml("<font color='#5C9CD5'>OK</font>"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User clicked OK button
			}
		});
		builder.create().show();
	}

	public void devDurable(View v)  {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Html.fromHtml("<font color='#5C9CD5'><i>Une action de développement durable permet de préserver l’environnement " +
				"de la planète. Chaque kg de CO2 compensé avec nos partenaires vous permet par exemple de contribuer à un nouvel arbre " +
				"planté, ou à une action autre préservant notre environnement commun.</i></font>"))
				.setPositiveButton(Html.fromHtml("<font color='#5C9CD5'>OK</font>"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK button
					}
				});

		// 2. Get the AlertDialog from create()
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent in = new Intent(this,
				Reg3.class);
		startActivity(in);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.regscoreco);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		preferences = new PreferencesManager(getApplicationContext());
		formData = preferences.getUserStatic();

		co2Field = (EditText) findViewById(R.id.CO2V7);

		Spinner energySpinner = (Spinner) findViewById(R.id.spinnernrj);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);


		sessionHolder = new DatabaseHelper(this);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.nrj, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		energySpinner.setAdapter(adapter);
		energySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Only the position is kept here; submitSignUp maps it to a label from
				// R.array.nrj, and position 0 is saved as "0".
				energyIndex = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?>  parentView) {
				energyIndex = 0;
			}

		});

		Spinner ageSpinner = (Spinner) findViewById(R.id.spinnerage);
		ArrayAdapter<CharSequence> ageAdapter = ArrayAdapter.createFromResource(this, R.array.age, android.R.layout.simple_spinner_item);
		ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ageSpinner.setAdapter(ageAdapter);
		ageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				ageIndex = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?>  parentView) {
				ageIndex = 0;
			}

		});

		Button nextButton = (Button) findViewById(R.id.nextscoreco);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read the CO2 value; scoreco is only activated for a non-zero value
				String co2 = co2Field.getText().toString();
				// Only an empty field or exactly "0" disables scoreco; text that is not an int
				// becomes 150, as in ModifyScoreco.
				if (co2.isEmpty()||co2.equalsIgnoreCase("0")) {
					// The test is on the raw text, not the number: "00" skips this branch, so it
					// sets activateScoreco to 1 while Integer.valueOf yields 0, and "-5" is stored
					// as -5.
					co2Value = 0;
					activateScoreco = 0;
				}else{
					activateScoreco = 1;
					try{
						co2Value = Integer.valueOf(co2);
					}catch(Exception e){
						co2Value = 150;
					}
				}
				// Call submit form method
				submitSignUp();}
		});
	}}
