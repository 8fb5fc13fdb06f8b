package com.galleren.app.utils

import android.content.Context
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

object UrlManager {
    private const val PREFS_NAME = "url_manager"
    private const val KEY_BASE_URL = "base_url"
    private const val DETECT_TIMEOUT_MS = 5000L

    /** The base URLs that detectBestUrl tries, each ending in a slash. */
    var candidates = listOf("http://downloads.example/")

    private val client = OkHttpClient()

    fun getSavedBaseUrl(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_BASE_URL, null)

    fun saveBaseUrl(context: Context, url: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_BASE_URL, url).apply()
    }

    /**
     * Asks every candidate at once; the first that answers the version list with an HTTP success
     * wins. Null when none does within the timeout.
     */
    suspend fun detectBestUrl(): String? = withTimeoutOrNull(DETECT_TIMEOUT_MS) {
        channelFlow {
            for (url in candidates) {
                launch { if (answers(url)) send(url) }
            }
        }.firstOrNull()
    }

    private suspend fun answers(baseUrl: String): Boolean = suspendCancellableCoroutine { cont ->
        val call = client.newCall(Request.Builder().url(baseUrl + "api/get-vslist.php").build())
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                response.use { cont.resume(it.isSuccessful) }
            }

            override fun onFailure(call: Call, e: IOException) {
                cont.resume(false)
            }
        })
    }
}
