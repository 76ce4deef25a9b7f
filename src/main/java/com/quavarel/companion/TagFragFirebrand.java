/*
 * Shows one day of a tag's environmental readings as up to three line charts (temperature,
 * humidity, pressure) and a Low/High/Average summary grid. When the view is created it reads the
 * device ids from the hosting activity's intent, looks up the tag's newest record to seed the
 * default day, loads the alert thresholds, and then calls fillData. fillData resets the shared
 * lists, looks the tag up again, and picks a backend class and record type from the tag's flags.
 * It then fetches the records between calStart and calEnd, and on the last record of each result
 * it builds the charts and the grid. Picking a day in the options-menu date dialog moves the
 * calendars and reloads through fillData.
 */
package com.quavarel.companion;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Views, value lists and calendars are all fields so that the nested Parse callbacks and chart
 * listeners can reach them. Every background callback writes into the same lists, and fillData
 * empties those lists before each load.
 */
public class TagFragFirebrand extends Fragment {
    /**
     * Receives the time and value of a tapped chart point, and also the no-data message.
     */
    private TextView tvDataPoint;
    private TextView tvTempAvg;
    private TextView tvTempHL;
    private TextView tvHumi1;
    private TextView tvHumi2;
    private TextView tvHumiAvg;
    private TextView tvHumiHL;
    /**
     * Expand toggles for the three chart panels. Their click listeners are installed only once the
     * matching chart has received data.
     */
    private Button bTemp;
    private Button bHumi;
    private Button bPres;
    /**
     * Re-found through the activity on every fillData call rather than kept from onCreateView.
     * Before fillData clears it, tempGraph is checked for null.
     */
    private LineChart tempGraph;
    private LineChart humiGraph;
    private LineChart presGraph;
    /**
     * Summary table. Row 0 holds the headers. Rows 2, 3 and 4 hold temperature, humidity and
     * pressure, and columns 1 to 3 hold low, high and average.
     */
    private GridLayout gLayout;
    /**
     * Panels wrapping each chart. A result callback makes a panel visible once its value list has
     * data, and an expand button hides the other two panels.
     */
    private LinearLayout llTemp;
    private LinearLayout llHumi;
    private LinearLayout llPres;
    /**
     * Alert thresholds as strings, filled by the tags_alert query in onViewCreated. Temperature
     * values are run through ParseUtils.toTemp so they sit on the same scale as the plotted
     * temperatures, while humidity values stay as stored. They remain null when no matching alert
     * row exists, and each is read back with Float.valueOf when its limit line is drawn.
     */
    String tempThresHigh = null;
    String tempThresLow = null;
    String humiThresHigh = null;
    String humiThresLow = null;
    /**
     * Temperature chart entries. Each Entry's x index is the record's position j in its result
     * list, which is also that record's index in timeDbl.
     */
    ArrayList<Entry> valsComp1 = new ArrayList<>();
    /**
     * Humidity chart entries. Their x indexes are shared with timeDbl in the same way.
     */
    ArrayList<Entry> valsComp2 = new ArrayList<>();
    /**
     * Pressure chart entries. Only readings above zero are added, so some x indexes can be missing
     * while timeDbl still has a label for every record.
     */
    ArrayList<Entry> valsComp3 = new ArrayList<>();
    /**
     * X-axis labels, one per record in result order. Every chart's LineData uses this list, and
     * the point-selection listeners index it with Entry.getXIndex().
     */
    ArrayList<String> timeDbl = new ArrayList<>();
    /**
     * Raw value lists kept alongside the chart entries. They feed Collections.min, Collections.max
     * and calculateAverage for the summary grid.
     */
    ArrayList<Double> humiDbl = new ArrayList<>();
    ArrayList<Double> tempDbl = new ArrayList<>();
    ArrayList<Double> presDbl = new ArrayList<>();
    /**
     * Expansion state of each panel's toggle; true means the other two panels are hidden. fillData
     * does not reset these, so the state carries over to a newly picked day.
     */
    boolean expTemp = false;
    boolean expHumi = false;
    boolean expPres = false;
    /**
     * The name and ids come from intent extras set by the hosting activity. mDeviceId is the
     * tag_register object id used by every query. mDomainId is read from shared preferences.
     */
    String mDeviceName = null;
    String mDeviceCid = null;
    String mDeviceId = null;
    String mDomainId = null;
    /**
     * Unit label appended to temperatures in the grid and in the point text. Each processed record
     * sets it again from the temp_pref setting.
     */
    String finalTempUnit = "°C";
    /**
     * Set when any pressure reading above zero is seen. It decides whether a pressure data set is
     * built, and in the tag_log path whether the pressure grid row is added.
     */
    boolean hasPressure = false;
    /**
     * Date dialog opened from the menu item. It is built anew on each tap, so it always opens on
     * the current dateStart.
     */
    DatePickerDialog dpDiag;
    boolean isDatePicked;

    /**
     * Day shown in the menu title. Only its date part is formatted, so clearing HOUR rather than
     * HOUR_OF_DAY on it does not change the title.
     */
    Calendar dateStart = Calendar.getInstance();

    /**
     * Query window. Records whose createdAt is strictly after calStart and strictly before calEnd
     * are loaded, and both calendars are kept at midnight.
     */
    Calendar calStart = Calendar.getInstance();
    /**
     * Starts as the current moment and is moved to midnight one day after calStart wherever the
     * window is set. Its year and month are only set in the date listener.
     */
    Calendar calEnd = Calendar.getInstance();

    /**
     * Starts two independent background loads, then calls fillData straight away. fillData does
     * not wait for either load. The calendars are read only later, inside fillData's own
     * callbacks.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for the fragment and the date item never
        // appears.
        setHasOptionsMenu(true);

        //if start and end date is not picked, by default it's today's date
        Intent intent = getActivity().getIntent();

        // If an extra is missing its field is null. mDeviceId is passed below as a Parse object
        // id.
        mDeviceName = intent.getStringExtra("EXTRAS_DEVICE_NAME");
        mDeviceCid = intent.getStringExtra("EXTRAS_DEVICE_CONTROL_ID");
        mDeviceId = intent.getStringExtra("EXTRAS_DEVICE_ID");
        mDomainId = SharedPrefUtil.getPref("domainId", view.getContext());

        Log.d("getChart", "querying...");
        // Creates a pointer holding only the id. fetchInBackground then loads its fields so that
        // isBeacon, bUuid and tp_version can be read.
        ParseObject tag_register = ParseObject.createWithoutData("tag_register", mDeviceId);
        tag_register.fetchInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject tag, ParseException e) {
                // If the fetch fails, tag is null and the default day keeps its initial value.
                if (tag != null) {

                    // success
                    final ParseQuery<ParseObject> dataQuery;

                    // Picks the backend class. Tags that carry an isBeacon field read BeaconData,
                    // and all others read tag_log.
                    if (tag.has("isBeacon")) {

                        // BeaconData is chosen even when isBeacon is false. In that case no type
                        // filter is added, and the newest row of any type decides the day.
                        dataQuery = ParseQuery.getQuery("BeaconData");
                        if (tag.getBoolean("isBeacon")) {
                            // The bUuid pointer's object id is compared with the
                            // ParseUtils.BeaconType constants to choose the record type.
                            if (tag.getParseObject("bUuid").getObjectId().contains(ParseUtils.BeaconType.TEMP_PROBE)) {
                                try {
                                    int version = tag.getInt("tp_version");
                                    // A tp_version of 1 selects type "1", and any other value
                                    // selects type "6".
                                    if (version == 1) {
                                        dataQuery.whereEqualTo("type", "1");
                                    } else {
                                        dataQuery.whereEqualTo("type", "6");
                                    }
                                } catch (NullPointerException ex) {
                                    // If reading the version throws a NullPointerException, type
                                    // "6" is used, the same as for any version other than 1.
                                    dataQuery.whereEqualTo("type", "6");
                                }
                            } else if (tag.getParseObject("bUuid").getObjectId().contains(ParseUtils.BeaconType.PRESSURE_SENSOR)) {
                                // Pressure-sensor beacons use type "5". A beacon matching neither
                                // constant gets no type filter.
                                dataQuery.whereEqualTo("type", "5");
                            }
                        }
                    } else {
                        dataQuery = ParseQuery.getQuery("tag_log");
                    }


                    // The tag filter and descending createdAt together make getFirst return this
                    // tag's single newest record.
                    dataQuery.whereEqualTo("tag", tag);
                    dataQuery.orderByDescending("createdAt");

                    // If nothing matches, parseObject is null and none of the calendars change.
                    dataQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject parseObject, ParseException e) {
                            if (parseObject != null) {
                                Log.d("getFirst", "got first data");
                                Date lastDate = parseObject.getCreatedAt();

                                // dateStart takes the newest record's date for the menu title.
                                dateStart.setTime(lastDate);
                                dateStart.set(Calendar.HOUR, 0);
                                dateStart.set(Calendar.MINUTE, 0);
                                dateStart.set(Calendar.SECOND, 0);
                                dateStart.set(Calendar.MILLISECOND, 0);

                                // calStart becomes midnight at the start of that record's day,
                                // using the 24-hour field so the time of day is fully cleared.
                                calStart.setTime(lastDate);
                                calStart.set(Calendar.HOUR_OF_DAY, 0);
                                calStart.set(Calendar.MINUTE, 0);
                                calStart.set(Calendar.SECOND, 0);
                                calStart.set(Calendar.MILLISECOND, 0);

                                // Only the day field is copied; calEnd keeps its own year and
                                // month from when it was created. Calendar is lenient by default,
                                // so day 31 + 1 rolls over to day 1 of the following month.
                                calEnd.set(Calendar.DAY_OF_MONTH, calStart.get(Calendar.DAY_OF_MONTH) + 1);
                                calEnd.set(Calendar.HOUR_OF_DAY, 0);
                                calEnd.set(Calendar.MINUTE, 0);
                                calEnd.set(Calendar.SECOND, 0);
                                calEnd.set(Calendar.MILLISECOND, 0);
                                // Rebuilds the menu so the title shows the new dateStart. No data
                                // is reloaded here.
                                getActivity().invalidateOptionsMenu();
                            }
                        }
                    });
                }


            }
        });

        // Loads every alert row that points at this tag. The tag is matched through a pointer
        // built from mDeviceId alone.
        ParseQuery<ParseObject> alertQuery = new ParseQuery<>("tags_alert");
        ParseObject obj = ParseObject.createWithoutData("tag_register", mDeviceId);
        alertQuery.whereEqualTo("tag", obj);
        alertQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                // If rows share a type, the one processed last overwrites the values from earlier
                // ones.
                if (parseObjects != null) {
                    for (int i = 0; i < parseObjects.size(); i++) {
                        // Each alert row needs its type pointer; its object id decides whether the
                        // row is a temperature or a humidity alert.
                        String type = parseObjects.get(i).getParseObject("type").getObjectId();
                        // A row whose type id contains this literal fills the temperature
                        // thresholds.
                        if (type.contains("Xq2ZNhTo02")) {
                            // The number goes Double to String to Double so it can pass through
                            // ParseUtils.toTemp, then back to String. For example, a stored high
                            // of 30.0 first becomes "30.0".
                            tempThresHigh = parseObjects.get(i).getDouble("high") + "";
                            tempThresHigh = ParseUtils.toTemp(Double.parseDouble(tempThresHigh), getActivity()) + "";

                            // The low threshold goes through the same round trip and conversion as
                            // the high one.
                            tempThresLow = parseObjects.get(i).getDouble("low") + "";
                            tempThresLow = ParseUtils.toTemp(Double.parseDouble(tempThresLow), getActivity()) + "";
                        } else if (type.contains("wA74AbEedk")) {
                            // Humidity thresholds are kept as stored, without unit conversion.
                            humiThresHigh = parseObjects.get(i).getDouble("high") + "";
                            humiThresLow = parseObjects.get(i).getDouble("low") + "";
                        }
                    }
                }
            }
        });
        // Runs synchronously, before either background callback above has returned.
        fillData();
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_tag_frag_firebrand, container, false);
    }

    /**
     * Formats pressure values as whole numbers with grouping separators. The pattern "###,###,##0"
     * has no fraction digits, so 1013.4 shows as "1,013" and 1013.6 as "1,014". It is used for the
     * pressure axis labels and the pressure data set in the tag_log path.
     */
    public class MyValueFormatter implements ValueFormatter {
        private DecimalFormat mFormat;

