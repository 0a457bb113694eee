package com.garbevan.ultimate

import android.app.Application

class GarbevanApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Polls the panel for a seller block or a remote command while any screen is resumed.
        registerActivityLifecycleCallbacks(RemoteDeviceControl(this))
        // Runs once per process start, before any activity, with LIVE first.
        ContentPreloadManager.prioritizeHomeSection(
            this,
            ContentPreloadManager.HomeSection.LIVE
        )
    }
}
