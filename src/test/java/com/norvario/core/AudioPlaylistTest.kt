/*
 * Tests the audio playlist end to end under Robolectric. Each test opens the feature through
 * ManifestActionRunner, acts on the Compose screen by visible text and semantics actions, and
 * checks both the screen and the AudioPlaylistViewModel behind it. ShadowMediaPlayer gives each
 * media URL a fixed duration, so times and positions can be checked to the millisecond. A content
 * server and the launched app are built for each test instance and torn down after each test.
 */
package com.norvario.core

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MenuInflater
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.norvario.core.features.audio_playlist.AudioPlayerService
import com.norvario.core.features.audio_playlist.AudioPlaylistMain
import com.norvario.core.features.audio_playlist.AudioPlaylistViewModel
import com.norvario.core.manifest.runners.ManifestActionRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AudioPlaylistTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and activity.
     */
    private val server = startContentServer()
    private val activity = launchApp()
    /**
     * A getter, so the manifest is read again at each use.
     */
    private val feature get() = activity.manifest.features["audio"]!!
    private val screen get() = activity.findViewById<View>(R.id.feature)

    init {
        // Durations in minutes: briefing 3:00, council 2:00, weekend 1:00. The second MediaInfo
        // argument is a preparation delay of 0, so these prepare at once.
        for ((name, minutes) in listOf("briefing" to 3, "council" to 2, "weekend" to 1)) {
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(activity, Uri.parse("https://content.norvario.example/media/$name.mp3")),
                ShadowMediaPlayer.MediaInfo(minutes * 60000, 0)
            )
        }
    }

    @After
    fun stop() = tearDown(server)

    /**
     * Starts the feature with the given subtypes and waits for the first title to show. It returns
     * the view model stored on the fragment under the feature URL.
     */
    private fun open(subtypes: List<String> = emptyList()): AudioPlaylistViewModel {
        ManifestActionRunner.getInstance(activity).runFeature(activity.manifest, feature.copy(subtypes = subtypes))
        idleUntil { "1. Morning Briefing" in texts(screen) }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.feature) as AudioPlaylistMain
        return ViewModelProvider(fragment)[feature.url!!, AudioPlaylistViewModel::class.java]
    }

    /** Opens the song screen: the one with a seek bar. */
    private fun openSong(title: String) {
        clickText(screen, title)
        // The slider exposes SetProgress, so its presence marks the song screen. runCatching turns
        // its absence into another wait.
        idleUntil { runCatching { composeAction(screen, SemanticsActions.SetProgress) }.isSuccess }
    }

    private fun back() {
        activity.onBackPressed()
        idleUntil { true }
    }

    @Test
    fun listShowsSongsAndSearchFiltersThem() {
        open()
        assertTrue(texts(screen).containsAll(listOf("2. Town Council Recap", "3. Weekend Outlook", "Not Started", "3:00")))
        composeAction(screen, SemanticsActions.SetText)(AnnotatedString("council"))
        idleUntil { "1. Morning Briefing" !in texts(screen) }
        assertTrue("2. Town Council Recap" in texts(screen))
        composeAction(screen, SemanticsActions.SetText)(AnnotatedString("zzz"))
        idleUntil { "No Results Found" in texts(screen) }
    }

    @Test
    fun songScreenPlaysSeeksAndResumesFromTheCachedPositionOnReopening() {
        var vm = open()
        openSong("2. Town Council Recap")
        assertTrue(texts(screen).containsAll(listOf("Town Council Recap", "0:00", "2:00")))
        // A view made again, as on a return from the back stack, shows the same song
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.feature)!!
        // Detaching and attaching tears down and rebuilds the fragment's view while the fragment
        // itself stays.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        idleUntil { texts(screen).containsAll(listOf("Town Council Recap", "2:00")) }
        clickText(screen, "Play Button")
        assertTrue(vm.isPlaying.value)
        idleUntil { "Pause" in texts(screen) }
        clickText(screen, "Fast Forward")
        // Forward moves 30 s ahead of a position near 0.
        idleUntil { vm.getCurrentPosition() >= 30000 }
        clickText(screen, "Play Button")
        assertFalse(vm.isPlaying.value)
        // Half of the 2:00 song, so the seek lands at exactly 60000.
        composeAction(screen, SemanticsActions.SetProgress)(0.5f)
        idleUntil { vm.getCurrentPosition() == 60000 }

        // The download item enqueues the song
        val menu = RoboMenu(activity)
        // Calls onCreateOptionsMenu directly on a RoboMenu so the download item can be clicked
        // without a toolbar.
        activity.supportFragmentManager.findFragmentById(R.id.feature)!!.onCreateOptionsMenu(menu, MenuInflater(activity))
        (menu.findItem(R.id.menu_download) as RoboMenuItem).click()
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        // The title is the song title without spaces, and the destination ends in podcasts_
        // followed by that name.
        assertEquals("TownCouncilRecap.mp3", request.title)
        assertTrue(request.destination.toString().endsWith("podcasts_TownCouncilRecap.mp3"))

        back()
        // Leaving after playing marks the song In Progress in the list.
        idleUntil { "In Progress" in texts(screen) }

        vm = open()
        assertEquals("In Progress", vm.audioPlaylistFeed.value[1].status.statusTitle)
        openSong("2. Town Council Recap")
        clickText(screen, "Play Button")
        // Playback resumes from the cached 60000, allowing up to 2 s of play.
        idleUntil { vm.getCurrentPosition() in 60000..62000 }
    }

    @Test
    fun aSongThatCannotBeOpenedShowsItsScreenWithoutPlaying() {
        // Setting the weekend file as a data source now throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse("https://content.norvario.example/media/weekend.mp3")), IOException())
        val vm = open()
        openSong("3. Weekend Outlook")
        assertTrue(texts(screen).containsAll(listOf("Weekend Outlook", "0:00")))
        clickText(screen, "Play Button")
        // Two taps still leave it not playing, since the song never starts.
        clickText(screen, "Play Button")
        assertFalse(vm.isPlaying.value)
    }

    @Test
    fun aCompletedSongAutoplaysTheNextOrGoesBack() {
        var vm = open()
        openSong("1. Morning Briefing")
        clickText(screen, "Play Button")
        // One second before the 3:00 end, so completion comes almost at once and the council recap
        // should follow.
        vm.seekTo(179000)
        idleUntil { vm.currentSong.value?.title == "Town Council Recap" }
        assertEquals("Completed", vm.audioPlaylistFeed.value[0].status.statusTitle)
        idleUntil { "Town Council Recap" in texts(screen) && vm.isPlaying.value }

        back()
        back()
        vm = open(listOf("noAutoplay"))
        openSong("3. Weekend Outlook")
        clickText(screen, "Play Button")
        // One second before the 1:00 end of the last song, opened with noAutoplay, so the list
        // shows instead of another song.
        vm.seekTo(59000)
        idleUntil { "1. Morning Briefing" in texts(screen) }
        assertEquals("Completed", vm.audioPlaylistFeed.value[2].status.statusTitle)
        assertFalse(vm.isPlaying.value)
    }

    @Test
    fun leavingWhilePlayingStartsTheServiceWhichStops() {
        val vm = open()
        openSong("1. Morning Briefing")
        clickText(screen, "Play Button")
        vm.seekTo(42000)
        back()
        back()
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(AudioPlayerService.ACTION_PLAY, started.action)
        assertEquals("https://content.norvario.example/media/briefing.mp3", started.getStringExtra("audioURL"))
        // 42000 plus at most 1 s of play before leaving.
        assertTrue(started.getIntExtra("audioCurrentMilli", 0) in 42000..43000)

        // The song buffers off the main thread; the notification offers Pause once it plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(started.getStringExtra("audioURL"))),
            ShadowMediaPlayer.MediaInfo(180000, 5000))
        // The URL now prepares after a 5000 ms delay. An unchanged uptime shows that startCommand
        // returned without waiting for it.
        val before = SystemClock.uptimeMillis()
        val service = Robolectric.buildService(AudioPlayerService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(before, SystemClock.uptimeMillis())
        // Reads Play until prepared and Pause once the prepare callback posts the notification
        // again.
        assertEquals("Play", shadowOf(service).lastForegroundNotification.actions[0].title)
        idleUntil { shadowOf(service).lastForegroundNotification.actions[0].title == "Pause" }
        // STOP makes the service stop itself.
        service.onStartCommand(Intent(AudioPlayerService.ACTION_STOP), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
