package com.norvario.core.features.video_playlist

import com.norvario.core.features.audio_playlist.AudioVideoStatus

/**
 * Marks the current video as completed, caches the playlist
 * and clears the current video and the player.
 */
internal class VideoCompletedAction(private val main: VideoPlaylistMain) : () -> Unit {
    /**
     * Status is set and cached before the video is cleared, so the cache keeps COMPLETED. With no
     * vm, nothing happens.
     */
    override fun invoke() {
        main.vm?.currentVid?.value?.status = AudioVideoStatus.COMPLETED
        main.vm?.cacheVideo()
        main.vm?.currentVid?.value = null
        main.vm?.exoPlayer?.value = null
    }
}
