/*
 * Shows the driver's account details. On create it reads the stored lane flag to show or hide the
 * deposit row. It then posts the device id as JSON to the account API and fills the labels from
 * the first object of the JSON array that comes back. A background task makes the network call
 * while a progress dialog is up, and onPostExecute, on the UI thread, either warns of a key error
 * or sets the text fields. Two buttons open the history and top-up screens, and returning from
 * top-up re-runs the same request so the balances refresh.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class DriverAccount extends Activity {

	MyGlobal globalVar;

	private static SharedPreferences pref;
	private static SharedPreferences DrvKeyPref;
	private static String DrvKey;
	/**
	 * Read from My_Prefs under aa_lane with 0 as the default; zero hides the deposit row and any
	 * other value shows it.
	 */
	private int AADriver;
	
	private TextView lblName;
	private TextView lblTaxiNo;
	private TextView lblPhoneNo;
	private TextView lblEmail;
	private TextView lblPrepaid;
	private TextView lblAADeposit;
	private TextView lblMyPoints;
	
	/**
	 * Request code passed with the top-up intent and matched in onActivityResult to decide whether
	 * to reload the details.
	 */
	private static final int TryTopup = 69;

	/**
	 * Base API address, static and shared by every task; each task appends its task path to it to
	 * form the POST target.
	 */
	private static String strURL;
	/**
	 * Device id from the telephony service, sent as param1 in every request this screen makes.
	 */
	private static String strIMEI;
	ArrayList<HashMap<String, String>> mylist;
	HashMap<String, String> map;
	AlertDialog.Builder builder;
	private String strMsg;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.drvaccount);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);
		
		globalVar = (MyGlobal) this.getApplicationContext();
		
		pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
		DrvKeyPref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);
		DrvKey = DrvKeyPref.getString("drv_key", null);
		AADriver = pref.getInt("aa_lane", 0);
		
		strURL = getResources().getString(R.string.apimyaccount_url);
		TelephonyManager teleManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		strIMEI = teleManager.getDeviceId();
		
		lblName = (TextView) findViewById(R.id.tvDrvName);
		lblTaxiNo = (TextView) findViewById(R.id.tvTaxiNo);
		lblPhoneNo = (TextView) findViewById(R.id.tvPhoneNo);
		lblEmail = (TextView) findViewById(R.id.tvEmail);
		lblPrepaid = (TextView) findViewById(R.id.tvBalance);
		lblAADeposit = (TextView) findViewById(R.id.tvAACredit);
		lblMyPoints = (TextView) findViewById(R.id.tvMyPoint);
		
		LinearLayout llAA = (LinearLayout) findViewById(R.id.layoutAABalance);
		if (AADriver == 0) {
			llAA.setVisibility(View.GONE);
		} else {
			llAA.setVisibility(View.VISIBLE);
		}
		
		/* Start task to collect current details */
		try {
			// The request body is a JSON object like {"param1":"<device id>"}. A JSONException
			// from put is only logged, so no request is sent and the labels keep their layout
			// text.
			JSONObject jParam = new JSONObject();
			jParam.put("param1", strIMEI);
			
			//Convert to string
			String strJParam = jParam.toString();
			
			// Call for server
			getDetailsATask get3MthHist = new getDetailsATask();
			get3MthHist.execute(strJParam);
			
		} catch(JSONException ex) {
			Log.e("Start ATask", ex.getMessage());
		}
		/* End task to collect current details */
		
		Button btnHistory = (Button) findViewById(R.id.buttonHistory);
		btnHistory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Change to driver history page
				Intent intDriverHist = new Intent(DriverAccount.this, DriverHistory.class);
				startActivity(intDriverHist);
			}
		});
		
		Button btnTopup = (Button) findViewById(R.id.buttonTopUp);
		btnTopup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			
				// Change to top-up page
				Intent TopupIntent = new Intent(DriverAccount.this, MOLTopUp.class);
				// Started for a result so that onActivityResult runs when the top-up screen
				// closes.
				startActivityForResult(TopupIntent, TryTopup);
			}
		});
		
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK is -1 and RESULT_CANCELED is 0, so both a completed and a cancelled top-up
		// pass this check and reload the details, while positive custom result codes do not.
		if(resultCode <= 0) {
			if(requestCode == TryTopup) {
				try {
					JSONObject jParam = new JSONObject();
					// The refresh names the driver by the device id, as the first request did.
					jParam.put("param1", strIMEI);
					
					//Convert to string
					String strJParam = jParam.toString();
					
					// Call for server
					getDetailsATask get3MthHist = new getDetailsATask();
					get3MthHist.execute(strJParam);
					
				} catch(JSONException ex) {
					Log.e("Start ATask", ex.getMessage());
				}

			}
		}
	}
	
	/**
	 * Posts one JSON parameter string to strURL plus the driver-details task path and yields the
	 * first object of the returned array, or null when the call, the read or the parse fails.
	 */
	private class getDetailsATask extends AsyncTask<String, Object, JSONObject> {

		/**
		 * Built with the activity as its context when the task is constructed, and dismissed on
		 * every path through onPostExecute.
		 */
		private ProgressDialog pProgDialog = new ProgressDialog(DriverAccount.this);
		InputStream is = null;
		String strParam;
		String strTask;

		@Override
		protected void onPreExecute() {

			// Resolved here on the UI thread before doInBackground runs, because the background
			// step reads strTask to build the URL.
			strTask = getResources().getString(R.string.tsk_driver_details);
			pProgDialog.setMessage(getResources().getString(R.string.msgPleaseWait));
			pProgDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... strJSONParam) {

			strParam = strJSONParam[0];
			JSONArray jArray = null;

			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(strURL + strTask);
				// The JSON text is the whole request body, encoded as UTF-8.
				httpPost.setEntity(new StringEntity(strParam, "UTF-8"));
				HttpResponse httpResponse = httpclient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();

			} catch (Exception ex) {
				// On failure is stays null, so the read below throws; that exception is logged and
				// jArray stays null.
				Log.e("log_tag", "Error in http connection " + ex.toString());
			}

			// Start: Convert response to string
			String strResult;
			try {
				BufferedReader BuffRead = new BufferedReader(
								new InputStreamReader(is, "iso-8859-1"), 8);

				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = BuffRead.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();

				strResult = sb.toString();
				jArray = new JSONArray(strResult);

			} catch (Exception ex) {
				Log.e("log_tag", "Error converting result " + ex.toString());
			}
			// End: Convert response to string

			// Start: Take the first object of the result
			JSONObject jObject = null;

			try {
				// Only index 0 is used. An empty array or a null jArray throws here, the error is
				// logged, and the task returns null.
				jObject = jArray.getJSONObject(0);

			} catch (Exception e) {

				Log.e("Error Converting Obj", e.toString());
			}
			// End: Take the first object of the result

			return jObject;

		}

		@Override
		protected void onPostExecute(JSONObject jObj) {

			if (jObj != null) {

				// When return is absent, optString gives an empty string instead of throwing, so a
				// normal details object falls through to the else branch.
				if (jObj.optString("return").equalsIgnoreCase("app_key error")) {
					builder = new AlertDialog.Builder(DriverAccount.this);
					strMsg = getResources().getString(R.string.msgBookInvalidKey);
					builder
							.setMessage(strMsg)
							.setCancelable(false)
							.setPositiveButton(
									getResources().getString(R.string.msgYes),
									new DialogInterface.OnClickListener() {
										// The only button just closes the dialog and leaves the
										// labels as they were.
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});

					AlertDialog alert = builder.create();
					// The progress dialog is closed on each branch: here, in the finally below,
					// and in the null case.
					pProgDialog.dismiss();
					alert.show();

				} else {
					try {
						// getString throws on a missing key. Labels already set keep their new
						// text, the rest are skipped, and the finally still closes the dialog.
						lblName.setText(jObj.getString("driver_name"));
						lblTaxiNo.setText(jObj.getString("taxi_no"));
						lblPhoneNo.setText(jObj.getString("driver_phone"));
						String strEmail = " ";
						if(jObj.getString("driver_email") != null){
							strEmail = jObj.getString("driver_email");
						}
						lblEmail.setText(strEmail);
						lblPrepaid.setText(jObj.getString("prepaid_balance"));
						lblMyPoints.setText(jObj.getString("booking_points"));
						lblAADeposit.setText(jObj.getString("aa_deposit"));
						
					} catch (JSONException e) {
						Log.e("Post", e.getMessage());
						e.printStackTrace();
					} finally {
						pProgDialog.dismiss();
					}
				}

			} else {
				// A null result from any failed step in doInBackground only closes the dialog and
				// leaves the labels unchanged.
				pProgDialog.dismiss();
			}

		}

	}

}
