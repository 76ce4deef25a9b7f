/*
 * The tag's motion page: its latest ACCEL_XYZ reading, "[x,y,z]", turned into a position by
 * AccelCalc, with the time of the reading.
 */
package com.quavarel.companion;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;

/**
 * Reads the tag id from the host activity's intent and fetches that tag's newest ACCEL_XYZ row
 * from tag_log. It shows the orientation AccelCalc derives from the row's three axes, together
 * with the time of the reading.
 */
public class TagFragWatchdog extends Fragment {

    String mDeviceId = null;
    TextView tvPosition, tvTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_tag_watchdog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDeviceId = getActivity().getIntent().getStringExtra("EXTRAS_DEVICE_ID");
        // These views are found through the activity, as on the other tag pages, so their ids must
        // be unique across those pages.
        tvPosition = (TextView) getActivity().findViewById(R.id.textViewWatchdogPos);
        tvTime = (TextView) getActivity().findViewById(R.id.textViewWatchdogTime);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("tag_log");
        // The pointers are built from ids alone, so neither the tag nor the data type has to be
        // fetched before the query.
        query.whereEqualTo("tag", ParseObject.createWithoutData("tag_register", mDeviceId));
        query.whereEqualTo("type", ParseObject.createWithoutData("DataType", ParseUtils.DataType.ACCEL_XYZ));
        // Sorting newest first makes getFirstInBackground return the latest reading.
        query.orderByDescending("createdAt");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject row, ParseException e) {
                // When there is no row, or the query fails, only a message is shown and the time
                // stays blank.
                if (row == null) {
                    tvPosition.setText("No motion data");
                    return;
                }
                String raw = row.getString("value");
                // Splits the text between the brackets on commas: "[12, -3, 1010]" becomes 12, -3
                // and 1010 after trimming. Each part must parse as an integer.
                String[] xyz = raw.substring(raw.indexOf("[") + 1, raw.indexOf("]")).split(",");
                String position = AccelCalc.calcOrientation(Integer.parseInt(xyz[0].trim()),
                        Integer.parseInt(xyz[1].trim()), Integer.parseInt(xyz[2].trim()));
                // AccelCalc may return null, which is shown as "Unknown position".
                tvPosition.setText(position != null ? position : "Unknown position");
                // Formats the row's creation time as hour, minutes, AM/PM, weekday and
                // month/day/two-digit year, in the device's default locale and time zone.
                tvTime.setText(new SimpleDateFormat("h:mm a EEE M/d/yy").format(row.getCreatedAt()));
            }
        });
    }
}
