/*
 * Settings screen for a TV app that reads and changes playback and server settings kept in static
 * fields of HomeActivity. onCreate sets the switches from those flags and wires the focus styling.
 * Each onResume fetches the user's server-side settings in the background and writes the results
 * back into HomeActivity before relabelling the buttons. Click handlers flip flags, open one
 * sub-screen per setting, adjust the overlay delay, check for and install an APK update, toggle
 * the VIP PIN state, or log out. The screen ends through saveCmdClick, a finished update download,
 * or a confirmed logout.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsActivity extends Activity {

    /**
     * Switch views whose checked state is copied from HomeActivity flags in onCreate; their click
     * handlers then flip those flags rather than reading the switch.
     */
    Switch switchRtmp;
    Switch switchLivePause;
    Switch switchMx;
    EditText txtFfmpeg;

    /**
     * Static, so the edited command outlives this activity and is shown again the next time the
     * screen opens; only saveCmdClick replaces it.
     */
    public static String ffmpegCmd = " -c:v libx264 -preset ultrafast -c:a aac -strict -2 -vf drawtext=fontsize=45:fontfile=/system/fonts/DroidSans.ttf:fontcolor=white:text=IHD";

    /**
     * Buttons that open sub-screens or run actions; each one gets the shared focus styling in
     * setupGui.
     */
    Button btnUpdate;
    Button btnTvRes;
    Button btnTvServer;
    Button btnVodRes;
    Button btnVodServer;
    Button btnVodAudio;
    Button btnVodSub;
    Button btnSpeedtest;
    Button button3;
    Button button9;
    Button button15;
    Button button14;
    Button btnPin;
    /**
     * Shows the overlay delay in whole seconds, derived from HomeActivity.overlayDelay in
     * milliseconds.
     */
    TextView textView50;

    Switch switchPlayerClassic;
    Switch switchExtPlayer;

    /**
     * Logged-in session token read from preferences in onCreate; it is appended to the settings
     * and logout request URLs and stays empty if no "Session" value was stored.
     */
    String userSession="";

    /**
     * Wraps the base context for Calligraphy fonts and forces the display density to the stored
     * "screen_scale" value, so this screen lays out at the same dpi the user chose elsewhere.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        //getting the desired dpi from settings
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        // Preferences are read only after super.attachBaseContext, because the activity has no
        // base context to resolve them from until that call returns.
        final SharedPreferences settings = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        // With no stored value the density defaults to 240 dpi, whatever the device reports.
        int valueDpi = settings.getInt("screen_scale", 240);
        override.densityDpi = valueDpi;
        // applyOverrideConfiguration has to run before the activity first touches its resources,
        // which is why this happens here and not in onCreate.
        applyOverrideConfiguration(override);
    }

    /**
     * Configures the default font, makes the window full screen without a title, binds views,
     * mirrors the HomeActivity flags into the switches and attaches the focus listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Exo2-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // Same preference file as attachBaseContext; the session token read here is used by the
        // background requests in getUserSettings and callLogout.
        final SharedPreferences settings = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);

        userSession = settings.getString("Session", "");

        // requestWindowFeature must come before setContentView; Android rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_settings);

        // Every view lookup must come after setContentView, otherwise findViewById returns null
        // and the later setChecked and listener calls would fail.
        switchRtmp = findViewById(R.id.switchRtmp);
        switchLivePause = findViewById(R.id.switchLivePause);
        switchMx = findViewById(R.id.switchMx);
        switchPlayerClassic = findViewById(R.id.switchPlayerClassic);
        switchExtPlayer = findViewById(R.id.switchExtPlayer);
        textView50= findViewById(R.id.textView50);
        txtFfmpeg = findViewById(R.id.txtFfmpeg);

        // Each switch starts in step with its flag; the toggle handlers below rely on that, since
        // they flip the flag without looking at the switch.
        if(HomeActivity.use_rtmp)
        {
            switchRtmp.setChecked(true);
        }else{
            switchRtmp.setChecked(false);
        }

        if(HomeActivity.livepause)
        {
            switchLivePause.setChecked(true);
        }else{
            switchLivePause.setChecked(false);
        }

        if(HomeActivity.mxplayer)
        {
            switchMx.setChecked(true);
        }else{
            switchMx.setChecked(false);
        }

        if(HomeActivity.classicplayer)
        {
            switchPlayerClassic.setChecked(true);
        }else{
            switchPlayerClassic.setChecked(false);
        }

        if(HomeActivity.extplayer)
        {
            switchExtPlayer.setChecked(true);
        }else{
            switchExtPlayer.setChecked(false);
        }

        // Prefills the editor with the current command; the change is kept only if saveCmdClick
        // runs.
        txtFfmpeg.setText(ffmpegCmd);

        btnUpdate = findViewById(R.id.btnUpdate);
        btnTvRes = findViewById(R.id.btnTvRes);
        btnTvServer = findViewById(R.id.btnTvServer);
        btnVodRes = findViewById(R.id.btnVodRes);
        btnVodServer = findViewById(R.id.btnVodServer);
        btnSpeedtest = findViewById(R.id.btnSpeedtest);
        button3 = findViewById(R.id.button3);
        button9 = findViewById(R.id.button9);
        button14 = findViewById(R.id.button14);
        button15 = findViewById(R.id.button15);
        btnPin = findViewById(R.id.btnPin);
        btnVodAudio = findViewById(R.id.btnVodAudio);
        btnVodSub = findViewById(R.id.btnVodSub);




        // Listeners are attached last because setupGui uses all the button and switch fields bound
        // above.
        setupGui();
    }

    /**
     * Runs on first display and again whenever a sub-screen started from here finishes, so button
     * labels are refetched after each settings change.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Asynchronous: labels update later in onPostExecute, not before this method returns.
        getUserSettings();

        // Any value other than "no" counts as VIP on, so the label matches what btnPinClick will
        // do next.
        if(HomeActivity.private_enabled.equals("no")) {
            btnPin.setText("VIP OFF");
        }else{
            btnPin.setText("VIP ON");
        }
    }

    /**
     * Fetches the user's settings from the settings endpoint on a background thread, copies each
     * field into HomeActivity statics, then relabels the buttons on the UI thread. If the request
     * or parse fails, the statics keep their previous values and the labels show those.
     */
    public void getUserSettings() {
        final ArrayList<HashMap<String, String>> settingItems = new ArrayList<HashMap<String, String>>();

        // AsyncTask splits the work: doInBackground keeps the network and parsing off the UI
        // thread, and onPostExecute runs on it so views can be changed.
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();

                // The URL carries the interface language and session token, so the server answers
                // for this user in the chosen language.
                String xml = parser.getXmlFromUrl(
                        HomeActivity.apiEntryPoint + "settings/?lang=" + HomeActivity.userLang + "&user_loggedsession=" + userSession);

                Log.e("XMLURL", HomeActivity.apiEntryPoint + "settings/?lang=" + HomeActivity.userLang);
                Log.e("XML", xml);

                org.w3c.dom.Document doc = null;

                // A DOMException leaves doc null, and the block below is skipped without an error
                // shown.
                try{
                    doc = parser.getDomElement(xml); // getting DOM element
                } catch (DOMException e) {}

                // Every "result" element overwrites the same statics, so with several elements the
                // last one wins; with none, nothing changes.
                if(doc != null) {
                    NodeList nl = doc.getElementsByTagName("result");
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);


                        // These shared statics are what the labels read and what the rest of the
                        // app sees after this screen.
                        HomeActivity.tv_server = parser.getValue(e, "tv_server");
                        HomeActivity.tv_default_res = parser.getValue(e, "tv_default_res");

                        HomeActivity.vod_server = parser.getValue(e, "vod_server");
                        HomeActivity.vod_default_res = parser.getValue(e, "vod_default_res");
                        HomeActivity.vod_default_audio = parser.getValue(e, "vod_default_audio");
                        HomeActivity.vod_default_subs = parser.getValue(e, "vod_default_subs");

                        // adding HashList to ArrayList
                        settingItems.add(map);
                    }
                }

                return null;
            }

            // Builds each label from a localized prefix plus the current HomeActivity value; for
            // example, tv_default_res "720" becomes the TVQuality text followed by " 720P".
            @Override
            protected void onPostExecute(Object resultAsync) {
                super.onPostExecute(resultAsync);

                btnTvRes.setText(getResources().getString(R.string.TVQuality) + " " + HomeActivity.tv_default_res + "P");
                btnTvServer.setText(getResources().getString(R.string.TVServer) + " " + HomeActivity.tv_server);
                btnVodRes.setText(getResources().getString(R.string.VODQuality) + " " + HomeActivity.vod_default_res + "P");
                btnVodServer.setText(getResources().getString(R.string.VODServer) + " " + HomeActivity.vod_server);
                btnVodAudio.setText(getResources().getString(R.string.audio) + " " + HomeActivity.vod_default_audio);
                btnVodSub.setText(getResources().getString(R.string.subs) + " " + HomeActivity.vod_default_subs);
                // Integer division gives whole seconds, so 5000 ms shows "5" and 5500 ms also
                // shows "5".
                textView50.setText(String.valueOf(HomeActivity.overlayDelay/1000));
            }
        }.execute();

    }

    /**
     * Gives every button and switch the same focus look for remote-control navigation: highlight
     * colour and full opacity while focused, dark background and 60% opacity otherwise. A view
     * keeps its layout style until its first focus change.
     */
    private void setupGui() {

        btnUpdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnUpdate.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnUpdate.setAlpha(1);
                } else {
                    btnUpdate.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnUpdate.setAlpha(0.6f);
                }
            }
        });

        btnTvRes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnTvRes.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnTvRes.setAlpha(1);
                } else {
                    btnTvRes.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnTvRes.setAlpha(0.6f);
                }
            }
        });

        btnTvServer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnTvServer.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnTvServer.setAlpha(1);
                } else {
                    btnTvServer.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnTvServer.setAlpha(0.6f);
                }
            }
        });

        btnVodRes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnVodRes.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnVodRes.setAlpha(1);
                } else {
                    btnVodRes.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnVodRes.setAlpha(0.6f);
                }
            }
        });

        btnVodServer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnVodServer.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnVodServer.setAlpha(1);
                } else {
                    btnVodServer.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnVodServer.setAlpha(0.6f);
                }
            }
        });

        btnSpeedtest.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnSpeedtest.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnSpeedtest.setAlpha(1);
                } else {
                    btnSpeedtest.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnSpeedtest.setAlpha(0.6f);
                }
            }
        });

        button3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button3.setBackgroundColor(Color.parseColor("#33b5e5"));
                    button3.setAlpha(1);
                } else {
                    button3.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    button3.setAlpha(0.6f);
                }
            }
        });

        button9.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button9.setBackgroundColor(Color.parseColor("#33b5e5"));
                    button9.setAlpha(1);
                } else {
                    button9.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    button9.setAlpha(0.6f);
                }
            }
        });

        button14.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button14.setBackgroundColor(Color.parseColor("#33b5e5"));
                    button14.setAlpha(1);
                } else {
                    button14.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    button14.setAlpha(0.6f);
                }
            }
        });

        button15.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button15.setBackgroundColor(Color.parseColor("#33b5e5"));
                    button15.setAlpha(1);
                } else {
                    button15.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    button15.setAlpha(0.6f);
                }
            }
        });

        btnPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnPin.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnPin.setAlpha(1);
                } else {
                    btnPin.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnPin.setAlpha(0.6f);
                }
            }
        });

        btnVodAudio.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnVodAudio.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnVodAudio.setAlpha(1);
                } else {
                    btnVodAudio.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnVodAudio.setAlpha(0.6f);
                }
            }
        });

        btnVodSub.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnVodSub.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnVodSub.setAlpha(1);
                } else {
                    btnVodSub.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnVodSub.setAlpha(0.6f);
                }
            }
        });

        switchPlayerClassic.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    switchPlayerClassic.setBackgroundColor(Color.parseColor("#33b5e5"));
                    switchPlayerClassic.setAlpha(1);
                } else {
                    switchPlayerClassic.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    switchPlayerClassic.setAlpha(0.6f);
                }
            }
        });

        switchMx.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    switchMx.setBackgroundColor(Color.parseColor("#33b5e5"));
                    switchMx.setAlpha(1);
                } else {
                    switchMx.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    switchMx.setAlpha(0.6f);
                }
            }
        });

        switchExtPlayer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    switchExtPlayer.setBackgroundColor(Color.parseColor("#33b5e5"));
                    switchExtPlayer.setAlpha(1);
                } else {
                    switchExtPlayer.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    switchExtPlayer.setAlpha(0.6f);
                }
            }
        });
    }


    /**
     * Switch click handlers flip the matching HomeActivity flag on each click; the new value takes
     * effect app-wide at once, with nothing written to preferences.
     */
    public void switchRtmpClick(View v)
    {
        if(HomeActivity.use_rtmp){
            HomeActivity.use_rtmp=false;
        }else{
            HomeActivity.use_rtmp=true;
        }
    }

    public void switchLivePauseClick(View v)
    {
        if(HomeActivity.livepause){
            HomeActivity.livepause=false;
        }else{
            HomeActivity.livepause=true;
        }
    }

    public void switchMxClick(View v)
    {
        if(HomeActivity.mxplayer){
            HomeActivity.mxplayer=false;
        }else{
            HomeActivity.mxplayer=true;
        }
    }

    public void switchClassicPlayerClick(View v)
    {
        if(HomeActivity.classicplayer){
            HomeActivity.classicplayer=false;
        }else{
            HomeActivity.classicplayer=true;
        }
    }

    public void switchExtPlayerClick(View v)
    {
        if(HomeActivity.extplayer){
            HomeActivity.extplayer=false;
        }else{
            HomeActivity.extplayer=true;
        }
    }

    /**
     * Keeps the edited ffmpeg argument string and closes the screen; leaving by Back instead keeps
     * the previous command.
     */
    public void saveCmdClick(View v)
    {
        ffmpegCmd=txtFfmpeg.getText().toString();
        finish();
    }

    public void btnUpdateClick(View v)
    {
        checkForUpdates();
    }

    /**
     * Reads the latest published version and changelog, compares it with MainActivity.appversion
     * and either offers the update in a dialog or reports that the app is current.
     * HomeActivity.app_is_updated records the outcome.
     */
    private void checkForUpdates()
    {
        // Single-element arrays let the anonymous AsyncTask write results that onPostExecute later
        // reads, since captured locals must be final.
        final String[] last_version = new String[1];
        final String[] changelog = new String[1];

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();

                String xml = parser.getXmlFromUrl(
                        HomeActivity.versionEntryPoint + "versionpub/index.php");

                Log.e("XML", xml);

                org.w3c.dom.Document doc = null;

                try{
                    doc = parser.getDomElement(xml); // getting DOM element
                } catch (DOMException e) {}

                if(doc != null) {
                    // If the reply holds several "app" elements, the last one supplies both
                    // version and changelog.
                    NodeList nl = doc.getElementsByTagName("app");
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        Element e = (Element) nl.item(i);

                        last_version[0] = parser.getValue(e, "last_version");
                        changelog[0] = parser.getValue(e, "changelog");
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object resultAsync) {
                super.onPostExecute(resultAsync);

                // No version means the request failed or the reply had no app element.
                if (last_version[0] == null) {
                    Toast.makeText(getApplicationContext(), "Update error!", Toast.LENGTH_LONG).show();
                    return;
                }
                // Versions are compared as whole numbers, so "106" beats "105" and "1000" beats
                // "999" where a text comparison would not.
                long web_last_version = Long.parseLong(last_version[0]);
                if (Long.parseLong(MainActivity.appversion) < web_last_version)
                {
                    HomeActivity.app_is_updated=false;

                    // The changelog uses "|" as its line separator; for example "Fixes|New menu"
                    // becomes "Fixes<br>New menu" and shows as two lines.
                    String changelog_mod = changelog[0].replace("|", "<br>");

                    String messageText = "<font color='#ffffff'><b>" + getResources().getString(R.string.new_version_title) + "</b><br><br>" + getResources().getString(R.string.new_version_text) + changelog_mod + "</font>";
                    // toString keeps only the plain text of the parsed HTML, so <br> turns into
                    // line breaks and the markup itself is not shown.
                    String messageHtml = Html.fromHtml(messageText).toString();

                    AlertDialog.Builder bld = new AlertDialog.Builder(SettingsActivity.this);
                    bld.setMessage(messageHtml);
                    bld.setNegativeButton(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_no) + "</font>"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    // Only the positive button starts the download; the negative button just
                    // closes the dialog.
                    bld.setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_ok) + "</font>"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Downloads from a fixed path under the version server, so the newest
                            // release is always fetched rather than the exact version reported.
                            Update(HomeActivity.versionEntryPoint + "apks/last/app-release.apk");

                        }
                    });

                    // Buttons can be fetched only after show(), because getButton returns null
                    // until the dialog has been created.
                    AlertDialog alert = bld.create();
                    alert.show();

                    // BUTTON2 is the negative button and BUTTON1 the positive one; both get a dark
                    // base and the same focus highlight so a remote can move between them.
                    final Button bt1 = alert.getButton(DialogInterface.BUTTON2);
                    final Button bt2 = alert.getButton(DialogInterface.BUTTON1);

                    bt1.setBackgroundColor(Color.parseColor("#333333"));
                    bt1.setFocusable(true);
                    bt2.setBackgroundColor(Color.parseColor("#333333"));
                    bt2.setFocusable(true);

                    bt1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                bt1.setBackgroundColor(Color.parseColor("#33b5e5"));
                            } else {
                                bt1.setBackgroundColor(Color.parseColor("#333333"));
                            }
                        }
                    });

                    bt2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                bt2.setBackgroundColor(Color.parseColor("#33b5e5"));
                            } else {
                                bt2.setBackgroundColor(Color.parseColor("#333333"));
                            }
                        }
                    });
                }
                else
                {
                    // Marks the app as current, which other screens can read from HomeActivity.
                    HomeActivity.app_is_updated=true;
                    Toast.makeText(getApplicationContext(), "Already Updated to the last version", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();

    }


    /**
     * Shows a blocking progress dialog, downloads the APK to external storage as download/app.apk
     * in a background task, then hands that file to the system package installer and closes this
     * screen. On an IOException it shows an error toast and installs nothing.
     */
    public void Update(final String apkurl) {

        final ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMessage(getResources().getString(R.string.downloadupdate));
        // Not cancelable, so the user cannot dismiss it while the download runs; onPostExecute
        // always dismisses it.
        mProgressDialog.setCancelable(false);

        //Max Download Size of your Apk
        mProgressDialog.setMax(55);
        // Horizontal style is needed for setMax and setProgress to show as a filling bar.
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        Drawable d = getResources().getDrawable(R.drawable.redprogressbar);
        mProgressDialog.setProgressDrawable(d);

        mProgressDialog.show();

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                try {
                    URL url = new URL(apkurl);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    c.setDoOutput(false);
                    c.connect();
                    // Each download overwrites the same file, so onPostExecute can always point
                    // the installer at one known path.
                    String PATH = Environment.getExternalStorageDirectory() + "/download/";
                    File file = new File(PATH);
                    // Creates the download folder if missing; when it already exists the call
                    // simply returns false.
                    file.mkdirs();
                    File outputFile = new File(file, "app.apk");
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    InputStream is = c.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((len1 = is.read(buffer)) != -1) {
                        // Progress is whole MiB already written, measured before this chunk is
                        // written; for example 10,485,760 bytes on disk gives 10, so the bar moves
                        // once per MiB against the maximum set above.
                        long size=outputFile.length()/1024/1024;
                        mProgressDialog.setProgress((int)size);
                        fos.write(buffer, 0, len1);
                    }
                    fos.close();
                    is.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    // toasts must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),"Update error!",Toast.LENGTH_LONG).show();
                        }
                    });
                    // the download failed: nothing to install
                    return e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object resultAsync) {
                super.onPostExecute(resultAsync);

                // The dialog is closed on both outcomes, so it never stays on screen after the
                // task ends.
                mProgressDialog.dismiss();
                // A non-null result is the IOException returned by doInBackground; the error toast
                // has already been shown there.
                if (resultAsync != null) {
                    return;
                }
                // ACTION_VIEW with the package-archive MIME type opens the system installer;
                // NEW_TASK lets it run in its own task after this activity finishes.
                Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/app.apk")), "application/vnd.android.package-archive").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(promptInstall); // installing the updated apk here...
                finish();
            }
        }.execute();



    }

    /**
     * Each handler opens the matching sub-screen; when it closes, onResume refetches settings so
     * the button label shows the new choice.
     */
    public void btnTvResClick(View v)
    {
        openTvResPopup();
    }

    public void btnTvServerClick(View v)
    {
        openTvServerPopup();
    }

    public void btnVodResClick(View v)
    {
        openVodResPopup();
    }

    public void btnVodServerClick(View v)
    {
        openVodServerPopup();
    }

    public void btnVodAudioClick(View v)
    {
        openVodAudioPopup();
    }

    public void btnVodSubClick(View v)
    {
        openVodSubsPopup();
    }


    /**
     * Sub-screens are started without extras or a result request; they share state through the
     * server and HomeActivity statics.
     */
    private void openTvResPopup()
    {
        Intent intent = new Intent(this, SettingsTvRes.class);

        startActivity(intent);
    }

    private void openTvServerPopup()
    {
        Intent intent = new Intent(this, SettingsTvServer.class);

        startActivity(intent);
    }

    private void openVodResPopup()
    {
        Intent intent = new Intent(this, SettingsVodQuality.class);

        startActivity(intent);
    }

    private void openVodServerPopup()
    {
        Intent intent = new Intent(this, SettingsVodActivity.class);

        startActivity(intent);
    }

    private void openVodAudioPopup()
    {
        Intent intent = new Intent(this, SettingsVodAudio.class);

        startActivity(intent);
    }

    private void openVodSubsPopup()
    {
        Intent intent = new Intent(this, SettingsVodSubs.class);

        startActivity(intent);
    }

    /**
     * Lowers the overlay delay by one second with a floor of 1000 ms: from 2000 the delay drops to
     * 1000 and shows "1", and further presses change nothing.
     */
    public void btnDelayMinusClick(View v)
    {
        if(HomeActivity.overlayDelay>1000) {
            HomeActivity.overlayDelay=HomeActivity.overlayDelay-1000;
            textView50.setText(String.valueOf(HomeActivity.overlayDelay/1000));

        }
    }

    /**
     * Raises the delay by one second with no upper limit; 5000 becomes 6000 and shows "6".
     */
    public void btnDelayPlusClick(View v)
    {
        HomeActivity.overlayDelay=HomeActivity.overlayDelay+1000;
        textView50.setText(String.valueOf(HomeActivity.overlayDelay/1000));
    }

    /**
     * Uses the application context, which is enough to start FeedbackActivity from this screen.
     */
    public void btnFeedbackClick(View v)
    {
        Intent intent = new Intent(getApplicationContext(),FeedbackActivity.class);
        startActivity(intent);
    }

    /**
     * Asks for confirmation, and on OK sends the logout request, disables auto-login, closes
     * HomeActivity and this screen, and returns to MainActivity.
     */
    public void btnLogoutClick(View v)
    {
        String messageText = "<font color='#ffffff'><b>" + getResources().getString(R.string.logout_title) + "</b><br><br>" + getResources().getString(R.string.logout_text) + "</font>";
        String messageHtml = Html.fromHtml(messageText).toString();

        AlertDialog.Builder bld = new AlertDialog.Builder(SettingsActivity.this);
        bld.setMessage(messageHtml);
        // A null listener means the negative button only dismisses the dialog.
        bld.setNegativeButton(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_no) + "</font>"), null);
        bld.setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_ok) + "</font>"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The request runs in the background and nothing waits for it, so the screens
                // close whether or not it succeeds.
                callLogout();

                // commit writes synchronously, so the flag is stored before MainActivity starts
                // and can read it.
                SharedPreferences settings = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("noautologin", "yes");
                editor.commit();

                // Closes the home screen through its static reference so Back from MainActivity
                // does not return to a logged-in home.
                HomeActivity.activity.finish();

                final Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class );
                startActivity(mainIntent);
                finish();
            }
        });

        AlertDialog alert = bld.create();
        alert.show();

        final Button bt1 = alert.getButton(DialogInterface.BUTTON2);
        final Button bt2 = alert.getButton(DialogInterface.BUTTON1);

        bt1.setBackgroundColor(Color.parseColor("#333333"));
        bt1.setFocusable(true);
        bt2.setBackgroundColor(Color.parseColor("#333333"));
        bt2.setFocusable(true);

        bt1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    bt1.setBackgroundColor(Color.parseColor("#33b5e5"));
                } else {
                    bt1.setBackgroundColor(Color.parseColor("#333333"));
                }
            }
        });

        bt2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    bt2.setBackgroundColor(Color.parseColor("#33b5e5"));
                } else {
                    bt2.setBackgroundColor(Color.parseColor("#333333"));
                }
            }
        });
    }

    /**
     * Sends the logout request for the stored session in the background and ignores the reply.
     */
    private void callLogout()
    {
        // executeOnExecutor with the thread pool lets this request run alongside other AsyncTasks
        // instead of waiting behind them on the default serial queue.
        new AsyncTask(){

            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();

                parser.getXmlFromUrl(
                        HomeActivity.apiEntryPoint + "user/logout/?user_loggedsession=" + userSession);

                Log.e("callLogout", HomeActivity.apiEntryPoint + "user/logout/");

                return null;
            }

            @Override
            protected void onPostExecute(Object resultAsync) {
                super.onPostExecute(resultAsync);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * When VIP is off, it opens PinActivity with from=tv to switch it on, and onResume relabels
     * the button on return. When VIP is on, it switches it off here at once with no PIN.
     */
    public void btnPinClick(View v)
    {
        if(HomeActivity.private_enabled.equals("no")) {
            Intent intent = new Intent(this, PinActivity.class);
            intent.putExtra("from", "tv");
            startActivity(intent);
        }else{
            // Only the HomeActivity field changes; nothing here stores the new state elsewhere.
            HomeActivity.private_enabled="no";
            btnPin.setText("VIP OFF");
        }
    }
}
