/*
 * Sends the text typed in editText to the feedback endpoint with the stored session and shows the
 * server's answer: an "ok" result closes the screen with a thank-you toast, and any other result
 * is shown as the error.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Sends the user's message to the server.
 */
public class FeedbackActivity extends Activity {

	EditText editText;
	TextView txtErr;
	String userSession = "";

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userSession = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE).getString("Session", "");
		setContentView(R.layout.activity_feedback);
		editText = findViewById(R.id.editText);
		txtErr = findViewById(R.id.txtErr);
	}

	public void button2Click(View view) {
		// The message is URL-encoded, so spaces or an & in it stay part of msg instead of
		// splitting the query.
		new HomeActivity.ListTask("feedback") {
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, String>> items) {
				// An empty reply gives an empty result, which falls to the else branch and blanks
				// the error text.
				String result = items.isEmpty() ? "" : items.get(0).get("result");
				if ("ok".equals(result)) {
					Toast.makeText(getApplicationContext(), "Thank you", Toast.LENGTH_LONG).show();
					finish();
				} else {
					txtErr.setText(result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HomeActivity.apiEntryPoint + "user/feedback/?user_loggedsession=" + userSession
				+ "&msg=" + Uri.encode(editText.getText().toString()));
	}
}
