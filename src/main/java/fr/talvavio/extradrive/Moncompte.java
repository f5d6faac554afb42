/*
 * Shows the account's stored email, insurer and phone number read from DatabaseHelper, and routes
 * to the screens that edit them. Every way out finishes this activity; back and back(View) both
 * open LoginActivity.
 */
package fr.talvavio.extradrive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;

public class Moncompte extends Activity {
    TextView emailView;
    TextView phoneView;
    TextView insuranceView;

    public void back(View v){

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    public void clickAssureurTelephone(View v)
    {
        // Finishes after launching, so returning here means opening this screen again.
        Intent intent = new Intent(this, ModifyAssureurTelephone.class);
        startActivity(intent);
        finish();



    }
      public void clickModPass(View v)
    {
        // Static flag on ModifyPass, set before the launch so it is false whenever ModifyPass is
        // entered from here.
        ModifyPass.returnToLogin=false;
        Intent intent = new Intent(this, ModifyPass.class);
        startActivity(intent);
        finish();

    }
   @Override
  public void onBackPressed() {
       Intent intent = new Intent(this, LoginActivity.class);//retour vers page
        startActivity(intent);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.moncompte);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        emailView = (TextView)findViewById(R.id.emailcompte);
        insuranceView = (TextView)findViewById(R.id.assureurCompte);
        phoneView = (TextView)findViewById(R.id.telephonecompte);

       //récupération de ma classe DatabaseHelper et instanciation.
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());

        // The map must hold the email, insurance and phone_number keys, since each value is
        // dereferenced with toString.
        HashMap<String, String> userDetails = db.getUserMap();
        String my_email = userDetails.get("email").toString();
        String my_insurance =  userDetails.get("insurance").toString();
        String my_phone_number =  userDetails.get("phone_number").toString();

        emailView.setText(my_email);
        insuranceView.setText(my_insurance);
        phoneView.setText(my_phone_number);

    }

}
