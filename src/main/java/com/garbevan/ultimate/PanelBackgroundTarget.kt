package com.garbevan.ultimate

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class PanelBackgroundTarget internal constructor(private val root: View) : CustomTarget<Drawable>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        root.background = resource
    }

    /**
     * Clearing the load does nothing, so the last drawable stays as the background.
     */
    override fun onLoadCleared(placeholder: Drawable?) = Unit
}
