/*
 * Drives UltimateHomeActivity and the screens it opens under Robolectric, against the test panel
 * and IPTV servers. The setup method starts the panel, saves a seller identity and a login, and
 * picks TV mode. Each test then changes login or panel preferences before open() builds the
 * activity, because the home reads them while it starts. Helpers read view texts, pop the intents
 * of started activities, and walk the latest dialog's view tree to read its text and press buttons
 * by label. The cases cover plan and expiry, navigation, the PIN for Hot, panel messages, banners
 * and highlights, server switching, failure recovery and health alerts.
 */
package com.garbevan.ultimate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import stubs.PanelStub

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Both are getters, so each use fetches the preferences again rather than keeping one
     * instance.
     */
    private val login get() = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
    private val panel get() = context.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE)
    /**
     * Set by open(). The helpers default to it, so calling them before open() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var home: UltimateHomeActivity

    /** The state the app writes after a passed seller check and sign-in (SavedLogin: server TESTE on the IPTV stand-in). */
    @Before
    fun savedAccess() {
        PanelStub.start()
        SellerIdentityManager.save(context, "12345", "Revenda", "seller")
        SavedLogin.save(context)
        homeMode("tv")
    }

    /** Dialogs left open would keep the managers' one-dialog-at-a-time flags set for the next test. */
    @After
    fun closeDialogs() = ShadowDialog.getShownDialogs().forEach { it.cancel() }

    /**
     * The home reads this mode to choose the TV or the mobile layout. commit() writes it
     * synchronously, so it is in place before the next activity is built.
     */
    private fun homeMode(mode: String) =
        context.getSharedPreferences("garbevan_device", Context.MODE_PRIVATE).edit().putString("home_mode", mode).commit()

    /**
     * setup() drives the activity through create, start, post-create, resume and visible, so the
     * home's start-up work has already been queued on return.
     */
    private fun open(intent: Intent = Intent(context, UltimateHomeActivity::class.java)): UltimateHomeActivity =
        Robolectric.buildActivity(UltimateHomeActivity::class.java, intent).setup().get().also { home = it }

    private fun text(id: Int, screen: Activity = home) = screen.findViewById<TextView>(id).text.toString()
    /**
     * Each call removes the next recorded started intent and returns null when none is left, so a
     * check on it also consumes it.
     */
    private fun started(screen: Activity = home) = shadowOf(screen).nextStartedActivity
    private fun click(id: Int): String? {
        // Moves the Robolectric clock a second forward before every click, so clicks made in a
        // loop are a second apart in system time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        home.findViewById<View>(id).performClick()
        // Gives the class name of the screen the click opened, or null if it opened none (as the
        // Hot button does, since it asks for the PIN first).
        return started()?.component?.className
    }
    /**
     * Converts epoch seconds to milliseconds and formats the date as dd/MM/yyyy, the same form the
     * home shows after "Venc:".
     */
    private fun expiry(epochSeconds: Long) = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(epochSeconds * 1000))

    /** Texts of the latest dialog's views (GarbevanMessageDialog builds its own). */
    private fun dialogViews(): List<TextView> {
        // A depth-first walk. Buttons are TextViews too, so the list holds both messages and
        // button labels in layout order.
        val found = mutableListOf<TextView>()
        fun walk(view: View) {
            if (view is TextView) found += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        // Only a dialog that is still showing counts, so after a dialog is dismissed the list is
        // empty.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::walk)
        return found
    }
    private fun dialogText() = dialogViews().joinToString("\n") { it.text }
    /**
     * first() throws NoSuchElementException when no view carries the label, which fails the test
     * at the press itself.
     */
    private fun press(label: String) = dialogViews().first { it.text == label }.performClick()

    /**
     * Adds a server the way a sign-in would: credentials copied from the default login, the name
     * added to allowed_servers, and a panel entry with one DNS.
     */
    private fun saveServer(name: String, dns: String = "http://dns1.example/", alternate: String = "") {
        login.edit().putString("${name}_user", SavedLogin.USER).putString("${name}_pass", SavedLogin.PASS)
            .putStringSet("allowed_servers", login.getStringSet("allowed_servers", emptySet())!! + name).commit()
        val servers = JSONArray(panel.getString("panel_servers_json", "[]"))
        servers.put(JSONObject().put("id", name).put("name", name).put("dns", JSONArray().put(dns)))
        // The alternate is set on the first panel entry, not on the new one. After SavedLogin.save
        // that entry is TESTE, so saveServer("PRO", alternate = "PRO") makes PRO the alternate of
        // TESTE.
        if (alternate.isNotBlank()) servers.getJSONObject(0).put("alternateServerName", alternate)
        panel.edit().putString("panel_servers_json", servers.toString()).commit()
    }

    // Plan and expiry from the IPTV login; each button opens its screen, Hot only after the PIN.
    @Test
    fun homeShowsPlanExpiryAndOpensEachScreen() {
        // Without a saved expiry the home must fetch it from the IPTV login. Until then it shows
        // "Venc: carregando".
        login.edit().remove("account_expire").commit()
        open()
        assertEquals("Servidor: TESTE", text(R.id.txtHomePlan))
        idleUntil { text(R.id.txtHomeExpire) != "Venc: carregando" }
        assertEquals("Venc: ${expiry(4102444800)}", text(R.id.txtHomeExpire))
        // The fetched expiry is also stored per server, under "<server>_expire".
        assertEquals(expiry(4102444800), login.getString("TESTE_expire", ""))
        val screens = mapOf(
            R.id.btnTv to LiveChannelsActivity::class, R.id.btnFilmes to MoviesActivity::class,
            R.id.btnSeries to SeriesStreamingActivity::class, R.id.btnFavoritos to FavoritesActivity::class,
            R.id.btnKids to KidsActivity::class, R.id.btnRadio to RadioActivity::class,
            R.id.btnGravacoes to RecordingsActivity::class, R.id.btnTrocarLista to TrocarListaActivity::class,
            R.id.btnConfig to SettingsActivity::class
        )
        // Every button in the map must open exactly its own screen, one click each.
        screens.forEach { (button, screen) -> assertEquals(screen.java.name, click(button)) }

        // Hot opens nothing at first and shows a NumericPinPad dialog instead.
        assertNull(click(R.id.btnHot))
        val pad = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as NumericPinPad
        // A rejected PIN gives a toast and starts nothing. The accepted one opens Hot and closes
        // the dialog.
        pad.setValue("1234")
        pad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals("PIN incorreto", ShadowToast.getTextOfLatestToast())
        assertNull(started())
        pad.setValue("0000")
        pad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(HotActivity::class.java.name, started().component?.className)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    // Home rules: no DNS answers -> "indisponivel"; the panel hides Hot and Radio; a new trial's notice is
    // acknowledged once; phones get MobileHome.
    @Test
    fun homeRules() {
        // Only the dead DNS is listed, so the expiry lookup cannot succeed and the home falls back
        // to "indisponivel".
        SavedLogin.save(context, url = SavedLogin.DEAD_DNS, dnsList = listOf(SavedLogin.DEAD_DNS))
        // A pending trial notice with key k1. Acknowledging it must clear the pending flag and
        // record k1 as the acknowledged key, so the notice is not shown again.
        login.edit().remove("account_expire").putBoolean("trial_home_notice_pending", true)
            .putString("trial_home_notice_user", "teste1").putString("trial_home_notice_key", "k1").commit()
        // The panel's hot_mode "Oculto" and radio_visible false both hide their buttons.
        panel.edit().putString("hot_mode", "Oculto").putBoolean("radio_visible", false).commit()
        open()
        assertTrue(dialogText().contains("Usuario: teste1"))
        press("ENTENDI")
        assertFalse(login.getBoolean("trial_home_notice_pending", true))
        assertEquals("k1", login.getString("trial_home_notice_ack_key", ""))
        idleUntil { text(R.id.txtHomeExpire) != "Venc: carregando" }
        assertEquals("Venc: indisponivel", text(R.id.txtHomeExpire))
        assertEquals(View.GONE, home.btnHot.visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.btnRadio).visibility)

        // In mobile mode with a selected-server extra, the TV home saves that server, hands over
        // to MobileHomeActivity and finishes itself.
        homeMode("mobile")
        saveServer("PRO")
        val phone = Robolectric.buildActivity(UltimateHomeActivity::class.java,
            Intent(context, UltimateHomeActivity::class.java).putExtra("GARBEVAN_SELECTED_SERVER", "PRO")).setup().get()
        assertEquals(MobileHomeActivity::class.java.name, started(phone).component?.className)
        assertTrue(phone.isFinishing)
        assertEquals("PRO", login.getString("server", ""))
    }

    // "Atualizar" shows its stages, then the result (the panel stand-in refuses, the catalog comes in); revoked -> Login.
    @Test
    fun manualRefreshShowsStageAndResult() {
        open()
        // During a manual refresh the button is disabled and its text names the current stage,
        // until the refresh ends.
        home.btnAtualizar.performClick()
        assertFalse(home.btnAtualizar.isEnabled)
        assertEquals("Sincronizando painel…", home.btnAtualizar.text.toString())
        // The timeout is longer because the refresh covers the panel and the full catalog.
        idleUntil(60_000) { home.btnAtualizar.isEnabled }
        assertEquals("Atualizar", home.btnAtualizar.text.toString())
        // The panel part fails, and the toast names it. The catalog part still fills the live
        // store, as the next line checks.
        assertEquals("Falha ao atualizar: painel", ShadowToast.getTextOfLatestToast())
        assertTrue(LivePreloadStore.cache.isNotEmpty())

        // Calls the result action directly with a revoked result, with no network. The home must
        // open Login with CLEAR_TASK and finish.
        UltimateHomeActivitySetupActionsResultAction(home)(HomeManualRefresh.Result(revoked = true))
        val next = started()
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The flags are a bitmask, so CLEAR_TASK is checked with a bitwise and.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(home.isFinishing)
    }

    // On phones: the same refresh on MobileHome ends with the result text, not the object; its automatic
    // highlights read as two lines.
    @Test
    fun mobileHomeManualRefreshShowsResult() {
        homeMode("mobile")
        val phone = Robolectric.buildActivity(MobileHomeActivity::class.java).setup().get()
        // The automatic highlight puts its title and its target on two lines.
        assertEquals("ESPORTES\nCanais", text(R.id.mobileHighlight1, phone))
        phone.btnAtualizar.performClick()
        assertFalse(phone.btnAtualizar.isEnabled)
        idleUntil(60_000) { phone.btnAtualizar.isEnabled }
        assertEquals("Atualizar", phone.btnAtualizar.text.toString())
        assertEquals("Falha ao atualizar: painel", ShadowToast.getTextOfLatestToast())
    }

    // The renewal notice near expiry; the panel's home popup and bell message, and the badge count.
    @Test
    fun panelMessagesBadgeAndRenewalNotice() {
        // An expiry one day away triggers the renewal notice. The dead DNS keeps the saved date
        // from being replaced by a fetched one.
        val tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        SavedLogin.save(context, url = SavedLogin.DEAD_DNS, dnsList = listOf(SavedLogin.DEAD_DNS))
        login.edit().putString("account_expire", tomorrow).commit()
        open()
        // Runs main-looper tasks posted up to two seconds ahead on the clock, so a delayed notice
        // is on screen before the check.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(dialogText().contains("Seu plano está próximo do vencimento"))
        press("ENTENDI")

        panel.edit().putBoolean("home_popup_enabled", true).putString("home_popup_title", "Aviso")
            .putString("home_popup_message", "Manutencao hoje").putBoolean("bell_message_enabled", true)
            .putString("bell_message_title", "Sininho").putString("bell_message_text", "Novidades").commit()
        open()
        ShadowLooper.idleMainLooper()
        assertEquals("2", text(R.id.txtNotification))
        assertTrue(dialogText().contains("Manutencao hoje"))
        press("ENTENDI")
        assertEquals("1", text(R.id.txtNotification))
        home.findViewById<View>(R.id.txtNotification).performClick()
        assertTrue(dialogText().contains("Novidades"))
        press("ENTENDI")
        assertEquals("", text(R.id.txtNotification))
    }

    // The banner carousel from the panel stand-in's feed with a movie's text from the catalog; the panel's
    // highlights open their screens.
    @Test
    fun bannersAndHighlights() {
        // Highlights are placed by "order", so Futebol (1) comes before Lancamentos (2). The
        // inactive one is dropped, which leaves the third slot hidden.
        panel.edit().putString("highlights_json", JSONArray()
            .put(JSONObject().put("title", "Lancamentos").put("target", "Filmes").put("order", 2))
            .put(JSONObject().put("title", "Futebol").put("target", "Canais").put("query", "Sport").put("order", 1))
            .put(JSONObject().put("title", "Oculto").put("active", false)).toString()).commit()
        // The catalog is synced before the home opens, so the banner can take a movie's synopsis
        // and details from it.
        awaitCallback<List<String>> { done -> ContentPreloadManager.refreshForActiveServer(context, done) }
        open()
        idleUntil { text(R.id.txtHomeBannerSynopsis) == "Um policial enfrenta uma quadrilha." }
        assertEquals("Filme de Acao", text(R.id.txtHomeBannerTitle))
        // Year, genre and rating are joined with bullets, and the rating uses a decimal comma.
        assertEquals("2023  •  Acao  •  ★ 7,5", text(R.id.txtHomeBannerMeta))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.homeBannerTextOverlay).visibility)
        assertEquals(listOf("Futebol", "Lancamentos"), listOf(text(R.id.homeHighlight1), text(R.id.homeHighlight2)))
        assertEquals(View.GONE, home.findViewById<View>(R.id.homeHighlight3).visibility)
        // The highlight's target "Canais" opens live channels, and its query is passed on as an
        // extra.
        val next = home.findViewById<View>(R.id.homeHighlight1).performClick().let { started() }
        assertEquals(LiveChannelsActivity::class.java.name, next.component?.className)
        assertEquals("Sport", next.getStringExtra("garbevan.direct_open_query"))
    }

    // Leaving the TV home clears its panel background and highlight images without a crash.
    @Test
    fun leavingTheTvHomeClearsItsImages() {
        // The same image is used as the panel background and as a highlight image, so both are
        // loaded before the home is torn down.
        val image = "https://media.example/panel-assets/banners/b1.png"
        panel.edit().putString("background_url", image)
            .putString("highlights_json", JSONArray().put(JSONObject().put("title", "Filmes").put("image", image)).toString()).commit()
        val controller = Robolectric.buildActivity(UltimateHomeActivity::class.java).setup()
        // Waits until the background has been applied, then takes the activity to destroyed. The
        // test passes only if tearing down with loaded images throws nothing.
        idleUntil { controller.get().findViewById<View>(R.id.homeRoot).background != null }
        controller.pause().stop().destroy()
        assertTrue(controller.get().isDestroyed)
    }

    // Trocar lista makes a list with saved credentials the active server and resyncs; one without opens the sign-in.
    @Test
    fun changeListSwitchesServer() {
        saveServer("PRO")
        val screen = Robolectric.buildActivity(TrocarListaActivity::class.java).setup().get()
        // PRO has saved credentials, so it becomes the active server. MainActivity is started with
        // the switch-sync flag, and the screen finishes.
        screen.findViewById<View>(R.id.btnPro).performClick()
        assertEquals("PRO", login.getString("server", ""))
        val next = started(screen)
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("GARBEVAN_SERVER_SWITCH_SYNC", false))
        assertTrue(screen.isFinishing)

        val again = Robolectric.buildActivity(TrocarListaActivity::class.java).setup().get()
        // P2CINE has no saved credentials, so the active server stays PRO and the sign-in screen
        // receives the server name instead.
        again.findViewById<View>(R.id.btnP2cine).performClick()
        assertEquals("PRO", login.getString("server", ""))
        assertEquals("P2CINE", started(again).getStringExtra("SERVER_NAME"))
    }

    // A remote command's progress on the home, hidden once it ends.
    @Test
    fun remoteSyncProgressShown() {
        open()
        // The status text is the message, a space and the percentage. Passing null for both hides
        // it.
        home.showRemoteSyncProgress(40, "Preparando a nova lista")
        assertEquals("Preparando a nova lista 40%", text(R.id.txtSyncStatus))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.txtSyncStatus).visibility)
        home.showRemoteSyncProgress(null, null)
        assertEquals(View.GONE, home.findViewById<View>(R.id.txtSyncStatus).visibility)
    }

    // A content failure on the home probes the server's DNS list and reopens the home on the one that answers;
    // when none answers, the alternate server is offered and taken with the same login.
    @Test
    fun contentFailureRecoversDnsOrSwitchesToAlternate() {
        // The dead address is first and dns2 second, so recovery has to probe past the first
        // entry.
        SavedLogin.save(context, url = SavedLogin.DEAD_DNS, dnsList = listOf(SavedLogin.DEAD_DNS, "http://dns2.example/"))
        open()
        // True means the manager has taken over handling the failure.
        assertTrue(AlternativeServerManager.handleContentFailure(home, "TESTE"))
        idleUntil { ShadowToast.getTextOfLatestToast() == "Conexão restaurada." }
        assertEquals("http://dns2.example/", login.getString("TESTE_url", ""))
        // Pops started intents until the reopened home. If the queue runs out first, the sequence
        // ends and first() throws.
        val reopened = generateSequence { started() }.first { it.component?.className == UltimateHomeActivity::class.java.name }
        assertTrue(reopened.getBooleanExtra("garbevan.home_server_switch_sync", false))

        // Now no DNS of TESTE answers. PRO is its alternate and has no credentials, so a switch
        // must copy TESTE's login to PRO.
        SavedLogin.save(context, url = SavedLogin.DEAD_DNS, dnsList = listOf(SavedLogin.DEAD_DNS))
        saveServer("PRO", alternate = "PRO")
        login.edit().remove("PRO_user").remove("PRO_pass").commit()
        open()
        AlternativeServerManager.handleContentFailure(home, "TESTE")
        idleUntil { dialogText().contains("Deseja trocar para PRO?") }
        press("TROCAR SERVIDOR")
        idleUntil { login.getString("server", "") == "PRO" }
        assertEquals(SavedLogin.USER, login.getString("PRO_user", ""))
    }

    // The home's health poll shows the panel's alert with a stable server to switch to; the badge counts it.
    @Test
    fun healthAlertOffersStableServer() {
        // A second saved server gives the health alert a stable server to offer. The three seconds
        // of idling let the home's poll run.
        saveServer("SUPER 4K")
        open()
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        idleUntil { dialogText().contains("Instabilidade nos canais") }
        // The badge counts the alert, and switching servers brings the unread count back to zero.
        assertEquals("1", text(R.id.txtNotification))
        assertTrue(dialogText().contains("O servidor SUPER 4K esta estavel para canais"))
        press("TROCAR SERVIDOR")
        ShadowLooper.idleMainLooper()
        assertEquals("SUPER 4K", login.getString("server", ""))
        assertEquals(MainActivity::class.java.name, started().component?.className)
        assertEquals(0, SystemHealthAlertManager.unreadCount(context))
    }

    // After repeated playback failures the stable-server feed is offered; with no other server saved, no switch.
    @Test
    fun playbackFailureOffer() {
        open()
        // True means the offer was shown. Only TESTE is saved, so no stable server is confirmed
        // and the active server stays the same.
        assertTrue(SystemHealthAlertManager.showPlaybackFailureOffer(home, "channels"))
        idleUntil { dialogText().contains("Três canais diferentes não abriram") }
        assertTrue(dialogText().contains("Nenhum servidor alternativo está confirmado como estável"))
        press("ENTENDI")
        assertEquals("TESTE", login.getString("server", ""))
    }
}
