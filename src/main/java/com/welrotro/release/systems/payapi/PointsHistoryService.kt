/*
 * Fetches one page of the signed-in user's points history over HTTP and turns the JSON reply into
 * PointsHistoryItem objects. getPointsHistory first reads the access token. It then builds the
 * device's current UTC offset as a "+HH:MM" string and sends it with page and limit as query
 * parameters. It parses the "data" array only when "success" is true. A missing token, an HTTP
 * error, a server failure message or a thrown exception all come back as a Result failure instead
 * of being thrown.
 */
package com.welrotro.release.systems.payapi

import com.welrotro.release.common.ConfigUtils
import com.welrotro.release.common.network.MyApplication
import com.welrotro.release.common.token.AuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PointsHistoryService {

    /**
     * One client per service instance, reused by every call made through it.
     */
    private val client = OkHttpClient()
    private fun getBaseUrl(): String = ConfigUtils.getServerBaseUrl(MyApplication.getInstance())

    /**
     * Runs on the IO dispatcher because the token lookup and the HTTP call both block, so callers
     * may invoke it from the main thread.
     */
    suspend fun getPointsHistory(page: Int = 1, limit: Int = 20): Result<List<PointsHistoryItem>> {
        return withContext(Dispatchers.IO) {
            try {
                val token = AuthManager.getInstance(MyApplication.getInstance()).getAccessTokenSync()
                // A null or empty token stops here, before any request is sent.
                if (token.isNullOrEmpty()) {
                    return@withContext Result.failure(Exception("用户未登录"))
                }

                // 获取设备当前时区并转换为UTC偏移量字符串
                val timeZone = java.util.TimeZone.getDefault()
                // Offset in milliseconds for the current instant, so it already includes daylight
                // saving when that is in effect.
                val offset = timeZone.getOffset(System.currentTimeMillis())
                // Integer division truncates toward zero, so -19,800,000 ms gives -5 hours.
                val offsetHours = offset / (1000 * 60 * 60)
                // The remainder keeps the sign of the offset, hence abs: -19,800,000 % 3,600,000
                // is -1,800,000, which gives 30 minutes and the string "-05:30".
                val offsetMinutes = kotlin.math.abs((offset % (1000 * 60 * 60)) / (1000 * 60))
                val timezoneString = if (offsetHours >= 0) {
                    String.format("+%02d:%02d", offsetHours, offsetMinutes)
                } else {
                    String.format("-%02d:%02d", -offsetHours, offsetMinutes)
                }
                
                // 🔍 添加时区调试日志
                android.util.Log.d("PointsHistoryService", "=== 积分历史时区调试 ===")
                android.util.Log.d("PointsHistoryService", "设备时区ID: ${timeZone.id}")
                android.util.Log.d("PointsHistoryService", "发送的时区字符串: $timezoneString")
                android.util.Log.d("PointsHistoryService", "当前设备时间: ${java.util.Date()}")
                android.util.Log.d("PointsHistoryService", "==================")
                
                // URL编码时区字符串中的加号
                val encodedTimezone = java.net.URLEncoder.encode(timezoneString, "UTF-8")
                
                // The encoded offset, e.g. "%2B08%3A00" for "+08:00", keeps the plus sign from
                // being read as a space in the query.
                val request = Request.Builder()
                    .url("${getBaseUrl()}/user/points/history?page=$page&limit=$limit&timezone=$encodedTimezone")
                    .addHeader("Authorization", "Bearer $token")
                    .build()

                // Synchronous call; network errors throw and end in the catch below.
                val response = client.newCall(request).execute()

                if (!response.isSuccessful) {
                    // Closed here because the body is never read on this path.
                    response.close()
                    return@withContext Result.failure(Exception("请求失败: ${response.code}"))
                }

                // string() reads and closes the body. An empty body becomes "", and JSONObject
                // then throws, which yields a failure.
                val jsonStr = response.body?.string() ?: ""
                val jsonResponse = JSONObject(jsonStr)

                // A missing "success" key throws JSONException, which the catch also turns into a
                // failure.
                if (jsonResponse.getBoolean("success")) {
                    val dataArray = jsonResponse.getJSONArray("data")
                    val historyList = mutableListOf<PointsHistoryItem>()

                    // An empty array gives a successful empty list. An item missing any required
                    // key throws and fails the whole page.
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        historyList.add(
                            PointsHistoryItem(
                                id = item.getInt("id"),
                                change_type = item.getString("change_type"),
                                amount = item.getInt("amount"),
                                balance_before = item.getInt("balance_before"),
                                balance_after = item.getInt("balance_after"),
                                reason = item.getString("reason"),
                                related_id = if (item.isNull("related_id")) null else item.getInt("related_id"),
                                created_at = item.getString("created_at")
                            )
                        )
                    }
                    Result.success(historyList)
                } else {
                    // The server's "message" becomes the exception text returned to the caller.
                    Result.failure(Exception(jsonResponse.getString("message")))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }
}
