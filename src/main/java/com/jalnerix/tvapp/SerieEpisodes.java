/*
 * Fetches the episodes of one season, using the serie_code and selected_season extras, and lists
 * them as "number. title". A click builds the player intent from the clicked episode plus the
 * series values taken from the incoming intent, and marks it as a series episode.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The episodes of the selected season; an episode plays in VodPlayer.
 */
public class SerieEpisodes extends Activity {

	ListView listView;
	String userSession = "";

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userSession = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE).getString("Session", "");
		setContentView(R.layout.activity_settings_vod_audio);
		listView = findViewById(R.id.listView);

		// A missing extra leaves null, which string concatenation puts into the url as the text
		// "null".
		final String serie_code = getIntent().getStringExtra("serie_code");
		final String season = getIntent().getStringExtra("selected_season");
		new HomeActivity.ListTask("episode") {
			@Override
			protected void onPostExecute(final ArrayList<HashMap<String, String>> items) {
				ArrayList<String> rows = new ArrayList<String>();
				for (HashMap<String, String> item : items) {
					// For ep_number 3 and ep_title Pilot the row reads "3. Pilot"; rows and items
					// share one order, so a position indexes both.
					rows.add(item.get("ep_number") + ". " + item.get("ep_title"));
				}
				listView.setAdapter(new ArrayAdapter<String>(SerieEpisodes.this, R.layout.simple_list, rows));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						HashMap<String, String> episode = items.get(position);
						// The same extras as VodPlayer.playEpisode
						Intent intent = new Intent(SerieEpisodes.this, VodPlayer.class);
						intent.putExtra("is_serie", true);
						// The series code is sent under the movie key, with the season and episode
						// number added beside it.
						intent.putExtra("movie_code", serie_code);
						// serie_name comes from the intent that started this screen, not from the
						// episode.
						intent.putExtra("movie_name_en", getIntent().getStringExtra("serie_name"));
						intent.putExtra("movie_audio", episode.get("ep_audios"));
						intent.putExtra("movie_subtitles", episode.get("ep_subtitles"));
						intent.putExtra("available_res", episode.get("available_res"));
						intent.putExtra("serie_season", season);
						intent.putExtra("serie_episode", episode.get("ep_number"));
						startActivity(intent);
					}
				});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HomeActivity.apiEntryPoint + "series/get/episodes/?serie_code=" + serie_code
				+ "&season=" + season + "&user_loggedsession=" + userSession);
	}
}
