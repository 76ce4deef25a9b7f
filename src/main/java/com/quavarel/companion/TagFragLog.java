/*
 * Shows a sensor tag's summary report, served as a web page, inside a WebView and lets the user
 * print or share it. When the view is created it reads the device id from the activity's intent
 * and adds it and the Parse session token to the report URL. It then asks Parse which kind of
 * device this is and when its latest log entry was written, which sets the default day and which
 * readings apply. The options dialog edits the shared date range and reading flags, and its create
 * button calls createPage, which turns that state into query parameters through calcRange and
 * loads the page. Loading a report sets hasGen so the menu shows share and print, onPause discards
 * the WebView and clears the flag, and PDF sharing draws the WebView onto one PDF page after
 * asking for storage permission.
 */
package com.quavarel.companion;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TagFragLog extends Fragment {
    /**
     * Created lazily by createPage and added to llLogSet; onPause destroys it and sets it back to
     * null, so a later createPage builds a fresh one.
     */
    public WebView wvReport;
    /**
     * Container that holds the report WebView; it is looked up in onViewCreated, so onDestroy and
     * onPause rely on that having run first.
     */
    public LinearLayout llLogSet;
    public ScrollView scrollView;
    private String htmlDocument;
    /**
     * Device name, control id and id come from the hosting activity's intent extras; the id
     * selects the tag_register row and goes into the report URL.
     */
    String mDeviceName = null;
    String mDeviceCid = null;
    String mDeviceId = null;
    /**
     * The domain id comes from shared preferences; the title is filled in asynchronously from the
     * role's domain and stays null if no role matches.
     */
    String mDomainId = null;
    String mDomainTitle = null;
    String location = "";
    /**
     * Which readings the device can report; the latest-log callbacks set them, and each report
     * flag is the AND of one of these with the matching user choice.
     */
    boolean isTemp = true;
    boolean isHumi = true;
    boolean isPres = true;
    /**
     * The user's last checkbox choices from the options dialog, stored when Create is pressed and
     * used to pre-check the boxes next time.
     */
    boolean enTemp = true;
    boolean enHumi = true;
    boolean enPres = true;
    boolean enLoc = true;
    boolean enNotes = true;
    boolean enAlert = true;
    /**
     * The open options dialog, kept so the Create and Cancel button handlers can dismiss it.
     */
    private AlertDialog m_rep_opt = null;
    private Dialog dpDiag = null;
    /**
     * Device kind flags set from the tag_register row; they stay false if that lookup finds
     * nothing.
     */
    boolean isBeacon = false;
    /**
     * True after createPage has loaded a report into the WebView; onCreateOptionsMenu uses it to
     * show or hide share and print, and onPause resets it.
     */
    boolean hasGen = false;
    boolean isTracker = false;
    boolean isTempProbe = false;
    boolean isPressureSens = false;
    /**
     * Report range: dateStart and dateEnd are read by calcRange, the print job name and the date
     * pickers; the pickers replace these Calendar objects rather than changing them.
     */
    Calendar dateStart = Calendar.getInstance();
    Calendar dateEnd = Calendar.getInstance();
    Calendar timeStart = Calendar.getInstance();
    Calendar timeEnd = Calendar.getInstance();
    boolean timeStartSet = false;
    boolean timeEndSet = false;
    boolean dateStartSet = false;
    boolean dateEndSet = false;
    StringBuilder logBuilder = new StringBuilder();
    /**
     * Query-parameter prefix that onViewCreated places before the device id in baseURL.
     */
    String devIdString = "&tag_id=";
    WebView webView;
    /**
     * Report endpoint; onViewCreated appends the tag id and session token, and createPage appends
     * the range and section flags on each load.
     */
    String baseURL = "https://report-staging.example/summary?";
    /**
     * Image offered by the share item; the share action does nothing while it is null.
     */
    Bitmap reportBmp = null;
    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs a VM policy built with no checks, replacing any VM-wide StrictMode policy
        // already set for the process, so none of its violations, such as file URIs passed to
        // other apps, are reported.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }

    @Override
    public void onDestroy() {
        // Releases the report WebView if one still exists; llLogSet must have been set by
        // onViewCreated before the next line empties it.
        if (wvReport != null) {
            wvReport.destroy();
        }
        llLogSet.removeAllViews();

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looked up through the activity rather than through view, which finds them once this
        // fragment's layout is attached to it.
        scrollView = (ScrollView) getActivity().findViewById(R.id.scrollView4);
        llLogSet = (LinearLayout) getActivity().findViewById(R.id.linearLayoutLogSet);
        Intent intent = getActivity().getIntent();
        mDeviceName = intent.getStringExtra("EXTRAS_DEVICE_NAME");
        mDeviceCid = intent.getStringExtra("EXTRAS_DEVICE_CONTROL_ID");
        mDeviceId = intent.getStringExtra("EXTRAS_DEVICE_ID");
        // ParseUser.getCurrentUser() must not be null here, since the session token is read from
        // it; the token travels in the report URL.
        String sessTok = "&sess_token=" + ParseUser.getCurrentUser().getSessionToken();
        // The base becomes the endpoint, then &tag_id=<id>&sess_token=<token>; createPage appends
        // calcRange and the section flags on each load.
        baseURL = baseURL + devIdString + mDeviceId + sessTok;
        mDomainId = SharedPrefUtil.getPref("domainId", view.getContext());
        // Looks up the role whose objectId is the stored domain id, fetching its domain pointer in
        // the same request so its name can be read.
        ParseQuery<ParseRole> d_query = ParseRole.getQuery();
        d_query.whereEqualTo("objectId", mDomainId);
        d_query.include("domain");
        d_query.getFirstInBackground(new GetCallback<ParseRole>() {

            public void done(ParseRole role, ParseException e) {
                if (role != null) {
                    ParseObject domain = role.getParseObject("domain");
                    mDomainTitle = domain.getString("name");
                }
            }
        });
        dateStartSet = true;
        dateEndSet = true;

        // Reads this device's tag_register row; its fields decide the device kind, which readings
        // apply and which log type sets the default day.
        ParseQuery<ParseObject> equery = ParseQuery.getQuery("tag_register");
        equery.whereEqualTo("objectId", mDeviceId);
        equery.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject pob, ParseException e) {
                if (pob != null) {
                    // the device kind is told by the object id of its bUuid
                    try {
                        isBeacon = pob.getBoolean("isBeacon");
                        isTracker = pob.getParseObject("bUuid").getObjectId().contains("6t4esio1i4");
                        isTempProbe = pob.getParseObject("bUuid").getObjectId().contains("TJHJ70JL5H");
                        isPressureSens = pob.getParseObject("bUuid").getObjectId().contains("GzfOw37SPp");
                        Log.d("MC","" + isTracker);
                    } catch (NullPointerException nE) {
                        isBeacon = false;
                        isTracker = false;
                    }

                    try {
                        // Temperature probes take their default day from their newest log of one
                        // data type and enable only temperature; other devices use another data
                        // type and enable all three readings.
                        if (pob.getBoolean("isTempProbe")) {
                            // The inner query matches the register row by id, so the log query can
                            // filter on its tag pointer.
                            ParseQuery<ParseObject> in2Query = ParseQuery.getQuery("tag_register");
                            in2Query.whereEqualTo("objectId", mDeviceId);

                            ParseQuery<ParseObject> t2Query = ParseQuery.getQuery("tag_log");
                            t2Query.whereMatchesQuery("tag", in2Query);
                            t2Query.whereEqualTo("type", ParseObject.createWithoutData("DataType", "YBkwYsOM7z"));
                            // Newest first, so the first result is the latest log entry of that
                            // type.
                            t2Query.orderByDescending("createdAt");
                            t2Query.getFirstInBackground(new GetCallback<ParseObject>() {
                                public void done(ParseObject parseObject, ParseException e) {
                                    if (parseObject != null) {
                                        Log.d("getFirst", "data is " + parseObject.getParseObject("type").getObjectId());
                                        Date lastDate = parseObject.getCreatedAt();
                                        // The range becomes the whole local day of that entry,
                                        // from 00:00:00.000 to 23:59:59; dateEnd keeps the entry's
                                        // milliseconds.
                                        dateStart.setTime(lastDate);
                                        dateStart.set(Calendar.HOUR_OF_DAY, 0);
                                        dateStart.set(Calendar.MINUTE, 0);
                                        dateStart.set(Calendar.SECOND, 0);
                                        dateStart.set(Calendar.MILLISECOND,0);
                                        dateEnd.setTime(lastDate);
                                        dateEnd.set(Calendar.HOUR_OF_DAY, 23);
                                        dateEnd.set(Calendar.MINUTE, 59);
                                        dateEnd.set(Calendar.SECOND, 59);
                                        // A probe offers temperature only.
                                        isTemp = true;
                                        isHumi = false;
                                        isPres = false;
                                        if (getActivity() != null) // the screen may have been left meanwhile
                                            getActivity().invalidateOptionsMenu();
                                    }
                                }
                            });
                        } else {
                            ParseQuery<ParseObject> inQuery = ParseQuery.getQuery("tag_register");
                            inQuery.whereEqualTo("objectId", mDeviceId);

                            ParseQuery<ParseObject> tQuery = ParseQuery.getQuery("tag_log");
                            tQuery.whereMatchesQuery("tag", inQuery);
                            tQuery.whereEqualTo("type", ParseObject.createWithoutData("DataType", "TuepoxTiiN"));

                            tQuery.orderByDescending("createdAt");
                            tQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject parseObject, ParseException e) {
                                    if (parseObject != null) {
                                        Log.d("getFirst", "got first data");
                                        Log.d("getFirst", "data is " + parseObject.getParseObject("type").getObjectId());
                                        Date lastDate = parseObject.getCreatedAt();
                                        dateStart.setTime(lastDate);
                                        dateStart.set(Calendar.HOUR_OF_DAY, 0);
                                        dateStart.set(Calendar.MINUTE, 0);
                                        dateStart.set(Calendar.SECOND, 0);
                                        dateStart.set(Calendar.MILLISECOND,0);
                                        dateEnd.setTime(lastDate);
                                        dateEnd.set(Calendar.HOUR_OF_DAY, 23);
                                        dateEnd.set(Calendar.MINUTE, 59);
                                        dateEnd.set(Calendar.SECOND, 59);
                                        // All three readings are offered for devices other than
                                        // probes.
                                        isTemp = true;
                                        isHumi = true;
                                        isPres = true;
                                        if (getActivity() != null) // the screen may have been left meanwhile
                                            getActivity().invalidateOptionsMenu();
                                    }
                                }
                            });
                        }
                    } catch (NullPointerException ne) {
                        // Any NullPointerException in the branch above falls back to the same
                        // query and flags as the non-probe branch.
                        ParseQuery<ParseObject> inQuery = ParseQuery.getQuery("tag_register");
                        inQuery.whereEqualTo("objectId", mDeviceId);

                        ParseQuery<ParseObject> tQuery = ParseQuery.getQuery("tag_log");
                        tQuery.whereMatchesQuery("tag", inQuery);
                        tQuery.whereEqualTo("type", ParseObject.createWithoutData("DataType", "TuepoxTiiN"));

                        tQuery.orderByDescending("createdAt");
                        tQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject parseObject, ParseException e) {
                                if (parseObject != null) {
                                    Log.d("getFirst", "got first data");
                                    Log.d("getFirst", "data is " + parseObject.getParseObject("type").getObjectId());
                                    Date lastDate = parseObject.getCreatedAt();
                                    dateStart.setTime(lastDate);
                                    dateStart.set(Calendar.HOUR_OF_DAY, 0);
                                    dateStart.set(Calendar.MINUTE, 0);
                                    dateStart.set(Calendar.SECOND, 0);
                                    dateStart.set(Calendar.MILLISECOND,0);
                                    dateEnd.setTime(lastDate);
                                    dateEnd.set(Calendar.HOUR_OF_DAY, 23);
                                    dateEnd.set(Calendar.MINUTE, 59);
                                    dateEnd.set(Calendar.SECOND, 59);
                                    isTemp = true;
                                    isHumi = true;
                                    isPres = true;
                                    if (getActivity() != null) // the screen may have been left meanwhile
                                        getActivity().invalidateOptionsMenu();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Leaving the screen discards the report: the view is destroyed, removed from llLogSet and
        // nulled, so createPage builds a new one next time.
        if (wvReport != null) {
            wvReport.destroy();
            wvReport.clearCache(false);
            llLogSet.removeAllViews();
            wvReport = null;
            // The report is gone with its view, so print and share are hidden until the next one.
            hasGen = false;
        }
        super.onPause();
    }


    /**
     * Builds the range parameters from dateEnd's day and hour plus the whole hours between start
     * and end. Example: a start on the 1st at 00:00:00.000 and an end on the 3rd at 23:59:59 are
     * just under 72 hours apart, giving &day=3&month=<zero-based
     * month>&year=<year>&hourEnd=23&hrRange=71.
     */
    private String calcRange() {
        Date starttime = dateStart.getTime();
        Date endtime = dateEnd.getTime();
        Log.d("Report",starttime.toString());
        Log.d("Report",endtime.toString());

        // The millisecond difference is divided as a long, so the fraction is dropped first;
        // Math.round then only converts the whole number to int.
        int diff = Math.round((dateEnd.getTimeInMillis()-dateStart.getTimeInMillis())/3600000);
        Log.d("Report", diff + "");

        int day = dateEnd.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so March is sent as 2.
        int month = dateEnd.get(Calendar.MONTH);
        int year = dateEnd.get(Calendar.YEAR);

        // this is the ending point of the day, not starting
        int end = dateEnd.get(Calendar.HOUR_OF_DAY);


        return  "&day="+day+"&month="+month+"&year="+year+"&hourEnd="+end+"&hrRange="+diff;
    }


    /**
     * Shows the report options dialog. The checkboxes start from the device's capabilities and the
     * last choices, the two date buttons open pickers that edit dateStart and dateEnd, and Create
     * saves the choices and calls createPage.
     */
    private void optionsDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Get custom view
        View layout = inflater.inflate(R.layout.d_report_opts, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setMessage("Report Options");

        final Button bStart = (Button) layout.findViewById(R.id.buttonStart);
        final Button bEnd = (Button) layout.findViewById(R.id.buttonEnd);
        final Button bCanc = (Button) layout.findViewById(R.id.buttonCanc);
        final Button bCreate = (Button) layout.findViewById(R.id.buttonCncl);

        final CheckBox cbTemp = (CheckBox) layout.findViewById(R.id.checkBoxT);
        final CheckBox cbHumi = (CheckBox) layout.findViewById(R.id.checkBoxH);
        final CheckBox cbPres = (CheckBox) layout.findViewById(R.id.checkBoxP);
        final CheckBox cbLoc = (CheckBox) layout.findViewById(R.id.checkBoxL);
        final CheckBox cbNotes = (CheckBox) layout.findViewById(R.id.checkBoxN);
        final CheckBox cbAlerts = (CheckBox) layout.findViewById(R.id.checkBoxA);

        // A reading box is usable only if the device supports it, and checked only if it is also
        // the user's last choice.
        cbTemp.setEnabled(isTemp);
        cbHumi.setEnabled(isHumi);
        cbPres.setEnabled(isPres);
        cbTemp.setChecked(enTemp && isTemp);
        cbHumi.setChecked(enHumi && isHumi);
        cbPres.setChecked(enPres && isPres);

        cbNotes.setChecked(enNotes);
        cbAlerts.setChecked(enAlert);

        // Location needs a beacon; for beacons each kind flag then narrows the boxes, and a
        // tracker re-enables only location, checked as last chosen.
        if (!isBeacon) {
            cbLoc.setEnabled(false);
            cbLoc.setChecked(false);
        }
        else {
            // Kind flags are applied in order, so a later block overrides an earlier one on a
            // shared box; the tracker block runs last and wins.
            if (isPressureSens) {
                cbTemp.setEnabled(false);
                cbTemp.setChecked(false);
                cbHumi.setEnabled(false);
                cbHumi.setChecked(false);
                cbLoc.setEnabled(false);
                cbLoc.setChecked(false);
            }
            if (isTempProbe) {
                cbHumi.setEnabled(false);
                cbHumi.setChecked(false);
                cbPres.setEnabled(false);
                cbPres.setChecked(false);
                cbLoc.setEnabled(false);
                cbLoc.setChecked(false);
            }
            if (isTracker) {
                cbTemp.setEnabled(false);
                cbTemp.setChecked(false);
                cbHumi.setEnabled(false);
                cbHumi.setChecked(false);
                cbPres.setEnabled(false);
                cbPres.setChecked(false);
                cbLoc.setEnabled(true);
                cbLoc.setChecked(enLoc);
            }
        }

        // The buttons show the full weekday name followed by month-day-year digits.
        SimpleDateFormat timeFormat = new SimpleDateFormat("EEEE, MM-dd-yyyy");
        String time = timeFormat.format(dateStart.getTime());
        bStart.setText(time);
        SimpleDateFormat endtimeFormat = new SimpleDateFormat("EEEE, MM-dd-yyyy");
        String endtime = endtimeFormat.format(dateEnd.getTime());
        bEnd.setText(endtime);

        // Each opening resets the range to the current day, from 00:00:00 to 23:59:59, whatever
        // range was held before.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        dateStart.setTime(cal.getTime());
        cal.set(Calendar.HOUR_OF_DAY,23);
        cal.set(Calendar.MINUTE,59);
        cal.set(Calendar.SECOND,59);
        dateEnd.setTime(cal.getTime());
        // The buttons show the range the report will cover.
        bStart.setText(timeFormat.format(dateStart.getTime()));
        bEnd.setText(endtimeFormat.format(dateEnd.getTime()));

        // Start picker: the chosen day at 00:00:00.000 is refused if it falls after the end of
        // today or after dateEnd; otherwise it replaces dateStart. Choosing the end's own day
        // passes, since midnight is before dateEnd's 23:59.
        final DatePickerDialog.OnDateSetListener dStart = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR,year);
                cal.set(Calendar.MONTH,monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                cal.set(Calendar.HOUR_OF_DAY,0);
                cal.set(Calendar.MINUTE,0);
                cal.set(Calendar.SECOND,0);
                cal.set(Calendar.MILLISECOND,0);
                // now marks the last second of today, so today itself is allowed and tomorrow is
                // refused.
                Calendar now = Calendar.getInstance();
                now.set(Calendar.HOUR_OF_DAY,23);
                now.set(Calendar.MINUTE,59);
                now.set(Calendar.SECOND,59);
                if (cal.getTime().after(now.getTime())){
                    Toast.makeText(getActivity(),"Cannot set future date.", Toast.LENGTH_LONG).show();
                }
                else {
                    if (cal.getTime().after(dateEnd.getTime())){
                        Toast.makeText(getActivity(),"Cannot set ending date before starting date.", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        dateStart = cal;
                        SimpleDateFormat timeFormat1 = new SimpleDateFormat("EEEE, MM-dd-yyyy");
                        String time1 = timeFormat1.format(dateStart.getTime());
                        bStart.setText(time1);

                        dateStartSet = true;

                        SimpleDateFormat timeFormat2 = new SimpleDateFormat("MM-dd-yyyy");
                        String time2 = timeFormat2.format(dateStart.getTime());

                        dateStartSet = true;
                    }
                }
            }
        };

        // End picker: the chosen day at 23:59:00 is refused if it falls after the end of today or
        // before dateStart; its milliseconds keep the current time's value.
        final DatePickerDialog.OnDateSetListener dEnd = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR,year);
                cal.set(Calendar.MONTH,monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                cal.set(Calendar.HOUR_OF_DAY,23);
                cal.set(Calendar.MINUTE,59);
                cal.set(Calendar.SECOND,0);
                Calendar now = Calendar.getInstance();
                now.set(Calendar.HOUR_OF_DAY,23);
                now.set(Calendar.MINUTE,59);
                now.set(Calendar.SECOND,59);
                if (cal.getTime().after(now.getTime())){
                    Toast.makeText(getActivity(),"Cannot set future date.", Toast.LENGTH_LONG).show();
                }
                else {
                    // This compares against dateStart's full time, so an end on the start's own
                    // day passes, because 23:59 is after 00:00.
                    if (dateStart.getTime().after(cal.getTime())){
                        Toast.makeText(getActivity(),"Cannot set ending date before starting date.", Toast.LENGTH_LONG).show();
                    }
                    else {
                        dateEnd = cal;
                        SimpleDateFormat endtimeFormat = new SimpleDateFormat("EEEE, MM-dd-yyyy");
                        String endtime = endtimeFormat.format(dateEnd.getTime());
                        bEnd.setText(endtime);
                        dateEndSet = true;
                    }
                }
            }
        };

        bStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens on the day held in dateStart; MONTH is zero-based in both
                // Calendar and DatePickerDialog, so no adjustment is needed.
                dpDiag = new DatePickerDialog(getActivity(), dStart, dateStart.get(Calendar.YEAR), dateStart.get(Calendar.MONTH), dateStart.get(Calendar.DAY_OF_MONTH));
                dpDiag.setTitle("Set Start Date");
                dpDiag.show();
            }
        });

        bEnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dpDiag = new DatePickerDialog(getActivity(), dEnd, dateEnd.get(Calendar.YEAR), dateEnd.get(Calendar.MONTH), dateEnd.get(Calendar.DAY_OF_MONTH));
                dpDiag.setTitle("Set End Date");
                dpDiag.show();
            }
        });

        bCreate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The choices are saved before createPage, which reads the en fields to build the
                // URL.
                enTemp = cbTemp.isChecked();
                enHumi = cbHumi.isChecked();
                enPres = cbPres.isChecked();

                enNotes = cbNotes.isChecked();
                enAlert = cbAlerts.isChecked();
                enLoc = cbLoc.isChecked();

                createPage();
                m_rep_opt.dismiss();
            }
        });

        bCanc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_rep_opt.dismiss();
            }
        });
        // builder.show() returns the dialog, kept so the button handlers can close it.
        m_rep_opt = builder.show();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets WebView.draw render the whole page rather than only its visible part; the
            // platform requires this call before any WebView is created, and createPage builds the
            // view only later.
            WebView.enableSlowWholeDocumentDraw();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Turns on remote debugging of WebView contents for this app's process.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.activity_tag_frag_log, container, false);
    }



    /**
     * Loads the report for the current range and choices into the WebView, creating and attaching
     * it on first use, then marks a report as generated so the menu shows share and print.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void createPage() {

        if (wvReport ==null){
            wvReport = new WebView(getActivity());
            llLogSet.addView(wvReport);
        }

        wvReport.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));


        // Each section flag is true only when chosen and supported; location also needs a beacon,
        // while notes and alerts need only the user's choice. Example: a temperature probe with
        // every box left as is gives temp=true, humi=false, pres=false.
        String url = baseURL + calcRange() +"&temp=" + ((enTemp && isTemp) ? "true" : "false")
                + "&humi=" + ((enHumi && isHumi) ? "true" : "false")
                + "&pres=" + ((enPres && isPres) ? "true" : "false")
                + "&loc=" + ((enLoc && isBeacon) ? "true" : "false")
                + "&notes=" + ((enNotes) ? "true" : "false")
                + "&alerts=" + ((enAlert) ? "true" : "false");

        WebSettings webSettings = wvReport.getSettings();
        // LOAD_NO_CACHE makes each load fetch from the network, so a changed range never shows an
        // earlier response; overview mode with a wide viewport fits the page to the view's width.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // Logs the page's console messages and load progress under the tag mc.
        wvReport.setWebChromeClient(new WebChromeClient(){
            public boolean onConsoleMessage(ConsoleMessage cmsg)
            {
                Log.d("mc",""+cmsg.message());
                return super.onConsoleMessage(cmsg);
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d("mc",""+newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
        wvReport.loadUrl(url);

        // Set right after the load starts, not when it finishes, so share and print can appear
        // while the page is still loading.
        hasGen = true;
        getActivity().invalidateOptionsMenu();

        wvReport.setInitialScale(100);


    }

    private void shareImageUri(Uri uri){
        // A plain ACTION_SEND intent; the read-grant flag lets the receiving app open the content
        // URI.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/png");
        startActivity(intent);
    }

    // Saves the bitmap as a PNG in the app cache and returns its content URI
    private Uri saveImage(Bitmap image) {
        // Stays null if writing the file fails.
        Uri uri = null;
        File imagesFolder = new File(getActivity().getCacheDir(), "images");
        try {
            imagesFolder.mkdirs();
            // The same file name is used each time, so each share overwrites the previous image.
            File file = new File(imagesFolder, "shared_image.png");
            FileOutputStream stream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 90, stream);
            stream.flush();
            stream.close();
            // The authority must match a FileProvider declared for the app whose paths cover the
            // cache images folder, or getUriForFile throws IllegalArgumentException, which is not
            // caught here.
            uri = FileProvider.getUriForFile(getActivity(), "com.quavarel.companion.fileprovider", file);
        } catch (IOException e) {
            Log.d("mc", "IOException while trying to write file for sharing: " + e.getMessage());
        }
        return uri;
    }


    private void createWebPrintJob(WebView webView) {
        // Hands the WebView's content to the system print service as a US Letter job; below
        // Lollipop nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Get a PrintManager instance
            PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

            SimpleDateFormat timeFormat = new SimpleDateFormat("MMddyy");
            String start = timeFormat.format(dateStart.getTime());
            String end = timeFormat.format(dateEnd.getTime());



            // The job name joins the app name, the device name, and the start and end dates as
            // MMddyy, with no separators.
            String jobName = getString(R.string.app_name) + mDeviceName+start+end;

            PrintAttributes.Builder attr = new PrintAttributes.Builder();
            attr.setMediaSize(PrintAttributes.MediaSize.NA_LETTER);


            // The adapter renders the page as currently loaded in the WebView.
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

            // Create a print job with name and adapter instance
            printManager.print(jobName, printAdapter, attr.build());
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void sharePdf(){
        // Draws the report WebView onto a single PDF page, saves it to a QuavaRel folder in
        // external storage and offers it through a chooser. Without write permission it only
        // requests it, and onRequestPermissionsResult calls this method again once permission is
        // granted.
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_ASK_PERMISSIONS);
        }
        else{
            PdfDocument document = new PdfDocument();
            int pageNumber = 1;
            PdfDocument.PageInfo pageInfo = new
                    PdfDocument.PageInfo.Builder(wvReport.getWidth(), wvReport.getHeight(), pageNumber).create();

            PdfDocument.Page page = document.startPage(pageInfo);
            wvReport.draw(page.getCanvas());
            document.finishPage(page);


            // Save the PDF to external storage so it can be attached
            File path = new File(Environment.getExternalStorageDirectory(), "QuavaRel");
            path.mkdirs();
            // A fixed file name, so each share replaces the previous PDF.
            File mypath=new File(path,"QuavaRelReport.pdf");
            try {
                document.writeTo( new FileOutputStream(mypath));
            } catch (IOException e) {
                e.printStackTrace();
            }
            document.close();
            Log.d("report",mypath.getPath());

            // Share the report through a send intent
            Intent htmlIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
            htmlIntent.setType("application/pdf");
            htmlIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "QuavaRel Report");
            htmlIntent.putExtra(android.content.Intent.EXTRA_TEXT, "I am sharing with you a QuavaRel Report. \nThe HTML file shows a summary report for "+mDeviceName);
            // The authority must match the app's FileProvider, whose paths must cover this
            // external folder, or getUriForFile throws IllegalArgumentException.
            htmlIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.quavarel.companion.fileprovider", mypath));
            htmlIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(Intent.createChooser(htmlIntent, "Send mail..."));
        }
    }



    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Only the first result is checked, since the request asked for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                    sharePdf();

                }
                else
                {
                    Toast.makeText(getActivity(), "permissions Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }





    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only this fragment's items; share and print are shown only once a
        // report has been generated.
        menu.clear();
        inflater.inflate(R.menu.tag_frag_log, menu);
        if (hasGen){
            menu.findItem(R.id.action_share).setVisible(true);
            menu.findItem(R.id.action_print).setVisible(true);
        }
        else
        {
            menu.findItem(R.id.action_share).setVisible(false);
            menu.findItem(R.id.action_print).setVisible(false);
        }



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_options:
                optionsDialog();
                break;
            case R.id.action_share:
                if (reportBmp != null) {
                    // Save image and get a FileProvider URI for it
                    Uri uri = saveImage(reportBmp);
                    // Re-Share it through intent
                    shareImageUri(uri);
                }
                break;
            case R.id.action_print:
                // Print is offered only once hasGen is true, which createPage sets after creating
                // wvReport.
                createWebPrintJob(wvReport);
                break;
            case R.id.action_share_html:{
                // The PDF needs KitKat for PdfDocument and an existing report view to draw.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && wvReport != null) {
                    sharePdf();
                }
                break;
            }
        }


        // The superclass result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }



    /**
     * Writes sBody as the whole content of sFileName in the external QuavaRel folder, replacing
     * any existing file, and shows Saved on success; on an IOException it only prints the stack
     * trace.
     */
    public void generateNoteOnSD(String sFileName, String sBody) {
        try {
            File root = new File(Environment.getExternalStorageDirectory(), "QuavaRel");
            if (!root.exists()) {
                root.mkdirs();
            }
            File noteFile = new File(root, sFileName);
            FileWriter writer = new FileWriter(noteFile);
            writer.append(sBody);
            writer.flush();
            writer.close();
            Toast.makeText(getActivity(), "Saved", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Only delegates; which items appear is decided in onCreateOptionsMenu.
        super.setMenuVisibility(menuVisible);
    }
}
