/*
 * Sets an activity's content from a layout resource. Off the mobile home the inflated layout is
 * used as is. On the mobile home it goes inside a full-screen vertical scroll view, and the window
 * is then prepared for the soft keyboard. Both methods decide with the same shouldUseMobileHome
 * check.
 */
package com.garbevan.ultimate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity

object MobileSettingsLayout {
    // On the mobile home the layout is wrapped in a scroll view; returns whether that happened.
    fun setContentView(activity: AppCompatActivity, layoutRes: Int): Boolean {
        // Inflated without a parent, so its layout params must be set before it is added to the
        // scroll view.
        val child = LayoutInflater.from(activity).inflate(layoutRes, null, false)
        if (!MobileHomeActivity.shouldUseMobileHome(activity)) {
            activity.setContentView(child)
            return false
        }

        // A height of WRAP_CONTENT lets the child grow taller than the screen, which is what makes
        // scrolling possible.
        child.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val scroll = ScrollView(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Short content is stretched to the full viewport height instead of leaving empty
            // space below it.
            isFillViewport = true
            isVerticalScrollBarEnabled = true
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            fitsSystemWindows = true
            clipToPadding = false
        }
        scroll.addView(child)
        activity.setContentView(scroll)
        prepareWindow(activity)
        return true
    }

    /**
     * Can be called on its own and does nothing off the mobile home. Otherwise the window resizes
     * when the soft keyboard shows, so the scroll view shrinks above it.
     */
    fun prepareWindow(activity: AppCompatActivity) {
        if (!MobileHomeActivity.shouldUseMobileHome(activity)) return
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        activity.window.decorView.fitsSystemWindows = true
    }
}
