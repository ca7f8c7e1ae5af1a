package com.welrotro.release.systems.payapi

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 订阅相关 API 接口
 */
interface SubscriptionApi {
    
    /**
     * 创建会员订阅
     */
    @FormUrlEncoded
    @POST("subscription/create")
    suspend fun createSubscription(
        @Header("Authorization") token: String,
        @Field("plan_type") planType: String
    ): Response<SubscriptionCreateResponse>
    
    /**
     * 获取用户订阅历史
     */
    @GET("subscription/history")
    suspend fun getSubscriptionHistory(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): Response<List<SubscriptionHistoryItem>>
    
    /**
     * 获取订阅状态
     */
    @GET("subscription/status")
    suspend fun getSubscriptionStatus(
        @Header("Authorization") token: String
    ): Response<SubscriptionStatusResponse>
    
    /**
     * 激活订阅
     */
    @FormUrlEncoded
    @POST("subscription/activate")
    suspend fun activateSubscription(
        @Header("Authorization") token: String,
        @Field("purchase_id") purchaseId: Int
    ): Response<SubscriptionActivateResponse>
    
    /**
     * 取消/撤销订阅
     */
    @POST("subscription/cancel")
    suspend fun cancelSubscription(
        @Header("Authorization") token: String
    ): Response<SubscriptionCancelResponse>
}
