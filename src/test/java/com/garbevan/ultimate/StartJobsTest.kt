package com.garbevan.ultimate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.IptvStub
import stubs.PanelStub

/** The start and the sign-in screens, each from where the app starts it, on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val login get() = app.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)

    @Before
    fun standIns() {
        PanelStub.start()
        IptvStub.start()
    }

    private inline fun <reified T : Activity> open(intent: Intent = Intent(app, T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    private fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
    private fun target(intent: Intent?) = intent?.component?.className
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()
    private fun advance(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** Like idleUntil, with the app's clock running (100 ms a step) for its timers. */
    private fun runUntil(condition: () -> Boolean) = idleUntil(30_000) { advance(100); condition() }

    /** The panel's server list as the app saves it from app_config (panel_servers_json). */
    private fun savePanelServers(vararg names: String) {
        val servers = JSONArray()
        names.forEach { servers.put(JSONObject().put("name", it).put("dns", JSONArray().put("http://dns1.example/"))) }
        app.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE).edit()
            .putString("panel_servers_json", servers.toString()).commit()
    }

    private fun buttons(group: ViewGroup) = (0 until group.childCount).map { group.getChildAt(it) as Button }

    // Seller gate: a fresh install shows the device id and asks for the seller code; a saved
    // seller without saved access is validated again, and the panel's refusal asks again.
    @Test
    fun startAsksForTheSellerCodeUntilThePanelAcceptsOne() {
        val splash = open<MainActivity>()
        idleUntil { splash.isFinishing }
        assertEquals(SellerCodeActivity::class.java.name, target(started(splash)))
        assertEquals("ID permanente: " + DeviceIdentity.getOrCreate(app).macAddress, text(splash, R.id.txtDeviceInfo))

        SellerIdentityManager.save(app, "12345", "Revenda", "seller")
        val again = open<MainActivity>()
        idleUntil { again.isFinishing }
        assertEquals(SellerCodeActivity::class.java.name, target(started(again)))
    }

    // An empty or short code gets its message; a code the panel refuses shows the panel's error.
    @Test
    fun sellerCodeScreenShowsMistakesAndThePanelRefusal() {
        val screen = open<SellerCodeActivity>()
        val field = screen.findViewById<EditText>(R.id.editSellerCode)
        click(screen, R.id.btnSellerContinue)
        assertEquals("Digite o codigo do vendedor", field.error)
        field.setText("12")
        click(screen, R.id.btnSellerContinue)
        assertEquals("Codigo do vendedor invalido", field.error)
        field.setText("12345")
        click(screen, R.id.btnSellerContinue)
        idleUntil { field.error != null }
        assertEquals("Codigo do vendedor nao autorizado neste painel", field.error)
        assertTrue(SellerIdentityManager.requiresEntry(app))
        assertEquals(null, started(screen))
    }

    // With the panel down, the app VPN is asked for; once allowed it comes up with the typed
    // code and the validation runs again; the panel still down gives its message.
    @Test
    fun unreachablePanelBringsUpTheVpnAndRetries() {
        System.setProperty("stubs.panel.down", "app_config")
        try {
            val screen = open<SellerCodeActivity>()
            screen.findViewById<EditText>(R.id.editSellerCode).setText("12345")
            click(screen, R.id.btnSellerContinue)
            idleUntil { shadowOf(screen).peekNextStartedActivityForResult() != null }
            val consent = shadowOf(screen).nextStartedActivityForResult.intent
            shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, null)
            idleUntil { screen.findViewById<View>(R.id.btnSellerContinue).isEnabled }
            assertEquals("Painel indisponivel", screen.findViewById<EditText>(R.id.editSellerCode).error)
            assertTrue(app.getSharedPreferences("garbevan_vpn", Context.MODE_PRIVATE).getBoolean("connected", false))
        } finally {
            System.clearProperty("stubs.panel.down")
        }
    }

    // Local fast open: saved unexpired access skips the seller validation and opens Home
    // (at the 3.5 s deadline or on the panel's answer), though the panel refuses the device check.
    @Test
    fun savedAccessOpensHomeThoughThePanelRefusesTheDevice() {
        saveCheckedAccess(app, "31/12/2099")
        val splash = open<MainActivity>()
        var next: Intent? = null
        runUntil { started(splash)?.also { next = it } != null }
        assertEquals(UltimateHomeActivity::class.java.name, target(next))
        assertEquals("ana", login.getString("PRO_user", ""))
    }

    // Expired access shows "Acesso expirado" with the user, forgets the automatic login and opens Login.
    @Test
    fun expiredAccessShowsTheDialogThenLogin() {
        saveCheckedAccess(app, "01/01/2020")
        val splash = open<MainActivity>()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val texts = allViews(dialog.window!!.decorView).filterIsInstance<TextView>().filter { it.text.isNotEmpty() }
        assertEquals("Acesso expirado", texts[0].text)
        assertTrue(texts[1].text.contains("Usuario: ana"))
        texts.first { it.text == "ENTENDI" }.performClick()
        assertEquals(LoginActivity::class.java.name, target(started(splash)))
        assertEquals(null, login.getString("auto_server", null))
    }

    // Splash: saved credentials but no automatic server, and nothing applied by the panel -> Login.
    @Test
    fun nothingAppliedAndNoAutomaticServerOpensLogin() {
        saveCheckedAccess(app, "31/12/2099")
        login.edit().remove("auto_server").commit()
        val splash = open<MainActivity>()
        idleUntil { text(splash, R.id.txtSplashMessage) == "Abrindo login" }
        advance(500)
        assertEquals(LoginActivity::class.java.name, target(started(splash)))
    }

    // ENTRAR opens the server list; TESTE AGORA reports the trial request, then the access
    // check asks the panel for the trial, which it refuses with its message.
    @Test
    fun loginOpensServersAndTrialIsRefused() {
        SellerIdentityManager.save(app, "12345", "Revenda", "seller")
        val screen = open<LoginActivity>()
        click(screen, R.id.btnEntrar)
        assertEquals(ServerActivity::class.java.name, target(started(screen)))
        val trial = screen.findViewById<Button>(R.id.btnTeste)
        trial.performClick()
        assertEquals("AGUARDE...", trial.text)
        runUntil { trial.isEnabled }
        assertEquals("Nenhum acesso liberado para este aparelho", ShadowToast.getTextOfLatestToast())
        assertEquals(null, started(screen))
    }

    // Empty fields and a wrong password are answered; the right ones are found on the panel's
    // servers, saved, and the start runs again with a forced sync.
    @Test
    fun signInChecksTheServersThenStarts() {
        SellerIdentityManager.save(app, "12345", "Revenda", "seller")
        savePanelServers("PRO")
        val screen = open<AuthActivity>()
        click(screen, R.id.btnLogin)
        assertEquals("Digite usuario e senha", ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.editUser).setText("user")
        screen.findViewById<EditText>(R.id.editPassword).setText("wrong")
        click(screen, R.id.btnLogin)
        assertEquals("VERIFICANDO 0/1", text(screen, R.id.btnLogin))
        idleUntil { text(screen, R.id.btnLogin) == "ENTRAR" }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nao foi possivel validar o acesso"))
        screen.findViewById<EditText>(R.id.editPassword).setText("pass")
        click(screen, R.id.btnLogin)
        idleUntil { screen.isFinishing }
        val next = started(screen)!!
        assertEquals(MainActivity::class.java.name, target(next))
        assertTrue(next.getBooleanExtra("FORCE_SYNC", false))
        assertEquals("pass", login.getString("PRO_pass", ""))
        assertEquals("PRO", login.getString("auto_server", ""))
    }

    // A server with saved credentials starts; one without asks for them; "Adicionar" adds one.
    @Test
    fun serverListStartsASavedServerOrAsksForCredentials() {
        saveCheckedAccess(app, "31/12/2099")
        savePanelServers("PRO", "TV PLAY")
        login.edit().putStringSet("allowed_servers", setOf("PRO", "TV PLAY")).commit()
        val screen = open<ServerActivity>()
        val list = buttons(screen.findViewById(R.id.serverLayout))
        assertEquals(listOf("PRO", "TV PLAY", "ADICIONAR SERVIDOR"), list.map { it.text.toString() })
        list[1].performClick()
        assertEquals("TV PLAY", started(screen)!!.getStringExtra("SERVER_NAME"))
        list[2].performClick()
        assertTrue(started(screen)!!.getBooleanExtra("ADD_SERVER_MODE", false))
        list[0].performClick()
        val next = started(screen)!!
        assertEquals(MainActivity::class.java.name, target(next))
        assertEquals("PRO", next.getStringExtra("GARBEVAN_SELECTED_SERVER"))
    }

    // With SOS shown by the panel, the emergency request is refused with the panel's message.
    @Test
    fun emergencyRequestIsRefused() {
        saveCheckedAccess(app, "31/12/2099")
        savePanelServers("PRO")
        app.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE).edit().putBoolean("emergency_enabled", true).commit()
        val screen = open<ServerActivity>()
        val sos = buttons(screen.findViewById(R.id.serverLayout)).last()
        sos.performClick()
        idleUntil { sos.isEnabled }
        assertEquals("Nenhum acesso liberado para este aparelho", ShadowToast.getTextOfLatestToast())
        assertEquals("client", login.getString("access_type", ""))
    }

    // The legacy home shows the user; Conta edits the account, which is revalidated on
    // the server and saved; logout clears the login and opens Login.
    @Test
    fun legacyHomeEditsTheAccountAndLogsOut() {
        saveCheckedAccess(app, "31/12/2099")
        val home = open<HomeActivity>()
        assertEquals("Logado como: ana", text(home, R.id.txtUser))
        click(home, R.id.btnConta)
        val edit = open<EditAccountActivity>(started(home)!!)
        edit.findViewById<EditText>(R.id.editUser).setText("user")
        edit.findViewById<EditText>(R.id.editPassword).setText("pass")
        click(edit, R.id.btnLogin)
        idleUntil { edit.isFinishing }
        assertEquals("Conta atualizada!", ShadowToast.getTextOfLatestToast())
        assertEquals("user", login.getString("PRO_user", ""))

        click(home, R.id.btnLogout)
        assertEquals(LoginActivity::class.java.name, target(started(home)))
        assertFalse(login.contains("PRO_user"))
    }

    // The chosen home mode is saved and the start runs again.
    @Test
    fun homeModeIsSavedThenStarts() {
        val screen = open<HomeModeActivity>()
        click(screen, R.id.btnModeMobile)
        assertEquals("mobile", app.getSharedPreferences("garbevan_device", Context.MODE_PRIVATE).getString("home_mode", ""))
        assertEquals(MainActivity::class.java.name, target(started(screen)))
    }

    private fun allViews(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())
}
