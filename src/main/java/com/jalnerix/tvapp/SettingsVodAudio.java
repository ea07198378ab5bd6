/*
 * Shows a two-row language list (Thai, English) and, when a row is tapped, sends its value with
 * the stored session to the server's preferred-language endpoint and then closes.
 * attachBaseContext wraps the context for Calligraphy fonts and overrides screen density from the
 * saved "screen_scale" preference. onCreate reads the session from the same preferences file,
 * builds the rows and attaches the click handler that makes the request.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsVodAudio extends Activity {
	
	ListView listView;
	String userSession = "";
	
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
		
		// The configuration is copied so the density change does not touch newBase's own object;
		// densityDpi falls back to 240 when no scale has been saved.
		Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
		// Reading preferences works here only because super.attachBaseContext has already attached
		// the base context.
		SharedPreferences sharedData = this.getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
		configuration.densityDpi = sharedData.getInt("screen_scale", 240);

		// The override has to be applied here, before resources are first read, because the
		// platform rejects it once the activity's resources exist.
		applyOverrideConfiguration(configuration);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
		.setDefaultFontPath("fonts/Exo2-Regular.otf")
		.setFontAttrId(R.attr.fontPath)
		.build());
		
		SharedPreferences myPrefs = this.getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
		// With no saved session this is the empty string, which then goes into the request as an
		// empty user_loggedsession.
		userSession = myPrefs.getString("Session", "");
		
		setContentView(R.layout.activity_settings_vod_audio); 
		
		listView = findViewById(R.id.listView);

		// Each row map holds "value", which is sent to the server, and "public_name"; the list is
		// final so the click listener can read it.
		final ArrayList<HashMap<String, String>> menuItemsNew = new ArrayList<HashMap<String,String>>();

		HashMap<String, String> t = new HashMap<String, String>();
		t.put("value", "Thai");
		t.put("public_name", "Thai");
		menuItemsNew.add(t);

		HashMap<String, String> t2 = new HashMap<String, String>();
		t2.put("value", "English");
		t2.put("public_name", "English");
		menuItemsNew.add(t2);

		fuckAdapter adapter = new fuckAdapter(getApplicationContext(), menuItemsNew);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{				
				final XMLParser xmlparser = new XMLParser();
				// The tapped position indexes the rows in insertion order, so tapping row 1 sends
				// lang=English; both parts are appended to the URL without encoding.
				String qurl = HomeActivity.apiEntryPoint + "settings/preflang/set/?user_loggedsession="+userSession + "&lang=" + menuItemsNew.get(position).get("value") ;
				// The response is ignored, and the activity finishes as soon as the call returns.
				xmlparser.getXmlFromUrl(qurl);
				SettingsVodAudio.this.finish();
			}
		});
	}
}
