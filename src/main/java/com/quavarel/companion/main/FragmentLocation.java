/*
 * The tag's location page: the latest location the location service has for the tag's beacon,
 * listed with its station and time, and marked on the domain's floor map.
 */
package com.quavarel.companion.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quavarel.companion.LocationArrayAdapter;
import com.quavarel.companion.LocationName;
import com.quavarel.companion.R;
import com.quavarel.companion.parse.LocationData;
import com.quavarel.companion.parse.Tag;
import com.quavarel.companion.resources.pojo.LocationResult;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the tag_register row for the intent's tag id and checks that the tag has a beacon major
 * and minor. It then asks LocationData for the tag's location and fills the station label, the
 * history list and the map marker from the single response.
 */
public class FragmentLocation extends Fragment {

    String mDeviceId = null;
    TextView tvStation;
    ImageView ivMap;
    ListView lvLocations;
    LocationData locationData;
    /**
     * Backs the list's adapter. It is cleared and refilled in place on each response so the
     * adapter keeps the same list.
     */
    List<LocationName> locList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDeviceId = getActivity().getIntent().getStringExtra("EXTRAS_DEVICE_ID");
        // The views are found through the activity, so their ids must not clash with the other
        // pages shown by that activity.
        tvStation = (TextView) getActivity().findViewById(R.id.textViewLocStation);
        ivMap = (ImageView) getActivity().findViewById(R.id.imageViewLocMap);
        lvLocations = (ListView) getActivity().findViewById(R.id.listViewLocations);
        final LocationArrayAdapter adapter = new LocationArrayAdapter(locList, getActivity());
        lvLocations.setAdapter(adapter);
        // This text stays until a later step replaces it; a failed tag fetch leaves it showing.
        tvStation.setText("Locating...");

        ParseQuery.getQuery("tag_register").getInBackground(mDeviceId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // Also stops when the fragment has detached, because LocationData is built with
                // the activity.
                if (e != null || getActivity() == null)
                    return;
                Tag tag = new Tag(object);
                // With no beacon major and minor there is no beacon id to look up.
                if (TextUtils.isEmpty(tag.Major()) || TextUtils.isEmpty(tag.Minor())) {
                    tvStation.setText("No location data");
                    return;
                }
                // Kept in a field so the response callback can call updateMap on it.
                locationData = new LocationData(tag, getActivity());
                locationData.getLocation(1, new Callback<List<LocationResult>>() {
                    @Override
                    public void onResponse(Call<List<LocationResult>> call, Response<List<LocationResult>> response) {
                        List<LocationResult> results = response.body();
                        // An HTTP error response reaches onResponse with a null body and ends
                        // here, as does an empty list.
                        if (results == null || results.isEmpty()) {
                            tvStation.setText("No location data");
                            return;
                        }
                        // The first result is treated as the latest: its station heads the page,
                        // and its map pointer and coordinates place the marker.
                        LocationResult last = results.get(0);
                        tvStation.setText(last.getStationCommonName());
                        locList.clear();
                        // Every result becomes a history row with its station name and timestamp.
                        for (LocationResult r : results)
                            locList.add(new LocationName(r.getStationCommonName(), 0, r.getTimestamp()));
                        adapter.notifyDataSetChanged();
                        // Places the marker on this page's map image from the latest result.
                        locationData.updateMap(last.getMapPointer(), last.getXCoord(), last.getYCoord(), ivMap);
                    }

                    @Override
                    public void onFailure(Call<List<LocationResult>> call, Throwable t) {
                        // Retrofit reports network errors and unreadable responses here rather
                        // than in onResponse.
                        tvStation.setText("Location service unavailable");
                    }
                });
            }
        });
    }
}
