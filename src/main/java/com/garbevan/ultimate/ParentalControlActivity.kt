/*
 * Builds the parental-control settings screen: a parental on/off switch, a switch that hides the
 * "hot" section, a four-digit PIN pad and a per-type category list whose rows change access state
 * when clicked. Switch and PIN changes are written to SharedPreferences right away, and the hot
 * mode and PIN are also queued for sync through PanelDeviceReporter. The category list for the
 * chosen type comes first from the in-memory map, then from the disk cache, and is then refreshed
 * from the active server. Asynchronous responses compare against currentType so that a late reply
 * for another type never redraws the list.
 */
package com.garbevan.ultimate

import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.ColorUtils

import com.garbevan.ultimate.ParentalCategoryPolicy.ContentType
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.RetrofitClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ParentalControlActivity : GarbevanActivity() {

    private lateinit var switchParental: SwitchCompat
    private lateinit var switchHotHidden: SwitchCompat
    private lateinit var editPin: NumericPinPad
    private lateinit var txtServer: TextView
    private lateinit var txtCategoryStatus: TextView
    private lateinit var listParentalCategories: ListView
    private lateinit var btnLiveCategories: Button
    private lateinit var btnMovieCategories: Button
    private lateinit var btnSeriesCategories: Button

    /**
     * Read by the network callbacks and showCacheOrError to tell whether a response still belongs
     * to the visible type.
     */
    private var currentType = ContentType.LIVE
    /**
     * Null until the first showCategories call, which replaces it with a new adapter each time, so
     * every use of it is null-safe.
     */
    private var categoryAdapter: ParentalCategoryAdapter? = null
    /**
     * Filled only by successful, non-empty server responses and kept for the life of the activity;
     * selectType checks it before the disk cache and does not refetch a type found here.
     */
    private val loadedCategories = mutableMapOf<ContentType, List<Category>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout adjustments run only when this call returns true; every view they look up by
        // id must exist in the layout that was set.
        if (MobileSettingsLayout.setContentView(this, R.layout.activity_parental_control)) {
            applyMobileLayout()
        }
        // Must come before applyTheme and the setup calls, which read these lateinit fields;
        // reading one earlier throws UninitializedPropertyAccessException.
        bindViews()
        applyTheme()
        setupGeneralControls()
        setupCategoryControls()

        // Shows the LIVE list and starts its first server request.
        selectType(ContentType.LIVE)

        // On non-touch devices the first type button takes focus; post delays this until the view
        // is attached and laid out.
        if (!isTouchDevice()) {
            btnLiveCategories.post { btnLiveCategories.requestFocus() }
        }
    }

    private fun applyMobileLayout() {
        findViewById<LinearLayout>(R.id.parentalRoot)
            .setPadding(dp(12), dp(12), dp(12), dp(18))

        findViewById<LinearLayout>(R.id.parentalContent).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        findViewById<ScrollView>(R.id.parentalPinPanel).layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

        // The panel height is the larger of 420dp and 78% of the screen height; for example, at
        // density 2 on a 2000px screen, 1560px beats 840px.
        findViewById<LinearLayout>(R.id.parentalCategoriesPanel).layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                maxOf(
                    dp(420),
                    (resources.displayMetrics.heightPixels * 0.78f).toInt()
                )
            ).apply {
                topMargin = dp(18)
            }
    }

    private fun bindViews() {
        switchParental = findViewById(R.id.switchParental)
        switchHotHidden = findViewById(R.id.switchHotHidden)
        editPin = findViewById(R.id.editPin)
        txtServer = findViewById(R.id.txtParentalServer)
        txtCategoryStatus = findViewById(R.id.txtCategoryStatus)
        listParentalCategories = findViewById(R.id.listParentalCategories)
        btnLiveCategories = findViewById(R.id.btnParentalLive)
        btnMovieCategories = findViewById(R.id.btnParentalMovies)
        btnSeriesCategories = findViewById(R.id.btnParentalSeries)
    }

    private fun applyTheme() {
        val theme = GarbevanTheme.current(this)
        window.decorView.setBackgroundColor(theme.color(theme.root))
        findViewById<View>(R.id.parentalRoot).setBackgroundColor(theme.color(theme.root))
        findViewById<TextView>(R.id.txtParentalTitle).setTextColor(theme.color(theme.accent))
        findViewById<TextView>(R.id.txtParentalCategoryTitle).setTextColor(theme.color(theme.accent))
        txtServer.setTextColor(theme.color(theme.mutedText))
        txtCategoryStatus.setTextColor(theme.color(theme.mutedText))
        applySwitchFocus(switchParental)
        applySwitchFocus(switchHotHidden)
        listOf(
            btnLiveCategories to ContentType.LIVE,
            btnMovieCategories to ContentType.MOVIES,
            btnSeriesCategories to ContentType.SERIES
        ).forEach { (button, type) ->
            button.backgroundTintList = null
            button.stateListAnimator = null
            button.isFocusable = true
            // With this false, a tap on a touch screen fires the click at once and does not first
            // spend it on taking focus.
            button.isFocusableInTouchMode = false
            button.setOnFocusChangeListener { _, hasFocus ->
                styleTypeButton(button, type == currentType, hasFocus)
            }
        }
    }

    private fun setupGeneralControls() {
        val prefs = getSharedPreferences("garbevan_settings", MODE_PRIVATE)
        val panelPrefs = getSharedPreferences("garbevan_panel", MODE_PRIVATE)
        switchParental.isChecked = prefs.getBoolean("parental_enabled", true)
        val hotHiddenLocal = panelPrefs.getBoolean("hot_hidden_local", false)
        val hotCurrentMode = panelPrefs.getString("hot_mode", "").orEmpty()
        // The hot switch shows as on when the local flag is set or when the stored mode already
        // equals "Oculto", compared without regard to case.
        val hotDisabledByLegacyMode = hotCurrentMode.equals("Oculto", ignoreCase = true)
        switchHotHidden.isChecked = hotHiddenLocal || hotDisabledByLegacyMode
        // Falls back to "0000" when no PIN has been stored.
        editPin.setValue(prefs.getString("parental_pin", "0000").orEmpty())
        editPin.setSubmitButtonVisible(true)

        switchParental.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("parental_enabled", checked).apply()
        }

        // A missing or blank stored mode counts as "Bloqueado por senha".
        switchHotHidden.setOnCheckedChangeListener { _, checked ->
            val previousMode = panelPrefs.getString("hot_mode", "Bloqueado por senha").orEmpty().ifBlank {
                "Bloqueado por senha"
            }
            // When leaving "Oculto", the mode to return to comes from hot_last_visible_mode; for
            // example, checking while the mode is "Bloqueado por senha" stores that mode there,
            // and unchecking later brings it back.
            val restoredMode = if (previousMode.equals("Oculto", ignoreCase = true)) {
                panelPrefs.getString("hot_last_visible_mode", "Bloqueado por senha").orEmpty().ifBlank {
                    "Bloqueado por senha"
                }
            } else {
                previousMode
            }
            val nextMode = if (checked) "Oculto" else restoredMode
            panelPrefs.edit()
                .putBoolean("hot_hidden_local", checked)
                .putString("hot_mode", nextMode)
                .putBoolean("remote_hot_authoritative", false)
                .apply {
                    // The last visible mode is recorded only when the switch moves away from a
                    // visible mode, so a repeat check while already "Oculto" cannot overwrite it
                    // with "Oculto".
                    if (checked && !previousMode.equals("Oculto", ignoreCase = true)) {
                        putString("hot_last_visible_mode", previousMode)
                    }
                }
                .apply()
            PanelDeviceReporter.queueSharedConfigSync(
                applicationContext,
                mapOf("hotMode" to nextMode)
            )
        }

        // Partial entries are neither saved nor synced; only a full four-character PIN is stored
        // and queued.
        editPin.setOnPinChanged { pin ->
            if (pin.length == 4) {
                prefs.edit().putString("parental_pin", pin).apply()
                PanelDeviceReporter.queueSharedConfigSync(
                    applicationContext,
                    mapOf("parentalPin" to pin)
                )
            }
        }

        // Saves the PIN again and confirms with a toast; this handler queues no sync of its own.
        editPin.setOnSubmit {
            if (editPin.value.length == 4) {
                prefs.edit().putString("parental_pin", editPin.value).apply()
                Toast.makeText(this, "PIN salvo", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Digite os 4 numeros do PIN", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupCategoryControls() {
        btnLiveCategories.setOnClickListener {
            selectType(ContentType.LIVE)
        }
        btnMovieCategories.setOnClickListener {
            selectType(ContentType.MOVIES)
        }
        btnSeriesCategories.setOnClickListener {
            selectType(ContentType.SERIES)
        }

        // A click, including OK on a remote, asks the adapter to move that row to its next access
        // state.
        listParentalCategories.setOnItemClickListener { _, _, position, _ ->
            categoryAdapter?.cycleState(position)
        }
        // Tracks the d-pad highlight so the adapter can draw the selected row as focused.
        listParentalCategories.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                categoryAdapter?.setFocusedPosition(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        listParentalCategories.setOnFocusChangeListener { _, hasFocus ->
            categoryAdapter?.setListFocused(hasFocus)
            if (hasFocus) {
                // When the list gains focus with no selection (a negative position), the first row
                // is highlighted.
                val position = listParentalCategories.selectedItemPosition.takeIf {
                    it >= 0
                } ?: 0
                categoryAdapter?.setFocusedPosition(position)
            }
        }

        val login = activeLogin()
        txtServer.text = if (login == null) {
            "Nenhum servidor ativo"
        } else {
            "Servidor: ${login.server}"
        }
    }

    private fun selectType(type: ContentType) {
        currentType = type
        // D-pad up from the list returns to the button of the type now shown.
        listParentalCategories.nextFocusUpId = when (type) {
            ContentType.LIVE -> R.id.btnParentalLive
            ContentType.MOVIES -> R.id.btnParentalMovies
            ContentType.SERIES -> R.id.btnParentalSeries
        }
        refreshTypeButtons()

        // The in-memory copy came from the server, so it is labelled as fresh and no request is
        // made.
        val loaded = loadedCategories[type]
        if (loaded != null) {
            showCategories(type, loaded, fromCache = false)
            return
        }

        // A cached list is shown while the request runs; with no cache, the list is cleared and a
        // loading message appears. A refresh from the server is requested in both cases.
        val cached = ParentalCategoryPolicy.loadCategoryCache(this, type)
        if (cached.isNotEmpty()) {
            showCategories(type, cached, fromCache = true)
        } else {
            txtCategoryStatus.text = "Carregando ${type.label.lowercase()}..."
            // On the very first load no adapter exists yet, so nothing is cleared.
            categoryAdapter?.replace(emptyList())
        }
        loadCategories(type)
    }

    private fun loadCategories(type: ContentType) {
        val login = activeLogin()
        // Without a complete login, no request is made and the current list is left as it is.
        if (login == null) {
            txtCategoryStatus.text = "Entre em um servidor para configurar as categorias"
            return
        }

        // Retrofit on Android calls these methods on the main thread, so they may update views
        // directly.
        val callback = object : Callback<List<Category>> {
            override fun onResponse(
                call: Call<List<Category>>,
                response: Response<List<Category>>
            ) {
                if (!response.isSuccessful) {
                    showCacheOrError(type)
                    return
                }
                // Rows with a blank id or name are dropped, and for a repeated category_id only
                // the first row is kept.
                val categories = response.body().orEmpty()
                    .filter { it.category_id.isNotBlank() && it.category_name.isNotBlank() }
                    .distinctBy { it.category_id }
                // A response that is empty after filtering is handled like a failure, so it never
                // overwrites a good cache.
                if (categories.isEmpty()) {
                    showCacheOrError(type)
                    return
                }

                // The result is stored and cached even if the user has switched types meanwhile;
                // it is only displayed if its type is still current.
                loadedCategories[type] = categories
                ParentalCategoryPolicy.saveCategoryCache(
                    this@ParentalControlActivity,
                    type,
                    categories
                )
                if (currentType == type) {
                    showCategories(type, categories, fromCache = false)
                }
            }

            override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                showCacheOrError(type)
            }
        }

        val api = RetrofitClient.create(login.baseUrl)
        // The endpoint depends on the type; every branch yields a Call that runs asynchronously
        // with the same callback.
        when (type) {
            ContentType.LIVE -> api.getLiveCategories(login.username, login.password)
            ContentType.MOVIES -> api.getVodCategories(login.username, login.password)
            ContentType.SERIES -> api.getSeriesCategories(login.username, login.password)
        }.enqueue(callback)
    }

    private fun showCacheOrError(type: ContentType) {
        // Skips late failures for a type the user has already left.
        if (currentType != type) return
        val cached = ParentalCategoryPolicy.loadCategoryCache(this, type)
        if (cached.isNotEmpty()) {
            showCategories(type, cached, fromCache = true)
        } else {
            txtCategoryStatus.text = "Nao foi possivel carregar as categorias"
        }
    }

    private fun showCategories(type: ContentType, categories: List<Category>, fromCache: Boolean) {
        // For example, 12 rows from the cache read "12 categorias salvas - OK altera o acesso".
        txtCategoryStatus.text = categories.size.toString() +
            " categorias" + (if (fromCache) " salvas" else "") +
            " - OK altera o acesso"
        // A new adapter is built on every display; the change lambda passed to it does nothing
        // here.
        val adapter = ParentalCategoryAdapter(this, type, categories) { _, _ -> }
        categoryAdapter = adapter
        listParentalCategories.adapter = adapter
        // Posted so that selection and focus state are applied after the list has taken the new
        // adapter, placing the highlight on the first row.
        listParentalCategories.post {
            listParentalCategories.setSelection(0)
            adapter.setFocusedPosition(0)
            adapter.setListFocused(listParentalCategories.hasFocus())
        }
    }

    private fun refreshTypeButtons() {
        listOf(
            btnLiveCategories to ContentType.LIVE,
            btnMovieCategories to ContentType.MOVIES,
            btnSeriesCategories to ContentType.SERIES
        ).forEach { (button, type) ->
            styleTypeButton(button, type == currentType, button.hasFocus())
        }
    }

    /**
     * Focus wins over selection: fill and stroke come from focus (4dp white stroke), then selected
     * (2dp focus-colored stroke), then the plain card (1dp).
     */
    private fun styleTypeButton(button: Button, selected: Boolean, focused: Boolean) {
        val theme = GarbevanTheme.current(this)
        val focusColor = theme.color(theme.focus)
        val drawable = GradientDrawable().apply {
            cornerRadius = dp(7).toFloat()
            setColor(
                when {
                    focused -> focusColor
                    selected -> theme.color(theme.focusFill)
                    else -> theme.color(theme.card)
                }
            )
            setStroke(
                when {
                    focused -> dp(4)
                    selected -> dp(2)
                    else -> dp(1)
                },
                if (focused) Color.WHITE
                else theme.color(if (selected) theme.focus else theme.cardStroke)
            )
        }
        button.background = drawable
        // Text turns black on the focus fill when that color's luminance is above 0.45, so it
        // stays readable on light focus colors.
        button.setTextColor(
            if (focused && ColorUtils.calculateLuminance(focusColor) > 0.45) Color.BLACK
            else theme.color(theme.text)
        )
        button.typeface = if (focused || selected) {
            Typeface.DEFAULT_BOLD
        } else {
            Typeface.DEFAULT
        }
        // A focused button grows by 4% and is lifted by 8dp of elevation; both reset when focus
        // leaves.
        button.scaleX = if (focused) 1.04f else 1f
        button.scaleY = if (focused) 1.04f else 1f
        button.elevation = if (focused) dp(8).toFloat() else 0f
        button.invalidate()
    }

    private fun applySwitchFocus(target: SwitchCompat) {
        val theme = GarbevanTheme.current(this)
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked)
        )
        // The first matching state wins, so the thumb takes the theme focus color when checked and
        // fixed gray when not.
        target.thumbTintList = ColorStateList(
            states,
            intArrayOf(theme.color(theme.focus), Color.parseColor("#8A8A8A"))
        )
        target.trackTintList = ColorStateList(
            states,
            intArrayOf(theme.color(theme.focusFill), Color.parseColor("#2A2A2A"))
        )
        styleSwitch(target, focused = false)
        // Replaces any earlier focus listener on the switch so the background follows focus
        // changes.
        target.setOnFocusChangeListener { _, hasFocus ->
            styleSwitch(target, hasFocus)
        }
    }

    private fun styleSwitch(target: SwitchCompat, focused: Boolean) {
        val theme = GarbevanTheme.current(this)
        // When not focused, the stroke width is 0, so only the root-colored fill shows.
        target.background = GradientDrawable().apply {
            cornerRadius = dp(9).toFloat()
            setColor(theme.color(if (focused) theme.focusFill else theme.root))
            setStroke(if (focused) dp(2) else 0, theme.color(theme.focus))
        }
        target.setTextColor(theme.color(theme.text))
        target.typeface = if (focused) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        // Padding is set again on every restyle because assigning a new background can change it.
        target.setPadding(dp(12), dp(8), dp(12), dp(8))
    }

    /**
     * Builds the login for the stored server name, which defaults to "SUPER 4K" and is then
     * normalized; user, password and URL keys are that name plus "_user", "_pass" and "_url". A
     * stored URL takes priority over the registry one, and trailing slashes are trimmed. Returns
     * null if any of the three values is blank.
     */
    private fun activeLogin(): LoginData? {
        val prefs = getSharedPreferences("garbevan_login", MODE_PRIVATE)
        val requestedServer = prefs.getString("server", "SUPER 4K") ?: "SUPER 4K"
        val server = ServerRegistry.normalizeServerName(requestedServer)
        val username = prefs.getString("${server}_user", "").orEmpty()
        val password = prefs.getString("${server}_pass", "").orEmpty()
        val baseUrl = prefs.getString("${server}_url", ServerRegistry.getServerUrl(this, server))
            .orEmpty().trimEnd('/')
        return LoginData(server, baseUrl, username, password)
            .takeIf { it.username.isNotBlank() && it.password.isNotBlank() && it.baseUrl.isNotBlank() }
    }

    private fun isTouchDevice(): Boolean =
        packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

    /**
     * Truncates toward zero; for example, at density 2.75, dp(12) gives 33.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Resolved credentials and base URL for the server used by the category requests.
     */
    private data class LoginData(
        val server: String,
        val baseUrl: String,
        val username: String,
        val password: String
    )
}
