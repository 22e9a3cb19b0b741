/*
 * Hosts an audio playlist as a Compose UI inside a fragment, switching between a playlist view and
 * a single-song view through the shared nav state that the view model also receives. The view
 * model is created during composition and drives both screens, the bottom play bar and the toolbar
 * download action. Leaving the song view fills the download URL and title that the options menu
 * reads. Back handling, onPause and onStop save the playback position. When the user leaves while
 * audio is playing, onStop hands that position and the song URL to AudioPlayerService so playback
 * can continue in the foreground.
 */
package com.norvario.core.features.audio_playlist

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel

import coil.compose.AsyncImage

import com.google.android.exoplayer2.util.Util
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.components.ComposeSearchBar
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AudioVideoFileData
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.MarqueeText
import com.norvario.core.utility.OCVArgs

import kotlin.jvm.JvmStatic

import net.steamcrafted.materialiconlib.MaterialMenuInflater

class AudioPlaylistMain: OCVFragment() {
    /**
     * Assigned inside setContent, so it stays null until the first composition and is reused by
     * the lifecycle and menu callbacks.
     */
    private var vm: AudioPlaylistViewModel?=null
    /**
     * Passed to the view model's factory, so both this fragment and the view model can switch
     * screens by writing this state.
     */
    internal var nav = mutableStateOf(AudioPlayerNavigation.PlaylistScreen)
    /**
     * Copied from the song view's current song and read only by the download menu item, so the
     * menu needs no access to Compose state.
     */
    private var downloadSongURL = mutableStateOf("")
    private var downloadSongTitle = mutableStateOf("")
    /**
     * True only while the song view is shown; it turns the options menu on and restarts the
     * download LaunchedEffect whenever it changes.
     */
    internal var downloadButtonVisible = mutableStateOf(false)
    /**
     * Set in onBackPressed when the user leaves while audio is playing; onStop checks it to start
     * background playback.
     */
    private var startAutoplay = false
    /**
     * Position in milliseconds, captured before the player is released, that is sent to the
     * service in onStop.
     */
    private var currentMilliForExternalPlay = 0
    
    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            return AudioPlaylistMain().apply {
                setCoordinatorAct(activity)
                setArguments(Bundle().apply {
                    putSerializable("args", args)
                })
            }
        }
    }
    @SuppressLint("StateFlowValueCalledInComposition")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        val view = ComposeView(context)
        // Loading starts here, before any content is composed.
        mAct.startLoading()
        view.apply {
            // Keeps the composition alive until the view tree's lifecycle is destroyed, not just
            // until the view is detached.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                val contentSubtypes: ArrayList<String>? =
                    arguments["subtypes"] as ArrayList<String>?

                setHasOptionsMenu(downloadButtonVisible.value)
                LaunchedEffect(key1 = downloadButtonVisible.value) {
                    launchedDownloadEffect(contentSubtypes)
                }

                // Keyed by the playlist URL, so each URL gets its own view model within the same
                // owner.
                this@AudioPlaylistMain.vm = viewModel(key = arguments["url"] as String,
                    factory = viewModelProviderFactoryOf {
                        AudioPlaylistViewModel(mAct as ManifestActivity, nav, arguments["url"] as String, contentSubtypes)
                    })
                // Remembered once from the view model's current song, then used as the song the
                // user picked; it can differ from the view model's song until initSongScreen
                // catches up.
                val currentSong: MutableState<AudioVideoFileData?> = remember {
                    mutableStateOf(vm?.currentSong?.value)
                }
                // Stops composing when no view model is available, since everything below uses
                // vm!!.
                if (this@AudioPlaylistMain.vm == null) {
                    return@setContent
                }
                val searchText = vm!!.searchText

                Column(modifier = Modifier.fillMaxSize()) {
                    if(nav.value != AudioPlayerNavigation.SongScreen) {
                        // Every return to a non-song screen hides the download menu again.
                        downloadButtonVisible.value = false

                        // The search bar is shown unless the content subtypes include "noSearch";
                        // a null subtype list also shows it.
                        if (contentSubtypes?.contains("noSearch") != true) {
                            ComposeSearchBar(activity = mAct as ManifestActivity, searchState = searchText)
                        }

                        AudioPlaylistScreen(
                            context = view.context,
                            mAct = mAct as ManifestActivity,
                            currentSong=currentSong,
                            vm=vm!!,
                            nav = nav,
                            searchText = searchText
                        )
                    } else {
                        // Stops the foreground service so its playback does not run alongside the
                        // in-app player on the song view.
                        mAct.stopService(Intent(mAct, AudioPlayerService::class.java))
                        (mAct as ManifestActivity).setSilenceBack(true)
                        downloadButtonVisible.value = true
                        // Reloads the player only when the view model has no song or holds a
                        // different URL than the one picked, so recomposition does not restart the
                        // current track.
                        if(vm!!.currentSong.value == null || vm!!.currentSong.value?.url != currentSong.value?.url) {
                            vm!!.initSongScreen(currentSong.value!!.url)
                        }
                        downloadSongURL.value = currentSong.value?.url ?: ""
                        downloadSongTitle.value = currentSong.value?.title ?: ""

                        // SongScreen is drawn only once the view model's song matches the picked
                        // one; until then the column shows nothing but the bottom-bar check.
                        if(vm!!.currentSong.value?.url == currentSong.value?.url) {
                            SongScreen(
                                context = view.context, activity = mAct as ManifestActivity, currentSong = currentSong, vm = vm!!
                            )
                        }
                    }
                    // Lets the content draw behind the system windows, while the IME inset is
                    // still read below to hide the play bar.
                    WindowCompat.setDecorFitsSystemWindows(mAct.window, false)
                    val isKeyboardOpen by keyboardAsState()

                    // The bar appears only off the song view, with an audio source loaded and the
                    // keyboard closed.
                    if(nav.value != AudioPlayerNavigation.SongScreen && vm!!.currentAudioSource != null && !isKeyboardOpen) {
                        BottomPlayBar(vm!!.audioPlaylistCover)
                    }
                }
            }
        }

        return view
    }

    @Composable
    fun BottomPlayBar(playlistImageURL: String?) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .background(Color.White)
                .padding(25.dp, 0.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(45.dp)) {
                // The image falls back in order: the song's image URL, then the playlist cover,
                // then the bundled app icon.
                if (vm!!.currentSong.value?.imageURL.isNullOrEmpty()) {
                    if (playlistImageURL.isNullOrEmpty()) {
                        Image(painter = painterResource(id = R.drawable.androidappicon),
                            contentDescription = "Song Image",
                            contentScale = ContentScale.FillWidth,
                            modifier = Modifier
                                .width(45.dp)
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color.Black)
                        )
                    } else {
                        AsyncImage(playlistImageURL, "Song Image",
                            contentScale = ContentScale.FillWidth,
                            modifier = Modifier
                                .width(45.dp)
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color.Black)
                        )
                    }
                } else {
                    AsyncImage(vm!!.currentSong.value?.imageURL, "Song Image",
                        contentScale = ContentScale.FillWidth,
                        modifier = Modifier
                            .width(45.dp)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.Black)
                    )
                }
            }
            
            BasicSpacer(15)

            MarqueeText(text = vm!!.currentSong.value?.title.orEmpty(), fontSize = 12,
                modifier = Modifier.weight(1f))

            BasicSpacer(15)

            Image(
                painter = painterResource(if(vm!!.isPlaying.value) R.drawable.pause else R.drawable.play),
                contentDescription = "Play Button",
                modifier = Modifier
                    .size(25.dp)
                    .clickable {
                        // The label and icon both read isPlaying, so they flip on the
                        // recomposition after pause or resume.
                        if (vm!!.isPlaying.value) {
                            vm!!.pauseAudio()
                        } else {
                            vm!!.resumeAudio()
                        }
                    },
                colorFilter = ColorFilter.tint(Color.Black)
            )
            Text(if (vm!!.isPlaying.value) "Pause" else "Play")

            BasicSpacer(15)

            Image(
                painter = painterResource(R.drawable.fast_forward),
                contentDescription = "Fast Forward",
                modifier = Modifier
                    .size(25.dp)
                    .clickable {
                        // Positions are in milliseconds. For example, at 100000 with a duration of
                        // 120000, the target 130000 is clamped to 120000.
                        val newPosition = vm!!.getCurrentPosition() + 30000 // 30 seconds
                        if (newPosition >= vm!!.duration!!) {
                            vm!!.seekTo(vm!!.duration!!)
                        } else {
                            // While playing, the player is paused around the seek and then
                            // resumed. When paused, it only seeks and stays paused.
                            if (vm!!.isPlaying.value) {
                                vm!!.pauseAudio()
                                vm!!.seekTo(newPosition)
                                vm!!.resumeAudio()
                            } else {
                                vm!!.seekTo(newPosition)
                            }
                        }
                    },
                colorFilter = ColorFilter.tint(Color.Black)
            )
            Text("Forward")
        }
    }

    @Composable
    fun keyboardAsState(): State<Boolean> {
        // The IME's bottom inset in pixels; any value above zero counts as the keyboard being
        // open.
        val isImeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        // Returns a State refreshed on each recomposition, so callers can read it with by.
        return rememberUpdatedState(isImeVisible)
    }

    override fun onClick(v: View?) {
        
    }

    override fun setLayoutID() {
        
    }

    override fun onViewInflated() {
        
    }

    override fun onBackPressed(): Boolean {
        // The position is cached before any navigation or release, so it is saved whichever branch
        // runs.
        vm?.cacheMillis(mAct as ManifestActivity)

        if(vm?.currentAudioSource != null)
            // Captured here because releaseAll below discards the player before onStop needs the
            // position.
            currentMilliForExternalPlay = vm?.getCurrentPosition() ?: 0

        // From the song view, back only returns to the playlist and reports false. From the
        // playlist, it tears playback down and passes back to the activity.
        if(nav.value != AudioPlayerNavigation.PlaylistScreen)
        {
            nav.value = AudioPlayerNavigation.PlaylistScreen
        }
        else
        {
            if (vm!!.isPlaying.value) {
                // Only a playing track is handed to the service, so a paused track stays stopped
                // after leaving.
                startAutoplay = true
            }
            (mAct as ManifestActivity).setSilenceBack(false)
            vm?.pauseAudio()
            vm?.releaseAll()
            mAct.onBackPressed()
            return true
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val typedValue = TypedValue()
        // Resolves the theme's foreground color so the menu icons are tinted to match the theme.
        mAct.theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)
        val color = typedValue.data
        val menuInflater = MaterialMenuInflater.with(context).setDefaultColor(color)
        menuInflater.inflate(com.norvario.core.R.menu.menu_audio_playlist_song_screen, menu)
        menu.findItem(com.norvario.core.R.id.menu_download).setOnMenuItemClickListener {
            // An empty URL, which is the state before any song view has been shown, makes the tap
            // do nothing; true is returned either way, so the click is consumed.
            if(downloadSongURL.value.isNotEmpty()) {
                vm!!.download(requireContext(), downloadSongURL.value, downloadSongTitle.value,
                    (arguments["analyticsID"] as String?).orEmpty())
            }
            true
        }
    }

    override fun onPause() {
        // The player may already be released by onBackPressed, so any exception from caching or
        // pausing is logged and onPause still completes.
        try {
            vm?.cacheMillis(mAct as ManifestActivity)
            vm?.pauseAudio()
        }
        catch(ise: Exception) {
            Log.e("Audio Playlist", "Media Player already released")
        }
        super.onPause()
    }

    override fun onStop() {
        if(startAutoplay) {
            // The service is started only when this permission check passes; otherwise leaving
            // simply ends playback.
            if(hasPermissionInManifest(mAct.baseContext, mAct as ManifestActivity)) {
                mAct.displayToast("Audio playing from Notification Bar. Control it there.")
                val serviceIntent = Intent(mAct, AudioPlayerService::class.java)
                // The service receives the PLAY action, the song URL and the millisecond position
                // saved in onBackPressed, so it resumes where the in-app player stopped.
                serviceIntent.action = "com.example.action.PLAY"
                serviceIntent.putExtra("audioURL", vm!!.currentSong.value?.url)
                serviceIntent.putExtra(
                    "audioCurrentMilli",
                    currentMilliForExternalPlay
                )
                Util.startForegroundService(
                    mAct,
                    serviceIntent
                )
            }
        }
        super.onStop()
    }
}
