/*
 * Lets a fragment draw its screen with Compose instead of an XML layout. onCreateView returns a
 * ComposeView running the subclass's Content, so the layout hooks stay empty. Content can decode
 * its JSON payload from the arguments, download and decode a JSON document through the activity's
 * API client, and look up a manifest feature by id.
 */
package com.norvario.core.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.FeatureObject
import com.norvario.core.error.OCVLog
import com.norvario.core.models.moshi
import com.norvario.core.transactions.ReturnDelegate

/** An OCVFragment whose view is its Compose Content, reading its payload with Moshi. */
abstract class ComposeFragment : OCVFragment() {
    @Composable
    abstract fun Content()

    /**
     * Throws when the "payload" argument is missing, is not a String, or decodes to null.
     */
    inline fun <reified T> payload(): T = moshi.adapter(T::class.java).fromJson(arguments["payload"] as String)!!

    /** The JSON at url as a T, once downloaded. */
    @Composable
    inline fun <reified T> download(url: String?): T? {
        // Keyed on url, so a new url starts again from null until its answer arrives.
        val value = remember(url) { mutableStateOf<T?>(null) }
        LaunchedEffect(url) {
            // A null url sends no request and leaves the value null.
            mAct.apiCoordinator.GET(url ?: return@LaunchedEffect, object : ReturnDelegate<String> {
                override fun receive(json: String?) {
                    // A null body or unreadable JSON yields null, not an error.
                    value.value = try { moshi.adapter(T::class.java).fromJson(json!!) } catch (e: Exception) { null }
                }

                override fun error(error: String?) = OCVLog.e(javaClass.simpleName, error)
            })
        }
        return value.value
    }

    /**
     * Casts mAct to ManifestActivity; null when there is no manifest yet or no feature has that
     * id.
     */
    fun feature(id: String?): FeatureObject? = (mAct as ManifestActivity).manifest?.features?.get(id)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply { setContent { this@ComposeFragment.Content() } }

    override fun onClick(v: View?) {}

    override fun setLayoutID() {}

    override fun onViewInflated() {}
}
