/*
 * Manages station records kept as "pd_register" objects in Parse: it lists them, adds new ones,
 * edits existing ones, writes beacon major/minor values, and links a physical device to a record.
 * onCreateView inflates the layout and turns on the options menu. onViewCreated then calls
 * initList, which fills the list from the server; tapping a row opens editStation, and the "add"
 * menu item opens newStation. From the edit dialog, the link button opens devLink, which polls
 * "devConfig" once a second on a java.util.Timer until a matching device shows up. Every write
 * first looks up the ParseRole whose objectId is the "domainId" preference, then grants that role
 * read and write access. The fields stationName, devName, timer and the two dialog references are
 * shared across these steps.
 */
package com.quavarel.companion.admin;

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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavarel.companion.R;
import com.quavarel.companion.SharedPrefUtil;
import com.quavarel.companion.StationMap;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdminStations extends Fragment {

    /**
     * Holds whichever add or edit dialog was shown last. The listeners of both dialogs dismiss
     * through this field rather than through their own dialog, so they act on the most recently
     * shown one.
     */
    private AlertDialog m_add_station=null;
    /**
     * The open link dialog. It is set to null on cancel, and the poll's success path checks for
     * null before dismissing it.
     */
    private AlertDialog m_DevLink =null;
    /**
     * First four characters of the edited station's objectId, set in editStation. The beacon
     * command sends it as "device", and devLink's Link button sends nothing while it is still
     * null.
     */
    private String stationName=null;
    /**
     * Replaced with a new adapter on each initList call, and every adapter wraps the same
     * adminStationList.
     */
    AdminStationArrayAdapter aAdpt ;

    private ListView lvStations;

    /**
     * Backing list shared by every adapter instance. Only the query callback in initList appends
     * to it.
     */
    List<AdminStationName> adminStationList = new ArrayList<>();

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Enables the home button on the host activity's action bar.
        this.getActivity().getActionBar().setHomeButtonEnabled(true);

        // Looks the list up through the activity's view hierarchy, not through the passed view.
        lvStations = (ListView)getActivity().findViewById(R.id.listViewAdStation);

        initList();
    }

    /**
     * Wires the list to a fresh adapter and calls clearList, then asks Parse for every
     * "pd_register" row, and finally sets the row click handler. The rows arrive later in the
     * callback, so the list is empty right after this returns. It runs on view creation and again
     * after each add, edit save, link save and edit cancel, so the list reflects the server rather
     * than local edits.
     */
    private void initList(){
        aAdpt = new AdminStationArrayAdapter(adminStationList, this.getActivity());
        lvStations.setAdapter(aAdpt);
        aAdpt.clearList();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("pd_register");
        // Sorts by the "common" name, so the list appears alphabetical by display name.
        query.orderByAscending("common");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> obj, ParseException e) {
                if (e == null) {
                    // Turns each returned row into one list entry, in server order.
                    for (int i = 0; i < obj.size(); i++) {
                        ParseObject u = obj.get(i);
                        String id = u.getObjectId();
                        String cid = u.getString("control_id");
                        String common = u.getString("common");
                        String sn = u.getString("sn");
                        u.getInt("subsc_code");
                        u.getUpdatedAt();
                        boolean isGateway = u.getBoolean("isGateway");

                        // Shows "Linked" when the row has an "isLinked" key at all, whatever its
                        // value. devLink's poll sets that key to true once a device is matched.
                        String status = "NOT Linked";
                        if(u.containsKey("isLinked")){
                            status = "Linked";
                        }

                        // Keeps the raw ParseObject in the entry. editStation later reads it back
                        // and writes major/minor straight onto it.
                        adminStationList.add(new AdminStationName(common, id, isGateway, u, cid, status, sn));
                        // Notifies the adapter after every row, so the list grows while the loop
                        // runs.
                        aAdpt.notifyDataSetChanged();

                    }

                } else {
                    // On failure nothing is added and nothing is shown to the user; the error is
                    // only logged.
                    Log.w("Parse", e.getMessage());
                }
            }
        });

        // The tapped position indexes the adapter, and editStation resolves it with aAdpt.getItem.
        lvStations.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                editStation(position);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected would
        // not be invoked.
        setHasOptionsMenu(true);

        // Passes false for attachToRoot so the fragment manager can add the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_admin_stations, container, false);
    }

    /**
     * Opens the d_add_loc dialog in "add" mode. OK creates a new "pd_register" row owned by the
     * current domain role, then reloads the list.
     */
    private void newStation() {

        //Dialog
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.d_add_loc, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setMessage("Add Station");
        final EditText etName = (EditText) layout.findViewById(R.id.editTextCommonName);
        final EditText etCid = (EditText) layout.findViewById(R.id.editTextControlId);
        final EditText etSn = (EditText) layout.findViewById(R.id.editTextSn);

        final Button bOk = (Button) layout.findViewById(R.id.buttonOk);
        final Button bCancel = (Button) layout.findViewById(R.id.buttonCanc);
        final Button bLink = (Button) layout.findViewById(R.id.buttonLinkStation);


        final LinearLayout llBeacon=(LinearLayout) layout.findViewById(R.id.linearLayoutBeacon);
        final Button button=(Button) layout.findViewById(R.id.buttonBeaconSet);
        EditText text=(EditText) layout.findViewById(R.id.editTextMajor);
        EditText text1=(EditText) layout.findViewById(R.id.editTextMinor);


        // Hides the beacon section and the link button. In editStation those controls act on an
        // existing row (obj, gId), which a new station does not have yet.
        llBeacon.setVisibility(View.GONE);
        bLink.setVisibility(View.GONE);



        // Cancelling by back or outside touch dismisses through m_add_station, which by then
        // refers to the dialog shown at the end of this method.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                m_add_station.dismiss();
            }
        });

        bOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabling the button blocks repeat taps while requests run. Only the save
                // callback re-enables it, so if both fields are empty or the role lookup returns
                // nothing, it stays disabled until a new dialog is opened.
                bOk.setEnabled(false);

                // Proceeds when either the name or the control id is non-empty. For example, name
                // "Lobby" with an empty control id still saves; only when both are empty does
                // nothing happen.
                if((!etName.getText().toString().equals("")) || (!etCid.getText().toString().equals(""))) {

                    // The stored domainId is the objectId of a ParseRole. Fetching that role is
                    // needed both for the ACL and for the "domain" pointer.
                    String domainId = SharedPrefUtil.getPref("domainId", v.getContext());
                    //get domain
                    ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
                    roleQuery.whereEqualTo("objectId", domainId);
                    roleQuery.getFirstInBackground(new GetCallback<ParseRole>() {
                        @Override
                        public void done(final ParseRole parseRole, ParseException e) {
                            // No role means nothing is saved. The toast shows the exception's
                            // message.
                            if (parseRole == null) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            final ParseObject pd_register = new ParseObject("pd_register");

                            // A freshly built ParseACL grants nobody access. The two calls below
                            // make the row readable and writable by members of the domain role
                            // only.
                            final ParseACL acl = new ParseACL();

                            acl.setRoleReadAccess(parseRole, true);
                            acl.setRoleWriteAccess(parseRole, true);

                            pd_register.put("common", etName.getText().toString());
                            pd_register.put("control_id", etCid.getText().toString());
                            pd_register.put("sn", etSn.getText().toString());
                            // Stores a pointer to the role on the row, tying the station to its
                            // domain.
                            pd_register.put("domain", parseRole);
                            pd_register.setACL(acl);
                            //Upload data
                            pd_register.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {

                                    // Re-enabled before checking the result, so a failed save also
                                    // leaves the button usable.
                                    bOk.setEnabled(true);


                                    // Success and failure both close the dialog and reload the
                                    // list; only success shows a toast.
                                    if(e == null){

                                        Toast.makeText(AdminStations.this.getActivity(), "Station Saved", Toast.LENGTH_SHORT).show();

                                        m_add_station.dismiss();
                                        initList();

                                    }else{

                                        m_add_station.dismiss();
                                        initList();
                                    }

                                }
                            });
                        }
                    });
                }
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View layout) {
                m_add_station.dismiss();
            }
        });

        // The listeners above run later, on user action, so by then this assignment has set
        // m_add_station to the shown dialog.
        m_add_station = builder.show();

    }

    String strAllow = "0123456789abcdef";

    /**
     * Opens the same d_add_loc layout in "edit" mode, prefilled from the tapped entry. It shows
     * the beacon section and adds a link button that opens devLink. OK updates the existing row in
     * place via gId, and only a successful save closes the dialog.
     */
    private void editStation(int pos) {
        AdminStationName trkList = aAdpt.getItem(pos);
        final String gName = trkList.getName();
        final String gId = trkList.getObjectId();
        final String gCid = trkList.getCid();
        final String gSn = trkList.getSn();
        // The same ParseObject that initList stored in the list entry. Beacon changes are put on
        // it directly.
        final ParseObject obj = trkList.getPd();

        //Dialog
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.d_add_loc, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setMessage("Edit Station");
        final EditText etName = (EditText) layout.findViewById(R.id.editTextCommonName);
        final EditText etCid = (EditText) layout.findViewById(R.id.editTextControlId);
        final EditText etSn = (EditText) layout.findViewById(R.id.editTextSn);

        final Button bOk = (Button) layout.findViewById(R.id.buttonOk);
        final Button bCancel = (Button) layout.findViewById(R.id.buttonCanc);
        final Button bLink = (Button) layout.findViewById(R.id.buttonLinkStation);


        final LinearLayout llBeacon=(LinearLayout) layout.findViewById(R.id.linearLayoutBeacon);
        final Button bBSet=(Button) layout.findViewById(R.id.buttonBeaconSet);

        final EditText etMajor=(EditText) layout.findViewById(R.id.editTextMajor);

        final EditText etMinor=(EditText) layout.findViewById(R.id.editTextMinor);


        // Beacon fields are shown only here, since they write onto an existing row.
        llBeacon.setVisibility(View.VISIBLE);




        // Validates the major field as hex on every change and only sets or clears an error
        // marker; it does not block input. For example, "00ff" parses to 255 and clears the error,
        // while "00g1" throws and sets "Invalid hex value".
        etMajor.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {

                // An empty field clears the marker rather than flagging an error.
                if(s.length() != 0){

                    try {
                        int i = Integer.parseInt(s.toString(), 16);
                        etMajor.setError(null);
                    } catch (NumberFormatException e) {
                        etMajor.setError("Invalid hex value");
                    }
                }else{
                    etMajor.setError(null);
                    }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Same hex check as the major field, applied to minor. bBSet checks only that both values
        // are four characters long, not this marker.
        etMinor.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {

                if(s.length() != 0){
                    try {
                        int i = Integer.parseInt(s.toString(), 16);
                        etMinor.setError(null);
                    } catch (NumberFormatException e) {
                        etMinor.setError("Invalid hex value");
                    }
                }else{
                    etMinor.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etName.setText(gName);
        etCid.setText(gCid);
        etSn.setText(gSn);
        // Takes the first four characters of the row's objectId. For an id "Ab12CdEf34" this gives
        // "Ab12", which is later sent as the beacon command's device.
        stationName = trkList.getObjectId().substring(0,4);

        // Runs only when both values are exactly four characters. It builds the command text by
        // concatenation: major "00A1" and minor "0B02" give "ibpl 00A10B02".
        bBSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if((etMajor.getText().toString().length()==4)&&(etMinor.getText().toString().length()==4)) {
                    final  String beaconStr ="ibpl "+etMajor.getText().toString() + etMinor.getText().toString();
                    String domainId = SharedPrefUtil.getPref("domainId", v.getContext());
                    ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
                    roleQuery.whereEqualTo("objectId", domainId);
                    roleQuery.getFirstInBackground(new GetCallback<ParseRole>(){
                        @Override
                        public void done(final ParseRole parseRole, ParseException e) {
                            if (parseRole == null) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Disabled only after the role is found. Each branch below turns it
                            // back on.
                            bBSet.setEnabled(false);
                            // Major and minor are stored as the typed strings on the row object
                            // from the list.
                            obj.put("major", etMajor.getText().toString());
                            obj.put("minor", etMinor.getText().toString());
                            // The row is saved first. The command request is created only if that
                            // save succeeds, so a failed row save sends no command.
                            obj.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if(e==null){
                                        ParseObject commandRequest = new ParseObject("commandRequest");

                                        ParseACL acl=new ParseACL();

                                        acl.setRoleReadAccess(parseRole, true);
                                        acl.setRoleWriteAccess(parseRole, true);
                                        commandRequest.setACL(acl);

                                        // Targets stationName, the four-character prefix of this
                                        // row's id, rather than a detected devConfig name.
                                        commandRequest.put("device", stationName);
                                        commandRequest.put("command", "setValue");
                                        commandRequest.put("ident", "msgData");
                                        // The value is wrapped in literal double quotes, so the
                                        // example above is stored as "\"ibpl 00A10B02\"".
                                        commandRequest.put("value", "\"" + beaconStr + "\"");

                                        commandRequest.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    bBSet.setEnabled(true);
                                                    Toast.makeText(AdminStations.this.getActivity(), "Beacon Configured!", Toast.LENGTH_SHORT).show();

                                                } else {
                                                    bBSet.setEnabled(true);
                                                    Toast.makeText(AdminStations.this.getActivity(), "Beacon station not seen in any network! Press QuavaRel button and try again", Toast.LENGTH_SHORT).show();
                                                    Log.d("commandRequest", e.getMessage());
                                                }
                                            }
                                        });
                                    }else{
                                        bBSet.setEnabled(true);
                                        Toast.makeText(AdminStations.this.getActivity(), "Error! Please try again", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });

                }else{
                    // A length mismatch sends nothing and only shows a toast.
                    Toast.makeText(AdminStations.this.getActivity(), "Check beacon values", Toast.LENGTH_SHORT).show();
                }
            }
        });



        // The shared layout's OK button is relabelled for edit mode.
        bOk.setText("Save");
        // Starts a save of the form fields to this row when the name or control id is non-empty.
        // Without waiting for that asynchronous save, it opens devLink straight away; with both
        // fields empty, only devLink opens.
        bLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v ) {
                if((!etName.getText().toString().equals("")) || (!etCid.getText().toString().equals(""))) {
                    //Get Domain ID
                    String domainId = SharedPrefUtil.getPref("domainId", v.getContext());
                    //get domain
                    ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
                    roleQuery.whereEqualTo("objectId", domainId);
                    roleQuery.getFirstInBackground(new GetCallback<ParseRole>() {
                        @Override
                        public void done(final ParseRole parseRole, ParseException e) {
                            if (parseRole == null) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // createWithoutData makes a reference to the existing row gId without
                            // fetching it. The puts below therefore update only these fields, and
                            // the ACL is replaced by a role-only one.
                            final ParseObject pd_register = ParseObject.createWithoutData("pd_register", gId);

                            final ParseACL acl = new ParseACL();

                            acl.setRoleReadAccess(parseRole, true);
                            acl.setRoleWriteAccess(parseRole, true);

                            pd_register.put("common", etName.getText().toString());
                            pd_register.put("control_id", etCid.getText().toString());
                            pd_register.put("sn", etSn.getText().toString());
                            pd_register.put("domain", parseRole);
                            pd_register.setACL(acl);
                            //Upload data
                            pd_register.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        Toast.makeText(AdminStations.this.getActivity(), "Station Saved", Toast.LENGTH_SHORT).show();

                                        // Reloads the list whatever the outcome. The edit dialog
                                        // stays open underneath the link dialog.
                                        initList();
                                    } else {
                                        initList();
                                    }
                                }
                            });
                        }
                    });
                }

                // Opens the link dialog synchronously, after the save has only been started.
                devLink(gId, obj);

            }
        });



        // Back or outside cancel dismisses through m_add_station, which was set by builder.show
        // below.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                m_add_station.dismiss();
            }
        });

        // Saves the edited fields to the existing row. Unlike the add dialog, a failure keeps the
        // dialog open and shows an error, so the user can retry.
        bOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                bOk.setEnabled(false);
                if((!etName.getText().toString().equals("")) || (!etCid.getText().toString().equals(""))) {
                    //Get Domain ID
                    String domainId = SharedPrefUtil.getPref("domainId", v.getContext());
                    //get domain
                    ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
                    roleQuery.whereEqualTo("objectId", domainId);
                    roleQuery.getFirstInBackground(new GetCallback<ParseRole>() {
                        @Override
                        public void done(final ParseRole parseRole, ParseException e) {
                            if (parseRole == null) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            final ParseObject pd_register = ParseObject.createWithoutData("pd_register", gId);

                            final ParseACL acl = new ParseACL();

                            acl.setRoleReadAccess(parseRole, true);
                            acl.setRoleWriteAccess(parseRole, true);

                            pd_register.put("common", etName.getText().toString());
                            pd_register.put("control_id", etCid.getText().toString());
                            pd_register.put("sn", etSn.getText().toString());
                            pd_register.put("domain", parseRole);
                            pd_register.setACL(acl);
                            //Upload data
                            pd_register.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    bOk.setEnabled(true);
                                    if (e == null) {
                                        Toast.makeText(AdminStations.this.getActivity(), "Station Saved", Toast.LENGTH_SHORT).show();
                                        // Reloads before dismissing, so the list is refreshed once
                                        // the dialog closes.
                                        initList();
                                        m_add_station.dismiss();
                                    } else {
                                        Toast.makeText(AdminStations.this.getActivity(), "Error, please try saving again", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                }
            }


        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View layout) {
                m_add_station.dismiss();
                // Cancel also reloads the list, replacing the entries (including obj) with fresh
                // copies from the server.
                initList();
            }
        });

        m_add_station = builder.show();

    }

    /**
     * Name of the newest matching "devConfig" row, set by the poll. As a field it keeps its value
     * across ticks and later devLink dialogs, and both link-dialog buttons use it as the command
     * target.
     */
    String devName;
    /**
     * One Timer shared by all link dialogs. After cancel() a java.util.Timer rejects new
     * schedules, so each stop path replaces it with a new instance.
     */
    Timer timer =new Timer();
    /**
     * A new TimerTask is built per devLink call, because a TimerTask can be scheduled only once.
     */
    TimerTask timerTask;

    /**
     * Shows the link dialog and polls for a device announcing itself. When the detected device's
     * name contains the first four characters of devId, it deletes that "devConfig" row, marks the
     * station's "pd_register" row with isLinked = true, and stops polling. Link and Identify send
     * command requests to the detected device; the user's button press on the device is what the
     * poll later observes.
     */
    private void devLink(final String devId, final ParseObject obj){
        Log.d("devLink","devLink");
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.d_link, null);
        final Button butLink = (Button) layout.findViewById(R.id.buttonLink);
        final Button butCall = (Button) layout.findViewById(R.id.buttonIdentify);
        final Button butCancel = (Button) layout.findViewById(R.id.buttonCance);

        final TextView tvStat = (TextView) layout.findViewById(R.id.textViewDesc);
        final TextView tvDev = (TextView) layout.findViewById(R.id.textViewDevName);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setMessage("Link Station");
        m_DevLink = builder.show();

        // Both actions need devName, so they stay disabled until a poll finds a device.
        butLink.setEnabled(false);
        butCall.setEnabled(false);

        // Poll every second for a station reporting config value 1 or 6
        timerTask=new TimerTask() {
            // Runs on the Timer's background thread. The query below is itself asynchronous, so
            // each tick only starts a request.
            @Override
            public void run() {
                ParseQuery<ParseObject> query1 = ParseQuery.getQuery("devConfig");
                query1.whereEqualTo("value", "1");
                ParseQuery<ParseObject> query2 = ParseQuery.getQuery("devConfig");
                query2.whereEqualTo("value", "6");

                ArrayList<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
                queries.add(query1);
                queries.add(query2);

                // Combines the two value filters with OR and orders newest first. getFirst then
                // keeps only the most recently created match per tick, even when several devices
                // match.
                ParseQuery<ParseObject> superQuery = ParseQuery.or(queries);
                superQuery.orderByDescending("createdAt");
                superQuery.getFirstInBackground(new GetCallback<ParseObject>() {

                    @Override
                    public void done(ParseObject parseObject, ParseException e) {

                        // Any match enables the buttons, even one whose name does not correspond
                        // to this station.
                        if (parseObject != null) {
                            devName = parseObject.getString("name");
                            Log.d("devConfig",devName);

                            tvStat.setText("Station detected, select options below");
                            butLink.setEnabled(true);
                            butCall.setEnabled(true);

                            Log.d("link", devName + " " + devId.substring(0,4));
                            // Matches by substring. With devId "Ab12CdEf34", a devName such as
                            // "node-Ab12" contains "Ab12" and counts as this station, while
                            // "node-Zz99" only enables the buttons.
                            if(devName.contains(devId.substring(0,4))){
                                parseObject.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        //Get record with object id
                                        ParseQuery<ParseObject> quer = ParseQuery.getQuery("pd_register");
                                        // Called with the full objectId, this prefix test finds
                                        // the row for devId itself. It runs whatever the result of
                                        // the delete above.
                                        quer.whereStartsWith("objectId", devId);
                                        quer.getFirstInBackground(new GetCallback<ParseObject>() {
                                            @Override
                                            public void done(ParseObject pObj, ParseException e) {
                                                if (e == null) {
                                                    // This is the key initList tests with containsKey to
                                                    // show "Linked".
                                                    pObj.put("isLinked", true);
                                                    pObj.saveInBackground(new SaveCallback(){
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if(e==null){
                                                                Toast.makeText(AdminStations.this.getActivity(), "Station Linked!", Toast.LENGTH_SHORT).show();
                                                                if (m_DevLink != null)
                                                                    m_DevLink.dismiss();
                                                                // The timer is stopped here, after a successful
                                                                // link, and when the dialog is cancelled.
                                                                timer.cancel();
                                                                // Drops the cancelled tasks from the old timer's
                                                                // queue before it is replaced.
                                                                timer.purge();
                                                                timer = new Timer();
                                                            }
                                                        }
                                                    });

                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }else{
                            // Buttons are disabled again only if no device was ever seen. Since
                            // devName persists, a name from an earlier tick keeps them enabled
                            // after the match disappears.
                            if(devName==null){
                                butLink.setEnabled(false);
                                butCall.setEnabled(false);
                            }
                        }
                    }
                });
            }
        };

        // Schedules from the UI thread. The task body still runs on the Timer's own thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first query runs one second after the dialog opens, then once every 1000 ms,
                // until the dialog is cancelled or the station linked.
                timer.scheduleAtFixedRate(timerTask, 1000, 1000);
            }
        });

        m_DevLink.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Back-cancel stops the polling timer, as the Cancel button does.
                timer.cancel();
                timer = new Timer();
                // Clearing the reference makes the poll's success path skip dismissing a dialog
                // that is already gone.
                m_DevLink=null;

            }
        });

        // Tells the detected device which station it belongs to. The link completes only when the
        // poll later sees a matching name.
        butLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // stationName is set only by editStation; devLink is reached only from there.
                if(stationName!=null) {


                    String domainId = SharedPrefUtil.getPref("domainId", v.getContext());
                    //get domain
                    ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
                    roleQuery.whereEqualTo("objectId", domainId);
                    roleQuery.getFirstInBackground(new GetCallback<ParseRole>() {
                        @Override
                        public void done(final ParseRole parseRole, ParseException e) {
                            if (parseRole == null) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            ParseObject commandRequest = new ParseObject("commandRequest");

                            ParseACL acl=new ParseACL();

                            acl.setRoleReadAccess(parseRole, true);
                            acl.setRoleWriteAccess(parseRole, true);
                            commandRequest.setACL(acl);
                            // Addressed to the polled devName, unlike the beacon command, which
                            // uses stationName.
                            commandRequest.put("device", devName);
                            commandRequest.put("command", "setValue");
                            commandRequest.put("ident", "configValue");
                            // Sends stationName followed by "1", in quotes. For stationName "Ab12"
                            // the stored value is "\"Ab121\"".
                            commandRequest.put("value","\""+ stationName + "1"+"\"");
                            Log.d("configValue", stationName+", 1");

                            commandRequest.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // Only the dialog text changes here. Completion and
                                        // dismissal come from the poll.
                                        tvStat.setText("After Station blinks GREEN, press Station's QuavaRel button to confirm.");
                                        tvDev.setText("Press button on Station");
                                    } else {
                                        Log.d("commandRequest", e.getMessage());
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

        // Sends an "led" = "1" command to the detected device so the user can identify it
        // physically. Nothing is sent while devName is null.
        butCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(devName!=null) {


                    String domainId = SharedPrefUtil.getPref("domainId", v.getContext());
                    //get domain
                    ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
                    roleQuery.whereEqualTo("objectId", domainId);
                    roleQuery.getFirstInBackground(new GetCallback<ParseRole>() {
                        @Override
                        public void done(final ParseRole parseRole, ParseException e) {
                            if (parseRole == null) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            ParseObject commandRequest = new ParseObject("commandRequest");

                            ParseACL acl=new ParseACL();

                            acl.setRoleReadAccess(parseRole, true);
                            acl.setRoleWriteAccess(parseRole, true);
                            commandRequest.setACL(acl);

                            commandRequest.put("device", devName);
                            commandRequest.put("command", "setValue");
                            commandRequest.put("ident", "led");
                            commandRequest.put("value", "1");

                            commandRequest.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {

                                    if (e == null) {
                                        Toast.makeText(AdminStations.this.getActivity(), "Station's LED will blink GREEN", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Log.d("commandRequest", e.getMessage());
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel dismisses the dialog and stops the polling timer.
                timer.cancel();
                timer = new Timer();
                // dismiss() does not fire the OnCancelListener, so this path stops the timer
                // itself before closing.
                m_DevLink.dismiss();
                m_DevLink=null;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item already in the menu, including ones added by the host, so only
        // menu_mng_loc's entries appear.
        menu.clear();
        inflater.inflate(R.menu.menu_mng_loc, menu);

    }

    /**
     * "add" opens the new-station dialog and "map" starts StationMap. Either way the superclass
     * result is returned, even for handled items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.loc_add:
                newStation();
                break;
            case R.id.loc_map:
                Intent intent = new Intent(getActivity(), StationMap.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
