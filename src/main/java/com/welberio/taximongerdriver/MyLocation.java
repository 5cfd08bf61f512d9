/*
 * Gets a device position by starting updates on each enabled provider (GPS, network, passive) and
 * then checking the freshest last-known fix every 250 ms on a Handler bound to the thread that
 * built the object. getLocation registers the listeners and runs the first check itself. The
 * showTime2 runnable repeats that check and hands each fix it finds to the LocationResult2
 * callback. Once needToStop or the 120-tick flag agrees, it removes every listener and delivers
 * the final fix without posting itself again. A GPS status listener keeps sat_count up to date,
 * and needToStop uses that count to judge whether GPS has settled. cancelTimer ends polling and
 * all listeners from outside.
 */
package com.welberio.taximongerdriver;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.Iterator;
import java.util.Timer;

public class MyLocation {
	LocationResult2 locationResult;
	LocationManager lm;
	Timer timer1;
	boolean gps_enabled=false;
	boolean network_enabled=false;
	boolean passive_enabled=false;
	boolean sysservice_enabled=false;
	boolean stop;
	/**
	 * One tick is 250 ms. With the 120-tick limit in showTime2, the stop flag is set about 30
	 * seconds after polling starts.
	 */
	private static final int iteration_timeout_step = 250;  // 1/4 секунды
	/**
	 * Once five or more satellites are counted, needToStop can finish after only five ticks.
	 */
	private static final int min_gps_sat_count = 5;       
	/**
	 * Tick counter, raised once per showTime2 run and read by needToStop and the 120 limit.
	 */
	private int counts = 0;
	private int sat_count = 0;
	private Location pLoc = null;
	private Context pContext;
	private Handler pHandler = new Handler();
	
	/**
	 * While no fix exists, the runnable posts itself again without checking stop. Polling
	 * therefore continues until some provider has a fix or cancelTimer is called.
	 */
	private Runnable showTime2 = new Runnable() {
			
	@Override
		public void run() {
			stop=false;
			counts++;
			if (counts>120){
				stop=true;
			}
			pLoc=getLastLocation();
			if (pLoc==null) pHandler.postDelayed(this, iteration_timeout_step);
			else {
				// Stopping removes every listener and clears sat_count before the last delivery.
				// The runnable is not posted again, so polling ends here.
				if (stop || needToStop()) {   //и в этот момент стоп!
					lm.removeUpdates(locationListenerGps);
					lm.removeUpdates(locationListenerNetwork);
					lm.removeUpdates(locationListenerPassive);
					lm.removeGpsStatusListener(gpsStatusListener);
					sat_count=0;
					locationResult.gotLocation(pLoc);
				} else {
					// Interim fix. The caller may receive gotLocation many times before the final
					// call.
					locationResult.gotLocation(pLoc);
					pHandler.postDelayed(this, iteration_timeout_step);
				}
			}
		}
		
	};
	
	/**
	 * Worked cases with GPS on. At tick 10 with 5 satellites it returns true. With 4 satellites it
	 * returns false until tick 40 (10 s), and true from then on. With 2 satellites it always
	 * returns false, so only the tick-120 stop flag ends polling. With GPS off, the first non-null
	 * fix is final.
	 */
	private Boolean needToStop(){		
		if (!gps_enabled) return true;   //если ГПС совсем не включен, выходим вообще
		if (counts<=4) return false; //ждем какое-то время, чтобы определились спутники
		if (sat_count>=min_gps_sat_count) return true; //если спутников достаточно, тоже выходим
		else {                         //если спутников недостаточно, ждем еще какое-то время
			if (counts<40) return false; // а вдруг еще подскочат?
			if (sat_count>=3) return true; // таймаут вышел ).. если хоть какие-то спутники есть -
// выходим ..

			else return false;  
		} 
	}
		
