/*
 * Lets a signed-in user change their PIN; the structure matches the password screen but uses a
 * different endpoint and reply element. onCreate reads the stored session and binds the old, new
 * and repeated PIN fields. button2Click sends only when the new PIN and its repeat match, and
 * callApi puts the session and both encoded codes in the query string. The request runs in a
 * background task, and "result" is read from the "changevipcode" elements. "ok" closes the screen
 * with a toast; anything else is shown in txtErr.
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

public class AccountPinActivity extends Activity {
    TextView txtErr;
    /**
     * txtPass1 is the current PIN, txtPass2 the new one and txtPass3 its repeat.
     */
    EditText txtPass1;
    EditText txtPass2;
    EditText txtPass3;
    /**
     * Session token from preferences; empty when none was stored.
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
        // Default font, installed before setContentView so that inflation uses it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Exo2-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        SharedPreferences tvHome = getSharedPreferences("ihdfiveUserInfo",MODE_PRIVATE);
        userSession = tvHome.getString("Session","");
        setContentView(R.layout.activity_account_pin);

        txtPass1 = findViewById(R.id.txtPass1);
        txtPass2 = findViewById(R.id.txtPass2);
        txtPass3 = findViewById(R.id.txtPass3);
        txtErr = findViewById(R.id.txtErr);

        button2 = findViewById(R.id.button2);
        // Focus-driven look: blue at full opacity when focused, dark at 60% otherwise.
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
     * The error is hidden first, so a message left from an earlier attempt disappears while a new
     * request runs. If the repeat differs, for example "1234" against "1243", nothing is sent.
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
        // Uri.encode escapes each code, so a value containing "&" cannot split into extra
        // parameters.
        final String x = HomeActivity.apiEntryPointSub + "new/user/vipcode/update/?user_loggedsession="+ userSession+"&oldcode="+ Uri.encode(txtPass1.getText().toString())+"&newcode="+Uri.encode(txtPass2.getText().toString());
        // One-slot array passing the parsed result from the worker thread to onPostExecute.
        final String[] pinresult = new String[1];
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(x);
                Document doc = null;
                try{
                    doc = parser.getDomElement(xml);
                }catch (DOMException dom){
                    //Do nothing
                }
                // A DOMException above leaves doc null, so pinresult stays null.
                if(null != doc){

                    NodeList nl = doc.getElementsByTagName("changevipcode");
                    // Each matching element overwrites the slot, so the last "changevipcode"
                    // element decides.
                    for(int i = 0; i <nl.getLength(); i++){
                        Element e = (Element)nl.item(i);
                        pinresult[0] = parser.getValue(e,"result");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // Only the exact "ok" closes the screen; the constant-first check copes with a
                // null result.
                if("ok".equals(pinresult[0])){
                    txtErr.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), "PIN Changed", Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    // Any other result text, as sent by the server, becomes the shown error.
                    txtErr.setText(pinresult[0]);
                    txtErr.setVisibility(View.VISIBLE);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }
}
