/*
 * Renders a news or blog card as Compose content inside a fragment. onCreateView parses a JSON
 * payload from the arguments into a NewsBlogWidgetFeed and overlays translated values by
 * reflection. It then looks the feed's feature up in the activity manifest and builds a view model
 * for it, which NewsBlogWidgetCard reads. The card shows the first blog item's title, plain-text
 * content, an optional date and its first image. Tapping anywhere on the card runs the feature
 * through ManifestActionRunner.
 */
package com.norvario.core.widget.views

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.text.HtmlCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.LanguageManager
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.NewsBlogWidgetFeed
import com.norvario.core.widget.models.NewsBlogWidgetViewModel
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The layout hooks below are left empty; the visible UI is the ComposeView built in onCreateView.
 */
class NewsBlogWidget : OCVFragment() {


    override fun setLayoutID() {

    }

    override fun onViewInflated() {
    }

    override fun onClick(v: View?) {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        return ComposeView(ctx).apply {
            // Default disposes the composition when the view leaves the window or is released from
            // a pooling container.
            setViewCompositionStrategy(ViewCompositionStrategy.Default)
            setContent {
                // The payload entry must hold a String, or the cast throws before anything is
                // shown.
                val payload = arguments["payload"] as String
                val activity = mAct as ManifestActivity
                // Malformed JSON makes Moshi throw, and a literal JSON null fails the !! check, so
                // the payload must be a complete feed object.
                val feedObject: NewsBlogWidgetFeed = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(NewsBlogWidgetFeed::class.java).fromJson(payload)!!
                val languageCode = activity.languageCode

                // Copy the translated field values onto the feed object
                if (languageCode != "en" && feedObject.translationObject?.containsKey(languageCode) == true) {
                    // This step runs only for non-English languages that have an entry in
                    // translationObject, so English and untranslated languages keep the parsed
                    // values.
                    try {
                        val translation = feedObject.translationObject?.get(languageCode)
                        // Each Field comes from the translation's class, and Field.set requires
                        // feedObject to be an instance of that declaring class. A mismatch throws,
                        // the catch below logs it, and copying stops at that field.
                        translation?.javaClass?.declaredFields?.forEach { field ->
                            field.isAccessible = true
                            val value = field.get(translation)

                            // Null values and the field named "translation" are skipped, so those
                            // keep the parsed value.
                            if (value != null && field.name != "translation") {
                                // Make sure the value is not an empty string before setting it
                                if (value is String) {
                                    // An empty string counts as missing. For example, a translated
                                    // title of "" leaves the original title in place.
                                    if (value != "") {
                                        field.set(feedObject, value)
                                    }
                                } else {
                                    // Non-string values are set as they are
                                    field.set(feedObject, value)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Fields copied before the failure stay on feedObject, and the fields
                        // after it are not copied.
                        Log.e("Translation", e.message ?: "Error with translating features")
                    }
                }

                // If the manifest, its feature map or this feature's entry is missing, the lambda
                // returns early and the view stays blank.
                val feature = activity.manifest?.features?.get(feedObject.feature)?: return@setContent
                // The factory runs only when no view model exists yet under this key in the
                // current owner. A later recomposition with a different feature reuses the first
                // instance.
                val viewModel = viewModel<NewsBlogWidgetViewModel>(key = "NewsBlogWidget", factory = viewModelProviderFactoryOf {
                    NewsBlogWidgetViewModelInitializer(this@NewsBlogWidget, feature)()
                })

                NewsBlogWidgetCard(viewModel, feature)
            }
        }
    }

    @Composable
    fun NewsBlogWidgetCard(
        vm: NewsBlogWidgetViewModel,
        featureObject: FeatureObject,
    ) {

        // collectAsState recomposes the card each time the blog feed emits a new list.
        val blogItems = vm.blogFeed.collectAsState()
        val languageCode = (mAct as ManifestActivity).languageCode
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .clickable {
                    // The whole row is the touch target, and it runs the feature against the
                    // activity's current manifest.
                    ManifestActionRunner.getInstance(mAct).runFeature((mAct as ManifestActivity).manifest, featureObject)
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Text part
            if (blogItems.value.isNotEmpty() && blogItems.value[0].title != null) {
                // Nothing renders until the first item has a title. In a Row, weights split the
                // free width, so 300dp gives 180dp to text and 120dp to the image. With no image,
                // the column alone takes all the free width.
                Column(
                    modifier = Modifier.weight(0.6f).fillMaxHeight().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The feature's own title is a grey header, and a null title throws here.
                    Text(
                        text = featureObject.title!!,
                        color = Color.Gray,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    // Assign title
                    val title = when (languageCode) {
                        "es" -> blogItems.value[0].translation?.es?.title ?: blogItems.value[0].title!!
                        "fr" -> blogItems.value[0].translation?.fr?.title ?: blogItems.value[0].title!!
                        "it" -> blogItems.value[0].translation?.it?.title ?: blogItems.value[0].title!!
                        else -> blogItems.value[0].title!!
                    }

                    // Only es, fr and it have per-item translations. Each falls back to the base
                    // title when its translation is missing, and any other code, such as de,
                    // always uses the base title.
                    Text(
                        text = title,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    BasicSpacer()

                    // Assign content
                    val content = when (languageCode) {
                        "es" -> blogItems.value[0].translation?.es?.content?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() } ?: HtmlCompat.fromHtml(blogItems.value[0].content!!, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                        "fr" -> blogItems.value[0].translation?.fr?.content?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() } ?: HtmlCompat.fromHtml(blogItems.value[0].content!!, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                        "it" -> blogItems.value[0].translation?.it?.content?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() } ?: HtmlCompat.fromHtml(blogItems.value[0].content!!, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                        else -> HtmlCompat.fromHtml(blogItems.value[0].content!!, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                    }

                    // HtmlCompat turns the markup into plain text. weight(1f) gives this text the
                    // column's leftover height, so the date sits below it, and overflow is
                    // ellipsized.
                    Text(
                        text = content,
                        modifier = Modifier.weight(1f),
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis
                    )


                    // Date initialization

                    val date = blogItems.value[0].date
                    // A null subtype list behaves like an empty one, which selects the full
                    // date-and-time pattern.
                    val subtypes = featureObject.subtypes ?: emptyList()

                    // The pattern starts empty and is set below; the locale falls back to
                    // Locale.US when the language code is unknown.
                    val stringFormat =
                            SimpleDateFormat("", LanguageManager.getLanguageFromCode(languageCode)?.locale ?: Locale.US)

                    if (!subtypes.contains("noDate") && date != null) {
                        stringFormat.applyPattern(
                            when {
                                // showDate is checked first, so a list holding both showDate and
                                // showTime formats the date only.
                                subtypes.contains("showDate") -> "MMMM d, yyyy"
                                subtypes.contains("showTime") -> "h:mm aa"
                                else -> "MMMM d, yyyy 'at' h:mm aa"
                            }
                        )
                    }

                    // This repeats the condition above, so format is only called after a pattern
                    // has been applied.
                    if (!subtypes.contains("noDate") && date != null) {
                        val blogDate = Calendar.getInstance().apply {
                            // The value is treated as seconds and scaled to milliseconds; for
                            // example, 90 becomes 90000. A null sec throws.
                            timeInMillis = date.sec!! * 1000
                        }
                        BasicSpacer()
                        Text(
                            text = stringFormat.format(blogDate.time),
                            fontSize = 11.sp
                        )
                    }
                }

                // Image part
                blogItems.value[0].images?.let { images ->
                    if (images.isNotEmpty()) {
                        // Only the small variant of the first image is shown.
                        val imageUrl = images.firstOrNull()?.small
                        // Padding comes before clip, so the rounded corners apply to the padded
                        // image area, and Crop fills that square.
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = "Blog Image",
                            modifier = Modifier
                                .weight(0.4f)
                                .aspectRatio(1f)
                                .fillMaxHeight()
                                .padding(start = 0.dp, top = 14.dp, end = 10.dp, bottom = 10.dp)
                                .clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
        }
    }



    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The args are stored as a Serializable under "args", and the coordinator activity is
            // set on the fragment before it is returned.
            val fragment = NewsBlogWidget()
            fragment.setCoordinatorAct(activity)
            val b = Bundle()
            b.putSerializable("args", args)
            fragment.setArguments(b)
            return fragment
        }
    }
}
