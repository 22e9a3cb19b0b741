/*
 * Pairs four JSON-mapped fields of one media item with a mutable playback status, starting at
 * NOT_STARTED, and a timestamp starting at zero.
 */
package com.norvario.core.models

import com.norvario.core.features.audio_playlist.AudioVideoStatus
import com.squareup.moshi.Json

import java.io.Serializable

data class AudioVideoFileData(
    @field:Json(name = "title") val title: String,
    @field:Json(name = "imageURL") val imageURL: String?,
    @field:Json(name = "length") val length: String = "",
    @field:Json(name = "url") val url: String,
    var status: AudioVideoStatus = AudioVideoStatus.NOT_STARTED,
    var timeStamp: Long = 0,
) : Serializable
