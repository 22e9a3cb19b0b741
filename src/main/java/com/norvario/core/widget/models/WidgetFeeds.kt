/*
 * Holds the payload shapes of the home screen widgets and the calendar and weather feeds, read by
 * Moshi under the names in the Json annotations. Non-null fields without a default must be in the
 * JSON or decoding throws; nullable fields may be missing, and lists with a default become empty
 * when absent.
 */
package com.norvario.core.widget.models

import com.norvario.core.models.BlogDate
import com.squareup.moshi.Json

data class HeaderWidgetFeed(
        @Json(name = "title") val title: String?,
        @Json(name = "subtitle") val subtitle: String?,
        @Json(name = "bgHex") val bgHex: String?,
        @Json(name = "titleHex") val titleHex: String?
)

data class YoutubeWidgetFeed(@Json(name = "videoID") val videoID: String)

/** The payload of the gif, arcgis, weather and weatherHourly widgets. */
data class UrlWidgetFeed(@Json(name = "url") val url: String)

data class TimerWidgetFeed(@Json(name = "title") val title: String?, @Json(name = "date") val date: Long)

data class ButtonsWidgetFeed(@Json(name = "buttons") val buttons: List<WidgetButton>)

/**
 * The key looked up in the manifest's features on a tap; when no feature matches, the tap does
 * nothing.
 */
data class WidgetButton(@Json(name = "title") val title: String, @Json(name = "featureID") val featureID: String?)

data class ContactWidgetFeed(
        @Json(name = "title") val title: String?,
        @Json(name = "phone") val phone: String?,
        @Json(name = "email") val email: String?
)

data class CalendarFeed(@Json(name = "events") val events: List<CalendarEvent> = emptyList())

/**
 * date reuses BlogDate, so sec is in seconds; CalendarWidget drops events whose sec is missing or
 * already past.
 */
data class CalendarEvent(
        @Json(name = "title") val title: String,
        @Json(name = "date") val date: BlogDate,
        @Json(name = "location") val location: String?
)

/**
 * Either list may be missing from the JSON and is then empty.
 */
data class WeatherFeed(
        @Json(name = "daily") val daily: List<DailyForecast> = emptyList(),
        @Json(name = "hourly") val hourly: List<HourlyForecast> = emptyList()
)

data class DailyForecast(
        @Json(name = "date") val date: String,
        @Json(name = "high") val high: Int,
        @Json(name = "low") val low: Int,
        @Json(name = "summary") val summary: String
)

data class HourlyForecast(
        @Json(name = "time") val time: String,
        @Json(name = "temp") val temp: Int,
        @Json(name = "summary") val summary: String
)
