/*
 * Renders the playlist screen. It collects the view model's playlist feed, shows a cover image,
 * then lists each song whose title contains the search text, ignoring case. Tapping a row saves
 * the playback position if audio is playing, points the caller-owned current song and navigation
 * state at the tapped song and the song screen, marks the song in progress, and caches the list
 * through the view model. A row whose title equals the view model's current song shows an animated
 * soundwave while playing and a static paused icon otherwise.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AudioVideoFileData
import com.norvario.core.utility.ComposeGIF
import java.util.Locale

@Composable
fun AudioPlaylistScreen(
    context: Context,
    mAct: ManifestActivity,
    currentSong: MutableState<AudioVideoFileData?>,
    vm: AudioPlaylistViewModel,
    nav:MutableState<AudioPlayerNavigation>,
    searchText: MutableState<String>,
){

    val songs by vm.audioPlaylistFeed.collectAsState()
    // Nothing is drawn while the feed is empty, so stopLoading below is not called until at least
    // one song arrives.
    if(songs.isEmpty()) return

    // Fraction of the available height the column fills. It is remembered across recompositions
    // and starts at full height.
    val useableHeight = remember{ mutableStateOf(1f)}

    mAct.stopLoading()

    // Off the song screen, with an audio source set, the column shrinks to 90% and leaves the
    // bottom tenth free. Nothing here sets it back to 1f once lowered.
    if(nav.value != AudioPlayerNavigation.SongScreen) {
        if(vm.currentAudioSource != null) {
            useableHeight.value = .9f
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .fillMaxHeight(useableHeight.value)
            .background(Color.LightGray)
            .padding(start = 25.dp, top = 2.dp, end = 25.dp, bottom = 2.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ){
        BasicSpacer(8)
        // The view model's cover is loaded with Coil when present. Otherwise the app icon is
        // shown. Both are forced square and clipped to the same rounded corners.
        if(vm.audioPlaylistCover != null){
            AsyncImage(
                model = vm.audioPlaylistCover,
                "Playlist",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f, matchHeightConstraintsFirst = false)
                    .clip(RoundedCornerShape(35.dp))
                    .background(Color.Black),
            )
        }else{
            Image(painter = painterResource(id = com.norvario.core.R.drawable.androidappicon),
                "Playlist",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f, matchHeightConstraintsFirst = false)
                    .clip(RoundedCornerShape(35.dp))
                    .background(Color.Black),
                contentScale = ContentScale.FillWidth
            )
        }

        BasicSpacer()

        // An empty search string is contained in every title, so this is true for any non-empty
        // list. The message below therefore appears only when text is typed and no title matches.
        val songTitleCheck = songs.any {
            it.title.lowercase(Locale.ENGLISH)
                .contains(searchText.value.lowercase(Locale.ENGLISH))
        }

        if (!songTitleCheck && searchText.value.isNotEmpty()) {
            Text(
                text = "No Results Found",
                fontSize = 16.sp
            )
        }

        // The index is the position in the full list, not the filtered one, so numbering keeps the
        // original order. For example, if only the third song matches, its row reads "3. title".
        songs.forEachIndexed{index,it->
            //check to see if the list of titles contains what is typed in the search box
            if(it.title.lowercase(Locale.ENGLISH).contains(
                    searchText.value.lowercase(
                        Locale.ENGLISH))) {

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The position is cached while the old song is still current, before
                            // currentSong is replaced on the next lines.
                            if (vm.isPlaying.value) {
                                vm.cacheMillis(mAct)
                            }
                            currentSong.value = it
                            nav.value = AudioPlayerNavigation.SongScreen
                            // The status is changed in place on the list element. cacheAudioList
                            // runs afterwards, so it sees the new IN_PROGRESS status.
                            songs[index].status = AudioVideoStatus.IN_PROGRESS
                            vm.cacheAudioList(mAct)
                        },
                    shape = RoundedCornerShape(10.dp)

                ) {
                    Column(horizontalAlignment = Alignment.Start) {
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 5.dp, vertical = 0.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ){
                            Text(
                                text = "${index + 1}. ${songs[index].title}",
                                modifier = Modifier
                                    .padding(3.dp)
                                    .weight(1f)
                            )
                            // The comparison is by title, not identity, so every song sharing the
                            // current song's title gets the indicator.
                            if (songs[index].title == vm.currentSong.value?.title && vm.isPlaying.value) {
                                ComposeGIF(context,
                                    Modifier.padding(3.dp),
                                    com.norvario.core.R.drawable.playing_soundwave
                                )
                            } else if (songs[index].title == vm.currentSong.value?.title && !vm.isPlaying.value) {
                                Image(
                                    painter = painterResource(com.norvario.core.R.drawable.playing_soundwave_paused),
                                    contentDescription = "Play Button",
                                    modifier = Modifier.padding(3.dp),
                                    colorFilter = ColorFilter.tint(Color.Black)
                                )
                            }
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top
                        ) {
                            // The label text and its colour both come from the song's status
                            // value.
                            Text(
                                text = songs[index].status.statusTitle,
                                modifier = Modifier.padding(5.dp),
                                color = songs[index].status.color
                            )
                            // The length is shown exactly as stored on the song, with no
                            // formatting here.
                            Text(
                                text = songs[index].length,
                                modifier = Modifier.padding(5.dp),
                                color = Color.Gray
                            )
                        }
                    }
                }
                // This gap follows only visible cards, so filtered-out songs leave no empty space.
                BasicSpacer(5)
            }
        }
    }
}
