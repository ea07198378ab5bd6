/*
 * Holds app-wide settings as static fields that other screens read, and shows one grid whose
 * adapter and click handler are replaced by whichever loader finished last. Each server request
 * here goes through ListTask: a loader starts one with the element name it wants, and its
 * onPostExecute, run on the main thread, fills the grid and binds clicks to the same items list.
 * onResume checks the session each time the screen comes back, and sauljustcome stops a second
 * alert. Each button either reloads the grid or opens another screen.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The hub, started after login: it holds the settings the other screens read and one grid that
 * shows channels, movies, private movies, series or sport matches.
 */
public class HomeActivity extends Activity {

	public static String apiEntryPoint = "https://api.service.example/api-m/";
	public static String apiEntryPointSub = "https://api.service.example/api-s/";
	public static String kimageEntryPoint = "https://img.service.example/";
	public static String versionEntryPoint = "https://update.service.example/";

	public static String private_enabled = "no";
	public static String userLang = "en";
	public static int overlayDelay = 5000;
	public static String tv_default_res = "720";
	public static String vod_default_res = "720";
	public static String vod_default_audio = "English";
	public static String vod_default_subs = "English";
	public static String tv_server = "1";
	public static String vod_server = "1";
	public static boolean use_rtmp = false;
	public static boolean livepause = false;
	public static boolean mxplayer = false;
	public static boolean classicplayer = false;
	public static boolean extplayer = false;
	public static boolean app_is_updated = true;
	// Empty until the channel list has loaded; then the first channel.
	public static String userLastChannel = "";
	public static Activity activity;
	/**
	 * Set when the first alert opens and never cleared in this class, so later checks open no
	 * alert.
	 */
	public static boolean sauljustcome = false;

	GridView gridView;
	String userSession = "";

	/**
	 * Reads every element named tag of the reply into a map of its child elements' texts. A second
	 * argument is a form to POST with the request.
	 */
	public static abstract class ListTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {
		/**
		 * The element name whose occurrences become the items; for example, "channel" turns each
		 * <channel> into one map.
		 */
		private final String tag;

		public ListTask(String tag) {
			this.tag = tag;
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... url) {
			ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
			XMLParser parser = new XMLParser();
			// url[0] is the address; a second argument, when given, is passed as the form body,
			// and null otherwise.
			Document doc = parser.getDomElement(parser.getXmlFromUrl(url[0], url.length > 1 ? url[1] : null));
			// A null document yields an empty list, not null.
			if (doc != null) {
				NodeList nl = doc.getElementsByTagName(tag);
				for (int i = 0; i < nl.getLength(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					// Only direct element children are read: for
					// <channel><channel_code>5</channel_code></channel> the map is
					// {channel_code=5}. A repeated child name keeps the last text, and text nodes
					// between elements are skipped.
					for (Node n = nl.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
						if (n instanceof Element) {
							map.put(n.getNodeName(), n.getTextContent());
						}
					}
					items.add(map);
				}
			}
			return items;
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default font is set up before setContentView, so the layouts inflated after it use
		// that font.
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/Exo2-Regular.otf")
				.setFontAttrId(R.attr.fontPath)
				.build());
		activity = this;
		userSession = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE).getString("Session", "");
		setContentView(R.layout.activity_home);
		gridView = findViewById(R.id.gridView);
		loadChannels();
	}

