/*
 * Shows a list of choices from values(), each labelled by publicName(), and sends the clicked
 * value to endpoint() under parameter(), then closes once the reply arrives. Subclasses override
 * only these four hooks, so the list, the request and the closing are shared.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * TV quality list. The other server-stored choices (TV server, VOD quality, VOD server) are
 * this list with their own endpoint, parameter and items.
 */
public class SettingsTvRes extends Activity {

	ListView listView;
	String userSession = "";

	String endpoint() {
		return "settings/tvres/set/";
	}

	String parameter() {
		return "res";
	}

	String[] values() {
		return new String[]{"360", "480", "720", "1080"};
	}

	String publicName(String value) {
		return value + "P";
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

		// A copy of the base configuration takes the stored screen_scale as its density, 240 when
		// unset; applyOverrideConfiguration has to run here, before the resources are first used.
		Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
		SharedPreferences sharedData = this.getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
		configuration.densityDpi = sharedData.getInt("screen_scale", 240);

		applyOverrideConfiguration(configuration);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userSession = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE).getString("Session", "");
		setContentView(R.layout.activity_settings_vod_audio);
		listView = findViewById(R.id.listView);

		final ArrayList<HashMap<String, String>> menuItemsNew = new ArrayList<HashMap<String, String>>();
		// Each value becomes a map with value and public_name; for example, "720" is labelled
		// 720P.
		for (String value : values()) {
			HashMap<String, String> t = new HashMap<String, String>();
			t.put("value", value);
			t.put("public_name", publicName(value));
			menuItemsNew.add(t);
		}
		listView.setAdapter(new fuckAdapter(getApplicationContext(), menuItemsNew));
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// For 1080 the request ends in
				// settings/tvres/set/?user_loggedsession=<session>&res=1080.
				new HomeActivity.ListTask("result") {
					@Override
					protected void onPostExecute(ArrayList<HashMap<String, String>> items) {
						// The reply is not read: the screen closes whatever it holds, even when it
						// is empty.
						finish();
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HomeActivity.apiEntryPoint + endpoint() + "?user_loggedsession=" + userSession
						+ "&" + parameter() + "=" + menuItemsNew.get(position).get("value"));
			}
		});
	}
}
