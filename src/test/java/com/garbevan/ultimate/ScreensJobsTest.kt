/*
 * Tests the menu screens that open catalog lists: Favorites, Hot behind the parental PIN, Kids,
 * and Radio. opened clicks a button and checks the started intent's target class and boolean mode
 * extra. assertShows then builds that screen from the same intent, waits until its list shows the
 * expected names, and destroys it. A login is saved before each test so the catalogs can load.
 */
package com.garbevan.ultimate

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.garbevan.ultimate.games.KidsGamesActivity
import com.garbevan.ultimate.network.LiveChannel
import com.garbevan.ultimate.network.MovieItem
import com.garbevan.ultimate.network.SeriesItem
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class ScreensJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun login() = SavedLogin.save(context)

    /** The screen the button opens, checked for its mode extra. */
    private fun opened(screen: Activity, button: Int, target: Class<*>, mode: String): Intent {
        // The click pops the next started intent, so each call checks only the launch made by that
        // button.
        screen.findViewById<Button>(button).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(target.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra(mode, false))
        return intent
    }

    /** What the opened screen lists once its catalog has loaded from the IPTV stand-in. */
    private fun assertShows(expected: List<String>, intent: Intent) {
        // The list is picked by target class; any other class is treated as the series grid.
        val list = when (intent.component?.className) {
            LiveChannelsActivity::class.java.name -> R.id.listChannels
            MoviesActivity::class.java.name -> R.id.listMovies
            else -> R.id.gridSeries
        }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        val view = controller.get().findViewById<AbsListView>(list)
        // Items are named by their type; any other item falls back to its toString.
        fun names() = (0 until (view.adapter?.count ?: 0)).map {
            when (val item = view.adapter.getItem(it)) { is LiveChannel -> item.name; is MovieItem -> item.name; is SeriesItem -> item.name; else -> "$item" }
        }
        // Each round also moves the clock 40 ms. runCatching swallows a timeout so the next line
        // reports the names actually shown.
        runCatching { idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40)); names() == expected } }
        assertEquals(expected, names())
        // The screen is destroyed so it stops loading before the next screen opens.
        controller.pause().stop().destroy()
    }

    @Test
    fun favouritesOpenEachScreenOnItsFavourites() {
        // Favourites as the three screens save them
        context.getSharedPreferences("garbevan_live_favorites_v3", 0).edit().putBoolean("fav:id:105", true).commit()
        context.getSharedPreferences("garbevan_favorites", 0).edit().putBoolean("movie_204", true).commit()
        context.getSharedPreferences("garbevan_series_favorites", 0).edit().putBoolean("series_301", true).commit()
        val screen = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        assertShows(listOf("Sport TV"), opened(screen, R.id.btnFavLive, LiveChannelsActivity::class.java, "OPEN_FAVORITES"))
        assertShows(listOf("Matrix"), opened(screen, R.id.btnFavMovies, MoviesActivity::class.java, "OPEN_FAVORITES"))
        assertShows(listOf("Serie Exemplo"), opened(screen, R.id.btnFavSeries, SeriesStreamingActivity::class.java, "OPEN_FAVORITES"))
    }

    @Test
    fun hotOpensBehindThePinOnAdultChannelsAndMovies() {
        // The TV home (the mode HomeModeActivity saves) asks for the parental PIN before Hot ("0000" unless changed)
        context.getSharedPreferences("garbevan_device", 0).edit().putString("home_mode", "tv").commit()
        val home = Robolectric.buildActivity(UltimateHomeActivity::class.java).setup().get()
        home.findViewById<Button>(R.id.btnHot).performClick()
        fun pad(view: View): NumericPinPad? = view as? NumericPinPad ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { pad(group.getChildAt(it)) } }
        val pad = pad(ShadowDialog.getLatestDialog().window!!.decorView)!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the home's 900 ms tap guard
        pad.setValue("1234")
        pad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // A wrong PIN shows a toast and starts nothing.
        assertEquals("PIN incorreto", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(home).nextStartedActivity)
        pad.setValue("0000")
        pad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // The default "0000" opens HotActivity.
        val hot = shadowOf(home).nextStartedActivity
        assertEquals(HotActivity::class.java.name, hot.component?.className)

        val screen = Robolectric.buildActivity(HotActivity::class.java, hot).setup().get()
        val channels = opened(screen, R.id.btnHotChannels, LiveChannelsActivity::class.java, "HOT_MODE")
        // The channels are sent an empty keyword array, yet only "Hot Night" is listed.
        assertArrayEquals(arrayOf<String>(), channels.getStringArrayExtra("HOT_KEYWORDS"))
        assertShows(listOf("Hot Night"), channels)
        assertShows(listOf("Noite Quente", "Noite Privada"), opened(screen, R.id.btnHotMovies, MoviesActivity::class.java, "HOT_MODE"))
    }

    @Test
    fun kidsOpensKidsChannelsMoviesSeriesAndGames() {
        val screen = Robolectric.buildActivity(KidsActivity::class.java).setup().get()
        val channels = opened(screen, R.id.btnKidsLive, LiveChannelsActivity::class.java, "KIDS_MODE")
        // The kids channel intent carries keywords that include "cartoon".
        assertTrue("cartoon" in channels.getStringArrayExtra("KIDS_KEYWORDS")!!)
        assertShows(listOf("Cartoon Kids"), channels)
        assertShows(listOf("Toy Story"), opened(screen, R.id.btnKidsMovies, MoviesActivity::class.java, "KIDS_MODE"))
        assertShows(listOf("Peppa"), opened(screen, R.id.btnKidsSeries, SeriesStreamingActivity::class.java, "KIDS_MODE"))
        screen.findViewById<Button>(R.id.btnKidsGames).performClick()
        assertEquals(KidsGamesActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }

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
        // Two fixed entries come first, then regions taken from the stations' categories: the
        // Brazilian one lists as SUDESTE and the New York one as INTERNACIONAIS. The inactive r3
        // is left out of the grid.
        assertEquals(listOf("TODAS", "FAVORITAS", "SUDESTE", "INTERNACIONAIS"), names(categories))
        assertEquals(listOf("Radio Paulista", "Rock NY"), names(grid))

        grid.performItemClick(null, 0, 0)
        assertEquals("Radio Paulista", screen.findViewById<TextView>(R.id.txtRadioNowPlaying).text.toString())
        // The play state changes once the stream connects, so the test idles until it reads
        // "Tocando agora".
        idleUntil { screen.findViewById<TextView>(R.id.txtRadioPlaybackState).text == "Tocando agora" }

        // A long press stars the station: kept in garbevan_radio and listed under FAVORITAS
        grid.onItemLongClickListener.onItemLongClick(grid, null, 1, 0)
        assertEquals("Rock NY adicionada às favoritas", ShadowToast.getTextOfLatestToast())
        // The favourite is stored by station id, not by name.
        assertEquals(setOf("r2"), context.getSharedPreferences("garbevan_radio", 0).getStringSet("favorite_station_ids", null))
        // Choosing FAVORITAS at index 1 narrows the grid to the starred station.
        categories.performItemClick(null, 1, 1)
        assertEquals(listOf("Rock NY"), names(grid))
        // The category row's count shows one favourite.
        assertEquals("1", categories.adapter.getView(1, null, categories).findViewById<TextView>(R.id.txtRadioCategoryCount).text.toString())
    }

    @Test
    fun radioKeepsEachUsableStationOnceAndReportsAStreamThatFails() {
        // Station b differs from a only in the letter case of its URL; c uses ftp; d has a blank
        // name. Only a is listed, and its "RS" state gives the SUL category.
        context.getSharedPreferences("garbevan_panel", 0).edit().putString("radios_json", """[
            {"id":"a","name":"Radio Gaucha","streamUrl":"http://dns1.example/live/user/pass/999.ts","state":"RS"},
            {"id":"b","name":"Mesma Radio","streamUrl":"HTTP://DNS1.EXAMPLE/live/user/pass/999.ts"},
            {"id":"c","name":"Radio FTP","streamUrl":"ftp://dns1.example/radio"},
            {"id":"d","name":" ","streamUrl":"http://dns1.example/radio"}]""").commit()
        val screen = Robolectric.buildActivity(RadioActivity::class.java).setup().get()
        val grid = screen.findViewById<GridView>(R.id.gridRadioStations)
        assertEquals(listOf("Radio Gaucha"), (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as RadioStation).name })
        assertEquals(listOf("TODAS", "FAVORITAS", "SUL"), screen.findViewById<ListView>(R.id.listRadioCategories).let { list -> (0 until list.adapter.count).map { list.adapter.getItem(it) } })

        // The server doesn't serve that stream: the station is shown unavailable, with a retry
        grid.performItemClick(null, 0, 0)
        // The stream is not served, so after playback fails the station reads as unavailable.
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); screen.findViewById<TextView>(R.id.txtRadioPlaybackState).text == "Esta estação está indisponível" }
        assertEquals("Tentar novamente", screen.findViewById<Button>(R.id.btnRadioPlayPause).text.toString())
        // The retry opens the stream again
        screen.findViewById<Button>(R.id.btnRadioPlayPause).performClick()
        // Retrying starts a new connection at once, which is shown as "Conectando...".
        assertEquals("Conectando...", screen.findViewById<TextView>(R.id.txtRadioPlaybackState).text.toString())
    }
}
