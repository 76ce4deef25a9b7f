/*
 * Runs a mesh database lookup as an AsyncTask: the background step produces a response string, and
 * onPostExecute, on the UI thread, parses it as JSON and passes the raw text plus two extracted
 * fields to the caller's emCallback. The emCallback interface declares the reply hooks, and emCb
 * is a default implementation whose hooks all do nothing.
 */
package com.quavarel.companion;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Etherdata {
	public interface emCallback {
		public void onDbGetFrom(String response, String group, String ident);
		public void onEmNeighborTable();
		public void onEmResolveAddr();
		public void onEmResolveName();
		public void onSubscribe();
		public void onUnsubscribe();
	}

	private emCallback emCb = new emCallback() {
		public void onDbGetFrom(String response, String group, String ident) {
		}
		public void onSubscribe() {
		}
		public void onUnsubscribe() {
		}
		public void onEmNeighborTable() {
		}
		public void onEmResolveName() {
		}
		public void onEmResolveAddr() {
		}
	};
	
	public void actionGetFrom() {
	}
	public void actionSubscribe() {
	}
	public void actionUnsubscribe() {
	}
	public void actionNeighborTable() {
	}
	public void actionResolveName() {
	}
	public void actionResolveAddr() {
	}
	
	/**
	 * identifier is also the JSON key whose value becomes ident, e.g. identifier "temp" reads
	 * jObj.getString("temp").
	 */
	public void dbGetFrom(String group, String identifier, emCallback callback) {
		new AsyncTask<Void, Void, String> () {
			@Override
            protected String doInBackground(Void... params) {
				String responseString = null;
				return responseString;
			}

            @Override
            protected void onPostExecute(String responseString) {
        		// Both start null so that a parse failure still reaches the callback, with null in
        		// place of the missing values; this group shadows the method's parameter.
        		String group = null;
        		String ident = null;
				JSONObject jObj;        		
				try {
					jObj = new JSONObject(responseString);
        			// getString throws JSONException when a key is absent, so if "group" is
        			// missing ident is never read and both stay null.
        			group = jObj.getString("group");
        			ident = jObj.getString(identifier);
        		} catch (JSONException e) {
        			//Problem JSON
        			Log.w("emJSON", "login JSON", e);
        		}
				callback.onDbGetFrom(responseString, group, ident);
			}
		}.execute();
	}
	public void dbSubscribe() {
	}
	public void dbUnsubscribe() {
	}
	public void emNeighborTable() {
	}
	public void emResolveName() {
	}
	public void emResolveAddr() {
	}
}