        public MyValueFormatter() {
            // One formatter instance is reused for every value passed to getFormattedValue.
            mFormat = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getFormattedValue(float value) {
            // DecimalFormat rounds half-even by default, so 1012.5 gives "1,012". The grouping
            // character follows the default locale.
            return mFormat.format(value);
        }

    }

    /**
     * Replaces any existing items with menu_firebrand and sets the date item's title from
     * dateStart.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removing all items first keeps entries from an earlier inflate from being duplicated.
        menu.clear();
        inflater.inflate(R.menu.menu_firebrand, menu);

        // Produces a two-digit month, two-digit day and four-digit year, in the default time zone.
        SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd-yyyy");
        String time = timeFormat.format(dateStart.getTime());

        // The title is the only place the chosen day is shown. It is refreshed through
        // invalidateOptionsMenu whenever dateStart changes.
        menu.findItem(R.id.action_start_date).setTitle("SET DAY: " + time);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the start-date item is handled here. Every item, handled or not, still reaches the
        // superclass call.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_start_date:
                // The dialog opens on dateStart and reports back to dStart. Calendar.MONTH and the
                // dialog both count months from 0, so no adjustment is needed.
                dpDiag = new DatePickerDialog(getActivity(), dStart, dateStart.get(Calendar.YEAR), dateStart.get(Calendar.MONTH), dateStart.get(Calendar.DAY_OF_MONTH));
                dpDiag.show();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the user confirms a day. It moves dateStart, calStart and calEnd to that day,
     * refreshes the menu title and reloads through fillData. All three calendars are set before
     * fillData runs so that its queries see the new window.
     */
    DatePickerDialog.OnDateSetListener dStart = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, the same as Calendar.MONTH.
            dateStart.set(Calendar.YEAR, year);
            dateStart.set(Calendar.MONTH, monthOfYear);
            dateStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            dateStart.set(Calendar.HOUR, 0);
            dateStart.set(Calendar.MINUTE, 0);
            dateStart.set(Calendar.SECOND, 0);
            dateStart.set(Calendar.MILLISECOND, 0);

            // Year and month are set on calStart explicitly because the chosen day may lie in a
            // different month than its previous value.
            calStart.set(Calendar.YEAR, year);
            calStart.set(Calendar.MONTH, monthOfYear);
            calStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            calStart.set(Calendar.HOUR_OF_DAY, 0);
            calStart.set(Calendar.MINUTE, 0);
            calStart.set(Calendar.SECOND, 0);
            calStart.set(Calendar.MILLISECOND, 0);

            // calEnd gets the same year and month first, so that adding one day below counts from
            // the chosen date.
            calEnd.set(Calendar.YEAR, year);
            calEnd.set(Calendar.MONTH, monthOfYear);
            // Lenient Calendar turns day 30 + 1 of a 30-day month into day 1 of the next month, so
            // the window is always exactly one day.
            calEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth + 1);
            calEnd.set(Calendar.HOUR_OF_DAY, 0);
            calEnd.set(Calendar.MINUTE, 0);
            calEnd.set(Calendar.SECOND, 0);
            calEnd.set(Calendar.MILLISECOND, 0);

