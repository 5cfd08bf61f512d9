/*
 * Shows the AirAsia bookings open to the driver and decides whether one may be taken. onCreate
 * reads the API base URL, the driver key and the taxi type and lane settings from preferences.
 * runDialog then fetches the list and the booking count on a worker thread, and ShowList binds the
 * list on the main thread or shows the face image when parsing failed. A tap re-checks the driver
 * status through CheckDrvStatus. For an active driver, TimeCheck compares the tapped pickup with
 * each confirmed job through TimeRules and opens BookingShortcut only when no job refuses it;
 * returning from there reloads the list. Fields such as listbookaa, sad, strTask, strMsg and
 * builder are written on worker threads and read on the main thread.
 */
package com.welberio.taximongerdriver;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List screen for AirAsia bookings. It loads the list on a background thread, shows it with a
 * SimpleAdapter, and on a tap checks the driver's status and the time gap to the driver's
 * confirmed jobs before opening BookingShortcut.
 */
public class AAsiaBookList  extends ListActivity{
	//..holding array list of retrived data...
	//..Define Data..
	ArrayList <HashMap<String,String>> listbookaa;
	ListAdapter adapter;
	TextView count; 
	HashMap<String, String> map;
	/**
	 * Scratch fields overwritten for each row parsed in listbookAAsia; date holds the display form
	 * of the pickup time, and strMsg is reused by every dialog this screen shows.
	 */
	String bref,from,dest,datetime,bid,date,strMsg;
	int bookId;
	/**
	 * Driver key read from DrvKeyPref in onCreate, null when none was stored; it is static, so it
	 * outlives this activity instance, and it is sent with each request made here.
	 */
	private static String DrvKey;
	private SharedPreferences DrvKeyPref,pref;
	String strTask;
	/**
	 * API base URL; each request appends a task path read from string resources.
	 */
	private static String strURL;
	/**
	 * Request code for BookingShortcut; onActivityResult reloads the list only for this code.
	 */
	private static final int TakeBook = 7;
	private ProgressDialog ProgDialog;
	 /**
	  * Copied from s after each list parse: true when the JSON could not be read, which makes
	  * ShowList show the face image instead of the list.
	  */
	 boolean sad;
	 /**
	  * Working result of the current parse, copied into sad in listbookAAsia's finally block.
	  */
	 boolean s = false;
	 double x,y;
	 static int disRange=30;
	 /**
	  * Lane setting from My_Prefs, 0 when unset; the value 2 makes ShowList show the no-credit
	  * message and close the screen on Ok.
	  */
	 int AALane;
	 AlertDialog.Builder builder;
	 /**
	  * Taxi type from My_Prefs, 0 when unset, sent with the list request.
	  */
	 private int taxitype;
	 
	 Layout list;
	 
	 MyGlobal GlobalVar;
	 
	 private ImageView ivSmiley;
	 
	 /**
	  * Redraws the list only when listbookaa has been built.
	  */
	 private Runnable mListUpdater = new Runnable() {
		 @Override
		 public void run() {
			 if(listbookaa!=null){
				 ShowList();
			 }
		 }
	 };
	 
    //..Main Process
 @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The custom title feature must be requested before setContentView, and the title layout
        // can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.aasiabooklist);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.mytitle);
   
        // The cast requires the application object to be a MyGlobal; any other application class
        // throws ClassCastException here.
        GlobalVar = ((MyGlobal)getApplicationContext());
		//..Retrieve DrvKey from preferences
	   
	    strURL=getResources().getString(R.string.api_url);
	        
	   //.. Get taxi type option
		pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
	    
