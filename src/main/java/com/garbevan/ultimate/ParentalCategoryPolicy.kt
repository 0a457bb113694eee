package com.garbevan.ultimate

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garbevan.ultimate.network.Category
import kotlin.math.min

/**
 * Rules, unlocks and cached lists are all keyed by the current login scope, so each server and
 * user pair keeps its own settings.
 */
object ParentalCategoryPolicy {
    enum class ContentType(val storageKey: String, val label: String) {
        LIVE("live", "CANAIS"),
        MOVIES("movies", "FILMES"),
        SERIES("series", "SERIES")
    }

    enum class RuleState(val label: String) {
        ALLOWED("LIBERADO"),
        BLOCKED("BLOQUEADO"),
        HIDDEN("OCULTO");

        /**
         * Cycles ALLOWED, BLOCKED, HIDDEN and back to ALLOWED, so three taps return a category to
         * its starting state.
         */
        fun next(): RuleState = when (this) {
            ALLOWED -> BLOCKED
            BLOCKED -> HIDDEN
            HIDDEN -> ALLOWED
        }
    }

    private const val RULE_PREFS = "garbevan_parental_category_rules_v1"
    private const val CACHE_PREFS = "garbevan_parental_category_cache_v1"

    private val gson = Gson()
    /**
     * Keyed by the full rule key and guarded by locking on the map itself; entries are only ever
     * replaced, never removed.
     */
    private val ruleStateCache = mutableMapOf<String, RuleState>()

    // Blocked categories unlocked with the PIN; kept in memory only.
    private val unlockedCategories = mutableSetOf<String>()

    /**
     * The user key uses the normalized server name as-is; only the returned scope is lowercased
     * and the user trimmed, so " Bob" and "bob" share rules.
     */
    fun currentScope(context: Context): String {
        val prefs = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        val server = ServerRegistry.normalizeServerName(prefs.getString("server", "SUPER 4K") ?: "SUPER 4K")
        val user = (prefs.getString("${server}_user", "") ?: "").trim()
        return "${server.lowercase()}|${user.lowercase()}"
    }

    fun state(context: Context, type: ContentType, categoryId: String): RuleState {
        // A blank id is never restricted and never cached.
        if (categoryId.isBlank()) return RuleState.ALLOWED
        val key = ruleKey(context, type, categoryId)
        synchronized(ruleStateCache) {
            ruleStateCache[key]?.let { return it }
        }
        val stored = context.getSharedPreferences(RULE_PREFS, Context.MODE_PRIVATE)
            .getString(key, RuleState.ALLOWED.name)
        // An unknown or corrupted stored name falls back to ALLOWED rather than throwing.
        val state = runCatching { RuleState.valueOf(stored.orEmpty()) }.getOrDefault(RuleState.ALLOWED)
        synchronized(ruleStateCache) {
            ruleStateCache[key] = state
        }
        return state
    }

