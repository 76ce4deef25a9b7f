/*
 * Turns Parse push broadcasts into Android notifications, spoken announcements and screen
 * launches. onReceive copies the notification preferences into instance fields and starts the
 * Speech service. For a received push it then parses the com.parse.Data JSON and runs each
 * matching branch in turn: chat message, tag alert, tag button press, domain broadcast and admin
 * request. Most branches look up a Parse record in the background and build the notification
 * inside nested callbacks, often after an image download, so the preference fields are read later
 * than they are set. Sender and tag ids from ParseUtils.idGenerator let a newer notification
 * replace an older one, while each request gets its own.
 */
package com.quavarel.companion;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.util.Log;
import android.widget.Toast;

import com.quavarel.companion.admin.AdminDashboard;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes are handled by the onReceive override below, which does not call super.onReceive, so the
 * base class's own receive handling does not run for broadcasts delivered through it.
 */
public class MyBroadcastReceiverOLD extends ParsePushBroadcastReceiver {

	private static final String LOG_TAG = "MyBroadcastReceiverOLD";

	/**
	 * Result key for the wearable reply action's RemoteInput; the choice or speech the user gives
	 * is stored under this key in the results that reach MessagingService through the reply
	 * PendingIntent.
	 */
	private static final String EXTRA_VOICE_REPLY = "extra_voice_reply";

	/**
	 * Only logs and does not call super.onPushOpen; onReceive handles the open action itself by
	 * recording it with ParseAnalytics.
	 */
	@Override
	protected void onPushOpen(Context context, Intent intent) {
		Log.v(LOG_TAG, "onPushOpen called");
	}

	/**
	 * Logs, then returns whatever activity class the base receiver picks for this push.
	 */
	@Override
	protected Class<? extends Activity> getActivity(Context context,
			Intent intent) {
		Log.v(LOG_TAG, "getActivity called");
		return super.getActivity(context, intent);
	}

	/**
	 * Logs, then passes the push to the base implementation unchanged.
	 */
	@Override
	protected void onPushReceive(Context context, Intent intent) {
		Log.v(LOG_TAG, "onPushReceive called");
		super.onPushReceive(context, intent);
	}

	/**
	 * Delegates entirely to the base class; the custom notifications in onReceive are built
	 * separately and do not pass through this method.
	 */
	@Override
	protected Notification getNotification(Context context, Intent intent) {
		return super.getNotification(context, intent);
	}

	/**
	 * Preference snapshots taken at the start of each onReceive. The background callbacks read
	 * them later, so if the same instance receives another broadcast before a callback runs, that
	 * callback sees the newer values.
	 */
	boolean isVibrate = false;
	/**
	 * Stays null until the ringtone preference yields a string. A null ringPref leaves any earlier
	 * value on this instance untouched. A branch that finds it null stores the default
	 * notification sound here, and later branches then reuse that sound.
	 */
	Uri alarmSound = null;
	boolean isNotify = false;
	boolean isSpeech = false;
	

