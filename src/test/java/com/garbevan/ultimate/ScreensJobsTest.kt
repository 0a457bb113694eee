package com.garbevan.ultimate

import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun login() = SavedLogin.save(context)

    @Test
    fun radioPlaysASavedStationAndStarsIt() {
        // The stations as PanelConfigManager stores the panel's "radios" array; the streams are the IPTV stand-in's.
        context.getSharedPreferences("garbevan_panel", 0).edit().putString("radios_json", """[
            {"id":"r1","name":"Radio Paulista","streamUrl":"http://dns1.example/movie/user/pass/201.ts","category":"Brasil / SP","logo":"logos/r1.png"},
            {"id":"r2","title":"Rock NY","url":"http://dns1.example/movie/user/pass/202.ts","countryGroup":"EUA / Nova York"},
            {"id":"r3","name":"Fora do ar","streamUrl":"http://dns1.example/movie/user/pass/201.ts","active":false}]""").commit()
        val screen = Robolectric.buildActivity(RadioActivity::class.java).setup().get()
        val categories = screen.findViewById<ListView>(R.id.listRadioCategories)
        val grid = screen.findViewById<GridView>(R.id.gridRadioStations)
        fun names(list: android.widget.AdapterView<*>) = (0 until list.adapter.count).map { list.adapter.getItem(it).let { item -> (item as? RadioStation)?.name ?: item } }
        assertEquals(listOf("TODAS", "FAVORITAS", "SUDESTE", "INTERNACIONAIS"), names(categories))
        assertEquals(listOf("Radio Paulista", "Rock NY"), names(grid))

        grid.performItemClick(null, 0, 0)
        assertEquals("Radio Paulista", screen.findViewById<TextView>(R.id.txtRadioNowPlaying).text.toString())
        idleUntil { screen.findViewById<TextView>(R.id.txtRadioPlaybackState).text == "Tocando agora" }

        // A long press stars the station: kept in garbevan_radio and listed under FAVORITAS
        grid.onItemLongClickListener.onItemLongClick(grid, null, 1, 0)
        assertEquals("Rock NY adicionada às favoritas", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("r2"), context.getSharedPreferences("garbevan_radio", 0).getStringSet("favorite_station_ids", null))
        categories.performItemClick(null, 1, 1)
        assertEquals(listOf("Rock NY"), names(grid))
        assertEquals("1", categories.adapter.getView(1, null, categories).findViewById<TextView>(R.id.txtRadioCategoryCount).text.toString())
    }
}
