/*
 * Robolectric tests for the rules around the reseller panel. They check that reports need a saved
 * seller code, that a queued credential edit stays pending until the panel holds it, and that
 * server discovery saves every server a login opens. They also cover seller-code checks and reset,
 * trial expiry and promotion, and access-URL parsing. Before each test, PanelStub.start() runs so
 * panel calls get an answer; the discovery test also starts IptvStub so logins can be tried
 * against the listed DNS addresses.
 */
package com.garbevan.ultimate

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.IptvStub
import stubs.PanelStub

@RunWith(RobolectricTestRunner::class)
class PanelRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun startPanel() = PanelStub.start()

    @Test
    fun reportsNeedASellerCodeAndTheTrialRequestIsTaken() {
        // With no seller saved, the trial request reports false through its callback. Once a
        // five-digit code is saved, the same call reports true, and the login-link report succeeds
        // as well.
        assertFalse(awaitCallback { done -> PanelDeviceReporter.sendTrialRequestIfReady(context, done) })
        SellerIdentityManager.save(context, "12345", "Revenda", "seller")
        assertTrue(awaitCallback { done -> PanelDeviceReporter.sendTrialRequestIfReady(context, done) })
        assertTrue(awaitCallback { done -> PanelDeviceReporter.sendLoginLinkIfReady(context, "ana", "segredo", "pro", onDone = done) })
    }

    @Test
    fun pendingCredentialWinsUntilThePanelHoldsIt() {
        SellerIdentityManager.save(context, "12345", "Revenda", "seller")
        PanelDeviceReporter.queueCredentialSync(context, "pro", "ana", "nova", "31/12/2099")
        // The server is queued as "pro" but listed and looked up as "PRO", so names are stored
        // upper-cased.
        assertEquals(setOf("PRO"), PanelDeviceReporter.pendingServerNames(context))
        assertEquals(PanelDeviceReporter.Pending("ana", "nova", "31/12/2099"), PanelDeviceReporter.pendingCredentialsFor(context, "PRO"))
        // The panel still sends the old password and no newer revision: the edit stays pending.
        PanelDeviceReporter.reconcilePendingCredential(context, "PRO", 0L, "ana", "velha")
        assertEquals(setOf("PRO"), PanelDeviceReporter.pendingServerNames(context))
        // Reconciling with the queued password and revision 0 drops the pending entry, so the
        // lookup now returns null.
        PanelDeviceReporter.reconcilePendingCredential(context, "PRO", 0L, "ana", "nova")
        assertNull(PanelDeviceReporter.pendingCredentialsFor(context, "PRO"))
    }

    @Test
    fun discoverySavesEveryServerTheLoginOpens() {
        SellerIdentityManager.save(context, "12345", "Revenda", "seller")
        IptvStub.start()
        // Writes the panel's server list straight into the prefs the app reads, with commit so it
        // is on disk before discovery runs; the first server lists SavedLogin.DEAD_DNS ahead of a
        // working address.
        context.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE).edit().putString(
            "panel_servers_json",
            """[{"name":"PRO","dns":["${SavedLogin.DEAD_DNS}","http://dns1.example/"]},{"name":"super","dns":["http://dns2.example/"]}]"""
        ).commit()
        // With the wrong password no server accepts the login, so discovery returns no accesses.
        val wrong = awaitCallback { done -> CompatibleServerDiscoveryManager.discover(context, "user", "errada", onComplete = done) }
        assertTrue(wrong.accesses.isEmpty())
        val found = awaitCallback { done -> CompatibleServerDiscoveryManager.discover(context, "user", "pass", "pro", onComplete = done) }
        // PRO is reported with its second DNS, so the dead address is skipped. The list's "super"
        // comes back named "SUPER 4K", and the order of the list is kept.
        assertEquals(
            listOf("PRO" to "http://dns1.example/", "SUPER 4K" to "http://dns2.example/"),
            found.accesses.map { it.server to it.serverUrl }
        )
        // Every server the login opened becomes an allowed server under the same names.
        assertEquals(setOf("PRO", "SUPER 4K"), ServerRegistry.getAllowedServers(context).map { it.name }.toSet())
        // The server passed as "pro" is saved as the upper-cased auto_server "PRO".
        assertEquals("PRO", context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE).getString("auto_server", ""))
        // Discovery also queues a credential sync for each server it found.
        assertEquals(setOf("PRO", "SUPER 4K"), PanelDeviceReporter.pendingServerNames(context))
    }

    @Test
    fun sellerCodeRulesAndReset() {
        // An empty code, a three-digit code and a code with a letter are refused; "12345" passes.
        assertFalse(SellerIdentityManager.isValidCode(""))
        assertFalse(SellerIdentityManager.isValidCode("123"))
        assertFalse(SellerIdentityManager.isValidCode("12a45"))
        assertTrue(SellerIdentityManager.isValidCode("12345"))
        saveCheckedAccess(context, "31/12/2099")
        // After a cached access was saved, the reset makes the app ask for a seller code again and
        // leaves no usable cached access.
        SellerIdentityManager.clearAndResetSellerData(context)
        assertTrue(SellerIdentityManager.requiresEntry(context))
        assertFalse(RemoteAccessManager.hasUsableCachedAccess(context))
    }

    @Test
    fun trialProviderExpiryParsingAndPromotion() {
        // A ten-digit value is read as seconds and multiplied by 1000; a thirteen-digit value is
        // taken as milliseconds, so both give the same millis. The text "null" gives 0.
        assertEquals(1_700_000_000_000L, TrialRenewalPolicy.providerExpirationMillis("1700000000"))
        assertEquals(1_700_000_000_000L, TrialRenewalPolicy.providerExpirationMillis("1700000000000"))
        assertEquals(0L, TrialRenewalPolicy.providerExpirationMillis("null"))
        assertTrue(TrialRenewalPolicy.isProviderAccessUsable(1, "Active"))
        assertFalse(TrialRenewalPolicy.isProviderAccessUsable(1, "Expired"))
        val day = 86_400_000L
        // Time is day-based: now is day 1000 in milliseconds, so the offsets below are whole days
        // or hours.
        val now = 1_000 * day
        // The line at the provider ends with the trial: no renewal. Extended by a month: promoted.
        assertFalse(TrialRenewalPolicy.shouldPromoteToClient("trial", now + day, 0L, now + day + 3_600_000L, now))
        // The provider line runs to day 31 while the trial ends tomorrow, so the trial account is
        // promoted.
        assertTrue(TrialRenewalPolicy.shouldPromoteToClient("trial", now + day, 0L, now + 31 * day, now))
        // With that same 31-day date also passed as the third argument, there is no promotion.
        assertFalse(TrialRenewalPolicy.shouldPromoteToClient("trial", now + day, now + 31 * day, now + 31 * day, now))
        // A "client" account is not promoted even with the extended provider date.
        assertFalse(TrialRenewalPolicy.shouldPromoteToClient("client", now + day, 0L, now + 31 * day, now))
    }

    @Test
    fun accessUrlGivesBaseAndCredentials() {
        // Surrounding spaces are trimmed; the base keeps scheme, host and port with a trailing
        // slash, and the user and password are read from the usuario and senha parameters.
        assertEquals(
            ParsedAccessUrl("http://dns1.example:8080/", "ana", "segredo"),
            AccessUrlParser.parse(" http://dns1.example:8080/get.php?usuario=ana&senha=segredo&type=m3u ")
        )
        // A URL with only a username parameter and no password yields null.
        assertNull(AccessUrlParser.parse("http://dns1.example/get.php?username=ana"))
    }
}
