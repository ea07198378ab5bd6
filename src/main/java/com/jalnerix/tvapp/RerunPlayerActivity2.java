/*
 * Plays a rerun of a TV channel full screen, with an on-screen control overlay driven by remote
 * keys and touch. onCreate binds the views and listeners, shows the overlay and calls
 * prepareVideo. prepareVideo asks the API for a play response, takes the stream URL from its
 * clear_url tag and hands it to setupVideoView, which starts playback and a background thread that
 * updates the time label and seek bar. The overlay is hidden by one shared 5-second CountDownTimer
 * in timer, which clicks, list selections and key presses replace while guishowing is true. For
 * series, the previous and next buttons report the position through callListener, then ask the
 * server whether the neighbouring episode exists before loading it again through prepareVideo.
 */
package com.jalnerix.tvapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RerunPlayerActivity2 extends Activity {

    //populate auto list
    String selAudio = "auto";
    String selSubs = "auto";
    String selSubsUrl = "";
    String selRes = "auto";
    /**
     * Starts as "auto" unless the EPISODE extra is given. inputPrev, inputNext, prevEpisode and
     * nextEpisode parse it with Integer.valueOf, so on the series path it must hold a whole number
     * or those calls throw NumberFormatException.
     */
    String selEpisode = "auto";
    /**
     * Millisecond position that onPrepared seeks to after starting playback; only values above 0
     * cause a seek. prevEpisode and nextEpisode set it to 1.
     */
    Integer lastPos = 0;

    private static Handler handler = new Handler();

    //the player
    MediaPlayer mpPointer;

    //text sub view
    SubtitleView subView;

    //gui elements
    ListView listView2;
    ListView listView3;
    ListView listView4;
    RelativeLayout overlay;
    RelativeLayout b1;
    RelativeLayout b2;
    RelativeLayout b3;
    RelativeLayout b4;
    SeekBar seekBar;
    ImageButton imageButton1;
    ImageButton imageButton2;
    ImageButton imageButton3;
    ImageButton imageButton4;
    ImageButton imageButton5;
    TextView textView4;
    TextView textView5;
    TextView textView7;
    TextView textView9;
    TextView textView10;
    TextView textView11;
    LinearLayout alayout;
    VideoViewCustom videoView;
    CountDownTimer timer;

    /**
     * Written on the UI thread and read by the polling thread in setupVideoView; volatile makes a
     * new value visible to that thread on its next loop check. It stays null until setupVideoView
     * first assigns it.
     */
    volatile Boolean running;

    /**
     * Raw play response, written by the background half of prepareVideo's task and read by its
     * onPostExecute on the UI thread.
     */
    String wmsAuthSignedUrlXml="";
    Boolean is_paused = false;
    /**
     * True while the overlay is up and timer is counting down. Several listeners call
     * timer.cancel() unguarded, which depends on showGui in onCreate having created timer before
     * any of them can run.
     */
    Boolean guishowing = false;

    String userSession="";

    /**
     * Wraps the base context for the font library, then forces the screen density to the stored
     * "screen_scale" value, 240 when none is saved. For example, a stored 320 makes 1 dp draw as 2
     * px instead of 1.5 px. applyOverrideConfiguration has to run here, before the activity first
     * uses its resources.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
        Configuration override = new Configuration(base.getResources().getConfiguration());
        // Reading preferences works at this point because super.attachBaseContext has already
        // attached the wrapped base.
        SharedPreferences userSettings = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        override.densityDpi = userSettings.getInt("screen_scale", 240);
        applyOverrideConfiguration(override);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/Exo2-Regular.otf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );

        //get session
        userSession = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE).getString("Session", "");
        if (getIntent().hasExtra("EPISODE")) {
            selEpisode = getIntent().getStringExtra("EPISODE");
        }


        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Hides the status and navigation bars. IMMERSIVE_STICKY lets a swipe show them briefly,
        // after which they hide again without any code here.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_rerun_player2);

        // Lifts StrictMode thread checks for this thread, so disk or network calls made on the UI
        // thread are not flagged or stopped.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        videoView = findViewById(R.id.videoView);
        subView = findViewById(R.id.subs_box);
        listView2 = findViewById(R.id.listView2);
        listView3 = findViewById(R.id.listView3);
        listView4 = findViewById(R.id.listView4);

        seekBar = findViewById(R.id.seekBar);
        textView11 = findViewById(R.id.textView11);
        textView5 = findViewById(R.id.textView5);
        textView7 = findViewById(R.id.textView7);
        textView10 = findViewById(R.id.textView10);
        textView4 = findViewById(R.id.textView4);
        textView9 = findViewById(R.id.textView9);

        alayout = findViewById(R.id.alayout);
        overlay = findViewById(R.id.overlay);
        b1 = findViewById(R.id.b1);
        b2 = findViewById(R.id.b2);
        b3 = findViewById(R.id.b3);
        b4 = findViewById(R.id.b4);
        imageButton1 = findViewById(R.id.imageButton1);
        imageButton2 = findViewById(R.id.imageButton2);
        imageButton3 = findViewById(R.id.imageButton3);
        imageButton4 = findViewById(R.id.imageButton4);
        imageButton5 = findViewById(R.id.imageButton5);


        // Moving the highlight in a list restarts the 5-second hide timer, so the overlay stays up
        // while the user scrolls. Because the interval equals the total time, onTick does nothing
        // and only onFinish matters.
        listView4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                timer.cancel();
                timer = new CountDownTimer(5000, 5000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        clearGui();
                    }
                };
                timer.start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        listView2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                timer.cancel();
                timer = new CountDownTimer(5000, 5000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        clearGui();
                    }
                };
                timer.start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        listView3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                timer.cancel();
                timer = new CountDownTimer(5000, 5000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        clearGui();
                    }
                };
                timer.start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Focused buttons draw fully opaque and unfocused ones at half alpha, which is the only
        // focus cue for D-pad users. The same rule is repeated for the other four buttons.
        imageButton1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setAlpha(1);
                } else {
                    v.setAlpha(0.5f);
                }
            }
        });

        imageButton2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setAlpha(1);
                } else {
                    v.setAlpha(0.5f);
                }
            }
        });

        imageButton3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setAlpha(1);
                } else {
                    v.setAlpha(0.5f);
                }
            }
        });

        imageButton4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setAlpha(1);
                } else {
                    v.setAlpha(0.5f);
                }
            }
        });

        imageButton5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setAlpha(1);
                } else {
                    v.setAlpha(0.5f);
                }
            }
        });

        // Progress is in milliseconds, because onPrepared sets the max to the stream duration. A
        // drag seeks only once, when the finger lifts, not on every progress change.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                videoView.seekTo(seekBar.getProgress());
            }
        });

        seekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The overlay is only re-armed for another 5 s when it is already showing.
                // Returning true below consumes every key on the seek bar, including BACK and UP.
                // That is why BACK is routed to backPressed here. Left and right jump 30 s (30000
                // ms) back or forward from the current position. Each key acts once, on its press;
                // its release is only consumed.
                if (guishowing) {
                    timer.cancel();
                    timer = new CountDownTimer(5000, 5000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            clearGui();
                        }
                    };
                    timer.start();
                }
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    videoView.seekTo(videoView.getCurrentPosition() - 30000);
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    videoView.seekTo(videoView.getCurrentPosition() + 30000);
                }
                // DOWN leaves the seek bar for the play/pause button; with every key consumed
                // here, the framework would not move focus on its own.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    imageButton3.requestFocus();
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    backPressed();
                }
                return true;
            }
        });

        // Each MotionEvent of a gesture (down, moves, up) calls showGui, so every event restarts
        // the timer and moves focus to the play button; returning true consumes the gesture.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    showGui();

                return true;
            }
        });


        // showGui runs first so timer exists before any listener or clearGui cancels it; then the
        // stream request starts.
        showGui();
        prepareVideo();

    }

    /**
     * Each call starts a new play request, both at startup and after an episode change. The
     * network call runs in doInBackground, and the result is used on the UI thread in
     * onPostExecute.
     */
    private void prepareVideo() {

        //web call
        @SuppressLint("StaticFieldLeak")
        class atask extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... params) {
                String  id = getIntent().getStringExtra("LASTCHANNEL");

                // The channel id comes from LASTCHANNEL, the start from the start_time extra and
                // the window from a fixed duration of 10800 seconds (3 hours), with automatic
                // quality and the user's session.
                String furl =  HomeActivity.apiEntryPoint + "tv/ch/play/?rerun=1&start_time=" + getIntent().getStringExtra("start_time") + "&duration="  + "10800" +  "&q=auto&c=" + id + "&user_loggedsession=" + userSession;
                // The session parameter is cut out of the URL before it is logged.
                Log.e("callurl" , furl.replace("&user_loggedsession=" + userSession, ""));
                String result = WebApi.getInstance().webcall(RerunPlayerActivity2.this, furl, "GET");

                Log.e("result" , "result---" + result);
                wmsAuthSignedUrlXml = result;
                return result;
            }


            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The title shown in the overlay comes from the title_name_tha extra.
                textView4.setText(getIntent().getStringExtra("title_name_tha"));

                //do pattern match to get final url
                String pat = "<clear_url>(.+?)</clear_url>";
                Matcher regexMatcher = Pattern.compile(pat).matcher(wmsAuthSignedUrlXml);
                // The first <clear_url>...</clear_url> pair in the play response supplies the
                // stream URL. The non-greedy (.+?) stops at the first closing tag. A response
                // without one (a failed request, an expired session) has nothing to play.
                if (!regexMatcher.find()) {
                    Toast.makeText(getApplicationContext(), "Can't play this video", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // Group 1 is the text between the tags. For a response holding
                // <clear_url>X</clear_url><clear_url>Y</clear_url>, furl is X.
                String furl = regexMatcher.group(1);
                Log.e("furl" , furl);
                playVod(furl);

            }
        }

        atask uc = new atask();
        uc.execute();
    }

    /**
     * Only forwards the URL; all player setup happens in setupVideoView.
     */
    private void playVod(String furl) {
        setupVideoView(furl);
    }


    /**
     * Splits whole seconds into zero-padded hours, minutes and seconds without wrapping the hours.
     * For example, 3725 gives "01:02:05" and 90000 gives "25:00:00". Locale.US keeps the digits
     * ASCII whatever the device language.
     */
    public String secondsToDuration(int seconds){
        return String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600,
                (seconds % 3600) / 60,
                (seconds % 60));
    }



    /**
     * Sets the stream and installs the prepared, completion and error listeners. Clearing running
     * first stops any earlier polling loop's condition from holding until onPrepared sets the flag
     * again for this stream.
     */
    private void setupVideoView(String furl) {
        videoView.setVideoURI(Uri.parse(furl));
        running = false;
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                    // Keeps the prepared player and hands it to the subtitle view.
                    mpPointer = mp;
                    Log.e("fu", "addTimedTextSource preparing a");
                    subView.setPlayer(mp);

                    //set duration
                    seekBar.setMax(videoView.getDuration());
                    // Captured as final so the polling thread can read it. If the reported
                    // duration is not above the current position, the do-while body runs once and
                    // the loop ends.
                    final int duration = videoView.getDuration();
                    running = true;
                    // polls playback position to update the time label and seek bar
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            do {
                                // The worker thread only sleeps and checks; the label and seek bar
                                // are changed inside post, on the UI thread. For example,
                                // 3,725,000 ms into a 10,800,000 ms stream shows
                                // "1:02:05/3:00:00".
                                textView11.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String durs2 = convertSecondsToHMmSs(videoView.getCurrentPosition() / 1000) + "/" + convertSecondsToHMmSs(duration / 1000);
                                        textView11.setText(durs2);
                                        seekBar.setProgress(videoView.getCurrentPosition());
                                    }
                                });


                                try {
                                    // A 500 ms pause, so the label and bar refresh about twice a
                                    // second.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } while (running && (videoView.getCurrentPosition() < duration));
                        }
                    }).start();

                    // Playback starts before the optional seek, so lastPos is applied to an
                    // already running stream.
                    videoView.start();

                    if(lastPos > 0) {
                        videoView.seekTo(lastPos);
                    }

            }
        });

        // The activity closes when the stream ends.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        // Returning true tells VideoView the error is handled, so it shows no error dialog of its
        // own; the toast and finish replace it.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(getApplicationContext(), "Can't play this video", Toast.LENGTH_LONG).show();
                    finish();
                return true;
            }
        });
    }

    /**
     * Like secondsToDuration, but the hours are unpadded and wrap at 24. For example, 3725 gives
     * "1:02:05" and 90000 gives "1:00:00", because 25 % 24 is 1. It uses the default locale.
     */
    public static String convertSecondsToHMmSs(long seconds) {
        long s = seconds % 60;
        long m = (seconds / 60) % 60;
        long h = (seconds / (60 * 60)) % 24;
        return String.format("%d:%02d:%02d", h,m,s);
    }

    /**
     * getTextSize returns pixels, so the new size is set in pixels too; each click changes the
     * size by 2 px.
     */
    public void btnSubSizeMinusClick(View view) {
        subView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subView.getTextSize() - 2);
    }

    public void btnSubSizePlusClick(View view) {
        subView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subView.getTextSize() + 2);
    }

    /**
     * Toggles listView4. Opening it closes the other two lists, so at most one list is open; it
     * also resets the selection to the first row and takes focus so the D-pad lands in the list.
     */
    public void txtQualityClick(View view) {
        if (listView4.getVisibility()==View.VISIBLE) {
            listView4.setVisibility(View.GONE);
        } else {
            listView2.setVisibility(View.GONE);
            listView3.setVisibility(View.GONE);
            listView4.setVisibility(View.VISIBLE);
            listView4.setSelection(0);
            listView4.requestFocus();
        }
    }

    public void txtAudioClick(View view) {
        if (listView2.getVisibility()==View.VISIBLE) {
            listView2.setVisibility(View.GONE);
        } else {
            listView3.setVisibility(View.GONE);
            listView4.setVisibility(View.GONE);
            listView2.setVisibility(View.VISIBLE);
            listView2.setSelection(0);
            listView2.requestFocus();
        }
    }

    public void txtSubClick(View view) {
        if (listView3.getVisibility()==View.VISIBLE) {
            listView3.setVisibility(View.GONE);
        } else {
            listView2.setVisibility(View.GONE);
            listView4.setVisibility(View.GONE);
            listView3.setVisibility(View.VISIBLE);
            listView3.setSelection(0);
            listView3.requestFocus();
        }
    }

    /**
     * showGuiRefresh keeps the overlay up without moving focus, unlike showGui, so the pressed
     * button stays focused. The seek goes back 30,000 ms from the current position.
     */
    public void btnFrClick(View view) {
        showGuiRefresh();
        videoView.seekTo(videoView.getCurrentPosition() - 30000);
    }

    /**
     * The icon shows the action the next press will take: play while paused, pause while playing.
     * is_paused is the only record of which state the player is in.
     */
    public void btnPlayClick(View view) {
showGuiRefresh();
        if (!is_paused) {
            is_paused=true;
            imageButton3.setImageDrawable(getResources().getDrawable(R.drawable.play));
            videoView.pause();
        } else {
            is_paused=false;
            imageButton3.setImageDrawable(getResources().getDrawable(R.drawable.pause));
            videoView.start();
        }
    }

    public void btnFfClick(View view) {
        showGuiRefresh();
        videoView.seekTo(videoView.getCurrentPosition() + 30000);
    }

    public void btnPrevClick(View view) {
        showGuiRefresh();
        inputPrev();
    }

    public void btnNextClick(View view) {
        showGuiRefresh();
        inputNext();
    }

    /**
     * Reports the position first, then, only when the TYPE extra is "serie", checks the episode
     * one below selEpisode. For example, "4" checks "3", and nothing happens at "1". The TYPE
     * extra must be present.
     */
    public void inputPrev() {
        callListener(String.valueOf(videoView.getCurrentPosition()));
        if (getIntent().getStringExtra("TYPE").equals("serie")) {
            if (!selEpisode.equals("1")) {
                checkPrevEpisode(String.valueOf(Integer.valueOf(selEpisode) - 1));
            }
        }
    }

    /**
     * No upper limit is applied here; the server's episode check decides whether selEpisode + 1
     * exists.
     */
    public void inputNext() {
        callListener(String.valueOf(videoView.getCurrentPosition()));
        if (getIntent().getStringExtra("TYPE").equals("serie")) {
            checkNextEpisode(String.valueOf(Integer.valueOf(selEpisode) + 1));
        }
    }

    /**
     * lastPos = 1 makes onPrepared seek to 1 ms of the new stream, and a fresh play request
     * follows.
     */
    private void prevEpisode() {
        lastPos = 1;
        selEpisode = String.valueOf(Integer.valueOf(selEpisode) - 1);
        prepareVideo();
    }

    private void nextEpisode() {
        lastPos = 1;
        selEpisode = String.valueOf(Integer.valueOf(selEpisode) + 1);
        prepareVideo();


    }

    /**
     * epResult is a one-slot array so the anonymous task can write the answer in the background
     * and read it in onPostExecute. If several ep_valid elements come back, the last one wins. A
     * DOMException leaves doc null, so the answer stays null and the player closes.
     */
    private void checkPrevEpisode(final String id) {
        final String[] epResult = new String[1];
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Object, Object, Object> WebServiceTask = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {

                XMLParser parser = new XMLParser();
                String movieCode = getIntent().getStringExtra("CODE");
                String furl = HomeActivity.apiEntryPoint + "series/get/episodes/check/?serie_code=" + movieCode + "&season=" + getIntent().getStringExtra("SEASON") + "&episode=" + id;
                Log.e("xmlurl", furl);
                String xml = parser.getXmlFromUrl(furl);
                Document doc = null;
                try {
                    doc = parser.getDomElement(xml);
                } catch (DOMException dome) {
                }

                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("ep_valid");

                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        epResult[0] = parser.getValue(e, "ep_result");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {

                super.onPostExecute(result);
                // The check answers with ep_result. "yes" loads the adjacent episode and "no", or
                // no answer at all, closes the player. Any other value is taken as a different
                // episode id: it becomes selEpisode and is checked again, so the server can
                // redirect the lookup any number of times.
                if ("yes".equals(epResult[0])) {
                    prevEpisode();
                } else {
                    if (epResult[0] == null || epResult[0].equals("no")) {
                        RerunPlayerActivity2.this.finish();
                    } else {
                        // Example trace: checking "3" returns "5", so selEpisode becomes "3" and
                        // "5" is checked; if that returns "yes", prevEpisode lowers selEpisode to
                        // "2".
                        selEpisode = id;
                        checkPrevEpisode(epResult[0]);
                    }
                }

            }

        };

        // Runs on the thread pool instead of the default serial executor, so the check need not
        // wait behind the position report that callListener queued just before.
        WebServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

    }

    /**
     * Mirrors checkPrevEpisode for the episode above, including the one-slot result array, the
     * last-element-wins parsing and the thread-pool executor.
     */
    private void checkNextEpisode(final String id) {
        final String[] epResult = new String[1];
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Object, Object, Object> WebServiceTask = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {

                XMLParser parser = new XMLParser();
                String movieCode = getIntent().getStringExtra("CODE");
                String furl = HomeActivity.apiEntryPoint + "series/get/episodes/check/?serie_code=" + movieCode + "&season=" + getIntent().getStringExtra("SEASON") + "&episode=" + id;
                Log.e("xmlurl", furl);
                String xml = parser.getXmlFromUrl(furl);
                Log.e("xml", xml);
                Document doc = null;
                try {
                    doc = parser.getDomElement(xml);
                } catch (DOMException dome) {
                }

                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("ep_valid");

                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        epResult[0] = parser.getValue(e, "ep_result");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {

                super.onPostExecute(result);
                Log.e("pinresult", String.valueOf(epResult[0]));
                // Same rule as the previous-episode check: "yes" advances, "no" or no answer
                // closes, and any other value is treated as the next episode id to check.
                if ("yes".equals(epResult[0])) {
                    nextEpisode();
                } else {
                    if (epResult[0] == null || epResult[0].equals("no")) {
                        RerunPlayerActivity2.this.finish();
                    } else {
                        // Example trace: checking "5" returns "7", so selEpisode becomes "5" and
                        // "7" is checked; on "yes", nextEpisode raises selEpisode to "6".
                        selEpisode = id;
                        checkNextEpisode(epResult[0]);
                    }
                }

            }

        };

        WebServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

    }

    /**
     * A back event that reaches the activity closes it directly, without the position report that
     * backPressed sends.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ends the position polling of the last stream
        running = false;
    }

    /**
     * Back works in layers. With the overlay hidden, it reports the position and closes. With a
     * list open, it closes that list and returns focus to the view paired with it. Otherwise it
     * hides the overlay.
     */
    private void backPressed() {
        if (overlay.getVisibility()!=View.VISIBLE) {
            callListener(String.valueOf(videoView.getCurrentPosition()));
            finish();
        } else {
            if (listView4.getVisibility()==View.VISIBLE) {
                listView4.setVisibility(View.GONE);
                textView5.requestFocus();
            } else {
                if (listView3.getVisibility()==View.VISIBLE) {
                    listView3.setVisibility(View.GONE);
                    textView10.requestFocus();
                } else {
                    if (listView2.getVisibility()==View.VISIBLE) {
                        listView2.setVisibility(View.GONE);
                        textView7.requestFocus();
                    } else {
                        hideGui();
                    }
                }
            }
        }
    }

    /**
     * Sends the playback position without waiting for an answer; the responses are only logged.
     * With the default serial execute, reports go out in the order they were queued.
     */
    private void callListener(final String newPos) {
        //report the playback position to the server
        final String movieCode = getIntent().getStringExtra("CODE");

        @SuppressLint("StaticFieldLeak")
        AsyncTask<Object, Object, Object> WebServiceTask = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                XMLParser parser = new XMLParser();

                String furl;

                if (getIntent().getStringExtra("TYPE").equals("serie")) {

                    furl = HomeActivity.apiEntryPoint + "vod/listener/?movie_code=" + movieCode + "&movie_lastposition=" + newPos + "&user_loggedsession=" + userSession;

                } else {
                    furl = HomeActivity.apiEntryPoint + "vod/listener/?movie_code=" + movieCode + "&movie_lastposition=" + newPos + "&user_loggedsession=" + userSession;
                }
                // When the is_xxx extra is true, this URL replaces whichever one was built above.
                if (getIntent().getExtras().getBoolean("is_xxx", false)) {
                    furl = HomeActivity.apiEntryPoint + "xxx/listener/?movie_code=" + movieCode + "&movie_lastposition=" + newPos + "&user_loggedsession=" + userSession;
                }
                String xml = parser.getXmlFromUrl(furl);
                Log.e("XML", xml);
                if (getIntent().getStringExtra("TYPE").equals("serie")) {
                    // For series, a second report carries the season and selEpisode as read when
                    // this task runs, not when callListener was called.
                    String furlListSerie = HomeActivity.apiEntryPoint + "series/listener/?serie_code=" + movieCode + "&serie_season=" + getIntent().getStringExtra("SEASON") + "&serie_episode=" + selEpisode + "&episode_lastposition=" + newPos + "&user_loggedsession=" + userSession;
                    String xmlListSerie = new XMLParser().getXmlFromUrl(furlListSerie);
                    Log.e("urllistenerserie", furlListSerie.replace("&user_loggedsession=" + userSession, ""));
                    Log.e("xmlurllistenerserie", xmlListSerie);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {

                super.onPostExecute(result);



            }

        };

        WebServiceTask.execute();
    }


    /**
     * Centre or Enter opens a hidden overlay and is consumed there. Any other key, or the same
     * keys while the overlay is visible, restarts the hide timer when the overlay is showing and
     * then goes to the default handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)  {

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_ENTER) {
            if (overlay.getVisibility() != View.VISIBLE) {
                showGui();
                return true;
            }
        }

        if (guishowing) {
            timer.cancel();
            timer = new CountDownTimer(5000, 5000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    clearGui();
                }
            }; timer.start();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The only method that creates timer at startup; it cancels a running timer only when
     * guishowing says one exists. It also moves focus to the play/pause button.
     */
    public void showGui() {
        if (guishowing) {
            timer.cancel();
        }
        overlay.setVisibility(View.VISIBLE);
        imageButton3.requestFocus();
        timer = new CountDownTimer(5000, 5000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                clearGui();
            }
        };
        timer.start();
        guishowing = true;
    }

    /**
     * Same as showGui but leaves focus where it is, so a clicked control stays focused.
     */
    public void showGuiRefresh() {
        if (guishowing) {
            timer.cancel();
        }
        overlay.setVisibility(View.VISIBLE);
        timer = new CountDownTimer(5000, 5000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                clearGui();
            }
        };
        timer.start();
        guishowing = true;
    }

    /**
     * Runs from the timer's onFinish; cancelling a timer that has already finished has no effect.
     * It closes any open list, then hides the overlay.
     */
    private void clearGui() {
        timer.cancel();
        if (listView4.getVisibility()==View.VISIBLE) {
            listView4.setVisibility(View.GONE);
        }
        if (listView3.getVisibility()==View.VISIBLE) {
            listView3.setVisibility(View.GONE);
        }
        if (listView2.getVisibility()==View.VISIBLE) {
            listView2.setVisibility(View.GONE);
        }
        overlay.setVisibility(View.GONE);
        guishowing = false;
    }

    /**
     * Same steps as clearGui; backPressed calls this one.
     */
    public void hideGui() {
        timer.cancel();
        if (listView4.getVisibility()==View.VISIBLE) {
            listView4.setVisibility(View.GONE);
        }
        if (listView3.getVisibility()==View.VISIBLE) {
            listView3.setVisibility(View.GONE);
        }
        if (listView2.getVisibility()==View.VISIBLE) {
            listView2.setVisibility(View.GONE);
        }
        overlay.setVisibility(View.GONE);
        guishowing = false;
    }

    //aspect ratio Implementations
    public String[] aspectRatioArr = { "AUTO", "16:9", "4:3", "ZOOM" };
    /**
     * Tracks the currently selected position in the aspect ratio array. Defaults to AUTO
     */
    public int selectedAr = 0;

    /**
     * Cycles the label AUTO, 16:9, 4:3, FIT and back to AUTO. Each test reads the label before
     * setText, so at most one of them matches. A label that matches none leaves t2 empty, which
     * blanks the label and keeps the full screen size.
     */
    public void txtAspectRatioClick(View view) {

        String t1 = textView9.getText().toString();
        String t2 = "";

        if(t1.equals("Aspect Ratio: AUTO")) {
            t2 = "Aspect Ratio: 16:9";
        }
        if(textView9.getText().toString().equals("Aspect Ratio: 16:9")) {
            t2 = "Aspect Ratio: 4:3";
        }
        if(textView9.getText().toString().equals("Aspect Ratio: 4:3")) {
            t2 = "Aspect Ratio: FIT";
        }
        if(textView9.getText().toString().equals("Aspect Ratio: FIT")) {
            t2 = "Aspect Ratio: AUTO";
        }
        textView9.setText(t2);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // For example, on a 1920x1080 screen: 16:9 gives 1920x864, 4:3 gives 1536x1080, FIT gives
        // 1728x972 and AUTO keeps 1920x1080.
        switch (t2) {
            case "Aspect Ratio: 4:3":
                width = (int) (width * 0.8);
                break;
            case "Aspect Ratio: 16:9":
                height = (int) (height * (0.8));
                break;
            case "Aspect Ratio: FIT":
                width = (int) (width * (0.9));
                height = (int) (height * (0.9));
                break;
            case "Aspect Ratio: AUTO":
                break;
        }

        // New centred layout params replace the old ones, so the video stays in the middle of the
        // screen at the chosen size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        videoView.setLayoutParams(params);

        videoView.invalidate();
    }
}
