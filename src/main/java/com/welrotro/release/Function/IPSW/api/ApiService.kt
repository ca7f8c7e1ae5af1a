/*
 * Declares the three suspending Retrofit GET calls: the device list, one device's firmware list,
 * and the detail for one build of one device.
 */
package com.welrotro.release.Function.IPSW.api

import com.welrotro.release.Function.IPSW.model.DeviceResponse
import com.welrotro.release.Function.IPSW.model.FirmwareDetailResponse
import com.welrotro.release.Function.IPSW.model.FirmwareListResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface ApiService {
    @GET("v4/devices")
    suspend fun getDevices(): Response<List<DeviceResponse>>

    /**
     * The type=ipsw query is fixed in the template, so callers pass only the identifier.
     */
    @GET("v4/device/{identifier}?type=ipsw")
    suspend fun getFirmwares(@Path("identifier") identifier: String): Response<FirmwareListResponse>

    @GET("v4/ipsw/{identifier}/{buildId}")
    suspend fun getFirmwareDetail(
        @Path("identifier") identifier: String,
        @Path("buildId") buildId: String
    ): Response<FirmwareDetailResponse>
}
