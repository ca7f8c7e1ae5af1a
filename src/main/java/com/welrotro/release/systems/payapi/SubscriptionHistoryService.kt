/*
 * Fetches the signed-in user's subscription history and cancels pending orders over HTTP against
 * the configured server base URL. Both suspend functions switch to the IO dispatcher and read the
 * access token synchronously. They send that token as a Bearer header and report every outcome,
 * including thrown errors, as a Result instead of throwing. The history call also sends the
 * device's current UTC offset and maps a JSON array into SubscriptionHistoryItem objects, while
 * cancellation posts a form and reads a success flag.
 */
package com.welrotro.release.systems.payapi

import com.welrotro.release.common.ConfigUtils
import com.welrotro.release.common.network.MyApplication
import com.welrotro.release.common.token.AuthManager
import java.net.URLEncoder
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 订阅历史服务
 */
class SubscriptionHistoryService {
    /**
     * One client per service instance, shared by both requests so they reuse its connection pool.
     */
    private val client = OkHttpClient()

    private fun getBaseUrl(): String {
        return ConfigUtils.getServerBaseUrl(MyApplication.getInstance())
    }
    
    /**
     * 获取用户订阅历史
     * @return 订阅历史列表
     */
    suspend fun getSubscriptionHistory(): Result<List<SubscriptionHistoryItem>> = withContext(Dispatchers.IO) {
        try {
            // 获取访问令牌（不含 Bearer 前缀）
            val authHeader = AuthManager.getInstance(MyApplication.getInstance()).getAccessTokenSync()
            // A null or empty token fails immediately, before any network call is made.
            if (authHeader.isNullOrEmpty()) {
                return@withContext Result.failure(Exception("用户未登录"))
            }

            // 获取设备时区偏移
            val timeZone = TimeZone.getDefault()
            val offsetMillis = timeZone.getOffset(System.currentTimeMillis())
            // Integer division truncates toward zero: a +05:30 zone gives 19800000 ms, so 5 hours,
            // and a -03:30 zone gives -12600000 ms, so -3 hours.
            val offsetHours = offsetMillis / 3600000
            // The remainder keeps the sign of the offset, so it is made positive: -12600000 %
            // 3600000 is -1800000, which becomes 30 minutes.
            val offsetMinutes = (Math.abs(offsetMillis % 3600000) / 60000)
            val timezone = if (offsetHours >= 0) {
                "+%02d:%02d".format(offsetHours, offsetMinutes)
            } else {
                "-%02d:%02d".format(-offsetHours, offsetMinutes)
            }
            // Encoded so that a leading '+' reaches the server as %2B instead of being decoded as
            // a space.
            val encodedTimezone = URLEncoder.encode(timezone, "UTF-8")

            val request = Request.Builder()
                .url("${getBaseUrl()}/subscription/history?timezone=$encodedTimezone")
                .addHeader("Authorization", "Bearer $authHeader")
                .build()

            // execute() blocks the thread, which is why the work runs on Dispatchers.IO.
            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                // Closed here because the body is never read on this path; on success, string()
                // reads the body and releases the response.
                response.close()
                return@withContext Result.failure(Exception("请求失败: ${response.code}"))
            }

            val responseBody = response.body?.string() ?: ""
            // A missing body becomes an empty string, which JSONArray rejects with an exception
            // that the catch turns into a failure.
            val jsonArray = JSONArray(responseBody)
            val items = mutableListOf<SubscriptionHistoryItem>()
            
            for (i in 0 until jsonArray.length()) {
                // getInt, getString and the other get calls throw on a missing key, so one
                // malformed record fails the whole list; isNull is true for both a JSON null and
                // an absent key.
                val obj = jsonArray.getJSONObject(i)
                items.add(
                    SubscriptionHistoryItem(
                        id = obj.getInt("id"),
                        plan_type = obj.getString("plan_type"),
                        status = obj.getString("status"),
                        start_date = obj.getString("start_date"),
                        end_date = if (obj.isNull("end_date")) null else obj.getString("end_date"),
                        created_at = obj.getString("created_at"),
                        payment_type = obj.getString("payment_type"),
                        amount = obj.getDouble("amount"),
                        order_id = if (obj.isNull("order_id")) null else obj.getString("order_id"),
                        out_trade_no = if (obj.isNull("out_trade_no")) null else obj.getString("out_trade_no"),
                        subject = if (obj.isNull("subject")) null else obj.getString("subject"),
                        user_id = obj.getInt("user_id"),
                        days_remaining = if (obj.isNull("days_remaining")) null else obj.getInt("days_remaining"),
                        is_active = obj.getBoolean("is_active"),
                        record_type = obj.getString("record_type")
                    )
                )
            }
            
            Result.success(items)
        } catch (e: Exception) {
            // Network, HTTP and JSON parsing errors all end up here as a failed Result.
            Result.failure(e)
        }
    }
    
    /**
     * 取消待支付订单
     * @param purchaseId 购买记录 ID
     * @return 是否成功取消
     */
    suspend fun cancelPendingOrder(purchaseId: Int): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // 获取访问令牌（不含 Bearer 前缀）
            val authHeader = AuthManager.getInstance(MyApplication.getInstance()).getAccessTokenSync()
            if (authHeader.isNullOrEmpty()) {
                return@withContext Result.failure(Exception("用户未登录"))
            }

            val requestBody = FormBody.Builder()
                .add("purchase_id", purchaseId.toString())
                .build()

            val request = Request.Builder()
                .url("${getBaseUrl()}/purchase/cancel")
                .post(requestBody)
                .addHeader("Authorization", "Bearer $authHeader")
                .build()
            
            val response = client.newCall(request).execute()
            
            if (!response.isSuccessful) {
                response.close()
                return@withContext Result.failure(Exception("请求失败: ${response.code}"))
            }
            
            val responseBody = response.body?.string() ?: ""
            val jsonObject = JSONObject(responseBody)
            // Both keys are required even when the order is cancelled; a missing key throws and
            // becomes a failure.
            val success = jsonObject.getBoolean("success")
            val message = jsonObject.getString("message")
            
            if (success) {
                Result.success(true)
            } else {
                // The server's message becomes the text of the failure's exception.
                Result.failure(Exception(message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
