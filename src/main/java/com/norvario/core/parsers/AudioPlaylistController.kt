/*
 * Fetches a playlist feed through the activity's API client and passes the decoded feed, or the
 * network error, to the caller's delegate.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.models.AudioVideoPlaylistFeed
import com.norvario.core.models.moshi
import com.norvario.core.transactions.ReturnDelegate

/** Downloads and parses an audio or video playlist feed. */
class AudioPlaylistController(private val mAct: CoordinatorActivity) {
    fun download(url: String, delegate: ReturnDelegate<AudioVideoPlaylistFeed>) {
        mAct.apiCoordinator.GET(url, object : ReturnDelegate<String> {
            override fun receive(value: String?) {
                // A null body or JSON that fails to decode reaches the delegate as receive(null),
                // not as error.
                val feed = try { moshi.adapter(AudioVideoPlaylistFeed::class.java).fromJson(value!!) } catch (e: Exception) { null }
                delegate.receive(feed)
            }

            override fun error(error: String?) = delegate.error(error)
        })
    }
}
