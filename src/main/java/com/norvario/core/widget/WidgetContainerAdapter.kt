/*
 * Builds the pages of a ViewPager2 from a Widget's list of views, one fragment per entry. The page
 * order is fixed once at construction, and is shuffled when the widget asks for random order.
 * createFragment indexes that same list by position. Each entry's type string picks a widget
 * fragment, and every fragment receives the entry's payload re-serialized as a JSON string plus
 * the showToolbar flag in an OCVArgs bundle. Only the arcgis and digest types also get the API
 * key, and unrecognized types fall back to an image widget after a debug log, so every position
 * yields a fragment.
 */
package com.norvario.core.widget

import android.util.Log

import androidx.viewpager2.adapter.FragmentStateAdapter

import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.features.whereami.WhereAmIWidget
import com.norvario.core.models.Widget
import com.norvario.core.models.WidgetView
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import com.norvario.core.widget.views.ArcGisWidget
import com.norvario.core.widget.views.ButtonsWidget
import com.norvario.core.widget.views.CalendarWidget
import com.norvario.core.widget.views.ContactWidget
import com.norvario.core.widget.views.DigestWidget
import com.norvario.core.widget.views.GifWidget
import com.norvario.core.widget.views.HeaderWidget
import com.norvario.core.widget.views.ImageBlogWidget
import com.norvario.core.widget.views.ImageWidget
import com.norvario.core.widget.views.NewsBlogWidget
import com.norvario.core.widget.views.TimerWidget
import com.norvario.core.widget.views.WeatherWidget.WeatherDailyWidget
import com.norvario.core.widget.views.WeatherWidget.WeatherHourlyWidget
import com.norvario.core.widget.views.YoutubeWidget

import org.json.JSONObject

/**
 * mAct is both the FragmentStateAdapter host and the second argument handed to each widget
 * factory. In the code shown, xAPIKey is only forwarded to widgets and never read otherwise.
 */
class WidgetContainerAdapter(

    val mAct: CoordinatorActivity,
    val widget: Widget,
    private val xAPIKey: String,
    val showToolbar: Boolean
) : FragmentStateAdapter(mAct) {

    /**
     * Holds the page order for the adapter: position n in createFragment always maps to views[n].
     */
    var views: List<WidgetView>

    init {
        // The shuffle happens once here, so a randomized widget keeps the same order for this
        // adapter's lifetime but gets a new order each time an adapter is built. widget.views must
        // be non-null at this point or the !! throws.
        this.views = if (widget.randomized == true) {
            widget.views!!.shuffled()
        } else {
            widget.views!!
        }
    }

    /**
     * Used as the log tag, so the trailing " - " appears in every tag this class logs with.
     */
    private val TAG = "WidgetContainerAdapter - "

    /**
     * Counts widget.views rather than views. shuffled() returns a list of the same size, so the
     * two agree: five views give five pages in either order.
     */
    override fun getItemCount(): Int {
        return widget.views?.size ?: 0
    }

    /**
     * Each branch returns directly, so the when acts as a lookup from type string to factory, and
     * only unmatched types reach the code after it. position must lie within 0 until itemCount.
     */
    override fun createFragment(position: Int): BaseFragment {
        // Return a NEW fragment instance in createFragment(int)

        when (views[position].type) {



            "arcgis" -> return mAct.let {
                // ArcGIS gets the key under "x-api-key", while the digest branch below uses
                // "apiKey". The names differ per widget, so renaming either one changes what that
                // receiving widget is handed.
                ArcGisWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("x-api-key", xAPIKey),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }

            "digest" -> return mAct.let {
                // Digest is the only other type handed the API key; every branch below passes just
                // the payload and toolbar.
                DigestWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("apiKey", xAPIKey),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }


            "header" -> return mAct.let {
                // Header and all later branches build the same two-entry OCVArgs, differing only
                // in which factory receives it.
                HeaderWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }





            "youtube" -> return mAct.let {
                YoutubeWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }


            "feature" -> return mAct.let {
                // "feature" and "image" both build an ImageWidget with identical arguments, so the
                // two types render through the same fragment class.
                ImageWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }



            "image" -> return mAct.let {
                ImageWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }


            "imageBlog" -> return mAct.let {
                ImageBlogWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }


            "calendar" -> return mAct.let {
                CalendarWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }



            "gif" -> return mAct.let {
                GifWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }


            "timer" -> return mAct.let {
                TimerWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }

            "buttons" -> return mAct.let {
                ButtonsWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }

            "contact" -> return mAct.let {
                ContactWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }




            "weather" -> return mAct.let {
                // The plain "weather" type maps to the daily variant; only "weatherHourly" selects
                // the hourly one.
                WeatherDailyWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }

            "weatherHourly" -> return mAct.let {
                WeatherHourlyWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }



            "newsBlog" -> return mAct.let {
                NewsBlogWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }

            "whereAmI" -> return mAct.let {
                // WhereAmIWidget comes from the whereami feature package rather than widget.views,
                // yet it takes the same two arguments.
                WhereAmIWidget.newInstance(
                    OCVArgs(
                        SerialPair(
                            "payload",
                            JSONObject(views[position].payload).toString()
                        ),
                        SerialPair("toolbar", showToolbar),
                    ), it
                )
            }

        }



        // This line is reached only when no branch matched. Examples are a type such as "map", or
        // a type whose case differs such as "Image", since string matching in when is exact.
        Log.d(TAG, "createFragment: else statement was used for index: $position")

        // The fallback still reads the entry's payload, so an unknown type whose payload is shaped
        // for another widget is handed to ImageWidget unchanged.
        return mAct.let {
            ImageWidget.newInstance(
                OCVArgs(
                    SerialPair(
                        "payload",
                        JSONObject(views[position].payload).toString()
                    ),
                    SerialPair("toolbar", showToolbar),
                ), it
            )
        }
    }
}
