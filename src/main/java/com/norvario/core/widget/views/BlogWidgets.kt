/*
 * Home screen widgets that preview the blog feature named in their payload. BlogEntriesWidget
 * finds the feature in the manifest, gets a NewsBlogWidgetViewModel for it and hands its entries,
 * newest first, to the subclass's Entries. DigestWidget lists up to three titles with dates, and
 * ImageBlogWidget shows the newest entry's first image under its title and runs the feature on
 * tap. Nothing is drawn until the feature is found, and the widgets redraw whenever blogFeed
 * emits.
 */
package com.norvario.core.widget.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.norvario.core.base.ComposeFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.withArgs
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.BlogItem
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.NewsBlogWidgetFeed
import com.norvario.core.widget.models.NewsBlogWidgetViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A widget on the entries of its payload's blog feature, newest first. */
abstract class BlogEntriesWidget : ComposeFragment() {
    @Composable
    override fun Content() {
        // A feature id missing from the manifest leaves the widget blank.
        val feature = feature(payload<NewsBlogWidgetFeed>().feature) ?: return
        // The key is the subclass's simple name, such as "DigestWidget"; viewModel returns the
        // stored model for that key instead of calling the factory again.
        val vm = viewModel<NewsBlogWidgetViewModel>(key = javaClass.simpleName, factory = viewModelProviderFactoryOf {
            NewsBlogWidgetViewModel(mAct as ManifestActivity, feature)
        })
        // Entries without a date sort as 0 and go last: secs 300, null and 500 order as 500, 300,
        // null.
        Entries(feature, vm.blogFeed.collectAsState().value.sortedByDescending { it.date?.sec ?: 0 })
    }

    @Composable
    abstract fun Entries(feature: FeatureObject, entries: List<BlogItem>)
}

/** Title and date of the blog's three newest entries. */
class DigestWidget : BlogEntriesWidget() {
    @Composable
    override fun Entries(feature: FeatureObject, entries: List<BlogItem>) {
        val dateFormat = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())
        Column(Modifier.fillMaxSize().background(Color.White).padding(12.dp)) {
            Text(feature.title.orEmpty(), color = Color.Gray, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Fewer than three entries show as many as there are; an empty feed shows only the
            // feature title.
            entries.take(3).forEach { entry ->
                Text(entry.title.orEmpty(), Modifier.padding(top = 8.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // sec is in seconds and Date takes milliseconds, hence the factor 1000.
                entry.date?.sec?.let { Text(dateFormat.format(Date(it * 1000)), fontSize = 11.sp) }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity) = DigestWidget().withArgs(args, activity)
    }
}

/** The newest entry's image and title; a tap runs the blog feature. */
class ImageBlogWidget : BlogEntriesWidget() {
    @Composable
    override fun Entries(feature: FeatureObject, entries: List<BlogItem>) {
        // An empty feed draws nothing.
        val entry = entries.firstOrNull() ?: return
        Box(Modifier.fillMaxSize().clickable {
            ManifestActionRunner.getInstance(mAct).runFeature((mAct as ManifestActivity).manifest, feature)
        }) {
            // Loads the small size of the entry's first image, cropped to fill the widget.
            AsyncImage(entry.images?.firstOrNull()?.small, "Blog Image", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // Placed after the image in the Box, so the title is drawn over it along the bottom
            // edge.
            Text(entry.title.orEmpty(), Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color(0x99000000)).padding(12.dp),
                color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity) = ImageBlogWidget().withArgs(args, activity)
    }
}
