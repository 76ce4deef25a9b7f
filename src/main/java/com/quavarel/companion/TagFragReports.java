/*
 * Lets the signed-in user create, change or cancel a Parse "ReportSubscriptions" object that sets
 * which readings go into a report and over which hours. onViewCreated binds the widgets, attaches
 * the listeners and fills both spinners. The subscribe button then picks create, update or delete
 * from isSubsc and subChanged. Every save or delete finishes by calling check, which reloads the
 * user's first subscription and copies it back into the widgets. The spinner and checkbox
 * listeners only flag a pending change while subscribed, and updateResHr recomputes the start and
 * end hours from sbEndPos and sbRangePos.
 */
package com.quavarel.companion;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseSession;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class TagFragReports extends Fragment {

    Spinner spEnd, spRange;
    TextView tvEndHr, tvHourRes, tvRngInfo;
    CheckBox cbTemp, cbHumi, cbPres, cbAlerts, cbLoc, cbNotes;
    Button bSubscribe;

    /**
     * sbEndPos is an index into timeArr (0..23). sbRangePos is a count of hours (1..24), always
     * one more than the range spinner's position, so its initial 1 matches the first entry, "1
     * Hour".
     */
    int sbEndPos = 0;
    int sbRangePos = 1;
    /**
     * Derived only by updateResHr; endHr is the value saved as "hourEnd", so it reflects the last
     * spinner callback rather than the spinner directly.
     */
    int startHr = 0;
    int endHr = 0;
    /**
     * isSubsc comes from check's query result and subChanged from the listeners; together they
     * choose the click branch, and check clears subChanged each time it runs.
     */
    Boolean isSubsc = false;
    Boolean subChanged = false;


    String mDeviceName, mDeviceId;

    /**
     * Holds the subscription found by check and is used for update and delete; check never sets it
     * when no subscription exists.
     */
    ParseObject subObj;
    /**
     * Created in onViewCreated and stored in every saved subscription under "session".
     */
    ParseSession sessionObj;


    /**
     * Index equals hour of day, so a spinner position or computed hour converts straight to its
     * label.
     */
    String[] timeArr = {
            "12:00 AM", "1:00 AM", "2:00 AM", "3:00 AM", "4:00 AM", "5:00 AM",
            "6:00 AM", "7:00 AM", "8:00 AM", "9:00 AM", "10:00 AM", "11:00 AM",
            "12:00 PM", "1:00 PM", "2:00 PM", "3:00 PM", "4:00 PM", "5:00 PM",
            "6:00 PM", "7:00 PM", "8:00 PM", "9:00 PM", "10:00 PM", "11:00 PM"};
    /**
     * Position p stands for p + 1 hours, which is why the range listener adds 1 and check
     * subtracts 1.
     */
    String[] rangeArr = {
            "1 Hour", "2 Hours", "3 Hours", "4 Hours", "5 Hours", "6 Hours",
            "7 Hours", "8 Hours", "9 Hours", "10 Hours", "11 Hours", "12 Hours",
            "13 Hours", "14 Hours", "15 Hours", "16 Hours", "17 Hours", "18 Hours",
            "19 Hours", "20 Hours", "21 Hours", "22 Hours", "23 Hours", "24 Hours"};

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up through the activity, not the view argument, so they resolve only
        // once this fragment's layout is attached to the activity's hierarchy.
        spEnd = (Spinner) getActivity().findViewById(R.id.spinnerHour);
        spRange = (Spinner) getActivity().findViewById(R.id.spinnerRange);
        tvEndHr = (TextView) getActivity().findViewById(R.id.textViewEndHrOfDay);
        tvHourRes = (TextView) getActivity().findViewById(R.id.textViewHourRes);
        tvRngInfo = (TextView) getActivity().findViewById(R.id.textViewRngInfo);

        cbTemp = (CheckBox) getActivity().findViewById(R.id.checkBoxTempEn);
        cbHumi = (CheckBox) getActivity().findViewById(R.id.checkBoxHumi);
        cbPres = (CheckBox) getActivity().findViewById(R.id.checkBoxPres);
        cbAlerts = (CheckBox) getActivity().findViewById(R.id.checkBoxAlerts);
        cbLoc = (CheckBox) getActivity().findViewById(R.id.checkBoxLoc);
        cbNotes = (CheckBox) getActivity().findViewById(R.id.checkBoxNotes);
        bSubscribe = (Button) getActivity().findViewById(R.id.buttonSubscribe);

        // Listeners are attached before the adapters are set, so the selection callbacks that
        // follow find them already in place.
        seekBarOnChange();

        //check which tag is associated
        Intent startingIntent = getActivity().getIntent();
        // Read from the intent that started the host activity; each is null if the extra is
        // absent.
        mDeviceName = startingIntent.getStringExtra("EXTRAS_DEVICE_NAME");
        mDeviceId = startingIntent.getStringExtra("EXTRAS_DEVICE_ID");

        // check only starts background requests, so its results, including spinner selections,
        // land after the adapters below are set.
        check(); //Checks if subscribed

        //start creating list of times
        ArrayAdapter<String> hrAdpt = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, timeArr);
        hrAdpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spEnd.setAdapter(hrAdpt);

        //start creating list of ranges
        ArrayAdapter<String> rngAdpt = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, rangeArr);
        rngAdpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRange.setAdapter(rngAdpt);


        //Create new session object
        sessionObj = new ParseSession();
        // The callback only logs the token and does not inspect e.
        sessionObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                Log.d("asdf", sessionObj.getSessionToken() + "");

            }
        });

        bSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Subscribed with pending edits updates subObj; subscribed with no edits deletes
                // it; not subscribed creates a new object. After any of these, check decides the
                // next state.
                if (isSubsc) {
                    //if already subscribed code
                    if (subChanged) {
                        //if subscription changed
                        bSubscribe.setEnabled(false);
                        bSubscribe.setText("Changing Subscription");

                        subObj.put("hrRange", sbRangePos);
                        subObj.put("hourEnd", endHr);
                        subObj.put("hasTemp", cbTemp.isChecked());
                        subObj.put("hasHumi", cbHumi.isChecked());
                        subObj.put("hasPres", cbPres.isChecked());
                        subObj.put("hasAlerts", cbAlerts.isChecked());
                        // "hasLoc" is always written as false, whatever cbLoc shows.
                        subObj.put("hasLoc", false);
                        subObj.put("hasNotes", cbNotes.isChecked());
                        subObj.put("session", sessionObj);

                        subObj.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                check();
                            }
                        });
                    } else {
                        //if wanting to unsubscribe
                        bSubscribe.setEnabled(false);
                        bSubscribe.setText("Unsubscribing");
                        subObj.deleteInBackground(new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                check();
                            }
                        });
                    }
                } else {
                    //not subscribed yet code
                    bSubscribe.setEnabled(false);
                    bSubscribe.setText("Saving Subscription");

                    // The ACL grants read and write only to the role named by the stored "domain"
                    // preference; a new ParseACL starts with no other access.
                    String domainStr = SharedPrefUtil.getPref("domain", getActivity().getBaseContext());
                    ParseACL acl = new ParseACL();
                    acl.setRoleReadAccess(domainStr, true);
                    acl.setRoleWriteAccess(domainStr, true);

                    final ParseObject ReportSubscriptions = new ParseObject("ReportSubscriptions");
                    ReportSubscriptions.put("hrRange", sbRangePos);
                    ReportSubscriptions.put("hourEnd", endHr);
                    // The stored "domainId" preference becomes the objectId of an unfetched
                    // pointer to a _Role row.
                    String domainId = SharedPrefUtil.getPref("domainId", getActivity());
                    ParseObject Role = ParseObject.createWithoutData("_Role", domainId);
                    ReportSubscriptions.put("domain", Role);
                    ReportSubscriptions.put("hasTemp", cbTemp.isChecked());
                    ReportSubscriptions.put("hasHumi", cbHumi.isChecked());
                    ReportSubscriptions.put("hasPres", cbPres.isChecked());
                    ReportSubscriptions.put("hasAlerts", cbAlerts.isChecked());
                    ReportSubscriptions.put("hasLoc", false);
                    ReportSubscriptions.put("hasNotes", cbNotes.isChecked());
                    // This user pointer is the field check queries on to find the subscription
                    // again.
                    ReportSubscriptions.put("user", ParseUser.getCurrentUser());
                    ReportSubscriptions.put("session", sessionObj);
                    ReportSubscriptions.setACL(acl);

                    // check runs whether or not e reports a failure, so the button text always
                    // comes from the server state.
                    ReportSubscriptions.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            check();

                        }
                    });

                }

            }
        });

    }

    //Checks if object exists in database, then sets the relevant fields
    private void check() {

        //Check if email is registered
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (object == null) {
                    Log.d("report", e.getMessage());
                    return;
                }
                // A missing email shows "Please register"; an empty string shows "register and
                // verify"; any other value enables the button.
                if (object.get("email") != null) {
                    if (object.getString("email").length() == 0) {
                        bSubscribe.setEnabled(false);
                        bSubscribe.setText("Please register and verify E-mail in settings");
                    } else {
                        bSubscribe.setEnabled(true);
                    }
                } else {
                    bSubscribe.setEnabled(false);
                    bSubscribe.setText("Please register E-mail in settings");

                }
            }
        });

        //restore default settings
        subChanged = false;
        // Runs at once, before either request returns; later callbacks may disable the button
        // again.
        bSubscribe.setEnabled(true);


        ParseQuery<ParseObject> query = ParseQuery.getQuery("ReportSubscriptions");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        // Including the user lets emailVerified be read below without another fetch.
        query.include("user");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject subscObj, ParseException e) {
                // subscObj is null when the user has no subscription or the query failed.
                if (subscObj != null) {

                    // A missing emailVerified is handled like false: the button stays disabled
                    // with the verify message.
                    if (subscObj.getParseUser("user").get("emailVerified") != null) {
                        if (!subscObj.getParseUser("user").getBoolean("emailVerified")) {

                            bSubscribe.setEnabled(false);
                            bSubscribe.setText("Please register and verify E-mail in settings");
                        }
                    } else {
                        bSubscribe.setEnabled(false);
                        bSubscribe.setText("Please register and verify E-mail in settings");
                    }

                    //Sets all values if subscribed; isSubsc is set after the boxes, so loading
                    //them is no change
                    subObj = subscObj;
                    cbTemp.setChecked(subscObj.getBoolean("hasTemp"));
                    cbHumi.setChecked(subscObj.getBoolean("hasHumi"));
                    cbPres.setChecked(subscObj.getBoolean("hasPres"));
                    cbAlerts.setChecked(subscObj.getBoolean("hasAlerts"));
                    cbLoc.setChecked(subscObj.getBoolean("hasLoc"));
                    cbNotes.setChecked(subscObj.getBoolean("hasNotes"));
                    isSubsc = true;
                    // "hourEnd" maps straight to a spinner index. "hrRange" is 1..24, so the range
                    // spinner gets hrRange - 1: for example 3 selects position 2, "3 Hours".
                    sbEndPos = subscObj.getInt("hourEnd");
                    sbRangePos = subscObj.getInt("hrRange");

                    spEnd.setSelection(sbEndPos, true);
                    spRange.setSelection(sbRangePos - 1, true);
                    bSubscribe.setText("Subscribed (Press to Unsubscribe)");
                } else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                    //Sets all values if unsubscribed
                    isSubsc = false;
                    bSubscribe.setText("Not Subscribed (Press to Subscribe)");


                } else {
                    // Any other error leaves the state unknown, so the button is off.
                    bSubscribe.setEnabled(false);
                    bSubscribe.setText(e.getMessage());
                }
            }
        });
    }

    //checks if anything update from default
    private void seekBarOnChange() {
        // Range spinner: position p becomes p + 1 hours, then the summary is recomputed.
        spRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting the loaded value again, as check does, is no change.
                boolean changed = sbRangePos != position + 1;
                sbRangePos = position + 1;
                if (isSubsc && changed) {
                    subChanged = true;
                    bSubscribe.setText("Subscription Change Pending");
                }

                updateResHr();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        spEnd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                boolean changed = sbEndPos != position;
                sbEndPos = position;
                // At position 0 the info text is left as it was.
                if (position > 0) {
                    tvRngInfo.setText("How many hours back from " + timeArr[position] + " would you like to include data?");
                }
                tvEndHr.setText("Set to receive reports at " + timeArr[position]);

                if (isSubsc && changed) {

                    subChanged = true;
                    bSubscribe.setText("Details changed, please save");
                }



                // Keeps endHr in step with the end spinner, since the click handler saves endHr
                // rather than sbEndPos.
                updateResHr();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        //mark subscription change as pending when a checkbox changes
        cbTemp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isSubsc) {
                    subChanged = true;
                    bSubscribe.setText("Subscription Change Pending");
                }
            }
        });

        cbHumi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isSubsc) {
                    subChanged = true;
                    bSubscribe.setText("Subscription Change Pending");
                }

            }
        });

        cbPres.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isSubsc) {
                    subChanged = true;
                    bSubscribe.setText("Subscription Change Pending");
                }
            }
        });

        cbAlerts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isSubsc) {
                    subChanged = true;
                    bSubscribe.setText("Subscription Change Pending");
                }
            }
        });

        cbLoc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isSubsc) {
                    subChanged = true;
                    bSubscribe.setText("Subscription Change Pending");
                }
            }
        });

        cbNotes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isSubsc) {
                    subChanged = true;
                    bSubscribe.setText("Subscription Change Pending");
                }
            }
        });
    }

    //Updates  the user on range selected and calculates start/end
    private void updateResHr() {
        // Example: end 2 (2:00 AM) with range 5 gives -3; adding 24 gives 21 (9:00 PM). With
        // sbEndPos 0..23 and sbRangePos 1..24, one addition is always enough.
        startHr = sbEndPos - sbRangePos;
        while (startHr < 0) {
            startHr = startHr + 24;
        }
        endHr = sbEndPos;

        Log.d("test", sbEndPos + "end");
        Log.d("test", sbRangePos + "range");
        Log.d("test", startHr + "start");

        // startHr and endHr are both 0..23 here, so the timeArr lookups stay in bounds.
        tvHourRes.setText("Range is " + sbRangePos + " hour(s), Starting Time is " + timeArr[startHr] + ", Ending Time is " + timeArr[endHr] + ", Report sends after 5 minutes");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_tag_frag_report, container, false);
    }
}
