package com.norvario.core

import androidx.viewpager2.widget.ViewPager2
import com.norvario.core.manifest.ManifestActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManifestActivityTest {
    private val server = startContentServer()

    @After
    fun stop() = server.stop()

    @Test
    fun launchShowsTheHomePager() {
        val activity = Robolectric.buildActivity(ManifestActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        idleUntil { "Welcome to Norvario" in texts(pager) }
        assertEquals(16, pager.adapter!!.itemCount)
        assertTrue(texts(pager).contains("News, podcasts and videos"))
    }
}
