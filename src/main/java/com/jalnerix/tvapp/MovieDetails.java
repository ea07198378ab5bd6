/*
 * Shows one movie's details on a D-pad driven screen and lets the user play it, open its trailer,
 * toggle it as a favourite and jump to related titles. onCreate reads the movie fields from the
 * launching Intent's extras through loadMovieData, which fills the views, draws the resume bar and
 * then asks the server for the favourite state; loadMoviesFromCat then fills the grid. Each server
 * call builds a URL from HomeActivity.apiEntryPoint plus the stored session, parses the XML reply
 * with XMLParser on a background thread and touches views only in onPostExecute. Play goes either
 * to an external player, whose returned position is posted back by callListener, or to VodPlayer
 * or VodPlayer2. A movie_youtubeid of "xxx" switches request paths, image paths and visible
 * buttons throughout, and choosing a grid item replaces this activity with a new one for that
 * title.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MovieDetails extends Activity {
    /**
     * Related titles in five columns; it stays unfocusable until D-pad down is pressed, see
     * onKeyDown.
     */
    GridView gridView;
    /**
     * Resume bar: its max is the runtime in milliseconds and its progress is lastpos; hidden when
     * either is unknown.
     */
    SeekBar barProgress;

    /**
     * Created in loadMovieData and used for both the thumbnail and the background image.
     */
    public ImageLoader imageLoader;

    /**
     * Sent with every request and used to build the image paths; set from the extras in
     * loadMovieData before any request starts.
     */
    String movie_code;
    String movie_name_en;
    /**
     * Passed to TrailerActivity and compared with "xxx" in callListener; other methods re-read the
     * extra instead of this field.
     */
    String movie_youtubeid;

    String movie_audio;
    String movie_subtitles;

    /**
     * Resume position from the extras, used only for the progress bar; the external player starts
     * from the lastpos that prepareMxPlayer gets from the server.
     */
    String lastpos;

    /**
     * Forwarded unchanged to VodPlayer as available_res.
     */
    String available_res;

    TextView txtMovieTitle;
    TextView txtImdb;
    TextView txtMovDet;
    TextView txtDirector;
    TextView txtCast;
    TextView txtDesc;

    TextView txtAudio;
    TextView txtSubs;

    Button btnPlay;
    Button btnFav;
    Button btnTrailer;
    Button btnInfo;
    Button btnClosePopup;

    ImageView imgThumb;
    ImageView imgBg;

    /**
     * Shown and hidden only by toggleInfoPopup, which also moves focus.
     */
    LinearLayout infoPopup;

    /**
     * Mirrors the label on btnFav: loadMovieFavStatus sets it from the server, and setFav flips it
     * after each request.
     */
    Boolean movie_is_fav = false;

    /**
     * Session token from preferences, appended to each request URL; onResume treats fewer than
     * three characters, including this empty start value, as logged out.
     */
    String userSession = "";

    /**
     * Runs before onCreate. It wraps the context for Calligraphy fonts, then overrides the display
     * density so layouts scale to the density stored in preferences. getSharedPreferences works
     * here because super.attachBaseContext has already set the base context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        // A copy of the incoming configuration, so only densityDpi changes;
        // applyOverrideConfiguration must run before the activity first uses its resources.
        Configuration conf = new Configuration(newBase.getResources().getConfiguration());
        // The same "ihdfiveUserInfo" file that onCreate opens.
        SharedPreferences themePrefs = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        // 240 is used when no screen_scale is stored; a higher value makes every dp-sized view
        // take more pixels.
        int screenScale = themePrefs.getInt("screen_scale", 240);
        conf.densityDpi = screenScale;
        applyOverrideConfiguration(conf);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the default font for views inflated afterwards, so it has to come before
        // setContentView.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Exo2-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // Read only here, so a session saved after this activity was created is not seen until it
        // is recreated.
        SharedPreferences ihdfiveUserInfo = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        userSession = ihdfiveUserInfo.getString("Session", "");

        // Window features must be requested before setContentView installs the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.activity_movie_details);

        imgThumb = findViewById(R.id.imgThumb);
        imgBg = findViewById(R.id.imgBg);
        txtMovieTitle = findViewById(R.id.txtMovieTitle);
        txtImdb = findViewById(R.id.txtImdb);
        txtMovDet = findViewById(R.id.txtMovDet);
        txtDirector = findViewById(R.id.txtDirector);
        txtCast = findViewById(R.id.txtCast);
        txtDesc = findViewById(R.id.txtDesc);

        txtAudio = findViewById(R.id.txtAudio);
        txtSubs = findViewById(R.id.txtSubs);

        btnPlay = findViewById(R.id.btnPlay);
        btnFav = findViewById(R.id.btnFav);
        btnTrailer = findViewById(R.id.btnTrailer);
        btnInfo = findViewById(R.id.btnInfo);
        btnClosePopup = findViewById(R.id.btnClosePopup);

        infoPopup = findViewById(R.id.infoPopup);

        gridView = findViewById(R.id.gridView);

        barProgress = findViewById(R.id.barProgress);

        // All five buttons use the same focus styling: the focused one gets the #33b5e5 background
        // at full opacity, and the rest a dark background at 0.6 opacity, so the D-pad position
        // stays visible.
        btnPlay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnPlay.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnPlay.setAlpha(1.0f);
                } else {
                    btnPlay.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnPlay.setAlpha(0.6f);
                }
            }
        });

        btnFav.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnFav.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnFav.setAlpha(1.0f);
                } else {
                    btnFav.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnFav.setAlpha(0.6f);
                }
            }
        });

        btnTrailer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnTrailer.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnTrailer.setAlpha(1.0f);
                } else {
                    btnTrailer.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnTrailer.setAlpha(0.6f);
                }
            }
        });

        btnInfo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnInfo.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnInfo.setAlpha(1.0f);
                } else {
                    btnInfo.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnInfo.setAlpha(0.6f);
                }
            }
        });

        btnClosePopup.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnClosePopup.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnClosePopup.setAlpha(1.0f);
                } else {
                    btnClosePopup.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnClosePopup.setAlpha(0.6f);
                }
            }
        });

        // The launching Intent must carry extras with movie_youtubeid. The value "xxx" hides the
        // favourite and trailer buttons; any other value shows them.
        String yt_trailer = getIntent().getExtras().getString("movie_youtubeid");
        if(yt_trailer.equals("xxx")) {
            btnFav.setVisibility(View.GONE);
            btnTrailer.setVisibility(View.GONE);
        } else {
            btnFav.setVisibility(View.VISIBLE);
            btnTrailer.setVisibility(View.VISIBLE);
        }

        // Focus starts on Play so the remote's centre key plays at once.
        btnPlay.requestFocus();

        // Must run first: it sets movie_code, which the favourite request it starts and the grid
        // request both put into their URLs.
        loadMovieData();

        // Fetches category "rel" into the grid, in parallel with the favourite request.
        loadMoviesFromCat("rel");
    }

    /**
     * The session is checked on every resume, not only at creation.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A short session opens ErrorActivity in a new task; this activity is not finished and
        // stays behind it.
        if(userSession.length() < 3) {
            Intent errIntent = new Intent(this, ErrorActivity.class);
            errIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(errIntent);
        }
    }

    /**
     * D-pad down gives the grid its highlight selector and makes it focusable, so focus can move
     * from the buttons into it. D-pad up while the grid has focus clears the selector and makes it
     * unfocusable again, so focus returns to the buttons. Each path returns the superclass result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            gridView.setSelector(R.drawable.vod_hilight);
            gridView.setFocusable(true);
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // D-pad up pressed outside the grid changes nothing here.
            if (gridView.hasFocus()) {
                gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
                gridView.setFocusable(false);
                return super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    // Masks the session token so it does not end up in the log
    private static String redactSession(String url) {
        // Replaces everything up to the next & or the end of the string, so
        // ...&user_loggedsession=abc123&x=1 becomes ...&user_loggedsession=***&x=1; every
        // occurrence is masked.
        return url.replaceAll("user_loggedsession=[^&]*", "user_loggedsession=***");
    }

    /**
     * Fetches the favourite flag for movie_code. The one-element array carries the answer from
     * doInBackground to onPostExecute, because the anonymous class can only capture effectively
     * final locals.
     */
    private void loadMovieFavStatus(){
        final String[] isfav = new String[1];

        // The thread pool executor lets this run alongside loadMoviesFromCat instead of waiting in
        // the default serial queue.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                String urle = HomeActivity.apiEntryPoint+"user/fav/get/vod/?movie_code="+movie_code+"&user_loggedsession="+userSession;
                String xmlget = parser.getXmlFromUrl(urle);

                Log.e("XMLURL", redactSession(urle));
                Log.e("XML", xmlget);

                // A DOMException leaves doc null, so no movie element is read and isfav[0] stays
                // null.
                Document doc = null;
                try
                {
                    doc = parser.getDomElement(xmlget); // getting DOM element

                }
                catch(org.w3c.dom.DOMException ignored)
                {

                }

                if (doc!=null) {
                    NodeList nl = doc.getElementsByTagName("movie");
                    // looping through all item nodes
                    for (int i = 0; i < nl.getLength(); i++) {
                        // Each movie element overwrites isfav[0], so with several elements the
                        // last one wins.
                        Element e = (Element) nl.item(i);
                        isfav[0] = parser.getValue(e, "isfav");
                    }
                }

                return null;
            }
            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // A missing value, including from a failed request, or "0" counts as not a
                // favourite. Any other value shows the remove-favourite label.
                if(isfav[0] == null || isfav[0].equals("0")) {
                    movie_is_fav = false;
                    btnFav.setText(getResources().getString(R.string.addfav));
                } else {
                    movie_is_fav = true;
                    btnFav.setText(getResources().getString(R.string.remfav));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Fetches the titles of category_id into vodItems on a pool thread, then binds them to the
     * grid and wires item clicks. vodItems is filled only in doInBackground and read only from
     * onPostExecute onwards, which AsyncTask runs after it on the main thread.
     */
    private void loadMoviesFromCat(final String category_id){
        final ArrayList<HashMap<String, String>> vodItems = new ArrayList<HashMap<String, String>>();

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                String vodapieplink = HomeActivity.apiEntryPoint+"vod/get/cat/?lang="+HomeActivity.userLang+"&catid="+category_id+"&user_loggedsession="+userSession;
                // With the "xxx" marker the list comes from the xxx path instead of vod.
                if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")) {
                    vodapieplink = HomeActivity.apiEntryPoint+"xxx/get/cat/?lang="+HomeActivity.userLang+"&catid="+category_id+"&user_loggedsession="+userSession;
                }
                String xmlget = parser.getXmlFromUrl(vodapieplink);

                Log.e("XMLURL", redactSession(vodapieplink));
                Log.e("XML", xmlget);

                Document doc = null;
                try
                {
                    doc = parser.getDomElement(xmlget); // getting DOM element

                }
                catch(org.w3c.dom.DOMException ignored)
                {

                }

                if (doc!=null) {
                    NodeList nl = doc.getElementsByTagName("movie");
                    // looping through all item nodes
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // adding each child node to HashMap key => value
                        map.put("movie_code", parser.getValue(e, "movie_code"));
                        map.put("movie_name_en", parser.getValue(e, "movie_name_en"));
                        // Each item inherits the "xxx" marker rather than the server's value, so a
                        // title opened from the grid stays on the xxx paths.
                        if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")) {
                            map.put("movie_youtubeid", "xxx");
                        } else {
                            map.put("movie_youtubeid", parser.getValue(e, "movie_youtubeid"));
                        }
                        map.put("movie_director", parser.getValue(e, "movie_director"));
                        map.put("movie_actors", parser.getValue(e, "movie_actors"));
                        map.put("movie_year", parser.getValue(e, "movie_year"));
                        map.put("movie_studio", parser.getValue(e, "movie_studio"));
                        map.put("movie_runtime", parser.getValue(e, "movie_runtime"));
                        map.put("movie_rating", parser.getValue(e, "movie_rating"));
                        map.put("movie_imdbrating", parser.getValue(e, "movie_imdbrating"));
                        map.put("available_res", parser.getValue(e, "available_res"));
                        map.put("movie_description", parser.getValue(e, "movie_description"));
                        map.put("movie_audio", parser.getValue(e, "movie_audio"));
                        map.put("movie_subtitles", parser.getValue(e, "movie_subtitles"));
                        map.put("lastpos", parser.getValue(e, "lastpos"));
                        map.put("has_mkv", parser.getValue(e, "has_mkv"));
                        map.put("tag1", parser.getValue(e, "tag1"));

                        // adding HashList to ArrayList
                        vodItems.add(map);
                    }
                }

                return null;
            }
            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Starts unfocusable so focus stays on the buttons until D-pad down in onKeyDown
                // enables the grid.
                gridView.setFocusable(false);

                AdapterMovThumbs adapterObj = new AdapterMovThumbs(MovieDetails.this, vodItems);
                gridView.setAdapter(adapterObj);

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // position indexes vodItems directly, the same list given to the adapter,
                        // so both stay in the same order.
                        openMovieDetails(vodItems.get(position).get("movie_code"),
                                vodItems.get(position).get("movie_name_en"),
                                vodItems.get(position).get("movie_youtubeid"),
                                vodItems.get(position).get("movie_director"),
                                vodItems.get(position).get("movie_actors"),
                                vodItems.get(position).get("movie_year"),
                                vodItems.get(position).get("movie_studio"),
                                vodItems.get(position).get("movie_runtime"),
                                vodItems.get(position).get("movie_rating"),
                                vodItems.get(position).get("movie_imdbrating"),
                                vodItems.get(position).get("available_res"),
                                vodItems.get(position).get("movie_description"),
                                vodItems.get(position).get("movie_audio"),
                                vodItems.get(position).get("movie_subtitles"),
                                vodItems.get(position).get("lastpos"),
                                vodItems.get(position).get("has_mkv"));
                    }
                });
                // Five columns; with fewer items the row is only partly filled.
                gridView.setNumColumns(5);

                // Focus goes back to Play once the grid is bound, as at creation.
                btnPlay.requestFocus();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Starts a fresh MovieDetails for the chosen title, using the extra keys that loadMovieData
     * and vodPlayClick read, and finishes this one so Back does not step through every title
     * visited. No is_serie extra is put, so the new screen uses the movie request paths.
     */
    private void openMovieDetails(String movie_code, String movie_name_en, String movie_youtubeid,
                                  String movie_director, String movie_cast, String movie_year, String movie_studio, String movie_runtime,
                                  String movie_rating, String movie_imdbrating, String available_res, String movie_description, String movie_audio, String movie_subtitles, String lastpos, String has_mkv) {
        Intent intent = new Intent(this, MovieDetails.class);
        intent.putExtra("movie_code", movie_code);
        intent.putExtra("movie_name_en", movie_name_en);
        intent.putExtra("movie_youtubeid", movie_youtubeid);
        intent.putExtra("movie_director", movie_director);
        // The parameter movie_cast is stored under the key movie_actors, which loadMovieData
        // reads.
        intent.putExtra("movie_actors", movie_cast);
        intent.putExtra("movie_year", movie_year);
        intent.putExtra("movie_studio", movie_studio);
        intent.putExtra("movie_runtime", movie_runtime);
        intent.putExtra("movie_rating", movie_rating);
        intent.putExtra("movie_imdbrating", movie_imdbrating);
        intent.putExtra("available_res", available_res);
        intent.putExtra("movie_description", movie_description);
        intent.putExtra("movie_audio", movie_audio);
        intent.putExtra("movie_subtitles", movie_subtitles);
        intent.putExtra("lastpos", lastpos);
        intent.putExtra("has_mkv", has_mkv);
        startActivity(intent);
        finish();
    }

    /**
     * Reads the movie fields from the extras, using "na" when a key is absent, fills the texts and
     * images, sets the resume bar and finally starts loadMovieFavStatus once movie_code is set.
     */
    private void loadMovieData(){
        movie_code = getIntent().getExtras().getString("movie_code", "na");
        movie_name_en = getIntent().getExtras().getString("movie_name_en", "na");
        movie_youtubeid = getIntent().getExtras().getString("movie_youtubeid", "na");

        String movie_director = getIntent().getExtras().getString("movie_director", "na");
        String movie_actors = getIntent().getExtras().getString("movie_actors", "na");

        String movie_year = getIntent().getExtras().getString("movie_year", "na");
        String movie_studio = getIntent().getExtras().getString("movie_studio", "na");
        String movie_runtime = getIntent().getExtras().getString("movie_runtime", "na");
        String movie_rating = getIntent().getExtras().getString("movie_rating", "na");
        String movie_imdbrating = getIntent().getExtras().getString("movie_imdbrating", "na");
        available_res = getIntent().getExtras().getString("available_res", "na");
        String movie_description = getIntent().getExtras().getString("movie_description", "na");

        movie_audio = getIntent().getExtras().getString("movie_audio", "na");
        movie_subtitles = getIntent().getExtras().getString("movie_subtitles", "na");
        lastpos = getIntent().getExtras().getString("lastpos", "na");

        imageLoader = new ImageLoader(MovieDetails.this);
        // Built from the code, so movie_code 123 gives kimageEntryPoint + "vod/thumbs/123.jpg".
        String imageThumbUrl = HomeActivity.kimageEntryPoint + "vod/thumbs/" + movie_code + ".jpg";
        if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")) {
            imageThumbUrl = HomeActivity.kimageEntryPoint + "xxx/thumbs/" + movie_code + ".jpg";
        }

        imageLoader.DisplayImage(imageThumbUrl, imgThumb);

        String imageBgUrl;
        // In "xxx" mode every title shares the same background, default.jpg, rather than one per
        // code.
        if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")) {
            imageBgUrl = HomeActivity.kimageEntryPoint + "xxx/bgs/default.jpg";
        } else {
            imageBgUrl = HomeActivity.kimageEntryPoint + "vod/bgs/" + movie_code + ".jpg";
        }
        imageLoader.DisplayImage(imageBgUrl, imgBg);

        txtMovieTitle.setText(movie_name_en);
        txtImdb.setText(movie_imdbrating);
        RatingBar ratingbar = findViewById(R.id.ratingBar);
        // movie_imdbrating is a numeric string, or "NA"/"na" when unknown, which leaves the bar
        // empty. It is treated as a 10-point score and halved for the five-star bar, so 7.4
        // becomes 3.7 stars.
        if(!movie_imdbrating.equalsIgnoreCase("NA")) {
            ratingbar.setRating(Float.parseFloat(movie_imdbrating)/2);
        }
        // Joined with " / ", for example "2010 / X / 120 / PG"; absent fields show as "na".
        txtMovDet.setText(movie_year+" / "+movie_studio+" / "+movie_runtime+" / "+movie_rating);
        txtDirector.setText(movie_director);
        txtCast.setText(movie_actors);
        txtDesc.setText(movie_description);
        txtAudio.setText(movie_audio);
        txtSubs.setText(movie_subtitles);

        // The bar is shown only when a runtime is known and playback has a resume position other
        // than "0"; "NA" or "na" means unknown.
        if(!movie_runtime.equalsIgnoreCase("NA") && !lastpos.equalsIgnoreCase("NA") && !lastpos.equals("0")) {
            barProgress.setVisibility(View.VISIBLE);
            // The runtime is in minutes and becomes milliseconds to match lastpos: 120 gives
            // 7,200,000, and a lastpos of 3,600,000 fills half the bar. An int holds runtimes up
            // to about 35,791 minutes.
            int mvd = Integer.parseInt(movie_runtime) * 60 * 1000;
            int mlp = Integer.parseInt(lastpos);

            barProgress.setMax(mvd);
            barProgress.setProgress(mlp);
            Log.e("progress", String.valueOf(mlp) + "/" + String.valueOf(mvd));
        } else {
            barProgress.setVisibility(View.GONE);
        }

        loadMovieFavStatus();
    }

    /**
     * Click handler. With HomeActivity.extplayer set it asks the server for a URL at resolution
     * "auto" and opens an external player; otherwise a has_mkv of "1" opens VodPlayer and any
     * other value opens VodPlayer2.
     */
    public void vodPlayClick(View view) {
        if(HomeActivity.extplayer) {
            prepareMxPlayer(movie_code, "auto", movie_name_en, getIntent().getExtras().getString("has_mkv"));
        } else {
            if(getIntent().getExtras().getString("has_mkv").equals("1")) {
                openPlayerMkv();
            } else {
                openPlayerMp4();
            }
        }
    }

    /**
     * Passes the code, name, audio, subtitles and resolutions; is_xxx is put only in "xxx" mode.
     */
    private void openPlayerMkv() {
        Intent intent = new Intent(this, VodPlayer.class);
        if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")) {
            intent.putExtra("is_xxx", true);
        }

        intent.putExtra("movie_code", movie_code);
        intent.putExtra("movie_name_en", movie_name_en);

        intent.putExtra("movie_audio", movie_audio);
        intent.putExtra("movie_subtitles", movie_subtitles);
        intent.putExtra("available_res", available_res);

        startActivity(intent);
    }

    /**
     * Only CODE depends on the movie; TYPE is always "vod" and SERVER, SEASON and EPISODE are
     * always "0".
     */
    private void openPlayerMp4() {
        Intent intent = new Intent(getApplicationContext(), VodPlayer2.class);
        intent.putExtra("TYPE", "vod");
        intent.putExtra("CODE", movie_code);
        intent.putExtra("SERVER", "0");
        intent.putExtra("SEASON", "0");
        intent.putExtra("EPISODE", "0");

        if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")) {
            intent.putExtra("is_xxx", true);
        }

        startActivity(intent);
    }

    /**
     * Asks the playmx endpoint for the stream url and start position on the default serial
     * executor, then hands both to mxPlayer in onPostExecute. The movie path is the default, the
     * series path applies when is_serie is true, and the xxx path is checked last, so it wins over
     * is_serie.
     */
    private void prepareMxPlayer(final String mcode, final String mres, final String mtitle, final String has_mkv) {
        // Both start empty, so a failed request or a reply without a movie leaves clear_url[0]
        // empty for the check in onPostExecute.
        final String clear_url[] = {""};
        final String lastpos[] = {""};

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();

                String urle = HomeActivity.apiEntryPoint+"vod/playmx/?has_mkv="+has_mkv+"&movie_code="+mcode+"&res="+mres+"&user_loggedsession="+userSession;
                if(getIntent().getExtras().getBoolean("is_serie", false)){
                    urle = HomeActivity.apiEntryPoint+"series/playmx/?has_mkv="+has_mkv+"&serie_code="+mcode+"&serie_season="+getIntent().getExtras().getString("serie_season", "na")+"&serie_episode="+getIntent().getExtras().getString("serie_episode", "na")+"&res="+mres+"&user_loggedsession="+userSession;
                }

                // The marker test comes after the series test, so it overrides a series URL.
                if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")) {
                    urle = HomeActivity.apiEntryPoint+"xxx/playmx/?has_mkv="+has_mkv+"&movie_code="+mcode+"&res="+mres+"&user_loggedsession="+userSession;
                }

                String xmlget = parser.getXmlFromUrl(urle);

                Log.e("xmlurl", redactSession(urle));
                Log.e("XML", xmlget);

                Document doc = null;
                try
                {
                    doc = parser.getDomElement(xmlget); // getting DOM element

                }
                catch(org.w3c.dom.DOMException ignored)
                {

                }

                if (doc!=null) {
                    NodeList nl = doc.getElementsByTagName("movie");
                    // looping through all item nodes
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        clear_url[0] = parser.getValue(e, "url");
                        lastpos[0] = parser.getValue(e, "lastpos");
                    }
                }

                return null;
            }
            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                Log.e("url", clear_url[0]);
                String clear_uri = clear_url[0];
                // No url means the request failed or the reply had no movie: nothing to play.
                if(clear_uri.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Can't play this video", Toast.LENGTH_LONG).show();
                    return;
                }
                // The server's lastpos, parsed as an int, becomes the player's start position.
                int startpos = Integer.valueOf(lastpos[0]);
                mxPlayer(clear_uri, mtitle, startpos);
            }
        }.execute();
    }

    /**
     * If neither player package is installed it shows a toast and opens the store page for the ad
     * package. Otherwise it starts the player for the stream, preferring the pro package when both
     * are present, with the title and start position. It asks for a result, which onActivityResult
     * reports.
     */
    public void mxPlayer(String uri, String title, int startpos) {
        String CLASS_NAME;
        String SRC;
        // Both package names are probed; either one installed is enough to play.
        if(!appInstalledOrNot("com.mxtech.videoplayer.pro") && !appInstalledOrNot("com.mxtech.videoplayer.ad")) {
            Toast.makeText(getApplicationContext(), "Please install MX Player", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(uri), "*/mkv");
            // The pro and ad packages use different activity class names, so the package and the
            // class are chosen together.
            if(!appInstalledOrNot("com.mxtech.videoplayer.pro")){
                intent.setPackage("com.mxtech.videoplayer.ad");
                CLASS_NAME="com.mxtech.videoplayer.ad.ActivityScreen";
                SRC="com.mxtech.videoplayer.ad";
            }else{
                intent.setPackage("com.mxtech.videoplayer.pro");
                CLASS_NAME="com.mxtech.videoplayer.ActivityScreen";
                SRC="com.mxtech.videoplayer.pro";
            }
            intent.setClassName(SRC, CLASS_NAME);
            intent.putExtra("secure_uri", true);
            intent.putExtra("decode_mode", 2);

            intent.putExtra("title", title);
            intent.putExtra("position", startpos);
            intent.putExtra("return_result", true);
            // Request code 0 is not checked later; onActivityResult handles any returned result.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The player's final "position" is reported, with a default of 0 if the extra is missing.
        // A player closed without a result reports nothing, so the stored position stays.
        if(data == null) {
            return;
        }
        // The reply's position is sent as text; with no position extra the default 0 is reported.
        String movie_lastposition = String.valueOf(data.getIntExtra("position", 0));
        callListener(movie_lastposition);
    }

    /**
     * Posts the last position for movie_code on the serial executor and only logs the replies. The
     * "xxx" marker switches to the xxx listener path. When is_serie is true, a second request goes
     * to series/listener with season, episode and the same position as episode_lastposition.
     */
    private void callListener(final String movie_lastposition){
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();

                String urle = HomeActivity.apiEntryPoint+"vod/listener/?movie_code="+movie_code+"&movie_lastposition="+movie_lastposition+"&user_loggedsession="+userSession;
                if(getIntent().getExtras().getBoolean("is_serie", false)){
                    urle = HomeActivity.apiEntryPoint+"vod/listener/?movie_code="+movie_code+"&movie_lastposition="+movie_lastposition+"&user_loggedsession="+userSession;
                }

                // Uses the field loaded at creation, which holds the same value as the extra the
                // other methods read.
                if(movie_youtubeid.equals("xxx")) {
                    urle = HomeActivity.apiEntryPoint+"xxx/listener/?movie_code="+movie_code+"&movie_lastposition="+movie_lastposition+"&user_loggedsession="+userSession;
                }

                String xmlget = parser.getXmlFromUrl(urle);

                Log.e("XML", xmlget);

                // Series progress goes out as its own request after the first reply has arrived.
                if(getIntent().getExtras().getBoolean("is_serie", false)){
                    String urlSerie = HomeActivity.apiEntryPoint+"series/listener/?serie_code="+movie_code+"&serie_season="+getIntent().getExtras().getString("serie_season", "na")+"&serie_episode="+getIntent().getExtras().getString("serie_episode", "na")+"&episode_lastposition="+movie_lastposition+"&user_loggedsession="+userSession;
                    String xmlgetSerie = new XMLParser().getXmlFromUrl(urlSerie);
                    Log.e("urllistenerserie", redactSession(urlSerie));
                    Log.e("xmlurllistenerserie", xmlgetSerie);
                }

                return null;
            }
            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Returns true when PackageManager knows the package, and false when it throws
     * NameNotFoundException; the returned package info itself is not used.
     */
    private boolean appInstalledOrNot(String path) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(path, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public void btnInfoClick(View view) {
        toggleInfoPopup();
    }

    /**
     * Showing the popup moves focus to its close button and hiding it returns focus to btnInfo, so
     * D-pad focus is not left on a hidden view.
     */
    private void toggleInfoPopup() {
        if(infoPopup.getVisibility() == View.GONE) {
            infoPopup.setVisibility(View.VISIBLE);
            btnClosePopup.requestFocus();
        } else {
            infoPopup.setVisibility(View.GONE);
            btnInfo.requestFocus();
        }
    }

    public void btnClosePopupClick(View view) {
        toggleInfoPopup();
    }

    /**
     * Opens TrailerActivity with the movie_youtubeid field; the button is hidden in "xxx" mode.
     */
    public void btnTrailerClick(View view) {
        Intent intent = new Intent(this, TrailerActivity.class);
        intent.putExtra("movie_youtubeid", movie_youtubeid);
        startActivity(intent);
    }

    public void btnFavClick(View v){
        // Until loadMovieFavStatus has answered, movie_is_fav is false, as the button's first
        // label shows.
        if(movie_is_fav) {
            setFav("rem");
        } else {
            setFav("add");
        }
    }

    /**
     * Sends action ("add" or "rem") as the mode for movie_code on a pool thread. The reply is not
     * read, so onPostExecute flips the state once the request returns, whatever the server
     * answered.
     */
    private void setFav(final String action){
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                String urle = HomeActivity.apiEntryPoint+"user/fav/set/vod/?movie_code="+movie_code+"&mode="+action+"&user_loggedsession="+userSession;
                parser.getXmlFromUrl(urle);

                return null;
            }
            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Flips from the current value rather than from action, so the label follows the
                // state as it stands when the request returns.
                if(movie_is_fav) {
                    movie_is_fav = false;
                    btnFav.setText(getResources().getString(R.string.addfav));
                } else {
                    movie_is_fav = true;
                    btnFav.setText(getResources().getString(R.string.remfav));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }
}
