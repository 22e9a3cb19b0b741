/*
 * Shows one song of the audio playlist and drives it through the view model, which holds the
 * playing flag and scrubValue. scrubValue is the fraction of the song played, from 0 to 1. While
 * playing, a polling effect copies the player position into scrubValue. The slider, Forward and
 * the play button act on the player through the view model, and scrubValue reaching 1 starts
 * completion. Positions are in milliseconds and are scaled both ways through the duration, e.g.
 * 60000 of 120000 is 0.5.
 */
package com.norvario.core.features.audio_playlist

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norvario.core.R
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AudioVideoFileData
import com.norvario.core.utility.MarqueeText
import kotlinx.coroutines.delay

/** The screen of one song: cover, title, seek bar, times, play/pause and +30 s. */
@Composable
fun SongScreen(
    context: Context,
    activity: ManifestActivity,
    currentSong: MutableState<AudioVideoFileData?>,
    vm: AudioPlaylistViewModel,
) {
    // Keyed on the URL, so the length is read again only when another song becomes current. Null
    // counts as 0 below.
    val durationState = remember(currentSong.value?.url) { mutableStateOf<Int?>(vm.getAudioLength(context)) }
    // True when the song is already playing on arrival, so the first tap then does not go through
    // playAudioOnSongScreenInit.
    val started = remember(currentSong.value?.url) { mutableStateOf(vm.isPlaying.value) }
    val duration = durationState.value ?: 0

    // The song ended on this screen: complete it, then the next one plays or the screen goes back
    if (vm.scrubValue.value >= 1f) {
        // Keyed on Unit, yet it runs once per completion. Resetting scrubValue to 0 makes the if
        // false and takes the effect out of composition, so the next time the value reaches 1 a
        // new effect starts.
        LaunchedEffect(Unit) {
            vm.scrubValue.value = 0f
            vm.completeAudioFile(activity, context, currentSong, durationState)
        }
    }
    // Restarts whenever playing starts or stops or the song changes. It uses the duration read in
    // the composition that launched it.
    LaunchedEffect(vm.isPlaying.value, currentSong.value?.url) {
        while (vm.isPlaying.value) {
            val position = vm.getCurrentPosition()
            // Writes only values below 1, so polling never starts completion itself. With a
            // duration of 0 nothing is written. For example, 30000 of 120000 gives 0.25.
            if (duration > 0 && position < duration) vm.scrubValue.value = position.toFloat() / duration
            delay(500)
        }
    }

    Column(
        Modifier.fillMaxSize().background(Color.LightGray).padding(25.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val imageModifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(35.dp)).background(Color.Black)
        // Falls back to the playlist cover, then to the app icon.
        val image = currentSong.value?.imageURL ?: vm.audioPlaylistCover
        if (image == null) {
            Image(painterResource(R.drawable.androidappicon), "Song Image", imageModifier)
        } else {
            AsyncImage(image, "Song Image", imageModifier)
        }
        BasicSpacer()
        MarqueeText(text = currentSong.value?.title.orEmpty(), fontSize = 18)
        // Dragging pauses the audio and only moves the bar. The seek happens when the drag ends,
        // e.g. 0.5 of 120000 seeks to 60000, and playback resumes only if isPlaying is still true.
        Slider(
            value = vm.scrubValue.value,
            onValueChange = {
                vm.pauseAudioForScrubbing()
                vm.scrubValue.value = it
            },
            onValueChangeFinished = {
                vm.seekTo((vm.scrubValue.value * duration).toInt())
                if (vm.isPlaying.value) vm.resumeAudio()
            }
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Shows the slider's position rather than the player's, so it follows a drag before
            // the seek.
            Text(formatTime((vm.scrubValue.value * duration).toInt()))
            Text(formatTime(duration))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painterResource(if (vm.isPlaying.value) R.drawable.pause else R.drawable.play), "Play Button",
                Modifier.size(50.dp).clickable {
                    // Pauses when playing and resumes once this screen has started the song.
                    // Otherwise the first start goes through playAudioOnSongScreenInit.
                    when {
                        vm.isPlaying.value -> vm.pauseAudio()
                        started.value -> vm.resumeAudio()
                        else -> {
                            started.value = true
                            vm.playAudioOnSongScreenInit()
                        }
                    }
                },
                colorFilter = ColorFilter.tint(Color.Black)
            )
            Text(if (vm.isPlaying.value) "Pause" else "Play")
            BasicSpacer(25)
            Image(
                painterResource(R.drawable.fast_forward), "Fast Forward",
                Modifier.size(50.dp).clickable {
                    // Capped at the end. At 100000 of 120000 the target is 120000, and scrubValue
                    // is then left unchanged.
                    val newPosition = minOf(vm.getCurrentPosition() + 30000, duration)
                    vm.seekTo(newPosition)
                    if (newPosition < duration) vm.scrubValue.value = newPosition.toFloat() / duration
                },
                colorFilter = ColorFilter.tint(Color.Black)
            )
            Text("Forward")
        }
    }
}

/** Milliseconds as m:ss. */
fun formatTime(millis: Int) = "%d:%02d".format(millis / 60000, millis / 1000 % 60)
