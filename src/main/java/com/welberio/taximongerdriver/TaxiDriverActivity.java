/*
 * Shows a driver the bookings the server lists near the driver's position, with the driver's
 * prepaid balance and points, and lets the driver open one booking. onCreate reads preferences and
 * the device id, starts a driver-status request and posts RunForestRun after 250 ms; that runnable
 * builds the JSON parameters from x, y, disRange, TaxiType and strIMEI and runs
 * AvailBookListAsyncTask, which fetches the balance and then the list and fills the labels and the
 * ListView. A tap is gated by strDrvStatus and bEnough, stores the row in the MyGlobal application
 * object and runs TimeCheckingATask. That task compares the row against the driver's confirmed
 * jobs with TimeRules and then opens BookDetails for a result, whose return reloads the list. Each
 * request sets the shared strTask in its onPreExecute and reads it back in doInBackground.
 */
package com.welberio.taximongerdriver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiDriverActivity extends ListActivity {
	
	/**
	 * Opened in onCreate as "My_Prefs"; only its "taxi_type" entry is read.
	 */
	private static SharedPreferences pref;
	/**
	 * Opened in onCreate as "DrvKeyPref"; its "drv_key" entry becomes DrvKey.
	 */
	private static SharedPreferences DrvKeyPref;
	
	/**
	 * Read from "taxi_type" with a default of 0 and sent as param4 of every booking-list request.
	 */
	private static int TaxiType;
	/**
	 * Search range sent as param3 of the booking-list request and passed to FilterQuery.
	 */
	private static int disRange=15;
	
	/**
	 * Driver key from DrvKeyPref, or null when none is stored; TimeCheck sends it with
	 * "confirmed".
	 */
	private static String DrvKey;
	/**
	 * Device id from TelephonyManager; it is the driver identifier in the request bodies, as
	 * param1 for balance, status and time checks and param5 for the list.
	 */
	private static String strIMEI;
	
	/**
	 * Latitude once FilterQuery has a Location (0.0 until GetStartPoint or FilterQuery sets it);
	 * requests send it as param2, after y.
	 */
	private static double x = 0.0;
	/**
	 * Longitude once FilterQuery has a Location; requests send it as param1, so the server
	 * receives longitude first.
	 */
	private static double y = 0.0;
	
	/**
	 * Task path appended to strURL; onPreExecute and the synchronous helpers overwrite it before
	 * each request.
	 */
	private String strTask;
	/**
	 * Base API address from the api_url string resource, set in onCreate before any request can
	 * run.
	 */
	private static String strURL;
	
	public static final int radGlobe = 6371;
	
	ListAdapter adapter;
	/**
	 * Rows built by FilterQuery or TimeCheck; AvailBookListAsyncTask uses its own local list
	 * instead.
	 */
	ArrayList<HashMap<String, String>> mylist;
	/**
	 * Scratch row reused by FilterQuery and TimeCheck; a new HashMap is created for each JSON
	 * object so rows are not shared.
	 */
	HashMap<String, String> map;
	public ListView LV;
	
	/** Runnables Implementation */
	private Runnable mListUpdater = new Runnable (){
		public void run() {
			FilterQuery(disRange);
			
			if (mylist != null) {
				ShowInList();
			}
		}
	};
	
	/**
	 * Request code for BookDetails; onActivityResult reloads the list only for this code.
	 */
	private final static int BookDetailReq=1;
	private String strMsg;
	private AlertDialog.Builder builder;
	
	/**
	 * Count of confirmed jobs that TimeRules refuses in TimeCheck; any value of 1 or more blocks
	 * the booking.
	 */
	private int FalseCount;
	
	/**
	 * True when there is nothing to show: no Location, a parse error, a "No Customers Found" reply
	 * or a null list; AvailBookListAsyncTask then shows ivSmiley instead of rows.
	 */
	private boolean frown;
	private boolean bCanTake;
	private TextView txtNotice;
	private ImageView ivSmiley;
	
	private MyGlobal GlobalVar;	
	
	private TextView lblBalance;
	private TextView lblMyPoints;
	/**
	 * True only when the balance reply's "return" is "pass"; a tapped row opens only when this
	 * holds.
	 */
	private boolean bEnough;
	/**
	 * Balance from the last balance reply, shown with two decimals and passed to BookDetails as
	 * "MyPrepaid".
	 */
	private double PreCredit;
	/**
	 * From "booking_points" (0 when absent), shown in lblMyPoints and passed to BookDetails as
	 * "MyPoint".
	 */
	private int MyPoints;
	/**
	 * JSON body holding only the IMEI; it must be set before AvailBookListAsyncTask runs, since
	 * that task posts it for the balance.
	 */
	private String strParamBalance;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature (Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.listplaceholder);
        getWindow().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);
        
        // The cast requires the application class to be MyGlobal; GetStartPoint below depends on
        // this field, so the order matters.
        GlobalVar = (MyGlobal) getApplicationContext();
       
        GetStartPoint();
        
        pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
        DrvKeyPref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);

        TaxiType = pref.getInt("taxi_type", 0);  
        DrvKey = DrvKeyPref.getString("drv_key", null);
        
        // Created on the main thread, so posted runnables such as RunForestRun run on the UI
        // thread.
        mHandler = new Handler();  
        
        strURL = this.getResources().getString(R.string.api_url);
        
        TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        strIMEI = teleManager.getDeviceId();
        
		LV = getListView();
		
		lblBalance = (TextView) findViewById(R.id.tvCreditBalance);	
		lblMyPoints = (TextView) findViewById(R.id.tvMyPoints);
		
		txtNotice = (TextView) findViewById(R.id.txtEmpty);
		ivSmiley = (ImageView) findViewById(R.id.ivFrown);
		
		// Run the first worker using Handler utility
		mHandler.postDelayed(RunForestRun, 250); 
	
		ImageView pIV = (ImageView)findViewById(R.id.ivSearch);
		// Manual refresh: builds the same two parameter sets as RunForestRun and starts a new list
		// request.
		pIV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("ui_action_FP", "button_press",
						"refresh_button", null);
				
				try {
					JSONObject jParam0 = new JSONObject();
					jParam0.put("param1", strIMEI);
				
					strParamBalance = jParam0.toString(); 
					
					JSONObject jParam = new JSONObject();
					jParam.put("param1", y);
					jParam.put("param2", x);
					jParam.put("param3", disRange);
					jParam.put("param4", TaxiType);
					jParam.put("param5", strIMEI);
					
					String strParam = jParam.toString(); 
					
					new AvailBookListAsyncTask().execute(strParam);
					
					
				}
				catch(JSONException e) {
					e.printStackTrace();
				}
				
				
			}
		});
		
		// Status request runs once per creation; its result reaches strDrvStatus only in
		// onPostExecute, and taps are judged by that value.
		try {
			JSONObject jParam = new JSONObject();
			jParam.put("param1", strIMEI);
				
			String strParam = jParam.toString(); 
		
			new CheckDrvStatusATask().execute(strParam);
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		
		// Decides by strDrvStatus: "Error" and any unknown or suspended status show a dialog that
		// closes the activity, while "active" or "demo" continue to the balance check.
		LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				EasyTracker.getTracker().trackEvent("ui_action_FP", "button_press",
						"view_book_details", null);
				
				if (strDrvStatus.equals("Error")) {
					strMsg = getResources().getString(R.string.msgBookInvalidKey);
	    			builder = new AlertDialog.Builder(TaxiDriverActivity.this);
					builder.setMessage(strMsg)
					.setCancelable(false)
					.setPositiveButton("Ok",
        					new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
        					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else if (strDrvStatus.equals("active") || strDrvStatus.equals("demo")) {
					if (bEnough) {
						
						// The adapter holds the HashMap rows built by AvailBookListAsyncTask, so
						// the unchecked cast matches its data.
						HashMap<String, String> o = (HashMap<String, String>) LV.getItemAtPosition(position);
						
						Toast.makeText(TaxiDriverActivity.this, "ID '" + o.get("bookref") + "' was clicked.", Toast.LENGTH_SHORT).show();
										
						// TimeCheckingATask reads "SelectedDate" and "SelectedTime" of this row
						// back from MyGlobal, so it must be stored before the task runs.
						GlobalVar.setBookingDetails(o);
						
						try {
							JSONObject jParam = new JSONObject();
							jParam.put("param1", strIMEI);
							// Asks the server for the driver's jobs with status "confirmed" to
							// compare against this booking.
							jParam.put("param2", "confirmed");
				
							 String strParam = jParam.toString(); 
							 
							 new TimeCheckingATask().execute(strParam);
							
						}
						catch(JSONException e) {
							e.printStackTrace();
						}
						
					}
					else {
						// Insufficient balance: the dialog's button only closes the dialog and the
						// activity stays open.
						strMsg = getResources().getString(R.string.msgInsufficient);
						builder = new AlertDialog.Builder(TaxiDriverActivity.this);
						builder.setTitle(getResources().getString(R.string.msgTtlInsufficient))
						.setMessage(strMsg)
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				else {
					// Each known suspension status picks its own message; any other status falls
					// to msgDrvStatusSuspend5, and every case then finishes the activity.
					if (strDrvStatus.equals("suspend1")) {
						strMsg = getResources().getString(R.string.msgDrvStatusSuspend1);
					}
					else if (strDrvStatus.equals("suspend2")) {
						strMsg = getResources().getString(R.string.msgDrvStatusSuspend2);
					}
					else if (strDrvStatus.equals("suspend3")) {
						strMsg = getResources().getString(R.string.msgDrvStatusSuspend3);
					}
					else if (strDrvStatus.equals("suspended")) {
						strMsg = getResources().getString(R.string.msgDrvStatusSuspend4);
					}
					else {
						strMsg = getResources().getString(R.string.msgDrvStatusSuspend5);
					}
					
	    			builder = new AlertDialog.Builder(TaxiDriverActivity.this);
					builder.setMessage(strMsg)
					.setCancelable(false)
					.setPositiveButton("Ok",
        					new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
        					});
					AlertDialog alert = builder.create();
					alert.show();
				}
		    }
		});
	    
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Get an EasyTracker instance which needs to be done only once.
		// The passed in activity context is used to load configuration.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stop the tracker when it is no longer needed.
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Shows a progress dialog, then on a worker thread sleeps for the given seconds and calls
	 * FilterQuery; ShowInList is posted to the UI thread, and the finally block dismisses the
	 * dialog even when the sleep is interrupted.
	 */
	private void runDialog(final int seconds) {
		pProgDialog = ProgressDialog.show(TaxiDriverActivity.this, "Please wait....", "Retrieving Available Booking");
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(seconds * 1000);
					FilterQuery(disRange);
					
					if (mylist != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								ShowInList();
							}
						});
					}
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				finally {
					pProgDialog.dismiss();
				}
			}
		}).start();
	}
	
	// Get coordinates for Start Point from global variable
	private void GetStartPoint()
	{
		// Any failure while reading MyGlobal leaves x and y at their previous values, 0.0 at
		// first.
		try
		{
			x = GlobalVar.getXValue();
			y = GlobalVar.getYValue();
	     }
		catch(Exception ex)
		{
			ex.printStackTrace();
		}	
	}
	
	/**
	 * Blocks while it fetches the booking list for the current Location through JSONfunctions.
	 * Without a Location it sets frown and returns, leaving mylist as it was; otherwise mylist is
	 * replaced with one row per JSON object. Range is sent in place of disRange.
	 */
	private void FilterQuery (int Range) 
	{

		Location pLoca = GlobalVar.getLocation();

		if (pLoca != null)
		{
			x = pLoca.getLatitude();
			y = pLoca.getLongitude();
		}
		else
		{
			frown = true;
			return;
		}
		
		boolean bFrown = false;
		
		try {
			mylist = new ArrayList<HashMap<String, String>>();
			int i;
			
			 strTask = getResources().getString(R.string.tsk_list_booking);
			
	         JSONArray json = JSONfunctions.getJSONArrayParam5(strURL + strTask, y, x, Range, TaxiType, strIMEI);
	         
	         // The raw array is stored in MyGlobal before parsing, so it is there even when a
	         // later row fails.
	         GlobalVar.setJArray(json);
	         
	         for(i = 0; i < json.length(); i++){
	                map = new HashMap<String, String>();
	                JSONObject e = json.getJSONObject(i);
	                
	                map.put("id",  Integer.toString(e.getInt("id")));
	                map.put("bookref", e.getString("booking_ref"));
	                map.put("from", e.getString("from_point"));
	                map.put("destination", e.getString("dest_point"));
	                 
	                 String strDateTime = e.getString("pickup_datetime");
	                 // Expects "date time" separated by one space, with a "-"-separated date and a
	                 // ":"-separated time.
	                 String[] splDateTime = strDateTime.split(" ");
	                 
	                 String[] splDate = splDateTime[0].split("-");
	                 String[] splTime = splDateTime[1].split(":");
	                 
	                 // Reorders the date for display and drops seconds: "Y-M-D h:m:s" becomes
	                 // "D-M-Y   h:m", with three spaces.
	                 String strConsDateTime = splDate[2] + "-" +
	                		 				  splDate[1] + "-" +
	                		 				  splDate[0] + "   " +
	                		 				  splTime[0] + ":" +
	                		 				  splTime[1];
	                 
	                 map.put("time", strConsDateTime);
	                 map.put("SelectedDate", splDateTime[0]);
	                 map.put("SelectedTime", splDateTime[1]);
	                 
	                 double dist = e.getDouble("distance");
	                 // "##.##" keeps at most two decimals and no forced leading zero: 3.456 gives
	                 // "3.46" and 0.5 gives ".5".
	                 DecimalFormat df = new DecimalFormat("##.##");
	                 map.put("dist", df.format(dist));
	                 
	                 mylist.add(map);
	           }
	        
	    } catch(JSONException e1) {
	            Log.e("log_tag", "Error parsing data "+e1.toString());
	            bFrown = true;
	    }
	    finally {
	    	// A parse error keeps the rows added before it in mylist but still sets frown.
	    	frown = bFrown;
	    }
	}
	
	private void ShowInList()
	{
	}
	
	/**
	 * Stays null until CheckDrvStatusATask's onPostExecute runs; "Error" means no driver was found
	 * or the request failed.
	 */
	private String strDrvStatus;
	/**
	 * Used by runDialog and TimeCheck; the AsyncTask classes declare their own dialog of the same
	 * name.
	 */
	private ProgressDialog pProgDialog;
	
	
	static Handler mHandler;
	/**
	 * Posted from onCreate and after BookDetails returns; it rebuilds strParamBalance before
	 * starting the list task because the task posts that field first.
	 */
	Runnable RunForestRun = new Runnable() { 
        public void run() { 

        try {

        	JSONObject jParam0 = new JSONObject();
			jParam0.put("param1", strIMEI);  
		
			strParamBalance = jParam0.toString(); 

	        	
		        JSONObject jParam = new JSONObject();
		        jParam.put("param1", y);
		        jParam.put("param2", x);
		        jParam.put("param3", disRange);
		        jParam.put("param4", TaxiType);
		        jParam.put("param5", strIMEI);
			
		       
		        String strParam = jParam.toString(); 

	            new AvailBookListAsyncTask().execute(strParam);

        	}
        catch(JSONException e) {
        	e.printStackTrace();
        }
        } 
    }; 
    
    /**
     * Synchronous form of CheckDrvStatusATask: any exception, including an empty or malformed
     * reply, gives "Error", as does "ERROR.NO.DRIVER.FOUND".
     */
    private String CheckDrvStatus(String AppKey)
	{
    	String strStatus;
    	try {
	         strTask = getResources().getString(R.string.tsk_check_status);
	        	
	         JSONArray json = JSONfunctions.getJSONArrayParam1(strURL + strTask, AppKey);
	         
	         String strResult = json.getJSONObject(0).getString("driverStatus");
	         
	         if (strResult.equals("ERROR.NO.DRIVER.FOUND"))
	        	{ 
	        	 strStatus = "Error";
	        	}
	         else {
	        	 strStatus = strResult;
	         }
	         
	        } catch(Exception e) {
	           strStatus = "Error";
	        }
    	
    	return strStatus;
	}
    
    private boolean located;
   
    
    /**
     * Any result from BookDetails, even a cancel, reloads the list 250 ms later.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	if(requestCode == BookDetailReq){		    	
    		try {
    			// Run the first worker using Handler utility
    			mHandler.postDelayed(RunForestRun, 250);
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
  
    
	/**
	 * Returns false when the selected booking clashes with one confirmed job. Dates are
	 * "yyyy-MM-dd" and times "HH:mm:ss"; only BookType "aa" is restricted, and any other type is
	 * always allowed. On the same day the selection must start at least 60 minutes after the job
	 * or at least 180 minutes before it. Jobs more than one day apart never clash.
	 */
	private boolean TimeRules(String SelDate, String ChkDate, String SelTime, String ChkTime, String BookType)
	{
		boolean bAllow;
		//******************//
		// Date Part //

		Date CheckDate = null;
		Date SelectedDate = null;
		
		String[] splSelDate = SelDate.split("-");
		String[] splChkDate = ChkDate.split("-");
		
		Calendar cSel = Calendar.getInstance();
		// Both calendars keep the same time of day, because set(year, month, day) changes only
		// the date fields. Their millisecond difference divided by one day therefore gives whole
		// days.
		cSel.set(Integer.parseInt(splSelDate[0]), Integer.parseInt(splSelDate[1]) - 1, Integer.parseInt(splSelDate[2]));
		
		Calendar cChk = (Calendar) cSel.clone();
		cChk.set(Integer.parseInt(splChkDate[0]), Integer.parseInt(splChkDate[1]) - 1, Integer.parseInt(splChkDate[2]));	
		
		// Parsed dates fall at midnight, so compareTo, after and before compare whole days only.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		
		try {
			SelectedDate = df.parse(SelDate);
			CheckDate = df.parse(ChkDate);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		Log.i("format eq:", ""+ SelectedDate.compareTo(CheckDate));
		Log.i("format bef:", ""+ SelectedDate.before(CheckDate));
		
		// Selected Time
		Log.i("Selected Time:", ""+SelTime);
		
		String[] splSelTime = SelTime.split(":");
		
		Integer selH =  Integer.parseInt(splSelTime[0]);
		Integer selM = Integer.parseInt(splSelTime[1]);
		// The seconds value is discarded, but parseInt still throws when that part is missing or
		// not numeric.
		Integer.parseInt(splSelTime[2]);
		
		// Check Time
		Log.i("Check Time:", ""+ChkTime);
		
		String[] splChkTime = ChkTime.split(":");
		
		Integer chkH = Integer.parseInt(splChkTime[0]);
		Integer chkM = Integer.parseInt(splChkTime[1]);
		Integer.parseInt(splChkTime[2]);
		
		// Same Date
		if (SelectedDate.compareTo(CheckDate) == 0)
		{
			// Minutes since midnight: 14:30 gives 870.
			int selTtlMin = (selH*60)+selM;
			int chkTtlMin = (chkH*60)+chkM;
			
			int Diff = selTtlMin - chkTtlMin;
			Log.i("Booking Time diff:", ""+Diff);
			
			if (BookType.equals("aa"))
			{
				// With the job at 14:00 (840), a 14:30 pick gives 30 and is refused, 15:00 gives
				// 60 and 11:00 gives -180, and both are allowed.
				if (Diff <= -180 || Diff >= 60)
				{
					bAllow = true;
				}
				else { bAllow = false; } 
			}
			else
				bAllow = true;
		}
		
		// Have Date Gap		
		else if (SelectedDate.after(CheckDate))
		{	
			if (BookType.equals("aa"))
			{
				long selMilis = cSel.getTimeInMillis();
				long chkMilis =	cChk.getTimeInMillis();
				long diffDays = (selMilis - chkMilis) / (1000 * 60 * 60 * 24);
				
				if (diffDays == 1) //Next Day
				{ 
					int selTtlMin = (selH*60)+selM;
					int chkTtlMin = (chkH*60)+chkM;
					
					// Minutes from the job to the pick across midnight: job 23:30 (1410) and pick
					// 00:20 (20) give 30 + 20 = 50, refused; a 00:30 pick gives 60, allowed.
					int Diff = (1440 - chkTtlMin) + selTtlMin;
					Log.i("Booking Time diff:", ""+Diff);
					
					if (Diff >= 60)
					{
						bAllow = true;
					}
					else { bAllow = false; }
				}
				else
					bAllow = true;
			}
			else 
				bAllow = true; 
		}
		
		// Backdated	
		else if (SelectedDate.before(CheckDate))
		{
			if (BookType.equals("aa"))
			{
				long selMilis = cSel.getTimeInMillis();
				long chkMilis =	cChk.getTimeInMillis();
				long diffDays = (chkMilis - selMilis) / (1000 * 60 * 60 * 24);
				
				if (diffDays == 1) //PrevDAy
				{
					int selTtlMin = (selH*60)+selM;
					int chkTtlMin = (chkH*60)+chkM;
					
					// Pick on the day before the job: pick 23:00 (1380) and job 01:00 (60) give
					// -60 - 60 = -120, refused; a job at 02:00 gives -180, allowed.
					int Diff = (selTtlMin - 1440) - chkTtlMin;
					Log.i("Booking Time diff:", ""+Diff);
					
					if (Diff <= -180)
					{
						bAllow = true;
					}
					else { bAllow = false; }
				}
				else
					bAllow = true;
			}
			else 
				bAllow = true;
		}
		else
		{
			// Reached only when neither date is equal, after or before, so the booking is refused.
			bAllow = false;
		}
		
		return bAllow;
	}
	
	/**
	 * Worker-thread form of the clash check: after the sleep it fetches confirmed jobs with
	 * DrvKey, counts those TimeRules refuses and, on the UI thread, opens BookDetails with
	 * "BookRef" when none clash or shows a dialog that finishes the activity.
	 */
	private void TimeCheck(final int seconds, final String oDate, final String oTime, final String oBookRef) {
		pProgDialog = ProgressDialog.show(TaxiDriverActivity.this, "Please wait....", "Retrieving Your Job List");
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(seconds * 1000);

					mylist = new ArrayList<HashMap<String, String>>();
					FalseCount = 0;
					
					strTask = getResources().getString(R.string.tsk_list_my_booking);
					
			        JSONArray jArray = JSONfunctions.getJSONArrayParam2(strURL + strTask, DrvKey, "confirmed");
			         
			        for(int i=0; i<jArray.length(); i++){
			        	map = new HashMap<String, String>();
			        	JSONObject obj = jArray.getJSONObject(i);
			               
			        	// The discarded reads still throw when "id" or "boking_ref" is missing,
			        	// which ends the loop through the JSONException handler.
			        	obj.getInt("id");
			        	obj.getString("boking_ref");
			               
			            String strDateTime = obj.getString("pickup_datetime");
			            
			            String[] splDateTime = strDateTime.split(" ");
			            
			            String BType = obj.getString("booking_type");
			              
			            boolean bAllow = TimeRules(oDate, splDateTime[0], oTime, splDateTime[1], BType);
			            	            
			            if (!bAllow) {
			            	FalseCount++;
			            }
			        }
			    } catch(JSONException e1) {
			    	Log.e("json error", e1.getMessage());
			    } catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (FalseCount >= 1) {			
						bCanTake = false;
					}
					else {
						bCanTake = true;
					}
					
					runOnUiThread(new Runnable() {
						public void run() {
							if (bCanTake) {
								// Take Order
								Intent pIntent = new Intent(TaxiDriverActivity.this, BookDetails.class);		
								pIntent.putExtra("BookRef", oBookRef);
								startActivityForResult(pIntent, BookDetailReq);
							}
							else {			
								strMsg = getResources().getString(R.string.lblAAMsg1);
								builder = new AlertDialog.Builder(TaxiDriverActivity.this);
								builder.setMessage(strMsg)
									.setCancelable(false)
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        								public void onClick(DialogInterface dialog, int id) {
        									finish();
        								}
									});
								AlertDialog alert = builder.create();
								alert.show();
							}
						}
					});
					pProgDialog.dismiss();
				}
			}
		}).start();
	}
	
	//**TimeChecking Async Task**//
	private class TimeCheckingATask extends AsyncTask<String, Object, Integer>{
        
		InputStream is = null;
        String strParam;
        String strMsg;
        private ProgressDialog pProgDialog = new ProgressDialog(TaxiDriverActivity.this);
        
        @Override
        protected void onPreExecute() {
        	// Set here on the UI thread because doInBackground builds the URL from it.
        	strTask = getResources().getString(R.string.tsk_list_my_booking);
        	pProgDialog.setMessage(getResources().getString(R.string.msgTimeCheckInit));
        	pProgDialog.show();
        }
        
        @Override
        protected Integer doInBackground(String...strJSONParam) {

        	// Body holds the IMEI and "confirmed", built by the row click handler.
        	strParam = strJSONParam[0];
        	JSONArray jArray = null;
        		       
	        try {
				DefaultHttpClient httpclient = new DefaultHttpClient();

				HttpPost httpPost = new HttpPost(strURL + strTask);
				
			    httpPost.setEntity(new StringEntity(strParam, "UTF-8"));
			       
			    HttpResponse httpResponse = httpclient.execute(httpPost);
			    HttpEntity httpEntity = httpResponse.getEntity();
			    is = httpEntity.getContent();
			} catch (Exception e) {
				// On failure is stays null; the reader below then throws, jArray stays null and
				// the result becomes -1.
				Log.e("log_tag", "Error in http connection "+e.toString());
			    
			}

	        String strResult; 
	        
	        try {
	        	// The reply is decoded as ISO-8859-1 and read line by line, with each line
	        	// followed by "\n".
	        	BufferedReader BuffRead = new BufferedReader(new InputStreamReader( is, "iso-8859-1"), 8);
		        
			    StringBuilder sb = new StringBuilder();
			    String line = null;
			    while ((line = BuffRead.readLine()) != null) {
			        sb.append(line + "\n");
			    }
			        
			    is.close();
			    strResult = sb.toString();
			   
	        	jArray = new JSONArray(strResult);
	        }
	        catch (Exception e) {
	        	Log.e("log_tag", "Error converting result "+e.toString());
	        	
	        } 
	        
	        int FCount = 0;
		       
	        try{
	        	HashMap<String, String> o = GlobalVar.getBookingDetails();
	        	String oDate = o.get("SelectedDate");
        		String oTime = o.get("SelectedTime");         	            	        	        	            
	            
	        	// optString returns an empty string when "bookings" is absent, so a normal job
	        	// list goes on to the loop.
	        	String strBooklist = jArray.getJSONObject(0).optString("bookings");
	           
	            // No confirmed jobs means no clash, so 0 lets the booking open.
	            if (strBooklist.equalsIgnoreCase("No Bookings Found")){
	                 	 return 0;
	            }
	            else {
		            for(int i=0; i<jArray.length(); i++){
		            
		            	 JSONObject jObj = jArray.getJSONObject(i);
		                 
		                 jObj.getInt("id");
		                 jObj.getString("boking_ref");
		                 
		                 String strDateTime = jObj.getString("pickup_datetime");
		                 String[] splDateTime = strDateTime.split(" ");
		                          
		                 String BType = jObj.getString("booking_type");
		                   
		                 boolean bAllow = TimeRules(oDate, splDateTime[0], oTime, splDateTime[1], BType);
		                 
		                 if (!bAllow)
		                 {
		                	 FCount++;
		                 }
		                 
		            }
	            }
	        } catch(Exception e) {
	            // A reply that failed to parse returns the count reached so far; no reply at
	            // all returns -1.
	            Log.e("Error HashMap", e.toString());
	            if (jArray == null)
	            	FCount = -1;
	        }

			return FCount;
        }

        @Override
        protected void onPostExecute(Integer FalseCount) { 
        	// Local flag; the bCanTake field is left unchanged.
        	boolean bCanTake;
        	if (FalseCount >= 1) {			
				bCanTake = false;
			}
			else {
				bCanTake = true;
			}
			
			pProgDialog.dismiss();
			
			// Without the confirmed jobs no clash can be ruled out, so nothing opens.
			if (FalseCount < 0) {
				Toast.makeText(TaxiDriverActivity.this, getResources().getString(R.string.msgNoServer), Toast.LENGTH_LONG).show();
				return;
			}
			
			if (bCanTake) {
				// Take Order
				Intent pIntent = new Intent(TaxiDriverActivity.this, BookDetails.class);
				// The balance and points come from the last AvailBookListAsyncTask run.
				pIntent.putExtra("MyPrepaid", PreCredit);
				pIntent.putExtra("MyPoint", MyPoints);
				startActivityForResult(pIntent, BookDetailReq);
			}
			else {			
				// One or more clashes show lblAAMsg1, and the dialog's button finishes the
				// activity.
				strMsg = getResources().getString(R.string.lblAAMsg1);
				builder = new AlertDialog.Builder(TaxiDriverActivity.this);
				builder.setMessage(strMsg)
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
							finish();
        				}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
        }
	}
	
	/**
	 * POSTs Parameters as a UTF-8 body to TaskURL and parses the whole reply as a JSON array; any
	 * failure is logged and returns null, so callers must handle a null array.
	 */
	private JSONArray doJSON(String TaskURL, String Parameters)
	 {
	     JSONArray jsonArray = null;
	     
	     try {    
	    	 DefaultHttpClient httpclient = new DefaultHttpClient();
			 
	    	 HttpPost httpPost = new HttpPost(TaskURL);
	
	    	 httpPost.setEntity(new StringEntity(Parameters, "UTF-8"));
	    	 
	    	 HttpResponse httpResponse = httpclient.execute(httpPost);
	    	 HttpEntity httpEntity = httpResponse.getEntity();
	    	 InputStream is = httpEntity.getContent();

	    	 BufferedReader BuffRead = new BufferedReader(new InputStreamReader( is, "iso-8859-1"), 8);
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

	/**
	 * Fetches the driver's status for the IMEI in the body and stores it in strDrvStatus on the UI
	 * thread.
	 */
	private class CheckDrvStatusATask extends AsyncTask<String, Object, String>{
	        
		InputStream is = null;
	    String strParam;
	    String strMsg;
	    private ProgressDialog pProgDialog = new ProgressDialog(TaxiDriverActivity.this);
	    
	    @Override
	    protected void onPreExecute() {
	    	strTask = getResources().getString(R.string.tsk_check_status);
	    }
	        
	    @Override
	    protected String doInBackground(String...strJSONParam) {

	        strParam = strJSONParam[0];
	        
		    try {
				DefaultHttpClient httpclient = new DefaultHttpClient();

				HttpPost httpPost = new HttpPost(strURL + strTask);
				
			    httpPost.setEntity(new StringEntity(strParam, "UTF-8"));
			       
			    HttpResponse httpResponse = httpclient.execute(httpPost);
			    HttpEntity httpEntity = httpResponse.getEntity();
			    is = httpEntity.getContent();
			} catch (Exception e) {
			        	  Log.e("log_tag", "Error in http connection "+e.toString());
		    }
		       
			// Stays "Error" unless the reply parses and holds "driverStatus".
			String strStatus = "Error";
			
		    try {
				 BufferedReader BuffRead = new BufferedReader(new InputStreamReader( is, "iso-8859-1"), 8);
				        
				 StringBuilder sb = new StringBuilder();
				 String line = null;
				 while ((line = BuffRead.readLine()) != null) {
				     sb.append(line + "\n");
				 }
				 is.close();
				 
				 String strResult = sb.toString();
				  
				 JSONArray json = new JSONArray(strResult);
				 	
				 strStatus = json.getJSONObject(0).getString("driverStatus");
				 
				 // The server's not-found marker is mapped to the same "Error" that the click
				 // handler checks.
				 if (strStatus.equals("ERROR.NO.DRIVER.FOUND"))   {
		        	  return "Error"; 
				 }
				        
				        
		    } catch (Exception e) {
		    		Log.e("log_tag", "Error converting result "+e.toString());
			}
		  
		  return strStatus;
	    }

	    @Override
	    protected void onPostExecute(String strStatus) { 
	    	strDrvStatus = strStatus;
	    }
	}
		
	//*** Get my Prepaid Balance *****************//
	private class getPrepaidBalance extends AsyncTask<String, Object, Boolean>
	{
		InputStream is = null;
	    String strParam;
		
	    @Override
	    protected void onPreExecute() {
	    	strTask = getResources().getString(R.string.tsk_check_balance);
	    }
	        
	    @Override
	    protected Boolean doInBackground(String...strJSONParam) {

	        strParam = strJSONParam[0];
	        JSONArray jArray = null;
		       
		    try {
				DefaultHttpClient httpclient = new DefaultHttpClient();

				HttpPost httpPost = new HttpPost(strURL + strTask);
				
			    httpPost.setEntity(new StringEntity(strParam, "UTF-8"));
			       
			    HttpResponse httpResponse = httpclient.execute(httpPost);
			    HttpEntity httpEntity = httpResponse.getEntity();
			    is = httpEntity.getContent();
			} catch (Exception e) {
			        	  Log.e("log_tag", "Error in http connection "+e.toString());
			}
		        
		    String strResult;
		    
		    try {
		        		
		    	BufferedReader BuffRead = new BufferedReader(new InputStreamReader( is, "iso-8859-1"), 8);
			        
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = BuffRead.readLine()) != null) {
					sb.append(line + "\n");
				}
			    
				is.close();
				strResult = sb.toString();
			    jArray = new JSONArray(strResult);
		    	}
		    catch (Exception e) {
		    	 Log.e("log_tag", "Error converting result "+e.toString());
		    } 
		       
		    // Stays false when no reply was parsed or a key is missing.
		    boolean b = false;
		    
		    try {

		    	JSONObject jObject = jArray.getJSONObject(0);
		    	
		    	String strReturn = jObject.getString("return");
		    	// Written on the background thread and read in onPostExecute after the task
		    	// finishes.
		    	PreCredit = jObject.getDouble("balance");
		    	
		    	if (strReturn.equals("pass")) {
		    		b = true;    		
		    	}
		    	else {
		    		b = false;
		    	}
		    } catch (JSONException e) {
		    	Log.e("Check Prepaid", e.getMessage());
		    }
		       
			return b;
	    }
	        
	    @Override
	    protected void onPostExecute(Boolean bool) { 
	        bEnough = bool;
	        
	        // Default-locale formatting with exactly two decimals: 12.5 shows as "12.50".
	        NumberFormat format = NumberFormat.getNumberInstance();
    		format.setMinimumFractionDigits(2);
    		format.setMaximumFractionDigits(2);
    		
    		String strCreditBalance = format.format(PreCredit);

	        lblBalance.setText(getResources().getString(R.string.lblCreditBalance) + " RM " + strCreditBalance);
	    }
	}
	
	/**
	 * Runs two requests in order, balance then booking list, on one background thread. The first
	 * sets bEnough, PreCredit and MyPoints; the second builds one display row per booking, and
	 * onPostExecute fills the labels and the adapter or shows ivSmiley.
	 */
	private class AvailBookListAsyncTask extends AsyncTask<String, Object, ArrayList<HashMap<String, String>>>
	{
		String strParam;
        InputStream is = null;   
        private ProgressDialog pProgDialog = new ProgressDialog(TaxiDriverActivity.this);
		String strTask0;
		
		@Override
        protected void onPreExecute() {
        	// Both task paths are read in doInBackground; strTask is shared with the other
        	// requests.
        	strTask0 = getResources().getString(R.string.tsk_check_balance);
        	strTask = getResources().getString(R.string.tsk_list_booking);
        	pProgDialog.setTitle(getResources().getString(R.string.msgPleaseWait));
            pProgDialog.setMessage(getResources().getString(R.string.msgBookSearchInit));
            pProgDialog.show();
 
        }
 
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String...strJSONParam) {
        
        	// A failed balance request leaves bEnough, PreCredit and MyPoints at their previous
        	// values, because the exception is caught below.
        	JSONArray jArray = doJSON(strURL + strTask0, strParamBalance);
	        
		    try {
		    						
				JSONObject jObject = jArray.getJSONObject(0);
				String strReturn = jObject.getString("return");
		    	PreCredit = jObject.getDouble("balance");
		    	MyPoints = jObject.optInt("booking_points");
		    	
				if (strReturn.equals("pass")) {
					bEnough = true;
				}
				else {
					bEnough = false;
				}
				
		    } catch (Exception e) {
		    	Log.e("Check Prepaid", e.toString());
		    }
	        
	    	ArrayList<HashMap<String, String>> myList1 = null;
	    	
	    	strParam = strJSONParam[0];
	        
	        // A null array from doJSON throws at the getJSONObject call below, which sets frown
	        // and returns a null list.
	        jArray = doJSON(strURL + strTask, strParam);
	        
	        // map to hold a "row" of table -> i.e. key value pairs
			HashMap<String, String> map1;
	        
	        try
	        {    
	        	JSONObject chk = jArray.getJSONObject(0);
	        	
	        	String strBooklist = chk.optString("return");
	        	
	        	// The server's empty marker sets frown and leaves myList1 null.
	        	if (strBooklist.equalsIgnoreCase("No Customers Found")){
	        		frown = true;
	        	}
	            else {
		        	
		        	myList1 = new ArrayList<HashMap<String, String>>();
	
		        	for(int i=0; i<jArray.length(); i++)
		        	{
		                map1 = new HashMap<String, String>();
		                JSONObject jObj = jArray.getJSONObject(i);
		                
		                map1.put("id",  Integer.toString(jObj.getInt("id")));
		                map1.put("bookref", jObj.getString("booking_ref"));
		                map1.put("from", jObj.getString("from_point"));
		                map1.put("destination", jObj.getString("dest_point"));
		               	                
		                String strDateTime = jObj.getString("pickup_datetime");
		                String[] splDateTime = strDateTime.split(" ");
		                
		                String[] splDate = splDateTime[0].split("-");
		                String[] splTime = splDateTime[1].split(":");
		                
		                String strConsDateTime = splDate[2] + "-" +
		                		 				 splDate[1] + "-" +
		                		 				 splDate[0] + "   " +
		                		 				 splTime[0] + ":" +
		                		 				 splTime[1];
		                
		                map1.put("time", strConsDateTime);
		                map1.put("SelectedDate", splDateTime[0]);
		                map1.put("SelectedTime", splDateTime[1]);
		                
		                map1.put("note", jObj.getString("pickup_point"));
		                String strCCode = jObj.optString("booking_country");
		                	                
		                double dblFare = jObj.optDouble("est_fare");
		                String strFare;
		                
		                // A fare under 0.1 shows the lblEstFare0 text instead of an amount.
		                if (dblFare < 0.1) {
		                	strFare = getResources().getString(R.string.lblEstFare0);
		                }
		                else {
		                	if (strCCode.equalsIgnoreCase("SG"))
		                	{
		                		strFare = "SGD " + dblFare;
		                	}
		                	else {
		                		// Fare 23.4 with est_fare_max 0 gives min 23 and max ceil(28.08) =
		                		// 29, shown "RM 23 - RM 29"; a missing est_fare_max is NaN, which
		                		// casts to 0 and takes the same fallback.
		                		int minFare = (int)dblFare;
			                	int maxFare = (int)jObj.optDouble("est_fare_max");
			                	if (maxFare == 0) {
			                		maxFare = (int)Math.ceil(dblFare + (0.20 * dblFare));
			                	}
			                	
			                	strFare = "RM " + minFare + " - " + "RM " + maxFare;
		                	}
		                }
		                
		                double dblComm = jObj.optDouble("commission");
		                
		                // English locale keeps "." as the decimal point: a commission of 1.5 shows
		                // "1.50".
		                NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
			    		format.setMinimumFractionDigits(2);
			    		format.setMaximumFractionDigits(2);
			    		String strTMComm = format.format(dblComm);
		                
		                // Example result: "RM 23 - RM 29 (" + lblTMCommission + "RM 1.50)".
		                String strFareComm = strFare + " (" +
	                					 getResources().getString(R.string.lblTMCommission) +
	                					 "RM " + strTMComm + ")";  
		                
		                map1.put("fare", strFareComm);
		                
		                map1.put("bkgComm", Double.toString(dblComm));
		                
		                double dTips = jObj.optDouble("tips");
		                String strTip = "RM" + format.format(dTips);
		                
		                map1.put("tips", strTip);
		                
		                double dist = jObj.optDouble("distance");
		                DecimalFormat df = new DecimalFormat("##.##");
		                map1.put("dist", df.format(dist));
		                
		                map1.put("custLat", jObj.getString("latitude"));
		                map1.put("custLong", jObj.getString("longitude"));
	
		                map1.put("timetag", Integer.toString(jObj.optInt("time_tag")));
		                map1.put("bookingpts", Integer.toString(jObj.optInt("points_from_booking")));
		                
		                myList1.add(map1);
		   	        }
		        
		        	// Cleared only after every row parsed; an error in one row sets frown, and
		        	// onPostExecute then hides the rows already built.
		        	frown = false;
		        }
	        } catch(Exception e) {
	            Log.e("Error HashMap", e.toString());
	            frown = true;
	        }
	        
	        return myList1; 
	        
		}
 
        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> lstResult) {
        	ArrayList<HashMap<String, String>> ArrLst = lstResult;
        	
        	// A null list, from the empty marker or a failed request, is shown as the empty state.
        	if (ArrLst == null) {
        		frown = true;
        	}
        	
        	NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
    		format.setMinimumFractionDigits(2);
    		format.setMaximumFractionDigits(2);
    		String strCreditBalance = format.format(PreCredit);

    		lblBalance.setText(getResources().getString(R.string.lblCreditBalance) + " RM " + strCreditBalance);
    		
    		lblMyPoints.setText(getResources().getString(R.string.lblMyPoints) + " " + Integer.toString(MyPoints));
    		
    		ListAdapter lAdapter = null;
        	
        	// With frown set the adapter stays null, so setAdapter below clears any rows from an
        	// earlier load.
        	if (frown) {
    			ivSmiley.setVisibility(View.VISIBLE);
    			txtNotice.setVisibility(View.INVISIBLE);
    		}
    		else {
    			LV.setVisibility(View.VISIBLE);
    			
    			try {
    				// Each key in the array is bound, in order, to the view id at the same
    				// position in the int array of listitemtmp.
    				lAdapter = new SimpleAdapter(TaxiDriverActivity.this, ArrLst,  
    			    		R.layout.listitemtmp,
    			    		new String[] { "bookref", "custLat", "custLong", "timetag", "bkgComm", "from", "destination", "time", "note", "fare", "tips", "bookingpts", "dist" },
    			    		new int[] {R.id.item_bookref, R.id.item_lat, R.id.item_long, R.id.item_ttag, R.id.item_comm, R.id.item_from, R.id.item_to, R.id.item_when, R.id.item_note, R.id.item_fare, R.id.item_tips, R.id.item_bpts, R.id.item_km});
    			}
    			catch (Exception ex) {
    				Log.e("Adapter Error", ex.toString());
    				ex.printStackTrace();
    			}
    		}
        	
        	LV.setAdapter(lAdapter);
        	// Android shows the android.R.id.empty view whenever the adapter is null or has no
        	// rows.
        	LV.setEmptyView(findViewById(android.R.id.empty));
        	
        	pProgDialog.dismiss();
        }
		
	}
	
	/**
	 * Shows a cancelable dialog with the help_drvfind layout titled "Help".
	 */
	private void DialogTake()
    {
    	Dialog dialog = new Dialog(TaxiDriverActivity.this);
    	
    	dialog.setContentView(R.layout.help_drvfind);
    	dialog.setTitle("Help");
    	dialog.setCancelable(true);

    	ImageView ivAccept = (ImageView)dialog.findViewById(R.id.btnDAccept);
    	
    	ivAccept.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			
    		}
    	});
    	
    	dialog.show();
    }
}
