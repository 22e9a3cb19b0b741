/*
 * Moshi-mapped news blog widget payload holding a required feature string and optional per-key
 * translations of the same shape, which getTranslationObject returns unchanged.
 */
package com.norvario.core.widget.models

import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

data class NewsBlogWidgetFeed(

        @Json(name = "feature") val feature: String,
        @Json(name = "translation") val translation: Map<String, NewsBlogWidgetFeed>?
) : Serializable, WidgetPayload {

        override fun getTranslationObject(): Map<String, Any>? = translation
}
