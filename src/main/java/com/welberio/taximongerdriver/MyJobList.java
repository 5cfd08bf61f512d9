/*
 * Shows the driver's confirmed bookings in a list and lets the driver open one for scanning, log
 * out, or hide the app behind a status notification. On create, and after a successful scan
 * result, a JSON body with the device ID and status "confirmed" is posted by RetrieveRecordsATask.
 * Its background step turns the reply into one map per booking with display-ready time and fare
 * text, and its UI step binds those maps to the list. Tapping a row saves it in the MyGlobal
 * application object and starts WelbeRioScan. Driver key, taxi type, API base URL and device ID
 * sit in static fields that onCreate, onResume and onRestart reload. Logout clears the stored key,
 * cancels the repeating TrackerReceiver alarm and asks the server to log out, re-arming the alarm
 * if the server does not confirm.
 */
package com.welberio.taximongerdriver;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJobList extends ListActivity {
	/**
	 * Request code for WelbeRioScan; onActivityResult reloads the list only for results that carry
	 * this code.
	 */
	private static final int ScanReq = 15;
	ListAdapter adapter;
	HashMap<String, String> map;
	ArrayList<HashMap<String, String>> mylist;
	private ListView LV;
	private String strTask;
	private String strParam;
	private ProgressDialog pProgDialog;
	/**
	 * Notification IDs: LogOut cancels all four on a confirmed logout, and the hide button posts
	 * under idNotiMyB.
	 */
	private static int idNotiAA = 99;
	private static int idNotiMyB = 88;
	private static int idNotiBAlert = 77;
	private static int MIJNotifyIDRef = 66;
	private NotificationManager nm;
	/**
	 * Static, so shared by every instance of this activity; reloaded in onCreate, onResume and
	 * onRestart.
	 */
	private static String strURL, strIMEI;
	private static MyGlobal GlobalVar;
	private static SharedPreferences pref;
	private static SharedPreferences DrvKeyPref;
	private static String DrvKey;
	private static int TaxiType;
	private String strMenuFind, strMenuHistory, strMenuMyAccount, strMenuTopUp,
			strMenuLogout;
	/**
	 * Points of the last booking parsed by RetrieveRecordsATask, 0 when that field is absent.
	 */
	private int BookingPts;

	/**
	 * Receives the fix requested in GetDrvPosition and copies it into the application object.
	 */
	private MyLocation.LocationResult2 pLocResult = new MyLocation.LocationResult2() {
		@Override
		public void gotLocation(Location location) {
			// Latitude is stored as the X value and longitude as the Y value.
			GlobalVar.setLocation(location);
			double lat = location.getLatitude();
			double longi = location.getLongitude();
			GlobalVar.setXValue(lat);
			GlobalVar.setYValue(longi);
			location.getAccuracy();
			location.getProvider();
			location.getTime();
		}
	};

	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.joblist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.mytitle);
		
		// this syntax is to allow calling of the global var from any class
		GlobalVar = (MyGlobal) getApplicationContext();
		pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
		DrvKeyPref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The stored key takes precedence; extras or saved state are read below only when no key
		// is stored and the taxi type is 0.
		DrvKey = DrvKeyPref.getString("drv_key", null);
		TaxiType = pref.getInt("taxi_type", 0);

		strURL = getResources().getString(R.string.api_url);
		TelephonyManager teleManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		strIMEI = teleManager.getDeviceId();

		// Set all menu labels to fields
		strMenuFind = getResources().getString(R.string.lblFind);
		strMenuMyAccount = getResources().getString(R.string.lblMyAcc);
		strMenuHistory = getResources().getString(R.string.lblHistory);
		strMenuTopUp = getResources().getString(R.string.lblTopup);
		strMenuLogout = getResources().getString(R.string.lblLogOut);

		if ((DrvKey == null) && (TaxiType == 0)) {
			if (savedInstanceState == null) {
				Bundle extras = getIntent().getExtras();
				if (extras == null) {
					DrvKey = null;
					TaxiType = 0;
				} else {
					DrvKey = extras.getString("DriverKey");
					TaxiType = extras.getInt("TaxiTypeID");
				}
			} else {
				DrvKey = (String) savedInstanceState.getSerializable("DriverKey");
				TaxiType = savedInstanceState.getInt("TaxiTypeID");
			}
		}

		// Kept in a field because the click listener and onPostExecute both use it.
		LV = getListView();
		
		try {
			JSONObject jParam = new JSONObject(); // JSON object, contains
													// the device IMEI ("param1")
													// and the booking status
													// ("param2")
			jParam.put("param1", strIMEI);
			jParam.put("param2", "confirmed");
			strParam = jParam.toString(); // convert JSON obj into string for
											// sending via class AsyncTask Param
			new RetrieveRecordsATask().execute(strParam);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				@SuppressWarnings("unchecked")
				HashMap<String, String> o = (HashMap<String, String>) LV
						.getItemAtPosition(position);

				// The whole row map is kept in the application object, while only id and bookref
				// go to WelbeRioScan as extras.
				GlobalVar.setBookingDetails(o);

				// Both branches start WelbeRioScan with the same extras, so the booking type does
				// not change the target.
				if (o.get("booktype").equals("aa")) 
				{
					Intent aaIntent = new Intent(view.getContext(),
									WelbeRioScan.class);
					aaIntent.putExtra("BookId", o.get("id"));
					aaIntent.putExtra("BookRef", o.get("bookref"));
					
					startActivityForResult(aaIntent, ScanReq);

				} else {
					Intent pIntent = new Intent(view.getContext(),
							WelbeRioScan.class);
					pIntent.putExtra("BookId", o.get("id"));
					pIntent.putExtra("BookRef", o.get("bookref"));
					
					startActivityForResult(pIntent, ScanReq);

				}
			}
		});
		
		// Goes to TaxiDriverActivity and finishes this one, so Back does not return to the job
		// list.
		ImageView pFrown = (ImageView) findViewById(R.id.ivFrown);
		pFrown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent findIntent = new Intent(getApplicationContext(),
						TaxiDriverActivity.class);
				startActivity(findIntent);
				finish();
			}
		});
	}
	
	@Override
	protected void onResume () 
	{
		super.onResume();
		
		// onResume also runs right after onCreate, so DrvKey and TaxiType are replaced here by the
		// preference values, including null and 0 when nothing is stored.
		GlobalVar = (MyGlobal) getApplicationContext();
		pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
		DrvKeyPref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		DrvKey = DrvKeyPref.getString("drv_key", null);
		TaxiType = pref.getInt("taxi_type", 0);
		strURL = getResources().getString(R.string.api_url);
		TelephonyManager teleManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		strIMEI = teleManager.getDeviceId();
	}
	
	@Override
	protected void onRestart () 
	{
		super.onRestart();
		
		// onRestart is followed by onResume, which repeats this same reload.
		GlobalVar = (MyGlobal) getApplicationContext();
		pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
		DrvKeyPref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		DrvKey = DrvKeyPref.getString("drv_key", null);
		TaxiType = pref.getInt("taxi_type", 0);
		strURL = getResources().getString(R.string.api_url);
		TelephonyManager teleManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		strIMEI = teleManager.getDeviceId();
	}

	/**
	 * Loads bookings by driver key on a worker thread after waiting the given number of seconds,
	 * and builds smaller rows (no fare, contact or coordinates) that ShowList binds.
	 */
	private void RetrieveRecords(final int seconds) {
		pProgDialog = ProgressDialog.show(MyJobList.this, "Please wait....",
				"Retrieving Your Job List");

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// The argument is in seconds, so 2 waits 2000 ms before the request.
					Thread.sleep(seconds * 1000);
					mylist = new ArrayList<HashMap<String, String>>();

					strTask = getResources().getString(R.string.tsk_list_my_booking);
					JSONArray jArray = JSONfunctions.getJSONArrayParam2(
							strURL + strTask, DrvKey, "confirmed");
					try {
						for (int i = 0; i < jArray.length(); i++) {
							map = new HashMap<String, String>();
							JSONObject e = jArray.getJSONObject(i);

							map.put("id", Integer.toString(e.getInt("id")));
							map.put("bookref", e.getString("boking_ref"));
							map.put("from", e.getString("from_point"));
							map.put("destination", e.getString("dest_point"));
							map.put("booktype", e.getString("booking_type"));

							String strDateTime = e.getString("pickup_datetime");
							String[] splDateTime = strDateTime.split(" ");

							String[] splDate = splDateTime[0].split("-");
							String[] splTime = splDateTime[1].split(":");

							// Reorders the server's "YYYY-MM-DD hh:mm:ss" into "DD-MM-YYYY hh:mm",
							// dropping the seconds.
							String strConsDateTime = splDate[2] + "-"
									+ splDate[1] + "-" + splDate[0] + " " + splTime[0] + ":" + splTime[1];

							map.put("time", strConsDateTime);

							mylist.add(map);
						}
					} catch (JSONException e) {
						Log.e("json error", e.getMessage());
					}

					// The adapter must be set on the UI thread, so binding is posted there.
					runOnUiThread(new Runnable() {
						public void run() {
							ShowList();
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Runs after both success and interruption, so the dialog never stays open.
					pProgDialog.dismiss();
				}
			}
		});
		thread.start();
	}

	/**
	 * Binds mylist to three text views per row and turns on type-to-filter for the list.
	 */
	private void ShowList() {
		try {
			adapter = new SimpleAdapter(this, mylist, R.layout.listitemtmp2,
					new String[] { "from", "destination", "time" }, new int[] {
							R.id.tvFrom, R.id.tvDest, R.id.tvDateTime });
			setListAdapter(adapter);
			getListView().setTextFilterEnabled(true);
		} catch (Exception e) {
			Log.e("json error", e.getMessage());
		}
	}

	/**
	 * Starts a location lookup; the result reaches pLocResult later, not on return.
	 */
	private void GetDrvPosition() {
		try {
			MyLocation pMyLocation = new MyLocation();
			pMyLocation.getLocation(this, pLocResult);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("exc Menu StartPoint", ex.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled scans and other request codes leave the list as it is.
		if ((resultCode == RESULT_OK)
				&& (requestCode == ScanReq)) {

			try {
				JSONObject jParam = new JSONObject(); // JSON object, contains
														// the device IMEI ("param1")
														// and the booking status
														// ("param2")
				jParam.put("param1", strIMEI);
				jParam.put("param2", "confirmed");
				
				strParam = jParam.toString(); // convert JSON obj into string for
												// sending via class AsyncTask Param
				new RetrieveRecordsATask().execute(strParam);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		}
	}

	// Populate the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item IDs 0, 1 and 2 match the cases in onOptionsItemSelected.
		menu.add(0, 0, 0, strMenuLogout);
		menu.add(0, 1, 0, strMenuFind);
		menu.add(0, 2, Menu.NONE, strMenuMyAccount);

		return super.onCreateOptionsMenu(menu);
	}

	// Method that defines what happens when a particular menu is clicked
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		final Dialog dialog;

		switch (item.getItemId()) {
		case 0: {
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.logout_menu);
			dialog.setCancelable(true);

			dialog.findViewById(R.id.btnLOQuit)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// This editor is discarded; the one below does the removal.
							DrvKeyPref.edit();
							SharedPreferences.Editor edit = DrvKeyPref
									.edit();
							edit.remove("drv_key");
							edit.commit();
							// The key is removed and the alarm cancelled before the server is
							// asked, so a refused logout re-arms the alarm but leaves the key
							// removed.
							stopTracker();
							dialog.dismiss();
							LogOut();
							
						}
					});

			dialog.findViewById(R.id.btnLOHide)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int MyCounter = 0;

							try {
								strTask = getResources().getString(
										R.string.tsk_count_mybooking);

								JSONArray jArray = JSONfunctions
										.getJSONArrayParam2(strURL + strTask,
												strIMEI, "confirmed");

								// The count comes from the first element; if parsing fails
								// MyCounter stays 0, so the message shows zero and a tap opens
								// DriverMenu.
								JSONObject e = jArray.getJSONObject(0);
								MyCounter = e.optInt("count");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							Context context = MyJobList.this;							
							Notification notifyMyB = new Notification();
							// Ongoing keeps the notification until code cancels it, as LogOut does
							// with idNotiMyB.
							notifyMyB.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
							notifyMyB.icon = 	R.drawable.ic_driver_launcher;
							notifyMyB.when = 	System.currentTimeMillis();

							String strTitle = getResources().getString(R.string.notifyMyBooking);
							String strMsg = getResources().getString(R.string.notifyMyBtext1) + " " + Integer.toString(MyCounter) + " " + 
											getResources().getString(R.string.notifyMyBtext2);
							
							Intent MyBIntent;
							PendingIntent notifIntent;							

							// With bookings pending the notification reopens this list, otherwise
							// the driver menu.
							if (MyCounter > 0) {
								MyBIntent = new Intent(MyJobList.this, MyJobList.class);
							} else {
								MyBIntent = new Intent(MyJobList.this, DriverMenu.class);
							}
							MyBIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

							// Request code 0 with no flags, so an existing PendingIntent for an
							// equal intent is reused.
							notifIntent = PendingIntent.getActivity(context, 0,
									MyBIntent, 0);

							notifyMyB.tickerText = strMsg;						
							notifyMyB.number = 	MyCounter;

							notifyMyB.setLatestEventInfo(context, strTitle,	strMsg, notifIntent);
							nm.notify(idNotiMyB, notifyMyB);
							
							dialog.dismiss();
							
							// Launching the home screen sends the app to the background instead of
							// finishing this activity.
							startActivity( new Intent(Intent.ACTION_MAIN).
								    addCategory(Intent.CATEGORY_HOME)
								  );
						}
					});

			dialog.show();

			break;
		}

		case 1: {
			Intent findIntent = new Intent(this, TaxiDriverActivity.class);
			startActivity(findIntent);
			break;
		}

		case 2: {
			Intent MyAccIntent = new Intent(this, DriverAccount.class);
			startActivity(MyAccIntent);
			break;
		}

		default: {
			result = super.onOptionsItemSelected(item);
			break;
		}
		}
		return result;
	}
	
    /**
     * Schedules TrackerReceiver broadcasts starting now and repeating every 30000 ms (30 s);
     * RTC_WAKEUP wakes the device, and FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with
     * code 180686.
     */
    private void setTrackerService(Context ctx) 
    {
    	Calendar t = Calendar.getInstance();
		t.setTimeZone(TimeZone.getDefault());
		SimpleDateFormat st = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String ftime = st.format(t.getTime());
		Log.i("Current Time", ftime);
		
        Intent CoorUpdater = new Intent(ctx, TrackerReceiver.class);
        CoorUpdater.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getBroadcast( ctx, 180686, CoorUpdater, PendingIntent.FLAG_CANCEL_CURRENT );
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, t.getTimeInMillis(), 30000, pendingIntent);
    }

	/* cancels the repeating tracker alarm */

	private void stopTracker(){
		// Same receiver class and request code 180686 as setTrackerService, so this PendingIntent
		// matches the scheduled one and cancel removes the repeating alarm.
		Intent intentstop=new Intent(this, TrackerReceiver.class);
		PendingIntent senderstop=PendingIntent.getBroadcast(this, 180686,intentstop , 0);
		AlarmManager alarmManagerstop=(AlarmManager)getSystemService(ALARM_SERVICE);
		alarmManagerstop.cancel(senderstop);
		}
	
	/**
	 * Posts the device ID to the logout task; if the reply has several elements, the last "return"
	 * value decides the outcome.
	 */
	private void LogOut() 
	{
		TelephonyManager teleManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		strIMEI = teleManager.getDeviceId();

		strTask = getResources().getString(R.string.tsk_logout);
		String strReturn = null;
		String strMsg;

		try {
			JSONArray jArray = JSONfunctions.getJSONArrayParam1(strURL+ strTask, strIMEI);

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject e = jArray.getJSONObject(i);
				strReturn = e.getString("return");
			}
		} 
		catch (JSONException e) 
		{
			// the result is evaluated in the finally block
		} 
		finally 
		{
			// Constant-first equals also handles null, left when the request or parsing failed.
			if ("loggedout".equals(strReturn)) 
			{
				nm.cancel(idNotiAA);
				nm.cancel(idNotiBAlert);
				nm.cancel(idNotiMyB);
				nm.cancel(MIJNotifyIDRef);
				finish();
			} 
			else 
			{
				// "fail" gets its own message; anything else, null included, gets the second one.
				if ("fail".equals(strReturn)) {
					strMsg = getResources().getString(R.string.msgLogOutFail1);
				} else {
					strMsg = getResources().getString(R.string.msgLogOutFail2);
				}
				
				// Logout was not confirmed, so position tracking is scheduled again.
				setTrackerService(MyJobList.this);
                Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Takes the JSON request body as its single parameter and yields the row maps, or null when
	 * the server reports no bookings.
	 */
	private class RetrieveRecordsATask extends AsyncTask<String, Object, ArrayList<HashMap<String, String>>> {

		/**
		 * Created with the task, which happens on the UI thread in onCreate or onActivityResult.
		 */
		private ProgressDialog pPD = new ProgressDialog(MyJobList.this);
		InputStream is=null;
		String strParam, strMsg;
		
		
		protected void onPreExecute() {

			// Sets the shared strTask that doInBackground reads for the URL; AsyncTask runs this
			// before the background step.
			strTask = getResources().getString(R.string.tsk_list_my_booking);
			
			pPD.setTitle(getResources().getString(R.string.msgPleaseWait));
			pPD.setMessage(getResources().getString(R.string.msgMyBookInit));
			pPD.show();
		}

		@SuppressWarnings( "null" )
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... strJSONParam) {
			strParam = strJSONParam[0];

			try 
			{
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost( strURL + strTask);
			    // The caller's JSON string is sent as the raw request body, encoded as UTF-8.
			    StringEntity params = new StringEntity(strParam, "UTF-8"); 
			    httppost.setEntity(params);
			    HttpResponse response = httpclient.execute(httppost);
			    HttpEntity entity = response.getEntity();
			    is = entity.getContent();
			} 
			catch (Exception e) 
			{
				// On failure is stays null, so the read below throws and sets strMsg.
				Log.e("log_tag", "Error in http connection "+e.toString());
			}
					
			
			//read response to string
			JSONArray jArray = null;
					
			try 
			{
					// The reply is decoded as ISO-8859-1 and rejoined with a newline after each
					// line.
					BufferedReader BuffRead = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			        StringBuilder sb = new StringBuilder();
			        String line = null;
			                
			        while ((line = BuffRead.readLine()) != null) 
			        {
			                sb.append(line + "\n");
			        }
			                
			        is.close();
			        String strResult = sb.toString(); //## result is json string
			        jArray = new JSONArray(strResult); // result is converted into JSON array before being used
			
			        
			} 
			catch (Exception e) 
			{
				Log.e("log_tag", "Error converting result " + e.toString());
				// strMsg is set only when reading or parsing fails, which is what onPostExecute
				// checks.
				strMsg = getResources().getString(R.string.msgNoServer);
			}

			//parse json string into some useable data
			ArrayList<HashMap<String, String>> MyList = new ArrayList<HashMap<String, String>>(); 

			try 
			{
				// When jArray is still null this throws, the catch logs it, and an empty list is
				// returned.
				JSONObject chk = jArray.getJSONObject(0);
				String strBooklist = chk.optString("bookings");
				
				// A sentinel row yields null rather than an empty list.
				if (strBooklist.equalsIgnoreCase("No Bookings Found"))
				{
					MyList = null;
				}
				else
				{
					for (int i = 0; i < jArray.length(); i++) 
					{
						HashMap<String, String> MyMap = new HashMap<String, String>();
						
						JSONObject e = jArray.getJSONObject(i);
						
						MyMap.put("id", Integer.toString(e.getInt("id")));
						MyMap.put("bookref", e.getString("boking_ref"));
						MyMap.put("from", e.getString("from_point"));
						MyMap.put("destination", e.getString("dest_point"));
						MyMap.put("note", e.getString("pickup_point"));
						MyMap.put("booktype", e.getString("booking_type"));
						MyMap.put("contact", e.optString("customer_phone"));
				
						String strDateTime = e.getString("pickup_datetime");
						String[] splDateTime = strDateTime.split(" ");
						
						String[] splDate = splDateTime[0].split("-");
						String[] splTime = splDateTime[1].split(":");
							
						// For example "YYYY-MM-DD hh:mm:ss" becomes "DD-MM-YYYY hh:mm".
						String strConsDateTime = splDate[2] + "-" + splDate[1] + "-" + splDate[0] 
								 + " " + splTime[0] + ":" + splTime[1];
							
						MyMap.put("time", strConsDateTime);
				
						MyMap.put("lat", e.getString("latitude"));
						MyMap.put("long", e.getString("longitude"));
						
						String strCCode = e.optString("booking_country");
						
						double dblFare = e.getDouble("est_fare");
						
						String strFare;
						
						// Fares under 0.1 count as no estimate and show a fixed label.
						if (dblFare < 0.1)
						{
							strFare = getResources().getString(R.string.lblEstFare0);
						}
						else
						{
							if (strCCode.equalsIgnoreCase("SG"))
							{
								// The raw double is appended, so 25.0 shows as "SGD 25.0".
								strFare = "SGD " + dblFare;
							}
							else
							{
								// Casting truncates, so 12.9 becomes 12.
								int minFare = (int) dblFare;
								int maxFare = (int) e.optDouble("est_fare_max");
								
								// A missing maximum reads as NaN, which casts to 0, so 20% is
								// added and rounded up: 12.4 gives 14.88, shown as "RM 12 - RM
								// 15".
								if (maxFare == 0)
								{
									double dFare =  dblFare + (0.2 * dblFare);
									maxFare = (int) Math.ceil(dFare);
								}
								
								strFare = "RM " + minFare + " - " + "RM " + maxFare;
							}
						}
						
						double dblComm = e.getDouble("commission");

			            // Locale.ENGLISH keeps a dot separator on any device locale; two fixed
			            // decimals turn 3.5 into "3.50".
			            NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
			            format.setMinimumFractionDigits(2);
			            format.setMaximumFractionDigits(2);
			            					            
			            String strTMComm = format.format(dblComm);
			            
			            // The commission is labelled RM in both the SGD and RM branches.
			            String strFareComm = strFare + " (" + getResources().getString(R.string.lblTMCommission) + "RM " + strTMComm + ")";
			            
			            MyMap.put("fare", strFareComm);
						
			            // optDouble returns NaN when tips are absent, and that NaN is what gets
			            // formatted.
			            double dTips = e.optDouble("tips"); 
			            
			            String strTip = "RM" + format.format(dTips);
			            MyMap.put("tips", strTip);

			            // optInt gives 0 when the field is absent.
			            BookingPts = e.optInt("points_from_booking"); 
						MyMap.put("bookingpts", Integer.toString(BookingPts));
						
						// getInt throws when time_tag is missing, which ends the loop; rows
						// already added are still returned.
						String strTTag = Integer.toString(e.getInt("time_tag"));
						MyMap.put("timetag", strTTag);
						
						MyList.add(MyMap);
					}
				}
			} catch (Exception e) 
			{
				Log.e("Error Hashmap", e.toString());
			}
			
			return MyList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> ArrLst) {
			
			ListAdapter lAdapter = null;
			
			// A null result (no bookings) leaves lAdapter null.
			if(ArrLst != null)
			{
				try {
					// Keys and view IDs pair by position, 13 of each, so adding a field needs an
					// entry in both arrays.
					lAdapter = new SimpleAdapter(MyJobList.this, ArrLst, R.layout.listitemtmp2,
							new String[] { "time", "from", "destination", "note", "bookref", "booktype", 
										   "contact", "lat", "long", "fare", "tips", "bookingpts", "timetag" }, 
							new int[] { R.id.tvDateTime, R.id.tvFrom, R.id.tvDest,
										R.id.tvNote, R.id.tvBookRef, R.id.tvBookType, R.id.tvContact, R.id.tvCustLat, 
										R.id.tvCustLong, R.id.tvEstFare, R.id.tvTipsVal, R.id.tvBookPts, R.id.tvTTag });
				
				} catch (Exception e) {
					Log.e("Joblist Adapter", e.getMessage());
				}
			}
			
			// With a null adapter the list falls back to the empty view set below.
			LV.setAdapter(lAdapter);
			LV.setEmptyView (findViewById(android.R.id.empty));
			
			pPD.dismiss();
			// A list that could not be fetched is not shown as having no jobs.
			if (strMsg != null)
				Toast.makeText(MyJobList.this, strMsg, Toast.LENGTH_LONG).show();
	     }
	}
}
