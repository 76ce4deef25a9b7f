/*
 * Logs each uncaught exception's message under the ExceptionHandler tag.
 */
package com.quavarel.companion;

import android.app.Activity;
import android.util.Log;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler 
{

	public ExceptionHandler(Activity activity) {
		
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) 
	{
		// String.valueOf turns a null message into "null".
		Log.e("ExceptionHandler", String.valueOf(ex.getMessage()));
	}

}
