/*
 * Shows the alerts recorded for one device in a list, either the unresolved ones or the resolved
 * ones, and lets the user respond to any alert. The device id comes from the host activity's
 * intent when the view is created. initList then queries the AlertList class on Parse in the
 * background and fills alertList, which the adapter shares. Tapping a row opens alertNote, which
 * saves a note, the current user as acknowledger and optionally the dismiss flag, then reloads the
 * list. The options menu flips isCheckRes between the two views and rebuilds its own title to
 * offer the other one.
 */
package com.quavarel.companion.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavarel.companion.AlertArrayAdapter;
import com.quavarel.companion.AlertName;
import com.quavarel.companion.R;
import com.quavarel.companion.SharedPrefUtil;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentAlerts extends Fragment {

    /**
     * Dialog currently shown by alertNote. Its buttons and cancel listener close it through this
     * field, which adb.show() sets before any click can arrive.
     */
    AlertDialog m_alert_note;

    //Device info taken from the launching intent
    String mDeviceName = null;
    String mDeviceCid = null;
    String mDeviceId = null;
    String mDomainId = null;

    /**
     * Selects which set is shown: true lists resolved alerts (dismiss is true), false lists the
     * rest. The menu toggles it, and a saved response reuses it to reload the same view.
     */
    boolean isCheckRes = false;

    AlertArrayAdapter aAdpt;
    /**
     * Backing list handed by reference to every AlertArrayAdapter. Query callbacks add to it, and
     * the row click handler reads it by position.
     */
    List<AlertName> alertList= new ArrayList<AlertName>();
    public ListView ls;
    /**
     * Empty-list header currently attached to ls, or null. It is kept so the next initList can
     * remove it.
     */
    TextView textView = null;

    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        //Read device extras from the host activity's intent
        final Intent intent = getActivity().getIntent();
        mDeviceName = intent.getStringExtra("EXTRAS_DEVICE_NAME");
        mDeviceCid = intent.getStringExtra("EXTRAS_DEVICE_CONTROL_ID");
        mDeviceId = intent.getStringExtra("EXTRAS_DEVICE_ID");
        mDomainId = SharedPrefUtil.getPref("domainId",view.getContext());
        Log.d("id", mDeviceId);

        //Response Alert Listview
        ls = (ListView)getActivity().findViewById(R.id.listViewAlertLV);
        // Must run after mDeviceId is read, since both queries filter on it. Note that ls is
        // looked up through the activity's views rather than the fragment's own view.
        initList(isCheckRes);

    }


    public View onCreateView(LayoutInflater inflater , ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.activity_alerts,container,false);
    }




    /**
     * Reloads the list for one mode. It attaches a fresh adapter over alertList, empties the list
     * and starts a background query whose callback fills it later, so the list is briefly empty.
     */
    public void initList(final boolean checkResolved){

        // Drops the empty-list header left by an earlier load so it does not stay above new
        // results.
        if(textView != null){
            ls.removeHeaderView(textView);
        }
        textView = null;

        if(checkResolved == true) {

            aAdpt = new AlertArrayAdapter(alertList, getActivity());
            ls.setAdapter(aAdpt);
            // Clearing after setAdapter works because the adapter holds this same list instance
            // and is refreshed as rows are added.
            alertList.clear();
            // The inner query picks the tag_register record with the device's objectId, and
            // whereMatchesQuery keeps only alerts whose tag pointer refers to it.
            ParseQuery pQueryd = new ParseQuery("tag_register");
            pQueryd.whereEqualTo("objectId", mDeviceId);
            ParseQuery pQuery3 = new ParseQuery("AlertList");
            pQuery3.whereEqualTo("dismiss", true);
            pQuery3.whereMatchesQuery("tag", pQueryd);
            pQuery3.orderByDescending("createdAt");
            // include fetches the pointed-to tag and acknowledgedBy objects together with the
            // alerts, so getParseObject below returns them with their fields filled.
            pQuery3.include("tag");
            pQuery3.include("acknowledgedBy");
            pQuery3.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    String time;
                    String name;
                    String desc;
                    String note;
                    //Query failed, nothing to show
                    if (list == null) {
                        return;
                    }
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            if(list.get(i).getParseObject("acknowledgedBy") != null) {
                                // The display name is firstname and lastname joined by a space;
                                // for example, "A" and "B" give "A B", shown as "A B - RESOLVED"
                                // in this mode.
                                name = list.get(i).getParseObject("acknowledgedBy").getString("firstname") + " " + list.get(i).getParseObject("acknowledgedBy").getString("lastname");
                            }
                            else {
                                name = null;
                            }
                            Date currDt = list.get(i).getCreatedAt();
                            // Renders the creation time as hour:minute with AM/PM, then the short
                            // weekday and month/day/two-digit year.
                            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a, EEE M/d/yy");
                            time = sdf.format(currDt);
                            desc = list.get(i).getString("description");
                            if(list.get(i).getString("note") != null) {
                                note = list.get(i).getString("note");
                            }
                            else{
                                note = null;
                            }
                            // Each row keeps the ParseObject itself so the click handler can edit
                            // and save it.
                            alertList.add(new AlertName(list.get(i).getObjectId(),name + " - RESOLVED", time, desc, note, list.get(i)));
                            aAdpt.notifyDataSetChanged();
                        }
                    } else if(textView == null && getContext() != null){
                        textView = new TextView(getContext());
                        textView.setText("List is Empty");
                        textView.setTextSize(20);
                        textView.setTextColor(Color.WHITE);
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        textView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT));
                        ls.addHeaderView(textView);
                    }
                }


            });
        }
        else{
            aAdpt = new AlertArrayAdapter(alertList, getActivity());
            ls.setAdapter(aAdpt);
            alertList.clear();
            ParseQuery pQueryd = new ParseQuery("tag_register");
            pQueryd.whereEqualTo("objectId", mDeviceId);
            ParseQuery pQuery2 = new ParseQuery("AlertList");
            // Unresolved mode covers every alert for this device whose dismiss is not true, newest
            // first.
            pQuery2.whereNotEqualTo("dismiss", true);
            pQuery2.whereMatchesQuery("tag", pQueryd);
            pQuery2.orderByDescending("createdAt");
            pQuery2.include("tag");
            pQuery2.include("acknowledgedBy");
            pQuery2.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    String time;
                    String name;
                    String note;
                    String desc;
                    //Query failed, nothing to show
                    if (list == null) {
                        return;
                    }
                    if (list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                if(list.get(i).getParseObject("acknowledgedBy") != null) {
                                    name = list.get(i).getParseObject("acknowledgedBy").getString("firstname") + " " + list.get(i).getParseObject("acknowledgedBy").getString("lastname");
                                }
                                else {
                                    name = null;
                                }
                                Date currDt = list.get(i).getCreatedAt();
                                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a, EEE M/d/yy");
                                time = sdf.format(currDt);
                                desc = list.get(i).getString("description");
                                if(list.get(i).getString("note") != null) {
                                    note = list.get(i).getString("note");
                                }
                                else{
                                    note = null;
                                }
                                // Unlike the resolved mode, the name is passed without a suffix.
                                alertList.add(new AlertName(list.get(i).getObjectId(),name , time, desc, note, list.get(i)));
                                aAdpt.notifyDataSetChanged();

                            }
                        }
                    else {
                        try {

                            // The header takes the place of rows when nothing matches; textView
                            // was cleared at the start of initList.
                            textView = new TextView(getContext());
                            textView.setText("List is Empty");
                            textView.setTextSize(20);
                            textView.setTextColor(Color.WHITE);
                            textView.setGravity(Gravity.CENTER_HORIZONTAL);
                            textView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT));
                            ls.addHeaderView(textView);
                        }catch(NullPointerException ex){

                        }
                    }
                }
                });
            }

           // Set on every initList call, replacing the earlier listener. The position indexes
           // alertList directly; the empty-list header has no alert.
           ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               if (position >= alertList.size())
                   return;
               ParseObject poAlertObj = alertList.get(position).getObj();
               alertNote(poAlertObj);
           }
           });
        }


    /**
     * Builds and shows the response dialog for one alert. Send writes into pObj and saves it,
     * while Cancel or a back press only closes the dialog.
     */
    private void alertNote(final ParseObject pObj){

        final View dialogv = LayoutInflater.from(getActivity()).inflate(R.layout.d_alertresp, null);
        final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(dialogv);
        adb.setMessage("Alert Response");

        Button bSend = (Button) dialogv.findViewById(R.id.buttonSend);
        Button bCancel = (Button) dialogv.findViewById(R.id.buttonC);
        final EditText etDt = (EditText) dialogv.findViewById(R.id.editTextAlertMsg);
        final CheckBox cbDismiss = (CheckBox) dialogv.findViewById(R.id.checkBoxDismiss);

        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                m_alert_note.dismiss();
            }
        });

        bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = etDt.getText().toString();
                if(pObj != null) {
                    // An empty message leaves any existing note unchanged.
                    if (s.length() > 0){
                        pObj.put("note", s);
                    }
                    ParseUser user = ParseUser.getCurrentUser();
                    // The current user is recorded as acknowledger on every send, overwriting any
                    // earlier one.
                    pObj.put("acknowledgedBy", user);
                    // dismiss is only ever set to true here; an unchecked box leaves the stored
                    // value as it was.
                    if(cbDismiss.isChecked()){
                        pObj.put("dismiss", true);
                    }
                    pObj.saveInBackground(new SaveCallback(){
                        @Override
                        public void done(ParseException e) {
                            // Only a successful save closes the dialog and reloads the current
                            // mode. On error the dialog stays open and the list is not reloaded.
                            if(e == null) {
                                if(cbDismiss.isChecked()){
                                Toast.makeText(getActivity(), "Resolved Alert", Toast.LENGTH_SHORT).show();
                                }
                                else{
                                Toast.makeText(getActivity(), "Updated Alert Response", Toast.LENGTH_SHORT).show();
                                }
                                m_alert_note.dismiss();
                                initList(isCheckRes);
                            }
                        }
                    });
                }
                else{
                    // Without an alert object nothing is saved and the dialog just closes.
                    Toast.makeText(getActivity(),"Please Try Again", Toast.LENGTH_SHORT).show();
                    m_alert_note.dismiss();
                }
            }
        });


        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_alert_note.dismiss();
            }
        });

        // show() returns the dialog that the listeners above close through m_alert_note.
        m_alert_note = adb.show();
    }



    public void  onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_alert, menu);
        // The item title names the mode the user would switch to, not the one currently shown.
        if(isCheckRes == true){
            menu.findItem(R.id.view_dismissed).setTitle("View Unresolved");
        }
        else{
            menu.findItem(R.id.view_dismissed).setTitle("View Resolved");
        }
    }

    /**
     * Always returns true, so every item is treated as handled here.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;

            case R.id.view_dismissed:
                // Flips the mode and reloads the list for the new one.
                if(isCheckRes == true){
                    isCheckRes = false;
                    initList(isCheckRes);
                }
                else{
                    isCheckRes = true;
                    initList(isCheckRes);
                }

                // Invalidating makes the menu be rebuilt, so onCreateOptionsMenu sets the title
                // for the new mode.
                getActivity().invalidateOptionsMenu();
                break;

            default:
                getActivity().invalidateOptionsMenu();
                break;
        }
        return true;
    }
}
