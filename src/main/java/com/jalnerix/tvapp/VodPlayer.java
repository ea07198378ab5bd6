/*
 * Plays a movie or series episode full screen through LibVLC behind a remote-control overlay.
 * onCreate reads the intent extras into track and resolution lists and wires the controls.
 * onResume calls createPlayer, whose playMovie asks the API for a stream url and saved position in
 * a background task, then starts playback on the main thread. MyPlayerListener drives the shared
 * flags is_buffering, bcheckposition, forcedresume and firstload, updates the seek bar and, for
 * series, starts the next episode near the end. Resolution changes rerun playMovie with
 * forcedresume set, and episode moves relaunch this activity with new extras.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.AndroidUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity that owns one LibVLC instance and MediaPlayer at a time. As the vout callback it
 * receives frame sizes in onNewLayout, and as the hardware-acceleration listener it tears the
 * player down when LibVLC reports that error.
 */
public class VodPlayer extends Activity implements IVLCVout.Callback, LibVLC.HardwareAccelerationError {

    public final static String TAG = "LibVLCAndroidSample/VideoActivity";

    // display surface
    private SurfaceView mSurface;
    /**
     * Subtitle surface. createPlayer puts it on top of the video and hands it to LibVLC as the
     * subtitle view.
     */
    private SurfaceView mSurfaceSubtitles;
    /**
     * Holder of the video surface. releasePlayer sets it to null, after which setSize returns
     * early and leaves the layout alone.
     */
    private SurfaceHolder holder;
    private SurfaceHolder holderSubs;
    /**
     * Comma-separated audio names from the intent. After splitting, the 1-based audio track number
     * used by switchAudio maps to index number minus one in movie_audio_arr.
     */
    String movie_audio;
    String movie_subs;
    /**
     * Comma-separated resolution labels such as 720, split into available_res_arr. Its order is
     * the quality list order, and its last entry is where nextRes wraps back to 360.
     */
    String available_res;
    String[] movie_audio_arr;
    String[] movie_subs_arr;
    String[] available_res_arr;
    /**
     * Root frame; any touch on it shows the full overlay.
     */
    FrameLayout flayouit;

    // media player
    private LibVLC libvlc;
    /**
     * Created in createPlayer and kept as a reference after releasePlayer; the key, seek and track
     * handlers call it directly.
     */
    private MediaPlayer mMediaPlayer = null;
    private int mVideoWidth;
    private int mVideoHeight;
    private final static int VideoSizeChanged = -1;
    /**
     * Time in ms last seen by a PositionChanged event. playMovie and every D-pad or seek-bar seek
     * reset it to 0, so the Playing handler clears buffering only after a new position has arrived
     * and the current time differs from it.
     */
    long bcheckposition;

    // gui vars
    RelativeLayout playerOverlay;
    ListView listAudio;
    ListView listQuality;
    TextView textAlert;
    TextView txtTitle;
    TextView txtInfoRes;
    TextView txtInfoAudio;
    TextView txtInfoSubs;
    TextView txtInfoTime;
    TextView textView99;
    TextView selInfoTxt;
    ImageButton btnPlay;
    ImageButton btnFf;
    ImageButton btnNext;
    ImageButton btnFr;
    ImageButton btnPrev;
    ProgressBar bufferLoader;
    SeekBar seekBar;
    SeekBar volBar;
    LinearLayout linearLayout5;
    ImageView imgCoach;

