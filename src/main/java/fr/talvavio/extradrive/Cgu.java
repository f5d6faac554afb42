/*
 * Shows the static terms-of-use page in portrait only, and on back returns to the help menu, which
 * this screen's caller finished.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class Cgu extends Activity {
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Aide finished itself when it opened this screen, so it is recreated here.
        Intent i = new Intent(this, Aide.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Start Crashlytics
         */
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.cgu);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }
}
