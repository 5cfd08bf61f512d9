/*
 * Every public method forwards its arguments unchanged to doJSON. The overload chosen only fixes
 * the Java types, and getBookCount and getListBookAirAsia are the same call under other names.
 * doJSON posts with a new HTTP client on each call, reads the reply as text and parses it. The
 * single try block covers every step, so callers check for an empty array rather than catching
 * exceptions.
 */
package com.welberio.taximongerdriver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts {"param1": .., "param2": .., ...} in argument order to a task URL and returns the reply
 * array. Any failure gives an empty array, never null.
 */
public class JSONfunctions {

	public static JSONArray getJSONArrayParam1(String url, String param1) {
		return doJSON(url, param1);
	}

	public static JSONArray getJSONArrayParam2(String url, String param1, String param2) {
		return doJSON(url, param1, param2);
	}

	public static JSONArray getJSONArrayParam2(String url, String param1, int param2) {
		return doJSON(url, param1, param2);
	}

	public static JSONArray getJSONArrayParam3(String url, String param1, String param2, String param3) {
		return doJSON(url, param1, param2, param3);
	}

	public static JSONArray getJSONArrayParam5(String url, double param1, double param2, int param3, int param4, String param5) {
		return doJSON(url, param1, param2, param3, param4, param5);
	}

	public static JSONArray getBookCount(String url, String AppKey) {
		return doJSON(url, AppKey);
	}

	public static JSONArray getListBookAirAsia(String url, int TaxiType, String AppKey) {
		return doJSON(url, TaxiType, AppKey);
	}

	private static JSONArray doJSON(String TaskURL, Object... Params) {
		try {
			JSONObject jParam = new JSONObject();
			for (int i = 0; i < Params.length; i++) {
				// JSONObject.put stores ints and doubles as numbers, so getJSONArrayParam5 sends
				// numeric coordinates; a null value removes the key instead, and a NaN double
				// throws, which ends in the empty array.
				jParam.put("param" + (i + 1), Params[i]);
			}

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(TaskURL);
			httpPost.setEntity(new StringEntity(jParam.toString(), "UTF-8"));
			HttpResponse httpResponse = httpclient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream is = httpEntity.getContent();

			BufferedReader BuffRead = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = BuffRead.readLine()) != null) {
				// Lines are rejoined with newlines, which the JSON parser treats as whitespace.
				sb.append(line + "\n");
			}
			is.close();

			// A reply that is a JSON object, or any other non-array text, throws here and ends in
			// the empty array.
			return new JSONArray(sb.toString());
		} catch (Exception e) {
			Log.e("JSONfunctions", e.toString());
		}
		return new JSONArray();
	}
}
