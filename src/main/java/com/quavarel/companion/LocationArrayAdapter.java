/*
 * Binds each LocationName in the list to a row of the location_items layout, showing its location
 * text, its last-update text and a signal label derived from its RSSI. getView reuses recycled
 * rows through a LocationHolder stored as the row's tag, so the three TextView lookups happen only
 * when a row is first inflated. The adapter reads the same List it was given, and clearList
 * empties that list in place.
 */
package com.quavarel.companion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;


public class LocationArrayAdapter extends ArrayAdapter<LocationName> {
	
	private List<LocationName> locList;
	private LocationHolder fHolder;
	private Context context;
	private int pos;

	public LocationArrayAdapter(List<LocationName> locList, Context ctx) {

		super(ctx, R.layout.tag_items, locList);

		this.locList = locList;
		this.context = ctx;
	}

	@Override
	public int getCount() {
		return this.locList.size();
	}

	@Override
	public LocationName getItem(int position) {
		return this.locList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is the item's hashCode, so two items with equal hash codes report the same ID.
		LocationName tLocationName = this.locList.get(position);
		return tLocationName.hashCode();
	}
	
	public void clearList()
	{
	 this.locList.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		pos = position;
		// A new holder is built on every call but is kept only for freshly inflated rows; a
		// recycled row replaces it with the holder already in its tag.
		LocationHolder holder = new LocationHolder();
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			v = inflater.inflate(R.layout.location_items, null);

			TextView tvLocationV = (TextView) v.findViewById(R.id.textViewLoc);
			TextView tvDateV = (TextView) v.findViewById(R.id.textViewDate);
			TextView tvProxV = (TextView) v.findViewById(R.id.textViewProx);

			holder.LocationView = tvLocationV;
			holder.DateView = tvDateV;
			holder.ProxView = tvProxV;
			
			v.setTag(holder);
		} else {
			holder = (LocationHolder) v.getTag();
		}

		fHolder = holder;
		LocationName p = this.locList.get(position);
		int rssi = p.getRssi();
		String prox = "Undetermined";
		
		// Worked values: 0 gives a blank label, -45 Strong, -50 and -70 Medium, -71 and -80 Weak,
		// -81 Very Weak.
		if (rssi == 0) prox = "";
		else if (rssi > -50) prox = "Strong Signal"; 
		else if ((rssi < -49) && (rssi > - 71)) prox = "Medium Signal";
		else if ((rssi < -70) && (rssi > - 81)) prox = "Weak Signal";
		else if (rssi < -80) prox = "Very Weak Signal";
		
		fHolder.LocationView.setText(p.getLocation());
		fHolder.ProxView.setText(prox);
		fHolder.DateView.setText(p.getLastUpdate());

		return v;

	}

	private static class LocationHolder {		
		public TextView LocationView;
		public TextView DateView;
		public TextView ProxView;
		
	}

}
