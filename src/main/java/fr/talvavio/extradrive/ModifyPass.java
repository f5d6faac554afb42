/*
 * Lets a user set a new password with an emailed verification code through the Cognito
 * forgot-password flow. Requesting a code goes through the shared user in
 * DatabaseHelper.currentUser, and the handler's getResetCode callback stores the returned
 * continuation; only after that can the submit button pass the new password and code to it. The
 * handler then reports success, which marks the user logged out and opens the login screen, or
 * failure, shown as a toast. A 60-second countdown keeps the code button disabled between
 * requests, and the static returnToLogin flag decides where the back key leads.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class ModifyPass extends Activity {
    /**
     * Non-cancelable, so the user cannot dismiss it while a request is in flight; it is shown and
     * hidden only through the two helpers below.
     */
    private ProgressDialog progressDialog;
    private PreferencesManager loginState;
    private EditText codeInput, newPassword, confirmPassword;
    private Button receiveCodeButton, submitButton;
    private DatabaseHelper userStore;
    private static final String TAG = ModifyPass.class.getSimpleName();
    private CountDownTimer resendTimer;
    /**
     * Null until getResetCode delivers it; submit refuses to proceed while it is null, since there
     * is nothing yet to hand the code and password to.
     */
    ForgotPasswordContinuation continuation;

    /**
     * Static, so it is set from outside this screen before launching it and keeps its value across
     * instances; read only by onBackPressed.
     */
    public static boolean returnToLogin=false;

    /**
     * The isShowing checks let show and hide be called repeatedly, for example a hide from a
     * callback whose progress was already dismissed, without error.
     */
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

    @Override
    public void onBackPressed() {
        Intent tmpIntent;
        // true returns to LoginActivity, false to Moncompte; either way a new activity is started
        // and this one finished rather than simply popped from the back stack.
        if(returnToLogin){
            tmpIntent=new Intent(ModifyPass.this,LoginActivity.class);
        }
        else{
            tmpIntent=new Intent(ModifyPass.this,Moncompte.class);
        }
        startActivity(tmpIntent);
        ModifyPass.this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.modify_pass);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The verification code is read from the view with id old_pass; the two new-password
        // fields must match.
        confirmPassword=(EditText)findViewById(R.id.new_pass2);
        codeInput=(EditText)findViewById(R.id.old_pass);
        newPassword=(EditText)findViewById(R.id.new_pass1);
        submitButton=(Button)findViewById(R.id.modfy_pass_ok_btn);

        receiveCodeButton=(Button)findViewById(R.id.receiveCode);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Connexion en cours  ...");

        // 60 000 ms in 1 000 ms ticks. Each tick shows the whole seconds left; the division
        // happens before the string concatenation, so 42 500 ms displays "42". The button stays
        // unclickable until onFinish restores it with the resend label.
        resendTimer= new CountDownTimer(60000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                receiveCodeButton.setText(""+millisUntilFinished / 1000L);
                receiveCodeButton.setClickable(false);
            }

            @Override
            public void onFinish() {
                receiveCodeButton.setClickable(true);
                receiveCodeButton.setText("  Renvoyer un code  ");
            }
        };

        // Instantiate state manager to track if user is logged in
        loginState = new PreferencesManager(getApplicationContext());


        // Instantiate local user store
        userStore= new DatabaseHelper(getApplicationContext());

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three inputs are trimmed, so surrounding spaces neither count toward the
                // length limits nor reach the regex or the server.
                String code = codeInput.getText().toString().trim();
                String p1 = newPassword.getText().toString().trim();
                String p2 = confirmPassword.getText().toString().trim();

                // Ensure both new passwords match
                if (p1.equals(p2)) {
                    // Code and new password must each be 1 to 255 characters after trimming; the
                    // confirmation needs no separate check because it already equals p1.
                    boolean regularPasswordValid = !code.isEmpty() && !p1.isEmpty() && code.length() <= 255 && p1.length() <= 255;

                    if (regularPasswordValid) {
                        // Regex for strong passwords:
                        // (?=.*[0-9]) One digit
                        // (?=.*[a-z]) One lowercase character
                        // (?=.*[A-Z]) One capital character
                        // (?=\\S+$) Whitespace is not allowed
                        // .{8,} Minimum length of 8 characters
                        boolean strongPasswordValid = p1.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$");

                        // Example: "Secret12" passes; "secret12" fails for lack of a capital; "Sec
                        // 1234" fails because of the space; "Ab1" fails on length.
                        if(strongPasswordValid){
                            // All checks passed
                            if (continuation == null){
                                // Reached when no code has been requested yet or getResetCode has
                                // not arrived, so no continuation exists to submit to.
                                Toast.makeText(getApplicationContext(), "Le code est invalide", Toast.LENGTH_LONG).show();
                            }else {
                                // Password and code must both be set on the continuation before
                                // continueTask, which sends them and later calls onSuccess or
                                // onFailure on forgotPasswordHandler.
                                showProgress();
                                continuation.setPassword(p1);
                                continuation.setVerificationCode(code);
                                continuation.continueTask();
                            }
                        }
                        else{
                            // Password does not match strong password requirements
                            Toast.makeText(getApplicationContext(), "Le mot de passe doit contenir au moins 1 chiffre et 1 lettre capitale.Il ne doit pas contenir d'espace." , Toast.LENGTH_LONG).show();
                        }

                    }
                    else{
                        // Fields were blank or too long
                        Toast.makeText(getApplicationContext(), "Veuillez remplir tous les champs", Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Passwords don't match
                    Toast.makeText(getApplicationContext(), "Les mots de passe ne correspondent pas", Toast.LENGTH_LONG).show();
                }
            }
        });


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer touch the button of a destroyed activity.
        resendTimer.cancel();
    }

    /**
     * Restarts the 60-second lockout on each request, then asks Cognito to send a code for the
     * user in DatabaseHelper.currentUser, which must already be set; the answer arrives in
     * forgotPasswordHandler.
     */
    public void receiveCode(View v) {
        resendTimer.start();
        DatabaseHelper.currentUser.forgotPasswordInBackground(forgotPasswordHandler);
        showProgress();
    }


    /**
     * Serves both steps: getResetCode answers the code request, while onSuccess or onFailure
     * answer the final submit, and onFailure can also answer the code request.
     */
    ForgotPasswordHandler forgotPasswordHandler = new ForgotPasswordHandler() {
        @Override
        public void onSuccess() {
            hideProgress();
            Toast.makeText(ModifyPass.this, "Mot de passe modifié. Merci de vous reconnecter.", Toast.LENGTH_LONG).show();
            // The password change ends the session, so the stored login flag is cleared before
            // opening the login screen.
            loginState.setLoggedIn(false);
            Intent tmpIntent=new Intent(ModifyPass.this,LoginActivity.class);
            ModifyPass.this.startActivity(tmpIntent);
            ModifyPass.this.finish();
        }

        @Override
        public void getResetCode(ForgotPasswordContinuation newContinuation) {
            hideProgress();
            CognitoUserCodeDeliveryDetails codeDeliveryDetails = newContinuation.getParameters();
            String details = "Le code a été envoyé à cette adresse: " + codeDeliveryDetails.getDestination();
            Toast.makeText(ModifyPass.this, details,Toast.LENGTH_LONG).show();
            // Replaces any earlier continuation, so after a resend the newest request's
            // continuation is the one submit uses.
            continuation = newContinuation;
        }


        @Override
        public void onFailure(Exception e) {
            // Records the exception in Crashlytics before choosing a user message from its text.
            Crashlytics.logException(e);
            hideProgress();
            e.printStackTrace();
            // The error kind is found by searching the exception message text, which may be null.
            if (String.valueOf(e.getMessage()).contains("CodeMismatchException"))
                Toast.makeText(ModifyPass.this, "Le code est invalide", Toast.LENGTH_LONG).show();
            else if((String.valueOf(e.getMessage()).contains("UserNotFoundException") ) ) {
                Toast.makeText(ModifyPass.this, "L'utilisateur n'existe pas.", Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(ModifyPass.this, "Erreur de connexion au serveur.", Toast.LENGTH_LONG).show();
        }


    };

}