	    DrvKeyPref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);
	    DrvKey=DrvKeyPref.getString("drv_key", null);
	    taxitype=pref.getInt("taxi_type", 0);
	    
	    AALane = pref.getInt("aa_lane", 0);
	    
	    ivSmiley = (ImageView)findViewById(R.id.imgFace);
	    
        count=(TextView)findViewById(R.id.txtCount);          
                  
        //..Call dialog, and wait for 2 seconds
        runDialog(2);       
    }
 
 @Override
 public void onStart() {
   super.onStart();
   // Analytics tracking starts here and is paired with activityStop in onStop.
   EasyTracker.getInstance().activityStart(this);
 }

 @Override
 public void onStop() {
   super.onStop();
   EasyTracker.getInstance().activityStop(this);
 }
    
  
	  //..Creating Progress Dialog
	 public void runDialog(int iSecond)
	    {
	    	// Copied into a final local so the worker thread can read it.
	    	final int seconds = iSecond;
	    	// The new dialog replaces the reference in ProgDialog, and the worker's finally block
	    	// dismisses it.
	    	ProgDialog = ProgressDialog.show(AAsiaBookList.this,
	                "Please wait", "While Retrieving Booking List"); 

	    	 // Establish a thread to execute time consuming tasks .
	        new Thread(new Runnable() {
        		@Override
	            public void run() {	                
	                try {
	                    // The delay is iSecond * 1000 ms, so onCreate's runDialog(2) waits 2000 ms
	                    // and the reload after BookingShortcut waits 1000 ms.
	                    Thread.sleep(seconds*1000);	                    
	                    // The network request and the parsing run here on the worker thread,
	                    // keeping them off the main thread.
	                    listbookAAsia();
	                    
	                    // change thread to be performed by main thread 
	                    if(listbookaa!=null){
		                     // The count is fetched here and shown on the main thread; the list
		                     // touches views, so it goes back there too. Both run only when a list
		                     // was built.
		                     BookingCount(DrvKey); 
		                     runOnUiThread(new Runnable() {
		                         @Override
		                         public void run() {
		                        	 ShowList();		                            
		                         }
		                     });
	                    	    
	                    }
	                    
	                } catch (InterruptedException e) {
	                    e.printStackTrace();	                    
	                }finally{

	                	// Runs even when the sleep is interrupted, so the dialog never stays on
	                	// screen.
	                	ProgDialog.dismiss();
	                }

	            }
	        }).start();
	    }
	 
	
/*============================================================================================ 
*=========================================================================================
* Retrieves the AirAsia bookings and places them inside a list array.
*/ 

 public void listbookAAsia()
    {
    	try{
    		// The list request is the base URL plus this task path, sent with the taxi type and
    		// the driver key.
    		strTask=getResources().getString(R.string.tsk_aa_list_booking);
            
  
        	// A fresh list is assigned before the request, so earlier rows are dropped and
        	// listbookaa is non-null from here on.
        	listbookaa=new ArrayList<HashMap<String,String>>();
            JSONArray jArray = JSONfunctions.getListBookAirAsia(strURL+strTask,taxitype,DrvKey);
         
 
            // Each element becomes one row map; the shared field map gets a new HashMap per row,
            // so the rows stay distinct.
            for(int i=0;i<jArray.length();i++){
            	map = new HashMap<String, String>();
            	JSONObject e = jArray.getJSONObject(i);
     
	            int bid = e.getInt("id");
	            bref=e.getString("booking_ref");
	            from=e.getString("from_point");
	            String pick=e.getString("pickup_point");
	            dest=e.getString("dest_point");	           
	            // pickup_datetime must have the form "YYYY-MM-DD HH:MM:SS"; the splits below
	            // depend on the single space and the dashes and colons.
	            datetime=e.getString("pickup_datetime");	            
	            
	            //  splits the date into year,month & day
	            String[] spldatetime=datetime.split(" ");
	            String[] splDate=spldatetime[0].split("-");
	            String[] splTime=spldatetime[1].split(":");	            
	            // Builds the display form: "YYYY-MM-DD HH:MM:SS" becomes "DD-MM-YYYY  HH:MM" with
	            // two spaces, so a time of 14:30:00 is shown as 14:30 and the seconds are dropped.
	            date=splDate[2]+"-"+splDate[1]+"-"+splDate[0]+"  "+splTime[0]+":"+splTime[1];
				  	 
					map.put("id", Integer.toString(bid));
					map.put("bref", bref);	
					map.put("from",from);
					map.put("pp",pick);
					map.put("dest",dest);
					map.put("datetime",date);
					// The raw date and time parts are kept for TimeRules, which parses them as
					// yyyy-MM-dd and HH:MM:SS.
					map.put("SelectedDate", spldatetime[0]);
					map.put("SelectedTime", spldatetime[1]);
			//..data is placed inside an array list
					listbookaa.add(map);
					Log.i("id",Integer.toString(bid));              
	                    }
            // Reached only when every row parsed; a JSONException leaves the rows added so far in
            // the list and sets s to true.
            s=false;
            }
	        catch(JSONException e)
	   		 	{
		        	Log.e("log_tag", "Error parsing data "+e.toString());
		        	s=true;
		     }
		        finally{
		        	// sad takes the outcome in both cases, so ShowList always sees the result of
		        	// the latest parse.
		        	sad=s;
		        }	        
	        
    }
    

