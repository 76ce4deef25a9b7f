/*
 * Shows the signed-in user's conversations and the domain's broadcast messages, both loaded from
 * Parse "Message" objects, and lets the user post a new broadcast. onResume fills the broadcast
 * panel through getBcMsgs and the conversation list through initList. initList also runs when the
 * fragment's menu becomes visible and when a tap lands past the end of the list. Conversation rows
 * go into messageList, which the adapter displays, while the ids list of sender/recipient keys
 * persists across calls so a conversation is added only once. Message text is stored as
 * Base64-encoded UTF-8: sendMessage writes it that way and every read decodes it.
 */
package com.quavarel.companion.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavarel.companion.DirectoryActivity;
import com.quavarel.companion.QuavaRelApplication;
import com.quavarel.companion.MessageActivity;
import com.quavarel.companion.MessageArrayAdapter;
import com.quavarel.companion.MessageName;
import com.quavarel.companion.R;
import com.quavarel.companion.SharedPrefUtil;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentMessenger extends Fragment {

	/**
	 * Conversation list bound to messageAdapter; looked up from the host activity in
	 * onViewCreated.
	 */
	public ListView ls;
	/**
	 * Container that getBcMsgs empties and refills with two TextViews per broadcast message.
	 */
	public LinearLayout llBc;
	MessageArrayAdapter messageAdapter;
	int messageCount = 0;
	/**
	 * Backing list of messageAdapter; rows appear only after an add here is followed by
	 * notifyDataSetChanged.
	 */
	List<MessageName> messageList = new ArrayList<MessageName>();
	/**
	 * Holds both "sender,recipient" and "recipient,sender" keys for every conversation already
	 * shown. It is never cleared, so repeated initList calls add only conversations not seen
	 * before.
	 */
	List<String> ids = new ArrayList<String>();

	/**
	 * Assigned from alertDialogBuilder.show() at the end of sendMessage and dismissed by the
	 * dialog's listeners, which can only fire after that assignment.
	 */
	private AlertDialog messageDialog = null;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Both views are found through getActivity(), not through the view passed in, so the
		// fragment's layout must already be attached to the activity.
		ls = (ListView) getActivity().findViewById(
				R.id.listViewMessages);

		llBc = (LinearLayout) getActivity().findViewById(
				R.id.linearLayoutBroadcastMsgs);

		// The adapter holds the same messageList instance, so initList's later additions show up
		// without rebinding.
		messageAdapter = new MessageArrayAdapter(messageList,
				getActivity());
		ls.setAdapter(messageAdapter);

		ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> pacc, View view, int pos,
					long id) {

				// A position at or past messageList.size() reloads the list instead of opening a
				// chat.
				if(pos < messageList.size()) {
					Intent i = new Intent(getActivity(), MessageActivity.class);

					MessageName m = messageAdapter.getItem(pos);
					String gId = m.getId();
					String gName = m.getName();
					// ParseUser object associated with the name/objectid pairing
					ParseUser pObj = m.getObj();
					Log.d("listview", pos + " selected");

					// pass full name and unique ID to chatting activity
					i.putExtra("EXTRAS_USER_NAME", gName);
					i.putExtra("EXTRAS_USER_ID", gId);
					// MessageActivity receives only the display name and object id; the ParseUser
					// pObj read above is not passed along.
					startActivity(i);
				} else {
					initList();
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.activity_messenger, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_messages, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		switch (item.getItemId()) {
		case R.id.menu_new_message:
			Intent i = new Intent(getActivity(), DirectoryActivity.class);
			startActivity(i);
			break;

		case R.id.menu_domain_message:
			sendMessage();

			break;
		default:
			break;
		}

		// Every selection, handled or not, rebuilds the options menu and is reported as consumed.
		getActivity().invalidateOptionsMenu();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with fragmentMessengerPaused in onPause so the application can track whether this
		// screen is in front.
		QuavaRelApplication.fragmentMessengerResumed();
		getBcMsgs();
		initList();
	}

	// retrieves only 20 latest broadcast messages
	private void getBcMsgs(){
		// clear current bc messages
		llBc.removeAllViews();

		// serves as a filter condition
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Message");
		// Selects only messages flagged as broadcasts; initList takes the complementary set.
		query.whereEqualTo("isBroadcast", true);
		// simply parse objects
		query.include("sender");
		// descending, newest message first. only display latest 20
		query.orderByDescending("createdAt");

		// hard coded set to 20
		query.setLimit(20);

		// callback
		query.findInBackground(new FindCallback<ParseObject> () {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {

				if (e == null) {

					for(int i = 0;i<objects.size();i++) {

						// no value
						String decodedMessage  = null;

						// Reading the sender's firstname without another fetch works because
						// include("sender") returned the sender object with the query.
						String sender = objects.get(i).getParseObject("sender").getString("firstname");

						String message =  objects.get(i).getString("message");

						// parse object field receives time automatically stored to each designated object
						// thus, this must be retrieved using a pre-defined function in ParseObject
						Date time = objects.get(i).getCreatedAt();

						// hour, minutes, am/pm, weekday and month/day/year
						SimpleDateFormat sdf = new SimpleDateFormat("h:mm a EEE M/d/yy");

						// formatted to include the time and date
						String x = sdf.format(time);

						// Reverses sendMessage's encoding: Base64 text back to bytes, then bytes
						// to a UTF-8 string.
						byte[] data = Base64.decode(message, Base64.DEFAULT);
						try {
							decodedMessage = new String(data, "UTF-8");

						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}

						// decodedMessage stays null only when the UTF-8 conversion throws, and
						// such a message is skipped without adding views.
						if(decodedMessage != null) {

							// "user posted at ...:" header
							TextView tvMsg1 = new TextView(getActivity());
							tvMsg1.setText(sender + " posted at " +  x + ":");
							tvMsg1.setTextSize(12);
							tvMsg1.setTypeface(tvMsg1.getTypeface(), Typeface.ITALIC);
							tvMsg1.setPadding(10, 10, 10, 5);
							// Weight 1 with wrap-content sizes makes each entry share the panel's
							// space; header and body are both centred.
							tvMsg1.setLayoutParams( new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
							tvMsg1.setGravity(Gravity.CENTER);
							llBc.addView(tvMsg1);

							//the message itself
							TextView tvMsg = new TextView(getActivity());
							tvMsg.setText(decodedMessage);
							tvMsg.setTextSize(16);
							tvMsg.setPadding(10, 5, 10, 10);
							tvMsg.setLayoutParams( new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
							tvMsg.setGravity(Gravity.CENTER);
							llBc.addView(tvMsg);
						}	
					}				
				}

			}

		});
	}

	@Override
	public void onPause() {
		super.onPause();
		QuavaRelApplication.fragmentMessengerPaused();

	}
	
	@Override
	public void setMenuVisibility(final boolean visible) {
	    super.setMenuVisibility(visible);
	    // Reloads conversations whenever the fragment's menu becomes visible; a hide causes no
	    // query.
	    if (visible) {
	    	initList();
	    }
	}

	/**
	 * Builds and shows the dialog for composing a domain-wide broadcast. Sending looks up the
	 * domain role, then saves a Message that only that role can read.
	 */
	private void sendMessage() {

		// inflate custom dialog
		LayoutInflater li = LayoutInflater.from(getActivity());
		View promptsView = li.inflate(
				R.layout.d_message, null);

		// dialog builder
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());

		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setMessage("Message");

		final Button bSend = (Button) promptsView
				.findViewById(R.id.buttonSend);

		final Button bCancel = (Button) promptsView.findViewById(R.id.buttonC);

		final EditText editText = (EditText) promptsView
				.findViewById(R.id.editTextUser);

		// dismiss
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				messageDialog.dismiss();

			}
		});

		bSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Disabled before the two background calls so a second tap cannot start another
				// send while this one is running.
				bSend.setEnabled(false);

				// The stored domain id is used as the objectId of the ParseRole whose members may
				// read the broadcast.
				String domainId = SharedPrefUtil.getPref("domainId", v.getContext());

				// query selects the domain
				ParseQuery<ParseRole> query = ParseRole.getQuery();
				query.whereEqualTo("objectId", domainId);
				query.getFirstInBackground(new GetCallback<ParseRole>() {

					// callback
					@Override
					public void done(ParseRole objects, ParseException e) {
						if (objects == null) {
							bSend.setEnabled(true);
							Log.w("send", e.getMessage());
							return;
						}

						byte[] hold = null;
						try {
							// UTF-8 bytes then Base64, which matches the decoding in getBcMsgs and
							// initList.
							hold = editText.getText().toString().getBytes("UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						String base64 = Base64.encodeToString(hold, Base64.DEFAULT);

						// Construct and send message
						final ParseObject message = new ParseObject("Message");

						// acl giving read access to the domain role
						final ParseACL acl = new ParseACL();
						// The ACL grants read access to the fetched domain role and to nobody
						// else.
						acl.setRoleReadAccess(objects,true);

						// add acl and required fields
						message.setACL(acl);
						message.put("sender", ParseUser.getCurrentUser());

						message.put("message", base64);
						// The isBroadcast flag routes this message to getBcMsgs and keeps it out
						// of initList.
						message.put("isBroadcast", true);

						message.saveInBackground(new SaveCallback() {
							public void done(ParseException e) {
								// On success the button is re-enabled and the dialog closed; on
								// failure the error is logged, the dialog stays open and the button
								// is re-enabled for another try.
								if (e == null) {
									bSend.setEnabled(true);

									Toast.makeText(getActivity(),
											"Domain Message Sent", Toast.LENGTH_SHORT)
											.show();
									messageDialog.dismiss();

								} else {
									bSend.setEnabled(true);
									Log.w("send", e.getMessage());
								}
							}
						});

					}
				});

			}
		});

		bCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageDialog.dismiss();
			}
		});

		messageDialog = alertDialogBuilder.show();

	}

	// retrieve relevant messages
	// broad cast messages cannot be listed
	public void initList() {

		// serves as a filter condition
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Message");
		// these are usually not targeted messages
		query.whereNotEqualTo("isBroadcast", true);
		// Both users are included so their names, ids and profile files can be read without
		// further fetches.
		query.include("sender");
		query.include("recipient");
		// Newest first, so the first message met for a conversation is its latest one, and that
		// message becomes the row's preview and time. At most 500 messages are scanned.
		query.setLimit(500);
		query.orderByDescending("createdAt");

		query.findInBackground(new FindCallback<ParseObject> (){

			@Override
			public void done(List<ParseObject> objects, ParseException e) {

				if(objects != null){

					for(int i = 0; i < objects.size();i++){

						// no value
						String decodedMessage  = null;

						// Each message needs both sender and recipient present, since getObjectId
						// is called on each one.
						String senderId = objects.get(i).getParseUser("sender").getObjectId();

						String recipientId = objects.get(i).getParseUser("recipient").getObjectId();

						// if the pair in either order has not yet been added
						// in other words, if each of the corresponding inverse pairs are not in the list
						if(!(ids.contains(senderId + "," + recipientId) &&
								ids.contains(recipientId + "," + senderId))) {

							// else we display
							String sender = objects.get(i).getParseUser("sender").getString("firstname");

							String recipient = objects.get(i).getParseUser("recipient").getString("firstname");

							// enables opening of chat activity
							final ParseUser senderObj = objects.get(i).getParseUser("sender");

							final ParseUser recipientObj = objects.get(i).getParseUser("recipient");

							String message =  objects.get(i).getString("message");

							// must be decoded
							byte[] data = Base64.decode(message, Base64.DEFAULT);
							try {
								decodedMessage = new String(data, "UTF-8");


							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}

							// in order to get bitmap within inner class
							final String finalMsg = decodedMessage;

							Date inDate =  objects.get(i).getCreatedAt();
							// must assign current time
							Date crDate = new Date();
							// assign the difference to the time
							// to display the amount of time ago the message was received
							String finalTime;

							// just create current time and subtract send time from it
							finalTime = printDifference(inDate, crDate);

							// The sender id is compared with the current user's id to decide which
							// side of the conversation to display.
							Log.d("userCheck", senderId + ", " + ParseUser.getCurrentUser().getObjectId());

							// this is sender position
							// added to fill the listview
							if(senderId.contains(ParseUser.getCurrentUser().getObjectId())) {

								// When the current user sent the message, the row shows the other
								// party, the recipient, and its preview is prefixed "Sent: ".
								final ParseFile x = recipientObj.getParseFile("profile");

								if (x != null) {

									// must pass in callback function
									// will return the profile in byte format
									x.getDataInBackground(new GetDataCallback() {
										public void done(byte[] data, ParseException e) {

											// in order to retrieve userlistview immediately
											Bitmap bmp = null;

											// Rows with a profile file are added only when its
											// download completes, so their order can differ from
											// message order; a null data array gives a row with no
											// image.
											if (data != null) {

												// raw bitmap
												BitmapFactory.Options myOptions = new BitmapFactory.Options();
												myOptions.inDither = true;
												myOptions.inScaled = false;
												myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
												myOptions.inPurgeable = true;

												// immediately using the profile byte array for the bitmap decoding
												Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);

												// must set to antialias style
												Paint p = new Paint();
												p.setAntiAlias(true);

												// The decoded bitmap is copied into a mutable
												// ARGB_8888 bitmap before it is handed to
												// MessageName.
												Bitmap bIm1 = Bitmap.createBitmap(b);
												bmp = bIm1.copy(Bitmap.Config.ARGB_8888, true);
											}

											// in order to properly add the users
											messageList.add(new MessageName(recipient,
													recipientId, recipientObj, "" + finalTime,
													"Sent: " +finalMsg, bmp));

											messageAdapter.notifyDataSetChanged();

										}
									}, new ProgressCallback() {
										// required declaration
										public void done(Integer percentDone) {
										}
									});

								} else {
									// No profile file: the row is added at once with a null image.
									messageList.add(new MessageName(recipient,
											recipientId, recipientObj, "" + finalTime,
											"Sent: " +finalMsg, null));

									messageAdapter.notifyDataSetChanged();
								}

							} else {

								// receiver position
								final ParseFile x = senderObj.getParseFile("profile");

								if (x != null) {

									// must pass in callback function
									// will return the profile in byte format
									x.getDataInBackground(new GetDataCallback() {
										public void done(byte[] data, ParseException e) {

											// in order to retrieve userlistview immediately
											Bitmap bmp = null;

											if (data != null) {

												// raw bitmap
												BitmapFactory.Options myOptions = new BitmapFactory.Options();
												myOptions.inDither = true;
												myOptions.inScaled = false;
												myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
												myOptions.inPurgeable = true;

												// immediately using the profile byte array for the bitmap decoding
												Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);

												// must set to antialias style
												Paint p = new Paint();
												p.setAntiAlias(true);

												Bitmap bIm1 = Bitmap.createBitmap(b);
												bmp = bIm1.copy(Bitmap.Config.ARGB_8888, true);
											}

											// in order to properly add the users
											messageList.add(new MessageName(sender,
													senderId, senderObj, "" + finalTime,
													 finalMsg, bmp));

											messageAdapter.notifyDataSetChanged();

										}
									}, new ProgressCallback() {
										// required declaration
										public void done(Integer percentDone) {
										}
									});

								} else {

									messageList.add(new MessageName(sender,
											senderId, senderObj, "" + finalTime,
											finalMsg, null));

									messageAdapter.notifyDataSetChanged();

								}

							}

							// Keys are recorded as soon as the row is scheduled, before any
							// profile download finishes, so older messages of the same
							// conversation later in this result are skipped.
							ids.add(senderId + "," + recipientId);
							ids.add(recipientId + "," + senderId);

						}
					}

				}

			}

		});

	}

	/**
	 * Turns the gap between two dates into text such as "1 day, 2 hours, 5 minutes ago." When
	 * three or more whole days have passed, it returns startDate.toString() instead.
	 */
	public String printDifference(Date startDate, Date endDate){

		//milliseconds
		long different = endDate.getTime() - startDate.getTime();

		long secondsInMilli = 1000;
		long minutesInMilli = secondsInMilli * 60;
		long hoursInMilli = minutesInMilli * 60;
		long daysInMilli = hoursInMilli * 24;

		// if three or more days have passed, show the date instead
		long elapsedDays = different / daysInMilli;
		// Each remainder feeds the next unit. For example, 93,930,000 ms gives 1 day, then 2
		// hours, 5 minutes and 30 seconds.
		different = different % daysInMilli;

		long elapsedHours = different / hoursInMilli;
		different = different % hoursInMilli;

		long elapsedMinutes = different / minutesInMilli;
		different = different % minutesInMilli;

		long elapsedSeconds = different / secondsInMilli;

		String sp;
		// Within three days, a unit is written only when its count is above zero, in singular or
		// plural form. Seconds are written only when hours or days is zero, so the 1-day, 2-hour,
		// 5-minute example drops its 30 seconds.
		if(elapsedDays < 3){
			StringBuilder sb = new StringBuilder();
			if ( elapsedDays > 0 ){
				if ( elapsedDays == 1){
					sb.append(elapsedDays + " day" );
				}else{
					sb.append(elapsedDays + " days" );
				}				
			}
			if ( elapsedHours > 0 ){
				if ( elapsedDays > 0 ){
					sb.append(", ");
				}
				if ( elapsedHours == 1){
					sb.append(elapsedHours + " hour" );
				}else{
					sb.append(elapsedHours + " hours" );
				}
			}
			if ( elapsedMinutes > 0 ) {
				if ( elapsedDays > 0 ){
					sb.append(", ");
				}
				// With no days, a comma separates hours from minutes. For example, 2 hours 5
				// minutes gives "2 hours, 5 minutes".
				if(elapsedDays == 0 && elapsedHours != 0){
					sb.append(", ");
				}
				if ( elapsedMinutes == 1){
					sb.append(elapsedMinutes + " minute");
				}else{
					sb.append(elapsedMinutes + " minutes");
				}
			} 
			// For 0 hours, 3 minutes and 7 seconds, the comma at 621 produces "3 minutes, 7
			// seconds ago." With only seconds, the result is "7 seconds ago.", and zero seconds
			// still prints "0 seconds".
			if ( elapsedHours == 0 || elapsedDays == 0) {
				if ( elapsedHours > 0 ) {
					sb.append(", ");
				}
				if ( elapsedMinutes > 0 && elapsedHours == 0) {
					sb.append(", ");
				}
				if ( elapsedSeconds == 1){
					sb.append(elapsedSeconds + " second");
				}else{
					sb.append(elapsedSeconds + " seconds");
				}
			}
			sb.append(" ago.");
			sp =  sb.toString();
		}else{
			sp = startDate.toString();
		}

		return sp;
	}

}
