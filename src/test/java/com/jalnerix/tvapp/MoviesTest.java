/*
 * Robolectric tests that drive the movie and series screens against the API server named by
 * HomeActivity.apiEntryPoint, logging in as the demo user and moving from the home grid to
 * details, trailer, player, PIN and episode screens. The static helpers at the top serve every
 * test: openFromHome and chooseFromHome navigate, store and lastpos set and read the server's
 * saved playback position, and field, setField and vlc reach into private fields to read or steer
 * the VLC player inside VodPlayer. The server state and the static HomeActivity.extplayer flag are
 * shared, so several tests restore what they change or read the current value instead of assuming
 * one.
 */
package com.jalnerix.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.videolan.libvlc.MediaPlayer;

public class MoviesTest extends AppTest {

    /** Presses a home button and opens the grid's item of that title. */
    static Activity openFromHome(HomeActivity home, int button, String title) {
        return open(chooseFromHome(home, button, title));
    }

    /** Presses a home button and clicks the grid's item of that title: the screen it asks for. */
    static Intent chooseFromHome(HomeActivity home, int button, String title) {
        GridView grid = home.findViewById(R.id.gridView);
        // The grid must hold a first adapter before the click, so that the adapter kept on the
        // next line is a real "before" value.
        waitFor(() -> grid.getAdapter() != null);
        // The wait after the click requires a different adapter, so a title that was already in
        // the old list does not count as the new list having loaded.
        Object shown = grid.getAdapter();
        click(home, button);
        waitFor(() -> grid.getAdapter() != shown && rows(grid).contains(title));
        // indexOf takes the first row with that title, so if two rows share a title the first one
        // is opened.
        clickRow(grid, rows(grid).indexOf(title));
        // Returns the started intent without opening it, so a caller can build the screen itself;
        // favouritePressedBeforeItsStatusArrivesAdds does this to act before the screen's requests
        // answer.
        return next(home);
    }

    /**
     * Fetches the whole list of the section for the current session (catid=all, so every category)
     * and returns the lastpos text of the first movie whose movie_code equals code. It returns
     * null when no movie has that code. The value stays a string, so callers compare text such as
     * "61000".
     */
    static String lastpos(String section, String code) {
        XMLParser parser = new XMLParser();
        org.w3c.dom.NodeList movies = parser.getDomElement(parser.getXmlFromUrl(HomeActivity.apiEntryPoint + section
                + "/get/cat/?lang=en&catid=all&user_loggedsession=" + session())).getElementsByTagName("movie");
        for (int i = 0; i < movies.getLength(); i++) {
            org.w3c.dom.Element m = (org.w3c.dom.Element) movies.item(i);
            if (parser.getValue(m, "movie_code").equals(code)) return parser.getValue(m, "lastpos");
        }
        return null;
    }

