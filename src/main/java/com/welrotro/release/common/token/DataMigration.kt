/*
 * Copies sign-in data from the "auth_prefs" SharedPreferences file into UserPreferences once,
 * guarded by a flag stored in that same file. needsMigration and getMigrationStatus judge state
 * from the flag and either token key; migrateData checks needsMigration, copies each value, then
 * sets the flag. cleanupOldData clears the whole file, flag included, so it must come after a
 * successful migrateData or the old tokens are lost. Blocking preference work in the suspend
 * methods runs on Dispatchers.IO.
 */
package com.welrotro.release.common.token

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 数据迁移工具
 * 负责迁移和清理旧版本的SharedPreferences数据
 */
class DataMigration(private val context: Context) {
    
    /**
     * Opened once at construction and shared by every method; MODE_PRIVATE keeps the file to this
     * app.
     */
    private val oldPrefs: SharedPreferences = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
    
    // 迁移标志，避免重复迁移
    private val migrationKey = "data_migrated_v2"
    
    /**
     * 检查是否需要数据迁移
     */
    suspend fun needsMigration(): Boolean = withContext(Dispatchers.IO) {
        val hasMigrated = oldPrefs.getBoolean(migrationKey, false)
        val hasOldData = oldPrefs.contains("access_token") || oldPrefs.contains("refresh_token")
        
        // True only when a token key exists and the flag is unset, so leftover user info without
        // tokens never triggers a copy.
        return@withContext hasOldData && !hasMigrated
    }
    
    /**
     * 迁移数据到UserPreferences
     */
    suspend fun migrateData(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // Already migrated or nothing present counts as success, so migrateData can be called
            // repeatedly.
            if (!needsMigration()) {
                return@withContext Result.success(true)
            }
            
            // 迁移访问令牌
            val accessToken = oldPrefs.getString("access_token", null)
            if (accessToken != null) {
                UserPreferences.saveToken(context, accessToken)
            }
            
            // 迁移刷新令牌
            val refreshToken = oldPrefs.getString("refresh_token", null)
            if (refreshToken != null) {
                UserPreferences.saveRefreshToken(context, refreshToken)
            }
            
            // 迁移用户信息
            val userInfo = oldPrefs.getString("user_info", null)
            if (userInfo != null) {
                UserPreferences.saveUserInfo(context, userInfo)
            }
            
            // 迁移登录状态
            val isLoggedIn = oldPrefs.getBoolean("is_logged_in", false)
            // Written unconditionally, so a missing key becomes false in UserPreferences.
            UserPreferences.setLoggedIn(context, isLoggedIn)
            
            // 迁移Token过期时间
            val tokenExpires = oldPrefs.getLong("token_expires", 0L)
            // Zero is the default for a missing key, so only positive stored times are copied.
            if (tokenExpires > 0) {
                UserPreferences.saveTokenExpires(context, tokenExpires)
            }
            
            // 迁移刷新Token过期时间
            val refreshTokenExpires = oldPrefs.getLong("refresh_token_expires", 0L)
            if (refreshTokenExpires > 0) {
                UserPreferences.saveRefreshTokenExpires(context, refreshTokenExpires)
            }
            
            // 标记迁移完成
            oldPrefs.edit().putBoolean(migrationKey, true).apply()
            
            Result.success(true)
        } catch (e: Exception) {
            // An exception leaves the flag unset, so the next call copies everything again.
            Result.failure(e)
        }
    }
    
    /**
     * 清理旧数据
     */
    suspend fun cleanupOldData(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // 删除所有旧的认证相关数据
            oldPrefs.edit().clear().apply()
            
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 获取迁移状态
     */
    fun getMigrationStatus(): MigrationStatus {
        val hasMigrated = oldPrefs.getBoolean(migrationKey, false)
        val hasOldData = oldPrefs.contains("access_token") || oldPrefs.contains("refresh_token")
        
        return when {
            // The flag is checked first, so COMPLETED wins even while old tokens remain; after
            // cleanupOldData this reports NOT_NEEDED.
            hasMigrated -> MigrationStatus.COMPLETED
            hasOldData -> MigrationStatus.PENDING
            else -> MigrationStatus.NOT_NEEDED
        }
    }
}
