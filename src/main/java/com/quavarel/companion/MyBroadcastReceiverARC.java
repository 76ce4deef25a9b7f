/*
 * Receives push data messages and turns them into user-facing feedback: status-bar notifications,
 * spoken announcements, or bringing a chat screen to the front. onMessageReceived first copies the
 * user's notification preferences into instance fields and starts the Speech service. It then
 * turns the data map into JSON and checks five keys in a fixed order: message, alert, button,
 * domain and request. Every branch except request first loads a Parse record in the background,
 * and often an image too, before calling one of the create*Notif helpers. Those helpers read the
 * same preference fields when the callbacks finally run, and post under an id derived from the
 * sender or tag.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a Firebase messaging service, so every incoming message arrives through
 * onMessageReceived. The fields below carry preference values from that method to the notification
 * helpers, which run later inside Parse callbacks.
 */
public class MyBroadcastReceiverARC extends FirebaseMessagingService {
    private static final String TAG = "MyBroadcastReceiverOLD";
    /**
     * Key under which RemoteInput puts the reply text into the reply intent, so the service that
     * receives the reply action must read the text under this same key.
     */
    private static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
    /**
     * isVibrate and alarmSound are filled in onMessageReceived and read by the helpers. When
     * alarmSound is null, a helper replaces it with the default notification sound and keeps that
     * value for later messages.
     */
    boolean isVibrate = false;
    Uri alarmSound = null;

    //NOTIFICATIONS SETTINGS
    boolean isNotify = false;

    //SPEECH ENABLED
    boolean isSpeech = false;

