/*
 * Shows the driver how many requests a server reports and lets the driver answer them. onCreate
 * posts the stored driver key through GetNumber. A positive count raises an ongoing notification,
 * shows either the accept/decline controls or only the close button, and starts a 30-second
 * countdown that finishes the screen. Accept posts the key with "1" through SendResponse, and a
 * success code sets the application-wide response flag that later openings read. Decline and close
 * act only locally: they cancel the shared notification and finish. Each task sets strTask before
 * it runs, so the URL suffix belongs to whichever task started last.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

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

public class MIJAlert extends Activity {

	/**
	 * One notification id is used both to post in GetNumber and for every cancel call, so each
	 * cancel removes the notification that GetNumber posted.
	 */
	private static int MIJNotifyIDRef = 66;
	Button AcceptBtn, DeclineBtn, CloseClearBtn;
	TextView lblHeader, lblRequire, lblAccept, lblDecline, lblCountdown;
	private static SharedPreferences pref;
	private static SharedPreferences DrvKeyPref;
	private AlertDialog.Builder builder;
	/**
	 * "new" resets the response flag, "internal" comes from the notification's intent, and
	 * "active" is used when the intent carries no extras.
	 */
	private String strStatus;
	/**
	 * Read from the application-wide flag once in onCreate; it decides which controls GetNumber
	 * shows: 0 shows accept/decline, and any other value shows the close button.
	 */
	private static int intResp;
	private NotificationManager nm;

	private MyCount closeCD;

	private String strDrvKey;
	private String strURL;
	/**
	 * Written in each task's onPreExecute and read in its doInBackground, where it is appended to
	 * strURL to form the request address.
	 */
	private String strTask;
	MyGlobal globalVar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView, and setFeatureInt can only
		// fill the custom title after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		this.setContentView(R.layout.mij_alert);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.mytitle);

		try {
			// On a fresh launch the status comes from the intent. After recreation it comes from
			// the bundle written in onSaveInstanceState, and the String saved there reads back
			// through getSerializable.
			if (savedInstanceState == null) {
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					Log.i("Extra Value", extras.getString("AlertStatus"));
					strStatus = extras.getString("AlertStatus");

				} else
					strStatus = "active";// this is need cause it still not yet
											// response

			} else {
				strStatus = (String) savedInstanceState
						.getSerializable("AlertStatus");
			}

		} catch (Exception exc) {
			Log.e("exc Shortcut Extra", exc.getMessage());
		}

		globalVar = (MyGlobal) getApplicationContext();
		// The reset must come before the read on the next line, or a new alert would inherit an
		// earlier answer.
		if (strStatus.equalsIgnoreCase("new")) {
			globalVar.setMIJResponse(0);// means not yet response
		}
		intResp = globalVar.getMIJResponse();

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
		DrvKeyPref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);
		strDrvKey = DrvKeyPref.getString("drv_key", null);
		strURL = this.getResources().getString(R.string.check_MIJ_URL);

		lblHeader = (TextView) this.findViewById(R.id.tvMIJRequireTTL);
		lblRequire = (TextView) this.findViewById(R.id.tvMIJRequire);
		lblAccept = (TextView) this.findViewById(R.id.tvAccept);
		lblDecline = (TextView) this.findViewById(R.id.tvDecline);
		lblCountdown = (TextView) this.findViewById(R.id.tvMIJScreenCountdown);

		// These flags let the alert wake the screen and appear over the lock screen when a request
		// arrives.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		try {

			// Sends {"param1": driverKey}. A missing key is stored as a JSON null value.
			JSONObject jParam1 = new JSONObject();
			jParam1.put("param1", strDrvKey);

			String strJParam = jParam1.toString();

			new GetNumber().execute(strJParam);

		} catch (JSONException jExc) {
			Log.e("exc Start Get", jExc.getMessage());
		}

		AcceptBtn = (Button) this.findViewById(R.id.btnAcceptMIJ);
		AcceptBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				// Stop the 30 second auto-close so it can't finish the screen while the response
				// is being sent.
				// No countdown runs until the count has come back.
				if (closeCD != null)
					closeCD.cancel();

				try {

					JSONObject jParam1 = new JSONObject();
					jParam1.put("param1", strDrvKey);
					// "1" in param2 is the accept answer sent with the driver key.
					jParam1.put("param2", "1");

					String strJParam = jParam1.toString();

					new SendResponse().execute(strJParam);

				} catch (JSONException jExc) {
					Log.e("exc Start Get", jExc.getMessage());
				}
			}
		});

		DeclineBtn = (Button) this.findViewById(R.id.btnDeclineMIJ);
		DeclineBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// No countdown runs until the count has come back.
				if (closeCD != null)
					closeCD.cancel();
				// Decline posts nothing to the server. Yes cancels the notification and closes the
				// screen, and No only dismisses the dialog.
				String strTitle = MIJAlert.this.getResources().getString(
						R.string.msgRequestConfirmation);
				String strMsg = MIJAlert.this.getResources().getString(
						R.string.msgMIJDecline);
				builder = new AlertDialog.Builder(MIJAlert.this);
				builder.setTitle(strTitle)
						.setMessage(strMsg)
						.setCancelable(false)
						.setPositiveButton(
								MIJAlert.this.getResources().getString(
										R.string.msgYes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										nm.cancel(MIJNotifyIDRef);
										MIJAlert.this.finish();
									}
								})
						.setNegativeButton(
								MIJAlert.this.getResources().getString(
										R.string.msgNo), null);
				final AlertDialog alert = builder.create();
				alert.show();

			}
		});

		CloseClearBtn = (Button) this.findViewById(R.id.btnCnC);
		CloseClearBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// No countdown runs until the count has come back.
				if (closeCD != null)
					closeCD.cancel();
				// Yes cancels the notification and finishes. No finishes too, but leaves the
				// notification in place, so tapping it reopens this screen.
				String strTitle = MIJAlert.this.getResources().getString(
						R.string.msgRequestConfirmation);
				String strMsg = MIJAlert.this.getResources().getString(
						R.string.msgMIJArrive);
				builder = new AlertDialog.Builder(MIJAlert.this);
				builder.setTitle(strTitle)
						.setMessage(strMsg)
						.setCancelable(false)
						.setPositiveButton(
								MIJAlert.this.getResources().getString(
										R.string.msgYes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										nm.cancel(MIJNotifyIDRef);
										MIJAlert.this.finish();
									}
								})
						.setNegativeButton(
								MIJAlert.this.getResources().getString(
										R.string.msgNo),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										MIJAlert.this.finish();
									}
								});
				final AlertDialog alert = builder.create();
				alert.show();

			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the status across recreation so onCreate does not fall back to the intent extras.
		outState.putString("AlertStatus", strStatus);
	}

	/**
	 * POSTs Parameters as a UTF-8 body, reads the reply as ISO-8859-1 lines joined with "\n", and
	 * parses it as a JSON array. Any failure along the way is logged, and null is returned.
	 */
	private JSONArray doJSON(String TaskURL, String Parameters) {
		JSONArray jsonArray = null;
		InputStream is = null;
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(TaskURL);
			StringEntity se = new StringEntity(Parameters, "UTF-8");
			httppost.setEntity(se);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();

			is = entity.getContent();
			BufferedReader BuffRead = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			StringBuilder sB = new StringBuilder();

			String line = null;
			while ((line = BuffRead.readLine()) != null) {
				sB.append(line + "\n");
			}
			is.close();
			String strResult = sB.toString();
			jsonArray = new JSONArray(strResult);

		} catch (Exception e) {
			Log.e("doJSON", e.toString());
		}

		return jsonArray;
	}

	/**
	 * Fetches the request count off the UI thread, then builds the notification and screen state
	 * from it. Its message and code fields are written in the background and read back in
	 * onPostExecute.
	 */
	private class GetNumber extends AsyncTask<String, Object, Integer> {
		private ProgressDialog pPD = new ProgressDialog(MIJAlert.this);
		String strMsg, strParam;
		int codeReturn;

		@Override
		protected void onPreExecute() {

			strTask = MIJAlert.this.getResources().getString(
					R.string.tsk_MIJ_checknum);
			pPD.setMessage(MIJAlert.this.getResources().getString(
					R.string.msgPleaseWait));
			pPD.show();
		}

		InputStream is = null;

		/**
		 * Reads "return" and "code" from the first array element. The two known error strings give
		 * 0 with a message, and any other string is parsed as the count, so "3" gives 3. A null
		 * array or a non-numeric string throws, and the catch leaves Total at 0.
		 */
		protected Integer doInBackground(String... strJSONParam) {
			int Total = 0;
			strParam = strJSONParam[0];

			JSONArray jarray = doJSON(strURL + strTask, strParam);

			try {
				JSONObject jObject = jarray.getJSONObject(0);
				String strReturn = jObject.getString("return");
				codeReturn = jObject.getInt("code");
				if (strReturn.equalsIgnoreCase("app_key error")) {
					Total = 0;
					strMsg = MIJAlert.this.getResources().getString(
							R.string.codeMIJ901);
				} else if (strReturn.equalsIgnoreCase("no broadcast found")) {
					Total = 0;
					strMsg = MIJAlert.this.getResources().getString(
							R.string.codeMIJ902);
				} else {
					Total = Integer.parseInt(strReturn);
				}

			} catch (Exception e) {
				Log.e("exc getNumber", e.getMessage());
			}
			return Total;
		}

		@Override
		protected void onPostExecute(Integer MIJneed) {

			CharSequence contentTitle;
			CharSequence contentText;

			Context context = MIJAlert.this;

			// Tapping the notification reopens this screen with "internal", which does not reset
			// the response flag.
			Intent MIJIntent = new Intent(MIJAlert.this, MIJAlert.class);
			MIJIntent.putExtra("AlertStatus", "internal");

			PendingIntent notifyIntent = PendingIntent.getActivity(context, 0,
					MIJIntent, 0);

			Notification notifyMIJ = new Notification();

			// Ongoing keeps the notification from being swiped away, and insistent repeats its
			// sound until the notification is cancelled or the shade is opened.
			notifyMIJ.flags = Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_INSISTENT;
			notifyMIJ.icon = R.drawable.ic_driver_launcher;
			notifyMIJ.when = System.currentTimeMillis();

			if (MIJneed > 0) {
				contentTitle = MIJAlert.this.getResources().getString(
						R.string.notifyMIJ_Title);
				contentText = MIJAlert.this.getResources().getString(
						R.string.notifyMIT_text1);
				notifyMIJ.tickerText = contentText;
				notifyMIJ.setLatestEventInfo(context, contentTitle,
						contentText, notifyIntent);
				nm.notify(MIJNotifyIDRef, notifyMIJ);

				if (intResp == 0) {// need response 0== not responsed
					// Shows the count with the invitation text, for example 2 followed by a space
					// and the invitation string.
					lblRequire
							.setText(MIJneed
									+ " "
									+ MIJAlert.this
											.getResources()
											.getString(
													R.string.lblInvitation2));
					lblAccept.setVisibility(View.VISIBLE);
					lblDecline.setVisibility(View.VISIBLE);
				} else {
					lblHeader.setText(MIJAlert.this.getResources().getString(
							R.string.msgMIJAccept));
					lblHeader.invalidate();
					lblRequire.setText("");
					lblAccept.setVisibility(View.GONE);
					lblDecline.setVisibility(View.GONE);
					AcceptBtn.setVisibility(View.GONE);
					DeclineBtn.setVisibility(View.GONE);
					CloseClearBtn.setVisibility(View.VISIBLE);
				}

				// Runs for 30000 ms with a tick every 1000 ms, so the label counts down about 30
				// times before onFinish closes the screen.
				closeCD = new MyCount(30000, 1000);
				closeCD.start();

			} else {
				// A count of 0 shows the stored message. Ok cancels the notification only when the
				// reply code was 910, and always finishes the screen.
				builder = new AlertDialog.Builder(MIJAlert.this);
				builder.setMessage(this.strMsg)
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										if (codeReturn == 910)
											nm.cancel(MIJNotifyIDRef);
										MIJAlert.this.finish();
									}
								});
				final AlertDialog alert = builder.create();
				alert.show();
			}
			pPD.dismiss();
		}
	}

	private class SendResponse extends AsyncTask<String, Object, Boolean> {
		private ProgressDialog pPD = new ProgressDialog(MIJAlert.this);
		String strMsgResponse, strParam;
		int codeReturn;

		@Override
		protected void onPreExecute() {

			strTask = MIJAlert.this.getResources().getString(
					R.string.tsk_MIJ_response);
			pPD.setMessage(MIJAlert.this.getResources().getString(
					R.string.msgPleaseWait));
			pPD.show();
		}

		InputStream is = null;

		/**
		 * Code 100 means success. Codes 901, 902 and 903 map to their messages, while any other
		 * code, or a failed request, returns false and leaves the message null.
		 */
		protected Boolean doInBackground(String... strJSONParam) {
			boolean Proceed = false;
			strParam = strJSONParam[0];

			JSONArray jarray = doJSON(strURL + strTask, strParam);

			try {
				JSONObject jObject = jarray.getJSONObject(0);

				codeReturn = jObject.getInt("code");

				if (codeReturn == 100)
					Proceed = true;
				else if (codeReturn == 901) {
					Proceed = false;
					strMsgResponse = MIJAlert.this.getResources().getString(
							R.string.codeMIJ901);

				} else if (codeReturn == 902) {
					Proceed = false;
					strMsgResponse = MIJAlert.this.getResources().getString(
							R.string.codeMIJ902);
				} else if (codeReturn == 903) {
					Proceed = false;
					strMsgResponse = MIJAlert.this.getResources().getString(
							R.string.codeMIJ903);
				}

			} catch (Exception exc) {
				Log.e("exc", exc.getMessage());
			}
			return Proceed;
		}

		@Override
		protected void onPostExecute(Boolean Proceed) {

			if (Proceed) {
				lblHeader
						.setText(MIJAlert.this.getResources().getString(
								R.string.msgMIJAccept));
				lblHeader.invalidate();
				lblAccept.setVisibility(View.INVISIBLE);
				lblDecline.setVisibility(View.GONE);
				AcceptBtn.setVisibility(View.GONE);
				DeclineBtn.setVisibility(View.GONE);
				CloseClearBtn.setVisibility(View.VISIBLE);

				// Later openings see 1 in intResp and show only the close button.
				globalVar.setMIJResponse(1);// 1 means already responsed
			} else {
				builder = new AlertDialog.Builder(MIJAlert.this);
				builder.setMessage(strMsgResponse)
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										// For 903 the answer is recorded as given and the
										// notification is kept. Every other failure cancels the
										// notification before finishing.
										if (codeReturn == 903) {
											globalVar.setMIJResponse(1);
											MIJAlert.this.finish();
										} else {
											nm.cancel(MIJNotifyIDRef);
											MIJAlert.this.finish();
										}
									}
								});
				final AlertDialog alert = builder.create();
				alert.show();
			}
			pPD.dismiss();
		}

	}

	/**
	 * Auto-close timer: it updates the countdown label each second and finishes the screen when it
	 * runs out.
	 */
	private class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			MIJAlert.this.finish();

		}

		@Override
		public void onTick(long millisUntilFinished) {

			// Integer division drops the remainder, so 29500 ms left shows 29.
			lblCountdown.setText((millisUntilFinished / 1000)
					+ MIJAlert.this.getResources().getString(
							R.string.lblCountdown));
		}
	}

}
