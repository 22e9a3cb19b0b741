/*
 * Downloads a weather forecast from the payload's url and draws it as a white, padded column of
 * text rows. The base Content does the fetch and the layout, and each subclass only turns the
 * forecast into rows of strings. If the download yields null, nothing is drawn. Each subclass has
 * a newInstance factory that builds it with its arguments through withArgs.
 */
package com.norvario.core.widget.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norvario.core.base.ComposeFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.withArgs
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.UrlWidgetFeed
import com.norvario.core.widget.models.WeatherFeed

/** The forecast at the payload's url, one row a day or an hour. */
abstract class WeatherWidget : ComposeFragment() {
    @Composable
    override fun Content() {
        // The elvis return leaves Content before the Column is emitted, so a null forecast shows
        // no background and no rows.
        val forecast = download<WeatherFeed>(payload<UrlWidgetFeed>().url) ?: return
        Column(Modifier.fillMaxSize().background(Color.White).padding(12.dp)) {
            // Each inner list becomes one Row with SpaceBetween: with three strings, the first
            // sits at the left edge, the last at the right, and the middle one has equal gaps on
            // both sides.
            rows(forecast).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), Arrangement.SpaceBetween) { row.forEach { Text(it) } }
            }
        }
    }

    /**
     * Each inner list is one screen line, and its strings appear in list order.
     */
    abstract fun rows(forecast: WeatherFeed): List<List<String>>

    /** Five days: date, high and low, summary. */
    class WeatherDailyWidget : WeatherWidget() {
        // take(5) keeps at most five days, so a shorter list gives fewer rows; a high of 21 and a
        // low of 12 give "21° / 12°".
        override fun rows(forecast: WeatherFeed) = forecast.daily.take(5).map { listOf(it.date, "${it.high}° / ${it.low}°", it.summary) }

        companion object {
            @JvmStatic
            fun newInstance(args: OCVArgs, activity: CoordinatorActivity) = WeatherDailyWidget().withArgs(args, activity)
        }
    }

    /** Six hours: time, temperature, summary. */
    class WeatherHourlyWidget : WeatherWidget() {
        /**
         * take(6) keeps at most six hours; a temp of 18 shows as "18°".
         */
        override fun rows(forecast: WeatherFeed) = forecast.hourly.take(6).map { listOf(it.time, "${it.temp}°", it.summary) }

        companion object {
            @JvmStatic
            fun newInstance(args: OCVArgs, activity: CoordinatorActivity) = WeatherHourlyWidget().withArgs(args, activity)
        }
    }
}
