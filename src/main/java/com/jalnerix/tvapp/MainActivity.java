/*
 * Logs in with the entered id and password. On an "ok" reply it stores the returned session and
 * the credentials in the ihdfiveUserInfo preferences, which the other screens read for their
 * requests, then opens HomeActivity and finishes. On create it fills the fields from the stored
 * values and logs in at once, unless noautologin is "yes" or no user id is stored.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Login screen. It signs in by itself with the stored credentials unless the user logged out.
 */
public class MainActivity extends Activity {

	public static String appversion = "10";

	EditText txtUser, txtPass;
	TextView txtErr;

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
				.build());
		setContentView(R.layout.activity_main);
		txtUser = findViewById(R.id.txtUser);
		txtPass = findViewById(R.id.txtPass);
		txtErr = findViewById(R.id.txtErr);

		SharedPreferences userInfo = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
		txtUser.setText(userInfo.getString("userid", ""));
		txtPass.setText(userInfo.getString("password", ""));
		// noautologin defaults to "no", so a missing entry still allows the automatic login; a
		// successful login writes it back as "no".
		if (!userInfo.getString("noautologin", "no").equals("yes") && txtUser.length() > 0) {
			login();
		}
	}

	public void btnLoginClick(View v) {
		login();
	}

	public void btnForgotClick(View v) {
		startActivity(new Intent(this, ForgetPassActivity.class));
	}

	private void login() {
		// The values are captured when the request starts, so what gets stored is what was sent,
		// even if the fields change meanwhile.
		final String userid = txtUser.getText().toString();
		final String password = txtPass.getText().toString();
		// The password goes as the second ListTask argument, the form body, not in the url.
		new HomeActivity.ListTask("login") {
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, String>> items) {
				String result = items.isEmpty() ? "" : items.get(0).get("result");
				if ("ok".equals(result)) {
					// commit writes synchronously, so the session is stored before HomeActivity
					// reads it in its onCreate.
					getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE).edit()
							.putString("Session", items.get(0).get("session"))
							.putString("userid", userid)
							.putString("password", password)
							.putString("noautologin", "no")
							.commit();
					startActivity(new Intent(MainActivity.this, HomeActivity.class));
					finish();
				} else {
					txtErr.setText(result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HomeActivity.apiEntryPointSub + "new/user/login/?appversion=" + appversion
				+ "&userid=" + Uri.encode(userid), "password=" + Uri.encode(password));
	}
}
