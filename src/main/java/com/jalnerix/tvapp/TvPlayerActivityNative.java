/*
 * Plays live channels. zap asks the play endpoint for a channel's stream, and when the reply has
 * an item, its clear_url goes to the video view, which starts on prepare and hides the spinner. A
 * click in the channel list calls zap. Private channels, whose codes contain "xxx-", open the PIN
 * screen while private content is locked and wait in pendingChannel, which onResume retries once
 * it is unlocked. The overlay service runs between onResume and onPause.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Live TV: plays the LASTCHANNEL extra's channel with Android's own player; the channel list
 * zaps. The session watermark (OverlayService) shows while this screen is in front.
 */
public class TvPlayerActivityNative extends Activity {

	VideoViewCustom videoView;
	ProgressBar progressBar3;
	ListView listView;
	String userSession = "";
	// A private channel waiting for the PIN
	String pendingChannel;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		userSession = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE).getString("Session", "");
		setContentView(R.layout.activity_tv_player);
		videoView = findViewById(R.id.videoView);
		progressBar3 = findViewById(R.id.progressBar3);
		listView = findViewById(R.id.listView);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressBar3.setVisibility(View.GONE);
				videoView.start();
			}
		});

		new HomeActivity.ListTask("channel") {
			@Override
			protected void onPostExecute(final ArrayList<HashMap<String, String>> items) {
				listView.setAdapter(new AdapterChannelIcon(TvPlayerActivityNative.this, items));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						zap(items.get(position).get("channel_code"));
					}
				});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HomeActivity.apiEntryPoint + "tv/channels/?user_loggedsession=" + userSession);

		// The first channel starts without waiting for the channel list to load.
		zap(getIntent().getStringExtra("LASTCHANNEL"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		startService(new Intent(this, OverlayService.class));
		// Returning from the PIN screen lands here; the waiting channel plays only if private
		// content is now unlocked, and otherwise it stays pending.
		if (pendingChannel != null && !HomeActivity.private_enabled.equals("no")) {
			zap(pendingChannel);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopService(new Intent(this, OverlayService.class));
	}

	private void zap(final String channel_code) {
		// Stored even for a locked private channel, so it becomes the last channel before the PIN
		// is given.
		HomeActivity.userLastChannel = channel_code;
		if (channel_code.contains("xxx-") && HomeActivity.private_enabled.equals("no")) {
			pendingChannel = channel_code;
			Intent i = new Intent(this, PinActivity.class);
			i.putExtra("from", "tv");
			startActivity(i);
			return;
		}
		// Cleared so a later resume does not start a channel that is already playing again.
		pendingChannel = null;
		progressBar3.setVisibility(View.VISIBLE);
		// The same URLs as SportChannelsActivity.playChannelMx
		String qurl = HomeActivity.apiEntryPoint + "tv/ch/play/?q=auto" + (HomeActivity.use_rtmp ? "&rtmp=1" : "")
				+ "&c=" + channel_code + "&user_loggedsession=" + userSession;
		// The stream address is read from the clear_url of the first <channel> in the reply; with
		// use_rtmp on, the query carries q=auto&rtmp=1.
		new HomeActivity.ListTask("channel") {
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, String>> items) {
				// An empty reply leaves the spinner visible and the current stream as it is.
				if (!items.isEmpty()) {
					videoView.setVideoURI(Uri.parse(items.get(0).get("clear_url")));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, qurl);
	}
}
