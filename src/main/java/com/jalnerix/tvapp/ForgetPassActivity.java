/*
 * Collects a user id and a contact value, sends them to the reset-password endpoint on a
 * background thread, and then either closes with a success toast or shows the server's reply
 * inline. attachBaseContext applies the screen density stored under "screen_scale", a value that
 * IntroActivity's setDensity writes, so the layout is sized to it before anything is inflated. The
 * button's focus listener restyles it for D-pad navigation, and button2Click, which takes the
 * clicked View, starts the request.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;


import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ForgetPassActivity extends Activity {

    Button button2;
    EditText editText6, editText7;
    TextView txtErr;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The font wrapper goes on first, and the density override below is then applied on top of
        // that wrapped context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        // Copies the current configuration so that only densityDpi changes; the stored value
        // defaults to 240 when setDensity has not yet saved one, so resources are scaled for 240
        // until the intro screen stores the real density.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        SharedPreferences userInfoz = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        final int screen_scale = userInfoz.getInt("screen_scale", 240);
        override.densityDpi = screen_scale;
        // Has to run here, before the activity first touches its resources, because an override
        // cannot be applied once they are created.
        applyOverrideConfiguration(override);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the process-wide default font for the Calligraphy wrapper, and the views inflated
        // by setContentView below pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Exo2-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_forget_pass);

        editText6 = findViewById(R.id.editText6);
        editText7 = findViewById(R.id.editText7);
        button2 = findViewById(R.id.button2);
        txtErr = findViewById(R.id.txtErr);

        // Highlights the button while it holds focus (solid blue, full opacity) and dims it to 60%
        // on a dark background otherwise, so a remote user can see which control is selected.
        button2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    button2.setBackgroundColor(Color.parseColor("#33b5e5"));
                    button2.setAlpha(1.0f);
                } else {
                    button2.setBackgroundColor(getResources().getColor(
                            android.R.color.background_dark));
                    button2.setAlpha(0.6f);
                }
            }
        });

    }

    public void button2Click(View view) {
        callResetPassApi(editText6.getText().toString(), editText7.getText().toString());
    }

    private void callResetPassApi(final String userid, final String contact) {

        txtErr.setVisibility(View.GONE);

        // A one-slot array lets the background thread hand its parsed value to onPostExecute,
        // since the anonymous class can only capture effectively final locals.
        final String[] resetResult = new String[1];

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... objects) {

                // Both user inputs pass through Uri.encode, so characters such as '&' or spaces
                // cannot break the query string.
                String xmlregister = HomeActivity.apiEntryPointSub + "/new/user/resetpass/?appversion=" + MainActivity.appversion + "&userid=" + Uri.encode(userid) + "&contact=" + Uri.encode(contact);
                Log.e("xmlreg", xmlregister);
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(xmlregister);
                Document doc = null;
                try {
                    doc = parser.getDomElement(xml);
                } catch (DOMException e) {

                }
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("resetpass");

                    // If the reply holds several resetpass elements, each one overwrites the slot
                    // and the last one's result wins; with no element the slot stays null.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i); //Retrieving the element while looping
                        resetResult[0] = parser.getValue(e, "result");

                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // Comparing from the literal side keeps a null result (a failed fetch or parse) in
                // the else branch instead of throwing.
                if ("ok".equals(resetResult[0])) {
                    Toast.makeText(getApplicationContext(), "SUCCESS", Toast.LENGTH_LONG).show();
                    finish();
                    //Go back
                } else {
                    // Shows the server text as the error; with a null result the TextView shows
                    // empty text.
                    txtErr.setText(resetResult[0]);
                    txtErr.setVisibility(View.VISIBLE);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }
}
