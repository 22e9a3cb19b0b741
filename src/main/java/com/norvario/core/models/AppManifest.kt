/*
 * Declares the data classes decoded from JSON with the shared Moshi instance: the manifest with
 * its features by id and its home widget, widget views, playlist feeds and blog entries with
 * dates, images and translations. It also builds the Moshi instance with Kotlin reflection and a
 * ViewModel factory that wraps a lambda.
 */
package com.norvario.core.models

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.Serializable

/** The app's manifest: its features by id and its home widget. */
data class AppManifest(val features: Map<String, FeatureObject> = emptyMap(), val widget: Widget)

data class FeatureObject(
    val type: String?, val title: String?, val url: String?, val subtypes: List<String>?,
    val appID: String?, val analyticsID: String?
)

data class Widget(val randomized: Boolean?, val views: List<WidgetView>?)

/**
 * A view whose JSON has no payload gets the empty map default.
 */
data class WidgetView(val type: String?, val payload: Map<String, Any> = emptyMap())

data class WidgetOverlay(val title: String?, val titleSize: Int?, val titleBGHex: String?, val titleHex: String?) : Serializable

data class AudioVideoPlaylistFeed(val files: List<AudioVideoFileData>, val playlistImageURL: String?)

data class BlogItem(
    val title: String?, val content: String?, val date: BlogDate?, val images: List<BlogImage>?,
    val translation: BlogTranslation?
) : Serializable

/**
 * sec counts seconds, since the screens multiply it by 1000 for Date.
 */
data class BlogDate(val sec: Long?) : Serializable

data class BlogImage(val small: String?) : Serializable

/**
 * One optional text each for the es, fr and it codes.
 */
data class BlogTranslation(val es: BlogText?, val fr: BlogText?, val it: BlogText?) : Serializable

data class BlogText(val title: String?, val content: String?) : Serializable

/** The app's Moshi, reading Kotlin classes. */
val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

/**
 * The requested class is not checked: create returns what the lambda builds, cast to T, on every
 * call.
 */
@Suppress("UNCHECKED_CAST")
fun <VM : ViewModel> viewModelProviderFactoryOf(create: () -> VM) = object : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = create() as T
}

/** One page of the paginated blog API. */
data class BlogFeed(val entries: List<BlogItem> = emptyList())
