/*
 * Builds a settings screen of eleven buttons that open other screens or themed dialogs for cache,
 * language and subtitles, the parental PIN, logout, seller change and app updates. Button styling
 * and each custom dialog read colors from GarbevanTheme.current on every call. The app update runs
 * on a background thread: it may first drop the automatic VPN, fetches a JSON version descriptor,
 * compares it with the installed version code, then downloads, checks and hands an APK to the
 * system installer, posting results back with runOnUiThread. The isDownloadingUpdate flag and
 * btnAppUpdate are the state shared between the UI thread and that worker.
 */
package com.garbevan.ultimate

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipFile

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

import org.json.JSONObject

/**
 * Tela de ajustes: conta, player, tema, streams, controle parental, cache,
 * idioma, atualizacao do aplicativo, vendedor e sessao.
 */
class SettingsActivity : GarbevanActivity() {
    /**
     * All buttons are bound from the layout in onCreate; being lateinit, reading any of them
     * before that throws.
     */
    private lateinit var btnConta: Button
    private lateinit var btnPlayer: Button
    private lateinit var btnTema: Button
    private lateinit var btnStream: Button
    private lateinit var btnParental: Button
    private lateinit var btnTrocarLista: Button
    private lateinit var btnCache: Button
    private lateinit var btnIdioma: Button
    private lateinit var btnAppUpdate: Button
    private lateinit var btnSeller: Button
    private lateinit var btnLogout: Button
    /**
     * True while a check or download is in progress; set on the UI thread in startAppUpdate and
     * cleared only by resetUpdateButton, which is always called through runOnUiThread; volatile so
     * reads on either thread see the latest write.
     */
    @Volatile
    private var isDownloadingUpdate = false

