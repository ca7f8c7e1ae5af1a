/*
 * Wraps the tools, favorites and notice Retrofit APIs in one process-wide instance and turns
 * responses into Results. Calls that need a login take the header from AuthManager and fail
 * without sending a request when there is none. Most calls go through call, which accepts only a
 * successful response with a body. purchaseTool also turns a server refusal with a message into a
 * success carrying that refusal.
 */
package com.welrotro.release.common.tools

import android.content.Context
import com.google.gson.Gson
import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.common.token.NetworkConfig
import retrofit2.Response

/**
 * 工具仓库
 * 通过 ToolsApi、FavoritesApi、NoticeApi 访问服务器，结果以 Result 返回给 ToolsViewModel
 */
class ToolsRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: ToolsRepository? = null

        fun getInstance(context: Context): ToolsRepository {
            // Double-checked locking on the volatile field. The application context is stored, so
            // the singleton holds no activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ToolsRepository(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    // 与 NetworkConfig 构建登录接口相同的 Retrofit（含 AuthInterceptor）
    private val retrofit = NetworkConfig.createRetrofit(context)
    /**
     * All three API interfaces share one Retrofit instance.
     */
    private val toolsApi = retrofit.create(ToolsApi::class.java)
    private val favoritesApi = retrofit.create(FavoritesApi::class.java)
    private val noticeApi = retrofit.create(NoticeApi::class.java)
    private val authManager = AuthManager.getInstance(context)

    /**
     * 获取工具列表
     */
    suspend fun getTools(): Result<List<Tool>> = call { toolsApi.getTools() }

    /**
     * 获取用户收藏的工具ID列表，未登录时失败
     */
    suspend fun getUserFavorites(): Result<List<Int>> {
        val token = authManager.getAuthorizationHeader() ?: return Result.failure(Exception("用户未登录"))
        return call { favoritesApi.getUserFavorites(token) }
    }

    /**
     * 切换收藏状态，返回切换后的是否收藏
     */
    suspend fun toggleFavorite(toolId: Int): Result<Boolean> {
        val token = authManager.getAuthorizationHeader() ?: return Result.failure(Exception("用户未登录"))
        // Only the response's isFavorited flag is returned.
        return call { favoritesApi.toggleUserFavorite(token, toolId) }.map { it.isFavorited }
    }

    /**
     * 检查工具是否已收藏
     */
    suspend fun isToolFavorited(toolId: Int): Boolean {
        // Unlike the other methods, this one throws on any failure, including when no user is
        // logged in.
        return getUserFavorites().getOrThrow().contains(toolId)
    }

    /**
     * 获取公告列表（未登录也可获取）
     */
    suspend fun getNotices(): Result<List<Notice>> {
        // Without a login the header is sent as an empty string instead of failing.
        val token = authManager.getAuthorizationHeader() ?: ""
        return call { noticeApi.getNotices(token) }
    }

    /**
     * 获取已购买工具列表，未登录时失败
     */
    suspend fun getPurchasedTools(): Result<List<PurchasedTool>> {
        val token = authManager.getAuthorizationHeader() ?: return Result.failure(Exception("用户未登录"))
        return call { toolsApi.getPurchasedTools(token) }
    }

    /**
     * 用拼命果兑换工具；服务器拒绝时带回其 PaymentResponse（success=false 及原因）
     */
    suspend fun purchaseTool(toolId: Int): Result<PaymentResponse> {
        val token = authManager.getAuthorizationHeader() ?: return Result.failure(Exception("用户未登录"))
        return try {
            val response = toolsApi.purchaseTool(token, toolId)
            val body = response.body()
            if (response.isSuccessful && body != null) {
                Result.success(body)
            } else {
                // The error body is parsed as PaymentResponse. A parse exception gives null.
                val refused = try {
                    Gson().fromJson(response.errorBody()?.string(), PaymentResponse::class.java)
                } catch (e: Exception) {
                    null
                }
                // A refusal with a message comes back as success, so callers must check the
                // success field. Otherwise the HTTP code becomes the error.
                if (refused?.message != null) Result.success(refused) else Result.failure(errorOf(response))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private suspend fun <T> call(request: suspend () -> Response<T>): Result<T> {
        return try {
            val response = request()
            val body = response.body()
            // A 2xx response with a null body is still a failure.
            if (response.isSuccessful && body != null) Result.success(body) else Result.failure(errorOf(response))
        } catch (e: Exception) {
            // Network and conversion exceptions become failures instead of propagating.
            Result.failure(e)
        }
    }

    private fun errorOf(response: Response<*>): Exception {
        // Example: a 404 response gives the message "请求失败: 404".
        return Exception("请求失败: ${response.code()}")
    }
}
