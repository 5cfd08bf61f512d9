/*
 * Shows one booking's details to a driver and lets the driver claim it through a web API, then may
 * open the calendar to add a pickup reminder. onCreate fills the labels from the booking map held
 * by the application object and from the intent extras. It also wires the map-preview icon and the
 * take button. Confirming a take builds two JSON parameter strings and runs CheckStatusTakeATask,
 * which posts the first to the booking-lookup task and, only when the booking is still listed,
 * posts the second to the pick-customer task. Its result dialog either finishes the activity with
 * RESULT_OK or opens the calendar editor, whose return onActivityResult handles; fields such as
 * strTask, strMsg, builder and availability are shared by UI and background code.
 */
package com.welberio.taximongerdriver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDetails extends FragmentActivity {
	/**
	 * Progress dialog shown by runDialog and runDialogTake and dismissed in their finally blocks;
	 * the AsyncTasks declare their own dialog of the same name.
	 */
	private ProgressDialog pProgDialog;
	
	/**
	 * Shared builder for every alert in the class; each path assigns a fresh builder before
	 * configuring it.
	 */
	AlertDialog.Builder builder;
	
	/**
	 * Application object cast in onCreate; it supplies the booking map and the driver's last known
	 * location.
	 */
	MyGlobal globalVar;
	
	HashMap<String,String> map;
	ArrayList<HashMap<String,String>> mylist;
	
	private TextView lblFrom;
	private TextView lblDestination;
	private TextView lblTime;
	private TextView lblNote;
	private TextView lblFare;
	private TextView lblTips;
	private TextView lblPoints;
	private TextView lblMyPts;
	private TextView lblMyPrepaid;
	private TextView txtPick;
	private TextView txtSeat;
	private LinearLayout llPointBox;
	private LinearLayout llDetailBG;
	
	/**
	 * Date and time halves of the server's pickup_datetime, filled by ShowDetails and read when a
	 * reminder is set after TakeCustomer or TakeCustomerATask.
	 */
	private String[] splDateTime;
	/**
	 * Raw selected date and time from the booking map; CheckStatusTakeATask passes them to
	 * SetEventReminder, which expects "yyyy-MM-dd" and "HH:mm" forms.
	 */
	private String strSelDate;
	private String strSelTime;
	
	/**
	 * Points attached to the booking; zero hides the point box in onCreate.
	 */
	private int BookPts;
	private int MyPoints;
	
	private double MyPrepaid;
	/**
	 * Booking commission from the booking map; at 2.00 or more, a successful take message also
	 * states the points deducted.
	 */
	private double bkgComm;
	
	/**
	 * Written by CheckStatusTakeATask's background lookup and read later in its dialog's OK
	 * handler.
	 */
	private boolean availability = false;
	/**
	 * True unless the booking's timetag is "1"; only an advance booking leads to a calendar
	 * reminder after a successful take.
	 */
	private boolean advance = false;
	
	/**
	 * Task path appended to strURL; each request method and each task's onPreExecute sets it just
	 * before the request that uses it.
	 */
	private String strTask;
	/**
	 * Lookup parameters built in the take dialog and read by CheckStatusTakeATask.doInBackground
	 * from this field rather than from its arguments.
	 */
	private String strParamChk;
	private String BookRefNo;
	String strMsg;
	
	/**
	 * Static preferences, key, URL and device ID are reassigned in every onCreate.
	 */
	private static SharedPreferences pref;
	private static SharedPreferences DrvKeyPref;
	private static String DrvKey;
	private static String strURL;
	private static String strIMEI;
	/**
	 * Request code for the calendar editor, matched in onActivityResult.
	 */
	private static final int CalRequest = 18;
	
	// Position coordinates of the Customer
	private double xcust;
	private double ycust;
	
	GoogleMap GMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	 	// The custom title feature must be requested before setContentView and its layout set
	 	// after it, or the title bar layout is not applied.
	 	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	 	setContentView(R.layout.clientdetails);
	 	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);
	 	
	 	// The cast succeeds only when the application class is MyGlobal.
	 	globalVar = (MyGlobal)getApplicationContext();
	 	
	 	pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
	 	DrvKeyPref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);
	 	
		// Null when no key has been stored; only whether it loaded is logged.
		DrvKey = DrvKeyPref.getString("drv_key", null);
		Log.i("Driver Key", DrvKey != null ? "loaded" : "missing");
	 	
	 	strURL = getResources().getString(R.string.api_url);
	 	
	 	TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	 	// Device ID sent as param1 of the pick-customer request.
	 	strIMEI = teleManager.getDeviceId();
	 	
        try {
        	
        	Bundle extras = getIntent().getExtras();
        	// Absent keys read as 0.0 and 0; a missing extras bundle throws, the exception is
        	// logged, and setup continues with the balance and points labels left unset.
        	MyPrepaid = extras.getDouble("MyPrepaid");
        	MyPoints = extras.getInt("MyPoint");
        	
			NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH); 

			format.setMinimumFractionDigits(2);				
			format.setMaximumFractionDigits(2);
				
			// With the English locale, grouping and exactly two fraction digits, a balance of
			// 1234.5 shows as "1,234.50".
			String strCreditBalance = format.format(MyPrepaid); 
			   			
			lblMyPrepaid = (TextView) findViewById(R.id.tvBDBalance);
	        lblMyPrepaid.setText(getResources().getString(R.string.lblCreditBalance) + " RM " + strCreditBalance  );
	        
	        lblMyPts = (TextView) findViewById(R.id.tvBDMyPts);
	        lblMyPts.setText(getResources().getString(R.string.lblMyPoints) + " " + Integer.toString(MyPoints));
	        
        } catch (Exception exc) {
        	Log.e ("exc BookDetailExtra", exc.getMessage());
		}
        
        // Values below are read without null checks, so the keys bookref, timetag, bookingpts,
        // custLat, custLong and bkgComm must be present.
        HashMap<String,String> BookingDetails = globalVar.getBookingDetails();
        
        // set the background image based on the booking ref #
        BookRefNo = BookingDetails.get("bookref");
        llDetailBG = (LinearLayout) findViewById(R.id.linearLayout4);
        
        // A reference containing "SG" anywhere gets the alternate background; invalidate forces
        // the layout to redraw with it.
        if (BookRefNo.contains("SG")) {      	
        	llDetailBG.setBackgroundDrawable(getResources().getDrawable(R.drawable.sg_background));
        	llDetailBG.invalidate();
        }
        
        lblFrom = (TextView) findViewById(R.id.tvfrom);
        lblFrom.setText(BookingDetails.get("from"));
        
        lblDestination = (TextView) findViewById(R.id.tvdestination);
        lblDestination.setText(BookingDetails.get("destination"));
        
        lblTime = (TextView) findViewById(R.id.tvpicktime);
        String strDateTime = BookingDetails.get("time");
        lblTime.setText(strDateTime);     
                        
        strSelDate = BookingDetails.get("SelectedDate");
        strSelTime = BookingDetails.get("SelectedTime");
        
        // For example timetag "1" sets advance to false, so a successful take finishes the
        // activity instead of opening the calendar; any other value marks the booking as advance.
        if (BookingDetails.get("timetag").equals("1"))
        {        	
	        advance = false;
        }else {
	        advance = true;
        }
                
        lblNote = (TextView) findViewById(R.id.tvNote);
        lblNote.setText(BookingDetails.get("note"));
        
        lblFare = (TextView) findViewById(R.id.tvFare);
        lblFare.setText(BookingDetails.get("fare"));
        
        lblTips = (TextView) findViewById(R.id.tvTips);
        lblTips.setText(BookingDetails.get("tips"));
        
        lblPoints = (TextView) findViewById(R.id.tvPoint);
        lblPoints.setText(BookingDetails.get("bookingpts"));
        
        // bookingpts must be an integer string such as "25"; the parsed value only decides whether
        // the point box is shown.
        BookPts = Integer.parseInt(BookingDetails.get("bookingpts"));
        
        llPointBox = (LinearLayout) findViewById(R.id.llBookingPoint);
        
        if (BookPts==0)
        {        
        	llPointBox.setVisibility(View.GONE);
        }else {
        	llPointBox.setVisibility(View.VISIBLE);
        }
        // These three values must be decimal strings; the coordinates feed the map preview and
        // markers, and the commission chooses the success message.
        xcust = Double.parseDouble (BookingDetails.get("custLat"));
        ycust = Double.parseDouble (BookingDetails.get("custLong"));
        bkgComm = Double.parseDouble (BookingDetails.get("bkgComm"));
        
        // map icon display      
        ImageView ivExMap = (ImageView) findViewById (R.id.ivExpandMap);
        
    	// Check if the Google Play Services exists & available
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		
		// INVISIBLE keeps the icon's space in the layout, so neighbouring views do not shift when
		// Play Services is missing.
		if (status == ConnectionResult.SUCCESS) {
			// make it visible
			ivExMap.setVisibility(View.VISIBLE);
		} else {
			// Hide the map icon.
			ivExMap.setVisibility(View.INVISIBLE);
		}
		
        // Show the Map Preview Activity
		ivExMap.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Passes both the customer position and the driver's last stored location to
				// MapPreview as four doubles.
				Location pLoc = globalVar.getLocation();
				
				Intent pIntent = new Intent (BookDetails.this, MapPreview.class);
				
                pIntent.putExtra("PsgrLat", xcust);
                pIntent.putExtra("PsgrLong", ycust);
                
                pIntent.putExtra("DrvLat", pLoc.getLatitude());
                pIntent.putExtra("DrvLong", pLoc.getLongitude());
				                
		        startActivity(pIntent);			
			}});
				
        // Pick Customer event listener 
        Button btnT = (Button) findViewById(R.id.btnTakeThis);
                        
        btnT.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				EasyTracker.getTracker().trackEvent("ui_action_BD", "button_press","Take_Button", null);
								
				strMsg = getResources().getString(R.string.msgTakePop);

				builder = new AlertDialog.Builder(BookDetails.this);
				  
			    // The dialog is not cancelable, so the driver must answer yes or no.
			    builder.setTitle(getResources().getString(R.string.msgRequestConfirmation))
			    	   .setMessage(strMsg)
						
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							EasyTracker.getTracker().trackEvent("ui_action_BD", "button_press","Take_Button_Yes", null);
														
							JSONObject jParam1;
							
							try {
							// jParam1 is the availability lookup {param1: booking ref, param2:
							// "pending"} kept in strParamChk; jParam2 is the claim {param1: device
							// ID, param2: booking ref} passed to execute.
							jParam1 = new JSONObject();							
							jParam1.put("param1", BookRefNo);
							jParam1.put("param2", "pending");
							strParamChk = jParam1.toString();
							
							JSONObject jParam2;							
							jParam2 = new JSONObject();
							
							jParam2.put("param1", strIMEI);
							jParam2.put("param2", BookRefNo);
							
							String strParam = jParam2.toString();
							
							// Both strings must exist before execute, because doInBackground reads
							// strParamChk from the field and the claim from its argument.
							new CheckStatusTakeATask().execute(strParam);
							
						    } catch (JSONException e) {
							// A JSON error skips the request entirely and shows the driver
							// nothing.
							e.printStackTrace();
						}
						}
					}).setNegativeButton(getResources().getString(R.string.msgNo), 
							new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
							   // Answering no only logs the event; the dialog closes and the
							   // activity stays open.
							   EasyTracker.getTracker().trackEvent("ui_action_BD", "button_press","Take_Button_No", null);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

				
			}});
   }
	
	@Override
    public void onStart() {
      super.onStart();
      // activityStart and activityStop are paired so the tracker can measure the activity's
      // visible session.
      EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
      super.onStop();
      EasyTracker.getInstance().activityStop(this);
    }
	
	/**
	 * Shows a progress dialog, waits the given seconds on a new thread, re-reads the pending
	 * booking through JSONfunctions, then on the UI thread refreshes the labels and places
	 * customer and driver markers.
	 */
	private void runDialog(final int seconds) {
	    pProgDialog = ProgressDialog.show(BookDetails.this, "", "Please wait....");

	    new Thread(new Runnable() {
	        @Override
	        public void run() {
	            try {
	                // For example seconds = 2 sleeps 2000 ms before the request.
	                Thread.sleep(seconds * 1000);
	                
	                strTask = getResources().getString(R.string.tsk_list_specific_booking);
		    		JSONArray jsArray1 = JSONfunctions.getJSONArrayParam2(strURL + strTask, BookRefNo, "pending");
		    		// Only the first element is used; an empty array throws JSONException, which
		    		// is caught below.
		    		final JSONObject jObj = jsArray1.getJSONObject(0);
		    		
		    		if (jObj != null){
			    		BookDetails.this.runOnUiThread(new Runnable() {
		    	            @Override
		    	            public void run() {		    	            	
		    			    	// call the ShowDetails method
		    	            	ShowDetails(jObj);
		    	            	
			    				// Add marker on the customer position and the driver position	    				 					
			    				Location pLoc = globalVar.getLocation();
			    				
			    			    LatLng CustXY = new LatLng(xcust, ycust);			            	
			    				LatLng DrvXY = new LatLng(pLoc.getLatitude(), pLoc.getLongitude());
			    			    
			    			    addMarker(GMap, CustXY, DrvXY);		            	
		    	            }
		    	        });
		    	    }
	                
	            } catch (JSONException e) {
                    e.printStackTrace();
	            
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            } finally {
	                // The finally block dismisses the dialog on every path, including errors and
	                // interruption.
	                pProgDialog.dismiss();
	            }
	        }
	    }).start();
	}
	
    /**
     * After the delay, checks on the worker thread that the booking is still pending; if so
     * TakeCustomer runs on the UI thread because it builds and shows a dialog, otherwise a dialog
     * tells the driver and its OK finishes with RESULT_OK.
     */
    private void runDialogTake(final int seconds, final String strBookRef) {
        pProgDialog = ProgressDialog.show(BookDetails.this, "", "Please wait....");
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(seconds * 1000);        
                    boolean b = CheckStatus(strBookRef);   
                    
                    if (b) {
		    	        BookDetails.this.runOnUiThread(new Runnable() {
		    	            @Override
		    	            public void run() {    	 
		    	    		TakeCustomer(DrvKey, strBookRef);
		    	            }});	    	           	
                    }else{    
                    	
	    	            BookDetails.this.runOnUiThread(new Runnable() {
	        	            @Override
	        	            public void run() {    	            	
	        	            	strMsg = "Your request can't be processed. The customer might have been taken by another driver.";
	        				
		        				builder = new AlertDialog.Builder(BookDetails.this);
		                    	
		        			    builder.setMessage(strMsg)
		        						.setCancelable(false)
		        						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        						
		        						public void onClick(DialogInterface dialog, int id) {		        							
		        							setResult(RESULT_OK);
		        							finish();
		        						}
		        					});
		        			    
		        				AlertDialog alert = builder.create();				
		        				alert.show();
        	            }});
                    }
                    
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    pProgDialog.dismiss();
                }
            }
        }).start();
    }	
    
   /**
    * Replaces the labels with server fields; pickup_datetime is expected as year-month-day, a
    * space, then hours:minutes:seconds, and the label shows day-month-year, three spaces, then
    * hours:minutes without seconds.
    */
   private void ShowDetails (JSONObject jObject){

	   try{
           lblFrom.setText (jObject.getString("from_point"));
           lblDestination.setText (jObject.getString("dest_point"));
           
           // Kept in the field so a later reminder can reuse the same date and time parts.
           splDateTime = jObject.getString("pickup_datetime").split(" ");
           
           String []splDate = splDateTime[0].split("-");
           String []splTime = splDateTime[1].split(":");
           
           String strConsDateTime = splDate[2] + "-" + splDate[1] + "-" + splDate[0] + "   " + splTime[0] + ":" + splTime[1];
           lblTime.setText(strConsDateTime);
           
           txtPick.setText (jObject.getString("pickup_point"));
           
           // Server coordinates replace the customer position used for markers and the map
           // preview.
           xcust = Double.parseDouble (jObject.getString("latitude"));
           ycust = Double.parseDouble (jObject.getString("longitude"));
           
       } catch (JSONException ex) {
           // A missing key stops the update at that field, leaving later labels with their
           // previous text.
           Log.e("log_tag", "Error parsing data "+ex.toString());
       }           
   }

    /**
     * The parameter shadows the field of the same name. Returns true when the first returned
     * object's "return" is anything other than "No Booking Found"; any exception, such as a
     * network failure, an empty array or a missing key, yields false.
     */
    private boolean CheckStatus (String BookRefNo){
    	boolean b = false;

		try {
			strTask = getResources().getString(R.string.tsk_list_specific_booking);
    		JSONArray jsArray =JSONfunctions.getJSONArrayParam2(strURL + strTask, BookRefNo, "pending");    			
    		JSONObject jObj = jsArray.getJSONObject(0);
    		
			if (jObj.getString("return").equals("No Booking Found")){
				b = false;
			}else {
				b = true;
			}
				
		} catch (Exception e) {

		}    	
    	return b;
    }
    
    /**
     * POSTs Parameters as a UTF-8 body, reads the reply line by line as ISO-8859-1 and parses it
     * as a JSONArray. Any exception is logged and null is returned, so callers calling
     * getJSONObject(0) on the result end in their own catch blocks.
     */
    private JSONArray doJSON (String TaskURL, String Parameters){
		HttpResponse response;
		HttpEntity entity;
		JSONArray jArray = null;
		
		try {
    		DefaultHttpClient httpclient = new DefaultHttpClient();
    		HttpPost httppost = new HttpPost(TaskURL);
    		
    		httppost.setEntity(new StringEntity(Parameters, HTTP.UTF_8));
    		
    		response = httpclient.execute(httppost);
			entity = response.getEntity();
				
			InputStream is = entity.getContent();
			BufferedReader BuffRead = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
     
			StringBuilder sb = new StringBuilder();
			String line = null;
			
			while((line = BuffRead.readLine()) != null){
				// The newline is re-added after each line; JSON parsing ignores it as whitespace.
				sb.append(line + "\n");
			}
			is.close();
			
			String strResult = sb.toString();
		            		
			jArray = new JSONArray(strResult);
	        		
		} catch (Exception e) {
			Log.e("doJSON", e.toString());
		}
		return jArray;
	}
    
    /**
     * Claims the booking with the driver key and reference through JSONfunctions. "app_key error"
     * shows the invalid-key text and any other return value shows the confirmation; OK then opens
     * the calendar with splDateTime, which ShowDetails must have filled.
     */
    private void TakeCustomer (String TaxiDriverKey, String BookRef)
	{
    	JSONObject jObj;
    /********************* JSON Record Processing Starts **************************/		
		try{			
			strTask = getResources().getString(R.string.tsk_pick_customer);
			
			JSONArray jsArray = JSONfunctions.getJSONArrayParam2( strURL + strTask, TaxiDriverKey, BookRef);
			
			jObj = jsArray.getJSONObject(0);
			
			if (jObj != null){
				String result = jObj.getString("return");
				Log.i("Return UA",result);
				
				if (result.equals("app_key error")){					
					strMsg = "Your app key is invalid. Please re-login and try again. If still continue, please contact our technical team.";				
				}else{					
					strMsg = "Your request has been confirmed. Please pick up this customer on time.";
				}
    
				builder = new AlertDialog.Builder(this);
    	
			    builder.setMessage(strMsg)
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
								SetEventReminder (getBaseContext(), splDateTime[0], splDateTime[1]);
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} catch (Exception e) {
	        Log.e("TakeCustomerMethod", e.getMessage());
	    }
  /********************* JSON Record Processing Ends **************************/  
	}
    

	/**
	 * Turns a "yyyy-MM-dd" date and "HH:mm" time into an instant and opens the calendar's event
	 * editor prefilled with it.
	 */
	private void SetEventReminder (Context ctx, String PickUpDate, String PickUpTime)
	{
		String []splDate = PickUpDate.split("-");
		int Y, M, D;
		
		Y = Integer.parseInt(splDate[0]);
		// Calendar months are zero-based, so "07" becomes 6, which is July.
		M = Integer.parseInt(splDate[1]) - 1;
		D = Integer.parseInt(splDate[2]);
		
		String []splTime = PickUpTime.split(":");
		int H, Min;
		
		H = Integer.parseInt(splTime[0]);
		Min = Integer.parseInt(splTime[1]);
		
		Calendar cal = Calendar.getInstance();
		// This set call leaves seconds and milliseconds at their current values, so the start time
		// carries the current second.
		cal.set(Y, M, D, H, Min);
		
		Intent pIntent = new Intent(Intent.ACTION_EDIT);
		// ACTION_EDIT with the event item MIME type opens the calendar editor; beginTime, endTime,
		// allDay, title, eventLocation and description are the keys it reads to prefill the event.
		pIntent.setType("vnd.android.cursor.item/event");
		
		pIntent.putExtra("beginTime", cal.getTimeInMillis());
		pIntent.putExtra("allDay",false);

		// Start and end are the same instant, making a zero-length event.
		pIntent.putExtra("endTime", cal.getTimeInMillis());
		pIntent.putExtra("title", "(WelbeRio) Reminder : A Customer is Waiting for You");
		
		String strPickMe;
		
		// An empty or single-space note gives only the pickup address; otherwise the note follows
		// it after " at ".
		if (lblNote.getText().equals("") || lblNote.getText().equals(" ")){
			strPickMe = "Pick up from " + lblFrom.getText();
		}else{
			strPickMe = "Pick up from " + lblFrom.getText() + " at " + lblNote.getText();
		}
		pIntent.putExtra("eventLocation", strPickMe);
		pIntent.putExtra("description", "Launch your WelbeRio Driver app to view more details." );
		// The editor's return arrives in onActivityResult under CalRequest.
		startActivityForResult(pIntent, CalRequest);
	}

	/**
	 * Returns the driverStatus string from the check-status task for the given key;
	 * "ERROR.NO.DRIVER.FOUND" and any exception both map to "Error".
	 */
	private String CheckDrvStatus (String AppKey)
	{
		String strStatus = "Error";
		
		try{		
			strTask = getResources().getString(R.string.tsk_check_status); 
    		
    		JSONArray jsArray = JSONfunctions.getJSONArrayParam1(strURL + strTask, AppKey);
    			
    		JSONObject jObj = jsArray.getJSONObject(0);
    		
    		String strResult = jObj.getString("driverStatus"); 
    			
    		if (strResult.equals("ERROR.NO.DRIVER.FOUND")){
    			strStatus = "Error";
    			
    		}else{
    			strStatus = strResult;
    		}
    			
		} catch (Exception e) {
			
		}
		
		return strStatus;		
		
	}    		
	
	/**
	 * Adds two fixed markers, the passenger icon at the customer and the taxi icon at the driver,
	 * then animates the camera to the customer at zoom 13.
	 */
	private void addMarker(GoogleMap gMap, LatLng CoorCust, LatLng CoorDriver) {
    	gMap.addMarker(new MarkerOptions().position(CoorCust).draggable(false)
		.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_passanger)));	
    	        
    	gMap.addMarker(new MarkerOptions().position(CoorDriver).draggable(false)
		.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi)));	
    	        
        // Move the camera
        gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(CoorCust, 13));        
	}			    
    
    /**
     * Returns true when a booking date ("yyyy-MM-dd") and time ("HH:mm:ss") are still more than 15
     * minutes ahead. A past date gives false and a future date gives true; on the same day only
     * hours and minutes count.
     */
    private boolean bookingchk(String bdate, String btime) {
        boolean b = false;
        Date Currdate= null;
        Date Bookdate= null;
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting today and parsing it back drops the time of day, so the date comparisons
        // below work per whole day.
        String formattedDate = df.format(c.getTime()); 
      try{
       Currdate = df.parse(formattedDate);
      } catch (ParseException e) {
      e.printStackTrace();
      }
       try{
            Bookdate = df.parse(bdate);
      } catch (ParseException e) {
      e.printStackTrace();
      }      
      Calendar t = Calendar.getInstance();
      SimpleDateFormat st = new SimpleDateFormat("HH:mm:00");
      String ftime = st.format(t.getTime());
            
      Log.i("format eq:", Currdate.compareTo(Bookdate)+"");
      Log.i("format bef:", Currdate.before(Bookdate)+"");
            if(Currdate.compareTo(Bookdate)==0)
            {
                  Log.i("Current Time:", ftime+"");
                  String []splCurTime = ftime.split(":");
                  int h= Integer.parseInt(splCurTime[0]);
                  int m=Integer.parseInt(splCurTime[1]);
                  int s = Integer.parseInt(splCurTime[2]);
                  
                  Log.i("Booking Time:", btime+"");
                  // The time must have three colon-separated parts because the seconds part is
                  // parsed too.
                  String []splBookTime = btime.split(":");
                  int hb= Integer.parseInt(splBookTime[0]);
                  int mb=Integer.parseInt(splBookTime[1]);
                  int sb = Integer.parseInt(splBookTime[2]);
                  
                  int mm = (h*60)+m;
                  // Example: now 14:05 gives 845 minutes; a booking at 14:30:00 gives 870, a
                  // difference of 25, so true; at 14:20:00 the difference is 15, so false.
                  int summin = ((hb*60)+mb)-mm;
                  
                  Log.i("Booking Time diff:", summin+"");
                  if (summin<=15){
                        b = false;}
                  else{
                        b = true;}
                  
            }
            else if(Currdate.after(Bookdate))
            {
                  b = false;
            }
            else if(Currdate.before(Bookdate))
            {
                  b= true;
            }
            return b;
      }
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);		
		
		// RESULT_OK is -1 and RESULT_CANCELED is 0, so returning from the calendar editor whether
		// the event was saved or discarded finishes this activity with RESULT_OK.
		if (resultCode <= 0){
		     if (requestCode == CalRequest) {
		    	 setResult(RESULT_OK);
		    	 finish();
		     }
		}
	}
	
	/**
	 * Checks that the booking is still pending and then claims it, all off the UI thread, and
	 * shows one result dialog. A new instance is needed for each take, since an AsyncTask runs
	 * only once and bProceed starts false.
	 */
	private class CheckStatusTakeATask extends AsyncTask<String, Object, String> {
		private ProgressDialog pProgDialog = new ProgressDialog(BookDetails.this);
		boolean bProceed;
		String strMsg;
        String strParam;    
    	String strTask2 = "";
    	
        @Override
        protected void onPreExecute() {
        	// Task paths are resolved on the UI thread before doInBackground reads strTask and
        	// strTask2.
        	strTask = getResources().getString(R.string.tsk_list_specific_booking);    	
        	strTask2 = getResources().getString(R.string.tsk_pick_customer);
        			            	
            pProgDialog.setMessage(getResources().getString(R.string.msgPleaseWait));
            pProgDialog.show();  
                
		}
							
		@Override
		protected String doInBackground(String... strJSONParam) {
			
			boolean b = false;
			strParam = strJSONParam[0];
			
			// Lookup uses the strParamChk field; the claim parameters from execute are kept in
			// strParam for the second request.
			JSONArray jArray = doJSON(strURL + strTask, strParamChk);
			    			
    		try {
				if (jArray.getJSONObject(0).getString("return").equals("No Booking Found")){
					b = false;
				}else {
					b = true;
				}
		
			} catch (Exception e) {
				b = false;
			}finally{				
				// The finally block publishes the result even when the lookup threw, in which case
				// availability becomes false.
				availability = b;
			}
    		
			if (availability) {
				JSONArray array = doJSON(strURL + strTask2, strParam);				
	    		try{
					JSONObject jObj = array.getJSONObject(0);
					
					if (jObj != null){
						
						String result = jObj.getString("return");
						Log.i("Return UA",result);					
					
						// Only "PushDriver" counts as success and sets bProceed; any other return
						// value leaves it false.
						if (result.equals("PushDriver")){					
							int MinusPts = jObj.getInt("points_deducted");
							
							// Example: commission 2.50 with points_deducted 5 builds the deduct
							// message with 5 between its two parts; below 2.00 the plain
							// confirmation is used.
							if (bkgComm >= 2.00){
								strMsg = getResources().getString(R.string.msgConfirmGetDeduct) 
										+ " " + MinusPts + " " + getResources().getString(R.string.msgConfirmGetDeductCont);
							}else{
								strMsg = getResources().getString(R.string.msgConfirmGet);
							}
							
							bProceed = true;
							
						}else{
							bProceed = false;
							
							// Reason codes 0, 1, 2, 99 and 399 have their own messages, 399 adding
							// the points deducted; any other code falls back to msgError2.
							int codeReason = jObj.getInt("reason");
							
							if (codeReason == 0) {								
								strMsg = getResources().getString(R.string.msgError0);
								
							}else if (codeReason == 1) {
								strMsg = getResources().getString(R.string.msgError1);
								
							}else if (codeReason == 2) {
								strMsg = getResources().getString(R.string.msgError2);
								
							}else if (codeReason == 99) {	   	    	
								strMsg = getResources().getString(R.string.msgError99);
								
							}else if (codeReason == 399) {      	
					        	int MinusPts = jObj.getInt("points_deducted");
	         	
					        	strMsg = getResources().getString(R.string.msgError399) + " " + MinusPts + " " + getResources().getString(R.string.msgError399cont);
								
							}else{
								strMsg = getResources().getString(R.string.msgError2);		
								
							}
						}
					}
					
	        	} catch (Exception e) {
	            	Log.e("ErrorTake", e.toString());
	            	
					// Any failure in the claim, including a null array from doJSON, shows the
					// not-confirmed text with bProceed unchanged.
					strMsg = getResources().getString(R.string.msgConfirmNotGet);
	        	}				
				
			}else{
				strMsg = getResources().getString(R.string.msgBookNotAvailable);
				
			}
			
			return strMsg;
		}
		
		@Override
		protected void onPostExecute (String MsgContent){								
										
			builder = new AlertDialog.Builder(BookDetails.this);
			builder.setMessage(MsgContent)
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {						
						// Only a successful claim of an available advance booking opens the
						// calendar with the selected date and time; every other outcome finishes
						// with RESULT_OK.
						if (bProceed){
							if (availability && advance){
								SetEventReminder (getBaseContext(), strSelDate, strSelTime);
							}else{
								setResult(RESULT_OK);
								finish();
							}
						}else{
							setResult(RESULT_OK);
    						finish();
						}
					}
				});
			AlertDialog alert = builder.create();
			// The progress dialog is dismissed before the result alert appears.
			pProgDialog.dismiss();
			alert.show();
		}
	}
	
    /**
     * Posts the claim straight to the pick-customer task without first checking availability.
     * "PushDriver" gives msgConfirmGet and anything else msgConfirmNotGet; OK always opens the
     * calendar from splDateTime, so ShowDetails must have run first.
     */
    private class TakeCustomerATask extends AsyncTask<String, Object, String> {
        private ProgressDialog pProgDialog = new ProgressDialog(BookDetails.this);
        String strMsg;
        String strParam;
       
        @Override
        protected void onPreExecute() {
        	strTask = getResources().getString(R.string.tsk_pick_customer);    	
        	
            pProgDialog.setMessage(getResources().getString(R.string.msgPleaseWait));
            pProgDialog.show();  
        }
        
        @Override
        protected String doInBackground(String... strJSONParam) {

            strParam = strJSONParam[0];
            
        	JSONArray array = doJSON(strURL + strTask, strParam);
    		try{
				JSONObject jObj = array.getJSONObject(0);
		
				if (jObj != null){
					String result = jObj.getString("return");
					Log.i("Return UA",result);				
	
					if (result.equals("PushDriver")){					
						
						strMsg = getResources().getString(R.string.msgConfirmGet);
						
					}else{						
						strMsg = getResources().getString(R.string.msgConfirmNotGet);
					}
				}
				
        	} catch (Exception e) {
            	Log.e("ErrorTake", e.getMessage());
            	
            	strMsg = getResources().getString(R.string.msgConfirmNotGet);
        	}			
			
    		return strMsg;
        }
        
        @Override
        protected void onPostExecute (String MsgContent){								
        
			builder = new AlertDialog.Builder(BookDetails.this);
			builder.setMessage(MsgContent)
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {				
					SetEventReminder (getBaseContext(), splDateTime[0], splDateTime[1]);	
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			pProgDialog.dismiss();
        }
    }   
}
