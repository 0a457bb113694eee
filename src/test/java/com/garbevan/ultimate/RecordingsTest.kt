/*
 * Tests recordings kept in a removable folder served by RemovableStorageProvider from a
 * TemporaryFolder. Tests cover listing, playing and deleting recordings; writing a live stream to
 * a file; and library availability. The @Before step points the provider at the temporary root,
 * registers it and creates the Gravacoes folder, so the saved tree URI resolves. The top-level
 * helpers click an AlertDialog button by its text and build a small transport stream for the
 * recordings to hold.
 */
package com.garbevan.ultimate

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import java.io.File
import java.util.Date
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.RemovableStorageProvider

@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    @get:Rule val temp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built once per test instance; JUnit makes a new instance for each test, so each gets a fresh
     * folder.
     */
    private val tree = RemovableStorageProvider.treeUri("Gravacoes")

    @Before
    fun removableFolder() {
        // The root is set before the provider is registered so its documents resolve inside this
        // test's folder.
        RemovableStorageProvider.root = temp.root
        Robolectric.setupContentProvider(RemovableStorageProvider::class.java, RemovableStorageProvider.AUTHORITY)
        File(temp.root, "Gravacoes").mkdirs()
    }

    @Test
    fun recordingsAreListedPlayedAndDeleted() {
        // The folder as the app keeps it after the user picked it in the folder picker
        assertTrue(LiveStreamRecording.saveTree(context, tree))
        File(temp.root, "Gravacoes/Canal Um - 2024-05-01_20-30-00.ts").writeBytes(tsProgram())
        // A non-.ts file sits in the same folder and must not be listed, so the count stays 1.
        File(temp.root, "Gravacoes/leia-me.txt").writeText("x")

        val screen = Robolectric.buildActivity(RecordingsActivity::class.java).setup().get()
        val rows = screen.findViewById<LinearLayout>(R.id.recordingsContainer)
        idleUntil { rows.childCount > 0 }
        assertEquals("1 gravacao encontrada", screen.findViewById<TextView>(R.id.txtRecordingStatus).text.toString())
        assertEquals(1, rows.childCount)
        assertEquals("Canal Um - 2024-05-01_20-30-00", rows.getChildAt(0).findViewById<TextView>(R.id.txtRecordingName).text.toString())
        // The details begin with the date and time taken from the file name, rewritten as
        // day/month/year and hours:minutes.
        assertTrue(rows.getChildAt(0).findViewById<TextView>(R.id.txtRecordingDetails).text.startsWith("01/05/2024 20:30"))

        rows.getChildAt(0).findViewById<Button>(R.id.btnPlayRecording).performClick()
        val playIntent = shadowOf(screen).nextStartedActivity
        assertEquals(RecordingPlayerActivity::class.java.name, playIntent.component?.className)
        val playerScreen = Robolectric.buildActivity(RecordingPlayerActivity::class.java, playIntent).setup().get()
        val player = playerScreen.findViewById<PlayerView>(R.id.recordingPlayerView).player!!
        // A short program may end or fail before it is ever ready, so all three states end the
        // wait; an error is then reported by assertNull.
        idleUntil { player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED || player.playerError != null }
        assertNull(player.playerError)
        assertEquals("Canal Um - 2024-05-01_20-30-00", playerScreen.findViewById<TextView>(R.id.txtRecordingPlayerTitle).text.toString())

        rows.getChildAt(0).findViewById<Button>(R.id.btnDeleteRecording).performClick()
        // Deleting asks for confirmation; the file goes only after the dialog's button is clicked.
        clickDialogButton("EXCLUIR")
        // Deletion finishes later, so the test waits until the file is gone, the row is removed
        // and the status starts with "Nenhuma".
        idleUntil { !File(temp.root, "Gravacoes/Canal Um - 2024-05-01_20-30-00.ts").exists() && rows.childCount == 0 && screen.findViewById<TextView>(R.id.txtRecordingStatus).text.startsWith("Nenhuma") }
    }

    @Test
    fun recordingStartsAtTheFirstTransportStreamSync() {
        assertTrue(LiveStreamRecording.saveTree(context, tree))
        val ts = tsProgram(3)
        // Four bytes come before the stream, one of them equal to the first byte of every packet
        // tsProgram builds. The recording must still start at the real packets: bytesWritten
        // equals ts.size.
        val bytes = byteArrayOf(1, 0x47, 2, 3) + ts
        // The slash in "Canal/1" becomes an underscore in the file name, as the last check shows.
        assertTrue(LiveStreamRecording.start(context, tree, "Canal/1", Date(0)).started)
        // Every byte read through this data source is also passed to the recording started just
        // before.
        val source = RecordingDataSourceFactory { ByteArrayDataSource(bytes) }.createDataSource()
        source.open(DataSpec(android.net.Uri.EMPTY))
        val buffer = ByteArray(bytes.size)
        var read = 0
        // coerceAtLeast(0) stops an end-of-input result (negative) from lowering the count.
        while (read < bytes.size) read += source.read(buffer, read, bytes.size - read).coerceAtLeast(0)
        source.close()
        // stop returns the file name and the byte count, and is non-null only while a recording
        // was running.
        val result = LiveStreamRecording.stop()!!
        assertEquals(ts.size.toLong(), result.bytesWritten)
        assertArrayEquals(ts, File(temp.root, "Gravacoes/${result.fileName}").readBytes())
        assertTrue(result.fileName.startsWith("Canal_1 - "))
    }

    @Test
    fun libraryWithoutFolderOrGrantIsNotReady() {
        // With no folder saved, the library reports NO_FOLDER.
        assertEquals(RecordingLibrary.Availability.NO_FOLDER, RecordingLibrary.load(context).availability)
        // A folder of the phone's own storage is refused, and a saved folder that lost its grant is unavailable
        assertFalse(LiveStreamRecording.saveTree(context, android.provider.DocumentsContract.buildTreeDocumentUri(RemovableStorageProvider.AUTHORITY, "primary:Movies")))
        // Writing the URI straight into the prefs skips the permission grant, so the saved folder
        // loads as UNAVAILABLE.
        context.getSharedPreferences("garbevan_recording", 0).edit().putString("removable_tree_uri", tree.toString()).commit()
        assertEquals(RecordingLibrary.Availability.UNAVAILABLE, RecordingLibrary.load(context).availability)
        // A name with no date in it falls back to the timestamp passed in, here 1,000.
        assertEquals(1_000L, RecordingLibrary.effectiveTimestamp("sem data.ts", 1_000L))
    }
}

