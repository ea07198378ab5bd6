/*
 * Places the stored session string on screen as a full-screen system overlay while the service
 * runs, split over two lines and shifted by a random offset. onCreate builds and adds both views,
 * and onDestroy removes them. The service offers no binding.
 */
package com.jalnerix.tvapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

public class OverlayService extends Service {

    LinearLayout oView;
    TextView codeView;
    String userSession = "";

    @Override
    public void onCreate() {
        super.onCreate();
        oView = new LinearLayout(this);

        SharedPreferences userInfo = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        userSession = userInfo.getString("Session", "");

        Random rand = new Random();

        // Each offset is 1 to 500 px and is used as left and top padding, so the text lands in a
        // different spot every time the service is created.
        int rand_int1 = rand.nextInt(500) + 1;
        int rand_int2 = rand.nextInt(500) + 1;

        // Splits at half the length rounded down, so a 9-character session gives 4 then 5
        // characters, and an empty session yields two empty lines.
        String firstHalf = userSession.substring(0, userSession.length() / 2);
        String secondHalf = userSession.substring(userSession.length() / 2, userSession.length());

        codeView = new TextView(this);
        codeView.setText(firstHalf + System.getProperty("line.separator") + secondHalf);
        codeView.setTextColor(Color.WHITE);
        codeView.setPadding(rand_int1, rand_int2, 10, 10);
        codeView.setTextSize(20);

        // Both views share these params: they cover the whole screen and, being not focusable,
        // never take key focus from the app beneath.
        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.addView(oView, mParams);
        wm.addView(codeView, mParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both views were added in onCreate, so both are removed together here.
        if (oView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(oView);
            wm.removeView(codeView);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
