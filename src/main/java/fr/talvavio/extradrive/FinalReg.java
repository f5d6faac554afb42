/*
 * Finishes a sign-up by confirming the emailed code, then signing in, linking an identity and
 * creating the user's first score record. validateCode hands the code to confirmHandler, whose
 * success opens a session through authHandler. authHandler stores the id token and resolves an
 * identity id on a worker thread, then fetches user details through getDetailsHandler. That
 * handler starts LoadScoresTask, which writes default scores remotely and locally and then
 * switches to the final layout. The chain relies on shared fields being set in order: the stored
 * uid and userDetails must exist before the task runs.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobilehelper.auth.StartupAuthErrorDetails;
import com.amazonaws.mobilehelper.auth.StartupAuthResult;
import com.amazonaws.mobilehelper.auth.StartupAuthResultHandler;
import com.amazonaws.mobilehelper.auth.signin.AuthException;
import com.amazonaws.models.nosql.ScoresDO;
import com.amazonaws.regions.Regions;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import io.fabric.sdk.android.Fabric;

public class FinalReg extends Activity {
	
	View cacheView;
	 
	/**
	 * Filled by getDetailsHandler and read by LoadScoresTask on its worker thread, so the task
	 * must start only after the details arrive.
	 */
	CognitoUserDetails userDetails;
	CountDownTimer resendTimer;
	ProgressDialog progressDialog;
	/**
	 * Password and userAttributes come from PreferencesManager in onCreate and supply the sign-in
	 * credentials in getAuthenticationDetails.
	 */
	String password;
	HashMap<String, String> userAttributes;
	/**
	 * String copies of the default scores; LoadScoresTask overwrites its entries and saves the map
	 * into the local database.
	 */
	HashMap<String, String> scoreValues;
	PreferencesManager sessionStore;
    EditText codeField;
    Button resendButton;
    private LoadScoresTask loader = null;

    /**
     * When the result reports a signed-in user, it starts the score load. Otherwise it shows an
     * error and logs the provider whose refresh failed.
     */
    private final StartupAuthResultHandler startupAuthResultHandler = new StartupAuthResultHandler() {
		@Override
		public void onComplete(StartupAuthResult result) {
			hideProgress();
			result.getIdentityManager();
			if (result.isUserSignedIn()) {
				startLoader();
			}
			else {
				Toast.makeText(FinalReg.this, "Erreur de connexion avec le serveur", Toast.LENGTH_LONG).show();
				StartupAuthErrorDetails errorDetails = result.getErrorDetails();
				if (errorDetails.didErrorOccurRefreshingProvider()) {
					AuthException providerRefreshException = errorDetails.getProviderRefreshException();
					Log.w("LOG_TAG", String.format("Credentials for Previously signed-in provider %s could not be refreshed.",
							providerRefreshException.getProvider().getDisplayName()), providerRefreshException);
				}
			}
		}
    };

    final GetDetailsHandler getDetailsHandler = new GetDetailsHandler() {
		@Override
		public void onSuccess(CognitoUserDetails cognitoUserDetails) {
			// Must be assigned before startLoader, because doInBackground reads the attributes
			// from this field.
			userDetails = cognitoUserDetails;
			
			// The progress dialog stays up here; showCacheLayout dismisses it once the task
			// reports back.
			startLoader();
		}
		@Override
		public void onFailure(Exception exception) {
			hideProgress();
			Crashlytics.logException(exception);
			exception.printStackTrace();
			Log.e("FINAL USER DETAIL", String.valueOf(exception.getMessage()));
		}
    };
    
    GenericHandler confirmHandler = new GenericHandler() {

		@Override
		public void onSuccess() {
			// Empties the preference store named "CognitoIdentityProviderCache", so the session
			// request that follows does not draw on entries kept there.
			getApplicationContext().getSharedPreferences("CognitoIdentityProviderCache", Context.MODE_PRIVATE).edit().clear().commit();
			DatabaseHelper.currentUser.getSessionInBackground(authHandler);
			Log.e("FINAL CODE DETAIL", "SUCCESS");
		}

		@Override
		public void onFailure(Exception exception) {
			hideProgress();
			Crashlytics.logException(exception);
			// The match is on the exception text, so any message containing
			// "CodeMismatchException" gives "Code invalide" and everything else gives the generic
			// retry message.
			if(String.valueOf(exception.getMessage()).contains("CodeMismatchException")) {
				Toast.makeText(FinalReg.this, "Code invalide", Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(FinalReg.this, "Erreur de communication avec le serveur, veuillez réessayer.", Toast.LENGTH_LONG).show();
			}
			Log.e("FINAL CODE EXP", String.valueOf(exception.getMessage()));
		}
	};

	AuthenticationHandler authHandler = new AuthenticationHandler() {
		@Override
		public void onSuccess(CognitoUserSession userSession, final CognitoDevice newDevice) {
			
			String idToken = userSession.getIdToken().getJWTToken();
			// The token is read back from the store when the logins map is built.
			sessionStore.setIdToken(idToken);
			Log.e("FINAL AUTH SUCCESS", "id token stored");
			
			AWSMobileClient.initializeMobileClientIfNecessary(getApplicationContext());
    		// Credentials and cached state are cleared before the new logins are set, so the
    		// following refresh resolves an identity for this token.
    		AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().clearCredentials();
    		AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().clear();
			
			// Log in to the identity pool with the user pool id token
			Map<String, String> logins = new HashMap<>();
			// The key is built from the EU_CENTRAL_1 region name and a user pool id, and its value
			// is the id token just stored.
			logins.put("cognito-idp." + Regions.EU_CENTRAL_1.getName() + ".amazonaws.com/eu-central-1_XXXXXXXXX", sessionStore.getIdToken());
			AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().setLogins(logins);
			Runnable run = new Runnable() {
				public void run() {
					try {
						// refresh and getIdentityId make network calls, so they run on this
						// separate thread and not on the UI thread.
						AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().refresh();

		    			String id = AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().getIdentityId();
		    			// Writes an expiry of now plus 510000 ms, which is 8.5 minutes, under the
		    			// key formed from the identity id and ".expirationDate".
		    			getApplicationContext().getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE).edit().putLong(id + ".expirationDate", System.currentTimeMillis() + 510000).commit();
						
						Log.e("FINAL CREDENTIAL", id);

						// The uid must be stored before the details fetch, because LoadScoresTask
						// later uses it as the record's user id.
						sessionStore.setUid(id);
						Log.e("FINAL CREDENTIAL", sessionStore.getUid());
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The details request is posted back to the UI thread, and its
								// handler continues the chain.
								DatabaseHelper.currentUser.getDetailsInBackground(getDetailsHandler);
							}	
						});
					} catch (Exception e) {
						Crashlytics.logException(e);
						e.printStackTrace();
						// The details are never fetched then, so the wait ends here with a message.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideProgress();
								Toast.makeText(FinalReg.this, "Erreur de communication avec le serveur, veuillez réessayer.", Toast.LENGTH_LONG).show();
							}
						});
						}
					}
				};
			Thread t = new Thread(run);
			t.start();
			
		}

		@Override
		public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String username) {
			AuthenticationDetails authdetails = new AuthenticationDetails(userAttributes.get("email").replace("@", "%40"), password, null);
			Log.e("FINAL AUTH DETAILS", userAttributes.get("email"));
			authenticationContinuation.setAuthenticationDetails(authdetails);
			authenticationContinuation.continueTask();
		}

		@Override
		public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
			// The task continues without setting any code.
			continuation.continueTask();
		}

		@Override
		public void authenticationChallenge(ChallengeContinuation continuation) {
		}

		@Override
		public void onFailure(Exception e) {
			Crashlytics.logException(e);
			// Clears the wait; no message is shown to the user for an authentication failure.
			hideProgress();
			e.printStackTrace();
			Log.e("FINAL AUTH EXECP", String.valueOf(e.getMessage()));
		}
	};
	
    private void startLoader() {
		loader = new LoadScoresTask(this);
		// Each call creates a new task that runs on the parallel executor; doInBackground ignores
		// the empty-string argument.
		AsyncTaskCompat.executeParallel(loader, new String[]{""});
	}
    
    private void showCacheLayout() {
		this.hideProgress();
		// Marks the user as logged in before the final layout is shown, whether the score save
		// worked or not.
		new PreferencesManager(getApplicationContext()).setLoggedIn(true);
		setContentView(R.layout.finalreg);
		cacheView  = findViewById(R.id.cache);
		// The cache view is visible only when RegScoreco.activateScoreco is 0 and invisible for
		// any other value.
		if(RegScoreco.activateScoreco == 0) {
			cacheView.setVisibility(View.VISIBLE);
		}
		else {
			cacheView.setVisibility(View.INVISIBLE);
		}
	}
	
    private void showProgress() {
        // Both helpers check isShowing first, so calling them twice in a row is harmless.
        if(!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideProgress() {
        if(progressDialog.isShowing())
            progressDialog.dismiss();
    }
    
    public void countDownStart(View v) {
    	// The timer starts before the request, so the button is locked for 60 seconds even if the
    	// resend fails.
    	resendTimer.start();
    	DatabaseHelper.currentUser.resendConfirmationCodeInBackground(new VerificationHandler() {
			@Override
			public void onSuccess(CognitoUserCodeDeliveryDetails verificationCodeDeliveryMedium) {
				Toast.makeText(FinalReg.this, "Votre demande a été prise en compte.", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onFailure(Exception exception) {
				Crashlytics.logException(exception);
				exception.printStackTrace();
				Toast.makeText(FinalReg.this, "Erreur de communication avec le serveur, veuillez réessayer.", Toast.LENGTH_LONG).show();
			}
		});
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// Runs the default back handling first, then moves the whole task to the background.
    	moveTaskToBack(true);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.code);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sessionStore = new PreferencesManager(getApplicationContext());
        
        userAttributes = sessionStore.getUserStatic();
        scoreValues = sessionStore.getScoreStatic();
        password = sessionStore.getPassword();
        codeField = (EditText) findViewById(R.id.code);
    	resendButton = (Button) findViewById(R.id.resendCode);
        progressDialog = new ProgressDialog(this);
        // The dialog can be cancelled by the user, which only hides it; the running callbacks keep
        // going.
        progressDialog.setCancelable(true);
    	progressDialog.setMessage("Connexion en cours...");
    	// Runs for 60 seconds and ticks every second.
    	resendTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
            	// Shows whole seconds left, so 45300 ms displays as "45", and keeps the button
            	// unclickable until onFinish.
            	resendButton.setText((millisUntilFinished/1000)+"");
            	resendButton.setClickable(false);
            }

            public void onFinish() {
            	resendButton.setClickable(true);
            	resendButton.setText("  Renvoyer un code  ");
            }
         };
    }
	
	public void startAppli(View view) {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// finish removes this screen, so going back from MainActivity does not return to it.
		finish();
	}

	public void validateCode(View view) {
		String code = codeField.getText().toString().trim();
		// Whitespace is trimmed first, so " 123456 " passes, while "12345" or "12a456" shows the
		// format message and sends nothing.
		if(!code.matches("^[0-9]{6}$")) {
			Toast.makeText(getApplicationContext(), "Le code est composé de 6 chiffres", Toast.LENGTH_LONG).show();
		}
		else {
			showProgress();
			DatabaseHelper.currentUser.confirmSignUpInBackground(code, true, confirmHandler);	
		}
	}
	
	/**
	 * Builds the user's starting record on a worker thread and reports back through
	 * publishProgress, which runs onProgressUpdate on the UI thread.
	 */
	private class LoadScoresTask extends AsyncTask<String, String, String> {

	    FinalReg owner;
	    Exception error;

	    public LoadScoresTask(FinalReg context) {
	        owner = context;
	    }

	    @Override
	    protected String doInBackground(String... params) {

	    	// Assumes getDetailsHandler has already filled userDetails; a null value here would
	    	// throw before any save.
	    	Map<String, String> m = userDetails.getAttributes().getAttributes();
	    	Map<String, Object> mUser = new HashMap<String, Object>();

	    	
	    	for ( Map.Entry<String, String> entry : m.entrySet() ) {
	    		String key = entry.getKey();
	    		String value = entry.getValue();
	    		Log.e("OBJ", key.replace("custom:", "")+"="+value);
	    		// Strips the "custom:" prefix so that "custom:age" is stored as "age", while
	    		// standard keys such as "email" are kept as they are.
	    		mUser.put(key.replace("custom:", ""), value);
	    	}
	    	DatabaseHelper db = new DatabaseHelper(FinalReg.this);
	    	ScoresDO sdo = new ScoresDO();
	    	DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
		    sdo.setUserId(sessionStore.getUid());
		    sdo.setEmail((String) mUser.get("email"));
			// Each default is written twice: as a string in scoreValues for the local database and
			// as a number on sdo for the remote table. Counters start at 0, semaineMois starts at
			// 1, and notes and scores start at -1.
			scoreValues.put("lastWeek", "0");
		    sdo.setLastWeek(0);
			scoreValues.put("lastMonth", "0");
		    sdo.setLastMonth(0);
			scoreValues.put("semaineMois", "1");
		    sdo.setSemaineMois(1);
		    scoreValues.put("trajetSemaine", "0");
		    sdo.setTrajetSemaine(0.0);
		    scoreValues.put("trajetJour", "0");
		    sdo.setTrajetJour(0.0);
		    scoreValues.put("trajetNuit", "0");
		    sdo.setTrajetNuit(0.0);
		    scoreValues.put("heureSemaine", "0");
		    sdo.setHeureSemaine(0.0);
		    scoreValues.put("heureSemaineMoyenne", "0");
		    sdo.setHeureSemaineMoyenne(0.0);
		    scoreValues.put("heureSemaineDerniere", "0");
		    sdo.setHeureSemaineDerniere(0.0);
		    scoreValues.put("heureNuit", "0");
		    sdo.setHeureNuit(0.0);
		    scoreValues.put("distanceSemaine", "0");
		    sdo.setDistanceSemaine(0.0);
		    scoreValues.put("distanceSemaineDerniere", "0");
		    sdo.setDistanceSemaineDerniere(0.0);
		    scoreValues.put("distanceSemaineMoyenne", "0");
		    sdo.setDistanceSemaineMoyenne(0.0);
		    scoreValues.put("noteVirage", String.valueOf(-1));
		    sdo.setNoteVirage(-1.0);
		    scoreValues.put("noteFreinage", String.valueOf(-1));
		    sdo.setNoteFreinage(-1.0);
		    scoreValues.put("co2Semaine", "0");
		    sdo.setCo2Semaine(0.0);
		    scoreValues.put("co2SemaineMoyenne", "0");
		    sdo.setCo2SemaineMoyenne(0.0);
		    scoreValues.put("scoreSemaine", String.valueOf(-1));
		    sdo.setScoreSemaine(-1.0);
			scoreValues.put("scoreSemaineDerniere", String.valueOf(-1));
		    sdo.setScoreSemaineDerniere(-1.0);
		    scoreValues.put("scoreMoyenne", String.valueOf(-1));
		    sdo.setScoreMoyenne(-1.0);
		    scoreValues.put("economique", String.valueOf(-1));
		    sdo.setEconomique(-1.0);
			scoreValues.put("ecoSemaine", String.valueOf(-1));
		    sdo.setEcoSemaine(-1.0);
			scoreValues.put("ecoSemaineDerniere", String.valueOf(-1));
		    sdo.setEcoSemaineDerniere(-1.0);
			scoreValues.put("ecoMoyenne", String.valueOf(-1));
		    sdo.setEcoMoyenne(-1.0);
		    scoreValues.put("co2SemaineDerniere", "0");
		    sdo.setCo2SemaineDerniere(0.0);
		    scoreValues.put("co2Compense", "0");
		    sdo.setCo2Compense(0.0);
		    scoreValues.put("co2Solde", "0");
		    sdo.setCo2Solde(0.0);
		    // The timestamp uses the device clock in milliseconds.
		    sdo.setUpdatedAt(System.currentTimeMillis());
		    Log.e("FINAL REG", sdo.getEmail()+" "+sdo.getUserId());

	    	try {
	    		 // The remote save comes first. If it throws, the local database is not written
	    		 // and "Error" is published instead of "update".
	    		 mapper.save(sdo);
	    		 db.replaceUserData(new JSONObject(mUser), new JSONObject(scoreValues));
	    		 this.publishProgress("update");
	    	}
			catch (Exception err) {
				// Stored before publishing, so onProgressUpdate can print it.
				error = err;
				Crashlytics.logException(err);
				this.publishProgress("Error");
				Log.e("FINAL WRITEDB", String.valueOf(err.getMessage()));
		    } 

	        // The return value is unused, since the results are delivered through
	        // onProgressUpdate.
	        return "";
	    }

	    @Override
	    protected void onProgressUpdate(String... values) {
	        // Both branches show the final layout; only a successful save also initialises the AWS
	        // client. The "Error" label matches because the comparison ignores case.
	        if (values[0].equalsIgnoreCase("update")) {
	        	showCacheLayout();
	    		Application.initAwsClient(getApplication());
	        }
	        if (values[0].equalsIgnoreCase("error")) {
	            showCacheLayout();
	            error.printStackTrace();
	        }
	    }
	}
}
