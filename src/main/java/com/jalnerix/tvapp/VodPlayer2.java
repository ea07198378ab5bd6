/*
 * Looks up the stream for a movie, an episode or an is_xxx title on the server and plays it from
 * the position the server returns. When playback ends or Back is pressed, it sends the current
 * position back to the server and finishes. onCreate builds the play address from the intent's
 * CODE, TYPE, SEASON, EPISODE and is_xxx extras and runs a list task on the thread pool. The
 * task's callback calls play, whose prepared listener hides the spinner, seeks and starts
 * playback. close reads the position, hands the report requests to the pool and finishes without
 * waiting for them.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays a movie (TYPE "vod") or an episode (TYPE "serie") with Android's own player, from the
 * stored position, and reports the position back when it closes.
 */
public class VodPlayer2 extends Activity {

	VideoViewCustom videoView;
	ProgressBar progressBar3;
	/**
	 * Read once in onCreate and appended to both the play request and the report requests; when
	 * nothing is stored it is sent as an empty value.
	 */
	String userSession = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		userSession = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE).getString("Session", "");
		setContentView(R.layout.activity_trailer);
		videoView = findViewById(R.id.videoView);
		progressBar3 = findViewById(R.id.progressBar3);

		String code = getIntent().getStringExtra("CODE");
		String url = HomeActivity.apiEntryPoint + "vod/play/?movie_code=" + code;
		// The is_xxx check runs after this one, so an is_xxx intent gets the xxx address even when
		// TYPE is serie.
		if (isSerie()) {
			url = HomeActivity.apiEntryPoint + "series/play/?serie_code=" + code + "&serie_season=" + getIntent().getStringExtra("SEASON")
					+ "&serie_episode=" + getIntent().getStringExtra("EPISODE");
		}
		if (getIntent().getBooleanExtra("is_xxx", false)) {
			url = HomeActivity.apiEntryPoint + "xxx/play/?movie_code=" + code;
		}
		new HomeActivity.ListTask("movie") {
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, String>> items) {
				// An empty answer means no stream, so the screen closes without playing. Otherwise
				// the first item's lastpos must parse as an int.
				if (items.isEmpty()) {
					finish();
					return;
				}
				play(items.get(0).get("url"), Integer.parseInt(items.get(0).get("lastpos")));
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url + "&res=auto&user_loggedsession=" + userSession);
	}

	private boolean isSerie() {
		return "serie".equals(getIntent().getStringExtra("TYPE"));
	}

	private void play(String url, final int lastpos) {
		videoView.setVideoURI(Uri.parse(url));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressBar3.setVisibility(View.GONE);
				// A position of zero or below starts from the beginning. The value is passed on as
				// the server gave it.
				if (lastpos > 0) {
					videoView.seekTo(lastpos);
				}
				videoView.start();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				close();
			}
		});
	}

	@Override
	public void onBackPressed() {
		close();
	}

	/**
	 * Reports the position the way VodPlayer does, then closes.
	 */
	private void close() {
		String code = getIntent().getStringExtra("CODE");
		// Read before finish, so the report holds where playback stood when the screen closed.
		String pos = String.valueOf(videoView.getCurrentPosition());
		// Movies and series report to the vod listener and is_xxx titles to the xxx one. A serie
		// also adds a second request with the episode position, so one close sends one or two
		// requests.
		String section = getIntent().getBooleanExtra("is_xxx", false) ? "xxx" : "vod";
		final ArrayList<String> urls = new ArrayList<String>();
		urls.add(HomeActivity.apiEntryPoint + section + "/listener/?movie_code=" + code + "&movie_lastposition=" + pos + "&user_loggedsession=" + userSession);
		if (isSerie()) {
			urls.add(HomeActivity.apiEntryPoint + "series/listener/?serie_code=" + code + "&serie_season=" + getIntent().getStringExtra("SEASON")
					+ "&serie_episode=" + getIntent().getStringExtra("EPISODE") + "&episode_lastposition=" + pos + "&user_loggedsession=" + userSession);
		}
		// The requests run off the main thread and their replies are dropped; finish below does
		// not wait for them.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				for (String url : urls) {
					new XMLParser().getXmlFromUrl(url);
				}
			}
		});
		finish();
	}
}
