/*
 * First registration form, taking an email, a nickname and a password typed twice. The Register
 * button validates the fields, and saveNewAccount writes a new user map, the email, the password
 * and a default score map to PreferencesManager before opening Reg1. onCreate also prefills the
 * email and password from preferences and opens MainActivity when the user is already logged in.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class RegisterActivity extends Activity {
	private static final String LOG_TAG = RegisterActivity.class.getSimpleName();
	private EditText emailField;
	private EditText pseudoField;
	private EditText passwordField;
	private EditText passwordConfirmField;
	private DatabaseHelper sessionHolder;
	private PreferencesManager preferences;
	private Button registerButton;
	private Button backToLoginButton;
	private ProgressDialog progressDialog;

	/**
	 * Builds fresh user and score maps rather than reading stored ones; the user map holds only
	 * nickname, email and pastille, and later screens such as Reg1 add keys to it.
	 */
	private void saveNewAccount(String email, String password, String pseudo) {
		HashMap<String, String> user = new HashMap<String, String>();
		HashMap<String, String> score = new HashMap<String, String>();

		// Save the entered email and pass
		user.put("nickname", pseudo);
		user.put("email", email);
		user.put("pastille", "none");
		preferences.setEmail(email);


		preferences.setUserStatic(user);
		preferences.setPassword(password);

		// Score defaults are -1 for the note, score and eco keys, 1 for semaineMois, and 0 for the
		// trip, hour, distance and CO2 keys.
		score.put("lastWeek", "0");
		score.put("lastMonth", "0");
		score.put("semaineMois", "1");
		score.put("trajetSemaine", "0");
		score.put("trajetJour", "0");
		score.put("trajetNuit", "0");
		score.put("heureSemaine", "0");
		score.put("heureSemaineMoyenne", "0");
		score.put("heureSemaineDerniere", "0");
		score.put("heureNuit", "0");
		score.put("distanceSemaine", "0");
		score.put("distanceSemaineDerniere", "0");
		score.put("distanceSemaineMoyenne", "0");
		score.put("noteVirage", "-1");
		score.put("noteFreinage", "-1");
		score.put("co2Semaine", "0");
		score.put("co2SemaineMoyenne", "0");
		score.put("scoreSemaine", "-1");
		score.put("scoreSemaineDerniere", "-1");
		score.put("scoreMoyenne", "-1");
		score.put("economique", "-1");
		score.put("ecoSemaine", "-1");
		score.put("ecoSemaineDerniere", "-1");
		score.put("ecoMoyenne", "-1");
		score.put("co2SemaineDerniere", "0");
		score.put("co2Compense", "0");
		score.put("co2Solde", "0");

		preferences.setScoreStatic(score);
		Intent n = new Intent(this, Reg1.class);
		startActivity(n);
		// Because of finish(), back from Reg1 does not return here through the stack; Reg1 reopens
		// this screen explicitly.
		finish();


	}

	@Override
	public void onBackPressed() {
		Intent in = new Intent(this,
				LoginActivity.class);
		startActivity(in);
		finish();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.register);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		passwordConfirmField = (EditText) findViewById(R.id.reg_pass2);
		emailField = (EditText) findViewById(R.id.reg_email);
		passwordField = (EditText) findViewById(R.id.reg_pass1);
		pseudoField = (EditText) findViewById(R.id.pseudo);
		registerButton = (Button) findViewById(R.id.register_register_btn);
		backToLoginButton = (Button) findViewById(R.id.back_to_login);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		preferences = new PreferencesManager(getApplicationContext());
		// Prefilling restores the values saved by an earlier pass through this form, since
		// saveNewAccount stores both the email and the password.
		emailField.setText(preferences.getEmail());
		passwordField.setText(preferences.getPassword());
		sessionHolder = new DatabaseHelper(getApplicationContext());

        // If user is already logged go to MainActivity
        if (preferences.isLoggedIn())
        {          
	        Intent i = new Intent(this, MainActivity.class);
	        startActivity(i);
			finish();
        }
	  
        // When register button is clicked
        registerButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Get fields
				String email = emailField.getText().toString().trim();
				// All fields are trimmed, so leading and trailing spaces never reach the checks
				// below and are not part of the saved password.
				String password = passwordField.getText().toString().trim();
				String conPassword = passwordConfirmField.getText().toString().trim();
				String pseudo = pseudoField.getText().toString().trim();

				// Validate form
				if (password.equals(conPassword)) {
					// Passwords matches
					boolean ok = false;
					// The password match is checked first; after that, the email, password and
					// nickname must each be non-empty and at most 255 characters long after
					// trimming.
					if (!email.isEmpty() && !password.isEmpty() && email.length() <= 255 && password.length() <= 255)
						if (!pseudo.isEmpty() && pseudo.length() <= 255)
							ok = true;
					// Requires a digit, a lowercase and an uppercase letter, no whitespace and at
					// least 8 characters: "Abcdefg1" passes, while "abcdefg1" fails for lack of a
					// capital letter.
					boolean ok2 = password.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$");
					// E-mail and password are ok
					if (ok) {
						if(ok2) {
		                    saveNewAccount(email,password,pseudo);
		                }
						else{
							Toast.makeText(getApplicationContext(), "Le mot de passe doit contenir au moins 1 chiffre et 1 lettre capitale." +
									"Il ne doit pas contenir d'espace.", Toast.LENGTH_LONG).show();
						}	        				
					} else {
						Toast.makeText(getApplicationContext(), "Tous les champs doivent être remplis", Toast.LENGTH_LONG).show();
					}
				} else {
					// Passwords do not match
					Toast.makeText(getApplicationContext(), "Les mots de passe ne correspondent pas", Toast.LENGTH_LONG).show();
				}
			}			
		});
		
        // Back to login screen button listener
		backToLoginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Goes to LoginActivity the same way the back key does, finishing this screen.
				Intent i = new Intent(RegisterActivity.this, LoginActivity.class);
		        startActivity(i);
				finish();
			}
		});
	}}
