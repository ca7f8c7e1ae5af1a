/*
 * Retrofit suspend call that fetches the notice list, sending the token as the Authorization
 * header.
 */
package com.welrotro.release.common.tools

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header

interface NoticeApi {
    @GET("notice")
    suspend fun getNotices(@Header("Authorization") token: String): Response<List<Notice>>
}
