/*
 * Settings screen for one registered tag. It loads the tag_register row named by the launching
 * intent's EXTRAS_DEVICE_ID, then builds the threshold, accelerometer-range and button-description
 * controls from that row and from its tags_alert rows. All of this starts in init(), which runs a
 * background fetch; the fetch callback decides which panels show, fills them, and, only for users
 * whose isAdmin flag is set, wires the edit listeners and Set buttons. Each successful threshold
 * or range save calls init() again, so the screen reloads from the server and its listeners are
 * attached afresh. Stored temperature limits are treated as Celsius, and toTemp() converts them
 * when the temp_pref setting asks for Fahrenheit.
 */
package com.quavarel.companion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;
import java.util.Locale;

public class TagFragSettings extends Fragment {

	private Button buttonSetTemp, buttonSetHumi;
	/**
	 * TmpLow and TmpHi serve both the temperature and the pressure thresholds, depending on tag
	 * type; HumLow and HumHi hold humidity limits; etB1 to etB3 hold the three button
	 * descriptions.
	 */
	private EditText HumLow, HumHi, TmpLow, TmpHi, etB1, etB2, etB3;
	/**
	 * cbTemp and cbHum toggle their limit fields and are saved as isEnabled on the alert row; cbB1
	 * to cbB3 are saved as bAl1 to bAl3.
	 */
	private CheckBox cbTemp, cbHum, cbB1, cbB2, cbB3;
	/**
	 * Each image shows the colour chosen for its button row; for admins a click opens the colour
	 * picker.
	 */
	private ImageView ivB1, ivB2, ivB3;

	/**
	 * llFb holds the temperature or pressure controls, llBu the three button rows, and llHumiSet
	 * the humidity controls; the fetch callback in init() shows or hides them from the tag row's
	 * flags.
	 */
	LinearLayout llAccel, llFb, llBu, llHumiSet;
	private Button ibLow, ibHigh, bBSet;

	/**
	 * Colour name for each button row, taken from bInd1 to bInd3 or from the picker. Null means
	 * none was loaded or picked, and the button Set handler then leaves that bInd field as stored.
	 */
	String strB1 = null, strB2 = null, strB3 = null;
	String mDeviceName = null;
	String mDeviceId = null;
	/**
	 * isTempProbe and isBeacon are read from the tag row and are false when the column is absent;
	 * isAdmin comes from the current user and decides whether any edit wiring is attached.
	 */
	boolean isTempProbe = false;
	boolean isBeacon = false;
	boolean isAdmin = false;
	/**
	 * True when temperatures are shown and typed in Celsius. It is set from temp_pref in
	 * onViewCreated before init() runs, and init() reads it to choose labels, hints and conversion
	 * modes.
	 */
	boolean tempIsC = true;
	int accelOldRange = 4;
	int accelNewRange = 100;
	/**
	 * The tags_alert rows found for this tag, one per threshold type. Each stays null until the
	 * alert query finds a matching row or a first save creates one; the Set handlers update the
	 * row when it is present and insert a new row otherwise.
	 */
	ParseObject alertPresObj = null;
	ParseObject alertTempObj = null;
	ParseObject alertHumiObj = null;
	/**
	 * The tag_register row loaded by init(); new tags_alert rows point to it through their tag
	 * field.
	 */
	ParseObject tagObj = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.activity_tag_frag_settings,
				container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		buttonSetTemp = (Button) getActivity().findViewById(
				R.id.buttonSetTemp);
		buttonSetHumi = (Button) getActivity().findViewById(
				R.id.buttonSetHumi);

		HumLow = (EditText) getActivity().findViewById(R.id.editTextHumiLo);
		HumHi = (EditText) getActivity().findViewById(R.id.editTextHumiHi);

		TmpLow = (EditText) getActivity().findViewById(R.id.editTextTmpLo);
		TmpHi = (EditText) getActivity().findViewById(R.id.editTextTmpHi);

		llAccel = (LinearLayout) getActivity().findViewById(R.id.layoutAccel);
		llFb = (LinearLayout) getActivity().findViewById(R.id.layoutTemp);
		llBu = (LinearLayout) getActivity().findViewById(
				R.id.linearLayoutButtons);
		llHumiSet = (LinearLayout) getActivity().findViewById(R.id.llHumiSettings);

		cbTemp = (CheckBox) getActivity().findViewById(R.id.checkBoxTemp);
		cbHum = (CheckBox) getActivity().findViewById(R.id.checkBoxHumidity);
		ibLow = (Button) getActivity().findViewById(R.id.buttonLowAccel);
		ibHigh = (Button) getActivity().findViewById(R.id.buttonHighAccel);

		etB1 = (EditText) getActivity().findViewById(R.id.editTextB1);
		ivB1 = (ImageView) getActivity().findViewById(R.id.imageViewIndB1);
		cbB1 = (CheckBox) getActivity().findViewById(R.id.checkBoxB1);
		etB2 = (EditText) getActivity().findViewById(R.id.editTextB2);
		ivB2 = (ImageView) getActivity().findViewById(R.id.imageViewIndB2);
		cbB2 = (CheckBox) getActivity().findViewById(R.id.checkBoxB2);
		etB3 = (EditText) getActivity().findViewById(R.id.editTextB3);
		ivB3 = (ImageView) getActivity().findViewById(R.id.imageViewIndB3);
		cbB3 = (CheckBox) getActivity().findViewById(R.id.checkBoxB3);
		bBSet = (Button) getActivity().findViewById(R.id.buttonButtonsSet);

