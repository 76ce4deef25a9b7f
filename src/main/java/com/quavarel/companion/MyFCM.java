/*
 * Turns Firebase Cloud Messaging pushes into Android notifications and, optionally, spoken
 * announcements. onMessageReceived reloads the notification preferences into shared fields, parses
 * the data payload as JSON and checks for the keys "message", "alert", "button", "domain" and
 * "request"; these are separate ifs, so a payload holding several keys runs several branches. The
 * message, alert, button and broadcast branches look up a Parse user, tag or role in the
 * background, download its image if there is one, and then call createMsgNotif, createAlertNotif
 * or createButtonNotif from the callback. The request branch and notification-only payloads build
 * their notification right away under a time-based id.
 */
package com.quavarel.companion;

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
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavarel.companion.admin.AdminDashboard;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFCM extends FirebaseMessagingService {

    /**
     * Engine made by the latest speak call; its init listener reaches it through this field, and
     * each call replaces the field with a new engine.
     */
    TextToSpeech tts;
    String TAG = "MyBroadcastReceiver";
    /**
     * Filled from the message vibrate preference on each data message and read later, from the
     * Parse callbacks, by createButtonNotif, createAlertNotif and createMsgNotif.
     */
    boolean isVibrate = false;
    /**
     * Only replaced when the ringtone preference is non-null, or set to the default notification
     * sound when a builder finds it null, so a value stays in place for later messages handled by
     * this service instance.
     */
    Uri alarmSound = null;
    /**
     * When false, createMsgNotif posts nothing for a message unless it can open one of the
     * messaging screens instead.
     */
    boolean isNotify = false;
    /**
     * Starts true but is overwritten from the speech preference on every data message before any
     * branch reads it.
     */
    boolean isSpeech = true;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("mcb", "Message Received");

        // Captured as a final local so the anonymous Parse callbacks below can use it after this
        // method has returned.
        final Context context = getBaseContext();

        // Passed to every notification builder, each of which only sets activity flags on it.
        final Intent intent = new Intent(context, MyBroadcastReceiverOLD.class);

        boolean isPush = false;

        // Assigning the Boolean to a primitive unboxes it, so a preference that comes back null
        // throws NullPointerException here; the catch then leaves push handling switched on.
        try {
            isPush = (Boolean) SettingsActivity.getPref("notifications_push", "boolean", context);
        } catch (NullPointerException e) {
            isPush = true;
        }

        if (isPush == true) {
            Log.d(TAG, "From: " + remoteMessage.getFrom());
            Log.d(TAG, ": " + remoteMessage.getMessageId());
            Log.d(TAG, ": " + remoteMessage.getNotification());
            Log.d(TAG, ": " + remoteMessage.getCollapseKey());

            // A data payload takes priority; the notification payload is only looked at when the
            // data map is empty.
            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());

                // The preferences are read now, before any background query starts, so the
                // callbacks and builders see the values that were current when the push arrived.
                isVibrate = (Boolean) SettingsActivity.getPref("notifications_new_message_vibrate", "boolean", context);
                String ringPref = (String) SettingsActivity.getPref("notifications_new_message_ringtone", "string", context);
                if (ringPref != null)
                    alarmSound = Uri.parse(ringPref);
                isNotify = (Boolean) SettingsActivity.getPref("notifications_new_message", "boolean", context);
                isSpeech = (Boolean) SettingsActivity.getPref("notifications_speech", "boolean", context);

                try {
                    // Builds a JSON object from the string map of data fields; every value in it
                    // is a string.
                    JSONObject json = new JSONObject(remoteMessage.getData());

                    // isNull is true when "domain" is absent or JSON null, so a payload carrying
                    // both "message" and a domain goes only to the broadcast branch further down.
                    if (json.has("message") && json.isNull("domain")) {
                        Log.d(TAG, "message");
                        // getString throws JSONException when a key is missing; the catch at the
                        // end then skips this branch and every branch after it.
                        final String message = json.getString("message");
                        final String title = json.getString("title");
                        final String senderId = json.getString("senderUserId");
                        final String senderName = json.getString("senderName");
                        // This id is the key createMsgNotif cancels and posts under, so a later
                        // message that yields the same id replaces the earlier notification.
                        final int idGen = ParseUtils.idGenerator(senderId);

                        if (isSpeech) {
                            // Speech starts at once, before the sender lookup, so it is heard even
                            // if the user query later finds nobody.
                            speak("Message from " + senderName);
                        }

                        Log.d(TAG, title + ", " + senderId + ", " + senderName);

                        // Looks up the sender's user row by object id in the background; the
                        // notification is only built inside this callback.
                        ParseQuery<ParseUser> query = ParseUser.getQuery();
                        query.whereEqualTo("objectId", senderId);
                        query.getFirstInBackground(new GetCallback<ParseUser>() {
                                                       @Override
                                                       public void done(ParseUser pUser, ParseException e) {
                                                           // When no user comes back, no notification is posted
                                                           // for this message.
                                                           if (pUser != null) {
                                                               // Users without a profile file get a notification
                                                               // with no large icon.
                                                               if (pUser.getParseFile("profile") != null) {
                                                                   ParseFile file = pUser.getParseFile("profile");

                                                                   file.getDataInBackground(new GetDataCallback() {
                                                                       @Override
                                                                       public void done(byte[] bytes, ParseException e) {
                                                                           // A failed download ends the chain here, and no
                                                                           // notification is posted.
                                                                           if (e == null) {
                                                                               // data has the bytes for the image
                                                                               Log.d("getBitmap", "Found bitmap, retrieving...");

                                                                               BitmapFactory.Options myOptions = new BitmapFactory.Options();
                                                                               myOptions.inDither = true;
                                                                               myOptions.inScaled = false;
                                                                               myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                                                               myOptions.inPurgeable = true;

                                                                               Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                                                                               // createBitmap returns a bitmap with the same
                                                                               // pixels; copy then gives a mutable ARGB_8888
                                                                               // bitmap, which is used as the large icon.
                                                                               Bitmap workingBitmap = Bitmap.createBitmap(bitmap);

                                                                               Bitmap img = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);

                                                                               createMsgNotif(context, intent, title, message, senderId, senderName, img, idGen);
                                                                           }
                                                                       }
                                                                   });
                                                               } else {
                                                                   createMsgNotif(context, intent, title, message, senderId, senderName, null, idGen);
                                                               }

                                                           }
                                                       }
                                                   }

                        );

                    }
                    // Tag alert: the payload names a tag row whose image and "common" field make
                    // up the notification.
                    if (json.has("alert")) {
                        Log.d(TAG, "alert");
                        final String alert = json.getString("alert");
                        final String title = json.getString("title");
                        final String tagId = json.getString("tagId");
                        // Keyed by the tag id, so createAlertNotif cancels and reposts under the
                        // same value for each alert on that tag.
                        final int idGen = ParseUtils.idGenerator(tagId);

                        // Fetches the tag_register row with this object id; when none is found the
                        // callback does nothing, so no speech and no notification follow.
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("tag_register");
                        query.whereEqualTo("objectId", tagId);
                        query.getFirstInBackground(new GetCallback<ParseObject>() {
                                                       @Override
                                                       public void done(ParseObject tagObj, ParseException e) {
                                                           if (tagObj != null) {
                                                               String deviceName = tagObj.getString("common");

                                                               if (isSpeech) {
                                                                   // Unlike the message branch, speech here waits for
                                                                   // the lookup because it uses the tag's "common"
                                                                   // field.
                                                                   speak(alert + "on " + tagObj.getString("common"));
                                                               }

                                                               if (tagObj.getParseFile("image") != null) {
                                                                   ParseFile file = (ParseFile) tagObj.get("image");

                                                                   file.getDataInBackground(new GetDataCallback() {
                                                                       @Override
                                                                       public void done(byte[] bytes, ParseException e) {
                                                                           if (e == null) {
                                                                               // data has the bytes for the image
                                                                               Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                                                                               Log.d("getBitmap", "Found bitmap, retrieving...");

                                                                               // crop the tag image to a circle
                                                                               Bitmap getBitmap = bitmap;
                                                                               // The canvas is the size of the source image, and
                                                                               // the circle is centred with half the width as its
                                                                               // radius. A 120×120 image gives centre (60,60) and
                                                                               // radius 60, leaving the four corners transparent.
                                                                               // For a 101-pixel width, integer division gives a
                                                                               // radius of 50.
                                                                               Bitmap circleBitmap = Bitmap.createBitmap(getBitmap.getWidth(), getBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                                                               // CLAMP repeats the edge pixels wherever the circle
                                                                               // reaches past the source, which can happen when the
                                                                               // image is wider than it is tall.
                                                                               BitmapShader shader = new BitmapShader(getBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                                                                               Paint paint = new Paint();
                                                                               paint.setShader(shader);
                                                                               paint.setAntiAlias(true);
                                                                               Canvas c = new Canvas(circleBitmap);

                                                                               c.drawCircle(getBitmap.getWidth() / 2, getBitmap.getHeight() / 2, getBitmap.getWidth() / 2, paint);

                                                                               Bitmap profileImg = circleBitmap.copy(Bitmap.Config.ARGB_8888, true);

                                                                               createAlertNotif(context, intent, title, alert, tagObj, profileImg, idGen);
                                                                           }
                                                                       }
                                                                   });
                                                               } else {
                                                                   // No tag image: the alert is still posted, with no
                                                                   // large icon.
                                                                   createAlertNotif(context, intent, title, alert, tagObj, null, idGen);
                                                               }
                                                           }
                                                       }
                                                   }

                        );
                    }
                    // Button press: "button" holds the text shown and spoken, and "value" says
                    // which button of the tag was used.
                    if (json.has("button")) {
                        Log.d(TAG, "button");
                        final String alert = json.getString("button");
                        final String title = json.getString("title");
                        final String tagId = json.getString("tagId");
                        final String bVal = json.getString("value");
                        final int idGen = ParseUtils.idGenerator(tagId);

                        ParseQuery<ParseObject> query = ParseQuery.getQuery("tag_register");
                        query.whereEqualTo("objectId", tagId);
                        query.getFirstInBackground(new GetCallback<ParseObject>() {
                                                       @Override
                                                       public void done(ParseObject tagObj, ParseException e) {
                                                           if (tagObj != null) {
                                                               if (isSpeech) {
                                                                   speak(alert + "on " + tagObj.getString("common"));
                                                               }

                                                               // -1 is the int for opaque white (0xFFFFFFFF). It is
                                                               // used for the notification light when no colour is
                                                               // found for the button.
                                                               int color = -1;
                                                               // Checked in the order 1, 2, 3 with contains, so a
                                                               // value such as "12" takes the bInd1 colour. A value
                                                               // holding none of the three digits keeps white.
                                                               if (bVal.contains("1")) {
                                                                   try {
                                                                       // A null returned for a missing bInd field, or a
                                                                       // NullPointerException from the lookup, ends up as
                                                                       // the -1 fallback through the catch.
                                                                       color = ParseUtils.getColorCode(tagObj.getString("bInd1"));
                                                                   } catch (NullPointerException e1) {
                                                                       color = -1;
                                                                   }

                                                                   try {
                                                                       String deviceName = tagObj.getString("common");
                                                                   } catch (NullPointerException e1) {
                                                                   }
                                                               } else if (bVal.contains("2")) {
                                                                   try {
                                                                       color = ParseUtils.getColorCode(tagObj.getString("bInd2"));
                                                                   } catch (NullPointerException e1) {
                                                                       color = -1;
                                                                   }

                                                                   try {
                                                                       String deviceName = tagObj.getString("common");
                                                                   } catch (NullPointerException e1) {
                                                                   }
                                                               } else if (bVal.contains("3")) {
                                                                   try {
                                                                       color = ParseUtils.getColorCode(tagObj.getString("bInd3"));
                                                                   } catch (NullPointerException e1) {
                                                                       color = -1;
                                                                   }

                                                                   try {
                                                                       String deviceName = tagObj.getString("common");
                                                                   } catch (NullPointerException e1) {
                                                                   }
                                                               }

                                                               // A final copy is needed because the anonymous
                                                               // download callback below can only capture
                                                               // effectively final locals, and color is reassigned
                                                               // above.
                                                               final int finalColor = color;

                                                               if (tagObj.getParseFile("image") != null) {
                                                                   ParseFile file = (ParseFile) tagObj.get("image");

                                                                   file.getDataInBackground(new GetDataCallback() {
                                                                       @Override
                                                                       public void done(byte[] bytes, ParseException e) {
                                                                           if (e == null) {
                                                                               // data has the bytes for the image
                                                                               Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                                                                               Log.d("getBitmap", "Found bitmap, retrieving...");

                                                                               BitmapFactory.Options myOptions = new BitmapFactory.Options();
                                                                               myOptions.inDither = true;
                                                                               myOptions.inScaled = false;
                                                                               myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                                                               myOptions.inPurgeable = true;


                                                                               // crop the tag image to a circle
                                                                               Bitmap getBitmap = bitmap;
                                                                               Bitmap circleBitmap = Bitmap.createBitmap(getBitmap.getWidth(), getBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                                                               BitmapShader shader = new BitmapShader(getBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                                                                               Paint paint = new Paint();
                                                                               paint.setShader(shader);
                                                                               paint.setAntiAlias(true);
                                                                               Canvas c = new Canvas(circleBitmap);

                                                                               c.drawCircle(getBitmap.getWidth() / 2, getBitmap.getHeight() / 2, getBitmap.getWidth() / 2, paint);

                                                                               Bitmap profileImg = circleBitmap.copy(Bitmap.Config.ARGB_8888, true);

                                                                               createButtonNotif(context, intent, title, alert, tagObj, profileImg, finalColor, idGen);

                                                                           }
                                                                       }
                                                                   });
                                                               } else {
                                                                   // Posted without a large icon when the tag has no
                                                                   // image. The button's light colour is still applied.
                                                                   createButtonNotif(context, intent, title, alert, tagObj, null, finalColor, idGen);
                                                               }
                                                           }
                                                       }
                                                   }

                        );
                    }
                    // Broadcast: the "domain" value becomes the notification title, and the sender
                    // id comes from "senderId" rather than "senderUserId".
                    if (json.has("domain")) {
                        Log.d(TAG, "broadcast");
                        final String message = json.getString("message");
                        final String title = json.getString("domain");
                        final String senderId = json.getString("senderId");
                        final String senderName = json.getString("senderName");
                        final int idGen = ParseUtils.idGenerator(senderId);

                        // Finds a role whose "users" relation holds the sender. A pointer to the
                        // sender is made from the id alone, with no fetch.
                        ParseQuery<ParseRole> queryRole = ParseRole.getQuery();
                        queryRole.whereEqualTo("users", ParseUser.createWithoutData(ParseUser.class, senderId));
                        // include makes the query return the "domain" pointer's object with its
                        // fields filled in, so getParseObject("domain") below can read its image
                        // without a second query.
                        queryRole.include("domain");
                        queryRole.getFirstInBackground(new GetCallback<ParseRole>() {
                            @Override
                            public void done(ParseRole obj, ParseException e) {
                                // Nothing is spoken or posted unless the role query succeeds.
                                if (e == null) {
                                    String domainStr = obj.getString("name");
                                    String domainIdStr = obj.getObjectId();

                                    if (isSpeech) {
                                        speak("Broadcast from " + senderName);
                                    }

                                    // The role's name and id are used only for this check and the
                                    // log line.
                                    if (domainStr != null && domainIdStr != null) {
                                        Log.d("domain", domainStr + ", " + domainIdStr);
                                        ParseFile file = obj.getParseObject("domain").getParseFile("image");

                                        if (file != null) {
                                            file.getDataInBackground(new GetDataCallback() {
                                                @Override
                                                public void done(byte[] bytes, ParseException e) {
                                                    if (e == null) {
                                                        // data has the bytes for the image
                                                        BitmapFactory.Options myOptions = new BitmapFactory.Options();
                                                        myOptions.inDither = true;
                                                        myOptions.inScaled = false;
                                                        myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                                        myOptions.inPurgeable = true;

                                                        Bitmap bitmap;
                                                        // The domain image is decoded and passed on as it
                                                        // is, with no circle crop, unlike the tag branches.
                                                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                                                        Paint paint = new Paint();
                                                        paint.setAntiAlias(true);

                                                        Bitmap workingBitmap = Bitmap.createBitmap(bitmap);

                                                        // Goes through the same path as a direct message and
                                                        // is keyed by the sender, so a broadcast and a
                                                        // direct message from one sender share a
                                                        // notification id.
                                                        createMsgNotif(context, intent, title, message, senderId, senderName, bitmap, idGen);
                                                    }
                                                }
                                            });
                                        } else {
                                            createMsgNotif(context, intent, title, message, senderId, senderName, null, idGen);
                                        }
                                    }
                                }
                            }
                        });
                    }
                    // Request: built and posted at once, with no Parse lookup and no speech.
                    if (json.has("request")) {
                        Log.d(TAG, "request");
                        final String request = json.getString("request");
                        final String title = json.getString("title");
                        String requestId = json.getString("requestId");
                        final String requestName = json.getString("requestName");
                        // Milliseconds truncated to int: each request gets its own notification id
                        // and PendingIntent request code, so earlier requests are neither replaced
                        // nor have their intents overwritten through FLAG_UPDATE_CURRENT.
                        final int requestID = (int) System.currentTimeMillis();

                        Intent detailsIntent = new Intent(context, AdminDashboard.class);
                        // NEW_TASK allows the launch from outside an activity. CLEAR_TOP with
                        // SINGLE_TOP brings back an existing AdminDashboard instead of stacking a
                        // new one.
                        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        PendingIntent piDetails = PendingIntent.getActivity(context, requestID, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_notification_icon)
                                .setContentTitle(title)
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(request))
                                .setContentText(request)
                                .setAutoCancel(true);


                        notificationBuilder.setContentIntent(piDetails);

                        // The default sound is stored in the field, so later notifications handled
                        // by this instance reuse it without looking it up again.
                        if (alarmSound == null) {
                            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            notificationBuilder.setSound(alarmSound);
                        } else {
                            notificationBuilder.setSound(alarmSound);
                        }

                        // Light cycle: 500 ms on, 500 ms off.
                        notificationBuilder.setLights(Color.parseColor("#1B75BB"), 500, 500);

                        // Reads the vibrate preference again instead of using isVibrate; it is the
                        // same key as the one read above.
                        if ((Boolean) SettingsActivity.getPref("notifications_new_message_vibrate", "boolean", context)) {
                            // The first entry is the delay before vibrating and the second the
                            // vibration length, so this waits 500 ms and then vibrates for 500 ms.
                            long[] pattern = {500, 500};
                            notificationBuilder.setVibrate(pattern);
                        }

                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        NotificationManager mNotificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        mNotificationManager.notify(requestID, notificationBuilder.build());
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException: " + e.getMessage());
                }
            } else if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

                String title = remoteMessage.getNotification().getTitle();
                String body = remoteMessage.getNotification().getBody();
                // Time-based, as in the request branch, so each of these notifications stands on
                // its own.
                final int requestID = (int) System.currentTimeMillis();

                // Tapping opens Splash; unlike the other branches, no extras from the message are
                // passed along.
                Intent detailsIntent = new Intent(context, Splash.class);
                detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent piDetails = PendingIntent.getActivity(context, requestID, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(body))
                        .setContentText(body)
                        .setAutoCancel(true);


                notificationBuilder.setContentIntent(piDetails);

                if (alarmSound == null) {
                    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    notificationBuilder.setSound(alarmSound);
                } else {
                    notificationBuilder.setSound(alarmSound);
                }

                notificationBuilder.setLights(Color.parseColor("#1B75BB"), 500, 500);

                if ((Boolean) SettingsActivity.getPref("notifications_new_message_vibrate", "boolean", context)) {
                    long[] pattern = {500, 500};
                    notificationBuilder.setVibrate(pattern);
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.notify(requestID, notificationBuilder.build());
            }
        }

    }

    /**
     * Key of the RemoteInput result that carries the typed or chosen reply text in the intent sent
     * to MessagingService.
     */
    private static final String EXTRA_VOICE_REPLY = "extra_voice_reply";


    /**
     * Makes a new engine on each call. Initialization is asynchronous, so the text is spoken from
     * onInit, and only when it reports SUCCESS.
     */
    private void speak(final String message) {
        tts = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            // isLanguageAvailable returns a negative code when the language is
                            // missing or not supported; in that case the engine's current language
                            // is kept and speech still goes ahead.
                            if (tts.isLanguageAvailable(Locale.US) >= 0)
                                tts.setLanguage(Locale.US);
                            // QUEUE_ADD appends to what this engine is already saying instead of
                            // cutting it off.
                            tts.speak(message, TextToSpeech.QUEUE_ADD, null);
                        }
                    }
                }

        );

    }

    /**
     * Server-side dropped messages are not recovered; only the superclass is told.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Posts a button-press notification that opens TagDetailsActivity for the tag. The title is
     * "<common>: <title>" and the light uses the button's colour. It is keyed by idGen, so a newer
     * press on the same tag replaces the older notification.
     */
    private void createButtonNotif(final Context context, Intent intent, final String title, final String alert, final ParseObject tagObj, final Bitmap profileImg, final int finalColor, int idGen) {
        // Time-based PendingIntent request code, so each notification's FLAG_UPDATE_CURRENT intent
        // keeps its own tag extras.
        final int requestID = (int) System.currentTimeMillis();

        Intent detailsIntent = new Intent(context, TagDetailsActivity.class);
        detailsIntent.putExtra("EXTRAS_DEVICE_ID", tagObj.getObjectId());
        detailsIntent.putExtra("EXTRAS_DEVICE_NAME", tagObj.getString("common"));
        detailsIntent.putExtra("EXTRAS_DEVICE_CONTROL_ID", tagObj.getString("control_id"));
        detailsIntent.putExtra("EXTRAS_SUBCODE", tagObj.getInt("subsc_code"));
        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent piDetails = PendingIntent.getActivity(context, requestID, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(tagObj.getString("common") + ": " + title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(alert))
                .setContentText(alert)
                .setLargeIcon(profileImg)
                .setAutoCancel(true);

        notificationBuilder.setContentIntent(piDetails);

        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(alarmSound);
        } else {
            notificationBuilder.setSound(alarmSound);
        }

        // -1 lights white; otherwise the colour resolved from the pressed button's bInd field is
        // used.
        notificationBuilder.setLights(finalColor, 500, 500);

        long[] pattern = {500, 500};

        if (isVibrate) {
            notificationBuilder.setVibrate(pattern);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancelling first removes the earlier notification with this id, so the new one is posted
        // fresh instead of updated in place.
        mNotificationManager.cancel(idGen);

        mNotificationManager.notify(idGen, notificationBuilder.build());
    }

    /**
     * Same flow as createButtonNotif, but for tag alerts, with a fixed red light in place of a
     * per-button colour.
     */
    private void createAlertNotif(final Context context, Intent intent, final String title, final String alert, final ParseObject tagObj, final Bitmap profileImg, final int idGen) {
        final int requestID = (int) System.currentTimeMillis();

        Intent detailsIntent = new Intent(context, TagDetailsActivity.class);
        detailsIntent.putExtra("EXTRAS_DEVICE_ID", tagObj.getObjectId());
        detailsIntent.putExtra("EXTRAS_DEVICE_NAME", tagObj.getString("common"));
        detailsIntent.putExtra("EXTRAS_DEVICE_CONTROL_ID", tagObj.getString("control_id"));
        detailsIntent.putExtra("EXTRAS_SUBCODE", tagObj.getInt("subsc_code"));
        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent piDetails = PendingIntent.getActivity(context, requestID, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(tagObj.getString("common") + ": " + title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(alert))
                .setContentText(alert)
                .setLargeIcon(profileImg)
                .setAutoCancel(true);

        notificationBuilder.setContentIntent(piDetails);

        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(alarmSound);
        } else {
            notificationBuilder.setSound(alarmSound);
        }

        // Red, 500 ms on and 500 ms off, marks alerts apart from the blue message lights.
        notificationBuilder.setLights(Color.RED, 500, 500);

        long[] pattern = {500, 500};

        if (isVibrate) {
            notificationBuilder.setVibrate(pattern);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // Clears any earlier alert posted under this tag's id before the new one is posted.
        mNotificationManager.cancel(idGen);

        mNotificationManager.notify(idGen, notificationBuilder.build());
    }

    /**
     * Picks one of three outcomes. If the chat screen is visible it is opened straight on the
     * sender. If the messenger fragment is visible MainActivity is brought forward. Otherwise,
     * when isNotify is set, a notification with an open action and a wearable reply action is
     * posted. In the first two cases, or when isNotify is false, no notification appears and img
     * goes unused.
     */
    private void createMsgNotif(Context context, Intent intent, String title, String message, String gId, String gName, Bitmap img, int idGen) {
        if (QuavaRelApplication.isMessageActivityVisible()) {
            Intent detailsIntent = new Intent(context, MessageActivity.class);
            detailsIntent.putExtra("EXTRAS_USER_NAME", gName);
            detailsIntent.putExtra("EXTRAS_USER_ID", gId);
            detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Starts the activity with no notification; the sender name and id let it show the
            // right conversation.
            context.startActivity(detailsIntent);
        } else {
            if (QuavaRelApplication.isFragmentMessengerVisible()) {
                // The messenger list is already on screen, so MainActivity is started with
                // intentCode 4 and no user extras.
                Intent detailsIntent = new Intent(context, MainActivity.class);
                detailsIntent.putExtra("intentCode", 4);
                detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(detailsIntent);
            } else if (isNotify) {

                // The time-based request code keeps each conversation's open intent and reply
                // separate. The notification itself is still keyed by idGen.
                final int requestID = (int) System.currentTimeMillis();
                Intent detailsIntent = new Intent(context, MessageActivity.class);
                detailsIntent.putExtra("EXTRAS_USER_NAME", gName);
                detailsIntent.putExtra("EXTRAS_USER_ID", gId);
                detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);


                PendingIntent piDetails = PendingIntent.getActivity(context, requestID, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The reply goes to MessagingService with the sender's name and id, so the reply
                // text can be matched to the conversation.
                Intent replyIntent = new Intent(context, MessagingService.class);
                replyIntent.putExtra("EXTRAS_USER_NAME", gName);
                replyIntent.putExtra("EXTRAS_USER_ID", gId);

                // Uses the same request code as piDetails; the two stay separate PendingIntents
                // because one starts an activity and the other a service.
                PendingIntent replyPendingIntent = PendingIntent.getService(context, requestID, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                String replyLabel = "Reply";
                // Canned replies offered next to free input, taken from the reply_choices string
                // array.
                String[] replyChoices = context.getResources().getStringArray(R.array.reply_choices);
                RemoteInput remoteInput = new RemoteInput.Builder(EXTRA_VOICE_REPLY)
                        .setLabel(replyLabel)
                        .setChoices(replyChoices)
                        .build();


                // This reply action is only added through the WearableExtender, so it shows on
                // paired wearables, while the phone shows the "Open Message" action.
                NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_reply, "Reply", replyPendingIntent)
                        .addRemoteInput(remoteInput)
                        .build();


                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setContentText(message)
                        .setLargeIcon(img)
                        .addAction(R.drawable.ic_open_message, "Open Message", piDetails)
                        .extend(new NotificationCompat.WearableExtender().addAction(action))
                        .setAutoCancel(true);

                // Tapping the body opens the same conversation as the "Open Message" action.
                notificationBuilder.setContentIntent(piDetails);

                if (alarmSound == null) {
                    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    notificationBuilder.setSound(alarmSound);
                } else {
                    notificationBuilder.setSound(alarmSound);
                }

                // Blue light, 500 ms on and 500 ms off, the same cycle used by the request and
                // plain notifications.
                notificationBuilder.setLights(Color.parseColor("#1B75BB"), 500, 500);

                if (isVibrate) {
                    long[] pattern = {500, 500};
                    notificationBuilder.setVibrate(pattern);
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Removes the earlier notification from this sender before posting, so only the
                // latest message from them is shown.
                mNotificationManager.cancel(idGen);

                mNotificationManager.notify(idGen, notificationBuilder.build());
            }
        }
    }
}
