/*
 * Runs the video playlist as a Compose view inside an OCVFragment, switching between the list and
 * the player through the view model's nav string. Tapping a video has the view model build and
 * start the ExoPlayer before the video screen shows. A playback listener ends each video by
 * marking it completed, then either plays the next one or returns to the list. Back, pause and
 * resume are handled here: the fragment silences the activity's back handling, and the lifecycle
 * callbacks pause, cache and resume playback through the vm field.
 */
package com.norvario.core.features.video_playlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.withArgs
import com.norvario.core.components.BasicSpacer
import com.norvario.core.features.audio_playlist.AudioVideoStatus
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs

/** The video playlist feature: the list of videos and the video screen on ExoPlayer. */
class VideoPlaylistMain : OCVFragment() {
    /**
     * Null until the content first composes. onPause, onResume and onVideoEnded skip their work
     * while it is null.
     */
    var vm: VideoPlaylistViewModel? = null

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity) = VideoPlaylistMain().withArgs(args, activity)
    }

    /**
     * Replaces the base class's layout inflation with a ComposeView, so setLayoutID and
     * onViewInflated go unused. While back is silenced, back presses come to onBackPressed below.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The indicator stays up until PlaylistScreen sees a non-empty feed.
        mAct.startLoading()
        (mAct as ManifestActivity).setSilenceBack(true)
        return ComposeView(requireContext()).apply {
            setContent {
                val url = arguments["url"] as String
                // Keyed by the URL, so each playlist has its own view model. The subtypes argument
                // may be null.
                val vm = viewModel<VideoPlaylistViewModel>(key = url, factory = viewModelProviderFactoryOf {
                    VideoPlaylistViewModel(mAct as ManifestActivity, url, arguments["subtypes"] as ArrayList<String>?)
                })
                // Exposes the view model to the lifecycle and back callbacks, which run outside
                // composition.
                this@VideoPlaylistMain.vm = vm
                if (vm.nav.value == "videoScreen") VideoScreen(vm) else PlaylistScreen(vm)
            }
        }
    }

    @Composable
    fun PlaylistScreen(vm: VideoPlaylistViewModel) {
        val videos by vm.videoPlaylistFeed.collectAsState()
        val cover by vm.videoPlaylistCover.collectAsState()
        // Nothing is drawn while the feed is empty, so the loading indicator started in
        // onCreateView stays up. stopLoading runs on each composition that has videos.
        if (videos.isEmpty()) return
        (mAct as ManifestActivity).stopLoading()
        Column(
            Modifier.fillMaxSize().background(Color.LightGray).padding(25.dp, 2.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            BasicSpacer(8)
            val coverModifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(35.dp)).background(Color.Black)
            if (cover.isNotEmpty()) AsyncImage(cover, "Playlist", coverModifier)
            else Image(painterResource(R.drawable.androidappicon), "Playlist", coverModifier)
            BasicSpacer()
            videos.forEach { video ->
                Card(Modifier.fillMaxWidth().clickable {
                    // The player calls come before nav changes. VideoScreen draws nothing while
                    // exoPlayer is null.
                    vm.currentVid.value = video
                    video.status = AudioVideoStatus.IN_PROGRESS
                    vm.initVidScreen(requireContext(), video.url)
                    vm.cacheVideo()
                    vm.playVid()
                    vm.nav.value = "videoScreen"
                }, shape = RoundedCornerShape(10.dp)) {
                    Column(Modifier.padding(5.dp)) {
                        Text(video.title)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(video.status.statusTitle, color = video.status.color)
                            Text(video.length, color = Color.Gray)
                        }
                    }
                }
                BasicSpacer(5)
            }
        }
    }

    @Composable
    fun VideoScreen(vm: VideoPlaylistViewModel) {
        // Draws nothing until the view model has a player.
        val player = vm.exoPlayer.value ?: return
        // Keyed on the player, so a new player gets the listener and the old one loses it. The
        // listener is also removed when the screen leaves composition.
        DisposableEffect(player) {
            val listener = object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) onVideoEnded()
                }
            }
            player.addListener(listener)
            onDispose { player.removeListener(listener) }
        }
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            // The factory builds the view once, and update attaches the current player on each
            // recomposition.
            AndroidView({ StyledPlayerView(it) }, Modifier.fillMaxWidth().aspectRatio(16 / 9f), update = { it.player = player })
            Text(vm.currentVid.value?.title.orEmpty(), Modifier.padding(16.dp), color = Color.White)
        }
    }

    /** The current video ended: it is completed; the next one plays, or the list shows again. */
    fun onVideoEnded() {
        // On the last video of the feed, or with the noAutoplay subtype, the players are released,
        // the completed action runs and the list shows. Otherwise autoplay and then playVid are
        // called.
        val vm = vm ?: return
        vm.currentVid.value?.status = AudioVideoStatus.COMPLETED
        if (vm.subtypes?.contains("noAutoplay") == true || vm.videoPlaylistFeed.value.lastOrNull() == vm.currentVid.value) {
            vm.releaseAll()
            VideoCompletedAction(this)()
            vm.nav.value = "playlistScreen"
        } else {
            vm.autoplay()
            vm.playVid()
        }
    }

    /**
     * On the video screen, back caches the place, releases the player, returns to the list and
     * consumes the press. From the list it lifts the silence first and passes the press to the
     * activity.
     */
    override fun onBackPressed(): Boolean {
        val vm = vm
        if (vm != null && vm.nav.value == "videoScreen") {
            vm.cacheVideo()
            vm.releaseAll()
            vm.nav.value = "playlistScreen"
            return true
        }
        (mAct as ManifestActivity).setSilenceBack(false)
        mAct.onBackPressed()
        return true
    }

    override fun onPause() {
        vm?.let {
            // Read before pauseVid, so the state from before the pause is kept.
            it.wasPlayingBeforeOnPause.value = it.exoPlayer.value?.isPlaying == true
            it.pauseVid()
            it.cacheVideo()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Playback comes back only when it was running at onPause.
        if (vm?.wasPlayingBeforeOnPause?.value == true) vm?.playVid()
    }

    override fun onClick(v: View?) {}

    override fun setLayoutID() {}

    override fun onViewInflated() {}
}