/*============================================================================================ 
*=========================================================================================
* Displays all the data stored inside the list array. */

    public void ShowList() {
   	 // On a parse failure only the face image is shown; the list layout is hidden but stays in
   	 // place.
   	 if(sad){   		 
            View image = findViewById(R.id.imgFace);
			image.setVisibility(View.VISIBLE);
			
			View listaa = findViewById(R.id.layListaa);
			listaa.setVisibility(View.INVISIBLE);
        }else{
        		    		
            View image = findViewById(R.id.imgFace);
			image.setVisibility(View.INVISIBLE);   
			
			    //..Maps the referencing value to a content(data in array list)...
        		String[] data = new String[] {"from","dest","datetime","id","bref"};
        		int [] tableList = new int[] {R.id.fromaa, R.id.toaa,R.id.dateaa,R.id.idListaa, R.id.brefaa};
        		adapter = new SimpleAdapter(this, listbookaa, R.layout.listaasia, data, tableList);
        		// setListAdapter and lv.setAdapter both bind this same adapter to the same
        		// ListView.
        		setListAdapter(adapter);   
        
        		final ListView lv =getListView();        
                // Assign adapter to ListView
        		lv.setAdapter(adapter);
        		lv.setTextFilterEnabled(true);      
        		
        		// Lane 2 still fills the list but covers it with a modal message; Ok closes the
        		// screen.
        		if(AALane==2){
        			strMsg = getResources().getString(R.string.lblAAMsgNoCredit);
                    
                    builder = new AlertDialog.Builder(this); 
                    builder.setMessage(strMsg)
                    .setCancelable(false)
                    .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                                AAsiaBookList.this.finish();
                        }
                    });
                    
                    AlertDialog alert = builder.create();
                   	alert.show();
        
        		}
        
        		lv.setOnItemClickListener(new OnItemClickListener() {
            	@Override
            	
            	public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
            	{
            		// Each tap is reported to analytics before the status check starts.
            		EasyTracker.getTracker().trackEvent(
        	                "ui_action_FP", 
        	                "button_press",
        	                "view_book_details",
        	                null);
            		
            		// The status is fetched again on every tap, off the main thread, so a
            		// suspension set after the list loaded still blocks the booking.
            		new Thread(new Runnable() {
            		public void run() {
            		// CheckDrvStatus yields "Error" for an unknown driver or any failure, so the
            		// branches below always get a string.
            		final String Status=CheckDrvStatus(DrvKey);
            		runOnUiThread(new Runnable() {
            		public void run() {
            		// An invalid key closes the screen once Ok is pressed.
            		if(Status.equals("Error")){
            			strMsg = "Your key is invalid. Try LogOut and re-LogIn back.";
                    	
                        builder = new AlertDialog.Builder(AAsiaBookList.this); 
                        builder.setMessage(strMsg)
                        .setCancelable(false)
                        .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                               
                            	AAsiaBookList.this.finish();
                            }
                        });
                        AlertDialog alert = builder.create();
                       
                        alert.show();


            		}else if(Status.equals("active")){
            		
	                    //..Get the selected booking
	                    Object o = lv.getItemAtPosition(position);
	                    // The row maps were built by listbookAAsia, so the cast matches them;
	                    // position indexes the adapter's rows.
	                    HashMap<String,String> map = (HashMap<String,String>)o;
	                    
	                    //..get AirAsia booking time and compare the rules
	                    
	                    TimeCheck(1,map.get("SelectedDate"),map.get("SelectedTime"),map.get("bref"));
	            		
            		}else{
            		
            			// Any status other than Error or active ends up here; the known suspension
            			// codes get their own text, anything else gets the inactive message, and
            			// every case closes the screen after Ok.
            			if(Status.equals("suspend1")){
        					strMsg = "We are sorry. Your ID is under suspension for 24 hours because of missed pick up." +
        					" You will be able to view and take booking when this suspension period is over.";
        				}else if(Status.equals("suspend2")){
        					strMsg = "We are sorry. Your ID is under suspension for 3 days because of missed pick up." +
        					" You will be able to view and take booking when this suspension period is over.";
        				}else if(Status.equals("suspend3")){
        					strMsg = "We are sorry. Your ID is under suspension for 7 days because of missed pick up." +
        					" You will be able to view and take booking when this suspension period is over.";
        				}else if(Status.equals("suspended")){
        					strMsg = "We are sorry. Your ID is under suspension until further notice due to missed pick up." +
        							" You will be able to take booking when this suspension period is over.";
        				}else{
        					strMsg = "We are sorry. Your ID is not active, please contact us for further assistance.";
        				}
            			
            			builder = new AlertDialog.Builder(AAsiaBookList.this); 
                        builder.setMessage(strMsg)
                        .setCancelable(false)
                        .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	AAsiaBookList.this.finish();
                            }
                        });
                        AlertDialog alert = builder.create();
                       
                        alert.show();
                        
            	    } // end else
            		}
            		});
            		}
            		}).start();
            		
            	} // end method
        	}); // end listener       
        }// END ELSE
    }  // END SHOWLIST

	 private String CheckDrvStatus(String DrvKey) {
	 		String strStatus="Error";
	 		JSONObject jobj;
	 		String strResult;
	 		
	 		try{		 	
	 			
	 		strTask=getResources().getString(R.string.tsk_check_status);
	 		
	 		// The status comes from the first element of the returned array; a missing element or
	 		// field throws, and the catch keeps "Error".
	 		jobj=JSONfunctions.getJSONArrayParam1(strURL+strTask,DrvKey).getJSONObject(0);		
	 		strResult=jobj.getString("driverStatus");
	 		
	 			// The server's no-driver code is folded into the same Error value used for
	 			// failures.
	 			if(strResult.equals("ERROR.NO.DRIVER.FOUND")){
	 				strStatus="Error";				
	 			}else{
	 				strStatus=strResult;
	 			}					
	 		}catch(Exception e){}
	 		
	 		return strStatus;
	 	}

     private void BookingCount(String DrvKey){
    	 
    	 strTask=getResources().getString(R.string.tsk_count_aabooking);
     	
	     	// Called from the runDialog worker thread, so the request stays off the main thread
	     	// and only the text update is posted back.
	     	JSONArray  jArray = JSONfunctions.getBookCount(strURL+strTask,DrvKey);
		    int bcount=0;
		        	 try{
		        		for(int i=0;i<jArray.length();i++){
		        			JSONObject e = jArray.getJSONObject(i);
		        			// Each element overwrites bcount, so the last element's count is shown
		        			// and an empty array shows 0.
		        			bcount=e.getInt("count");
		        		}
		        	 }catch(JSONException e)
		        		 {e.printStackTrace();}
		        	 finally{
		        		 // The finally block posts a value even after a parse error, showing the
		        		 // count read before it.
		        		 final int shown = bcount;
		        		 runOnUiThread(new Runnable() {
		        			 public void run() {
		        				 count.setText(Integer.toString(shown));
		        			 }
		        		 });
		        	 } 
        		    
     }


     @Override 
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     	// reload the list when coming back from the take booking screen
	        	super.onActivityResult(requestCode, resultCode, data);
	        		// A return from TakeBook reloads the list whether it was OK or cancelled.
	        		// Other results do nothing.
	        		switch (resultCode) {
	        		// RESULT_OK and RESULT_CANCELED both reload the list after a one-second wait.
	        		case (RESULT_OK) : {
	        			if(requestCode==TakeBook){
	        				runDialog(1);
	        			}
	        			break;
	        		}
	        		case (RESULT_CANCELED): {
	        			if(requestCode==TakeBook){
	                    	runDialog(1);
	        			}
	        			break;
	        		}
	        		default : { 
	        			}
	        		}
	     }
     
     /**
      * Returns true when the tapped pickup (SelDate, SelTime) can be taken alongside one confirmed
      * job (ChkDate, ChkTime). Only jobs whose BookType is "aa" are limited: they need a gap of at
      * least 180 minutes on the same or an adjacent day. Dates further apart pass.
      */
     private boolean TimeRules(String SelDate,String ChkDate, String SelTime, String ChkTime, String BookType) {
         boolean bRet;
     			
    	    Date SelectedDate = null, CheckDate= null;
     		  		
    	    String[] splSelDate=SelDate.split("-"); // YYYY-MM-DD
    	    String[] splChkDate=ChkDate.split("-"); // YYYY-MM-DD
    	    
    	    Calendar cSel = Calendar.getInstance();
    	    // These calendars hold midnight of each date and serve only to measure the day
    	    // distance between the two dates.
    	    cSel.clear();
    	    // Calendar months are zero-based, hence the -1; after clear() each calendar holds
    	    // midnight of its date in the default time zone.
    	    cSel.set(Integer.parseInt(splSelDate[0]), Integer.parseInt(splSelDate[1])-1, Integer.parseInt(splSelDate[2]));
    	    Calendar cChk = Calendar.getInstance();
    	    cChk.clear();
    	    cChk.set(Integer.parseInt(splChkDate[0]), Integer.parseInt(splChkDate[1])-1, Integer.parseInt(splChkDate[2]));

    	    System.out.println("Selected time => "+cSel.getTime());

    	   
    	    
    	    // The same dates are parsed again as Date values for the equal, after and before tests
    	    // below.
    	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    	    
    	    try {
    	    	SelectedDate = df.parse(SelDate);			
    	    	CheckDate = df.parse(ChkDate);
    	    		
    		} catch (ParseException e) {		
    			e.printStackTrace();
    		}
    	   
    	    Log.i("format eq:",SelectedDate.compareTo(CheckDate)+""); // if equals returns 0
    	    Log.i("format bef:",SelectedDate.before(CheckDate)+""); // if before returns true
    	    
    	  //SelTime
        	Log.i("Selected Time:", SelTime+"");
        	String[] splSelTime=SelTime.split(":");// 00:00:00
        	int selH = Integer.parseInt(splSelTime[0]);
         	int selM = Integer.parseInt(splSelTime[1]);
         	// Times must have three colon-separated parts; the seconds are parsed but enter no
         	// difference.
         	int selS = Integer.parseInt(splSelTime[2]);
         	
         	//chkTime
         	Log.i("Check Time:", ChkTime+"");
        	String[] splChkTime=ChkTime.split(":");// 00:00:00
         	int chkH = Integer.parseInt(splChkTime[0]);
         	int chkM = Integer.parseInt(splChkTime[1]);
         	int chkS = Integer.parseInt(splChkTime[2]);
    	    
    	    if(SelectedDate.compareTo(CheckDate)==0){
    	    		    		    	
	         	int selTtlMin = (selH*60)+selM;
	         	int chkTtlMin = (chkH*60)+chkM;
	         	
	         	// Same day: Diff is selected minutes minus checked minutes. Selected 14:30 (870)
	         	// and checked 12:00 (720) give 150, under 180, so an aa job refuses it; 15:00
	         	// gives 180 and passes.
	         	int Diff = selTtlMin-chkTtlMin;
	         	Log.i("Booking Time diff:",Diff+"");
	         	if (BookType.equals("aa")){
	         		// minimum 3 hours or 180 minutes
	    			if (Diff<=-180 || Diff>=180){
	    				bRet = true;
	    			}else{
	    				bRet = false;
	    			}
	         	}else{
	        		bRet = true;
	        	}
    	    
    	    }else if(SelectedDate.after(CheckDate)){
    	    	
    	    	if (BookType.equals("aa")){
    	    		long selMilis = cSel.getTimeInMillis();
        	    	long chkMilis = cChk.getTimeInMillis();
        	    	
        	    	// Whole days between the two midnights; the long division truncates before the
        	    	// double conversion, so the next day gives 1.
        	    	double difDays = ((selMilis-chkMilis)/(1000*60*60*24));
        	    	System.out.println("In days: "+difDays+" days.");
        	    	
        	    	if (difDays>0 && difDays<=1){ 

        	    		int selTtlMin = (selH*60)+selM;
    		         	int chkTtlMin = (chkH*60)+chkM;
    		         	
    		        	// Selected pickup falls on the next day: Diff is the minutes from the
    		        	// checked time to midnight plus the selected time. Checked 22:00 (1320)
    		        	// and selected 01:00 (60) give 120 + 60 = 180, which passes; selected
    		        	// 00:30 gives 150 and is refused.
    		        	int Diff = (1440 - chkTtlMin)+ selTtlMin;
    					Log.i("Booking Time diff:",Diff+""); 
    					// cant accept if less then 3 hour difference ( 180 minutes)
    					if (Diff>=180){
    						bRet = true;
    					}else{
    						bRet = false;
    					}
    					
        	    	}else{
        	    		bRet = true;
        	    	}
    	    		
    	    	}else{
    	    		bRet = true;
    	    	}
    	    	
    	    }else if(SelectedDate.before(CheckDate)){
    	    	
    	    	if (BookType.equals("aa")){
    	    		long selMilis = cSel.getTimeInMillis();
        	    	long chkMilis = cChk.getTimeInMillis();
        	    	
        	    	// Negative in this branch; the previous day gives -1.
        	    	double difDays = ((selMilis-chkMilis)/(1000*60*60*24));
        	    	System.out.println("In days: "+difDays+" days.");
        	    	// selected date is before the check date, so the day difference is negative
        	    	if (difDays<0 && difDays>=-1){
    					int selTtlMin = (selH*60)+selM;
    		         	int chkTtlMin = (chkH*60)+chkM;
    					
    		        	// Selected pickup falls on the day before: Diff is minus the gap from the
    		        	// selected time to the checked time. Selected 21:00 (1260) and checked
    		        	// 00:30 (30) give 1260 - 1440 - 30 = -210, which passes; selected 23:00
    		        	// gives -120 and is refused.
    		        	int Diff = selTtlMin - 1440 - chkTtlMin;
    					Log.i("Booking Time diff:",Diff+""); 
    					// cant accept if less then 3 hour difference ( 180 minutes)
    					if (Diff<=-180){
    						bRet = true;
    					}else{
    						bRet = false;
    					}
        	    	}else{
        	    		bRet = true;
        	    	}
    	    		
    	    	}else{
    	    		bRet = true;
    	    	}
    	    	
    	    }else{
    	    	bRet = false;
    	    }
    	    
    	    
			return bRet;

    	
 	} 
     
     /**
      * Number of confirmed jobs that TimeRules refused during the current check; set to 0 after
      * the sleep.
      */
     private int FalseCount;
 	 /**
 	  * Written on the worker thread and read in the posted Runnable; true only when FalseCount is
 	  * 0.
 	  */
 	 private boolean bCanTake;

     /**
      * Checks the tapped booking against every confirmed job after iSecond seconds. It opens
      * BookingShortcut only when no "aa" job breaks the 3-hour rule.
      */
     private void TimeCheck(int iSecond, final String oDate,final String oTime, final String oBookRef) {
  		final int seconds = iSecond;
  		
  		// Replaces the reference in ProgDialog; this dialog is dismissed at the end of the
  		// worker's finally block.
  		ProgDialog = ProgressDialog.show(AAsiaBookList.this,
                "Please wait....", "We Are Checking Your Job List");
  		
  		// Establish a thread to execute time consuming [ task ] .
        new Thread(new Runnable() {
        				@Override
        				 public void run() {	                
				        	try {
	                    		Thread.sleep(seconds*1000);
	                    		
	                    		
	                    		
	                    		JSONArray jArray;
	                    		JSONObject e;	
			                    listbookaa=new ArrayList<HashMap<String,String>>();	
			                    
			                    FalseCount=0;

			            		strTask=getResources().getString(R.string.tsk_list_my_booking);
			                 	
			            		//..Populate array list of confirmed jobs...
			                    jArray = JSONfunctions.getJSONArrayParam2(strURL+strTask,DrvKey,"confirmed");        

			                 	for(int i=0;i<jArray.length();i++){
			                		map = new HashMap<String, String>();
			                		e = jArray.getJSONObject(i);
			                		int	bid = e.getInt("id");
						            // If a row lacks any of these fields, a JSONException ends the
						            // loop, and only the jobs checked before it count.
						            String bookref=e.getString("boking_ref");
						            String pdate=e.getString("pickup_datetime");
						            
						         // pickup_datetime
				   	             String[] splPD=pdate.split(" "); 
				   	            String	BType=e.getString("booking_type");	   	            
				   	             
			                         /*
			                        * differences between Selected time with pickup time within listarray
			                        * if time is less then 3 hours, we prevent user from choosing it, by 
			                        * throwing a message box. Else, we call next activity
			                        * Selected Date,Time are variables holding which time is selected within list array */
								boolean bAllow=TimeRules(oDate,splPD[0],oTime,splPD[1],BType);
								if(!bAllow){			  	                      
									FalseCount++;
								}
							}
				    		  
		
		           	} catch (JSONException e) {
           	    		
		           	    Log.e("json error", e.getMessage());
		           	
			        	} catch (InterruptedException e) {
                    	e.printStackTrace();                    
                	}finally{
                		
                		// A single refusal blocks the booking; if parsing throws before any
                		// refusal is counted, FalseCount stays 0 and the booking is allowed.
                		if(FalseCount>=1){
			                	bCanTake=false;
			                }else{
			                	bCanTake=true; 
			                }
                		
                				runOnUiThread(new Runnable() {
                	                @Override
                	                public void run() {
                	                
                	                	if(bCanTake==true){
                	                		//..Preparing to go to next page, where the booking details
	                	                	Intent pIntent = new Intent(AAsiaBookList.this, BookingShortcut.class);
										
	                	                	// pass value            	
	                	                	pIntent.putExtra("BookingRef",oBookRef);
	                	                	// Started for result with TakeBook, so coming back
	                	                	// reloads the list through onActivityResult.
	                	                	startActivityForResult(pIntent,TakeBook);
		                	                
                	                	}else{
                	                		strMsg = "We are sorry, you can't pick this booking. You have an AirAsia pickup in less then 3 hours from this booking time. Select other booking if you want, and please be on time taking AirAsia customer.";
                                        
				                        	builder = new AlertDialog.Builder(AAsiaBookList.this); 
				                        	builder.setMessage(strMsg)
				                        	.setCancelable(false)
				                        	.setPositiveButton("Ok",new DialogInterface.OnClickListener() {              	                           
				                        	// Ok only closes the dialog; the screen stays open so
				                        	// another booking can be picked.
				                        	public void onClick(DialogInterface dialog, int id) {
				                            }
				                        	});
				                        	
                	                		AlertDialog alert = builder.create();
                	                		alert.show();
                	                	
                                        }
                 	                 }// RUN
                             });// RUNONUITHREAD
                				
                				//..Dismiss progress dialog....
                				ProgDialog.dismiss();
                	            }// TRY-CATCH-FINALLY
        				 }// RUN
                			})// NEW THREAD(NEW RUNNABLE
        						.start();
   
     }
     
}
