package com.garbevan.ultimate

import android.app.Activity
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PanelStub

/** Runs the main looper until value() gives non-null (network callbacks arrive from OkHttp's threads). */
internal fun <T> awaitMain(timeoutMs: Long = 15_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PanelJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun startPanel() = PanelStub.start()

    // J11: after a panel failure the VPN comes up through the stand-in backend, and goes down for an app update.
    @Test
    fun vpnConnectsThroughBootstrapAndDisconnects() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(VpnAutoManager.needsVpnAfterPanelFailure(activity))
        var result: VpnAutoManager.StartResult? = null
        VpnAutoManager.connect(activity, "1234-5") { result = it }
        assertTrue(result is VpnAutoManager.StartResult.PermissionRequired)
        // The user grants the VPN permission; the caller connects again.
        result = null
        VpnAutoManager.connect(activity, "1234-5", permissionAlreadyGranted = true) { result = it }
        assertEquals(VpnAutoManager.StartResult.Connected, awaitMain { result })
        val prefs = context.getSharedPreferences("garbevan_vpn", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("connected", false))
        assertTrue(VpnAutoManager.disconnectForAppUpdate(context))
        assertEquals(false, prefs.getBoolean("connected", true))
    }
}
