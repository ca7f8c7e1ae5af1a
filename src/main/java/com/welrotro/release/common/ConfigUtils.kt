/*
 * Reads string values from the application's manifest meta-data and returns an empty string when
 * the key is absent or the lookup throws, so callers never receive null. The server base URL is
 * the only value with trailing slashes trimmed; every other value is returned exactly as stored.
 */
package com.welrotro.release.common

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle

object ConfigUtils {
    fun getServerBaseUrl(context: Context): String {
        return try {
            val packageManager: PackageManager = context.packageManager
            val packageName: String = context.packageName
            val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
            // This is declared non-null, so a manifest without any meta-data throws here, and the
            // catch turns that into an empty string.
            val metaData: Bundle = applicationInfo.metaData
            // Without its trailing "/", so that callers can append "/path".
            metaData.getString("server_base_url")?.trimEnd('/') ?: ""
        } catch (e: Exception) {
            // Every failure, such as an unknown package or a missing bundle, is printed and then
            // reduced to an empty string.
            e.printStackTrace()
            ""
        }
    }

    fun getBaiduMapApiKey(context: Context): String {
        return try {
            val packageManager: PackageManager = context.packageManager
            val packageName: String = context.packageName
            val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
            val metaData: Bundle = applicationInfo.metaData
            metaData.getString("com.baidu.lbsyun.API_KEY") ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * These three getters delegate to readMetaData, which uses a safe call, so missing meta-data
     * yields an empty string without an exception.
     */
    fun getPaymentBaseUrl(context: Context): String = readMetaData(context, "payment_base_url")

    fun getIpswBaseUrl(context: Context): String = readMetaData(context, "ipsw_base_url")

    fun getIpswVideoUrl(context: Context): String = readMetaData(context, "ipsw_video_url")

    private fun readMetaData(context: Context, key: String): String {
        return try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(key) ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
