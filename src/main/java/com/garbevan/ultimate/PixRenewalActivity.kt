/*
 * Lets the user renew a subscription through Pix. It loads plans into a grid of focusable cards,
 * starts a payment for the chosen plan, and shows the payment with its QR codes. From there the
 * user can copy the code, open a receipt link, check status or cancel. Every PixRenewalManager
 * callback is moved onto the UI thread with runOnUiThread and dropped if the screen is closing.
 * Successful results go through showPayment, which fills the panel, rewires D-pad focus and starts
 * QR encoding. Encoding runs on a single background thread, and the shared counter qrRequest makes
 * outdated results be thrown away.
 */
package com.garbevan.ultimate

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.util.EnumMap
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Builds the whole UI in code on top of the inflated layout, and keeps all payment state in the
 * fields below, which are only read and written on the main thread.
 */
class PixRenewalActivity : GarbevanActivity() {

    private lateinit var manager: PixRenewalManager
    private lateinit var scroll: ScrollView
    private lateinit var root: LinearLayout
    private lateinit var plansGrid: GridLayout
    private lateinit var message: TextView
    private lateinit var generateButton: Button
    private lateinit var paymentPanel: LinearLayout
    private lateinit var paymentStatus: TextView
    private lateinit var paymentSummary: TextView
    private lateinit var pixDetails: TextView
    private lateinit var pixPayload: TextView
    private lateinit var pixQr: ImageView
    private lateinit var whatsappQr: ImageView
    private lateinit var qrRow: LinearLayout
    private lateinit var pixQrGroup: LinearLayout
    private lateinit var whatsappQrGroup: View
    private lateinit var copyButton: Button
    private lateinit var receiptButton: Button
    private lateinit var checkButton: Button
    private lateinit var cancelButton: Button
    private lateinit var backButton: Button
    private lateinit var palette: GarbevanPalette

    /**
     * Maps plan id to card in insertion order, so the list index in configurePlanFocus matches the
     * card's grid position.
     */
    private val planCards = linkedMapOf<String, LinearLayout>()
    /**
     * Keyed by the encoded text, so the same payload or link is encoded once; writes happen only
     * on the UI thread, and every bitmap is recycled in onDestroy.
     */
    private val qrCache = HashMap<String, Bitmap>()
    /**
     * A single worker keeps QR encodes in sequence and off the main thread.
     */
    private val qrExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Generation counter: each generateQrCodes call and onDestroy raise it, and a finished encode
     * whose captured id no longer matches is recycled instead of shown.
     */
    private var qrRequest = 0
    /**
     * The plan the card highlight and the generate button act on; it stays null until renderPlans
     * preselects the first plan.
     */
    private var selectedPlan: PixRenewalManager.Plan? = null
    /**
     * Null when no payment is shown; the copy, receipt and cancel actions all read from it rather
     * than from the views.
     */
    private var currentPayment: PixRenewalManager.Payment? = null

