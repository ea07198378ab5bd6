/*
 * Runs the splash screen: it applies any saved language, fetches splash content (image URL,
 * message, level) from a remote XML feed in the background, then shows it and decides how to leave
 * for MainActivity. After the fetch, setDensity records the screen density under "screen_scale" in
 * the shared preferences that other activities read at startup. A 3000 ms timer then hides the
 * progress bar. For level "normal" the screen moves on by itself; otherwise a tap on the image or
 * a centre/enter key press moves it on. onKeyDown checks the progress bar's visibility, so keys do
 * nothing until the timer has run.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntroActivity extends Activity {

    TextView textView58;
    ImageView imageView31;
    ProgressBar progressBar4;
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_intro);

        SharedPreferences userInfo = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        // "NOPE" marks that no language has been saved, and in that case the system locale is left
        // as it is.
        String savedLanguage = userInfo.getString("languagesaved", "NOPE");

        if (!savedLanguage.equals("NOPE")) {
            Locale locale = new Locale(savedLanguage);
            Resources resources = getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            // Replacing the locale on the shared Resources configuration makes string lookups from
            // here on use the saved language.
            config.locale = locale;
            resources.updateConfiguration(config, dm);
        }

        imageView31 = findViewById(R.id.imageView31);
        textView58 = findViewById(R.id.textView58);
        progressBar4 = findViewById(R.id.progressBar4);

        // One-slot arrays carry the parsed values from doInBackground to onPostExecute; they stay
        // null when the fetch or parse fails.
        final String[] splashscreenimg = new String[1];
        final String[] splashscreenmsg = new String[1];
        final String[] splashscreenlevel = new String[1];

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... objects) {

                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl("https://splash.service.example/splash/index.php");
                Log.e("XML", xml);
                Document doc = null;
                try {
                    doc = parser.getDomElement(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("splashscreen");

                    // Each splashscreen element overwrites all three slots, so with several
                    // elements the last one decides what is shown.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i); //Retrieving the element while looping
                        splashscreenimg[0] = parser.getValue(e, "splashscreenimg");
                        splashscreenmsg[0] = parser.getValue(e, "splashscreenmsg");
                        splashscreenlevel[0] = parser.getValue(e, "splashscreenlevel");
                        Log.e("splashscreenimg", splashscreenimg[0]);
                        Log.e("splashscreenmsg", splashscreenmsg[0]);
                        Log.e("splashscreenlevel", splashscreenlevel[0]);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // Density is saved only after the fetch completes and before MainActivity starts,
                // so activities opened later read the value this run stored.
                setDensity();

                // Picasso loads the image asynchronously into the view, while the message text is
                // set right away.
                Picasso picasso = Picasso.with(getApplicationContext());
                picasso.load(splashscreenimg[0]).into(imageView31);
                textView58.setText(splashscreenmsg[0]);


                // The splash stays up 3000 ms after its content is set. Level "normal" continues
                // automatically. Any other level, or none when the fetch failed, waits for a click
                // on the image or a centre/enter key press.
                new Handler().postDelayed(new Runnable() {

                    /*
                     * Exibindo splash com um timer.
                     */
                    @Override
                    public void run() {

                        // Hiding the bar also unlocks onKeyDown, which checks this visibility
                        // before moving on.
                        progressBar4.setVisibility(View.GONE);
                        if ("normal".equals(splashscreenlevel[0])) {
                            // Este método será executado sempre que o timer acabar e a activity principal será iniciada
                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            //Click for going on
                            imageView31.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            });
                        }

                    }

                }, 3000);
            }
        }.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Centre and Enter are consumed even while the bar is still visible, so an early press is
        // swallowed rather than passed on.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (progressBar4.getVisibility() != View.VISIBLE) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Counts as a dedicated TV only when both the television and the leanback-only features are
     * reported; either one alone yields false.
     */
    private boolean isDirectToTV() {
        boolean tv = false;
        boolean tv2 = false;
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
            tv = true;
        }
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)) {
            tv2 = true;
        }
        Log.d("ScreenTV", "" + tv);
        Log.d("ScreenLeanBack", "" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));
        Log.d("ScreenLeanBackOnly", "" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY));
        if (tv && tv2)
            return true;
        else
            return false;
    }

    /**
     * Stores the density that other screens use as their densityDpi override: a fixed 240 on a
     * dedicated TV, otherwise the display's real value, so a 480 dpi phone stores 480. commit
     * writes synchronously, so the value is on disk before the next activity reads it, and the
     * method always returns true.
     */
    private boolean setDensity() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        SharedPreferences userInfo = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = userInfo.edit();
        if (isDirectToTV()) {
            editor.putInt("screen_scale", 240);
        } else {
            editor.putInt("screen_scale", outMetrics.densityDpi);
        }
        editor.commit();
        return true;
    }
}
