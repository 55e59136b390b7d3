/*
 * Retrofit interface for one suspend GET to cell/getInArea. It sends the key, coordinates, range
 * (default 30000) and format (default json) as query parameters.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import retrofit2.http.GET
import retrofit2.http.Query

interface OpenCellIdService {
    @GET("cell/getInArea")
    suspend fun getTowersInArea(
        @Query("key") apiKey: String,
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("range") range: Int = 30000,
        @Query("format") format: String = "json"
    ): OpenCellIdResponse
}
