/*
 * Shows the signed-in user's badge status for the day and the last place their tag was seen. It
 * does this with two independent background Parse queries. onViewCreated binds the views, reads
 * the badge objectId from the current user into mDeviceId, then starts getLocation and
 * getBadgeInfo. Each callback fills only its own views when results arrive, so the two may finish
 * in either order. Users without a badge see the non-badge message instead of the personal layout,
 * and the fragment also adds an options menu, enabled in onActivityCreated.
 */
package com.quavarel.companion.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavarel.companion.R;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FragmentPerson extends Fragment {

    /**
     * Badge objectId of the current user; it must be set before getLocation runs, because that
     * query filters on it.
     */
    public String mDeviceId;
    ImageButton locInfoButton;
    TextView tvStatus, tvDetails, tvLocPd, tvRssiPd, tvNonBadge, tvDetailsAcc, locUpdView;
    ImageView locImgView;
    Button bDate;
    LinearLayout llLoc, llPers;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound first because both query callbacks and the catch block below write to
        // them.
        connectViews();
        try {
            // Throws NullPointerException when no user is signed in or the user has no badge
            // pointer, and then neither query is started. The catch swaps the personal layout for
            // the non-badge message.
            mDeviceId = ParseUser.getCurrentUser().getParseObject("badge").getObjectId();
            getLocation();
            getBadgeInfo();
        } catch (NullPointerException e) {
            tvNonBadge.setVisibility(View.VISIBLE);
            llPers.setVisibility(View.GONE);
        }
        bDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }

        });

    }

    /**
     * Loads a TimeClock record whose device field starts with the first four characters of the
     * badge objectId. Its timestamps become a status word, a column of labels and a matching
     * column of times.
     */
    private void getBadgeInfo() {

        // calNow is moved to today's midnight; further down it only supplies the date shown on
        // bDate.
        Calendar calNow = Calendar.getInstance();
        calNow.set(Calendar.HOUR_OF_DAY, 0);
        calNow.set(Calendar.MINUTE, 0);
        calNow.set(Calendar.SECOND, 0);
        SimpleDateFormat timeFo = new SimpleDateFormat("EEEE, MM-dd-yyyy, HH:mm:ss aa");
        String startOfDay = timeFo.format(calNow.getTime());
        Log.d("time", startOfDay);

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("TimeClock");
        query.whereStartsWith("device",
                ParseUser.getCurrentUser().getParseObject("badge").getObjectId().substring(0, 4));
        // Descending updatedAt puts the most recently changed matching record at index 0.
        query.orderByDescending("updatedAt");
        query.findInBackground(new FindCallback<ParseObject>() {

            public void done(List<ParseObject> timeInsts, ParseException e) {
                // On any query error or a null list the callback returns early, leaving the views
                // as inflated.
                if (e != null || timeInsts == null) {
                    return;
                }
                Log.d("badgeinfo", timeInsts.size() + ", " + mDeviceId);
                // An empty result also leaves the views untouched; otherwise only the first record
                // is read and any others are ignored.
                if (timeInsts.size() > 0) {
                    Date clockIn = timeInsts.get(0).getDate("clock_in");
                    Date clockOut = timeInsts.get(0).getDate("clock_out");
                    Date breakIn1 = timeInsts.get(0).getDate("break_in_1");
                    Date breakOut1 = timeInsts.get(0).getDate("break_out_1");
                    Date breakIn2 = timeInsts.get(0).getDate("break_in_2");
                    Date breakOut2 = timeInsts.get(0).getDate("break_out_2");
                    Date lunchIn = timeInsts.get(0).getDate("lunch_in");
                    Date lunchOut = timeInsts.get(0).getDate("lunch_out");

                    SimpleDateFormat timeFormat = new SimpleDateFormat("EEEE, MM-dd-yyyy, HH:mm:ss aa");
                    StringBuilder sb = new StringBuilder();
                    // Times are appended in working-day order, one per line, and any event whose
                    // field is not set is skipped.
                    if (clockIn != null) {
                        String ci = timeFormat.format(clockIn);
                        sb.append(ci + "\n");
                    }
                    if (breakIn1 != null) {
                        String bi1 = timeFormat.format(breakIn1);
                        sb.append(bi1 + "\n");
                    }
                    if (breakOut1 != null) {
                        String bo1 = timeFormat.format((breakOut1));
                        sb.append(bo1 + "\n");
                    }
                    if (lunchIn != null) {
                        String li = timeFormat.format((lunchIn));
                        sb.append(li + "\n");
                    }
                    if (lunchOut != null) {
                        String lo = timeFormat.format((lunchOut));
                        sb.append(lo + "\n");
                    }
                    if (breakIn2 != null) {
                        String bi2 = timeFormat.format(breakIn2);
                        sb.append(bi2 + "\n");
                    }
                    if (breakOut2 != null) {
                        String bo2 = timeFormat.format(breakOut2);
                        sb.append(bo2 + "\n");
                    }
                    if (clockOut != null) {
                        String co = timeFormat.format(clockOut);
                        sb.append(co + "\n");
                    }

                    // Labels use the same conditions and the same order as sb, so line n of
                    // tvDetailsAcc names the time on line n of tvDetails.
                    StringBuilder sbA = new StringBuilder();
                    if (clockIn != null) {
                        sbA.append("Started: \n");
                    }
                    if (breakIn1 != null) {
                        sbA.append("On First Break: \n");
                    }
                    if (breakOut1 != null) {
                        sbA.append("Off First Break: \n");
                    }
                    if (lunchIn != null) {
                        sbA.append("Out to Lunch: \n");
                    }
                    if (lunchOut != null) {
                        sbA.append("Back from Lunch: \n");
                    }
                    if (breakIn2 != null) {
                        sbA.append("On Second Break: \n");
                    }
                    if (breakOut2 != null) {
                        sbA.append("Off Second Break: \n");
                    }
                    if (clockOut != null) {
                        sbA.append("Ended: \n");
                    }
                    // Each set field overwrites tally, so the last event in day order decides the
                    // status: 1 at work, 2 on break, 3 at lunch, 4 clocked out. For example, with
                    // clock_in, break_in_1, break_out_1 and lunch_in set, tally goes 1, 2, 1, 3
                    // and ends at 3. With no field set it stays 0.
                    int tally = 0;
                    if (clockIn != null) {
                        tally = 1;
                    }
                    if (breakIn1 != null) {
                        tally = 2;
                    }
                    if (breakOut1 != null) {
                        tally = 1;
                    }
                    if (lunchIn != null) {
                        tally = 3;
                    }
                    if (lunchOut != null) {
                        tally = 1;
                    }
                    if (breakIn2 != null) {
                        tally = 2;
                    }
                    if (breakOut2 != null) {
                        tally = 1;
                    }
                    if (clockOut != null) {
                        tally = 4;
                    }
                    Log.d("tally", "" + tally);

                    if (tally == 1) {
                        tvStatus.setText("At Work");
                    } else if (tally == 2) {
                        tvStatus.setText("On Break");
                    } else if (tally == 3) {
                        tvStatus.setText("Out to Lunch");
                    } else if (tally == 4) {
                        tvStatus.setText("Off Work");
                    } else {
                        tvStatus.setText("Off Work");
                    }
                    SimpleDateFormat timeF = new SimpleDateFormat("EEEE, MM-dd-yyyy");

                    // The button shows today's date taken from calNow, not a date read from the
                    // record.
                    String curDate = timeF.format(calNow.getTime());
                    bDate.setText(curDate);
                    tvDetailsAcc.setText(sbA.toString());
                    tvDetails.setText(sb.toString());
                }
            }
        });

    }

    /**
     * Finds the getLocation record whose tag pointer matches the tag_register row with objectId
     * mDeviceId. It shows that record's pdname, rssi and update time, or hides the location block.
     */
    private void getLocation() {

        //Retrieve the latest location record for the tag registered to this badge
        ParseQuery<ParseObject> innerQuery = new ParseQuery<>("tag_register");
        innerQuery.whereEqualTo("objectId", mDeviceId);
        ParseQuery<ParseObject> queryLoc = ParseQuery.getQuery("getLocation");
        queryLoc.whereMatchesQuery("tag", innerQuery);

        queryLoc.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // Parse also reports an error when no record matches, so a badge with no location
                // record ends up in the else branch with the block hidden.
                if (e == null) {
                    llLoc.setVisibility(View.VISIBLE);

                    Date updatedAt = object.getUpdatedAt();
                    // Example output shape: hour without leading zero, minutes, AM/PM marker,
                    // short weekday, then month/day/two-digit year.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a EEE M/d/yy");
                    String time = timeFormat.format(updatedAt);

                    String pd = object.getString("pdname");
                    int rssi = object.getInt("rssi");

                    tvLocPd.setText(pd);
                    tvRssiPd.setText("Signal Strength: " + rssi);
                    locUpdView.setText(time);
                    Log.d("getLocation", pd + ", " + rssi);

                } else {
                    Log.w("getLocation", e.getMessage());
                    llLoc.setVisibility(View.GONE);
                }
            }

        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frg_person, container, false);

        return rootView;

    }

    /**
     * Looks views up through the hosting activity's hierarchy rather than the view handed to
     * onViewCreated, so each ID must be findable from the activity when this runs.
     */
    private void connectViews() {
        tvNonBadge = (TextView) getActivity().findViewById(R.id.textViewNonBadge);
        tvStatus = (TextView) getActivity().findViewById(R.id.textViewPersStat);
        tvDetails = (TextView) getActivity().findViewById(R.id.textViewActSumm);
        tvDetailsAcc = (TextView) getActivity().findViewById(R.id.textViewDetailAccomp);
        tvLocPd = (TextView) getActivity().findViewById(R.id.textViewPersLoc);
        tvRssiPd = (TextView) getActivity().findViewById(R.id.textViewPersRssi);
        locUpdView = (TextView) getActivity().findViewById(R.id.textViewPersLocUpd);
        locImgView = (ImageView) getActivity().findViewById(R.id.imageViewPersMap);
        llLoc = (LinearLayout) getActivity().findViewById(R.id.linearLayoutPersLoc);
        bDate = (Button) getActivity().findViewById(R.id.buttonSwitchDate);
        llPers = (LinearLayout) getActivity().findViewById(R.id.linearLayoutPers);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_person_frg, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so each selection is treated as consumed here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home/up behaves like a back press.
                getActivity().onBackPressed();
                break;
            case R.id.action_ts:
                break;
            default:
                // Any other item only triggers a menu rebuild.
                getActivity().invalidateOptionsMenu();
        }
        return true;
    }

}
