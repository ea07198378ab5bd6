package com.jalnerix.tvapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): the host's part only. It launches the app the way the launcher
 * does, lets each screen run, follows every activity the app starts and prints each screen's
 * visible texts, until a screen waits for its user.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jalnerix.tvapp");
        Activity screen = open(launch);
        while (screen != null) {
            Intent next = null;
            // A screen that starts nothing within ten seconds of its own time waits for its user.
            for (int i = 0; i < 100 && next == null; i++) {
                waitFor(() -> true);
                pass(100);
                next = next(screen);
            }
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            screen = next == null ? null : open(next);
        }
        System.out.println("== waiting for the user");
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
