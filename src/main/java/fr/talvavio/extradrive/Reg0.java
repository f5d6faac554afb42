/*
 * Opening registration screen. Its Begin button opens RegisterActivity, and the back key returns
 * to LoginActivity; both paths finish this activity so it is not left on the back stack.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class Reg0 extends Activity {
    Button beginButton = null;

    @Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent in = new Intent(this, LoginActivity.class);
		startActivity(in);
		finish();
	}



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.register0);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        beginButton = (Button) findViewById(R.id.buttonBegin);

        OnClickListener listener = new OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Reg0.this, RegisterActivity.class);
                //Close the current Activity
                startActivity(i);
                // Because of finish(), back from RegisterActivity never lands here; that screen
                // sends its own back press to LoginActivity.
                finish();
            }
        };
        beginButton.setOnClickListener(listener);
    }
}
