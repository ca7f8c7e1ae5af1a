/*
 * Declares the account HTTP endpoints as Retrofit suspend methods, each path resolved against the
 * base URL of the Retrofit instance that builds this interface. Form-encoded calls send their
 * @Field values as a form body, while refreshToken sends a RefreshTokenRequest through the
 * configured converter. Every method returns Response, so callers read the status code and body
 * themselves instead of getting an exception for an error status.
 */
package com.welrotro.release.common.token

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

interface LoginApi {

    @POST("login-with-email")
    @FormUrlEncoded
    suspend fun loginWithEmail(
        @Field("email") email: String,
        @Field("verification_code") verificationCode: String
    ): Response<LoginResponse>

    @GET("profile")
    suspend fun getUserInfo(): Response<UserInfo>

    @PUT("profile")
    @FormUrlEncoded
    suspend fun updateUserProfile(
        @Field("nickname") nickname: String? = null,
        @Field("bio") bio: String? = null,
        @Field("gender") gender: String? = null,
        @Field("birthday") birthday: String? = null,
        @Field("location") location: String? = null,
        @Field("occupation") occupation: String? = null,
        @Field("school") school: String? = null,
        @Field("phone") phone: String? = null
    ): Response<UserInfo>

    /**
     * Takes no parameters, unlike the other code senders, which post an email.
     */
    @POST("send-change-password-code")
    suspend fun sendChangePasswordCode(): Response<SendCodeResponse>

    /**
     * The Kotlin names differ from the wire names: password goes out as new_password and emailCode
     * as verification_code.
     */
    @POST("change-password")
    @FormUrlEncoded
    suspend fun changePassword(
        @Field("new_password") password: String,
        @Field("verification_code") emailCode: String
    ): Response<ChangePasswordResponse>

    /**
     * Returns the same LoginResponse type as loginWithEmail.
     */
    @POST("login")
    @FormUrlEncoded
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String
    ): Response<LoginResponse>

    @POST("register")
    @FormUrlEncoded
    suspend fun register(
        @Field("username") username: String,
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("verification_code") verificationCode: String
    ): Response<RegisterResponse>

    // token状态检查接口
    @GET("token/status")
    suspend fun getTokenStatus(): Response<TokenStatusResponse>

    // token刷新接口
    @POST("token/refresh")
    suspend fun refreshToken(@Body request: RefreshTokenRequest): Response<RefreshTokenResponse>

    // 登出接口
    @POST("logout")
    suspend fun logout(): Response<LogoutResponse>

    // 发送注册验证码接口
    @POST("send-register-code")
    @FormUrlEncoded
    suspend fun sendRegisterCode(
        @Field("email") email: String
    ): Response<SendCodeResponse>
    
    // 发送登录验证码接口
    @POST("send-login-code")
    @FormUrlEncoded
    suspend fun sendLoginCode(
        @Field("email") email: String
    ): Response<SendCodeResponse>

    // 发送更新邮箱验证码接口
    @POST("send-update-email-code")
    suspend fun sendUpdateEmailCode(): Response<SendCodeResponse>
    
    // 每日签到接口
    @POST("checkin")
    @FormUrlEncoded
    suspend fun checkin(
        @Field("timezone") timezone: String? = null
    ): Response<CheckinResponse>

    // 删除账号相关接口
    @POST("send-delete-code")
    @FormUrlEncoded
    suspend fun sendDeleteCode(
        @Field("email") email: String
    ): Response<SendCodeResponse>

    /**
     * Sends password, email and emailCode, the last under the wire name verification_code, in one
     * form.
     */
    @POST("delete-account")
    @FormUrlEncoded
    suspend fun deleteAccount(
        @Field("password") password: String,
        @Field("email") email: String,
        @Field("verification_code") emailCode: String
    ): Response<DeleteAccountResponse>
}
