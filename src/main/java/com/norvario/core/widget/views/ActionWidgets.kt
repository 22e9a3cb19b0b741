/*
 * Home screen widgets that act on a tap. ButtonsWidget decodes a list of buttons from its payload
 * and, when one is tapped, looks its feature up in the manifest and hands it to the action runner.
 * ContactWidget shows a title plus a call button and an email button for whichever of phone and
 * email are present. Both are created through newInstance, which sets the activity and the
 * arguments that payload reads.
 */
package com.norvario.core.widget.views

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.base.ComposeFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.withArgs
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.ButtonsWidgetFeed
import com.norvario.core.widget.models.ContactWidgetFeed

/** A button for each feature of the payload. */
class ButtonsWidget : ComposeFragment() {
    @Composable
    override fun Content() {
        Column(Modifier.fillMaxSize().background(Color.White).padding(16.dp), Arrangement.Center) {
            // The payload is decoded again on each recomposition of Content.
            payload<ButtonsWidgetFeed>().buttons.forEach { button ->
                Button({
                    // A null id or one missing from the manifest makes the tap do nothing.
                    feature(button.featureID)?.let {
                        ManifestActionRunner.getInstance(mAct).runFeature((mAct as ManifestActivity).manifest, it)
                    }
                }, Modifier.fillMaxWidth().padding(vertical = 4.dp)) { Text(button.title) }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity) = ButtonsWidget().withArgs(args, activity)
    }
}

/** A contact: call its phone, write to its email. */
class ContactWidget : ComposeFragment() {
    @Composable
    override fun Content() {
        val feed = payload<ContactWidgetFeed>()
        Column(Modifier.fillMaxSize().background(Color.White).padding(16.dp), Arrangement.Center, Alignment.CenterHorizontally) {
            Text(feed.title.orEmpty(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Each button appears only when its field is present; ACTION_DIAL opens the dialer
            // with the number filled in, so no call permission is needed.
            feed.phone?.let { phone ->
                Button({ startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }) { Text("Call $phone") }
            }
            // ACTION_SENDTO with a mailto: uri limits the choice to email apps.
            feed.email?.let { email ->
                Button({ startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))) }) { Text("Email $email") }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity) = ContactWidget().withArgs(args, activity)
    }
}
