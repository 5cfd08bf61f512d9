/*
 * Runs as an IntentService, so each incoming intent is handled on one worker thread. Each run
 * reloads driver settings, the device ID and the API base URL from preferences and resources into
 * static fields. With a network present, it asks MyLocation for a fix, sends the current position
 * to the tracker endpoint, then asks the server for three booking counts and posts or cancels one
 * notification per count under fixed IDs. Without a network, it requests a fix and clears all
 * three notifications. The inner AsyncTask classes fetch the same counts through doJSON and post
 * the notifications from onPostExecute.
 */
package com.welberio.taximongerdriver;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMDService extends IntentService {
	/**
	 * These statics are reassigned at the start of every onHandleIntent, so their values always
	 * come from the latest run.
	 */
	private static SharedPreferences pref;
	private static SharedPreferences DrvKeyPref;
	private static String strDrvKey;
	private static int TaxiType;
	private static int AADriver;
	private static Location myLoc;
	MyGlobal GlobalVar;
	private float acc;

	private static String strURL;
	private static String strTask;
	private static String strBType;
	private static String strIMEI;

	LocationManager lm;
	MyLocation pMyLocation;// GPS Manager

	boolean gps_enabled = false;
	boolean network_enabled = false;
	boolean bConn;

	double x;
	double x2;
	double y;
	double y2;
	/**
	 * Passed as the Range argument of the nearby-booking query, with the position and taxi type.
	 */
	static int disRange = 15;

	Timer timer;
	NotificationManager nm;
	/**
	 * Each notification kind keeps one fixed ID, so a later notify replaces the shown one and
	 * cancel removes it.
	 */
	private static int idNotiAA = 99;
	private static int idNotiMyB = 88;
	private static int idNotiBAlert = 77;

	/**
	 * This callback writes x, y and acc. Until it has fired on this instance, onHandleIntent
	 * takes x and y from the last position the app stored.
	 */
	private MyLocation.LocationResult2 pLocResult = new MyLocation.LocationResult2() {
		// Once location has been acquired.
		@Override
		public void gotLocation(Location location) {
			GlobalVar.setLocation(location);
			double lat = location.getLatitude();
			double longi = location.getLongitude();
			x = lat;
			y = longi;

			GlobalVar.setXValue(x);
			GlobalVar.setYValue(y);
			acc = location.getAccuracy();
		}
	};

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public TMDService() {
		super("TMDService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The application context is cast to MyGlobal, which holds the last stored location shared
		// with the rest of the app.
		GlobalVar = (MyGlobal) getApplicationContext();
		pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
		DrvKeyPref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);
		// Read from a separate preference file, with null when no key was saved.
		strDrvKey = DrvKeyPref.getString("drv_key", null);
		TaxiType = pref.getInt("taxi_type", 0);
		AADriver = pref.getInt("aa_lane", 0);

		strURL = getResources().getString(R.string.api_url);

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// This device ID is the key sent with the position update and every count request below.
		strIMEI = teleManager.getDeviceId();

		pMyLocation = new MyLocation();
		// The online or offline branch is chosen once per intent, from the connectivity state at
		// that moment.
		bConn = isNetworkConnected();
		if (bConn) {
			try {
				// update database
				GetStartPoint();
				// Without a cached fix the callback comes later: send the last position the app took.
				if (x == 0 && y == 0) {
					// The location callback may fire only after this method returns, so the first
					// run on a fresh instance sends the globally stored position instead.
					x = GlobalVar.getXValue();
					y = GlobalVar.getYValue();
				}
				UpdateDB(x, y, acc);

				// check normal booking for alert
				BookingAlert(x, y, disRange, TaxiType, strIMEI);
				// Runs even when the nearby-booking step found nothing, because each step catches
				// its own JSON errors.
				MyBookingCounter(strIMEI);
				// The extra lane count is fetched only when the aa_lane preference is non-zero.
				if (AADriver != 0) {
					AACounter(strIMEI);
				}

			} catch (Exception e) {
				// Any other exception skips every later step of this run; the next intent starts
				// the sequence again.
				Log.e("TMDService Error", e.toString());
				e.printStackTrace();
			}
		} else {
			// Offline, a fix is still requested so that MyGlobal holds a position for the next
			// connected run, and all three counts are cleared.
			pMyLocation.getLocation(this, pLocResult);
			nm.cancel(idNotiAA);
			nm.cancel(idNotiBAlert);
			nm.cancel(idNotiMyB);
		}

	}

	/**
	 * Returns true whenever the system reports an active network entry at all.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			return true;
	}

	private void GetStartPoint() {

		try {
			// Only starts the request; the result arrives through pLocResult, which writes x, y
			// and acc on this instance and in MyGlobal.
			pMyLocation.getLocation(this, pLocResult);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("exc TMDService", e.getMessage());
		}
	}

	private void UpdateDB(double latitude, double longitude, float Accuracy) {
		String strLat = Double.toString(latitude);
		String strLong = Double.toString(longitude);

		String strURL = getResources().getString(R.string.tracker_url);
		String strTask = getResources().getString(R.string.tsk_send_track);
		String strResult = "Fail";
		Log.i("Latitude", strLat);
		Log.i("Longitude", strLong);

		try {
			// The endpoint is the tracker URL joined with the send-track task path, and the
			// latitude and longitude are sent as decimal strings.
			JSONArray jArray1 = JSONfunctions.getJSONArrayParam3(strURL
					+ strTask, strIMEI, strLat, strLong);
			strResult = jArray1.getJSONObject(0).getString("return");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("exc TMDService - Update", e.getMessage());
		}
	}

	/**
	 * Posts Parameters as a UTF-8 body to TaskURL and reads the reply line by line as ISO-8859-1,
	 * adding a newline after each line. It parses the whole text as one JSON array and returns
	 * null when any step throws.
	 */
	private JSONArray doJSON(String TaskURL, String Parameters) {
		JSONArray jsonArray = null;
		try {

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(TaskURL);
			httpPost.setEntity(new StringEntity(Parameters, "UTF-8"));
			HttpResponse httpResponse = httpclient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();

			InputStream is = httpEntity.getContent();

			// convert response to string
			BufferedReader BuffRead = new BufferedReader(
					new InputStreamReader(is, "iso-8859-1"), 8);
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

	private void BookingAlert(double latitude, double longitude, int Range,
			int Type, String sIMEI) {
		// Stays 0 if the server reply cannot be read as JSON, which leads to the cancel branch
		// below.
		int Counter = 0;
		try {

			// json
			strTask = getResources().getString(R.string.tsk_count_listbooking);

			// The longitude is passed before the latitude here.
			JSONArray jArray = JSONfunctions.getJSONArrayParam5(strURL
					+ strTask, longitude, latitude, Range, Type, sIMEI);

			Counter = jArray.getJSONObject(0).optInt("bookings");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Prepare intent which is triggered if the
		// notification is selected

		Intent NotificationIntent = new Intent(this, TaxiDriverActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				NotificationIntent, 0);

		Notification notify = new Notification();
		// Auto-cancel removes the notification once it is tapped; insistent repeats its sound
		// until it is tapped or cleared.
		notify.flags = Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_INSISTENT;

		notify.icon = R.drawable.ic_driver_launcher;
		notify.when = System.currentTimeMillis();

		if (Counter > 0) {
			// The count is joined with no space between, so a count of 3 gives "3Booking(s) Still
			// Available".
			String strMsg = Integer.toString(Counter) + "Booking(s) Still Available";

			notify.tickerText = strMsg;
			notify.number = Counter;

			notify.setLatestEventInfo(this, "WelbeRio", strMsg,
					contentIntent);
			nm.notify(idNotiBAlert, notify);

		} else {
			// A zero count removes any earlier alert under the same ID.
			nm.cancel(idNotiBAlert);
		}

	}

	/**
	 * Fetches the nearby booking list and, for each booking whose pickup is at least two minutes
	 * ahead by timechk, builds a launcher intent carrying its booking_ref.
	 */
	private void PendingBooking(String sIMEI, double latitude,
			double longitude, int Range, int Type) {
		String strBookRef;
		String strDateTime;
		String strBooklist;
		boolean b;

		try {
			strTask = getResources().getString(R.string.tsk_list_booking);
			JSONArray jArray = JSONfunctions.getJSONArrayParam5(strURL
					+ strTask, longitude, latitude, Range, Type, sIMEI);

			strBooklist = jArray.getJSONObject(0).optString("return");

			// The first object's return field holds this text when the server finds no bookings,
			// and then no entries are read.
			if (strBooklist.equalsIgnoreCase("No Customers Found")) {

			} else {
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);

					strBookRef = jObj.getString("booking_ref");
					strDateTime = jObj.getString("pickup_datetime");

					// pickup_datetime must be "date time" split by one space, with the date as
					// dd-MM-yyyy and the time starting HH:mm, to match timechk.
					String[] splDateTime = (strDateTime.split(" "));
					b = timechk(splDateTime[0], splDateTime[1]);

					if (b == true) {
						Intent BookingShortcut = new Intent(Intent.ACTION_MAIN);
						BookingShortcut.setClass(getApplicationContext(),
								BookingShortcut.class);
						BookingShortcut.addCategory(Intent.CATEGORY_LAUNCHER);
						BookingShortcut.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						BookingShortcut.putExtra("BookingRef", strBookRef);

					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when today is after the booking day. Otherwise the result rests on time of day
	 * alone: it compares minutes since midnight and needs a gap of two or more.
	 */
	private boolean timechk(String bdate, String btime) {
		Date Currdate = null;
		Date Bookdate = null;
		boolean RTF;
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
		// Formatting and re-parsing today drops the clock time, so a booking dated today is not
		// "after" and passes this check.
		String cDate = df.format(c.getTime());

		try {
			Currdate = df.parse(cDate);
			Bookdate = df.parse(bdate);
		} catch (ParseException e) {

			e.printStackTrace();
		}

		if (Currdate.after(Bookdate)) {
			return false;

		}

		Calendar t = Calendar.getInstance();
		SimpleDateFormat st = new SimpleDateFormat("HH:mm:00");
		String cTime = st.format(t.getTime());
		Log.i("Current Time:", cTime + "");
		String[] splCurTime = (cTime.split(":"));

		int h = Integer.parseInt(splCurTime[0]);
		int m = Integer.parseInt(splCurTime[1]);

		Log.i("Booking Time:", btime + "");
		String[] splBookTime = (btime.split(":"));

		int hb = Integer.parseInt(splBookTime[0]);
		int mb = Integer.parseInt(splBookTime[1]);
		// Get Time Diff
		int mm = h * 60 + m;
		// At 14:30 now, mm is 870; a booking at 14:33 gives 873 - 870 = 3 and returns true, while
		// 14:31 gives 1 and returns false.
		int summin = (hb * 60 + mb) - mm;
		Log.i("Booking Time diff:", summin + "");

		if (summin >= 2) {
			RTF = true;
		} else {
			RTF = false;
		}

		return RTF;
	}

	private void MyBookingCounter(String AppKey) {

		int MyCounter = 0;
		try {
			strTask = getResources().getString(R.string.tsk_count_mybooking);

			JSONArray jArray = JSONfunctions.getJSONArrayParam2(strURL
					+ strTask, AppKey, "confirmed");

			// Counts the bookings the server reports as confirmed for this device; a JSON error
			// leaves it at 0.
			MyCounter = jArray.getJSONObject(0).optInt("count");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Notification notifyMyB = new Notification();
		// Ongoing-event makes this notification stay until the code cancels it, so it is posted
		// even when the count is 0.
		notifyMyB.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_INSISTENT;

		notifyMyB.icon = R.drawable.ic_driver_launcher;
		notifyMyB.when = System.currentTimeMillis();

		// Get strings from values.xml
		String strTitle = getResources().getString(R.string.notifyMyBooking);

		String strMsg1 = getResources().getString(R.string.notifyMyBtext1);
		String strMsg2 = getResources().getString(R.string.notifyMyBtext2);

		// The two resource strings wrap the count, with single spaces between.
		strMsg1 = strMsg1 + " " + Integer.toString(MyCounter) + " " + strMsg2;

		// Prepare intent which is triggered if the
		// notification is selected

		// Check my booking count >0 to DriverMenu or MyJobList

		Intent MyBIntent;
		// A positive count opens the job list; otherwise the tap opens the driver menu.
		if (MyCounter > 0) {
			MyBIntent = new Intent(this, MyJobList.class);
			MyBIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		} else {
			MyBIntent = new Intent(this, DriverMenu.class);
			MyBIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}

		PendingIntent notifIntent = PendingIntent
				.getActivity(this, 0, MyBIntent, 0);

		notifyMyB.tickerText = strMsg1;
		notifyMyB.number = MyCounter;

		notifyMyB.setLatestEventInfo(this, strTitle, strMsg1, notifIntent);

		nm.notify(idNotiMyB, notifyMyB);

	}

	private void AACounter(String sIMEI) {
		int AACounter = 0;
		try {
			strTask = getResources().getString(R.string.tsk_count_aabooking);

			JSONArray jArray = JSONfunctions.getBookCount(strURL + strTask,
					sIMEI);

			AACounter = jArray.getJSONObject(0).optInt("count");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent AANotificationIntent = new Intent(this, AAsiaBookList.class);
		PendingIntent AAcontentIntent = PendingIntent.getActivity(this, 0,
				AANotificationIntent, 0);

		Notification notifyAA = new Notification();
		// No-clear keeps the user from dismissing this notification; only the cancel below removes
		// it.
		notifyAA.flags = Notification.FLAG_NO_CLEAR
				| Notification.FLAG_INSISTENT;

		notifyAA.icon = R.drawable.ic_aa_launcher;
		notifyAA.when = System.currentTimeMillis();
		String strMsg = Integer.toString(AACounter)	+ "AirAsia Booking(s) Still Available";

		notifyAA.tickerText = strMsg;
		notifyAA.number = AACounter;
		notifyAA.setLatestEventInfo(this, "WelbeRio - AirAsia Lane", strMsg,
				AAcontentIntent);
		// The notification is always built, but it is shown only for a positive count; zero
		// removes the earlier one.
		if (AACounter > 0)
			nm.notify(idNotiAA, notifyAA);
		else
			nm.cancel(idNotiAA);

	}

	/**
	 * onPreExecute reads the task path, doInBackground posts the raw parameter string through
	 * doJSON and prepares the notification, and onPostExecute shows or cancels it. The inner
	 * classes read the service's strURL, which onHandleIntent fills.
	 */
	private class BookingAlertATask extends AsyncTask<String, Object, Integer> {
		private String strParam;
		private String strTask1;
		private String strMsg;
		private PendingIntent contentIntent;
		private Notification notify = new Notification();
		private Context context = TMDService.this;

		@Override
		protected void onPreExecute() {
			strTask1 = getResources().getString(
					R.string.tsk_count_listbooking);

		}

		@Override
		protected Integer doInBackground(String... strJSONParam) {
			strParam = strJSONParam[0];
			JSONArray jArray = doJSON(strURL + strTask1, strParam);
			int iCounter = 0;

			try {
				// Reading index 0 first makes an empty array throw a JSONException, which leaves
				// the count at 0.
				jArray.getJSONObject(0);
				iCounter = jArray.getJSONObject(0).optInt("bookings");
			} catch (JSONException e) {
				Log.e("Check Prepaid", e.getMessage());
			}

			// Prepare intent which is triggered if the
			// notification is selected

			Intent NotificationIntent = new Intent(context,
					TaxiDriverActivity.class);
			contentIntent = PendingIntent.getActivity(context, 0,
					NotificationIntent, 0);

			notify.flags = Notification.FLAG_AUTO_CANCEL
					| Notification.FLAG_INSISTENT;

			notify.icon = R.drawable.ic_driver_launcher;
			notify.when = System.currentTimeMillis();

			return iCounter;
		}

		@Override
		protected void onPostExecute(Integer Total) {
			// The count text comes from a string resource, not the literal used by BookingAlert.
			if (Total > 0) {
				strMsg = Integer.toString(Total)
						+ getResources().getString(
								R.string.msgCountBookAvailable);
				notify.tickerText = strMsg;
				notify.number = Total;

				notify.setLatestEventInfo(context, "WelbeRio", strMsg,
						contentIntent);
				nm.notify(idNotiBAlert, notify);

			} else {
				nm.cancel(idNotiBAlert);
			}
		}
	}

	/**
	 * Unlike MyBookingCounter, a tap always opens the job list, and a zero count cancels the
	 * notification instead of showing it.
	 */
	private class MyBookingCounterATask extends
			AsyncTask<String, Object, Integer> {
		private String strParam;
		private String strTask2;
		private String strMsg;
		private String strTitle;
		private PendingIntent contentIntent;
		private Notification notify = new Notification();
		private Context context = TMDService.this;

		@Override
		protected void onPreExecute() {
			strTask2 = getResources().getString(
					R.string.tsk_count_mybooking);

		}

		@Override
		protected Integer doInBackground(String... strJSONParam) {
			strParam = strJSONParam[0];
			JSONArray jArray = doJSON(strURL + strTask2, strParam);
			int iCounter = 0;

			try {
				jArray.getJSONObject(0);
				iCounter = jArray.getJSONObject(0).optInt("count");
			} catch (JSONException e) {
				Log.e("Check Prepaid", e.getMessage());
			}

			// Prepare intent which is triggered if the
			// notification is selected

			Intent NotificationIntent = new Intent(context, MyJobList.class);
			contentIntent = PendingIntent.getActivity(context, 0,
					NotificationIntent, 0);

			notify.flags = Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_INSISTENT;

			notify.icon = R.drawable.ic_mybooking_launcher;
			notify.when = System.currentTimeMillis();

			return iCounter;
		}

		@Override
		protected void onPostExecute(Integer Total) {
			if (Total > 0) {
				strTitle = getResources().getString(R.string.notifyMyBooking);

				strMsg = getResources().getString(R.string.notifyMyBtext1)
						+ " " + Integer.toString(Total) + " "
						+ getResources().getString(R.string.notifyMyBtext2);
				notify.tickerText = strMsg;
				notify.number = Total;

				notify.setLatestEventInfo(context, strTitle, strMsg,
						contentIntent);
				nm.notify(idNotiMyB, notify);

			} else {
				nm.cancel(idNotiMyB);
			}
		}
	}

	/**
	 * Unlike AACounter, this notification auto-cancels when tapped and can be cleared by the user.
	 */
	private class AABookingCounterATask extends
			AsyncTask<String, Object, Integer> {
		private String strParam;
		private String strTask3;
		private String strMsg;
		private PendingIntent contentIntent;
		private Notification notify = new Notification();
		private Context context = TMDService.this;

		@Override
		protected void onPreExecute() {
			strTask3 = getResources().getString(
					R.string.tsk_count_aabooking);

		}

		@Override
		protected Integer doInBackground(String... strJSONParam) {
			strParam = strJSONParam[0];
			JSONArray jArray = doJSON(strURL + strTask3, strParam);
			int iCounter = 0;

			try {
				jArray.getJSONObject(0);

				iCounter = jArray.getJSONObject(0).optInt("count");
			} catch (JSONException e) {
				Log.e("TMDService", e.getMessage());
			}

			// Prepare intent which is triggered if the
			// notification is selected

			Intent NotificationIntent = new Intent(context,
					AAsiaBookList.class);
			contentIntent = PendingIntent.getActivity(context, 0,
					NotificationIntent, 0);

			notify.flags = Notification.FLAG_AUTO_CANCEL
					| Notification.FLAG_INSISTENT;

			notify.icon = R.drawable.ic_aa_launcher;
			notify.when = System.currentTimeMillis();

			return iCounter;
		}

		@Override
		protected void onPostExecute(Integer Total) {
			if (Total > 0) {
				strMsg = Integer.toString(Total)
						+ getResources().getString(
								R.string.msgCountAABookAvailable);
				notify.tickerText = strMsg;
				notify.number = Total;
				notify.setLatestEventInfo(context,
						"WelbeRio - AirAsia Lane", strMsg, contentIntent);
				nm.notify(idNotiAA, notify);

			} else {
				nm.cancel(idNotiAA);
			}
		}
	}
}
