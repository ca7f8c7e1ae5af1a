/*
 * Runs as one shared instance that, once monitoring starts, checks the stored login flag and JWT
 * on an IO coroutine every two hours and publishes the outcome as a TokenStatus through a
 * StateFlow. Each check reads UserPreferences, decodes the token payload to read its exp claim in
 * seconds, and classifies the token as expired, expiring within four hours, or valid. refreshToken
 * sets the status directly. Monitoring can be stopped and started again because the scope itself
 * is never cancelled.
 */
package com.welrotro.release.common.token

import android.content.Context
import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Token管理器
 * 负责JWT token的监控和检查
 */
class TokenManager private constructor(private val context: Context) {

    /**
     * SupervisorJob stops one failing child from cancelling the scope, so later launches still
     * work.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var checkJob: Job? = null

    // Token状态
    private val _tokenStatus = MutableStateFlow(TokenStatus.VALID)
    /**
     * This is a read-only view for collectors, and it starts at VALID before the first check runs.
     */
    val tokenStatus: StateFlow<TokenStatus> = _tokenStatus.asStateFlow()

    // 每2小时检查一次
    private val checkInterval = 2 * 60 * 60 * 1000L // 2 hours in milliseconds

    companion object {
        @Volatile
        private var INSTANCE: TokenManager? = null

        /**
         * The volatile read skips the lock once the instance exists. The second null check inside
         * synchronized stops two threads from each creating one. The application context is kept
         * so the instance holds no Activity.
         */
        fun getInstance(context: Context): TokenManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: TokenManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * 开始监控token状态
     */
    fun startTokenMonitoring() {
        // This blocks a second polling loop while one is running. A cancelled or finished job
        // allows a new start.
        if (checkJob?.isActive == true) return

        checkJob = scope.launch {
            while (isActive) {
                try {
                    // The first check runs immediately on start, then every 7,200,000 ms (two
                    // hours).
                    checkTokenStatus()
                    delay(checkInterval)
                } catch (e: Exception) {
                    println("TokenManager: 检查token状态时出错: ${e.message}")
                    delay(checkInterval)
                }
            }
        }
    }

    /**
     * 停止token监控
     */
    fun stopTokenMonitoring() {
        // Cancellation takes effect at the next delay or isActive check. Clearing the field lets
        // startTokenMonitoring launch a new loop.
        checkJob?.cancel()
        checkJob = null
    }

    /**
     * 检查token状态
     */
    private suspend fun checkTokenStatus() {
        // A logged-out user is reported EXPIRED whatever token is stored.
        val isLoggedIn = UserPreferences.getIsLoggedInSync(context)
        if (!isLoggedIn) {
            _tokenStatus.value = TokenStatus.EXPIRED
            return
        }

        val token = UserPreferences.getTokenSync(context)
        if (token == null) {
            _tokenStatus.value = TokenStatus.EXPIRED
            return
        }

        // 解析JWT token并检查过期时间
        val isExpired = isTokenExpired(token)
        if (isExpired) {
            _tokenStatus.value = TokenStatus.EXPIRED
        } else if (isTokenExpiringSoon(token)) {
            _tokenStatus.value = TokenStatus.EXPIRING_SOON
        } else {
            _tokenStatus.value = TokenStatus.VALID
        }
    }

    /**
     * 检查token是否已过期
     */
    private fun isTokenExpired(token: String): Boolean {
        return try {
            val parts = token.split(".")
            if (parts.size != 3) {
                println("TokenManager: JWT格式错误，parts数量: ${parts.size}")
                return true
            }

            val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING), Charsets.UTF_8)
            val json = JSONObject(payload)
            // exp is in epoch seconds, so the current time is divided by 1000 before comparing. An
            // exp equal to now counts as expired. getLong throws when exp is absent, which lands
            // in the catch.
            val exp = json.getLong("exp")
            val currentTime = System.currentTimeMillis() / 1000

            val expired = exp <= currentTime
            if (expired) {
                println("TokenManager: Token已过期，exp: $exp, current: $currentTime")
            }
            expired
        } catch (e: Exception) {
            println("TokenManager: JWT解析失败: ${e.message}")
            // 解析失败时返回false
            false
        }
    }

    /**
     * 检查token是否即将过期（4小时内）
     */
    private fun isTokenExpiringSoon(token: String): Boolean {
        return try {
            val parts = token.split(".")
            if (parts.size != 3) {
                println("TokenManager: JWT格式错误，parts数量: ${parts.size}")
                return false
            }

            val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING), Charsets.UTF_8)
            val json = JSONObject(payload)
            val exp = json.getLong("exp")
            val currentTime = System.currentTimeMillis() / 1000
            val fourHoursInSeconds = 4 * 60 * 60

            // For example, exp three hours ahead gives 10,800 ≤ 14,400, so the result is true.
            // Exactly four hours ahead (14,400) also counts as expiring soon.
            val expiringSoon = (exp - currentTime) <= fourHoursInSeconds
            if (expiringSoon) {
                // Integer division truncates, so 3.5 hours remaining is logged as 3.
                val remainingHours = (exp - currentTime) / 3600
                println("TokenManager: Token即将过期，剩余时间: ${remainingHours}小时")
            }
            expiringSoon
        } catch (e: Exception) {
            println("TokenManager: JWT解析失败: ${e.message}")
            // 解析失败时返回false
            false
        }
    }

    /**
     * 刷新token
     */
    suspend fun refreshToken(): Result<Boolean> {
        return try {
            _tokenStatus.value = TokenStatus.REFRESHING

            _tokenStatus.value = TokenStatus.VALID
            Result.success(true)
        } catch (e: Exception) {
            // On failure the status becomes REFRESH_FAILED and the exception is returned wrapped
            // in Result.failure rather than thrown.
            _tokenStatus.value = TokenStatus.REFRESH_FAILED
            Result.failure(e)
        }
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        // The scope stays open: this singleton outlives the screen that cleans up, and a later
        // startTokenMonitoring must still be able to launch.
        stopTokenMonitoring()
    }

    /**
     * Token状态枚举
     */
    enum class TokenStatus {
        VALID,           // Token有效
        EXPIRING_SOON,   // Token即将过期
        EXPIRED,         // Token已过期
        REFRESHING,      // 正在刷新token
        REFRESH_FAILED   // Token刷新失败
    }
}
