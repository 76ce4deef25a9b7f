/*
 * Shows and sends a one-to-one conversation between the signed-in Parse user and a partner named
 * by the launching intent, with each message stored as a Parse "Message" object whose text is
 * Base64-encoded UTF-8. readPartner fills mUserId, mUserName and toSend, and most later queries
 * filter on mUserId, so it runs before them in onCreate and onNewIntent. populateMsgView loads the
 * newest messages to or from the partner, rebuilds messageList and calls makeList to rebind the
 * ListView. sendMessage saves a new Message and, once saved, reloads the list and clears the
 * input. onNewIntent handles an incoming push: it swaps partner, plays the sound and vibration
 * settings, reloads, and sends any inline notification reply.
 */
package com.quavarel.companion;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.RemoteInput;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseACL;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Profile pictures and names are added to llPro by nested background callbacks, while the message
 * rows live in messageList and are rebuilt from the server on each resume, send, text-size change
 * and header tap.
 */
public class MessageActivity extends Activity {

	ListView lv;
	/**
	 * Rows for the adapter; populateMsgView clears and refills this same list, and makeList wraps
	 * it in a fresh adapter each time.
	 */
	List<ConvoName> messageList = new ArrayList<ConvoName>();
	ConvoArrayAdapter aAdpt;
	Button bSendMsg, bBadgeSnd;
	EditText etMessage;
	TextView tvTxtMsgCount;
	LinearLayout llMsgBox, llPro;
	/**
	 * msgTotal takes the result of the count query in populateMsgView; viewCount takes the number
	 * of messages the following find returned.
	 */
	int msgTotal =0, viewCount =0;
	Bitmap incomingBmp, outgoingBmp;
	/**
	 * Maximum number of messages fetched; starts at 20 and grows by 20 on each tap of the list
	 * header, so the third tap asks for 80.
	 */
	int intCount = 20;
	private static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
	/**
	 * 0, 1 and 2 are the small, medium and large menu choices; 1 is the starting value.
	 */
	int textSize = 1;
	String mUserName = null, mUserId = null, domainId;
	/**
	 * Recipient pointer for sendMessage, first built by readPartner and then replaced in
	 * populateMsgView by the recipient of a message the partner did not send.
	 */
	ParseUser toSend;
	/**
	 * True when the partner's user row has a "badge" pointer; the badge button's enabled state is
	 * reset to this value on an empty send.
	 */
	boolean isBadgeUser =false;
	/**
	 * Holds the UTF-8 bytes of the last text passed to sendMessage.
	 */
	byte[] data = null;
	String timeStr = null;
	/**
	 * Role whose objectId equals the stored domainId; stays null until the role query in onCreate
	 * succeeds, and the badge command is skipped while it is null.
	 */
	ParseRole domainPr;
	 @SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_activity);

		// The callback ignores the outcome, so failure to record the open has no effect on the
		// screen.
		ParseAnalytics.trackAppOpenedInBackground(getIntent(),
				new SaveCallback() {

					@Override
					public void done(com.parse.ParseException e) {

					}
				});

		// Must precede the queries below, since the partner lookup filters on mUserId.
		readPartner(getIntent());
		llMsgBox = (LinearLayout) findViewById(R.id.linearLayoutTypeBox);
		bBadgeSnd = (Button) findViewById(R.id.buttonBadgeSend);
		bSendMsg = (Button) findViewById(R.id.buttonSendMsg);
		etMessage = (EditText) findViewById(R.id.editTextMessage);
		lv = ((ListView) findViewById(R.id.listViewMessageView));
		tvTxtMsgCount = ((TextView) findViewById(R.id.textViewMsgCharCount));
		llPro = (LinearLayout) findViewById(R.id.linearLayoutConvoPro);

		LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated footer layout is added as the list header, so it sits at position 0 and
		// acts as the load-more row handled by the click listener.
		View footerView = lInflater.inflate(R.layout.message_footer, null, false);

		lv.addHeaderView(footerView,null,true);
		// messageList is still empty here, so this binds an empty list; rows arrive when onResume
		// calls populateMsgView.
		makeList();
		domainId = SharedPrefUtil.getPref("domainId",getBaseContext());
		ParseQuery<ParseRole> queryRole = ParseRole.getQuery();
		queryRole.whereEqualTo("objectId",domainId);
		// Only a successful lookup sets domainPr; a failed one leaves it null.
		queryRole.getFirstInBackground(new GetCallback<ParseRole>() {
			@Override
			public void done(ParseRole parseRole, ParseException e) {
				if (e == null) {
					domainPr = parseRole;
				}
			}
		});
		ParseQuery<ParseUser> senderQuery = ParseUser.getQuery();
		senderQuery.whereEqualTo("objectId",mUserId);
		// Looks up the partner's user row to decide whether badge sending is possible and to fetch
		// the partner's profile picture.
		senderQuery.getFirstInBackground(new GetCallback<ParseUser>() {
			@Override
			public void done(ParseUser parseUser, ParseException e) {
				if (parseUser == null) {
					Log.d("partner", e.getMessage());
					return;
				}
				if (parseUser.getParseObject("badge") != null) {
					bBadgeSnd.setEnabled(true);
					isBadgeUser = true;
				} else {
					bBadgeSnd.setEnabled(false);
					isBadgeUser = false;
				}
				// Only when the partner has a picture and it downloads does the chain go on to
				// fetch the current user; so llPro is filled in this order: partner picture,
				// partner name, own name, own picture.
				ParseFile parseFile = parseUser.getParseFile("profile");
				if(parseFile!=null){
					parseFile.getDataInBackground(new GetDataCallback() {
						@Override
						public void done(byte[] bytes, ParseException e) {
							if(e==null){
								Options myOptions = new Options();
								myOptions.inDither = true;
								myOptions.inScaled = false;
								myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// important
								myOptions.inPurgeable = true;

								Bitmap proBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

								Paint paint = new Paint();
								paint.setAntiAlias(true);

								// Copies the decoded picture into a mutable ARGB_8888 bitmap,
								// which is what the ImageView shows.
								Bitmap workingBitmap = Bitmap.createBitmap(proBmp);
								Bitmap proMutBmp = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);

								ImageView iv = new ImageView(getBaseContext());
								iv.setImageBitmap(proMutBmp);
								iv.setPadding(10,5,10,5);
								iv.setLayoutParams(new TableLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, 1));
								llPro.addView(iv);

								final TextView tv = new TextView(getBaseContext());
								tv.setText(mUserName);
								tv.setTextSize(14);
								tv.setTextColor(Color.BLACK);
								tv.setPadding(10,5,10,5);
								tv.setLayoutParams(new TableLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, 1));
								// The partner's name is aligned to the start edge; the current
								// user's name below uses the end edge.
								tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
								llPro.addView(tv);

								ParseQuery<ParseUser> outgoingQuery = ParseUser.getQuery();
								// Fetches the current user's own row again to read its first name
								// and profile picture.
								outgoingQuery.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
								outgoingQuery.getFirstInBackground(new GetCallback<ParseUser>() {
									@Override
									public void done(ParseUser parseUser, ParseException e) {
										if (parseUser == null) {
											Log.d("user", e.getMessage());
											return;
										}
										final String usrName = parseUser.getString("firstname");
										ParseFile parseFile = parseUser.getParseFile("profile");
										if (parseFile != null) {
										parseFile.getDataInBackground(new GetDataCallback() {
											@Override
											public void done(byte[] bytes, ParseException e) {
												if (e == null) {
													TextView tv = new TextView(getBaseContext());
													tv.setText(usrName);
													tv.setTextSize(14);
													tv.setTextColor(Color.BLACK);
													tv.setPadding(10,5,10,5);
													tv.setLayoutParams(new TableLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, 1));
													tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
													llPro.addView(tv);

													Options myOptions = new Options();
													myOptions.inDither = true;
													myOptions.inScaled = false;
													myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// important
													myOptions.inPurgeable = true;

													Bitmap proBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

													Paint paint = new Paint();
													paint.setAntiAlias(true);

													Bitmap workingBitmap = Bitmap.createBitmap(proBmp);
													Bitmap proMutBmp = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);

													ImageView iv = new ImageView(getBaseContext());
													iv.setImageBitmap(proMutBmp);
													iv.setPadding(10, 5, 10, 5);
													iv.setLayoutParams(new TableLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, 1));
													llPro.addView(iv);
												}
											}
										});
										}
									}
								});
							}
						}
					});
				}
			}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id) {
				Log.d("pos", position + "");
				// Position 0 is the header row; a tap there widens the fetch window by 20 and
				// reloads, e.g. from 20 to 40 messages.
				if (position == 0) {
					intCount = intCount + 20;
					populateMsgView();
				}
			}
		});
		bBadgeSnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An empty box only shows a notice in the character counter and sends nothing.
				if (etMessage.getText().length() == 0) {
					bBadgeSnd.setEnabled(isBadgeUser);
					tvTxtMsgCount.setText("No Message Entered");
				} else {
					final String messageStr = etMessage.getText().toString();
					ParseQuery<ParseUser> query = ParseUser.getQuery();

					query.whereEqualTo("objectId", mUserId);
					// Including "badge" lets getParseObject("badge") on the result return the
					// fetched badge object for the command's tag.
					query.include("badge");
					query.getFirstInBackground(new GetCallback<ParseUser>() {
						public void done(ParseUser object, ParseException e) {
							// The badge command needs the domain role from onCreate.
							if (e == null && domainPr != null) {
								Log.d("test", object.getObjectId());

								final ParseObject commandRequest = new ParseObject(
										"commandRequest");
								// The command request can be read and written by members of the
								// domain role.
								ParseACL postACL = new ParseACL();
								postACL.setRoleReadAccess(domainPr,true);
								postACL.setRoleWriteAccess(domainPr,true);
								// The request points at the partner's badge and carries the plain
								// text, not the Base64 form used for Message rows.
								commandRequest.put("tag", object.getParseObject("badge"));
								commandRequest.put("command", "sendMessage");
								commandRequest.put("sender", ParseUser.getCurrentUser());
								commandRequest.put("message", messageStr);
								commandRequest.put("value", "message");
								commandRequest.setACL(postACL);
								commandRequest
										.saveInBackground(new SaveCallback() {
											@Override
											public void done(ParseException e) {
												if (e == null) {
													Toast.makeText(
															getBaseContext(), "Sent to badge.",
															Toast.LENGTH_SHORT)
															.show();
												} else {
													Log.d("commandRequest",
															e.getMessage());
												}
											}
										});
							}
						}
					});
					// The same text is also saved as a normal Message with carriers "badge" and
					// "app"; this runs right away and does not wait for the badge query above.
					String[] mStringArray = new String[] { "badge", "app" };
					JSONArray mJSONArray = new JSONArray(Arrays.asList(mStringArray));
					sendMessage(mJSONArray, messageStr);
					bBadgeSnd.setEnabled(true);
				}
			}
		});

		bSendMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled while the click is handled; re-enabled as soon as sendMessage returns,
				// which is before the background save ends.
				bSendMsg.setEnabled(false);
				if (etMessage.getText().length() == 0) {
					bSendMsg.setEnabled(true);
					tvTxtMsgCount.setText("No Message Entered");
				} else {
					final String messageStr = etMessage.getText().toString();

					// A plain send is marked with the single carrier "app".
					String[] mStringArray = new String[] { "app" };
					JSONArray mJSONArray = new JSONArray(Arrays.asList(mStringArray));
					sendMessage(mJSONArray, messageStr);
					bSendMsg.setEnabled(true);
				}
			}
		});
		etMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			                          int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int typeCount = s.length();
				// The counter is 140 minus the typed length, e.g. 30 characters show "110
				// characters left".
				int typeLeft = 140 - typeCount;
				tvTxtMsgCount.setText(typeLeft + " characters left");
				// Beyond 20 characters the input area gets a fixed height of 500 pixels; at 20 or
				// fewer it wraps its content again.
				if (s.length() > 20) {
					llMsgBox.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 500, 0.0F));
					llMsgBox.requestLayout();
				} else {
					llMsgBox.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 0.0F));
					llMsgBox.requestLayout();
				}
			}
		});
	}

	/**
	 * Reads the partner from the intent extras; with no extras all partner fields keep their
	 * earlier values, which are null on the first call.
	 */
	private void readPartner(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mUserId = bundle.getString("EXTRAS_USER_ID");
			mUserName = bundle.getString("EXTRAS_USER_NAME");
			getActionBar().setTitle(mUserName);
			// Builds an unfetched pointer to the partner's user row, enough to set as a relation
			// and in an ACL.
			toSend = (ParseUser) ParseUser.createWithoutData("_User", mUserId);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with messageActivityPaused in onPause.
		QuavaRelApplication.messageActivityResumed();
		// Reloads on every resume, which is how the list is first filled after onCreate.
		populateMsgView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		QuavaRelApplication.messageActivityPaused();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The push may be from another partner than the one shown.
		setIntent(intent);
		readPartner(intent);
		// The stored sound setting is unboxed for the if test below.
		Boolean messageSound = (Boolean) SettingsActivity.getPref("message_sound","boolean",getApplicationContext());
		if (messageSound) {
			try {
				Uri notification = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(),
						notification);
				// Plays the default notification sound; any exception on the way is printed and
				// otherwise ignored.
				r.play();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Boolean messageVibr = (Boolean) SettingsActivity.getPref("message_vibrate", "boolean", getApplicationContext());
		if (messageVibr) {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 500 milliseconds.
			v.vibrate(500);
		}

		NotificationManager mNotificationManager =
				(NotificationManager)getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears all of this app's shown notifications, since the conversation is now on screen.
		mNotificationManager.cancelAll();

		// Reloads for the partner set by readPartner, then sends the text of any inline reply
		// carried by the intent.
		populateMsgView();
		getMessageText(intent);

	}

	/**
	 * Reads the RemoteInput results bundle from the intent; when one is present, its
	 * EXTRA_VOICE_REPLY text is sent as a plain "app" message and also returned, otherwise nothing
	 * is sent and null is returned.
	 */
	private CharSequence getMessageText(Intent intent) {
		Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
		if (remoteInput != null) {
			String[] mStringArray = new String[] { "app" };
			JSONArray mJSONArray = new JSONArray(Arrays.asList(mStringArray));
			sendMessage(mJSONArray, "" + remoteInput.getCharSequence(EXTRA_VOICE_REPLY));
			Log.d("voicetest", "" + remoteInput.getCharSequence(EXTRA_VOICE_REPLY));
			return remoteInput.getCharSequence(EXTRA_VOICE_REPLY);
		}
		return null;
	}
	/**
	 * Runs in two stages: a count of the partner's non-broadcast messages, then, inside its
	 * callback, a fetch of the newest ones, which rebuilds the list.
	 */
	private void populateMsgView() {
		ParseQuery<ParseUser> query2b = ParseUser.getQuery();
		query2b.whereEqualTo("objectId",mUserId);

		ParseQuery<ParseObject> innerQuery2b = ParseQuery.getQuery("Message");
		// Keeps messages whose isBroadcast field is not true.
		innerQuery2b.whereNotEqualTo("isBroadcast", true);
		innerQuery2b.whereMatchesQuery("recipient", query2b);

		ParseQuery<ParseUser> query1b = ParseUser.getQuery();
		query1b.whereEqualTo("objectId",mUserId);

		ParseQuery<ParseObject> innerQuery1b = ParseQuery.getQuery("Message");
		innerQuery1b.whereNotEqualTo("isBroadcast", true);
		innerQuery1b.whereMatchesQuery("sender", query1b);

		List<ParseQuery<ParseObject>> mList2 = new ArrayList<ParseQuery<ParseObject>>();
		mList2.add(innerQuery1b);
		mList2.add(innerQuery2b);
		// Combines the two queries, so a message matches when the partner is either its sender or
		// its recipient.
		ParseQuery<ParseObject> lastHourMessageQuery = ParseQuery.or(mList2);
		lastHourMessageQuery.countInBackground(new CountCallback() {
			public void done(int count, ParseException e) {
				msgTotal = count;
				Log.d("message", msgTotal + "");
				ParseQuery<ParseUser> query2 = ParseUser.getQuery();
				query2.whereEqualTo("objectId",mUserId);

				ParseQuery<ParseObject> innerQuery2 = ParseQuery.getQuery("Message");
				innerQuery2.whereMatchesQuery("recipient", query2);

				ParseQuery<ParseUser> query1 = ParseUser.getQuery();
				query1.whereEqualTo("objectId",mUserId);

				ParseQuery<ParseObject> innerQuery1 = ParseQuery.getQuery("Message");
				innerQuery1.whereMatchesQuery("sender", query1);

				List<ParseQuery<ParseObject>> mList = new ArrayList<ParseQuery<ParseObject>>();
				mList.add(innerQuery1);
				mList.add(innerQuery2);
				ParseQuery<ParseObject> lastHourMessageQuery = ParseQuery.or(mList);
				// Newest first with a limit of intCount, so only the latest messages come back;
				// e.g. with 45 stored and intCount 20, the 20 most recent.
				lastHourMessageQuery.orderByDescending("createdAt");
				lastHourMessageQuery.setLimit(intCount);
				lastHourMessageQuery.whereNotEqualTo("isBroadcast", true);
				lastHourMessageQuery.findInBackground(new FindCallback<ParseObject>() {
					@Override
					public void done(List<ParseObject> parseObjects, ParseException e) {
						if (parseObjects != null) {
							// Emptied here, so that two loads in a row do not both add their rows.
							messageList.clear();
							// Walks the results from the last index to 0, so rows are added oldest
							// first and the newest ends up at the bottom.
							for (int i = parseObjects.size()-1; i >=0; i--) {
								viewCount = parseObjects.size();
								String incoming = parseObjects.get(i).getParseObject("sender").getObjectId();
								String outgoing = parseObjects.get(i).getParseObject("recipient").getObjectId();
								// When the partner did not send this message, its recipient
								// becomes the target for the next send.
								if (!incoming.contains(mUserId)) {
									toSend = parseObjects.get(i).getParseUser(
											"recipient");
								}
								String str = parseObjects.get(i).getString("message");

								// Undoes the encoding done in sendMessage: Base64 text to UTF-8
								// bytes to a String.
								byte[] data = Base64.decode(str, Base64.DEFAULT);
								String txt = null;
								try {
									txt = new String(data, "UTF-8");
								} catch (UnsupportedEncodingException e1) {
									e1.printStackTrace();
								}

								final String sentMessage = txt;
								boolean isOutgoing;
								final Date createdAt = parseObjects.get(i).getCreatedAt();
								final Date now = new Date();
								timeStr = printDifference(createdAt, now);
								String nameStr;
								// A message from the partner to the current user gets the
								// partner's name and isOutgoing true; any other gets the current
								// user's first name and false.
								if (incoming.contains(mUserId) && outgoing.contains(ParseUser.getCurrentUser().getObjectId())) {
									nameStr = mUserName;
									isOutgoing = true;
								} else {
									nameStr = ParseUser.getCurrentUser().getString("firstname");
									isOutgoing = false;
								}
								// Carrier names are copied one by one, and the row is added only
								// after the last one is read, so an empty carrier array adds no
								// row.
								JSONArray jArr = parseObjects.get(i).getJSONArray("carrier");

								final ArrayList<String> carrierArr = new ArrayList<String>();
								if (jArr != null) {
									for (int j = 0; j < jArr.length(); j++) {
										try {
											carrierArr.add(jArr.getString(j));
											if (j == jArr.length() - 1) {
												messageList
														.add(new ConvoName(nameStr, timeStr,
														sentMessage, null, carrierArr, isOutgoing));
											}
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
									}
								} else {
									// Messages without a carrier field still get a row, with an
									// empty carrier list.
									messageList.add(new ConvoName(nameStr, timeStr,
											sentMessage, null, carrierArr, isOutgoing));
								}
								// The loop counts down, so this is true on its last pass, when
								// every row has been added.
								if (i == 0) {
									makeList();
								}
							}
						} else {
							// Runs when the find callback delivers no list.
							Toast.makeText(getBaseContext(),"No more messages", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
	/**
	 * Splits the gap between the two dates into days, hours, minutes and seconds by division and
	 * remainder, and writes it as a relative phrase when under three days; e.g. 3 minutes 4
	 * seconds gives "3 minutes, 4 seconds ago." and 1 day 2 hours 5 minutes 7 seconds gives "1
	 * day, 2 hours, 5 minutes ago."
	 */
	public String printDifference(Date startDate, Date endDate) {
		// milliseconds
		String stringDate = "";
		long different = endDate.getTime() - startDate.getTime();

		long secondsInMilli = 1000;
		long minutesInMilli = secondsInMilli * 60;
		long hoursInMilli = minutesInMilli * 60;
		long daysInMilli = hoursInMilli * 24;

		long elapsedDays = different / daysInMilli;
		different = different % daysInMilli;

		long elapsedHours = different / hoursInMilli;
		different = different % hoursInMilli;

		long elapsedMinutes = different / minutesInMilli;
		different = different % minutesInMilli;

		long elapsedSeconds = different / secondsInMilli;

		// Gaps of three or more days fall to the else branch and show the start date in full.
		if (elapsedDays < 3) {
			StringBuilder sb = new StringBuilder();
			if (elapsedDays > 0) {
				if (elapsedDays ==1) {
					sb.append(elapsedDays + " day");
				} else {
					sb.append(elapsedDays + " days");
				}
			}
			// A comma goes before the hours only when a day count was written first, e.g. "1 day,
			// 2 hours".
			if (elapsedHours > 0) {
				if (elapsedDays>0) { sb.append(", "); }
				if (elapsedHours ==1) {
					sb.append(elapsedHours + " hour");
				} else {
					sb.append(elapsedHours + " hours");
				}
			}
			if (elapsedMinutes > 0) {
				if (elapsedDays>0) { sb.append(", "); }
				if ((elapsedDays==0)&&(elapsedHours!=0)) {
					sb.append(", ");
				}
				if (elapsedMinutes ==1) {
					sb.append(elapsedMinutes + " minute");
				} else {
					sb.append(elapsedMinutes + " minutes");
				}
			}
			// Seconds are left out only when both days and hours are non-zero; e.g. 2 hours 0
			// minutes 10 seconds gives "2 hours, 10 seconds ago."
			if ((elapsedHours==0) || (elapsedDays==0)) {
				if (elapsedHours>0) {sb.append(", ");}
				if ((elapsedMinutes>0)&&(elapsedHours==0)) {sb.append(", ");}
				if (elapsedSeconds ==1) {
					sb.append(elapsedSeconds + " second");
				} else {
					sb.append(elapsedSeconds + " seconds");
				}
			}
			sb.append(" ago.");
			stringDate = sb.toString();
		} else {
			// Date.toString gives the full date and time of the start date.
			stringDate = startDate.toString();
		}

		return stringDate;

	}

	/**
	 * Each call makes a new adapter over the shared messageList and stacks rows from the bottom,
	 * so the newest message sits next to the input box.
	 */
	private void makeList() {
		aAdpt = new ConvoArrayAdapter(messageList,getBaseContext());
		lv.setStackFromBottom(true);
		lv.setAdapter(aAdpt);
		// Posted so the jump to the last row runs after the list has taken the new adapter.
		lv.post(new Runnable() {
			public void run() {
				lv.setSelection(aAdpt.getCount() - 1);
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.message, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// Each size choice is saved under the "textSize" key and the messages are reloaded, so the
		// rows are built again.
		if (id == R.id.action_textsmall) {
			textSize = 0;
			SharedPrefUtil.putTextSize("textSize",textSize,getBaseContext());
			populateMsgView();
			return true;
		}
		if (id == R.id.action_textmedium) {
			textSize = 1;
			SharedPrefUtil.putTextSize("textSize",textSize,getBaseContext());
			populateMsgView();
			return true;
		}
		if (id == R.id.action_textlarge) {
			textSize = 2;
			SharedPrefUtil.putTextSize("textSize",textSize,getBaseContext());
			populateMsgView();
			return true;
		}
		// The action bar's home button behaves like the back key.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Encodes the text as UTF-8 then Base64, the form populateMsgView decodes, and saves it as a
	 * Message from the current user to toSend.
	 */
	private void sendMessage(JSONArray sendType, String messageStr) {
		try {
			data = messageStr.getBytes("UTF-8");

		} catch (UnsupportedEncodingException e2) {
		}
		String base64 = Base64.encodeToString(data, Base64.DEFAULT);

		final ParseObject message = new ParseObject("Message");
		// The ACL gives read access to the partner and the current user and grants no write
		// access.
		ParseACL postACL = new ParseACL();
		postACL.setReadAccess(toSend, true);
		postACL.setReadAccess(ParseUser.getCurrentUser(), true);
		message.setACL(postACL);
		message.put("recipient", toSend);

		for (int i = 0; i < sendType.length(); i++) {
			try {
				// Each carrier name is appended to the message's "carrier" array, in the order
				// given.
				message.add("carrier", sendType.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		message.put("sender", ParseUser.getCurrentUser());
		message.put("message", base64);


		message.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				// Only a successful save reloads the list and clears the input; on failure the
				// error is logged and the typed text stays in the box.
				if (e == null) {
					Log.w("send", "sent successfully");
					populateMsgView();
					etMessage.setText("");
				} else {
					Log.w("send", e.getMessage());
				}
			}
		});
	}
}
