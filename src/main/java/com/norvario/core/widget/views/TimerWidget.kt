/*
 * Shows a live countdown that is computed from the clock rather than from ticks. Each second the
 * remaining time is worked out again from the payload's date. The effect stops once nothing is
 * left, and the text then shows zero.
 */
package com.norvario.core.widget.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.norvario.core.base.ComposeFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.withArgs
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.TimerWidgetFeed
import kotlinx.coroutines.delay

/** Counts down each second to the payload's date (epoch seconds) and stops at zero. */
class TimerWidget : ComposeFragment() {
    @Composable
    override fun Content() {
        val feed = payload<TimerWidgetFeed>()
        // Remembered once. The loop below keeps it current.
        val left = remember { mutableLongStateOf(secondsLeft(feed.date)) }
        LaunchedEffect(Unit) {
            // Reading the clock again each time keeps delays that overshoot from adding up. The
            // loop ends at 0, or never runs when the date has already passed.
            while (left.longValue > 0) {
                delay(1000)
                left.longValue = secondsLeft(feed.date)
            }
        }
        val s = left.longValue
        Column(Modifier.fillMaxSize().background(Color.White), Arrangement.Center, Alignment.CenterHorizontally) {
            Text(feed.title.orEmpty(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // For example, 90061 seconds shows 1d 1h 1m 1s. Days are not capped.
            Text("${s / 86400}d ${s / 3600 % 24}h ${s / 60 % 60}m ${s % 60}s", fontSize = 28.sp)
        }
    }

    /**
     * Never negative, so a past date shows 0d 0h 0m 0s.
     */
    private fun secondsLeft(date: Long) = maxOf(0L, date - System.currentTimeMillis() / 1000)

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity) = TimerWidget().withArgs(args, activity)
    }
}