    /**
     * Only data payloads are acted on. A notification block is just logged at the end. The five
     * key checks are independent ifs, so a payload holding several keys can produce several
     * results.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        final Context context = getBaseContext();
        final Intent intent = new Intent(context, MyBroadcastReceiverOLD.class);
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, ": " + remoteMessage.getMessageId());
        Log.d(TAG, ": " + remoteMessage.getNotification());
        Log.d(TAG, ": " + remoteMessage.getCollapseKey());
        // An empty data map skips the preference reads, the speech service and all the branches.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Preferences are read again for every data message, so a settings change applies to
            // the next message without restarting the service.
            isVibrate = (boolean) SettingsActivity.getPref("notifications_new_message_vibrate", "boolean", context);
            String ringPref = (String) SettingsActivity.getPref("notifications_new_message_ringtone", "string", context);
            // With no stored ringtone, alarmSound keeps whatever it held before, possibly the
            // default sound set by an earlier notification.
            if(ringPref != null){
                alarmSound = Uri.parse(ringPref);
            }
            isNotify = (boolean) SettingsActivity.getPref("notifications_new_message", "boolean", context);
            isSpeech = (boolean) SettingsActivity.getPref("notifications_speech", "boolean", context);

            // Starts the text-to-speech service before any branch may call Speech.mTts. The speak
            // calls happen later, inside background callbacks.
            context.startService(new Intent(context, Speech.class));

            try {
                // Data values are all strings, so getString returns them as sent. Any getString on
                // a missing key throws JSONException, which jumps to the catch and skips every
                // branch after it.
                JSONObject json = new JSONObject(remoteMessage.getData());

                // isNull is also true when the key is absent. A payload with both message and
                // domain therefore takes only the domain branch below, not this one.
                if(json.has("message") && json.isNull("domain")){
                    Log.d(TAG, "message");
                    final String message = json.getString("message");
                    final String title = json.getString("title");
                    final String senderId =json.getString("senderUserId");
                    final String senderName =json.getString("senderName");
                    // Same sender gives the same notification id, if idGenerator is deterministic,
                    // so a newer message from that sender replaces the older notification.
                    final int idGen = ParseUtils.idGenerator(senderId);
                    if(isSpeech){
                        Speech.mTts.speak("Message from " + senderName , TextToSpeech.QUEUE_ADD, null);
                    }

                    Log.d(TAG, title+", "+senderId+", "+senderName);

                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                    query.whereEqualTo("objectId", senderId);
                    // The sender's user record is needed only for the profile picture. If the
                    // lookup finds no user, no notification is created at all.
                    query.getFirstInBackground(new GetCallback<ParseUser>() {
                        @Override
                        public void done(ParseUser pUser, ParseException e) {
                            if (pUser != null) {
                                // With a profile file, the notification waits for the download. If
                                // that download fails, nothing is shown, not even a notification
                                // without an image.
                                if (pUser.getParseFile("profile") != null) {
                                    ParseFile file =pUser.getParseFile("profile");
                                    file.getDataInBackground(new GetDataCallback() {
                                        @Override
                                        public void done(byte[] data, ParseException e) {
                                            if (e == null) {
                                                Log.d("getBitmap", "Found bitmap, retrieving...");
                                                BitmapFactory.Options myOptions = new BitmapFactory.Options();
                                                myOptions.inDither = true;
                                                myOptions.inScaled = false;
                                                myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                                myOptions.inPurgeable = true;

                                                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                                                // Produces a mutable ARGB_8888 copy of the decoded
                                                // picture, which becomes the notification's large
                                                // icon.
                                                Bitmap workingBitmap = Bitmap.createBitmap(bitmap);
                                                Bitmap img = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                                createMsgNotif(context,intent,title,message,senderId,senderName,img,idGen);
                                            }
                                        }
                                    });
                                }
                                else {
                                    // Without a profile picture, the message is still delivered,
                                    // with no large icon.
                                    createMsgNotif(context,intent,title,message,senderId,senderName,null,idGen);
                                }
                            }
                        }
                    });
                }
                // Alert payloads need alert, title and tagId. The tag record supplies the display
                // name, the image and the extras used when the notification opens the tag details.
                if(json.has("alert")){
                    Log.d(TAG, "alert");
                    final String alert = json.getString("alert");
                    final String title = json.getString("title");
                    final String tagId = json.getString("tagId");
                    final int idGen = ParseUtils.idGenerator(tagId);

                    ParseQuery<ParseObject> query = ParseQuery.getQuery("tag_register");
                    query.whereEqualTo("objectId", tagId);
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(final ParseObject tagObj, ParseException e) {
                            // A tag that isn't found means no speech and no notification.
                            if (tagObj != null) {

                                String common = tagObj.getString("common");
                                // QUEUE_ADD queues behind any announcement already playing instead
                                // of cutting it off. The text runs straight into "on" with no
                                // space between them.
                                if(isSpeech){
                                    Speech.mTts.speak(alert + "on " + tagObj.getString("common"), TextToSpeech.QUEUE_ADD, null);
                                }

                                if(tagObj.getParseFile("image") != null){
                                    ParseFile fileThumb = (ParseFile) tagObj.get("image");
                                    fileThumb.getDataInBackground(new GetDataCallback() {
                                        @Override
                                        public void done(byte[] data, ParseException e) {
                                            // If the image download fails, nothing is shown for
                                            // this alert.
                                            if (e == null) {
                                                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                Log.d("getBitmap", "Found bitmap, retrieving...");

                                                // Crops the image to a circle. The new bitmap starts
                                                // fully transparent, the shader paints the source
                                                // only inside the circle, and the corners stay
                                                // clear. For a 200x120 image the centre is (100,60)
                                                // and the radius is 100. The circle reaches past the
                                                // top and bottom edges, so only the corners are
                                                // trimmed. The radius always follows the width.
                                                Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                                                        bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                                // CLAMP repeats the edge pixels where the circle
                                                // reaches beyond the source. Inside the output
                                                // bounds, the circle never samples outside the
                                                // source.
                                                BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                                                Paint paint = new Paint();
                                                paint.setShader(shader);
                                                paint.setAntiAlias(true);
                                                Canvas c = new Canvas(output);
                                                c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

                                                Bitmap profileImg = output.copy(Bitmap.Config.ARGB_8888, true);
                                                createAlertNotif(context,intent,title,alert,tagObj,profileImg,idGen);
                                            }
                                        }
                                    });
                                }
                                else {
                                    // Without an image, the alert is posted with no large icon.
                                    createAlertNotif(context,intent,title,alert,tagObj,null,idGen);
                                }

                            }
                        }
                    });
                }
                // Button payloads also carry value, which picks which of the tag's three indicator
                // colours lights the LED.
                if(json.has("button")){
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
                        public void done(final ParseObject tagObj, ParseException e) {
                            if(tagObj != null){
                                if(isSpeech){
                                    Speech.mTts.speak(alert + "on " + tagObj.getString("common"), TextToSpeech.QUEUE_ADD, null);
                                }
                                // White stays the colour when value contains none of 1, 2 or 3, or
                                // when looking up the colour throws NullPointerException.
                                int color = Color.WHITE;
                                // The checks run in order, so a value such as "12" or "31" matches
                                // the 1 branch first.
                                if(bVal.contains("1")){
                                    try {
                                         color = ParseUtils.getColorCode(tagObj.getString("bInd1"));
                                    }catch (NullPointerException ee){}
                                    try {
                                        String type = tagObj.getString("common");
                                    }catch (NullPointerException ee){}
                                }
                                else if(bVal.contains("2")){
                                    try {
                                         color = ParseUtils.getColorCode(tagObj.getString("bInd2"));
                                    }catch (NullPointerException ee){}
                                    try {
                                        String type = tagObj.getString("common");
                                    }catch (NullPointerException ee){}
                                }
                                else if(bVal.contains("3")){
                                    try {
                                         color = ParseUtils.getColorCode(tagObj.getString("bInd3"));
                                    }catch (NullPointerException ee){}
                                    try {
                                        String type = tagObj.getString("common");
                                    }catch (NullPointerException ee){}
                                }
                                // Copied into a final local so the image-download callback below
                                // can capture it.
                                final int finalColor = color;

                                if(tagObj.getParseFile("image") != null){
                                    ParseFile fileThumb = (ParseFile) tagObj.get("image");

                                    fileThumb.getDataInBackground(new GetDataCallback() {
                                        @Override
                                        public void done(byte[] data, ParseException e) {
                                            if (e == null) {
                                                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                Log.d("getBitmap", "Found bitmap, retrieving...");

                                                BitmapFactory.Options myOptions = new BitmapFactory.Options();
                                                myOptions.inDither = true;
                                                myOptions.inScaled = false;
                                                myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                                myOptions.inPurgeable = true;

                                                // Same circular crop as the alert branch: a
                                                // transparent bitmap, with the image drawn only
                                                // inside a circle whose radius is half the width.
                                                Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                                                        bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                                BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                                                Paint paint = new Paint();
                                                paint.setShader(shader);
                                                paint.setAntiAlias(true);
                                                Canvas c = new Canvas(output);
                                                c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

                                                Bitmap profileImg = output.copy(Bitmap.Config.ARGB_8888, true);
                                                createButtonNotif(context,intent,title,alert,tagObj,profileImg,finalColor, idGen);
                                            }
                                        }
                                    });
                                }
                                else {
                                    // No image: the button notification is still posted, with the
                                    // indicator colour but no large icon.
                                    createButtonNotif(context,intent,title,alert, tagObj,null,finalColor, idGen);
                                }
                            }
                        }
                    });
                }
                // Broadcasts reuse the message notification path. The title is the payload's
                // domain value and the image comes from the sender's domain.
                if(json.has("domain")){
                    Log.d(TAG, "broadcast");
                    final String message = json.getString("message");
                    final String title = json.getString("domain");
                    final String senderId =json.getString("senderId");
                    final String senderName =json.getString("senderName");
                    final int idGen = ParseUtils.idGenerator(senderId);

                    // Finds a role whose users relation contains the sender. The sender is
                    // referenced by id only, through a pointer created without data.
                    ParseQuery<ParseRole> queryRole = ParseRole.getQuery();
                    queryRole.whereEqualTo("users", ParseUser.createWithoutData(ParseUser.class, senderId));
                    // include makes the role's domain object arrive already fetched, so its image
                    // file can be read straight away without another query.
                    queryRole.include("domain");
                    queryRole.getFirstInBackground(new GetCallback<ParseRole>() {
                        @Override
                        public void done(ParseRole obj, ParseException e) {
                            // On any error nothing is shown. Speech only happens once the role is
                            // found.
                            if(e == null){
                                final String domainStr =obj.getString("name");
                                final String domainIdStr =obj.getObjectId();
                                if(isSpeech){
                                    Speech.mTts.speak("Broadcast from " + senderName, TextToSpeech.QUEUE_ADD, null);
                                }
                                // Both the role name and its object id must be present, or the
                                // broadcast is dropped silently.
                                if(domainStr != null && domainIdStr != null){
                                    Log.d("domain", domainStr+", "+domainIdStr);
                                    ParseObject domain = obj.getParseObject("domain");
                                    ParseFile file = domain.getParseFile("image");
                                    if(file != null){
                                        file.getDataInBackground(new GetDataCallback() {
                                            @Override
                                            public void done(byte[] bytes, ParseException e) {
                                                if (e == null) {
                                                    BitmapFactory.Options myOptions = new BitmapFactory.Options();
                                                    myOptions.inDither = true;
                                                    myOptions.inScaled = false;
                                                    myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                                    myOptions.inPurgeable = true;
                                                    Bitmap img = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                                                    Paint paint = new Paint();
                                                    paint.setAntiAlias(true);

                                                    Bitmap workingBitmap = Bitmap.createBitmap(img);
                                                    Bitmap bitmap = img;
                                                    // The decoded domain image is used as the large icon
                                                    // as is, without the circular crop.
                                                    createMsgNotif(context,intent,title,message,senderId,senderName,bitmap,idGen);
                                                }
                                            }
                                        });
                                    }
                                    else {
                                        // A domain without an image still produces the broadcast,
                                        // with no large icon.
                                        createMsgNotif(context,intent,title,message,senderId,senderName,null,idGen);
                                    }
                                }
                            }
                        }
                    });
                }
                // Requests are posted here directly, without a lookup. They ignore the new-message
                // notification setting and open the admin dashboard when tapped.
                if(json.has("request")){
                    Log.d(TAG, "request");
                    String request = json.getString("request");
                    String title = json.getString("title");
                    String requestId =json.getString("requestId");
                    String requestName =json.getString("requestName");
                    // Casting the millisecond clock to int keeps its low 32 bits. For example,
                    // 5,000,000,000 ms becomes 705,032,704. The value serves as both the request
                    // code and the notification id, so each request gets its own notification.
                    int requestID = (int) System.currentTimeMillis();

                    Intent detailsIntent = new Intent(context, AdminDashboard.class);
                    detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // A distinct request code keeps this PendingIntent from being merged with
                    // others. FLAG_UPDATE_CURRENT would otherwise overwrite the extras of an
                    // existing one.
                    PendingIntent piDetails = PendingIntent.getActivity(context, requestID, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_notification_icon)
                            .setContentTitle(title)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(request))
                            .setContentText(request)
                            .setAutoCancel(true);
                    mBuilder.setContentIntent(piDetails);

                    // Falls back to the default notification sound and stores it in the field, so
                    // later notifications reuse it.
                    if (alarmSound == null) {
                        alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        mBuilder.setSound(alarmSound);
                    } else {
                        mBuilder.setSound(alarmSound);
                    }
                    // Blinks the LED with a fixed colour, 500 ms on and 500 ms off.
                    mBuilder.setLights(Color.parseColor("#1B75BB"), 500, 500);

                    // This local reads the vibrate preference afresh and hides the field inside
                    // this branch.
                    boolean isVibrate = (boolean) SettingsActivity.getPref("notifications_new_message_vibrate", "boolean", context);
                    if(isVibrate){
                        long[] pattern = {500,500};
                        mBuilder.setVibrate(pattern);
                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // The time-based id differs from the tag and sender ids, so a request never
                    // replaces another notification.
                    mNotificationManager.notify(requestID, mBuilder.build());

                }

            } catch (JSONException e) {
                // A missing key or malformed value in any branch lands here. Later branches are
                // skipped, but background callbacks that have already started still run.
                Log.d(TAG, "JSONException: " + e.getMessage());
            }

        }
        // Notification payloads are only logged. No notification is built from them here.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }


    /**
     * Builds a tag notification whose LED takes the indicator colour chosen by the button branch.
     * Tapping it opens the tag details for tagObj.
     */
    private void createButtonNotif(Context context, Intent intent, String title,String alert, ParseObject tagObj, Bitmap profileImg, int finalColor, int idGen){
        // Time-derived request code, truncated to int, so each PendingIntent keeps its own extras
        // instead of sharing a cached one.
        int requestID = (int) System.currentTimeMillis();

        Intent detailsIntent = new Intent(context, TagDetailsActivity.class);
        detailsIntent.putExtra("EXTRAS_DEVICE_ID", tagObj.getObjectId());
        detailsIntent.putExtra("EXTRAS_DEVICE_NAME", tagObj.getString("common"));
        detailsIntent.putExtra("EXTRAS_DEVICE_CONTROL_ID", tagObj.getString("control_id"));
        detailsIntent.putExtra("EXTRAS_SUBCODE", tagObj.getInt("subsc_code"));
        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // NEW_TASK in the flags above is needed to start an activity from a service context.
        // CLEAR_TOP with SINGLE_TOP reuses an existing details screen.
        PendingIntent piDetails = PendingIntent.getActivity(context, requestID, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The title is the tag's common name, then a colon, then the payload title. If common is
        // unset, getString gives null and the title starts with "null: ".
        NotificationCompat.Builder mBuilder =
                (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(tagObj.getString("common")+": "+title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                        .setContentText(alert)
                        .setLargeIcon(profileImg)
                        .setAutoCancel(true);
        mBuilder.setContentIntent(piDetails);

        // A null alarmSound means there is no ringtone preference. The default notification sound
        // is then stored in the field and reused by later notifications.
        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);
        } else {
            mBuilder.setSound(alarmSound);
        }
        // LED blinks in the indicator colour, 500 ms on and 500 ms off.
        mBuilder.setLights(finalColor, 500, 500);

        // In a vibration pattern the first value is a delay and the second a vibration length:
        // wait 500 ms, then vibrate for 500 ms.
        long[] pattern = {500,500};

        if(isVibrate){
            mBuilder.setVibrate(pattern);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes any notification already showing under this tag's id, then posts the new one, so
        // one tag has at most one visible notification.
        mNotificationManager.cancel(idGen);
        mNotificationManager.notify(idGen, mBuilder.build());
    }

    /**
     * Same as createButtonNotif, except the LED is always red and no indicator colour is passed.
     */
    private void createAlertNotif(Context context, Intent intent, String title,String alert, ParseObject tagObj,Bitmap profileImg,  int idGen){
        int requestID = (int) System.currentTimeMillis();

        Intent detailsIntent = new Intent(context, TagDetailsActivity.class);
        detailsIntent.putExtra("EXTRAS_DEVICE_ID", tagObj.getObjectId());
        detailsIntent.putExtra("EXTRAS_DEVICE_NAME", tagObj.getString("common"));
        detailsIntent.putExtra("EXTRAS_DEVICE_CONTROL_ID", tagObj.getString("control_id"));
        detailsIntent.putExtra("EXTRAS_SUBCODE", tagObj.getInt("subsc_code"));
        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent piDetails = PendingIntent.getActivity(context, requestID, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(tagObj.getString("common")+": "+title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                        .setContentText(alert)
                        .setLargeIcon(profileImg)
                        .setAutoCancel(true);
        mBuilder.setContentIntent(piDetails);

        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);
        } else {
            mBuilder.setSound(alarmSound);
        }
        // Alerts always blink red, 500 ms on and 500 ms off, whatever the tag's indicator
        // settings.
        mBuilder.setLights(Color.RED, 500, 500);

        long[] pattern = {500,500};

        if(isVibrate){
            mBuilder.setVibrate(pattern);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Keyed by the tag's id, so a new alert for the same tag replaces the previous alert or
        // button notification.
        mNotificationManager.cancel(idGen);
        mNotificationManager.notify(idGen, mBuilder.build());
    }

    /**
     * Delivers a chat message in one of three ways, chosen in order. If the conversation screen is
     * visible, it is brought forward. If the messenger list is visible, the main screen is
     * reopened. Otherwise a notification is posted, but only when new-message notifications are
     * on. If none of these hold, the message causes no visible effect. gId and gName identify the
     * sender for the opened screen and the reply.
     */
    private void createMsgNotif(Context context,Intent intent, String title,String message, String gId, String gName, Bitmap img, int idGen){
        NotificationCompat.Builder mBuilder;

        //USER IN MESSAGE ACTIVITY
        if(QuavaRelApplication.isMessageActivityVisible()){
            // Restarts the message screen with the sender's extras. SINGLE_TOP hands them to an
            // instance already on top instead of creating a new one.
            Intent detailsIntent = new Intent(context,MessageActivity.class);
            detailsIntent.putExtra("EXTRAS_USER_NAME", gName);
            detailsIntent.putExtra("EXTRAS_USER_ID", gId);
            detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(detailsIntent);
        }
        //USER IN MESSENGER FRAGMENT
        else if(QuavaRelApplication.isFragmentMessengerVisible()){
            // intentCode 4 tells MainActivity which view to show. The messenger fragment can then
            // refresh instead of a notification being posted.
            Intent detailsIntent = new Intent(context,MainActivity.class);
            detailsIntent.putExtra("intentCode", 4);
            detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(detailsIntent);
        }
        //NEW NOTIFICATION, unless new-message notifications are off
        else if (isNotify) {
            // Time-derived code shared by the open and reply PendingIntents, so neither overwrites
            // the extras of another notification's intents.
            int requestID = (int) System.currentTimeMillis();

            Intent detailsIntent = new Intent(context, MessageActivity.class);
            detailsIntent.putExtra("EXTRAS_USER_NAME", gName);
            detailsIntent.putExtra("EXTRAS_USER_ID", gId);
            detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent piDetails = PendingIntent.getActivity(context, requestID, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The reply action goes to MessagingService carrying the sender's name and id, so the
            // reply text can be sent to the right user.
            Intent replyIntent = new Intent(context, MessagingService.class);
            replyIntent.putExtra("EXTRAS_USER_NAME", gName);
            replyIntent.putExtra("EXTRAS_USER_ID", gId);
            // Each notification's reply has its own request code, so it keeps its sender's extras.
            PendingIntent replyPendingIntent =
                    PendingIntent.getService(context, requestID, replyIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            // Key for the string that's delivered in the action's intent.
            String replyLabel = "Reply";

            // Canned replies from resources, offered as quick choices next to free input.
            String[] replyChoices=context.getResources().getStringArray(R.array.reply_choices);

            // Collects the reply under EXTRA_VOICE_REPLY. The service reading the reply must use
            // the same key.
            RemoteInput remoteInput = new RemoteInput.Builder(EXTRA_VOICE_REPLY)
                    .setLabel(replyLabel)
                    .setChoices(replyChoices)
                    .build();

            // Create the reply action and add the remote input.
            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(R.drawable.ic_reply,"Reply", replyPendingIntent)
                            .addRemoteInput(remoteInput)
                            .build();

            // The Open Message action and a tap on the body both fire piDetails. The reply action
            // is added only through the wearable extender, so it shows on a wearable rather than
            // as a phone action.
            mBuilder =(NotificationCompat.Builder) new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setLargeIcon(img)
                    .addAction(R.drawable.ic_open_message, "Open Message", piDetails)
                    .extend(new NotificationCompat.WearableExtender()
                            .addAction(action))
                    .setAutoCancel(true);

            mBuilder.setContentIntent(piDetails);

            // Same sound fallback as the other helpers: the default notification sound is stored
            // in the field when no ringtone preference exists.
            if (alarmSound == null) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSound(alarmSound);
            } else {
                mBuilder.setSound(alarmSound);
            }
            // Fixed LED colour for chat messages, 500 ms on and 500 ms off.
            mBuilder.setLights(Color.parseColor("#1B75BB"), 500, 500);

            long[] pattern = {500,500};

            // Vibrates only if the preference read in onMessageReceived was true. Pattern: wait
            // 500 ms, then vibrate 500 ms.
            if(isVibrate){
                mBuilder.setVibrate(pattern);
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Keyed by the sender's id, so a new message from the same sender replaces the earlier
            // notification rather than stacking.
            mNotificationManager.cancel(idGen);
            mNotificationManager.notify(idGen, mBuilder.build());
        }
    }


}
