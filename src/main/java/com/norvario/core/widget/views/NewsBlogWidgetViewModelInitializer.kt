/*
 * Supplies a factory function that builds a NewsBlogWidgetViewModel from the given feature and the
 * widget's host activity, cast to ManifestActivity.
 */
package com.norvario.core.widget.views

import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.FeatureObject
import com.norvario.core.widget.models.NewsBlogWidgetViewModel

internal class NewsBlogWidgetViewModelInitializer(private val widget: NewsBlogWidget, private val feature: FeatureObject) : () -> NewsBlogWidgetViewModel {
    override fun invoke(): NewsBlogWidgetViewModel {
        return NewsBlogWidgetViewModel(widget.mAct as ManifestActivity, feature)
    }
}
