/*
 * Shows the driver's booking history on two swipeable pages: a ViewFlow with a title indicator,
 * one page for the current list and one for previous months. On create, two background tasks post
 * the device id to the same history task URL, with param2 set to 0 or 3. Each task uses doJSON to
 * fetch the JSON array and parse it into row maps, then binds the rows to its own ListView through
 * a SimpleAdapter. The two tasks differ only in the param2 value they send and the list they fill,
 * and both write the activity's strTask field.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.taptwo.android.widget.TitleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class DriverHistory extends Activity {
	
	private static SharedPreferences pref;
	private static SharedPreferences DrvKeyPref;
	private static String DrvKey;
	
	/**
	 * Task path shared by both tasks. Each sets it in onPreExecute to the same history resource
	 * before its background step reads it, so the order the tasks start in does not change the
	 * URL.
	 */
	private String strTask;
	
	private static String strURL;
	private static String strIMEI;
	
    private ViewFlow viewFlow;
    private ListView LV1;
    private ListView LV2;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.title_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);
		
		pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
		DrvKeyPref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);
		DrvKey = DrvKeyPref.getString("drv_key", null);
		
		strURL = getResources().getString(R.string.apimyaccount_url);
		TelephonyManager teleManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		strIMEI = teleManager.getDeviceId();
		
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
        // The same adapter object feeds the pages to the flow and the page titles to the
        // indicator.
        DiffAdapter adapter = new DiffAdapter(this);
        viewFlow.setAdapter(adapter);
        TitleFlowIndicator indicator = (TitleFlowIndicator) findViewById(R.id.viewflowindic);
        indicator.setTitleProvider(adapter);
        viewFlow.setFlowIndicator(indicator);
        
        // LV1 receives the current bookings and LV2 the previous months' bookings, each from its
        // own task.
        LV1 = (ListView) findViewById(R.id.lvCurrent);
        LV2 = (ListView) findViewById(R.id.lvPrevMonths);
        
        /* Start task to collect Today/Current booking list */
		try {
			JSONObject jParam = new JSONObject();
			jParam.put("param1", strIMEI);
			// param2 is 0 for the current list; the second request below differs only by sending
			// 3.
			jParam.put("param2", 0);
			
			//Convert to string
			String strJParam = jParam.toString();
			
			// Call for server
			getCurrentHistATask getCurBkngList = new getCurrentHistATask();
			getCurBkngList.execute(strJParam);
			
		} catch(JSONException ex) {
			Log.e("Start ATask", ex.getMessage());
		}
		/* End task to collect Today/Current booking list */
		
		/* Start task to collect 3 months booking list */
		try {
			JSONObject jParam = new JSONObject();
			jParam.put("param1", strIMEI);
			jParam.put("param2", 3);
			
			//Convert to string
			String strJParam = jParam.toString();
			
			// Call for server
			get3MonthsHistATask get3MthHist = new get3MonthsHistATask();
			get3MthHist.execute(strJParam);
			
		} catch(JSONException ex) {
			Log.e("Start ATask", ex.getMessage());
		}
		/* End task to collect 3 months booking list */
		
	}
	
	/**
	 * Posts Parameters to TaskURL, reads the reply as a JSON array and turns each element into a
	 * map keyed for the list rows. Returns null when the first element's return value is zero or
	 * below, and otherwise the full list. If fetching, parsing or any row fails, the exception is
	 * logged and the rows added so far are returned, which is an empty list when nothing parsed.
	 */
	private ArrayList<HashMap<String, String>> doJSON(String TaskURL, String Parameters) {
		InputStream is = null;
		JSONArray jArray = null;
		// Call for server and convert response to string
		String strResult;
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(TaskURL);
			httpPost.setEntity(new StringEntity(Parameters, "UTF-8"));
			HttpResponse httpResponse = httpclient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();         

			// The body is decoded as ISO-8859-1, and each line is rejoined with a newline before
			// parsing.
			BufferedReader BuffRead = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = BuffRead.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();

			strResult = sb.toString();
			jArray = new JSONArray(strResult);

		} catch (Exception ex) {
			Log.e("doJSON", ex.toString());
		}
		//End: Convert response to string
		
		ArrayList<HashMap<String, String>> myList = new ArrayList<HashMap<String, String>>();
			
		try{
			
			//Check response, if zero record then return null else return Array List
			JSONObject chk = jArray.getJSONObject(0);
			// The first element's return field is read as a flag, where zero or below means no
			// records. The loop then starts at 0, so the first element must also carry the booking
			// fields.
			if(chk.getInt("return") > 0) {
				for(int i = 0; i<jArray.length(); i++){
					HashMap<String, String> hMap = new HashMap<String, String>();
					JSONObject jObj = jArray.getJSONObject(i);
					hMap.put("bookref", jObj.getString("booking_ref"));
					hMap.put("from", jObj.getString("from_point"));
					hMap.put("destination", jObj.getString("dest_point"));
					
					String strDateTime = jObj.getString("pickup_date_time");
					// pickup_date_time must hold a date and a time separated by a space, with
					// dashes in the date and colons in the time. A missing part throws
					// ArrayIndexOutOfBoundsException, which ends the loop early with the rows
					// built so far.
					String[] splDateTime = strDateTime.split(" ");
					String[] splDate = splDateTime[0].split("-");
					String[] splTime = splDateTime[1].split(":");
					
					// Reorders Y-M-D h:m:s into D-M-Y, three spaces, then h:m, dropping the
					// seconds. The raw date and time halves are also stored under their own keys.
					String strConsDateTime = splDate[2] + "-" + splDate[1] + "-" + splDate[0] + "   " + splTime[0] + ":" + splTime[1]; 
					hMap.put("time", strConsDateTime);
					hMap.put("SelectedDate", splDateTime[0]);
					hMap.put("SelectedTime", splDateTime[1]);
					
					hMap.put("status", jObj.getString("status"));
					myList.add(hMap);
				}
				return myList;
			} else {
				return null;
			}
			
		} catch (Exception e) {
			Log.e("Error HashMap", e.toString());
		}
		
		return myList;
	}
	
	/**
	 * Fetches the previous-months list, sent with param2 3, and binds it to LV2.
	 */
	private class get3MonthsHistATask extends AsyncTask<String, Object, ArrayList<HashMap<String, String>>> {

		private ProgressDialog pProgDialog = new ProgressDialog(DriverHistory.this);
		String strParam;
		String strMsg;

		@Override
		protected void onPreExecute() {
			strTask = getResources().getString(R.string.tsk_driver_history);
			pProgDialog.setMessage(getResources().getString(R.string.msgPleaseWait));
			pProgDialog.show();
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... strJSONParam) {
			
			strParam = strJSONParam[0];
			// strURL and strTask are read on the background thread; onPreExecute set strTask just
			// before this runs.
			ArrayList<HashMap<String, String>> myList = doJSON((strURL + strTask), strParam); 
			return myList;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> ReturnedList) {

			// A null list, meaning the server reported no records, leaves LV2 without an adapter.
			// An empty list from a failed fetch is still bound and shows no rows.
			if (ReturnedList != null) {
	
					try {
						// Keys map to view ids by position: bookref to tvBookRef, time to
						// tvDateTime, then from, destination and status to the next three.
						ListAdapter lAdapter2 = new SimpleAdapter(DriverHistory.this, ReturnedList, R.layout.listitemtmp3, new String[] { "bookref", "time", "from", "destination","status" },
																						new int[] { R.id.tvBookRef, R.id.tvDateTime, R.id.tvFrom, R.id.tvDest, R.id.tvBookStatus });
						LV2.setAdapter(lAdapter2);
						
					} catch (Exception ex) {
						Log.e("Adapter Error", ex.toString());
						ex.printStackTrace();
					} finally {
						// The dialog is dismissed whether binding succeeds or throws.
						pProgDialog.dismiss();
					}
				
			} else {
				pProgDialog.dismiss();
			}
		}
	}
	
	/**
	 * Same flow as get3MonthsHistATask, but for the current list: it sends param2 0 and binds the
	 * result to LV1.
	 */
	private class getCurrentHistATask extends AsyncTask<String, Object, ArrayList<HashMap<String, String>>> {

		private ProgressDialog pProgDialog = new ProgressDialog(DriverHistory.this);
		String strParam;
		String strMsg;

		@Override
		protected void onPreExecute() {
			strTask = getResources().getString(R.string.tsk_driver_history);
			pProgDialog.setMessage(getResources().getString(R.string.msgPleaseWait));
			pProgDialog.show();
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... strJSONParam) {
			
			strParam = strJSONParam[0];
			ArrayList<HashMap<String, String>> myList = doJSON((strURL + strTask), strParam); 
			return myList;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> ReturnedList) {

			if (ReturnedList != null) {
	
					try {
						ListAdapter lAdapter = new SimpleAdapter(DriverHistory.this, ReturnedList, R.layout.listitemtmp3, new String[] { "bookref", "time", "from", "destination","status" },
																						new int[] { R.id.tvBookRef, R.id.tvDateTime, R.id.tvFrom, R.id.tvDest, R.id.tvBookStatus });
						// LV1 holds the current-bookings page, so this task never touches LV2.
						LV1.setAdapter(lAdapter);
						
					} catch (Exception ex) {
						Log.e("Adapter Error", ex.toString());
						ex.printStackTrace();
					} finally {
						pProgDialog.dismiss();
					}
				
			} else {
				pProgDialog.dismiss();
			}
		}
	}

}
