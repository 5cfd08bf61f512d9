/*
 * Launch screen for the driver app: it gathers what the login screen needs and checks for a newer
 * build first. onCreate reads the API base URL, the push APID and the phone IMEI, asks the server
 * whether that IMEI is registered, and then compares the installed version code with a number
 * fetched from the version URL. A higher online number hands control to Update. Otherwise, or when
 * offline or the number is unreadable, the activity either opens NewLogin with the IMEI status,
 * IMEI and APID, or first waits for the APID in GetAPIDAsyncTask.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.urbanairship.push.PushManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RunUpdate extends Activity {

	private TextView lblConnection;
	private boolean IMEIStatus;
	private String strIMEI;
	private String strAPID;
	/**
	 * Base API URL, set in onCreate before CheckingIMEI appends a task name to it.
	 */
	private static String strURL;

	private String TAG = "UpdateChecker";
	int currentVersionCode = 0;
	int readcode = 0;

	Button returnTM;

	int letsCount = 0;
	int pid = android.os.Process.myPid();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Above API 10 the default policy rejects network access on the main thread, and permitAll
		// lets readFile run here during onCreate.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			StrictMode.ThreadPolicy policy = new ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.runupdate);

		strURL = getResources().getString(R.string.api_url);
		String versionUrl = getResources().getString(R.string.version_url);
		
		// A null APID (push not registered yet) is waited for by GetAPIDAsyncTask before login.
		strAPID = PushManager.shared().getAPID();

		lblConnection = (TextView) findViewById(R.id.tvAnnounce);

		// Getting phone IMEI Number
		TelephonyManager teleManager = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		strIMEI = teleManager.getDeviceId();
		// strIMEI and IMEIStatus must be set before chkForUpdateByVersion, because that call can
		// start NewLogin straight away with both as extras.
		IMEIStatus = CheckingIMEI(strIMEI);

		// Fills currentVersionCode, which chkForUpdateByVersion compares against, so this call
		// must come first.
		getVersionCode();
		chkForUpdateByVersion(versionUrl);

	}
	
	
	private Boolean CheckingIMEI(String PhoneIMEI)
	{
		String strTask;
		Integer regIMEI = 0;
		try {

			strTask = getResources().getString(R.string.tskCheckIMEI);

			JSONObject jobjCheckIMEI = JSONfunctions.getJSONArrayParam1(strURL
					+ strTask, PhoneIMEI).getJSONObject(0);

			// optInt gives 0 when "imeiflag" is missing or not numeric, and a JSONException also
			// leaves regIMEI at 0, so only a flag of exactly 1 returns true.
			regIMEI = jobjCheckIMEI.optInt("imeiflag");

		} catch (JSONException e) {
			Log.e("exc RunUpdate", e.getMessage());
		}

		if (regIMEI == 1) {
			return true;
		}
		return false;
	}


	/**
	 * Login needs a non-null APID; when it is still null, the task polls for it and starts
	 * NewLogin itself from onPostExecute.
	 */
	private void checkAPID() {
		
		if(strAPID == null)
		{
			lblConnection.setText(getResources().getString(R.string.msgAPIDNull));
			new RunUpdate.GetAPIDAsyncTask().execute();
		}
		else
		{
			finish();
			Intent login = new Intent(RunUpdate.this, NewLogin.class);
			login.putExtra("IMEIStatus", IMEIStatus);
			login.putExtra("IMEINo", strIMEI);
			login.putExtra("APID", strAPID);
			startActivity(login);
		}		
	}
	
	/**
	 * Offers an update when the number read online is higher than the installed version code. For
	 * example, installed 12 and online "13" starts Update, while "12" or "11" goes on to
	 * login, as does a version that cannot be read.
	 */
	private void chkForUpdateByVersion(String versionUrl) {

		if (isOnline() && currentVersionCode >= 0) {
			
			try {
				// On failure readFile returns a non-numeric message, so parseInt throws and the
				// catch below goes on to login.
				readcode = Integer.parseInt(readFile(versionUrl));

				if (readcode > currentVersionCode) {
					lblConnection.setText(getResources().getString(
							R.string.lblUpdate));

					String apkUrl = getResources().getString(R.string.apk_url);
					String alertTitle = getResources().getString(
							R.string.lblUpdateTitle);
					String alertMessage = getResources().getString(
							R.string.lblUpdateContent);
					int ALERT_ICON = R.drawable.icon;

					// On this path the activity is neither finished nor sent to login; Update
					// takes over from here.
					Update uc = new Update(this, apkUrl, ALERT_ICON);
					uc.alertTitle = alertTitle;
					uc.alertMessage1 = alertMessage;

					uc.startUpdateChecker();

				}

				// Covers readcode less than or equal to currentVersionCode and runs the same steps
				// as checkAPID.
				if (readcode < currentVersionCode
						|| readcode == currentVersionCode) {

					if(strAPID == null)
					{
						lblConnection.setText(getResources().getString(R.string.msgAPIDNull));
						new RunUpdate.GetAPIDAsyncTask().execute();
					}
					else
					{
						finish();
						Intent login = new Intent(RunUpdate.this, NewLogin.class);
						login.putExtra("IMEIStatus", IMEIStatus);
						login.putExtra("IMEINo", strIMEI);
						login.putExtra("APID", strAPID);
						startActivity(login);
					}		
					
				}
			} catch (NumberFormatException nfe) {
				Log.e(TAG, "Invalid number online " + nfe.getMessage());
				checkAPID();
			}
		} else {
			checkAPID();
		}
	}

	private boolean isOnline() {
		boolean connected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when there is no active network; the
			// NullPointerException that follows is caught and leaves connected false.
			connected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e) {

		}
		return connected;
	}

	private int getVersionCode() {
		try {
			currentVersionCode = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// On failure currentVersionCode stays 0, so any positive online number offers an
			// update.
			Log.e("UpdaterDemoActivity", "An impossible exception", e);
		}
		return currentVersionCode;
	}

	public String readFile(String versionUrl) {

		try {
			InputStream stream = new URL(versionUrl).openStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(stream));
			// Only the first line is read, so the version file must hold the number there. An
			// empty file yields null, and parseInt(null) throws NumberFormatException, which sends
			// the caller to login.
			return in.readLine();
		} catch (MalformedURLException exception) {
			Log.e(TAG, "Invalid URL");
		} catch (IOException exception) {
			Log.e(TAG, "There was an IO exception");
		}
		Log.e(TAG, "There was an error reading the file");
		return "Problem reading the file";
	}

	@Override
	public void onBackPressed() {
		// Ends the whole app process rather than only this screen, using the pid captured when the
		// activity was created.
		android.os.Process.killProcess(pid);
	}

	private class GetAPIDAsyncTask extends AsyncTask<Void, Void, Integer> {

		String strParam;
		private ProgressDialog pProgDialog = new ProgressDialog(RunUpdate.this);
		InputStream is = null;
		String strMsg;

		@Override
		protected void onPreExecute() {
			pProgDialog.setMessage(getResources().getString(
					R.string.msgAPIDNull));
			pProgDialog.show();

		}

		@Override
		protected Integer doInBackground(Void... arg0) {

			int Count = 0;

			// Calls getAPID again with no pause until it returns non-null; Count records the
			// number of attempts, though onPostExecute does not use it.
			while (strAPID == null) {
				strAPID = PushManager.shared().getAPID();
				++Count;
			}
			return Count;
		}

		@Override
		protected void onPostExecute(Integer ttlCount) {

			// A failure while dismissing the dialog is ignored, so the login hand-off below still
			// runs.
			try {
				pProgDialog.dismiss();
				pProgDialog = null;
			} catch (Exception e) {
				
			}

			finish();
			Intent login = new Intent(RunUpdate.this, NewLogin.class);
			login.putExtra("IMEIStatus", IMEIStatus);
			login.putExtra("IMEINo", strIMEI);
			login.putExtra("APID", strAPID);
			startActivity(login);
		}

	}

}
