package com.welberio.taximongerdriver;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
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

public class TMDBookingSrvc extends IntentService {
	
	private static String strURL;
	private String strTask;
	
	public TMDBookingSrvc() {
	    super("TMDBookingSrvc");
	  }

	 /**
	  * IntentService runs this on a worker thread, so the blocking HTTP call in CheckBooking stays
	  * off the main thread.
	  */
	 @Override
	  protected void onHandleIntent(Intent intent) {
		 
		 // strURL is static, so each intent handled here resets it from resources.
		 strURL = getResources().getString(R.string.api_url);
		 
			Log.d("TMDBookingSrvc","Start TMDBookingSrvc to update driver location");
			try {

				Bundle b = intent.getExtras();
				Log.i("Extra Value", b.getString("BookingRef"));

				String strBookRef = b.getString("BookingRef");
				int BookingID = b.getInt("BookID");

	            JSONObject jParam1 = new JSONObject();
	            jParam1.put("param1", strBookRef);
	            jParam1.put("param2", "pending");
	            String strJParam = jParam1.toString();

	            boolean found = CheckBooking(strJParam);

	            if(found)
	            {
	                Intent PopUp = new Intent(this, BookingShortcut.class);
	                PopUp.putExtra("BookingRef",strBookRef);
	                // Starting an activity from a service context requires a new task.
	                PopUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                startActivity(PopUp);
	            }
	            else
	            {
	            	 // Stop the Booking Pending Check Service
	    			Intent itStop = new Intent(this, TMDBookingSrvc.class);
	    			// cancel removes an alarm only if its PendingIntent matches this one: the same
	    			// target class, a service, and BookingID as the request code.
	    			PendingIntent senderstop = PendingIntent.getService(this,
	    					BookingID, itStop, 0);
	    			AlarmManager alarmManagerstop = (AlarmManager) this
	    					.getSystemService(ALARM_SERVICE);
	    			alarmManagerstop.cancel(senderstop);
	            }        
	            
	           

			}

			catch (Exception e) {
				Log.e("TrackerReceiver Error", e.getMessage());
			}
	  }
	 
	/**
	 * Posts the JSON parameters to the tsk_list_specific_booking task. Returns true only when the
	 * first array element's "return" is exactly "Booking Found". Any exception gives false, which
	 * also cancels the pending-check alarm.
	 */
	private boolean CheckBooking(String strJSONParam) {
		strTask = getResources().getString(R.string.tsk_list_specific_booking);
		try {

			// Create an HttpClient
			HttpClient httpclient = new DefaultHttpClient();
			// Post the data to url specified in url variable above
			HttpPost httpPost = new HttpPost(strURL+strTask);
			// Pass data as a JSON string to tsk_list_specific_booking task for
			// processing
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
				// readLine drops line endings, so one is appended to each line.
				sb.append(line + "\n");
			}
			is.close();
			// convert StringBuilder to string
			String strResult = sb.toString();

			JSONArray jArray = new JSONArray(strResult);
			JSONObject jObject = jArray.getJSONObject(0);
			String strObj = jObject.getString("return");

			// The comparison is exact and case-sensitive.
			return strObj.equals("Booking Found");

		} catch (Exception e) {
			Log.e("doJSON", e.toString());
			return false;
		}
	}	
}
