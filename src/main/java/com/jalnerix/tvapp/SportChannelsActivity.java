/*
 * Lets the user choose between two channels passed in the launching intent as "match_channel1" and
 * "match_channel2", each shown as an icon on a button. A click records the channel in
 * HomeActivity.userLastChannel and, when HomeActivity.extplayer is false, starts
 * TvPlayerActivityNative; otherwise playChannelMx asks the API for the stream in a background
 * task. That task reads "clear_url" from the reply's channel element and on the UI thread passes
 * it to mxPlayer, which launches whichever MX Player edition is installed. Channels whose code
 * contains "xxx-" open PinActivity first when HomeActivity.private_enabled is "no".
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SportChannelsActivity extends Activity {
	String userSession = "";
	/**
	 * One loader per button, each filling its button with a channel icon.
	 */
	public ImageLoader imageLoader,imageLoader2;    
	ImageButton imageButton,imageButton2;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

		Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
		SharedPreferences sharedData = this.getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
		configuration.densityDpi = sharedData.getInt("screen_scale", 240);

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
		userSession = myPrefs.getString("Session", "");

		setContentView(R.layout.activity_sport_channels);
		
		imageButton = findViewById(R.id.imageButton);
		imageButton2 = findViewById(R.id.imageButton2);
		
		imageLoader = new ImageLoader(this);
		// The icon URL is the channel code plus ".png"; a missing extra becomes "null.png" through
		// string concatenation.
		String kimage = HomeActivity.kimageEntryPoint + "tv/channels_icons/" + getIntent().getStringExtra("match_channel1") + ".png";
		imageLoader.DisplayImage(kimage,  imageButton);
		
		imageLoader2 = new ImageLoader(this);
		String kimage2 = HomeActivity.kimageEntryPoint + "tv/channels_icons/" + getIntent().getStringExtra("match_channel2") + ".png";
		imageLoader2.DisplayImage(kimage2,  imageButton2);
		
	}
	
	public void click1(View view){
		HomeActivity.userLastChannel = getIntent().getStringExtra("match_channel1");
		// With the external player this activity stays open behind MX Player; the built-in player
		// path finishes it after launch.
		if (HomeActivity.extplayer) {
			playChannelMx(HomeActivity.userLastChannel,false);
		} else {
			Intent i = new Intent(getApplicationContext(), TvPlayerActivityNative.class);
			i.putExtra("LASTCHANNEL", HomeActivity.userLastChannel);
			startActivity(i);
			finish();
		}		
	}
	
	public void click2(View view){
		// Same flow as click1, driven by the second channel extra.
		HomeActivity.userLastChannel = getIntent().getStringExtra("match_channel2");
		if (HomeActivity.extplayer) {
			playChannelMx(HomeActivity.userLastChannel,false);
		} else {
			Intent i = new Intent(getApplicationContext(), TvPlayerActivityNative.class);
			i.putExtra("LASTCHANNEL", HomeActivity.userLastChannel);
			startActivity(i);
			finish();
		}		
	}
	
	private void playChannelMx(final String channel_code,final Boolean rerun) {
		// A one-element array lets the inner task write the URL in doInBackground and read it in
		// onPostExecute.
		final String[] currChannelUrl = { "" };
		HomeActivity.userLastChannel = channel_code;
		class atask extends AsyncTask<Context,Void,Context>{

			@Override
			protected Context doInBackground(Context... arg0) {
				XMLParser xmlparser = new XMLParser();
				String qurl = "";
				String xml = "";
				// A rerun skips the request entirely, so xml stays empty.
				if (rerun) {
					qurl = "";
					xml = "";
				} else {
					// The use_rtmp flag only adds rtmp=1; the rest of the query is the same.
					if (HomeActivity.use_rtmp) {
						qurl = HomeActivity.apiEntryPoint + "tv/ch/play/?q=auto&rtmp=1&c="+channel_code +"&user_loggedsession="+userSession;
						xml = xmlparser.getXmlFromUrl(qurl);
					} else {
						qurl = HomeActivity.apiEntryPoint + "tv/ch/play/?q=auto&c="+channel_code +"&user_loggedsession="+userSession;
						xml = xmlparser.getXmlFromUrl(qurl);
					}
				}
				Log.e("XML", xml);
				Document doc = null;
				// A DOMException while parsing is swallowed, leaving doc null and the URL empty.
				try {
					doc = xmlparser.getDomElement(xml);
				} catch (DOMException e) {
				}

				if (doc != null) {

					String status = "";
					NodeList nl = doc.getElementsByTagName("channel");
					// If several channel elements come back, the last one's clear_url wins; with
					// two channels the second URL is played.
					for (int i = 0; i < nl.getLength(); i++) {
						Element e = (Element) nl.item(i);

						status = xmlparser.getValue(e, "clear_url");
						currChannelUrl[0] = status;
					}
				}
				// The task result carries nothing; the URL travels through currChannelUrl instead.
				return null;

			}
			@Override
			protected void onPostExecute(Context result) {
				super.onPostExecute(result);

				Log.e("url", currChannelUrl[0]);
				// no url: the request failed or the reply had no channel
				if (currChannelUrl[0].isEmpty()) {
					Toast.makeText(getApplicationContext(), "Can't play this video", Toast.LENGTH_LONG).show();
					return;
				}
				// The channel code serves as the title shown in MX Player, and position 0 starts
				// playback from the beginning.
				mxPlayer(currChannelUrl[0], channel_code, 0);
				
			}	
		}

		// A code containing "xxx-" anywhere marks a private channel; when private_enabled is "no"
		// the PIN screen opens and no stream is requested here.
		if (channel_code.contains("xxx-")) {
			if (HomeActivity.private_enabled.equals("no")) {
				Intent i_old = new Intent(SportChannelsActivity.this, PinActivity.class);
				i_old.putExtra("from", "tv");
				startActivity(i_old);
			}else {
				atask at = new atask();
				// THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks rather than
				// waiting in the default serial queue.
				at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SportChannelsActivity.this);
			}
		} else {
			atask at = new atask();
			at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SportChannelsActivity.this);
		}
	}
	
	public void mxPlayer(String url,String title,int position) {	
		// With neither the pro nor the free edition installed, the Play Store page for the free
		// edition opens instead.
		if (!(appInstalledOrNot("com.mxtech.videoplayer.pro")) && !(appInstalledOrNot("com.mxtech.videoplayer.ad"))) {
			Toast.makeText(getApplicationContext(), "Please install MX Player", Toast.LENGTH_SHORT).show();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
		} else{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "*/mkv");
			// The pro edition is preferred when both are installed; its screen class lives in a
			// different package from the free one.
			if (!(appInstalledOrNot("com.mxtech.videoplayer.pro"))) {
				intent.setPackage("com.mxtech.videoplayer.ad");
				intent.setClassName("com.mxtech.videoplayer.ad","com.mxtech.videoplayer.ad.ActivityScreen");
			} else {
				intent.setPackage("com.mxtech.videoplayer.pro");
				intent.setClassName("com.mxtech.videoplayer.pro","com.mxtech.videoplayer.ActivityScreen");
			}
			// return_result asks MX Player to report back through onActivityResult with request
			// code 0.
			intent.putExtra("secure_uri",true);
			intent.putExtra("decode_mode", 2);
			intent.putExtra("title",title);
			intent.putExtra("position",position);
			intent.putExtra("return_result", true);
			startActivityForResult(intent,0);	
		}
	}
	
	private boolean appInstalledOrNot(String uri) {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			// Only the NameNotFoundException matters here; the returned package info is discarded.
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

}
