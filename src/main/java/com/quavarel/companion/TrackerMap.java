/*
 * Reuses the station map layout: it shows the floor map through StationMap.showFloorMap and hides
 * the station list. For each tag whose bUuid points at the tracker beacon type, it adds a name
 * label and a hidden marker image. Each tag then asks the location service, through its own
 * LocationData, for its latest location. A result appends the station name to that tag's label and
 * has LocationData place the tag's marker on the map.
 */
package com.quavarel.companion;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quavarel.companion.parse.LocationData;
import com.quavarel.companion.parse.Tag;
import com.quavarel.companion.resources.pojo.LocationResult;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The domain's floor map, and each beacon tracker's latest position marked on it by the location
 * service.
 */
public class TrackerMap extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		StationMap.showFloorMap(this, (ImageView) findViewById(R.id.imageViewFloorMap));
		// The layout is shared with StationMap, whose station list is not used here.
		findViewById(R.id.listViewMapItems).setVisibility(View.GONE);
		final LinearLayout trackers = (LinearLayout) findViewById(R.id.linearLayoutMapTrackers);

		ParseQuery<ParseObject> query = ParseQuery.getQuery("tag_register");
		query.whereEqualTo("bUuid", ParseObject.createWithoutData("BeaconUUID", ParseUtils.BeaconType.TRACKER));
		query.orderByAscending("common");
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> tags, ParseException e) {
				// A failed query adds no trackers.
				if (tags == null)
					return;
				for (ParseObject tag : tags) {
					final TextView name = new TextView(TrackerMap.this);
					name.setText(tag.getString("common"));
					final ImageView mark = new ImageView(TrackerMap.this);
					// The marker starts hidden and is afterwards handed only to updateMap, so a
					// tracker without a location shows just its name.
					mark.setVisibility(View.GONE);
					trackers.addView(name);
					trackers.addView(mark);
					final LocationData locationData = new LocationData(new Tag(tag), TrackerMap.this);
					// Each tag sends its own request, so the labels fill in in whatever order the
					// responses arrive.
					locationData.getLocation(1, new Callback<List<LocationResult>>() {
						@Override
						public void onResponse(Call<List<LocationResult>> call, Response<List<LocationResult>> response) {
							List<LocationResult> results = response.body();
							if (results == null || results.isEmpty())
								return;
							// The first result is taken as the latest; its station is appended to
							// the label and its map pointer and coordinates place the marker.
							LocationResult last = results.get(0);
							name.append(": " + last.getStationCommonName());
							locationData.updateMap(last.getMapPointer(), last.getXCoord(), last.getYCoord(), mark);
						}

						// A failed request leaves the label showing the bare name.
						@Override
						public void onFailure(Call<List<LocationResult>> call, Throwable t) {
						}
					});
				}
			}
		});
	}
}
