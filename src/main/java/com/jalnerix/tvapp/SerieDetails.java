/*
 * Shows one TV series on a remote-driven screen, filling text, artwork and a rating bar from the
 * launching intent's extras. It then lays out one cell per season in a single-row grid inside a
 * horizontal scroll view; picking a cell opens the episodes screen for that season. onCreate must
 * run loadSerieData before loadSeriesSeasons, because the season count and series code come from
 * the extras. Favourite state is fetched on a background thread into movie_is_fav. btnFavClick
 * reads that flag to send an add or remove request, and setFav flips it once the request returns.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SerieDetails extends Activity {

    /**
     * Read from preferences in onCreate; it is appended to both favourite API URLs, and onResume
     * treats fewer than three characters as no valid session.
     */
    String userSession = "";

    ImageView imgThumb, imgBg;
    TextView txtMovieTitle;
    TextView txtImdb, txtDirector, txtMovDet, txtCast, txtDesc, txtAudio, txtSubs;
    LinearLayout infoPopup;

    Button btnFav, btnTrailer, btnInfo, btnClosePopup;

    /**
     * Filled by loadSerieData from intent extras, each defaulting to "na" when its key is absent.
     */
    String serie_name, serie_code, serie_youtubeid, serie_audio, serie_subtitles, available_res, serie_seasons;
    /**
     * Stays false until loadMovieFavStatus completes, so a favourite click before then sends
     * "add".
     */
    Boolean movie_is_fav = false;


    public ImageLoader imageLoader;
    GridView gridView;
    HorizontalScrollView scrollView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        SharedPreferences sp = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        override.densityDpi = sp.getInt("screen_scale", 240);
        applyOverrideConfiguration(override);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Font override
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Exo2-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        SharedPreferences prefs = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        userSession = prefs.getString("Session", "");

        // The window feature must be requested before setContentView or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_serie_details);

        //VOD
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
        btnFav = findViewById(R.id.btnFav);

        btnTrailer = findViewById(R.id.btnTrailer);
        btnInfo = findViewById(R.id.btnInfo);
        btnClosePopup = findViewById(R.id.btnClosePopup);
        infoPopup = findViewById(R.id.infoPopup);
        gridView = findViewById(R.id.gridView);
        scrollView = findViewById(R.id.scrollView);

        // Each of the four buttons gets the same focus styling: highlight colour at full opacity
        // when focused, dark background at 0.6 opacity otherwise, so D-pad focus is visible.
        btnFav.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnFav.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnFav.setAlpha(1f);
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
                    btnTrailer.setAlpha(1f);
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
                    btnInfo.setAlpha(1f);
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
                    btnClosePopup.setAlpha(1f);
                } else {
                    btnClosePopup.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnClosePopup.setAlpha(0.6f);
                }
            }
        });

        // Order matters: loadSerieData sets serie_seasons and serie_code, which loadSeriesSeasons
        // parses and copies into each season item.
        loadSerieData();
        loadSeriesSeasons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including right after onCreate. An empty or very short
        // session opens ErrorActivity on top, but this activity is not finished.
        if(userSession.length() < 3) {
            Intent intent = new Intent(SerieDetails.this, ErrorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void loadSeriesSeasons() {
        // One map per season numbered from 1, so three seasons give items "1", "2" and "3", each
        // carrying the series code.
        final ArrayList<HashMap<String, String>> seasonItems = new ArrayList<HashMap<String, String>>();
        // serie_seasons must hold a decimal integer here; "0" yields an empty grid.
        final int serieSeasonInt = Integer.parseInt(serie_seasons);

        for (int i = 1; i <= serieSeasonInt; i++) {
            HashMap<String, String> map = new HashMap<String, String>();

            map.put("serie_code", serie_code);
            map.put("serie_season", String.valueOf(i));

            seasonItems.add(map);

        }

        AdapterSeasonsThumbs adapter = new AdapterSeasonsThumbs(getApplicationContext(), seasonItems);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The position indexes seasonItems directly because the adapter was built from the
                // same list in the same order.
                HashMap<String, String> serie_data = seasonItems.get(position);

                openEpisodes(serie_data.get("serie_season"));

            }
        });

        // The background image has zero width until the first layout pass, so cell sizing waits
        // for it. The listener removes itself so the sizing runs only once.
        ViewTreeObserver vto = imgBg.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imgBg.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int width = imgBg.getWidth();
                // Each season cell is one seventh of the background width; a 1400 px background
                // gives 200 px cells.
                final int mywidth = width / 7;

                gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int gridPosition, long id) {
                        // Positions 0 to 4 leave the scroll at its current offset. Beyond that it
                        // scrolls by (position − 4) cells, so position 6 with 200 px cells scrolls
                        // to x = 400.
                        if (gridPosition > 4) {
                            int calPosition = (gridPosition - 4);
                            int scrollWidth = (mywidth * (calPosition));
                            scrollView.scrollTo(scrollWidth, 0);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                // One column per season keeps every cell in a single row. The grid is widened to
                // count × cell width, for example 10 × 200 = 2000 px, so the horizontal scroll
                // view has content to scroll.
                gridView.setNumColumns(serieSeasonInt);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
                params.width = serieSeasonInt * mywidth;
                gridView.setLayoutParams(params);
                gridView.setColumnWidth(mywidth);
            }
        });

    }


    private void openEpisodes(String season) {
        // Series code, name and season count go along with the chosen season number, which is the
        // 1-based string from the clicked item.
        Intent intent = new Intent(SerieDetails.this, SerieEpisodes.class);
        intent.putExtra("serie_code",serie_code);
        intent.putExtra("serie_name",serie_name);
        intent.putExtra("serie_seasons", serie_seasons);
        intent.putExtra("selected_season", season);

        SerieDetails.this.startActivity(intent);
    }



    private void loadSerieData() {
        // getExtras is dereferenced directly, so the intent must carry a bundle; each missing key
        // falls back to "na".
        serie_code = getIntent().getExtras().getString("serie_code", "na");
        serie_name = getIntent().getExtras().getString("serie_name", "na");
        serie_youtubeid = getIntent().getExtras().getString("serie_youtubeid", "na");
        String serie_director = getIntent().getExtras().getString("serie_director", "na");
        String serie_actors = getIntent().getExtras().getString("serie_actors", "na");
        String serie_year = getIntent().getExtras().getString("serie_year", "na");
        String serie_studio = getIntent().getExtras().getString("serie_studio", "na");
        String serie_rating = getIntent().getExtras().getString("serie_rating", "na");
        String serie_imdbrating = getIntent().getExtras().getString("serie_imdbrating", "na");
        String serie_country = getIntent().getExtras().getString("serie_country", "na");
        serie_audio = getIntent().getExtras().getString("serie_audio", "na");
        serie_subtitles = getIntent().getExtras().getString("serie_subtitles", "na");
        String serie_description  = getIntent().getExtras().getString("serie_description", "na");
        available_res = getIntent().getExtras().getString("available_res", "na");
        serie_seasons = getIntent().getExtras().getString("serie_seasons", "na");


        // Load Media Image
        imageLoader = new ImageLoader(this);
        // Both images come from a folder named by the series code under the image entry point:
        // thumb.jpg for the poster and bg.jpg for the backdrop.
        String movThumbImageUrl = HomeActivity.kimageEntryPoint + "series/thumbs/"+serie_code+"/thumb.jpg";
        imageLoader.DisplayImage(movThumbImageUrl, imgThumb);
        String movBgImageUrl = HomeActivity.kimageEntryPoint + "series/thumbs/"+serie_code+"/bg.jpg";
        imageLoader.DisplayImage(movBgImageUrl, imgBg);

        txtMovieTitle.setText(serie_name);
        txtImdb.setText(serie_imdbrating);

        RatingBar ratingBar = findViewById(R.id.ratingBar);
        // "serie_imdbrating" parses as a float, or is "NA"/"na" when unknown, which leaves the bar
        // empty. The 10-point score maps onto the 5-star bar, so 7.4 shows as 3.7 stars.
        if (!serie_imdbrating.equalsIgnoreCase("NA")) {
            float imdbrating = Float.parseFloat(serie_imdbrating);
            ratingBar.setRating(imdbrating / 2);
        }

        // Joins year, country, studio and rating with " / ", for example "2010 / US / Studio /
        // TV-14".
        txtMovDet.setText(serie_year + " / "+serie_country+ " / "+serie_studio + " / "+serie_rating);
        txtDirector.setText(serie_director);
        txtCast.setText(serie_actors);
        txtDesc.setText(serie_description);
        txtAudio.setText(serie_audio);
        txtSubs.setText(serie_subtitles);

        // Called last, after serie_code is set, because the favourite request URL includes it.
        loadMovieFavStatus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // DPAD_DOWN gives the grid its highlight selector and makes it focusable before default
        // handling moves focus down into it.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        {
            gridView.setSelector(R.drawable.vod_hilight);
            gridView.setFocusable(true);

            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
        {
            // Leaving the grid upward clears the selector and focusability, so no highlight stays
            // on the season row while the buttons have focus. Every branch still falls through to
            // the default handling.
            if (gridView.hasFocus()) {
                gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
                gridView.setFocusable(false);
                return super.onKeyDown(keyCode, event);
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }



    private void loadMovieFavStatus() {
        // A one-element array lets the anonymous task write the result on the worker thread and
        // read it back in onPostExecute, since captured locals must be effectively final.
        final String[] isfav = new String[1];
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                String URL = HomeActivity.apiEntryPoint+"user/fav/get/serie/?serie_code="+serie_code+"&user_loggedsession="+userSession;
                String xml = parser.getXmlFromUrl(URL);
                // The session token is kept out of the log
                Log.e("XMLURL", HomeActivity.apiEntryPoint+"user/fav/get/serie/?serie_code="+serie_code);
                Log.e("XML", xml);
                // A DOMException is swallowed, leaving doc null and isfav[0] null, which
                // onPostExecute treats as not a favourite.
                Document doc = null;
                try {
                    doc = parser.getDomElement(xml);
                } catch (DOMException e) {

                }
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("serie");

                    // Each "serie" element overwrites the value, so with several the last one
                    // wins.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);

                        isfav[0] = parser.getValue(e,"isfav");

                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // A missing value or "0" means not a favourite; any other string, such as "1",
                // shows the remove label.
                if(isfav[0] == null || isfav[0].equals("0")) {
                    movie_is_fav = false;
                    btnFav.setText(getResources().getString(R.string.addfav));
                }
                else {
                    movie_is_fav = true;
                    btnFav.setText(getResources().getString(R.string.remfav));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SerieDetails.this);
    }

    public void btnInfoClick(View v) {
        toggleInfoPopup();
    }

    /**
     * The popup toggles between GONE and VISIBLE. Focus moves to the close button on open and back
     * to the info button on close, so D-pad focus never sits on a hidden view.
     */
    private void toggleInfoPopup() {

        if (infoPopup.getVisibility() == View.GONE) {
            infoPopup.setVisibility(View.VISIBLE);
            btnClosePopup.requestFocus();
        }
        else {
            infoPopup.setVisibility(View.GONE);
            btnInfo.requestFocus();
        }
    }

    public void btnClosePopupClick(View v) {
        // Closing shares the toggle, so this hides the popup only while it is visible.
        toggleInfoPopup();
    }

    public void btnTrailerClick(View v) {
        Intent trailerIntent = new Intent(this, TrailerActivity.class);
        // The series' YouTube id is passed under the key "movie_youtubeid", the same key the
        // trailer screen receives for movies.
        trailerIntent.putExtra("movie_youtubeid", serie_youtubeid);
        startActivity(trailerIntent);
    }

    public void btnFavClick(View v) {
        // The current flag picks the request mode: "rem" when already a favourite, otherwise
        // "add".
        if(movie_is_fav) {
            setFav("rem");
        }
        else {
            setFav("add");
        }
    }

    private void setFav(final String action) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                // The action string goes straight into the mode parameter next to the series code
                // and session.
                String URL = HomeActivity.apiEntryPoint+"user/fav/set/serie/?serie_code="+serie_code+"&mode="+action+"&user_loggedsession="+userSession;
                // The response body is fetched but not read, so the request's outcome does not
                // affect what happens next.
                parser.getXmlFromUrl(URL);

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // The flag and label flip after every request regardless of the reply. Starting
                // from a favourite, a "rem" request leaves movie_is_fav false with the add label
                // showing.
                if(movie_is_fav) {
                    movie_is_fav = false;
                    btnFav.setText(getResources().getString(R.string.addfav));
                }
                else{
                    movie_is_fav = true;
                    btnFav.setText(getResources().getString(R.string.remfav));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SerieDetails.this);
    }

}
