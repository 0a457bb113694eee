/*
 * Shared view helpers and the settings tests that use them, run under Robolectric. tree walks a
 * view and every descendant depth-first, and the other helpers build on it to find a button by its
 * exact text, reach the latest dialog's views, press PIN digits, and take the class of the next
 * started activity; they are internal so SettingsRulesTest in the same package uses them too.
 * Before each test PanelStub.start() runs and a login and seller are saved, then each test builds
 * a settings screen, clicks through it and checks started activities, SharedPreferences, toasts
 * and files. Screens that load asynchronously are awaited with idleUntil before their results are
 * read.
 */
package com.garbevan.ultimate

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garbevan.ultimate.network.Category
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.PanelStub

/**
 * Pre-order: a parent comes before its children, each child's subtree in full before the next
 * child; the sequence is lazy, so first stops the walk at the first match.
 */
internal fun View.tree(): Sequence<View> = sequence {
    yield(this@tree)
    if (this@tree is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).tree())
}

/** The button showing this text in the view tree (dialog buttons, pad keys). */
internal fun View.button(text: String): Button = tree().filterIsInstance<Button>().first { it.text.toString() == text }

/**
 * getLatestDialog is the most recently shown dialog, so this must be called right after the click
 * that opens the wanted dialog; the !! throws if that dialog has no window.
 */
internal fun latestDialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

/** Types the PIN on the pad's own keys. */
internal fun NumericPinPad.type(pin: String) = pin.forEach { button(it.toString()).performClick() }

/**
 * Gives null when nothing was started; the intent is consumed, so a second call sees the next one.
 */
