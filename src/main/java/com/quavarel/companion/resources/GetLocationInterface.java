/*
 * Retrofit declaration of two GET /rel/locations lookups for an account, capped by limit and
 * filtered by either beacon id or map pointer; LocationData calls getLocation with limit 1.
 */
package com.quavarel.companion.resources;

import com.quavarel.companion.resources.pojo.LocationResult;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetLocationInterface {

    @GET("/rel/locations")
    Call<List<LocationResult>> getLocation(@Query("accountId") int accountId, @Query("beaconId") String beaconId, @Query("limit") int limit);

    @GET("/rel/locations")
    Call<List<LocationResult>> getLocationByMap(@Query("accountId") int accountId, @Query("mapPointer") String mapPointer, @Query("limit") int limit);
}