    /**
     * Sets the server's saved position for a movie code through the listener endpoint. Positions
     * are in milliseconds, as the details test shows: 600000 stored gives a bar progress of
     * 600000. The answer is not checked, so tests call this before opening a screen to fix where
     * it starts.
     */
    static void store(String section, String code, int position) {
        ask(HomeActivity.apiEntryPoint + section + "/listener/?movie_code=" + code + "&movie_lastposition=" + position
                + "&user_loggedsession=" + session(), "listener", "result");
    }

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses, so a field
     * declared in a parent class throws NoSuchFieldException here.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Uses the same lookup as field. Tests use it to replace the VLC player's subtitle tracks and
     * its length.
     */
    static void setField(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * The player's private mMediaPlayer gives tests the playback time that the screen itself does
     * not expose.
     */
    static MediaPlayer vlc(VodPlayer player) throws Exception {
        return (MediaPlayer) field(player, "mMediaPlayer");
    }

    static void waitPlaying(VodPlayer player) {
        // Each check first advances one second and only then looks at the loader, so at least one
        // second passes even when buffering has already ended. A loader that is GONE is taken to
        // mean playback has started.
        waitFor(() -> {
            pass(1000);
            return player.findViewById(R.id.bufferLoader).getVisibility() == View.GONE;
        });
    }

    @Test
    public void movieDetailsShowEveryFieldAndTheStoredPosition() {
        HomeActivity home = login("demo", "demo123");
        // Stores ten minutes for Star Runner before opening it, so the progress bar below has a
        // known value.
        store("vod", "m103", 600000);
        MovieDetails details = (MovieDetails) openFromHome(home, R.id.btnMovies, "Star Runner");
        assertEquals("Star Runner", text(details, R.id.txtMovieTitle));
        // The expected 4.05 stars is half the 8.1 score checked on the next line. The 0.01
        // tolerance absorbs float rounding.
        assertEquals(4.05f, ((RatingBar) details.findViewById(R.id.ratingBar)).getRating(), 0.01);
        assertEquals("8.1", text(details, R.id.txtImdb));
        assertEquals("2023 / Orbit / 110 / PG-13", text(details, R.id.txtMovDet));
        assertEquals("Kim Lowe", text(details, R.id.txtDirector));
        assertEquals("Tom Ash, Zoe Grant", text(details, R.id.txtCast));
        assertEquals("A courier races through space.", text(details, R.id.txtDesc));
        assertEquals("English,Thai", text(details, R.id.txtAudio));
        assertEquals("English", text(details, R.id.txtSubs));
        SeekBar bar = details.findViewById(R.id.barProgress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The maximum is the runtime in milliseconds: the 110 minutes shown in txtMovDet times
        // 60000 gives 6600000. The progress is the 600000 stored above.
        assertEquals(6600000, bar.getMax());
        assertEquals(600000, bar.getProgress());
        // Only checks that the favourite button got some label, not which one.
        waitFor(() -> text(details, R.id.btnFav).length() > 0);

        MovieDetails unseen = (MovieDetails) openFromHome(home, R.id.btnMovies, "Quiet Harbour");
        // Other tests store 45000 and 61000 for m102, so the expected visibility follows whatever
        // the server holds now: "0" means the bar is GONE, and any other value makes it VISIBLE.
        assertEquals(lastpos("vod", "m102").equals("0") ? View.GONE : View.VISIBLE, unseen.findViewById(R.id.barProgress).getVisibility());
    }

    @Test
    public void detailsWithoutRatingRuntimeOrPositionShowNoStarsAndNoBar() {
        login("demo", "demo123");
        // Each pass gives only one of runtime and stored position. With runtime 120 and no
        // position, or with position 5000 and no runtime, the bar stays GONE, so the bar needs
        // both. No rating extra is ever sent, so no stars are shown.
        for (String[] known : new String[][]{{"movie_runtime", "120"}, {"lastpos", "5000"}}) {
            // Built directly from an intent, so only the extras listed here reach the screen.
            MovieDetails movie = open(new Intent(HomeActivity.activity, MovieDetails.class).putExtra("movie_code", "m101")
                    .putExtra("movie_name_en", "The Long Road").putExtra("movie_youtubeid", "yt101").putExtra(known[0], known[1]));
            assertEquals("The Long Road", text(movie, R.id.txtMovieTitle));
            assertEquals(0, ((RatingBar) movie.findViewById(R.id.ratingBar)).getRating(), 0);
            assertEquals(View.GONE, movie.findViewById(R.id.barProgress).getVisibility());
        }
        SerieDetails serie = open(new Intent(HomeActivity.activity, SerieDetails.class).putExtra("serie_code", "s301")
                .putExtra("serie_name", "Harbour Lights").putExtra("serie_seasons", "2"));
        assertEquals(0, ((RatingBar) serie.findViewById(R.id.ratingBar)).getRating(), 0);
    }

    @Test
    public void relatedGridOpensAnotherMovieInPlaceOfThisOne() {
        MovieDetails details = (MovieDetails) openFromHome(login("demo", "demo123"), R.id.btnMovies, "The Long Road");
        GridView grid = details.findViewById(R.id.gridView);
        // Waits for exactly three related titles. The list includes the movie being shown, first.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("The Long Road", "Quiet Harbour", "Star Runner"), rows(grid));
        clickRow(grid, 2);
        // Opening a related title finishes this details screen, so the new one replaces it instead
        // of stacking on top of it.
        assertTrue(details.isFinishing());
        MovieDetails other = open(next(details));
        assertEquals("Star Runner", text(other, R.id.txtMovieTitle));
    }

    @Test
    public void favouriteFlipsOnTheServerForMoviesAndSeries() {
        HomeActivity home = login("demo", "demo123");
        for (int button : new int[]{R.id.btnMovies, R.id.btnSeries}) {
            // Uses one title from each section. Each pass ends with the item not a favourite,
            // which is the state the first wait in the next run expects.
            Activity details = openFromHome(home, button, button == R.id.btnMovies ? "The Long Road" : "Harbour Lights");
            // "Add" is also the label before the status arrives: let the status request answer first
            waitFor(() -> tasksDone() && text(details, R.id.btnFav).equals("Add to Favourites"));
            click(details, R.id.btnFav);
            waitFor(() -> text(details, R.id.btnFav).equals("Remove from Favourites"));
            // A new screen from the same intent reads the status again, so this label shows what
            // the server stored, not a label set locally.
            Activity reopened = open(details.getIntent());
            waitFor(() -> text(reopened, R.id.btnFav).equals("Remove from Favourites"));
            click(reopened, R.id.btnFav);
            waitFor(() -> text(reopened, R.id.btnFav).equals("Add to Favourites"));
            Activity third = open(details.getIntent());
            // Waiting until the tasks are done keeps the first "Add" label from passing before the
            // status has come back, the same reason given above.
            waitFor(() -> tasksDone() && text(third, R.id.btnFav).equals("Add to Favourites"));
        }
    }

    @Test
    public void favouritePressedBeforeItsStatusArrivesAdds() {
        HomeActivity home = login("demo", "demo123");
        for (int button : new int[]{R.id.btnMovies, R.id.btnSeries}) {
            boolean movie = button == R.id.btnMovies;
            Intent chosen = chooseFromHome(home, button, movie ? "Star Runner" : "Code Nine");
            // Created only: the status request's answer has not been delivered yet
            Class<? extends Activity> screen = movie ? MovieDetails.class : SerieDetails.class;
            // Only create runs, not start or resume, so the press below happens before the
            // favourite status is delivered.
            Activity details = Robolectric.buildActivity(screen, chosen).create().get();
            click(details, R.id.btnFav);
            // %s is filled with "get" to read the status or "set" to change it.
            String fav = HomeActivity.apiEntryPoint + "user/fav/%s/" + (movie ? "vod/?movie_code=m103" : "serie/?serie_code=s302") + "&user_loggedsession=" + session();
            // The press counts as an add only if the server now reports isfav as "1".
            waitFor(() -> "1".equals(ask(String.format(fav, "get"), movie ? "movie" : "serie", "isfav")));
            // Removes the favourite again, so the item starts as not a favourite the next time.
            ask(String.format(fav, "set") + "&mode=rem", movie ? "movie" : "serie", "isfav");
        }
    }

    @Test
    public void trailerPlaysTheScrapersUrlOrSaysThereIsNone() {
        MovieDetails details = (MovieDetails) openFromHome(login("demo", "demo123"), R.id.btnMovies, "The Long Road");
        click(details, R.id.btnTrailer);
        TrailerActivity trailer = open(next(details));
        ShadowVideoView video = shadowOf((android.widget.VideoView) trailer.findViewById(R.id.videoView));
        // The trailer URL is set asynchronously, so the test waits for it before comparing it with
        // the one the server gives for yt101.
        waitFor(() -> video.getVideoURIString() != null);
        assertEquals("https://media.service.example/trailers/yt101.mp4", video.getVideoURIString());
        // Calling the prepared listener by hand stands for the video being ready. Playback must
        // start, and completion must then finish the screen.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(trailer.isFinishing());

        TrailerActivity none = open(new Intent(details, TrailerActivity.class).putExtra("movie_youtubeid", "na"));
        // For the id "na" the toast and the finish are checked with no wait, so they happen while
        // the screen opens.
        assertEquals("No Trailer", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
        TrailerActivity unknown = open(new Intent(details, TrailerActivity.class).putExtra("movie_youtubeid", "zz9"));
        // An id the server cannot resolve also finishes the screen, but only after a wait, because
        // the lookup has to answer first.
        waitFor(unknown::isFinishing);
    }

    @Test
    public void infoPopupOpensAndClosesWithTheFocus() {
        MovieDetails details = (MovieDetails) openFromHome(login("demo", "demo123"), R.id.btnMovies, "The Long Road");
        click(details, R.id.btnInfo);
        assertEquals(View.VISIBLE, details.findViewById(R.id.infoPopup).getVisibility());
        // Opening the popup moves focus to its close button. Closing it gives focus back to the
        // info button, so remote-control navigation continues from where it was.
        assertTrue(details.findViewById(R.id.btnClosePopup).hasFocus());
        click(details, R.id.btnClosePopup);
        assertEquals(View.GONE, details.findViewById(R.id.infoPopup).getVisibility());
        assertTrue(details.findViewById(R.id.btnInfo).hasFocus());
    }

    @Test
    public void mkvMoviePlaysInVodPlayerWithItsControlsAndStoresThePosition() throws Exception {
        HomeActivity home = login("demo", "demo123");
        // Two minutes are stored, so playback must resume at or past 120000.
        store("vod", "m101", 120000);
        MovieDetails details = (MovieDetails) openFromHome(home, R.id.btnMovies, "The Long Road");
        click(details, R.id.btnPlay);
        VodPlayer player = open(next(details));
        waitPlaying(player);
        MediaPlayer vlc = vlc(player);
        assertTrue(vlc.getTime() >= 120000);
        assertEquals("720P", text(player, R.id.txtInfoRes));
        assertEquals("Audio: English", text(player, R.id.txtInfoAudio));
        assertEquals("Subtitles: OFF", text(player, R.id.txtInfoSubs));

        click(player, R.id.nextRes);
        // The alert appears at once. The two seconds passed next let the stream switch, and the
        // time must not go back to zero.
        assertEquals("Changing resolution: 1080", text(player, R.id.textAlert));
        long before = vlc.getTime();
        pass(2000);
        waitPlaying(player);
        assertEquals("1080P", text(player, R.id.txtInfoRes));
        assertTrue(vlc.getTime() >= before);

        click(player, R.id.audioNext);
        assertEquals("Changing Audio: Thai", text(player, R.id.textAlert));
        assertEquals("Audio: Thai", text(player, R.id.txtInfoAudio));
        // A language picked from the list is where the next step starts
        click(player, R.id.audioList);
        // Picking English, row 0, from the list means the next step lands on Thai again instead of
        // wrapping from where stepping last stopped.
        clickRow((ListView) player.findViewById(R.id.listAudio), 0);
        assertEquals("Audio: English", text(player, R.id.txtInfoAudio));
        click(player, R.id.audioNext);
        assertEquals("Audio: Thai", text(player, R.id.txtInfoAudio));

        // The TrackDescription constructor is not public, so it is called through reflection. The
        // player's subtitle tracks become id -1 "Disable", then English, then Thai.
        Constructor<MediaPlayer.TrackDescription> track = MediaPlayer.TrackDescription.class.getDeclaredConstructor(int.class, String.class);
        track.setAccessible(true);
        setField(vlc, "spuTracks", new MediaPlayer.TrackDescription[]{track.newInstance(-1, "Disable"),
                track.newInstance(3, "Track 1 - [English]"), track.newInstance(4, "Track 2 - [Thai]")});
        // Each press moves one track forward and wraps around. The labels show only the bracketed
        // language, and the -1 "Disable" track shows as OFF.
        for (String subs : new String[]{"English", "Thai", "OFF"}) {
            click(player, R.id.subsNext);
            assertEquals("Subtitles: " + subs, text(player, R.id.txtInfoSubs));
        }

        long t = vlc.getTime();
        click(player, R.id.btnFf);
        // Fast forward adds exactly 30000 and rewind takes the same amount away. For example, t of
        // 150000 goes to 180000 and back to 150000. The checks use exact equality.
        assertEquals(t + 30000, vlc.getTime());
        click(player, R.id.btnFr);
        assertEquals(t, vlc.getTime());

        SeekBar volume = player.findViewById(R.id.volBar);
        int v = volume.getProgress();
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // One volume-up key press raises both the on-screen bar and the music stream volume by one
        // step.
        assertEquals(v + 1, volume.getProgress());
        assertEquals(v + 1, ((AudioManager) player.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        for (String ar : new String[]{"16:9", "4:3", "FIT", "AUTO"}) {
            // Each click moves to the next aspect-ratio mode, and the label shows the mode just
            // chosen.
            click(player, R.id.textView99);
            assertEquals("Aspect Ratio: " + ar, text(player, R.id.textView99));
        }

        click(player, R.id.btnNext);
        assertEquals("Chapter 2", text(player, R.id.textAlert));
        click(player, R.id.btnPrev);
        assertEquals("Chapter 1", text(player, R.id.textAlert));
        // The media next and previous keys change the chapter in the same way as the on-screen
        // buttons.
        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("Chapter 2", text(player, R.id.textAlert));
        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals("Chapter 1", text(player, R.id.textAlert));

        while (!player.isFinishing()) player.onBackPressed();
        // The time is read after the player has closed, and the server must then hold exactly that
        // value. The details bar opened afterwards must show it too.
        String stopped = String.valueOf(vlc.getTime());
        waitFor(() -> stopped.equals(lastpos("vod", "m101")));
        MovieDetails again = (MovieDetails) openFromHome(home, R.id.btnMovies, "The Long Road");
        assertEquals(Integer.parseInt(stopped), ((SeekBar) again.findViewById(R.id.barProgress)).getProgress());
    }

    @Test
    public void mp4MoviePlaysInVodPlayer2FromTheStoredPosition() {
        HomeActivity home = login("demo", "demo123");
        store("vod", "m102", 45000);
        MovieDetails details = (MovieDetails) openFromHome(home, R.id.btnMovies, "Quiet Harbour");
        click(details, R.id.btnPlay);
        // The mp4 movie opens VodPlayer2, which uses a VideoView, instead of the VLC-based
        // VodPlayer.
        VodPlayer2 player = open(next(details));
        ShadowVideoView video = shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView));
        waitFor(() -> video.getVideoURIString() != null);
        assertEquals("https://media.service.example/vod/m102_720p.mp4", video.getVideoURIString());
        video.getOnPreparedListener().onPrepared(null);
        // Once prepared, the video starts from the 45000 stored earlier.
        assertEquals(45000, ((android.widget.VideoView) player.findViewById(R.id.videoView)).getCurrentPosition());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        ((android.widget.VideoView) player.findViewById(R.id.videoView)).seekTo(61000);
        player.onBackPressed();
        assertTrue(player.isFinishing());
        waitFor(() -> "61000".equals(lastpos("vod", "m102")));
    }

    @Test
    public void externalPlayerGetsTheMxUrlAndPositionOrTheStorePage() {
        HomeActivity home = login("demo", "demo123");
        // The flag is static and set on HomeActivity itself. While it is true, play hands the
        // video to an outside player.
        HomeActivity.extplayer = true;
        store("vod", "m103", 5000);
        MovieDetails details = (MovieDetails) openFromHome(home, R.id.btnMovies, "Star Runner");
        click(details, R.id.btnPlay);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please install MX Player", ShadowToast.getTextOfLatestToast());
        // When the MX package is missing, play shows a toast and opens the store page for it
        // instead.
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", next(details).getData().toString());

        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
        // Clears the store-page intent, so the check below sees only the player launch.
        shadowOf(details).clearNextStartedActivities();
        click(details, R.id.btnPlay);
        waitFor(() -> shadowOf(details).peekNextStartedActivityForResult() != null);
        Intent play = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals("https://media.service.example/vod/m103_720p.mkv", play.getData().toString());
        assertEquals("com.mxtech.videoplayer.ad.ActivityScreen", play.getComponent().getClassName());
        // The outside player is told to start at the 5000 stored above.
        assertEquals(5000, play.getIntExtra("position", -1));
        // A RESULT_OK carrying position 77000 must make the details screen store 77000.
        shadowOf(details).receiveResult(play, Activity.RESULT_OK, new Intent().putExtra("position", 77000));
        waitFor(() -> "77000".equals(lastpos("vod", "m103")));
        // A player closed without a result leaves the position as it was
        shadowOf(details).receiveResult(play, Activity.RESULT_CANCELED, null);
        waitFor(() -> true);
        assertEquals("77000", lastpos("vod", "m103"));
    }

    @Test
    public void withoutTheServerDetailsOpenAndPlaySaysItCannot() {
        HomeActivity home = login("demo", "demo123");
        HomeActivity.extplayer = true;
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
        // The movie is chosen while the server is reachable. Only opening the screen and pressing
        // play happen offline.
        Intent chosen = chooseFromHome(home, R.id.btnMovies, "Star Runner");
        offline(() -> {
            MovieDetails details = open(chosen);
            GridView related = details.findViewById(R.id.gridView);
            waitFor(() -> related.getAdapter() != null);
            // With no status answer, the favourite button keeps its "Add" label.
            assertEquals("Add to Favourites", text(details, R.id.btnFav));
            shadowOf(details).clearNextStartedActivities();
            click(details, R.id.btnPlay);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Can't play this video", ShadowToast.getTextOfLatestToast());
            // Offline, play gives a toast and starts no player.
            assertNull(shadowOf(details).getNextStartedActivityForResult());
        });
    }

    @Test
    public void privateMoviesNeedThePinAndUseTheirOwnUrls() throws Exception {
        HomeActivity home = login("demo", "demo123");
        click(home, R.id.btnPrivate);
        Intent pinIntent = next(home);
        assertEquals("vod", pinIntent.getStringExtra("from"));
        PinActivity pin = open(pinIntent);
        // A wrong PIN shows the error text, clears the field and keeps the screen open. The right
        // PIN, 1234, finishes it.
        type(pin, R.id.editText, "0000");
        click(pin, R.id.button2);
        waitFor(() -> pin.findViewById(R.id.textView44).getVisibility() == View.VISIBLE);
        assertEquals("", text(pin, R.id.editText));
        assertFalse(pin.isFinishing());
        type(pin, R.id.editText, "1234");
        click(pin, R.id.button2);
        waitFor(pin::isFinishing);

        MovieDetails details = (MovieDetails) openFromHome(home, R.id.btnPrivate, "Midnight Club");
        // The private list holds only these two titles, and the details screen hides the favourite
        // and trailer buttons.
        assertEquals(Arrays.asList("Midnight Club", "Red Room"), rows((GridView) home.findViewById(R.id.gridView)));
        assertEquals(View.GONE, details.findViewById(R.id.btnFav).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.btnTrailer).getVisibility());
        GridView related = details.findViewById(R.id.gridView);
        waitFor(() -> related.getAdapter() != null);
        assertEquals(Arrays.asList("Midnight Club", "Red Room"), rows(related));

        click(details, R.id.btnPlay);
        VodPlayer player = open(next(details));
        waitPlaying(player);
        while (!player.isFinishing()) player.onBackPressed();
        String stopped = String.valueOf(vlc(player).getTime());
        // Positions for private movies are stored under the "xxx" section, not "vod".
        waitFor(() -> stopped.equals(lastpos("xxx", "p201")));

        HomeActivity.extplayer = true;
        PackageInfo mx = new PackageInfo();
        // Only the "pro" MX package is installed here, and the hand-off still happens with the
        // private stream's own URL.
        mx.packageName = "com.mxtech.videoplayer.pro";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
        shadowOf(details).clearNextStartedActivities();
        click(details, R.id.btnPlay);
        waitFor(() -> shadowOf(details).peekNextStartedActivityForResult() != null);
        Intent play = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals("https://media.service.example/xxx/p201_720p.mkv", play.getData().toString());
        shadowOf(details).receiveResult(play, Activity.RESULT_OK, new Intent().putExtra("position", 9000));
        waitFor(() -> "9000".equals(lastpos("xxx", "p201")));
    }

    /**
     * Opens the player straight on an episode of season 1 of s301, skipping the details screens.
     * The episode number is passed as text.
     */
    static VodPlayer episode(Activity from, String number) {
        return open(new Intent(from, VodPlayer.class).putExtra("is_serie", true).putExtra("movie_code", "s301")
                .putExtra("movie_name_en", "Harbour Lights").putExtra("movie_audio", "English,Thai").putExtra("movie_subtitles", "English,Thai")
                .putExtra("available_res", "480,720,1080").putExtra("serie_season", "1").putExtra("serie_episode", number));
    }

    @Test
    public void seriesOpenSeasonsThenEpisodesThenThePlayer() {
        HomeActivity home = login("demo", "demo123");
        SerieDetails serie = (SerieDetails) openFromHome(home, R.id.btnSeries, "Harbour Lights");
        assertEquals(Arrays.asList("Harbour Lights", "Code Nine"), rows((GridView) home.findViewById(R.id.gridView)));
        assertEquals("2022 / UK / Coast TV / PG", text(serie, R.id.txtMovDet));
        assertEquals("Nora Hale", text(serie, R.id.txtDirector));
        GridView seasons = serie.findViewById(R.id.gridView);
        assertEquals(Arrays.asList("Season 1", "Season 2"), rows(seasons));
        clickRow(seasons, 0);
        Intent episodesIntent = next(serie);
        // The seasons grid passes the chosen season as the text "1".
        assertEquals("1", episodesIntent.getStringExtra("selected_season"));
        SerieEpisodes episodes = open(episodesIntent);
        ListView list = episodes.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        // Episodes are listed as "number. title". Row 1 is episode 2, which the player title shows
        // as S1E2.
        assertEquals(Arrays.asList("1. Arrival", "2. The Storm", "3. Low Tide"), rows(list));
        clickRow(list, 1);
        VodPlayer player = open(next(episodes));
        assertEquals("Harbour Lights S1E2", text(player, R.id.txtTitle));
        waitPlaying(player);
    }

    @Test
    public void nextAndPreviousEpisodeFollowTheServersCheck() throws Exception {
        HomeActivity home = login("demo", "demo123");
        VodPlayer second = episode(home, "2");
        click(second, R.id.btnNext);
        // Next on episode 2 finishes this player and starts episode 3.
        waitFor(second::isFinishing);
        assertEquals("3", next(second).getStringExtra("serie_episode"));

        VodPlayer again = episode(home, "2");
        again.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        waitFor(again::isFinishing);
        assertEquals("1", next(again).getStringExtra("serie_episode"));

        VodPlayer lost = episode(home, "2");
        waitPlaying(lost);
        offline(() -> {
            click(lost, R.id.btnNext);
            waitFor(lost::isFinishing);
        });
        // Offline, next still finishes the player but starts nothing, because the server's check
        // could not answer.
        assertNull(next(lost));

        VodPlayer last = episode(home, "3");
        last.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        waitFor(last::isFinishing);
        // Episode 3 is the last one, so next finishes the player without starting another.
        assertNull(next(last));

        VodPlayer ending = episode(home, "3");
        waitPlaying(ending);
        // Sets the length 35 seconds past the current time, so the episode soon reaches its end.
        // Because episode 3 is the last one, the player finishes with "Season Finished".
        setField(vlc(ending), "length", vlc(ending).getTime() + 35000);
        waitFor(() -> {
            pass(1000);
            return ending.isFinishing();
        });
        assertEquals("Season Finished", ShadowToast.getTextOfLatestToast());
        // The position at the moment the season ended, at most one clock step before now
        long stopped = vlc(ending).getTime();
        // The check allows at most 1000 ms between the stored position and the time read above,
        // one clock step of waitPlaying.
        waitFor(() -> stopped - Long.parseLong(ask(HomeActivity.apiEntryPoint + "series/play/?serie_code=s301&serie_season=1&serie_episode=3&res=auto&user_loggedsession="
                + session(), "movie", "lastpos")) <= 1000);
    }

    @Test
    public void playerLeftOrFailingWhileLoadingPlaysNothingAndAsksNothing() throws Exception {
        login("demo", "demo123");
        Intent movie = new Intent(HomeActivity.activity, VodPlayer.class).putExtra("movie_code", "m101").putExtra("movie_name_en", "The Long Road")
                .putExtra("movie_audio", "English").putExtra("movie_subtitles", "English").putExtra("available_res", "720");
        // The play request runs on the serial executor: a task ahead of it holds it back until
        // the user has left, and a task behind it tells when its answer is posted
        CountDownLatch leaving = new CountDownLatch(1), requested = new CountDownLatch(1);
        // This task blocks the serial executor until the latch is released, so the play request
        // queued behind it cannot run yet.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                leaving.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        VodPlayer left = open(movie);
        // The player is paused and stopped while its request is still held back.
        controllers.get(left).pause().stop();
        leaving.countDown();
        // This task runs only after the play request's task, so when the latch opens the answer
        // has been handled.
        AsyncTask.SERIAL_EXECUTOR.execute(requested::countDown);
        assertTrue(requested.await(20, TimeUnit.SECONDS));
        // Even after 11 seconds, the player that was left has played nothing and shown no dialog.
        pass(11000);
        assertEquals(0, vlc(left).getTime());
        assertNull(ShadowAlertDialog.getLatestDialog());

        offline(() -> {
            // Offline, a player that cannot load finishes itself with a toast.
            VodPlayer failing = open(movie);
            waitFor(failing::isFinishing);
            assertEquals("Can't play this video", ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void aCrashOnAnyThreadOpensTheErrorScreenAndEndsTheProcess() throws Exception {
        VodPlayer player = episode(login("demo", "demo123"), "1");
        // The exception is thrown on a new thread, not on the main thread, so it reaches the
        // uncaught-exception handling for other threads.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        // Joining waits until the thread has died, so the error screen and the process kill are
        // checked only after the crash has been handled.
        crashing.join();
        assertEquals(ErrorActivity.class.getName(), next(player).getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
