/*
 * Asks for a PIN, entered with digit keys on a remote or with the on-screen controls, and checks
 * it against the server together with the stored session. Digit keys append to the field, and the
 * fourth digit sends the check by itself, while the two click handlers send it on demand. A
 * correct PIN sets HomeActivity.private_enabled to "maybetv" or "maybe", depending on the "from"
 * extra, and closes the screen. A wrong PIN shows the error text and clears the field.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;


import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class PinActivity extends Activity {

    Button button2;
    TextView textView44;
    EditText editText;
    String userSession = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Exo2-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        SharedPreferences userInfo = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        // Read once at creation and sent with every PIN check.
        userSession = userInfo.getString("Session", "");

        setContentView(R.layout.activity_pin);

        button2 = findViewById(R.id.button2);
        textView44 = findViewById(R.id.textView44);
        editText = findViewById(R.id.editText);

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
        // Hides the old error before a new check; btnSendClick skips this step.
        textView44.setVisibility(View.INVISIBLE);
        checkPin(editText.getText().toString());
    }

    private void checkPin(final String pin) {

        // A one-slot array passes the server's answer from the worker thread to onPostExecute, and
        // it stays null if the fetch or parse fails.
        final String[] pinresult = new String[1];

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... objects) {

                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(HomeActivity.apiEntryPoint + "user/pin/?pin=" + pin + "&user_loggedsession=" + userSession);
                Document doc = null;
                try {
                    doc = parser.getDomElement(xml);
                } catch (DOMException e) {

                }

                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("userpin");

                    // With several userpin elements, the last pinresult wins.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i); //Retrieving the element while looping
                        pinresult[0] = parser.getValue(e, "pinresult");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // Only the exact string "1" counts as success, and a null from a failed request
                // falls to the else branch.
                if ("1".equals(pinresult[0])) {

                    textView44.setVisibility(View.INVISIBLE);
                    // The launching intent must carry a "from" extra, or this comparison fails on
                    // null; "tv" selects "maybetv" and any other value selects "maybe".
                    if (getIntent().getStringExtra("from").equals("tv"))
                        HomeActivity.private_enabled = "maybetv";
                    else
                        HomeActivity.private_enabled = "maybe";
                    finish();

                } else {
                    textView44.setVisibility(View.VISIBLE);
                    // Clearing the field lets the next four digit presses start a fresh attempt.
                    editText.setText("");
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only keys 0 to 9 are handled and consumed here; every other key, including navigation,
        // goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_1) {
            pressPinButton("1");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_2) {
            pressPinButton("2");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_3) {
            pressPinButton("3");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_4) {
            pressPinButton("4");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_5) {
            pressPinButton("5");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_6) {
            pressPinButton("6");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_7) {
            pressPinButton("7");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_8) {
            pressPinButton("8");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_9) {
            pressPinButton("9");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_0) {
            pressPinButton("0");
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Appends the digit, and when the field already held three or more characters the new digit
     * completes it and a check is sent, so "123" plus 4 sends "1234". Further presses before the
     * reply arrives append and send again.
     */
    private void pressPinButton(String button) {

        if (editText.getText().toString().length() < 3) {
            editText.setText(editText.getText().toString() + button);
        } else {
            textView44.setVisibility(View.INVISIBLE);
            editText.setText(editText.getText().toString() + button);
            checkPin(editText.getText().toString());
        }

    }

    public void btnSendClick(View view) {
        checkPin(editText.getText().toString());
    }
}
