/*
 * Drives the settings screen after a sign-in and checks each control where its effect lands: in
 * HomeActivity's static fields, in the server's answers, in a VodPlayer or in the intents the
 * screen starts. Every test starts from settings(), which waits for the server's values. List
 * choices go through choose(), which opens the picker, clicks a row and waits for the button text
 * to change. Dialogs and toasts are followed through Robolectric shadows.
 */
package com.jalnerix.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    /**
     * Signs in, opens settings through Home's button and returns only once the overlay delay field
     * has text, which the tests take as the server's settings being shown.
     */
    SettingsActivity settings() {
        HomeActivity home = login("anna", "anna2026");
        click(home, R.id.btnSettings);
        SettingsActivity settings = open(next(home));
        waitFor(() -> text(settings, R.id.textView50).length() > 0);
        return settings;
    }

    @Test
    public void showsTheUsersSettingsFromTheServer() {
        SettingsActivity settings = settings();
        assertEquals("TV Quality: 720P", text(settings, R.id.btnTvRes));
        assertEquals("TV Server: 1", text(settings, R.id.btnTvServer));
        assertEquals("VOD Quality: 720P", text(settings, R.id.btnVodRes));
        assertEquals("VOD Server: 1", text(settings, R.id.btnVodServer));
        assertEquals("Audio: English", text(settings, R.id.btnVodAudio));
        assertEquals("Subtitles: English", text(settings, R.id.btnVodSub));
        assertEquals("5", text(settings, R.id.textView50));
    }

    /**
     * Each picker is its own activity, and the row click must finish it. Settings is resumed
     * before its button text is polled, since the new choice is expected to appear once the screen
     * is back.
     */
    void choose(SettingsActivity settings, int button, int row, int shownOn, String shown) {
        click(settings, button);
        android.app.Activity list = open(next(settings));
        clickRow((ListView) list.findViewById(R.id.listView), row);
        waitFor(list::isFinishing);
        comeBack(settings);
        waitFor(() -> text(settings, shownOn).equals(shown));
    }

    @Test
    public void eachListStoresTheChoiceAndTheScreenShowsIt() {
        SettingsActivity settings = settings();
        // Row indexes start at 0, so row 3 is the fourth entry of the TV quality list, which is
        // expected to read 1080P.
        choose(settings, R.id.btnTvRes, 3, R.id.btnTvRes, "TV Quality: 1080P");
        choose(settings, R.id.btnTvServer, 1, R.id.btnTvServer, "TV Server: 2");
        choose(settings, R.id.btnVodServer, 2, R.id.btnVodServer, "VOD Server: 3");
        choose(settings, R.id.btnVodAudio, 0, R.id.btnVodAudio, "Audio: Thai");
        choose(settings, R.id.btnVodSub, 0, R.id.btnVodSub, "Subtitles: Thai");
        choose(settings, R.id.btnVodRes, 1, R.id.btnVodRes, "VOD Quality: 480P");
        assertEquals("480", HomeActivity.vod_default_res);
        // The server must also know the TV choice: a live play request with q=auto for channel
        // news24 must come back as the 1080p stream.
        assertEquals("https://media.service.example/live/news24_1080p.m3u8",
                ask(HomeActivity.apiEntryPoint + "tv/ch/play/?q=auto&c=news24&user_loggedsession=" + session(), "channel", "clear_url"));

        // The player starts at the new default
        VodPlayer player = open(new Intent(settings, VodPlayer.class).putExtra("movie_code", "m101").putExtra("movie_name_en", "The Long Road")
                .putExtra("movie_audio", "English,Thai").putExtra("movie_subtitles", "English,Thai").putExtra("available_res", "360,480,720,1080"));
        // No resolution is asked for and 480 is among the available ones, so the player is
        // expected to open at the 480 default chosen above.
        waitFor(() -> text(player, R.id.txtInfoRes).equals("480P"));
        // Puts all six settings back to the values showsTheUsersSettingsFromTheServer expects
        // (720, server 1, English). A server that keeps settings between tests then starts the
        // next test from the same point.
        for (String[] reset : new String[][]{{"tvres", "res=720"}, {"tvserver", "server=1"}, {"vodserver", "server=1"}, {"vodres", "res=720"},
                {"preflang", "lang=English"}, {"prefsub", "lang=English"}}) {
            ask(HomeActivity.apiEntryPoint + "settings/" + reset[0] + "/set/?user_loggedsession=" + session() + "&" + reset[1], "result", "result");
        }
    }

    @Test
    public void switchesFlipTheirSettingAndTheExternalPlayerChangesPlay() {
        SettingsActivity settings = settings();
        int[] switches = {R.id.switchRtmp, R.id.switchLivePause, R.id.switchMx, R.id.switchPlayerClassic, R.id.switchExtPlayer};
        for (int id : switches) {
            assertFalse(((Switch) settings.findViewById(id)).isChecked());
            click(settings, id);
        }
        assertTrue(HomeActivity.use_rtmp && HomeActivity.livepause && HomeActivity.mxplayer && HomeActivity.classicplayer && HomeActivity.extplayer);
        // A fresh settings screen must show all five switches on, so the state outlives the
        // screen. Clicking them again leaves every flag off, as the test found it.
        SettingsActivity again = open(SettingsActivity.class);
        for (int id : switches) {
            assertTrue(((Switch) again.findViewById(id)).isChecked());
            click(again, id);
        }
        assertFalse(HomeActivity.use_rtmp || HomeActivity.livepause || HomeActivity.mxplayer || HomeActivity.classicplayer || HomeActivity.extplayer);
    }

    @Test
    public void savingTheRecordingCommandKeepsItAndCloses() {
        SettingsActivity settings = settings();
        // The leading space is part of the expected value, so the saved command must not be
        // trimmed.
        type(settings, R.id.txtFfmpeg, " -c copy");
        // Here btnSpeedtest acts as the save button: it stores the command in
        // SettingsActivity.ffmpegCmd and closes the screen.
        click(settings, R.id.btnSpeedtest);
        assertEquals(" -c copy", SettingsActivity.ffmpegCmd);
        assertTrue(settings.isFinishing());
        assertEquals(" -c copy", text(open(SettingsActivity.class), R.id.txtFfmpeg));
    }

    @Test
    public void overlayDelayMovesBySecondsNotBelowOne() {
        SettingsActivity settings = settings();
        // The delay starts at 5 seconds and button9 adds one, giving 6.
        click(settings, R.id.button9);
        assertEquals("6", text(settings, R.id.textView50));
        // Eight presses of button3 would give 6 - 8 = -2, but the value stops at 1, which is
        // stored as 1000 ms.
        for (int i = 0; i < 8; i++) click(settings, R.id.button3);
        assertEquals("1", text(settings, R.id.textView50));
        assertEquals(1000, HomeActivity.overlayDelay);
        // Back to 2 seconds, so the player overlay must still show at 1900 ms and be hidden by
        // 2100 ms.
        click(settings, R.id.button9);

        VodPlayer player = open(new Intent(settings, VodPlayer.class).putExtra("movie_code", "m101").putExtra("movie_name_en", "The Long Road")
                .putExtra("movie_audio", "English").putExtra("movie_subtitles", "English").putExtra("available_res", "720"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.playerOverlay).getVisibility());
        pass(1900);
        assertEquals(View.VISIBLE, player.findViewById(R.id.playerOverlay).getVisibility());
        pass(200);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.playerOverlay).getVisibility());
    }

    @Test
    public void updateListsTheChangelogAndDownloadsOnOk() {
        SettingsActivity settings = settings();
        click(settings, R.id.btnUpdate);
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Faster guide\nNew sport section"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertNull(next(settings));
        assertFalse(HomeActivity.app_is_updated);

        click(settings, R.id.btnUpdate);
        // getLatestDialog still returns the cancelled dialog until a new one is shown, so the wait
        // compares identity with it.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(settings::isFinishing);
        Intent install = next(settings);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "download/app.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertTrue(apk.length() > 0);
    }

    @Test
    public void failedUpdateCheckOrDownloadSaysSoAndInstallsNothing() {
        SettingsActivity settings = settings();
        // With the network off the version check fails, so only an error toast appears and no
        // changelog dialog.
        offline(() -> {
            click(settings, R.id.btnUpdate);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        });
        assertEquals("Update error!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());

        click(settings, R.id.btnUpdate);
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        offline(() -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The newest dialog right after OK is taken as the download's progress dialog, and the
            // wait ends when it closes.
            android.app.Dialog progress = ShadowDialog.getLatestDialog();
            waitFor(() -> !progress.isShowing());
        });
        // Two toasts are expected, one from the failed check and one from the failed download. No
        // install intent is started and settings stays open.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(next(settings));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void feedbackIsSentOrTheServersAnswerShown() {
        SettingsActivity settings = settings();
        click(settings, R.id.button14);
        FeedbackActivity feedback = open(next(settings));
        // An empty message is refused with the server's text and the screen stays open. A real
        // message closes it with a Thank you toast.
        click(feedback, R.id.button2);
        waitFor(() -> text(feedback, R.id.txtErr).length() > 0);
        assertEquals("The message is empty", text(feedback, R.id.txtErr));
        assertFalse(feedback.isFinishing());
        type(feedback, R.id.editText, "More cartoons please");
        click(feedback, R.id.button2);
        waitFor(feedback::isFinishing);
        assertEquals("Thank you", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vipLockOpensThePinScreenAndLocksAgain() {
        SettingsActivity settings = settings();
        assertEquals("VIP OFF", text(settings, R.id.btnPin));
        click(settings, R.id.btnPin);
        // Turning VIP on goes through the PIN screen, opened with from set to tv.
        Intent pinIntent = next(settings);
        assertEquals("tv", pinIntent.getStringExtra("from"));
        PinActivity pin = open(pinIntent);
        type(pin, R.id.editText, "9876");
        click(pin, R.id.button2);
        waitFor(pin::isFinishing);
        comeBack(settings);
        assertEquals("VIP ON", text(settings, R.id.btnPin));
        // Turning VIP off needs no PIN: the label flips at once, private_enabled becomes no and no
        // screen is started.
        click(settings, R.id.btnPin);
        assertEquals("VIP OFF", text(settings, R.id.btnPin));
        assertEquals("no", HomeActivity.private_enabled);
        assertNull(next(settings));
    }
}
