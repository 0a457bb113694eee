package com.garbevan.ultimate

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.garbevan.ultimate.network.LiveChannel
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.RemovableStorageProvider

@RunWith(RobolectricTestRunner::class)
class LiveChannelsTest {
    @get:Rule val temp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var screen: LiveChannelsActivity

    @Before
    fun savedLogin() {
        SavedLogin.save(context)
        LiveChannelsActivity.resetInitialOpenAfterServerSwitch(SavedLogin.SERVER)
    }

    private fun open(intent: Intent = Intent(context, LiveChannelsActivity::class.java)): ActivityController<LiveChannelsActivity> =
        Robolectric.buildActivity(LiveChannelsActivity::class.java, intent).setup().also { screen = it.get() }

    /** Advances the app's clock (debounces, delayed loads) until the condition holds; network and player run on their own threads. */
    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS)
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met" }
            Thread.sleep(10)
        }
    }

    private fun <T : View> view(id: Int): T = screen.findViewById(id)
    private fun names(list: ListView) = (0 until (list.adapter?.count ?: 0)).map { list.adapter.getItem(it).let { item -> (item as? LiveChannel)?.name ?: item.toString() } }
    private fun playing(): String? = screen.findViewById<PlayerView?>(R.id.playerView)?.player?.currentMediaItem?.localConfiguration?.uri?.toString()
    private fun stream(id: Int) = "http://dns1.example/live/user/pass/$id.ts"
    private fun key(code: Int) = screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Test
    fun browseCategoriesThenPlayInTheMiniPlayerWithEpg() {
        open()
        val categories = view<ListView>(R.id.listCategories)
        runUntil { names(categories).size > 3 && playing() != null }
        // Adult categories stay out of normal mode; the session's first open plays the first channel of TODOS
        assertEquals(listOf("TODOS", "FAVORITOS", "ESSENCIAIS", "Abertos", "Infantil", "Esportes"), names(categories))
        assertEquals(listOf("Cartoon Kids", "Globo HD", "Mundo Bita", "Record HD", "Sport TV"), names(view(R.id.listChannels)))
        assertEquals(stream(103), playing())

        categories.performItemClick(null, 5, 5)
        val channels = view<ListView>(R.id.listChannels)
        assertEquals(listOf("Sport TV"), names(channels))
        channels.performItemClick(null, 0, 0)
        assertEquals(stream(105), playing())
        runUntil { view<TextView>(R.id.txtNow).text.contains("Futebol Ao Vivo") }
        assertFalse(screen.findViewById<View>(R.id.categoryPanel).visibility == View.GONE)
    }

    @Test
    fun searchFavouritesFullscreenChannelKeysAndLastChannel() {
        val first = open()
        val channels = view<ListView>(R.id.listChannels)
        runUntil { playing() != null }
        val search = view<EditText>(R.id.editChannelSearch)
        search.setText("gl")
        runUntil { names(channels).isEmpty() }
        assertEquals("Digite ao menos 3 caracteres", view<TextView>(R.id.txtTitle).text.toString())
        search.setText("sport")
        runUntil { names(channels) == listOf("Sport TV") }

        // Long press keeps the channel as a favourite
        channels.onItemLongClickListener.onItemLongClick(channels, null, 0, 0)
        assertTrue(context.getSharedPreferences("garbevan_live_favorites_v3", 0).getBoolean("fav:id:105", false))
        search.setText("")
        screen.selectCategory(1)
        assertEquals(listOf("Sport TV"), names(channels))

        // Selecting the playing channel again opens fullscreen; DOWN/UP change channel within the list
        screen.selectCategory(0)
        channels.performItemClick(null, 1, 1)
        assertEquals(stream(101), playing())
        channels.performItemClick(null, 1, 1)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.categoryPanel).visibility)
        key(KeyEvent.KEYCODE_DPAD_UP)
        key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(stream(103), playing())
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(stream(101), playing())
        first.pause().stop().destroy()

        // The next open (not the session's first) plays the last channel; a server switch makes the next open a first one again
        val second = open()
        runUntil { playing() != null }
        assertEquals(stream(101), playing())
        second.pause().stop().destroy()
        LiveChannelsActivity.resetInitialOpenAfterServerSwitch(SavedLogin.SERVER)
        open()
        runUntil { playing() != null }
        assertEquals(stream(103), playing())
    }

    @Test
    fun liveTvShortcutOpensTheChannelList() {
        val shortcut = Robolectric.buildActivity(LiveTvActivity::class.java).setup().get()
        assertEquals(LiveChannelsActivity::class.java.name, shadowOf(shortcut).nextStartedActivity.component?.className)
        assertTrue(shortcut.isFinishing)
    }

    @Test
    fun recordingGoesToTheChosenFolder() {
        RemovableStorageProvider.root = temp.root
        File(temp.root, "Gravacoes").mkdirs()
        Robolectric.setupContentProvider(RemovableStorageProvider::class.java, RemovableStorageProvider.AUTHORITY)
        val picker = ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity")
        shadowOf(context.packageManager).addActivityIfNotPresent(picker)
        shadowOf(context.packageManager).addIntentFilterForActivity(picker, IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        open()
        runUntil { playing() != null }

        view<Button>(R.id.btnRecord).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(RemovableStorageProvider.treeUri("Gravacoes")))
        assertTrue(LiveStreamRecording.isRecording())
        assertEquals("Parar", view<Button>(R.id.btnRecord).text.toString())
        view<Button>(R.id.btnRecord).performClick()
        assertFalse(LiveStreamRecording.isRecording())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gravacao salva no pendrive/SD"))
        // The folder is kept: the recordings list reads it
        val listed = RecordingLibrary.load(context)
        assertEquals(RecordingLibrary.Availability.READY, listed.availability)
        assertTrue(listed.entries.single().name.startsWith("1 Cartoon Kids - "))
    }

    @Test
    fun pictureInPictureAndCastFallsBackToTheChooser() {
        open()
        runUntil { playing() != null }
        view<Button>(R.id.btnLivePip).performClick()
        assertTrue(screen.isInPictureInPictureMode)
        // No cast device answers on this network, so the chooser opens with the stream
        view<Button>(R.id.btnLiveCast).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val target = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(stream(103), target.dataString)
        assertEquals("video/*", target.type)
    }

    @Test
    fun kidsModeKeepsOnlyKidsCategories() {
        open(Intent(context, LiveChannelsActivity::class.java).putExtra("KIDS_MODE", true))
        val categories = view<ListView>(R.id.listCategories)
        runUntil { names(view(R.id.listChannels)).isNotEmpty() }
        assertEquals(listOf("KIDS", "Infantil"), names(categories))
        assertEquals(listOf("Cartoon Kids"), names(view(R.id.listChannels)))
    }
}