	@Override
	public void onReceive(Context context, Intent intent) {


		Log.v(LOG_TAG, "onReceive called");

		// The message, alert and button branches test this field; the broadcast and request
		// branches read the same preference key again themselves.
		isVibrate = (Boolean) SettingsActivity.getPref(
				"notifications_new_message_vibrate", "boolean", context);

		// Stored as a string and turned into a Uri below only when present.
		String ringPref = (String) SettingsActivity.getPref(
				"notifications_new_message_ringtone", "string", context);
		
		if (ringPref != null) {
			alarmSound = Uri.parse(ringPref);
		}
		
        // Currently not read anywhere in this receiver.
        isNotify = (Boolean) SettingsActivity.getPref(
				"notifications_new_message", "boolean", context);

		// When true, each branch speaks a short phrase through Speech.mTts, at the point noted in
		// that branch.
		isSpeech = (Boolean) SettingsActivity.getPref(
				"notifications_speech", "boolean", context);

		// Started on each broadcast so the engine in Speech.mTts can exist by the time a branch
		// speaks; starting a service that is already running just delivers another start command
		// to it.
		context.startService(new Intent(context, Speech.class));

		// Only JSONException is caught. JSONObject.getString throws it for a missing key, so a
		// payload without, for example, a title stops that branch and each branch after it.
		// Background queries that earlier branches already started still complete.
		try {

			// A null intent is logged and ignored.
			if (intent == null) {
				Log.d(LOG_TAG, "Receiver intent null");
			} else {
				final String action = intent.getAction();
				Log.d(LOG_TAG, "got action " + action);
				// An opened push only records the app open; no notification or screen is shown
				// from this branch.
				if (action.equals(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN)) {
					ParseAnalytics.trackAppOpenedInBackground(intent,
							new SaveCallback() {

								@Override
								public void done(ParseException e) {

								}
							});
				}
				// A received push is also reported as an app open. Its payload is then parsed and
				// checked against each branch below in order: message, alert, button, domain,
				// request.
				if (action
						.equals(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)) {

					ParseAnalytics.trackAppOpenedInBackground(intent,
							new SaveCallback() {

								@Override
								public void done(ParseException e) {

								}
							});

					// The channel is read only for the log line below.
					final String channel = intent.getExtras().getString(
							"com.parse.Channel");
					// Payload JSON from the com.parse.Data extra; a malformed string throws
					// JSONException here and no branch runs.
					final JSONObject json = new JSONObject(intent.getExtras()
							.getString("com.parse.Data"));

					Log.d(LOG_TAG, "got action " + action + " on channel "
							+ channel);

					// Direct chat message: needs a message key and a domain that is missing or
					// JSON null. A payload with "domain": null passes this test and also the
					// has("domain") test further down, because has() is true for an explicit null,
					// so both branches run.
					if (json.has("message")) {
						if (json.isNull("domain")) {
							Log.d(LOG_TAG, "message");
							String message = json.getString("message");
							final String title = json.getString("title");
							final String senderId = json.getString("senderId");
							final String senderName = json
									.getString("senderName");
							// Notification id derived from the sender id, so later messages from
							// the same sender reuse the same notification slot; ParseUtils decides
							// how the string maps to an int.
							final int idGen = ParseUtils.idGenerator(senderId);

							// Speaks before the sender lookup, so the announcement happens even
							// when no notification ends up being shown; the service started above
							// may not have made its engine yet.
							if (isSpeech && Speech.mTts != null) {
								Speech.mTts.speak("Message from " + senderName,
										1, null);
							}

							// Background lookup of the sender's user record; everything that shows
							// the message happens inside its callback.
							ParseQuery<ParseUser> query = ParseUser.getQuery();
							query.whereEqualTo("objectId", senderId);
							query.getFirstInBackground(new GetCallback<ParseUser>() {
								public void done(ParseUser object,
										ParseException e) {

									// If the sender is not found or has no profile file, no
									// notification is posted and no screen is opened; only the
									// speech above has happened.
									if (object != null && object.getParseFile("profile") != null) {
										ParseFile profilePhoto = (ParseFile) object
												.get("profile");

										profilePhoto
												.getDataInBackground(new GetDataCallback() {
													public void done(
															byte[] data,
															ParseException e) {
														// If the photo download fails, the message is
														// dropped without any notification.
														if (e == null) {

															Log.d("getBitmap",
																	"Found bitmap, retrieving...");
															final BitmapFactory.Options myOptions = new BitmapFactory.Options();

															myOptions.inDither = true;
															myOptions.inScaled = false;
															myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
															myOptions.inPurgeable = true;

															Bitmap bitmap = BitmapFactory
																	.decodeByteArray(
																			data,
																			0,
																			data.length);

															// Copies the decoded bitmap, then makes a mutable
															// ARGB_8888 copy of that copy. Unlike the tag
															// branches, this becomes the large icon as it is,
															// with no circular crop.
															Bitmap workingBitmap = Bitmap
																	.createBitmap(bitmap);
															Bitmap profileImg = workingBitmap
																	.copy(Bitmap.Config.ARGB_8888,
																			true);

                            final String gId = senderId;
	                        final String gName = senderName;
							// When QuavaRelApplication reports the message screen visible, the
							// sender's conversation is opened straight away and no notification is
							// posted.
							if (QuavaRelApplication
									.isMessageActivityVisible()) {

								// The extras name the conversation. NEW_TASK lets the activity
								// start from the receiver's non-activity context, and CLEAR_TOP
								// with SINGLE_TOP reuses an existing top instance instead of
								// stacking a new one.
								Intent detailsIntent = new Intent(
										context, MessageActivity.class);
								detailsIntent.putExtra(
										"EXTRAS_USER_NAME",
										gName);
								detailsIntent.putExtra(
										"EXTRAS_USER_ID", gId);
								detailsIntent
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK);
								// Reference to the Activity
								context.startActivity(detailsIntent);

							}

							else if (QuavaRelApplication
									.isFragmentMessengerVisible()) {
								// When the messenger fragment is reported visible, MainActivity is
								// brought forward with intentCode 4 and no sender extras, again
								// without a notification.
								Intent detailsIntent = new Intent(
										context, MainActivity.class);
								detailsIntent.putExtra(
										"intentCode", 4);
										detailsIntent
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK);
								// Reference to the Activity
								context.startActivity(detailsIntent);
							}

							else {

                                                            // Request code taken from the clock. The cast keeps
                                                            // only the low 32 bits of the millisecond count, so
                                                            // the value can be negative. It changes from one
                                                            // notification to the next, which keeps each
                                                            // PendingIntent distinct, so FLAG_UPDATE_CURRENT
                                                            // does not rewrite the extras of an older
                                                            // notification's intent.
                                                            int requestID =  (int) System.currentTimeMillis();
                                                            Intent detailsIntent = new Intent(
																	context, MessageActivity.class);
															detailsIntent
																	.putExtra(
																			"EXTRAS_USER_NAME",
																			gName);
															detailsIntent
																	.putExtra(
																			"EXTRAS_USER_ID",
																			gId);
															detailsIntent
																	.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
																			| Intent.FLAG_ACTIVITY_SINGLE_TOP
																			| Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            
                                                            // Used twice below: as the Open Message action and
                                                            // as the tap target of the notification itself.
                                                            PendingIntent piDetails =
                                                                    PendingIntent.getActivity(context, requestID, detailsIntent,
                                                                            PendingIntent.FLAG_UPDATE_CURRENT);

                                                            // The reply service gets the same sender extras so
                                                            // it knows whom to answer. It shares requestID with
                                                            // piDetails without clashing, because a service
                                                            // PendingIntent and an activity PendingIntent are
                                                            // distinct even with the same request code.
                                                            Intent replyIntent = new Intent(context, MessagingService.class);
                                                            replyIntent.putExtra(
																	"EXTRAS_USER_NAME",
																	gName);
													replyIntent
																	.putExtra(
																			"EXTRAS_USER_ID",
																			gId);
                                                            
                                                            // Create a PendingIntent for a service that will handle users' voice responses
                                                            PendingIntent replyPendingIntent =
                                                                    PendingIntent.getService(context, requestID, replyIntent,
                                                                            PendingIntent.FLAG_UPDATE_CURRENT);

                                                            // Create the voice input string. This string is displayed in the UI.
                                                            String replyLabel = "Reply";

                                                            // Retrieve a string array of possible voice responses.
                                                            String[] replyChoices =
                                                                    context.getResources().getStringArray(R.array.reply_choices);

                                                            // Create an object that represents the set of possible voice responses.
                                                            RemoteInput remoteInput =
                                                                    new RemoteInput.Builder(EXTRA_VOICE_REPLY)
                                                                            .setLabel(replyLabel)
                                                                            .setChoices(replyChoices)
                                                                            .build();

                                                            // Create an Action object that displays a "Reply" action button and
                                                            // injects remoteInput, which was created earlier.
                                                            NotificationCompat.Action action =
                                                                    new NotificationCompat.Action.Builder(R.drawable.ic_reply,
                                                                            "Reply", replyPendingIntent)
                                                                            .addRemoteInput(remoteInput)
                                                                            .build();

                                                            // Create a WearableExtender object to enable the user to reply to the
                                                            // notification (from their wearable) with predefined, voice,  or emoji responses.
                                                            NotificationCompat.Builder builder =
                                                                    new NotificationCompat.Builder(context)
                                                                            .setSmallIcon(R.drawable.ic_notification_icon)
                                                                            .setContentTitle(title)
                                                                            .setStyle(
																new NotificationCompat.BigTextStyle()
																		.bigText(message))
                                                                            .setContentText(message)
                                                                            .setLargeIcon(profileImg)
																	    .addAction(R.drawable.ic_open_message, "Open Message", piDetails)
                                                                            .extend(new NotificationCompat.WearableExtender()
                                                                                    .addAction(action))
                                                                            .setAutoCancel(true);

															builder.setContentIntent(piDetails);

															// Both arms set the same sound. The null arm also
															// stores the default notification sound in the
															// field, so later branches on this instance see a
															// non-null value.
															if (alarmSound == null) {
																alarmSound = RingtoneManager
																		.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
																builder.setSound(alarmSound);
															}
															else
															{
																builder.setSound(alarmSound);
															}
															
										                    // Blue LED, 500 ms on and 500 ms off.
										                    builder.setLights(Color.parseColor("#1B75BB"), 500, 500);
										                    // Android vibration patterns start with an off time,
										                    // so {500, 500} waits half a second and then
										                    // vibrates for half a second.
										                    if (isVibrate) {
																builder.setVibrate(new long[] { 500, 500 });
															}
															
										                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
										                    // Cancelling before notify with the same idGen
										                    // removes this sender's earlier notification first,
										                    // so only the newest message from that sender stays
										                    // in the shade.
										                    NotificationManager mNotificationManager =
										                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                            //clear the prior notification for this sender
                                                            mNotificationManager.cancel(idGen);
										                    // mId allows you to update the notification later on.
										                    mNotificationManager.notify(idGen, builder.build());
														}
													}
												}
												});
											}
										}
									});
						}

					}

					// Tag alert: the tag's tag_register row supplies the display name and image,
					// and the notification opens TagDetailsActivity for that tag.
					if (json.has("alert")) {
						Log.d(LOG_TAG, "alert");
						final String alert = json.getString("alert");
						final String title = json.getString("title");
						final String tagId = json.getString("tagId");
						// The button branch derives its id from the same tagId, so an alert and a
						// button press from one tag replace each other's notification.
						final int idGen = ParseUtils.idGenerator(tagId);

						ParseQuery<ParseObject> query = ParseQuery
								.getQuery("tag_register");
						query.whereEqualTo("objectId", tagId);
						query.getFirstInBackground(new GetCallback<ParseObject>() {
							public void done(final ParseObject object,
									ParseException e) {
								// If the tag is not found, nothing is shown or spoken.
								if (object != null) {
									final String name = object
											.getString("common");

									// With an image, the notification waits for the download and
									// gets a round icon; without one, it is built at once below
									// with no large icon.
									if (object.getParseFile("image") != null) {
										ParseFile profilePhoto = (ParseFile) object
												.get("image");

										profilePhoto
												.getDataInBackground(new GetDataCallback() {
													public void done(
															byte[] data,
															ParseException e) {
														// A failed download shows nothing. Because the
														// speech sits inside this check, nothing is spoken
														// either.
														if (e == null) {
															Bitmap bitmap = BitmapFactory
																	.decodeByteArray(
																			data,
																			0,
																			data.length);

															// Spoken only after the image arrives: the alert
															// text, then "on " and the tag's common name.
															if (isSpeech) {
																Speech.mTts.speak(
																		alert
																				+ "on "
																				+ object.getString("common"),
																		1, null);
															}
															Log.d("getBitmap",
																	"Found bitmap, retrieving...");

															BitmapFactory.Options myOptions = new BitmapFactory.Options();

															myOptions.inDither = true;
															myOptions.inScaled = false;
															myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
															myOptions.inPurgeable = true;

															// Circular crop: a transparent canvas the size of
															// the image is painted with a circle that the image
															// fills through a clamped shader. A 100 x 100 image
															// gets centre (50, 50) and radius 50, so the corners
															// stay transparent. A 200 x 100 image gets radius
															// 100; the circle overflows top and bottom, so only
															// arcs at the four corners are cut away. Integer
															// halving gives a 101-wide image centre and radius
															// 50.
															Bitmap circleBitmap = Bitmap
																	.createBitmap(
																			bitmap.getWidth(),
																			bitmap.getHeight(),
																			Bitmap.Config.ARGB_8888);
															BitmapShader shader = new BitmapShader(
																	bitmap,
																	Shader.TileMode.CLAMP,
																	Shader.TileMode.CLAMP);
															Paint paint = new Paint();
															paint.setShader(shader);
															paint.setAntiAlias(true);
															Canvas c = new Canvas(
																	circleBitmap);
															c.drawCircle(
																	bitmap.getWidth() / 2,
																	bitmap.getHeight() / 2,
																	bitmap.getWidth() / 2,
																	paint);

															// Mutable ARGB_8888 copy of the cropped image, used
															// as the large icon.
															Bitmap profileImg = circleBitmap
																	.copy(Bitmap.Config.ARGB_8888,
																			true);

                                                            // Clock-based request code keeps this tag's
                                                            // PendingIntent separate from earlier ones, as in
                                                            // the message branch.
                                                            int requestID =  (int) System.currentTimeMillis();
                                                            Intent detailsIntent = new Intent(context, TagDetailsActivity.class);
                                                            detailsIntent.putExtra("EXTRAS_DEVICE_ID",tagId);
                                                            detailsIntent.putExtra("EXTRAS_DEVICE_NAME", name);
                                                            // control_id and subsc_code come straight from the
                                                            // tag row; ParseObject.getInt gives 0 when
                                                            // subsc_code is not a number.
                                                            detailsIntent.putExtra("EXTRAS_DEVICE_CONTROL_ID", object.getString("control_id"));
                                                            detailsIntent.putExtra("EXTRAS_SUBCODE", object.getInt("subsc_code"));

                                                            detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            //Reference to the Activity 
                                                            PendingIntent piDetails =
                                                              PendingIntent.getActivity(context, requestID, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                                            // The title is the tag's common name, a colon and
                                                            // the push title, for example "Door: Opened".
                                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(
																	context)
                                                                    .setSmallIcon(R.drawable.ic_notification_icon)
																	.setContentTitle(name + ": " + title)
                                                                    .setStyle(
																new NotificationCompat.BigTextStyle()
																		.bigText(alert))
                                                                    .setContentText(alert)
																	.setLargeIcon(profileImg)
																	.setAutoCancel(true);

															builder.setContentIntent(piDetails);


                                                                // Same default-sound handling as the message branch,
                                                                // sharing the one field.
                                                                if(alarmSound == null){
                                                                    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                                    builder.setSound(alarmSound);
                                                                }
                                                                else
                                                                {
                                                                    builder.setSound(alarmSound);
                                                                }

															// Alerts blink red; the button branch instead uses
															// the colour chosen for the pressed button.
															builder.setLights(Color.RED, 500, 500);
															// Off 500 ms, then vibrate 500 ms, applied only when
															// the vibrate preference was on.
															long[] pattern = {500,500};
															if (isVibrate) {
																builder.setVibrate(pattern);
															}
																	
															intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                							// Add as notification

										                    NotificationManager mNotificationManager =
										                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
															//clear the prior notification for this tag
															mNotificationManager.cancel(idGen);
										                    // mId allows you to update the notification later on.
										                    mNotificationManager.notify(idGen, builder.build());
														}
													}
												});
									} else {

										// Without an image, the phrase is the push title and alert
										// text joined with no separator, spoken at once inside the
										// query callback.
										if (isSpeech) {
											Speech.mTts.speak(title + alert, 1,
													null);
										}

                                        // Same TagDetailsActivity intent as the image path, so
                                        // tapping either version opens the same tag details.
                                        int requestID =  (int) System.currentTimeMillis();
                                        Intent detailsIntent = new Intent(context, TagDetailsActivity.class);
                                        detailsIntent.putExtra("EXTRAS_DEVICE_ID",tagId);
                                        detailsIntent.putExtra("EXTRAS_DEVICE_NAME", name);
                                        detailsIntent.putExtra("EXTRAS_DEVICE_CONTROL_ID", object.getString("control_id"));
                                        detailsIntent.putExtra("EXTRAS_SUBCODE", object.getInt("subsc_code"));

                                        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        //Reference to the Activity
                                        PendingIntent piDetails =
                                          PendingIntent.getActivity(context, requestID, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

									    // No setLargeIcon here, so the notification shows only the
									    // small icon.
									    NotificationCompat.Builder builder = new NotificationCompat.Builder(
												context)
                                                .setSmallIcon(R.drawable.ic_notification_icon)
												.setContentTitle(name + ": " + title)
                                                .setStyle(
												new NotificationCompat.BigTextStyle().bigText(
														alert))
                                                .setContentText(alert)
												.setAutoCancel(true);

										builder.setContentIntent(piDetails);

                                                if(alarmSound == null){
                                                    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                   builder.setSound(alarmSound);
                                                }
                                                else
                                                {
                                                    builder.setSound(alarmSound);
                                                }

												builder.setLights(Color.RED, 500, 500);
												long[] pattern = {500,500};
												if (isVibrate) {
													builder.setVibrate(pattern);
												}

												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            									// Add as notification
                                                NotificationManager mNotificationManager =
                                                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                //clear the prior notification for this tag
                                                mNotificationManager.cancel(idGen);
								                    // mId allows you to update the notification later on.
								                    mNotificationManager.notify(idGen, builder.build());


                                    }											
								}

							}
						});

					}

					// Button press on a tag: the button number found in the value string picks the
					// LED colour, and the display name normally comes from the tag's common name.
					if (json.has("button")) {
						Log.d(LOG_TAG, "button");
						final String alert = json.getString("button");
						final String title = json.getString("title");
						final String tagId = json.getString("tagId");
						// The button number is found by substring search, not by parsing a number.
						final String bVal = json.getString("value");
						final int idGen = ParseUtils.idGenerator(tagId);
						
						ParseQuery<ParseObject> query = ParseQuery
								.getQuery("tag_register");
						query.whereEqualTo("objectId", tagId);
						query.getFirstInBackground(new GetCallback<ParseObject>() {
							public void done(final ParseObject object,
									ParseException e) {
								if (object != null) {
									int color = Color.WHITE;
									String bStr = "";
									// Checks run in the order 1, 2, 3 and stop at the first match,
									// so "21" counts as button 1 and "32" as button 2. A value
									// with none of these digits keeps a white light and an empty
									// name.
									if (bVal.contains("1")) {
										try{
										// Button 1's colour comes from the tag's bInd1 field
										// through ParseUtils.getColorCode; a NullPointerException
										// there leaves the white default.
										color = ParseUtils.getColorCode(object.getString("bInd1"));
										}
										catch(NullPointerException npe){
											
										}
										
										
										// Fallback label, overwritten by the tag's common name
										// unless that read throws.
										bStr = "Button 1 Pressed";
										try{
										bStr = object.getString("common");
										}
										catch(NullPointerException npe){
											
										}
									} else if (bVal.contains("2")) {
										try{
										// Button 2 reads bInd2, with the same white fallback.
										color = ParseUtils.getColorCode(object.getString("bInd2"));
										}
										catch(NullPointerException npe){
											
										}
										
										
										bStr = "Button 2 Pressed";
										try{
											bStr = object.getString("common");
											}
											catch(NullPointerException npe){
												
											}
									} else if (bVal.contains("3")) {
										try{
										// Button 3 reads bInd3, with the same white fallback.
										color = ParseUtils.getColorCode(object.getString("bInd3"));
										}
										catch(NullPointerException npe){
											
										}
										
										
										bStr = "Button 3 Pressed";
										try{
											bStr = object.getString("common");
											}
											catch(NullPointerException npe){
												
											}
									}

									// Final copies let the anonymous callbacks below capture the
									// values chosen in the if chain, which reassigns the non-final
									// color and bStr.
									final String name = bStr;
									final int finalColor = color;
									
									// As in the alert branch, an image means a round icon after
									// the download, and no image means a plain notification posted
									// at once.
									if (object.getParseFile("image") != null) {
										ParseFile profilePhoto = (ParseFile) object
												.get("image");

										profilePhoto
												.getDataInBackground(new GetDataCallback() {
													public void done(
															byte[] data,
															ParseException e) {
														if (e == null) {
															Bitmap bitmap = BitmapFactory
																	.decodeByteArray(
																			data,
																			0,
																			data.length);

															// Spoken only after a successful download, as in the
															// alert branch.
															if (isSpeech) {
																Speech.mTts.speak(
																		alert
																				+ "on "
																				+ object.getString("common"),
																		1, null);
															}
															Log.d("getBitmap",
																	"Found bitmap, retrieving...");

															BitmapFactory.Options myOptions = new BitmapFactory.Options();

															myOptions.inDither = true;
															myOptions.inScaled = false;
															myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
															myOptions.inPurgeable = true;

															Bitmap circleBitmap = Bitmap
																	.createBitmap(
																			bitmap.getWidth(),
																			bitmap.getHeight(),
																			Bitmap.Config.ARGB_8888);
															BitmapShader shader = new BitmapShader(
																	bitmap,
																	Shader.TileMode.CLAMP,
																	Shader.TileMode.CLAMP);
															Paint paint = new Paint();
															paint.setShader(shader);
															paint.setAntiAlias(true);
															Canvas c = new Canvas(
																	circleBitmap);
															c.drawCircle(
																	bitmap.getWidth() / 2,
																	bitmap.getHeight() / 2,
																	bitmap.getWidth() / 2,
																	paint);

															Bitmap profileImg = circleBitmap
																	.copy(Bitmap.Config.ARGB_8888,
																			true);

                                                            int requestID =  (int) System.currentTimeMillis();
                                                            Intent detailsIntent = new Intent(context, TagDetailsActivity.class);
                                                            detailsIntent.putExtra("EXTRAS_DEVICE_ID",tagId);
                                                            // name is the label chosen above, usually the tag's
                                                            // common name, and it also starts the notification
                                                            // title.
                                                            detailsIntent.putExtra("EXTRAS_DEVICE_NAME", name);
                                                            detailsIntent.putExtra("EXTRAS_DEVICE_CONTROL_ID", object.getString("control_id"));
                                                            detailsIntent.putExtra("EXTRAS_SUBCODE", object.getInt("subsc_code"));

                                                            detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            //Reference to the Activity
                                                            PendingIntent piDetails =
                                                              PendingIntent.getActivity(context, requestID, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(
																	context)
                                                                    .setSmallIcon(R.drawable.ic_notification_icon)
																	.setContentTitle(name + ": " + title)
                                                                    .setStyle(
																new NotificationCompat.BigTextStyle()
																		.bigText(alert))
                                                                    .setContentText(alert)
																	.setLargeIcon(profileImg)
																	.setAutoCancel(true);

															builder.setContentIntent(piDetails);


                                                                if(alarmSound == null){
                                                                    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                                   builder.setSound(alarmSound);
                                                                }
                                                                else
                                                                {
                                                                    builder.setSound(alarmSound);
                                                                }

															// LED colour of the pressed button, or white if none
															// was resolved.
															builder.setLights(finalColor, 500, 500);
															long[] pattern = {500,500};
															if (isVibrate) {
																builder.setVibrate(pattern);
															}
																	
															intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                // Add as notification

                                                                NotificationManager mNotificationManager =
                                                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                                //clear the prior notification for this tag
                                                                mNotificationManager.cancel(idGen);
                                                                // mId allows you to update the notification later on.
                                                                mNotificationManager.notify(idGen, builder.build());
														}
													}
												});
									} else {

										// Without an image, speech happens at once, with title and
										// text joined directly.
										if (isSpeech) {
											Speech.mTts.speak(title + alert, 1,
													null);
										}

                                        int requestID =  (int) System.currentTimeMillis();
                                        Intent detailsIntent = new Intent(context, TagDetailsActivity.class);
                                        detailsIntent.putExtra("EXTRAS_DEVICE_ID",tagId);
                                        detailsIntent.putExtra("EXTRAS_DEVICE_NAME", name);
                                        detailsIntent.putExtra("EXTRAS_DEVICE_CONTROL_ID", object.getString("control_id"));
                                        detailsIntent.putExtra("EXTRAS_SUBCODE", object.getInt("subsc_code"));

                                        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        //Reference to the Activity
                                        PendingIntent piDetails =
                                          PendingIntent.getActivity(context, requestID, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(
												context) 
                                               .setSmallIcon(R.drawable.ic_notification_icon)
											   .setContentTitle(name + ": " + title)
                                               .setStyle(
											   new NotificationCompat.BigTextStyle().bigText(
														alert))
                                               .setContentText(alert)
												.setAutoCancel(true);

										builder.setContentIntent(piDetails);

                                                if(alarmSound == null){
                                                    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                   builder.setSound(alarmSound);
                                                }
                                                else
                                                {
                                                    builder.setSound(alarmSound);
                                                }

												// Same button colour as the image path.
												builder.setLights(finalColor, 500, 500);
												long[] pattern = {500,500};
												if (isVibrate) {
													builder.setVibrate(pattern);
												}

												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                // Add as notification

                                                NotificationManager mNotificationManager =
                                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                //clear the prior notification for this tag
                                                mNotificationManager.cancel(idGen);
                                                // mId allows you to update the notification later on.
                                                mNotificationManager.notify(idGen, builder.build());
                                            }
								}

							}
						});

					}
					
					// Domain broadcast: the sender's role decides which domain image is shown, and
					// the push's domain value becomes the notification title.
					if (json.has("domain")) {
						Log.d(LOG_TAG, "broadcast");
						final String message = json.getString("message");
						final String title = json.getString("domain");
						final String senderId = json.getString("senderId");
						final String senderName = json.getString("senderName");
						// Keyed by sender like direct messages, so a broadcast and a direct
						// message from the same sender share one notification slot.
						final int idGen = ParseUtils.idGenerator(senderId);

						final ParseQuery<ParseRole> queryRole = ParseRole
								.getQuery();
						// Matches roles whose users field holds a pointer to the sender.
						// getFirstInBackground takes only one such role, so for a sender in
						// several roles the query's order decides which one is used.
						queryRole.whereEqualTo("users", ParseUser.createWithoutData(ParseUser.class, senderId));
						// Fetches the role's domain object in the same query, so
						// getParseObject("domain") below can be read without another round trip.
						queryRole.include("domain");
						queryRole.getFirstInBackground(new GetCallback<ParseRole>() {
							public void done(ParseRole obj, ParseException e) {
								// Any error, including no matching role, ends the branch with
								// nothing shown or spoken.
								if (e == null) {
									String domainStr = obj.getString("name");
									String domainIdStr = obj.getObjectId();

									// Spoken before any of the checks below, so it can happen even
									// when no notification follows.
									if (isSpeech) {
										Speech.mTts.speak("Broadcast from "
												+ senderName, 1, null);
									}

									// The role name and id are only logged; if either is null, no
									// notification is posted.
									if (domainStr != null
											&& domainIdStr != null) {
										Log.d("domain", domainStr + ", "
												+ domainIdStr);

										ParseObject parseDomain = obj
												.getParseObject("domain");

										ParseFile domainPhoto = parseDomain
												.getParseFile("image");

										// Only a domain that has an image gets a notification;
										// without one, the broadcast is at most spoken.
										if (domainPhoto != null) {
											// Starts as an empty array so that a failed download
											// still reaches decodeByteArray, which returns null
											// for zero bytes.
											byte[] bm = new byte[0];
											try {
												// getData blocks the calling thread until the file
												// is downloaded, unlike the getDataInBackground
												// calls in the other branches.
												bm = domainPhoto.getData();
											} catch (com.parse.ParseException e1) {
												e1.printStackTrace();
											}
											final BitmapFactory.Options myOptions = new BitmapFactory.Options();

											myOptions.inDither = true;
											myOptions.inScaled = false;
											myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
											myOptions.inPurgeable = true;

											Bitmap bitmap = BitmapFactory
													.decodeByteArray(bm, 0,
															bm.length);
											Paint paint = new Paint();
											paint.setAntiAlias(true);

											// A failed download leaves the notification without the image.
											Bitmap workingBitmap = bitmap == null ? null : Bitmap
													.createBitmap(bitmap);

                            int requestID =  (int) System.currentTimeMillis();
                                // Opens MainActivity with no extras, so a tap does not point to a
                                // particular domain or sender.
                                Intent detailsIntent = new Intent(
                                      context, MainActivity.class);

										detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        PendingIntent piDetails =
                                            PendingIntent.getActivity(context, requestID, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

											NotificationCompat.Builder builder = new NotificationCompat.Builder(
													context)
                                                    .setSmallIcon(R.drawable.ic_notification_icon)
													.setContentTitle(title)
                                                    .setStyle(
													new NotificationCompat.BigTextStyle()
															.bigText(message))
                                                    .setLargeIcon(workingBitmap)
                                                    .setContentText(message)
													.setAutoCancel(true);

											builder.setContentIntent(piDetails);

											if(alarmSound == null){
                                                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                builder.setSound(alarmSound);
											}
											else
											{
                                                builder.setSound(alarmSound);
											}
										    // Same blue LED timing as direct messages.
										    builder.setLights(Color.parseColor("#1B75BB"), 500, 500);
                                            builder.setSound(alarmSound);

                                            // Vibration here comes from a new read of the same
                                            // preference key, not from the isVibrate field.
                                            final boolean vibrPref = (Boolean) SettingsActivity
                                                .getPref("notifications_new_message_vibrate",
                                                        "boolean", context);

                                            if (vibrPref) {
                                                    builder.setVibrate(new long[] { 500, 500 });
                                                }
											
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// Add as notification
						    NotificationManager mNotificationManager =
						            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    //clear the prior notification for this sender
                                    mNotificationManager.cancel(idGen);
						            // mId allows you to update the notification later on.
						        mNotificationManager.notify(idGen, builder.build());
										}
									}
								}
							}
						});

					}
				
				// Admin request: posted at once with no Parse lookup, and it opens AdminDashboard.
				if (json.has("request")) {
						Log.d(LOG_TAG, "request");
						final String request = json.getString("request");
						final String title = json.getString("title");
						// requestId and requestName must be present, since getString throws on a
						// missing key, though the notification shows only the request text and
						// title.
						final String requestId = json.getString("requestId");
						final String requestName = json.getString("requestName");

						// This value is also the notification id below, so each request gets its
						// own notification instead of replacing an earlier one.
						int requestID =  (int) System.currentTimeMillis();
                        Intent detailsIntent = new Intent(context, AdminDashboard.class);
                        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent piDetails =
                            PendingIntent.getActivity(context, requestID, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

						NotificationCompat.Builder builder = new NotificationCompat.Builder(
								context)
                                .setSmallIcon(R.drawable.ic_notification_icon)
								.setContentTitle(title)
                                .setStyle(
								new NotificationCompat.BigTextStyle().bigText(
										request))
                                .setContentText(request)
								.setAutoCancel(true);

                                    builder.setContentIntent(piDetails);

                                    if(alarmSound == null){
                                        alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                        builder.setSound(alarmSound);
                                    }
                                    else
                                    {
                                        builder.setSound(alarmSound);
                                    }
                                builder.setLights(Color.parseColor("#1B75BB"), 500, 500);

                                // Vibration here also comes from a new read of the preference
                                // rather than the field.
                                final boolean vibrPref = (Boolean) SettingsActivity
                                    .getPref("notifications_new_message_vibrate",
                                            "boolean", context);

                                if (vibrPref) {

                                        builder.setVibrate(new long[] { 500, 500 });

                                    }

							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// Add as notification
						    NotificationManager mNotificationManager =
						            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						        // Nothing is cancelled first, unlike the other branches, because
						        // the clock-based id is new for each request.
						        mNotificationManager.notify(requestID, builder.build());
										
							}
				}
				
				else if (action.equals("com.quavarel.companion.WEARABLE")) {
					// Shows the "com.quavarel.WEAR" extra as a short toast.
					String wearData = intent.getExtras().getString("com.quavarel.WEAR");
					// Shows the extra's text as a short toast. This is the else of the
					// received-push check, so only a non-push action with this name reaches it.
					Toast.makeText(context, wearData, Toast.LENGTH_SHORT).show();
					
			}
			}
		} catch (JSONException e) {
			// A JSON error is only logged; background callbacks started before it keep running.
			Log.d(LOG_TAG, "JSONException: " + e.getMessage());
		}
		
	}
}
