/*
 * The tag's overview page: name, control id, registration date and picture of the tag, its latest
 * reading and battery level, and its latest note. The tag id comes from the host activity's
 * intent, and the views are found through the activity like the sibling pages.
 */
package com.quavarel.companion;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quavarel.companion.parse.BeaconData;
import com.quavarel.companion.parse.MeshData;
import com.quavarel.companion.parse.Tag;

import org.json.JSONArray;

/**
 * Fills in over two steps. First the tag_register row is fetched by the intent's tag id. Then
 * showTag starts separate background requests for the picture, the latest note, the reading and
 * the battery, and each one writes its own view when it returns.
 */
public class TagFragHome extends Fragment {

    /**
     * These are the extras the host activity's intent must carry. The name is shown at once, and
     * the id drives every query.
     */
    String mDeviceName = null, mDeviceCid = null, mDeviceId = null;
    ImageView ivImage;
    TextView tvName, tvCid, tvReg, tvReading, tvBatt, tvNote;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_tag_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDeviceName = getActivity().getIntent().getStringExtra("EXTRAS_DEVICE_NAME");
        mDeviceCid = getActivity().getIntent().getStringExtra("EXTRAS_DEVICE_CONTROL_ID");
        mDeviceId = getActivity().getIntent().getStringExtra("EXTRAS_DEVICE_ID");
        // The views are looked up through the activity rather than this fragment's view, so their
        // ids must not clash with those of the sibling pages.
        ivImage = (ImageView) getActivity().findViewById(R.id.imageViewTagHome);
        tvName = (TextView) getActivity().findViewById(R.id.textViewTagHomeName);
        tvCid = (TextView) getActivity().findViewById(R.id.textViewTagHomeCid);
        tvReg = (TextView) getActivity().findViewById(R.id.textViewTagHomeReg);
        tvReading = (TextView) getActivity().findViewById(R.id.textViewTagHomeReading);
        tvBatt = (TextView) getActivity().findViewById(R.id.textViewTagHomeBatt);
        tvNote = (TextView) getActivity().findViewById(R.id.textViewTagHomeNote);
        // The name comes from the intent and is shown before any data arrives.
        tvName.setText(mDeviceName);

        ParseQuery.getQuery("tag_register").getInBackground(mDeviceId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // A failed fetch leaves every field except the name blank.
                if (e == null)
                    showTag(new Tag(object));
            }
        });
    }

    private void showTag(Tag tag) {
        tvCid.setText("Control ID: " + tag.controlId());
        tvReg.setText("Registered: " + tag.createdAt());
        tag.getProfileImage(new GetDataCallback() {
            @Override
            public void done(byte[] bytes, ParseException e) {
                if (bytes != null)
                    ivImage.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            }
        }, null);
        tag.getNotes(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject note, ParseException e) {
                // With no note, the note view keeps whatever text the layout gave it.
                if (note == null)
                    return;
                ParseObject user = note.getParseObject("user");
                // Wrapping the note row in a Tag reuses Tag's createdAt formatting for the note's
                // time. The author is appended only when the note has a user pointer.
                tvNote.setText("Latest note: " + note.getString("note") + "\n" + new Tag(note).createdAt()
                        + (user != null ? " by " + user.getString("firstname") + " " + user.getString("lastname") : ""));
            }
        });

        if (tag.isBeacon()) {
            final BeaconData beaconData = new BeaconData(tag);
            // A beacon without a uuid gets no reading and no battery level.
            if (beaconData.uuid == null)
                return;
            // A pressure sensor is recognised by the beacon type appearing inside the uuid; every
            // other beacon is read as a temperature sensor.
            if (beaconData.uuid.contains(ParseUtils.BeaconType.PRESSURE_SENSOR)) {
                beaconData.getLastPressureData(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject row, ParseException e) {
                        // The value is stored in tenths of a psi, so a stored 1473 shows as
                        // "Pressure: 147.3 psi".
                        if (row != null)
                            tvReading.setText("Pressure: " + value(row, 0) / 10.0 + " psi");
                    }
                });
            } else {
                beaconData.getLastTempData(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject row, ParseException e) {
                        // The value is stored in hundredths of a degree, so 2150 becomes 21.5
                        // before conversion. getActivity() is passed to toTempString, so the
                        // update is skipped once the fragment has detached.
                        if (row != null && getActivity() != null)
                            tvReading.setText("Temperature: " + ParseUtils.toTempString(value(row, 0) / 100.0, getActivity()));
                    }
                });
            }
            beaconData.getLastBattData(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject row, ParseException e) {
                    // readings of types "5" and "6" carry the battery after the measurement
                    if (row != null) {
                        String type = row.getString("type");
                        // For example, type "5" with value [2150, 87] shows battery 87, while
                        // other types read index 0. The int cast drops any fraction.
                        int index = type != null && (type.contains("5") || type.contains("6")) ? 1 : 0;
                        tvBatt.setText("Battery Level: " + (int) value(row, index) + " %");
                    }
                }
            });
        } else {
            // Mesh tags are read through MeshData, whose rows store their value as text rather
            // than as an array.
            MeshData meshData = new MeshData(tag);
            meshData.getLastEnvironmentData(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject row, ParseException e) {
                    // Stops when there is no row or when the fragment has left its activity, which
                    // toTempString is given.
                    if (row == null || getActivity() == null)
                        return;
                    // "[t*100,h*10(,p)]"
                    String raw = row.getString("value");
                    // Takes the text between the first "[" and "]" and splits it on commas. For
                    // example, "[2150,455,1013]" shows 21.5 degrees, 45.5% humidity and 1013 mBar.
                    String[] values = raw.substring(raw.indexOf("[") + 1, raw.indexOf("]")).split(",");
                    StringBuilder sb = new StringBuilder("Temperature: "
                            + ParseUtils.toTempString(Double.parseDouble(values[0]) / 100.0, getActivity()));
                    // Humidity and pressure are added only when the row has that many values.
                    // Pressure is shown exactly as stored.
                    if (values.length > 1)
                        sb.append("\nHumidity: " + Double.parseDouble(values[1]) / 10.0 + "%");
                    if (values.length > 2)
                        sb.append("\nPressure: " + values[2] + " mBar");
                    tvReading.setText(sb.toString());
                }
            });
            meshData.getLastBattData(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject row, ParseException e) {
                    // The mesh battery value is shown as stored, with no scaling.
                    if (row != null)
                        tvBatt.setText("Battery Level: " + row.getString("value") + " %");
                }
            });
        }
    }

    /** The number at index of a BeaconData row's value array, 0 when it has none. */
    private static double value(ParseObject row, int index) {
        JSONArray arr = row.getJSONArray("value");
        // optDouble falls back to 0 for a missing or non-numeric entry, so a short array shows 0
        // instead of failing.
        return arr == null ? 0 : arr.optDouble(index, 0);
    }
}
