package com.welberio.taximongerdriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class PendingBookReceiver extends BroadcastReceiver {

	/**
	 * Holds the base address; the request posts to strURL followed by strTask.
	 */
	private static String strURL;
	private String strTask;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The check goes to the server, so it runs off the main thread.
		final PendingResult result = goAsync();
		new Thread(new Runnable() {
			public void run() {
		try {

			strURL = context.getResources().getString(R.string.api_url);
			strTask = context.getResources().getString(R.string.tsk_list_specific_booking);
			Bundle b = intent.getExtras();
			Log.i("Extra Value", b.getString("BookingRef"));

			String strBookRef = b.getString("BookingRef");

            JSONObject jParam1 = new JSONObject();
            jParam1.put("param1", strBookRef);
            // The server matches the reference (param1) against the status "pending" (param2).
            jParam1.put("param2", "pending");
            String strJParam = jParam1.toString();

            boolean found = CheckBooking(strJParam);

            if(found)
            {
                Intent PopUp = new Intent(context, BookingShortcut.class);
                PopUp.putExtra("BookingRef",strBookRef);
                // The new activity receives only the booking reference, not BookID.
                PopUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(PopUp);
            }

			Log.d("PendingBookReceiver","Called TMDService to update driver location");

		}

		catch (Exception e) {
			Log.e("TrackerReceiver Error", e.toString());
		}
		result.finish();
			}
		}).start();
	}

	/**
	 * Returns true only when the first element of the JSON array in the reply has "return" exactly
	 * equal to "Booking Found". A network error, an empty array or a missing key all give false.
	 */
	private boolean CheckBooking(String strJSONParam) {
		try {

			// Create an HttpClient
			HttpClient httpclient = new DefaultHttpClient();
			// Post the data to url specified in url variable above
			HttpPost httpPost = new HttpPost(strURL+strTask);
			// Pass data as a JSON string to the task for processing
			httpPost.setEntity(new StringEntity(strJSONParam, "UTF-8"));

			// Execution of httpPost and getting the result from the server
			HttpResponse response = httpclient.execute(httpPost);
			// Convert HttpResponse received into InputStream reading data
			InputStream is = response.getEntity().getContent();

			// BufferedReader is used for reading buffer
			BufferedReader BuffRead = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			// declare a StringBuilder. Its a mutable version of string
			StringBuilder sb = new StringBuilder();
			// declare a string line. its used to read each line from the
			// BufferedReaded
			String line = null;
			// for each line fetched through BufferedReader read contents and
			// appending it through StringBuilder
			while ((line = BuffRead.readLine()) != null) {
				// readLine strips line endings, so one is added back to keep the body intact.
				sb.append(line + "\n");
			}
			is.close();
			// convert StringBuilder to string
			String strResult = sb.toString();

			JSONArray jArray = new JSONArray(strResult);
			JSONObject jObject = jArray.getJSONObject(0);
			String strObj = jObject.getString("return");

			return strObj.equals("Booking Found");

		} catch (Exception e) {
			Log.e("doJSON", e.toString());
			return false;
		}
	}
}
