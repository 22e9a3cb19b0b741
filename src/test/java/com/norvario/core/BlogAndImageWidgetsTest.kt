/*
 * Checks, under Robolectric, how the image and news-blog widgets render, react to taps and build
 * their blog requests, while the app's HTTP traffic goes to the local ContentServer. Each test
 * instance starts the server and launches the app in its field initialisers, so every test begins
 * with a loaded manifest. The @After teardown ends the activities and the server. Widgets go
 * through showWidget, which puts the adapter's fragment into R.id.feature and waits for the given
 * texts. The assertions then read views, dialogs, the cache or server.requests.
 */
package com.norvario.core

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.github.chrisbanes.photoview.PhotoView
import com.norvario.core.features.audio_playlist.AudioPlaylistMain
import com.norvario.core.features.blog.PaginatedBlogFragment
import com.norvario.core.models.BlogItem
import com.norvario.core.models.FeatureObject
import com.norvario.core.widget.models.NewsBlogWidgetViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Vector

@RunWith(RobolectricTestRunner::class)
class BlogAndImageWidgetsTest {
    /**
     * The server must be created first: startContentServer points the app's API client at it
     * before launchApp sends the first request.
     */
    private val server = startContentServer()
    private val activity = launchApp()
    private val overlay = mapOf("title" to "Listen", "titleSize" to 22, "titleBGHex" to "#000000", "titleHex" to "#FFFFFF")
    private val image = mapOf("url" to "https://content.norvario.example/images/a.png", "bgHex" to "#FF0000", "overlay" to overlay,
        "translation" to mapOf("es" to mapOf("overlay" to overlay + ("title" to "Escucha"))))

    @After
    fun stop() = tearDown(server)

    private fun currentFeature() = activity.supportFragmentManager.findFragmentById(R.id.feature)

    @Test
    fun imageWidgetShowsItsColourAndOverlay() {
        val view = showWidget(activity, "image", image, "Listen")
        assertEquals(Color.RED, (view.findViewById<ImageView>(R.id.bgIV).background as ColorDrawable).color)
        val title = view.findViewById<TextView>(R.id.viewAllPostsTV)
        // textSize is in pixels, so dividing by scaledDensity turns it back into the payload's 22
        // sp; the pair keeps size and colour in one assert.
        assertEquals(22f to Color.WHITE, title.textSize / activity.resources.displayMetrics.scaledDensity to title.currentTextColor)
        val plain = showWidget(activity, "feature", mapOf("url" to "https://content.norvario.example/images/b.png"))
        assertEquals(Color.WHITE, (plain.findViewById<ImageView>(R.id.bgIV).background as ColorDrawable).color)
        assertEquals(View.GONE, plain.findViewById<View>(R.id.viewAllPostsTV).visibility)
    }

    @Test
    fun imageWidgetTapRunsItsFeatureOrOpensThePopup() {
        // With no featureID, the tap opens a dialog showing the image in a PhotoView, and its
        // close button must dismiss it.
        showWidget(activity, "image", image).findViewById<View>(R.id.bgIV).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && dialog.findViewById<View>(R.id.blog_image_webview) is PhotoView)
        dialog.findViewById<View>(R.id.blog_image_close).performClick()
        assertFalse(dialog.isShowing)

        // With featureID "audio", the same tap runs that manifest feature instead, so R.id.feature
        // then holds AudioPlaylistMain.
        showWidget(activity, "image", image + ("featureID" to "audio")).findViewById<View>(R.id.bgIV).performClick()
        idleUntil { currentFeature() is AudioPlaylistMain }
    }

    @Test
    fun newsBlogCardShowsTheNewestEntryAndRunsTheBlog() {
        val card = showWidget(activity, "newsBlog", mapOf("feature" to "news"), "News", "Bridge reopens", "December 6, 2025")
        assertTrue(texts(card).any { it.startsWith("The old bridge is open again.") })
        clickText(card, "Bridge reopens")
        idleUntil { currentFeature() is PaginatedBlogFragment }
    }

    @Test
    fun blogRequestFollowsTheFeatureSubtypes() {
        // Sort words are renamed (alphaAZ becomes nameAZ) and type is rtjb, integration or normal.
        // The row without a limit word expects limit=250, while no subtypes at all gives 25 below.
        val expected = mapOf(
            listOf("dateAsc", "limit10", "rtjb") to "blogKey=blog_news&limit=10&sort=dateAsc&type=rtjb",
            listOf("rand", "integration") to "blogKey=blog_news&limit=250&sort=rand&type=integration",
            listOf("alphaAZ", "limit100") to "blogKey=blog_news&limit=100&sort=nameAZ&type=normal",
            listOf("alphaZA", "limit50") to "blogKey=blog_news&limit=50&sort=nameZA&type=normal"
        )
        for ((subtypes, query) in expected) {
            val vm = NewsBlogWidgetViewModel(activity, FeatureObject("blog", "News", "https://x.example/blog_news.json", subtypes, "app", null))
            // The filled blogFeed means the request has reached the server, so requests.last() is
            // this view model's request; the app id "app" adds appID after page.
            idleUntil { vm.blogFeed.value.isNotEmpty() }
            assertEquals("/prod/paginatedBlog/?$query&page=1&appID=app", server.requests.last())
        }
        // The blogKey is the url's last segment with ".json" dropped ("feeds/sports" gives
        // sports). With no subtypes and no app id, the defaults hold and there is no appID.
        NewsBlogWidgetViewModel(activity, FeatureObject("blog", "Sports", "https://x.example/feeds/sports", null, null, null))
        idleUntil { server.requests.last() == "/prod/paginatedBlog/?blogKey=sports&limit=25&sort=dateDesc&type=normal&page=1" }
        NewsBlogWidgetViewModel(activity, FeatureObject("blog", "Arts", "https://x.example/feeds/blog_arts", null, null, null))
        idleUntil { server.requests.last() == "/prod/paginatedBlog/?blogKey=blog_arts&limit=25&sort=dateDesc&type=normal&page=1" }
    }

    @Test
    fun newsBlogFallsBackOnTheCachedEntries() {
        val url = activity.manifest.features["news"]!!.url!!
        // While every request gets HTTP 503, the widget is expected to cache an empty Vector under
        // the feed url.
        server.failing = true
        showWidget(activity, "newsBlog", mapOf("feature" to "news"))
        idleUntil { activity.transactionCoordinator.load("blog", url) != null }
        assertEquals(Vector<BlogItem>(), activity.transactionCoordinator.load("blog", url))

        server.failing = false
        // One successful load fills the cache, so after failing again the card must still show
        // "Bridge reopens" from it.
        showWidget(activity, "newsBlog", mapOf("feature" to "news"), "Bridge reopens")
        server.failing = true
        showWidget(activity, "newsBlog", mapOf("feature" to "news"), "Bridge reopens")
    }

    @Test
    @Config(qualifiers = "es")
    fun spanishShowsTheTranslations() {
        showWidget(activity, "image", image, "Escucha")
        val card = showWidget(activity, "newsBlog", mapOf("feature" to "news"), "El puente reabre", "diciembre 6, 2025")
        assertTrue(texts(card).any { it.startsWith("El puente viejo vuelve a abrir.") })
    }
}
