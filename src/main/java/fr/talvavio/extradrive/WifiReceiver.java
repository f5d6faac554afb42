/*
 * Acts on connectivity broadcasts. When a network is active, the server answers a ping and the
 * user is logged in, it loads the Cognito user for the stored email and lists that user's devices.
 * If this device is not the most recently accessed one, it signs out and clears the session.
 * Otherwise it pushes the stored pastille id to the custom:pastille attribute.
 * ModifySynchro.pastilleUpdated is cleared on each registration and set only when that update
 * succeeds, so later broadcasts retry until then. A second check uploads pending scores through
 * ScoreTracker.
 */
package fr.talvavio.extradrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.AWSConfiguration;
import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.DevicesHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.List;

public class WifiReceiver extends BroadcastReceiver
{
    /**
     * Sets the static DatabaseHelper.currentUser, which checkLastDevice and syncPastilleAttribute
     * both read, so it has to run before them.
     */
    public static void registerDevice(Context context)
    {

        DatabaseHelper store = new DatabaseHelper(context);
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        CognitoUserPool userPool = new CognitoUserPool(context, "YOUR_USER_POOL_ID", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", clientConfiguration, AWSConfiguration.AMAZON_COGNITO_REGION);
        DatabaseHelper.currentUser = userPool.getUser(store.getUserMap().get("email").replace("@", "%40"));
        // Cleared before the check so that only a later successful attribute update marks the
        // pastille as synced.
        ModifySynchro.pastilleUpdated = false;

        try
        {
            checkLastDevice(context);
        }
        catch(Exception e)
        {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    private static void checkLastDevice(final Context context)
    {
        final String deviceId = DatabaseHelper.currentUser.thisDevice().getDeviceKey();
        Log.e("ID device this", deviceId);
        // Asks for up to 60 devices with no pagination token, and the result arrives
        // asynchronously in the handler.
        DatabaseHelper.currentUser.listDevicesInBackground(60, null, new DevicesHandler()
        {
            @Override public void onSuccess(List<CognitoDevice> list)
            {
                Log.e("ID device", String.valueOf(list.size()));
                // Only a strictly later date replaces the current choice, so among equal dates the
                // first listed device wins. With an empty list currentDevice stays empty, so a
                // non-empty deviceId leads to sign-out.
                long latestAccess = 0;
                String currentDevice = "";
                for(int i = 0; i < list.size(); i++)
                {
                    Log.e("ID device", list.get(i).getDeviceKey() + " " + list.get(i).getLastAccessedDate());
                    long lastAccess = list.get(i).getLastAccessedDate().getTime();
                    if(lastAccess > latestAccess)
                    {
                        currentDevice = list.get(i).getDeviceKey();
                        latestAccess = lastAccess;
                    }
                }
                Log.e("ID/Last Device", currentDevice);
                // Another device was used more recently: sign out here
                if(!deviceId.equalsIgnoreCase(currentDevice))
                {
                    // Clears, in order, the Cognito session, the cached identity credentials, the
                    // stored id token, the logged-in flag and ScoreTracker's session flag.
                    DatabaseHelper.currentUser.signOut();
                    CognitoCachingCredentialsProvider p = AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider();
                    p.clearCredentials();
                    p.clear();
                    PreferencesManager sessionManager = new PreferencesManager(context.getApplicationContext());
                    sessionManager.setIdToken("");
                    sessionManager.setLoggedIn(false);
                    ScoreTracker.sessionActive = false;
                }
                else
                {
                    syncPastilleAttribute(context);
                }
            }
            @Override public void onFailure(Exception exception)
            {
                Crashlytics.logException(exception);
            }

        });
    }

    /**
     * Reads the pastille id from the local store and sends it as the custom:pastille attribute.
     */
    private static void syncPastilleAttribute(Context context)
    {
        final DatabaseHelper store = new DatabaseHelper(context);
        final String pastilleId = store.getUserMap().get("pastille");
        CognitoUserAttributes attributes = new CognitoUserAttributes();
        attributes.addAttribute("custom:pastille", pastilleId);
        UpdateAttributesHandler handler = new UpdateAttributesHandler()
        {
            @Override public void onSuccess(List<CognitoUserCodeDeliveryDetails> list)
            {
                // The local store and the flag change only after the server accepts the update. A
                // failure leaves the flag false, so a later broadcast registers again.
                store.updatePastille(pastilleId);
                ModifySynchro.pastilleUpdated = true;
            }
            @Override public void onFailure(Exception exception)
            {
                Crashlytics.logException(exception);
            }
        };
        DatabaseHelper.currentUser.updateAttributesInBackground(attributes, handler);
    }


    /**
     * Sends one ping to the host in the extradrive.server system property, or to the default
     * address, and blocks in waitFor until it exits; exit code 0 means reachable, and any IO or
     * interrupt error means false.
     */
    public boolean isServerReachable()
    {
        boolean response = false;
        Runtime runtime = Runtime.getRuntime();
        try
        {
            Process ping = runtime.exec("/system/bin/ping -c 1 " + System.getProperty("extradrive.server", "203.0.113.10"));
            int exitValue = ping.waitFor();
            ping.destroy();
            if(exitValue == 0)
            {
                response = true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            PreferencesManager sessionManager = new PreferencesManager(context.getApplicationContext());
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The tests run left to right and stop at the first false one, so the ping is sent
            // only when a network is active and the pastille is not yet updated.
            if(conMgr.getActiveNetworkInfo() != null && !ModifySynchro.pastilleUpdated && isServerReachable() && sessionManager.isLoggedIn())
            {
                registerDevice(context);
            }
            // This block checks reachability again with its own ping and does not look at the
            // active network.
            if(isServerReachable() && sessionManager.isLoggedIn() && ScoreTracker.pendingUpload)
            {
                ScoreTracker.syncToCloud(context.getApplicationContext());
                Log.d("Sync", "Wifi " + ScoreTracker.pendingUpload);
            }
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}
