/*
 * Moshi-mapped image widget payload with optional image URL, background hex, feature id and
 * overlay, plus translated variants of the same shape.
 */
package com.norvario.core.widget.models

import com.norvario.core.models.WidgetOverlay
import com.norvario.core.models.WidgetPayload
import com.squareup.moshi.Json

import java.io.Serializable

data class ImageWidgetFeed(

        @Json(name = "url") val url: String?,
        @Json(name = "bgHex") val bgHex: String?,
        @Json(name = "featureID") val featureID: String?,
        @Json(name = "overlay") val overlay: WidgetOverlay?,
        @Json(name = "translation") val translation: Map<String, ImageWidgetFeed>?
) : Serializable, WidgetPayload {

        /**
         * Returns the nested translation map for WidgetPayload, or null when none was sent.
         */
        override fun getTranslationObject(): Map<String, Any>? = translation
}
