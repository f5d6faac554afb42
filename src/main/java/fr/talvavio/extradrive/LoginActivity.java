/*
 * Signs a user in against a Cognito user pool, then loads their profile and scores before it opens
 * the main screen. onCreate fills the fields with the saved email and password. It jumps straight
 * to MainActivity when the preferences say the user is logged in, and it wires up the login,
 * register and forgot-password controls. signIn starts getSessionInBackground. On success the id
 * token is handed to the identity provider, credentials are refreshed on a worker thread, and the
 * user details are then requested from the UI thread. Those details are stored in userDetails and
 * feed LoadUserDataTask, which queries DynamoDB, rewrites the local database, and either calls
 * goToMain or shows an error. DatabaseHelper.currentUser is the static user that every step of
 * this flow reads and writes.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobile.AWSConfiguration;
import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.models.nosql.ScoresDO;
import com.amazonaws.regions.Regions;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import io.fabric.sdk.android.Fabric;

/**
 * Permet à l'utilisateur de saisir ses identifiants afin de se connecter à son compte.
 */
public class LoginActivity extends Activity
{
    private final static String TAG = LoginActivity.class.getSimpleName();

    /**
     * Built once in onCreate. resetPassword and the no-record branch of LoadUserDataTask use it,
     * while signIn builds its own pool with the same arguments.
     */
    ClientConfiguration clientConfiguration;
    CognitoUserPool userPool;

    private EditText emailField, passwordField;// récupère le mail et le mot de passe saisis par l'utilisateur
    private Button loginButton, registerButton;// boutons de connexion et d'inscription
    private TextView forgotPasswordView; // champ texte contenant le message "mot de passe oublié"
    private ProgressDialog progressDialog; // barre de progression
    /**
     * Holds the email exactly as passed to signIn, with @ already replaced by %40.
     * getAuthenticationDetails reads it later, so the credentials it sends match the user looked
     * up from the pool.
     */
    private String email;

    private PreferencesManager sessionManager; // manager des préférences

    /**
     * Assigned by the details handler just before LoadUserDataTask starts. loadUserData reads it
     * on the background thread, so it must be set first.
     */
    private CognitoUserDetails userDetails; // détails de l'utilisateur actuel
    private DatabaseHelper localStore; // base de données SQLite

