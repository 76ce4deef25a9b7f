/*
 * Handles a broadcast that carries a reply typed or spoken into a RemoteInput. It reads the target
 * user's id from the extras and looks up that ParseUser in the background. Once the user is found,
 * it takes the reply text and saves it as a Base64-encoded Message object. The toSend and data
 * fields pass state from the lookup callback to sendMessage, so sendMessage must run only after
 * toSend has been set.
 */
package com.quavarel.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

public class MessageReceiver extends BroadcastReceiver {	
		/**
		 * The key under which the reply text is read from the RemoteInput results.
		 */
		private static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
		String mUserName=null;
		String mUserId=null;
		ParseUser toSend;
		byte[] data = null;
	
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
        	// The keys are the literal strings that MessagingService.getMessageReplyIntent writes.
        	mUserId = bundle.getString("EXTRAS_USER_ID");
            mUserName = bundle.getString("EXTRAS_USER_NAME");
            Log.d("voicetest", "Opened Receiver");
            ParseQuery<ParseUser> user = ParseUser.getQuery();
	        user.whereEqualTo("objectId", mUserId);	        
	        // The reply is sent only after the lookup finishes, and only when it found the user.
	        user.getFirstInBackground(new GetCallback<ParseUser>() {
				public void done(ParseUser user, ParseException e) {
					if (user == null) {
						// When no user matches, the exception carries the reason, and nothing is
						// sent.
						Log.d("voicetest", e.getMessage());
						return;
					}
		        	toSend = user;
		        	getMessageText(intent);
				}	        	
	        });
        }
    }

    private CharSequence getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
        	// Appending "" turns the CharSequence into the String that sendMessage expects.
        	sendMessage(remoteInput.getCharSequence(EXTRA_VOICE_REPLY) + "");
        	Log.d("voicetest", remoteInput.getCharSequence(EXTRA_VOICE_REPLY) + "");
        	return remoteInput.getCharSequence(EXTRA_VOICE_REPLY);
        }
        return null;
    }
    
    private void sendMessage(String messageArg) {
		try {
			data = messageArg.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The text is sent as UTF-8 bytes in Base64; for example, "hi" becomes the bytes 0x68
		// 0x69, which encode to "aGk=". With DEFAULT, a line break follows the encoded text.
		String message = Base64.encodeToString(data, Base64.DEFAULT);
		ParseObject msg = new ParseObject("Message");
		// Only the recipient and the current user get read access; the ACL grants write access to
		// no one.
		ParseACL acl = new ParseACL();
		acl.setReadAccess(toSend, true);
		acl.setReadAccess(ParseUser.getCurrentUser(), true);
		msg.setACL(acl);
		msg.put("recipient" , toSend);
		msg.put("sender", ParseUser.getCurrentUser());
		msg.put("message", message);
		// The save is asynchronous; a failure is only logged, and the caller is never told.
		msg.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
			    if (e != null) {
			    	Log.w("send", e.getMessage());
			    }
			}
		});			
	}    
  
}
