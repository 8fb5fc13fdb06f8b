/*
 * Declares the Retrofit endpoints as suspend functions, so they must be called from a coroutine.
 * Three use relative paths resolved against the Retrofit base URL, while checkUpdate requests
 * whatever full URL the caller passes.
 */
package com.galleren.app.network

import com.galleren.app.model.ApiResponse
import com.galleren.app.model.DownloadData
import com.galleren.app.model.FastDownloadUrlResponse
import com.galleren.app.model.UpdateInfo
import com.galleren.app.model.VersionListData
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {
    @GET("api/get-vslist.php")
    suspend fun getVersionList(): ApiResponse<VersionListData>

    /**
     * Callers that omit type still send it, with the value v8a.
     */
    @GET("api/get-download.php")
    suspend fun getDownloadLink(
        @Query("version") version: String,
        @Query("type") type: String = "v8a"
    ): ApiResponse<DownloadData>

    @GET("api/download")
    suspend fun getFastDownloadUrl(@Query("device_id") deviceId: String): FastDownloadUrlResponse

    @GET
    suspend fun checkUpdate(@Url url: String): UpdateInfo
}