    /**
     * Treated as TV when any one test passes: the UI mode is television, the leanback feature
     * exists, there is no touchscreen, or the vendor TV feature is declared. It is lazy so it is
     * computed once, on first use.
     */
    private val isTv: Boolean by lazy {
        val uiModeIsTv =
            resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
        uiModeIsTv ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) ||
            packageManager.hasSystemFeature("amazon.hardware.fire_tv")
    }

    /**
     * Set by the caller through EXTRA_SHOW_STATUS to ask that an existing payment be scrolled into
     * view and focused.
     */
    private val showStatusRequested: Boolean by lazy {
        intent.getBooleanExtra(EXTRA_SHOW_STATUS, false)
    }

    /**
     * Every view is bound before applyResponsiveLayout and applyTheme run, because both touch the
     * lateinit fields; loading plans comes last so its callback finds the UI ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pix_renewal)
        MobileSettingsLayout.prepareWindow(this)

        manager = PixRenewalManager(this)
        palette = GarbevanTheme.current(this)
        scroll = findViewById(R.id.renewalScroll)
        root = findViewById(R.id.renewalRoot)
        plansGrid = findViewById(R.id.plansGrid)
        message = findViewById(R.id.txtRenewalMessage)
        generateButton = findViewById(R.id.btnGeneratePayment)
        paymentPanel = findViewById(R.id.paymentPanel)
        paymentStatus = findViewById(R.id.txtPaymentStatus)
        paymentSummary = findViewById(R.id.txtPaymentSummary)
        pixDetails = findViewById(R.id.txtPixDetails)
        pixPayload = findViewById(R.id.txtPixPayload)
        pixQr = findViewById(R.id.imgPixQr)
        whatsappQr = findViewById(R.id.imgWhatsappQr)
        qrRow = findViewById(R.id.qrRow)
        pixQrGroup = findViewById(R.id.pixQrGroup)
        whatsappQrGroup = findViewById(R.id.whatsappQrGroup)
        copyButton = findViewById(R.id.btnCopyPix)
        receiptButton = findViewById(R.id.btnSendReceipt)
        checkButton = findViewById(R.id.btnCheckPayment)
        cancelButton = findViewById(R.id.btnCancelPayment)
        backButton = findViewById(R.id.btnRenewalBack)

        applyResponsiveLayout()
        applyTheme()

        styleActionButton(backButton, false)
        backButton.setOnFocusChangeListener { _, hasFocus -> styleActionButton(backButton, hasFocus) }
        backButton.setOnClickListener { finish() }

        // Gives each action button the same focus styling; the focus listener restyles it each
        // time focus is gained or lost.
        listOf(generateButton, copyButton, receiptButton, checkButton, cancelButton).forEach { button ->
            styleActionButton(button, false)
            button.setOnFocusChangeListener { _, hasFocus -> styleActionButton(button, hasFocus) }
        }

        // Does nothing while no plan is selected, for example after a failed or empty load.
        generateButton.setOnClickListener {
            val selected = selectedPlan
            if (selected != null) startPayment(selected)
        }
        copyButton.setOnClickListener { copyPix() }
        receiptButton.setOnClickListener { openWhatsapp() }
        checkButton.setOnClickListener { checkPaymentStatus(showFeedback = true) }
        cancelButton.setOnClickListener { confirmCancelPayment() }

        loadPlans()
    }

    /**
     * Raising qrRequest first makes any encode still in flight fail the id check and recycle its
     * bitmap. shutdownNow then stops queued work, and cached bitmaps are released after that.
     */
    override fun onDestroy() {
        qrRequest++
        qrExecutor.shutdownNow()
        qrCache.values.forEach { if (!it.isRecycled) it.recycle() }
        qrCache.clear()
        super.onDestroy()
    }

    /**
     * Colors come from the current GarbevanPalette; every panel and block gets a rounded stroked
     * background from panelDrawable.
     */
    private fun applyTheme() {
        scroll.setBackgroundColor(palette.color(palette.root))
        root.setBackgroundColor(palette.color(palette.root))
        paymentPanel.background = panelDrawable(palette.panel, palette.cardStroke, 10)
        findViewById<View>(R.id.paymentPlanBlock).background =
            panelDrawable(palette.card, palette.cardStroke, 8)
        findViewById<View>(R.id.pixDataBlock).background =
            panelDrawable(palette.card, palette.cardStroke, 8)
        pixQrGroup.background = panelDrawable(palette.card, palette.cardStroke, 8)
        whatsappQrGroup.background = panelDrawable(palette.card, palette.cardStroke, 8)
        findViewById<TextView>(R.id.txtRenewalTitle).setTextColor(palette.color(palette.accent))
        listOf(message, paymentStatus, paymentSummary, pixDetails, pixPayload, findViewById<TextView>(R.id.txtPaymentInstruction))
            .forEach { it.setTextColor(palette.color(if (it === message || it === pixPayload) palette.mutedText else palette.text)) }
        // The recursive pass also colors the layout's static labels; it skips the title, message,
        // payload and buttons, so the colors set above are kept.
        paintTextChildren(root)
        // The QR images get a white backing so the dark modules keep contrast under any theme.
        pixQr.background = panelDrawable("#FFFFFF", palette.focus, 8)
        whatsappQr.background = panelDrawable("#FFFFFF", palette.focus, 8)
        // The WhatsApp QR is shown only on TV, where scanning it with a phone replaces tapping the
        // receipt button.
        whatsappQrGroup.visibility = if (isTv) View.VISIBLE else View.GONE
    }

    /**
     * Side padding is 24dp on TV and 16dp elsewhere. On other devices the QR groups and the status
     * buttons are also stacked vertically at full width, because a side-by-side row is meant for
     * wide TV screens.
     */
    private fun applyResponsiveLayout() {
        root.setPadding(dp(if (isTv) 24 else 16), dp(18), dp(if (isTv) 24 else 16), dp(24))
        if (isTv) return

        qrRow.orientation = LinearLayout.VERTICAL
        pixQrGroup.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        whatsappQrGroup.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(10) }
        findViewById<LinearLayout>(R.id.paymentStatusActions).orientation = LinearLayout.VERTICAL
        checkButton.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(50)
        )
        cancelButton.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(50)
        ).apply { topMargin = dp(8) }
        paymentPanel.setPadding(dp(12), dp(12), dp(12), dp(14))
    }

    /**
     * Walks the whole tree depth first, so nested labels are reached too.
     */
    private fun paintTextChildren(view: View) {
        if (view is TextView && view !is Button &&
            view.id != R.id.txtRenewalTitle &&
            view.id !in setOf(R.id.txtRenewalMessage, R.id.txtPixPayload)
        ) {
            view.setTextColor(palette.color(palette.text))
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) paintTextChildren(view.getChildAt(index))
        }
    }

    /**
     * While loading, the generate button is disabled and a loading text is shown; on success the
     * plans are drawn and any live payment is restored.
     */
    private fun loadPlans() {
        setLoading(true, "Carregando planos...")
        manager.loadInfo { result ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                setLoading(false, "")
                result.onSuccess { info ->
                    message.text = info.message
                    renderPlans(info.plans, info.available)
                    // A canceled or expired payment is not restored. A confirmed one is shown and
                    // also checked quietly, so its dialog appears once the server reports it
                    // completed.
                    info.latestPayment?.takeUnless {
                        it.statusCode in setOf("canceled", "expired")
                    }?.let {
                        showPayment(it)
                        if (it.statusCode == "confirmed") checkPaymentStatus(showFeedback = false)
                        if (showStatusRequested) {
                            // Posted so it runs after layout, when paymentPanel.top holds a real
                            // position.
                            paymentPanel.post {
                                scroll.smoothScrollTo(0, paymentPanel.top)
                                if (checkButton.visibility == View.VISIBLE) checkButton.requestFocus()
                            }
                        }
                    }
                }.onFailure { error ->
                    message.text = error.message.orEmpty().ifBlank {
                        "Renovação por Pix indisponível no momento. Entre em contato com o suporte."
                    }
                    // With no plans there is nothing to pay for, so the action is hidden and the
                    // error message stays visible.
                    generateButton.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Clears and rebuilds the grid on every call, so stale cards and ids never remain in
     * planCards.
     */
    private fun renderPlans(plans: List<PixRenewalManager.Plan>, available: Boolean) {
        plansGrid.removeAllViews()
        planCards.clear()
        if (!available || plans.isEmpty()) {
            generateButton.visibility = View.GONE
            return
        }

        // On TV the grid has between 2 and 4 columns: 3 plans give 3 columns, 1 plan gives 2 and 6
        // plans give 4. Other screens get 1 column below 520dp width and 2 columns otherwise.
        val columns = when {
            isTv -> minOf(4, maxOf(2, plans.size))
            resources.configuration.screenWidthDp < 520 -> 1
            else -> 2
        }
        plansGrid.columnCount = columns
        plans.forEach { plan ->
            val card = createPlanCard(plan).apply { id = View.generateViewId() }
            val params = GridLayout.LayoutParams().apply {
                // Zero width with weight 1f makes the columns share the row width equally.
                width = 0
                height = dp(if (isTv) 136 else 128)
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(dp(5), dp(5), dp(5), dp(5))
            }
            plansGrid.addView(card, params)
            planCards[plan.id] = card
            // Reads selectedPlan when focus changes, so the highlight follows later selections
            // without rebinding the listener.
            card.setOnFocusChangeListener { _, hasFocus ->
                stylePlanCard(card, plan.id == selectedPlan?.id, hasFocus)
            }
            stylePlanCard(card, selected = false, focused = false)
        }

        generateButton.visibility = View.VISIBLE
        // The first plan is preselected so the generate button works at once; focus wiring runs
        // after the cards have ids.
        selectPlan(plans.first())
        configurePlanFocus(columns)
        planCards.values.firstOrNull()?.requestFocus()
    }

    /**
     * Builds explicit D-pad links for the grid. A card at a row edge points to itself, the top row
     * points up to the back button, and the last row points down to the generate button. With 2
     * columns and 3 cards, card 1 has no right neighbor and goes down to the generate button. Card
     * 2 sits in column 0, its right target would be index 3, which does not exist, so it points to
     * itself.
     */
    private fun configurePlanFocus(columns: Int) {
        val cards = planCards.values.toList()
        cards.forEachIndexed { index, card ->
            val column = index % columns
            val leftTarget = if (column > 0) cards[index - 1] else card
            val rightTarget = if (column < columns - 1 && index + 1 < cards.size) cards[index + 1] else card
            val upTarget = if (index - columns >= 0) cards[index - columns] else backButton
            val downTarget = if (index + columns < cards.size) cards[index + columns] else generateButton
            card.nextFocusLeftId = leftTarget.id
            card.nextFocusRightId = rightTarget.id
            card.nextFocusUpId = upTarget.id
            card.nextFocusDownId = downTarget.id
        }
        // If there are no cards, down from the back button goes straight to the generate button.
        backButton.nextFocusDownId = cards.firstOrNull()?.id ?: generateButton.id
        configureActionFocus()
    }

    /**
     * The links depend on which buttons are visible, so this must run again whenever the payment
     * panel or the check and cancel buttons change visibility. A button that points to itself
     * stops focus from leaving in that direction.
     */
    private fun configureActionFocus() {
        generateButton.nextFocusUpId = selectedPlan?.let { planCards[it.id]?.id } ?: backButton.id
        generateButton.nextFocusDownId = (
            if (paymentPanel.visibility == View.VISIBLE) copyButton else generateButton
            ).id
        copyButton.nextFocusUpId = generateButton.id
        copyButton.nextFocusLeftId = copyButton.id
        copyButton.nextFocusRightId = receiptButton.id
        receiptButton.nextFocusUpId = generateButton.id
        receiptButton.nextFocusLeftId = copyButton.id
        receiptButton.nextFocusRightId = receiptButton.id
        copyButton.nextFocusDownId = when {
            checkButton.visibility == View.VISIBLE -> checkButton.id
            cancelButton.visibility == View.VISIBLE -> cancelButton.id
            else -> copyButton.id
        }
        receiptButton.nextFocusDownId = when {
            cancelButton.visibility == View.VISIBLE -> cancelButton.id
            checkButton.visibility == View.VISIBLE -> checkButton.id
            else -> receiptButton.id
        }
        checkButton.nextFocusUpId = copyButton.id
        checkButton.nextFocusLeftId = checkButton.id
        checkButton.nextFocusRightId = if (cancelButton.visibility == View.VISIBLE) cancelButton.id else checkButton.id
        checkButton.nextFocusDownId = checkButton.id
        cancelButton.nextFocusUpId = receiptButton.id
        cancelButton.nextFocusLeftId = if (checkButton.visibility == View.VISIBLE) checkButton.id else cancelButton.id
        cancelButton.nextFocusRightId = cancelButton.id
        cancelButton.nextFocusDownId = cancelButton.id
    }

    /**
     * Restyles every card so that exactly one shows as selected, and keeps each card's current
     * focus state.
     */
    private fun selectPlan(plan: PixRenewalManager.Plan) {
        selectedPlan = plan
        planCards.forEach { (id, card) -> stylePlanCard(card, id == plan.id, card.hasFocus()) }
        // With a live payment the label offers to switch plans, because starting again replaces
        // the shown payment.
        generateButton.text = if (currentPayment == null) {
            "GERAR PAGAMENTO"
        } else {
            "ATUALIZAR PARA ESTE PLANO"
        }
        // Up from the generate button goes back to the newly selected card.
        generateButton.nextFocusUpId = planCards[plan.id]?.id ?: backButton.id
    }

    /**
     * Disables the generate button so the same request cannot be sent twice, and enables it again
     * when the callback arrives, before setLoading(false) runs.
     */
    private fun startPayment(plan: PixRenewalManager.Plan) {
        setLoading(true, "Gerando Pix seguro...")
        generateButton.isEnabled = false
        manager.start(plan.id) { result ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                generateButton.isEnabled = true
                setLoading(false, "")
                result.onSuccess { payment ->
                    message.text = payment.message
                    showPayment(payment)
                    // Scrolls after layout; on TV it moves focus to the copy button so the next
                    // D-pad press acts on the new payment.
                    paymentPanel.post {
                        scroll.smoothScrollTo(0, paymentPanel.top)
                        if (isTv) copyButton.requestFocus()
                    }
                }.onFailure { error ->
                    message.text = error.message.orEmpty().ifBlank {
                        "Renovação por Pix indisponível no momento. Entre em contato com o suporte."
                    }
                    // On failure the message view already holds the error text, and the toast
                    // repeats it.
                    Toast.makeText(this, message.text, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The single place a payment is drawn: it stores it as current, fills every field, shows or
     * hides buttons from the payment's flags, rewires focus and starts encoding the QR codes.
     */
    private fun showPayment(payment: PixRenewalManager.Payment) {
        currentPayment = payment
        paymentPanel.visibility = View.VISIBLE
        paymentStatus.text = payment.status.ifBlank { "Aguardando confirmação" }
        paymentStatus.setTextColor(
            palette.color(
                if (payment.statusCode in setOf("expired", "canceled")) {
                    palette.mutedText
                } else {
                    palette.accent
                }
            )
        )
        // Each part is added only if present. For example, name "Plano A", duration "30 dias" and
        // amount "19,90" give "Plano A • 30 dias • R$ 19,90"; a blank name becomes "Plano".
        paymentSummary.text = buildString {
            append(payment.planName.ifBlank { "Plano" })
            if (payment.durationLabel.isNotBlank()) append(" • ").append(payment.durationLabel)
            if (payment.amount.isNotBlank()) append(" • R$ ").append(payment.amount)
        }
        // Every line starts with a newline and trim removes the leading one, so the text is empty
        // when both the receiver and the key are blank.
        pixDetails.text = buildString {
            if (payment.receiverName.isNotBlank()) append("\nRecebedor: ").append(payment.receiverName)
            if (payment.pixKey.isNotBlank()) {
                append("\nPix: ")
                append(payment.pixKeyType).append(" • ")
                append(payment.pixKey)
            }
        }.trim()
        pixPayload.text = payment.pixPayload
        copyButton.isEnabled = payment.pixPayload.isNotBlank()
        // Allows only https links, the same check openWhatsapp applies before launching.
        receiptButton.isEnabled = payment.whatsappUrl.startsWith("https://")
        checkButton.visibility = if (payment.isAwaitingConfirmation) View.VISIBLE else View.GONE
        cancelButton.visibility = if (payment.isCancelable) View.VISIBLE else View.GONE
        generateButton.text = "ESCOLHER OUTRO PLANO"
        configureActionFocus()
        generateQrCodes(payment)
    }

    /**
     * When showFeedback is false the check is silent, but a completed payment still opens the
     * result dialog. A failure only shows a toast when the user pressed the button.
     */
    private fun checkPaymentStatus(showFeedback: Boolean) {
        checkButton.isEnabled = false
        checkButton.text = "VERIFICANDO..."
        manager.checkStatus { result ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                checkButton.isEnabled = true
                // The idle label is restored on both success and failure.
                checkButton.text = "VER STATUS"
                result.onSuccess { payment ->
                    showPayment(payment)
                    message.text = payment.message
                    if (showFeedback || payment.isCompleted) {
                        GarbevanMessageDialog.show(
                            this,
                            payment.status.ifBlank { "Status da renovação" },
                            payment.message
                        )
                    }
                }.onFailure {
                    if (showFeedback) {
                        Toast.makeText(
                            this,
                            "Renovação por Pix indisponível no momento. Entre em contato com o suporte.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Both codes share one request id, so a newer payment makes both pending encodes out of date
     * together.
     */
    private fun generateQrCodes(payment: PixRenewalManager.Payment) {
        qrRequest++
        val request = qrRequest
        setQr(payment.pixPayload, pixQr, request)
        // The WhatsApp QR is encoded only on TV, where its group is visible.
        if (isTv && payment.whatsappUrl.isNotBlank()) {
            setQr(payment.whatsappUrl, whatsappQr, request)
        }
    }

    /**
     * Asks for confirmation first. The payment is captured now, so the cancel request targets it
     * even if currentPayment changes while the dialog is open.
     */
    private fun confirmCancelPayment() {
        val payment = currentPayment ?: return
        if (!payment.isCancelable) return
        GarbevanMessageDialog.show(
            this,
            "Cancelar solicitação",
            "Deseja cancelar esta solicitação de pagamento?",
            "CANCELAR",
            "VOLTAR",
            { cancelPayment(payment) }
        )
    }

    /**
     * On success it clears the payment, hides the panel and calls selectPlan again; with
     * currentPayment null, the button label goes back to "GERAR PAGAMENTO". It then rewires focus,
     * and on TV it refocuses the selected card.
     */
    private fun cancelPayment(payment: PixRenewalManager.Payment) {
        cancelButton.isEnabled = false
        cancelButton.text = "CANCELANDO..."
        manager.cancel(payment.requestId) { result ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                cancelButton.isEnabled = true
                cancelButton.text = "CANCELAR SOLICITAÇÃO"
                result.onSuccess {
                    currentPayment = null
                    paymentPanel.visibility = View.GONE
                    message.text = "Solicitação cancelada. Escolha um plano para gerar um novo Pix."
                    selectedPlan?.let { selectPlan(it) }
                    configureActionFocus()
                    scroll.smoothScrollTo(0, plansGrid.top)
                    if (isTv) selectedPlan?.let { planCards[it.id]?.requestFocus() }
                }.onFailure { error ->
                    val detail = error.message.orEmpty().ifBlank {
                        "Renovação por Pix indisponível no momento. Entre em contato com o suporte."
                    }
                    Toast.makeText(this, detail, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Blank content clears the image. A cached bitmap is shown at once. Otherwise the encode runs
     * on qrExecutor, at 420 px on TV and 340 px elsewhere, and the result comes back on the UI
     * thread.
     */
    private fun setQr(content: String, target: ImageView, requestId: Int) {
        if (content.isBlank()) {
            target.setImageDrawable(null)
            return
        }
        qrCache[content]?.let {
            target.setImageBitmap(it)
            return
        }
        val size = if (isTv) 420 else 340
        qrExecutor.execute {
            // An encoding exception becomes null, which is handled below like an outdated result.
            val bitmap = runCatching { createQrBitmap(content, size) }.getOrNull()
            runOnUiThread {
                // Results of superseded requests or a closing screen are discarded.
                if (requestId != qrRequest || bitmap == null || isFinishing || isDestroyed) {
                    // Neither shown nor cached, so it is released here.
                    bitmap?.recycle()
                    return@runOnUiThread
                }
                // It is cached before being shown, so a later showPayment with the same payload
                // gets the cache hit above.
                qrCache[content] = bitmap
                target.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Asks the encoder for a matrix already at the target size and copies it row by row into an
     * int array at index y*size+x. At size 340 that is 115600 pixels; RGB_565 stores each in 2
     * bytes, about 231 KB per bitmap.
     */
    private fun createQrBitmap(content: String, size: Int): Bitmap {
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
            put(EncodeHintType.CHARACTER_SET, "UTF-8")
            // Keeps the quiet zone at one module and uses medium error correction.
            put(EncodeHintType.MARGIN, 1)
            put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M)
        }
        val matrix = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            val offset = y * size
            for (x in 0 until size) {
                pixels[offset + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565)
    }

    /**
     * Copies from currentPayment rather than from the payload view; nothing happens when there is
     * no payload.
     */
    private fun copyPix() {
        val payload = currentPayment?.pixPayload.orEmpty()
        if (payload.isBlank()) return
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Pix copia e cola", payload))
        Toast.makeText(this, "Pix copiado", Toast.LENGTH_SHORT).show()
    }

    /**
     * Opens the link with ACTION_VIEW. If launching throws, for example because no app can handle
     * the link, the user gets a toast instead of a crash.
     */
    private fun openWhatsapp() {
        val url = currentPayment?.whatsappUrl.orEmpty()
        if (!url.startsWith("https://")) return
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.onFailure {
            Toast.makeText(this, "Não foi possível abrir o WhatsApp", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Blank text leaves the message unchanged, so setLoading(false, "") only enables the button
     * again.
     */
    private fun setLoading(loading: Boolean, text: String) {
        if (text.isNotBlank()) message.text = text
        generateButton.isEnabled = !loading
    }

    /**
     * The card is a focusable, clickable vertical layout. Its content description reads out name,
     * duration, price and flags for accessibility. It is focusable in touch mode only on TV, so on
     * touch screens a tap selects the plan at once instead of focusing the card first.
     */
    private fun createPlanCard(plan: PixRenewalManager.Plan): LinearLayout {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true
            isFocusableInTouchMode = isTv
            isClickable = true
            setPadding(dp(13), dp(10), dp(13), dp(10))
            contentDescription = buildString {
                append(plan.name)
                append(", ")
                append(plan.durationLabel)
                append(", R$ ")
                append(plan.amount)
                if (plan.recommended) append(", recomendado")
                if (plan.promotion) append(", promoção")
            }
            setOnClickListener { selectPlan(plan) }
        }

        // The badge row is added only when at least one flag is set, which saves vertical space on
        // plain cards.
        if (plan.recommended || plan.promotion) {
            val badgeRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }

            if (plan.recommended) {
                badgeRow.addView(
                    planBadge(
                        label = "★ RECOMENDADO",
                        promotional = false
                    )
                )
            }

            if (plan.promotion) {
                badgeRow.addView(
                    planBadge(
                        label = "PROMOÇÃO",
                        promotional = true
                    )
                )
            }

            content.addView(badgeRow)
        }

        if (plan.promotion && plan.promotionText.isNotBlank()) {
            content.addView(
                TextView(this).apply {
                    text = plan.promotionText
                    setTextColor(palette.color(palette.accent))
                    textSize = 11f
                    typeface = Typeface.DEFAULT_BOLD
                    maxLines = 1
                }
            )
        }

        content.addView(
            TextView(this).apply {
                text = plan.name
                setTextColor(palette.color(palette.text))
                textSize = if (isTv) 18f else 17f
                typeface = Typeface.DEFAULT_BOLD
                maxLines = 1
            }
        )

        content.addView(
            TextView(this).apply {
                text = plan.durationLabel
                setTextColor(palette.color(palette.mutedText))
                textSize = 13f
                maxLines = 1
            }
        )

        val priceRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.START or Gravity.BOTTOM
        }

        // The struck-through regular price appears only when the two amount strings differ.
        if (plan.promotion && plan.regularAmount != plan.amount) {
            priceRow.addView(
                TextView(this).apply {
                    text = "R$ ${plan.regularAmount}"
                    setTextColor(palette.color(palette.mutedText))
                    textSize = 13f
                    paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    setPadding(0, 0, dp(9), dp(2))
                }
            )
        }

        priceRow.addView(
            TextView(this).apply {
                text = "R$ ${plan.amount}"
                setTextColor(palette.color(palette.accent))
                textSize = if (isTv) 21f else 19f
                typeface = Typeface.DEFAULT_BOLD
                maxLines = 1
            }
        )

        content.addView(priceRow)
        return content
    }

    /**
     * Promotional badges are filled with the accent color and use contrastTextColor for their
     * text. Other badges take the card color with a focus-colored border and text.
     */
    private fun planBadge(label: String, promotional: Boolean): TextView {
        val background = if (promotional) palette.accent else palette.card
        val border = if (promotional) palette.accent else palette.focus
        val foreground = if (promotional) {
            contrastTextColor(palette.color(palette.accent))
        } else {
            palette.color(palette.focus)
        }
        return TextView(this).apply {
            text = label
            setTextColor(foreground)
            textSize = 10f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(dp(7), dp(3), dp(7), dp(3))
            this.background = panelDrawable(background, border, 5)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = dp(6)
                bottomMargin = dp(5)
            }
        }
    }

    /**
     * Focus wins over selection for both fill and border; the stroke is 3dp when focused, 2dp when
     * selected and 1dp otherwise.
     */
    private fun stylePlanCard(card: LinearLayout, selected: Boolean, focused: Boolean) {
        val background = when {
            focused -> palette.focusFill
            selected -> palette.panel
            else -> palette.card
        }
        val border = if (focused) {
            palette.focus
        } else if (selected) {
            palette.focus
        } else {
            palette.cardStroke
        }
        card.background = panelDrawable(
            background,
            border,
            8,
            if (focused) 3 else if (selected) 2 else 1
        )
    }

    /**
     * Weighted luma scaled to 0..1. Pure red scores 0.299 and gets white text; yellow (255,255,0)
     * scores about 0.886 and gets black.
     */
    private fun contrastTextColor(background: Int): Int {
        val brightness = ((Color.red(background) * 0.299) +
            (Color.green(background) * 0.587) +
            (Color.blue(background) * 0.114)) / 255
        return if (brightness > 0.58) Color.BLACK else Color.WHITE
    }

    /**
     * On TV a focused button also grows by 2.5% and gains 7dp of elevation, so focus is easy to
     * see from a distance.
     */
    private fun styleActionButton(button: Button, focused: Boolean) {
        button.setTextColor(
            if (focused) contrastTextColor(palette.color(palette.focusFill)) else palette.color(palette.text)
        )
        button.background = panelDrawable(
            if (focused) palette.focusFill else palette.card,
            if (focused) palette.focus else palette.cardStroke,
            8,
            if (focused) 3 else 1
        )
        if (isTv) {
            button.scaleX = if (focused) 1.025f else 1f
            button.scaleY = if (focused) 1.025f else 1f
            button.elevation = dp(if (focused) 7 else 0).toFloat()
        }
    }

    /**
     * Colors are passed as strings and read with Color.parseColor, which throws
     * IllegalArgumentException for a string it cannot parse.
     */
    private fun panelDrawable(
        fill: String,
        stroke: String,
        radiusDp: Int,
        strokeWidth: Int = 1
    ) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(radiusDp).toFloat()
        setColor(Color.parseColor(fill))
        setStroke(dp(strokeWidth), Color.parseColor(stroke))
    }

    /**
     * Truncates toward zero: at density 2.75, dp(5) is 13.75 and becomes 13.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Boolean intent extra read by showStatusRequested.
        const val EXTRA_SHOW_STATUS = "show_status"
    }
}
