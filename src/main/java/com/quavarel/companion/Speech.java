/*
 * Service that builds a shared, static TextToSpeech engine when it is created, and sets the engine
 * to US English once initialization succeeds.
 */
package com.quavarel.companion;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public class Speech extends Service implements TextToSpeech.OnInitListener {

	public static TextToSpeech mTts;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("mc", "Speech is on");
		mTts = new TextToSpeech(this, this);
		super.onCreate();
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// A non-negative result means the locale is supported; negative codes mean missing
			// data or no support.
			if (mTts.isLanguageAvailable(Locale.US) >= 0) {
				mTts.setLanguage(Locale.US);
			}
		}
	}

}
