package com.garbevan.ultimate

import android.app.Application

class GarbevanApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process start, before any activity, with LIVE first.
        ContentPreloadManager.prioritizeHomeSection(
            this,
            ContentPreloadManager.HomeSection.LIVE
        )
    }
}