    String thisseason;
    private String mFilePath;
    private String movie_code;
    String currentResString;
    /**
     * True from playMovie or a seek until the Playing handler sees the position move. While it is
     * true, nextRes refuses to switch and back does not exit.
     */
    Boolean is_buffering;
    Boolean is_paused = false;
    /**
     * Set by createPlayer. The first qualifying Playing event turns subtitles off and clears it,
     * so later resolution switches keep the chosen track.
     */
    Boolean firstload;
    /**
     * Selections survive resolution switches: the Playing handler reapplies selectedAudioTrack
     * (1-based, default 1) and selectedSubsTrack (-1 means off) after the new stream starts.
     */
    String currentAudioString = "English";
    int selectedAudioIndex = 0;
    int selectedAudioTrack = 1;
    String currentSubsString = "English";
    int selectedSubsIndex = 0;
    int selectedSubsTrack = -1;
    int selectedResIndex = 0;
    /**
     * Tokens for the latest alert and the latest resolution request. Each delayed runnable
     * compares its own random id with these and does nothing if a newer call replaced it.
     */
    int currblinkid;
    int curresswitchid;
    int menuitempos;
    /**
     * Set by switchRes. playMovie then seeks to forcedresumepos instead of the server position,
     * switchAudio and switchSubs skip their alerts, and the Playing handler reapplies tracks and
     * clears the flag.
     */
    Boolean forcedresume = false;
    int forcedresumepos = 0;
    /**
     * True while the overlay is shown. timer hides the overlay after HomeActivity.overlayDelay ms
     * and is replaced by every showGui call and by keys pressed while it shows.
     */
    Boolean guishowing = false;
    CountDownTimer timer;
    private AudioManager audioManager = null;
    /**
     * Resolution picked by nextRes presses. "na" means no press yet, so the first press starts
     * from currentResString.
     */
    String newres = "na";
    /**
     * Makes onResume create the player once; it is set only after createPlayer reaches playMovie
     * without an exception.
     */
    Boolean playercreated = false;
    /**
     * Latch so the near-end check in PositionChanged calls nextEpisode once, even though position
     * events keep arriving.
     */
    Boolean startingnextepisode = false;
    /**
     * Session token from shared preferences, appended to the play, listener and episode-list URLs.
     */
    String userSession = "";
    /**
     * Runs before onCreate, so the font wrapper and the density override apply to every view this
     * activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));


        // Copies the current configuration and replaces densityDpi with the saved screen_scale, or
        // 240 when unset. dp sizes then resolve against that value, so a 20dp margin is 30 px at
        // 240 dpi and 40 px at 320 dpi.
        Configuration newConfig = new Configuration(newBase.getResources().getConfiguration());
        int newDensityDpi = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE).getInt("screen_scale", 240);
        newConfig.densityDpi = newDensityDpi;
        applyOverrideConfiguration(newConfig);
    }

    /**
     * Reads the intent, binds views, chooses the start resolution and wires the controls. The
     * player itself is created later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the default font for the CalligraphyContextWrapper installed in attachBaseContext;
        // fonts/Exo2-Regular.otf is looked up in the assets.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Exo2-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        SharedPreferences userInfo = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        userSession = userInfo.getString("Session", "");

        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Becomes the handler for every thread that has no handler of its own, so an uncaught
        // exception opens ErrorActivity and kills the process.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        //Hide system menu
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);


        setContentView(R.layout.activity_vod_player);
        imgCoach = findViewById(R.id.imgCoach);
        linearLayout5 = findViewById(R.id.linearLayout5);
        Intent intent = getIntent();
        // The intent must carry movie_code, movie_audio, movie_subtitles and available_res; these
        // are read without defaults.
        movie_code = intent.getExtras().getString("movie_code");
        Log.e(TAG, "Playing back " + movie_code);


        mSurface = findViewById(R.id.surface);
        mSurfaceSubtitles = findViewById(R.id.subtitles_surface);
        holder = mSurface.getHolder();
        holderSubs = mSurfaceSubtitles.getHolder();
        // The transparent format lets the video surface underneath show through the subtitle
        // surface.
        holderSubs.setFormat(PixelFormat.TRANSPARENT);
        mFilePath = "na";

        playerOverlay = findViewById(R.id.playerOverlay);
        bufferLoader = findViewById(R.id.bufferLoader);
        txtTitle = findViewById(R.id.txtTitle);
        txtInfoRes = findViewById(R.id.txtInfoRes);
        txtInfoAudio = findViewById(R.id.txtInfoAudio);
        txtInfoSubs = findViewById(R.id.txtInfoSubs);
        // selInfoTxt points at the info label changed most recently; blinkInfo turns that label
        // back to white.
        selInfoTxt = txtInfoRes;
        textAlert = findViewById(R.id.textAlert);
        txtInfoTime = findViewById(R.id.txtInfoTime);
        textView99 = findViewById(R.id.textView99);
        btnPlay = findViewById(R.id.btnPlay);
        btnFf = findViewById(R.id.btnFf);
        btnNext = findViewById(R.id.btnNext);
        btnFr = findViewById(R.id.btnFr);
        btnPrev = findViewById(R.id.btnPrev);
        listAudio = findViewById(R.id.listAudio);
        listQuality = findViewById(R.id.listQuality);

        // Series get a title such as name S2E5 built from serie_season and serie_episode. Only
        // series set thisseason, which the episode checks and episode lists use.
        if (getIntent().getExtras().getBoolean("is_serie", false)) {
            txtTitle.setText(intent.getExtras().getString("movie_name_en") + " S" + getIntent().getExtras().getString("serie_season", "na") +
                    "E" + getIntent().getExtras().getString("serie_episode", "na"));
            thisseason = getIntent().getExtras().getString("serie_season", "na");
            imgCoach.setImageResource(R.drawable.coach_series);
        } else {
            txtTitle.setText(intent.getExtras().getString("movie_name_en"));
            imgCoach.setImageResource(R.drawable.coach_movies);
        }

        // Each list is split on commas, so "English,Spanish" gives two audio entries whose order
        // defines track numbers 1 and 2.
        movie_audio = intent.getExtras().getString("movie_audio");
        movie_audio_arr = movie_audio.split(",");
        movie_subs = intent.getExtras().getString("movie_subtitles");
        movie_subs_arr = movie_subs.split(",");
        available_res = intent.getExtras().getString("available_res");
        available_res_arr = available_res.split(",");
        // Uses HomeActivity.vod_default_res when the list contains it. Otherwise each later check
        // overwrites the earlier one, leaving the highest of 360, 480, 720 and 1080 present; for
        // example, "360,720" gives 720. The checks are substring matches on the raw string.
        if (available_res.contains(HomeActivity.vod_default_res)) {
            currentResString = HomeActivity.vod_default_res;
        } else {
            //get last res
            if (available_res.contains("360")) {
                currentResString = "360";
            }
            if (available_res.contains("480")) {
                currentResString = "480";
            }
            if (available_res.contains("720")) {
                currentResString = "720";
            }
            if (available_res.contains("1080")) {
                currentResString = "1080";
            }
        }
        flayouit = findViewById(R.id.flayouit);
        // Any touch on the frame shows the full overlay and is consumed.
        flayouit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                showGui(false);
                return true;
            }
        });

        // loadInfo runs before the player exists. With selectedSubsTrack at -1 it takes the branch
        // that needs no player.
        loadInfo();
        setupGui();
        populateAudioList();
        populateQualityList();

        //seekbar events
        seekBar = findViewById(R.id.seekBar);
        // Dragging only moves the thumb. On release the player seeks to the thumb position in ms,
        // since PositionChanged sets the seek bar max to the media length in ms.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clearing bcheckposition makes the Playing handler wait for a fresh position
                // before it hides the loader shown here.
                bcheckposition = 0;
                is_buffering = true;
                bufferLoader.setVisibility(View.VISIBLE);
                mMediaPlayer.setTime(seekBar.getProgress());
            }
        });
        // D-pad left and right on the focused seek bar jump 30000 ms back or forward. Returning
        // false lets the SeekBar also run its own key handling.
        seekBar.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        showGui(false);
                        bcheckposition = 0;
                        is_buffering = true;
                        bufferLoader.setVisibility(View.VISIBLE);
                        mMediaPlayer.setTime(mMediaPlayer.getTime() + 30000l);
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        showGui(false);
                        bcheckposition = 0;
                        is_buffering = true;
                        bufferLoader.setVisibility(View.VISIBLE);
                        mMediaPlayer.setTime(mMediaPlayer.getTime() - 30000l);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // This first showGui creates timer, which onBackPressed and onStop cancel directly, so it
        // has to run here in onCreate.
        showGui(false);

        //volume bar
        volBar = findViewById(R.id.volBar);
        // volBar must be assigned before initVolumeControls reads it.
        initVolumeControls();
    }

    /**
     * Shows the overlay and restarts the auto-hide timer. With hideinfo true the info row and seek
     * bar are hidden, as for the volume keys; with false both show. Each call starts a new
     * countdown of HomeActivity.overlayDelay ms, cancelling the running one if the overlay was
     * already up, so repeated input keeps the overlay visible.
     */
    public void showGui(Boolean hideinfo) {
        if (hideinfo) {
            linearLayout5.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
        } else {
            linearLayout5.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
        }
        if (!guishowing) {
            // Raising the overlay keeps it above the video surfaces.
            playerOverlay.bringToFront();
            playerOverlay.setVisibility(View.VISIBLE);
            playerOverlay.bringToFront();
        }else{
            timer.cancel();
        }
        // The interval equals the duration, so only onFinish matters, and it hides the overlay.
        timer = new CountDownTimer(HomeActivity.overlayDelay, HomeActivity.overlayDelay) {
            public void onTick(long millisUntilFinished) {
                // not used
            }
            public void onFinish() {
                clearGui();
            }
        };
        timer.start();
        guishowing = true;
    }
    /**
     * Hides the overlay, marks it hidden and reapplies the same immersive flags as onCreate so the
     * system bars stay hidden.
     */
    private void clearGui() {
        playerOverlay.setVisibility(View.INVISIBLE);
        guishowing = false;
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Cycles the label AUTO, 16:9, 4:3, FIT and back to AUTO, then passes a size derived from the
     * screen to setSize as if it were the video size. Each if compares the current label, not
     * nextAspectRatio, so at most one step is taken. On a 1920x1080 screen, 16:9 gives 1920x864,
     * 4:3 gives 1536x1080 and FIT gives 1728x972; AUTO passes the full screen size.
     */
    public void txtAspectRatioClick(View V) {
        String nextAspectRatio = "";
        if (textView99.getText().toString().equals("Aspect Ratio: AUTO")) {
            nextAspectRatio = "Aspect Ratio: 16:9";
        }
        if (textView99.getText().toString().equals("Aspect Ratio: 16:9")) {
            nextAspectRatio = "Aspect Ratio: 4:3";
        }
        if (textView99.getText().toString().equals("Aspect Ratio: 4:3")) {
            nextAspectRatio = "Aspect Ratio: FIT";
        }
        if (textView99.getText().toString().equals("Aspect Ratio: FIT")) {
            nextAspectRatio = "Aspect Ratio: AUTO";
        }
        textView99.setText(nextAspectRatio);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // A label outside the cycle leaves nextAspectRatio empty. That matches no case, so the
        // full screen size is used.
        switch (nextAspectRatio) {
            case "Aspect Ratio: AUTO":
                break;
            case "Aspect Ratio: 16:9":
                height = (int) (height * 0.8);
                break;
            case "Aspect Ratio: 4:3":
                width = (int) (width * 0.8);
                break;
            case "Aspect Ratio: FIT":
                width = (int) (width * 0.9);
                height = (int) (height * 0.9);
                break;
        }
        // setSize also stores these values in mVideoWidth and mVideoHeight, so
        // onConfigurationChanged reuses the chosen ratio until onNewLayout reports a new frame
        // size. For 1920x864 on a 1920x1080 screen, the ratio 2.22 is wider than 1.78, so the
        // surface becomes 1920x864.
        setSize(width, height);
    }

    /**
     * Refreshes the resolution, audio and subtitle labels. The subtitle name is the text between
     * the first [ and the next ] of the track name, so a name like Track 2 [Spanish] shows
     * Spanish. A NullPointerException from the player or its track list falls back to
     * currentSubsString.
     */
    private void loadInfo() {
        String currentSubsStr = null;
        try {
            if (selectedSubsTrack != -1) {
                // selectedSubsTrack is used here as an index into the track array, while
                // switchSubs passes the audio count plus that index as the track id.
                currentSubsStr = mMediaPlayer.getSpuTracks()[selectedSubsTrack].name;
                currentSubsStr = currentSubsStr.substring(currentSubsStr.indexOf("[") + 1);
                currentSubsStr = currentSubsStr.substring(0, currentSubsStr.indexOf("]"));
                System.out.println(currentSubsStr);
                txtInfoRes.setText(currentResString + "P");
                txtInfoAudio.setText("Audio: " + currentAudioString);
                txtInfoSubs.setText("Subtitles: " + currentSubsStr);
            } else {
                txtInfoRes.setText(currentResString + "P");
                txtInfoAudio.setText("Audio: " + currentAudioString);
                txtInfoSubs.setText("Subtitles: OFF");
            }
        } catch (NullPointerException e) {
            txtInfoRes.setText(currentResString + "P");
            txtInfoAudio.setText("Audio: " + currentAudioString);
            txtInfoSubs.setText("Subtitles: " + currentSubsString);
        }
    }

    /**
     * Checks run in order, and each matching branch that returns ends handling. Play/pause,
     * centre, the two remote codes, delete, volume, D-pad seeks and mute are consumed. Other keys
     * restart the hide timer when the overlay is up, previous and next are handled, and those keys
     * also reach super.
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // An unknown key code with scan code 235 toggles the coach image. There is no return, so
        // the later checks still run.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN && event.getScanCode() == 235) {
            toggleCoach();
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            togglePause();
            return true;
        }
        // Centre opens the full overlay and focuses play when the overlay is hidden or when only
        // the volume form shows, with the info row hidden. With the full overlay up, centre is not
        // consumed here.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && playerOverlay.getVisibility() != View.VISIBLE) {
            showGui(false);
            btnPlay.requestFocus();
            return true;
        }else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && linearLayout5.getVisibility() != View.VISIBLE){
            showGui(false);
            btnPlay.requestFocus();
            return true;
        }

        // remote-specific key codes
        if (keyCode == 2006) {
            nextAudio();
            return true;
        }
        if (keyCode == 2012) {
            nextSubs();
            return true;
        }
        // Delete cycles the resolution with the same 2 s delay as the quality label.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            nextRes();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            adjustVolume("up");
            showGui(true);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            adjustVolume("down");
            showGui(true);
            return true;
        }
        // Up and down act as volume only while the overlay or its info row is hidden. With the
        // full overlay up they are not consumed here.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && (playerOverlay.getVisibility() != View.VISIBLE || linearLayout5.getVisibility() != View.VISIBLE)) {
            adjustVolume("up");
            showGui(true);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && (playerOverlay.getVisibility() != View.VISIBLE || linearLayout5.getVisibility() != View.VISIBLE)) {
            adjustVolume("down");
            showGui(true);
            return true;
        }
        // Seeks 30000 ms from the current time, so 600000 becomes 630000, and shows the loader
        // until the Playing handler sees the new position.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && (playerOverlay.getVisibility() != View.VISIBLE || linearLayout5.getVisibility() != View.VISIBLE)) {
            showGui(false);
            seekBar.requestFocus();
            bcheckposition = 0;
            is_buffering = true;
            bufferLoader.setVisibility(View.VISIBLE);
            mMediaPlayer.setTime(mMediaPlayer.getTime() + 30000l);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && (playerOverlay.getVisibility() != View.VISIBLE || linearLayout5.getVisibility() != View.VISIBLE)) {
            showGui(false);
            seekBar.requestFocus();
            bcheckposition = 0;
            is_buffering = true;
            bufferLoader.setVisibility(View.VISIBLE);
            mMediaPlayer.setTime(mMediaPlayer.getTime() - 30000l);
            return true;
        }
        if(keyCode == KeyEvent.KEYCODE_MUTE){
            adjustVolume("mute");
            showGui(true);
            return true;
        }
        // Keys that reach this point while the overlay is up restart the hide countdown.
        if (guishowing) {
            timer.cancel();
            timer = new CountDownTimer(HomeActivity.overlayDelay, HomeActivity.overlayDelay) {
                public void onTick(long millisUntilFinished) {
                    // not used
                }
                public void onFinish() {
                    clearGui();
                }
            };
            timer.start();
        }
        // Previous and next are not consumed, so super still receives them.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            inputPrev();
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            inputNext();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Layout click handlers show the overlay, then cycle the matching setting.
     */
    public void txtQualityClick(View V) {
        showGui(false);
        nextRes();
    }

    public void txtAudioClick(View V) {
        showGui(false);
        nextAudio();
    }

    public void txtSubClick(View V) {
        showGui(false);
        nextSubs();
    }

    /**
     * Shows or hides the help image over the player.
     */
    private void toggleCoach(){
        if(imgCoach.getVisibility() == View.VISIBLE){
            imgCoach.setVisibility(View.GONE);
        }else{
            imgCoach.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Moves volBar by one step, or to 0 for mute, and volBar's listener forwards every change to
     * the music stream. The SeekBar keeps progress between 0 and its max, so up at max changes
     * nothing. Mute sets 0 rather than toggling.
     */
    private void adjustVolume(String direction) {
        if (direction.equals("up")) {
            volBar.setProgress(volBar.getProgress() + 1);
        }
        if (direction.equals("down")) {
            volBar.setProgress(volBar.getProgress() - 1);
        }
        if (direction.equals("mute")) {
            volBar.setProgress(0);
        }
    }

    /**
     * Maps volBar onto STREAM_MUSIC: max is the stream's max index and progress its current index.
     * Progress is set before the listener exists, so that first value is not written back. Later
     * changes, from touch or adjustVolume, call setStreamVolume with no flags, so no system volume
     * panel shows.
     */
    private void initVolumeControls() {
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        volBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Advances newres one step and, 2000 ms after the last press, switches the stream to it. From
     * the list's last entry it wraps to 360; otherwise it goes 360, 480, 720, 1080 in turn. With
     * "360,480,720", presses from 720 give 360, 480, 720. Presses during the delay only change the
     * alert, since each stores a new curresswitchid and older runnables then skip. Nothing happens
     * while buffering.
     */
    private void nextRes() {
        if (!is_buffering) {

            if (newres.equals("na")) newres = currentResString;

            if (newres.equals(available_res_arr[available_res_arr.length - 1])) {
                textAlert.setText("Changing resolution: 360");
                textAlert.setVisibility(View.VISIBLE);
                blinkAlert();
                newres = "360";
            } else if (newres.equals("360")) {
                textAlert.setText("Changing resolution: 480");
                textAlert.setVisibility(View.VISIBLE);
                blinkAlert();
                newres = "480";
            } else if (newres.equals("480")) {
                textAlert.setText("Changing resolution: 720");
                textAlert.setVisibility(View.VISIBLE);
                blinkAlert();
                newres = "720";
            } else if (newres.equals("720")) {
                textAlert.setText("Changing resolution: 1080");
                textAlert.setVisibility(View.VISIBLE);
                blinkAlert();
                newres = "1080";
            }

            Random r = new Random();
            // Ids fall in 99 to 9998. Only the runnable whose id is still current calls switchRes.
            final int thisresswitchid = r.nextInt(9999 - 99) + 99;
            curresswitchid = thisresswitchid;
            final String finalNewres = newres;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (curresswitchid == thisresswitchid) {
                        switchRes(finalNewres);
                        newres = finalNewres;
                    }
                }
            }, 2000);
        } else {
            Toast.makeText(getApplicationContext(), "Still buffering, please wait...", Toast.LENGTH_SHORT).show();
        }
    }

    public void btnNextResClick(View V) {
        nextRes();
    }

    /**
     * Cycles from 1 to the number of audio names; with two names, 1 gives 2 and 2 wraps to 1.
     */
    private void nextAudio() {
        if (selectedAudioTrack < movie_audio_arr.length) {
            selectedAudioTrack++;
        } else {
            selectedAudioTrack = 1;
        }
        switchAudio(selectedAudioTrack);
    }

    /**
     * Cycles the subtitle index, with -1 for off. From off it jumps to index 1, from a valid index
     * it moves up, and the last index returns to off. With three tracks the order is -1, 1, 2, -1,
     * so this method never picks index 0.
     */
    private void nextSubs() {
        if (selectedSubsTrack < mMediaPlayer.getSpuTracksCount() - 1 && selectedSubsTrack != -1) {
            selectedSubsTrack++;
        } else if (selectedSubsTrack < mMediaPlayer.getSpuTracksCount() - 1 && selectedSubsTrack == -1) {
            selectedSubsTrack = 1;
        } else {
            selectedSubsTrack = -1;
        }
        switchSubs(selectedSubsTrack);
    }

    /**
     * Sets the player's audio track to the 1-based number and labels it with
     * movie_audio_arr[atrack - 1]. During a forced resume, when the Playing handler calls it, the
     * alert is skipped.
     */
    private void switchAudio(int atrack) {
        mMediaPlayer.setAudioTrack(atrack);
        currentAudioString = movie_audio_arr[atrack - 1];
        loadInfo();
        selInfoTxt = txtInfoAudio;
        if (!forcedresume) {
            textAlert.setText("Changing Audio: " + currentAudioString);
            textAlert.setVisibility(View.VISIBLE);
            blinkAlert();
        }
    }

    /**
     * Enables the subtitle track whose id is the audio count plus strack; two audio names and
     * strack 1 give id 3. The label comes from the bracketed part of getSpuTracks()[strack], and
     * -1 disables subtitles. The alert is skipped during a forced resume.
     */
    private void switchSubs(int strack) {
        if (strack != -1) {
            mMediaPlayer.setSpuTrack(movie_audio_arr.length + strack);
            loadInfo();
            selInfoTxt = txtInfoSubs;
            String currentSubsStr = mMediaPlayer.getSpuTracks()[strack].name;
            currentSubsStr = currentSubsStr.substring(currentSubsStr.indexOf("[") + 1);
            currentSubsStr = currentSubsStr.substring(0, currentSubsStr.indexOf("]"));
            if (!forcedresume) {
                textAlert.setText("Changing Subs: " + currentSubsStr);
                textAlert.setVisibility(View.VISIBLE);
                blinkAlert();
            }
        } else {
            mMediaPlayer.setSpuTrack(-1);
            loadInfo();
            selInfoTxt = txtInfoSubs;
            if (!forcedresume) {
                textAlert.setText("Changing Subs: OFF");
                textAlert.setVisibility(View.VISIBLE);
                blinkAlert();
            }
        }
    }

    public void btnAudioClick(View V) {
        nextAudio();
    }

    public void btnSubsClick(View V) {
        nextSubs();
    }


    /**
     * Cancels the hide timer first. With the overlay up, back closes an open audio list or else
     * hides the overlay, without clearGui's system flags. With the overlay hidden and nothing
     * buffering, it reports the current time in ms through callListener and finishes; while
     * buffering it does nothing more.
     */
    @Override
    public void onBackPressed() {
        timer.cancel();
        if (playerOverlay.getVisibility() == View.VISIBLE) {
            if (listAudio.getVisibility() == View.VISIBLE) {
                listAudio.setVisibility(View.INVISIBLE);
            } else {
                playerOverlay.setVisibility(View.INVISIBLE);
                guishowing = false;
            }
        } else {
            if (!is_buffering) {
                String lastposition = String.valueOf(mMediaPlayer.getTime());
                Log.e("lastpos", lastposition);
                callListener(lastposition);
                finish();
            }
        }
    }

    /**
     * Leaving the foreground ends playback: the player is released and the activity finished, so a
     * paused stream is never resumed.
     */
    @Override
    public void onStop() {
        super.onStop();
        timer.cancel();
        releasePlayer();
        finish();
    }

    /**
     * Reports the position in ms in a background task and only logs the reply. Movies and series
     * both call vod/listener, an is_xxx item calls xxx/listener instead, and series also call
     * series/listener with season and episode. Callers finish right after starting it, and the
     * task keeps running.
     */
    private void callListener(String movie_lastposition) {
        new AsyncTask() {
            protected Object doInBackground(Object... args) {
                XMLParser pr = new XMLParser();
                String XMLStr;
                String urlxml;
                if (getIntent().getExtras().getBoolean("is_serie", false)) {
                    urlxml = HomeActivity.apiEntryPoint + "vod/listener/?movie_code=" + movie_code + "&movie_lastposition=" + movie_lastposition + "&user_loggedsession=" + userSession;
                } else {
                    urlxml = HomeActivity.apiEntryPoint + "vod/listener/?movie_code=" + movie_code + "&movie_lastposition=" + movie_lastposition + "&user_loggedsession=" + userSession;
                }
                if (getIntent().getExtras().getBoolean("is_xxx", false)) {
                    urlxml = HomeActivity.apiEntryPoint + "xxx/listener/?movie_code=" + movie_code + "&movie_lastposition=" + movie_lastposition + "&user_loggedsession=" + userSession;
                }
                XMLStr = pr.getXmlFromUrl(urlxml);
                Log.e("XML", XMLStr);
                if (getIntent().getExtras().getBoolean("is_serie", false)) {
                    String urlxml2 = HomeActivity.apiEntryPoint + "series/listener/?serie_code=" + movie_code + "&serie_season=" +
                            getIntent().getExtras().getString("serie_season", "na") + "&serie_episode=" +
                            getIntent().getExtras().getString("serie_episode", "na") + "&episode_lastposition=" +
                            movie_lastposition + "&user_loggedsession=" + userSession;
                    String XMLStr2 = new XMLParser().getXmlFromUrl(urlxml2);
                    // the session token is left out of the log
                    Log.e("urllistenerserie", urlxml2.substring(0, urlxml2.indexOf("&user_loggedsession=")));
                    Log.e("xmlurllistenerserie", XMLStr2);
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Shows the audio list over the overlay and selects the current audio row, closing the quality
     * list so only one list is open. A second call hides the audio list.
     */
    private void togglePopupAudio() {
        if (listQuality.getVisibility() == View.VISIBLE) {
            listQuality.setVisibility(View.INVISIBLE);
        }
        if (playerOverlay.getVisibility() == View.INVISIBLE) {
            playerOverlay.setVisibility(View.VISIBLE);
        }
        if (listAudio.getVisibility() == View.INVISIBLE) {
            listAudio.setVisibility(View.VISIBLE);
            listAudio.setSelection(selectedAudioIndex);
        } else {
            listAudio.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Works like togglePopupAudio for the quality list, selecting selectedResIndex.
     */
    private void togglePopupQuality() {
        if (listAudio.getVisibility() == View.VISIBLE) {
            listAudio.setVisibility(View.INVISIBLE);
        }
        if (playerOverlay.getVisibility() == View.INVISIBLE) {
            playerOverlay.setVisibility(View.VISIBLE);
        }
        if (listQuality.getVisibility() == View.INVISIBLE) {
            listQuality.setVisibility(View.VISIBLE);
            listQuality.setSelection(selectedResIndex);
        } else {
            listQuality.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rows are the audio names in intent order. A click at 0-based position p selects track p + 1,
     * switches to it and closes the list.
     */
    private void populateAudioList() {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, R.layout.simple_list, movie_audio_arr);
        listAudio.setAdapter(adapter);
        final AdapterView.OnItemClickListener mAudioListClickedHandler = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedAudioIndex = position;
                selectedAudioTrack = position + 1;
                switchAudio(selectedAudioTrack);
                togglePopupAudio();
            }
        };
        listAudio.setOnItemClickListener(mAudioListClickedHandler);
    }

    /**
     * A click switches to that resolution at once, without nextRes's delay or buffering check, and
     * closes the list.
     */
    private void populateQualityList() {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, R.layout.simple_list, available_res_arr);
        listQuality.setAdapter(adapter);
        final AdapterView.OnItemClickListener mQualityListClickedHandler = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedResIndex = position;
                switchRes(available_res_arr[position]);
                togglePopupQuality();
            }
        };
        listQuality.setOnItemClickListener(mQualityListClickedHandler);
    }

    /**
     * Restarts the stream at another resolution on the same player. The current time is saved as
     * forcedresumepos, so at 3600000 ms the new stream resumes at 3600000, and forcedresume makes
     * the Playing handler reapply audio and subtitles.
     */
    private void switchRes(String newres) {
        currentResString = newres;
        forcedresume = true;
        forcedresumepos = (int) mMediaPlayer.getTime();
        playMovie(movie_code, newres);
        loadInfo();
        selInfoTxt = txtInfoRes;
    }

    /**
     * Shows the overlay if needed and flips between play and pause using is_paused, which only
     * this method changes. The icon uses its highlight variant when the play button has focus, and
     * focus then returns to that button.
     */
    private void togglePause() {
        if (playerOverlay.getVisibility() == View.INVISIBLE) {
            playerOverlay.setVisibility(View.VISIBLE);
        }
        if (is_paused) {
            mMediaPlayer.play();
            if (btnPlay.isFocused()) {
                btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.pause_hilight));
            } else {
                btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.pause));
            }
            is_paused = false;
        } else {
            mMediaPlayer.pause();
            if (btnPlay.isFocused()) {
                btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.play_hilight));
            } else {
                btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.play));
            }
            is_paused = true;
        }
        btnPlay.requestFocus();
    }

    /**
     * Focused transport buttons are fully opaque and the rest half transparent, so D-pad focus is
     * visible; play starts with focus.
     */
    private void setupGui() {
        btnPlay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setAlpha(1.0f);
                } else {
                    v.setAlpha(0.5f);
                }
            }
        });
        btnFf.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setAlpha(1.0f);
                } else {
                    v.setAlpha(0.5f);
                }
            }
        });
        btnNext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setAlpha(1.0f);
                } else {
                    v.setAlpha(0.5f);
                }
            }
        });
        btnFr.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setAlpha(1.0f);
                } else {
                    v.setAlpha(0.5f);
                }
            }
        });
        btnPrev.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setAlpha(1.0f);
                } else {
                    v.setAlpha(0.5f);
                }
            }
        });
        btnPlay.requestFocus();
    }

    /**
     * Refits the surface with the last stored size, which is either the video's size or the
     * aspect-ratio choice.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setSize(mVideoWidth, mVideoHeight);
    }

    /**
     * The player is built only once. mFilePath is "na", which only has to pass createPlayer's null
     * check; the stream itself comes from playMovie.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!playercreated) {
            createPlayer(mFilePath);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * releasePlayer returns at once if onStop already released the player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    /**
     * Handles LibVLC events. EndReached releases the player and finishes. Playing ends the
     * buffering state once the position has moved, then completes a forced resume and the
     * first-load subtitle reset. Playing and PositionChanged both refresh the seek bar and time
     * label and run the series near-end check.
     */
    private class MyPlayerListener implements MediaPlayer.EventListener {
        private WeakReference<VodPlayer> mOwner;

        public MyPlayerListener(VodPlayer owner) {
            mOwner = new WeakReference<VodPlayer>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            // The owner is reached through a weak reference and used for releasePlayer at the end
            // of the media.
            VodPlayer player = mOwner.get();

            switch (event.type) {
                case MediaPlayer.Event.EndReached:
                    Log.d(TAG, "MediaPlayerEndReached");
                    player.releasePlayer();
                    finish();
                    break;
                case MediaPlayer.Event.Playing:
                    // bcheckposition is 0 right after playMovie or a seek and becomes the time of
                    // the next PositionChanged. For example, a seek sets 0, PositionChanged stores
                    // 630200, and a later Playing at 630450 differs and is above 0, so the loader
                    // hides.
                    if (bcheckposition != mMediaPlayer.getTime() && bcheckposition > 0) {
                        is_buffering = false;
                        bufferLoader.setVisibility(View.GONE);
                        // After a resolution switch this seeks back to the saved time, then
                        // reapplies audio and subtitles. forcedresume is cleared last so those
                        // calls skip their alerts.
                        if (forcedresume) {
                            mMediaPlayer.setTime(forcedresumepos);
                            switchAudio(selectedAudioTrack);
                            switchSubs(selectedSubsTrack);
                            forcedresume = false;
                        }
                        // On the first start subtitles are forced off, matching
                        // selectedSubsTrack's default of -1.
                        if (firstload) {
                            mMediaPlayer.setSpuTrack(-1);
                            firstload = false;
                        }
                    }
                    // falls through to update the progress display

                case MediaPlayer.Event.PositionChanged:
                    // Seek bar max and progress are in ms. The label shows h:mm:ss of current and
                    // total time, so 3725000 ms of 5400000 gives 1:02:05/1:30:00.
                    bcheckposition = mMediaPlayer.getTime();
                    seekBar.setMax((int) mMediaPlayer.getLength());
                    seekBar.setProgress((int) mMediaPlayer.getTime());
                    double currentTime = (double) mMediaPlayer.getTime() / 1000;
                    double lengthTime = (double) mMediaPlayer.getLength() / 1000;
                    String timeInfo = convertSecondsToHMmSs((long) currentTime) + "/" + convertSecondsToHMmSs((long) lengthTime);
                    txtInfoTime.setText(timeInfo);
                    Log.e("progress", String.valueOf(seekBar.getProgress()) + " / " + String.valueOf(seekBar.getMax()));
                    if (getIntent().getExtras().getBoolean("is_serie", false)) {
                        if (seekBar.getProgress() > 0) {
                            // For series, the next episode starts automatically once fewer than
                            // 30000 ms remain. For example, with a length of 2,700,000 ms this
                            // happens after 2,670,000 ms. The startingnextepisode latch makes sure
                            // nextEpisode runs only once per activity.
                            if (seekBar.getMax() - seekBar.getProgress() < 30000) {
                                if (!startingnextepisode) {
                                    nextEpisode();
                                }
                                startingnextepisode = true;
                            }
                        }
                    }
                // Stopped and all other events do nothing; PositionChanged also falls through to
                // this break.
                case MediaPlayer.Event.Stopped:
                default:
                    break;
            }
        }
    }

    /**
     * LibVLC reports the decoded frame size. A zero dimension is ignored; otherwise the size is
     * stored and fitted to the screen. The visible size and the sample aspect ratio are not used.
     */
    @Override
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        if (width * height == 0)
            return;

        // store video size
        mVideoWidth = width;
        mVideoHeight = height;
        setSize(mVideoWidth, mVideoHeight);
    }

    /**
     * Fits the stored video size into the decor view, keeping its aspect ratio. On a 1920x1080
     * view, a 640x480 frame (1.33 < 1.78) becomes 1440x1080 with side bars, and a 1920x960 frame
     * (2.0 > 1.78) becomes 1920x960 with bars above and below.
     */
    private void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // The size is stored before this check, so a product of 0 or 1, as after releasePlayer,
        // stops here.
        if (mVideoWidth * mVideoHeight <= 1)
            return;

        // holder is null once releasePlayer has run.
        if (holder == null || mSurface == null)
            return;

        // get screen size
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // When the decor size disagrees with the reported orientation, width and height are
        // swapped before the ratios are compared.
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        float videoAR = (float) mVideoWidth / (float) mVideoHeight;
        float screenAR = (float) w / (float) h;

        // When the screen is narrower than the video, the width is kept and the height shrinks;
        // otherwise the height is kept and the width shrinks.
        if (screenAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);

        // force surface buffer size
        holder.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mSurface.setLayoutParams(lp);
        mSurface.invalidate();
    }

    /**
     * Required by IVLCVout.Callback; surface creation and destruction need no action here.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
    }

    /**
     * Builds LibVLC and a MediaPlayer, attaches both surfaces and starts playMovie. The media
     * argument is only touched by length(), so a null argument lands in the catch and shows the
     * error toast.
     */
    private void createPlayer(String media) {
        // Set up video output
        mSurface.setZOrderOnTop(false);
        mSurfaceSubtitles.setZOrderOnTop(true);
        mSurfaceSubtitles.setZOrderMediaOverlay(true);
        // Any earlier instance is torn down first; releasePlayer returns at once when there is
        // none.
        releasePlayer();
        try {
            media.length();

            // Create LibVLC
            ArrayList<String> options = new ArrayList<String>();
            // Options select OpenSL ES audio output, audio time-stretching and verbose LibVLC
            // logging.
            options.add("--aout=opensles");
            options.add("--audio-time-stretch");
            options.add("-vvv"); // verbosity

            libvlc = new LibVLC(options);
            libvlc.setOnHardwareAccelerationError(this);
            // Keeps the screen on while this surface is shown.
            holder.setKeepScreenOn(true);

            // Create media player
            mMediaPlayer = new MediaPlayer(libvlc);
            // The listener field is set when the activity is constructed, so events from the first
            // play reach it.
            mMediaPlayer.setEventListener(mPlayerListener);

            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mSurface);
            vout.setSubtitlesView(mSurfaceSubtitles);
            vout.addCallback(this);
            // Views are attached before playMovie, so the first frames have a surface to draw on.
            vout.attachViews();

            firstload = true;
            // The first request asks for "auto"; playMovie then reads the actual resolution from
            // the returned url.
            playMovie(movie_code, "auto");
            playercreated = true;

        } catch (Exception e) {
            Toast.makeText(this, "Error creating player!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * A null libvlc marks the released state, so repeated calls return early. This stops playback,
     * detaches the views, and clears holder and the stored size so setSize does nothing
     * afterwards; mMediaPlayer keeps its reference.
     */
    private void releasePlayer() {
        if (libvlc == null)
            return;
        mMediaPlayer.stop();
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();

        holder = null;
        libvlc.release();
        libvlc = null;
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);

    /**
     * Sets the buffering state, arms the 10 s slow-buffer check, then fetches the play XML off the
     * main thread from series/play, vod/play or, for is_xxx, xxx/play with the res label. Back on
     * the main thread it gives up if the player was released and closes on an empty url. Otherwise
     * it plays the url and seeks to forcedresumepos or the server's lastpos.
     */
    private void playMovie(final String imdb, final String res) {
        bcheckposition = 0;
        is_buffering = true;
        bufferLoader.setVisibility(View.VISIBLE);
        startBufferTimer();
        // One-element arrays let the background step hand its results to onPostExecute, which runs
        // on the main thread afterwards.
        final String[] clearUrl = {""};
        final String[] lastpos = {""};

        new AsyncTask() {
            protected Object doInBackground(Object... args) {
                XMLParser pr = new XMLParser();
                String XMLStr;
                String urlxml;
                if (getIntent().getExtras().getBoolean("is_serie", false)) {
                    urlxml = HomeActivity.apiEntryPoint + "series/play/?serie_code=" + imdb + "&serie_season=" +
                            getIntent().getExtras().getString("serie_season", "na") + "&serie_episode=" +
                            getIntent().getExtras().getString("serie_episode", "na") + "&res=" + res + "&user_loggedsession=" + userSession;
                } else {
                    urlxml = HomeActivity.apiEntryPoint + "vod/play/?movie_code=" + imdb + "&res=" + res + "&user_loggedsession=" + userSession;
                }
                if (getIntent().getExtras().getBoolean("is_xxx", false)) {
                    urlxml = HomeActivity.apiEntryPoint + "xxx/play/?movie_code=" + imdb + "&res=" + res + "&user_loggedsession=" + userSession;
                }
                XMLStr = pr.getXmlFromUrl(urlxml);
                // the session token is left out of the log
                Log.e("xmlurl", urlxml.substring(0, urlxml.indexOf("&user_loggedsession=")));
                Log.e("XML", XMLStr);
                Document doc = null;
                try {
                    // A DOMException leaves doc null, so the url stays empty and onPostExecute
                    // shows the error toast.
                    doc = pr.getDomElement(XMLStr); // getting DOM element
                } catch (org.w3c.dom.DOMException e) {
                }
                if (doc != null) {
                    NodeList n = doc.getElementsByTagName("movie");
                    // With several movie elements, the last one's url and lastpos win.
                    for (int i = 0; i < n.getLength(); i++) {
                        Element e = (Element) n.item(i);
                        clearUrl[0] = pr.getValue(e, "url");
                        lastpos[0] = pr.getValue(e, "lastpos");
                    }
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                Log.e("url", clearUrl[0]);
                // The player was released while the request ran (the user left): nothing to play.
                if (libvlc == null) {
                    return;
                }
                // No url means the request failed or the reply had no movie.
                if (clearUrl[0].isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Can't play this video", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                String tmpres = clearUrl[0];
                // If the url lacks the current label plus p, the label is read from the file name
                // between the first _ and p., so a name ending in _720p.mp4 sets 720. This is how
                // the initial auto request learns its resolution.
                if(!tmpres.contains(currentResString+"p")){
                    tmpres = tmpres.substring(tmpres.indexOf("_") + 1);
                    tmpres = tmpres.substring(0, tmpres.indexOf("p."));
                    currentResString = tmpres;
                }


                Log.e("MURL", clearUrl[0]);
                final Media media = new Media(libvlc, AndroidUtil.LocationToUri(clearUrl[0]));
                mMediaPlayer.setMedia(media);
                mMediaPlayer.play();

                // The server's lastpos is in ms: 0 starts at the beginning, and 125000 resumes at
                // 2:05.
                if (forcedresume) {
                    mMediaPlayer.setTime(forcedresumepos);
                } else {
                    int resume_time = Integer.parseInt(lastpos[0]);
                    if (resume_time != 0) {
                        mMediaPlayer.setTime(resume_time);
                    }
                }

            }
        }.execute();
    }

    /**
     * After 10000 ms, if the loader still shows and the activity is not finishing, asks whether to
     * keep waiting. Wait more arms another 10 s check, and Cancel stops the hide timer, releases
     * the player and finishes. Each playMovie call arms its own check.
     */
    private void startBufferTimer() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The loader is set to GONE only by the Playing handler. While seeking it is
                // VISIBLE, so a check during a seek also opens the dialog. A player that is closing
                // asks nothing.
                if (!isFinishing() && bufferLoader.getVisibility() != View.GONE) {
                    // toString keeps only the text of the message, with line breaks where the br
                    // tags were.
                    String pmessage = Html.fromHtml("<font color='#ffffff'>" +
                            "<b>" + getResources().getString(R.string.slow_buffer_title) + "</b>" +
                            "<br>" +
                            "<br>" + getResources().getString(R.string.slow_buffer_text) +
                            "</font>").toString();
                    AlertDialog.Builder builder = new AlertDialog.Builder(VodPlayer.this);
                    builder.setMessage(pmessage);
                    builder.setNegativeButton(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.waitmore) + "</font>"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    startBufferTimer();
                                }
                            });
                    builder.setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.cancel) + "</font>"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Stopping the overlay countdown keeps it from firing after
                                    // the activity finishes.
                                    timer.cancel();
                                    releasePlayer();
                                    finish();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // getButton is called after show because the dialog creates its buttons when
                    // shown. Both buttons are made focusable and turn blue when focused, so the
                    // D-pad choice is visible.
                    final Button waitMoreButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    final Button cancelButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    waitMoreButton.setBackgroundColor(Color.parseColor("#333333"));
                    waitMoreButton.setFocusable(true);
                    cancelButton.setBackgroundColor(Color.parseColor("#333333"));
                    cancelButton.setFocusable(true);
                    waitMoreButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                waitMoreButton.setBackgroundColor(Color.parseColor("#33b5e5"));
                            } else {
                                waitMoreButton.setBackgroundColor(Color.parseColor("#333333"));
                            }
                        }
                    });
                    cancelButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                cancelButton.setBackgroundColor(Color.parseColor("#33b5e5"));
                            } else {
                                cancelButton.setBackgroundColor(Color.parseColor("#333333"));
                            }
                        }
                    });

                }
            }
        }, 10000);
    }

    /**
     * Formats seconds as h:mm:ss, so 3725 gives 1:02:05. Hours wrap at 24, so 90000 s gives
     * 1:00:00.
     */
    public static String convertSecondsToHMmSs(long seconds) {
        long s = seconds % 60;
        long m = (seconds / 60) % 60;
        long h = (seconds / (60 * 60)) % 24;
        return String.format("%d:%02d:%02d", h, m, s);
    }

    /**
     * Releases the player and shows a toast; the activity stays open without a player.
     */
    @Override
    public void eventHardwareAccelerationError() {
        Log.e(TAG, "Error with hardware acceleration");
        releasePlayer();
        Toast.makeText(this, "Error with hardware acceleration", Toast.LENGTH_LONG).show();
    }

    /**
     * Installed from onCreate as the default uncaught-exception handler; myContext is used to
     * start ErrorActivity.
     */
    public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

        private final Activity myContext;

        private final String LINE_SEPARATOR = "\n";

        public ExceptionHandler(Activity context) {
            myContext = context;
        }

        /**
         * Opens ErrorActivity in a new task, then ends this process, whose failed thread may be the
         * main one.
         */
        public void uncaughtException(Thread thread, Throwable exception) {
            Intent intent = new Intent(myContext, ErrorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myContext.startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * The first press shows the overlay; while it is up, presses toggle pause.
     */
    public void btnPlayClick(View V) {
        if (playerOverlay.getVisibility() != View.VISIBLE) {
            showGui(false);
        } else {
            togglePause();
        }
    }

    public void btnPrevClick(View V) {
        inputPrev();
    }

    /**
     * Movies step back a chapter, showing the 0-based index 1-based, so index 3 goes to 2 and
     * shows Chapter 3; at index 0 nothing happens. Series ask checkPrevEpisode about the episode
     * number minus one unless the current episode is "1", so episode 5 checks 4.
     */
    public void inputPrev() {
        if (!getIntent().getExtras().getBoolean("is_serie", false)) {
            int ntc = mMediaPlayer.getChapter();
            if (ntc > 0) {
                ntc--;
                mMediaPlayer.setChapter(ntc);
                textAlert.setText("Chapter " + String.valueOf(ntc + 1));
                textAlert.setVisibility(View.VISIBLE);
                blinkAlert();
            }
        } else {
            if (!getIntent().getExtras().getString("serie_episode", "na").equals("1")) {
                int nepisode = Integer.parseInt(getIntent().getExtras().getString("serie_episode", "na"));
                nepisode--;
                String newep = String.valueOf(nepisode);
                checkPrevEpisode(newep);
            }
        }
    }

    public void btnNextClick(View V) {
        inputNext();
    }

    /**
     * Movies step to the next chapter, so index 2 becomes 3 and shows Chapter 4. Series ask
     * checkNextEpisode about the episode number plus one.
     */
    public void inputNext() {
        if (!getIntent().getExtras().getBoolean("is_serie", false)) {
            int ntc = mMediaPlayer.getChapter();
            ntc++;
            mMediaPlayer.setChapter(ntc);
            textAlert.setText("Chapter " + String.valueOf(ntc + 1));
            textAlert.setVisibility(View.VISIBLE);
            blinkAlert();
        } else {
            int nepisode = Integer.parseInt(getIntent().getExtras().getString("serie_episode", "na"));
            nepisode++;
            String newep = String.valueOf(nepisode);
            checkNextEpisode(newep);
        }
    }

    /**
     * Asks series/get/episodes/check whether the episode exists in thisseason; the ep_result of
     * the last ep_valid element decides. It runs on the thread pool executor, so it is not queued
     * behind other AsyncTasks on the serial default.
     */
    private void checkPrevEpisode(final String newepisode) {
        final String[] epResult = new String[1];
        new AsyncTask() {
            protected Object doInBackground(Object... args) {
                XMLParser pr = new XMLParser();
                String XMLStr;
                String urlxml = HomeActivity.apiEntryPoint + "series/get/episodes/check/?serie_code=" + getIntent().getExtras().getString("movie_code", "na") +
                        "&season=" + thisseason + "&episode=" + newepisode;
                Log.e("xmlurl", urlxml);
                XMLStr = pr.getXmlFromUrl(urlxml);
                Document doc = null;
                try {
                    doc = pr.getDomElement(XMLStr); // getting DOM element
                } catch (org.w3c.dom.DOMException e) {
                }
                if (doc != null) {
                    NodeList n = doc.getElementsByTagName("ep_valid");
                    for (int i = 0; i < n.getLength(); i++) {
                        Element e = (Element) n.item(i);

                        epResult[0] = pr.getValue(e, "ep_result");
                    }
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Only "yes" continues. "no", or any other value or none, closes the player.
                if ("yes".equals(epResult[0])) {
                    prevEpisode();
                } else if ("no".equals(epResult[0])) {
                    finish();
                } else {
                    finish();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

    }

    /**
     * Makes the same request as checkPrevEpisode for the episode number plus one, and also logs
     * the reply.
     */
    private void checkNextEpisode(final String newepisode) {
        final String[] epResult = new String[1];
        new AsyncTask() {
            protected Object doInBackground(Object... args) {
                XMLParser pr = new XMLParser();
                String XMLStr;
                String urlxml = HomeActivity.apiEntryPoint + "series/get/episodes/check/?serie_code=" + getIntent().getExtras().getString("movie_code", "na") +
                        "&season=" + thisseason + "&episode=" + newepisode;
                Log.e("xmlurl", urlxml);
                XMLStr = pr.getXmlFromUrl(urlxml);
                Log.e("xml", XMLStr);
                Document doc = null;
                try {
                    doc = pr.getDomElement(XMLStr); // getting DOM element
                } catch (org.w3c.dom.DOMException e) {
                }
                if (doc != null) {
                    NodeList n = doc.getElementsByTagName("ep_valid");
                    for (int i = 0; i < n.getLength(); i++) {
                        Element e = (Element) n.item(i);

                        epResult[0] = pr.getValue(e, "ep_result");
                    }
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                Log.e("pinresult", String.valueOf(epResult[0]));
                // Only "yes" starts the next episode. Any other value, or none, closes the player.
                if ("yes".equals(epResult[0])) {
                    nextEpisode();
                } else if ("no".equals(epResult[0])) {
                    finish();
                } else {
                    finish();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

    }

    /**
     * Loads the season's episode list and relaunches with the previous episode. The index is the
     * episode number minus 2, which is episode n - 1 when the list holds episode n at index n - 1;
     * episode 5 picks index 3, the fourth entry.
     */
    private void prevEpisode() {
        final ArrayList<HashMap<String, String>> EpisodeList = new ArrayList<>();
        new AsyncTask() {
            protected Object doInBackground(Object... args) {
                XMLParser pr = new XMLParser();
                String XMLStr;
                String urlxml = HomeActivity.apiEntryPoint + "series/get/episodes/?serie_code=" + getIntent().getExtras().getString("movie_code", "na") + "&season=" + thisseason + "&user_loggedsession=" + userSession;
                XMLStr = pr.getXmlFromUrl(urlxml);
                // the session token is left out of the log
                Log.e("xmlurl", urlxml.substring(0, urlxml.indexOf("&user_loggedsession=")));
                Log.e("XML", XMLStr);
                Document doc = null;
                try {
                    doc = pr.getDomElement(XMLStr); // getting DOM element
                } catch (org.w3c.dom.DOMException e) {
                }
                if (doc != null) {
                    NodeList n = doc.getElementsByTagName("episode");
                    for (int i = 0; i < n.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) n.item(i);
                        map.put("serie_code", getIntent().getExtras().getString("movie_code", "na"));
                        map.put("selected_season", getIntent().getExtras().getString("serie_season", "na"));
                        map.put("ep_id", pr.getValue(e, "ep_id"));
                        map.put("ep_number", pr.getValue(e, "ep_number"));
                        map.put("ep_title", pr.getValue(e, "ep_title"));
                        map.put("ep_subtitles", pr.getValue(e, "ep_subtitles"));
                        map.put("ep_audios", pr.getValue(e, "ep_audios"));
                        map.put("available_res", pr.getValue(e, "available_res"));
                        EpisodeList.add(map);
                    }
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                int nepisode = Integer.parseInt(getIntent().getExtras().getString("serie_episode", "na"));
                nepisode = nepisode - 2;
                playEpisode(EpisodeList.get(nepisode).get("serie_code"), getIntent().getExtras().getString("movie_name_en", "na"),
                        EpisodeList.get(nepisode).get("ep_audios"), EpisodeList.get(nepisode).get("ep_subtitles"), EpisodeList.get(nepisode).get("available_res"),
                        thisseason, EpisodeList.get(nepisode).get("ep_number"));
            }
        }.execute();
    }

    /**
     * Loads the season list. If the current episode equals the last element's ep_number, it shows
     * Season Finished, reports the position and finishes. Otherwise it plays the entry at the
     * index equal to the current episode number, which is episode n + 1 when episode n sits at
     * index n - 1; episode 5 picks index 5, the sixth entry.
     */
    private void nextEpisode() {
        final ArrayList<HashMap<String, String>> EpisodeList = new ArrayList<>();
        final String[] lastep = new String[1];
        new AsyncTask() {
            protected Object doInBackground(Object... args) {
                XMLParser pr = new XMLParser();
                String XMLStr;
                String urlxml = HomeActivity.apiEntryPoint + "series/get/episodes/?serie_code=" + getIntent().getExtras().getString("movie_code", "na") + "&season=" + thisseason + "&user_loggedsession=" + userSession;
                XMLStr = pr.getXmlFromUrl(urlxml);
                // the session token is left out of the log
                Log.e("xmlurl", urlxml.substring(0, urlxml.indexOf("&user_loggedsession=")));
                Log.e("XML", XMLStr);
                Document doc = null;
                try {
                    doc = pr.getDomElement(XMLStr); // getting DOM element
                } catch (org.w3c.dom.DOMException e) {
                }
                if (doc != null) {
                    NodeList n = doc.getElementsByTagName("episode");
                    for (int i = 0; i < n.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) n.item(i);
                        map.put("serie_code", getIntent().getExtras().getString("movie_code", "na"));
                        map.put("selected_season", getIntent().getExtras().getString("serie_season", "na"));
                        map.put("ep_id", pr.getValue(e, "ep_id"));
                        map.put("ep_number", pr.getValue(e, "ep_number"));
                        map.put("ep_title", pr.getValue(e, "ep_title"));
                        map.put("ep_subtitles", pr.getValue(e, "ep_subtitles"));
                        map.put("ep_audios", pr.getValue(e, "ep_audios"));
                        map.put("available_res", pr.getValue(e, "available_res"));
                        EpisodeList.add(map);
                        lastep[0] = pr.getValue(e, "ep_number");
                    }
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                int nepisode = Integer.parseInt(getIntent().getExtras().getString("serie_episode", "na"));
                if (lastep[0].equals(getIntent().getExtras().getString("serie_episode", "na"))) {
                    Toast.makeText(getApplicationContext(), "Season Finished", Toast.LENGTH_LONG).show();
                    String lastposition = String.valueOf(mMediaPlayer.getTime());
                    Log.e("lastpos", lastposition);
                    callListener(lastposition);
                    finish();
                } else {
                    playEpisode(EpisodeList.get(nepisode).get("serie_code"), getIntent().getExtras().getString("movie_name_en", "na"),
                            EpisodeList.get(nepisode).get("ep_audios"), EpisodeList.get(nepisode).get("ep_subtitles"), EpisodeList.get(nepisode).get("available_res"),
                            thisseason, EpisodeList.get(nepisode).get("ep_number"));
                }
            }
        }.execute();
    }

    /**
     * Starts a new instance of this activity for the episode and finishes this one, whose onStop
     * and onDestroy release its player. is_xxx is not passed, and the series name plus season and
     * episode rebuild the title.
     */
    public void playEpisode(String serie_code, String episode_name_en, String episode_audios, String episode_subtitles, String available_res, String selected_season, String ep_number) {
        Intent intent = new Intent(VodPlayer.this, VodPlayer.class);

        //send data
        intent.putExtra("is_serie", true);
        intent.putExtra("movie_code", serie_code);
        intent.putExtra("movie_name_en", episode_name_en);
        intent.putExtra("movie_audio", episode_audios);
        intent.putExtra("movie_subtitles", episode_subtitles);
        intent.putExtra("available_res", available_res);
        intent.putExtra("serie_season", selected_season);
        intent.putExtra("serie_episode", ep_number);
        startActivity(intent);
        VodPlayer.this.finish();
    }

    /**
     * Jumps 30000 ms back or forward; unlike the D-pad path, bcheckposition and the loader are
     * left unchanged.
     */
    public void btnFrClick(View V) {
        mMediaPlayer.setTime(mMediaPlayer.getTime() - 30000l);
    }

    public void btnFfClick(View V) {
        mMediaPlayer.setTime(mMediaPlayer.getTime() + 30000l);
    }

    public void textAudioBtn(View V) {
        togglePopupAudio();
    }

    public void textResBtn(View V) {
        togglePopupQuality();
    }

    /**
     * Countdown that starts itself on construction. When it ends, whichever label selInfoTxt
     * points to at that moment turns white.
     */
    private class blinkInfo extends CountDownTimer {
        long duration;
        long interval;

        public blinkInfo(long duration, long interval) {
            super(duration, interval);

            start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            selInfoTxt.setTextColor(Color.WHITE);
        }

    }

    /**
     * Shows textAlert on top and schedules its hiding. Each call takes a new id from 99 to 9998.
     * With alerts at 0 s and 3 s, the first runnable runs at 5 s, finds a newer id and skips, and
     * the second hides the alert at 8 s.
     */
    public void blinkAlert() {
        textAlert.bringToFront();
        Random r = new Random();
        final int thisblinkid = r.nextInt(9999 - 99) + 99;
        currblinkid = thisblinkid;

        // hide the alert after 5 seconds unless a newer alert replaced it
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (currblinkid == thisblinkid) {
                    textAlert.setVisibility(View.INVISIBLE);
                }
            }
        }, 5000);
    }


}
