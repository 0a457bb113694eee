package com.garbevan.ultimate

import android.graphics.drawable.Drawable
import android.view.View

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class UltimateHomeActivityApplyPanelBackgroundTarget(
    private val root: View
) : CustomTarget<Drawable>() {
    override fun onResourceReady(
        resource: Drawable,
        transition: Transition<in Drawable>?
    ) {
        root.background = resource
    }

    /**
     * The cleared resource is taken off the root; the placeholder is shown instead.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
        root.background = placeholder
    }
}
