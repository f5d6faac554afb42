/*
 * Registration step that collects a French mobile number and an insurer choice. The spinner
 * position is kept in selectedInsurance, and the Next button validates both fields.
 * savePhoneAndContinue then adds the international number and the insurer label to the user map
 * held by PreferencesManager before moving on to Cgv.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class Reg1 extends Activity {
	EditText phoneField;
	DatabaseHelper sessionHolder;
	private ProgressDialog progressDialog;
	/**
	 * Position within R.array.planets_array; 0 counts as no insurer chosen and blocks Next.
	 */
	int selectedInsurance = 0;

	/**
	 * Reads the stored user map, adds phone_number and insurance, writes the map back and opens
	 * Cgv. The caller must pass an already validated number, since substring(1) assumes a single
	 * leading 0.
	 */
	private void savePhoneAndContinue(String phone) {
		PreferencesManager sessionManager = new PreferencesManager(getApplicationContext());
		HashMap<String, String> user = sessionManager.getUserStatic();

		// Save the entered phone
		String newPhone = "+33"+phone.substring(1);
		// The leading 0 is replaced by the +33 prefix, e.g. "0712345678" becomes "+33712345678".
		user.put("phone_number", newPhone);
		String[] availableInsurances = getApplicationContext().getResources().getStringArray(R.array.planets_array);
		// The label at the selected position is stored, not the position itself; e.g. position 2
		// stores the third string of the array.
		user.put("insurance", availableInsurances[selectedInsurance]);
		sessionManager.setUserStatic(user);
		Intent n = new Intent(this, Cgv.class);
		startActivity(n);
		// Close current activity
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back reopens RegisterActivity explicitly, because that screen finished itself when it
		// started this one.
		Intent in = new Intent(this,
				RegisterActivity.class);
		startActivity(in);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.register1);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);

		sessionHolder = new DatabaseHelper(getApplicationContext());

		phoneField = (EditText) findViewById(R.id.phone);
		Button next = (Button) findViewById(R.id.next1);
		Spinner spinner = (Spinner) findViewById(R.id.spinner); 
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.planets_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Kept up to date on every selection, so the Next handler reads the latest choice
				// without querying the spinner.
				selectedInsurance= position;
			}
			@Override
			public void onNothingSelected(AdapterView<?>  parentView) {
				selectedInsurance= 0;
			}		
		});

		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Get phone field
				String phone = phoneField.getText().toString().trim();
				// Validate form
				// After trimming: exactly 10 digits starting with 06 or 07, e.g. "0712345678".
				boolean ok = phone.matches("^0[67][0-9]{8}$");
				// Checks run in the order insurer, empty phone, then format, so only the first
				// rule that fails is reported in a toast.
				if (selectedInsurance == 0) {
					Toast.makeText(getApplicationContext(),
							"Merci de choisir un assureur", Toast.LENGTH_LONG)
							.show();
				} else {
					if (phone.isEmpty()) {
						Toast.makeText(getApplicationContext(),
								"Merci de renseigner votre numéro de portable",
								Toast.LENGTH_LONG).show();
					} else {
						if (!ok) {
							Toast.makeText(
									getApplicationContext(),
									"Le numéro de téléphone doit commencer par 06 ou 07 et doit être composé de 10 chiffres",
									Toast.LENGTH_LONG).show();
						} else {
							savePhoneAndContinue(phone);
						}
					}
				}
			}
		});
	}}
