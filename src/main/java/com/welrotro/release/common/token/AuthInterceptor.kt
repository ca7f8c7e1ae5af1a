/*
 * Attaches the stored access token as a Bearer Authorization header to outgoing OkHttp requests
 * and keeps the stored tokens in step with the server. Tokens are read and written through
 * UserPreferences, with runBlocking used because intercept must return synchronously. When
 * response headers signal a server-side refresh, the tokens they carry are saved. On a 401 from
 * any path other than the refresh endpoint, the stored refresh token is exchanged through a login
 * API client.
 */
package com.welrotro.release.common.token

import android.content.Context
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // This blocks the calling thread until the stored token has been read.
        val token = runBlocking {
            UserPreferences.getTokenSync(context)
        }

        // With no access token the request goes out unchanged, and no refresh or retry is
        // attempted, even on a 401.
        if (token == null) {
            return chain.proceed(originalRequest)
        }

        // Removing the header first means an Authorization header set by the caller is replaced
        // rather than sent twice.
        val newRequest = originalRequest.newBuilder()
            .removeHeader("Authorization")
            .addHeader("Authorization", "Bearer $token")
            .build()

        val response = chain.proceed(newRequest)

        val newAccessToken = response.header("X-New-Access-Token")
        val newRefreshToken = response.header("X-New-Refresh-Token")
        val tokenRefreshed = response.header("X-Token-Refreshed") == "true"

        // The access token is saved only when the flag is "true" and the header is present; the
        // refresh token is saved only if it was also sent.
        if (tokenRefreshed && newAccessToken != null) {
            runBlocking {
                UserPreferences.saveToken(context, newAccessToken)
                if (newRefreshToken != null) {
                    UserPreferences.saveRefreshToken(context, newRefreshToken)
                }
            }
        }

        // 401时尝试用refresh token刷新并保存新token
        // The refresh call's own 401 is not refreshed again: its client holds this interceptor too.
        // After a successful refresh the request is sent once more with the new access token.
        var refreshedAccessToken: String? = null
        if (response.code == 401 && !originalRequest.url.encodedPath.endsWith("/token/refresh")) {
            val refreshToken = runBlocking {
                UserPreferences.getRefreshTokenSync(context)
            }

            if (refreshToken != null) {
                try {
                    val apiService = NetworkConfig.createLoginApi(context)

                    val refreshResponse = runBlocking {
                        apiService.refreshToken(RefreshTokenRequest(refreshToken))
                    }

                    // A failed or thrown refresh leaves the stored tokens as they were, and the
                    // original 401 response is returned.
                    if (refreshResponse.isSuccessful) {
                        val newTokens = refreshResponse.body()
                        if (newTokens != null) {
                            runBlocking {
                                UserPreferences.saveToken(context, newTokens.access_token)
                                UserPreferences.saveRefreshToken(context, newTokens.refresh_token)
                            }
                            refreshedAccessToken = newTokens.access_token

                            println("AuthInterceptor: Token刷新成功")
                        }
                    } else {
                        println("AuthInterceptor: Token刷新失败: ${refreshResponse.message()}")
                    }
                } catch (e: Exception) {
                    println("AuthInterceptor: Token刷新异常: $e")
                }
            } else {
                println("AuthInterceptor: 没有refresh token，需要重新登录")
            }
        }

        if (refreshedAccessToken != null) {
            // The 401 response is closed before the chain proceeds again, so its body is released.
            response.close()
            return chain.proceed(newRequest.newBuilder().header("Authorization", "Bearer $refreshedAccessToken").build())
        }
        return response
    }
}
