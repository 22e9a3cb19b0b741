/*
 * Small Compose pieces shared by screens: a blank square spacer and a single-line, full-width
 * search field whose text lives in the caller's state.
 */
package com.norvario.core.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvario.core.manifest.ManifestActivity

/** Empty space of the given size. */
@Composable
fun BasicSpacer(dp: Int = 10) {
    Spacer(Modifier.size(dp.dp))
}

/** A search field bound to searchState. */
@Composable
fun ComposeSearchBar(activity: ManifestActivity, searchState: MutableState<String>) {
    // Each keystroke writes the new text into searchState, which redraws the field.
    TextField(searchState.value, { searchState.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Search") }, singleLine = true)
}
