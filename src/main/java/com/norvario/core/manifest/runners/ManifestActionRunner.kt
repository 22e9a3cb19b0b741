/*
 * Turns a manifest feature into either a fragment placed in the feature container or an outside
 * view of its URL. The feature's url, subtypes, title and analyticsID go into OCVArgs under those
 * names, and the fragments read them back from there. Types other than the three known ones open
 * the URL in another app.
 */
package com.norvario.core.manifest.runners

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.features.audio_playlist.AudioPlaylistMain
import com.norvario.core.features.blog.PaginatedBlogFragment
import com.norvario.core.features.video_playlist.VideoPlaylistMain
import com.norvario.core.models.AppManifest
import com.norvario.core.models.FeatureObject
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair

/** Runs a manifest feature: opens its screen over the home, or its url elsewhere. */
class ManifestActionRunner private constructor(private val mAct: CoordinatorActivity) {
    companion object {
        @JvmStatic
        fun getInstance(activity: CoordinatorActivity) = ManifestActionRunner(activity)
    }

    fun runFeature(manifest: AppManifest, feature: FeatureObject) {
        val args = OCVArgs(
            SerialPair("url", feature.url), SerialPair("subtypes", ArrayList(feature.subtypes.orEmpty())),
            SerialPair("title", feature.title), SerialPair("analyticsID", feature.analyticsID)
        )
        val fragment = when (feature.type) {
            "audioPlaylist" -> AudioPlaylistMain.newInstance(args, mAct)
            "videoPlaylist" -> VideoPlaylistMain.newInstance(args, mAct)
            "blog" -> PaginatedBlogFragment.newInstance(args, mAct)
            else -> return try {
                mAct.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(feature.url.orEmpty())))
            } catch (e: ActivityNotFoundException) {
                mAct.displayToast("No app can open ${feature.title.orEmpty()}.")
            }
        }
        // Replaces whatever sits in R.id.feature and records the step under the feature type, so
        // back removes the feature again.
        mAct.supportFragmentManager.beginTransaction().replace(R.id.feature, fragment).addToBackStack(feature.type).commit()
    }
}
