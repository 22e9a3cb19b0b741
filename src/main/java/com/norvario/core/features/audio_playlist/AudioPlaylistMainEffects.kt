package com.norvario.core.features.audio_playlist

/** The song screen's download item shows or hides with downloadButtonVisible. */
internal fun AudioPlaylistMain.launchedDownloadEffect(contentSubtypes: ArrayList<String>?) {
    activity?.invalidateOptionsMenu()
}
