/*
 * Checks the splash screen. With the server reachable, it shows the server's message, stores
 * screen_scale, and after three seconds starts the login screen and finishes. With the server out
 * of reach, it still stores screen_scale but does not move on by itself. In that case it waits for
 * a click on the image.
 */
package com.jalnerix.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class IntroActivityTest extends AppTest {

    @Test
    public void showsTheServersSplashThenOpensLoginAfterThreeSeconds() {
        IntroActivity intro = open(IntroActivity.class);
        waitFor(() -> text(intro, R.id.textView58).length() > 0);
        assertEquals("Welcome! New movies every week.", text(intro, R.id.textView58));
        assertTrue(prefs().contains("screen_scale"));
        // 2900 ms starts nothing, and 200 more crosses the three-second mark, so the two checks
        // bracket the delay.
        pass(2900);
        assertNull(next(intro));
        pass(200);
        Intent login = next(intro);
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void withoutTheServerTheSplashWaitsForAClick() {
        offline(() -> {
            IntroActivity intro = open(IntroActivity.class);
            waitFor(() -> prefs().contains("screen_scale"));
            // 3100 ms is past the online delay, so nothing having started shows the screen does
            // not advance on its own while offline.
            pass(3100);
            assertNull(next(intro));
            intro.findViewById(R.id.imageView31).performClick();
            assertEquals(MainActivity.class.getName(), next(intro).getComponent().getClassName());
        });
    }
}
