/*
 * Sends GET requests through one shared OkHttp client and hands each outcome back on the main
 * thread, so delegates may touch views. The url gains the optional query parameters and appID, one
 * header may be set, and the call is queued without blocking the caller.
 */
package com.norvario.core.transactions

import android.os.Handler
import android.os.Looper
import android.util.Pair
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/** HTTP GET with OkHttp; answers reach the delegate on the main thread. */
class APICoordinator {
    companion object {
        /** The client of every request; a test or the start may replace it. */
        @JvmStatic var client = OkHttpClient()
    }

    /**
     * Posting through the main looper moves OkHttp's background callbacks onto the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    @JvmOverloads
    fun GET(url: String, delegate: ReturnDelegate<String>, header: Pair<String, String>? = null,
            params: List<Pair<String, String>>? = null, appID: String? = null) {
        // toHttpUrl throws for a url that is not http or https, before any request is made.
        val httpUrl = url.toHttpUrl().newBuilder()
        params?.forEach { httpUrl.addQueryParameter(it.first, it.second) }
        appID?.let { httpUrl.addQueryParameter("appID", it) }
        val request = Request.Builder().url(httpUrl.build())
        header?.let { request.header(it.first, it.second) }
        client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { delegate.error(e.message ?: "Network error") }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    // Only a 2xx response yields a body, and use closes the response either way; a
                    // 404 thus reaches the delegate as error("HTTP 404").
                    response.use { if (it.isSuccessful) it.body!!.string() else null }
                } catch (e: IOException) { null }
                main.post { if (body != null) delegate.receive(body) else delegate.error("HTTP ${response.code}") }
            }
        })
    }
}
