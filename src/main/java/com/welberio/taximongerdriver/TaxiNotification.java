/*
 * Shows the pickup details of one booking when the driver opens a notification. onCreate takes the
 * booking reference from the launching intent or from saved state, finds the views, and starts
 * getBookingDetailsATask. That task posts the reference to the specific-booking endpoint through
 * doJSON on a background thread, then fills the date, origin, destination and pickup-point views
 * on the UI thread. A failed request, a booking that is not found or a parse error closes the
 * activity. onSaveInstanceState writes the reference back under the same key, so a recreated
 * activity reads it in the restore branch.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.urbanairship.push.PushManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiNotification extends Activity{
	
	/**
	 * Endpoint path appended to strURL; onPreExecute sets it before the background request builds
	 * the address.
	 */
	private String strTask;
	/**
	 * Base API address from resources, set in onCreate before the task starts; being static, it is
	 * shared by every instance.
	 */
	private static String strURL;
	private TextView tdate,tfrom,tgo,notify,tpp,tpsgr,tbookref;
	String from,go,date,ppoint,bookreff;int id_no;
	String DrvKey,status;
	private SharedPreferences DrvKeyPref;
	private SharedPreferences pref; // My_Prefs shared pref
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.drivernotify);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);
        
        try {
	        // A fresh launch reads the intent extra. A recreated activity reads the value
	        // onSaveInstanceState stored with putString, so the cast to String holds.
	        if (savedInstanceState == null) {  
	        	Bundle extras = getIntent().getExtras(); 
				Log.i("Extra Value",extras.getString("BookingRef"));
	        		bookreff = extras.getString("BookingRef");
			} else {
				bookreff = (String) savedInstanceState.getSerializable("BookingRef");
			}
        } catch (Exception ex) {
			Log.e("Shortcut Extra",ex.getMessage());
		}
        
        pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
        DrvKeyPref = this.getSharedPreferences("DrvKeyPref", Context.MODE_PRIVATE);
        DrvKey = DrvKeyPref.getString("drv_key", null);
        strURL = getResources().getString(R.string.api_url);
        
        ImageView ccode = (ImageView) findViewById(R.id.imgccode);
		notify = (TextView) findViewById(R.id.txtmsg1);
		tfrom = (TextView) findViewById(R.id.txtfromd);
		tgo = (TextView) findViewById(R.id.txtgod);
		tdate = (TextView) findViewById(R.id.txtdated);
		tpp = (TextView) findViewById(R.id.txtppd);
		tpsgr = (TextView)findViewById(R.id.txtpassger);
		tbookref = (TextView)findViewById(R.id.txtBookingRef);
		PushManager.shared().getPreferences().getString("pushmsg",null);
		tbookref.setText(bookreff);
		// Only an exact empty string closes the screen here. Any other reference is sent with the
		// status "canceled", as in {"param1": ref, "param2": "canceled"}.
		if (!"".equals(bookreff)){
			try {
				JSONObject jParam1 = new JSONObject();
				jParam1.put("param1", bookreff);
				jParam1.put("param2", "canceled");
				String strJParam1 = jParam1.toString();
				new getBookingDetailsATask().execute(strJParam1);
			} catch (JSONException ex){
				Log.e("Start ATask",ex.getMessage());
			}
		
			// Tapping the image closes the notification screen.
			ccode.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
			        finish(); 
			    } 
			});
		} else {
			finish();
			}
    }
	
	/**
	 * Fills from, go, date, ppoint and id_no from the first element of the array that
	 * JSONfunctions returns for the same endpoint. The loop bound of 1 reads index 0 only. A parse
	 * or index error is printed and leaves earlier values in place. The returned string is the
	 * null assigned to ds.
	 */
	public String loadbooking(String bookRef, String status){
			strTask = getResources().getString(R.string.tsk_list_specific_booking);
		String listURL = strURL + strTask;
		String ds;
		JSONArray jsonArrayParam2 = JSONfunctions.getJSONArrayParam2(listURL, bookRef, status);
		ds = null;
		try { 
			for (int i = 0; i < 1; i++) {
			        JSONObject json = jsonArrayParam2.getJSONObject(i);
			        from = json.getString("from_point");
			        go = json.getString("dest_point");
			        
			        String[] splDateTime = json.getString("pickup_datetime").split(" ");
			        String[] splDate = splDateTime[0].split("-");
			        String[] splTime = splDateTime[1].split(":");
			        // Reorders a yyyy-MM-dd HH:mm:ss value into dd-MM-yyyy HH:mm, dropping the
			        // seconds.
			        String strConsDateTime = splDate[2] + "-" + splDate[1] + "-" + splDate[0]
			 		               + " " + splTime[0] + ":" + splTime[1];
			        date = strConsDateTime;
			        ppoint = json.getString("pickup_point");
			        id_no = json.getInt("id");
		     }
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
		return ds;
	}
	
	/**
	 * Posts Parameters as a UTF-8 body to TaskURL and parses the whole reply as a JSON array.
	 * Network errors, a body that is not an array, or any other exception are logged and yield
	 * null, which callers must check.
	 */
	private JSONArray doJSON(String TaskURL, String Parameters) {
		JSONArray jsonArray = null;
		
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(TaskURL);
			StringEntity se = new StringEntity(Parameters, "UTF-8");
	        httpPost.setEntity(se);
			HttpResponse httpResponse = httpclient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream is = httpEntity.getContent();
			// Decodes the reply as ISO-8859-1 and rejoins lines with newlines; JSONArray parsing
			// ignores the added whitespace.
			BufferedReader BuffRead = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = BuffRead.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			
			String strResult = sb.toString();
			
			jsonArray = new JSONArray(strResult);
		} catch (Exception e) {
			Log.e("doJSON", e.toString());
		}
		return jsonArray;
	}
	
	private class getBookingDetailsATask extends AsyncTask<String, Object, JSONObject> {

		private ProgressDialog pProgDialog = new ProgressDialog(TaxiNotification.this);
		
		String strMsg, strParam;
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the path is set before strURL +
			// strTask is built.
			strTask = getResources().getString(R.string.tsk_list_specific_booking);
		}
		
		@Override
		protected JSONObject doInBackground(String... strJSONParam) {
			
			strParam = strJSONParam[0];
			JSONArray jArray = doJSON(strURL + strTask, strParam);
			JSONObject jObject = null;
			
			try {
				// doJSON returns null when the request or parsing failed
				if (jArray != null) {
					// Only the first element is used; an empty array throws JSONException here,
					// and the task then returns null.
					jObject = jArray.getJSONObject(0);
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			
			return jObject;
		}

		@Override
		protected void onPostExecute(JSONObject jObj) {
			if(jObj != null) {
			    try {
			    	// The server marks a hit with "return" equal to "Booking Found". Any other
			    	// value, or a missing key that throws, closes the screen.
			    	if(jObj.getString("return").equals("Booking Found")) {
			        	String[] splDateTime = jObj.getString("pickup_datetime").split(" ");
						String[] splDate = splDateTime[0].split("-");
						String[] splTime = splDateTime[1].split(":");
				        // Same reordering as loadbooking but with three spaces between date and
				        // time, so yyyy-MM-dd HH:mm:ss becomes dd-MM-yyyy   HH:mm.
				        String strConsDateTime = splDate[2] + "-" + splDate[1] + "-" + splDate[0]
				 		               + "   " + splTime[0] + ":" + splTime[1];
				        tdate.setText(strConsDateTime);
				        tfrom.setText(jObj.getString("from_point"));
				        tgo.setText(jObj.getString("dest_point"));
				        tpp.setText(jObj.getString("pickup_point"));	
			    	} else {
			    		finish();
			    	}
				} catch (Exception e) {
					Log.e("Pull Data", e.getMessage());
					finish();
				}
	        } else {
	        	finish();
	        }
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("BookingRef", bookreff);
	}
}