    /**
     * Surcharge la méthode onCreate
     *
     * @param savedInstanceState instance d'activité (non utilisé ici)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); // appelle la méthode du parent
        Crashlytics crashReporter = new Crashlytics(); // déclare le reporter d'erreurs et d'écrans
        Fabric.with(this, crashReporter);//initialise le reporter

        // signIn and loadUserData call AWSMobileClient.defaultMobileClient(), so this
        // initialization has to happen before either runs.
        AWSMobileClient.initializeMobileClientIfNecessary(getApplicationContext());// initialise le client AWS mobile si besoin

        setContentView(R.layout.login); // associe une vue XML au contexte courant
        // R.layout est un fichier contenant les layouts (thèmes). Ici, le layout Login

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // verrouille l'orientation du téléphone en mode portrait

        emailField = (EditText) findViewById(R.id.login_email); // champ pour l'email
        passwordField = (EditText) findViewById(R.id.login_password); // champ pour le mot de passe
        loginButton = (Button) findViewById(R.id.login_login_btn); // bouton de connexion
        registerButton = (Button) findViewById(R.id.login_register_btn); // bouton d'inscription
        forgotPasswordView = (TextView) findViewById(R.id.login_forgot_pass); // champ pour le message "mot de passe oublié"
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) // si clic sur le message "mot de passe oublié"
            {
                // The trimmed email is passed raw, because resetPassword applies the %40 encoding
                // itself.
                String email = emailField.getText().toString().trim(); // stocke l'identifiant saisi
                if (!email.isEmpty()) // si le champ email n'est pas vide
                {
                    resetPassword(email); // lance la méthode de réinitialisation de mot de passe
                } else {
                    Toast.makeText(getApplicationContext(), "Champ e-mail vide.", Toast.LENGTH_LONG).show(); // notifie à l'utilisateur que le champ e-mail est vide
                }
            }
        });
        progressDialog = new ProgressDialog(this); // affiche une roue de progression à l'écran pour informer l'utilisateur que la connexion est en cours
        // Cancelable, so the user can dismiss the spinner while a login is still running. The
        // background callbacks are not cancelled and still run afterwards.
        progressDialog.setCancelable(true); // autorise l'annulation

        localStore = new DatabaseHelper(getApplicationContext());

        sessionManager = new PreferencesManager(getApplicationContext()); // crée le manager de préférences
        // Prefills both fields with the values that the login listener saved on its last click.
        emailField.setText(sessionManager.getEmail());
        passwordField.setText(sessionManager.getPassword());

        clientConfiguration = new ClientConfiguration();

        // Used only for the password reset lookup and for deleting a user with no scores record.
        // Sign-in goes through the separate pool built in signIn.
        userPool = new CognitoUserPool(LoginActivity.this, "YOUR_USER_POOL_ID", "YOUR_APP_CLIENT_ID",
                "YOUR_APP_CLIENT_SECRET", clientConfiguration, AWSConfiguration.AMAZON_COGNITO_REGION);

        // Relies on the flag that goToMain sets after a successful data load. When the flag is
        // true the login screen is skipped and closed at once.
        if (sessionManager.isLoggedIn()) { // si l'utilisateur est déjà connecté
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);  // appelle la vue du menu
            startActivity(intent); // lance la vue du menu
            finish(); // termine la vue courante (écran de login)
        } else {
            try {
                // Not logged in, so this wipes the SharedPreferences file named
                // CognitoIdentityProviderCache and resets the two static OBD_Sensors fields. Any
                // exception is only printed, so the screen still loads.
                this.getApplicationContext().getSharedPreferences("CognitoIdentityProviderCache", Context.MODE_PRIVATE).edit().clear().commit();
                OBD_Sensors.statusText = null;
                OBD_Sensors.lastMessage = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // si l'utilisateur clique sur le bouton de connexion
                String email = emailField.getText().toString().trim(); // stocke l'identifiant saisi
                String password = passwordField.getText().toString().trim(); // stocke le mot de passe saisi

                // Both fields must be non-empty after trimming. For example, a password of only
                // spaces becomes empty and shows the toast instead of attempting a login.
                if (!email.isEmpty() && !password.isEmpty()) // si les deux champs ne sont pas vides
                {
                    // Saved before the attempt, so the values persist and are prefilled next time
                    // even if sign-in then fails.
                    sessionManager.setEmail(email);
                    sessionManager.setPassword(password);
                    signIn(email.replace("@", "%40"), password); // lance le service de connexion
                } else {
                    Toast.makeText(getApplicationContext(), "Champ e-mail ou mot de passe vide.", Toast.LENGTH_LONG).show(); // sinon notifie à l'utilisateur qu'un des champs est vide
                }
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // si l'utilisateur clique sur le bouton d'inscription
                Intent intent = new Intent(LoginActivity.this, Reg0.class);  // appelle la vue d'inscription
                startActivity(intent); // lance la vue de la page d'inscription
                // finish removes the login screen, so Back from Reg0 does not return to it.
                finish(); // termine la vue actuelle (écran de login)
            }
        });
    }


    /**
     * Surcharge la méthode du parent
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed(); // appelle la méthode du parent
        // super.onBackPressed already finishes this activity. moveTaskToBack then also sends the
        // whole task to the background.
        moveTaskToBack(true); // passe l'application en arrière plan
    }

    /**
     * Affiche la barre de progression jusqu'à l'exécution d'une tâche
     */
    private void showProgress() {
        // Any exception from showing the dialog is printed and ignored, so a callback that arrives
        // after the window is gone does not crash the app.
        try {
            if (!progressDialog.isShowing()) { // si la barre n'est pas déjà affichée
                progressDialog.show(); // l'affiche
            }
        } catch (Exception e) { // sinon récupère l'erreur
            e.printStackTrace(); // affiche l'erreur
        }
    }

