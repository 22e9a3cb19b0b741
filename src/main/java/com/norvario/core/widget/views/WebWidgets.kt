/*
 * Shows web pages, YouTube videos, ArcGIS maps and animated GIFs in Compose by wrapping Android
 * views in AndroidView. The YouTube and ArcGIS fragments read their payload, build a url and pass
 * it to the shared WidgetWebView. GifWidget loads its url into an ImageView through Glide instead.
 */
package com.norvario.core.widget.views

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.norvario.core.base.ComposeFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.withArgs
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.UrlWidgetFeed
import com.norvario.core.widget.models.YoutubeWidgetFeed

/** A WebView on a url, with optional request headers. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WidgetWebView(url: String, headers: Map<String, String> = emptyMap()) {
    // The factory lambda runs once, when the view is created. There is no update lambda, so a
    // later url or headers value does not reload the page.
    AndroidView({
        WebView(it).apply {
            settings.javaScriptEnabled = true
            // A plain WebViewClient keeps link navigation inside this WebView rather than handing
            // it to an external browser.
            webViewClient = WebViewClient()
            // The headers go with this first request, and the default map is empty.
            loadUrl(url, headers)
        }
    }, Modifier.fillMaxSize())
}

/** A YouTube video in its embedded player. */
class YoutubeWidget : ComposeFragment() {
    @Composable
    override fun Content() = WidgetWebView("https://www.youtube.com/embed/${payload<YoutubeWidgetFeed>().videoID}")

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity) = YoutubeWidget().withArgs(args, activity)
    }
}

/** An ArcGIS map page, requested with the x-api-key header. */
class ArcGisWidget : ComposeFragment() {
    @Composable
    override fun Content() = WidgetWebView(payload<UrlWidgetFeed>().url, mapOf("x-api-key" to arguments["x-api-key"] as String))

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity) = ArcGisWidget().withArgs(args, activity)
    }
}

/** An animated GIF from a url. */
class GifWidget : ComposeFragment() {
    @Composable
    override fun Content() {
        val url = payload<UrlWidgetFeed>().url
        // asGif has Glide decode the url as an animated GIF. Because the load starts inside the
        // factory, it runs once, when the ImageView is created.
        AndroidView({ ImageView(it).apply { Glide.with(this).asGif().load(url).into(this) } }, Modifier.fillMaxSize())
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity) = GifWidget().withArgs(args, activity)
    }
}
