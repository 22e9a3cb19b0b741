package com.norvario.core.features.audio_playlist

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.graphics.Color
import com.norvario.core.manifest.ManifestActivity

enum class AudioPlayerNavigation { PlaylistScreen, SongScreen }

/** Playback status of an audio or video file, with its title and colour. */
enum class AudioVideoStatus(val statusTitle: String, val color: Color) {
    NOT_STARTED("Not Started", Color.Gray),
    IN_PROGRESS("In Progress", Color(0xFFE65100)),
    COMPLETED("Completed", Color(0xFF2E7D32)),
    NEW("New", Color(0xFF1565C0))
}

/** True when the app's manifest requests FOREGROUND_SERVICE, so audio may go on in AudioPlayerService. */
fun hasPermissionInManifest(context: Context, activity: ManifestActivity): Boolean =
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        .requestedPermissions?.contains(Manifest.permission.FOREGROUND_SERVICE) == true
