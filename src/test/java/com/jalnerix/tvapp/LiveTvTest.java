/*
 * Exercises live channels, zapping, the PIN for private channels, the watermark, sport matches,
 * the guide and rerun playback through the app's screens against the test server. The checks look
 * at the address handed to the video view and at its recorded state. Helpers read the Robolectric
 * shadow of a screen's video view, wait until it holds a given address, and send a key as a down
 * and up pair. Tests sign in where the server needs a session and fire the prepared listener by
 * hand. They use offline to cut the server off partway through a test. Shared flags on
 * HomeActivity such as use_rtmp and extplayer are set inside tests, and resetSettings clears them
 * before each one.
 */
package com.jalnerix.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class LiveTvTest extends AppTest {

    /**
     * The shadow records the address set on the view and its play state, which the tests read in
     * place of real playback.
     */
    static ShadowVideoView video(Activity a) {
        return shadowOf((VideoView) a.findViewById(R.id.videoView));
    }

    /**
     * The address is set after a background request, so this polls the looper until it appears
     * instead of checking once.
     */
    static void plays(Activity player, String url) {
        waitFor(() -> url.equals(video(player).getVideoURIString()));
    }

    /**
     * Sends a down event then an up event, as one press of a remote key would.
     */
    static void press(View v, int key) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test
    public void homeChannelsOpenThePlayerOnTheServersStream() {
        HomeActivity home = login("demo", "demo123");
        GridView grid = home.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter() != null);
        // The rows come in the server's order. The first row's icon is loaded, which shows the
        // adapter fills images as well as names.
        assertEquals(Arrays.asList("News 24", "Sport One", "Sport Two", "Kids", "Night"), rows(grid));
        assertNotNull(((ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.icon_image)).getDrawable());
        clickRow(grid, 1);
        Intent open = next(home);
        // The channel code travels in the LASTCHANNEL extra. The address played carries 720p, the
        // vod_default_res that resetSettings sets.
        assertEquals("sport1", open.getStringExtra("LASTCHANNEL"));
        TvPlayerActivityNative player = open(open);
        plays(player, "https://media.service.example/live/sport1_720p.m3u8");
        // The view is not really prepared under Robolectric, so the test fires the listener
        // itself.
        video(player).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());

        // With use_rtmp set, the same intent opened again plays the rtmp address instead.
        HomeActivity.use_rtmp = true;
        plays(open(open), "rtmp://media.service.example/live/sport1");
    }

    @Test
    public void zappingSwitchesChannelAndLiveTvRemembersIt() {
        HomeActivity home = login("demo", "demo123");
        // Signing in stores the last channel from the server, and the Live button opens the player
        // on it.
        waitFor(() -> !HomeActivity.userLastChannel.isEmpty());
        assertEquals("news24", HomeActivity.userLastChannel);
        click(home, R.id.btnLive);
        TvPlayerActivityNative player = open(next(home));
        plays(player, "https://media.service.example/live/news24_720p.m3u8");
        ListView list = player.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        // Row 3 is Kids. Zapping swaps the stream in the same player, and the next Live start
        // carries the new channel.
        clickRow(list, 3);
        plays(player, "https://media.service.example/live/kids_720p.m3u8");
        click(home, R.id.btnLive);
        assertEquals("kids", next(home).getStringExtra("LASTCHANNEL"));
    }

    @Test
    public void privateChannelAsksForThePinFromTheRemote() {
        login("demo", "demo123");
        // For the private xxx-night channel, the player asks for the PIN with from set to tv and
        // sets no address until then.
        TvPlayerActivityNative player = open(new Intent(HomeActivity.activity, TvPlayerActivityNative.class).putExtra("LASTCHANNEL", "xxx-night"));
        Intent pinIntent = next(player);
        assertEquals("tv", pinIntent.getStringExtra("from"));
        assertNull(video(player).getVideoURIString());
        PinActivity pin = open(pinIntent);
        // Digits come from the remote. After three the screen stays open, and the fourth finishes
        // it.
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3}) {
            pin.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertEquals("123", text(pin, R.id.editText));
        assertFalse(pin.isFinishing());
        pin.onKeyDown(KeyEvent.KEYCODE_4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
        waitFor(pin::isFinishing);
        // maybetv marks a PIN accepted from the TV side. Coming back to the player then plays the
        // private channel.
        assertEquals("maybetv", HomeActivity.private_enabled);
        comeBack(player);
        plays(player, "https://media.service.example/live/xxx-night_720p.m3u8");
    }

    @Test
    public void watermarkShowsTheSessionWhileThePlayerIsInFront() {
        login("demo", "demo123");
        TvPlayerActivityNative player = open(new Intent(HomeActivity.activity, TvPlayerActivityNative.class).putExtra("LASTCHANNEL", "news24"));
        Application app = RuntimeEnvironment.getApplication();
        // Opening the player starts the overlay service. Robolectric only records that start, so
        // the test builds and creates the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class, started).create();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        String s = session();
        TextView code = service.get().codeView;
        // The watermark is the session split after its 16th character onto two lines. A
        // 24-character session shows 16 characters, a line break, then 8, and the session must
        // hold at least 16 for this check.
        assertEquals(s.substring(0, 16) + System.lineSeparator() + s.substring(16), code.getText().toString());
        assertTrue(code.isAttachedToWindow());

        // Pausing the player stops the service, and destroying the service takes the view off the
        // window.
        controllers.get(player).pause();
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(code.isAttachedToWindow());
    }

    @Test
    public void sportMatchOpensItsTwoChannels() {
        HomeActivity home = login("demo", "demo123");
        // The sport screen is opened from the match named. The home grid lists both matches.
        SportChannelsActivity sport = (SportChannelsActivity) MoviesTest.openFromHome(home, R.id.btnSport, "United v City");
        assertEquals(Arrays.asList("United v City", "Rovers v Albion"), rows((GridView) home.findViewById(R.id.gridView)));
        assertNotNull(((ImageButton) sport.findViewById(R.id.imageButton)).getDrawable());
        // The second button starts the player on the second channel and finishes the sport screen.
        click(sport, R.id.imageButton2);
        assertEquals("sport2", next(sport).getStringExtra("LASTCHANNEL"));
        assertTrue(sport.isFinishing());

        // With extplayer set and that package installed, the first button starts the package for a
        // result, with the stream address as its data.
        HomeActivity.extplayer = true;
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
        SportChannelsActivity again = open(sport.getIntent());
        // Clears the starts left over from opening, so the wait sees only the one the click makes.
        shadowOf(again).clearNextStartedActivities();
        click(again, R.id.imageButton);
        waitFor(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
        Intent play = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals("https://media.service.example/live/sport1_720p.m3u8", play.getData().toString());
        assertEquals("com.mxtech.videoplayer.ad", play.getPackage());
    }

    @Test
    public void guideListsDaysChannelsAndProgrammes() {
        HomeActivity home = login("demo", "demo123");
        click(home, R.id.btnGuide);
        EpgActivity guide = open(next(home));
        ListView days = guide.findViewById(R.id.listView), channels = guide.findViewById(R.id.listView2), programmes = guide.findViewById(R.id.listView3);
        // Seven day rows. Row 6 is six days back and shows that day's weekday name and its dd/MM
        // date, in the default locale.
        assertEquals(7, days.getAdapter().getCount());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -6);
        View last = days.getAdapter().getView(6, null, days);
        assertEquals(new SimpleDateFormat("EEEE").format(c.getTime()), ((TextView) last.findViewById(R.id.row1)).getText().toString());
        assertEquals(new SimpleDateFormat("dd/MM").format(c.getTime()), ((TextView) last.findViewById(R.id.row2)).getText().toString());

        waitFor(() -> channels.getAdapter() != null);
        View first = channels.getAdapter().getView(0, null, channels);
        // Each channel row shows its zap number, 1 for the first, and a loaded thumbnail.
        assertEquals("1", ((TextView) first.findViewById(R.id.txtZap)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.imgThumb)).getDrawable());

        // Row 1 is one day back. Channel 0 has three programmes shown as time then title. Channel
        // 3 has none, so a single placeholder row shows, and clicking it starts nothing.
        clickRow(days, 1);
        clickRow(channels, 0);
        waitFor(() -> programmes.getAdapter() != null);
        assertEquals(Arrays.asList("06:00: Morning News", "09:00: World Report", "20:00: Evening News"), rows(programmes));
        clickRow(channels, 3);
        waitFor(() -> rows(programmes).equals(Arrays.asList("No EPG Data Found")));
        clickRow(programmes, 0);
        assertNull(next(guide));
    }

    @Test
    public void startedProgrammePlaysAsARerunWithItsControls() {
        HomeActivity home = login("demo", "demo123");
        click(home, R.id.btnGuide);
        EpgActivity guide = open(next(home));
        ListView days = guide.findViewById(R.id.listView), channels = guide.findViewById(R.id.listView2), programmes = guide.findViewById(R.id.listView3);
        waitFor(() -> channels.getAdapter() != null);
        clickRow(days, 1);
        clickRow(channels, 0);
        waitFor(() -> rows(programmes).size() == 3);
        // Programme 2 opens the rerun player with the channel, title and start_time. The address
        // played is the archive address built from the channel and start_time.
        clickRow(programmes, 2);
        Intent rerunIntent = next(guide);
        assertEquals("news24", rerunIntent.getStringExtra("LASTCHANNEL"));
        assertEquals("Evening News", rerunIntent.getStringExtra("title_name_tha"));
        RerunPlayerActivity2 rerun = open(rerunIntent);
        plays(rerun, "https://media.service.example/archive/news24/" + rerunIntent.getStringExtra("start_time") + ".m3u8");
        assertEquals("Evening News", text(rerun, R.id.textView4));
        video(rerun).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, video(rerun).getCurrentVideoState());

        View overlay = rerun.findViewById(R.id.overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The controls overlay hides after 5000 ms, the overlayDelay that resetSettings sets. The
        // centre key shows it again.
        pass(5000);
        assertEquals(View.GONE, overlay.getVisibility());
        rerun.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // imageButton3 toggles pause and play. From 60000 ms, imageButton4 moves to 90000 and
        // imageButton2 back to 60000, a step of 30 s each way.
        click(rerun, R.id.imageButton3);
        assertEquals(ShadowVideoView.PAUSE, video(rerun).getCurrentVideoState());
        click(rerun, R.id.imageButton3);
        assertEquals(ShadowVideoView.START, video(rerun).getCurrentVideoState());
        VideoView videoView = rerun.findViewById(R.id.videoView);
        videoView.seekTo(60000);
        click(rerun, R.id.imageButton4);
        assertEquals(90000, videoView.getCurrentPosition());
        click(rerun, R.id.imageButton2);
        assertEquals(60000, videoView.getCurrentPosition());
        // On the seek bar a key acts once, on its press
        SeekBar seekBar = rerun.findViewById(R.id.seekBar);
        // One right press moves 30 s once, from 60000 to 90000, not twice for its down and up
        // events.
        press(seekBar, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(90000, videoView.getCurrentPosition());

        // Each click steps the aspect ratio label through 16:9, 4:3, FIT and AUTO, in this order.
        for (String ar : new String[]{"16:9", "4:3", "FIT", "AUTO"}) {
            click(rerun, R.id.textView9);
            assertEquals("Aspect Ratio: " + ar, text(rerun, R.id.textView9));
        }
        TextView subs = rerun.findViewById(R.id.subs_box);
        float size = subs.getTextSize();
        // Each size button changes the subtitle text size by 2, so plus then minus twice leaves it
        // 2 below the start.
        click(rerun, R.id.subPlus);
        assertEquals(size + 2, subs.getTextSize(), 0.01);
        click(rerun, R.id.subMinus);
        click(rerun, R.id.subMinus);
        assertEquals(size - 2, subs.getTextSize(), 0.01);

        // Each label shows its own list and hides the other two. Clicking the shown list's label
        // again hides it.
        int[][] lists = {{R.id.textView5, R.id.listView4}, {R.id.textView7, R.id.listView2}, {R.id.textView10, R.id.listView3}};
        for (int[] pair : lists) {
            click(rerun, pair[0]);
            for (int[] other : lists) {
                assertEquals(other == pair ? View.VISIBLE : View.GONE, rerun.findViewById(other[1]).getVisibility());
            }
        }
        click(rerun, R.id.textView10);
        assertEquals(View.GONE, rerun.findViewById(R.id.listView3).getVisibility());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Back on the seek bar only hides the overlay and keeps the screen open. Back on the
        // activity then finishes it.
        press(seekBar, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(rerun.isFinishing());

        rerun.onBackPressed();
        assertTrue(rerun.isFinishing());
    }

    @Test
    public void rerunWithoutAStreamSaysSoAndCloses() {
        // No session: the server answers with no stream
        RerunPlayerActivity2 rerun = open(new Intent(RuntimeEnvironment.getApplication(), RerunPlayerActivity2.class)
                .putExtra("LASTCHANNEL", "news24").putExtra("start_time", "0").putExtra("TYPE", "tv").putExtra("CODE", "news24"));
        // With no session stored, the server gives no stream, so the player shows the toast and
        // finishes.
        waitFor(rerun::isFinishing);
        assertEquals("Can't play this video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serieRerunAsksTheServerForTheEpisodeBesideItsOwn() {
        login("demo", "demo123");
        Intent serie = new Intent(HomeActivity.activity, RerunPlayerActivity2.class).putExtra("LASTCHANNEL", "news24")
                .putExtra("start_time", "0").putExtra("TYPE", "serie").putExtra("CODE", "s301").putExtra("SEASON", "1");
        // For episode 3, imageButton5 finishes the player.
        RerunPlayerActivity2 last = open(new Intent(serie).putExtra("EPISODE", "3"));
        plays(last, "https://media.service.example/archive/news24/0.m3u8");
        click(last, R.id.imageButton5);
        waitFor(last::isFinishing);
        // Without an answer from the server the player closes
        for (int button : new int[]{R.id.imageButton1, R.id.imageButton5}) {
            // A new player is opened for each button, because the previous click finished the old
            // one.
            RerunPlayerActivity2 rerun = open(new Intent(serie).putExtra("EPISODE", "2"));
            plays(rerun, "https://media.service.example/archive/news24/0.m3u8");
            offline(() -> {
                click(rerun, button);
                waitFor(rerun::isFinishing);
            });
        }
    }
}
