// Stand-in for Google Maps' SupportMapFragment: an empty view holding a GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap mMap = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Blank view here; the real fragment draws the map.
		return new View(getActivity());
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
