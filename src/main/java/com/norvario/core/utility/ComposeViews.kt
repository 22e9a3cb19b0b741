package com.norvario.core.utility

import android.content.Context
import android.widget.ImageView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.basicMarquee
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide

/** One line of text that scrolls when it is too long. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MarqueeText(text: String, fontSize: Int, modifier: Modifier = Modifier) {
    // With maxLines 1, basicMarquee scrolls long text instead of wrapping it.
    Text(text, modifier.basicMarquee(), fontSize = fontSize.sp, maxLines = 1)
}

/** An animated GIF drawable, played by Glide at its own size. */
@Composable
fun ComposeGIF(context: Context, modifier: Modifier, drawableRes: Int) {
    // The load runs only in the factory, so a later drawableRes does not reload. dontTransform
    // keeps Glide from cropping or scaling the frames.
    AndroidView({ ImageView(context).apply { Glide.with(context).load(drawableRes).dontTransform().into(this) } }, modifier)
}
