/*
 * Retrofit service for the TV backend; every call is a suspend function, and the relative paths
 * resolve against the client's base URL.
 */
package com.zennerel.firestick.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ZenneRelApi {
    @POST("api/tv/register/")
    suspend fun register(@Body body: RegisterBody): Map<String, Any>

    @POST("api/tv/login/")
    suspend fun tvLogin(@Body body: LoginBody): LoginResponse

    /** Checks the login status of a device by its id; returns a token on success. */
    @GET("api/tv/check-status/")
    suspend fun checkStatus(@Query("device_id") deviceId: String): LoginResponse

    /**
     * Only sync and heartbeat take an Authorization header, such as TokenStore.bearer; register
     * and the login calls send none.
     */
    @GET("api/tv/sync/")
    suspend fun sync(@Header("Authorization") bearer: String): SyncResponse

    /**
     * The reply is parsed as a map from string keys to booleans.
     */
    @POST("api/tv/heartbeat/")
    suspend fun heartbeat(
        @Header("Authorization") bearer: String,
        @Body body: HeartbeatBody,
    ): Map<String, Boolean>
}
