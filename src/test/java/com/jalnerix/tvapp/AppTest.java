package com.jalnerix.tvapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shared by the job tests: starts the backend stand-in once for the test run (it stops with the
 * JVM) and drives the app's screens the way a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static {
        startBackend();
    }

    static synchronized void startBackend() {
        if (backendUp()) return;
        try {
            final Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/backend/Backend.java", "stubs/backend/data.xml", "target/backend.jks")
                    .inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            for (int i = 0; i < 300 && !backendUp(); i++) Thread.sleep(100);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean backendUp() {
        try (Socket s = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Before
    public void resetSettings() {
        // A TV has no touch mode: the remote moves the focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        HomeActivity.private_enabled = "no";
        HomeActivity.sauljustcome = false;
        HomeActivity.extplayer = false;
        HomeActivity.use_rtmp = false;
        HomeActivity.userLastChannel = "";
        HomeActivity.overlayDelay = 5000;
        HomeActivity.vod_default_res = "720";
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
    }

    /** Signs in through the login screen and opens the home screen it starts. */
    static HomeActivity login(String userid, String password) {
        MainActivity main = open(MainActivity.class);
        type(main, R.id.txtUser, userid);
        type(main, R.id.txtPass, password);
        click(main, R.id.btnLogin);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return open(next(main));
    }

    /** What the backend stand-in answers, read the way the app reads it. */
    static String ask(String url, String tag, String field) {
        return ask(url, null, tag, field);
    }

    /** The same for a request that POSTs a form. */
    static String ask(String url, String form, String tag, String field) {
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(parser.getXmlFromUrl(url, form));
        NodeList nl = doc.getElementsByTagName(tag);
        return nl.getLength() == 0 ? null : parser.getValue((Element) nl.item(0), field);
    }

    /** Runs the steps with the servers out of reach, as when the network is down. */
    static void offline(Runnable steps) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            steps.run();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    static String session() {
        return prefs().getString("Session", "");
    }

    /** Runs the main looper and lets background requests finish until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** True once no background task is running or queued, so their answers wait on the main looper. */
    static boolean tasksDone() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Lets time pass on the main looper, as timers and delayed posts need. */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
            controllers.put(c.setup().get(), c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** The user leaves the screen and comes back to it. */
    static void comeBack(Activity a) {
        controllers.get(a).pause().stop().restart().start().resume();
    }

    /** The screen that the activity asked to start next. */
    static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of each row as the adapter draws it (its first text view); none before it has an adapter. */
    static java.util.List<String> rows(AdapterView<?> list) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(firstText(list.getAdapter().getView(i, null, (ViewGroup) list)));
        }
        return rows;
    }

    static String firstText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String text = firstText(((ViewGroup) v).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    static void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, (ViewGroup) list), position, 0);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue(v.performClick());
    }
}
