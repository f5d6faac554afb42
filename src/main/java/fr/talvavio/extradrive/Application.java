/*
 * Process-wide setup that starts Crashlytics and then, on a separate thread, prepares the AWS
 * mobile client. That thread restores the last sign-in into the Cognito credentials and then
 * creates a lifecycle helper that stops and starts Pinpoint sessions as the app goes to the
 * background or foreground. The static helper field is written by that thread and read by
 * onTrimMemory on the main thread, so it is null until initialisation reaches the helper's
 * creation.
 */
package fr.talvavio.extradrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.util.AbstractApplicationLifeCycleHelper;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobilehelper.auth.IdentityManager;
import com.amazonaws.mobilehelper.auth.signin.SignInManager;
import com.amazonaws.mobilehelper.auth.signin.SignInProvider;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

public class Application extends MultiDexApplication {

    /**
     * volatile so the main thread sees the helper the start-up thread assigns; it stays null until
     * that thread runs far enough.
     */
    private static volatile AbstractApplicationLifeCycleHelper lifeCycleHelper = null;
    private static final String logTag = Application.class.getSimpleName();

    /**
     * Asynchronously initializes the AWS Mobile Client, enabling AWS service SDKs.
     */
    public static void initAwsClient(final android.app.Application application) {

        // The work runs off the main thread because the credential refresh below can block.
        final Runnable initTask = new Runnable() {
            @Override
            public void run() {
                AWSMobileClient.initializeMobileClientIfNecessary(application);

                // Obtain the reference to the AWSMobileClient
                final AWSMobileClient awsMobileClient = AWSMobileClient.defaultMobileClient();
                try {
                    final IdentityManager identityManager = awsMobileClient.getIdentityManager();
                    final SignInManager signInManager = SignInManager.getInstance(application, identityManager);
                    final SignInProvider lastKnownSignInProvider = signInManager.getPreviouslySignedInProvider();
                    // A null provider means nobody signed in before, and the cached credentials
                    // are left untouched.
                    if (lastKnownSignInProvider != null) {
                        final Map<String, String> signInLogins = new HashMap<>();
                        // The map holds a single login, keyed by the provider's Cognito key, with
                        // the token just refreshed from that provider as its value.
                        signInLogins.put(lastKnownSignInProvider.getCognitoLoginKey(), lastKnownSignInProvider.refreshToken());
                        final CognitoCachingCredentialsProvider underlyingProvider = identityManager.getUnderlyingProvider();
                        // Clearing first drops the cached identity and credentials so that
                        // refresh() obtains new ones from the login set just below.
                        underlyingProvider.clear();
                        underlyingProvider.withLogins(signInLogins);
                        underlyingProvider.refresh();
                        final SharedPreferences sharedPreferences = application.getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE);
                        final String KEY_EXPIRATION_DATE = underlyingProvider.getIdentityPoolId() + ".expirationDate";
                        // The expiry written is the current time plus 510000 ms: at a clock of
                        // 1,000,000 ms, 1,510,000 is stored under the pool id followed by
                        // ".expirationDate". commit() writes synchronously, which is acceptable on
                        // this background thread.
                        final long expirationDate = System.currentTimeMillis() + 510000L;
                        sharedPreferences.edit().putLong(KEY_EXPIRATION_DATE, expirationDate).commit();
                    }

                } catch (final Exception exception) {
                    // Any failure in the restore is reported and printed but not rethrown, so
                    // execution still goes on to create the lifecycle helper.
                    Crashlytics.logException(exception);
                    exception.printStackTrace();
                }
                // Built outside the try, so it exists whether or not the sign-in restore
                // succeeded.
                lifeCycleHelper = new AbstractApplicationLifeCycleHelper(application) {
                    @Override
                    protected void applicationEnteredBackground() {
                        Log.d(logTag, "Detected application has entered the background.");

                        //
                        // Be sure to pause and submit any pending events, so they
                        // are not lost!
                        //
                        PinpointManager pinpointManager = AWSMobileClient.defaultMobileClient().getPinpointManager();

                        //
                        // Stop the current session.
                        //
                        pinpointManager.getSessionClient().stopSession();

                        // Events are submitted after the session is stopped, so the submission
                        // happens with the session already closed.
                        pinpointManager.getAnalyticsClient().submitEvents();
                    }

                    @Override
                    protected void applicationEnteredForeground() {
                        AWSMobileClient.defaultMobileClient().getPinpointManager().getSessionClient().startSession();
                    }
                };
            }
        };

        // Each call starts a new thread and returns at once, so onCreate does not wait for AWS
        // setup.
        new Thread(initTask).start();
    }

    @Override
    public void onCreate() {

        Log.d(logTag, "Application.onCreate - Initializing application...");
        super.onCreate();

        /**
         * Start Crashlytics
         */
        Fabric.with(this, new Crashlytics());

        // Fabric is started just before, so Crashlytics.logException on the start-up thread has a
        // running kit to report to.
        initAwsClient(this);
        Log.d(logTag, "Application.onCreate - Application initialized OK");
    }

    @Override
    public void onTrimMemory(final int level) {

        // Exceptions from the helper, which the start-up thread may not have made yet, are printed
        // rather than thrown; super.onTrimMemory has run before it.
        super.onTrimMemory(level);
        try {
            Log.d(logTag, "onTrimMemory " + level);
            lifeCycleHelper.handleOnTrimMemory(level);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
