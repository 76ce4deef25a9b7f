/*
 * Lists the notes attached to one tag and lets the user add a note, alert or reminder to it.
 * onResume reads the device name and id from the hosting activity's intent and calls PrepareData,
 * which queries the Parse "Notes" class for that tag, newest first, and fills a SimpleAdapter, or
 * shows a "List is Empty" header when nothing comes back. The create-note menu action opens the
 * makeNote dialog. That dialog collects the type, the text and an optional date and time into the
 * shared Calendar dateInst. It then looks up a role, saves the note with read access for that
 * role, and on success closes and calls PrepareData again.
 */
package com.quavarel.companion;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagFragNotes extends Fragment {

    /**
     * Filled in onResume from intent extras: mDeviceId selects which notes PrepareData loads and
     * mDeviceName labels the dialog; the save path reads the "domainId" pref again itself rather
     * than using mDomainId.
     */
    String mDeviceName = null, mDeviceCid = null, mDeviceId = null, mDomainId = null;

    /**
     * Set from builder.show() at the end of makeNote; the cancel, button and save callbacks all
     * dismiss through this field, which works because none of them can fire before the dialog is
     * shown.
     */
    AlertDialog m_make_note = null;

    ListView lvNotes;
    /**
     * Row maps backing the adapter; their keys "note" and "sender" must match the from array used
     * when the adapter is built.
     */
    private List<Map<String, Object>> data;
    SimpleAdapter adapter = null;

    DatePickerDialog dpDiag;
    TimePickerDialog tpDiag;
    /**
     * The pointer to the tag being shown, set by PrepareData; notes created in the dialog are
     * linked to it.
     */
    ParseObject tag = null;

    /**
     * The "List is Empty" header, kept in a field so the next PrepareData can remove it before
     * reloading instead of stacking a second one.
     */
    TextView textView = null;

    /**
     * One Calendar shared by the date and time pickers, each setting only its own fields, so the
     * saved reminder combines both picks; it outlives a single dialog and keeps earlier choices as
     * picker defaults.
     */
    Calendar dateInst = Calendar.getInstance();
    /**
     * Both flags must be true before a reminder is saved; they are reset after a successful save
     * and on the dialog's Cancel button.
     */
    boolean isDatePicked = false;
    boolean isTimePicked = false;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without this the fragment never receives onCreateOptionsMenu or onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    /**
     * Rebuilds the list on every call: a fresh list and adapter are attached at once, and rows
     * arrive later in the asynchronous query callback.
     */
    private void PrepareData(){
        lvNotes = (ListView) getActivity().findViewById(R.id.listViewNotes);

        data = new ArrayList<>();
        String from[] = { "note", "sender" };
        adapter = new SimpleAdapter(getActivity(), data, R.layout.list_note, from, new int[] {R.id.textViewMsgNote, R.id.textViewNoteSndr});
        lvNotes.setAdapter(adapter);
        data.clear();

        // Drop any empty-list header from a previous load so it does not sit above real rows or
        // get duplicated.
        if(textView != null) {
            lvNotes.removeHeaderView(textView);
        }
        textView = null;

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Notes");
        // Filters by a pointer built from mDeviceId alone, so the tag object itself is never
        // fetched here.
        tag = ParseObject.createWithoutData("tag_register", mDeviceId);
        query.whereEqualTo("tag", tag);
        // Including "user" makes the sender's firstname and lastname readable on each note without
        // a separate fetch.
        query.include("user");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> notes, ParseException e) {
                // A null list (as on a query error) and an empty list both fall through to the
                // empty-list header.
                if (notes != null && notes.size() != 0) {

                    for (int i = 0; i < notes.size(); i++) {
                        String senderStr = "", time = "", noteStr = "";
                        ParseObject senderObj = notes.get(i).getParseObject("user");
                        senderStr = senderObj.getString("firstname") + " " + senderObj.getString("lastname");

                        Date creAt = notes.get(i).getCreatedAt();
                        // Prefixes each note with a 12-hour time, AM/PM marker, short weekday and
                        // numeric month/day/two-digit year, then a newline before the text.
                        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a EEE M/d/yy");
                        time = timeFormat.format(creAt);
                        noteStr = time + "\n" + notes.get(i).getString("note");

                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put("note", noteStr);
                        item.put("sender", senderStr);

                        data.add(item);
                        // Notifying inside the loop refreshes the list once per added row rather
                        // than once at the end.
                        adapter.notifyDataSetChanged();
                    }
                }
                else{
                    // Guards against adding a second header if this branch runs again before
                    // PrepareData clears the field.
                    if (textView == null) {
                        textView = new TextView(getContext());
                        textView.setText("List is Empty");
                        textView.setTextSize(20);
                        textView.setTextColor(Color.WHITE);
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        // The header is added to a ListView, so its layout params are AbsListView
                        // ones filling the width and height.
                        textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                        lvNotes.addHeaderView(textView);
                    }
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tag_frag_notes, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as Back, the create action opens makeNote, and any other id only invalidates
        // the menu; returning true in every case marks all selections as handled here.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_createnote:
                makeNote();
                break;
            default:
                getActivity().invalidateOptionsMenu();
        }
        return true;
    }

    private void makeNote(){
        // Inflated with no parent because the AlertDialog becomes the view's container.
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.d_make_note, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setMessage("Create Note for " + mDeviceName);

        final RadioGroup gvRG = (RadioGroup) layout.findViewById(R.id.radioGroup);
        final RadioButton rNote = (RadioButton) layout.findViewById(R.id.radioButtonMakeNote);
        final RadioButton rAlert = (RadioButton) layout.findViewById(R.id.radioButtonMakeAlert);
        final RadioButton rReminder = (RadioButton) layout.findViewById(R.id.radioButtonMakeReminder);
        final Button bSetRemindDate = (Button) layout.findViewById(R.id.buttonSetReminderDate);
        final Button bSetRemindTime = (Button) layout.findViewById(R.id.buttonSetReminderTime);
        final Button bSend = (Button) layout.findViewById(R.id.buttonSend);
        Button bCancel = (Button) layout.findViewById(R.id.buttonC);
        final EditText etDt = (EditText) layout.findViewById(R.id.editTextUser);

        // Writes the picked hour and minute into dateInst and labels the button; for example
        // picking 14:30 shows "Time: 02:30 PM", then marks the time as picked.
        TimePickerDialog.OnTimeSetListener tSetTime = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                dateInst.set(Calendar.HOUR_OF_DAY, hourOfDay);
                dateInst.set(Calendar.MINUTE, minute);

                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
                String time = timeFormat.format(dateInst.getTime());
                bSetRemindTime.setText("Time: " + time);
                isTimePicked = true;
            }
        };

        // monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged; picking
        // January gives 0 and the button shows a month of "01".
        DatePickerDialog.OnDateSetListener dSetDate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dateInst.set(Calendar.YEAR, year);
                dateInst.set(Calendar.MONTH, monthOfYear);
                dateInst.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd-yyyy");
                String time = timeFormat.format(dateInst.getTime());
                bSetRemindDate.setText("Date: " + time);
                isDatePicked = true;
            }
        };

        // The date and time buttons start hidden and appear only while Reminder is checked;
        // INVISIBLE keeps their space in the layout.
        bSetRemindDate.setVisibility(View.INVISIBLE);
        bSetRemindTime.setVisibility(View.INVISIBLE);

        // Each radio click handler checks its own button and unchecks the other two explicitly.
        rNote.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rNote.setChecked(true);
                rAlert.setChecked(false);
                rReminder.setChecked(false);
            }
        });

        rAlert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rNote.setChecked(false);
                rAlert.setChecked(true);
                rReminder.setChecked(false);
            }
        });

        rReminder.setOnClickListener((new View.OnClickListener() {
            public void onClick(View v) {
                rNote.setChecked(false);
                rAlert.setChecked(false);
                rReminder.setChecked(true);
            }
        }));

        // Because another radio's click unchecks Reminder, this listener also hides the date and
        // time buttons again when the type changes away from Reminder.
        rReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    bSetRemindDate.setVisibility(View.VISIBLE);
                    bSetRemindTime.setVisibility(View.VISIBLE);
                }
                else{
                    bSetRemindDate.setVisibility(View.INVISIBLE);
                    bSetRemindTime.setVisibility(View.INVISIBLE);
                }
            }
        });

        bSetRemindDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on dateInst's current values, so it shows today the first time
                // and the last choice afterwards.
                dpDiag = new DatePickerDialog(getActivity(), dSetDate, dateInst.get(Calendar.YEAR), dateInst.get(Calendar.MONTH), dateInst.get(Calendar.DAY_OF_MONTH));
                dpDiag.show();
            }
        });

        bSetRemindTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens in 24-hour mode on dateInst's current hour and minute.
                tpDiag = new TimePickerDialog(getActivity(), tSetTime, dateInst.get(Calendar.HOUR_OF_DAY), dateInst.get(Calendar.MINUTE), true);
                tpDiag.show();
            }
        });

        bSend.setText("Create Note");
        bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Back or an outside touch cancels the dialog, which is then dismissed through
        // m_make_note.
        builder.setOnCancelListener((new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                m_make_note.dismiss();
            }
        }));

        // Checks run in order: a type must be chosen, Note and Alert need non-empty text, and
        // Reminder also needs both date and time picked; each failure only shows a toast and
        // leaves the dialog open.
        bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rNote.isChecked() || rAlert.isChecked() || rReminder.isChecked()) {
                    final String note = etDt.getText().toString();

                    if(!rReminder.isChecked()) {
                        if (note.length() > 0) {

                            // The role id comes from the "domainId" pref; the role is fetched so
                            // the new note's ACL can name it.
                            String domainAdminRoleId = SharedPrefUtil.getPref("domainId", v.getContext());
                            final ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
                            roleQuery.whereEqualTo("objectId", domainAdminRoleId);
                            roleQuery.getFirstInBackground(new GetCallback<ParseRole>() {
                                @Override
                                public void done(final ParseRole parseRole, ParseException e) {
                                    if (parseRole == null) {
                                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    ParseObject notes = new ParseObject("Notes");

                                    // A new ACL with only read access for that role; no other
                                    // access is granted here.
                                    ParseACL acl = new ParseACL();
                                    acl.setRoleReadAccess(parseRole, true);
                                    notes.setACL(acl);

                                    notes.put("user", ParseUser.getCurrentUser());
                                    notes.put("tag", tag);
                                    notes.put("note", note);

                                    // Alerts are stored with type 1, while plain notes leave
                                    // "type" unset.
                                    if(rAlert.isChecked()){
                                        notes.put("type", 1);
                                    }

                                    notes.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            // On success the flags are reset, the dialog closes
                                            // and the list reloads, showing the new note on top
                                            // because the query orders by createdAt descending; on
                                            // failure the error is only logged and the dialog
                                            // stays open.
                                            if (e == null) {
                                                Toast.makeText(getActivity(), "Note Created", Toast.LENGTH_SHORT).show();
                                                isDatePicked = false;
                                                isTimePicked = false;
                                                m_make_note.dismiss();
                                                PrepareData();
                                            } else {
                                                Log.w("send", e.getMessage());
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        else{
                            Toast.makeText(getActivity(), "Note is empty!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if(isTimePicked && isDatePicked){
                        if (note.length() > 0) {

                            String domainAdminRoleId = SharedPrefUtil.getPref("domainId", v.getContext());
                            final ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
                            roleQuery.whereEqualTo("objectId", domainAdminRoleId);
                            roleQuery.getFirstInBackground(new GetCallback<ParseRole>() {
                                @Override
                                public void done(final ParseRole parseRole, ParseException e) {
                                    if (parseRole == null) {
                                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    ParseObject notes = new ParseObject("Notes");

                                    ParseACL acl = new ParseACL();
                                    acl.setRoleReadAccess(parseRole, true);
                                    notes.setACL(acl);

                                    notes.put("user", ParseUser.getCurrentUser());
                                    notes.put("tag", tag);
                                    notes.put("note", note);
                                    // Saves the combined date and time from dateInst as the
                                    // reminder instant.
                                    notes.put("reminder", dateInst.getTime());

                                    notes.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                Toast.makeText(getActivity(), "Note Created", Toast.LENGTH_SHORT).show();
                                                isDatePicked = false;
                                                isTimePicked = false;
                                                m_make_note.dismiss();
                                                PrepareData();
                                            } else {
                                                Log.w("send", e.getMessage());
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        else{
                            Toast.makeText(getActivity(), "Note is empty", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        Toast.makeText(getActivity(), "Please select date and time", Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    Toast.makeText(getActivity(), "Please select type of note", Toast.LENGTH_SHORT).show();
                }
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the flags makes the next dialog require fresh picks, though dateInst
                // keeps the old values as picker defaults.
                isDatePicked = false;
                isTimePicked = false;
                m_make_note.dismiss();
            }
        });

        // Creates and shows the dialog and keeps it so every callback above can dismiss it.
        m_make_note = builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads extras from the hosting activity's intent, not from fragment arguments.
        final Intent intent = getActivity().getIntent();
        if (intent != null) {

            mDeviceName = intent.getStringExtra("EXTRAS_DEVICE_NAME");
            mDeviceCid = intent.getStringExtra("EXTRAS_DEVICE_CONTROL_ID");
            mDeviceId = intent.getStringExtra("EXTRAS_DEVICE_ID");

            mDomainId = SharedPrefUtil.getPref("domainId", getActivity());

            // Runs on every resume, so returning to this screen always reloads the notes.
            PrepareData();
        }
    }

    /**
     * Supplies the layout containing listViewNotes, which PrepareData looks up through the
     * activity once this view is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_tag_frag_notes, container, false);
    }
}