	/**
	 * Returns false and registers nothing when no provider is enabled. Otherwise it asks each
	 * enabled provider for updates with zero time and distance thresholds, runs the same check as
	 * showTime2 once right away, and returns true. A provider check that throws leaves its flag at
	 * its previous value.
	 */
	public boolean getLocation(Context context, LocationResult2 result)
	{
		locationResult=result;
		// The LocationManager is created once and reused. cancelTimer depends on it, so
		// cancelTimer must be called after at least one getLocation.
		if(lm==null) lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
		try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}
		try{passive_enabled=lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);}catch(Exception ex){}
	
		//don't start listeners if no provider is enabled
		if(!gps_enabled && !network_enabled && !passive_enabled){
			return false;
		} else {
			if(gps_enabled) {
				// The satellite listener is added only with GPS on, since needToStop reads
				// sat_count only in that case.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
				lm.addGpsStatusListener(gpsStatusListener); 
			}
			if(network_enabled) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
			if(passive_enabled) lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationListenerPassive);
			pLoc=getLastLocation();
			
			if (pLoc==null) pHandler.postDelayed(showTime2, iteration_timeout_step);
			else {
				// stop holds whatever the last showTime2 run left in it. On a new object it is
				// false.
				if (stop || needToStop()) {   //и в этот момент стоп!
					lm.removeUpdates(locationListenerGps);
					lm.removeUpdates(locationListenerNetwork);
					lm.removeUpdates(locationListenerPassive);
					lm.removeGpsStatusListener(gpsStatusListener);
					sat_count=0;
					locationResult.gotLocation(pLoc);
				} else {
					locationResult.gotLocation(pLoc);
					pHandler.postDelayed(showTime2, iteration_timeout_step);
				}
			}

			return true;
		}
	}

	/**
	 * First picks the newest of the three providers' last fixes (bestloc1). Then it picks the
	 * newer of the last fixes from the best coarse and best fine providers (bestloc2). Between
	 * those two it keeps the newer one unless the older one has a smaller accuracy radius. It
	 * returns null when no fix exists.
	 */
	private Location getLastLocation() {
		
        Location retLoc = null;
        
		try{
			
			Location net_loc=null, gps_loc=null, finalLoc=null, psv_loc=null, bestloc1, bestloc2=null;
			
			if(network_enabled) net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(passive_enabled) psv_loc=lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);		
			if(gps_enabled) gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
			if ((gps_loc!=null) && (net_loc!=null) && (psv_loc!=null)) {
				// On equal times GPS wins. Network wins only if it is strictly newer than GPS and
				// at least as new as passive. Otherwise passive wins.
				if (gps_loc.getTime() >= net_loc.getTime() && gps_loc.getTime() >= psv_loc.getTime() ) bestloc1 = gps_loc;
				else {
					if (net_loc.getTime() > gps_loc.getTime() && net_loc.getTime() >= psv_loc.getTime()) bestloc1 = net_loc;	
					else bestloc1 = psv_loc;
				}
			} else {
					/************************************** PSV = null **************************/
				if ((gps_loc!=null) && (net_loc!=null) && (psv_loc==null)) {
					if (gps_loc.getTime() >= net_loc.getTime()) bestloc1 = gps_loc;
					else bestloc1 = net_loc;
				} else {
					/************************************** NET = null **************************/
					if ((gps_loc!=null) && (psv_loc!=null) && (net_loc==null)) {
						if (gps_loc.getTime() >= psv_loc.getTime()) bestloc1 = gps_loc;
						else bestloc1 = psv_loc;
					} else {
						/************************************** GPS = null **************************/
						if ((net_loc!=null) && (psv_loc!=null) && (gps_loc==null)) {
							if (net_loc.getTime() >= psv_loc.getTime()) bestloc1 = net_loc;
							else bestloc1 = psv_loc;
						} else {
							/************************************** все = null **************************/
							bestloc1 = gps_loc!=null ? gps_loc : (net_loc!=null ? net_loc : psv_loc);
						}
					}
				}
			}
			
			Criteria cr1 = new Criteria();
			cr1.setAccuracy(Criteria.ACCURACY_COARSE);
			cr1.setCostAllowed(true);

			String pr1;

			// Passing true limits the choice to enabled providers. The coarse and fine criteria
			// may name the same provider.
			pr1=lm.getBestProvider(cr1, true);

			Location unknown_loc1 = lm.getLastKnownLocation(pr1);

			Criteria cr2 = new Criteria();
			cr2.setAccuracy(Criteria.ACCURACY_FINE);
			cr2.setCostAllowed(true);

			String pr2;

			pr2=lm.getBestProvider(cr2, true);

			Location unknown_loc2 = lm.getLastKnownLocation(pr2);
	    	
			if ((unknown_loc1!=null)&&(unknown_loc2!=null)){
				if (unknown_loc2.getTime()>=unknown_loc1.getTime()) bestloc2=unknown_loc2; else bestloc2=unknown_loc1;
			} else {
				if (unknown_loc1!=null) bestloc2=unknown_loc1;
				if (unknown_loc2!=null) bestloc2=unknown_loc2;
			}
			
			// prefer the newer fix unless the older one is more accurate
			if ((bestloc1!=null)&&(bestloc2!=null)){
				// Example: bestloc1 at time 100 with 20 m accuracy and bestloc2 at time 90 with 5
				// m. bestloc1 is newer but less accurate, so finalLoc becomes bestloc2.
				if (bestloc1.getTime()>=bestloc2.getTime()){
					if (bestloc1.getAccuracy()<=bestloc2.getAccuracy()) finalLoc=bestloc1; else  finalLoc=bestloc2;
				} else {
					if (bestloc2.getAccuracy()<=bestloc1.getAccuracy()) finalLoc=bestloc2; else finalLoc=bestloc1;
				}
			} else {
				if (bestloc1!=null) finalLoc = bestloc1;
				if (bestloc2!=null) finalLoc = bestloc2;
			}
	   	
			retLoc = finalLoc;
			return retLoc;
		}catch(Exception e){
			// retLoc is assigned only just before the normal return, so a failure anywhere in the
			// selection returns null.
			Log.e("exc MyLocation",e.getMessage());
			return retLoc;
		}
		

	}

	/**
	 * The callbacks are empty because positions are read by polling getLastKnownLocation.
	 * Registering the listeners keeps the providers producing fixes for that call to return.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
		}
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
		}
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	};

	LocationListener locationListenerPassive = new LocationListener() {
		public void onLocationChanged(Location location) {
		}
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	};
		
	/**
	 * Recounts the satellites that getGpsStatus reports on each status event. If that fails,
	 * sat_count is set to 6. Six is above min_gps_sat_count, so needToStop then treats GPS as
	 * settled.
	 */
	public final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
	@Override
    public void onGpsStatusChanged(int event) {
		try {
           switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                case GpsStatus.GPS_EVENT_STOPPED:
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    break;

                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					GpsStatus status = lm.getGpsStatus(null);
                	Iterable<GpsSatellite> satellites = status.getSatellites();
                    sat_count=0 ;

                    Iterator<GpsSatellite> satI = satellites.iterator();
                   while (satI.hasNext()) {
						GpsSatellite satellite = satI.next();
						Log.i("Satellite", satellite.toString());
						sat_count++;
                    }
                    break;
            }
		} catch(Exception ex) {ex.printStackTrace(); sat_count=6;}
    } 
	           

};	


	/**
	 * Removes the pending runnable and every listener. It does not reset counts, sat_count or
	 * stop, so a later getLocation on this object starts from those values.
	 */
	public void cancelTimer()
	{
		pHandler.removeCallbacks(showTime2);
		lm.removeGpsStatusListener(gpsStatusListener);
		lm.removeUpdates(locationListenerGps);
		lm.removeUpdates(locationListenerNetwork);
		lm.removeUpdates(locationListenerPassive);
	}

	/**
	 * gotLocation can run several times per request: once directly inside getLocation, then from
	 * showTime2 runs on the Handler's thread. The last call comes after the listeners have been
	 * removed.
	 */
	public static abstract class LocationResult2{
		public abstract void gotLocation(Location location);
	}
}
