/*
 * Shows a blog as one scrolling column of entries: each has a bold title, an optional date and its
 * HTML content as plain text, with a divider after it. The blog is the manifest feature whose url
 * equals the "url" argument, or one built from the arguments when none matches. Entries come from
 * a NewsBlogWidgetViewModel's blogFeed flow, so the column redraws whenever that flow emits.
 */
package com.norvario.core.features.blog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.text.HtmlCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.base.ComposeFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.withArgs
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.BlogFeed
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.moshi
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.NewsBlogWidgetViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The blog feature's screen: the blog's entries from the paginated blog API. */
class PaginatedBlogFragment : ComposeFragment() {
    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity) = PaginatedBlogFragment().withArgs(args, activity)

        /**
         * Decodes one page of the blog API; throws when the JSON decodes to null.
         */
        fun getBlogFeed(json: String): BlogFeed = moshi.adapter(BlogFeed::class.java).fromJson(json)!!
    }

    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun Content() {
        // Throws when the "url" argument is missing, as it is cast to a non-null String.
        val url = arguments["url"] as String
        // A manifest feature with the same url comes first; the fallback has type "blog", the
        // "title" and "subtypes" arguments, and no app or analytics id.
        val feature = (mAct as ManifestActivity).manifest?.features?.values?.find { it.url == url }
            ?: FeatureObject("blog", arguments["title"] as String?, url, arguments["subtypes"] as List<String>?, null, null)
        // The url is the key, so each blog gets its own model, and recomposition reuses the stored
        // one instead of calling the factory again.
        val vm = viewModel<NewsBlogWidgetViewModel>(key = url, factory = viewModelProviderFactoryOf {
            NewsBlogWidgetViewModel(mAct as ManifestActivity, feature)
        })
        val entries by vm.blogFeed.collectAsState()
        val dateFormat = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())
        Column(Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState())) {
            entries.forEach { entry ->
                Column(Modifier.padding(16.dp)) {
                    Text(entry.title.orEmpty(), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // sec counts seconds and Date takes milliseconds, so sec 90 becomes 90000 ms;
                    // an entry without a date has no date line.
                    entry.date?.sec?.let { Text(dateFormat.format(Date(it * 1000)), fontSize = 11.sp, color = Color.Gray) }
                    // The HTML is parsed to styled text and then turned into a String, which drops
                    // the tags.
                    Text(HtmlCompat.fromHtml(entry.content.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString(), fontSize = 12.sp)
                }
                Divider()
            }
        }
    }
}
