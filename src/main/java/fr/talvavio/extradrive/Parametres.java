/*
 * Settings screen, held in portrait, whose buttons open ModifyScoreco, ModifySynchro or
 * LoginActivity; each choice, including the back key, starts the next screen and finishes this one
 * so it does not stay on the back stack.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class Parametres extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parametres);
        Fabric.with(this,new Crashlytics());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The back key behaves like the retour button and returns to LoginActivity.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        this.finish();
    }

    public void activateScoreco(View v){
        Intent i=new Intent(this,ModifyScoreco.class);
        startActivity(i);
        this.finish();
    }


    public void synchonizePastille(View v){
        Intent i=new Intent(this,ModifySynchro.class);
        startActivity(i);
        this.finish();
    }

    public void retour(View v){
        Intent i=new Intent(this,LoginActivity.class);
        startActivity(i);
        this.finish();

    }
}
