/*
 * Lists recordings from a folder the user picks on a USB drive or SD card, and lets the user play
 * or delete each one. Loading and deleting run on one background thread. Their results come back
 * through runOnUiThread and are applied only if the activity is still alive. A load result is also
 * dropped when loadGeneration shows that a newer load has started. Picking a folder saves its tree
 * through LiveStreamRecording and then reloads the list. Each button and row is restyled from
 * GarbevanTheme, with a background that changes on focus.
 */
package com.garbevan.ultimate

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.ranges.coerceAtLeast
import kotlin.text.removeSuffix

class RecordingsActivity : GarbevanActivity() {
    private lateinit var txtStatus: TextView
    private lateinit var recordingsContainer: LinearLayout
    private lateinit var btnSelectFolder: Button
    /**
     * A single thread runs loads and deletes one at a time, in the order they are submitted.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    // Bumped on every load and on destroy so stale background results are ignored
    private var loadGeneration = 0

    /**
     * The callback gets a null uri when the picker is cancelled. If saveTree rejects the folder, a
     * toast is shown and no reload happens.
     */
    private val chooseFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@registerForActivityResult
        if (!LiveStreamRecording.saveTree(this, uri)) {
            Toast.makeText(this, "Selecione uma pasta do pendrive ou cartao SD", Toast.LENGTH_LONG).show()
            return@registerForActivityResult
        }
        loadRecordings()
    }

    /**
     * All lateinit views are bound here before applyTheme runs, because applyTheme reads txtStatus
     * and btnSelectFolder. No load starts here; onResume does it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recordings)
        txtStatus = findViewById(R.id.txtRecordingStatus)
        recordingsContainer = findViewById(R.id.recordingsContainer)
        btnSelectFolder = findViewById(R.id.btnSelectRecordingFolder)
        val btnBack = findViewById<Button>(R.id.btnBackRecordings)
        btnBack.setOnClickListener { finish() }
        btnSelectFolder.setOnClickListener { openFolderPicker() }
        applyTheme(btnBack)
    }

    /**
     * This runs on every resume, including the first one after onCreate. Coming back from the
     * player or the picker therefore refreshes the list and picks up any theme change.
     */
    override fun onResume() {
        super.onResume()
        applyTheme(findViewById(R.id.btnBackRecordings))
        loadRecordings()
    }

    override fun onDestroy() {
        // The increment makes every UI callback still pending look stale. shutdownNow then
        // interrupts the running task and drops the queued ones.
        loadGeneration++
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun loadRecordings() {
        // Suppose load 1 is still running when load 2 starts. Load 1 holds requestId 1, but
        // loadGeneration is now 2, so its result is thrown away.
        val requestId = ++loadGeneration
        txtStatus.text = "Carregando gravacoes..."
        // Old rows are removed at once so they cannot be clicked while the list reloads.
        recordingsContainer.removeAllViews()
        worker.execute {
            val result = RecordingLibrary.load(applicationContext)
            runOnUiThread {
                if (requestId != loadGeneration || isFinishing || isDestroyed) return@runOnUiThread
                render(result)
            }
        }
    }

    private fun openFolderPicker() {
        // Some devices have no document-tree picker, so this is checked first. The launch below
        // still catches failures that slip past this check.
        if (Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).resolveActivity(packageManager) == null) {
            Toast.makeText(this, "Esta TV Box nao possui seletor de pastas compativel", Toast.LENGTH_LONG).show()
            return
        }
        try {
            // The currently saved tree is passed as the picker's starting location.
            chooseFolder.launch(LiveStreamRecording.selectedTree(this))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Esta TV Box nao possui seletor de pastas compativel", Toast.LENGTH_LONG).show()
        } catch (_: SecurityException) {
            Toast.makeText(this, "Nao foi possivel abrir o seletor de pastas", Toast.LENGTH_LONG).show()
        }
    }

    private fun render(result: RecordingLibrary.LoadResult) {
        recordingsContainer.removeAllViews()
        // NO_FOLDER and UNAVAILABLE show the library's message and move focus to the folder button
        // so the user can pick a new folder.
        when (result.availability) {
            RecordingLibrary.Availability.NO_FOLDER,
            RecordingLibrary.Availability.UNAVAILABLE -> {
                txtStatus.text = result.message
                btnSelectFolder.requestFocus()
            }
            RecordingLibrary.Availability.READY -> {
                if (result.entries.isEmpty()) {
                    txtStatus.text = "Nenhuma gravacao encontrada nesta pasta."
                    btnSelectFolder.requestFocus()
                    return
                }
                // The text picks singular or plural from the count: 3 entries give "3 gravacoes
                // encontradas".
                txtStatus.text = if (result.entries.size == 1) "1 gravacao encontrada"
                else "${result.entries.size} gravacoes encontradas"
                // Only the first row asks for focus, so the play button at the top of the list
                // starts selected.
                result.entries.forEachIndexed { index, entry ->
                    addRecordingRow(entry, index == 0)
                }
            }
            else -> {}
        }
    }

    private fun addRecordingRow(entry: RecordingLibrary.RecordingEntry, requestFocus: Boolean) {
        val row = layoutInflater.inflate(R.layout.item_recording, recordingsContainer, false)
        // One trailing ".ts" is removed first, then one ".TS". For example, "show.ts" becomes
        // "show", but a mixed-case ".Ts" is kept.
        val name = entry.name.removeSuffix(".ts").removeSuffix(".TS")
        row.findViewById<TextView>(R.id.txtRecordingName).text = name
        row.findViewById<TextView>(R.id.txtRecordingDetails).text = recordingDetails(entry)
        val btnPlay = row.findViewById<Button>(R.id.btnPlayRecording)
        val btnDelete = row.findViewById<Button>(R.id.btnDeleteRecording)
        applyRecordingRowTheme(row, btnPlay, btnDelete)
        // The row and its play button share one listener, so clicking either opens the recording.
        val playAction = View.OnClickListener { openRecording(entry) }
        row.setOnClickListener(playAction)
        btnPlay.setOnClickListener(playAction)
        btnDelete.setOnClickListener { confirmDelete(entry) }
        recordingsContainer.addView(row)
        if (requestFocus) btnPlay.requestFocus()
    }

    private fun applyTheme(btnBack: Button) {
        val theme = GarbevanTheme.current(this)
        findViewById<View>(R.id.recordingsRoot).setBackgroundColor(theme.color(theme.root))
        findViewById<TextView>(R.id.txtRecordingsTitle).setTextColor(theme.color(theme.accent))
        txtStatus.setTextColor(theme.color(theme.mutedText))
        findViewById<TextView>(R.id.txtRecordingsFooter).setTextColor(theme.color(theme.mutedText))
        styleThemedButton(btnBack)
        styleThemedButton(btnSelectFolder)
    }

    private fun applyRecordingRowTheme(row: View, btnPlay: Button, btnDelete: Button) {
        val theme = GarbevanTheme.current(this)
        // When focused, the row gets a 2dp stroke in the focus colour. When not focused, it gets a
        // 1dp stroke in the card colour.
        val applyRowFocus = { focused: Boolean ->
            val fill = if (focused) theme.focusFill else theme.card
            val stroke = if (focused) theme.focus else theme.cardStroke
            row.background = themedBackground(fill, stroke, if (focused) 2 else 1)
            Unit
        }
        // The listener fires only on changes, so the current focus state is applied once here.
        applyRowFocus(row.hasFocus())
        row.setOnFocusChangeListener { _, focused -> applyRowFocus(focused) }
        row.findViewById<TextView>(R.id.txtRecordingName).setTextColor(theme.color(theme.text))
        row.findViewById<TextView>(R.id.txtRecordingDetails).setTextColor(theme.color(theme.mutedText))
        styleThemedButton(btnPlay)
        styleThemedButton(btnDelete)
    }

    private fun styleThemedButton(button: Button) {
        button.isFocusable = true
        button.isFocusableInTouchMode = true
        // Clearing the tint and the state-list animator lets the GradientDrawable set below show
        // as it is.
        button.backgroundTintList = null
        button.stateListAnimator = null
        // The theme is read again on each focus change. On a dark theme, a focused button gets
        // white text.
        val apply = { focused: Boolean ->
            val theme = GarbevanTheme.current(this)
            button.setTextColor(if (focused && !theme.isLight) Color.WHITE else theme.color(theme.text))
            button.background = themedBackground(
                if (focused) theme.focusFill else theme.card,
                if (focused) theme.focus else theme.cardStroke,
                if (focused) 3 else 1
            )
            Unit
        }
        apply(button.hasFocus())
        button.setOnFocusChangeListener { _, focused -> apply(focused) }
    }

    /**
     * fill and stroke are theme colour keys, turned into colours through theme.color.
     */
    private fun themedBackground(fill: String, stroke: String, strokeWidthDp: Int): GradientDrawable {
        val theme = GarbevanTheme.current(this)
        return GradientDrawable().apply {
            cornerRadius = dpToPx(8).toFloat()
            setColor(theme.color(fill))
            setStroke(dpToPx(strokeWidthDp), theme.color(stroke))
        }
    }

    private fun dpToPx(value: Int): Int {
        // The value is truncated, then raised to at least one pixel. At density 0.75, 1dp gives
        // 0.75, which truncates to 0 and is raised to 1, so thin strokes never vanish. dpToPx(0)
        // also returns 1.
        return (value * resources.displayMetrics.density).toInt().coerceAtLeast(1)
    }

    private fun recordingDetails(entry: RecordingLibrary.RecordingEntry): String {
        // The timestamp comes from the file name and lastModified together. A result of 0 or less
        // shows "Data indisponivel" instead of a "dd/MM/yyyy HH:mm" date.
        val timestamp = RecordingLibrary.effectiveTimestamp(entry.name, entry.lastModified)
        val date = if (timestamp > 0) SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(timestamp))
        else "Data indisponivel"
        return "$date  \u2022  ${RecordingLibrary.formatSize(entry.sizeBytes)}"
    }

    private fun openRecording(entry: RecordingLibrary.RecordingEntry) {
        val intent = Intent(this, RecordingPlayerActivity::class.java).apply {
            // The player gets the URI as a string extra, along with a read grant for that URI.
            putExtra("recording_uri", entry.uri.toString())
            putExtra("recording_title", entry.name)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // SafeContentLauncher gets a lambda that repeats this same open for the same entry.
        SafeContentLauncher.openScreen(this, intent, "recordings") { openRecording(entry) }
    }

    private fun confirmDelete(entry: RecordingLibrary.RecordingEntry) {
        // deleteRecording runs only through the confirm action passed last. Cancelling leaves the
        // file alone.
        GarbevanMessageDialog.show(
            this,
            "Excluir gravacao?",
            entry.name + "\n\nO arquivo sera removido do pendrive ou cartao SD.",
            "EXCLUIR",
            "CANCELAR",
            { deleteRecording(entry) }
        )
    }

    private fun deleteRecording(entry: RecordingLibrary.RecordingEntry) {
        txtStatus.text = "Excluindo gravacao..."
        worker.execute {
            // The delete runs on the worker thread, queued behind any load already pending.
            val deleted = RecordingLibrary.delete(applicationContext, entry)
            runOnUiThread {
                // There is no generation check here, because loadRecordings takes a new generation
                // of its own. The list reloads whether or not the delete worked, so it shows what
                // is really on the device.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (!deleted) Toast.makeText(this, "Nao foi possivel excluir. Verifique o dispositivo externo.", Toast.LENGTH_LONG).show()
                loadRecordings()
            }
        }
    }
}
