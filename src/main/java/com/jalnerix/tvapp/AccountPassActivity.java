/*
 * Lets a signed-in user change their password. attachBaseContext first fixes the screen density
 * from a saved preference, and onCreate then reads the stored session and binds three password
 * fields. button2Click sends only when the new password and its repeat match, and callApi posts
 * the old and new values from a background task. The reply's "changepass" element carries a
 * result: "ok" closes the screen with a toast, and anything else is shown in txtErr.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;


import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AccountPassActivity extends Activity {
    /**
     * Shared error line: hidden at every submit, then shown with either the mismatch text or the
     * server's result.
     */
    TextView txtErr;
    /**
     * txtPass1 holds the current password, txtPass2 the new one and txtPass3 its repeat; only the
     * last two are compared locally.
     */
    EditText txtPass1;
    EditText txtPass2;
    EditText txtPass3;
    /**
     * Session token read in onCreate; it stays empty if none was stored and is still sent as is.
     */
    String userSession = "";
    Button button2;
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        SharedPreferences tvHome = getSharedPreferences("ihdfiveUserInfo",MODE_PRIVATE);
        int scale = tvHome.getInt("screen_scale",240);
        configuration.densityDpi = scale;
        applyOverrideConfiguration(configuration);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets Exo2-Regular as the default font; the wrapper from attachBaseContext applies it as
        // views are inflated, so this must precede setContentView.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Exo2-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        SharedPreferences tvHome = getSharedPreferences("ihdfiveUserInfo",MODE_PRIVATE);
        userSession = tvHome.getString("Session","");
        setContentView(R.layout.activity_account_pass);

        txtPass1 = findViewById(R.id.txtPass1);
        txtPass2 = findViewById(R.id.txtPass2);
        txtPass3 = findViewById(R.id.txtPass3);
        txtErr = findViewById(R.id.txtErr);

        button2 = findViewById(R.id.button2);
        // The button's highlight follows focus: when focused it is blue at full opacity, otherwise
        // dark at 60%.
        button2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    button2.setBackgroundColor(Color.parseColor("#33b5e5"));
                    button2.setAlpha(1);
                }else{

                    button2.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    button2.setAlpha(0.6f);
                }
            }
        });
    }
    /**
     * Compares the strings exactly, so "abc1" and "abc1 " differ; nothing is sent and
     * "pass_not_match" is shown. The old password is not checked locally.
     */
    public void button2Click(View view){
        txtErr.setVisibility(View.INVISIBLE);
        if(txtPass2.getText().toString().equals(txtPass3.getText().toString())){
            callApi();
        }else {
            txtErr.setText("pass_not_match");
            txtErr.setVisibility(View.VISIBLE);
        }
    }
    private void callApi(){
        final String x = HomeActivity.apiEntryPointSub + "new/user/changepass/";
        // The passwords and the session go in the request's body, out of the address and the logs
        final String form = "user_loggedsession="+ userSession+"&oldpassword="+ Uri.encode(txtPass1.getText().toString())+"&newpassword="+Uri.encode(txtPass2.getText().toString());
        // One-slot array so the background method can hand its result to onPostExecute; an
        // anonymous class captures only final locals, so the array stays fixed while its slot
        // changes.
        final String[] changeResult = new String[1];
        // THREAD_POOL_EXECUTOR runs this alongside other AsyncTasks instead of queueing it on the
        // default serial executor.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(x, form);
                Document doc = null;
                try{
                    doc = parser.getDomElement(xml);
                }catch (DOMException dom){
                    //Do nothing
                }
                // A DOMException above leaves doc null, which skips parsing and leaves the result
                // null.
                if(null != doc){
                    NodeList nl = doc.getElementsByTagName("changepass");
                    // If several "changepass" elements arrive, each overwrites the slot, so the
                    // last one wins; with none, the result stays null.
                    for(int i = 0; i <nl.getLength(); i++){
                        Element e = (Element)nl.item(i);
                        changeResult[0] = parser.getValue(e,"result");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // The constant comes first, so a null result fails the test instead of throwing;
                // only the exact "ok" counts, and "OK" would be shown as an error.
                if("ok".equals(changeResult[0])){
                    txtErr.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), "Password Changed", Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    // Any result other than "ok" is the server's own text, and it becomes the
                    // message shown.
                    txtErr.setText(changeResult[0]);
                    txtErr.setVisibility(View.VISIBLE);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }
}
