/*
 * Drives ManifestActivity end to end under Robolectric: launching into the home pager, recovering
 * from a failed download, opening features over the home and mapping widget types to fragments.
 * The server is a field, but each test launches its own activity, so a test can set server.failing
 * before the first request. Waits go through idleUntil, which steps the main looper and the clock
 * until a condition holds.
 */
package com.norvario.core

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.norvario.core.features.audio_playlist.AudioPlaylistMain
import com.norvario.core.features.blog.PaginatedBlogFragment
import com.norvario.core.features.whereami.WhereAmIWidget
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.Widget
import com.norvario.core.models.WidgetView
import com.norvario.core.widget.WidgetContainerAdapter
import com.norvario.core.widget.views.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ManifestActivityTest {
    private val server = startContentServer()

    @After
    fun stop() = tearDown(server)

    @Test
    fun launchShowsTheHomePager() {
        val activity = launchApp()
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        idleUntil { "Welcome to Norvario" in texts(pager) }
        assertEquals(16, pager.adapter!!.itemCount)
        assertTrue(texts(pager).contains("News, podcasts and videos"))
    }

    @Test
    fun downloadErrorShowsSnackbarWhoseRetryLoadsTheHome() {
        server.failing = true
        // Uses launch rather than launchApp, because launchApp would wait for a manifest that
        // never arrives while every request fails.
        val activity = launch()
        // The snackbar's action view exists only once the error snackbar is shown, so its presence
        // is the wait condition.
        idleUntil { activity.findViewById<View?>(com.google.android.material.R.id.snackbar_action) != null }
        assertTrue(texts(activity.window.decorView).contains("The content could not be loaded. Would you like to retry?"))
        server.failing = false
        // Clearing failing before tapping the action lets the second download succeed and fill the
        // pager.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idleUntil { "Welcome to Norvario" in texts(activity.findViewById(R.id.pager)) }
    }

    @Test
    fun featuresOpenOverTheHomeAndBackReturns() {
        val activity = launchApp()
        runFeature(activity, "news")
        idleUntil { "Bridge reopens" in texts(activity.findViewById(R.id.feature)) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pager).visibility)

        // While Back is silenced it goes to the shown fragment, which leaves it alone
        activity.setSilenceBack(true)
        activity.onBackPressed()
        // A single looper step makes sure any Back handling has run before the fragment is
        // checked.
        idleUntil { true }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.feature) is PaginatedBlogFragment)
        activity.setSilenceBack(false)
        activity.onBackPressed()
        idleUntil { activity.findViewById<View>(R.id.pager).visibility == View.VISIBLE }

        runFeature(activity, "website")
        // The "website" feature is expected to start an outside activity with its url, not to show
        // a fragment.
        assertEquals("https://www.norvario.example/", shadowOf(activity).nextStartedActivity.dataString)
        // A feature without a url, which no app opens, shows a message
        shadowOf(activity.application).checkActivities(true)
        ManifestActionRunner.getInstance(activity).runFeature(activity.manifest, FeatureObject("map", "Map", null, null, null, null))
        assertEquals("No app can open Map.", ShadowToast.getTextOfLatestToast())
        runFeature(activity, "audio")
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.feature) is AudioPlaylistMain }
    }

    @Test
    fun adapterGivesEachTypeItsWidget() {
        val expected = mapOf(
            "arcgis" to ArcGisWidget::class, "digest" to DigestWidget::class, "header" to HeaderWidget::class,
            "youtube" to YoutubeWidget::class, "feature" to ImageWidget::class, "image" to ImageWidget::class,
            "imageBlog" to ImageBlogWidget::class, "calendar" to CalendarWidget::class, "gif" to GifWidget::class,
            "timer" to TimerWidget::class, "buttons" to ButtonsWidget::class, "contact" to ContactWidget::class,
            "weather" to WeatherWidget.WeatherDailyWidget::class, "weatherHourly" to WeatherWidget.WeatherHourlyWidget::class,
            "newsBlog" to NewsBlogWidget::class, "whereAmI" to WhereAmIWidget::class, "unknown" to ImageWidget::class
        )
        // mapOf keeps insertion order, so createFragment(i) is compared with the class of the i-th
        // key; "unknown" is expected to fall back to ImageWidget.
        val adapter = WidgetContainerAdapter(launchApp(), Widget(false, expected.keys.map { WidgetView(it) }), "key", false)
        expected.values.forEachIndexed { i, type -> assertEquals(type, adapter.createFragment(i)::class) }
    }
}
