/*
 * Shows the signed-in account screen. It reads login and panel values from SharedPreferences to
 * fill the labels, themes the views from the current palette, and shows a support QR image.
 * onCreate finds the views and builds the two renewal managers. onResume rebinds from preferences
 * and asks PixRenewalManager for renewal info, whose callback sets the plan text and decides which
 * buttons appear; a trial refresh or remote sync may rebind again. On TV-style devices, links are
 * shown as QR images from api.qrserver.com instead of being opened. The helpers at the end build
 * and check Pix payload strings with a CRC16 trailer and parse money text.
 */
package com.garbevan.ultimate

import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

class AccountInfoActivity : GarbevanActivity() {
    private lateinit var palette: GarbevanPalette
    private lateinit var txtUser: TextView
    private lateinit var txtServer: TextView
    private lateinit var txtStatus: TextView
    private lateinit var txtExpire: TextView
    private lateinit var txtPlan: TextView
    private lateinit var txtDeviceId: TextView
    private lateinit var txtMac: TextView
    private lateinit var imgSupportQr: ImageView
    private lateinit var btnRenewal: MaterialButton
    private lateinit var btnVerifyPayment: MaterialButton
    private lateinit var txtRenewalStatus: TextView
    /**
     * renewalManager starts a checkout and checks its status; pixRenewalManager supplies renewal
     * info and the awaiting-confirmation flag used to show the verify button.
     */
    private lateinit var renewalManager: AccountRenewalManager
    private lateinit var pixRenewalManager: PixRenewalManager
    private var checkoutOpened = false
    /**
     * Holds the value from the last renewal-info result and stays false on failure. The renewal
     * button reads it on every click to choose between PixRenewalActivity and the support dialog.
     */
    private var renewalAvailable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_info)
        MobileSettingsLayout.prepareWindow(this)
        // The palette must be set before applyThemeColors, applyButtonFocus and roundedPanel run,
        // because all of them read it.
        palette = GarbevanTheme.current(this)
        txtUser = findViewById(R.id.txtUser)
        txtServer = findViewById(R.id.txtServer)
        txtStatus = findViewById(R.id.txtStatus)
        txtExpire = findViewById(R.id.txtExpire)
        txtPlan = findViewById(R.id.txtPlan)
        txtDeviceId = findViewById(R.id.txtDeviceId)
        txtMac = findViewById(R.id.txtMac)
        imgSupportQr = findViewById(R.id.imgSupportQr)
        btnRenewal = findViewById(R.id.btnRenewal)
        btnVerifyPayment = findViewById(R.id.btnVerifyPayment)
        txtRenewalStatus = findViewById(R.id.txtRenewalStatus)
        renewalManager = AccountRenewalManager(this)
        pixRenewalManager = PixRenewalManager(this)
        findViewById<TextView>(R.id.txtAppVersionAccount)?.text = AppVersion.label(this)
        applyResponsiveLayout()
        applyThemeColors()
        bindAccount()
        bindSupportQr()
        // Both buttons stay hidden until a loadRenewalInfo result arrives. That result always
        // reveals the renewal button and decides whether the verify button shows.
        btnRenewal.visibility = android.view.View.GONE
        btnVerifyPayment.visibility = android.view.View.GONE
        btnRenewal.setOnClickListener {
            if (renewalAvailable) {
                startActivity(Intent(this, PixRenewalActivity::class.java))
            } else {
                showRenewalUnavailable("Renovação por Pix indisponível no momento. Entre em contato com o suporte.")
            }
        }
        btnVerifyPayment.setOnClickListener {
            // The show_status extra opens the same Pix screen in its payment-status mode instead
            // of plan selection.
            startActivity(Intent(this, PixRenewalActivity::class.java).putExtra("show_status", true))
        }
        applyButtonFocus(btnRenewal)
        applyButtonFocus(btnVerifyPayment)
    }

    override fun onResume() {
        super.onResume()
        // bindAccount resets the plan text to a placeholder and the expiry to the stored value, so
        // loadRenewalInfo right after can replace both with server values.
        bindAccount()
        loadRenewalInfo()
        // Trial expiry comes from TrialRenewalManager, so after its refresh only the expiry label
        // is rebound.
        if (isTrialAccess()) {
            TrialRenewalManager.refreshFromProvider(this) {
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        bindExpiration()
                    }
                }
            }
        }
        // Only a reachable sync result rebinds the account and reloads renewal info; an
        // unreachable one leaves the screen as it is.
        RemoteAccessManager.syncIfStale(this, 0L, false) { result ->
            if (result.reachable && !isFinishing && !isDestroyed) {
                runOnUiThread {
                    bindAccount()
                    loadRenewalInfo()
                }
            }
        }
    }

    private fun applyThemeColors() {
        val scroll = findViewById<View>(R.id.accountScroll)
        val root = findViewById<LinearLayout>(R.id.accountRoot)
        val dataCard = findViewById<LinearLayout>(R.id.accountDataCard)
        val supportCard = findViewById<LinearLayout>(R.id.supportCard)
        val accountTitle = findViewById<TextView>(R.id.txtAccountTitle)
        val supportTitle = findViewById<TextView>(R.id.txtSupportTitle)

        scroll.setBackgroundColor(palette.color(palette.root))
        root.setBackgroundColor(palette.color(palette.root))
        dataCard.background = roundedPanel(palette.panel, palette.cardStroke, 8)
        supportCard.background = roundedPanel(palette.card, palette.cardStroke, 8)
        findViewById<View>(R.id.accountSupportQrBlock).background = roundedPanel(palette.panel, palette.cardStroke, 8)
        accountTitle.setTextColor(palette.color(palette.accent))
        supportTitle.setTextColor(palette.color(palette.text))
        findViewById<TextView>(R.id.txtSupportQrTitle).setTextColor(palette.color(palette.accent))
        findViewById<TextView>(R.id.txtSupportQrHelp).setTextColor(palette.color(palette.mutedText))

        // Labels are matched by their exact text. A layout label whose wording differs from this
        // list gets the normal text color instead of the muted one.
        paintTextTree(root, listOf("Usuário", "Servidor", "Status", "Vencimento", "Plano", "ID do aparelho", "MAC / Identificador"))
        // This runs after paintTextTree, which would otherwise leave these two views with the
        // plain text color.
        listOf(txtStatus, txtDeviceId).forEach { it.setTextColor(palette.color(palette.accent)) }
        // A fixed white fill behind the QR keeps the code scannable on dark palettes.
        imgSupportQr.background = roundedPanel("#FFFFFF", palette.accent, 10)
        btnRenewal.backgroundTintList = ColorStateList.valueOf(palette.color(palette.focusFill))
        btnRenewal.strokeColor = ColorStateList.valueOf(palette.color(palette.focus))
        btnRenewal.setTextColor(palette.color(palette.text))
        btnVerifyPayment.backgroundTintList = ColorStateList.valueOf(palette.color(palette.focusFill))
        btnVerifyPayment.strokeColor = ColorStateList.valueOf(palette.color(palette.focus))
        btnVerifyPayment.setTextColor(palette.color(palette.text))
        txtRenewalStatus.setTextColor(palette.color(palette.mutedText))
    }

    private fun applyResponsiveLayout() {
        // On TV-style devices the XML layout is kept as is; only phones and tablets get a vertical
        // stack with full-width cards and tighter padding.
        if (!isPhoneOrTablet()) return

        val root = findViewById<LinearLayout>(R.id.accountRoot)
        val dataCard = findViewById<LinearLayout>(R.id.accountDataCard)
        val supportCard = findViewById<LinearLayout>(R.id.supportCard)

        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(16), dp(16), dp(16), dp(20))
        dataCard.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Only the support card gets a top margin, which separates it from the data card above
        // once they are stacked.
        supportCard.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(14)
        }
        dataCard.setPadding(dp(16), dp(16), dp(16), dp(12))
        supportCard.setPadding(dp(16), dp(16), dp(16), dp(14))
    }

    private fun paintTextTree(view: View, labelTexts: List<String>) {
        // Walks the tree depth first. Any TextView subclass, including buttons, is treated as
        // text, and views of any other kind are ignored.
        when (view) {
            is TextView -> {
                val text = view.text.toString()
                when {
                    labelTexts.contains(text) -> view.setTextColor(palette.color(palette.mutedText))
                    // The two titles are skipped so that the colors set earlier in
                    // applyThemeColors are kept.
                    view.id == R.id.txtAccountTitle || view.id == R.id.txtSupportTitle -> Unit
                    else -> view.setTextColor(palette.color(palette.text))
                }
            }
            is ViewGroup -> (0 until view.childCount).forEach { paintTextTree(view.getChildAt(it), labelTexts) }
        }
    }

    /**
     * fill and stroke are color strings passed to Color.parseColor, which throws
     * IllegalArgumentException on a malformed value. The stroke is 1dp wide.
     */
    private fun roundedPanel(fill: String, stroke: String, radiusDp: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radiusDp).toFloat()
            setColor(Color.parseColor(fill))
            setStroke(dp(1), Color.parseColor(stroke))
        }
    }

    private fun bindAccount() {
        val prefs = getSharedPreferences("garbevan_login", MODE_PRIVATE)
        val identity = DeviceIdentity.getOrCreate(this)
        // Per-server values are stored under keys prefixed by the normalized server name, such as
        // "<server>_user" and "<server>_display_name".
        val server = ServerRegistry.normalizeServerName(prefs.getString("server", "").orEmpty())
        val accessType = prefs.getString("access_type", "").orEmpty()
        // Falls back from the per-server name to server_display_name and then to the server
        // itself. For example, server "alpha" with neither name key set shows "alpha".
        var displayName = prefs.getString(
            "${server}_display_name",
            prefs.getString("server_display_name", server)
        ).orEmpty().ifBlank { server }
        // sos access always overrides the name. Trial access shows "TESTE" only when the name is
        // still blank, which means the server name was blank too.
        if (accessType.equals("sos", ignoreCase = true)) displayName = "EMERGENCIA"
        else if (accessType.equals("trial", ignoreCase = true)) displayName = displayName.ifBlank { "TESTE" }

        txtUser.text = prefs.getString("${server}_user", "").orEmpty().ifBlank { "Não informado" }
        txtServer.text = displayName.ifBlank { "Não informado" }
        // The status is fixed text here; no branch in this screen writes any other status.
        txtStatus.text = "ATIVO"
        bindExpiration()
        txtPlan.text = "Consultando..."
        txtDeviceId.text = identity.macAddress
        // A blank identifier shows a fallback text in the MAC row only; the device-ID row shows
        // the raw value.
        txtMac.text = identity.macAddress.ifBlank { "Não disponível" }
    }

    /**
     * Preferences are read on every call, so a change to access_type is seen the next time the
     * screen binds.
     */
    private fun isTrialAccess(): Boolean {
        val prefs = getSharedPreferences("garbevan_login", MODE_PRIVATE)
        return prefs.getString("access_type", "").orEmpty().equals("trial", ignoreCase = true)
    }

    private fun bindExpiration() {
        // Trial accounts take the expiry from TrialRenewalManager; other accounts use the stored
        // account_expire. A blank value shows "--".
        val expire = if (isTrialAccess()) {
            TrialRenewalManager.displayExpiration(this)
        } else {
            getSharedPreferences("garbevan_login", MODE_PRIVATE).getString("account_expire", "").orEmpty()
        }
        txtExpire.text = expire.ifBlank { "--" }
    }

    private fun bindSupportQr() {
        val panelPrefs = getSharedPreferences("garbevan_panel", MODE_PRIVATE)
        // An explicit support_qr_code image URL wins. Otherwise a QR is generated from the
        // WhatsApp link, and if both are blank the whole QR block is hidden.
        val whatsapp = panelPrefs.getString("support_whatsapp", "").orEmpty()
        val qrUrl = directQrImage(panelPrefs.getString("support_qr_code", "").orEmpty())
            .ifBlank { buildQrFromText(whatsappLink(whatsapp)) }
        if (qrUrl.isBlank()) {
            findViewById<android.view.View>(R.id.accountSupportQrBlock).visibility = android.view.View.GONE
            return
        }
        findViewById<android.view.View>(R.id.accountSupportQrBlock).visibility = android.view.View.VISIBLE
        imgSupportQr.visibility = android.view.View.VISIBLE
        loadQrImage(qrUrl, imgSupportQr)
    }

    private fun loadRenewalInfo() {
        txtRenewalStatus.text = "Consultando renovação..."
        // The status text shows a placeholder until the callback arrives. The callback may come
        // off the main thread, so it posts back and ignores results once the activity is finishing
        // or destroyed.
        pixRenewalManager.loadInfo { result ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // On success, the expiry is overwritten only for non-trial accounts with a
                // non-blank value. The plan row shows a count, for example 3 plans give "3
                // plano(s) disponível(is)". The status prefers the latest payment's message. On
                // failure, the renewal button still appears, labeled for support.
                result.fold(
                    onSuccess = { info ->
                        renewalAvailable = info.available
                        if (!isTrialAccess() && info.expiration.isNotBlank()) txtExpire.text = info.expiration
                        txtPlan.text = if (info.plans.isEmpty()) "Não informado" else "${info.plans.size} plano(s) disponível(is)"
                        txtRenewalStatus.text = info.latestPayment?.message ?: info.message
                        btnRenewal.visibility = android.view.View.VISIBLE
                        btnRenewal.text = if (info.available) "ASSINAR / RENOVAR PLANO" else "FALAR COM SUPORTE"
                        btnVerifyPayment.visibility = if (info.latestPayment?.isAwaitingConfirmation == true || pixRenewalManager.hasAwaitingConfirmation()) {
                            // The verify button appears when either the server's latest payment or
                            // the manager's own flag says a payment awaits confirmation.
                            android.view.View.VISIBLE
                        } else {
                            android.view.View.GONE
                        }
                    },
                    onFailure = {
                        renewalAvailable = false
                        txtPlan.text = "Não informado"
                        txtRenewalStatus.text = "Renovação por Pix indisponível no momento. Entre em contato com o suporte."
                        btnRenewal.visibility = android.view.View.VISIBLE
                        btnRenewal.text = "FALAR COM SUPORTE"
                        btnVerifyPayment.visibility = if (pixRenewalManager.hasAwaitingConfirmation()) android.view.View.VISIBLE else android.view.View.GONE
                    }
                )
            }
        }
    }

    private fun startRenewal() {
        // The button is disabled while the checkout request runs and restored in the callback
        // whatever the outcome, so a double tap cannot start two checkouts.
        btnRenewal.isEnabled = false
        btnRenewal.text = "ABRINDO..."
        renewalManager.start { result ->
            runOnUiThread {
                btnRenewal.isEnabled = true
                btnRenewal.text = "ASSINAR / RENOVAR PLANO"
                result.fold(
                    onSuccess = { info ->
                        if (!isTrialAccess() && info.expiration.isNotBlank()) txtExpire.text = info.expiration
                        txtRenewalStatus.text = info.status
                        btnVerifyPayment.visibility = android.view.View.VISIBLE
                        if (isPhoneOrTablet()) {
                            checkoutOpened = true
                            openCheckoutInCustomTab(info.checkoutUrl)
                        } else {
                            // TV-style devices cannot open the browser checkout, so the URL is
                            // shown as a QR for a phone camera.
                            showCheckoutQrDialog(info.checkoutUrl)
                        }
                    },
                    onFailure = { showRenewalUnavailable(it.message.orEmpty()) }
                )
            }
        }
    }

    private fun verifyPayment(showPendingDialog: Boolean) {
        // showPendingDialog controls only whether a pending or failed check pops a dialog; the
        // status text is updated either way.
        btnVerifyPayment.isEnabled = false
        btnVerifyPayment.text = "VERIFICANDO..."
        txtRenewalStatus.text = "Verificando validade..."
        renewalManager.checkStatus { result ->
            runOnUiThread {
                btnVerifyPayment.isEnabled = true
                btnVerifyPayment.text = "VERIFICAR PAGAMENTO"
                result.fold(
                    onSuccess = { status ->
                        if (!isTrialAccess() && status.expiration.isNotBlank()) txtExpire.text = status.expiration
                        txtRenewalStatus.text = status.message
                        if (status.confirmed) {
                            // Once the payment is confirmed, there is nothing left to verify, so
                            // the button is hidden before the success dialog.
                            btnVerifyPayment.visibility = android.view.View.GONE
                            showRenewalMessage("Plano renovado com sucesso", "Novo vencimento: ${status.expiration}.")
                            // Reloading refreshes the plan text and the button state from the
                            // server after the renewal.
                            loadRenewalInfo()
                        } else if (showPendingDialog) {
                            // Silent checks only update the status text. A dialog appears only
                            // when the caller asked for one.
                            showRenewalMessage("Aguardando confirmação", status.message)
                        }
                    },
                    onFailure = {
                        txtRenewalStatus.text = "Pagamento ainda não confirmado. Aguarde alguns instantes e tente novamente."
                        if (showPendingDialog) {
                            // A failed status call is reported as a payment not yet confirmed, not
                            // as an error.
                            showRenewalMessage(
                                "Aguardando confirmação",
                                "Pagamento ainda não confirmado. Aguarde alguns instantes e tente novamente."
                            )
                        }
                    }
                )
            }
        }
    }

    private fun showRenewalMessage(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("ENTENDI", null)
            .show()
    }

    private fun showCheckoutQrDialog(checkoutUrl: String) {
        // The dialog is built in code with a fixed dark background and a 310dp QR, sized for
        // reading on a TV.
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(32), dp(24), dp(32), dp(22))
            setBackgroundColor(Color.parseColor("#020403"))
        }

        content.addView(TextView(this).apply {
            text = "Renovação Garbevan"
            setTextColor(Color.WHITE)
            textSize = 30f
            gravity = Gravity.CENTER
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })

        content.addView(TextView(this).apply {
            text = "Aponte a câmera do celular para abrir o pagamento."
            setTextColor(Color.parseColor("#D7E7DC"))
            textSize = 17f
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(16))
        })

        content.addView(ImageView(this).apply {
            val size = dp(310)
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            setBackgroundColor(Color.WHITE)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Inside apply, this is the new ImageView. The QR image is fetched on a background
            // thread and arrives after the dialog is shown.
            loadQrImage(buildQrFromText(checkoutUrl), this)
        })

        content.addView(TextView(this).apply {
            text = "Depois do pagamento, selecione VERIFICAR PAGAMENTO."
            setTextColor(Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, dp(4))
        })

        // The positive button runs verifyPayment(true) so the user sees the result. show() returns
        // the dialog, which lets its window be painted the same dark color as the content.
        AlertDialog.Builder(this)
            .setView(content)
            .setPositiveButton("VERIFICAR PAGAMENTO") { _, _ -> verifyPayment(true) }
            .setNegativeButton("Voltar", null)
            .show()
            .window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.parseColor("#020403")))
    }

    private fun showRenewalUnavailable(message: String) {
        // The link is built once, so the button's enabled state and its click handler use the same
        // value.
        val panelPrefs = getSharedPreferences("garbevan_panel", MODE_PRIVATE)
        val whatsapp = whatsappLink(panelPrefs.getString("support_whatsapp", "").orEmpty())
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(24), dp(28), dp(22))
            setBackgroundColor(Color.parseColor("#020403"))
        }
        content.addView(TextView(this).apply {
            text = "Renovação"
            setTextColor(Color.WHITE)
            textSize = 28f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        content.addView(TextView(this).apply {
            // A blank message, such as a failure without text, falls back to a fixed notice.
            text = message.ifBlank { "Link de checkout não configurado para este cliente." }
            setTextColor(Color.parseColor("#D7E7DC"))
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, dp(16))
        })
        content.addView(MaterialButton(this).apply {
            text = "CHAMAR NO WHATSAPP"
            // Without a support number the button is shown disabled rather than hidden.
            isEnabled = whatsapp.isNotBlank()
            setTextColor(Color.WHITE)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            backgroundTintList = ColorStateList.valueOf(palette.color(palette.focusFill))
            layoutParams = LinearLayout.LayoutParams(dp(320), dp(54))
            setOnClickListener {
                if (whatsapp.isNotBlank()) {
                    // Phones and tablets open the link directly; TV-style devices get a QR dialog
                    // instead.
                    if (isPhoneOrTablet()) openExternalLink(whatsapp) else showWhatsappQrDialog(whatsapp)
                }
            }
            applyButtonFocus(this)
        })
        AlertDialog.Builder(this)
            .setView(content)
            .setNegativeButton("Voltar", null)
            .show()
            .window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.parseColor("#020403")))
    }

    private fun openCheckoutInCustomTab(url: String) {
        // If no Custom Tabs handler can launch the URL, the failure is caught and the URL goes to
        // a plain ACTION_VIEW intent.
        val uri = Uri.parse(url)
        runCatching {
            CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
                .launchUrl(this, uri)
        }.onFailure {
            openExternalLink(url)
        }
    }

    private fun openExternalLink(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // A failed startActivity, for example when no app handles the URI, is swallowed with no
        // message.
        runCatching { startActivity(intent) }
    }

    private fun isPhoneOrTablet(): Boolean {
        // uiMode also carries night-mode bits, so only the type bits are compared. Either the
        // television UI mode or the leanback feature marks a TV-style device.
        val uiMode = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        val hasLeanback = packageManager.hasSystemFeature("android.software.leanback")
        return uiMode != Configuration.UI_MODE_TYPE_TELEVISION && !hasLeanback
    }

    private fun showWhatsappQrDialog(whatsapp: String) {
        // The number is taken from the digits of the link, so a wa.me link yields the formatted
        // phone number.
        val number = whatsappDisplayNumber(whatsapp)
        val qrUrl = buildQrFromText(whatsapp)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(24), dp(28), dp(22))
            setBackgroundColor(Color.parseColor("#020403"))
        }

        content.addView(TextView(this).apply {
            text = "WhatsApp"
            setTextColor(Color.WHITE)
            textSize = 28f
            gravity = Gravity.CENTER
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })

        content.addView(TextView(this).apply {
            text = "Aponte a camera do celular para chamar no suporte"
            setTextColor(Color.parseColor("#D7E7DC"))
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(14))
        })

        content.addView(ImageView(this).apply {
            val size = dp(300)
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            setBackgroundColor(Color.WHITE)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            scaleType = ImageView.ScaleType.FIT_CENTER
            loadQrImage(qrUrl, this)
        })

        content.addView(TextView(this).apply {
            // If the digits cannot be formatted into a number, the raw link is shown instead.
            text = number.ifBlank { whatsapp }
            setTextColor(Color.WHITE)
            textSize = 22f
            gravity = Gravity.CENTER
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, dp(16), 0, dp(4))
        })

        // The dialog has no buttons, so it is dismissed only by back or by a touch outside.
        AlertDialog.Builder(this)
            .setView(content)
            .show()
            .window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.parseColor("#020403")))
    }

    private fun directQrImage(value: String): String {
        // Accepts only two kinds of value: a qrserver create-qr-code URL that carries data, or a
        // direct image URL. Anything else returns "", so the caller falls back to the WhatsApp QR.
        val clean = value.trim()
        if (clean.isBlank()) return ""
        val lower = clean.lowercase(Locale.US)
        if (lower.contains("create-qr-code") && lower.contains("data=")) {
            // Only the http form of the QR service host is rewritten to https; other hosts are
            // returned unchanged.
            return clean.replace("http://api.qrserver.com", "https://api.qrserver.com")
        }
        // The extension must end the string. For example, "qr.png?v=1" is rejected while "QR.PNG"
        // passes, because the check uses the lowercased copy.
        return if (
            lower.endsWith(".png") ||
            lower.endsWith(".jpg") ||
            lower.endsWith(".jpeg") ||
            lower.endsWith(".webp")
        ) clean else ""
    }

    private fun whatsappLink(value: String): String {
        val clean = value.trim()
        if (clean.isBlank()) return ""
        // Any value starting with http, in any case, is taken as a ready-made link and returned
        // unchanged.
        if (clean.startsWith("http", ignoreCase = true)) return clean
        val digits = clean.filter { it.isDigit() }
        // 55 is prepended unless the digits already start with it and a full local number follows.
        val full = if (digits.startsWith("55") && digits.length > 11) digits else "55$digits"
        return if (digits.isBlank()) clean else "https://wa.me/$full"
    }

    private fun whatsappDisplayNumber(value: String): String {
        var digits = value.filter { it.isDigit() }
        // Drop the country code only when a full local number follows it
        if (digits.startsWith("55") && digits.length > 11) digits = digits.drop(2)
        return when {
            // With 11 or more digits, for example 5511900000000 after the prefix is dropped, the
            // result is "(11) 90000-0000". Digits beyond the first 11 are cut off.
            digits.length >= 11 -> "(${digits.take(2)}) ${digits.drop(2).take(5)}-${digits.drop(7).take(4)}"
            // With exactly 10 digits, 1130000000 becomes "(11) 3000-0000". Shorter inputs are
            // returned as bare digits.
            digits.length >= 10 -> "(${digits.take(2)}) ${digits.drop(2).take(4)}-${digits.drop(6).take(4)}"
            else -> digits
        }
    }

    private fun planActive(plan: JSONObject): Boolean {
        // A plan with neither key counts as active. When both keys exist, "active" takes
        // precedence over "ativo".
        if (!plan.has("active") && !plan.has("ativo")) return true
        val value = if (plan.has("active")) plan.opt("active") else plan.opt("ativo")
        // The number 0 means inactive and any other number active. Strings are matched
        // case-insensitively against a fixed set. Any other type, including JSONObject.NULL,
        // counts as active.
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.trim().lowercase(Locale.US) in setOf("true", "1", "sim", "ativo", "visivel")
            else -> true
        }
    }

    private fun buildQrFromText(value: String): String {
        if (value.isBlank()) return ""
        // URLEncoder encodes for form data, so spaces become + and ':' and '/' are
        // percent-encoded, keeping the whole link inside the data parameter.
        val encoded = URLEncoder.encode(value, "UTF-8")
        return "https://api.qrserver.com/v1/create-qr-code/?size=360x360&margin=12&data=$encoded"
    }

    private fun loadQrImage(url: String, target: ImageView) {
        // The white background is set at once, so the frame is visible while the image downloads.
        target.setBackgroundColor(Color.WHITE)
        Thread {
            val bitmap = runCatching {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "GarbevanUltimate/1.0")
                }
                // decodeStream returns null for a body that is not an image. That null, like any
                // exception caught by runCatching, makes bitmap null.
                connection.inputStream.use { BitmapFactory.decodeStream(it) }.also {
                    connection.disconnect()
                }
            }.getOrNull()
            runOnUiThread {
                if (!isFinishing && !isDestroyed) {
                    // When the manual fetch fails, Glide retries the same URL. Views are touched
                    // only while the activity is alive.
                    if (bitmap != null) target.setImageBitmap(bitmap) else Glide.with(this).load(url).into(target)
                }
            }
        }.start()
    }

    private fun pixField(id: String, value: String): String {
        // The length is the UTF-8 byte count padded to two digits, so pixField("58", "BR") gives
        // "5802BR".
        val length = value.toByteArray(Charsets.UTF_8).size.toString().padStart(2, '0')
        return "$id$length$value"
    }

    private fun buildPixPayload(key: String, name: String, city: String, amount: Double, txid: String): String {
        // The merchant account field nests two subfields built the same way, so its length covers
        // both encoded subfields.
        val merchantAccount =
            pixField("00", "br.gov.bcb.pix") +
                pixField("01", normalizePixKey(key))
        val data = buildString {
            append(pixField("00", "01"))
            append(pixField("26", merchantAccount))
            append(pixField("52", "0000"))
            append(pixField("53", "986"))
            // The amount field is left out when the amount is zero or negative. Otherwise it is
            // written with two decimals and a dot; for example, 12.5 becomes "12.50".
            if (amount > 0) append(pixField("54", String.format(Locale.US, "%.2f", amount)))
            append(pixField("58", "BR"))
            // Name, txid and city are reduced to uppercase ASCII letters, digits and spaces; names
            // and txids are capped at 25 characters and cities at 15.
            append(pixField("59", sanitizePixText(name, 25)))
            append(pixField("60", sanitizePixText(city, 15)))
            append(pixField("62", pixField("05", sanitizePixText(txid, 25))))
            // This is the header of the final field. Its value is the four hex digits of the CRC,
            // computed over everything before it, this header included.
            append("6304")
        }
        return data + crc16(data)
    }

    // Recognizes CNPJ, formatted CPF, e-mail, random key and phone number formats
    private fun normalizePixKey(value: String): String {
        // The order of the branches decides the result: a 14-digit value is checked before e-mail
        // and random-key forms, and phone numbers only after those.
        val clean = value.trim()
        val digits = clean.filter { it.isDigit() }
        return when {
            digits.length == 14 -> digits
            // Eleven digits count as a CPF only when dots or hyphens are present; "123.456.789-09"
            // becomes "12345678909".
            digits.length == 11 && clean.any { it == '.' || it == '-' } -> digits
            clean.contains("@") -> clean.lowercase(Locale.US)
            // A value with at least four hyphens, or longer than 25 characters with a hex letter,
            // is kept exactly as typed.
            clean.lowercase(Locale.US).let { lower ->
                lower.count { it == '-' } >= 4 || (lower.length > 25 && lower.any { it in 'a'..'f' })
            } -> clean
            // Plain 10- or 11-digit numbers get +55, so "11900000000" becomes "+5511900000000".
            digits.length == 11 || digits.length == 10 -> "+55$digits"
            digits.isNotBlank() -> digits
            else -> clean
        }
    }

    private fun looksLikePixPayload(value: String): Boolean {
        // Only the leading format field, the Pix domain text and the CRC header are checked. The
        // CRC value itself is not verified.
        val clean = value.trim()
        return clean.startsWith("000201") &&
            clean.contains("br.gov.bcb.pix", ignoreCase = true) &&
            clean.contains("6304")
    }

    private fun sanitizePixText(value: String, max: Int): String {
        // NFD splits accented letters into a base letter plus a mark, and the marks are then
        // removed, so "São Paulo" becomes "SAO PAULO". Text that ends up empty becomes "GARBEVAN".
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .replace(Regex("[^A-Za-z0-9 ]"), "")
            .trim()
            .uppercase(Locale.US)
            .take(max)
            .ifBlank { "GARBEVAN" }
    }

    private fun parseMoney(value: String): Double {
        // Dots are dropped as thousands separators and a comma becomes the decimal point, so "R$
        // 1.234,56" gives 1234.56. Text that cannot be parsed gives 0.0.
        return value
            .replace("R$", "", ignoreCase = true)
            .replace(" ", "")
            .replace(".", "")
            .replace(",", ".")
            .toDoubleOrNull() ?: 0.0
    }

    /**
     * Always two decimals with a comma and no grouping, so 1234.5 becomes "1234,50".
     */
    private fun formatMoney(value: Double): String = String.format(Locale.US, "%.2f", value).replace('.', ',')

    // CRC16-CCITT (polynomial 0x1021, initial 0xFFFF) as four uppercase hex digits
    private fun crc16(payload: String): String {
        // Each byte is placed in the high eight bits, then shifted out over eight steps. For the
        // ASCII text 123456789 this yields 29B1.
        var crc = 0xFFFF
        payload.toByteArray(Charsets.UTF_8).forEach { byte ->
            crc = crc xor (byte.toInt() and 0xFF shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) ((crc shl 1) xor 0x1021) else (crc shl 1)
                // The mask keeps the register at 16 bits after each left shift.
                crc = crc and 0xFFFF
            }
        }
        // Results below 0x1000 are padded with zeros, so 0xA3 becomes "00A3".
        return Integer.toString(crc, 16).uppercase(Locale.US).padStart(4, '0')
    }

    private fun applyButtonFocus(button: MaterialButton) {
        // Focus enlarges the button by 4% and switches the fill to the focus color for D-pad
        // navigation. Light palettes get black text on focus so it stays readable on the focus
        // fill.
        button.setOnFocusChangeListener { view, hasFocus ->
            view.scaleX = if (hasFocus) 1.04f else 1f
            view.scaleY = if (hasFocus) 1.04f else 1f
            val fillColor = if (hasFocus) palette.focus else palette.focusFill
            button.backgroundTintList = ColorStateList.valueOf(palette.color(fillColor))
            if (hasFocus && palette.isLight) {
                button.setTextColor(Color.BLACK)
            } else {
                button.setTextColor(palette.color(palette.text))
            }
        }
    }

    /**
     * Converts dp to pixels and truncates. For example, at density 2.625, 16 gives 42 and 1 gives
     * 2.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