internal fun Activity.startedClass(): String? = shadowOf(this).nextStartedActivity?.component?.className

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the preferences again instead of holding one object for the
     * whole test.
     */
    private val settingsPrefs get() = context.getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE)

    /** Behind the licence check: the seller code and the login the app saves after passed checks. */
    @Before
    fun savedAccess() {
        PanelStub.start()
        SavedLogin.save(context)
        // The seller code "12345" is saved so the settings screens find a seller already entered.
        SellerIdentityManager.save(context, "12345", "Revenda", "seller")
    }

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    // Each settings button opens its screen or runs its action.
    @Test
    fun settingsButtonsOpenTheirScreens() {
        val settings = settings()
        // Each click is followed by startedClass, which consumes the intent, so every assertion
        // sees only the activity started by its own button.
        mapOf(
            R.id.btnConta to AccountInfoActivity::class.java, R.id.btnPlayer to PlayerSettingsActivity::class.java,
            R.id.btnTema to ThemeSettingsActivity::class.java, R.id.btnStream to StreamSettingsActivity::class.java,
            R.id.btnTrocarLista to TrocarListaActivity::class.java
        ).forEach { (id, screen) ->
            settings.findViewById<Button>(id).performClick()
            assertEquals(screen.name, settings.startedClass())
        }
        settings.findViewById<Button>(R.id.btnIdioma).performClick()
        // RadioGroup.check takes a child's view id, not a position; the dialog saves the choice at
        // once under app_language.
        latestDialogView().tree().filterIsInstance<RadioGroup>().first().check(3)
        assertEquals("es", settingsPrefs.getString("app_language", ""))

        settings.findViewById<Button>(R.id.btnParental).performClick()
        (latestDialogView().tree().first { it is NumericPinPad } as NumericPinPad).type("0000")
        latestDialogView().button("ENTRAR").performClick()
        assertEquals(ParentalControlActivity::class.java.name, settings.startedClass())

        settings.findViewById<Button>(R.id.btnSeller).performClick()
        // Choosing TROCAR both starts SellerCodeActivity and marks the seller code as needing
        // entry again.
        latestDialogView().button("TROCAR").performClick()
        assertEquals(SellerCodeActivity::class.java.name, settings.startedClass())
        assertTrue(SellerIdentityManager.requiresEntry(context))
    }

    // A theme chosen is saved as the user's own and the screen shows it at once.
    @Test
    fun themeChosenAndApplied() {
        val screen = Robolectric.buildActivity(ThemeSettingsActivity::class.java).setup().get()
        // With no theme saved by hand, Automatico is the checked choice.
        assertEquals(R.id.radioAuto, screen.findViewById<RadioGroup>(R.id.radioGroupTheme).checkedRadioButtonId)
        screen.findViewById<View>(R.id.radioAzul).performClick()
        assertEquals("azul", settingsPrefs.getString("app_theme", ""))
        // The manual flag marks the theme as the user's own, as opposed to one taken from the
        // panel.
        assertTrue(settingsPrefs.getBoolean("app_theme_manual", false))
        fun background(activity: Activity, id: Int) = (activity.findViewById<View>(id).background as ColorDrawable).color
        assertEquals(0xFF020712.toInt(), background(screen, R.id.themeSettingsRoot))
        // A SettingsActivity built afterwards shows the same background, so the saved theme
        // applies to screens created later.
        assertEquals(0xFF020712.toInt(), background(settings(), R.id.settingsRoot))
    }

    // A wrong PIN is refused, a new PIN is set on the pad, a category of the server is blocked.
    @Test
    fun parentalPinAndCategoryBlock() {
        val settings = settings()
        settings.findViewById<Button>(R.id.btnParental).performClick()
        (latestDialogView().tree().first { it is NumericPinPad } as NumericPinPad).type("1234")
        latestDialogView().button("ENTRAR").performClick()
        assertEquals("Senha incorreta", ShadowToast.getTextOfLatestToast())
        assertNull(settings.startedClass())

        // A server of its own: the rules held in memory then touch no other test's categories.
        SavedLogin.save(context, server = "PAIS")
        val parental = Robolectric.buildActivity(ParentalControlActivity::class.java).setup().get()
        val pad = parental.findViewById<NumericPinPad>(R.id.editPin)
        // The pad starts filled, so LIMPAR clears it first; the PIN is saved as soon as the fourth
        // digit is typed, without CONFIRMAR.
        pad.button("LIMPAR").performClick()
        pad.type("4321")
        assertEquals("4321", settingsPrefs.getString("parental_pin", ""))
        val list = parental.findViewById<ListView>(R.id.listParentalCategories)
        // The elvis binds tighter than >, so this reads (count or 0) > 0 and waits for the
        // server's categories.
        idleUntil { list.adapter?.count ?: 0 > 0 }
        val category = list.adapter.getItem(0) as Category
        // One tap moves an allowed category to blocked, so it now asks for the PIN and its content
        // is not shown.
        list.performItemClick(null, 0, 0)
        val type = ParentalCategoryPolicy.ContentType.LIVE
        assertTrue(ParentalCategoryPolicy.requiresPin(context, type, category.category_id))
        assertFalse(ParentalCategoryPolicy.canShowContent(context, type, category.category_id))
    }

    // The account screen shows the saved account, the device id, the panel's plans and the support QR.
    @Test
    fun accountInfoShowsSavedAccount() {
        // Seeded so the account screen has a support number to turn into the QR awaited below.
        context.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE).edit().putString("support_whatsapp", "11 91234-5678").commit()
        val account = Robolectric.buildActivity(AccountInfoActivity::class.java).setup().get()
        fun text(id: Int) = account.findViewById<TextView>(id).text.toString()
        // The expected values come from SavedLogin.save and the device identity stored for this
        // context.
        assertEquals(listOf(SavedLogin.USER, SavedLogin.SERVER, "ATIVO", "01/01/2100", DeviceIdentity.getOrCreate(context).macAddress),
            listOf(text(R.id.txtUser), text(R.id.txtServer), text(R.id.txtStatus), text(R.id.txtExpire), text(R.id.txtDeviceId)))
        // The plan text appears only after the panel's two plans arrive.
        idleUntil { text(R.id.txtPlan) == "2 plano(s) disponível(is)" }
        // The safe cast gives null until the QR has been set as a bitmap drawable, so the wait
        // simply keeps going.
        idleUntil { (account.findViewById<ImageView>(R.id.imgSupportQr).drawable as? BitmapDrawable)?.bitmap != null }
        account.findViewById<Button>(R.id.btnRenewal).performClick()
        assertEquals(PixRenewalActivity::class.java.name, account.startedClass())
    }

    // Plans from the panel, a Pix payment generated with its text and QR; it stays pending.
    @Test
    fun pixPaymentStaysPending() {
        val pix = Robolectric.buildActivity(PixRenewalActivity::class.java).setup().get()
        val generate = pix.findViewById<Button>(R.id.btnGeneratePayment)
        // The button becomes visible and enabled only after the plans load, one view per plan in
        // the grid.
        idleUntil { generate.visibility == View.VISIBLE && generate.isEnabled }
        assertEquals(2, pix.findViewById<ViewGroup>(R.id.plansGrid).childCount)
        generate.performClick()
        val payload = pix.findViewById<TextView>(R.id.txtPixPayload)
        idleUntil { payload.text.isNotBlank() }
        // The payload starts with the PIX marker, the receiving key and the amount written with a
        // comma decimal.
        assertTrue(payload.text.startsWith("PIX|pix@renewal.example|30,00|"))
        idleUntil { (pix.findViewById<ImageView>(R.id.imgPixQr).drawable as? BitmapDrawable)?.bitmap != null }
        val check = pix.findViewById<Button>(R.id.btnCheckPayment)
        check.performClick()
        // The check button is disabled while its request runs, so being enabled again marks the
        // check as finished.
        idleUntil { check.isEnabled }
        assertEquals("Aguardando pagamento", pix.findViewById<TextView>(R.id.txtPaymentStatus).text.toString())
        // New PixRenewalManager instances still see the pending status, so it is kept in persisted
        // state, not in the screen.
        assertTrue(PixRenewalManager(context).hasAwaitingConfirmation())
        assertEquals("pending", PixRenewalManager(context).cachedStatusCode())
    }

    // The update is checked on the downloads host, the APK downloaded, checked and handed to the installer.
    @Test
    fun appUpdateDownloadsAndOpensInstaller() {
        // An installer activity that accepts ACTION_INSTALL_PACKAGE for a content APK is
        // registered and install requests are allowed, so the app finds somewhere to hand the
        // download to.
        val installer = ComponentName("com.android.packageinstaller", "InstallStart")
        shadowOf(context.packageManager).apply {
            setCanRequestPackageInstalls(true)
            addActivityIfNotPresent(installer)
            addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_INSTALL_PACKAGE).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("content")
                addDataType("application/vnd.android.package-archive")
            })
        }
        val settings = settings()
        settings.findViewById<Button>(R.id.btnAppUpdate).performClick()
        latestDialogView().button("ATUALIZAR").performClick()
        // The download gets a longer budget than the other waits.
        idleUntil(60_000) { shadowOf(settings).peekNextStartedActivity() != null }
        val install = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        // The APK is shared through the app's FileProvider authority under the updates path, not
        // as a file URI.
        assertEquals("content://com.garbevan.ultimate.fileprovider/updates/garbevan-ultimate-update.apk", install.data.toString())
        // The downloaded file is kept in the cache directory at its exact expected size.
        assertEquals(1_049_241L, File(context.cacheDir, "updates/garbevan-ultimate-update.apk").length())
        // After the hand-off the button shows its normal label again.
        assertEquals("Atualizar Aplicativo", settings.findViewById<Button>(R.id.btnAppUpdate).text.toString())
    }

    // Clear cache empties the app's caches.
    @Test
    fun clearCacheEmptiesCaches() {
        // mkdirs creates the nested images directory first, since writeText does not create parent
        // folders.
        File(context.cacheDir, "images/a.bin").apply { parentFile!!.mkdirs() }.writeText("x")
        File(context.externalCacheDir, "b.bin").writeText("x")
        settings().findViewById<Button>(R.id.btnCache).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Cache limpo" }
        // The whole images directory is removed, not just the file inside it.
        assertFalse(File(context.cacheDir, "images").exists())
        assertFalse(File(context.externalCacheDir, "b.bin").exists())
    }

    // Logout opens Login; the next start finds no saved access to open Home with, so it checks the
    // seller with the panel again (the stand-in refuses it, so the seller code is asked).
    @Test
    fun logoutThenStartDoesNotOpenHome() {
        val settings = settings()
        settings.findViewById<Button>(R.id.btnLogout).performClick()
        latestDialogView().button("SIM").performClick()
        assertEquals(LoginActivity::class.java.name, settings.startedClass())
        // Logout also finishes the settings screen so it can't be returned to.
        assertTrue(settings.isFinishing)
        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { splash.isFinishing }
        // The splash finishes and opens the seller code screen, not Home.
        assertEquals(SellerCodeActivity::class.java.name, splash.startedClass())
        // The saved user under the server-prefixed key is still there after logout, so the login
        // is not what sends the splash away from Home.
        assertNotNull(context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE).getString("${SavedLogin.SERVER}_user", null))
    }
}
