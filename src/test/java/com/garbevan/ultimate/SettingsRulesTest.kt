/*
 * Checks the rules behind the settings screens: the PIN pad's limits, parental category states and
 * who they belong to, hand-picked versus panel themes, the expiry shown on the account, and when
 * the renewal notice appears. It reuses latestDialogView, button, type and startedClass from
 * SettingsJobsTest in the same package. Before each test a login and seller are saved; prefs are
 * read through getters so every check sees the latest committed values, and tests change them with
 * commit() before the code under test reads them.
 */
package com.garbevan.ultimate

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import com.garbevan.ultimate.ParentalCategoryPolicy.ContentType
import com.garbevan.ultimate.ParentalCategoryPolicy.RuleState
import com.garbevan.ultimate.network.Category
import java.time.LocalDate
import java.time.format.DateTimeFormatter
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val settingsPrefs get() = context.getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE)
    /**
     * Login keys are prefixed with the server name, as in "PAIS_user" and "<server>_expire" below.
     */
    private val login get() = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)

    @Before
    fun savedAccess() {
        SavedLogin.save(context)
        SellerIdentityManager.save(context, "12345", "Revenda", "seller")
    }

    private fun category(id: String) = Category(id, "Categoria $id")

    // PIN checks: the pad keeps four digits; the parental screen saves only a whole PIN; a blank saved PIN is "0000".
    @Test
    fun pinChecks() {
        val parental = Robolectric.buildActivity(ParentalControlActivity::class.java).setup().get()
        val pad = parental.findViewById<NumericPinPad>(R.id.editPin)
        // With no PIN chosen the pad starts at "0000".
        assertEquals("0000", pad.value)
        pad.button("LIMPAR").performClick()
        pad.type("98765")
        // Only the first four digits of "98765" are kept.
        assertEquals("9876", pad.value)
        pad.button("APAGAR").performClick()
        // APAGAR left three digits, so CONFIRMAR is refused and the PIN saved from the four typed
        // digits stays.
        pad.button("CONFIRMAR").performClick()
        assertEquals("Digite os 4 numeros do PIN", ShadowToast.getTextOfLatestToast())
        assertEquals("9876", settingsPrefs.getString("parental_pin", ""))

        // A blank PIN is saved, and 0000 still opens the parental screen.
        settingsPrefs.edit().putString("parental_pin", "").commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.btnParental).performClick()
        (latestDialogView().tree().first { it is NumericPinPad } as NumericPinPad).type("0000")
        latestDialogView().button("ENTRAR").performClick()
        assertEquals(ParentalControlActivity::class.java.name, settings.startedClass())
    }

    // Category rules: a tap cycles allowed, blocked, hidden; hidden leaves the list, blocked asks the PIN
    // once per process and again after it is blocked anew; rules belong to one server and user.
    @Test
    fun categoryRules() {
        // A server of its own keeps these rules apart from other tests' categories.
        SavedLogin.save(context, server = "PAIS")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The adapter's callback is not needed here, so it does nothing.
        val adapter = ParentalCategoryAdapter(activity, ContentType.MOVIES, listOf(category("7"), category("8"))) { _, _ -> }
        // Category 7 is at position 0; three taps from allowed give BLOCKED, HIDDEN, then ALLOWED
        // again.
        val states = (1..3).map { adapter.cycleState(0); ParentalCategoryPolicy.state(context, ContentType.MOVIES, "7") }
        assertEquals(listOf(RuleState.BLOCKED, RuleState.HIDDEN, RuleState.ALLOWED), states)
        ParentalCategoryPolicy.setState(context, ContentType.MOVIES, "8", RuleState.HIDDEN)
        // Category 8 is hidden, so only 7 remains visible.
        assertEquals(listOf("7"), ParentalCategoryPolicy.visibleServerCategories(context, ContentType.MOVIES, listOf(category("7"), category("8"))).map { it.category_id })
        // One more tap leaves 7 blocked for the access request below.
        adapter.cycleState(0)

        var granted = 0
        ParentalCategoryPolicy.requestCategoryAccess(activity, ContentType.MOVIES, "7", "Categoria 7") { granted++ }
        val pad = latestDialogView().tree().first { it is NumericPinPad } as NumericPinPad
        pad.type("1111")
        pad.button("CONFIRMAR").performClick()
        assertEquals("PIN incorreto", ShadowToast.getTextOfLatestToast())
        // A wrong PIN clears the pad and the callback is not run.
        assertEquals("" to 0, pad.value to granted)
        pad.type("0000")
        pad.button("CONFIRMAR").performClick()
        assertEquals(1, granted)
        // After the right PIN, category 7 stays shown for the rest of the process without asking
        // again.
        assertTrue(ParentalCategoryPolicy.canShowContent(context, ContentType.MOVIES, "7"))
        ParentalCategoryPolicy.setState(context, ContentType.MOVIES, "7", RuleState.ALLOWED)
        ParentalCategoryPolicy.setState(context, ContentType.MOVIES, "7", RuleState.BLOCKED)
        // Blocking anew through ALLOWED then BLOCKED makes it ask for the PIN again.
        assertTrue(ParentalCategoryPolicy.requiresPin(context, ContentType.MOVIES, "7"))

        login.edit().putString("PAIS_user", "outro").commit()
        // With another user on the same server, category 7 reads as ALLOWED, so rules are kept per
        // server and user.
        assertEquals(RuleState.ALLOWED, ParentalCategoryPolicy.state(context, ContentType.MOVIES, "7"))
    }

    // Theme choice: a saved hand-picked theme is shown checked; Automatico follows the panel's theme again.
    @Test
    fun themeChoice() {
        settingsPrefs.edit().putString("app_theme", "light").putBoolean("app_theme_manual", true).commit()
        context.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE).edit().putString("default_theme", "Vermelho Dark").commit()
        val screen = Robolectric.buildActivity(ThemeSettingsActivity::class.java).setup().get()
        // The saved "light" theme shows as the Claro choice.
        assertEquals(R.id.radioClaro, screen.findViewById<RadioGroup>(R.id.radioGroupTheme).checkedRadioButtonId)
        assertTrue(GarbevanTheme.current(context).isLight)
        screen.findViewById<View>(R.id.radioAuto).performClick()
        // Automatico takes the panel's "Vermelho Dark", saves it as "vermelho" and clears the
        // manual flag.
        assertEquals("vermelho", settingsPrefs.getString("app_theme", ""))
        assertFalse(settingsPrefs.getBoolean("app_theme_manual", true))
        assertEquals("vermelho", GarbevanTheme.current(context).id)
    }

    // Expiry display: the account shows "--" with no saved expiry; the renewal notice comes 3, 1 and 0 days
    // before, once a day per state, never for a trial, and leads to the Pix plans.
    @Test
    fun expiryDisplay() {
        login.edit().remove("account_expire").commit()
        val account = Robolectric.buildActivity(AccountInfoActivity::class.java).setup().get()
        assertEquals("--", account.findViewById<TextView>(R.id.txtExpire).text.toString())

        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Saves an expiry of today plus days as dd/MM/yyyy with the access type, then returns
        // whether showIfNeeded showed the notice.
        fun noticeIn(days: Long, type: String = "client"): Boolean {
            val date = LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
            login.edit().putString("${SavedLogin.SERVER}_expire", date).putString("access_type", type).commit()
            return RenewalExpiryNoticeManager.showIfNeeded(home)
        }
        assertTrue(noticeIn(3))
        latestDialogView().button("VER PLANOS").performClick()
        // The main looper is idled so the start from VER PLANOS has run before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PixRenewalActivity::class.java.name, home.startedClass())
        // Each shown dialog is dismissed so the next call starts clean; traced: 2 days gives
        // false, 1 and 0 give true, -1 gives false, and 0 again gives false because that state was
        // already shown today.
        val shown = listOf(2L, 1L, 0L, -1L, 0L).map { days ->
            noticeIn(days).also { if (it) ShadowDialog.getLatestDialog().dismiss(); shadowOf(Looper.getMainLooper()).idle() }
        }
        assertEquals(listOf(false, true, true, false, false), shown)
        // Clearing the notice memory means only the trial type can keep the 3-day notice away.
        context.getSharedPreferences("garbevan_renewal_notice", Context.MODE_PRIVATE).edit().clear().commit()
        assertFalse(noticeIn(3, "trial"))
    }
}
