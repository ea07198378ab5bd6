/*
 * Makes one blocking HTTP request and returns the whole response body as a string, reading the
 * error stream when the status is not 200. getInstance lazily creates a single shared instance.
 * Any exception ends the call with whatever text was read so far.
 */
package com.jalnerix.tvapp;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * WebApi class to make server requests and return the response body as a string
 */
public class WebApi {

	private static WebApi webApi;

	public static final WebApi getInstance() {
		if (webApi == null) {
			webApi = new WebApi();
		}
		return webApi;
	}


	public String webcall(Context context, String callurl, String postType) {

		StringBuffer chaine = new StringBuffer("");
		try {
			Log.e("url", callurl);

			URL url = new URL(callurl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(postType);
			// 20 seconds, given in milliseconds.
			connection.setConnectTimeout(20 * 1000);
			InputStreamReader reader = null;
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				reader = new InputStreamReader(connection.getInputStream());
			} else {
				reader = new InputStreamReader(connection.getErrorStream());
			}
			BufferedReader buffer = new BufferedReader(reader);

			int read;
			// Characters are decoded with the platform default charset and appended one at a time.
			while ((read = buffer.read()) != -1){
				chaine.append((char) read);
			}
			reader.close();

			connection.disconnect();
			Log.e("response ", chaine.toString());
		} catch (Exception e) {
			// The exception is logged only as the partial text; a failed connection returns the
			// empty string.
			Log.e("Error Message",chaine.toString());
		}
		return chaine.toString();
	}

}
