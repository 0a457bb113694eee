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
     * Nothing to release; the last applied background stays on the root.
     */
    override fun onLoadCleared(placeholder: Drawable?) = Unit
}