	@Override
	protected void onResume() {
		super.onResume();
		new ListTask("check") {
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, String>> items) {
				String msg = items.isEmpty() ? "" : items.get(0).get("msg");
				// Opens the alert only for a non-empty msg and only if none has been shown yet;
				// the flag is set before the start, so a second resume opens nothing.
				if (msg != null && !msg.isEmpty() && !sauljustcome) {
					sauljustcome = true;
					Intent i = new Intent(HomeActivity.this, LoggedAlert.class);
					i.putExtra("msg", msg);
					startActivity(i);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiEntryPoint + "user/check/?user_loggedsession=" + userSession);
	}

	private void open(Class<?> screen) {
		startActivity(new Intent(this, screen));
	}

	private void openChannel(String channel) {
		// Remembered so btnLiveClick reopens the channel chosen last.
		userLastChannel = channel;
		Intent i = new Intent(this, TvPlayerActivityNative.class);
		i.putExtra("LASTCHANNEL", channel);
		startActivity(i);
	}

	/**
	 * Opens the item's screen with each of its fields as an extra.
	 */
	private void openItem(Class<?> screen, HashMap<String, String> item) {
		Intent i = new Intent(this, screen);
		// Every field becomes a string extra under its own key, so the screen reads, say,
		// movie_code by name; private items also carry the added movie_youtubeid.
		for (String key : item.keySet()) {
			i.putExtra(key, item.get(key));
		}
		startActivity(i);
	}

	private void loadChannels() {
		new ListTask("channel") {
			@Override
			protected void onPostExecute(final ArrayList<HashMap<String, String>> items) {
				// Only the first load sets a default; a channel already chosen, or an empty list,
				// leaves the field as it is.
				if (userLastChannel.isEmpty() && !items.isEmpty()) {
					userLastChannel = items.get(0).get("channel_code");
				}
				gridView.setAdapter(new AdapterChannelIconHome(HomeActivity.this, items));
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						openChannel(items.get(position).get("channel_code"));
					}
				});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiEntryPoint + "tv/channels/?user_loggedsession=" + userSession);
	}

	/**
	 * section is "vod" for movies or "xxx" for the private catalogue.
	 */
	private void loadMovies(final String section) {
		new ListTask("movie") {
			@Override
			protected void onPostExecute(final ArrayList<HashMap<String, String>> items) {
				// Private items are tagged after parsing, so AdapterMovThumbs takes the xxx
				// thumbnail path and MovieDetails receives the tag as an extra.
				if (section.equals("xxx")) {
					for (HashMap<String, String> item : items) {
						item.put("movie_youtubeid", "xxx");
					}
				}
				gridView.setAdapter(new AdapterMovThumbs(HomeActivity.this, items));
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						openItem(MovieDetails.class, items.get(position));
					}
				});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiEntryPoint + section + "/get/cat/?lang=" + userLang + "&catid=all&user_loggedsession=" + userSession);
	}

	/**
	 * Lists the names of the reply's items; a click opens screen with the item's fields.
	 */
	private void loadNames(String tag, final String key, final Class<?> screen, String url) {
		new ListTask(tag) {
			@Override
			protected void onPostExecute(final ArrayList<HashMap<String, String>> items) {
				ArrayList<String> names = new ArrayList<String>();
				for (HashMap<String, String> item : items) {
					// names keeps the same order as items, so one grid position indexes both; an
					// item without the key adds null.
					names.add(item.get(key));
				}
				gridView.setAdapter(new ArrayAdapter<String>(HomeActivity.this, R.layout.simple_list, names));
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						openItem(screen, items.get(position));
					}
				});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	public void btnLiveClick(View v) {
		openChannel(userLastChannel);
	}

	public void btnGuideClick(View v) {
		open(EpgActivity.class);
	}

	public void btnChannelsClick(View v) {
		loadChannels();
	}

	public void btnMoviesClick(View v) {
		loadMovies("vod");
	}

	public void btnPrivateClick(View v) {
		// While private content is locked, the PIN screen opens instead of the catalogue, and the
		// grid is not loaded by this click.
		if (private_enabled.equals("no")) {
			Intent i = new Intent(this, PinActivity.class);
			i.putExtra("from", "vod");
			startActivity(i);
		} else {
			loadMovies("xxx");
		}
	}

	public void btnSeriesClick(View v) {
		loadNames("serie", "serie_name", SerieDetails.class, apiEntryPoint + "series/get/cat/?lang=" + userLang + "&catid=all&user_loggedsession=" + userSession);
	}

	public void btnSportClick(View v) {
		loadNames("match", "match_title", SportChannelsActivity.class, apiEntryPoint + "sport/matches/?user_loggedsession=" + userSession);
	}

	public void btnRecClick(View v) {
		open(RecActivity.class);
	}

	public void btnAccountClick(View v) {
		open(AccountActivity.class);
	}

	public void btnSettingsClick(View v) {
		open(SettingsActivity.class);
	}
}
