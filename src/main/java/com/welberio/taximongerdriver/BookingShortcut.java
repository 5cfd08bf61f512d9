/*
 * Shows one incoming booking offer to the driver and lets them take or decline it. onCreate reads
 * the booking reference and posts a JSON request through getBookingDetailsATask. When that task
 * finishes it fills the labels, starts a 30-second countdown that closes the screen, arms a
 * repeating alarm for TMDBookingSrvc, wakes the screen and plays the notification sound. Accepting
 * runs CheckStatusTakeATask, which checks that the booking is still pending and then posts the
 * take request. Its result dialog opens either the calendar editor or MyJobList. The button
 * handlers read closeCD, BookID, bEnough, advance and splDateTime, which the details task sets,
 * and each task writes its endpoint name into the shared strTask field before its background step
 * reads it.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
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

public class BookingShortcut extends Activity {
	private TextView lblDate, lblFrom, lblDest, lblNote, lblCountdown, lblEstFare, lblTips, lblBalance, lblMyPoint,
	lblBookPts;
	private LinearLayout llPointBox, llDetailBG;
	/**
	 * Set in CheckStatusTakeATask's background step from the pending-status check, then read again
	 * in its result dialog.
	 */
	private boolean availability;
	/**
	 * True when the booking's time_tag is not 1; after a successful take it sends the driver to
	 * the calendar reminder instead of the job list.
	 */
	private boolean advance=false;
	/**
	 * Request code for the calendar editor, matched in onActivityResult.
	 */
	private static final int CalRequest = 18;
	/**
	 * pickup_datetime split on a space: element 0 is the year-month-day date and element 1 the
	 * colon-separated time, both passed to SetEventReminder.
	 */
	private String[] splDateTime;
	/**
	 * strTask is shared: each task's onPreExecute writes its endpoint name here and its
	 * doInBackground appends it to strURL. strParamChk is built in the accept dialog and read
	 * directly by CheckStatusTakeATask.
	 */
	private String strTask, strParamChk, strParamBalance;
	/**
	 * Commission from the booking details; at 2 or more the take-success message also states the
	 * points deducted.
	 */
	private double bkgComm;
	public ListView LV;
	private static int TaxiType;
	private static String DrvKey;
	private static String strIMEI, strURL;
	private String strMsg, strBookRef;
	private Button BtnAccept, BtnDecline;
	private ImageView btnAccept, btnDecline;

	/**
	 * Prepaid balance shown to the driver; bEnough is true when it is at least 2.
	 */
	private static double PreCredit;
	private int BookPts, BookID;
	private AlertDialog.Builder builder;
	private MyCount closeCD;
	private static boolean bEnough;
	private static SharedPreferences pref, DrvKeyPref;
	static int disRange=15;//will be taken from driver preference table
	MyGlobal globalVar;



	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booking_shortcut);


		// On a fresh start the reference comes from the BookingRef extra, and after recreation
		// from the bundle written by onSaveInstanceState; failures are only logged.
		try {
			if (savedInstanceState == null) {
				Bundle extras = getIntent().getExtras();
				Log.i("Extra Value",extras.getString("BookingRef"));
				strBookRef= extras.getString("BookingRef");
			} else {
				strBookRef= (String) savedInstanceState.getSerializable("BookingRef");
			}
		} catch (Exception e1) {

			Log.e("Shortcut Extra",e1.getMessage());

		}



		// taxi_type defaults to 0; both it and drv_key are passed on to MyJobList after a take.
		pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
		DrvKeyPref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);
		TaxiType = pref.getInt("taxi_type", 0);
		DrvKey = DrvKeyPref.getString("drv_key", null);
		Log.i("Driver Key",DrvKey);

		strURL=this.getResources().getString(R.string.api_url);		


		// The device ID is sent as param3 of the details request and as param1 of the take
		// request.
		TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		strIMEI = teleManager.getDeviceId();

		lblDate= (TextView)findViewById(R.id.tvItemDate);
		lblFrom= (TextView)findViewById(R.id.tvItemFrom);
		lblDest= (TextView)findViewById(R.id.tvItemDestination);
		lblNote= (TextView)findViewById(R.id.tvItemNote);
		lblCountdown= (TextView)findViewById(R.id.tvScreenCountdown);
		lblEstFare= (TextView)findViewById(R.id.tvItemFare);
		lblTips= (TextView)findViewById(R.id.tvItemTips);
		lblBalance= (TextView)findViewById(R.id.tvShortcutBalance);
		lblMyPoint= (TextView)findViewById(R.id.tvShortcutMyPoint);
		lblBookPts= (TextView)findViewById(R.id.tvItemPoint);
		llPointBox=(LinearLayout)findViewById(R.id.llPoint);
		llDetailBG=(LinearLayout)findViewById(R.id.llBookDetail);
		
		// The details task replaces this background in both of its time_tag branches, so it shows
		// only while the details load.
		if (strBookRef.contains("SG")) {
			llDetailBG.setBackgroundDrawable(getResources().getDrawable(R.drawable.sg_background));
			llDetailBG.invalidate();
		}

		try {
			// param1 is the booking reference, param2 a quoted, comma-separated list of three
			// statuses, and param3 the device ID.
			JSONObject jParam1 = new JSONObject();				
			jParam1.put("param1", strBookRef);
			jParam1.put("param2", "'pending','confirmed','canceled'");
			jParam1.put("param3", strIMEI);

			final String strJParam = jParam1.toString();

			new getBookingDetailsATask().execute(strJParam);	


		} catch (JSONException e1) {
			Log.e("Start ATask",e1.getMessage());
			}



		BtnAccept=(Button)findViewById(R.id.btnSCAccept);

		BtnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling the countdown and the alarm first means neither the 30-second close
				// nor the repeating service alarm fires while the confirmation dialog is open.
				closeCD.cancel();
				stopBookingMonitor(BookingShortcut.this, BookID);
				// bEnough comes from prepaid_balance in the details reply, so this branch depends
				// on that task having finished.
				if (bEnough) {
					strMsg =getResources().getString(R.string.msgTakePop);

					builder = new AlertDialog.Builder(BookingShortcut.this);
					builder.setTitle(getResources().getString(R.string.msgRequestConfirmation)).setMessage(strMsg)
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							EasyTracker.getTracker().trackEvent("ui_action_BD", "button_press", "Take_Button_Yes", null);		
							try {

								// Two payloads are built: the status check (reference plus
								// "pending") goes into a field that the task reads itself, and the
								// take request (device ID plus reference) is passed to execute.
								JSONObject jParam1 = new JSONObject();				
								jParam1.put("param1", strBookRef);
								jParam1.put("param2", "pending");

								strParamChk = jParam1.toString();

								JSONObject jParam2 = new JSONObject();				
								jParam2.put("param1", strIMEI);
								jParam2.put("param2", strBookRef);

								final String strParam = jParam2.toString();

								new CheckStatusTakeATask().execute(strParam);	


							} catch (JSONException e) {
								Log.e("Shortcut",e.getMessage());
								e.printStackTrace();
							}



						}
					}).setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							EasyTracker.getTracker().trackEvent("ui_action_BD", "button_press", "Take_Button_No", null);						
							// The alarm and countdown were already cancelled above, so declining
							// at this point just closes the screen.
							finish();
						}
					});							
					AlertDialog alert = builder.create();
					alert.show();	
				} else {
					// The countdown is already cancelled, so after OK the screen stays open until
					// the driver presses Decline.
					strMsg = getResources().getString(R.string.msgInsufficient);

					builder = new AlertDialog.Builder(BookingShortcut.this);
					builder.setTitle(getResources().getString(R.string.msgTtlInsufficient)).setMessage(strMsg)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});				
					AlertDialog alert = builder.create();
					alert.show();					
				}
			}
		});

		BtnDecline=(Button)findViewById(R.id.btnSCDecline);

		BtnDecline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stops the same alarm that setBookingMonitor armed for BookID before closing.
				closeCD.cancel();
				stopBookingMonitor(BookingShortcut.this, BookID);
				finish();
			}
		});



	}



	/**
	 * Posts Parameters as a UTF-8 body, reads the whole reply line by line (decoding it as
	 * ISO-8859-1 and adding a newline after each line), and parses it as a JSON array. On any
	 * failure, such as a network error or a reply that is not an array, it logs the error and
	 * returns null, so callers must cope with a null array.
	 */
	private JSONArray doJSON(String TaskURL, String Parameters) {

		JSONArray jsonArray=null;

		try{

			DefaultHttpClient   httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(TaskURL);
			httpPost.setEntity(new StringEntity(Parameters, "UTF-8"));
			HttpResponse httpResponse = httpclient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();

			InputStream is = httpEntity.getContent();

			// The second argument is the reader's buffer size in characters.
			BufferedReader BuffRead = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = BuffRead.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			String strResult = sb.toString();

			jsonArray = new JSONArray(strResult); 
		}

		catch(Exception e)
		{
			Log.e("doJSON", e.toString());
		}

		return jsonArray;
	}

	
	/**
	 * Returns true when the booking is far enough ahead. An earlier booking date gives false and a
	 * later one true. For the same date it subtracts the current minutes of the day from the
	 * booking's, so it is true only when more than 15 remain: at 10:00 a 10:20 booking gives
	 * 620-600=20, which is true, while a 10:10 booking gives 10, which is false. bdate must be
	 * yyyy-MM-dd and btime must have three colon-separated parts.
	 */
	private boolean bookingchk(String bdate, String btime){

		Date Currdate = null; Date Bookdate = null;
		Calendar c = Calendar.getInstance();
		// Formatting and then re-parsing today's date drops the time of day, so compareTo checks
		// the calendar date only.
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

		boolean b=false;
		Calendar t = Calendar.getInstance();
		// Seconds are written as a literal 00, and only hours and minutes feed the difference.
		SimpleDateFormat st = new SimpleDateFormat( "HH:mm:00");
		String ftime = st.format(t.getTime());
		Log.i("format eq:", Currdate.compareTo(Bookdate)+"");
		Log.i("format bef:", Currdate.before(Bookdate)+"");

		if (Currdate.compareTo(Bookdate)==0) {
			Log.i("Current Time:",ftime+"");
			String[] splCurTime = ftime.split(":");
			int h=Integer.parseInt(splCurTime[0]);
			int m=Integer.parseInt(splCurTime[1]);
			int s=Integer.parseInt(splCurTime[2]);
			Log.i("Booking Time:",btime+"");
			String[] splBookTime = btime.split(":");
			int hb=Integer.parseInt(splBookTime[0]);
			int mb=Integer.parseInt(splBookTime[1]);
			int sb=Integer.parseInt(splBookTime[2]);
			int mm = (h * 60) + m;
			int summin = ((hb*60)+mb)-mm;
			Log.i("Booking Time diff:",summin+"");
			if (summin<=15){//15 mins are set as the duration to pick up
				b = false;
			}else{
				b = true;
			}


		} else if (Currdate.after(Bookdate)) {

			b = false;
		} else if (Currdate.before(Bookdate)) {
			b = true;
		}
		return b;
	}



	/**
	 * Opens the calendar editor with a reminder event for the pickup.
	 */
	private void SetEventReminder(Context ctx, String PickUpDate, String PickUpTime)
	{
		String[] splDate = PickUpDate.split("-");
		int Y=Integer.parseInt(splDate[0]);
		// Calendar months start at zero, so a month field of "03" becomes index 2.
		int M=Integer.parseInt(splDate[1])-1;
		int D=Integer.parseInt(splDate[2]);

		String[] splTime = PickUpTime.split(":");
		int H=Integer.parseInt(splTime[0]);
		int Min=Integer.parseInt(splTime[1]);

		Calendar cal = Calendar.getInstance();
		// set leaves the current seconds and milliseconds in place; the begin and end times are
		// equal, so the event has zero length.
		cal.set(Y, M, D, H, Min);

		Intent pIntent =  new Intent(Intent.ACTION_EDIT);

		pIntent.setType("vnd.android.cursor.item/event");
		pIntent.putExtra("beginTime", cal.getTimeInMillis());
		pIntent.putExtra("allDay", false);
		pIntent.putExtra("endTime", cal.getTimeInMillis());
		pIntent.putExtra("title", "(WelbeRio) Reminder : A Customer is Waiting for You");

		String strPickMe;

		// The pickup_point note is added to the location only when it is neither empty nor a
		// single space.
		if (lblNote.getText().equals("")||lblNote.getText().equals(" ")) {
			strPickMe = "Pick up from "+lblFrom.getText();
		} else
		{
			strPickMe = "Pick up from "+lblFrom.getText()+" at "+lblNote.getText();
		}		
		pIntent.putExtra("eventLocation", strPickMe);
		pIntent.putExtra("description", "Launch your WelbeRio Driver app to view more details.");


		// Started for a result so that onActivityResult can close this screen and open the job
		// list once the editor returns.
		startActivityForResult(pIntent, CalRequest);

	}

	/**
	 * To receive the result code from calendar event activity and set the
	 * result code of the current activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK is -1 and RESULT_CANCELED is 0, so both standard results reach the branch
		// below, and the job list opens whether the event was saved or not.
		if (resultCode > 0) {

		} else if (requestCode == CalRequest) {
			setResult(RESULT_OK);
			finish();
			Intent listIntent = new Intent(getApplicationContext(), MyJobList.class);
			listIntent.putExtra("DriverKey", DrvKey);
			listIntent.putExtra("TaxiTypeID", TaxiType);					
			startActivity(listIntent);

		}
	}

	/**
	 * The back key is ignored, so the screen closes only through its buttons, the dialogs or the
	 * countdown.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	/**
	 * Drives the auto-close: each tick shows the whole seconds left, and when it finishes the
	 * activity closes without taking the booking.
	 */
	private class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			finish();
		}

		@Override
		public void onTick(long millisUntilFinished) {

			lblCountdown.setText(millisUntilFinished / 1000 + getResources().getString(R.string.lblCountdown));

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that onCreate reads back on recreation.
		outState.putString("BookingRef", strBookRef);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this); }

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);    }

	/**
	 * The inner class to check whether thebooking is taken or not by the current driver.
	 */	
	private class CheckStatusTakeATask extends AsyncTask<String, Object, String> {

		/**
		 * These fields hide the activity's strMsg; bProceed is true only when the server answers
		 * "PushDriver".
		 */
		String strMsg, strParam; boolean bProceed; String strTask2="";

		private ProgressDialog pProgDialog = new ProgressDialog(BookingShortcut.this);

		protected void onPreExecute() {
			strTask = getResources().getString(R.string.tsk_list_specific_booking);
			strTask2 = getResources().getString(R.string.tsk_pick_customer);
			pProgDialog.setMessage(getResources().getString(R.string.msgPleaseWait));
			pProgDialog.show(); 
		}



		@SuppressWarnings("null")
		protected String doInBackground(String... strJSONParam) {
			strParam = strJSONParam[0];

			JSONArray jArray = doJSON(strURL + strTask, strParamChk);

			boolean b = false;

			try {				
				JSONObject jObj = jArray.getJSONObject(0);

				if (jObj.getString("return").equals("No Booking Found")) 

					b=false;
				else 
					b=true;				

			} catch (Exception e) {
				b = false;
			} finally {
				availability = b;
			}


			if (availability) {
				JSONArray array = doJSON(strURL + strTask2, strParam);
				

				try {	JSONObject jObj = array.getJSONObject(0);
				if (jObj != null) {
					String result=jObj.getString("return");
					Log.i("Return UA",result);
					if (result.equals("PushDriver")) {

						int MinusPts=jObj.getInt("points_deducted");
						if (bkgComm>=2) {
							strMsg = getResources().getString(R.string.msgConfirmGetDeduct)+" "+MinusPts+" "+
									getResources().getString(R.string.msgConfirmGetDeductCont);	
						} else {
							strMsg = getResources().getString(R.string.msgConfirmGet);	
						}

						bProceed = true;						
					} else {
						bProceed = false;
						int codeReason=jObj.getInt("reason");

						// Reason codes 0, 1, 2, 99 and 399 each have their own text; any other
						// code falls back to the msgError2 text, and 399 also states the points
						// deducted.
						if (codeReason==0) {
							strMsg = getResources().getString(R.string.msgError0);
						} else if (codeReason==1) {
							strMsg = getResources().getString(R.string.msgError1);
						} else if (codeReason==2) {
							strMsg = getResources().getString(R.string.msgError2);
						} else if (codeReason==99) {
							strMsg = getResources().getString(R.string.msgError99);						
						} else if (codeReason==399) {
							int MinusPts=jObj.getInt("points_deducted");
							strMsg = getResources().getString(R.string.msgError399)+" "+MinusPts+" "+
									getResources().getString(R.string.msgError399cont);

						} else strMsg = getResources().getString(R.string.msgError2);
					}
				} else {
					strMsg = getResources().getString(R.string.msgError2);
				}

				} catch (Exception e) { Log.e("exc ErrorTake", e.toString());
				// A missing array, a missing field or a parse error ends here with the not-taken
				// message.
				strMsg = getResources().getString(R.string.msgConfirmNotGet);	} 
			} else {
				strMsg = getResources().getString(R.string.msgBookNotAvailable);
			}
			return strMsg;
		}



		protected void onPostExecute(String MsgContent) {
			builder = new AlertDialog.Builder(BookingShortcut.this);
			builder.setMessage(MsgContent)
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// If the take succeeded, an advance booking opens the calendar editor and a
					// NOW booking goes straight to the job list; a failed take only closes this
					// screen.
					if (bProceed) {
						if (availability && advance) {
							SetEventReminder(getBaseContext(), splDateTime[0], splDateTime[1]);
						}else {
							setResult(RESULT_OK);
							finish();		
							Intent listIntent = new Intent(getApplicationContext(), MyJobList.class);
							listIntent.putExtra("DriverKey", DrvKey);
							listIntent.putExtra("TaxiTypeID", TaxiType);					
							startActivity(listIntent);
						}
					} else {
						setResult(RESULT_OK);
						finish();
					}


				}
			});

			AlertDialog alert = builder.create();
			// The progress dialog is dismissed just before the result dialog replaces it.
			pProgDialog.dismiss();

			alert.show();					

		}

	}

	/**
	 * This will set an alarm for the service to monitor the booking status.
	 */
	private void setBookingMonitor(Context ctx, int BookingID, String BookRef){

		Calendar t = Calendar.getInstance();
		t.setTimeZone(TimeZone.getDefault());
		SimpleDateFormat st = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
		String ftime = st.format(t.getTime());
		Log.i("Current Time", ftime);

		// The booking reference and ID travel to TMDBookingSrvc as extras each time the alarm
		// fires.
		Intent RePop = new Intent(ctx, TMDBookingSrvc.class);
		RePop.putExtra("BookingRef", BookRef);
		RePop.putExtra("BookID", BookingID);
		RePop.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Starts in 90 seconds and repeats every 90 seconds
		PendingIntent pendingIntent = PendingIntent.getService(ctx, BookingID, RePop, 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP fires even while the device sleeps. The first run is 90000 ms after the offer
		// is shown and later runs come every 90000 ms.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,t.getTimeInMillis()+1000*90,1000*90,pendingIntent);

	}

	/**
	 * To stop the service after booking status is updated.
	 */
	private void stopBookingMonitor(Context ctx, int BookingID){

		// Must use the same service class and BookingID as setBookingMonitor, or the cancel
		// matches no alarm.
		Intent intentstop = new Intent(BookingShortcut.this, TMDBookingSrvc.class);
		PendingIntent senderstop = PendingIntent.getService(ctx, BookingID, intentstop, 0);
		AlarmManager alarmManagerstop = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmManagerstop.cancel(senderstop);


	}

	/**
	 * Posts the payload to the balance-check task; a "pass" return gives true. The balance is read
	 * before return is compared, so a reply without balance makes the result false.
	 */
	private class getPrepaidBalance extends AsyncTask<String, Object, Boolean> {

		String strParam;

		protected void onPreExecute() {
			strTask = getResources().getString(R.string.tsk_check_balance);
		}

		protected Boolean doInBackground(String... strJSONParam) {			
			strParam = strJSONParam[0];

			boolean b=false;
			JSONArray jArray = doJSON(strURL + strTask, strParam);		
			try {				
				JSONObject jObject = jArray.getJSONObject(0);				
				String strReturn=jObject.getString("return");
				PreCredit=jObject.getDouble("balance");

				if (strReturn.equals("pass")) 
					b=true;
				else
					b=false;

			} catch (JSONException e) {
				Log.e("Check Prepaid",e.getMessage());
			}

			return b;
		}

		@Override
		protected void onPostExecute(Boolean bool) { 			

			// Updates bEnough and shows the balance with exactly two decimals, formatted in the
			// device's default locale.
			bEnough=bool;			

			NumberFormat format = NumberFormat.getNumberInstance();
			format.setMinimumFractionDigits(2);
			format.setMaximumFractionDigits(2);			
			String strCreditBalance = format.format(PreCredit);
			lblBalance.setText(getResources().getString(R.string.lblCreditBalance) +" RM "+strCreditBalance);

		}        	
	}


	/**
	 * The inner class to get latest booking details based on the latest booking info. to be displayed.
	 */	
	private class getBookingDetailsATask extends AsyncTask<String, Object, JSONObject> {

		/**
		 * Fetches the booking named in onCreate and, when the server answers "Booking Found",
		 * fills the screen and starts the countdown, alarm, wake flags and sound. A null reply,
		 * any other return or any exception closes the activity.
		 */
		private ProgressDialog pProgDialog = new ProgressDialog(BookingShortcut.this);
		String strTask0, strParam, strMsg;

		protected void onPreExecute() {

			strTask = getResources().getString(R.string.tsk_list_specific_booking_popup);

			pProgDialog.setMessage(getResources().getString(R.string.msgPleaseWait));
			pProgDialog.setCancelable(false);
			pProgDialog.show();
		}

		protected JSONObject doInBackground(String... strJSONParam) {
			strParam = strJSONParam[0];

			JSONArray jArray = doJSON(strURL + strTask, strParam);
			JSONObject jObject = null;
			try {				
				// Only the first object of the reply array is used; a null array or an empty one
				// leaves jObject null.
				jObject = jArray.getJSONObject(0);	

			} catch (Exception e) {
				Log.e("BookingShortcut",e.toString());
			}				
			return jObject;
		}
		@Override
		protected void onPostExecute(JSONObject jObj) { 			
			if (jObj!=null)
				try {
					// Locale.ENGLISH keeps the decimal point fixed for commission, tips and
					// balance whatever the device locale.
					NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
					format.setMinimumFractionDigits(2);
					format.setMaximumFractionDigits(2);

					String strResult = jObj.getString("return");
					if (strResult.equals("Booking Found")) {
						BookID = jObj.getInt("id");
						String strDateTime = jObj.getString("pickup_datetime");
						splDateTime = strDateTime.split(" ");


						String[] splDate = splDateTime[0].split("-"); String[] splTime = splDateTime[1].split(":");
						// A date of year-month-day and an hours:minutes time become
						// day-month-year, three spaces, then hours:minutes, with anything after
						// the minutes dropped.
						String strConsDateTime = splDate[2] + "-" + splDate[1] + "-" + splDate[0] + "   " + splTime[0] + ":"+ splTime[1];


						int iNow = jObj.getInt("time_tag");
						// A time_tag of 1 marks a NOW booking with a red prefix; any other value
						// is shown as an advance booking.
						if (iNow == 1) {
							advance = false;
							String strNOW = "["+getResources().getString(R.string.lblNOW)+"]";
							SpannableStringBuilder builder = new SpannableStringBuilder();

							SpannableString redSpannable= new SpannableString(strNOW);
							redSpannable.setSpan(new ForegroundColorSpan(Color.rgb(242,3,3)), 0, strNOW.length(), 0);
							builder.append(redSpannable);

							SpannableString blackSpannable= new SpannableString(" "+strConsDateTime);
							blackSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, blackSpannable.length(), 0);
							builder.append(blackSpannable);
							lblDate.setText(builder, TextView.BufferType.SPANNABLE);
							llDetailBG.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundedrect2));
							llDetailBG.invalidate();
						} else {
							advance = true;
							lblDate.setText(strConsDateTime);
							llDetailBG.setBackgroundDrawable(getResources().getDrawable(R.drawable.adv_box));
							llDetailBG.invalidate();
						}
						lblFrom.setText(jObj.getString("from_point"));
						lblDest.setText(jObj.getString("dest_point"));
						lblNote.setText(jObj.getString("pickup_point")); 

						String strCCode = jObj.optString("booking_country");
						double dblFare=jObj.optDouble("est_fare");

						String strFare;

						// Fares below 0.1 show a placeholder. SG bookings show "SGD" with the raw
						// double. Other bookings show a range in whole RM: with est_fare 25.5 and
						// no maximum, the range is 25 to ceil(30.6)=31.
						if (dblFare<0.1) {
							strFare=getResources().getString(R.string.lblEstFare0);
						} else {

							if (strCCode.equalsIgnoreCase("SG"))
								strFare="SGD "+dblFare;
							else {
								int minFare=(int) dblFare;
								// A missing est_fare_max reads as NaN, which becomes 0 when cast
								// to int and so also triggers the 120% fallback.
								int maxFare=(int)jObj.optDouble("est_fare_max");
								if (maxFare==0)
									maxFare=(int)Math.ceil(dblFare+(dblFare*0.2));//Get 120%
								strFare="RM "+minFare+" - "+"RM "+maxFare;

							}
						}

						double dblComm=jObj.optDouble("commission");
						bkgComm=dblComm;
						String strTMComm = format.format(dblComm); 
						// The commission is added even when the fare shows the placeholder.
						strFare += " ("+getResources().getString(R.string.lblTMCommission)+"RM "+strTMComm+")";
						lblEstFare.setText(strFare);


						double dTips=jObj.optDouble("tips");
						String strTip = "RM"+format.format(dTips);
						lblTips.setText(strTip);

						BookPts=jObj.optInt("points_from_booking");
						lblBookPts.setText(Integer.toString(BookPts));

						// The points box takes no space when the booking carries no points.
						if (BookPts == 0) 
							llPointBox.setVisibility(View.GONE);
						else
							llPointBox.setVisibility(View.VISIBLE);

						PreCredit=jObj.optDouble("prepaid_balance");
						String strCreditBalance = format.format(PreCredit);
						lblBalance.setText(getResources().getString(R.string.lblCreditBalance) +" RM "+strCreditBalance);

						// The same threshold of 2 decides whether Accept shows the confirmation or
						// the insufficient-credit dialog.
						if (PreCredit >= 2) 
							bEnough=true;
						else
							bEnough=false;

						int MyPts=jObj.optInt("booking_points");
						lblMyPoint.setText(getResources().getString(R.string.lblMyPoints) + " " + Integer.toString(MyPts));

						// A 30-second countdown ticking each second and the repeating alarm are
						// started together; both Accept and Decline cancel both of them.
						closeCD = new MyCount(30000, 1000);
						closeCD.start();
						setBookingMonitor(BookingShortcut.this, BookID, strBookRef);

						pProgDialog.dismiss();

						Window window = BookingShortcut.this.getWindow();
						// These flags show the offer over the lock screen, turn the screen on and
						// keep it on while the offer is open.
						window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
								WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
								WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

						// A failure to play the sound is only logged, so the offer still shows.
						try {
							Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
							r.play();
						} catch (Exception e) { 
							Log.e("exc Notification", e.getMessage());
						}


					} else {


						pProgDialog.dismiss();
						Toast.makeText(BookingShortcut.this, getResources().getString(R.string.msgBookNotAvailable), Toast.LENGTH_LONG).show();
						finish();
					}

				}catch (Exception e) {Log.e("exc Pull Data", e.getMessage());
				pProgDialog.dismiss();	
				finish();
				}
			else
				finish();

		}

	}


}
