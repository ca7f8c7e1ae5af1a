/*
 * Uploads an avatar image to the server as a multipart POST and reports the outcome through the
 * activity's callbacks. The steps run in order: check the file, read the access token, build a new
 * OkHttpClient and the request, send it with a bearer token, then parse the JSON reply for
 * avatar_url. A successful upload also updates the locally stored user info. Each callback is
 * switched onto Dispatchers.Main. The call uses execute(), which blocks the calling thread, and
 * the function does not change dispatcher before it.
 */
package com.welrotro.release.ui.home

import com.welrotro.release.common.ConfigUtils
import com.welrotro.release.common.token.AuthManager
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 使用OkHttp直接上传头像
 */
internal suspend fun AccountCenterActivity.uploadAvatarWithOkHttp(file: File?) {
    try {
        println("=== OkHttp头像上传开始 ===")
        println("文件是否为null: ${file == null}")
        // A null file returns before any token lookup or network work is done.
        if (file == null) {
            println("错误: 文件为null")
            withContext(Dispatchers.Main) { onNullFile() }
            return
        }
        println("文件路径: ${file.absolutePath}")
        println("文件大小: ${file.length()} bytes")
        println("文件是否存在: ${file.exists()}")
        println("文件可读: ${file.canRead()}")
        // 2. 获取token
        val authManager = AuthManager.getInstance(this)
        val token = authManager.getAccessToken()
        // With no stored access token, no request is built or sent.
        if (token == null) {
            println("错误: 用户未登录")
            withContext(Dispatchers.Main) { onNotLoggedIn() }
            return
        }
        println("Token获取成功")
        println("Token长度: ${token.length}")
        // 3. 创建OkHttp客户端
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
        println("OkHttpClient创建成功")
        // 4. 构建multipart请求体
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody("image/*".toMediaType()))
            .build()
        println("MultipartBody创建成功")
        // 5. 构建请求
        val baseUrl = ConfigUtils.getServerBaseUrl(this@uploadAvatarWithOkHttp)
        println("获取到baseUrl: $baseUrl")
        // The URL is the configured base with /upload-avatar appended, so a base ending in a slash
        // produces a double slash.
        val url = "$baseUrl/upload-avatar"
        println("完整URL: $url")
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .post(requestBody)
            .build()
        println("Request构建成功")
        println("开始发送请求到: $url")
        // 6. 执行请求
        val response = client.newCall(request).execute()
        println("响应状态码: ${response.code}")
        println("响应消息: ${response.message}")
        if (response.isSuccessful) {
            // string() reads the whole body. A null or empty body makes Gson return null, so the
            // non-null Map cast throws and the catch block handles it.
            val responseBody = response.body?.string()
            println("响应内容: $responseBody")
            // 7. 解析响应
            val gson = Gson()
            @Suppress("UNCHECKED_CAST")
            val result = gson.fromJson(responseBody, Map::class.java) as Map<String, Any>
            // The value is null when the key is missing or is not a string, and that leads to
            // onAvatarUrlMissing.
            val newAvatarUrl = result["avatar_url"] as? String
            if (newAvatarUrl != null) {
                // 更新本地存储的用户信息
                val currentUser = authManager.getUserInfo()
                // With no cached user, the local copy stays unchanged, but the success callback
                // still runs.
                if (currentUser != null) {
                    val localUpdatedUser = currentUser.copy(avatar_url = newAvatarUrl)
                    authManager.updateUserInfo(localUpdatedUser)
                }
                // 在主线程显示成功消息
                withContext(Dispatchers.Main) { onAvatarUploaded() }
                println("=== 头像上传成功 ===")
            } else {
                withContext(Dispatchers.Main) { onAvatarUrlMissing() }
            }
        } else {
            // The error body is only logged. onUploadFailed receives the Response object itself.
            val errorBody = response.body?.string()
            val errorMsg = "上传失败，状态码: ${response.code}, 错误信息: $errorBody"
            println(errorMsg)
            withContext(Dispatchers.Main) { onUploadFailed(response) }
        }
        // This runs after the Main callbacks return, so the response is still open while
        // onUploadFailed uses it.
        response.close()
    } catch (e: Exception) {
        // I/O, parsing and cast failures all end here and are reported through onUploadError on
        // Main.
        println("=== OkHttp头像上传失败 ===")
        println("错误类型: ${e.javaClass.simpleName}")
        println("错误消息: ${e.message}")
        println("错误堆栈: ${e.stackTrace.joinToString("\n")}")
        withContext(Dispatchers.Main) { onUploadError(e) }
    }
}
