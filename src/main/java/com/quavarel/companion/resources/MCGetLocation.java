/*
 * Builds a new Retrofit client on every call, taking its base URL from a string resource read
 * through the application's context and parsing bodies with Gson; MCGetAccountInfo hands out this
 * same client.
 */
package com.quavarel.companion.resources;

import android.os.Handler;
import android.os.Looper;

import com.quavarel.companion.QuavaRelApplication;
import com.quavarel.companion.R;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit for the location service named in res/values; its callbacks run on the main thread.
 */
public class MCGetLocation {

    public static Retrofit getClient() {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(QuavaRelApplication.getContext().getString(R.string.location_service_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Each callback is posted to a Handler on the main looper, so callers may
                        // touch views without switching threads.
                        mainThread.post(command);
                    }
                })
                .build();
    }
}
