package com.galleren.app.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private val client = OkHttpClient()

    /**
     * The ApiService for the current base URL; relative paths such as checkUpdate's resolve against it.
     */
    var instance: ApiService = create("http://downloads.example/")
        private set

    fun setBaseUrl(url: String) {
        instance = create(url)
    }

    private fun create(baseUrl: String): ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
