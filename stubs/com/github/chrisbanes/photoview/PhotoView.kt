// Stand-in for com.github.chrisbanes:PhotoView, which no registry here serves: a plain ImageView, without zoom.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * No zoom, unlike PhotoView.
 */
class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs)
