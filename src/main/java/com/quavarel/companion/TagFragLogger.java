/*
 * Shows a device's logging sessions as a list and lets the user start a new one. After the view is
 * created, device identifiers come from the hosting activity's intent, DataLog records for the
 * device are queried in the background, and each record becomes a LoggerName row in
 * LoggerArrayAdapter according to its status. Completed sessions start a second query for their
 * LogItems, and the temperature, humidity and pressure readings are reduced to averages, minima
 * and maxima in fields shared by every callback. The dialog path makeLog, createLogComm and
 * logMode packs the chosen features and interval into a command string, and calls the logSetup
 * cloud function only when the device has no unfinished session.
 */
package com.quavarel.companion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class TagFragLogger extends Fragment {

    /**
     * Bound in initList through the activity rather than this fragment's inflated view, so the
     * hosting activity's layout must contain these ids once onViewCreated has run.
     */
    ListView lvLogger;
    TextView tvNoData;
    LoggerArrayAdapter aAdpt;

    /**
     * Filled from the intent in onViewCreated; mDeviceId must be non-null and at least four
     * characters long, because initList takes its first three characters and the dialog path takes
     * its first four.
     */
    String mDeviceName = null;
    String mDeviceCid = null;
    String mDeviceId = null;
    String mDomainId = null;
    /**
     * Holds the dialog shown by makeLog so the button listeners, the cancel listener and logMode's
     * success callback can dismiss it; it is null until makeLog runs.
     */
    AlertDialog m_make_log = null;

    List<LoggerName> loggerList = new ArrayList<>();

    ParseObject tag = null;

    /**
     * Per-batch accumulators shared by every completed-session callback; each callback resets them
     * before its loop, so one batch's readings never mix into another's totals.
     */
    Double tempSum = 0.0;
    Double humiSum = 0.0;
    Double pressureSum = 0.0;

    ArrayList<Double> tempArr = new ArrayList<>();
    ArrayList<Double> humiArr = new ArrayList<>();
    ArrayList<Double> pressureArr = new ArrayList<>();
    Double tempMax, tempMin, humiMax, humiMin, pressureMax, pressureMin;
    /**
     * The logging interval in minutes chosen in the dialog; 0 means nothing was chosen and 99
     * marks the custom option before a number is typed. The local interval inside initList shadows
     * this field.
     */
    int interval = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            mDeviceName = intent.getStringExtra("EXTRAS_DEVICE_NAME");
            mDeviceCid = intent.getStringExtra("EXTRAS_DEVICE_CONTROL_ID");
            mDeviceId = intent.getStringExtra("EXTRAS_DEVICE_ID");
            mDomainId = SharedPrefUtil.getPref("domainId", getActivity());

        }
        // Called only after the view exists, because initList looks up the list and the no-data
        // text through the activity.
        initList();
    }

    /**
     * Resets the statistics, binds the adapter, then queries DataLog and appends one row per
     * record with status 1 to 3 directly, while status 4 records add their rows later from a
     * nested LogItems query.
     */
    public void initList() {
        tempSum = 0.0;
        humiSum = 0.0;
        pressureSum = 0.0;
        tempArr.clear();
        humiArr.clear();
        pressureArr.clear();
        tempMax = 0.0;
        humiMax = 0.0;
        tempMin = 0.0;
        humiMin = 0.0;
        pressureMax = 0.0;
        pressureMin = 0.0;

        lvLogger = (ListView) getActivity().findViewById(R.id.listViewLogList);
        tvNoData = (TextView) getActivity().findViewById(R.id.textViewNoData);
        aAdpt = new LoggerArrayAdapter(loggerList, getActivity());

        lvLogger.setAdapter(aAdpt);

        // Drops rows from any earlier call so the new query's results are not appended after stale
        // entries.
        loggerList.clear();

        Log.d("logger", "looking for data");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("DataLog");
        // Matches every device whose id shares the first three characters of mDeviceId. Results
        // are ordered newest first, capped at 1000, and the tag pointer is fetched along with
        // them.
        query.whereStartsWith("device", mDeviceId.substring(0, 3));
        query.orderByDescending("createdAt");
        query.include("tag");
        query.setLimit(1000);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> list, ParseException e) {
                // A null list, which Parse returns on a failed query, shows the no-data text. An
                // empty but non-null list keeps the list visible with no rows.
                if (list == null) {
                    tvNoData.setVisibility(View.VISIBLE);
                    lvLogger.setVisibility(View.GONE);
                } else {
                    Log.d("logger", "found data");
                    for (int i = 0; i < list.size(); i++) {
                        ParseObject parseObject = list.get(i);
                        // getInt and getBoolean yield 0 and false for missing fields, so a record
                        // without a status matches none of the branches below and adds no row.
                        final int status = parseObject.getInt("status");
                        final boolean envEn = parseObject.getBoolean("environEn");
                        final boolean actEn = parseObject.getBoolean("activityEn");
                        final int interval = parseObject.getInt("interval");

                        //Logging
                        if (status == 1) {
                            // An active session has no instance count yet, so it shows the
                            // record's creation time and 0 instances.
                            Date timeStart = parseObject.getCreatedAt();
                            String strDesc = mDeviceName + " is currently logging at the moment.";
                            int numret = 0;

                            loggerList.add(new LoggerName(status, envEn, actEn, timeStart, strDesc, interval, numret, null));
                            aAdpt.notifyDataSetChanged();
                        }

                        //Preparing to retrieve
                        if (status == 2) {
                            int numret = parseObject.getInt("instances");
                            Date timeStart = parseObject.getDate("time");

                            String strDesc = mDeviceName + " is in preparation of data retrieval.";

                            loggerList.add(new LoggerName(status, envEn, actEn, timeStart, strDesc, interval, numret, null));
                            aAdpt.notifyDataSetChanged();
                        }
                        //Uploading batches
                        if (status == 3) {
                            int numret = parseObject.getInt("instances");
                            Date timeStart = parseObject.getDate("time");
                            // Upload progress is the number of acquired instances over the
                            // expected total; for example, 3 entries in acq_inst with instances 8
                            // reads "3/8".
                            JSONArray instArr = parseObject.getJSONArray("acq_inst");
                            int instance = instArr.length();
                            String strDesc = mDeviceName + " is uploading batch: " + instance + "/" + numret;
                            loggerList.add(new LoggerName(status, envEn, actEn, timeStart, strDesc, interval, numret, null));
                            aAdpt.notifyDataSetChanged();
                        }

                        //Completed
                        if (status == 4) {
                            // The result is discarded; the completed row's count is taken from the
                            // size of the LogItems result instead.
                            parseObject.getInt("instances");

                            // Fetches this batch's readings oldest first, so the first and last
                            // items give the start and end of the session.
                            ParseQuery<ParseObject> q = ParseQuery.getQuery("LogItems");
                            q.whereEqualTo("batch", parseObject);
                            q.orderByAscending("time");
                            q.setLimit(1000);

                            // Each completed batch runs its own query, so these rows are added
                            // whenever their queries return, and several batches may finish in any
                            // order.
                            q.findInBackground(new FindCallback<ParseObject>() {


                                @Override
                                public void done(List<ParseObject> objects, ParseException e) {
                                    // A null or empty result adds no row, because the loop below
                                    // is the only place a completed row is created.
                                    if (objects != null) {
                                        // statistics are computed per batch
                                        tempSum = 0.0;
                                        humiSum = 0.0;
                                        pressureSum = 0.0;
                                        tempArr.clear();
                                        humiArr.clear();
                                        pressureArr.clear();
                                        for (int j = 0; j < objects.size(); j++) {
                                            // Only environmental readings are collected; when
                                            // envEn is false, the condition guarding the row below
                                            // never holds, so a completed activity-only session
                                            // produces no row.
                                            if (envEn) {
                                                Double temp = objects.get(j).getDouble("temp");
                                                Double humi = objects.get(j).getDouble("humi");
                                                Double pressure = objects.get(j).getDouble("pressure");
                                                tempArr.add(temp);
                                                humiArr.add(humi);
                                                pressureArr.add(pressure);
                                                Log.d("logger", "" + temp);
                                                tempSum += temp;
                                                humiSum += humi;
                                                pressureSum += pressure;
                                            }
                                            if (j == objects.size() - 1 && envEn) {
                                                // The arrays are non-empty here, because envEn being
                                                // true means every item, including this last one,
                                                // was added above, so Collections.min and max cannot
                                                // throw.
                                                tempMin = Collections.min(tempArr);
                                                tempMax = Collections.max(tempArr);
                                                humiMin = Collections.min(humiArr);
                                                humiMax = Collections.max(humiArr);
                                                pressureMin = Collections.min(pressureArr);
                                                pressureMax = Collections.max(pressureArr);

                                                Date firstDate = objects.get(0).getDate("time");
                                                Date lastDate = objects.get(objects.size() - 1).getDate("time");

                                                // Renders a 12-hour time with AM/PM, followed by the
                                                // weekday and a month/day/two-digit-year date.
                                                SimpleDateFormat s = new SimpleDateFormat("hh:mm a, EEE M/d/yy");

                                                String timeStart = s.format(firstDate);
                                                String timeEnd = s.format(lastDate);

                                                // Averages divide by the item count; for example,
                                                // temperatures 20.0, 21.0 and 22.5 sum to 63.5, and
                                                // dividing by 3 formats as "21.17". Humidity and
                                                // pressure keep one decimal.
                                                String tempAvg = String.format("%.2f", tempSum / objects.size());
                                                String humiAvg = String.format("%.1f", humiSum / objects.size());
                                                String pressureAvg = String.format("%.1f", pressureSum / objects.size());

                                                String strDesc = timeStart + " to " + timeEnd;
                                                // Nine comma-separated values: the three averages,
                                                // then the minimum and maximum for temperature,
                                                // humidity and pressure. The extremes are
                                                // concatenated unrounded via Double.toString.
                                                String summary = tempAvg + "," + humiAvg + "," + pressureAvg + ","
                                                        + tempMin + "," + tempMax + ","
                                                        + humiMin + "," + humiMax + ","
                                                        + pressureMin + "," + pressureMax;

                                                // The row's time is the first reading's time, and
                                                // its count is the number of readings in the batch.
                                                loggerList.add(new LoggerName(status, envEn, actEn, firstDate,
                                                        strDesc, interval, objects.size(), summary));
                                                aAdpt.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tag_frag_logger, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true. The log action only shows a notice,
        // and the home item delegates to the activity's back handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;

            case R.id.action_log_data:
                Toast.makeText(getActivity(), "Logging Feature is not Available", Toast.LENGTH_LONG).show();
                break;

            default:
                getActivity().invalidateOptionsMenu();
                break;
        }
        return true;
    }

    /**
     * Checks for an unfinished DataLog record (status other than 4) for the device prefix and
     * starts a new session through the logSetup cloud function only if none is found; otherwise it
     * tells the user how to retrieve the running session.
     */
    private void logMode(final String name, final String value) {
        Log.d("logger", mDeviceName + " is now set to Log Mode sent " + value);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("DataLog");
        query.whereStartsWith("device", name);
        query.whereNotEqualTo("status", 4);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                // getFirstInBackground returns null both when nothing matches and when the query
                // itself fails, so both cases proceed to the cloud call.
                if (parseObject == null) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // The cloud function receives the first four characters of mDeviceId, which is
                    // the same prefix createLogComm passes in as name.
                    params.put("name", mDeviceId.substring(0, 4)); // device ID
                    params.put("value", value);
                    ParseCloud.callFunctionInBackground("logSetup", params, new FunctionCallback<String>() {
                        @Override
                        public void done(String s, ParseException e) {
                            if (e == null) {
                                Toast.makeText(getActivity(), mDeviceName + " is now set to Log Mode", Toast.LENGTH_LONG).show();
                                // Relies on m_make_log having been set by makeLog, which is the
                                // only caller path into logMode.
                                m_make_log.dismiss();
                            } else {
                                Toast.makeText(getActivity(), "Error Occurred", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), mDeviceName + " is currently in Log Mode" + "\n" + "Press button on tracker to retrieve data", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Builds the logging dialog from d_create_log; the radio group and text field update the
     * interval field, and the Set button validates features and interval before handing them to
     * createLogComm.
     */
    private void makeLog() {
        final View v1 = LayoutInflater.from(getActivity()).inflate(R.layout.d_create_log, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(v1);
        alert.setMessage("Logging Mode");

        final RadioGroup rG = (RadioGroup) v1.findViewById(R.id.radioGroupInterval);
        final RadioButton radioButton1 = (RadioButton) v1.findViewById(R.id.radioButton1);
        final RadioButton radioButton5 = (RadioButton) v1.findViewById(R.id.radioButton5);
        final RadioButton radioButton10 = (RadioButton) v1.findViewById(R.id.radioButton10);
        final RadioButton radioButton15 = (RadioButton) v1.findViewById(R.id.radioButton15);
        final RadioButton radioButton30 = (RadioButton) v1.findViewById(R.id.radioButton30);

        final RadioButton rBCust = (RadioButton) v1.findViewById(R.id.radioButtonCustom);
        final EditText etCust = (EditText) v1.findViewById(R.id.editTextCustomInt);

        final CheckBox cbEnv = (CheckBox) v1.findViewById(R.id.checkBoxEnv);
        final CheckBox cbAct = (CheckBox) v1.findViewById(R.id.checkBoxAct);

        final Button bSetLog = (Button) v1.findViewById(R.id.buttonOK);
        final Button bCancel = (Button) v1.findViewById(R.id.buttonCancel);

        // Resets the choice so an interval picked in an earlier dialog does not carry over into
        // this one.
        interval = 0;
        bSetLog.setText("Set");
        etCust.setEnabled(false);

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                m_make_log.dismiss();
            }
        });

        rG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing custom stores 99, which lies outside the accepted 1 to 60 range, so
                // pressing Set before typing a number shows the over-60 message.
                if (checkedId == R.id.radioButtonCustom) {
                    etCust.setEnabled(true);
                    interval = 99;
                } else {
                    etCust.setEnabled(false);
                }
                if (checkedId == R.id.radioButton1) {
                    interval = 1;
                }
                if (checkedId == R.id.radioButton5) {
                    interval = 5;
                }
                if (checkedId == R.id.radioButton10) {
                    interval = 10;
                }
                if (checkedId == R.id.radioButton15) {
                    interval = 15;
                }
                if (checkedId == R.id.radioButton30) {
                    interval = 30;
                }
            }
        });

        etCust.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only non-empty text replaces the interval; clearing the field leaves the last
                // value in place, such as 99 or the previously typed number.
                if (s.length() != 0) {
                    interval = Integer.valueOf(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        bSetLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This notice does not stop the checks below, which still run and may show a
                // second message.
                if (rBCust.isChecked() && etCust.getText().length() == 0) {
                    Toast.makeText(getActivity(), "Please enter custom value", Toast.LENGTH_SHORT).show();
                }
                if (!cbAct.isChecked() && !cbEnv.isChecked()) {
                    Toast.makeText(getActivity(), "Please select feature", Toast.LENGTH_SHORT).show();
                } else {
                    // Accepts 1 to 60 inclusive: 45 is sent, 61 is rejected as too long, and 0,
                    // meaning no choice was made, asks the user to select an interval.
                    if (interval > 0 && interval < 61) {
                        createLogComm(mDeviceId.substring(0, 4), cbEnv.isChecked(), cbAct.isChecked(), interval);
                    } else if (interval > 60) {
                        Toast.makeText(getActivity(), "Interval cannot be more than 60 minutes", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "Please select interval", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_make_log.dismiss();
            }
        });

        // show returns the created dialog, which is kept so the listeners can dismiss it later.
        m_make_log = alert.show();
    }

    // Command string: digit 1 = environment flag, digit 2 = activity flag, digits 3-4 = interval in minutes
    private void createLogComm(String name, boolean env, boolean act, int interval) {
        StringBuilder value = new StringBuilder("100000000000000000");
        if (env) {
            value.replace(1, 2, "1");
        } else {
            value.replace(1, 2, "0");
        }
        if (act) {
            value.replace(2, 3, "1");
        } else {
            value.replace(2, 3, "0");
        }
        // Callers only pass 1 to 60, so the interval always fits the two-character slot at indices
        // 3 and 4.
        if (interval < 10) {
            value.replace(4, 5, "" + interval);
        }
        if (interval > 9 && interval < 99) {
            value.replace(3, 5, "" + interval);
        }
        // name is the four-character device prefix, which logMode uses as its query prefix.
        logMode(name, value.toString());
    }

    @Override
    public void onResume() {
        // Nothing is reloaded here; the list is rebuilt only when onViewCreated calls initList.
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without attaching it to the container, and its views are found
        // later through the activity in initList.
        return inflater.inflate(R.layout.activity_tag_frag_logger, container, false);
    }
}
