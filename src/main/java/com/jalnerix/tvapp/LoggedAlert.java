/*
 * Shows a ten-second countdown warning, with a message taken from the launching intent, before
 * logging the user out. If the timer runs out, it clears the session on the server, sets
 * "noautologin" to "yes", finishes HomeActivity's stored activity and restarts at MainActivity.
 * The cancel button stops the timer and just closes. Both paths reset HomeActivity.sauljustcome to
 * false, and the back key is ignored, so these are the only two ways out.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoggedAlert extends Activity {

    TextView mTextField, textView61;
    Button btncancel;
    CountDownTimer countdown;
    String userSession = "";
    String ipfrom;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Exo2-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        SharedPreferences userInfo = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        // Read once here; sendLogoutCall later sends this value, which is empty if no session is
        // stored.
        userSession = userInfo.getString("Session", "");

        setContentView(R.layout.activity_logged_alert);

        mTextField = findViewById(R.id.mTextField);
        textView61 = findViewById(R.id.textView61);
        btncancel = findViewById(R.id.btncancel);


        // The "msg" extra must be present and contain at least one '|'. The text between the first
        // and second bars is shown, so "a|b|c" shows "b", while a string with no bar fails on
        // msg[1].
        String[] msg = getIntent().getStringExtra("msg").split("\\|");

        textView61.setText(msg[1]);

        btncancel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    btncancel.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btncancel.setAlpha(1);
                } else {
                    btncancel.setBackgroundColor(getResources().getColor(
                            android.R.color.background_dark));
                    btncancel.setAlpha(0.6f);
                }
            }
        });

        // Focus starts on cancel so that a single centre press on a remote cancels the logout.
        btncancel.requestFocus();


        // Ticks each second for 10 s, and integer division shows whole seconds left, so 7400 ms
        // remaining displays 7.
        countdown = new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {
                mTextField.setText(String.valueOf(millisUntilFinished / 1000));
            }

            public void onFinish() {
                HomeActivity.sauljustcome = false;
                // The server call is fired on the thread pool and not awaited, so the activity
                // switch below goes ahead immediately.
                sendLogoutCall();
                SharedPreferences userInfo = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = userInfo.edit();
                // Saved synchronously with commit, so the value is on disk before MainActivity
                // starts.
                editor.putString("noautologin", "yes");
                editor.commit();
                // Closes the home screen held in HomeActivity.activity so it does not stay
                // underneath the fresh MainActivity.
                HomeActivity.activity.finish();
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                finish();
            }
        }.start();

    }

    private void sendLogoutCall() {

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... objects) {

                XMLParser parser = new XMLParser();
                parser.getXmlFromUrl("https://api.service.example/api-m/user/clearsession/?user_loggedsession=" + userSession);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

    }

    /**
     * The body is empty, so the back key cannot dismiss the warning; the user has to cancel or
     * wait for the timeout.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Cancelling the timer first keeps onFinish from logging out after this activity has closed.
     */
    public void btnCancelClick(View view) {
        HomeActivity.sauljustcome = false;
        countdown.cancel();
        finish();
    }
}
