package com.norvario.core.parsers

import com.norvario.core.models.AppManifest
import com.norvario.core.models.moshi

/** Parses the app manifest and keeps it. */
class ManifestParser {
    var appManifest: AppManifest? = null

    fun parse(json: String): AppManifest? = moshi.adapter(AppManifest::class.java).fromJson(json).also { appManifest = it }
}
