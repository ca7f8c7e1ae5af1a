/*
 * Keeps one app-wide instance that sits in front of UserPreferences. Login responses are saved
 * with absolute expiry times, and user info is stored as Gson JSON and parsed back on read. Tokens
 * are handed out as plain strings, as a Bearer header, through blocking wrappers, or as flows.
 * Expiry checks decode the exp claim from the stored JWT's middle segment and do not read the
 * saved expiresAt. Reads return null, false or "expired" when nothing usable is stored.
 */
package com.welrotro.release.common.token

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking

/**
 * 登录认证管理器
 * 统一管理用户登录状态、token 存储和用户信息
 */
class AuthManager private constructor(private val context: Context) {
    private val gson = Gson()
    
    companion object {
        @Volatile
        private var INSTANCE: AuthManager? = null
        
        // token 剩余有效时间低于此值（秒，4小时）时视为即将过期
        private const val REFRESH_THRESHOLD_SECONDS = 14400
        
        fun getInstance(context: Context): AuthManager {
            // This is double-checked locking. The volatile read skips the lock once the instance
            // exists, and the second check inside synchronized stops two racing threads from each
            // building an instance.
            return INSTANCE ?: synchronized(this) {
                // Only the application context is kept, so the singleton does not hold on to the
                // Activity or Service that first called it.
                INSTANCE ?: AuthManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
    
    /**
     * 保存登录信息
     * @param loginResponse 登录响应数据
     * @param userInfo 用户信息（可为空）
     */
    suspend fun saveLoginInfo(loginResponse: LoginResponse, userInfo: UserInfo?) {
        // A null userInfo is stored as null rather than as the JSON text "null".
        val userInfoJson = userInfo?.let { gson.toJson(it) }
        
        // expires_in and refresh_expires_in are relative seconds, and adding the current epoch
        // second makes them absolute. For example, now 1,700,000,000 plus 7200 gives
        // 1,700,007,200.
        UserPreferences.saveLoginInfo(
            context = context,
            token = loginResponse.access_token,
            refreshToken = loginResponse.refresh_token,
            userInfo = userInfoJson,
            expiresAt = System.currentTimeMillis() / 1000 + loginResponse.expires_in,
            refreshExpiresAt = System.currentTimeMillis() / 1000 + loginResponse.refresh_expires_in
        )
    }
    
    /**
     * 获取访问令牌
     */
    suspend fun getAccessToken(): String? {
        return UserPreferences.getTokenSync(context)
    }
    
    /**
     * 获取刷新令牌
     */
    suspend fun getRefreshToken(): String? {
        return UserPreferences.getRefreshTokenSync(context)
    }
    
    /**
     * 获取用户信息
     */
    suspend fun getUserInfo(): UserInfo? {
        val userInfoJson = UserPreferences.getUserInfoSync(context) ?: return null
        return try {
            // Malformed or mismatched JSON yields null instead of throwing, so callers see the
            // same result as when nothing is stored.
            gson.fromJson(userInfoJson, UserInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * 获取头像地址（来自保存的用户信息）
     */
    suspend fun getAvatarUrl(): String? {
        return getUserInfo()?.avatar_url
    }
    
    /**
     * 检查登录状态
     */
    suspend fun isLoggedIn(): Boolean {
        val isLoggedInFlag = UserPreferences.getIsLoggedInSync(context)
        // Both the stored flag and a present token are needed. A flag without a token, or a token
        // whose flag is false, counts as logged out.
        val hasToken = getAccessToken() != null
        return isLoggedInFlag && hasToken
    }
    
    /**
     * 更新用户信息
     */
    suspend fun updateUserInfo(userInfo: UserInfo?) {
        // Gson turns a null argument into the text "null", which getUserInfo later parses back to
        // null.
        val userInfoJson = gson.toJson(userInfo)
        UserPreferences.saveUserInfo(context, userInfoJson)
    }
    
    /**
     * 更新访问令牌
     */
    suspend fun updateAccessToken(newToken: String) {
        UserPreferences.saveToken(context, newToken)
    }
    
    /**
     * 更新刷新令牌
     */
    suspend fun updateRefreshToken(newToken: String) {
        UserPreferences.saveRefreshToken(context, newToken)
    }
    
    /**
     * 清除登录信息
     */
    suspend fun clearLoginInfo() {
        UserPreferences.clearLoginInfo(context)
    }
    
    /**
     * 清除用户数据（别名方法）
     */
    suspend fun clearUserData() {
        clearLoginInfo()
    }
    
    /**
     * 获取认证头（用于API请求）
     */
    suspend fun getAuthorizationHeader(): String? {
        val token = getAccessToken()
        return if (token != null) "Bearer $token" else null
    }
    
    /**
     * 阻塞方式获取访问令牌
     */
    fun getAccessTokenSync(): String? = runBlocking { getAccessToken() }
    
    /**
     * 阻塞方式获取刷新令牌
     */
    fun getRefreshTokenSync(): String? = runBlocking { getRefreshToken() }
    
    /**
     * 阻塞方式获取用户信息
     */
    fun getUserInfoSync(): UserInfo? = runBlocking { getUserInfo() }
    
    /**
     * 阻塞方式检查登录状态
     */
    fun isLoggedInSync(): Boolean = runBlocking { isLoggedIn() }
    
    /**
     * 检查 token 是否过期
     * @return true 如果 token 已过期，false 如果 token 仍然有效
     */
    fun isTokenExpired(): Boolean {
        // A missing token counts as expired.
        val token = getAccessTokenSync() ?: return true
        
        try {
            // 解析JWT token
            val parts = token.split(".")
            // A JWT is header.payload.signature, so any other number of segments counts as
            // expired.
            if (parts.size != 3) return true
            
            // The payload is base64url without padding. Only exp is read; the signature is not
            // checked here.
            val payload = String(android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING))
            val json = org.json.JSONObject(payload)
            // getLong throws when exp is absent or not numeric, and the catch below treats that as
            // expired.
            val exp = json.getLong("exp") // 过期时间戳（秒）
            
            val currentTime = System.currentTimeMillis() / 1000
            // exp equal to the current second already counts as expired.
            return exp <= currentTime
        } catch (e: Exception) {
            return true // 解析失败视为过期
        }
    }
    
    /**
     * 检查 token 是否即将过期（剩余时间不足4小时）
     * @return true 如果 token 即将过期，false 如果 token 还有充足时间
     */
    fun isTokenExpiringSoon(): Boolean {
        val token = getAccessTokenSync() ?: return true
        
        try {
            // Same parsing as isTokenExpired, and any failure also answers true.
            val parts = token.split(".")
            if (parts.size != 3) return true
            
            val payload = String(android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING))
            val json = org.json.JSONObject(payload)
            val exp = json.getLong("exp")
            
            val currentTime = System.currentTimeMillis() / 1000
            // With now = 100,000, an exp of 114,400 leaves 14,400 and returns true, while 114,401
            // returns false. An already-expired token gives a negative gap and also returns true.
            return (exp - currentTime) <= REFRESH_THRESHOLD_SECONDS
        } catch (e: Exception) {
            return true
        }
    }
    
    /**
     * 获取登录状态的 Flow，用于观察认证状态变化
     */
    fun getAuthDataFlow() = UserPreferences.getIsLoggedIn(context)
    
    /**
     * 获取访问令牌 Flow，用于观察 token 变化
     */
    fun getAccessTokenFlow() = UserPreferences.getToken(context)
    
    /**
     * 获取用户信息 Flow，用于观察用户信息变化
     */
    fun getUserInfoFlow() = UserPreferences.getUserInfo(context)
    
    /**
     * 获取登录状态 Flow
     */
    fun getLoginStatusFlow() = UserPreferences.getIsLoggedIn(context)
}
