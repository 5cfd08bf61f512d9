/*
 * Sends the trimmed email from the text field to the password-reset task on a background thread
 * and shows one of two result messages. The task URL is the api_url resource read in onCreate plus
 * the task name read in onPreExecute. A progress dialog covers the request until onPostExecute
 * dismisses it.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public class ForgotPassword extends Activity
{
	private EditText txtForgotEmail;
	private TextView tvForgotResult;
	/**
	 * Static, so it is shared by all instances and set again by each onCreate.
	 */
	private static String strURL;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.forgotpassword);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);

		strURL = getResources().getString(R.string.api_url);
		txtForgotEmail = (EditText) findViewById(R.id.txtForgotEmail);
		tvForgotResult = (TextView) findViewById(R.id.tvForgotResult);

		Button btnSend = (Button) findViewById(R.id.btnForgotSend);
		btnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A new task per click, since an AsyncTask instance can run only once; each click
				// sends its own request.
				new ForgotATask().execute(txtForgotEmail.getText().toString().trim());
			}
		});
	}

	private class ForgotATask extends AsyncTask<String, Object, String>
	{
		private ProgressDialog pProgDialog = new ProgressDialog(ForgotPassword.this);
		private String strTask;

		@Override
		protected void onPreExecute()
		{
			strTask = getResources().getString(R.string.tsk_forgot_password);
			pProgDialog.setMessage(getResources().getString(R.string.msgPleaseWait));
			pProgDialog.show();
		}

		@Override
		protected String doInBackground(String... strEmail)
		{
			// optJSONObject(0) gives null when the reply array is empty, which JSONfunctions
			// returns on any failure.
			JSONObject jObj = JSONfunctions.getJSONArrayParam1(strURL + strTask, strEmail[0]).optJSONObject(0);
			// An empty or unreadable reply counts as unknown.
			return jObj == null ? "" : jObj.optString("return");
		}

		@Override
		protected void onPostExecute(String strReturn)
		{
			pProgDialog.dismiss();
			// Only the exact reply "sent" counts as success; any other value, including empty,
			// shows msgForgotUnknown.
			if ("sent".equals(strReturn))
				tvForgotResult.setText(R.string.msgForgotSent);
			else
				tvForgotResult.setText(R.string.msgForgotUnknown);
		}
	}
}
