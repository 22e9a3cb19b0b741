/*
 * Launches the app against the content server and steps the home pager through every page,
 * printing each page's widget type and shown texts. It then draws the first page into
 * target/home.png, with NATIVE graphics mode so that root.draw renders real pixels.
 */
package com.norvario.core

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.viewpager2.widget.ViewPager2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: the app under Robolectric against the content stand-in; prints each home page and writes target/home.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        startContentServer()
        val activity = launchApp()
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        val root = activity.window.decorView
        fun showPage(page: Int) {
            pager.setCurrentItem(page, false)
            // Thirty short sleeps with looper steps give loads and Compose layout time to settle
            // before the texts are read.
            repeat(30) { Thread.sleep(20); idleUntil { true } }
        }
        for (page in 0 until pager.adapter!!.itemCount) {
            showPage(page)
            println("Home page ${page + 1} (${activity.manifest.widget.views!![page].type}): ${texts(pager)}")
        }
        showPage(0)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/home.png")
    }
}