    /**
     * Cache la barre de progression
     */
    private void hideProgress() {
        // Exceptions are swallowed here too. Every failure path calls this, sometimes after the
        // screen has already been left.
        try {
            if (progressDialog.isShowing()) { // si la barre s'affiche à l'écran
                progressDialog.dismiss(); // la cache
            }
        } catch (Exception e) { // sinon récupère l'erreur
            e.printStackTrace();// affiche l'erreur
        }
    }

    /**
     * Procédure de réinitialisation du mot de passe en cas d'oubli de la part de l'utilisateur
     * @param email
     */
    private void resetPassword(String email) {
        // Uses the same %40 encoding as sign-in and stores the user in the static
        // DatabaseHelper.currentUser before ModifyPass is opened.
        DatabaseHelper.currentUser = userPool.getUser(email.replace("@", "%40"));

        // Set on the static field before startActivity, so it is already in place when ModifyPass
        // is created.
        ModifyPass.returnToLogin = true;

        Intent intent = new Intent(LoginActivity.this, ModifyPass.class);
        startActivity(intent);
        finish();
    }

    /**
     * Logue l'utilisateur
     * @param email
     * @param password mot de passe brut
     */
    //region Cognito Login
    private void signIn(final String email, final String password) {
        // Kept in a field because the SDK calls getAuthenticationDetails later, and that method
        // reads LoginActivity.this.email rather than this parameter.
        this.email = email;

        // Second stage of the flow. It runs only after the credential refresh succeeds, when
        // getDetailsInBackground is started on the UI thread.
        final GetDetailsHandler getDetailsHandler = new GetDetailsHandler() {
            @Override
            public void onSuccess(CognitoUserDetails cognitoUserDetails) { // se déclenche en cas de succès
                // Must be assigned before the task is created, because loadUserData reads this
                // field rather than receiving the details as an argument.
                userDetails = cognitoUserDetails;

                LoadUserDataTask dataLoadTask = new LoadUserDataTask(LoginActivity.this);
                // Runs on the parallel executor, so it is not queued behind other AsyncTasks that
                // use the serial one.
                AsyncTaskCompat.executeParallel(dataLoadTask, new String[]{""});
            }

            @Override
            public void onFailure(Exception exception) { // se déclenche en cas d'échec
                hideProgress(); // cache la barre de progression
                Crashlytics.logException(exception); // génère un rapport d'erreur
                exception.printStackTrace();

                // String.valueOf turns a null message into "null", so these contains checks never
                // throw. Errors are matched by a substring of the service exception name.
                if(String.valueOf(exception.getMessage()).contains("NotAuthorizedException") || String.valueOf(exception.getMessage()).contains("UserNotFoundException")) // si l'erreur contient "Exception de non-autorisation" ou "Exception d'utilisateur non trouvé"
                {
                    Toast.makeText(LoginActivity.this, "Mot de passe ou email incorrect", Toast.LENGTH_LONG).show(); // renvoie l'erreur au niveau de l'IHM (interface homme-machine)
                }
                else if(String.valueOf(exception.getMessage()).contains("UserNotConfirmedException")) // ou "Exception d'utilisateur non confirmé"
                {
                    // An unconfirmed account is sent to FinalReg and the login screen is closed.
                    Intent intent = new Intent(LoginActivity.this, FinalReg.class); // appelle la vue de l'écran de confirmation de compte
                    startActivity(intent);
                    finish();
                }
                else // erreur autre
                {
                    Toast.makeText(LoginActivity.this, "Erreur de communication avec le serveur, veuillez réessayer.", Toast.LENGTH_LONG).show(); // renvoie une erreur de communication
                }
            }
        };

        ClientConfiguration clientConfiguration = new ClientConfiguration(); // déclare une configuration du nouveau client

        // A fresh pool is built on every attempt. Its user, keyed by the %40-encoded email,
        // becomes the shared currentUser that the handlers below and LoadUserDataTask rely on.
        DatabaseHelper.currentUser = ( // prend le pool associé au client courant (pour récupérer les données de compte)
                new CognitoUserPool(
                        LoginActivity.this, // contexte courant (la page de connexion)
                        "YOUR_USER_POOL_ID", // ID du pool d'utilisateurs
                        "YOUR_APP_CLIENT_ID", // client ID
                        "YOUR_APP_CLIENT_SECRET", // passe secrète du client
                        clientConfiguration, // configuration du client
                        AWSConfiguration.AMAZON_COGNITO_REGION // région AWS
                )).getUser(email); // récupère ainsi l'utilisateur associé à l'e-mail entré dans le champ

        HashMap<String,String> infos = new HashMap<>();
        infos.put("email", email.replace("%40","@"));

        // Stored before authentication starts, so this info is set even when the login then fails.
        sessionManager.setUserStatic(infos);

        // ici, la méthode de connexion que permet le service cognito

        final AuthenticationHandler authenticationHandler = new AuthenticationHandler()
        {
            @Override
            public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device)
            {
                final String idToken = cognitoUserSession.getIdToken().getJWTToken(); // jeton d'authentification
                sessionManager.setIdToken(idToken);

                final Map<String, String> logins = new HashMap<String, String>();

                // The key is the provider name of the Cognito user pool in EU_CENTRAL_1. The value
                // is the id token read back from sessionManager, just after it was saved there.
                logins.put("cognito-idp." + Regions.EU_CENTRAL_1.getName() + ".amazonaws.com/YOUR_USER_POOL_ID", sessionManager.getIdToken());

                // Gives the token to the credentials provider, so the refresh below exchanges this
                // user's login for an identity.
                AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().setLogins(logins);

                // refresh and getIdentityId make network calls, so they run on a separate worker
                // thread instead of the thread that delivered onSuccess.
                Runnable runnable = new Runnable() { //génère un nouveau thread
                    @Override
                    public void run() {//exécution du thread
                        try {
                            AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().refresh();
                            String uid = AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().getIdentityId();
                            // Writes an expiration time 510000 ms (8.5 minutes) after now, under
                            // the key uid + ".expirationDate" in the com.amazonaws.android.auth
                            // preferences file.
                            getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE).edit().putLong(uid+".expirationDate",(System.currentTimeMillis()+510000L)).commit();
                            // The identity id is saved before the details are requested, so it is
                            // available to later screens once login completes.
                            sessionManager.setUid(uid);
                            Log.e("ID CREDENTIAL",uid);
                            Log.e("ID CREDENTIAL SESSION",sessionManager.getUid());
                            // getDetailsInBackground is started from the UI thread. Its handler
                            // then launches LoadUserDataTask.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DatabaseHelper.currentUser.getDetailsInBackground(getDetailsHandler);
                                }
                            });
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                            // les détails ne seront pas lus : fin de l'attente, avec un message
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress(); // cache la barre de progression
                                    Toast.makeText(LoginActivity.this, "Erreur de communication avec le serveur, veuillez réessayer.", Toast.LENGTH_LONG).show(); // renvoie une erreur de communication
                                }
                            });
                        }
                    }
                };

                // The thread is not joined. Results come back only through the runOnUiThread calls
                // inside it.
                Thread t = new Thread(runnable);
                t.start();

            }

            // The SDK calls this when getSessionInBackground needs credentials. It supplies the
            // %40-encoded email and the password captured by signIn, with no validation data, and
            // continues the flow.
            @Override
            public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId)
            {
                // userId = utilisateur Cognito actuel
                AuthenticationDetails authenticationDetails = new AuthenticationDetails(LoginActivity.this.email, password, null);
                // authenticationDetails contient ici l'adresse e-mail et le mot de passe
                authenticationContinuation.setAuthenticationDetails(authenticationDetails);
                // met à jour les détails d'authentification pour cet utilisateur
                authenticationContinuation.continueTask();
                // envoie tout à la bibliothèque pour connexion
                Log.e("ID AuthDetails",userId);
            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
                // continueTask is called without anything being set on the continuation, so the
                // flow proceeds with no code from this screen.
                multiFactorAuthenticationContinuation.continueTask();
            }

            // Nothing is done with the continuation here, so this code takes no further step for a
            // challenge.
            @Override
            public void authenticationChallenge(ChallengeContinuation challengeContinuation) {
            }

            // Handles errors the same way as the details handler: a credential error shows a
            // toast, an unconfirmed account opens FinalReg, and anything else shows a
            // communication error.
            @Override
            public void onFailure(Exception exception) {
                hideProgress(); // cache la barre de progression
                exception.printStackTrace();
                Crashlytics.logException(exception); // génère un rapport d'erreur
                if(String.valueOf(exception.getMessage()).contains("NotAuthorizedException") || String.valueOf(exception.getMessage()).contains("UserNotFoundException")) // si l'erreur contient "Exception de non-autorisation" ou "Exception d'utilisateur non trouvé"
                {
                    Toast.makeText(LoginActivity.this, "Mot de passe ou email incorrect", Toast.LENGTH_LONG).show(); // renvoie l'erreur au niveau de l'IHM (interface homme-machine)
                }
                else if(String.valueOf(exception.getMessage()).contains("UserNotConfirmedException")) // ou "Exception d'utilisateur non confirmé"
                {
                    Intent intent = new Intent(LoginActivity.this, FinalReg.class); // appelle la vue de l'écran de confirmation de compte
                    startActivity(intent);
                    finish();
                }
                else // erreur autre
                {
                    Toast.makeText(LoginActivity.this, "Erreur de communication avec le serveur, veuillez réessayer.", Toast.LENGTH_LONG).show(); // renvoie une erreur de communication
                }
            }
        };
        try
        {
            // Only logs the identity cached before authentication. Any exception from this lookup
            // or the log call is caught, and "null" is logged instead.
            String v = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
            Log.e("ID Cached before auth", v);
        }
        catch(Exception e)
        {
            Log.e("ID Cached before auth", "null");
        }

        Log.e("ID USER",DatabaseHelper.currentUser.getUserId());
        // Clears the previous credentials and cached identity before authenticating. This way the
        // identity id refreshed after login comes from this user's token and not from an earlier
        // session.
        AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().clearCredentials();
        AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().clear();


        // Returns at once, and the outcome arrives through authenticationHandler. The spinner is
        // hidden only on failure paths, because success ends in goToMain, which finishes the
        // activity.
        DatabaseHelper.currentUser.getSessionInBackground(authenticationHandler); // lance l'authentification en arrière-plan
        progressDialog.setMessage("Connexion en cours ..."); // affiche un message à l'écran
        showProgress();// affiche la barre de progression
    }
    //endregion

    /**
     * Accès à l'écran principal
     */
    private void goToMain() {
        // Sets the flag that onCreate checks, so the next launch skips the login screen.
        sessionManager.setLoggedIn(true); // modifie l'état de connexion de l'utilisateur
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);  // appelle la vue du menu
        startActivity(intent); // lance la vue du menu
        finish(); // termine la vue de la page de connexion
    }

    /**
     * Tâche de chargement des données utilisateur.
     */
    private class LoadUserDataTask extends AsyncTask<String, String, String>
    {
        LoginActivity owner;
        /**
         * Text shown by the "error" branch. It holds either the exception message or the
         * re-registration prompt and is set before "error" is published.
         */
        String resultMessage = "";
        /**
         * Only the catch in loadUserData sets this, so it stays null when the scores record is
         * missing.
         */
        Exception error = null;

        public LoadUserDataTask(LoginActivity owner) {
            this.owner = owner;
        }

        /**
         * Surcharge la méthode doInBackground de la classe AyncTask parente. Cette méthode s'exécute en arrière plan.
         * @param arguments arguments fournis pour étendre la méthode
         * @return valeur particulière
         */
        @Override
        protected String doInBackground(String... arguments) {
            // Always returns an empty string. The real outcome travels only through
            // publishProgress.
            return loadUserData(arguments); // stocke le résultat de la fonction loadUserData ayant pris en paramètre lesdits arguments
        }

        /**
         * Surcharge la méthode onProgressUpdate de la classe AyncTask parente. Cette méthode s'exécute à chaque update.
         * @param arguments arguments fournis pour étendre la méthode
         */
        @Override
        protected void onProgressUpdate(String... arguments) {
            handleProgress(arguments); // transmet lesdits arguments à la fonction handleProgress
        }

        /**
         * Gère la progression du chargement de données.
         *
         * @param progress
         */
        protected void handleProgress(String... progress)
        {
            // "update" is published only after the local database has been rewritten. Only then is
            // the user marked logged in and sent to MainActivity.
            if (progress[0].equalsIgnoreCase("update"))
            {
                goToMain(); // va sur l'écran principal

                Application.initAwsClient(getApplication());
            }
            // "error" hides the spinner and shows resultMessage. If the exception message is null,
            // the toast text is null.
            if (progress[0].equalsIgnoreCase("error"))
            {
                hideProgress(); // cache la barre de progression
                Toast.makeText(LoginActivity.this, resultMessage, Toast.LENGTH_LONG).show(); // dit à l'utilisateur pourquoi la connexion a échoué
                try
                {
                    // error is null in the no-record branch. The empty catch absorbs the
                    // NullPointerException this raises there.
                    error.printStackTrace();
                } catch (Exception e)
                {
                }
            }
        }

        /**
         * Récupère les informations enregistrées concernant l'utilisateur actuel dans DynamoDB.
         * @param progress
         */
        protected String loadUserData(String... progress)
        {
            CognitoUserAttributes attributes = userDetails.getAttributes(); // attributs liés au compte Cognito
            Map<String, String> customAttributes = attributes.getAttributes(); // associe chaque valeur à l'attribut lui correspondant
            Map<String, String> infos = new HashMap<>();
            for (Map.Entry<String, String> entry : customAttributes.entrySet()) {
                // Strips the "custom:" prefix, so custom:insurance becomes insurance. Keys without
                // the prefix keep their names, which infos.get("email") below depends on.
                Log.e("OBJ", entry.getKey().replace("custom:", "") + "=" + entry.getValue());
                infos.put(entry.getKey().replace("custom:", ""), entry.getValue());
            }

            final DatabaseHelper localData = new DatabaseHelper(LoginActivity.this); // instancie la base de données
            HashMap <String,String> subData = new HashMap<>();

            try {
                // The cached identity id, set by the refresh in signIn, is the hash key for the
                // scores query.
                String id = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID(); // récup l'ID de l'utilisateur via le client mobile AWS
                ScoresDO scoresTable = new ScoresDO(); // valeurs de la table scores
                scoresTable.setUserId(id); // identifie l'utilisateur en question

                DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper(); // crée le mapper
                Log.e("ID NEW",id);
                // Consistent read with a limit of 1. Only the first returned record is used below.
                DynamoDBQueryExpression queryExpression = new DynamoDBQueryExpression() // requête (recherche dans la base de données)
                        .withHashKeyValues(scoresTable) // vars de hashage de la table scores
                        .withConsistentRead(true) // lecture cohérente
                        .withLimit(1); // limite la recherche à un seul résultat

                List<ScoresDO> result = dynamoDBMapper.query(ScoresDO.class, queryExpression); // résultat de la requête

                Iterator<ScoresDO> iterator = result.iterator(); // parcourt les résultats
                // When no record exists, the account is treated as needing re-registration instead
                // of being loaded.
                if (iterator.hasNext()) {
                    ScoresDO record = iterator.next();
                    // Each score field is stored as a string, keyed by its getter name in lower
                    // camel case. For example, a trajetSemaine of 12.5 is stored as "12.5".
                    subData.put("lastWeek", Integer.toString(record.getLastWeek()));
                    subData.put("lastMonth", Integer.toString(record.getLastMonth()));
                    subData.put("semaineMois", Integer.toString(record.getSemaineMois()));
                    subData.put("trajetSemaine", Double.toString(record.getTrajetSemaine()));
                    subData.put("trajetJour", Double.toString(record.getTrajetJour()));
                    subData.put("trajetNuit", Double.toString(record.getTrajetNuit()));
                    subData.put("heureSemaine", Double.toString(record.getHeureSemaine()));
                    subData.put("heureSemaineMoyenne", Double.toString(record.getHeureSemaineMoyenne()));
                    subData.put("heureSemaineDerniere", Double.toString(record.getHeureSemaineDerniere()));
                    subData.put("heureNuit", Double.toString(record.getHeureNuit()));
                    subData.put("distanceSemaine", Double.toString(record.getDistanceSemaine()));
                    subData.put("distanceSemaineDerniere", Double.toString(record.getDistanceSemaineDerniere()));
                    subData.put("distanceSemaineMoyenne", Double.toString(record.getDistanceSemaineMoyenne()));
                    subData.put("noteVirage", Double.toString(record.getNoteVirage()));
                    subData.put("noteFreinage", Double.toString(record.getNoteFreinage()));
                    subData.put("co2Semaine", Double.toString(record.getCo2Semaine()));
                    subData.put("co2SemaineMoyenne", Double.toString(record.getCo2SemaineMoyenne()));
                    subData.put("scoreSemaine", Double.toString(record.getScoreSemaine()));
                    subData.put("scoreSemaineDerniere", Double.toString(record.getScoreSemaineDerniere()));
                    subData.put("scoreMoyenne", Double.toString(record.getScoreMoyenne()));
                    subData.put("economique", Double.toString(record.getEconomique()));
                    subData.put("ecoSemaine", Double.toString(record.getEcoSemaine()));
                    subData.put("ecoSemaineDerniere", Double.toString(record.getEcoSemaineDerniere()));
                    subData.put("ecoMoyenne", Double.toString(record.getEcoMoyenne()));
                    subData.put("co2SemaineDerniere", Double.toString(record.getCo2SemaineDerniere()));
                    subData.put("co2Compense", Double.toString(record.getCo2Compense()));
                    subData.put("co2Solde", Double.toString(record.getCo2Solde()));

                    Log.e("ID LOGIN",infos.get("email") + " " + record.getUserId());
                    // Replaces the local user data with the attributes and scores as two JSON
                    // objects, then publishes "update" so the UI thread opens the main screen.
                    localData.replaceUserData(new JSONObject(infos), new JSONObject(subData));// met à jour les données de la base
                    publishProgress(new String[]{"update"}); // lance le update progressif
                } else // si l'utilisateur actuel n'a pas de données enregistrées dans DynamoDB
                {
                    // on force la ré-inscription
                    resultMessage = "Merci de vous ré-inscrire.";
                    // Looks the user up in the onCreate pool, using the email saved in preferences
                    // re-encoded with %40, and deletes that Cognito user. Both handler methods are
                    // empty, so the result of the deletion is never shown.
                    DatabaseHelper.currentUser = userPool.getUser(sessionManager.getEmail().replace("@","%40"));
                    DatabaseHelper.currentUser.deleteUser(new GenericHandler() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(Exception exception) {

                        }
                    });

                    publishProgress(new String[]{"error"});
                }
                return "";

            } catch (Exception exception) // si on attrape une erreur
            {
                Crashlytics.logException(exception); // génère un rapport d'erreur
                Log.e("ERROR login",String.valueOf(exception.getMessage()));
                // The exception and its message are stored before publishing, because
                // handleProgress reads both on the UI thread.
                error = exception;
                resultMessage = exception.getMessage();
                publishProgress(new String[]{"error"});

            }
            return  "";
        }
    }

}
