/*
 * Shows up to three upcoming events of a calendar feature. The feature id comes from the payload;
 * its url is downloaded and decoded as a CalendarFeed, and the events are filtered, sorted and
 * listed with their time and optional location. Until the download arrives, or when the feature or
 * its url is missing, only the title row shows, empty if there is no feature.
 */
package com.norvario.core.widget.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.base.ComposeFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.withArgs
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.CalendarFeed
import com.norvario.core.widget.models.NewsBlogWidgetFeed
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The next three events of the payload's calendar feature. */
class CalendarWidget : ComposeFragment() {
    @Composable
    override fun Content() {
        val feature = feature(payload<NewsBlogWidgetFeed>().feature)
        // Seconds since the epoch, the same unit as event.date.sec.
        val now = System.currentTimeMillis() / 1000
        // Events with no sec count as 0 and drop out with past ones; with now 1000 and secs 900,
        // 1500, 1200 and null, the widget lists 1200 then 1500.
        val events = download<CalendarFeed>(feature?.url)?.events.orEmpty()
            .filter { (it.date.sec ?: 0) >= now }.sortedBy { it.date.sec }.take(3)
        val dateFormat = SimpleDateFormat("EEE, MMMM d 'at' h:mm aa", Locale.getDefault())
        Column(Modifier.fillMaxSize().background(Color.White).padding(12.dp)) {
            Text(feature?.title.orEmpty(), color = Color.Gray, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            events.forEach { event ->
                Text(event.title, Modifier.padding(top = 8.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The filter keeps only events with a sec, so the !! holds here.
                Text(dateFormat.format(Date(event.date.sec!! * 1000)), fontSize = 11.sp)
                event.location?.let { Text(it, fontSize = 11.sp, color = Color.Gray) }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity) = CalendarWidget().withArgs(args, activity)
    }
}
