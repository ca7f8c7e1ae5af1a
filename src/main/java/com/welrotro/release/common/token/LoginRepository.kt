/*
 * Wraps each account operation (password or email-code login, token refresh, profile read and
 * update, logout, verification codes, registration, account deletion and daily check-in) in a call
 * to a login API that NetworkConfig builds anew for every call, and turns the HTTP response into a
 * Kotlin Result. A 2xx body is force-unwrapped, and a non-2xx code is mapped to a fixed message
 * per status. Any thrown exception becomes the failure itself. Local state lives in
 * UserPreferences: logins store tokens with expiry times, and refresh replaces both tokens.
 * Profile reads and updates cache user JSON, while logout and confirmed deletion clear it.
 */
package com.welrotro.release.common.token

import android.content.Context
import com.google.gson.Gson
import java.util.Date
import java.util.TimeZone

/**
 * The context goes to NetworkConfig for every API instance and to every UserPreferences and
 * AuthManager call; apart from the Gson instance the class holds no state of its own.
 */
class LoginRepository(private val context: Context) {
    
    /**
     * One Gson instance turns UserInfo into the JSON string that UserPreferences stores, and
     * getCurrentUserInfo parses that string back.
     */
    private val gson = Gson()
    
    /**
     * 登录
     */
    suspend fun login(username: String, password: String): Result<LoginResponse> {
        // Any exception thrown inside the try is returned as the failure rather than rethrown,
        // including the NullPointerException from a 2xx response with an empty body.
        return try {
            val api = NetworkConfig.createLoginApi(context)
            val response = api.login(username, password)
            
            if (response.isSuccessful) {
                // Tokens and expiry times are written before the profile request below, and that
                // write stays in place even if the profile step fails; the user-info argument is
                // null here, so this call saves no user JSON.
                val loginResponse = response.body()!!
                
                // 保存登录信息
                saveLoginInfo(loginResponse, null)
                
                // 登录后获取用户信息并保存到 AuthManager
                try {
                    // getUserProfile already turns errors into a failed Result, so through
                    // getOrNull a failed fetch leaves AuthManager untouched while the login still
                    // succeeds. It does not write the JSON cache that getUserInfo fills.
                    val userInfoResult = getUserProfile()
                    userInfoResult.getOrNull()?.let { userInfo ->
                        AuthManager.getInstance(context).updateUserInfo(userInfo)
                    }
                } catch (e: Exception) {
                    android.util.Log.w("LoginRepository", "登录后获取用户信息失败: ${e.message}")
                    // 获取用户信息失败不影响登录成功
                }
                
                Result.success(loginResponse)
            } else {
                // Only 401, 400 and 500 get fixed texts; any other non-2xx code, for example 403,
                // falls through to a message built from the HTTP reason phrase.
                val errorMessage = when (response.code()) {
                    401 -> "用户名或密码错误"
                    400 -> "请求参数错误"
                    500 -> "服务器内部错误"
                    else -> "登录失败: ${response.message()}"
                }
                // The failure carries only the message text; the status code itself is not kept in
                // the Result.
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 邮箱验证码登录
     */
    suspend fun loginWithEmail(email: String, verificationCode: String): Result<LoginResponse> {
        // Follows the same flow as login, with the email and code in place of the username and
        // password: tokens are stored first, then the profile is pushed to AuthManager.
        return try {
            val api = NetworkConfig.createLoginApi(context)
            val response = api.loginWithEmail(email, verificationCode)
            
            if (response.isSuccessful) {
                val loginResponse = response.body()!!
                
                // 保存登录信息
                saveLoginInfo(loginResponse, null)
                
                // 登录后获取用户信息并保存到 AuthManager
                try {
                    val userInfoResult = getUserProfile()
                    userInfoResult.getOrNull()?.let { userInfo ->
                        AuthManager.getInstance(context).updateUserInfo(userInfo)
                    }
                } catch (e: Exception) {
                    android.util.Log.w("LoginRepository", "邮箱登录后获取用户信息失败: ${e.message}")
                    // 获取用户信息失败不影响登录成功
                }
                
                Result.success(loginResponse)
            } else {
                val errorMessage = when (response.code()) {
                    401 -> "验证码错误或已过期"
                    400 -> "请求参数错误"
                    500 -> "服务器内部错误"
                    else -> "登录失败: ${response.message()}"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 刷新Token
     */
    suspend fun refreshToken(): Result<RefreshTokenResponse> {
        return try {
            // With no stored refresh token, the non-local return exits with a failure before any
            // API instance is built or any request is sent.
            val refreshToken = UserPreferences.getRefreshTokenSync(context)
                ?: return Result.failure(Exception("没有刷新Token"))
            
            val api = NetworkConfig.createLoginApi(context)
            val response = api.refreshToken(RefreshTokenRequest(refreshToken))
            
            if (response.isSuccessful) {
                val refreshResponse = response.body()!!
                
                // 更新Token
                UserPreferences.saveToken(context, refreshResponse.access_token)
                UserPreferences.saveRefreshToken(context, refreshResponse.refresh_token)
                
                Result.success(refreshResponse)
            } else {
                val errorMessage = when (response.code()) {
                    401 -> "刷新Token已过期，请重新登录"
                    400 -> "请求参数错误"
                    500 -> "服务器内部错误"
                    else -> "Token刷新失败: ${response.message()}"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 获取用户信息
     */
    suspend fun getUserInfo(): Result<UserInfo> {
        // getUserProfile calls the same endpoint, but a successful result here is also cached as
        // JSON, which getCurrentUserInfo reads back later.
        return try {
            val api = NetworkConfig.createLoginApi(context)
            val response = api.getUserInfo()
            
            if (response.isSuccessful) {
                val userInfo = response.body()!!
                
                // 保存用户信息
                val userInfoJson = gson.toJson(userInfo)
                UserPreferences.saveUserInfo(context, userInfoJson)
                
                Result.success(userInfo)
            } else {
                val errorMessage = when (response.code()) {
                    401 -> "Token已过期，请重新登录"
                    403 -> "没有权限访问用户信息"
                    500 -> "服务器内部错误"
                    else -> "获取用户信息失败: ${response.message()}"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 登出
     */
    suspend fun logout(): Result<Boolean> {
        // Local login data is cleared once the server call returns, whatever its status, and again
        // in the catch when the call throws. The device is therefore logged out locally either
        // way, and only the Result says whether the server side succeeded.
        return try {
            val api = NetworkConfig.createLoginApi(context)
            val response = api.logout()
            
            // 清除本地登录信息
            UserPreferences.clearLoginInfo(context)
            
            if (response.isSuccessful) {
                Result.success(true)
            } else {
                // Each failure text states that local data was cleared, which the line above has
                // already done by the time these messages are built.
                val errorMessage = when (response.code()) {
                    401 -> "Token已过期，已清除本地登录信息"
                    500 -> "服务器登出失败，已清除本地登录信息"
                    else -> "登出失败: ${response.message()}，已清除本地登录信息"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            // 出错时，仍然清除本地登录信息
            UserPreferences.clearLoginInfo(context)
            Result.failure(e)
        }
    }
    
    /**
     * 检查是否已登录
     */
    suspend fun isLoggedIn(): Boolean {
        // These getters read straight from UserPreferences with no network call, so they reflect
        // only what the last login, refresh or profile save stored.
        return UserPreferences.getIsLoggedInSync(context)
    }
    
    /**
     * 获取当前Token
     */
    suspend fun getCurrentToken(): String? {
        return UserPreferences.getTokenSync(context)
    }
    
    /**
     * 获取当前刷新Token
     */
    suspend fun getCurrentRefreshToken(): String? {
        return UserPreferences.getRefreshTokenSync(context)
    }
    
    /**
     * 获取当前用户信息
     */
    suspend fun getCurrentUserInfo(): UserInfo? {
        // A missing entry and JSON that Gson cannot parse as UserInfo both yield null, so callers
        // cannot tell the two cases apart.
        val userInfoJson = UserPreferences.getUserInfoSync(context)
        return if (userInfoJson != null) {
            try {
                gson.fromJson(userInfoJson, UserInfo::class.java)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    }
    
    /**
     * 保存登录信息
     */
    private suspend fun saveLoginInfo(loginResponse: LoginResponse, userInfo: UserInfo?) {
        // Both callers in this class pass null as userInfo, so for them this is null and no user
        // JSON is stored.
        val userInfoJson = userInfo?.let { gson.toJson(it) }
        
        // 计算过期时间
        val currentTime = System.currentTimeMillis() / 1000
        val expiresAt = currentTime + loginResponse.expires_in
        val refreshExpiresAt = System.currentTimeMillis() / 1000 + loginResponse.refresh_expires_in
        
        UserPreferences.saveLoginInfo(
            context = context,
            token = loginResponse.access_token,
            refreshToken = loginResponse.refresh_token,
            userInfo = userInfoJson,
            expiresAt = expiresAt,
            refreshExpiresAt = refreshExpiresAt
        )
    }
    
    /**
     * 清除登录信息
     */
    suspend fun clearLoginInfo() {
        // Performs the same local clear as logout, but without telling the server.
        UserPreferences.clearLoginInfo(context)
    }
    
    /**
     * 获取用户资料
     */
    suspend fun getUserProfile(): Result<UserInfo> {
        // Returns the fetched profile without caching it; login and loginWithEmail rely on it
        // returning a failure instead of throwing.
        return try {
            val api = NetworkConfig.createLoginApi(context)
            val response = api.getUserInfo()
            
            if (response.isSuccessful) {
                val userInfo = response.body()!!
                Result.success(userInfo)
            } else {
                val errorMessage = when (response.code()) {
                    401 -> "Token已过期，请重新登录"
                    403 -> "没有权限访问用户资料"
                    500 -> "服务器内部错误"
                    else -> "获取用户资料失败: ${response.message()}"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 修改密码
     */
    suspend fun changePassword(token: String, password: String, emailCode: String): Result<Boolean> {
        return try {
            val api = NetworkConfig.createLoginApi(context)
            val response = api.changePassword(password, emailCode)
            
            if (response.isSuccessful) {
                val changePasswordResponse = response.body()!!
                // A 2xx response still yields success(false) when the body's success flag is
                // false, so callers must check the value as well as isSuccess.
                Result.success(changePasswordResponse.success)
            } else {
                val errorMessage = when (response.code()) {
                    400 -> "请求参数错误"
                    401 -> "Token已过期，请重新登录"
                    403 -> "验证码错误"
                    500 -> "服务器内部错误"
                    else -> "修改密码失败: ${response.message()}"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 发送修改邮箱验证码
     */
    suspend fun sendUpdateEmailCode(token: String): Result<Boolean> {
        return try {
            val api = NetworkConfig.createLoginApi(context)
            val response = api.sendUpdateEmailCode()
            
            if (response.isSuccessful) {
                val updateEmailCodeResponse = response.body()!!
                Result.success(updateEmailCodeResponse.success)
            } else {
                val errorMessage = when (response.code()) {
                    401 -> "Token已过期，请重新登录"
                    // 429 marks codes requested too often; as with the other code senders, the
                    // returned Boolean is the body's success flag, not just the HTTP status.
                    429 -> "发送验证码过于频繁，请稍后再试"
                    500 -> "服务器内部错误"
                    else -> "发送验证码失败: ${response.message()}"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 发送修改密码验证码
     */
    suspend fun sendChangePasswordCode(token: String): Result<Boolean> {
        return try {
            val api = NetworkConfig.createLoginApi(context)
            val response = api.sendChangePasswordCode()
            
            if (response.isSuccessful) {
                val changePasswordCodeResponse = response.body()!!
                Result.success(changePasswordCodeResponse.success)
            } else {
                val errorMessage = when (response.code()) {
                    401 -> "Token已过期，请重新登录"
                    429 -> "发送验证码过于频繁，请稍后再试"
                    500 -> "服务器内部错误"
                    else -> "发送验证码失败: ${response.message()}"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 发送删除验证码
     */
    suspend fun sendDeleteCode(token: String, email: String): Result<Boolean> {
        return try {
            val api = NetworkConfig.createLoginApi(context)
            val response = api.sendDeleteCode(email)
            
            if (response.isSuccessful) {
                val deleteCodeResponse = response.body()!!
                Result.success(deleteCodeResponse.success)
            } else {
                val errorMessage = when (response.code()) {
                    400 -> "邮箱地址错误"
                    401 -> "Token已过期，请重新登录"
                    429 -> "发送验证码过于频繁，请稍后再试"
                    500 -> "服务器内部错误"
                    else -> "发送验证码失败: ${response.message()}"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 删除账号
     */
    suspend fun deleteAccount(token: String, password: String, email: String, emailCode: String): Result<Boolean> {
        return try {
            val api = NetworkConfig.createLoginApi(context)
            val response = api.deleteAccount(password, email, emailCode)
            
            if (response.isSuccessful) {
                val deleteAccountResponse = response.body()!!
                // Local login data is cleared only when the server confirms deletion; a 2xx with a
                // false flag keeps the user logged in locally and returns success(false).
                if (deleteAccountResponse.success) {
                    // 删除成功后清除本地登录信息
                    UserPreferences.clearLoginInfo(context)
                }
                Result.success(deleteAccountResponse.success)
            } else {
                val errorMessage = when (response.code()) {
                    400 -> "请求参数错误"
                    401 -> "Token已过期，请重新登录"
                    403 -> "密码或验证码错误"
                    500 -> "服务器内部错误"
                    else -> "删除账号失败: ${response.message()}"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 更新用户资料
     */
    suspend fun updateUserProfile(
        token: String,
        nickname: String? = null,
        bio: String? = null,
        gender: String? = null,
        birthday: String? = null,
        location: String? = null,
        occupation: String? = null,
        school: String? = null,
        phone: String? = null
    ): Result<UserInfo> {
        return try {
            val api = NetworkConfig.createLoginApi(context)
            // Every profile field defaults to null, and nulls are passed on to the API as they
            // are.
            val response = api.updateUserProfile(
                nickname = nickname,
                bio = bio,
                gender = gender,
                birthday = birthday,
                location = location,
                occupation = occupation,
                school = school,
                phone = phone
            )
            
            if (response.isSuccessful) {
                val userInfo = response.body()!!
                
                // 保存更新后的用户信息
                val userInfoJson = gson.toJson(userInfo)
                // The returned profile replaces the cached user JSON, in the same way as
                // getUserInfo.
                UserPreferences.saveUserInfo(context, userInfoJson)
                
                Result.success(userInfo)
            } else {
                val errorMessage = when (response.code()) {
                    400 -> "请求参数错误"
                    401 -> "Token已过期，请重新登录"
                    500 -> "服务器内部错误"
                    else -> "更新用户资料失败: ${response.message()}"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 发送注册验证码
     */
    suspend fun sendRegisterCode(email: String): Result<Boolean> {
        return try {
            val api = NetworkConfig.createLoginApi(context)
            val response = api.sendRegisterCode(email)
            
            if (response.isSuccessful) {
                val registerResponse = response.body()!!
                Result.success(registerResponse.success)
            } else {
                val errorMessage = when (response.code()) {
                    400 -> "邮箱地址格式错误"
                    // For registration codes, 409 is reported as an email that is already
                    // registered.
                    409 -> "邮箱已被注册"
                    429 -> "发送验证码过于频繁，请稍后再试"
                    500 -> "服务器内部错误"
                    else -> "发送验证码失败: ${response.message()}"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 发送登录验证码
     */
    suspend fun sendLoginCode(email: String): Result<Boolean> {
        return try {
            val api = NetworkConfig.createLoginApi(context)
            val response = api.sendLoginCode(email)

            if (response.isSuccessful) {
                Result.success(response.body()!!.success)
            } else {
                val errorMessage = when (response.code()) {
                    400 -> "邮箱地址格式错误"
                    // A 404 means no account has this email, so no code is sent.
                    404 -> "该邮箱未注册"
                    429 -> "发送验证码过于频繁，请稍后再试"
                    500 -> "服务器内部错误"
                    else -> "发送验证码失败: ${response.message()}"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 注册
     */
    suspend fun register(
        username: String,
        email: String,
        password: String,
        verificationCode: String
    ): Result<RegisterResponse> {
        return try {
            val api = NetworkConfig.createLoginApi(context)
            // Returns the response as is and stores no tokens, so this call does not leave the
            // user logged in locally.
            val response = api.register(username, email, password, verificationCode)
            
            if (response.isSuccessful) {
                val registerResponse = response.body()!!
                Result.success(registerResponse)
            } else {
                val errorMessage = when (response.code()) {
                    400 -> "请求参数错误"
                    409 -> "用户名或邮箱已被注册"
                    403 -> "验证码错误或已过期"
                    500 -> "服务器内部错误"
                    else -> "注册失败: ${response.message()}"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 每日签到
     */
    suspend fun checkin(): Result<CheckinResponse> {
        return try {
            // 获取设备时区字符串，格式：+HH:MM 或 -HH:MM
            val timeZone = TimeZone.getDefault()
            val currentTime = System.currentTimeMillis()
            // getOffset is taken at the current instant, so any daylight-saving shift now in
            // effect is included. For UTC+5:30 the offset is 19,800,000 ms, which gives hours 5
            // and a remainder of 1,800,000 ms, so minutes is 30 and the string is "+05:30".
            val offset = timeZone.getOffset(currentTime)
            val hours = offset / (1000 * 60 * 60)
            // Integer division truncates toward zero and the remainder keeps the sign, hence the
            // abs. For UTC−3:30 the offset of −12,600,000 gives hours −3 and minutes 30, which is
            // formatted as "-03:30".
            val minutes = Math.abs(offset % (1000 * 60 * 60)) / (1000 * 60)
            val timeZoneString = if (hours >= 0) {
                String.format("+%02d:%02d", hours, minutes)
            } else {
                String.format("-%02d:%02d", -hours, minutes)
            }
            
            // Debug logging of the zone id, the raw offset and its parts, and the string sent to
            // the server.
            android.util.Log.d("LoginRepository", "=== 签到时区调试 ===")
            android.util.Log.d("LoginRepository", "设备时区ID: ${timeZone.id}")
            android.util.Log.d("LoginRepository", "时区偏移毫秒: $offset")
            android.util.Log.d("LoginRepository", "时区偏移小时: $hours")
            android.util.Log.d("LoginRepository", "时区偏移分钟: $minutes")
            android.util.Log.d("LoginRepository", "发送的时区字符串: $timeZoneString")
            android.util.Log.d("LoginRepository", "当前设备时间: ${Date()}")
            android.util.Log.d("LoginRepository", "==================")
            
            val api = NetworkConfig.createLoginApi(context)
            val response = api.checkin(timeZoneString)
            
            if (response.isSuccessful) {
                val checkinResponse = response.body()!!
                Result.success(checkinResponse)
            } else {
                // This endpoint reports an already completed check-in as 400, so that code gets a
                // specific message instead of a generic parameter error.
                val errorMessage = when (response.code()) {
                    400 -> "今天已经签到过了"
                    401 -> "请先登录"
                    404 -> "用户不存在"
                    500 -> "服务器内部错误"
                    else -> "签到失败: ${response.message()}"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