    fun setState(context: Context, type: ContentType, categoryId: String, state: RuleState) {
        val key = ruleKey(context, type, categoryId)
        context.getSharedPreferences(RULE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(key, state.name)
            .apply()
        // apply() writes to disk asynchronously, so the cache is updated here for later reads to
        // see the new state at once.
        synchronized(ruleStateCache) {
            ruleStateCache[key] = state
        }
        // Leaving BLOCKED drops any session unlock, so blocking again later asks for the PIN
        // again.
        if (state != RuleState.BLOCKED) {
            unlockedCategories.remove(unlockKey(context, type, categoryId))
        }
    }

    /**
     * Only HIDDEN is removed; BLOCKED categories stay listed and ask for the PIN on open.
     */
    fun visibleServerCategories(context: Context, type: ContentType, categories: List<Category>): List<Category> {
        return categories.filter { category ->
            state(context, type, category.category_id) != RuleState.HIDDEN
        }
    }

    fun hasRestrictions(context: Context, type: ContentType, categories: List<Category>): Boolean {
        return categories.any { category ->
            state(context, type, category.category_id) != RuleState.ALLOWED
        }
    }

    fun canShowContent(context: Context, type: ContentType, categoryId: String?): Boolean {
        val id = categoryId.orEmpty()
        // A null or blank id always shows.
        if (id.isBlank()) return true
        return when (state(context, type, id)) {
            RuleState.ALLOWED -> true
            RuleState.HIDDEN -> false
            // Blocked content shows only after a correct PIN in this process.
            RuleState.BLOCKED -> unlockedCategories.contains(unlockKey(context, type, id))
        }
    }

    fun requiresPin(context: Context, type: ContentType, categoryId: String): Boolean {
        return state(context, type, categoryId) == RuleState.BLOCKED &&
            !unlockedCategories.contains(unlockKey(context, type, categoryId))
    }

    fun requestCategoryAccess(
        activity: Activity,
        type: ContentType,
        categoryId: String,
        categoryName: String,
        onGranted: () -> Unit
    ) {
        // onGranted runs at once when not blocked or already unlocked; otherwise only after a
        // correct PIN, never on VOLTAR.
        if (state(activity, type, categoryId) != RuleState.BLOCKED) {
            onGranted()
            return
        }
        val key = unlockKey(activity, type, categoryId)
        if (unlockedCategories.contains(key)) {
            onGranted()
            return
        }
        showPinDialog(activity, categoryName) {
            // The unlock is recorded before the callback, so canShowContent is already true inside
            // it.
            unlockedCategories.add(key)
            onGranted()
        }
    }

    fun saveCategoryCache(context: Context, type: ContentType, categories: List<Category>) {
        context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(cacheKey(context, type), gson.toJson(categories))
            .apply()
    }

    fun loadCategoryCache(context: Context, type: ContentType): List<Category> {
        val raw = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            .getString(cacheKey(context, type), "")
            .orEmpty()
        // A missing, blank or unparseable cache yields an empty list; fromJson returns null for
        // the text "null".
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val typeToken = object : TypeToken<List<Category>>() {}.type
            gson.fromJson<List<Category>>(raw, typeToken) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    private fun showPinDialog(activity: Activity, categoryName: String, onGranted: () -> Unit) {
        // On a finishing or destroyed activity no dialog appears and onGranted is never called.
        if (activity.isFinishing || activity.isDestroyed) return
        val palette = GarbevanTheme.current(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(26), activity.dp(22), activity.dp(26), activity.dp(18))
            background = GradientDrawable().apply {
                cornerRadius = activity.dp(10).toFloat()
                setColor(Color.parseColor(palette.panel))
                setStroke(activity.dp(2), Color.parseColor(palette.focus))
            }
        }
        root.addView(TextView(activity).apply {
            text = "Categoria bloqueada"
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(palette.color(palette.text))
        })
        root.addView(TextView(activity).apply {
            text = "Digite o PIN para abrir $categoryName"
            textSize = 16f
            setTextColor(palette.color(palette.mutedText))
            setPadding(0, activity.dp(10), 0, activity.dp(12))
        })
        val pad = NumericPinPad(activity)
        root.addView(pad)
        val backButton = Button(activity).apply {
            text = "VOLTAR"
            isFocusable = true
            isFocusableInTouchMode = true
            setTextColor(palette.color(palette.text))
            background = GradientDrawable().apply {
                cornerRadius = activity.dp(8).toFloat()
                setColor(palette.color(palette.card))
                setStroke(activity.dp(1), palette.color(palette.cardStroke))
            }
        }
        root.addView(
            backButton,
            LinearLayout.LayoutParams(-1, activity.dp(46)).apply {
                topMargin = activity.dp(10)
            }
        )

        val dialog = AlertDialog.Builder(activity)
            .setView(root)
            .create()
        pad.setOnSubmit {
            // The PIN is read on each submit, so a changed PIN applies without reopening; a
            // missing or blank one falls back to "0000".
            val savedPin = activity.getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE)
                .getString("parental_pin", "0000")
                .orEmpty()
                .ifBlank { "0000" }
            if (pad.value == savedPin) {
                dialog.dismiss()
                onGranted()
            } else {
                // A wrong PIN clears the input and keeps the dialog open for another try.
                pad.setValue("")
                pad.requestInitialFocus()
                Toast.makeText(activity, "PIN incorreto", Toast.LENGTH_SHORT).show()
            }
        }
        backButton.setOnClickListener { dialog.dismiss() }
        dialog.setOnShowListener {
            // Transparent window so the panel's rounded corners and stroke show.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Caps width at 620dp and keeps a 16dp margin per side; density 2 on 720px gives
            // min(1240, 656) = 656.
            val width = min(activity.dp(620), activity.resources.displayMetrics.widthPixels - activity.dp(32))
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            pad.requestInitialFocus()
        }
        dialog.show()
    }

    private fun ruleKey(context: Context, type: ContentType, categoryId: String) =
        "${currentScope(context)}|${type.storageKey}|$categoryId"

    /**
     * Same as the rule key, so unlocks follow the login scope.
     */
    private fun unlockKey(context: Context, type: ContentType, categoryId: String) =
        ruleKey(context, type, categoryId)

    private fun cacheKey(context: Context, type: ContentType) =
        "${currentScope(context)}|${type.storageKey}"

    /**
     * Truncates; 26dp at density 1.5 gives 39px.
     */
    private fun Context.dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
