/*
 * Shows each kind of home widget through showWidget with a small payload and checks what it
 * renders or launches. The cases are contact intents, the newest blog and calendar entries,
 * forecast rows, web and GIF views, a countdown, feature buttons and a location widget. Content
 * comes from the content server's data files, so the expected titles and forecast values are those
 * of the served feeds. Each test instance has its own server and activity, torn down after the
 * test.
 */
package com.norvario.core

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.norvario.core.features.blog.PaginatedBlogFragment
import com.norvario.core.features.video_playlist.VideoPlaylistMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val server = startContentServer()
    private val activity = launchApp()

    @After
    fun stop() = tearDown(server)

    /**
     * Spreads the shown texts into showWidget, which returns only once all of them are on screen.
     */
    private fun show(type: String, payload: Map<String, Any>, vararg shown: String) = showWidget(activity, type, payload, *shown)

    @Test
    fun headerAndContact() {
        show("header", mapOf("title" to "Hello", "subtitle" to "World", "bgHex" to "#000000", "titleHex" to "#FFFFFF"), "Hello", "World")
        val contact = show("contact", mapOf("title" to "Desk", "phone" to "5550100", "email" to "a@b.example"), "Desk")
        // clickText climbs from the matching Compose node to its nearest clickable ancestor, so
        // the text may sit inside the button.
        clickText(contact, "Call 5550100")
        assertEquals(Intent.ACTION_DIAL to "tel:5550100", shadowOf(activity).nextStartedActivity.let { it.action to it.dataString })
        clickText(contact, "Email a@b.example")
        assertEquals(Intent.ACTION_SENDTO to "mailto:a@b.example", shadowOf(activity).nextStartedActivity.let { it.action to it.dataString })
    }

    @Test
    fun blogWidgetsShowTheNewestEntries() {
        val digest = show("digest", mapOf("feature" to "news"), "Bridge reopens", "Library hours", "Art fair")
        // The newest entries are waited for, and an older one must not appear.
        assertFalse("Cycling lanes" in texts(digest))
        val imageBlog = show("imageBlog", mapOf("feature" to "news"), "Bridge reopens")
        clickText(imageBlog, "Bridge reopens")
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.feature) is PaginatedBlogFragment }
    }

    @Test
    fun calendarShowsTheNextThreeEvents() {
        val calendar = show("calendar", mapOf("feature" to "events"), "Lantern festival", "Spring fair", "Summer concert", "Harbour")
        assertFalse(texts(calendar).any { it == "Council meeting" || it == "Autumn run" })
    }

    @Test
    fun weatherShowsFiveDaysAndSixHours() {
        val url = mapOf("url" to "https://content.norvario.example/forecast.json")
        // Both widgets read one forecast. The daily rows must stop before "Sat" and the hourly
        // rows before 15:00, which is five days (Mon to Fri) and six hours (09:00 to 14:00).
        assertFalse("Sat" in texts(show("weather", url, "Mon", "8° / 2°", "Cloudy", "Fri")))
        assertFalse("15:00" in texts(show("weatherHourly", url, "09:00", "3°", "Fog", "14:00")))
    }

    @Test
    fun webWidgetsLoadTheirPages() {
        val youtube = show("youtube", mapOf("videoID" to "abc"))
        idleUntil { find(youtube, WebView::class.java) != null }
        assertEquals("https://www.youtube.com/embed/abc", shadowOf(find(youtube, WebView::class.java)).lastLoadedUrl)
        val arcgis = show("arcgis", mapOf("url" to "https://maps.norvario.example/town"))
        idleUntil { find(arcgis, WebView::class.java) != null }
        val web = shadowOf(find(arcgis, WebView::class.java))
        // The arcgis page must load with showWidget's key, "widget-key", sent as the x-api-key
        // header.
        assertEquals("https://maps.norvario.example/town" to mapOf("x-api-key" to "widget-key"), web.lastLoadedUrl to web.lastAdditionalHttpHeaders)
        val gif = show("gif", mapOf("url" to "https://content.norvario.example/wave.gif"))
        idleUntil { find(gif, ImageView::class.java) != null }
        // The tag is set by Glide on a view it loads into, so a non-null tag shows that a Glide
        // load started on the ImageView.
        assertNotNull(find(gif, ImageView::class.java)!!.getTag(R.id.glide_custom_view_target_tag))
    }

    @Test
    fun timerCountsDownAndStopsAtZero() {
        // date is in epoch seconds: three seconds ahead lets the countdown reach zero well within
        // idleUntil's limit.
        val now = System.currentTimeMillis() / 1000
        val timer = show("timer", mapOf("title" to "Launch", "date" to now + 3), "Launch")
        assertTrue(texts(timer)[1] in listOf("0d 0h 0m 3s", "0d 0h 0m 2s")) // now may cross a second before the first frame
        idleUntil { "0d 0h 0m 0s" in texts(timer) }
        // Forty more looper steps check that the countdown stays at exactly the zero text.
        repeat(40) { idleUntil { true } }
        assertEquals(listOf("Launch", "0d 0h 0m 0s"), texts(timer))
        show("timer", mapOf("title" to "Past", "date" to now - 90000), "Past", "0d 0h 0m 0s")
    }

    @Test
    fun buttonsRunTheirFeatures() {
        clickText(show("buttons", mapOf("buttons" to listOf(mapOf("title" to "Videos", "featureID" to "video"))), "Videos"), "Videos")
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.feature) is VideoPlaylistMain }
    }

    @Test
    fun whereAmIShowsTheLastKnownLocationOrUnavailable() {
        // Without the location permission, the widget shows "Location unavailable". After granting
        // it and giving GPS a last known location, a new widget shows the coordinates.
        show("whereAmI", emptyMap(), "Location unavailable")
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = activity.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.5; longitude = -73.5
        })
        show("whereAmI", emptyMap(), "45.5, -73.5")
    }
}
