/*
 * Builds a three-column guide: a fixed list of the last seven days, a channel list fetched from
 * the server, and a programme list that loadEpg fetches for the chosen day and channel. Both click
 * listeners set shared state (selectedDay, selectedChannel) and call loadEpg, which does nothing
 * until a channel is chosen, so a day picked first is only used at the next channel click. A
 * programme click starts RerunPlayerActivity2, but only for programmes that have already started.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The guide: days (today and the six before), channels, and the chosen channel's programmes of
 * the chosen day. A programme that has started plays as a rerun.
 */
public class EpgActivity extends Activity {

	ListView listView, listView2, listView3;
	String userSession = "";
	String selectedChannel;
	/**
	 * 0 is today; a click on row n stores -n, the offset the epg request sends as day.
	 */
	int selectedDay = 0;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userSession = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE).getString("Session", "");
		setContentView(R.layout.activity_epg);
		listView = findViewById(R.id.listView);
		listView2 = findViewById(R.id.listView2);
		listView3 = findViewById(R.id.listView3);

		ArrayList<HashMap<String, String>> days = new ArrayList<HashMap<String, String>>();
		Calendar c = Calendar.getInstance();
		// Row 0 is today and each later row steps one day back, so row 3 is three days ago,
		// matching the -position offset sent later.
		for (int i = 0; i < 7; i++) {
			HashMap<String, String> day = new HashMap<String, String>();
			day.put("row1", new SimpleDateFormat("EEEE").format(c.getTime()));
			day.put("row2", new SimpleDateFormat("dd/MM").format(c.getTime()));
			days.add(day);
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		listView.setAdapter(new AdapterEpgDay(this, days));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				selectedDay = -position;
				loadEpg();
			}
		});

		new HomeActivity.ListTask("channel") {
			@Override
			protected void onPostExecute(final ArrayList<HashMap<String, String>> items) {
				listView2.setAdapter(new AdapterEpgChannels(EpgActivity.this, items));
				listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						selectedChannel = items.get(position).get("channel_code");
						loadEpg();
					}
				});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HomeActivity.apiEntryPoint + "tv/channels/?user_loggedsession=" + userSession);
	}

	private void loadEpg() {
		if (selectedChannel == null) {
			return;
		}
		// Copied so the click listener below plays the channel these programmes belong to, even if
		// the user picks another channel meanwhile.
		final String channel = selectedChannel;
		new HomeActivity.ListTask("program") {
			@Override
			protected void onPostExecute(final ArrayList<HashMap<String, String>> items) {
				listView3.setAdapter(new AdapterEpgData(EpgActivity.this, items));
				listView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						HashMap<String, String> program = items.get(position);
						// Skips programmes with no known start, marked "na", and those whose
						// start_time in seconds is still ahead of now; for example, 1700000000
						// becomes 1700000000000 ms before the compare.
						if (program.get("start_time_human").equals("na")
								|| Long.parseLong(program.get("start_time")) * 1000 > System.currentTimeMillis()) {
							return;
						}
						Intent i = new Intent(EpgActivity.this, RerunPlayerActivity2.class);
						i.putExtra("LASTCHANNEL", channel);
						i.putExtra("start_time", program.get("start_time"));
						i.putExtra("title_name_tha", program.get("title_name_tha"));
						i.putExtra("TYPE", "tv");
						i.putExtra("CODE", channel);
						startActivity(i);
					}
				});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HomeActivity.apiEntryPoint + "tv/epg/?c=" + channel + "&day=" + selectedDay
				+ "&user_loggedsession=" + userSession);
	}
}
