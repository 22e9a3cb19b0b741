/*
 * Draws a full-size header from its payload: a bold title and a smaller subtitle, centred on a
 * background colour, both in one text colour.
 */
package com.norvario.core.widget.views

import android.graphics.Color.parseColor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.base.ComposeFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.withArgs
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.HeaderWidgetFeed

/** Title and subtitle on a coloured background. */
class HeaderWidget : ComposeFragment() {
    @Composable
    override fun Content() {
        val feed = payload<HeaderWidgetFeed>()
        // A missing bgHex falls back to white and a missing titleHex to black; a string parseColor
        // cannot read, such as "red-ish", throws IllegalArgumentException.
        Column(
            Modifier.fillMaxSize().background(Color(parseColor(feed.bgHex ?: "#FFFFFF"))).padding(16.dp),
            Arrangement.Center, Alignment.CenterHorizontally
        ) {
            Text(feed.title.orEmpty(), color = Color(parseColor(feed.titleHex ?: "#000000")), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // The subtitle uses titleHex as well, as the feed has no subtitle colour of its own.
            Text(feed.subtitle.orEmpty(), color = Color(parseColor(feed.titleHex ?: "#000000")), fontSize = 16.sp)
        }
    }

    /**
     * newInstance stores the activity and puts args under the "args" Bundle key, which
     * OCVFragment.onCreate reads back so payload can find them.
     */
    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity) = HeaderWidget().withArgs(args, activity)
    }
}
