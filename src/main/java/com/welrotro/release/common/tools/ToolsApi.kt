/*
 * Declares the Retrofit endpoints for listing tools, buying a tool, fetching a user's purchases
 * and checking one tool's unlock status. Every call is a suspend function that returns a Response
 * wrapper, so callers check the HTTP status and body themselves. Authenticated calls take the full
 * Authorization header value from the caller.
 */
package com.welrotro.release.common.tools

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ToolsApi {
    
    @GET("tools")
    suspend fun getTools(): Response<List<Tool>>
    
    @GET("tools")
    suspend fun getToolsWithAuth(@Header("Authorization") token: String): Response<List<Tool>>

    @POST("purchase/tool")
    @FormUrlEncoded
    suspend fun purchaseTool(
        @Header("Authorization") token: String,
        @Field("tool_id") toolId: Int
    ): Response<PaymentResponse>

    @GET("user/purchased-tools")
    suspend fun getPurchasedTools(@Header("Authorization") token: String): Response<List<PurchasedTool>>


    /**
     * toolId is inserted into the {tool_id} segment of the path.
     */
    @GET("tools/{tool_id}/unlock-status")
    suspend fun checkToolUnlockStatus(
        @Header("Authorization") token: String,
        @Path("tool_id") toolId: Int
    ): Response<ToolUnlockStatus>
}
