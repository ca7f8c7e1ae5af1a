/*
 * Builds one lazily created Retrofit instance with a Gson converter, then exposes the ApiService
 * proxy generated from it.
 */
package com.welrotro.release.Function.IPSW.api

import com.welrotro.release.common.ConfigUtils
import com.welrotro.release.common.network.MyApplication
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Read once, when retrofit is first built; later values are not used.
     */
    private val BASE_URL get() = ConfigUtils.getIpswBaseUrl(MyApplication.getInstance())

    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val apiService: ApiService by lazy {
        retrofit.create(ApiService::class.java)
    }
}