    /**
     * Parsed update descriptor; apkSize is null when the JSON lacks a positive size and apkSha256
     * is null unless it is exactly 64 hex digits, and a null value turns the matching download
     * check off.
     */
    private data class AppUpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val message: String,
        val apkSize: Long?,
        val apkSha256: String?,
    )

    /**
     * Marks failures where the served APK does not yet agree with the descriptor (size, hash or
     * version); downloadUpdateApk waits and retries after these, and startAppUpdate shows a "try
     * again shortly" message instead of the raw error.
     */
    private class UpdateNotReadyException(message: String) : IllegalStateException(message)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        MobileSettingsLayout.prepareWindow(this)

        btnConta = findViewById(R.id.btnConta)
        btnPlayer = findViewById(R.id.btnPlayer)
        btnTema = findViewById(R.id.btnTema)
        btnStream = findViewById(R.id.btnStream)
        btnParental = findViewById(R.id.btnParental)
        btnCache = findViewById(R.id.btnCache)
        btnIdioma = findViewById(R.id.btnIdioma)
        btnAppUpdate = findViewById(R.id.btnAppUpdate)
        btnSeller = findViewById(R.id.btnSeller)
        btnTrocarLista = findViewById(R.id.btnTrocarLista)
        btnLogout = findViewById(R.id.btnLogout)

        /**
         * Theme and focus styling run only after every button is bound, since setupButtonFocus
         * iterates all eleven.
         */
        applyScreenTheme()
        setupButtonFocus()

        btnConta.setOnClickListener {
            startActivity(Intent(this, AccountInfoActivity::class.java))
        }

        btnPlayer.setOnClickListener {
            startActivity(Intent(this, PlayerSettingsActivity::class.java))
        }

        btnTema.setOnClickListener {
            startActivity(Intent(this, ThemeSettingsActivity::class.java))
        }

        btnStream.setOnClickListener {
            startActivity(Intent(this, StreamSettingsActivity::class.java))
        }

        btnParental.setOnClickListener {
            openParentalProtected()
        }

        btnTrocarLista.setOnClickListener {
            startActivity(Intent(this, TrocarListaActivity::class.java))
        }

        btnCache.setOnClickListener {
            clearAppCache()
        }

        btnIdioma.setOnClickListener {
            openLanguageAndSubtitleDialog()
        }

        btnAppUpdate.setOnClickListener {
            openAppUpdateDialog()
        }

        /**
         * The label shows the seller code read once here; it is not refreshed on resume.
         */
        btnSeller.text = "Trocar Vendedor (${SellerIdentityManager.code(this)})"
        btnSeller.setOnClickListener {
            openSellerChangeDialog()
        }

        btnLogout.setOnClickListener {
            openLogoutDialog()
        }

        /**
         * When started with EXTRA_START_UPDATE set, the update begins without the confirmation
         * dialog; posting it to the button's queue delays it until onCreate has returned and the
         * view is attached.
         */
        if (intent.getBooleanExtra(EXTRA_START_UPDATE, false)) {
            btnAppUpdate.post { startAppUpdate() }
        }
    }

    /**
     * Ao voltar para ajustes, envia a configuracao compartilhada pendente ou,
     * se nao houver, sincroniza o acesso remoto quando estiver desatualizado.
     */
    override fun onResume() {
        super.onResume()
        // Only one of the two network actions runs per resume; a pending shared config takes
        // priority and the remote-access sync waits for a later resume.
        if (PanelDeviceReporter.hasPendingSharedConfig(applicationContext)) {
            PanelDeviceReporter.flushSharedConfigSync(applicationContext)
        } else {
            RemoteAccessManager.syncIfStale(applicationContext, 0L, false) { }
        }
    }

    /**
     * Aplica o tema nas áreas principais do layout.
     */
    private fun applyScreenTheme() {
        val theme = GarbevanTheme.current(this)
        // Root and decor view share the theme's root color so no other color shows around the
        // layout; the two lookups are null-safe for layouts without those ids.
        window.decorView.setBackgroundColor(theme.color(theme.root))
        findViewById<View>(R.id.settingsRoot)?.setBackgroundColor(theme.color(theme.root))
        findViewById<TextView>(R.id.txtSettingsTitle)?.setTextColor(theme.color(theme.accent))
    }

    /**
     * Cria contorno visual de foco em todos os botões dos ajustes.
     */
    private fun setupButtonFocus() {
        val buttons = arrayOf(
            btnConta,
            btnPlayer,
            btnTema,
            btnStream,
            btnParental,
            btnTrocarLista,
            btnCache,
            btnIdioma,
            btnAppUpdate,
            btnSeller,
            btnLogout
        )

        buttons.forEach { button ->
            button.isFocusable = true
            button.isFocusableInTouchMode = true
            // Clearing the tint and the state list animator keeps the platform button style from
            // tinting or elevating over the GradientDrawable set by applyButtonStyle.
            button.backgroundTintList = null
            button.stateListAnimator = null
            applyButtonStyle(button, false)

            // The listener repaints on every focus change, so a D-pad or keyboard user sees which
            // button is active.
            button.setOnFocusChangeListener { _, hasFocus ->
                applyButtonStyle(button, hasFocus)
            }
        }

        // Initial focus goes to the first button after layout, so remote-control navigation starts
        // at the top.
        btnConta.post { btnConta.requestFocus() }
    }

    /**
     * Estilo visual dos botões dos ajustes; o botão de sair ganha destaque vermelho no foco.
     */
    private fun applyButtonStyle(button: Button, hasFocus: Boolean) {
        val theme = GarbevanTheme.current(this)
        // Identity comparison with btnLogout picks the red focus colors only for that button;
        // other buttons use theme.focusFill and theme.focus, and every unfocused button uses the
        // panel and card stroke colors.
        val isLogout = button === btnLogout

        val fill = when {
            hasFocus && isLogout -> "#5A1010"
            hasFocus -> theme.focusFill
            else -> theme.panel
        }
        val stroke = when {
            hasFocus && isLogout -> "#FF5A5A"
            hasFocus -> theme.focus
            else -> theme.cardStroke
        }

        // A new drawable is built on each call; at a density of 2.0 the 28 dp radius becomes 56 px
        // and the 2 dp stroke 4 px. Color.parseColor throws on a malformed theme color string.
        button.background = GradientDrawable().apply {
            cornerRadius = 28f * resources.displayMetrics.density
            setColor(Color.parseColor(fill))
            setStroke((2f * resources.displayMetrics.density).toInt(), Color.parseColor(stroke))
        }
        button.setTextColor(theme.color(theme.text))
        button.typeface = if (hasFocus) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /**
     * Remove caches leves de imagem e arquivos temporarios do app.
     */
    private fun clearAppCache() {
        AlertDialog.Builder(this)
            .setTitle("Limpar cache")
            .setMessage("Deseja limpar imagens temporarias e cache do aplicativo?")
            .setPositiveButton("SIM") { _, _ ->
                Glide.get(this).clearMemory()
                Thread {
                    // Deleting cacheDir also removes cacheDir/updates, where downloaded update
                    // APKs are written.
                    cacheDir.deleteRecursively()
                    externalCacheDir?.deleteRecursively()
                    Glide.get(this).clearDiskCache()
                    // The toast is posted back to the UI thread only after all three deletions
                    // finish.
                    runOnUiThread {
                        Toast.makeText(this, "Cache limpo", Toast.LENGTH_SHORT).show()
                    }
                }.start()
            }
            .setNegativeButton("NAO", null)
            .show()
    }

    /**
     * Salva a preferência de idioma e legendas.
     */
    private fun openLanguageAndSubtitleDialog() {
        // The same "garbevan_settings" file holds the parental PIN read by openParentalProtected.
        val prefs = getSharedPreferences("garbevan_settings", MODE_PRIVATE)
        // Each option carries its RadioButton id, its label and an encoded "language|subtitles"
        // value that the change listener splits on the bar.
        val options = listOf(
            Triple(0, "Português - legendas ligadas", "pt|true"),
            Triple(1, "Português - legendas desligadas", "pt|false"),
            Triple(2, "Inglês - legendas ligadas", "en|true"),
            Triple(3, "Espanhol - legendas ligadas", "es|true")
        )
        val current = prefs.getString("app_language", "pt").orEmpty()
        val subtitles = prefs.getBoolean("subtitles_enabled", true)
        // Language wins over the subtitle flag: "en" with subtitles off still checks option 2, and
        // only Portuguese distinguishes on and off; any other stored language falls back to option
        // 0 or 1.
        val checked = when {
            current == "en" -> 2
            current == "es" -> 3
            !subtitles -> 1
            else -> 0
        }
        val theme = GarbevanTheme.current(this)

        val group = RadioGroup(this).apply {
            orientation = RadioGroup.VERTICAL
            // Padding here and on each radio is in raw pixels, unlike the dpToPx values used by
            // the other dialogs.
            setPadding(24, 12, 24, 12)
            setBackgroundColor(theme.color(theme.panel))
        }

        options.forEach { option ->
            val radio = RadioButton(this).apply {
                id = option.first
                text = option.second
                textSize = 18f
                setTextColor(theme.color(if (theme.isLight) theme.text else "#FFFFFF"))
                buttonTintList = ColorStateList.valueOf(theme.color(theme.focus))
                isFocusable = true
                isFocusableInTouchMode = true
                setPadding(18, 18, 18, 18)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            GarbevanFocus.applyRadio(radio)
            group.addView(radio)
        }
        // The stored choice is checked before the listener is attached, so restoring it neither
        // saves nor closes the dialog.
        group.check(checked)

        val dialog = AlertDialog.Builder(this)
            .setTitle("Idioma e Legendas")
            .setView(group)
            .setNegativeButton("CANCELAR", null)
            .create()

        // Selecting any option saves at once and closes the dialog; an unknown id falls back to
        // the first option, and subtitles are off only when the encoded value says "false", so
        // "pt|false" stores language pt with subtitles off.
        group.setOnCheckedChangeListener { _, id ->
            val selected = options.firstOrNull { it.first == id } ?: options.first()
            val parts = selected.third.split("|")
            prefs.edit()
                .putString("app_language", parts[0])
                .putBoolean("subtitles_enabled", parts.getOrNull(1) != "false")
                .apply()
            Toast.makeText(this, "Preferencia salva", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        // Once shown, focus moves to the checked radio and the window background is painted with
        // the panel color so the frame matches the group.
        dialog.setOnShowListener {
            group.findViewById<RadioButton>(checked)?.requestFocus()
            dialog.window?.decorView?.setBackgroundColor(theme.color(theme.panel))
        }
        dialog.show()
    }

    /**
     * Builds a themed confirmation with the same look as openGarbevanDialog but without a
     * ScrollView or window sizing; ATUALIZAR dismisses it and calls startAppUpdate, which does its
     * own busy and permission checks.
     */
    private fun openAppUpdateDialog() {
        val theme = GarbevanTheme.current(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(26), dpToPx(22), dpToPx(26), dpToPx(18))
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(10).toFloat()
                setColor(Color.parseColor(theme.panel))
                setStroke(dpToPx(2), Color.parseColor(theme.focus))
            }
        }

        root.addView(TextView(this).apply {
            text = "Atualizar aplicativo"
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(theme.color(if (theme.isLight) theme.text else "#FFFFFF"))
        })
        root.addView(TextView(this).apply {
            text = "Baixar e instalar a versao mais recente do Garbevan Ultimate?"
            textSize = 16f
            setTextColor(theme.color(theme.mutedText))
            setPadding(0, dpToPx(12), 0, dpToPx(18))
        })

        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val dialog = AlertDialog.Builder(this).setView(root).create()
        val btnUpdate = Button(this).apply {
            text = "ATUALIZAR"
            isFocusable = true
            isFocusableInTouchMode = true
            // ATUALIZAR starts painted as focused while CANCELAR starts unfocused, so the update
            // button looks selected first; the focus listeners then follow real focus.
            styleDialogButton(this, true)
            setOnFocusChangeListener { _, hasFocus -> styleDialogButton(this, hasFocus) }
            setOnClickListener {
                dialog.dismiss()
                startAppUpdate()
            }
            layoutParams = LinearLayout.LayoutParams(0, dpToPx(46), 1f)
        }
        val btnCancel = Button(this).apply {
            text = "CANCELAR"
            isFocusable = true
            isFocusableInTouchMode = true
            styleDialogButton(this, false)
            setOnFocusChangeListener { _, hasFocus -> styleDialogButton(this, hasFocus) }
            setOnClickListener { dialog.dismiss() }
            layoutParams = LinearLayout.LayoutParams(0, dpToPx(46), 1f).apply {
                leftMargin = dpToPx(10)
            }
        }
        buttons.addView(btnUpdate)
        buttons.addView(btnCancel)
        root.addView(buttons)
        // A transparent window background leaves the rounded, stroked drawable of root as the
        // visible frame.
        dialog.setOnShowListener { dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }
        dialog.show()
    }

    /**
     * Exige o PIN parental antes de permitir alterar o controle dos pais.
     */
    private fun openParentalProtected() {
        // A missing or blank stored PIN falls back to "0000", so with no PIN saved that value
        // opens the screen.
        val configuredPin = getSharedPreferences("garbevan_settings", MODE_PRIVATE)
            .getString("parental_pin", "0000")
            .orEmpty()
            .ifBlank { "0000" }
        // The pad's own submit button is hidden; both the pad's submit and the dialog's ENTRAR button
        // run the same validation.
        val pad = NumericPinPad(this).apply { setSubmitButtonVisible(false) }
        // The check is an exact string match on the pad's value; success opens
        // ParentalControlActivity and failure only shows a toast. Through ENTRAR the dialog is
        // dismissed before this runs, so a wrong PIN closes it; a submit raised by the pad runs
        // the same check without dismissing.
        val validatePin: () -> Unit = {
            if (pad.value == configuredPin) {
                startActivity(Intent(this, ParentalControlActivity::class.java))
            } else {
                Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
            }
        }
        pad.setOnSubmit(validatePin)

        openGarbevanDialog(
            title = "Controle dos pais",
            message = "Digite a senha para alterar o controle parental",
            customView = pad,
            positiveText = "ENTRAR",
            negativeText = "CANCELAR",
            positiveAction = { validatePin() }
        )
    }

    /**
     * Esquece o servidor automatico salvo e retorna o aplicativo ao login.
     */
    private fun openLogoutDialog() {
        openGarbevanDialog(
            title = "Sair da conta",
            message = "Deseja sair da conta?",
            positiveText = "SIM",
            negativeText = "NAO"
        ) {
            // The automatic and the active server entries are removed, so the next start finds no
            // saved access; the saved logins of each server are kept for the server list.
            getSharedPreferences("garbevan_login", MODE_PRIVATE)
                .edit()
                .remove("auto_server")
                .remove("server")
                .apply()

            // CLEAR_TASK together with NEW_TASK removes every activity of the task, so back cannot
            // return to screens of the signed-out account; finish ends this one as well.
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }

    /**
     * Remove o vínculo do aparelho com o vendedor atual e abre a tela do código do vendedor.
     */
    private fun openSellerChangeDialog() {
        openGarbevanDialog(
            title = "Trocar vendedor",
            message = "Os servidores e logins atuais serao removidos deste aplicativo. Deseja informar outro codigo?",
            positiveText = "TROCAR",
            negativeText = "CANCELAR"
        ) {
            // Seller data is cleared before the seller code screen starts, and the task is cleared
            // the same way as on logout.
            SellerIdentityManager.clearAndResetSellerData(this)
            val intent = Intent(this, SellerCodeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }

    /**
     * Cria os diálogos de confirmação usados pelos ajustes — PIN parental,
     * logout e troca de vendedor — com o mesmo visual e a mesma interação.
     * O conteúdo fica dentro de um ScrollView para rolar verticalmente
     * quando a tela não comporta tudo.
     */
    private fun openGarbevanDialog(
        title: String,
        message: String,
        customView: View? = null,
        positiveText: String,
        negativeText: String,
        positiveAction: () -> Unit,
    ) {
        val theme = GarbevanTheme.current(this)
        // root holds title, message, the optional custom view and the button row and carries the
        // rounded frame; the ScrollView wraps it so tall content such as the PIN pad can scroll.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(26), dpToPx(22), dpToPx(26), dpToPx(18))
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(10).toFloat()
                setColor(Color.parseColor(theme.panel))
                setStroke(dpToPx(2), Color.parseColor(theme.focus))
            }
        }

        // Título em negrito, sem ícone nem emoji. Cor conforme o tema claro.
        root.addView(TextView(this).apply {
            text = title
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(theme.color(if (theme.isLight) theme.text else "#FFFFFF"))
        })
        root.addView(TextView(this).apply {
            text = message
            textSize = 16f
            setTextColor(theme.color(theme.mutedText))
            setPadding(0, dpToPx(12), 0, dpToPx(12))
        })
        // The custom view sits between the message and the button row.
        customView?.let { root.addView(it) }

        // Dois botões lado a lado abaixo do conteúdo.
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dpToPx(16), 0, 0)
        }
        val content = ScrollView(this).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = true
            addView(root, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        val dialog = AlertDialog.Builder(this).setView(content).create()
        val positiveButton = Button(this).apply {
            text = positiveText
            isFocusable = true
            isFocusableInTouchMode = true
            styleDialogButton(this, false)
            setOnFocusChangeListener { _, hasFocus -> styleDialogButton(this, hasFocus) }
            // The dialog is dismissed before positiveAction runs, so every action runs with the
            // dialog already closed; the negative button only dismisses.
            setOnClickListener {
                dialog.dismiss()
                positiveAction()
            }
            layoutParams = LinearLayout.LayoutParams(0, dpToPx(46), 1f)
        }
        buttons.addView(positiveButton)
        buttons.addView(Button(this).apply {
            text = negativeText
            isFocusable = true
            isFocusableInTouchMode = true
            styleDialogButton(this, false)
            setOnFocusChangeListener { _, hasFocus -> styleDialogButton(this, hasFocus) }
            setOnClickListener { dialog.dismiss() }
            layoutParams = LinearLayout.LayoutParams(0, dpToPx(46), 1f).apply {
                leftMargin = dpToPx(10)
            }
        })
        root.addView(buttons)
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Window size is set on show: 66% of screen width when the smallest width is at least
            // 600 dp, otherwise 92%, and 90% of the height; a 1920 x 1080 px tablet gets 1267 x
            // 972 px.
            dialog.window?.setLayout(
                if (resources.configuration.smallestScreenWidthDp >= 600) {
                    (resources.displayMetrics.widthPixels * 0.66f).toInt()
                } else {
                    (resources.displayMetrics.widthPixels * 0.92f).toInt()
                },
                (resources.displayMetrics.heightPixels * 0.90f).toInt()
            )
            // Com teclado numérico, o foco inicial vai para o teclado e não para o botão.
            if (customView is NumericPinPad) {
                // The positive button is unfocused and repainted both now and in a posted step, so
                // the pad rather than ENTRAR holds focus after the dialog's own layout; the posted
                // step does nothing if the dialog was closed meanwhile.
                positiveButton.clearFocus()
                styleDialogButton(positiveButton, false)
                customView.post {
                    if (!dialog.isShowing) return@post
                    positiveButton.clearFocus()
                    styleDialogButton(positiveButton, false)
                    customView.requestInitialFocus()
                }
            }
        }
        dialog.show()
    }

    /**
     * Estiliza os botões dos diálogos: com foco usa o preenchimento e a borda
     * de foco do tema; sem foco mantém um cartão discreto.
     */
    private fun styleDialogButton(button: Button, active: Boolean) {
        val theme = GarbevanTheme.current(this)
        button.background = GradientDrawable().apply {
            cornerRadius = dpToPx(8).toFloat()
            setColor(Color.parseColor(if (active) theme.focusFill else theme.card))
            // Focused buttons get a 3 dp stroke and bold text, unfocused ones a 1 dp stroke, for
            // example 9 px against 3 px at density 3.0.
            setStroke(
                dpToPx(if (active) 3 else 1),
                Color.parseColor(if (active) theme.focus else theme.cardStroke)
            )
        }
        button.setTextColor(theme.color(if (theme.isLight) theme.text else "#FFFFFF"))
        button.typeface = if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    // ----- Atualizacao do aplicativo -----

    private fun startAppUpdate() {
        // The flag is read and set here on the UI thread, so a second start, from the dialog or
        // the intent extra, during a running check is refused with a toast.
        if (isDownloadingUpdate) {
            Toast.makeText(this, "Atualização já está baixando", Toast.LENGTH_SHORT).show()
            return
        }

        // From Android 8.0 the app needs the per-app "install unknown apps" grant; without it the
        // user is sent to that settings page for this package and the update stops, to be started
        // again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            Toast.makeText(this, "Permita instalar atualizacoes do app", Toast.LENGTH_LONG).show()
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:$packageName")
            })
            return
        }

        // The button is disabled and relabeled before the worker starts; each result the worker
        // handles ends with resetUpdateButton on the UI thread.
        isDownloadingUpdate = true
        btnAppUpdate.isEnabled = false
        btnAppUpdate.text = "Verificando atualizacao..."

        Thread {
            // The VPN step runs first so both the descriptor request and the download can take the
            // direct network route.
            prepareDirectInternetForUpdate()
            val updateInfo = try {
                fetchUpdateInfo()
            } catch (error: Exception) {
                runOnUiThread {
                    resetUpdateButton()
                    if (error is UpdateNotReadyException) {
                        Toast.makeText(
                            this,
                            "A nova versao ainda esta sendo publicada. Tente novamente em instantes.",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            this,
                            "Falha ao verificar atualizacao: ${error.message ?: "erro de conexao"}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                return@Thread
            }

            // An equal or lower published code counts as up to date: published 41 against
            // installed 41 stops here.
            if (updateInfo.versionCode <= installedVersionCode()) {
                runOnUiThread {
                    resetUpdateButton()
                    Toast.makeText(this, "Aplicativo ja esta atualizado", Toast.LENGTH_LONG).show()
                }
                return@Thread
            }

            // The label change and the descriptor's message are posted while this thread goes
            // straight on to the download.
            runOnUiThread {
                btnAppUpdate.text = "Baixando versao ${updateInfo.versionName}..."
                Toast.makeText(this, updateInfo.message, Toast.LENGTH_LONG).show()
            }

            try {
                val apkFile = downloadUpdateApk(
                    updateInfo.apkUrl,
                    updateInfo.versionCode,
                    updateInfo.apkSize,
                    updateInfo.apkSha256
                )
                runOnUiThread {
                    // The button is reset before the installer opens, so it is usable again even
                    // if the installer fails or is cancelled; installer errors get their own
                    // toast, apart from download errors.
                    resetUpdateButton()
                    try {
                        openApkInstaller(apkFile)
                    } catch (error: Exception) {
                        Toast.makeText(
                            this,
                            "Falha ao abrir instalador: ${error.message ?: "instalador indisponivel"}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (error: Exception) {
                runOnUiThread {
                    resetUpdateButton()
                    if (error is UpdateNotReadyException) {
                        Toast.makeText(
                            this,
                            "A nova versao ainda esta sendo publicada. Tente novamente em instantes.",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            this,
                            "Falha ao baixar APK: ${error.message ?: "arquivo indisponível"}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }.start()
    }

    /**
     * Desliga a VPN automatica para a atualizacao e espera a rede direta ficar disponivel.
     */
    private fun prepareDirectInternetForUpdate() {
        // If disconnectForAppUpdate returns false the method returns at once. Otherwise it polls
        // every 250 ms for at most 8 s, about 32 checks, and returns even when no direct network
        // appeared, leaving the default route as fallback in the connection loops.
        if (!VpnAutoManager.disconnectForAppUpdate(this)) return
        val deadline = SystemClock.elapsedRealtime() + DIRECT_NETWORK_WAIT_MS
        while (VpnAutoManager.directNetwork(this) == null && SystemClock.elapsedRealtime() < deadline) {
            Thread.sleep(DIRECT_NETWORK_POLL_MS)
        }
    }

    /**
     * Restores the idle label and clears the busy flag; it touches the button, so callers must be
     * on the UI thread.
     */
    private fun resetUpdateButton() {
        isDownloadingUpdate = false
        btnAppUpdate.isEnabled = true
        btnAppUpdate.text = "Atualizar Aplicativo"
    }

    /**
     * With bypassVpn the connection opens through the network from VpnAutoManager.directNetwork
     * and fails with "Rede direta indisponivel" when there is none; otherwise the default route is
     * used. HTTPS connections get the socket factory of the shared TLS context.
     */
    private fun openUpdateConnection(url: String, bypassVpn: Boolean = false): HttpURLConnection {
        val updateUrl = URL(url)
        return if (bypassVpn) {
            (VpnAutoManager.directNetwork(this)?.openConnection(updateUrl)
                ?: throw IllegalStateException("Rede direta indisponivel")) as HttpURLConnection
        } else {
            updateUrl.openConnection() as HttpURLConnection
        }.also { connection ->
            if (connection is HttpsURLConnection) {
                connection.sslSocketFactory = updateSslContext.socketFactory
            }
        }
    }

    private fun fetchUpdateInfo(): AppUpdateInfo {
        var lastError: Exception? = null
        // Routes are tried in UPDATE_CONNECTION_ROUTES order; the first descriptor that parses
        // returns at once, and only when every route fails is the last error thrown.
        for (bypassVpn in UPDATE_CONNECTION_ROUTES) {
            try {
                // A fresh timestamp parameter on each attempt keeps caches from serving an older
                // descriptor, and the no-cache headers ask the same of intermediaries.
                val connection = openUpdateConnection(cacheBustedUrl(DIRECT_APP_VERSION_URL), bypassVpn)
                try {
                    connection.connectTimeout = 12_000
                    connection.readTimeout = 25_000
                    connection.requestMethod = "GET"
                    connection.instanceFollowRedirects = true
                    connection.setRequestProperty("Cache-Control", "no-cache")
                    connection.setRequestProperty("Pragma", "no-cache")

                    // Any status outside 2xx counts as a failure of this route and moves on to the
                    // next.
                    if (connection.responseCode !in 200..299) {
                        throw IllegalStateException("Servidor retornou ${connection.responseCode}")
                    }

                    val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                        reader.readText()
                    }
                    val json = JSONObject(body)
                    // The APK URL is read under "apkUrl" or "apkurl", defaulting to the fixed
                    // download URL, and sanitized so only the update host's /downloads/ path is
                    // used.
                    val apkUrl = sanitizePublishedApkUrl(
                        json.optString("apkUrl", json.optString("apkurl", DIRECT_APP_UPDATE_URL))
                    )
                    // The version code comes from the first key present in this order; a present
                    // but non-numeric value yields 0, and 0 or a negative value rejects the
                    // descriptor for this route.
                    val versionCode = when {
                        json.has("releaseVersionCode") -> json.optInt("releaseVersionCode", 0)
                        json.has("release_version_code") -> json.optInt("release_version_code", 0)
                        json.has("versionCode") -> json.optInt("versionCode", 0)
                        json.has("versioncode") -> json.optInt("versioncode", 0)
                        json.has("version_code") -> json.optInt("version_code", 0)
                        else -> 0
                    }
                    if (versionCode <= 0) {
                        throw IllegalStateException("Versao publicada invalida")
                    }
                    val versionName = json.optString("versionName", json.optString("versionname", "nova versao"))
                    val message = json.optString("message", "Nova atualizacao disponivel")
                    // Size and hash are optional: a missing or zero size gives null, and the hash
                    // is trimmed and lowercased to match the lowercase output of sha256, with
                    // anything other than 64 hex digits giving null.
                    val apkSize = json.optLong("apkSize", 0L).takeIf { it > 0L }
                    val apkSha256 = json.optString("apkSha256", "")
                        .trim()
                        .lowercase(Locale.ROOT)
                        .takeIf { it.matches(Regex("[0-9a-f]{64}")) }
                    return AppUpdateInfo(versionCode, versionName, apkUrl, message, apkSize, apkSha256)
                } finally {
                    // disconnect runs in finally, so it also happens when parsing throws or when
                    // the return leaves the loop.
                    connection.disconnect()
                }
            } catch (error: Exception) {
                lastError = error
            }
        }
        throw lastError ?: IllegalStateException("Servidor de atualizacao indisponivel")
    }

    private fun installedVersionCode(): Int {
        // The deprecated int versionCode is read because the descriptor's code is parsed as an Int
        // and compared with it directly.
        @Suppress("DEPRECATION")
        return packageManager.getPackageInfo(packageName, 0).versionCode
    }

    private fun downloadUpdateApk(
        apkUrl: String,
        expectedVersionCode: Int,
        expectedSize: Long?,
        expectedSha256: String?
    ): File {
        // The linked set keeps the published URL first and the fixed download URL second, and
        // holds a single entry when the sanitized URL already equals the fixed one.
        val sanitizedPrimary = sanitizePublishedApkUrl(apkUrl)
        val urls = linkedSetOf(sanitizedPrimary, DIRECT_APP_UPDATE_URL)

        var lastError: Exception? = null
        // Each round tries every URL over both routes, up to 10 rounds of 4 downloads, and the
        // first success returns from the whole method. A pause follows a round only when that
        // round's last error is UpdateNotReadyException and it is not the final round, at most
        // nine 6 s pauses, 54 s in all; other errors start the next round at once.
        repeat(UPDATE_PUBLISH_RETRIES) { attempt ->
            for (url in urls) {
                for (bypassVpn in UPDATE_CONNECTION_ROUTES) {
                    try {
                        return downloadUpdateApkFromUrl(
                            versionedApkUrl(url, expectedVersionCode, attempt),
                            expectedVersionCode,
                            expectedSize,
                            expectedSha256,
                            bypassVpn
                        )
                    } catch (error: Exception) {
                        lastError = error
                    }
                }
            }
            // Enquanto o servidor ainda publica a nova versao, espera e tenta de novo.
            if (lastError is UpdateNotReadyException && attempt < UPDATE_PUBLISH_RETRIES - 1) {
                runOnUiThread {
                    btnAppUpdate.text = "Finalizando publicacao da atualizacao..."
                }
                Thread.sleep(UPDATE_PUBLISH_RETRY_DELAY_MS)
            }
        }
        throw lastError ?: IllegalStateException("Arquivo de atualizacao indisponivel")
    }

    private fun downloadUpdateApkFromUrl(
        apkUrl: String,
        expectedVersionCode: Int,
        expectedSize: Long?,
        expectedSha256: String?,
        bypassVpn: Boolean
    ): File {
        // Every attempt reuses the same two file names under cacheDir/updates and deletes both
        // first, so an earlier or failed download never mixes into this one.
        val updatesDir = File(cacheDir, "updates")
        updatesDir.mkdirs()
        val targetFile = File(updatesDir, "garbevan-ultimate-update.apk")
        // The body is written to the .part file and moved to the final name only after every check
        // passes.
        val tempFile = File(updatesDir, "garbevan-ultimate-update.apk.part")
        if (targetFile.exists()) targetFile.delete()
        if (tempFile.exists()) tempFile.delete()

        var connection: HttpURLConnection? = null
        try {
            connection = openUpdateConnection(apkUrl, bypassVpn)
            connection.apply {
                connectTimeout = 15_000
                readTimeout = 180_000
                requestMethod = "GET"
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream, */*")
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Pragma", "no-cache")
            }

            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Servidor retornou ${connection.responseCode}")
            }

            // Text-like content types are rejected before reading, such as an HTML error page
            // served with status 200.
            val contentType = connection.contentType.orEmpty().lowercase()
            if (
                contentType.contains("text/html") ||
                contentType.contains("application/json") ||
                contentType.contains("text/plain")
            ) {
                throw IllegalStateException("Servidor nao entregou o arquivo APK")
            }

            // contentLengthLong is -1 when the server sends no length, leaving only the checks
            // after the download; a known length that differs from the descriptor's size counts as
            // not yet published so the retry loop waits.
            val contentLength = connection.contentLengthLong
            if (expectedSize != null && contentLength > 0L && contentLength != expectedSize) {
                throw UpdateNotReadyException(
                    "O servidor ainda esta propagando o APK da versao $expectedVersionCode"
                )
            }

            BufferedInputStream(connection.inputStream, 64 * 1024).use { input ->
                BufferedOutputStream(tempFile.outputStream(), 64 * 1024).use { output ->
                    input.copyTo(output, bufferSize = 64 * 1024)
                }
            }

            // Checks go from cheapest to costliest: at least 1 MiB, equal to the header length,
            // equal to the descriptor size, a ZIP with AndroidManifest.xml and classes.dex, then
            // the SHA-256. Only the descriptor size and hash mismatches raise
            // UpdateNotReadyException; the rest are plain failures.
            if (tempFile.length() < MIN_APK_SIZE_BYTES) {
                throw IllegalStateException("Arquivo de atualizacao incompleto")
            }
            if (contentLength > 0L && tempFile.length() != contentLength) {
                throw IllegalStateException(
                    "Download incompleto: ${tempFile.length()} de $contentLength bytes"
                )
            }
            if (expectedSize != null && tempFile.length() != expectedSize) {
                throw UpdateNotReadyException(
                    "O servidor ainda nao entregou o APK completo da versao $expectedVersionCode"
                )
            }
            if (!isStructurallyValidApk(tempFile)) {
                throw IllegalStateException("Servidor entregou um arquivo que nao e APK")
            }
            if (expectedSha256 != null && sha256(tempFile) != expectedSha256) {
                throw UpdateNotReadyException(
                    "O servidor ainda esta propagando o APK correto da versao $expectedVersionCode"
                )
            }

            // When renameTo returns false, copying and then deleting the .part file reaches the
            // same end state.
            if (!tempFile.renameTo(targetFile)) {
                tempFile.copyTo(targetFile, overwrite = true)
                tempFile.delete()
            }
        } catch (error: Exception) {
            // Any failure removes both files before rethrowing, so the next attempt starts from
            // nothing.
            tempFile.delete()
            targetFile.delete()
            throw error
        } finally {
            connection?.disconnect()
        }

        // The version is read from the downloaded archive after the connection is closed; an
        // archive the package manager cannot parse gives null, which never equals the expected
        // code and so also counts as not ready.
        val downloadedVersionCode = downloadedApkVersionCode(targetFile)
        if (downloadedVersionCode != expectedVersionCode) {
            targetFile.delete()
            throw UpdateNotReadyException(
                "APK baixado esta na versao $downloadedVersionCode, mas o painel anunciou $expectedVersionCode"
            )
        }
        return targetFile
    }

    private fun sha256(file: File): String {
        // Reads the file in 64 KiB chunks and returns 64 lowercase hex characters, one "%02x" pair
        // per digest byte, matching the normalized apkSha256 from the descriptor.
        val digest = MessageDigest.getInstance("SHA-256")
        BufferedInputStream(file.inputStream(), 64 * 1024).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Aceita apenas URLs https do servidor de atualizacao dentro de /downloads/.
     */
    private fun sanitizePublishedApkUrl(rawUrl: String): String {
        // Unparseable input, a non-https scheme, another host or a path outside /downloads/ all
        // return the fixed download URL instead of throwing; an accepted URL comes back in URL's
        // own string form.
        val parsed = runCatching { URL(rawUrl.trim()) }.getOrNull() ?: return DIRECT_APP_UPDATE_URL
        val sameOrigin = parsed.protocol.equals("https", ignoreCase = true) &&
            parsed.host.equals("downloads.example", ignoreCase = true) &&
            parsed.path.startsWith("/downloads/")
        return if (sameOrigin) parsed.toString() else DIRECT_APP_UPDATE_URL
    }

    private fun cacheBustedUrl(rawUrl: String): String {
        // Appends a millisecond timestamp as t, using "&" when a query already exists: a URL
        // ending in "?x=1" gets "&t=" plus the time, one without a query gets "?t=".
        val separator = if (rawUrl.contains('?')) "&" else "?"
        return "$rawUrl${separator}t=${System.currentTimeMillis()}"
    }

    private fun versionedApkUrl(rawUrl: String, versionCode: Int, attempt: Int): String {
        // Sanitizes again, then appends v, a and t; for code 42 in the third round the query gains
        // v=42&a=2 plus the current time, so each round's URL differs.
        val base = sanitizePublishedApkUrl(rawUrl)
        val separator = if (base.contains('?')) "&" else "?"
        return "$base${separator}v=$versionCode&a=$attempt&t=${System.currentTimeMillis()}"
    }

    private fun isStructurallyValidApk(apkFile: File): Boolean {
        // Counts the file as an APK only if it opens as a ZIP holding both entries; any exception,
        // such as a corrupt archive, yields false.
        return runCatching {
            ZipFile(apkFile).use { zip ->
                zip.getEntry("AndroidManifest.xml") != null && zip.getEntry("classes.dex") != null
            }
        }.getOrDefault(false)
    }

    /**
     * Returns null when the archive cannot be parsed and throws when its package name differs from
     * this app's; that exception surfaces as the failure of that download attempt.
     */
    private fun downloadedApkVersionCode(apkFile: File): Int? {
        @Suppress("DEPRECATION")
        val packageInfo = packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            ?: return null
        if (packageInfo.packageName != packageName) {
            throw IllegalStateException("O APK baixado pertence a outro aplicativo")
        }
        @Suppress("DEPRECATION")
        return packageInfo.versionCode
    }

    private fun openApkInstaller(apkFile: File) {
        // getUriForFile throws if this app's "<package>.fileprovider" paths do not cover the file,
        // and that error reaches the installer-failure toast.
        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Read access is also granted explicitly to the package of every activity that can handle
        // the install intent, besides the flag on the intent itself.
        for (installer in packageManager.queryIntentActivities(intent, 0)) {
            grantUriPermission(installer.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // No matching installer throws, which startAppUpdate turns into the "Falha ao abrir
        // instalador" toast.
        if (intent.resolveActivity(packageManager) == null) {
            throw IllegalStateException("Instalador do Android nao encontrado")
        }
        startActivity(intent)
    }

    /**
     * Converte pixels logicos em pixels reais da densidade da tela.
     */
    private fun dpToPx(value: Int): Int {
        // The result is truncated: 1 dp at density 1.5 gives 1 px.
        return (value * resources.displayMetrics.density).toInt()
    }

    companion object {
        /**
         * Public so callers can open this screen and start the update at once; the other constants
         * are private limits and endpoints of the update flow.
         */
        const val EXTRA_START_UPDATE = "garbevan.start_update"
        private const val DIRECT_APP_UPDATE_URL = "https://downloads.example/downloads/app-release.apk"
        private const val DIRECT_APP_VERSION_URL = "https://downloads.example/downloads/version.json"
        /**
         * 1 MiB, 1048576 bytes, the smallest download accepted as a complete APK.
         */
        private const val MIN_APK_SIZE_BYTES = 1024L * 1024L
        private const val DIRECT_NETWORK_WAIT_MS = 8_000L
        private const val DIRECT_NETWORK_POLL_MS = 250L
        private const val UPDATE_PUBLISH_RETRIES = 10
        private const val UPDATE_PUBLISH_RETRY_DELAY_MS = 6_000L
        /**
         * true means the direct network route, tried before the default route in both the
         * descriptor and download loops.
         */
        private val UPDATE_CONNECTION_ROUTES = listOf(true, false)
        /**
         * Built lazily once per process; init with nulls uses the platform default key managers,
         * trust managers and random source.
         */
        private val updateSslContext: SSLContext by lazy {
            SSLContext.getInstance("TLS").apply { init(null, null, null) }
        }
    }
}
