/*
 * Runs an account screen in which a single ListView is refilled with packages, payment methods or
 * purchase history, depending on the button last clicked, while two text views show the point
 * balance and a package summary. Each loader builds a URL from a HomeActivity base address and the
 * stored session string, then fetches and parses XML in an AsyncTask on the thread-pool executor.
 * It updates the views in onPostExecute on the UI thread. The loads are chained: onCreate starts
 * the package list and the points, and the points load then starts the summary load. A purchase
 * confirmed in a dialog calls the buy endpoint and then reloads the points, and through them the
 * summary. The onhistory flag, set by the click handlers, decides which selector the list gets
 * back when a button loses focus.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AccountActivity extends Activity {
	
	/**
	 * Shared by every loader: each one replaces both the adapter and the item click listener, so
	 * whichever load finishes last decides what the list shows and what a tap does.
	 */
	ListView list;
	Button btnPay, btnPackage, btnHistory, btnPass, btnPin;
    TextView txtInfo, txtInfo0;
    /**
     * Read once in onCreate and stays an empty string if the preference is missing; it is appended
     * as-is to the query strings of the points, summary, buy, payment and history URLs.
     */
    String userSession = "";
    /**
     * True only after the History button is clicked; Pay and Package reset it, and the focus
     * listeners read it to pick the list selector.
     */
    boolean onhistory = false;
    
	@Override
    protected void attachBaseContext(Context newBase) {
	  // The Calligraphy wrapper must be installed as the base context first, because the later
	  // preference read and configuration override both depend on an attached base.
	  super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	  Configuration override = new Configuration(newBase.getResources().getConfiguration());
	  // Calling getSharedPreferences here only works because super.attachBaseContext has already
	  // attached the base context.
	  SharedPreferences userinfo = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
	  // The density comes from the "screen_scale" preference, or 240 when that key has never been
	  // written; the override must be applied before resources are first used.
	  override.densityDpi = userinfo.getInt("screen_scale", 240);
	  applyOverrideConfiguration(override);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sets the default font for views that give no explicit fontPath attribute; this runs on
		// every onCreate of this activity.
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
	            .setDefaultFontPath("fonts/Exo2-Regular.otf")
	            .setFontAttrId(R.attr.fontPath)
	            .build()
			);
		
		SharedPreferences userinfo = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
	    userSession = userinfo.getString("Session", "");
	    
	    // The no-title feature must be requested before setContentView, which is why this precedes
	    // the layout inflation.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.activity_account);
	    
	    btnPay = findViewById(R.id.btnPay);
	    btnPackage = findViewById(R.id.btnPackage);
	    btnHistory = findViewById(R.id.btnHistory);
	    btnPass = findViewById(R.id.btnPass);
	    btnPin = findViewById(R.id.btnPin);
	    
	    list = findViewById(R.id.list);
	    
	    txtInfo = findViewById(R.id.txtInfo);
	    txtInfo0 = findViewById(R.id.txtInfo0);
	    
	    // setupGui needs the buttons and list found above, and the list starts on packages with
	    // onhistory false, so the selector restored on blur is row_bg_hilight.
	    setupGui();
	    loadPackagesFromUrl();
	    
	    // Runs in parallel with the package load; the summary load is triggered from its
	    // onPostExecute rather than here.
	    loadUserPoints();
	}
	
	/**
	 * Fetches the point balance into a one-element array, because the anonymous task can only
	 * capture effectively final locals; the array is written on the worker thread and read in
	 * onPostExecute.
	 */
	private void loadUserPoints() {
		final String xml_url = HomeActivity.apiEntryPointSub + "users/points/get/?user_loggedsession="+userSession;
		
		final String[] usermoney = {""};
		
		new AsyncTask<Context, Void, String>(){

			@Override
			protected String doInBackground(Context... params) {
				XMLParser parser=new XMLParser();
				String xml=parser.getXmlFromUrl(xml_url);
				Log.e("XML", xml);
				Document doc = null;
				try {
					// A DOMException leaves doc null, so the loop is skipped and the displayed
					// value stays at its empty default.
					doc = parser.getDomElement(xml);
				} catch (DOMException e) { }
				if(doc != null){
					NodeList nodes = doc.getElementsByTagName("user");
					
					for (int i = 0; i < nodes.getLength(); i++) {
						
						Element e = (Element) nodes.item(i);

                        // With several user elements, the last one's money value wins; with none,
                        // usermoney stays "".
                        usermoney[0] = parser.getValue(e, "money");
					}
				}
				return null;
			}
			@Override
			protected void onPostExecute(String result){
				super.onPostExecute(result);
				// Example: money "150" gives "150 " followed by the points string; an empty result
				// shows just a space before that string.
				txtInfo.setText(usermoney[0] + " " + getResources().getString(R.string.points));
				// Starting the summary load only after the points are shown makes the two requests
				// run one after the other, also when callPackageApi triggers a refresh.
				loadUserInfo();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AccountActivity.this);
	}

	/**
	 * Reads pack_recap from the last packages element of the summary XML, which comes from the
	 * apiEntryPoint base rather than apiEntryPointSub.
	 */
	private void loadUserInfo() {
		final String xml_url = HomeActivity.apiEntryPoint + "user/summary/?user_loggedsession="+userSession;
		
		final String[] packrecap = {""};
		
		new AsyncTask<Context, Void, String>(){

			@Override
			protected String doInBackground(Context... params) {
				XMLParser parser=new XMLParser();
				String xml=parser.getXmlFromUrl(xml_url);
				Log.e("XML", xml);
				Document doc = null;
				try {
					doc = parser.getDomElement(xml);
				} catch (DOMException e) { }
				if(doc != null){
					NodeList nodes = doc.getElementsByTagName("packages");
					
					for (int i = 0; i < nodes.getLength(); i++) {
						
						Element e = (Element) nodes.item(i);

                        packrecap[0] = parser.getValue(e, "pack_recap");
					}
				}
				return null;
			}
			@Override
			protected void onPostExecute(String result){
				super.onPostExecute(result);

                // the summary separates lines with '|'
                String replacedstring = packrecap[0].replace("|", System.getProperty("line.separator"));
				// Example: a recap of "A|B" shows A and B on separate lines; when no packages
				// element arrives, the text view is cleared to "".
				txtInfo0.setText(replacedstring);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AccountActivity.this);
	}
	
	/**
	 * Installs the same focus behaviour on all five buttons: the focused button gets the bh
	 * background at full opacity and the list selector becomes transparent, so the list shows no
	 * highlight while a button is focused.
	 */
	private void setupGui(){
		btnPay.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					list.setSelector(new ColorDrawable(Color.TRANSPARENT));
					btnPay.setBackground(getResources().getDrawable(R.drawable.bh));
					btnPay.setAlpha(1.0f);
				} else {
					// The flag is read when focus leaves, so after History is clicked the list
					// gets the highlight selector, and after Pay or Package it gets
					// row_bg_hilight.
					if(onhistory)
						list.setSelector(R.drawable.highlight);
					else
						list.setSelector(R.drawable.row_bg_hilight);
					btnPay.setBackground(getResources().getDrawable(R.drawable.b));
					btnPay.setAlpha(0.6f);
				}
			}
		});

		btnPackage.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					list.setSelector(new ColorDrawable(Color.TRANSPARENT));
					btnPackage.setBackground(getResources().getDrawable(R.drawable.bh));
					btnPackage.setAlpha(1.0f);
				} else {
					if(onhistory)
						list.setSelector(R.drawable.highlight);
					else
						list.setSelector(R.drawable.row_bg_hilight);
					btnPackage.setBackground(getResources().getDrawable(R.drawable.b));
					btnPackage.setAlpha(0.6f);
				}
			}
		});

		btnHistory.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					list.setSelector(new ColorDrawable(Color.TRANSPARENT));
					btnHistory.setBackground(getResources().getDrawable(R.drawable.bh));
					btnHistory.setAlpha(1.0f);
				} else {
					if(onhistory)
						list.setSelector(R.drawable.highlight);
					else
						list.setSelector(R.drawable.row_bg_hilight);
					btnHistory.setBackground(getResources().getDrawable(R.drawable.b));
					btnHistory.setAlpha(0.6f);
				}
			}
		});

		btnPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					list.setSelector(new ColorDrawable(Color.TRANSPARENT));
					btnPass.setBackground(getResources().getDrawable(R.drawable.bh));
					btnPass.setAlpha(1.0f);
				} else {
					if(onhistory)
						list.setSelector(R.drawable.highlight);
					else
						list.setSelector(R.drawable.row_bg_hilight);
					btnPass.setBackground(getResources().getDrawable(R.drawable.b));
					btnPass.setAlpha(0.6f);
				}
			}
		});

		btnPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					list.setSelector(new ColorDrawable(Color.TRANSPARENT));
					btnPin.setBackground(getResources().getDrawable(R.drawable.bh));
					btnPin.setAlpha(1.0f);
				} else {
					if(onhistory)
						list.setSelector(R.drawable.highlight);
					else
						list.setSelector(R.drawable.row_bg_hilight);
					btnPin.setBackground(getResources().getDrawable(R.drawable.b));
					btnPin.setAlpha(0.6f);
				}
			}
		});
	}
	
	/**
	 * Clears onhistory before the load, so that the next blur of a button restores the row
	 * selector meant for packages and payments.
	 */
	public void btnPayClick(View v){
		onhistory = false;
		loadPaymentsFromUrl();
	}
	
	public void btnPackageClick(View v){
		onhistory = false;
		loadPackagesFromUrl();
	}
	
	/**
	 * Set before loadHistory so the history rows get the highlight selector as soon as focus
	 * leaves the buttons.
	 */
	public void btnHistoryClick(View v){
		onhistory = true;
		loadHistory();
	}
	
	/**
	 * Pass and Pin open their own activities and leave both the list contents and onhistory
	 * unchanged.
	 */
	public void btnPassClick(View v){
		Intent intent =  new Intent(AccountActivity.this, AccountPassActivity.class);
        startActivity(intent);
	}
	
	public void btnPinClick(View v){
		Intent intent =  new Intent(AccountActivity.this, AccountPinActivity.class);
        startActivity(intent);
	}
	
	/**
	 * Fills the list with packages from a listing URL that carries no session; a confirmed tap on
	 * a row buys that package through callPackageApi.
	 */
	public void loadPackagesFromUrl(){
		// Created on the UI thread and filled in doInBackground; AsyncTask makes the worker's
		// writes visible to onPostExecute, which hands the list to the adapter.
		ArrayList<HashMap<String, String>> menuItemsNew = new ArrayList<>();
		
		final String x = HomeActivity.apiEntryPoint+"user/packages/listing/index.php";
		Log.e("xmlurl", x);
		new AsyncTask<Context, Void, String>(){

			@Override
			protected String doInBackground(Context... params) {
				XMLParser parser=new XMLParser();
				String xml=parser.getXmlFromUrl(x);
				Document doc = null;
				try {
					doc = parser.getDomElement(xml);
				} catch (DOMException e) { }
				if(doc != null){
					// Each package element becomes a map holding only package_code, which is the
					// only value the click handler later needs.
					NodeList nodes = doc.getElementsByTagName("package");
					
					for (int i = 0; i < nodes.getLength(); i++) {
						
						Element e = (Element) nodes.item(i);
						
						HashMap<String, String> pack = new HashMap<String, String>();
						pack.put("package_code", parser.getValue(e, "package_code"));
						menuItemsNew.add(pack);
					}
				}
				return null;
			}
			@Override
			protected void onPostExecute(String result){
				super.onPostExecute(result);
				AdapterPackages mAdapter = new AdapterPackages(getApplicationContext(), menuItemsNew);
				list.setAdapter(mAdapter);
				// The position indexes menuItemsNew directly, so the adapter must show the rows in
				// list order.
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View v,
											int position, long arg) {
						final String finalPcode = menuItemsNew.get(position).get("package_code");
						String msg = "<font color='#ffffff'>"
								+ "<b>" + getResources().getString(R.string.confirm_package_title) + "</b><br><br>"
								+ getResources().getString(R.string.confirm_package_text) + "</font>";
						// toString turns the br tags into line breaks but keeps no spans, so the
						// colour and bold in msg do not reach the dialog text.
						String txt = Html.fromHtml(msg).toString();
						AlertDialog.Builder b = new AlertDialog.Builder(AccountActivity.this);
						b.setMessage(txt);
						// The button labels are passed as Spanned text so their font colour is
						// kept; the null listener on No only dismisses the dialog.
						b.setNegativeButton(Html.fromHtml("<font color='#ffffff'>"+getResources().getString(R.string.generic_no)+"</font>"), null);
						b.setPositiveButton(Html.fromHtml("<font color='#ffffff'>"+getResources().getString(R.string.generic_ok)+"</font>"), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callPackageApi(finalPcode);
							}
						});
						AlertDialog dialog = b.create();
						dialog.show();
						// The buttons are fetched after show(), once the dialog's views exist.
						final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
						final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
						negativeButton.setBackgroundColor(Color.parseColor("#333333"));
						// Making both buttons focusable lets D-pad focus move between them, and
						// the listeners below switch each one between the two fixed colours.
						negativeButton.setFocusable(true);
						positiveButton.setBackgroundColor(Color.parseColor("#333333"));
						positiveButton.setFocusable(true);
						negativeButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if(hasFocus){
									negativeButton.setBackgroundColor(Color.parseColor("#33b5e5"));
								} else {
									negativeButton.setBackgroundColor(Color.parseColor("#333333"));
								}
							}
						});
						positiveButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if(hasFocus){
									positiveButton.setBackgroundColor(Color.parseColor("#33b5e5"));
								} else {
									positiveButton.setBackgroundColor(Color.parseColor("#333333"));
								}
							}
						});
					}
				});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AccountActivity.this);
	}
	
	/**
	 * Builds the same dialog flow over five fixed package codes, with no request for the listing.
	 */
	public void loadPackagesOld(){
		ArrayList<HashMap<String, String>> menuItemsNew = new ArrayList<>();
		HashMap<String, String> pack = new HashMap<>();
		pack.put("package_code", "ALL");
		menuItemsNew.add(pack);
		
		HashMap<String, String> pack2 = new HashMap<>();
		pack2.put("package_code", "TV");
		menuItemsNew.add(pack2);
		
		HashMap<String, String> pack3 = new HashMap<>();
		pack3.put("package_code", "VOD");
		menuItemsNew.add(pack3);
		
		HashMap<String, String> pack4 = new HashMap<>();
		pack4.put("package_code", "VIP");
		menuItemsNew.add(pack4);
		
		HashMap<String, String> pack5 = new HashMap<>();
		pack5.put("package_code", "VOD2H");
		menuItemsNew.add(pack5);
		
		AdapterPackages mAdapter = new AdapterPackages(getApplicationContext(), menuItemsNew);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long arg) {
				
				String pCode = "";
				
				// Positions 0 to 4 map to the five codes in the order they were added, for example
				// position 2 gives "VOD"; any other position would leave pCode empty.
				if(position == 4)
					pCode = "VOD2H";
				
				if(position == 3)
					pCode = "VIP";
				
				if(position == 2)
					pCode = "VOD";
				
				if(position == 1)
					pCode = "TV";
				
				if(position == 0)
					pCode = "ALL";
				
				// Copied into a final local so the dialog's positive-button listener can capture
				// it.
				final String finalPcode = pCode;
				
				String msg = "<font color='#ffffff'>"
						+ "<b>" + getResources().getString(R.string.confirm_package_title) + "</b><br><br>"
						+ getResources().getString(R.string.confirm_package_text) + "</font>";
				String txt = Html.fromHtml(msg).toString();
				AlertDialog.Builder b = new AlertDialog.Builder(AccountActivity.this);
				b.setMessage(txt);
				b.setNegativeButton(Html.fromHtml("<font color='#ffffff'>"+getResources().getString(R.string.generic_no)+"</font>"), null);
				b.setPositiveButton(Html.fromHtml("<font color='#ffffff'>"+getResources().getString(R.string.generic_ok)+"</font>"), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callPackageApi(finalPcode);
					}
				});
				AlertDialog dialog = b.create();
				dialog.show();
				final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				negativeButton.setBackgroundColor(Color.parseColor("#333333"));
				negativeButton.setFocusable(true);
				positiveButton.setBackgroundColor(Color.parseColor("#333333"));
				positiveButton.setFocusable(true);
				negativeButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus){
							negativeButton.setBackgroundColor(Color.parseColor("#33b5e5"));
						} else {
							negativeButton.setBackgroundColor(Color.parseColor("#333333"));
						}
					}
				});
				positiveButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus){
							positiveButton.setBackgroundColor(Color.parseColor("#33b5e5"));
						} else {
							positiveButton.setBackgroundColor(Color.parseColor("#333333"));
						}
					}
				});
			}
		});
	}
	
	/**
	 * Sends the purchase request and shows the outcome as a toast, then refreshes the balance.
	 */
	private void callPackageApi(String pcode){
		// The path begins with a slash, unlike the other apiEntryPointSub paths, and pcode is
		// appended without encoding.
		final String x = HomeActivity.apiEntryPointSub+"/new/buy/package/?user_loggedsession="+userSession+"&package_code="+pcode+"";
		// Stays null when the response has no buypack element; otherwise it holds the result of
		// the last such element.
		final String[] buyResult = new String[1];
		new AsyncTask<Context, Void, String>(){

			@Override
			protected String doInBackground(Context... params) {
				XMLParser parser=new XMLParser();
				String xml=parser.getXmlFromUrl(x);
				Document doc = null;
				try {
					doc = parser.getDomElement(xml);
				} catch (DOMException e) { }
				if(doc != null){
					NodeList nodes = doc.getElementsByTagName("buypack");
					
					for (int i = 0; i < nodes.getLength(); i++) {
						
						Element e = (Element) nodes.item(i);
						
						buyResult[0] = parser.getValue(e, "result");
					}
				}
				return null;
			}
			@Override
			protected void onPostExecute(String result){
				super.onPostExecute(result);
				// The constant is the receiver, so a null result falls through to the else branch
				// instead of throwing.
				if("done".equals(buyResult[0])){
					String msg = getResources().getString(R.string.accUpdated);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				} else {
					// Any result other than "done" is shown as the server sent it.
					Toast.makeText(getApplicationContext(), buyResult[0], Toast.LENGTH_LONG).show();
				}
				// The balance is reloaded whatever the outcome, and that load then also refreshes
				// the summary.
				loadUserPoints();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AccountActivity.this);
	}
	
	/**
	 * Lists the payment methods for the session; each row keeps type, code and extra, and a tap
	 * sends the user to the browser or to AccountPay.
	 */
	public void loadPaymentsFromUrl(){
		ArrayList<HashMap<String, String>> menuItemsNew = new ArrayList<>();
		
		final String x = HomeActivity.apiEntryPoint+"user/payment/methods/?user_loggedsession="+userSession;
		new AsyncTask<Context, Void, String>(){

			@Override
			protected String doInBackground(Context... params) {
				XMLParser parser=new XMLParser();
				String xml=parser.getXmlFromUrl(x);
				Document doc = null;
				try {
					doc = parser.getDomElement(xml);
				} catch (DOMException e) { }
				if(doc != null){
					NodeList nodes = doc.getElementsByTagName("payment");
					
					for (int i = 0; i < nodes.getLength(); i++) {
						
						Element e = (Element) nodes.item(i);
						
						HashMap<String, String> pack = new HashMap<>();
						// The type string alone decides the tap's target, and payment_extra is
						// only used for the "url" type.
						pack.put("payment_type", parser.getValue(e, "payment_type"));
						pack.put("payment_code", parser.getValue(e, "payment_code"));
                        pack.put("payment_extra", parser.getValue(e, "payment_extra"));
						menuItemsNew.add(pack);
					}
				}
				return null;
			}
			@Override
			protected void onPostExecute(String result){
				super.onPostExecute(result);
				AdapterPayments mAdapter = new AdapterPayments(getApplicationContext(), menuItemsNew);
				list.setAdapter(mAdapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View v,
											int position, long arg) {
						// url payments open payment_extra in the browser
						if(menuItemsNew.get(position).get("payment_type").equals("url")) {
                            // The URL to open is passed as the "url" extra, taken from the same
                            // row's payment_extra.
                            Intent intent = new Intent(getApplicationContext(), browserActivity.class);
                            intent.putExtra("url", menuItemsNew.get(position).get("payment_extra"));
                            startActivity(intent);
                        }
                        else {
                            Intent intent = new Intent(getApplicationContext(), AccountPay.class);

                            // Only "coupon" and one other type string set a mode extra; any other
                            // type still opens AccountPay but with no mode.
                            if (menuItemsNew.get(position).get("payment_type").equals("truemoney"))
                                intent.putExtra("mode", "tm");

                            if (menuItemsNew.get(position).get("payment_type").equals("coupon"))
                                intent.putExtra("mode", "c");

                            startActivity(intent);
                        }
					}
				});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AccountActivity.this);
	}
	
	/**
	 * Builds two fixed payment rows whose position, not their type, picks the mode: 0 gives "tm"
	 * and 1 gives "c".
	 */
	public void loadPaymentsOld(){
		ArrayList<HashMap<String, String>> menuItemsNew = new ArrayList<>();
		
		HashMap<String, String> pack = new HashMap<>();
		pack.put("payment_type", "truemoney");
		menuItemsNew.add(pack);
		
		HashMap<String, String> pack2 = new HashMap<>();
		pack2.put("payment_type", "coupon");
		menuItemsNew.add(pack2);
		
		AdapterPayments mAdapter = new AdapterPayments(getApplicationContext(), menuItemsNew);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long arg) {
				// Any position other than 0 or 1 would start AccountPay with no mode extra.
				Intent intent = new Intent(getApplicationContext(), AccountPay.class);
				//TrueMoney
				if(position == 0)
					intent.putExtra("mode", "tm");
				//Coupon
				if(position == 1)
					intent.putExtra("mode", "c");
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Shows the purchase history; each item element becomes a row with its date, description and
	 * amount.
	 */
	public void loadHistory(){
		ArrayList<HashMap<String, String>> menuItemsNew = new ArrayList<>();

		final String xml_url = HomeActivity.apiEntryPointSub + "new/user/history/get/?user_loggedsession="+userSession;
		new AsyncTask<Context, Void, String>(){

			@Override
			protected String doInBackground(Context... params) {
				XMLParser parser=new XMLParser();
				String xml=parser.getXmlFromUrl(xml_url);
				Log.e("XML", xml);
				Document doc = null;
				try {
					doc = parser.getDomElement(xml);
				} catch (DOMException e) { }
				if(doc != null){
					// An empty or unparsable response leaves menuItemsNew empty, so the adapter
					// shows an empty list.
					NodeList nodes = doc.getElementsByTagName("item");
					
					for (int i = 0; i < nodes.getLength(); i++) {
						
						HashMap<String, String> map = new HashMap<String, String>();
						Element e = (Element) nodes.item(i);

						map.put("itemdate", parser.getValue(e, "itemdate"));
		                map.put("description", parser.getValue(e, "description"));
		                map.put("amount", parser.getValue(e, "amount"));

						menuItemsNew.add(map);
					}
				}
				return null;
			}
			@Override
			protected void onPostExecute(String result){
				super.onPostExecute(result);
				AdapterHistory mAdapter = new AdapterHistory(getApplicationContext(), menuItemsNew);
				list.setAdapter(mAdapter);
				// An empty listener still replaces the one left by the package or payment loaders,
				// so tapping a history row cannot open a dialog or a payment screen.
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View v,
							int position, long arg) {
					}
				});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AccountActivity.this);
	}
}
