package com.galleren.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until done() holds, while other threads (the network) do their part. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A server that answers each request target (path and query) from answers; anything else gets a 404. */
fun serve(answers: Map<String, String>): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            answers[request.target]?.let { MockResponse(200, body = it) } ?: MockResponse(404)
    }
    start()
}

/** The stand-in splash ad's skip button. */
fun skipButton(splash: Activity): Button =
    (splash.findViewById<FrameLayout>(R.id.splash_container).getChildAt(0) as FrameLayout)
        .children.filterIsInstance<Button>().single()

/** Each list row as the screen shows it: its visible header, version, tags, date and size. */
fun shownRows(main: MainActivity): List<String> {
    val list = main.findViewById<RecyclerView>(R.id.recyclerView)
    return (0 until main.adapter.itemCount).map { position ->
        val holder = main.adapter.createViewHolder(list, 0)
        main.adapter.bindViewHolder(holder, position)
        listOf(R.id.tvGroupHeader, R.id.tvVersion, R.id.tvBeta, R.id.tvInstalled, R.id.tvLatestTag, R.id.tvDate, R.id.tvSize)
            .map { holder.itemView.findViewById<TextView>(it) }
            .filter { it.visibility == View.VISIBLE }
            .joinToString(" | ") { it.text }
    }
}
