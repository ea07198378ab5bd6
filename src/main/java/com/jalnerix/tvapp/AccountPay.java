/*
 * Redeems a code typed into editText5 through one of two payment endpoints, chosen by the "mode"
 * extra of the starting intent. onCreate reads the stored session and shows img1 for "tm" or img2
 * otherwise. button2Click goes straight to callApi, which builds a query address holding the
 * session and the encoded code. It then fetches and parses the reply off the main thread and reads
 * "result" from the "udata" elements. "ok" closes the screen with a toast; any other result is
 * shown in txtErr.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;


import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AccountPay extends Activity {
    Button button2;
    /**
     * Error line, shown only when the server's result is not "ok".
     */
    TextView txtErr;
    EditText editText5;
    ImageView img1;
    ImageView img2;
    /**
     * Session token from preferences; empty when none was stored, and sent regardless.
     */
    String userSession = "";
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
        // Default font for inflated text, set before setContentView so that the layout picks it
        // up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Exo2-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        SharedPreferences tvHome = getSharedPreferences("ihdfiveUserInfo",MODE_PRIVATE);
        userSession = tvHome.getString("Session","");
        setContentView(R.layout.activity_account_pay);
        img1 = findViewById(R.id.img1);
        img2 = findViewById(R.id.img2);
        txtErr = findViewById(R.id.txtErr);
        button2 = findViewById(R.id.button2);
        editText5 = findViewById(R.id.editText5);
        // The highlight follows focus: blue and opaque when focused, dark at 60% otherwise.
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
        // Both this check and callApi test for "tm", so the image shown always matches the
        // endpoint used; without a mode it is the coupon path.
        if("tm".equals(getIntent().getStringExtra("mode"))){
            img1.setVisibility(View.VISIBLE);
            img2.setVisibility(View.GONE);
        }else{
            img1.setVisibility(View.GONE);
            img2.setVisibility(View.VISIBLE);
        }
    }
    /**
     * No local check is made: even an empty code is sent, and the server's result decides.
     */
    public void button2Click(View view){
        callApi();
    }
    private void callApi(){
        final String x;
        // Both addresses carry the session and the code in the query string. Uri.encode escapes
        // the code, so "AB 12&x" becomes "AB%2012%26x" and stays a single parameter value.
        if("tm".equals(getIntent().getStringExtra("mode"))){
            x = HomeActivity.apiEntryPoint + "user/payment/truemoney/submit/?user_loggedsession="+ userSession+"&code="+Uri.encode(editText5.getText().toString());
        }else{
            x = HomeActivity.apiEntryPoint + "user/payment/coupon/submit/?user_loggedsession="+ userSession+"&code="+Uri.encode(editText5.getText().toString());
        }

        // One-slot array written by the background method and read by onPostExecute.
        final String[] payResult = new String[1];
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                // The one-argument fetch is used, with everything carried in the address.
                String xml = parser.getXmlFromUrl(x);
                Document doc = null;
                try{
                    doc = parser.getDomElement(xml);
                }catch (DOMException dom){
                    //Do nothing
                }
                // A DOMException above leaves doc null, so no element is read and payResult stays
                // null.
                if(null != doc){

                    NodeList nl = doc.getElementsByTagName("udata");
                    // With several "udata" elements the last result wins; with none the slot stays
                    // null.
                    for(int i = 0; i <nl.getLength(); i++){
                        Element e = (Element)nl.item(i);
                        payResult[0] = parser.getValue(e,"result");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // Only the exact "ok" succeeds, and the constant-first form keeps a null result
                // from throwing.
                if("ok".equals(payResult[0])){
                    txtErr.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), "Your Account has Been updated", Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    // The server's text, or null when nothing was parsed, becomes the error
                    // message.
                    txtErr.setText(payResult[0]);
                    txtErr.setVisibility(View.VISIBLE);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }
}
