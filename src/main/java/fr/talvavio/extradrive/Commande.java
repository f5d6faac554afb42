/*
 * Collects and checks a delivery order form, then saves the order as JSON in app storage and moves
 * on to the next screen. onCommandClick reads and validates the fields into shared String fields,
 * which submitOrder later packs into a map and appends to a per-email file. A billing helper is
 * set up in onCreate, and a chain of listeners can also end in submitOrder: a finished purchase
 * triggers an inventory query, which consumes the purchase, and a successful consume submits the
 * order. That path reads the same fields, so the form must have been filled in first.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import fr.talvavio.extradrive.billing.BillingHelper;
import fr.talvavio.extradrive.billing.BillingResult;
import fr.talvavio.extradrive.billing.Inventory;
import fr.talvavio.extradrive.billing.Purchase;

public class Commande extends Activity {
	/**
	 * Phone field, kept as a field because onCreate prefills it and onCommandClick reads it back.
	 */
	EditText telephone;
	/**
	 * Trimmed form values written by onCommandClick and read by submitOrder, including when it
	 * runs from the billing callbacks.
	 */
	String email, nom, adresse, cp, ville, prenom, phone;
	/**
	 * Stored user profile loaded in onCreate; supplies the order email and the starting phone
	 * number.
	 */
	HashMap<String, String> user;
	ProgressDialog pd;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		startActivity(new Intent(Commande.this, Reg3.class));
		finish();
	}

	public void onCommandClick(View view){
		EditText rawNom = (EditText) findViewById(R.id.nom);
		EditText rawPrenom = (EditText) findViewById(R.id.prenom);
		EditText rawAdresse = (EditText) findViewById(R.id.adresse);
		EditText rawCodePostal = (EditText) findViewById(R.id.codePostal);
		EditText rawVille = (EditText) findViewById(R.id.ville);

		email = user.get("email");
		nom = rawNom.getText().toString().trim();
		prenom = rawPrenom.getText().toString().trim();
		adresse = rawAdresse.getText().toString().trim();
		cp = rawCodePostal.getText().toString().trim();
		ville = rawVille.getText().toString().trim();
		phone = telephone.getText().toString().trim();

		// Each field must match its whole pattern, 1 to 255 characters, so an empty field fails;
		// for example "Jean-Pierre" passes but "Jean2" fails.
		boolean nomIsValid = nom.matches("^[a-zA-Z'àâéèêëïîôùûçœÀÂÉÈËÏÎÔÙÛÇŒ\\s\\n-]{1,255}$");
		boolean prenomIsValid = prenom.matches("^[a-zA-Z'àâéèêëïîôùûçœÀÂÉÈËÏÎÔÙÛÇŒ\\s\\n-]{1,255}$");
		boolean adresseIsValid = adresse.matches("^[0-9a-zA-Z'àâéèêëïîôùûçœÀÂÉÈËÏÎÔÙÛÇŒ\\s\\n-]{1,255}$");
		// Ten digits beginning 06 or 07: "0612345678" passes, but "+33612345678" and "0512345678"
		// fail.
		boolean phoneIsValid = phone.matches("^0[67][0-9]{8}$");
		boolean cpIsValid = cp.matches("^[0-9]{4,5}$");
		boolean villeIsValid = ville.matches("^[a-zA-Z'àâéèêëïîôùûçœÀÂÉÈËÏÎÔÙÛÇŒ\\s\\n-]{1,255}$");

		// The checks are independent rather than else-if, so every invalid field shows its own
		// toast in a single tap.
		if(!nomIsValid)	{
			Toast.makeText(getApplicationContext(), "Nom de famille invalide", Toast.LENGTH_LONG).show();
		}
		if(!prenomIsValid){
			Toast.makeText(getApplicationContext(), "Prénom invalide", Toast.LENGTH_LONG).show();
		}
		if(!adresseIsValid){
			Toast.makeText(getApplicationContext(), "Adresse invalide", Toast.LENGTH_LONG).show();
		}
		if(!phoneIsValid){
			Toast.makeText(getApplicationContext(), "Le numéro de téléphone doit commencer par 06 ou 07 et doit être composé de 10 chiffres", Toast.LENGTH_LONG).show();
		}
		if(!cpIsValid){
			Toast.makeText(getApplicationContext(), "Code postal invalide", Toast.LENGTH_LONG).show();
		}
		if(!villeIsValid){
			Toast.makeText(getApplicationContext(), "Ville invalide", Toast.LENGTH_LONG).show();
		}

		// Nothing is saved unless all six checks pass.
		if(nomIsValid && prenomIsValid && adresseIsValid && cpIsValid && villeIsValid && phoneIsValid) {
			submitOrder();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commande);

		Fabric.with(this, new Crashlytics());

		PreferencesManager settingsStore = new PreferencesManager(getApplicationContext());
		user = settingsStore.getUserStatic();


		telephone = (EditText) findViewById(R.id.telephone);
		// The profile must hold phone_number with at least three characters, or substring throws.
		String phone = user.get("phone_number").toString();
		// Drop the first three characters of the stored number and prefix it with 0
		phone = "0" + phone.substring(3);
		// For example, a stored value of +33612345678 loses its first three characters and is
		// shown as 0612345678.
		telephone.setText(phone);

		pd = new ProgressDialog(this);
		pd.setCancelable(true);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		TextView returnLink = (TextView) findViewById(R.id.retourChoix1);
		returnLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Commande.this, ChoixPastille.class);
				startActivity(intent);
				finish();
			}
		});

		billingHelper = new BillingHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

		billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				if (!result.isSuccess()) {
				}
			}
		});
	}

	BillingHelper billingHelper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the first chance at each result; only results it does not handle
		// reach the default handling.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			if (result.isFailure()) {
				return;
			}
			// Only this product continues the chain; any other product is ignored.
			if (purchase.getSku().equals("fr.talvavio.extradrive.pastille")) {
				queryInventory();
			}
		}
	};

	public void queryInventory() {
		try {
			// The inventory listener below receives the result; any exception thrown here is only
			// logged.
			billingHelper.queryInventoryAsync(inventoryListener);
		} catch (Exception e) {
		    Crashlytics.logException(e);
		}
	}

	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			if (result.isFailure()) {
				return;
			} else {
				try {
					// The purchase is consumed after being found, so the same product can be
					// bought again.
					Purchase toDelete = inventory.getPurchase("fr.talvavio.extradrive.pastille");
					billingHelper.consumeAsync(toDelete, consumeListener);
				} catch (Exception e) {
				    Crashlytics.logException(e);
				}
			}
		}
	};

	// Once the purchase has been consumed, the order is saved
	BillingHelper.ConsumeFinishedListener consumeListener = new BillingHelper.ConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, BillingResult result) {
			if (result.isSuccess()) {
				submitOrder();
			}
		}
	};

	private void saveOrderToFile(String filename, String data, Context context) {
		// Orders live in a subfolder of the app's private files directory; mkdirs is called on
		// every save and returns false when the folder already exists.
		String dirPath = context.getApplicationContext().getFilesDir().toString() + "/" + ScoreTracker.commandDir;
		File dir = new File(dirPath);
		dir.mkdirs();

		String filePath = dirPath + "/" + filename + ".json";
		File file = new File(filePath);

		try {
			// The stream opens in append mode, so a second order with the same email is added
			// after the first JSON text in the same file instead of replacing it.
			FileOutputStream fos = new FileOutputStream(file, true);
			fos.write(data.getBytes());
			fos.close();
		} catch (Exception e) {
		    // A write failure is only logged, so the caller still shows its success message.
		    Crashlytics.logException(e);
			e.printStackTrace();
		}
	}


	private void submitOrder() {
		HashMap<String, String> commande = new HashMap<String, String>();
		commande.put("email", email);
		commande.put("prenom", prenom);
		commande.put("nom", nom);
		commande.put("adresse", adresse);
		commande.put("codePostal", cp);
		commande.put("ville", ville);
		commande.put("telephone", phone);

		JSONObject json = new JSONObject(commande);

		String data = json.toString();
		// The email is used as the file name, so all orders for one account share a file.
		saveOrderToFile(email, data, this);
		Toast.makeText(getApplicationContext(), "La commande a été prise en compte.", Toast.LENGTH_LONG).show();
		startActivity(new Intent(Commande.this, RegScoreco.class));
		finish();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (billingHelper != null) {
			try {
				billingHelper.dispose();
			} catch (Exception e) {
			    Crashlytics.logException(e);
			}
		}
		// Clearing the field lets the null check above skip a second dispose.
		billingHelper = null;
	}
}
