/*
 * Signs a driver in and, on success, opens DriverMenu and closes this screen. onCreate loads the
 * saved driver key, credentials and push id, then picks a path. It either posts the IMEI and push
 * id through LoginAsyncTask, or replays saved credentials through UpdateLoginAsyncTask when a key
 * and both credentials are stored. The login button sends the typed credentials through
 * UpdateLoginAsyncTask too. Both tasks post a JSON string to strURL plus strTask, parse a JSON
 * array and branch on the "return" field of its first element. A key reply is stored in
 * DrvKeyPref, MyGlobal and My_Prefs; credentials are saved only once access is granted.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.urbanairship.push.PushManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewLogin extends Activity
{
	private SharedPreferences DrvKeyPref;
	private SharedPreferences pref;
	/**
	 * Static, so every NewLogin instance shares it; onCreate clears or overwrites it on each fresh
	 * launch.
	 */
	private static String strIMEI;
	String strUserName, strPassword, strDrvKey, strAPID, strLanguage, strErr;
	ImageView btnLogin;
	TextView txtForgotPwd;
	EditText txtEmail, txtPassword;
	/**
	 * strTask holds the endpoint path and is shared by both task classes. Each task sets it in
	 * onPreExecute on the UI thread before its doInBackground reads it, so if two tasks start
	 * together the later one sets the path.
	 */
	private String strTask, strParam;
	/**
	 * Static base URL read from resources in onCreate; each task appends strTask to it.
	 */
	private static String strURL;
	boolean bIMEI, b;
	AlertDialog alert;
	MyGlobal app;
	int TaxiType, AALane;
	private SharedPreferences.Editor edit;
	private String TAG = "UpdateChecker";
    int currentVersionCode = 0;
    int readcode = 0;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
 		
 		pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
        DrvKeyPref = getSharedPreferences("DrvKeyPref",MODE_PRIVATE); 
        strURL = getResources().getString(R.string.api_url);
        
        // A fresh launch takes the IMEI flag, IMEI and push id from the intent extras. A recreated
        // activity restores only the flag and IMEI saved in onSaveInstanceState, so strAPID then
        // comes from PushManager below.
        if (savedInstanceState == null)
        {
			Bundle extras = getIntent().getExtras();
			
			if(extras == null) 
			{
				bIMEI = false;
				strIMEI = null;
			}
			else
			{
				bIMEI = extras.getBoolean("IMEIStatus");
				strIMEI = extras.getString("IMEINo");
				strAPID = extras.getString("APID");
			}
		}
		else
		{
			bIMEI = (Boolean) savedInstanceState.getSerializable("IMEIStatus");
			strIMEI = (String) savedInstanceState.getSerializable("IMEINo");
		}
        
        // Called before any task starts, so the alert field is already set when a successful login
        // dismisses it.
        CheckEnableGPS();
        
        strDrvKey = DrvKeyPref.getString("drv_key", null);
		strUserName = pref.getString("username", null);
        strPassword = pref.getString("pswd", null);
        if (strAPID == null)
			strAPID = PushManager.shared().getAPID();
        AALane = pref.getInt("aa_lane", 0);
        strLanguage = pref.getString("Language", "");
        
        // Strings fetched after this call, such as the task messages, follow the chosen locale.
        setLanguage(strLanguage);
        txtEmail= (EditText) findViewById(R.id.txtEmail);
        txtPassword= (EditText) findViewById(R.id.txtPsswd);
  
        app = (MyGlobal)getApplicationContext();
        // IMEI path: the request carries only the IMEI (param1) and the push id (param2).
        if(bIMEI)//Log in with IMEI || APID
        {
        	try
        	{
	        	JSONObject jParam = new JSONObject(); 
	        	jParam.put("param1", strIMEI);
	        	jParam.put("param2", strAPID);
	        	strParam = jParam.toString();
	        	new LoginAsyncTask().execute(strParam);
        	}
        	catch(JSONException e){}
        }
        else
		{
        	// A saved key alone does not trigger auto-login; both saved credentials must also be
        	// present, or the form waits for input.
        	if(strUserName == null || strPassword == null)
        		strDrvKey = null;

        	// email ||password ||IMEI || APID
        	if(strDrvKey != null)//Navigate to driver menu
        	{
        		try {
        			if (strAPID == null)
        				strAPID = PushManager.shared().getAPID();
        			
					JSONObject jParam = new JSONObject();
					jParam.put("param1", strUserName);
					jParam.put("param2", strPassword);
					// With the org.json bundled in Android, putting a null value removes the key,
					// so param3 or param4 is left out of the body when the IMEI or push id is
					// null.
					jParam.put("param3", strIMEI);
					jParam.put("param4", strAPID);
					strParam = jParam.toString();
					new UpdateLoginAsyncTask().execute(strParam);
				} 
        		catch (JSONException e) 
        		{
					e.printStackTrace();
				}        					
        	}
        }

        btnLogin = (ImageView) findViewById(R.id.btnLogin);//----Handle login button click
        btnLogin.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				EasyTracker.getTracker().trackEvent("ui_action_Lgn", "button_press", "Login_Button", null);
				// Fields are sent exactly as typed, including empty strings.
				strUserName = txtEmail.getText().toString();
				strPassword = txtPassword.getText().toString();
				{
	        		try {
	        			if (strAPID == null)
	        				strAPID = PushManager.shared().getAPID();
	        			
	    				JSONObject jParam = new JSONObject();
	    				
	    				jParam.put("param1", strUserName);
	    				jParam.put("param2", strPassword);
	    				jParam.put("param3", strIMEI);
	    				jParam.put("param4", strAPID);
	    				strParam = jParam.toString();
	    				new UpdateLoginAsyncTask().execute(strParam);
						
					} 
	        		catch (JSONException e) 
	        		{
						e.printStackTrace();
					}        					
		        }
			}
		});

        txtForgotPwd = (TextView) findViewById(R.id.txtForgot);//---Handle forgot password text link click
        txtForgotPwd.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				EasyTracker.getTracker().trackEvent("ui_action_Lgn", "button_press", "Forgot_Button", null);
				Intent register = new Intent(NewLogin.this, ForgotPassword.class);
				startActivity(register);	
			}
		});
	} 
	
	/**
	 * Only the IMEI flag and number are kept across recreation; onCreate reads them back under the
	 * same keys.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("IMEIStatus", bIMEI);
		outState.putString("IMEINo", strIMEI);
	}

	@Override
	public void onStart() 
	{
    	super.onStart();
    	EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() 
	{
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Only "ms" selects the Malay locale; any other value, including the empty default from
	 * preferences, falls back to English. The choice is set as the JVM default and pushed into the
	 * base context's resource configuration.
	 */
	private void setLanguage(String Language)//Handle language -BM & ENG
	{
	   Locale pLocale;
	   
	   if(Language.equals("ms"))//BM
		   pLocale = new Locale(Language);
	   else//ENG
		   pLocale = Locale.ENGLISH;
	   
	   Locale.setDefault(pLocale);
	   Configuration config = new Configuration();
	   config.locale = pLocale;
	   getBaseContext().getResources().updateConfiguration(config,
	      getBaseContext().getResources().getDisplayMetrics());
	}
	
	/**
	 * LOCATION_PROVIDERS_ALLOWED is a comma list of enabled providers. For example, "" or
	 * "network" shows the non-cancelable dialog, whose Ok button only closes it, while "gps",
	 * "network,gps" and "gps,network" show nothing. Any other list matches neither branch and also
	 * shows nothing.
	 */
	private void CheckEnableGPS()//Display if GPS is not ON yet
	{
        String provider = Settings.Secure.getString(getContentResolver(),
        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		if (provider.equalsIgnoreCase("network") || provider.length() == 0)//GPS=OFF
        		{
             	      final String strMsg = "To have more accurate position, close this app and please turn on your gps.";
             	      builder.setMessage(strMsg)
             	              .setCancelable(false)
             	              .setPositiveButton("Ok",
             	                      new DialogInterface.OnClickListener()
									{
             	                          public void onClick(DialogInterface dialog,int id)//Respond to positive button press
									  	{
             	                          }
             	                      });
             	      alert = builder.create();
             	      alert.show();
        		} 
        		else if (provider.equalsIgnoreCase("gps")|| provider.equalsIgnoreCase("network,gps")|| provider.equalsIgnoreCase("gps,network"))
        		{
        			// GPS is already on, nothing to show
        		}
	}

	/**
	 * IMEI login: posts to the tskLoginIMEI path and turns the server's "return" value into a
	 * grant flag and a toast message.
	 */
	private class LoginAsyncTask extends AsyncTask<String, Object, Boolean>
	{
		private ProgressDialog pProgDialog = new ProgressDialog(NewLogin.this);
		String strMsg, strParam;
		InputStream is = null;
		
		protected void onPreExecute()
		{
			strTask = getResources().getString(R.string.tskLoginIMEI);
			pProgDialog.setMessage(getResources().getString(R.string.msgLoginInit)); // Set Message
			pProgDialog.show(); // Display Progress Dialog
		}

		@Override
		protected Boolean doInBackground(String... strJSONParam) 
		{
			strParam = strJSONParam[0];
			JSONArray jArray = null;
			
			try
			{
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(strURL + strTask);
				
				httpPost.setEntity(new StringEntity(strParam, "UTF-8"));
				HttpResponse httpResponse = httpclient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();		
			}
			catch(Exception e)
			{
				// On a connection failure, is stays null. The next block then throws inside its
				// own catch, jArray stays null, and the last catch turns that into msgNoServer.
				Log.e("log_tag", "Error in http connection "+e.toString());
			}
			
			try
			{
				// The body is decoded as ISO-8859-1 and rejoined line by line with "\n" before
				// JSON parsing.
				BufferedReader BuffRead = new BufferedReader(new InputStreamReader(is, "iso-8859-1"),8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				
				while ((line = BuffRead.readLine()) != null) 
				{
					sb.append(line + "\n");
				}
				is.close();
				String strResult = sb.toString();
				jArray = new JSONArray(strResult);
			}
		    catch(Exception e)
		    {
		    	Log.e("log_tag", "Error converting result "+e.toString());
		    }
			
			Boolean b = false;
			
			try 
			{
				// Only the first array element is read; an empty array throws and leaves the grant
				// false.
				JSONObject e = jArray.getJSONObject(0);		
				String strResult = e.getString("return");
				
				// The literal text "null" is one of the rejections and is reported as an IMEI
				// mismatch; every rejection also clears strDrvKey.
				if(strResult.equals("autherror") || strResult.equals("notactivated") || strResult.equals("null"))
				{
					strDrvKey = null;
					
					if(strResult.equals("autherror"))
						strMsg = getResources().getString(R.string.msgLoginAuthError);
					else if(strResult.equals("notactivated"))
						strMsg = getResources().getString(R.string.msgLoginNotActivated);
					else
						strMsg = getResources().getString(R.string.msgLoginIMEINotMatch);
					
					b = false;
				}
				else
					if(strResult.equals("suspended"))
					{
						// A suspended account is still let in when a driver key is already known.
						// For example, a key loaded in onCreate gives true, so DriverMenu opens
						// with the suspended toast. Without a key the result is false.
						if(strDrvKey != null)
						{
							strMsg = getResources().getString(R.string.msgLoginSuspended);
							b = true;
						}
						else
						{
							strMsg = getResources().getString(R.string.msgLoginSuspended);
							b = false;
						}
						
						// Reloads the saved values, so onPostExecute writes back the stored
						// credentials rather than anything typed.
						strDrvKey = DrvKeyPref.getString("drv_key", null);
		    			strUserName = pref.getString("username", null);
		 		        strPassword = pref.getString("pswd", null);
		 		       	TaxiType = pref.getInt("taxi_type", 0);
		 		       	strAPID = PushManager.shared().getAPID();
					}
					else
					{
						// Any other reply is taken as the driver key itself. The key is committed
						// before taxi_type_id and aa_lane are read, so if either is missing the
						// key stays saved, getInt throws and the grant stays false.
						strDrvKey = strResult;
						
						edit = DrvKeyPref.edit();
				        edit.putString("drv_key", strResult);
				        edit.commit();
				        
				        edit = pref.edit();
						edit.putInt("taxi_type", e.getInt("taxi_type_id"));
						edit.putInt("aa_lane", e.getInt("aa_lane"));
						edit.commit();
					
						app.setTaxiDriverKey(strDrvKey);
						app.setTaxiType(e.getInt("taxi_type_id"));
						
						strMsg = getResources().getString(R.string.msgLoginSuccess);
						
						b = true;
					}				
			}
			catch (Exception e) 
			{
				// A null jArray means no parsable reply; other failures keep whatever strMsg was
				// set before the throw.
				Log.e("Error HashMap", e.toString());
				if (jArray == null)
					strMsg = getResources().getString(R.string.msgNoServer);
			}
			
			return b;
		}
		
		protected void onPostExecute(Boolean GiveAccess) 
		{
			
			if(GiveAccess)
			{
				// Credentials are persisted only on a granted login; later launches use them to
				// decide on auto-login.
				edit = pref.edit();
				edit.putString("username", strUserName);
		        edit.putString("pswd", strPassword);
    	        edit.commit();
    	        
    	        pProgDialog.dismiss();

				Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_SHORT).show();
				
    	        // Closes the GPS dialog so it is not left on the activity that finish() is about
    	        // to close.
    	        if (alert != null)
    	        	alert.dismiss();

				Intent custPage = new Intent(NewLogin.this, DriverMenu.class);
				startActivity(custPage);
				finish();
			}
			else
			{
				Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_SHORT).show();
				pProgDialog.dismiss();
			}
		}
	}

	/**
	 * Credential login: posts username, password, IMEI and push id to the tskUpdateIMEI path. It
	 * follows the same read and parse steps as LoginAsyncTask but with its own reply table.
	 */
	private class UpdateLoginAsyncTask extends AsyncTask<String, Object, Boolean>
	{
		private ProgressDialog pProgDialog = new ProgressDialog(NewLogin.this);
		String strMsg, strParam;
		InputStream is = null;
		
		protected void onPreExecute()
		{
			strTask = getResources().getString(R.string.tskUpdateIMEI);
			pProgDialog.setMessage(getResources().getString(R.string.msgLoginInit)); // Set Message
			pProgDialog.show(); // Display Progress Dialog
		}

		@Override
		protected Boolean doInBackground(String... strJSONParam) 
		{
			strParam = strJSONParam[0];
			JSONArray jArray = null;
			
			try
			{
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(strURL + strTask);
				
				httpPost.setEntity(new StringEntity(strParam, "UTF-8"));
				HttpResponse httpResponse = httpclient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();		
			}
			catch(Exception e)
			{
				Log.e("log_tag", "Error in http connection "+e.toString());
			}
			
			try
			{
				BufferedReader BuffRead = new BufferedReader(new InputStreamReader(is, "iso-8859-1"),8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				
				while ((line = BuffRead.readLine()) != null) 
				{
					sb.append(line + "\n");
				}
				is.close();
				String strResult = sb.toString();
				jArray = new JSONArray(strResult);
			}
		    catch(Exception e)
		    {
		    	Log.e("log_tag", "Error converting result "+e.toString());
		    }
			
			Boolean b = false;
			
			try 
			{
				JSONObject e = jArray.getJSONObject(0);		
				String strResult = e.getString("return");
				
				// "haveimei" is rejected with the IMEI-mismatch message and, unlike the branch
				// below, leaves strDrvKey untouched.
				if(strResult.equals("haveimei"))
				{
					strMsg = getResources().getString(R.string.msgLoginIMEINotMatch);
    				b = false;
				}
				else
					if(strResult.equals("autherror") || strResult.equals("notactivated"))
					{
						strDrvKey = null;
						
						if(strResult.equals("autherror"))
							strMsg = getResources().getString(R.string.msgLoginAuthError);
						else if(strResult.equals("notactivated"))
							strMsg = getResources().getString(R.string.msgLoginNotActivated);
						
						b = false;
					}
					else
						if(strResult.equals("suspended"))
						{
							// Same rule as LoginAsyncTask: suspended grants access only when a
							// driver key is already known.
							if(strDrvKey != null)
							{
								strMsg = getResources().getString(R.string.msgLoginSuspended);
								b = true;
							}
							else
							{
								strMsg = getResources().getString(R.string.msgLoginSuspended);
								b = false;
							}
							
							strDrvKey = DrvKeyPref.getString("drv_key", null);
			    			strUserName = pref.getString("username", null);
			 		        strPassword = pref.getString("pswd", null);
			 		       	TaxiType = pref.getInt("taxi_type", 0);
			 		       	strAPID = PushManager.shared().getAPID();
						}
						else
						{
							strDrvKey = strResult;
							
							edit = DrvKeyPref.edit();
					        edit.putString("drv_key", strResult);
					        edit.commit();
					        
					        edit = pref.edit();
							edit.putInt("taxi_type", e.getInt("taxi_type_id"));
							edit.putInt("aa_lane", e.getInt("aa_lane"));
							edit.commit();
						
							app.setTaxiDriverKey(strDrvKey);
							app.setTaxiType(e.getInt("taxi_type_id"));
							
							strMsg = getResources().getString(R.string.msgLoginSuccess);
							
							b = true;
						}				
			}
			catch (Exception e) 
			{
				Log.e("Error HashMap", e.toString());
				if (jArray == null)
					strMsg = getResources().getString(R.string.msgNoServer);
			}
			
			return b;
		}
		
		protected void onPostExecute(Boolean GiveAccess) 
		{
			// The dialog is closed before branching, whatever the outcome; errors from dismissing
			// are swallowed.
			try {
				pProgDialog.dismiss();
				pProgDialog = null;
			} catch (Exception e) {
			}
			if(GiveAccess)
			{
				edit = pref.edit();
				edit.putString("username", strUserName);
		        edit.putString("pswd", strPassword);
    	        edit.commit();
    	        
				Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_SHORT).show();
    	        
    	        if (alert != null)
    	        	alert.dismiss();

				// finish() only schedules the close, so the startActivity after it still opens
				// DriverMenu.
				finish();
    	        Intent custPage = new Intent(NewLogin.this, DriverMenu.class);
				startActivity(custPage);
			}
			else
			{
				Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
}
