/*
 * Shows the domain's floor map and, below it, a list of the stations in pd_register, sorted by
 * their common name and each marked Linked or NOT Linked. The map and the list load independently
 * in the background. showFloorMap is static so that TrackerMap can reuse it for the same layout's
 * image view.
 */
package com.quavarel.companion;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The domain's floor map with its stations and whether each is linked (stations carry no
 * coordinates, so they are listed under the map).
 */
public class StationMap extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		showFloorMap(this, (ImageView) findViewById(R.id.imageViewFloorMap));

		final List<String> rows = new ArrayList<>();
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
		((ListView) findViewById(R.id.listViewMapItems)).setAdapter(adapter);
		ParseQuery<ParseObject> query = ParseQuery.getQuery("pd_register");
		query.orderByAscending("common");
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> stations, ParseException e) {
				// A failed query yields a null list, and the station list then stays empty.
				if (stations == null)
					return;
				for (ParseObject station : stations)
					rows.add(station.getString("common") + " - " + (station.has("isLinked") ? "Linked" : "NOT Linked"));
				// The rows were added to the list the adapter wraps, so this refresh is what makes
				// them appear.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** Shows the domain's floor map (its LocationMap image) in the view. */
	static void showFloorMap(Activity activity, final ImageView view) {
		// Takes the first LocationMap row with no filter. A missing row, a missing map_image or a
		// failed download leaves the view unchanged.
		ParseQuery.getQuery("LocationMap").getFirstInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject map, ParseException e) {
				ParseFile image = map == null ? null : map.getParseFile("map_image");
				if (image != null)
					image.getDataInBackground(new GetDataCallback() {
						@Override
						public void done(byte[] data, ParseException e) {
							if (data != null)
								view.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
						}
					});
			}
		});
	}
}
