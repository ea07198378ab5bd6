/*
 * Covers sign-in and sign-out against the server. It checks the session and noautologin preference
 * a login leaves, automatic sign-in on a later start, password reset, being pushed out by a newer
 * login elsewhere, logout from settings, and detail screens opened without a session. Screens are
 * followed through the intents they start, read with next(), and server state is checked directly
 * with ask().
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

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    @Test
    public void loginStoresTheSessionAndOpensHome() {
        HomeActivity home = login("demo", "demo123");
        assertEquals(32, session().length());
        // noautologin "no" is what lets a later start sign in by itself, as the next test shows.
        assertEquals("no", prefs().getString("noautologin", ""));
        assertEquals(home, HomeActivity.activity);
    }

    @Test
    public void wrongPasswordShowsTheServersAnswerAndStays() {
        MainActivity main = open(MainActivity.class);
        type(main, R.id.txtUser, "demo");
        type(main, R.id.txtPass, "nope");
        click(main, R.id.btnLogin);
        waitFor(() -> text(main, R.id.txtErr).length() > 0);
        assertEquals("Wrong user id or password", text(main, R.id.txtErr));
        assertFalse(main.isFinishing());
        assertNull(next(main));
    }

    @Test
    public void storedCredentialsSignInByThemselvesUnlessLoggedOut() {
        login("demo", "demo123");
        MainActivity again = open(MainActivity.class);
        // With stored credentials, a new start screen finishes on its own and opens Home.
        waitFor(() -> again.isFinishing());
        assertEquals(HomeActivity.class.getName(), next(again).getComponent().getClassName());

        // noautologin "yes" stops that: a second later the screen is still open, with the user id
        // filled in.
        prefs().edit().putString("noautologin", "yes").commit();
        MainActivity waiting = open(MainActivity.class);
        pass(1000);
        waitFor(() -> true);
        assertFalse(waiting.isFinishing());
        assertEquals("demo", text(waiting, R.id.txtUser));
    }

    @Test
    public void forgottenPasswordChecksUserAndContact() {
        MainActivity main = open(MainActivity.class);
        click(main, R.id.btnForgot);
        ForgetPassActivity forget = open(next(main));
        type(forget, R.id.editText6, "demo");
        type(forget, R.id.editText7, "someone@example.com");
        click(forget, R.id.button2);
        waitFor(() -> text(forget, R.id.txtErr).length() > 0);
        assertEquals("User id and contact do not match", text(forget, R.id.txtErr));
        assertFalse(forget.isFinishing());

        type(forget, R.id.editText7, "demo@example.com");
        click(forget, R.id.button2);
        waitFor(() -> forget.isFinishing());
        assertEquals("SUCCESS", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewerLoginElsewhereEndsThisOneAfterTheCountdown() {
        HomeActivity home = login("anna", "anna2026");
        String mine = session();
        // A second login of the same user goes through the API, with the password kept out of the
        // address. This makes the session saved above the older one.
        ask(HomeActivity.apiEntryPointSub + "new/user/login/?appversion=10&userid=anna", "password=anna2026", "login", "result");
        // Once Home is resumed it must start an alert whose msg extra holds a logged| prefix and a
        // reason; the alert screen shows only the reason.
        comeBack(home);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent alertIntent = next(home);
        assertEquals("logged|Your account has been signed in on another device", alertIntent.getStringExtra("msg"));
        LoggedAlert alert = open(alertIntent);
        assertEquals("Your account has been signed in on another device", text(alert, R.id.textView61));

        // Ten seconds later the countdown ends: the alert and Home close, the start screen opens,
        // automatic sign-in is switched off, and the old session's check message turns empty.
        pass(10000);
        waitFor(() -> alert.isFinishing());
        assertTrue(home.isFinishing());
        assertEquals(MainActivity.class.getName(), next(alert).getComponent().getClassName());
        assertEquals("yes", prefs().getString("noautologin", ""));
        waitFor(() -> "".equals(ask(HomeActivity.apiEntryPoint + "user/check/?user_loggedsession=" + mine, "check", "msg")));
    }

    @Test
    public void cancelKeepsTheSession() {
        HomeActivity home = login("anna", "anna2026");
        LoggedAlert alert = open(new Intent(home, LoggedAlert.class).putExtra("msg", "logged|elsewhere"));
        HomeActivity.sauljustcome = true;
        click(alert, R.id.btncancel);
        pass(11000);
        assertTrue(alert.isFinishing());
        assertFalse(home.isFinishing());
        assertFalse(HomeActivity.sauljustcome);
        assertEquals("no", prefs().getString("noautologin", ""));
        assertNull(next(alert));
    }

    @Test
    public void logoutFromSettingsAsksFirst() {
        HomeActivity home = login("demo", "demo123");
        String mine = session();
        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, R.id.button15);
        // Logout is confirmed in a dialog, and its negative button must leave both screens open.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertFalse(home.isFinishing());
        assertFalse(settings.isFinishing());

        click(settings, R.id.button15);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> home.isFinishing());
        assertTrue(settings.isFinishing());
        assertEquals("yes", prefs().getString("noautologin", ""));
        Intent main;
        // Logout may start more than one activity, so intents are taken off in order until the one
        // for MainActivity turns up.
        do {
            main = next(settings);
        } while (main != null && !main.getComponent().getClassName().equals(MainActivity.class.getName()));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The server must then refuse the old session with Session not valid.
        waitFor(() -> "Session not valid".equals(ask(HomeActivity.apiEntryPointSub + "users/points/get/?user_loggedsession=" + mine, "error", "result")));
    }

    @Test
    public void detailsWithoutASessionOpenTheErrorScreen() {
        for (Class<?> details : new Class<?>[]{MovieDetails.class, SerieDetails.class}) {
            // HomeActivity.activity is used as the context when an earlier test left one;
            // otherwise the application is used.
            Intent i = new Intent(HomeActivity.activity == null ? org.robolectric.RuntimeEnvironment.getApplication() : HomeActivity.activity, details)
                    .putExtra("movie_youtubeid", "na").putExtra("movie_imdbrating", "7").putExtra("movie_runtime", "NA")
                    .putExtra("lastpos", "0").putExtra("serie_imdbrating", "7").putExtra("serie_seasons", "1");
            android.app.Activity screen = open(i);
            // With no session, each details screen must start ErrorActivity. Its button returns to
            // sign-in and clears the task, so no older screen is left behind.
            Intent error = next(screen);
            assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
            ErrorActivity errorScreen = open(error);
            click(errorScreen, R.id.button2);
            Intent main = next(errorScreen);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        }
    }
}
