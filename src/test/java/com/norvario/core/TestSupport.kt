@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package com.norvario.core

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.Widget
import com.norvario.core.models.WidgetView
import com.norvario.core.transactions.APICoordinator
import com.norvario.core.widget.WidgetContainerAdapter
import contentserver.ContentServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts the content stand-in and sends the app's requests to it. */
fun startContentServer() = ContentServer().also { APICoordinator.client = it.client() }

/** Runs the main looper, with the clock, until the condition holds. */
fun idleUntil(condition: () -> Boolean) {
    // Up to 400 rounds of 50 ms on the looper clock plus 10 ms of real sleep. That is 20 s of
    // looper time and at least 4 s of real time before it fails. The condition is checked after
    // idling, so idleUntil { true } runs exactly one step.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        // Gives background threads real time to post their results to the looper.
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

private fun composeNodes(view: View): List<SemanticsNode> = when {
    // Hidden views, such as the pager behind a feature, contribute no nodes.
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewRootForTest -> view.run {
        measureAndLayoutForTest() // Robolectric draws no frames, where Compose lays out its changes
        // Unmerged nodes, so every text is listed on the node that holds it.
        semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
    }
    view is ViewGroup -> (0 until view.childCount).flatMap { composeNodes(view.getChildAt(it)) }
    else -> emptyList()
}

/** The texts a view tree shows: its TextViews' and its Compose texts. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    // A Compose root is a ViewGroup too. It must skip this branch so that its texts come from
    // semantics.
    view is ViewGroup && view !is ViewRootForTest -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> composeNodes(view).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
}

/** Clicks the Compose element that shows the text, or has it as its description. */
fun clickText(view: View, text: String) {
    // first() throws NoSuchElementException when nothing shows the text.
    var node: SemanticsNode? = composeNodes(view).first { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
    }
    // The node with the text often has no click action, so this climbs to the nearest ancestor
    // that has one. If none has one, the !! below throws.
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!()
}

/** Runs a Compose semantics action of the first element that has it. */
fun <T : Function<Boolean>> composeAction(view: View, key: SemanticsPropertyKey<AccessibilityAction<T>>): T =
    composeNodes(view).first { it.config.getOrNull(key) != null }.config[key].action!!

/**
 * Top-level, so it is shared by all tests. tearDown() empties it.
 */
private val launched = mutableListOf<ActivityController<ManifestActivity>>()

/** Launches the app and waits for its manifest. */
fun launchApp(): ManifestActivity = launch().also { activity -> idleUntil { activity.manifest != null } }

/**
 * setup() takes the activity through create, start, resume and visible.
 */
fun launch(): ManifestActivity = Robolectric.buildActivity(ManifestActivity::class.java).also { launched += it }.setup().get()

/** Ends the launched activities and the content server, so that no Compose effect outlives its test. */
fun tearDown(server: ContentServer) {
    launched.forEach { it.pause().stop().destroy() }
    launched.clear()
    // Work off the main thread (a geocode, a download) still resumes on Compose's static dispatcher: let it land before the next test
    repeat(5) { Thread.sleep(50); idleUntil { true } }
    // Stopped last, after the pending work has landed.
    server.stop()
}

/** Runs a feature of the manifest, as a tap on the home does. */
fun runFeature(activity: ManifestActivity, id: String) =
    ManifestActionRunner.getInstance(activity).runFeature(activity.manifest, activity.manifest.features[id]!!)

/** Shows the widget that the adapter makes for this view, and waits until it shows the texts. */
fun showWidget(activity: ManifestActivity, type: String, payload: Map<String, Any>, vararg shown: String): View {
    // "widget-key" is the key that WidgetsTest expects as the x-api-key header.
    val fragment = WidgetContainerAdapter(activity, Widget(false, listOf(WidgetView(type, payload))), "widget-key", false).createFragment(0)
    // commitNow() gives the fragment its view before the wait begins.
    activity.supportFragmentManager.beginTransaction().replace(R.id.feature, fragment).commitNow()
    val view = activity.findViewById<View>(R.id.feature)
    idleUntil { texts(view).containsAll(shown.toList()) }
    return view
}

/** The first view of the type in a view tree. */
fun <T : View> find(view: View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
    else -> null
}