fun clickDialogButton(text: String) {
    // The cast fails the test if the latest dialog is not an AlertDialog.
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    // Searches depth first through the view tree for a Button whose text matches exactly.
    fun find(view: View): Button? = when {
        view is Button && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    // The non-null assertion fails the test if no button has that text.
    find(dialog.window!!.decorView)!!.performClick()
}

/** A transport stream holding one program with no elementary streams: PAT then PMT, padded with null packets. */
fun tsProgram(packets: Int = 20): ByteArray {
    // A CRC-32 computed most significant bit first, starting from all ones and with no final
    // inversion. crc < 0 tests the top bit of the 32-bit Int before each shift.
    fun crc(data: List<Int>): Int {
        var crc = -1
        for (b in data) {
            crc = crc xor (b shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }
    // Builds one 188-byte packet: a five-byte header with the PID split across two bytes, then the
    // body, then the CRC in four big-endian bytes, and 0xFF filler to the end.
    fun section(pid: Int, body: List<Int>): ByteArray {
        val c = crc(body)
        val payload = listOf(0x47, 0x40 or (pid shr 8), pid and 0xFF, 0x10, 0x00) + body + listOf(c ushr 24, (c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF)
        return ByteArray(188) { if (it < payload.size) payload[it].toByte() else 0xFF.toByte() }
    }
    val pat = section(0, listOf(0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00))
    val pmt = section(0x1000, listOf(0x02, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00))
    val nul = ByteArray(188) { if (it == 0) 0x47 else if (it == 1) 0x1F else if (it == 2) 0xFF.toByte() else if (it == 3) 0x10 else 0xFF.toByte() }
    // The size is (2 + packets) × 188 bytes: the default gives 4,136 bytes and tsProgram(3) gives
    // 940.
    return pat + pmt + (1..packets).fold(ByteArray(0)) { acc, _ -> acc + nul }
}
