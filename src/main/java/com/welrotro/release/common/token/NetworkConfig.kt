package com.welrotro.release.common.token

import android.content.Context
import com.welrotro.release.common.ConfigUtils
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit 配置。
 *
 * 包含 OkHttpClient 超时设置和拦截器配置。
 */
object NetworkConfig {

    // 连接超时（秒）
    private const val CONNECT_TIMEOUT = 30L

    // 读取超时（秒）
    private const val READ_TIMEOUT = 30L

    // 写入超时（秒）
    private const val WRITE_TIMEOUT = 30L

    /**
     * 创建 Retrofit 实例。
     */
    fun createRetrofit(context: Context): Retrofit {
        val okHttpClient = createOkHttpClient(context)
        // Only an empty string falls back to the loopback address. Retrofit rejects a base URL
        // that does not end in "/", which ConfigUtils leaves off.
        val baseUrl = ConfigUtils.getServerBaseUrl(context).ifEmpty {
            "http://127.0.0.1:8000"
        } + "/"

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * 创建 OkHttpClient。
     */
    private fun createOkHttpClient(context: Context): OkHttpClient {
        // Application interceptor: it runs once per call, not once per redirect or retry.
        return OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(context))
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .build()
    }

    /**
     * 创建 LoginApi 实例。
     */
    fun createLoginApi(context: Context): LoginApi {
        // Every call builds a new Retrofit and OkHttpClient, each with its own connection pool.
        return createRetrofit(context).create(LoginApi::class.java)
    }
}
