/*
 * Shows one confirmed booking to the driver and lets them act on it: verify the customer's code
 * (typed, scanned or entered in a dialog), report arrival, mark the passenger as boarded, cancel,
 * call the customer and start navigation. onCreate resolves the booking ids, reads the booking map
 * held by the application object and fills the labels; the click handlers then read the pickup
 * point, phone number and split pickup time that DisplayDetails stored. Each server action is an
 * AsyncTask that POSTs a JSON body {param1, param2} to strURL plus a task path from resources. It
 * reads the reply as a JSON array and decides on the "return" field of its first element. Most
 * results end in an alert whose Ok closes the activity with RESULT_OK; the arrival alert only
 * closes itself.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelbeRioScan extends Activity {
	private ImageView cancelbook;
	/**
	 * Request code for the external QR scanner; onActivityResult matches it to pick up the scanned
	 * text.
	 */
	private static final int ACTIVITY_RESULT_QR_DRDROID = 0;
	private EditText resultTxt;
	private Button manual;
	private Button confirm;
	private Button bGPS;
	private Button ImHere;
	private Button map;
	private Button call;
	private ProgressDialog pProgDialog;
	private ListenToPhoneState listener;
	private ImageView scan;
	private TextView lblManualKey;
	private TextView lblBookRef;
	private TextView lblPhoneNo;
	private TextView lblFrom;
	private TextView lblDestination;
	private TextView lblTime;
	private TextView lblFare;
	private TextView lblTips;
	private TextView lblNote;
	private LinearLayout pLL;
	private LinearLayout llPointBox;
	private TextView lblBookPts;
	/**
	 * Last verification code: typed in the field, filled from a scan, or entered in the menu
	 * dialog.
	 */
	private String strVerKey;
	/**
	 * JSON body of the most recent request, rebuilt before every task start.
	 */
	private String strParam;
	/**
	 * bookRef is sent with the arrival, boarding and cancel requests and the detail reload; refId
	 * is sent with the verification code.
	 */
	private String bookRef;
	/**
	 * Path appended to strURL. The onPreExecute of the arrival, verification and cancel tasks sets
	 * it, and their doInBackground reads it.
	 */
	private String strTask;
	private String strMenuCancel;
	private String strMenuViewMap;
	private String strMenuNavigateWaze;
	private String strMenuInsertCode;
	/**
	 * Set to 1 when the call button starts a call; the phone state listener sees it, deletes the
	 * call log entry and resets it to 0.
	 */
	private int calltx;
    private int refId;
	private Location DrvLoc, CustLoc;
	/**
	 * dLat/dLong are the driver's position taken from the application object; pLat/pLong are the
	 * pickup point parsed from the booking.
	 */
	private double dLat, dLong, pLat, pLong;
	private static String strURL;
	private static String phoneNo;
	private static HashMap<String, String> BookDetails;
	private static MyGlobal GlobalVar;
	private static String DrvKey;
	private static SharedPreferences DrvKeyPref; 
	private static SharedPreferences pref;
	private static String strIMEI;
	/**
	 * Booking time split at spaces: index 0 is the date and index 1 the time that bookingchk reads
	 * when cancelling.
	 */
	private String splDateTime[];
	/**
	 * The order matters: BookDetails must be loaded before DisplayDetails, and DisplayDetails must
	 * run before any click, because the handlers read pLat, pLong, phoneNo and splDateTime, which
	 * it sets.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.taximongerscan);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.mytitle);
		GlobalVar = (MyGlobal) this.getApplicationContext();
		resultTxt = (EditText) findViewById(R.id.edttxt1);
		pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
		DrvKeyPref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);
		DrvKey = DrvKeyPref.getString("drv_key", null);
		// Only whether the driver key exists is logged, never its value.
		Log.i("Driver Key", DrvKey == null ? "missing" : "present");
		strURL = getResources().getString(R.string.api_url);
		TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is sent as param1 in the arrival, boarding and cancel requests.
		strIMEI = teleManager.getDeviceId();
		strMenuCancel = getResources().getString(R.string.lblBtnCancelBook);
		strMenuViewMap = getResources().getString(R.string.lblBtnMap);
		strMenuNavigateWaze = getResources().getString(R.string.lblBtnNavigate);
		strMenuInsertCode = getResources().getString(R.string.lblBtnInsertCode);
		
		// A fresh start takes the ids from the intent extras; after recreation they come from the
		// bundle that onSaveInstanceState wrote. A BookId extra that is missing or not numeric
		// makes Integer.parseInt throw.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				refId = 0;
				bookRef=null;
			} else {
				refId = Integer.parseInt(extras.getString("BookId"));
				bookRef = extras.getString("BookRef");
			}
		} else {
			// Read with getSerializable, although onSaveInstanceState stored the values with
			// putString, so both come back as String.
			refId = Integer.parseInt((String) savedInstanceState.getSerializable("BookId"));
			bookRef = (String) savedInstanceState.getSerializable("BookRef");
		}
		// Without either id, a dialog that can't be dismissed by back closes the screen with
		// RESULT_OK. Setup below still runs while it shows.
		if (refId == 0 && bookRef == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(WelbeRioScan.this);
		    String strMsg = getResources().getString(R.string.msgScanWrongInit);
		    builder.setMessage(strMsg)
		           .setCancelable(false)
		           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                   WelbeRioScan.this.setResult(RESULT_OK);
		              	   WelbeRioScan.this.finish();
		               }
		           });
		    AlertDialog alert = builder.create();
		    alert.show();
		}
		// DisplayDetails reads fixed keys ("bookref", "contact", "from", "time", "lat", "long",
		// and others) from this map.
		BookDetails = GlobalVar.getBookingDetails();
		GetCurrentPoint();
		DisplayDetails();
		final ImageView ivExpand = (ImageView) findViewById(R.id.ivArrow);
		final LinearLayout llHideMe = (LinearLayout) findViewById(R.id.llMoreInfo);
		LinearLayout llShowMe = (LinearLayout) findViewById(R.id.llAllInfo);
		llShowMe.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				ExpandAnimation expandAni = new ExpandAnimation(
						llHideMe, 200);
				// The arrow's current image is identified by comparing drawable constant states,
				// and the tap flips it between down and up while the panel animates over 200 ms.
				if (ivExpand.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.arrow_down).getConstantState())){
					ivExpand.setImageResource(R.drawable.arrow_up);
					ivExpand.invalidate();

				} else {
					ivExpand.setImageResource(R.drawable.arrow_down);
					ivExpand.invalidate();
				}
				llHideMe.startAnimation(expandAni);

			}
		});
		ImHere = (Button) findViewById(R.id.btnHere);
		// distanceTo gives metres, so arrival is reported only within 5 km of the pickup point.
		// For example, at 3 km the request is sent; at 6 km a toast says the driver is too far.
		ImHere.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
				try {
					CustLoc = new Location("");
					CustLoc.setLatitude(pLat);
			        CustLoc.setLongitude(pLong);
			        DrvLoc = new Location("");
			        DrvLoc.setLatitude(dLat);
			        DrvLoc.setLongitude(dLong);
					if (DrvLoc.distanceTo(CustLoc) <= 5000) {
						try {
	    					JSONObject jParam = new JSONObject();
	    					jParam.put("param1", strIMEI);
	    					jParam.put("param2", bookRef);
	    					strParam = jParam.toString();
	    					new DriverHereATask().execute(strParam);
	    				} catch (JSONException e) {
	    					e.printStackTrace();
	    				}
	    			} else {
						Toast.makeText(
								WelbeRioScan.this,
								getResources().getString(
										R.string.msgDistanceFar),
								Toast.LENGTH_LONG).show();
	    			}
				} catch (Exception e) {
					Log.e("exc Calculate Distance", e.getMessage());
	    		}
	    	}
		});
		scan = (ImageView) findViewById(R.id.btnScan);
		scan.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The scan result comes back in onActivityResult under request code 0. If no app
				// handles the scanner action, the exception is caught and the tap does nothing.
				Intent qrDroid = new Intent("la.droid.qr.scan");
				try {
					startActivityForResult(qrDroid, ACTIVITY_RESULT_QR_DRDROID);
				} catch (ActivityNotFoundException anfe) {
				}
			}
		});
		lblManualKey = (TextView) findViewById(R.id.txtKey);
		confirm = (Button) findViewById(R.id.btnConfirm);
    	confirm.setOnClickListener(new OnClickListener() {
            // Sends the typed code together with refId for verification; an empty field only shows
            // a toast.
            public void onClick(View v) {
            	strVerKey = lblManualKey.getText().toString();
            	if (strVerKey.length() > 0){
            		try {
            			JSONObject jParam = new JSONObject();
        				jParam.put("param1", strVerKey);
    	    			jParam.put("param2", refId);
    	    			strParam = jParam.toString();
    	    			new CheckCodeATask().execute(strParam);
            		} catch (JSONException e) {
    	    			e.printStackTrace();
    	    		}
            	}else{
            		Toast.makeText(WelbeRioScan.this, getResources().getString(R.string.msgEmptyCCode), Toast.LENGTH_SHORT).show();
            	}
            }
        });
		bGPS = (Button) findViewById(R.id.btnGPS);
		bGPS.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					String url="";
					// Coordinates are used only when both are positive. A pickup at latitude -22.9
					// fails this test and falls back to a search on the pickup address text.
					if (pLat >0 && pLong>0){
						url = "waze://?ll=" + Double.toString(pLat) + "," + Double.toString(pLong) + "&navigate=yes";
					}else{
						String qFrom = BookDetails.get("from");
						// The address is encoded whole: "Main St 5" becomes "Main%20St%205", and
						// reserved characters such as # and & are encoded too.
						qFrom = Uri.encode(qFrom);
						url = "waze://?q=" + qFrom;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
					startActivity(intent);
				}
			}
		});
		call = (Button) findViewById(R.id.btnCall);
		call.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
            	// Marks this call so that the listener registered in calltaxi deletes its log
            	// entry once the line goes idle.
            	calltx = 1;
	    		calltaxi();        
	    	} 
		});
		Button bCancel = (Button) findViewById(R.id.btnCnclThis);
		bCancel.setOnClickListener(
               new OnClickListener() {
                   public void onClick(View v) {
                	   // Cancelling is offered only when bookingchk allows it for the stored date
                	   // and time parts. Otherwise an information dialog explains that the booking
                	   // can't be cancelled.
                	   boolean b = bookingchk(splDateTime[0],splDateTime[1]);
                       if (b) {
                       String strMsg = getResources().getString(R.string.msgCancelBookInit);
                       AlertDialog.Builder builder = new AlertDialog.Builder(WelbeRioScan.this);
                  		builder.setTitle(getResources().getString(R.string.msgRequestConfirmation))
                  		       .setMessage(strMsg)
                  		       .setCancelable(false)
						       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   try {
                  						JSONObject jParam = new JSONObject();
                  						jParam.put("param1", strIMEI);
                  						jParam.put("param2", bookRef);
                  						strParam = jParam.toString();
                  						// Runs only after the driver confirms with Yes; No just
                  						// closes the dialog.
                  						new CancelBookingATask().execute(strParam);
                  					   } catch (JSONException e) {
                  						e.printStackTrace();
                  					   }
						           }
						       })
						       .setNegativeButton("No", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int which) {
						           }
						       });
                  		AlertDialog alert = builder.create();
                  		alert.show();
                       }
                       else {
                           String strMsg = getResources().getString(R.string.msgCancelBookNotSuccess);
                           AlertDialog.Builder builder = new AlertDialog.Builder(WelbeRioScan.this);
                      		builder.setTitle(getResources().getString(R.string.msgCancelBookNotSuccessTtl))
                      		       .setMessage(strMsg)
                      		       .setCancelable(true)
							       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int which) {
							           }
							       });
                      		AlertDialog alert = builder.create();
                      		alert.show();
                       }
                   }
               }
		 );
		Button bCustBoard = (Button) findViewById(R.id.btnBoarded);
		bCustBoard.setOnClickListener(new OnClickListener() {
	    	// Boarding is allowed within 15 km of the pickup point. Beyond that an alert is shown
	    	// instead of a toast, unlike the arrival check.
	    	public void onClick(View v) {
				try {
					CustLoc = new Location("");
					CustLoc.setLatitude(pLat);
			        CustLoc.setLongitude(pLong);
			        DrvLoc = new Location("");
			        DrvLoc.setLatitude(dLat);
			        DrvLoc.setLongitude(dLong);
			        float Dist = 0;
			        // When a pickup coordinate is missing (0), Dist stays 0 and the check below
			        // always passes.
			        if (pLat != 0 && pLong != 0){
			            Dist = DrvLoc.distanceTo(CustLoc);
			        }
					if (Dist <= 15000) {
						try {
		    					JSONObject jParam = new JSONObject();
		    					jParam.put("param1", strIMEI);
		    					jParam.put("param2", bookRef);
		    					strParam = jParam.toString();
		    					new PassengerBoardedATask().execute(strParam);
	    				} catch (JSONException e) {
	    					e.printStackTrace();
	    				}
	    			} else {
	    				AlertDialog.Builder builder = new AlertDialog.Builder(WelbeRioScan.this);
	    			    builder.setMessage(getResources().getString(R.string.msgDistanceFar))
	    			           .setCancelable(true)
	    			           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    			               public void onClick(DialogInterface dialog, int id) {
	    			               }
	    			           });
	    			    AlertDialog alert = builder.create();
	    			    alert.show();
	    			}
				} catch (Exception e) {
					Log.e("exc Calculate Distance", e.getMessage());
	    		}
	    	}
		});
	}
	/**
	 * Both values are saved as strings so that the recreation branch of onCreate can parse BookId
	 * back to an int.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("BookId", Integer.toString(refId));
		outState.putString("BookRef", bookRef);
	}
	/**
	 * ACTION_CALL dials directly rather than opening the dialer. A new listener is registered for
	 * call state changes on each call, and it cleans up the log afterwards.
	 */
	private void calltaxi() {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData( Uri.parse("tel:"+phoneNo));
			startActivity(callIntent);
			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
			listener = new ListenToPhoneState();
			tManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE); 
		} catch (android.content.ActivityNotFoundException activityException) { 
	    	Log.e("WelbeRio", "Call failed", activityException); 
	    } 
	}
	// Removes the customer's number from the call log after the call ends
	private void deleteNo(){
		// The query fetches the whole call log only to test for emptiness and to drive the loop.
		// The first delete removes every row whose NUMBER equals phoneNo, and the loop stops once
		// any row was deleted; if none match, the same delete is repeated once per log row.
		String strUriCalls = "content://call_log/calls";
        Uri UriCalls = Uri.parse(strUriCalls);
        Cursor c = getContentResolver().query(UriCalls, null, null,null,null);
        if(c.getCount() <= 0)
        {
            Toast.makeText(getApplicationContext(), "Call log empty", Toast.LENGTH_SHORT).show();
        }
        while(c.moveToNext())
        {
            String strNumber = phoneNo;
            String queryString="NUMBER=?";
            Log.v("Number", queryString);
            int x=getContentResolver().delete(UriCalls, queryString, new String[]{String.valueOf(strNumber)});
            if (x>=1){
            	break;
            }
        }
        c.close();
	}
	/**
	 * Maps call states to names and, when a call this screen started returns to idle, removes its
	 * log entry and clears calltx.
	 */
	private class ListenToPhoneState extends PhoneStateListener { 
    	@Override 
    	public void onCallStateChanged(int state, String incomingNumber) { 
    		String strState = stateName(state);
    		if (strState == "Idle" && calltx == 1){
    			deleteNo();
    			calltx = 0;
    		}
    	} 
    	String stateName(int state){
    		String ret;
    		switch (state) {
    			case TelephonyManager.CALL_STATE_IDLE:    ret="Idle";     break;
    			case TelephonyManager.CALL_STATE_RINGING: ret="Ringing";  break;
    			case TelephonyManager.CALL_STATE_OFFHOOK: ret="Off hook"; break;
    			// Unknown states are named by their numeric value.
    			default:                                  ret=Integer.toString(state);
    		}
    		return ret;
    	}
	}
	/**
	 * On failure the exception is printed and the driver position keeps its previous value, 0 on
	 * first use.
	 */
	private void GetCurrentPoint() {
    	try {
    		dLat = GlobalVar.getXValue();
    		dLong = GlobalVar.getYValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}
	/**
	 * Fills the labels from the booking map and derives the fields the handlers need: phoneNo,
	 * splDateTime and the parsed pickup coordinates. A missing or non-numeric "lat" or "long"
	 * makes parseDouble throw out of onCreate.
	 */
	private void DisplayDetails(){
		
		lblBookRef = (TextView) findViewById(R.id.txtRefNo);
		lblBookRef.setText(BookDetails.get("bookref"));
		
		lblPhoneNo = (TextView)  findViewById(R.id.txtCustNo);
		phoneNo = BookDetails.get("contact");
        lblPhoneNo.setText(phoneNo);
        
        lblFrom = (TextView)  findViewById(R.id.txtFromLoc);
        lblFrom.setText(BookDetails.get("from"));
        
        lblNote = (TextView)  findViewById(R.id.txtNote);
        lblNote.setText(BookDetails.get("note"));

        lblDestination = (TextView)  findViewById(R.id.txtDestLoc);
        lblDestination.setText(BookDetails.get("destination"));
        
        lblTime = (TextView)  findViewById(R.id.txtDT);
        String strDateTime = BookDetails.get("time");
    	// bookingchk later parses part 0 as dd-MM-yyyy and splits part 1 at colons into hour and
    	// minute, so the stored time must be in the form "dd-MM-yyyy HH:mm".
    	splDateTime = strDateTime.split(" ");
        lblTime.setText(strDateTime);
        
        pLat = Double.parseDouble(BookDetails.get("lat"));
        pLong = Double.parseDouble(BookDetails.get("long"));

        lblFare = (TextView)  findViewById(R.id.txtEstFare);
        lblFare.setText(BookDetails.get("fare"));
        
        lblTips = (TextView)  findViewById(R.id.txtTips);
        lblTips.setText(BookDetails.get("tips"));
        
        llPointBox = (LinearLayout)  findViewById(R.id.llBookPoint);
        
        lblBookPts = (TextView)  findViewById(R.id.txtPoint);
        lblBookPts.setText(BookDetails.get("bookingpts"));
        
        Integer.parseInt(BookDetails.get("bookingpts"));
	}
	/**
	 * Replaces the labels with a booking fetched from the server. The "pickup_point" field goes
	 * into the note label.
	 */
	private void ShowDetails(JSONObject jObject){
		JSONObject json_data;
		try{
				json_data = jObject;
				lblBookRef = (TextView) findViewById(R.id.txtRefNo);
				lblBookRef.setText(json_data.getString("booking_ref"));
				
				lblPhoneNo = (TextView)  findViewById(R.id.txtCustNo);
				phoneNo = json_data.getString("contact");
		        lblPhoneNo.setText(phoneNo);
		        
		        lblFrom = (TextView)  findViewById(R.id.txtFromLoc);
		        lblFrom.setText(json_data.getString("from_point"));
		        
		        lblNote = (TextView)  findViewById(R.id.txtNote);
		        lblNote.setText(json_data.getString("pickup_point"));

		        lblDestination = (TextView)  findViewById(R.id.txtDestLoc);
		        lblDestination.setText(json_data.getString("dest_point"));
		        
		        lblTime = (TextView)  findViewById(R.id.txtDT);
		        String strDateTime = json_data.getString("pickup_datetime");
		    	splDateTime = strDateTime.split(" ");
		    	// Reorders a "yyyy-MM-dd HH:mm:ss" value for display: year Y, month M, day D and
		    	// time h:m:s become "D-M-Y   h:m", so the seconds are dropped.
		    	String[] splDate = splDateTime[0].split("-");
		    	String[] splTime = splDateTime[1].split(":");
		    	String strConsDateTime = splDate[2] + "-" + splDate[1] + "-" + splDate[0] + 
		    			                 "   " + splTime[0] + ":" + splTime[1];
		        lblTime.setText(strConsDateTime);
		        
		        // Only JSONException is caught, so a coordinate that isn't a number still throws
		        // from here.
		        pLat = Double.parseDouble(json_data.getString("latitude"));
		        pLong = Double.parseDouble(json_data.getString("longitude"));
			
			}catch(JSONException e1){
				Log.e("log_tag", "Error parsing data " + e1.toString());
		}
	}
	/**
	 * The scanned text goes into both fields and strVerKey but isn't sent; the driver still
	 * presses confirm to start verification.
	 */
	protected void onActivityResult(
	        int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
        	case ACTIVITY_RESULT_QR_DRDROID:
        	if (data != null) {
	        	if (data.getExtras() != null) {
	        		String result = data.getExtras().getString("la.droid.qr.result");
	        		resultTxt.setText(result);
	        		lblManualKey.setText(result);
	        		strVerKey = result;
	        	}
        	}
        }
    }
	/**
	 * Makes a blocking request on the caller's thread. Any "return" containing "successful" counts
	 * as verified, and either way Ok closes the activity.
	 */
	private void ConfirmingCode(String AppKey, int RefID){
		strTask = getResources().getString(R.string.tsk_input_code);
		JSONArray jsonArrayParam2 = JSONfunctions.getJSONArrayParam2(strURL + strTask, AppKey, RefID);
		try {
			JSONObject json_data = jsonArrayParam2.getJSONObject(0);
			String strResult = json_data.getString("return");
			Log.i("Return result", strResult);
			String strMsg = null;
			if (strResult.indexOf("successful") > -1) {
				strMsg = "Code is successfully  verified.This is your customer.";
			} else {
				strMsg = "Code can't be verified. This might not be your customer. Please check booking details.";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(WelbeRioScan.this);
		    builder.setMessage(strMsg)
		           .setCancelable(false)
		           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		               	WelbeRioScan.this.setResult(RESULT_OK);
		              	WelbeRioScan.this.finish();
		               }
		           });
		    AlertDialog alert = builder.create();
		    alert.show();
		}catch(Exception e1){
			Log.e("ConfirmingCode",e1.getMessage());
		}
	}
	/**
	 * Any "return" containing "app_key" means the arrival was refused; every other reply is
	 * success, and any exception gives false.
	 */
	private boolean DriverHere(String AppKey, String BookRefID) {
		boolean bResult = false;
		try {
			strTask = getResources().getString(R.string.tsk_driver_arrived);
			JSONArray jsonArrayParam2 = JSONfunctions.getJSONArrayParam2(strURL+ strTask, AppKey, BookRefID);
			JSONObject json_data = jsonArrayParam2.getJSONObject(0);
			String strResult = json_data.getString("return");
			if (strResult.indexOf("app_key") > -1 ) {
				bResult = false;
			}else{
				bResult = true;
			}
		} catch (Exception e) {
			Log.e("DriverHere", e.getMessage());
			bResult = false;
		}
		return bResult;
	}
	/**
	 * Only the exact reply "app_key error" is treated as a refusal; any other text is reported as
	 * a successful cancellation.
	 */
	private void CancelBooking(String strDrvKey, String strBookRef) {
		try {
			strTask = getResources().getString(R.string.tsk_cancel_booking); 
			JSONArray jsonArrayParam2 = JSONfunctions.getJSONArrayParam2(strURL+ strTask, strDrvKey, strBookRef);
			JSONObject json_data = jsonArrayParam2.getJSONObject(0);
			String strResult = json_data.getString("return");
			String strMsg = null;
			if (strResult.equals("app_key error")) {
				strMsg = "Sorry, your booking can't be canceled anymore.";
			} else {
				strMsg = "Booking is canceled, a notification has been sent to the customer.";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(WelbeRioScan.this);
		    builder.setMessage(strMsg)
		           .setCancelable(false)
		           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		               	WelbeRioScan.this.setResult(RESULT_OK);
		              	WelbeRioScan.this.finish();
		               }
		           });
		    AlertDialog alert = builder.create();
		    alert.show();
		} catch (Exception e1) {
			Log.e("CancelBookingException", e1.toString());
		}
	}   
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    /**
     * Verifies a customer code in the background. strParam holds {param1: code, param2: refId},
     * and strTask is set to the verification path before doInBackground uses it.
     */
    private class CheckCodeATask extends AsyncTask<String, Object, Boolean> {
    	private ProgressDialog pPD = new ProgressDialog(WelbeRioScan.this);
        InputStream is = null;
        String strParam;
        String strMsg;
        @Override
        protected void onPreExecute() {
            strTask = getResources().getString(R.string.tsk_input_code);
	    	pPD.setTitle(getResources().getString(R.string.msgPleaseWait));
			pPD.setMessage(getResources().getString(R.string.msgScanInit));
			pPD.show();
        }
        @Override
        protected Boolean doInBackground(String... strJSONParam) {
        	// The three stages fail in cascade. If the HTTP call throws, is stays null, the reader
        	// construction throws, jArray stays null, and getJSONObject then throws a caught
        	// NullPointerException, so b stays false and the failure message is shown.
        	strParam = strJSONParam[0];
        	JSONArray jArray = null;
            boolean b = false;
            try{
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(strURL+ strTask);
                    httpPost.setEntity(new StringEntity(strParam,"UTF-8")); 
                    HttpResponse httpResponse = httpclient.execute(httpPost);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    is = httpEntity.getContent();           
            }catch(Exception ex){
                    Log.e("log_tag", "Error in http connection "+ex.toString());
            }
            
            try{
                    // The reply is decoded as ISO-8859-1, read line by line into one string, and
                    // parsed as a JSON array.
                    BufferedReader BuffRead = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = BuffRead.readLine()) != null) {
                            sb.append(line + "\n");
                    }
                    is.close();
                    String strResult = sb.toString();
                    jArray = new JSONArray(strResult);

            }catch(Exception ex){
                    Log.e("log_tag", "Error converting result "+ex.toString());
            }
            	try{
                    JSONObject json_data = jArray.getJSONObject(0);
                    String strResult = json_data.getString("return");
                    Log.i("Return result", strResult);
                    // Any "return" value containing "successful" counts as verified.
                    if (strResult.indexOf("successful") > -1) {
                            b = true;
                    } else {
                            b = false;
                    }
            	}catch (Exception e) {
                    Log.e("json error", e.toString());
            	}
           return b;
       }
       @Override
       protected void onPostExecute(Boolean Success) {
           if(Success == true){
           	strMsg = getResources().getString(R.string.msgScanSuccess);
           }else{
           	strMsg = getResources().getString(R.string.msgScanNotSuccess);
           }
			AlertDialog.Builder builder = new AlertDialog.Builder(WelbeRioScan.this);
		    builder.setMessage(strMsg)
		           .setCancelable(true)
		           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		               	// The activity closes with RESULT_OK after both outcomes, not only after
		               	// success.
		               	WelbeRioScan.this.setResult(RESULT_OK);
		              	WelbeRioScan.this.finish();
		               }
		           });
		    AlertDialog alert = builder.create();
		    // The progress dialog is dismissed before the result alert appears.
		    pPD.dismiss();
		    alert.show();
       }       
    }
    /**
     * Decides whether a booking may still be cancelled. A past date gives false and a future date
     * gives true. On the same day the booking must start more than 60 minutes from now: at 13:20 a
     * 14:30 booking gives 870 - 800 = 70 and true, while a 14:15 booking gives 55 and false. bdate
     * must be dd-MM-yyyy.
     */
    private boolean bookingchk(String bdate, String btime){
		Date Currdate = null;
		Date Bookdate = null;
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
		// Formatting and then parsing today's date drops the time of day, so the date comparisons
		// below work on whole days.
		String formattedDate = df.format(c.getTime());
		try {
			Currdate = df.parse(formattedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			Bookdate = df.parse(bdate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// get the current time
		Calendar t = Calendar.getInstance();
		// Seconds are fixed at 00; only hour and minute enter the difference.
		SimpleDateFormat st = new SimpleDateFormat("HH:mm:00");
		String ftime = st.format(t.getTime());

		boolean bValConfirm = false;
		Log.i("format eq:", Currdate.compareTo(Bookdate) + "");
		Log.i("format bef:", Currdate.before(Bookdate) + "");
		if (Currdate.compareTo(Bookdate) == 0) {
			Log.i("Current Time:", ftime + "");
	    	String[] splCurTime = ftime.split(":");
	    	int h = Integer.parseInt(splCurTime[0]);
	    	int m = Integer.parseInt(splCurTime[1]);
			Log.i("Booking Time:", btime + "");
			String[] splBookTime = btime.split(":");
			int hb = Integer.parseInt(splBookTime[0]);
	    	int mb = Integer.parseInt(splBookTime[1]);
	    	int mm = h * 60 + m;
			// A booking time earlier than now gives a negative difference and therefore false.
			int summin = hb * 60 + mb - mm;
			Log.i("Booking Time diff:", summin + "");
			if (summin > 60) {
				bValConfirm = true;
			} else {
				bValConfirm = false;
			}
		} else {
			if (Currdate.after(Bookdate)) {
				bValConfirm = false;
			} else {
				bValConfirm = Currdate.before(Bookdate);
			}
		}
    	return bValConfirm;
    }
    /**
     * Works like bookingchk, but dates are in yyyy-MM-dd and on the same day any booking time not
     * yet passed (difference at least 0) gives true. btime must have three colon-separated parts,
     * because splBookTime[2] is parsed.
     */
    private boolean handoverchk(String bdate, String btime){
		Date Currdate = null;
		Date Bookdate = null;
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String formattedDate = df.format(c.getTime());
		try {
			Currdate = df.parse(formattedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			Bookdate = df.parse(bdate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// get the current time
		Calendar t = Calendar.getInstance();
		SimpleDateFormat st = new SimpleDateFormat("HH:mm:00");
		String ftime = st.format(t.getTime());

		boolean bValConfirm = false;
		Log.i("format eq:", Currdate.compareTo(Bookdate) + "");
		Log.i("format bef:", Currdate.before(Bookdate) + "");
		if (Currdate.compareTo(Bookdate) == 0) {
			Log.i("Current Time:", ftime + "");
	    	String[] splCurTime = ftime.split(":");
	    	int h = Integer.parseInt(splCurTime[0]);
	    	int m = Integer.parseInt(splCurTime[1]);
	    	int s = Integer.parseInt(splCurTime[2]);
			Log.i("Booking Time:", btime + "");
			String[] splBookTime = btime.split(":");
			int hb = Integer.parseInt(splBookTime[0]);
	    	int mb = Integer.parseInt(splBookTime[1]);
	    	int sb = Integer.parseInt(splBookTime[2]);
	    	int mm = h * 60 + m;
			int summin = hb * 60 + mb - mm;
			Log.i("Booking Time diff:", summin + "");
			if (summin >= 0) {
				bValConfirm = true;
			} else {
				bValConfirm = false;
			}
		} else {
			if (Currdate.after(Bookdate)) {
				bValConfirm = false;
			} else {
				bValConfirm = Currdate.before(Bookdate);
			}
		}
    	return bValConfirm;
    }
    /**
     * Shows a progress dialog, waits the given number of seconds on a worker thread, then fetches
     * this booking with status "confirmed" and hands it to ShowDetails on the UI thread. An
     * interrupt during the wait skips the fetch, and the progress dialog is dismissed in every
     * case.
     */
    private void runDialog(final int seconds){
    	pProgDialog = ProgressDialog.show(WelbeRioScan.this, "",
				"Please wait....");
    	new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(seconds * 1000);
					try {
			            strTask = getResources().getString(R.string.tsk_list_specific_booking);
					    final JSONObject jObj = JSONfunctions.getJSONArrayParam2(
									strURL + strTask, bookRef, "confirmed").getJSONObject(0);
						if (jObj != null) {
							runOnUiThread(new Runnable() {
								public void run() {
									ShowDetails(jObj);
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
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
     * Sends the cancellation for bookRef with the device id as param1.
     */
    private class CancelBookingATask extends AsyncTask<String, Object, Boolean> {
    	private ProgressDialog pPD = new ProgressDialog(WelbeRioScan.this);
		InputStream is = null;
		String strParam;
		String strMsg;
        @Override
        protected void onPreExecute() {
			strTask = getResources().getString(R.string.tsk_cancel_booking);
			pPD.setMessage(getResources().getString(R.string.msgPleaseWait));
			pPD.show();
        }
        @Override
        protected Boolean doInBackground(String... strJSONParam) {
        	strParam = strJSONParam[0];
        	JSONArray jArray = null;
            boolean b = false;
            try{
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(strURL+ strTask);
                    httpPost.setEntity(new StringEntity(strParam,"UTF-8")); 
                    HttpResponse httpResponse = httpclient.execute(httpPost);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    is = httpEntity.getContent();           
            }catch(Exception ex){
                    Log.e("log_tag", "Error in http connection "+ex.toString());
            }
            
            try{
                    BufferedReader BuffRead = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = BuffRead.readLine()) != null) {
                            sb.append(line + "\n");
                    }
                    is.close();
                    String strResult = sb.toString();
                    jArray = new JSONArray(strResult);

            }catch(Exception ex){
                    Log.e("log_tag", "Error converting result "+ex.toString());
            }
            	try{
                    JSONObject json_data = jArray.getJSONObject(0);
                    String strResult = json_data.getString("return");
                    Log.i("Return result", strResult);
                    // Only the exact reply "time_too_short" is a refusal. A failed request or an
                    // unreadable reply also ends as failure, because b starts false and only this
                    // branch sets it.
                    if (strResult.equals("time_too_short")) {
                            b = false;
                    } else {
                            b = true;
                    }
            	}catch (Exception e) {
                    Log.e("json error", e.toString());
            	}
           return b;
       }
       @Override
       protected void onPostExecute(Boolean Success) {
           if(Success == true){
           	strMsg = getResources().getString(R.string.msgCancelBookSuccess);
           }else{
           	strMsg = getResources().getString(R.string.msgCancelBookNotSuccess);
           }
			AlertDialog.Builder builder = new AlertDialog.Builder(WelbeRioScan.this);
		    builder.setMessage(strMsg)
		           .setCancelable(true)
		           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		               	WelbeRioScan.this.setResult(RESULT_OK);
		              	WelbeRioScan.this.finish();
		               }
		           });
		    AlertDialog alert = builder.create();
		    pPD.dismiss();
		    alert.show();
       }       
    }
    /**
     * Shows the given route, date and pickup point in a dialog without a title. Both buttons close
     * it: ok through cancel(), which also fires any cancel listener, and cancel through dismiss().
     */
    private void HandoverDialog(String bref, String sto, String sfrom, String sdate, String spp){
		final Dialog dialog = new Dialog(WelbeRioScan.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialoghandover);
		
		TextView cdfrom = (TextView)dialog.findViewById(R.id.txtfromncd);
		TextView cdto = (TextView)dialog.findViewById(R.id.txtgocd);
		TextView cdwhen = (TextView)dialog.findViewById(R.id.txtdatecd);
		TextView cdpp = (TextView)dialog.findViewById(R.id.txtppcd);
		cdfrom.setText(sfrom);
		cdto.setText(sto);
		cdwhen.setText(sdate);
		cdpp.setText(spp);
		
		Button ok = (Button)dialog.findViewById(R.id.cdok);
		Button cancel = (Button)dialog.findViewById(R.id.cdcancel);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
    }
	/**
	 * Item ids are what onOptionsItemSelected switches on. The map entry (id 0) is added only when
	 * Google Play services report SUCCESS; cancel, navigate and insert code (ids 1 to 3) are
	 * always present.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());
		if (status == ConnectionResult.SUCCESS) {
			menu.add(0, 0, 0, strMenuViewMap);
			menu.add(0, 1, 0, strMenuCancel);
			menu.add(0, 2, 0, strMenuNavigateWaze);
			menu.add(0, 3, 0, strMenuInsertCode);
		} else {
			menu.add(0, 1, 0, strMenuCancel);
			menu.add(0, 2, 0, strMenuNavigateWaze);
			menu.add(0, 3, 0, strMenuInsertCode);
		}
		return super.onCreateOptionsMenu(menu);
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				// Passes both the pickup and the driver coordinates to the map screen as double
				// extras.
				Intent mapIntent = new Intent(this, MapPreview.class);
	    		mapIntent.putExtra("PsgrLat",this.pLat);
		  		mapIntent.putExtra("PsgrLong",this.pLong);
		  		mapIntent.putExtra("DrvLat",this.dLat);
		  		mapIntent.putExtra("DrvLong",this.dLong);
		  		this.startActivity(mapIntent);
		  		return true;
			case 1:
				 // Repeats the cancel button's logic. The refusal dialog here has no button and is
				 // closed by back, because it is cancelable.
				 boolean b = bookingchk(splDateTime[0],splDateTime[1]);
               if (b) {
               String strMsg = getResources().getString(R.string.msgCancelBookInit);
               AlertDialog.Builder builder = new AlertDialog.Builder(WelbeRioScan.this);
          		builder.setTitle(getResources().getString(R.string.msgRequestConfirmation))
          		       .setMessage(strMsg)
          		       .setCancelable(false)
				       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   try {
          						JSONObject jParam = new JSONObject();
          						jParam.put("param1", strIMEI);
        					    jParam.put("param2", bookRef);
          						strParam = jParam.toString();
          						new CancelBookingATask().execute(strParam);
          					   } catch (JSONException e) {
          						e.printStackTrace();
          					   }
				           }
				       })
				       .setNegativeButton("No", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {
				           }
				       });
          		AlertDialog alert = builder.create();
          		alert.show();
               }
               else {
                   String strMsg = getResources().getString(R.string.msgCancelBookNotSuccess);
                   AlertDialog.Builder builder = new AlertDialog.Builder(WelbeRioScan.this);
              		builder.setTitle(getResources().getString(R.string.msgCancelBookNotSuccessTtl))
              		       .setMessage(strMsg)
              		       .setCancelable(true);
              		AlertDialog alert = builder.create();
              		alert.show();
               }
	    	return true;
			case 2:
				try {
					// Unlike the navigate button, this entry always navigates to the coordinates,
					// even when they are zero or negative.
					String url = "waze://?ll=" + Double.toString(this.pLat) + "," + Double.toString(this.pLong) + "&navigate=yes";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
					startActivity(intent);
				}
	    	return true;
	    	case 3:
				// A dialog for entering the code. Confirm starts the same verification task as the
				// on-screen field, and an empty code only shows a toast.
				final Dialog dialog = new Dialog(WelbeRioScan.this);
				dialog.setContentView(R.layout.tmconfirmcode);
				dialog.setTitle(strMenuInsertCode);
				dialog.setCancelable(true);
				
				final EditText txtInput = (EditText) dialog.findViewById(R.id.txtInsKey);
				
				View confirm = dialog.findViewById(R.id.btnDConfirm);
				confirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        strVerKey = txtInput.getText().toString();
				        if (strVerKey.length() > 0){
			        		try {
			        			JSONObject jParam = new JSONObject();
			    				jParam.put("param1", strVerKey);
				    			jParam.put("param2", refId);
				    			strParam = jParam.toString();
				    			new CheckCodeATask().execute(strParam);
			        		} catch (JSONException e) {
				    			e.printStackTrace();
				    		}
			        	}else{
			        		Toast.makeText(WelbeRioScan.this, getResources().getString(R.string.msgEmptyCCode), Toast.LENGTH_SHORT).show();
			        	}
					}
				});
				dialog.show();	
		}
		// Case 3 has no return of its own and ends here, like any unknown id.
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Reports the driver's arrival for bookRef. Its result alert closes only itself and leaves the
	 * screen open, unlike the other tasks.
	 */
	private class DriverHereATask extends AsyncTask<String, Object, Boolean> {
    	private ProgressDialog pPD = new ProgressDialog(WelbeRioScan.this);
        InputStream is = null;
        String strParam;
        String strMsg;
        @Override
        protected void onPreExecute() {
            strTask = getResources().getString(R.string.tsk_driver_arrived);
	    	pPD.setTitle(getResources().getString(R.string.msgPleaseWait));
			pPD.setMessage(getResources().getString(R.string.msgImHereInit));
			pPD.show();
        }
        @Override
        protected Boolean doInBackground(String... strJSONParam) {
        	strParam = strJSONParam[0];
        	JSONArray jArray = null;
            boolean b = false;
            try{
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(strURL+ strTask);
                    httpPost.setEntity(new StringEntity(strParam,"UTF-8")); 
                    HttpResponse httpResponse = httpclient.execute(httpPost);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    is = httpEntity.getContent();           
            }catch(Exception ex){
                    Log.e("log_tag", "Error in http connection "+ex.toString());
            }
            
            try{
                    BufferedReader BuffRead = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = BuffRead.readLine()) != null) {
                            sb.append(line + "\n");
                    }
                    is.close();
                    String strResult = sb.toString();
                    jArray = new JSONArray(strResult);

            }catch(Exception ex){
                    Log.e("log_tag", "Error converting result "+ex.toString());
            }
            	try{
                    JSONObject json_data = jArray.getJSONObject(0);
                    String strResult = json_data.getString("return");
                    Log.i("Return result", strResult);
                    // Any "return" containing "app_key" is a refusal. Like the other tasks, a
                    // failed request leaves b false.
                    if (strResult.indexOf("app_key") > -1 ) {
                            b = false;
                    } else {
                            b = true;
                    }
            	}catch (Exception e) {
                    Log.e("json error", e.toString());
            	}
           return b;
       }
       @Override
       protected void onPostExecute(Boolean Success) {
           if(Success == true){
           	strMsg = getResources().getString(R.string.msgImHereSuccess);
           }else{
           	strMsg = getResources().getString(R.string.msgImHereNotSuccess);
           }
			AlertDialog.Builder builder = new AlertDialog.Builder(WelbeRioScan.this);
		    builder.setMessage(strMsg)
		           .setCancelable(true)
		           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int which) {
		              	 }
		           });
		    AlertDialog alert = builder.create();
		    pPD.dismiss();
		    alert.show();
       }       
    }
    /**
     * Confirms that the passenger boarded. It builds its URL from its own strTaskDo instead of the
     * shared strTask.
     */
    private class PassengerBoardedATask extends AsyncTask<String, Object, Boolean> {
    	private ProgressDialog pPD = new ProgressDialog(WelbeRioScan.this);
        InputStream is = null;
        String strParam;
        String strMsg;
        String strTaskDo;
        @Override
        protected void onPreExecute() {
			strTaskDo = getResources().getString(R.string.tsk_doconfirm);
	    	pPD.setMessage(getResources().getString(R.string.msgPleaseWait));
			pPD.show();
        }
        @Override
        protected Boolean doInBackground(String... strJSONParam) {
        	strParam = strJSONParam[0];
        	JSONArray jArray = null;
            boolean b = false;
            try{
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(strURL+ strTaskDo);
                    httpPost.setEntity(new StringEntity(strParam,"UTF-8")); 
                    HttpResponse httpResponse = httpclient.execute(httpPost);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    is = httpEntity.getContent();           
            }catch(Exception ex){
                    Log.e("log_tag", "Error in http connection "+ex.toString());
            }
            
            try{
                    BufferedReader BuffRead = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = BuffRead.readLine()) != null) {
                            sb.append(line + "\n");
                    }
                    is.close();
                    String strResult = sb.toString();
                    jArray = new JSONArray(strResult);

            }catch(Exception ex){
                    Log.e("log_tag", "Error converting result "+ex.toString());
            }
            	try{
                    JSONObject json_data = jArray.getJSONObject(0);
                    String strResult = json_data.getString("return");
                    Log.i("Return result", strResult);
                    // Only the exact reply "success" confirms boarding. Otherwise code "902"
                    // selects its own message, and anything else, including a missing code
                    // (optString returns ""), selects the 901 message.
                    if (strResult.equals("success")) {
                            b = true;
                            strMsg = getResources().getString(R.string.msgDoConfirm100);
                    } else {
                    	String strCode = json_data.optString("code");
                    	if (strCode.equals("902")){
                            b = false;
                            strMsg = getResources().getString(R.string.msgDoConfirm902);
                    	} else{
                            b = false;
                            strMsg = getResources().getString(R.string.msgDoConfirm901);
                    	}
                    }
            	}catch (Exception e) {
                    // Without a readable reply the boarding is not confirmed.
                    Log.e("json error", e.toString());
                    strMsg = getResources().getString(R.string.msgDoConfirm901);
            	}
           return b;
       }
       @Override
       protected void onPostExecute(Boolean Success) {
			AlertDialog.Builder builder = new AlertDialog.Builder(WelbeRioScan.this);
		    // strMsg was set in doInBackground; AsyncTask makes that write visible here on the UI
		    // thread.
		    builder.setMessage(strMsg)
		           .setCancelable(true)
		           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		               	// Ok closes the activity with RESULT_OK whether or not boarding was
		               	// confirmed.
		               	WelbeRioScan.this.setResult(RESULT_OK);
		              	   WelbeRioScan.this.finish();
		               }
		           });
		    AlertDialog alert = builder.create();
		    pPD.dismiss();
		    alert.show();
       }       
    }
}
