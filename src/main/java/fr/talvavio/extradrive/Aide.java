/*
 * Help menu that lists three entries and opens the FAQ, terms-of-use or legal-notice screen for
 * the tapped one, closing itself each time. Pressing back leaves this screen for the login screen.
 */
package fr.talvavio.extradrive;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class Aide extends AppCompatActivity {
    ListView listView;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes this activity, so starting LoginActivity here makes
        // back land on login rather than on whatever was under this screen.
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.aide);


        /**
         * Start Crashlytics
         */
        Fabric.with(this, new Crashlytics());

        listView = (ListView) findViewById(R.id.list);

        // The array order is the contract with the click listener: position 0 is the FAQ, 1 the
        // terms of use and 2 the legal notice, so reordering entries requires changing the
        // position checks too.
        String[] values = {
                "FAQs",
                "Conditions générales d'utilisation",
                "Mentions Légales"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1, values);

        // Assign adapter to ListView
        listView.setAdapter(adapter);

        // ListView Item Click Listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Each branch finishes the help screen, so it is not left on the back stack; Cgu
                // recreates it on back.
                if (position==0) {
                    Intent i = new Intent(view.getContext(), Faq.class);
                    startActivity(i);
                    finish();

                }

                if (position==1) {
                    Intent i = new Intent(view.getContext(), Cgu.class);
                    startActivity(i);
                    finish();

                }
                if (position==2) {
                    Intent i = new Intent(view.getContext(), MentionsLegales.class);
                    startActivity(i);
                    finish();
                }
            }

        });


    }
}
