/*
 * Retrofit endpoints for a user's favorite tools; each suspend call sends the caller's token in
 * the Authorization header.
 */
package com.welrotro.release.common.tools

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface FavoritesApi {

    @POST("user/favorites/{tool_id}")
    suspend fun toggleUserFavorite(
        @Header("Authorization") token: String,
        @Path("tool_id") toolId: Int
    ): Response<FavoriteResponse>

    /**
     * Returns only tool ids, not full tool records.
     */
    @GET("user/favorites")
    suspend fun getUserFavorites(
        @Header("Authorization") token: String
    ): Response<List<Int>>



}
