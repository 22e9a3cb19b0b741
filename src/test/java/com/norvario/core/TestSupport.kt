@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package com.norvario.core

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.transactions.APICoordinator
import contentserver.ContentServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the content stand-in and sends the app's requests to it. */
fun startContentServer() = ContentServer().also { APICoordinator.client = it.client() }

/** Runs the main looper, with the clock, until the condition holds. */
fun idleUntil(condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

private fun composeNodes(view: View): List<SemanticsNode> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewRootForTest -> view.run {
        measureAndLayoutForTest() // Robolectric draws no frames, where Compose lays out its changes
        semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
    }
    view is ViewGroup -> (0 until view.childCount).flatMap { composeNodes(view.getChildAt(it)) }
    else -> emptyList()
}

/** The texts a view tree shows: its TextViews' and its Compose texts. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup && view !is ViewRootForTest -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> composeNodes(view).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
}

/** Clicks the Compose element that shows the text. */
fun clickText(view: View, text: String) {
    var node: SemanticsNode? = composeNodes(view).first { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!()
}

/** Launches the app and waits for its manifest. */
fun launchApp(): ManifestActivity = Robolectric.buildActivity(ManifestActivity::class.java).setup().get()
    .also { activity -> idleUntil { activity.manifest != null } }

/** Runs a feature of the manifest, as a tap on the home does. */
fun runFeature(activity: ManifestActivity, id: String) =
    ManifestActionRunner.getInstance(activity).runFeature(activity.manifest, activity.manifest.features[id]!!)
