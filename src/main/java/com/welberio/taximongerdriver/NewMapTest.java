/*
 * Shows the test_newmap layout and asks Google Play services whether they are available. addMarker
 * puts two non-draggable markers on a given map, a user icon at the customer position and a taxi
 * icon at the driver position.
 */
package com.welberio.taximongerdriver;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class NewMapTest extends FragmentActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_newmap);
		    
		GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
	}
	
	private void addMarker(GoogleMap GMap, LatLng CoorCust, LatLng CoorDriver)
	{	
		//Customer
        GMap.addMarker(new MarkerOptions().position(CoorCust).draggable(false)
        		.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user)));
        
        //Driver
        GMap.addMarker(new MarkerOptions().position(CoorDriver).draggable(false)
        		.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi)));
	}

}
