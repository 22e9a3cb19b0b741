/*
 * Shows a single image widget: it parses a JSON feed from the fragment arguments, applies any
 * translated values for the current language, then loads the image with Glide and sets its
 * background colour and optional caption overlay. Tapping the image either runs the manifest
 * feature named by the feed or, if there is no feature, opens the same image full screen in a
 * zoomable dialog. The host activity must be a ManifestActivity, because it supplies both the
 * language code and the parsed app manifest.
 */
package com.norvario.core.widget.views

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.ImageWidgetFeed
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class ImageWidget : OCVFragment() {

    /**
     * Both views are looked up once in onViewInflated and stay null until then.
     */
    private var imageView: ImageView? = null
    private var overlayTextView: TextView? = null

    private val TAG = "ImageWidget - "

    override fun onViewInflated() {
        // Without arguments the fragment stays blank: nothing is parsed or bound.
        val args = arguments ?: run {
            Log.d(TAG, "onViewInflated: arguments are null")
            return
        }
        val payload = args.get("payload") as String

        val mainActivity = mAct as ManifestActivity

        // The !! makes a payload that parses to JSON null throw here rather than later.
        val feed = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(ImageWidgetFeed::class.java).fromJson(payload)!!

        // apply translations from translation object
        val languageCode = mainActivity.getLanguageCode()
        // English is treated as the base language, so no translation is applied for it.
        if (languageCode != "en") {
            feed.translationObject?.let { translationObject ->
                if (translationObject.containsKey(languageCode)) {
                    try {
                        translationObject.get(languageCode)?.let { widgetPayload ->
                            val declaredFields = widgetPayload::class.java.declaredFields
                            // Each non-null field of the translation entry overwrites the same
                            // field on feed. The translation map itself and empty strings are
                            // skipped, so they never blank out a base value; for example, a field
                            // set to "" in the entry keeps the base text.
                            for (field in declaredFields) {
                                field.isAccessible = true
                                field.get(widgetPayload)?.let { propertyValue ->
                                    if (field.name != "translation" && !(propertyValue is String && propertyValue == "")) {
                                        field.set(feed, propertyValue)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any reflection error stops the copying, and fields already copied stay
                        // translated.
                        Log.e("Translation", e.message ?: "Error with translating features")
                    }
                }
            }
        }

        imageView = findViewById<ImageView>(R.id.bgIV)

        // A missing bgHex falls back to a white background.
        feed.bgHex?.let { hex ->
            imageView!!.setBackgroundColor(Color.parseColor(hex))
        } ?: run {
            imageView!!.setBackgroundColor(Color.WHITE)
        }

        overlayTextView = findViewById<TextView>(R.id.viewAllPostsTV)


        val image = imageView
        if (image != null) {
            Glide.with(mAct)
                .load(feed.url)
                .into(image)

            // When a featureID is present, a tap runs that feature from the app manifest; a
            // missing manifest or a lookup error is only logged.
            feed.featureID?.let {
                imageView?.setOnClickListener { v ->
                    try {
                        mainActivity.parser.appManifest!!.features[feed.featureID]?.let { featureObject ->
                            ManifestActionRunner.getInstance(mAct).runFeature(mainActivity.parser.appManifest!!, featureObject)
                        }
                    } catch (e: Exception) {
                        Log.d(TAG, "onClick: $e")
                    }
                }
            } ?: run {
                // Without a featureID, a tap shows the image full screen; if there is no URL, the
                // tap does nothing.
                imageView?.setOnClickListener { v ->
                    val urlStr = feed.url ?: return@setOnClickListener
                    showImagePopup(urlStr)
                }
            }

            val imageOverlay = feed.overlay
            val overlayTV = overlayTextView
            if (imageOverlay != null && overlayTV != null) {
                // The overlay is shown only when it has a title, and titleSize and both colours
                // must then be present because they are dereferenced with !!.
                imageOverlay.title?.let { title ->
                    overlayTV.visibility = View.VISIBLE
                    overlayTV.text = title
                    overlayTV.textSize = imageOverlay.titleSize!!.toFloat()
                    overlayTV.setBackgroundColor(Color.parseColor(imageOverlay.titleBGHex!!))
                    overlayTV.setTextColor(Color.parseColor(imageOverlay.titleHex!!))
                }
            } else {
                Log.d(TAG, "onViewInflated: feed.overlay or overlayTextView is null")
            }
        } else {
            Log.d(TAG, "onViewInflated: imageView is null")
        }
    }

    /**
     * Taps are handled by the listeners set in onViewInflated, so this override is empty.
     */
    override fun onClick(v: View) {
    }

    private fun showImagePopup(imageUrl: String) {
        val alertDialog = Dialog(mAct, R.style.OCVDefaultDialog)

        val dialogView = imageDetailView()
        val closeFAB = dialogView.findViewById<FloatingActionButton>(R.id.blog_image_close)
        val photoView = dialogView.findViewById<PhotoView>(R.id.blog_image_webview)


        closeFAB.setOnClickListener {
            alertDialog.dismiss()
        }

        // Load the image into the ImageView using the provided image URL
        Glide.with(mAct)
            .load(imageUrl)
            .into(photoView)

        alertDialog.setContentView(dialogView)

        // The dialog's current window attributes are copied and widened to fill the screen, and
        // they are assigned after show() so they take effect on the displayed window.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(alertDialog.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT

        alertDialog.show()

        alertDialog.window?.attributes = layoutParams
    }

    private fun imageDetailView(): View {
        // The view is inflated with no parent because the dialog becomes its container through
        // setContentView.
        return LayoutInflater.from(mAct).inflate(R.layout.faq_image_popup, null, false)
    }

    override fun setLayoutID() {
        layoutID = R.layout.image_widget_layout
    }

    companion object {

        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = ImageWidget()
            
            fragment.setCoordinatorAct(activity)

            val bundle = Bundle()
            bundle.putSerializable("args", args)

            fragment.setArguments(bundle)

            return fragment
        }
    }
}
