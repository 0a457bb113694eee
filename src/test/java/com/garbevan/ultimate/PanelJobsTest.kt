package com.garbevan.ultimate

import android.app.Activity
import android.content.Context
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.PanelStub

/** Starts an asynchronous call and runs the main looper until its callback has answered. */
internal fun <T : Any> awaitCallback(start: ((T) -> Unit) -> Unit): T {
    val answer = AtomicReference<T>()
    start { answer.set(it) }
    idleUntil { answer.get() != null }
    return answer.get()
}

/** The state the app writes after a passed seller check and device check: seller code and active login. */
internal fun saveCheckedAccess(context: Context, expire: String) {
    SellerIdentityManager.save(context, "12345", "Revenda", "seller")
    context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE).edit()
        .putString("server", "PRO").putString("auto_server", "PRO")
        .putString("PRO_user", "ana").putString("PRO_pass", "segredo")
        .putString("PRO_url", "http://dns1.example/").putString("PRO_expire", expire)
        .putString("account_expire", expire).putString("access_type", "client")
        .commit()
}

@RunWith(RobolectricTestRunner::class)
class PanelJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val login get() = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
    private val device get() = context.getSharedPreferences("garbevan_device", Context.MODE_PRIVATE)

    @Before
    fun startPanel() = PanelStub.start()

    // The panel refuses the typed seller code; its message is the error and nothing is saved.
    @Test
    fun sellerCodeRefusedByPanel() {
        val result = awaitCallback { done -> PanelConfigManager.validateSellerCode(context, "12-345", done) }
        assertFalse(result.ok)
        assertTrue(result.reachable)
        assertEquals("Codigo do vendedor nao autorizado neste painel", result.error)
        assertTrue(SellerIdentityManager.requiresEntry(context))
    }

    // The device check is refused; saved unexpired access stays and still opens Home at the deadline.
    @Test
    fun refusedDeviceCheckKeepsSavedAccess() {
        saveCheckedAccess(context, "31/12/2099")
        val result = awaitCallback { done -> RemoteAccessManager.checkStatusAndApply(context, syncReason = "app_start", onResult = done) }
        assertEquals(RemoteAccessManager.AccessCheckResult(false, false, true, "Nenhum acesso liberado para este aparelho"), result)
        assertEquals("ana", login.getString("PRO_user", ""))
        assertTrue(StartupGatePolicy.canUseLocalAccess(RemoteAccessManager.hasUsableCachedAccess(context), false))
        assertEquals(2_500L, StartupGatePolicy.remainingDelay(10_000L, 11_000L, 3_500L))
    }

    // With nothing saved the refusal leaves no access, so the splash goes to Login.
    @Test
    fun refusedDeviceCheckWithNothingSavedGivesNoAccess() {
        SellerIdentityManager.save(context, "12345", "Revenda", "seller")
        val result = awaitCallback { done -> RemoteAccessManager.checkStatusAndApply(context, onResult = done) }
        assertFalse(result.applied || result.revoked)
        assertFalse(RemoteAccessManager.hasUsableCachedAccess(context))
        assertEquals("", login.getString("auto_server", ""))
    }

    // The SOS request is refused with the panel's message and no emergency access is written.
    @Test
    fun emergencyRequestRefused() {
        SellerIdentityManager.save(context, "12345", "Revenda", "seller")
        val (applied, message) = awaitCallback<Pair<Boolean, String>> { done ->
            RemoteAccessManager.checkEmergencyAndApply(context) { ok, text -> done(ok to text) }
        }
        assertFalse(applied)
        assertEquals("Nenhum acesso liberado para este aparelho", message)
        assertEquals("", login.getString("access_type", ""))
        // A reply cut off halfway is reported as unavailable
        System.setProperty("stubs.panel.cut", "emergency_config")
        try {
            val cut = awaitCallback<Pair<Boolean, String>> { done ->
                RemoteAccessManager.checkEmergencyAndApply(context) { ok, text -> done(ok to text) }
            }
            assertEquals(false to "Emergencia indisponivel no momento", cut)
        } finally {
            System.clearProperty("stubs.panel.cut")
        }
    }

    // After a panel failure the VPN asks for permission, then comes up through the bootstrap and
    // the backend, and goes down for an app update.
    @Test
    fun vpnConnectsThroughBootstrapAndDisconnects() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(VpnAutoManager.needsVpnAfterPanelFailure(activity))
        val asked = awaitCallback { done -> VpnAutoManager.connect(activity, "12345", onResult = done) }
        assertTrue(asked is VpnAutoManager.StartResult.PermissionRequired)
        val connected = awaitCallback { done -> VpnAutoManager.connect(activity, "12345", true, done) }
        assertEquals(VpnAutoManager.StartResult.Connected, connected)
        val vpn = context.getSharedPreferences("garbevan_vpn", Context.MODE_PRIVATE)
        assertTrue(vpn.getBoolean("connected", false))
        assertTrue(VpnAutoManager.disconnectForAppUpdate(context))
        assertFalse(vpn.getBoolean("connected", true))
    }

    // The panel's reply (device_sync_command.json, here a copy under -Dstubs.dir) blocks the
    // running app, which shows the block screen; set back to not blocked, the app returns to the start.
    @Test
    fun panelBlocksTheRunningAppUntilItLiftsTheBlock() {
        saveCheckedAccess(context, "31/12/2099")
        val dir = Files.createTempDirectory("panel").toFile()
        val reply = File(dir, "data/panel/device_sync_command.json").apply { parentFile.mkdirs() }
        System.setProperty("stubs.dir", dir.path)
        try {
            reply.writeText("""{"ok": true, "blocked": true}""")
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            idleUntil { RemoteDeviceControl.isBlocked(context) }
            val blocked = shadowOf(activity).nextStartedActivity
            assertEquals(SellerBlockedActivity::class.java.name, blocked.component?.className)
            val screen = Robolectric.buildActivity(SellerBlockedActivity::class.java, blocked).setup().get()
            reply.writeText("""{"ok": true, "blocked": false}""")
            idleUntil { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); !RemoteDeviceControl.isBlocked(context) }
            assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        } finally {
            System.clearProperty("stubs.dir")
            dir.deleteRecursively()
        }
    }

    // A command result is sent on each poll until the panel accepts it.
    @Test
    fun commandResultIsSentUntilAccepted() {
        saveCheckedAccess(context, "31/12/2099")
        device.edit().putString("remote_command_result_seller", "12345")
            .putString("remote_command_result", """{"id":"42","status":"applied"}""").commit()
        Robolectric.buildActivity(Activity::class.java).setup()
        idleUntil { device.getString("remote_command_result", null) == null }
        assertFalse(RemoteDeviceControl.isBlocked(context))
    }

    // The alert feed of the current server is fetched and counted.
    @Test
    fun healthAlertsOfTheCurrentServerAreFetched() {
        saveCheckedAccess(context, "31/12/2099")
        assertEquals(true, awaitCallback<Boolean> { done -> SystemHealthAlertManager.refresh(context, done) })
        assertEquals(1, SystemHealthAlertManager.unreadCount(context))
    }
}
