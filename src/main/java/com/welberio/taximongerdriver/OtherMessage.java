/*
 * Displays the text passed in the MsgContent extra and closes when the close button is pressed. On
 * recreation the text comes from the saved bundle instead of the intent, using the same key
 * onSaveInstanceState writes.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class OtherMessage extends Activity
{
	private String strContent;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.othermsg);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);

		// Any exception while reading the text, such as missing extras, is logged and leaves
		// strContent null.
		try
		{
			if (savedInstanceState == null)
			{
				Bundle extras = getIntent().getExtras();
				Log.i("Extra Value", extras.getString("MsgContent"));
				strContent = extras.getString("MsgContent");
			}
			else
			{
				strContent = (String) savedInstanceState.getSerializable("MsgContent");
			}
		}
		catch (Exception e)
		{
			Log.e("exc Message Extra", e.getMessage());
		}

		// ---Display message content to Label---

		TextView lblContent = (TextView) findViewById(R.id.tvContent); // Set content of message
		try
		{
			// A null strContent shows as empty text.
			lblContent.setText(strContent);
		}
		catch (Exception e)
		{
			Log.e("exc Label", e.getMessage());
		}
		// -----------------------------------------------------------Button Event Handler-----------------------------------------------------

		Button btnClose = (Button) findViewById(R.id.btnMsgClose); // Close btn
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Close this Activity
				finish();
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("MsgContent", strContent);
	}
}