		// A true temp_pref selects Fahrenheit, so tempIsC becomes false; false or unset preference
		// logic keeps Celsius.
		boolean tempPref = (Boolean) SettingsActivity.getPref("temp_pref", "boolean", getActivity());
		if(tempPref == true){
			tempIsC = false;
		}else{
			tempIsC = true;
		}

		// Must run after tempIsC is set, because the fetch callback inside init() reads it for
		// labels and conversions.
		init();

	}

	private void init() {

		// Start in a locked state: button rows hidden and both Set buttons off. The fetch callback
		// re-enables what applies, and if the fetch fails the screen stays this way.
		llBu.setVisibility(View.GONE);
		buttonSetHumi.setEnabled(false);
		buttonSetTemp.setEnabled(false);

		// Needs a logged-in user, since getCurrentUser() returns null otherwise. A missing isAdmin
		// column reads as false, which gives a read-only screen.
		isAdmin = (boolean) ParseUser.getCurrentUser().getBoolean("isAdmin");
		Log.d("isAdmin", "" + isAdmin);

		// The device id is used as the tag_register objectId in the query below.
		final Intent intent = getActivity().getIntent();
		mDeviceName = intent.getStringExtra("EXTRAS_DEVICE_NAME");
		mDeviceId = intent.getStringExtra("EXTRAS_DEVICE_ID");

		ParseQuery<ParseObject> query = ParseQuery.getQuery("tag_register");
		query.whereEqualTo("objectId", mDeviceId);
		// The callback runs after the fetch completes. On error nothing below runs, so the
		// disabled state set above remains.
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(final ParseObject object, ParseException e) {
				if (e == null) {
					// A missing isBeacon or isTempProbe column counts as false.
					isBeacon = (object.get("isBeacon") != null) ? object.getBoolean("isBeacon") : false;
					isTempProbe = (object.get("isTempProbe") != null) ? object.getBoolean("isTempProbe") : false;

					// Humidity settings are hidden for temperature probes and for beacons of
					// either kind.
					if (isTempProbe || isBeacon){
						llHumiSet.setVisibility(View.GONE);
					}

					// Kept so that new tags_alert rows created by the Set handlers can point at
					// this tag.
					tagObj = object;
					if (isBeacon) {
						llFb.setVisibility(View.VISIBLE);

						// Beacons are told apart by the objectId of their bUuid pointer. A bUuid
						// matching neither id gets the panel shown, but no relabelling and no
						// alert query.
						if (object.getParseObject("bUuid").getObjectId().equals("GzfOw37SPp")) {
							//this is a pressure beacon
							cbTemp.setText("Enable Pressure");

							// Loads every tags_alert row for this tag. Only a row whose type id
							// contains 38HoBnWTi4 is used here, the same DataType id the pressure
							// Set handler writes on rows it creates.
							ParseQuery<ParseObject> query = ParseQuery.getQuery("tags_alert");
							query.whereEqualTo("tag", object);
							query.findInBackground(new FindCallback<ParseObject>() {
								@Override
								public void done(List<ParseObject> objects, ParseException e) {
									if (e == null) {
										Log.d("alert", "has thres: " + objects.size());
										for (int i = 0; i < objects.size(); i++) {
											String type = objects.get(i).getParseObject("type").getObjectId();
											Log.d("alert", type);
											// Limits are taken from the row as stored. Below they
											// are formatted with two decimals in Locale.US, so the
											// decimal separator is a dot that Double.valueOf
											// parses back on Set.
											final Double low = objects.get(i).getDouble("low");
											final Double hi = objects.get(i).getDouble("high");
											final boolean alertEnabled = objects.get(i).getBoolean("isEnabled");

											if (type.contains("38HoBnWTi4")) {
												Log.d("alert", "has pres thres");
												alertPresObj = objects.get(i);
												TmpHi.setText(String.format(Locale.US, "%.2f", hi));
												TmpLow.setText(String.format(Locale.US, "%.2f", low));
												// Only an admin with the alert enabled gets editable
												// limit fields. The Set button is disabled after
												// setChecked because setChecked can fire the check
												// listener attached in the outer callback, which
												// turns the button on. Disabling it last keeps it
												// off until the user edits something.
												if (isAdmin) {
													if (alertEnabled) {
														TmpHi.setEnabled(true);
														TmpLow.setEnabled(true);
														cbTemp.setChecked(true);
														buttonSetTemp.setEnabled(false);
													} else {
														TmpHi.setEnabled(false);
														TmpLow.setEnabled(false);
														cbTemp.setChecked(false);
														buttonSetTemp.setEnabled(false);
													}
												} else {
													TmpHi.setEnabled(false);
													TmpLow.setEnabled(false);
													cbTemp.setChecked(false);
													buttonSetTemp.setEnabled(false);
												}
											}
										}
									}
								}
							});
						}else if(object.getParseObject("bUuid").getObjectId().equals("TJHJ70JL5H")){

							// Temperature beacons hide humidity here as well, and they relabel the
							// shared fields for the chosen unit.
							llHumiSet.setVisibility(View.GONE);

							Log.d("alert", "has temp");
							if (tempIsC) {
								cbTemp.setText("Enable Temperature (\u00B0C)");
								TmpHi.setHint("High Limit (in \u00B0C)");
								TmpLow.setHint("Low Limit (in \u00B0C)");
							} else {
								cbTemp.setText("Enable Temperature (\u00B0F)");
								TmpHi.setHint("High Limit (in \u00B0 F)");
								TmpLow.setHint("Low Limit (in \u00B0 F)");
							}
							llFb.setVisibility(View.VISIBLE);

							// Same per-tag alert query; here temperature and humidity rows are
							// both recognised by their type ids.
							ParseQuery<ParseObject> query = ParseQuery.getQuery("tags_alert");
							query.whereEqualTo("tag", object);
							query.findInBackground(new FindCallback<ParseObject>() {
								@Override
								public void done(List<ParseObject> objects, ParseException e) {
									if (e == null) {
										Log.d("alert", "has thres: " + objects.size());
										for (int i = 0; i < objects.size(); i++) {
											String type = objects.get(i).getParseObject("type")
													.getObjectId();
											Log.d("alert", type);
											final Double low = objects.get(i).getDouble("low");
											final Double hi = objects.get(i).getDouble("high");
											final boolean alertEnabled = objects.get(i).getBoolean(
													"isEnabled");

											// Rows whose type id contains Xq2ZNhTo02 fill the
											// temperature fields, and rows containing wA74AbEedk
											// fill humidity. These are the DataType ids the
											// matching Set handlers write on new rows.
											if (type.contains("Xq2ZNhTo02")) {
												Log.d("alert", "has temp thres");
												alertTempObj = objects.get(i);
												// Stored values are Celsius. Mode 0 shows them
												// unchanged, and mode 1 converts for Fahrenheit
												// display; for example, a stored 25 shows as 1.8 ×
												// 25 + 32 = 77.00.
												if(tempIsC){
													TmpLow.setText(String.format(Locale.US, "%.2f", toTemp(low, 0)));
													TmpHi.setText(String.format(Locale.US, "%.2f", toTemp(hi, 0)));
												}else{
													TmpLow.setText(String.format(Locale.US, "%.2f", toTemp(low, 1)));
													TmpHi.setText(String.format(Locale.US, "%.2f", toTemp(hi, 1)));
												}
												if (isAdmin) {
													if (alertEnabled) {
														TmpHi.setEnabled(true);
														TmpLow.setEnabled(true);
														cbTemp.setChecked(true);
														buttonSetTemp.setEnabled(false);
													} else {
														TmpHi.setEnabled(false);
														TmpLow.setEnabled(false);
														cbTemp.setChecked(false);
														buttonSetTemp.setEnabled(false);
													}
												} else {
													TmpHi.setEnabled(false);
													TmpLow.setEnabled(false);
													cbTemp.setChecked(false);
													buttonSetTemp.setEnabled(false);
												}
											} else if (type.contains("wA74AbEedk")) {
												Log.d("alert", "has humi thres");
												alertHumiObj = objects.get(i);
												// Humidity limits are shown as stored, with no unit
												// conversion.
												HumLow.setText(String.format(Locale.US, "%.2f", low));
												HumHi.setText(String.format(Locale.US, "%.2f", hi));
												if (isAdmin) {
													if (alertEnabled) {
														HumHi.setEnabled(true);
														HumLow.setEnabled(true);
														cbHum.setChecked(true);
														buttonSetHumi.setEnabled(false);
													} else {
														HumHi.setEnabled(false);
														HumLow.setEnabled(false);
														cbHum.setChecked(false);
														buttonSetHumi.setEnabled(false);
													}
												} else {
													HumHi.setEnabled(false);
													HumLow.setEnabled(false);
													cbHum.setChecked(false);
													buttonSetHumi.setEnabled(false);
												}
											}
										}
									}
								}
							});
						}
					} else {
						// Non-beacon tags show temperature controls only when subsc_temp is set.
						// The alert query and field filling that follow match the beacon
						// temperature branch.
						if (object.getBoolean("subsc_temp")) {
							Log.d("alert", "has temp");
							if (tempIsC) {
								cbTemp.setText("Enable Temperature (\u00B0C)");
								TmpHi.setHint("High Limit (in \u00B0C)");
								TmpLow.setHint("Low Limit (in \u00B0C)");
							} else {
								cbTemp.setText("Enable Temperature (\u00B0F)");
								TmpHi.setHint("High Limit (in \u00B0 F)");
								TmpLow.setHint("Low Limit (in \u00B0 F)");
							}
							llFb.setVisibility(View.VISIBLE);

							ParseQuery<ParseObject> query = ParseQuery.getQuery("tags_alert");
							query.whereEqualTo("tag", object);
							query.findInBackground(new FindCallback<ParseObject>() {
								@Override
								public void done(List<ParseObject> objects, ParseException e) {
									if (e == null) {
										Log.d("alert", "has thres: " + objects.size());
										for (int i = 0; i < objects.size(); i++) {
											String type = objects.get(i).getParseObject("type")
													.getObjectId();
											Log.d("alert", type);
											final Double low = objects.get(i).getDouble("low");
											final Double hi = objects.get(i).getDouble("high");
											final boolean alertEnabled = objects.get(i).getBoolean(
													"isEnabled");

											if (type.contains("Xq2ZNhTo02")) {
												Log.d("alert", "has temp thres");
												alertTempObj = objects.get(i);
												if(tempIsC){
													TmpLow.setText(String.format(Locale.US, "%.2f", toTemp(low, 0)));
													TmpHi.setText(String.format(Locale.US, "%.2f", toTemp(hi, 0)));
												}else{
													TmpLow.setText(String.format(Locale.US, "%.2f", toTemp(low, 1)));
													TmpHi.setText(String.format(Locale.US, "%.2f", toTemp(hi, 1)));
												}
												if (isAdmin) {
													if (alertEnabled) {
														TmpHi.setEnabled(true);
														TmpLow.setEnabled(true);
														cbTemp.setChecked(true);
														buttonSetTemp.setEnabled(false);
													} else {
														TmpHi.setEnabled(false);
														TmpLow.setEnabled(false);
														cbTemp.setChecked(false);
														buttonSetTemp.setEnabled(false);
													}
												} else {
													TmpHi.setEnabled(false);
													TmpLow.setEnabled(false);
													cbTemp.setChecked(false);
													buttonSetTemp.setEnabled(false);
												}
											} else if (type.contains("wA74AbEedk")) {
												Log.d("alert", "has humi thres");
												alertHumiObj = objects.get(i);
												HumLow.setText(String.format(Locale.US, "%.2f", low));
												HumHi.setText(String.format(Locale.US, "%.2f", hi));
												if (isAdmin) {
													if (alertEnabled) {
														HumHi.setEnabled(true);
														HumLow.setEnabled(true);
														cbHum.setChecked(true);
														buttonSetHumi.setEnabled(false);
													} else {
														HumHi.setEnabled(false);
														HumLow.setEnabled(false);
														cbHum.setChecked(false);
														buttonSetHumi.setEnabled(false);
													}
												} else {
													HumHi.setEnabled(false);
													HumLow.setEnabled(false);
													cbHum.setChecked(false);
													buttonSetHumi.setEnabled(false);
												}
											}
										}
									}
								}
							});
						}
					}

					// The accelerometer range panel appears only for tags subscribed through
					// subsc_accel.
					if (object.getBoolean("subsc_accel")) {
						Log.d("alert", "has accel");
						llAccel.setVisibility(View.VISIBLE);

						// In the labels, accelConfig 1 is low and 2 is high. When isAccelConfig is
						// true the stored value is treated as confirmed and the labels say Active.
						// When it is false a change is pending and they say Activating.
						if (object.getBoolean("isAccelConfig")) {
							int accelConfig = object.getInt("accelConfig");

							// With isAccelConfig true, values other than 1 or 2 match no case and
							// leave both buttons as they were.
							switch (accelConfig) {
								case 1:
									// Here only the inactive side gets a listener. A click writes
									// the other value, clears isAccelConfig to mark the change
									// pending, saves, and on success re-runs init() so the labels
									// switch to Activating.
									ibHigh.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											object.put("accelConfig", 2);
											object.put("isAccelConfig", false);
											object.saveInBackground(new SaveCallback() {
												@Override
												public void done(ParseException e) {
													if (e == null) {
														init();
													}
												}
											});
										}

									});
									ibLow.setText("Low is Active");
									ibLow.setActivated(true);
									// ARGB colours: opaque white text on the activated button and
									// opaque black on the other.
									ibLow.setTextColor(0xFFFFFFFF);
									ibHigh.setTextColor(0xFF000000);
									ibHigh.setActivated(false);
									ibHigh.setText("Set to High");
									break;
								case 2:
									ibLow.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											object.put("accelConfig", 1);
											object.put("isAccelConfig", false);
											object.saveInBackground(new SaveCallback() {
												@Override
												public void done(ParseException e) {
													if (e == null) {
														init();
													}
												}
											});
										}

									});

									ibLow.setActivated(false);
									ibLow.setText("Set to Low");
									ibLow.setTextColor(0xFF000000);
									ibHigh.setActivated(true);
									ibHigh.setTextColor(0xFFFFFFFF);
									ibHigh.setText("High is Active");
									break;
							}
						} else {
							// getInt returns 0 for a missing accelConfig, which lands in the
							// default case below.
							int accelConfig = object.getInt("accelConfig");

							switch (accelConfig) {
								case 1:
									ibHigh.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											object.put("accelConfig", 2);
											object.put("isAccelConfig", false);
											object.saveInBackground(new SaveCallback() {
												@Override
												public void done(ParseException e) {
													if (e == null) {
														init();
													}
												}
											});
										}

									});
									ibLow.setText("Low is Activating");
									ibLow.setActivated(true);
									ibLow.setTextColor(0xFFFFFFFF);
									ibHigh.setTextColor(0xFF000000);
									ibHigh.setActivated(false);
									ibHigh.setText("Set to High");
									break;
								case 2:
									ibLow.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											object.put("accelConfig", 1);
											object.put("isAccelConfig", false);
											object.saveInBackground(new SaveCallback() {
												@Override
												public void done(ParseException e) {
													if (e == null) {
														init();
													}
												}
											});
										}

									});

									ibLow.setTextColor(0xFF000000);
									ibLow.setText("Set to Low");
									ibLow.setActivated(false);
									ibHigh.setActivated(true);
									ibHigh.setTextColor(0xFFFFFFFF);
									ibHigh.setText("High is Activating");
									break;
								// No recognised range, so both buttons are wired and neither is
								// marked active; each click writes its own value and marks it
								// pending.
								default:
									ibHigh.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											object.put("accelConfig", 2);
											object.put("isAccelConfig", false);
											object.saveInBackground(new SaveCallback() {
												@Override
												public void done(ParseException e) {
													if (e == null) {
														init();
													}
												}
											});
										}

									});
									ibLow.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											object.put("accelConfig", 1);
											object.put("isAccelConfig", false);
											object.saveInBackground(new SaveCallback() {
												@Override
												public void done(ParseException e) {
													if (e == null) {
														init();
													}
												}
											});
										}

									});

									ibLow.setText("Set to Low");
									ibHigh.setText("Set to High");
									break;
							}
						}
					}

					// Button rows appear only for tags that have isDualBoard set to true.
					if (object.has("isDualBoard")) {
						if (object.getBoolean("isDualBoard")) {
							// Each row is filled only when its bDesc column is non-null, and any
							// one present row makes the whole button panel visible. Rows start
							// disabled so that non-admins can only read them.
							if (object.getString("bDesc1") != null) {
								llBu.setVisibility(View.VISIBLE);
								etB1.setEnabled(false);
								cbB1.setEnabled(false);
								ivB1.setClickable(false);
								bBSet.setEnabled(false);

								String bDesc1 = object.getString("bDesc1");
								etB1.setText(bDesc1);

								if (object.getString("bInd1") != null) {
									// The colour name is upper-cased before the image lookup and
									// kept in strB1, so an unchanged colour is written back when
									// Set is pressed.
									String color = object.getString("bInd1").toUpperCase();
									ivB1.setImageResource(ParseUtils.getColorId(color));
									strB1 = color;
								}

								// When bAl1 is absent, the check box keeps whatever state it
								// already had.
								if (object.has("bAl1")) {
									boolean isAlert = object.getBoolean("bAl1");
									cbB1.setChecked(isAlert);
								}
							}

							if (object.getString("bDesc2") != null) {
								llBu.setVisibility(View.VISIBLE);
								etB2.setEnabled(false);
								cbB2.setEnabled(false);
								ivB2.setClickable(false);

								String bDesc2 = object.getString("bDesc2");
								etB2.setText(bDesc2);

								if (object.getString("bInd2") != null) {
									String color = object.getString("bInd2").toUpperCase();
									ivB2.setImageResource(ParseUtils.getColorId(color));
									strB2 = color;
								}

								if (object.has("bAl2")) {
									boolean isAlert = object.getBoolean("bAl2");
									cbB2.setChecked(isAlert);
								}
							}

							if (object.getString("bDesc3") != null) {
								llBu.setVisibility(View.VISIBLE);
								etB3.setEnabled(false);
								cbB3.setEnabled(false);
								ivB3.setClickable(false);

								String bDesc3 = object.getString("bDesc3");
								etB3.setText(bDesc3);

								if (object.getString("bInd3") != null) {
									String color = object.getString("bInd3").toUpperCase();
									ivB3.setImageResource(ParseUtils.getColorId(color));
									strB3 = color;
								}

								if (object.has("bAl3")) {
									boolean isAlert = object.getBoolean("bAl3");
									cbB3.setChecked(isAlert);
								}
							}

							// Admins get colour pickers and all three rows enabled, including rows
							// whose description was null and so remained empty.
							if (isAdmin) {
								ivB1.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// Picking an item shows that colour and stores its name in
										// strB1. The tag row is not changed until the button Set
										// dialog is confirmed.
										final String[] colors = ParseUtils.colors;

										AlertDialog.Builder builder = new AlertDialog.Builder(
												getActivity());

										builder.setTitle("Select a Color");
										builder.setItems(colors, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int item) {
												ivB1.setImageResource(ParseUtils.getColorId(colors[item]));
												strB1 = colors[item];
											}
										});

										AlertDialog alert = builder.create();

										alert.show();
									}
								});
								ivB2.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										final String[] colors = ParseUtils.colors;

										AlertDialog.Builder builder = new AlertDialog.Builder(
												getActivity());

										builder.setTitle("Select a Color");
										builder.setItems(colors, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int item) {
												ivB2.setImageResource(ParseUtils.getColorId(colors[item]));
												strB2 = colors[item];
											}
										});

										AlertDialog alert = builder.create();

										alert.show();
									}
								});
								ivB3.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										final String[] colors = ParseUtils.colors;

										AlertDialog.Builder builder = new AlertDialog.Builder(
												getActivity());

										builder.setTitle("Select a Color");
										builder.setItems(colors, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int item) {
												ivB3.setImageResource(ParseUtils.getColorId(colors[item]));
												strB3 = colors[item];
											}
										});

										AlertDialog alert = builder.create();

										alert.show();
									}
								});
								ivB1.setEnabled(true);
								etB1.setEnabled(true);
								cbB1.setEnabled(true);
								ivB2.setEnabled(true);
								etB2.setEnabled(true);
								cbB2.setEnabled(true);
								ivB3.setEnabled(true);
								etB3.setEnabled(true);
								cbB3.setEnabled(true);
								bBSet.setEnabled(true);

								bBSet.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Confirmation is asked only when at least one description
										// is non-empty. With all three empty, the click does
										// nothing.
										if (etB1.getText().toString().length() > 0 || etB2.getText().toString().length() > 0 ||
												etB3.getText().toString().length() > 0) {
											AlertDialog.Builder builder = new AlertDialog.Builder(
													getActivity());
											builder.setTitle("Set Button Phases?");
											builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {

												}
											});
											builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
																	int which) {
													// All three rows are written together, including
													// empty descriptions; a colour none was given stays unset.
													object.put("bDesc1", etB1.getText().toString());
													object.put("bDesc2", etB2.getText().toString());
													object.put("bDesc3", etB3.getText().toString());
													if (strB1 != null) object.put("bInd1", strB1);
													if (strB2 != null) object.put("bInd2", strB2);
													if (strB3 != null) object.put("bInd3", strB3);
													object.put("bAl1", cbB1.isChecked());
													object.put("bAl2", cbB2.isChecked());
													object.put("bAl3", cbB3.isChecked());
													object.saveInBackground(new SaveCallback() {
														@Override
														public void done(ParseException e) {
															// The screen is not reloaded afterwards.
															Toast.makeText(getActivity(), e == null ? "Saved changes" : e.getMessage(), Toast.LENGTH_LONG).show();
														}
													});
												}
											});
											AlertDialog alert = builder.create();
											alert.show();
										}
									}
								});
							}
						}
					}

					// Everything below is edit wiring, attached only for admins. Non-admins keep
					// disabled fields and disabled Set buttons.
					if (isAdmin) {
						cbTemp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
														 boolean isChecked) {
								// Any toggle enables Set, so switching an alert off can also be
								// saved; the limit fields follow the new check state.
								buttonSetTemp.setEnabled(true);
								if (isChecked) {
									TmpHi.setEnabled(true);
									TmpLow.setEnabled(true);
								} else {
									TmpHi.setEnabled(false);
									TmpLow.setEnabled(false);
								}
							}
						});
						cbHum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
														 boolean isChecked) {
								buttonSetHumi.setEnabled(true);
								if (isChecked) {
									HumHi.setEnabled(true);
									HumLow.setEnabled(true);
								} else {
									HumHi.setEnabled(false);
									HumLow.setEnabled(false);
								}
							}
						});
						// Any key event in a limit field enables Set. Returning false lets the
						// field still handle the key normally.
						TmpLow.setOnKeyListener(new View.OnKeyListener() {
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								buttonSetTemp.setEnabled(true);
								buttonSetTemp.setEnabled(true);
								return false;
							}
						});
						TmpHi.setOnKeyListener(new View.OnKeyListener() {
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								buttonSetTemp.setEnabled(true);
								buttonSetTemp.setEnabled(true);
								return false;
							}
						});
						HumLow.setOnKeyListener(new View.OnKeyListener() {
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								buttonSetHumi.setEnabled(true);
								buttonSetHumi.setEnabled(true);
								return false;
							}
						});
						HumHi.setOnKeyListener(new View.OnKeyListener() {
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								buttonSetHumi.setEnabled(true);
								buttonSetHumi.setEnabled(true);
								return false;
							}
						});

						// The shared Set button is wired by the same bUuid test as the display
						// branch above, so it saves pressure or temperature to match what the
						// fields show.
						if (isBeacon) {
							if (object.getParseObject("bUuid").getObjectId().equals("GzfOw37SPp")) {
								buttonSetTemp.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// A null result means typedLimits has already shown the
										// message, so the click simply ends.
										Double[] limits = typedLimits(TmpHi, TmpLow);
										if (limits == null)
											return;
										Double high = limits[0];
										Double low = limits[1];

										// The typed values are compared, so equal limits are
										// accepted.
										if (high < low) {
											Toast.makeText(getActivity(), "Invalid Parameters, Please Check", Toast.LENGTH_LONG).show();
										} else {
											if (alertPresObj != null) {
												Log.d("alertSave", "Overwriting existing Alert");
												// createWithoutData with the known objectId gives a
												// reference to the existing row. The save then sends
												// only low, high and isEnabled, and tag, type and
												// ACL stay as stored. The text is parsed again here,
												// and since it parsed above it does not throw.
												final ParseObject tags_alert = ParseObject.createWithoutData("tags_alert", alertPresObj.getObjectId());
												tags_alert.put("low", Double.valueOf(TmpLow.getText().toString()));
												tags_alert.put("high", Double.valueOf(TmpHi.getText().toString()));

												tags_alert.put("isEnabled", cbTemp.isChecked());

												tags_alert.saveInBackground(new SaveCallback() {
													@Override
													public void done(ParseException e) {
														if (e == null) {
															// Recording the row before init() reloads means a
															// second click before the reload still updates this
															// row instead of inserting another.
															alertPresObj = tags_alert;
															Toast.makeText(getActivity(), "Changed Pressure Settings", Toast.LENGTH_SHORT).show();
															buttonSetTemp.setEnabled(false);
															if (e == null) {
																init();
															}
														}
													}
												});

											} else {
												Log.d("alertSave", "Creating new Alert");
												// A new row gets an ACL with read and write for the
												// role named by the stored domain preference. It
												// also gets a tag pointer to tagObj and a type
												// pointer to the pressure DataType id.
												String domainStr = SharedPrefUtil.getPref("domain",
														getActivity().getBaseContext());

												ParseACL acl = new ParseACL();
												acl.setRoleReadAccess(domainStr, true);
												acl.setRoleWriteAccess(domainStr, true);

												final ParseObject tags_alert = ParseObject.create("tags_alert");
												tags_alert.put("tag", tagObj);
												tags_alert.put("low", Double.valueOf(TmpLow.getText().toString()));
												tags_alert.put("high", Double.valueOf(TmpHi.getText().toString()));

												ParseObject presObj = ParseObject.createWithoutData("DataType", "38HoBnWTi4");
												tags_alert.put("type", presObj);
												tags_alert.put("isEnabled", cbTemp.isChecked());

												tags_alert.setACL(acl);

												tags_alert.saveInBackground(new SaveCallback() {
													@Override
													public void done(ParseException e) {
														if (e == null) {
															alertPresObj = tags_alert;
															Toast.makeText(getActivity(), "Saved Pressure Settings", Toast.LENGTH_SHORT).show();
															buttonSetTemp.setEnabled(false);
															init();
														}
													}
												});

											}
										}
									}
								});
							}else if(object.getParseObject("bUuid").getObjectId().equals("TJHJ70JL5H")){
								buttonSetTemp.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Double[] limits = typedLimits(TmpHi, TmpLow);
										if (limits == null)
											return;
										Double high = limits[0];
										Double low = limits[1];

										// The comparison runs on the typed values before any
										// conversion. Fahrenheit to Celsius is increasing, so high
										// < low gives the same answer in both scales.
										if (high < low) {
											Toast.makeText(getActivity(), "Invalid Parameters, Please Check", Toast.LENGTH_LONG).show();
										} else {
											if (alertTempObj != null) {
												Log.d("alertSave", "Overwriting existing Alert");
												final ParseObject tags_alert = ParseObject.createWithoutData("tags_alert", alertTempObj.getObjectId());
												if(tempIsC){
													// Limits are saved in Celsius. Mode 0 keeps Celsius
													// input, and mode 2 converts Fahrenheit; for
													// example, 77 becomes (77 − 32) × 0.5555… = 25.
													tags_alert.put("low", toTemp(Double.valueOf(TmpLow.getText().toString()), 0));
													tags_alert.put("high", toTemp(Double.valueOf(TmpHi.getText().toString()), 0));
												}else{
													tags_alert.put("low", toTemp(Double.valueOf(TmpLow.getText().toString()), 2));
													tags_alert.put("high", toTemp(Double.valueOf(TmpHi.getText().toString()), 2));
													Log.d("temp", ""
															+ String.valueOf(toTemp(Double.valueOf(TmpHi.getText().toString()), 2)));
												}

												tags_alert.put("isEnabled", cbTemp.isChecked());

												tags_alert.saveInBackground(new SaveCallback() {
													@Override
													public void done(ParseException e) {
														if (e == null) {
															alertTempObj = tags_alert;
															Toast.makeText(getActivity(), "Changed Temperature Settings", Toast.LENGTH_SHORT).show();
															buttonSetTemp.setEnabled(false);
															init();
														}
													}
												});

											} else {
												Log.d("alertSave", "Creating new Alert");
												String domainStr = SharedPrefUtil.getPref("domain", getActivity().getBaseContext());

												ParseACL acl = new ParseACL();
												acl.setRoleReadAccess(domainStr, true);
												acl.setRoleWriteAccess(domainStr, true);

												final ParseObject tags_alert = ParseObject.create("tags_alert");
												tags_alert.put("tag", tagObj);
												if(tempIsC) {
													tags_alert.put("low", toTemp(Double.valueOf(TmpLow.getText().toString()), 0));
													tags_alert.put("high", toTemp(Double.valueOf(TmpHi.getText().toString()), 0));
												}else{
													tags_alert.put("low", toTemp(Double.valueOf(TmpLow.getText().toString()), 2));
													tags_alert.put("high", toTemp(Double.valueOf(TmpHi.getText().toString()), 2));
												}

												// New temperature rows are typed with the same
												// DataType id that the alert query matches when
												// filling the temperature fields.
												ParseObject tempObj = ParseObject.createWithoutData("DataType", "Xq2ZNhTo02");
												tags_alert.put("type", tempObj);
												tags_alert.put("isEnabled", cbTemp.isChecked());

												tags_alert.setACL(acl);

												tags_alert.saveInBackground(new SaveCallback() {
													@Override
													public void done(ParseException e) {
														if (e == null) {
															alertTempObj = tags_alert;
															Toast.makeText(getActivity(), "Saved Temperature Settings", Toast.LENGTH_SHORT).show();
															buttonSetTemp.setEnabled(false);
															init();
														}
													}
												});

											}
										}
									}
								});
							}
						} else {
							// Non-beacon tags always get the temperature handler, using the same
							// convert-then-update-or-insert steps as the beacon temperature
							// branch.
							buttonSetTemp.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Double[] limits = typedLimits(TmpHi, TmpLow);
									if (limits == null)
										return;
									Double high = limits[0];
									Double low = limits[1];

									if (high < low) {
										Toast.makeText(getActivity(), "Invalid Parameters, Please Check", Toast.LENGTH_LONG).show();
									} else {
										if (alertTempObj != null) {
											Log.d("alertSave", "Overwriting existing Alert");
											final ParseObject tags_alert = ParseObject.createWithoutData("tags_alert", alertTempObj.getObjectId());
											if (tempIsC) {
												tags_alert.put("low", toTemp(Double.valueOf(TmpLow.getText().toString()), 0));
												tags_alert.put("high", toTemp(Double.valueOf(TmpHi.getText().toString()), 0));
											} else {
												tags_alert.put("low", toTemp(Double.valueOf(TmpLow.getText().toString()), 2));
												tags_alert.put("high", toTemp(Double.valueOf(TmpHi.getText().toString()), 2));
												Log.d("temp", ""
														+ String.valueOf(toTemp(Double.valueOf(TmpHi.getText().toString()), 2)));
											}

											tags_alert.put("isEnabled", cbTemp.isChecked());

											tags_alert.saveInBackground(new SaveCallback() {
												@Override
												public void done(ParseException e) {
													if (e == null) {
														alertTempObj = tags_alert;
														Toast.makeText(getActivity(), "Changed Temperature Settings", Toast.LENGTH_SHORT).show();
														buttonSetTemp.setEnabled(false);
														init();
													}
												}
											});

										} else {
											Log.d("alertSave", "Creating new Alert");
											String domainStr = SharedPrefUtil.getPref("domain", getActivity().getBaseContext());

											ParseACL acl = new ParseACL();
											acl.setRoleReadAccess(domainStr, true);
											acl.setRoleWriteAccess(domainStr, true);

											final ParseObject tags_alert = ParseObject.create("tags_alert");
											tags_alert.put("tag", tagObj);
											if (tempIsC) {
												tags_alert.put("low", toTemp(Double.valueOf(TmpLow.getText().toString()), 0));
												tags_alert.put("high", toTemp(Double.valueOf(TmpHi.getText().toString()), 0));
											} else {
												tags_alert.put("low", toTemp(Double.valueOf(TmpLow.getText().toString()), 2));
												tags_alert.put("high", toTemp(Double.valueOf(TmpHi.getText().toString()), 2));
											}

											ParseObject tempObj = ParseObject.createWithoutData("DataType", "Xq2ZNhTo02");
											tags_alert.put("type", tempObj);
											tags_alert.put("isEnabled", cbTemp.isChecked());

											tags_alert.setACL(acl);

											tags_alert.saveInBackground(new SaveCallback() {
												@Override
												public void done(ParseException e) {
													if (e == null) {
														alertTempObj = tags_alert;
														Toast.makeText(getActivity(), "Saved Temperature Settings", Toast.LENGTH_SHORT).show();
														buttonSetTemp.setEnabled(false);
														init();
													}
												}
											});

										}
									}
								}
							});
						}
						// The humidity handler is attached for every admin, whatever the tag type.
						// Its limits are saved as typed, with no conversion.
						buttonSetHumi.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Double[] limits = typedLimits(HumHi, HumLow);
								if (limits == null)
									return;
								Double high = limits[0];
								Double low = limits[1];

								if (high < low) {
									Toast.makeText(getActivity(), "Invalid Parameters, Please Check", Toast.LENGTH_LONG).show();
								} else {
									if (alertHumiObj != null) {
										// Updates only low, high and isEnabled on the existing
										// humidity row, by reference to its objectId.
										final ParseObject tags_alert = ParseObject.createWithoutData("tags_alert", alertHumiObj.getObjectId());
										tags_alert.put("low", Double.valueOf(HumLow.getText().toString()));
										tags_alert.put("high", Double.valueOf(HumHi.getText().toString()));
										tags_alert.put("isEnabled", cbHum.isChecked());

										tags_alert.saveInBackground(new SaveCallback() {
											@Override
											public void done(ParseException e) {
												if (e == null) {
													alertHumiObj = tags_alert;
													Toast.makeText(getActivity(), "Changed Humidity Settings", Toast.LENGTH_SHORT).show();
													buttonSetHumi.setEnabled(false);
													init();
												}
											}
										});
									} else {
										Log.d("alertSave", "Creating new Alert");
										String domainName = SharedPrefUtil.getPref("domain", getActivity().getBaseContext());

										ParseACL acl = new ParseACL();
										acl.setRoleReadAccess(domainName, true);
										acl.setRoleWriteAccess(domainName, true);

										final ParseObject tags_alert = ParseObject.create("tags_alert");
										tags_alert.put("tag", tagObj);
										tags_alert.put("low", Double.valueOf(HumLow.getText().toString()));
										tags_alert.put("high", Double.valueOf(HumHi.getText().toString()));

										// New humidity rows use the DataType id the alert query
										// matches for the humidity fields, with the same
										// domain-role ACL as the other new rows.
										ParseObject humiObj = ParseObject.createWithoutData("DataType", "wA74AbEedk");
										tags_alert.put("type", humiObj);
										tags_alert.put("isEnabled", cbHum.isChecked());

										tags_alert.setACL(acl);

										tags_alert.saveInBackground(new SaveCallback() {
											@Override
											public void done(ParseException e) {
												if (e == null) {
													alertHumiObj = tags_alert;
													Toast.makeText(getActivity(), "Saved Humidity Settings", Toast.LENGTH_SHORT).show();
													buttonSetHumi.setEnabled(false);
													init();
												}
											}
										});
									}
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * The high and low limits typed in the two fields. When one is empty or only partly typed, the
	 * validation message is shown and the result is null.
	 */
	private Double[] typedLimits(EditText hi, EditText low) {
		try {
			// Index 0 is high and index 1 is low, the order callers unpack. Double.valueOf throws
			// NumberFormatException on empty or partial text such as "-" or ".", which is caught
			// below.
			return new Double[] {Double.valueOf(hi.getText().toString()), Double.valueOf(low.getText().toString())};
		} catch (NumberFormatException nfe) {
			Toast.makeText(getActivity(), "Invalid Parameters, Please Check", Toast.LENGTH_LONG).show();
			return null;
		}
	}

	// mode 0: Celsius unchanged, 1: Celsius to Fahrenheit, 2: Fahrenheit to Celsius
	private Double toTemp(Double tempStr, int mode){
		// The parameter holds a number, not text. The formatted strings below only feed the logs,
		// so the returned value keeps full precision and callers do their own rounding when
		// displaying.
		Log.d("tempbefore", "" + tempStr);
		double temp = Double.valueOf(tempStr);
		if(mode==0) {
			// This uses the default locale, which only affects the log line.
			String tempConv = String.format("%.2f", temp);
			Log.d("c0tempafter", tempConv);
			return temp;
		}else if(mode == 1){
			// Celsius to Fahrenheit; for example, 0 gives 32 and 100 gives 212.
			double tempc = 1.8 * temp + 32;
			String.format("%.2f", tempc);
			Log.d("ftempafter", "" + tempc);
			return tempc;
		}else if(mode == 2){
			// Fahrenheit to Celsius using 5/9; for example, 212 gives 100 and 32 gives 0.
			double tempf = (temp - 32) * 0.5555555555555556;
			String tempc = String.format("%.2f", tempf);
			Log.d("ctempafter", tempc);
			return tempf;
		}
		// Any mode other than 0, 1 or 2 yields null.
		return null;
	}
}
