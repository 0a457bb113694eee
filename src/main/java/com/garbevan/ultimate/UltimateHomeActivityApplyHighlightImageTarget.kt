/*
 * Glide target that paints a loaded image behind a TextView. The image is sized to the view and
 * covered by a rounded, semi-transparent dark overlay whose one-dp stroke uses the current theme's
 * card stroke color. When Glide clears the load, the placeholder replaces that layered background
 * and compound drawables are removed again.
 */
package com.garbevan.ultimate

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.widget.TextView

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class UltimateHomeActivityApplyHighlightImageTarget(
    private val view: TextView,
    private val activity: UltimateHomeActivity,
    width: Int,
    height: Int
) : CustomTarget<Drawable>(width, height) {
    override fun onResourceReady(
        resource: Drawable,
        transition: Transition<in Drawable>?
    ) {
        // Fall back to default sizes while the view is not laid out yet
        val w =
            if (view.width > 0) view.width else activity.dpToPx(220)
        val h =
            if (view.height > 0) view.height else activity.dpToPx(120)

        // If the view has not been measured yet, it gets the 220x120 dp fallback, so the image
        // never has zero bounds.
        resource.setBounds(0, 0, w, h)

        val palette = GarbevanTheme.current(activity)
        val background = GradientDrawable().apply {
            cornerRadius = activity.dpToPx(8).toFloat()
            setColor(Color.parseColor("#88000000"))
            setStroke(
                activity.dpToPx(1),
                Color.parseColor(palette.cardStroke)
            )
        }

        // The overlay is the second layer, so it is drawn on top of the image.
        view.background =
            LayerDrawable(arrayOf(resource, background))

        // Compound drawables are removed so that the image shows only as the background.
        view.setCompoundDrawables(null, null, null, null)
    }

    /**
     * The background set on ready is replaced by the placeholder; compound drawables are removed.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
        view.background = placeholder
        view.setCompoundDrawables(null, null, null, null)
    }
}
