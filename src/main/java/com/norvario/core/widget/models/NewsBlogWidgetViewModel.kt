/*
 * Fetches the first page of a blog for a news widget and publishes its entries through a
 * StateFlow. On creation it derives a blog key from the feature URL, maps subtypes to sort, limit
 * and type query values, and sends one GET. Success is parsed, published and cached under the
 * feature URL; failure falls back to that cache.
 */
package com.norvario.core.widget.models

import android.util.Pair

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norvario.core.R
import com.norvario.core.error.OCVLog
import com.norvario.core.features.blog.PaginatedBlogFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.BlogItem
import com.norvario.core.models.FeatureObject
import com.norvario.core.transactions.ReturnDelegate

import java.util.Vector

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class NewsBlogWidgetViewModel(val mAct: ManifestActivity, val featureObject: FeatureObject): ViewModel() {

        private val paginatedBlogRoute = "https://blogapi.widgetvendor.example/prod/paginatedBlog/"

        /**
         * Starts empty, so collectors see an empty list until a response or cache load arrives.
         */
        private val _blogFeed = MutableStateFlow<List<BlogItem>>(emptyList())
        val blogFeed: StateFlow<List<BlogItem>> get() = _blogFeed

        init {
                viewModelScope.launch {

                        // Derive the blog key from the feed URL
                        val url = featureObject.url!!
                        // The feature URL must be non-null or !! throws. ".../blog_42.json" gives
                        // "blog_42", ".../news.json" gives "news", ".../news" gives "news"; a
                        // "blog_" URL without ".json" keeps everything from "blog_" onward.
                        val blogKey = if (url.contains("blog_")) {
                                url.substring(url.indexOf("blog_")).substringBefore(".json")
                        } else if (url.contains(".json")) {
                                url.substring(url.lastIndexOf("/") + 1, url.indexOf(".json"))
                        } else url.substring(url.lastIndexOf("/") + 1)

                        // Missing subtypes count as an empty list, so every default below applies.
                        val subtypes: List<String> =  featureObject.subtypes ?: emptyList()
                        // The first match in the order dateAsc, alphaAZ, alphaZA, rand wins; the
                        // alpha subtypes are sent as nameAZ and nameZA.
                        var sort: String = "dateDesc"
                        if (subtypes.contains("dateAsc")){
                                sort = "dateAsc"
                        } else if (subtypes.contains("alphaAZ")){
                                sort = "nameAZ"
                        } else if (subtypes.contains("alphaZA")){
                                sort = "nameZA"
                        } else if (subtypes.contains("rand")){
                                sort = "rand"
                        }

                        // An explicit limit wins over the random-sort bump: [rand, limit10] gives
                        // 10, while [rand] alone gives 250.
                        var limit = 25
                        if (subtypes.contains("limit10")){
                                limit = 10
                        } else if (subtypes.contains("limit50")){
                                limit = 50
                        } else if (subtypes.contains("limit100")){
                                limit = 100
                        } else if (sort == "rand"){
                                limit = 250
                        }

                        var type = "normal"
                        // rtjb is checked first, so a list holding both sends rtjb.
                        if (subtypes.contains("rtjb")){
                                type = "rtjb"
                        } else if (subtypes.contains("integration")){
                                type = "integration"
                        }

                        val urlParameters: ArrayList<Pair<String, String>> = arrayListOf(
                                Pair("blogKey", blogKey),
                                Pair("limit", "$limit"),
                                Pair("sort", sort),
                                Pair("type", type),
                                Pair("page", "1")
                        )

                        // The x-api-key header value comes from a string resource and is sent
                        // along with the feature's appID.
                        mAct.apiCoordinator.GET(paginatedBlogRoute, object : ReturnDelegate<String> {

                                override fun receive(value: String?) {
                                        // A null body calls this object's own error override,
                                        // since a member wins over the stdlib error, so it takes
                                        // the cache fallback.
                                        if (value != null){
                                                val blog = PaginatedBlogFragment.getBlogFeed(value)
                                                _blogFeed.value = blog.entries
                                                // Caches a Vector copy under "blog" and the feature
                                                // URL, which the error path reads back.
                                                mAct.transactionCoordinator.cache("blog", url, Vector(_blogFeed.value))
                                        } else error("No content")
                                }

                                override fun error(error: String) {
                                        mAct.runOnUiThread {
                                                try {
                                                        // The unchecked cast works only for a Vector cached
                                                        // earlier; a missing or mismatched entry throws into
                                                        // the catch.
                                                        val cached: Vector<BlogItem> = mAct.transactionCoordinator.load("blog", url) as Vector<BlogItem>
                                                        _blogFeed.value = cached.toList()
                                                } catch (ex: Exception) {
                                                        OCVLog.d("OCV - Caching Error", "No cache for ${featureObject.title}")
                                                        // Seeds an empty Vector under the same key and
                                                        // leaves _blogFeed unchanged.
                                                        mAct.transactionCoordinator.cache("blog", url, Vector<BlogItem>())
                                                }
                                        }
                                }
                        }, Pair("x-api-key", mAct.resources.getString(R.string.aws_api_key)), urlParameters, featureObject.appID)
                }
        }
}
