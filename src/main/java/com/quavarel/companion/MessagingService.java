/*
 * Sends a notification reply from a started service, following the same steps as MessageReceiver.
 * onStartCommand reads the user id from the extras and looks up that ParseUser in the background.
 * Once the user is found, getMessageText reads the RemoteInput reply and sendMessage saves it as a
 * Base64-encoded Message. The service cannot be bound, because onBind returns null.
 * getMessageReplyIntent builds the REPLY_ACTION intent whose extras use the same literal keys that
 * onStartCommand reads.
 */
package com.quavarel.companion;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.RemoteInput;
import android.util.Base64;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.UnsupportedEncodingException;

public class MessagingService extends Service {
    private static final String TAG = MessagingService.class.getSimpleName();
 
    /**
     * getMessageReplyIntent uses these constants as extra values; the extras are read back by the
     * literal key strings.
     */
    public static final String EXTRAS_USER_NAME = "sender_name";
    public static final String EXTRAS_USER_ID = "sender_id";
    public static final String CONVERSATION_ID = "conversation_id";
 
    /**
     * READ_ACTION and REPLY_ACTION are the action strings that identify read and reply intents.
     */
    public static final String READ_ACTION =
            "com.tenacore.meshcandycompanion.ACTION_MESSAGE_READ";
    public static final String REPLY_ACTION =
            "com.tenacore.meshcandycompanion.ACTION_MESSAGE_REPLY";
    public static final String EOL = "\n";
    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";	
 
    public static final int MSG_SEND_NOTIFICATION = 1;
	String mUserName=null;
	String mUserId=null;
	ParseUser toSend;
	byte[] data = null;    
    
	@Override
    public void onCreate() {
       Log.d(TAG, "onCreate");
    }

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
        // With START_STICKY a restart may pass a null intent, which carries no reply.
        Bundle bundle = intent == null ? null : intent.getExtras();
        if (bundle != null) {
        	// The key here is the literal string "EXTRAS_USER_ID", which is the same key that
        	// getMessageReplyIntent writes.
        	mUserId = bundle.getString("EXTRAS_USER_ID");
            mUserName = bundle.getString("EXTRAS_USER_NAME");
            Log.d("voicetest", "Opened Receiver");
            ParseQuery<ParseUser> user = ParseUser.getQuery();
	        user.whereEqualTo("objectId", mUserId);	        
	        user.getFirstInBackground(new GetCallback<ParseUser>() {
				public void done(ParseUser user, ParseException e) {
					if (user == null) {
						Log.d(TAG, e.getMessage());
						return;
					}
		        	toSend = user;
		        	getMessageText(intent);
				}	        	
	        });
        }
       Log.d(TAG, "onStartCommand");
       // START_STICKY asks the system to restart the service after it is killed; such a restart
       // can deliver a null intent, which the check above handles.
       return START_STICKY;
    }   
	
    private CharSequence getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
        	sendMessage(remoteInput.getCharSequence(EXTRA_VOICE_REPLY) + "");
        	Log.d("voicetest", remoteInput.getCharSequence(EXTRA_VOICE_REPLY) + "");
        	return remoteInput.getCharSequence(EXTRA_VOICE_REPLY);
        }
        return null;
    }   
    
 
    @Override
    public void onDestroy() {
    	super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
 
    @Override
    public IBinder onBind(Intent intent) {
    	// A null binder means clients can only start this service, not bind to it.
    	return null;
    }
    
    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in apps that are in
     * the stopped state.
     */
    private Intent getMessageReplyIntent() {
        return new Intent()
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .setAction(REPLY_ACTION)
                .putExtra("EXTRAS_USER_ID", EXTRAS_USER_ID)
                .putExtra("EXTRAS_USER_NAME", EXTRAS_USER_NAME);
    }  
    
    private void sendMessage(String messageArg) {
		try {
			data = messageArg.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The encoding is the same as in MessageReceiver: UTF-8 bytes in Base64, with a line break
		// added by DEFAULT.
		String message = Base64.encodeToString(data, Base64.DEFAULT);
		ParseObject msg = new ParseObject("Message");
		// Read access goes to the recipient and the current user only; no write access is set.
		ParseACL acl = new ParseACL();
		acl.setReadAccess(toSend, true);
		acl.setReadAccess(ParseUser.getCurrentUser(), true);
		msg.setACL(acl);
		msg.put("recipient" , toSend);
		msg.put("sender", ParseUser.getCurrentUser());
		msg.put("message", message);
		msg.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
			    if (e != null) {
			    	Log.w("send", e.getMessage());
			    }
			}
		});			
	}       
 
}
