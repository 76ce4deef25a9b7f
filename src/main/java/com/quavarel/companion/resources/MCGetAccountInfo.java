package com.quavarel.companion.resources;

import retrofit2.Retrofit;

/**
 * Retrofit for the location service's account lookup, which the same service answers.
 */
public class MCGetAccountInfo {

    public static Retrofit getClient() {
        return MCGetLocation.getClient();
    }
}