            Log.d("date", calStart.getTime().toString());
            getActivity().invalidateOptionsMenu();
            // fillData computes calEnd from calStart again and gets the same result, since the
            // year and month were already set here.
            fillData();
        }
    };

    /**
     * Reloads everything for the day held in calStart. It re-finds the views, rebuilds the grid
     * header, moves both calendars to midnight and empties the shared lists. It then looks the tag
     * up and starts the record queries that fit its flags. Everything after the tag lookup runs in
     * background callbacks, so this method returns before any chart is drawn.
     */
    private void fillData() {
        // Views are looked up through the activity, not the fragment's own view, so the layout
        // must already be part of the activity's view hierarchy.
        tempGraph = (LineChart) getActivity().findViewById(R.id.tempChart);
        humiGraph = (LineChart) getActivity().findViewById(R.id.humiChart);
        presGraph = (LineChart) getActivity().findViewById(R.id.presChart);
        tvDataPoint = (TextView) getActivity().findViewById(R.id.textViewDataPoint);
        gLayout = (GridLayout) getActivity().findViewById(R.id.gridLayoutDesc);

        llTemp = (LinearLayout) getActivity().findViewById(R.id.linearLayoutTemp);
        llHumi = (LinearLayout) getActivity().findViewById(R.id.linearLayoutHumi);
        llPres = (LinearLayout) getActivity().findViewById(R.id.linearLayoutPres);

        bHumi = (Button) getActivity().findViewById(R.id.buttonExpHumi);
        bTemp = (Button) getActivity().findViewById(R.id.buttonExpTemp);
        bPres = (Button) getActivity().findViewById(R.id.buttonExpPres);

        // Clears the grid so a reload starts from an empty table. The header row is added next,
        // and the result callbacks add the data rows.
        gLayout.removeAllViews();
        // Empty cell at row 0, column 0, so the headers line up over columns 1 to 3.
        TextView tv = new TextView(getActivity());
        tv.setGravity(Gravity.FILL);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        tv.setLayoutParams(params);
        tv.setText("");
        // Row 0, column 0, baseline alignment for both row and column.
        GridLayout.LayoutParams gridParam = new GridLayout.LayoutParams(
                GridLayout.spec(0, GridLayout.BASELINE),
                GridLayout.spec(0, GridLayout.BASELINE));
        gLayout.addView(tv, gridParam);
        tv = new TextView(getActivity());
        TableLayout.LayoutParams p = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        tv.setLayoutParams(p);
        tv.setGravity(4);
        // Header cells: Low in column 1, High in column 2 and Average in column 3, the same
        // columns every data row uses.
        tv.setText("Low");
        GridLayout.LayoutParams gridParam1 = new GridLayout.LayoutParams(
                GridLayout.spec(0, GridLayout.BASELINE),
                GridLayout.spec(1, GridLayout.BASELINE));
        gridParam1.setGravity(Gravity.CENTER);
        gLayout.addView(tv, gridParam1);
        TextView tv2 = new TextView(getActivity());
        TableLayout.LayoutParams p2 = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        tv2.setLayoutParams(p2);
        tv2.setGravity(4);
        tv2.setText("High");
        GridLayout.LayoutParams gridParam2 = new GridLayout.LayoutParams(
                GridLayout.spec(0, GridLayout.BASELINE),
                GridLayout.spec(2, GridLayout.BASELINE));
        gridParam2.setGravity(Gravity.CENTER);
        gLayout.addView(tv2, gridParam2);
        TextView tv3 = new TextView(getActivity());
        TableLayout.LayoutParams p3 = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        tv3.setLayoutParams(p3);
        tv3.setGravity(4);
        tv3.setText("Average");
        GridLayout.LayoutParams gridParam3 = new GridLayout.LayoutParams(GridLayout.spec(0, GridLayout.BASELINE),
                GridLayout.spec(3, GridLayout.BASELINE));
        gridParam3.setGravity(Gravity.CENTER);
        // The header row is complete at this point; the data rows go in rows 2 to 4.
        gLayout.addView(tv3, gridParam3);

        //filter

        calStart.set(Calendar.HOUR_OF_DAY, 0);
        calStart.set(Calendar.MINUTE, 0);
        calStart.set(Calendar.SECOND, 0);
        calStart.set(Calendar.MILLISECOND, 0);

        // Keeps the window one day long. For calStart at midnight on day 14, calEnd becomes
        // midnight on day 15, in calEnd's current month and year.
        calEnd.set(Calendar.DAY_OF_MONTH, calStart.get(Calendar.DAY_OF_MONTH) + 1);
        calEnd.set(Calendar.HOUR_OF_DAY, 0);
        calEnd.set(Calendar.MINUTE, 0);
        calEnd.set(Calendar.SECOND, 0);
        calEnd.set(Calendar.MILLISECOND, 0);

        // Emptied before every load so a new day does not add to the previous day's points. The
        // thresholds and expand flags are left as they are.
        valsComp1.clear();
        valsComp2.clear();
        valsComp3.clear();
        // Reset so a day without pressure does not keep the pressure set from an earlier day.
        hasPressure = false;
        tempDbl.clear();
        humiDbl.clear();
        presDbl.clear();
        timeDbl.clear();
        // Clearing removes the previous day's data from the charts while the new query is
        // running.
        if (tempGraph != null) {
            tempGraph.clear();
        }
        if (humiGraph != null) {
            humiGraph.clear();
        }
        if (presGraph != null) {
            presGraph.clear();
        }

        Log.d("getChart", "processing...");
        // Looks the tag up by objectId. Its isBeacon, bUuid, tp_version and isTempProbe fields
        // decide which record queries run.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tag_register");
        query.whereEqualTo("objectId", mDeviceId);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject parseObject, ParseException e) {
                if (parseObject == null) {
                    Log.d("getChart", e.getMessage());
                    return;
                }

                ParseQuery<ParseObject> query;
                // For beacon tags, the bUuid object id decides the query. The two literal ids
                // checked below select the temperature-probe path and the pressure path, and any
                // other beacon skips both.
                if (parseObject.getBoolean("isBeacon")) {
                    String typeId = parseObject.getParseObject("bUuid").getObjectId();
                    if (typeId.contains("TJHJ70JL5H")) {
                        query = new ParseQuery<>("BeaconData");
                        // Same version rule as in onViewCreated: version 1 reads type "1", and
                        // anything else reads type "6".
                        if (parseObject.getInt("tp_version") == 1) {
                            query.whereEqualTo("type", "1");
                        } else {
                            query.whereEqualTo("type", "6");
                        }
                        query.whereEqualTo("tag", parseObject);
                        // Both bounds are exclusive and are read when this callback runs, which
                        // may be after other callbacks have moved calStart.
                        query.whereGreaterThan("createdAt", calStart.getTime());
                        query.whereLessThan("createdAt", calEnd.getTime());
                        // Ascending order makes position j in the result the chronological index
                        // used for both the entries and timeDbl.
                        query.orderByAscending("createdAt");

                        // At most 5000 rows are returned; with ascending order, a day with more
                        // records keeps only its earliest 5000.
                        query.setLimit(5000);
                        query.findInBackground(new FindCallback<ParseObject>() {
                            public void done(List<ParseObject> obj, ParseException e) {
                                // On an error nothing is appended and no chart is rebuilt. An
                                // empty result skips the loop too, so the grid keeps only its
                                // header row.
                                if (e == null) {
                                    for (int j = 0; j < obj.size(); j++) {
                                        // The value field is read as a JSON array, and its first
                                        // element is the raw temperature.
                                        JSONArray arr = obj.get(j).getJSONArray("value");
                                        String tempHumiStr = obj.get(j).getString("value");

                                        String temp = null;
                                        try {
                                            temp = arr.getString(0);
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                            // A bad value ends the whole callback. Later records
                                            // are not read and no chart is built for this load.
                                            return;
                                        }
                                        String humi = null;
                                        String pressure = null;
                                        int humiFlag = 0;
                                        int pressFlag = 0;
                                        // The stored number is divided by 100, so "2345" becomes
                                        // 23.45, which is then passed to ParseUtils.toTemp.
                                        Double dbTmp = (Double.valueOf(temp)) / 100;

                                        String tempUnit;
                                        // The unit label follows the temp_pref setting, with true
                                        // meaning °F. It is read again for every record, and the
                                        // labels use the value left after the last one.
                                        if ((boolean) SettingsActivity.getPref("temp_pref", "boolean", getActivity())) {
                                            tempUnit = "°F";
                                            finalTempUnit = tempUnit;
                                        } else {
                                            tempUnit = "°C";
                                            finalTempUnit = tempUnit;
                                        }
                                        // The converted value goes both into tempDbl for the
                                        // summary and into an Entry at x index j for the chart.
                                        tempDbl.add(ParseUtils.toTemp(dbTmp, getActivity()));
                                        Entry tmp = new Entry((float) ParseUtils.toTemp(dbTmp, getActivity()), j);
                                        valsComp1.add(tmp);

                                        Date date = obj.get(j).getCreatedAt();
                                        // "hh:mm:ss a" gives a 12-hour time with an AM/PM marker
                                        // in the default time zone, for example 02:05:09 PM.
                                        // Exactly one label is added per record, which keeps
                                        // timeDbl index j matched with x index j.
                                        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
                                        String time = timeFormat.format(date);
                                        timeDbl.add(time);



                                        if (pressFlag != 0) {
                                            Double presVal = Double.parseDouble(pressure);
                                            if (presVal > 0) {
                                                hasPressure = true;
                                                presDbl.add(presVal);
                                                Entry press = new Entry(Float.valueOf(pressure), j);
                                                valsComp3.add(press);
                                            }
                                        }
                                        if (humiFlag != 0) {
                                            humiDbl.add(Double.parseDouble(humi) / 10);
                                            Entry hum = new Entry(Float.valueOf(humi) / 10, j);
                                            valsComp2.add(hum);
                                        }

                                        // Charts and grid are built only on the last record, once
                                        // every list holds the full day.
                                        if (j == (obj.size() - 1)) {
                                            Log.d("getChart", "found, received data, making graph...");

                                            if ((valsComp1.size() < 1) && (valsComp2.size() < 1) && (valsComp3.size() < 1)) {
                                                tvDataPoint.setText("No environmental data recorded for " + mDeviceName);
                                            }

                                            // Logs the three list sizes.
                                            Log.d("size", tempDbl.size() + ", " + humiDbl.size() + ", " + presDbl.size());


                                            // Each panel is shown when its list holds data; this
                                            // block never hides a panel.
                                            if (tempDbl.size() > 0) {
                                                llTemp.setVisibility(View.VISIBLE);
                                            }
                                            if (humiDbl.size() > 0) {
                                                llHumi.setVisibility(View.VISIBLE);
                                            }
                                            if (presDbl.size() > 0) {
                                                llPres.setVisibility(View.VISIBLE);
                                            }

                                            //Temperature Axis for temperature graph
                                            YAxis rightAxis = tempGraph.getAxisRight();
                                            // These axis settings are applied to all three charts
                                            // whichever lists hold data, so a chart left empty on
                                            // this path is still styled.
                                            YAxis leftAxis = tempGraph.getAxisLeft();
                                            XAxis xAxis = tempGraph.getXAxis();

                                            leftAxis.setTextColor(Color.WHITE);
                                            xAxis.setTextColor(Color.WHITE);
                                            // setStartAtZero(false) lets the axis fit the data
                                            // instead of always including zero. The space settings
                                            // add 80 percent of the data range above and below the
                                            // line.
                                            leftAxis.setStartAtZero(false);
                                            leftAxis.setSpaceBottom(80);
                                            leftAxis.setSpaceTop(80);

                                            // The right axis stays but is drawn without labels or
                                            // grid lines, so only the left axis shows values.
                                            rightAxis.setDrawLabels(false);
                                            rightAxis.setDrawGridLines(false);

                                            //Humidity Axis for humidity graph
                                            YAxis rightAxis2 = humiGraph.getAxisRight();
                                            // The humidity chart's axes get the same styling,
                                            // without the extra top and bottom space.
                                            YAxis leftAxis2 = humiGraph.getAxisLeft();
                                            XAxis xAxis2 = humiGraph.getXAxis();

                                            rightAxis2.setDrawLabels(false);
                                            rightAxis2.setDrawGridLines(false);

                                            leftAxis2.setTextColor(Color.WHITE);
                                            xAxis2.setTextColor(Color.WHITE);
                                            leftAxis2.setStartAtZero(false);

                                            //Pressure Axis for pressure graph
                                            YAxis rightAxis3 = presGraph.getAxisRight();
                                            // Pressure axes: right axis unlabelled, left axis
                                            // white and free to start above zero.
                                            YAxis leftAxis3 = presGraph.getAxisLeft();
                                            XAxis xAxis3 = presGraph.getXAxis();

                                            rightAxis3.setDrawLabels(false);
                                            rightAxis3.setDrawGridLines(false);

                                            leftAxis3.setTextColor(Color.WHITE);
                                            xAxis3.setTextColor(Color.WHITE);
                                            leftAxis3.setStartAtZero(false);

                                            //gridlayout
                                            GridLayout.LayoutParams gridParam = new GridLayout.LayoutParams(
                                                    GridLayout.spec(GridLayout.UNDEFINED, GridLayout.BASELINE),
                                                    GridLayout.spec(0, GridLayout.BASELINE));

                                            // tempDbl is not empty here, because every record that
                                            // got this far added one temperature.
                                            Double tempMax = Collections.max(tempDbl);
                                            Double tempMin = Collections.min(tempDbl);

                                            // Averages come back as text with one decimal place,
                                            // from calculateAverage.
                                            String tempAvg = calculateAverage(tempDbl);
                                            String humiAvg = calculateAverage(humiDbl);

                                            //Temp Average String
                                            TextView tvTemp = new TextView(getActivity());
                                            tvTemp.setText("Temperature");
                                            gridParam = new GridLayout.LayoutParams(
                                                    GridLayout.spec(2, GridLayout.BASELINE),
                                                    GridLayout.spec(0, GridLayout.BASELINE));

                                            // Row 2 of the grid holds temperature, with the row
                                            // label in column 0.
                                            gLayout.addView(tvTemp, gridParam);

                                            TextView tempLo = new TextView(getActivity());
                                            // Low and high show two decimals and the average shows
                                            // one. For example, a minimum of 21.3456 shows as
                                            // 21.35 followed by the unit.
                                            tempLo.setText(String.format("%.2f", tempMin) + finalTempUnit);

                                            TextView tempHi = new TextView(getActivity());
                                            tempHi.setText(String.format("%.2f", tempMax) + finalTempUnit);

                                            TextView tempAv = new TextView(getActivity());
                                            // finalTempUnit holds the unit left by the last record
                                            // processed.
                                            tempAv.setText(tempAvg + finalTempUnit);

                                            // The low, high and average cells go in columns 1, 2
                                            // and 3 of row 2, under their headers.
                                            gridParam = new GridLayout.LayoutParams(
                                                    GridLayout.spec(2, GridLayout.CENTER),
                                                    GridLayout.spec(1, GridLayout.CENTER));
                                            gLayout.addView(tempLo, gridParam);

                                            gridParam = new GridLayout.LayoutParams(
                                                    GridLayout.spec(2, GridLayout.CENTER),
                                                    GridLayout.spec(2, GridLayout.CENTER));
                                            gLayout.addView(tempHi, gridParam);

                                            gridParam = new GridLayout.LayoutParams(
                                                    GridLayout.spec(2, GridLayout.CENTER),
                                                    GridLayout.spec(3, GridLayout.CENTER));
                                            gLayout.addView(tempAv, gridParam);

                                            if (pressFlag != 0) {
                                                Double presMax = Collections.max(presDbl);
                                                Double presMin = Collections.min(presDbl);

                                                String presAvg = calculateAverage(presDbl);

                                                //Produces Pressure String
                                                TextView tvPres = new TextView(getActivity());
                                                tvPres.setText("Pressure");

                                                gridParam = new GridLayout.LayoutParams(
                                                        GridLayout.spec(4, GridLayout.BASELINE),
                                                        GridLayout.spec(0, GridLayout.BASELINE));

                                                gLayout.addView(tvPres, gridParam);

                                                TextView presLo = new TextView(getActivity());
                                                presLo.setText(presMin + " mBar");

                                                TextView presHi = new TextView(getActivity());
                                                presHi.setText(presMax + " mBar");

                                                TextView presAv = new TextView(getActivity());
                                                presAv.setText(presAvg + " mBar");

                                                gridParam = new GridLayout.LayoutParams(
                                                        GridLayout.spec(4, GridLayout.CENTER),
                                                        GridLayout.spec(1, GridLayout.CENTER));
                                                gLayout.addView(presLo, gridParam);

                                                gridParam = new GridLayout.LayoutParams(
                                                        GridLayout.spec(4, GridLayout.CENTER),
                                                        GridLayout.spec(2, GridLayout.CENTER));
                                                gLayout.addView(presHi, gridParam);

                                                gridParam = new GridLayout.LayoutParams(
                                                        GridLayout.spec(4, GridLayout.CENTER),
                                                        GridLayout.spec(3, GridLayout.CENTER));
                                                gLayout.addView(presAv, gridParam);
                                            }

                                            // A limit line is drawn only if the tags_alert query
                                            // has already finished and found a temperature alert.
                                            if (tempThresHigh != null) {
                                                LimitLine llTmpHi = new LimitLine(Float.valueOf(tempThresHigh), "High Temperature");
                                                llTmpHi.setLineColor(Color.RED);
                                                llTmpHi.setLineWidth(4f);
                                                llTmpHi.setTextColor(Color.BLACK);
                                                llTmpHi.setTextSize(12f);
                                                // The high line uses 5-unit dashes with 10-unit
                                                // gaps, and the low line uses 5 and 5, so the two
                                                // lines can be told apart.
                                                llTmpHi.enableDashedLine(5, 10, 2);

                                                // add limit line to the left axis
                                                leftAxis.addLimitLine(llTmpHi);
                                            }
                                            // The low threshold is drawn on the same left axis as
                                            // the high one.
                                            if (tempThresLow != null) {
                                                LimitLine llTmpLo = new LimitLine(Float.valueOf(tempThresLow), "Low Temperature");
                                                llTmpLo.setLineColor(Color.RED);
                                                llTmpLo.setLineWidth(4f);
                                                llTmpLo.setTextColor(Color.BLACK);
                                                llTmpLo.setTextSize(12f);
                                                llTmpLo.enableDashedLine(5, 5, 2);
                                                leftAxis.addLimitLine(llTmpLo);
                                            }
                                            // White legend text matches the white axis labels.
                                            Legend legendT = tempGraph.getLegend();
                                            legendT.setTextColor(Color.WHITE);
                                            Legend legendP = presGraph.getLegend();
                                            legendP.setTextColor(Color.WHITE);
                                            // Red filled line without value labels; a circle size
                                            // of 1 keeps the point markers small.
                                            LineDataSet setComp1 = new LineDataSet(valsComp1, "Temperature");
                                            setComp1.setCircleSize(1f);
                                            setComp1.setDrawFilled(true);
                                            setComp1.setDrawValues(false);
                                            setComp1.setColor(Color.RED);
                                            setComp1.setCircleColor(Color.RED);
                                            setComp1.setFillColor(Color.RED);
                                            // Each chart gets its own list of data sets; the
                                            // temperature list always holds setComp1.
                                            ArrayList<LineDataSet> presDataSets = new ArrayList<LineDataSet>();
                                            ArrayList<LineDataSet> tempDataSets = new ArrayList<LineDataSet>();
                                            tempDataSets.clear();
                                            presDataSets.clear();
                                            tempDataSets.add(setComp1);
                                            // The pressure data set is built only if hasPressure
                                            // was set by a reading above zero.
                                            if (hasPressure) {
                                                LineDataSet setComp3 = new LineDataSet(valsComp3, "Pressure");
                                                setComp3.setDrawFilled(false);
                                                setComp3.setColor(Color.argb(255, 255, 152, 0)); //Orange
                                                setComp3.setCircleColor(Color.argb(255, 255, 152, 0)); //Orange
                                                setComp3.setCircleSize(1f);
                                                setComp3.setFillAlpha(100);
                                                setComp3.setFillColor(Color.argb(255, 255, 152, 0)); //Orange
                                                setComp3.setDrawFilled(true);   // Enables filled
                                                presDataSets.add(setComp3);
                                            }

                                            // With no pressure entries, the pressure chart is
                                            // hidden rather than drawn empty.
                                            if (valsComp3.size() > 0) {
                                                presGraph.setVisibility(View.VISIBLE); // an earlier day may have hidden it
                                                // All charts share timeDbl as x labels, so pressure
                                                // entries line up with the times of their records.
                                                LineData dataPres = new LineData(timeDbl, presDataSets);
                                                presGraph.setData(dataPres);
                                                presGraph.setDescription(null);
                                                presGraph.notifyDataSetChanged();

                                                // Each toggle flips its flag and switches its text
                                                // between "+" and "-", hiding or showing the other
                                                // two panels. Setting a listener replaces the one
                                                // from an earlier load.
                                                bPres.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        if (expPres) {
                                                            bPres.setText("+");
                                                            llTemp.setVisibility(View.VISIBLE);
                                                            llHumi.setVisibility(View.VISIBLE);
                                                            expPres = false;
                                                        } else {
                                                            bPres.setText("-");
                                                            llTemp.setVisibility(View.GONE);
                                                            llHumi.setVisibility(View.GONE);
                                                            expPres = true;
                                                        }
                                                    }
                                                });
                                                presGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                                                    public void onValueSelected(Entry entry, int index, Highlight highlight) {
                                                        // entry.getXIndex() is the record position j, so
                                                        // timeDbl gives that record's time.
                                                        tvDataPoint.setText(timeDbl.get(entry.getXIndex()) + ": " + entry.getVal() + " mBar");
                                                    }

                                                    @Override
                                                    public void onNothingSelected() {

                                                    }
                                                });
                                                // invalidate redraws the chart with the data set
                                                // just attached.
                                                presGraph.invalidate();
                                            } else {
                                                presGraph.setVisibility(View.GONE);
                                            }
                                            // The temperature chart is filled only when entries
                                            // exist; otherwise it is hidden.
                                            if (valsComp1.size() > 0) {
                                                tempGraph.setVisibility(View.VISIBLE); // an earlier day may have hidden it
                                                LineData dataTemp = new LineData(timeDbl, tempDataSets);
                                                tempGraph.setData(dataTemp);
                                                tempGraph.setDescription(null);
                                                tempGraph.notifyDataSetChanged();
                                                // The temperature toggle hides or shows the humidity
                                                // and pressure panels.
                                                bTemp.setOnClickListener(new View.OnClickListener() {
                                                    //first graph button

                                                    public void onClick(View v) {
                                                        if (expTemp) {
                                                            bTemp.setText("+");
                                                            llHumi.setVisibility(View.VISIBLE);
                                                            llPres.setVisibility(View.VISIBLE);
                                                            expTemp = false;
                                                        } else {
                                                            bTemp.setText("-");
                                                            llHumi.setVisibility(View.GONE);
                                                            llPres.setVisibility(View.GONE);
                                                            expTemp = true;
                                                        }
                                                    }
                                                });
                                                tempGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                                                    @Override
                                                    public void onValueSelected(Entry entry, int index, Highlight highlight) {
                                                        // The point text uses the same unit label as the
                                                        // grid.
                                                        tvDataPoint.setText(timeDbl.get(entry.getXIndex()) + ": " + entry.getVal() + " " + finalTempUnit);

                                                    }

                                                    @Override
                                                    public void onNothingSelected() {

                                                    }
                                                });
                                                tempGraph.invalidate();
                                            } else {
                                                // Once hidden, a chart is not made visible again by
                                                // a later load.
                                                tempGraph.setVisibility(View.GONE);
                                            }
                                            Log.d("getChart", "graph created...");
                                        }
                                    }
                                }
                            }
                        });
                    } else if (typeId.contains("GzfOw37SPp")) {
                        // Pressure beacon path. It reads BeaconData rows of type "5" in the same
                        // one-day window, capped at 5000 and earliest first.
                        Log.d("beaconpres", "getting pres data");
                        ParseQuery<ParseObject> presQuery = new ParseQuery<>("BeaconData");
                        presQuery.whereEqualTo("tag", parseObject);
                        presQuery.whereGreaterThan("createdAt", calStart.getTime());
                        presQuery.whereLessThan("createdAt", calEnd.getTime());
                        presQuery.orderByAscending("createdAt");
                        presQuery.whereEqualTo("type", "5");
                        presQuery.setLimit(5000);
                        presQuery.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> obj, ParseException e) {
                                // On an error, nothing is appended and the charts keep their
                                // previous state.
                                if(e == null) {
                                    for (int j = 0; j < obj.size(); j++) {
                                        JSONArray arr = obj.get(j).getJSONArray("value");
                                        String tempHumiStr = obj.get(j).getString("value");

                                        String humi = null;
                                        String pressure = null;
                                        int humiFlag = 0;
                                        try {
                                            // The first array element is divided by 10, so "1453"
                                            // gives 145.3, which is kept as a string. A
                                            // JSONException leaves pressure null, and that record
                                            // then adds only a time label.
                                            pressure = (Double.parseDouble(arr.getString(0)) / 10) + "";
                                        } catch (JSONException ex) {
                                        }
                                        // A time label is added for every record, including those
                                        // without a usable reading.
                                        Date date = obj.get(j).getCreatedAt();
                                        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
                                        String time = timeFormat.format(date);
                                        timeDbl.add(time);

                                        // Only readings above zero are plotted. Skipped readings
                                        // still have their timeDbl label, so the x indexes stay
                                        // matched.
                                        if (pressure != null) {
                                            Double presVal = Double.parseDouble(pressure);
                                            if (presVal > 0) {
                                                hasPressure = true;
                                                presDbl.add(presVal);
                                                Entry press = new Entry(Float.valueOf(pressure), j);
                                                valsComp3.add(press);
                                            }
                                        }
                                        if (humiFlag != 0) {
                                            humiDbl.add(Double.parseDouble(humi) / 10);
                                            Entry hum = new Entry(Float.valueOf(humi) / 10, j);
                                            valsComp2.add(hum);
                                        }

                                        // Charts and the summary are built only when the last
                                        // record has been read.
                                        if (j == (obj.size() - 1)) {
                                            Log.d("getChart", "found, received data, making graph...");

                                            // The message appears when none of the three value
                                            // lists holds anything at this moment.
                                            if ((tempDbl.size() < 1) && (humiDbl.size() < 1) && (presDbl.size() < 1)) {
                                                tvDataPoint.setText("No environmental data recorded for " + mDeviceName);
                                            }

                                            Log.d("size", tempDbl.size() + ", " + humiDbl.size() + ", " + presDbl.size());

                                            // Only the pressure panel is considered on this path.
                                            if (presDbl.size() > 0) {
                                                llPres.setVisibility(View.VISIBLE);
                                            }

                                            //Temperature Axis for temperature graph
                                            YAxis rightAxis = tempGraph.getAxisRight();
                                            // Temperature and humidity axes are styled here too,
                                            // although this path fills neither list.
                                            YAxis leftAxis = tempGraph.getAxisLeft();
                                            XAxis xAxis = tempGraph.getXAxis();

                                            leftAxis.setTextColor(Color.WHITE);
                                            xAxis.setTextColor(Color.WHITE);
                                            leftAxis.setStartAtZero(false);

                                            rightAxis.setDrawLabels(false);
                                            rightAxis.setDrawGridLines(false);

                                            //Humidity Axis for humidity graph
                                            YAxis rightAxis2 = humiGraph.getAxisRight();
                                            YAxis leftAxis2 = humiGraph.getAxisLeft();
                                            XAxis xAxis2 = humiGraph.getXAxis();

                                            rightAxis2.setDrawLabels(false);
                                            rightAxis2.setDrawGridLines(false);

                                            leftAxis2.setTextColor(Color.WHITE);
                                            xAxis2.setTextColor(Color.WHITE);
                                            leftAxis2.setStartAtZero(false);

                                            //Pressure Axis for pressure graph
                                            YAxis rightAxis3 = presGraph.getAxisRight();
                                            YAxis leftAxis3 = presGraph.getAxisLeft();
                                            XAxis xAxis3 = presGraph.getXAxis();

                                            rightAxis3.setDrawLabels(false);
                                            rightAxis3.setDrawGridLines(false);

                                            leftAxis3.setTextColor(Color.WHITE);
                                            xAxis3.setTextColor(Color.WHITE);
                                            leftAxis3.setStartAtZero(false);

                                            //gridlayout
                                            GridLayout.LayoutParams gridParam = new GridLayout.LayoutParams(
                                                    GridLayout.spec(2, GridLayout.BASELINE),
                                                    GridLayout.spec(0, GridLayout.BASELINE));
                                            // The pressure row depends on the last record's
                                            // reading having parsed and on a kept reading.
                                            if (pressure != null && !presDbl.isEmpty()) {
                                                Double presMax = Collections.max(presDbl);
                                                Double presMin = Collections.min(presDbl);

                                                String presAvg = calculateAverage(presDbl);

                                                //Produces Pressure String
                                                TextView tvPres = new TextView(getActivity());
                                                tvPres.setText("Pressure");

                                                gridParam = new GridLayout.LayoutParams(
                                                        GridLayout.spec(4, GridLayout.BASELINE),
                                                        GridLayout.spec(0, GridLayout.BASELINE));

                                                gLayout.addView(tvPres, gridParam);

                                                TextView presLo = new TextView(getActivity());
                                                // This path labels pressure values in psi, while the
                                                // tag_log and temperature-probe paths use mBar.
                                                presLo.setText(presMin + " psi");

                                                TextView presHi = new TextView(getActivity());
                                                presHi.setText(presMax + " psi");

                                                TextView presAv = new TextView(getActivity());
                                                presAv.setText(presAvg + " psi");

                                                gridParam = new GridLayout.LayoutParams(
                                                        GridLayout.spec(4, GridLayout.CENTER),
                                                        GridLayout.spec(1, GridLayout.CENTER));
                                                gLayout.addView(presLo, gridParam);

                                                gridParam = new GridLayout.LayoutParams(
                                                        GridLayout.spec(4, GridLayout.CENTER),
                                                        GridLayout.spec(2, GridLayout.CENTER));
                                                gLayout.addView(presHi, gridParam);

                                                gridParam = new GridLayout.LayoutParams(
                                                        GridLayout.spec(4, GridLayout.CENTER),
                                                        GridLayout.spec(3, GridLayout.CENTER));
                                                gLayout.addView(presAv, gridParam);
                                            }

                                            Legend legendT = tempGraph.getLegend();
                                            legendT.setTextColor(Color.WHITE);
                                            Legend legendP = presGraph.getLegend();
                                            legendP.setTextColor(Color.WHITE);
                                            // Pressure is drawn here as an orange line without
                                            // fill, unlike the filled lines on the other paths.
                                            ArrayList<LineDataSet> presDataSets = new ArrayList<LineDataSet>();
                                            presDataSets.clear();
                                            // The data set is built even when valsComp3 is empty;
                                            // the check below decides whether it is used.
                                            LineDataSet setComp3 = new LineDataSet(valsComp3, "Pressure");
                                            setComp3.setColor(Color.argb(255, 255, 152, 0)); //Orange
                                            setComp3.setCircleColor(Color.argb(255, 255, 152, 0)); //Orange
                                            setComp3.setCircleSize(1f);
                                            presDataSets.add(setComp3);

                                            // With no entries, the chart is hidden rather than
                                            // given an empty data set.
                                            if (valsComp3.size() > 0) {
                                                presGraph.setVisibility(View.VISIBLE); // an earlier day may have hidden it
                                                LineData dataPres = new LineData(timeDbl, presDataSets);
                                                presGraph.setData(dataPres);
                                                presGraph.setDescription(null);
                                                presGraph.notifyDataSetChanged();

                                                bPres.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        if (expPres) {
                                                            bPres.setText("+");
                                                            llTemp.setVisibility(View.VISIBLE);
                                                            llHumi.setVisibility(View.VISIBLE);
                                                            expPres = false;
                                                        } else {
                                                            bPres.setText("-");
                                                            llTemp.setVisibility(View.GONE);
                                                            llHumi.setVisibility(View.GONE);
                                                            expPres = true;
                                                        }
                                                    }
                                                });
                                                presGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                                                    public void onValueSelected(Entry entry, int index, Highlight highlight) {
                                                        // Point text for this chart also uses psi.
                                                        tvDataPoint.setText(timeDbl.get(entry.getXIndex()) + ": " + entry.getVal() + " psi");

                                                    }

                                                    @Override
                                                    public void onNothingSelected() {

                                                    }
                                                });
                                                presGraph.invalidate();
                                            } else {
                                                presGraph.setVisibility(View.GONE);
                                            }
                                            Log.d("getChart", "graph created...");
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
                // This check is outside the beacon branch, so it runs for beacon tags too. Tags
                // with isTempProbe false read the combined temperature, humidity and pressure log
                // from tag_log, while others read a temperature-only log. Any query started above
                // keeps running and writes into the same lists.
                if (!parseObject.getBoolean("isTempProbe")) {
                    Log.d("getChart", "querying...");
                    // The shared query variable is reused for the tag_log query.
                    query = ParseQuery.getQuery("tag_log");
                    query.whereGreaterThan("createdAt", calStart.getTime());
                    query.whereLessThan("createdAt", calEnd.getTime());
                    query.whereEqualTo("tag", parseObject);
                    query.orderByAscending("createdAt");
                    // Log rows are filtered by a pointer to the DataType object with this id.
                    ParseObject obj = ParseObject.createWithoutData("DataType", "TuepoxTiiN");
                    query.whereEqualTo("type", obj);

                    // At most 1000 rows for the day, earliest first.
                    query.setLimit(1000);
                    query.findInBackground(new FindCallback<ParseObject>() {
                        public void done(List<ParseObject> obj, ParseException e) {
                            // A null result skips the whole load.
                            if (obj != null) {
                                for (int j = 0; j < obj.size(); j++) {
                                    String tempHumiStr = obj.get(j).getString("value");
                                    // Strips the first and last character and splits on commas.
                                    // For example, "[2345,456,1013]" gives temp "2345", humi "456"
                                    // and pressure "1013". At least two fields are needed, and a
                                    // third, when present, is the pressure.
                                    String subStr = tempHumiStr.substring(1, tempHumiStr.length() - 1);
                                    String[] splitStr = subStr.split(",");
                                    String temp = splitStr[0];
                                    String humi = splitStr[1];
                                    String pressure = null;
                                    if (splitStr.length > 2) {
                                        pressure = splitStr[2];
                                    }

                                    // 2345 becomes 23.45 before ParseUtils.toTemp, the same
                                    // scaling as the BeaconData temperature path.
                                    Double dbTmp = (Double.valueOf(temp)) / 100;

                                    String tempUnit;
                                    if ((boolean) SettingsActivity.getPref("temp_pref", "boolean", getActivity())) {
                                        tempUnit = "°F";
                                        finalTempUnit = tempUnit;
                                    } else {
                                        tempUnit = "°C";
                                        finalTempUnit = tempUnit;
                                    }
                                    tempDbl.add(ParseUtils.toTemp(dbTmp, getActivity()));
                                    Entry tmp = new Entry((float) ParseUtils.toTemp(dbTmp, getActivity()), j);
                                    valsComp1.add(tmp);

                                    Date date = obj.get(j).getCreatedAt();
                                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
                                    String time = timeFormat.format(date);
                                    timeDbl.add(time);



                                    // Pressure is used exactly as stored, with no scaling. Only
                                    // values above zero are plotted.
                                    if (pressure != null) {
                                        Double presVal = Double.parseDouble(pressure);
                                        if (presVal > 0) {
                                            hasPressure = true;
                                            presDbl.add(presVal);
                                            Entry press = new Entry(Float.valueOf(pressure), j);
                                            valsComp3.add(press);
                                        }
                                    }
                                    // Humidity is divided by 10, so "456" becomes 45.6 percent.
                                    // Every record adds one, so humiDbl and valsComp2 have an
                                    // entry at every x index.
                                    humiDbl.add(Double.parseDouble(humi) / 10);
                                    Entry hum = new Entry(Float.valueOf(humi) / 10, j);
                                    valsComp2.add(hum);

                                    // On the last record every list is complete and the charts are
                                    // built.
                                    if (j == (obj.size() - 1)) {
                                        Log.d("getChart", "found, received data, making graph...");

                                        if ((valsComp1.size() < 1) && (valsComp2.size() < 1) && (valsComp3.size() < 1)) {
                                            tvDataPoint.setText("No environmental data recorded for " + mDeviceName);
                                        }

                                        Log.d("size", tempDbl.size() + ", " + humiDbl.size() + ", " + presDbl.size());
                                        // A panel is shown only when its list holds data.
                                        if (tempDbl.size() > 0) {
                                            llTemp.setVisibility(View.VISIBLE);
                                        }
                                        if (humiDbl.size() > 0) {
                                            llHumi.setVisibility(View.VISIBLE);
                                        }
                                        if (presDbl.size() > 0) {
                                            llPres.setVisibility(View.VISIBLE);
                                        }

                                        //Temperature Axis for temperature graph
                                        YAxis rightAxis = tempGraph.getAxisRight();
                                        YAxis leftAxis = tempGraph.getAxisLeft();
                                        XAxis xAxis = tempGraph.getXAxis();

                                        leftAxis.setTextColor(Color.WHITE);
                                        xAxis.setTextColor(Color.WHITE);
                                        // Adds 80 percent of the data range as space above and
                                        // below the line, so it does not touch the chart edges.
                                        leftAxis.setSpaceTop(80);
                                        leftAxis.setSpaceBottom(80);
                                        leftAxis.setStartAtZero(false);

                                        rightAxis.setDrawLabels(false);
                                        rightAxis.setDrawGridLines(false);

                                        //Humidity Axis for humidity graph
                                        YAxis rightAxis2 = humiGraph.getAxisRight();
                                        YAxis leftAxis2 = humiGraph.getAxisLeft();
                                        XAxis xAxis2 = humiGraph.getXAxis();

                                        rightAxis2.setDrawLabels(false);
                                        rightAxis2.setDrawGridLines(false);

                                        leftAxis2.setTextColor(Color.WHITE);
                                        // The humidity chart gets the same padding as temperature
                                        // on this path.
                                        leftAxis2.setSpaceTop(80);
                                        leftAxis2.setSpaceBottom(80);
                                        xAxis2.setTextColor(Color.WHITE);
                                        leftAxis2.setStartAtZero(false);

                                        //Pressure Axis for pressure graph
                                        YAxis rightAxis3 = presGraph.getAxisRight();
                                        YAxis leftAxis3 = presGraph.getAxisLeft();
                                        XAxis xAxis3 = presGraph.getXAxis();

                                        rightAxis3.setDrawLabels(false);
                                        rightAxis3.setDrawGridLines(false);

                                        leftAxis3.setTextColor(Color.WHITE);
                                        // Pressure axis labels are whole numbers through
                                        // MyValueFormatter. setLabelCount(3) limits the axis to
                                        // three labels.
                                        leftAxis3.setValueFormatter(new MyValueFormatter());
                                        leftAxis3.setLabelCount(3);
                                        leftAxis3.setSpaceTop(80);
                                        leftAxis3.setSpaceBottom(80);

                                        xAxis3.setTextColor(Color.WHITE);
                                        leftAxis3.setStartAtZero(false);

                                        //gridlayout
                                        GridLayout.LayoutParams gridParam = new GridLayout.LayoutParams(
                                                GridLayout.spec(GridLayout.UNDEFINED, GridLayout.BASELINE),
                                                GridLayout.spec(0, GridLayout.BASELINE));

                                        // Both lists hold one value per record, so neither is
                                        // empty on the last iteration.
                                        Double tempMax = Collections.max(tempDbl);
                                        Double humiMax = Collections.max(humiDbl);
                                        Double humiMin = Collections.min(humiDbl);
                                        Double tempMin = Collections.min(tempDbl);

                                        // Averages are one-decimal strings; see calculateAverage.
                                        String tempAvg = calculateAverage(tempDbl);
                                        String humiAvg = calculateAverage(humiDbl);

                                        //Temp Average String
                                        TextView tvTemp = new TextView(getActivity());
                                        tvTemp.setText("Temperature");

                                        TextView tvHumi = new TextView(getActivity());
                                        // Humidity goes in row 3, below temperature in row 2.
                                        tvHumi.setText("Humidity");

                                        gridParam = new GridLayout.LayoutParams(
                                                GridLayout.spec(2, GridLayout.BASELINE),
                                                GridLayout.spec(0, GridLayout.BASELINE));

                                        // The temperature label is in row 2, column 0.
                                        gLayout.addView(tvTemp, gridParam);

                                        gridParam = new GridLayout.LayoutParams(
                                                GridLayout.spec(3, GridLayout.BASELINE),
                                                GridLayout.spec(0, GridLayout.BASELINE));

                                        // The humidity label is in row 3, column 0.
                                        gLayout.addView(tvHumi, gridParam);

                                        TextView tempLo = new TextView(getActivity());
                                        // Low and high are rounded to two decimals, with the unit
                                        // left by the last record appended.
                                        tempLo.setText(String.format("%.2f", tempMin) + finalTempUnit);

                                        TextView tempHi = new TextView(getActivity());
                                        tempHi.setText(String.format("%.2f", tempMax) + finalTempUnit);

                                        TextView tempAv = new TextView(getActivity());
                                        tempAv.setText(tempAvg + finalTempUnit);

                                        gridParam = new GridLayout.LayoutParams(
                                                GridLayout.spec(2, GridLayout.CENTER),
                                                GridLayout.spec(1, GridLayout.CENTER));
                                        gLayout.addView(tempLo, gridParam);

                                        gridParam = new GridLayout.LayoutParams(
                                                GridLayout.spec(2, GridLayout.CENTER),
                                                GridLayout.spec(2, GridLayout.CENTER));
                                        gLayout.addView(tempHi, gridParam);

                                        gridParam = new GridLayout.LayoutParams(
                                                GridLayout.spec(2, GridLayout.CENTER),
                                                GridLayout.spec(3, GridLayout.CENTER));
                                        gLayout.addView(tempAv, gridParam);

                                        TextView humiLo = new TextView(getActivity());
                                        // Low and high humidity show the full Double text, such as
                                        // 45.6%, while the average is rounded to one decimal.
                                        humiLo.setText(humiMin + "%");

                                        TextView humiHi = new TextView(getActivity());
                                        humiHi.setText(humiMax + "%");

                                        TextView humiAv = new TextView(getActivity());
                                        humiAv.setText(humiAvg + "%");

                                        gridParam = new GridLayout.LayoutParams(
                                                GridLayout.spec(3, GridLayout.CENTER),
                                                GridLayout.spec(1, GridLayout.CENTER));
                                        gLayout.addView(humiLo, gridParam);

                                        gridParam = new GridLayout.LayoutParams(
                                                GridLayout.spec(3, GridLayout.CENTER),
                                                GridLayout.spec(2, GridLayout.CENTER));
                                        gLayout.addView(humiHi, gridParam);

                                        gridParam = new GridLayout.LayoutParams(
                                                GridLayout.spec(3, GridLayout.CENTER),
                                                GridLayout.spec(3, GridLayout.CENTER));
                                        gLayout.addView(humiAv, gridParam);

                                        // The pressure row is added when any record had a positive
                                        // reading, and its values are labelled mBar.
                                        if (hasPressure) {
                                            Double presMax = Collections.max(presDbl);
                                            Double presMin = Collections.min(presDbl);

                                            String presAvg = calculateAverage(presDbl);

                                            //Produces Pressure String
                                            TextView tvPres = new TextView(getActivity());
                                            tvPres.setText("Pressure");

                                            gridParam = new GridLayout.LayoutParams(
                                                    GridLayout.spec(4, GridLayout.BASELINE),
                                                    GridLayout.spec(0, GridLayout.BASELINE));

                                            gLayout.addView(tvPres, gridParam);

                                            TextView presLo = new TextView(getActivity());
                                            // Pressure min and max show the full Double text.
                                            presLo.setText(presMin + " mBar");

                                            TextView presHi = new TextView(getActivity());
                                            presHi.setText(presMax + " mBar");

                                            TextView presAv = new TextView(getActivity());
                                            presAv.setText(presAvg + " mBar");

                                            gridParam = new GridLayout.LayoutParams(
                                                    GridLayout.spec(4, GridLayout.CENTER),
                                                    GridLayout.spec(1, GridLayout.CENTER));
                                            gLayout.addView(presLo, gridParam);

                                            gridParam = new GridLayout.LayoutParams(
                                                    GridLayout.spec(4, GridLayout.CENTER),
                                                    GridLayout.spec(2, GridLayout.CENTER));
                                            gLayout.addView(presHi, gridParam);

                                            gridParam = new GridLayout.LayoutParams(
                                                    GridLayout.spec(4, GridLayout.CENTER),
                                                    GridLayout.spec(3, GridLayout.CENTER));
                                            gLayout.addView(presAv, gridParam);
                                        }

                                        // Same red temperature limit lines as on the other paths,
                                        // if the thresholds arrived in time.
                                        if (tempThresHigh != null) {
                                            LimitLine llTmpHi = new LimitLine(Float.valueOf(tempThresHigh), "High Temperature");
                                            llTmpHi.setLineColor(Color.RED);
                                            llTmpHi.setLineWidth(4f);
                                            llTmpHi.setTextColor(Color.BLACK);
                                            llTmpHi.setTextSize(12f);
                                            llTmpHi.enableDashedLine(5, 10, 2);

                                            // add limit line to the left axis
                                            leftAxis.addLimitLine(llTmpHi);
                                        }
                                        if (tempThresLow != null) {
                                            LimitLine llTmpLo = new LimitLine(Float.valueOf(tempThresLow), "Low Temperature");
                                            llTmpLo.setLineColor(Color.RED);
                                            llTmpLo.setLineWidth(4f);
                                            llTmpLo.setTextColor(Color.BLACK);
                                            llTmpLo.setTextSize(12f);
                                            llTmpLo.enableDashedLine(5, 5, 2);
                                            leftAxis.addLimitLine(llTmpLo);
                                        }

                                        // Humidity limit lines are blue and go on the humidity
                                        // chart's left axis, using the threshold as stored.
                                        if (humiThresHigh != null) {
                                            LimitLine llHumiHi = new LimitLine(Float.valueOf(humiThresHigh), "High Humidity");
                                            llHumiHi.setLineColor(Color.BLUE);
                                            llHumiHi.setLineWidth(4f);
                                            llHumiHi.setTextColor(Color.BLACK);
                                            llHumiHi.setTextSize(12f);
                                            llHumiHi.enableDashedLine(5, 10, 2);
                                            leftAxis2.addLimitLine(llHumiHi);
                                        }
                                        // The low humidity line uses the shorter 5/5 dash pattern.
                                        if (humiThresLow != null) {
                                            LimitLine llHumiLo = new LimitLine(Float.valueOf(humiThresLow), "Low Humidity");
                                            llHumiLo.setLineColor(Color.BLUE);
                                            llHumiLo.setLineWidth(4f);
                                            llHumiLo.setTextColor(Color.BLACK);
                                            llHumiLo.setTextSize(12f);
                                            llHumiLo.enableDashedLine(5, 5, 2);
                                            leftAxis2.addLimitLine(llHumiLo);
                                        }
                                        // White legend text for all three charts on this path.
                                        Legend legendT = tempGraph.getLegend();
                                        legendT.setTextColor(Color.WHITE);
                                        Legend legendH = humiGraph.getLegend();
                                        legendH.setTextColor(Color.WHITE);
                                        Legend legendP = presGraph.getLegend();
                                        legendP.setTextColor(Color.WHITE);
                                        LineDataSet setComp1 = new LineDataSet(valsComp1, "Temperature");
                                        setComp1.setCircleSize(1f);
                                        setComp1.setDrawValues(false);
                                        setComp1.setColor(Color.RED);
                                        setComp1.setCircleColor(Color.RED);
                                        setComp1.setFillAlpha(100);
                                        setComp1.setFillColor(Color.RED);
                                        setComp1.setDrawFilled(true);
                                        // Humidity is a blue filled line, styled like the red
                                        // temperature line.
                                        LineDataSet setComp2 = new LineDataSet(valsComp2, "Humidity");
                                        setComp2.setColor(Color.BLUE);
                                        setComp2.setCircleColor(Color.BLUE);
                                        setComp2.setFillAlpha(100);
                                        setComp2.setDrawValues(false);
                                        setComp2.setFillColor(Color.BLUE);
                                        setComp2.setDrawFilled(true);
                                        setComp2.setCircleSize(1f);
                                        // One data-set list per chart, since each chart draws a
                                        // single series.
                                        ArrayList<LineDataSet> presDataSets = new ArrayList<LineDataSet>();
                                        ArrayList<LineDataSet> humiDataSets = new ArrayList<LineDataSet>();
                                        ArrayList<LineDataSet> tempDataSets = new ArrayList<LineDataSet>();
                                        tempDataSets.clear();
                                        presDataSets.clear();
                                        humiDataSets.clear();
                                        tempDataSets.add(setComp1);
                                        humiDataSets.add(setComp2);
                                        if (hasPressure) {
                                            // Green filled pressure line. Its point values are not
                                            // drawn, so the value formatter only matters if that
                                            // setting changes.
                                            LineDataSet setComp3 = new LineDataSet(valsComp3, "Pressure");
                                            //Green
                                            setComp3.setValueFormatter(new MyValueFormatter());
                                            setComp3.setColor(Color.argb(255, 0, 152, 0));
                                            setComp3.setCircleColor(Color.argb(255, 0, 152, 0));
                                            setComp3.setCircleSize(1f);
                                            setComp3.setDrawValues(false);
                                            setComp3.setDrawFilled(true);   // Enables filled
                                            setComp3.setFillAlpha(100);
                                            setComp3.setFillColor(Color.argb(255, 0, 152, 0)); //Green
                                            presDataSets.add(setComp3);
                                        }

                                        // The pressure chart is filled only when positive readings
                                        // exist; otherwise it is hidden.
                                        if (valsComp3.size() > 0) {
                                            presGraph.setVisibility(View.VISIBLE); // an earlier day may have hidden it
                                            LineData dataPres = new LineData(timeDbl, presDataSets);
                                            presGraph.setData(dataPres);
                                            presGraph.setDescription(null);
                                            presGraph.notifyDataSetChanged();

                                            bPres.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View v) {
                                                    if (expPres) {
                                                        bPres.setText("+");
                                                        llTemp.setVisibility(View.VISIBLE);
                                                        llHumi.setVisibility(View.VISIBLE);
                                                        expPres = false;
                                                    } else {
                                                        bPres.setText("-");
                                                        llTemp.setVisibility(View.GONE);
                                                        llHumi.setVisibility(View.GONE);
                                                        expPres = true;
                                                    }
                                                }
                                            });
                                            presGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                                                public void onValueSelected(Entry entry, int index, Highlight highlight) {
                                                    tvDataPoint.setText(timeDbl.get(entry.getXIndex()) + ": " + entry.getVal() + " mBar");

                                                }

                                                @Override
                                                public void onNothingSelected() {

                                                }
                                            });
                                            presGraph.invalidate();
                                        } else {
                                            presGraph.setVisibility(View.GONE);
                                        }
                                        // The humidity chart gets data, a toggle and a selection
                                        // listener when entries exist; otherwise it is hidden.
                                        if (valsComp2.size() > 0) {
                                            humiGraph.setVisibility(View.VISIBLE); // an earlier day may have hidden it
                                            LineData dataHumi = new LineData(timeDbl, humiDataSets);
                                            humiGraph.setData(dataHumi);
                                            humiGraph.setDescription(null);
                                            humiGraph.notifyDataSetChanged();

                                            // The humidity toggle hides or shows the temperature
                                            // and pressure panels.
                                            bHumi.setOnClickListener(new View.OnClickListener() {
                                                //second graph button

                                                public void onClick(View v) {
                                                    if (expHumi) {
                                                        bHumi.setText("+");
                                                        llTemp.setVisibility(View.VISIBLE);
                                                        llPres.setVisibility(View.VISIBLE);
                                                        expHumi = false;
                                                    } else {
                                                        bHumi.setText("-");
                                                        llTemp.setVisibility(View.GONE);
                                                        llPres.setVisibility(View.GONE);
                                                        expHumi = true;
                                                    }
                                                }
                                            });
                                            humiGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                                                public void onValueSelected(Entry entry, int index, Highlight highlight) {
                                                    // Humidity points are reported with a percent sign.
                                                    tvDataPoint.setText(timeDbl.get(entry.getXIndex()) + ": " + entry.getVal() + " %");

                                                }

                                                @Override
                                                public void onNothingSelected() {

                                                }
                                            });
                                            humiGraph.invalidate();
                                        } else {
                                            humiGraph.setVisibility(View.GONE);
                                        }
                                        // Temperature chart setup for the combined log, using the
                                        // same shared x labels.
                                        if (valsComp1.size() > 0) {
                                            tempGraph.setVisibility(View.VISIBLE); // an earlier day may have hidden it
                                            LineData dataTemp = new LineData(timeDbl, tempDataSets);
                                            tempGraph.setData(dataTemp);
                                            tempGraph.setDescription(null);
                                            tempGraph.notifyDataSetChanged();
                                            bTemp.setOnClickListener(new View.OnClickListener() {
                                                //first graph button

                                                public void onClick(View v) {
                                                    if (expTemp) {
                                                        bTemp.setText("+");
                                                        llHumi.setVisibility(View.VISIBLE);
                                                        llPres.setVisibility(View.VISIBLE);
                                                        expTemp = false;
                                                    } else {
                                                        bTemp.setText("-");
                                                        llHumi.setVisibility(View.GONE);
                                                        llPres.setVisibility(View.GONE);
                                                        expTemp = true;
                                                    }
                                                }
                                            });
                                            tempGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                                                @Override
                                                public void onValueSelected(Entry entry, int index, Highlight highlight) {
                                                    tvDataPoint.setText(timeDbl.get(entry.getXIndex()) + ": " + entry.getVal() + " " + finalTempUnit);

                                                }

                                                @Override
                                                public void onNothingSelected() {

                                                }
                                            });
                                            tempGraph.invalidate();
                                        } else {
                                            // Hidden when no temperature entries were read.
                                            tempGraph.setVisibility(View.GONE);
                                        }
                                        Log.d("getChart", "graph created...");
                                    }
                                }
                            }
                        }
                    });
                }


                else {

                    // Temperature-only log. Rows of the DataType with this id hold a single number
                    // as text.
                    Log.d("getChart", "querying...");
                    ParseQuery<ParseObject> tagLogQuery = ParseQuery.getQuery("tag_log");
                    tagLogQuery.whereGreaterThan("createdAt", calStart.getTime());
                    tagLogQuery.whereLessThan("createdAt", calEnd.getTime());
                    tagLogQuery.whereEqualTo("tag", parseObject);
                    tagLogQuery.orderByAscending("createdAt");
                    // A pointer built from the id alone is enough for the equality filter.
                    ParseObject obj = ParseObject.createWithoutData("DataType", "YBkwYsOM7z");
                    tagLogQuery.whereEqualTo("type", obj);

                    // At most 2000 rows, earliest first.
                    tagLogQuery.setLimit(2000);
                    tagLogQuery.findInBackground(new FindCallback<ParseObject>() {
                        public void done(List<ParseObject> obj, ParseException e) {
                            // A null result skips the load and leaves the grid with only its
                            // header row.
                            if (obj != null) {
                                for (int j = 0; j < obj.size(); j++) {
                                    String tempHumiStr = obj.get(j).getString("value");

                                    // The whole value string is parsed as one number, with no
                                    // divide-by-100 step. For example, "23.5" gives 23.5 before
                                    // ParseUtils.toTemp.
                                    Double dbTmp = Double.valueOf(tempHumiStr);
                                    String tempUnit;
                                    if ((boolean) SettingsActivity.getPref("temp_pref", "boolean", getActivity())) {
                                        tempUnit = "°F";
                                        finalTempUnit = tempUnit;
                                    } else {
                                        tempUnit = "°C";
                                        finalTempUnit = tempUnit;
                                    }
                                    // The converted value goes into both the summary list and the
                                    // chart entry at x index j.
                                    tempDbl.add(ParseUtils.toTemp(dbTmp, getActivity()));
                                    Entry tmp = new Entry((float) ParseUtils.toTemp(dbTmp, getActivity()), j);
                                    valsComp1.add(tmp);

                                    Date date = obj.get(j).getCreatedAt();
                                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
                                    String time = timeFormat.format(date);
                                    timeDbl.add(time);

                                    // The chart is built after the last record.
                                    if (j == (obj.size() - 1)) {
                                        Log.d("getChart", "found, received data, making graph...");

                                        if (valsComp1.size() < 1) {
                                            tvDataPoint.setText("No temperature data recorded for " + mDeviceName);
                                        }

                                        if (tempDbl.size() > 0) {
                                            llTemp.setVisibility(View.VISIBLE);
                                        }
                                        // The humidity and pressure panels and the temperature
                                        // expand button are hidden, because this path has only
                                        // temperature.
                                        llHumi.setVisibility(View.GONE);
                                        llPres.setVisibility(View.GONE);
                                        bTemp.setVisibility(View.GONE);

                                        //Temperature Axis for temperature graph
                                        YAxis rightAxis = tempGraph.getAxisRight();
                                        YAxis leftAxis = tempGraph.getAxisLeft();
                                        XAxis xAxis = tempGraph.getXAxis();

                                        // Only the temperature axes are styled on this path.
                                        leftAxis.setStartAtZero(false);

                                        rightAxis.setDrawLabels(false);
                                        rightAxis.setDrawGridLines(false);

                                        leftAxis.setTextColor(Color.WHITE);
                                        xAxis.setTextColor(Color.WHITE);
                                        //gridlayout

                                        Double tempMax = Collections.max(tempDbl);
                                        // tempDbl holds one value per record, so it is not empty
                                        // here.
                                        Double tempMin = Collections.min(tempDbl);

                                        String tempAvg = calculateAverage(tempDbl);

                                        //Temp Average String
                                        TextView tvTemp = new TextView(getActivity());
                                        tvTemp.setText("Temperature");

                                        // Grid row 2 again holds temperature, but these cells are
                                        // centred rather than baseline-aligned.
                                        GridLayout.LayoutParams gridParam = new GridLayout.LayoutParams(
                                                GridLayout.spec(2, GridLayout.CENTER),
                                                GridLayout.spec(0, GridLayout.CENTER));

                                        gLayout.addView(tvTemp, gridParam);

                                        TextView tempLo = new TextView(getActivity());
                                        // Two decimals for low and high, plus the current unit
                                        // label.
                                        tempLo.setText(String.format("%.2f", tempMin) + finalTempUnit);

                                        TextView tempHi = new TextView(getActivity());
                                        tempHi.setText(String.format("%.2f", tempMax) + finalTempUnit);

                                        TextView tempAv = new TextView(getActivity());
                                        tempAv.setText(tempAvg + finalTempUnit);

                                        gridParam = new GridLayout.LayoutParams(
                                                GridLayout.spec(2, GridLayout.CENTER),
                                                GridLayout.spec(1, GridLayout.CENTER));
                                        gLayout.addView(tempLo, gridParam);

                                        gridParam = new GridLayout.LayoutParams(
                                                GridLayout.spec(2, GridLayout.CENTER),
                                                GridLayout.spec(2, GridLayout.CENTER));
                                        gLayout.addView(tempHi, gridParam);

                                        gridParam = new GridLayout.LayoutParams(
                                                GridLayout.spec(2, GridLayout.CENTER),
                                                GridLayout.spec(3, GridLayout.CENTER));
                                        gLayout.addView(tempAv, gridParam);

                                        // Threshold lines are drawn only if the alert query has
                                        // already filled the values.
                                        if (tempThresHigh != null) {
                                            LimitLine llTmpHi = new LimitLine(Float.valueOf(tempThresHigh), "High Temperature");
                                            llTmpHi.setLineColor(Color.RED);
                                            llTmpHi.setLineWidth(4f);
                                            llTmpHi.setTextColor(Color.BLACK);
                                            llTmpHi.setTextSize(12f);
                                            llTmpHi.enableDashedLine(5, 10, 2);

                                            // add limit line to the left axis
                                            leftAxis.addLimitLine(llTmpHi);
                                        }
                                        if (tempThresLow != null) {
                                            LimitLine llTmpLo = new LimitLine(Float.valueOf(tempThresLow), "Low Temperature");
                                            llTmpLo.setLineColor(Color.RED);
                                            llTmpLo.setLineWidth(4f);
                                            llTmpLo.setTextColor(Color.BLACK);
                                            llTmpLo.setTextSize(12f);
                                            llTmpLo.enableDashedLine(5, 5, 2);
                                            leftAxis.addLimitLine(llTmpLo);
                                        }
                                        // The temperature chart is the only one set up on this
                                        // path.
                                        Legend legend = tempGraph.getLegend();
                                        legend.setTextColor(Color.WHITE);
                                        // Red filled line with no point values drawn.
                                        LineDataSet setComp1 = new LineDataSet(valsComp1, "Temperature");
                                        setComp1.setDrawValues(false);
                                        setComp1.setColor(Color.RED);
                                        setComp1.setCircleColor(Color.RED);
                                        setComp1.setFillAlpha(100);
                                        setComp1.setFillColor(Color.RED);
                                        setComp1.setDrawFilled(true);


                                        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
                                        dataSets.clear();
                                        dataSets.add(setComp1);

                                        // There is a single data set, so the selection index below
                                        // is always that set's index.
                                        LineData data = new LineData(timeDbl, dataSets);
                                        tempGraph.setData(data);
                                        tempGraph.setDescription(null);
                                        tempGraph.notifyDataSetChanged();

                                        tempGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                                            @Override
                                            public void onValueSelected(Entry entry, int index, Highlight highlight) {


                                                // With one data set the index is 0, and the text
                                                // uses the temperature unit.
                                                if (index == 0) {
                                                    tvDataPoint.setText(timeDbl.get(entry.getXIndex()) + ": " + entry.getVal() + " " + finalTempUnit);
                                                } else {
                                                    tvDataPoint.setText(timeDbl.get(entry.getXIndex()) + ": " + entry.getVal() + " %");
                                                }
                                            }

                                            @Override
                                            public void onNothingSelected() {

                                            }
                                        });
                                        // Redraws the chart with the new data.
                                        tempGraph.invalidate();
                                        Log.d("getChart", "graph created...");
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Returns the mean as text with one decimal, in the default locale's number format. For
     * example, 20.0, 21.0 and 22.5 sum to 63.5; divided by 3 that is 21.166…, shown as "21.2".
     */
    private String calculateAverage(List<Double> marks) {
        //calculating average
        String ret;
        // A boxed Double accumulator; each += unboxes, adds and boxes again.
        Double sum = 0.0;
        // The empty check avoids 0.0 / 0, which for a double gives NaN and would be formatted as
        // "NaN".
        if (!marks.isEmpty()) {
            for (Double mark : marks) {
                sum += mark;
            }
            // The sum is divided by the element count, then rounded half-up to one decimal by the
            // formatter.
            ret = String.format("%.1f", sum / marks.size());
        } else {
            // An empty list returns the zero sum formatted as "0.0".
            ret = String.format("%.1f", sum);
        }
        return ret;

    }
}
