/*
 * Retrofit declaration: GET /rel/account with a mongoId query returns a list of Account;
 * LocationData reads the first one's id.
 */
package com.quavarel.companion.resources;

import com.quavarel.companion.resources.pojo.Account;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetAccountInterface {

    @GET("/rel/account")
    Call<List<Account>> getAccountId(@Query("mongoId") String mongoId);
}
