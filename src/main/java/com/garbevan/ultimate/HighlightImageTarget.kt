/*
 * Receives a Glide-loaded image and makes it a text view's background, layered under a rounded,
 * translucent frame. The frame's border is 3 dp in the theme's focus color when the view is
 * focused, else 1 dp in the card stroke color.
 */
package com.garbevan.ultimate

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.widget.TextView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlin.ranges.coerceAtLeast

class HighlightImageTarget internal constructor(
    private val view: TextView,
    private val activity: MobileHomeActivity,
    private val focused: Boolean,
    width: Int,
    height: Int
) : CustomTarget<Drawable>(width, height) {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        // Bounds follow the view's current size but never drop below 120x70 dp, so a view not yet
        // measured (width 0) still shows the image.
        resource.setBounds(
            0,
            0,
            view.width.coerceAtLeast(activity.dpToPx(120)),
            view.height.coerceAtLeast(activity.dpToPx(70))
        )
        val frame = GradientDrawable().apply {
            cornerRadius = activity.dpToPx(8).toFloat()
            setColor(Color.parseColor("#22000000"))
            setStroke(activity.dpToPx(if (focused) 3 else 1), GarbevanTheme.current(activity).color(if (focused) GarbevanTheme.current(activity).focus else GarbevanTheme.current(activity).cardStroke))
        }
        view.background = LayerDrawable(arrayOf(resource, frame))
    }

    /**
     * Nothing happens on clear, so the last background stays on the view.
     */
    override fun onLoadCleared(placeholder: Drawable?) = Unit
}
