/*
 * Tests the video playlist feature: listing videos with their statuses, resuming at a saved
 * position, keeping the position across pause and Back, and what an ended video does with and
 * without the noAutoplay subtype. The shared state is the cached "videoList" entry under the
 * feature url. Tests seed it before opening or read it back to check timeStamp and status.
 */
package com.norvario.core

import android.view.View
import com.norvario.core.features.audio_playlist.AudioVideoStatus
import com.norvario.core.features.video_playlist.VideoPlaylistMain
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.AudioVideoFileData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoPlaylistTest {
    private val server = startContentServer()
    private val activity = launchApp()
    private val feature get() = activity.manifest.features["video"]!!
    private val screen get() = activity.findViewById<View>(R.id.feature)

    @After
    fun stop() = tearDown(server)

    private fun open(subtypes: List<String> = emptyList()): VideoPlaylistMain {
        // copy keeps the manifest feature but swaps its subtypes, so one test can open it with
        // noAutoplay.
        ManifestActionRunner.getInstance(activity).runFeature(activity.manifest, feature.copy(subtypes = subtypes))
        idleUntil { "Harbour at Dawn" in texts(screen) }
        return activity.supportFragmentManager.findFragmentById(R.id.feature) as VideoPlaylistMain
    }

    private fun tap(main: VideoPlaylistMain, title: String) {
        clickText(screen, title)
        idleUntil { main.vm!!.nav.value == "videoScreen" }
    }

    @Suppress("UNCHECKED_CAST")
    private fun cached() = activity.transactionCoordinator.load("videoList", feature.url!!) as List<AudioVideoFileData>

    @Test
    fun listAndVideoScreenKeepThePosition() {
        // Seeding the cache before opening marks the first video In Progress at 5000 ms, and the
        // player must start at that position.
        activity.transactionCoordinator.cache("videoList", feature.url!!, arrayListOf(AudioVideoFileData(
            "Harbour at Dawn", null, "0:30", "https://content.norvario.example/media/harbour.mp4", AudioVideoStatus.IN_PROGRESS, 5000)))
        val main = open()
        assertTrue(texts(screen).containsAll(listOf("In Progress", "New", "0:45")))
        assertEquals(listOf("In Progress", "New", "New"), main.vm!!.videoPlaylistFeed.value.map { it.status.statusTitle })

        tap(main, "Harbour at Dawn")
        val player = main.vm!!.exoPlayer.value!!
        assertEquals(5000, player.currentPosition)
        player.seekTo(7000)
        // The pause and resume pair is expected to write the player's 7000 ms position back into
        // the cache.
        main.onPause()
        main.onResume()
        assertEquals(7000, cached()[0].timeStamp)

        // The first Back returns from the video screen to the list, and the second closes the
        // feature.
        activity.onBackPressed()
        idleUntil { "Market Day" in texts(screen) }
        assertEquals(7000, cached()[0].timeStamp)
        activity.onBackPressed()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.feature) == null }
    }

    @Test
    fun anEndedVideoAutoplaysTheNextOrShowsTheList() {
        var main = open()
        tap(main, "Market Day")
        // onVideoEnded is called directly instead of playing to the end. Market Day becomes
        // Completed, and the next video, Lantern Walk, becomes current and In Progress.
        main.onVideoEnded()
        assertEquals("Lantern Walk", main.vm!!.currentVid.value!!.title)
        assertEquals(listOf("Not Started", "Completed", "In Progress"), main.vm!!.videoPlaylistFeed.value.map { it.status.statusTitle })
        main.onVideoEnded() // the last video: the list shows again
        assertNull(main.vm!!.currentVid.value)
        assertEquals("playlistScreen", main.vm!!.nav.value)
        activity.onBackPressed()

        main = open(listOf("noAutoplay"))
        tap(main, "Harbour at Dawn")
        main.onVideoEnded()
        idleUntil { "Market Day" in texts(screen) }
        // With noAutoplay, an ended video releases the player and shows the list instead of
        // starting the next one, and the video is cached as Completed.
        assertNull(main.vm!!.exoPlayer.value)
        assertEquals(AudioVideoStatus.COMPLETED, cached()[0].status)
    }
}
