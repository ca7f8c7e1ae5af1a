/*
 * Stores login state in a Preferences DataStore. Writes suspend and run on the IO dispatcher
 * through the private write helper. Reads are Flows that emit again on every change, and the Sync
 * variants take only the current value. saveLoginInfo writes every field in one edit, so readers
 * never see half of a login.
 */
package com.welrotro.release.common.token

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * The delegate gives one DataStore for the file user_prefs per process, shared by every Context
 * passed to these functions.
 */
private val Context.userDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_prefs")

/**
 * 登录信息存储（DataStore）
 * 保存 token、刷新 token、用户信息 JSON、登录标志以及两个 token 的过期时间（秒）
 */
object UserPreferences {

    private val TOKEN = stringPreferencesKey("access_token")
    private val REFRESH_TOKEN = stringPreferencesKey("refresh_token")
    private val USER_INFO = stringPreferencesKey("user_info")
    private val IS_LOGGED_IN = booleanPreferencesKey("is_logged_in")
    private val TOKEN_EXPIRES = longPreferencesKey("token_expires")
    private val REFRESH_TOKEN_EXPIRES = longPreferencesKey("refresh_token_expires")

    /**
     * 保存登录信息，并标记为已登录
     */
    suspend fun saveLoginInfo(
        context: Context,
        token: String,
        refreshToken: String,
        userInfo: String?,
        expiresAt: Long,
        refreshExpiresAt: Long
    ) {
        context.write { prefs ->
            prefs[TOKEN] = token
            prefs[REFRESH_TOKEN] = refreshToken
            // A null userInfo removes the stored value, so an earlier account's info does not
            // linger.
            if (userInfo != null) prefs[USER_INFO] = userInfo else prefs.remove(USER_INFO)
            prefs[IS_LOGGED_IN] = true
            prefs[TOKEN_EXPIRES] = expiresAt
            prefs[REFRESH_TOKEN_EXPIRES] = refreshExpiresAt
        }
    }

    suspend fun saveToken(context: Context, token: String) {
        context.write { it[TOKEN] = token }
    }

    suspend fun saveRefreshToken(context: Context, refreshToken: String) {
        context.write { it[REFRESH_TOKEN] = refreshToken }
    }

    suspend fun saveUserInfo(context: Context, userInfo: String) {
        context.write { it[USER_INFO] = userInfo }
    }

    suspend fun setLoggedIn(context: Context, isLoggedIn: Boolean) {
        context.write { it[IS_LOGGED_IN] = isLoggedIn }
    }

    suspend fun saveTokenExpires(context: Context, expiresAt: Long) {
        context.write { it[TOKEN_EXPIRES] = expiresAt }
    }

    suspend fun saveRefreshTokenExpires(context: Context, expiresAt: Long) {
        context.write { it[REFRESH_TOKEN_EXPIRES] = expiresAt }
    }

    /**
     * 清除全部登录信息
     */
    suspend fun clearLoginInfo(context: Context) {
        // Clearing removes every key, so getIsLoggedIn falls back to false and the token reads
        // return null.
        context.write { it.clear() }
    }

    /**
     * DataStore runs an edit's block in the caller's context: on the IO threads, so that a write
     * started from the main thread never waits on a main thread that a blocking read holds.
     */
    private suspend fun Context.write(block: suspend (MutablePreferences) -> Unit) {
        withContext(Dispatchers.IO) { userDataStore.edit(block) }
    }

    // Absent keys map to null. Each collector receives the stored value first, then every change.
    fun getToken(context: Context): Flow<String?> = context.userDataStore.data.map { it[TOKEN] }

    fun getUserInfo(context: Context): Flow<String?> = context.userDataStore.data.map { it[USER_INFO] }

    // An absent flag reads as not logged in.
    fun getIsLoggedIn(context: Context): Flow<Boolean> =
        context.userDataStore.data.map { it[IS_LOGGED_IN] ?: false }

    // first() returns the current stored value and then stops collecting.
    suspend fun getTokenSync(context: Context): String? = getToken(context).first()

    // The refresh token has no Flow accessor and is read straight from the store.
    suspend fun getRefreshTokenSync(context: Context): String? =
        context.userDataStore.data.map { it[REFRESH_TOKEN] }.first()

    suspend fun getUserInfoSync(context: Context): String? = getUserInfo(context).first()

    suspend fun getIsLoggedInSync(context: Context): Boolean = getIsLoggedIn(context).first()
}
