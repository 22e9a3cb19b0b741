package com.norvario.core.features.video_playlist

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.norvario.core.error.OCVLog
import com.norvario.core.features.audio_playlist.AudioVideoStatus
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AudioVideoFileData
import com.norvario.core.models.AudioVideoPlaylistFeed
import com.norvario.core.parsers.AudioPlaylistController
import com.norvario.core.transactions.ReturnDelegate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel that handles ExoPlayer audio/video playback.
 * Handles video playlist data, player, and cached file content.
 * @constructor Downloads the feed data and merges it with
 * the cached playback state.
 * @property mAct - The Main Activity
 * @property feedURL - URL to the rss feed
 * @property subtypes - Optional list of subtypes
 */
class VideoPlaylistViewModel(
    val mAct: ManifestActivity,
    val feedURL: String,
    var subtypes: ArrayList<String>?
) : ViewModel() {
    // Playlist parameters
    var playlistImage: String? = null

    // Nav Controller
    var nav = mutableStateOf("playlistScreen")

    // Core data for Video Playlist screen
    private val _videoPlaylistFileData = MutableStateFlow(listOf<AudioVideoFileData>())
    private val _videoPlaylistCover = MutableStateFlow("")
    val videoPlaylistFeed: StateFlow<List<AudioVideoFileData>> get() = _videoPlaylistFileData
    val videoPlaylistCover: StateFlow<String> get() = _videoPlaylistCover

    // Video Playlist parameters
    val currentVid: MutableState<AudioVideoFileData?> = mutableStateOf(null)

    // Audio/Video Player parameters
    var wasPlayingBeforeOnPause = mutableStateOf(false)
    val exoPlayer: MutableState<ExoPlayer?> = mutableStateOf(null)

    /**
     * Downloads and parses the video playlist feed.
     * Restores each video's status and position from the cached list
     * and caches the result.
     * On failure shows the cache message, or a message in the bottom snackbar.
     */
    init {
        viewModelScope.launch {
            AudioPlaylistController(mAct).download(feedURL, object : ReturnDelegate<AudioVideoPlaylistFeed> {
                override fun receive(value: AudioVideoPlaylistFeed?) {
                    if (value == null) {
                        // Sends a null feed through the same path as a download failure: the cache
                        // message or the snackbar.
                        error("No content")
                        Log.d("ERROR", "build() - receive: No content")
                        return
                    }
                    _videoPlaylistFileData.value = value.files
                    value.playlistImageURL?.let {
                        _videoPlaylistCover.value = it
                        playlistImage = it
                    }
                    // Null when nothing has been cached for this feed yet.
                    val fromCache: List<AudioVideoFileData>? = mAct.transactionCoordinator.load(
                        "videoList", feedURL) as List<AudioVideoFileData>?

                    // Restore status and position of each video from the cached list
                    videoPlaylistFeed.value.forEach {objVid ->
                        val objDataCache = fromCache?.firstOrNull { it.url == objVid.url }
                        // With no cached list every video is NOT_STARTED; with a cached list, a
                        // video missing from it is marked NEW.
                        objVid.status = objDataCache?.status ?: if (fromCache == null) AudioVideoStatus.NOT_STARTED else AudioVideoStatus.NEW
                        objVid.timeStamp = if (objDataCache!=null) objDataCache.timeStamp else 0L
                    }

                    cacheVideo()
                }

                override fun error(error: String?) {
                    // The snackbar and log run only when showCacheMessage throws.
                    try {
                        mAct.showCacheMessage()
                    } catch(e:Exception) {
                        mAct.displaySnackbar("There was an error loading the content.", null)
                        OCVLog.e("OCV - Critical Error", error)
                    }
                }
            })
        }
    }

    /**
     * Creates a new instance of SimpleExoPlayer, sets the mediaItem
     * by uri and prepares the player for play.
     *
     * @param context - Current state of the application.
     * @param url - The url of the content to be played.
     */
    fun initVidScreen(context: Context,url:String) {

        // Releases any previous player before building a new one. With no player yet, releaseAll
        // catches the resulting exception.
        releaseAll()

        val newExoPlayer = SimpleExoPlayer.Builder(context).build()

        val mediaItem: MediaItem = MediaItem.fromUri(Uri.parse(url))

        newExoPlayer.apply {
            setMediaItem(mediaItem)
            prepare()
        }

        // Resume from the cached position of this video
        _videoPlaylistFileData.value.firstOrNull { it.url == url }?.timeStamp?.let { newExoPlayer.seekTo(it) }

        exoPlayer.value = newExoPlayer
    }

    /**
     * Advances the index of the current video in the feed to the next
     * video in the feed and starts playback of the new video by calling initVidScreen.
     * If the end of the feed playlist is reached no new video is started.
     */
    fun autoplay() {

        // Runs before currentVid moves on, so the video that just finished resumes from the start
        // next time.
        _videoPlaylistFileData.value.firstOrNull { it.url == currentVid.value?.url }?.timeStamp = 0L

        // Start the next video if there is one
        val index = videoPlaylistFeed.value.indexOf(currentVid.value) + 1
        if(index<videoPlaylistFeed.value.size) {

            val nextVid = videoPlaylistFeed.value[index]
            // The new player is built before currentVid changes, so the next cacheVideo call
            // records the next video's position.
            initVidScreen(mAct.baseContext,videoPlaylistFeed.value[index].url)
            currentVid.value = nextVid

            currentVid.value!!.status = AudioVideoStatus.IN_PROGRESS
            cacheVideo()

        }

    }

    /**
     * Caches the Video Playlist data.
     * Uses the mAct transaction coordinator cache method.
     */
    fun cacheVideo() {

        // Without a player the position is stored as 0.
        val position = exoPlayer.value?.currentPosition ?: 0L
        // Only the current video's timestamp is updated; with no current video the whole feed is
        // still cached unchanged.
        _videoPlaylistFileData.value.firstOrNull { it.url == currentVid.value?.url }?.timeStamp = position
        mAct.transactionCoordinator.cache("videoList",
            feedURL,
            videoPlaylistFeed.value)
    }

    /**
     * Releases the Video Player from memory.
     */
    fun releaseAll() {
        try {
            exoPlayer.value!!.stop()
            exoPlayer.value!!.release()
        } catch(e:Exception) {
            println("Video Player releaseAll() Unnecessary Exception : $e")
        }
    }

    /**
     * Plays the video.
     * Checks if the player is playing, if not plays the video.
     */
    fun playVid() {
        // A null player makes the comparison false, so play is only reached with a player present.
        if(exoPlayer.value?.isPlaying == false) {
            exoPlayer.value!!.play()
        }
    }

    /**
     * Pauses the video.
     * Checks if the player is playing and pauses if it is.
     */
    fun pauseVid() {
        // A null player makes the comparison false, so pause is never attempted without one.
        if(exoPlayer.value?.isPlaying == true) {
            exoPlayer.value!!.pause()
        }
    }




}
