/*
 * When the stored preferences say the user is logged in, starts the OBD_Sensors service and keeps
 * its Intent in OBD_Sensors.lastIntent; otherwise the broadcast is ignored.
 */
package fr.talvavio.extradrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
            PreferencesManager pm = new PreferencesManager(context.getApplicationContext());
            boolean sessionActive = pm.isLoggedIn();

            if (sessionActive) {
                OBD_Sensors.lastIntent = new Intent(context, OBD_Sensors.class);
                context.startService(OBD_Sensors.lastIntent);

            }
        }
    }
