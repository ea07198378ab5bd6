/*
 * Plays a movie trailer full screen. The YouTube id from the intent is sent to a scraping backend
 * in a background task, the first <url> element in the reply is pulled out by regex, and that
 * stream is played in VideoViewCustom. The activity closes when there is no trailer, no URL is
 * found, playback ends or the player reports an error.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrailerActivity extends Activity {
	VideoViewCustom videoView;
	ProgressBar progressBar3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_trailer);
		videoView = findViewById(R.id.videoView);
		progressBar3 = findViewById(R.id.progressBar3);
	
		final String youtube_videoid = getIntent().getStringExtra("movie_youtubeid");
		// Only "na" and "NA" mean no trailer; any other value, including "Na", goes to the
		// backend.
		if(!youtube_videoid.equals("na") && !youtube_videoid.equals("NA") ){
			prepareVideo(youtube_videoid);
		}else{
			Toast.makeText(TrailerActivity.this, "No Trailer", Toast.LENGTH_LONG).show();
			TrailerActivity.this.finish();
		}
	}
		//prepare webapi call
	private void prepareVideo(final String videoid) {
		final String[] response = {""};
		class atask extends AsyncTask<Void, Void, String> {
			@Override
			protected String doInBackground(Void... arg0) {
				// The video id is appended to the query without encoding.
				String callurl = "http://backend.example/backend/youtube_filescrape/result.php?type=Download&videoid="+videoid;
				Log.e("callurl", callurl);
				response[0] = WebApi.getInstance().webcall(TrailerActivity.this, callurl, "GET");
				Log.e("result", "result---"+response[0]);
				return response[0];
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The non-greedy group takes only the first element, so "<url>a</url><url>b</url>"
				// yields "a"; since '.' does not match newlines, a URL split across lines is not
				// found.
				Pattern pattern = Pattern.compile("<url>(.+?)</url>");
				Matcher matcher = pattern.matcher(response[0]);
				// This also covers the empty string WebApi returns when the request fails.
				if (!matcher.find()) {
					TrailerActivity.this.finish();
					return;
				}
				String youtubeurl = matcher.group(1);
				
				playVod(youtubeurl);
			}
		}
		atask mAtask  = new atask();
		mAtask.execute();
	}
	
	private void playVod(String videourl) {
		videoView.setVideoURI(Uri.parse(videourl));
		videoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The spinner stays visible until the stream is prepared.
				progressBar3.setVisibility(View.GONE);
				videoView.start();
			}
		});
		
		videoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				TrailerActivity.this.finish();
			}
		});

		videoView.setOnErrorListener( new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				TrailerActivity.this.finish();
				// Returning true marks the error as handled, so the completion listener is not
				// also called.
				return true;
			}
		});		
	}
}
