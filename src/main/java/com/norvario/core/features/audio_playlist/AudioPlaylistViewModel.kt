/*
 * A ViewModel for an audio playlist player: when it is created it downloads a playlist feed,
 * copies cached status and timestamps onto the new entries by URL, and caches the merged list
 * again. Playback runs through a single MediaPlayer held in currentAudioSource, and each start
 * path releases the old player before setAudioSource builds a new one for currentSong's URL. The
 * UI reads and writes the Compose state fields currentSong, isPlaying, scrubValue and searchText.
 * Progress is saved through transactionCoordinator under "audioList", keyed by feedURL, so it
 * survives reloads of the same feed.
 */
package com.norvario.core.features.audio_playlist

import android.app.DownloadManager
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AudioVideoFileData
import com.norvario.core.models.AudioVideoPlaylistFeed
import com.norvario.core.parsers.AudioPlaylistController
import com.norvario.core.transactions.ReturnDelegate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AudioPlaylistViewModel(
    val mAct: ManifestActivity,
    private val nav: MutableState<AudioPlayerNavigation>,
    val feedURL: String,
    subtypes: ArrayList<String>?
) : ViewModel() {

    var currentAudioSource: MediaPlayer? = null

    /**
     * A null subtypes list becomes an empty list, so the "noAutoplay" check in completeAudioFile
     * needs no null handling.
     */
    val subtypes = subtypes ?: ArrayList<String>()

    private val _audioPlaylistFileData: MutableStateFlow<List<AudioVideoFileData>> = MutableStateFlow(listOf())
    /**
     * The status and timeStamp of entries are changed in place, which does not assign a new list,
     * so collectors of this flow get no new emission for those changes.
     */
    val audioPlaylistFeed: StateFlow<List<AudioVideoFileData>> = _audioPlaylistFileData
    var audioPlaylistCover: String? = null
    /**
     * Holds the length of the current player in milliseconds; null means unknown, and
     * getAudioLength fills it lazily.
     */
    var duration: Int? = null
    val currentSong: MutableState<AudioVideoFileData?> = mutableStateOf(null)
    var isPlaying: MutableState<Boolean> = mutableStateOf(false)
    var searchText: MutableState<String> = mutableStateOf("")
    /**
     * On the song screen, the completion listener sets this to 1f instead of advancing to the next
     * file.
     */
    val scrubValue: MutableState<Float> = mutableStateOf(0f)//used for scrolling bar

    init {

        viewModelScope.launch {

            AudioPlaylistController(mAct).download(
                feedURL,
                object : ReturnDelegate<AudioVideoPlaylistFeed> {
                    override fun receive(value: AudioVideoPlaylistFeed?) {
                        if (value == null) {
                            // Inside this object, error resolves to the delegate's own error
                            // override rather than the throwing stdlib function, so the log line
                            // and the return below still run.
                            error("No content")
                            Log.d("ERROR", "build() - receive: No content")
                            return
                        }

                        // The new list is stored first so the merge loop below walks the freshly
                        // downloaded files.
                        _audioPlaylistFileData.value = value.files

                        // get details for the caching of audio
                        val audioLoadedFromCache = mAct.transactionCoordinator.load("audioList", feedURL) as List<AudioVideoFileData>?

                        //assign the timestamps (and playback states) from the cache to the loaded files
                        for (fd in _audioPlaylistFileData.value) {
                            // Matching is by URL only; for example, a cached entry with the same
                            // URL and timeStamp 42000 gives that value to the new entry, while
                            // files with no cached match keep their feed values.
                            val cachedFile = audioLoadedFromCache?.find{ it.url == fd.url }

                            if (cachedFile != null) {
                                fd.status = cachedFile.status
                                fd.timeStamp = cachedFile.timeStamp
                            }
                        }

                        // Writing the merged list back means the cache now holds only files in the
                        // current feed.
                        cacheAudioList(mAct)

                        if (value.playlistImageURL != null) {
                            audioPlaylistCover = value.playlistImageURL
                        }
                    }

                    // If showing the cache message throws, the user gets a retry snackbar and the
                    // error is logged instead.
                    override fun error(error: String) {
                        try {
                            mAct.showCacheMessage()
                        }
                        catch (e: Exception) {
                            mAct.displaySnackbar("There was an error loading the content. Would you like to retry?", null)
                            OCVLog.e("OCV - Critical Error", error)
                        }
                    }
                }
            )
        }

    }

    fun getCurrentPosition(): Int {
        // Returns 0 when no player exists, so callers that save positions store 0 in that case.
        return currentAudioSource?.currentPosition ?: 0
    }

    /**
     * Picks the song by URL, leaving currentSong null if none matches, and prepares a player
     * without starting it; duration is read from that new player.
     */
    fun initSongScreen(url: String) {
        currentAudioSource?.release()

        currentSong.value = audioPlaylistFeed.value.find {
            it.url == url
        }

        setAudioSource(mAct, nav, currentSong)
        duration = currentAudioSource?.duration
    }

    /**
     * Playback resumes from the song's stored timestamp, or from 0 if there is none.
     */
    fun playAudioOnSongScreenInit() {
        currentAudioSource?.release()
        setAudioSource(mAct, nav, currentSong)
        currentAudioSource?.seekTo(currentSong.value?.timeStamp?.toInt() ?: 0)
        currentAudioSource?.start()
        // isPlaying is true only when MediaPlayer.create produced a player.
        isPlaying.value = currentAudioSource != null
    }

    //starts the playback while pausing or screen changes
    private fun playAudio(playFromMilli: Int) {
        //when new audio manually started, call release on any previsouly played songs
        currentAudioSource?.release()

        //Set the playback state to 'In Progress'
        _audioPlaylistFileData.value.find { it.url == currentSong.value!!.url }?.let {
            // Replaying a completed file switches it back to IN_PROGRESS and caches the change;
            // other statuses are left as they are, and currentSong must be non-null.
            if (it.status == AudioVideoStatus.COMPLETED) {
                it.status = AudioVideoStatus.IN_PROGRESS

                //Cache the updated playback status
                cacheAudioList(mAct)
            }
        }

        setAudioSource(mAct, nav, currentSong)
        currentAudioSource?.seekTo(playFromMilli)
        currentAudioSource?.start()
        isPlaying.value = currentAudioSource != null
    }
    //moves on to and plays the next file of the playlist, if there is one
    private fun playNextAudio(
        context: Context,
        currentSongFromSongScreen: MutableState<AudioVideoFileData?>?,
        songScreenDuration: MutableState<Int?>?
    ) {
        // If the current song is not found, indexOf(null) returns -1 and index becomes 0, so the
        // first file plays; for example, in a 3-file list with current index 2, index is 3 and the
        // method returns.
        val index =
            audioPlaylistFeed.value.indexOf(audioPlaylistFeed.value.find { it.url == currentSong.value?.url }) + 1

        if (index >= audioPlaylistFeed.value.size)
            return

        currentSong.value = audioPlaylistFeed.value[index]

        //code to update the song screen if the autoplayed song moves there
        if (currentSongFromSongScreen != null && currentSongFromSongScreen.value != null) {
            currentSongFromSongScreen.value = audioPlaylistFeed.value[index]
        }

        currentAudioSource?.release()

        // The status is set before playAudio runs, so playAudio skips its COMPLETED branch and its
        // cache write; the next file then starts from its stored timestamp.
        _audioPlaylistFileData.value[index].status = AudioVideoStatus.IN_PROGRESS
        //Find the audio file in our list that currently has been selected

        //audio file timestamps come back as longs but we need an int
        playAudio((_audioPlaylistFileData.value.find {
            it.url == currentSong.value!!.url
        }?.timeStamp ?: 0L).toInt())

        duration = currentAudioSource?.duration

        // duration was just taken from the new player, so getAudioLength returns it unless
        // creating the player failed.
        songScreenDuration?.value = getAudioLength(context)
    }

    /**
     * The title keeps only letters and digits, so "My Song #1" becomes "MySong1.mp3"; a null
     * analyticsID is written as "null" in the file name by the string template.
     */
    fun download(context: Context, url: String, title: String, analyticsID: String?) {
        val request = DownloadManager.Request(Uri.parse(url))
        request.setDescription("Downloading")
        request.setMimeType("audio/MP3")
        request.setTitle("${title.filter { it.isLetterOrDigit() }}.mp3")

        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS, "${analyticsID}_${title.filter { it.isLetterOrDigit() }}.mp3"
        );



        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
    }

    /**
     * Here run is the plain scope function, not a coroutine, so the block runs synchronously. It
     * returns 0 if a temporary player cannot be created and otherwise returns the cached duration.
     */
    fun getAudioLength(context: Context): Int {
        viewModelScope.run {
            //actually now we store onto vm so we don't have to create every time
            if (duration == null) {
                val player = MediaPlayer.create(context, Uri.parse(currentSong.value?.url)) ?: return 0
                duration = player.duration //set our local variable
                player.release()
            }
        }
        return duration!!
    }

    fun seekTo(msToSeekTo: Int) {
        currentAudioSource?.seekTo(msToSeekTo)
    }

    fun pauseAudio() {
        currentAudioSource?.pause()
        isPlaying.value = false
    }

    /**
     * isPlaying is left unchanged so the UI keeps its playing state while the user drags the scrub
     * bar.
     */
    fun pauseAudioForScrubbing() {
        currentAudioSource?.pause()
    }


    fun resumeAudio() {
        currentAudioSource?.start()
        isPlaying.value = currentAudioSource != null
    }

    /**
     * MediaPlayer.create can return null, and in that case no completion listener is attached. The
     * nav parameter shadows the property of the same name.
     */
    private fun setAudioSource(context: Context, nav: MutableState<AudioPlayerNavigation>, currentSong: MutableState<AudioVideoFileData?>) {
        currentAudioSource =  MediaPlayer.create(context, Uri.parse(currentSong.value?.url))
        currentAudioSource?.setOnCompletionListener {
            try {

                if (nav.value == AudioPlayerNavigation.PlaylistScreen) {
                    completeAudioFile(mAct, context, null, null)
                }
                else if (nav.value == AudioPlayerNavigation.SongScreen) {
                    scrubValue.value = 1f
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * The !! calls require currentSong to be in the list. The timestamp is reset to 0 so the next
     * play of this file starts from the beginning.
     */
    fun completeAudioFile(
        mAct: ManifestActivity,
        context: Context,
        currentSongFromSongScreen: MutableState<AudioVideoFileData?>?,
        songScreenDuration: MutableState<Int?>?
    ) {
        isPlaying.value = false
        currentAudioSource?.seekTo(0)
        _audioPlaylistFileData.value.find { it.url == currentSong.value!!.url }!!.status = AudioVideoStatus.COMPLETED

        //find the song that we've just completed and reset its position to the beginning
        _audioPlaylistFileData.value.find { it.url == currentSong.value!!.url }!!.timeStamp = 0L

        cacheAudioList(mAct)

        if (!subtypes.contains("noAutoplay")) {
            // The search filter is cleared before autoplay so the next file in the full list is
            // used.
            searchText.value = ""
            playNextAudio(context, currentSongFromSongScreen, songScreenDuration)
        } else {
            // With autoplay turned off, finishing a file navigates back instead of continuing.
            mAct.onBackPressed()
        }

    }

    /**
     * Only releases the player and clears isPlaying; currentAudioSource still holds a reference to
     * the released player.
     */
    fun releaseAll() {
        currentAudioSource?.release()
        isPlaying.value = false
    }

    /**
     * Saves the current position as the timestamp of the selected file, then persists the whole
     * list.
     */
    fun cacheMillis(mAct: ManifestActivity) {
        val fd = audioPlaylistFeed.value.find { it.url == currentSong.value?.url }
        fd?.timeStamp = getCurrentPosition().toLong()

        cacheAudioList(mAct)
    }

    /**
     * Each call overwrites the full list stored under this feed's key.
     */
    fun cacheAudioList(mAct: ManifestActivity) {
        //caching playback state and current timestamps here
        mAct.transactionCoordinator.cache("audioList", feedURL, _audioPlaylistFileData.value)
    }
}
