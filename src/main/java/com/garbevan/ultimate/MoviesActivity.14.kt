package com.garbevan.ultimate

import android.content.Context
import android.widget.Toast
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieItem

class MoviesActivity :
    GarbevanActivity(),
    ContentPreloadManager.CatalogListener {
    companion object

    var hotMode = false
    private var kidsMode = false

    var categories: List<Category> = emptyList()
    private var serverCategories: List<Category> = emptyList()
    private var allMovies: List<MovieItem> = emptyList()

    private var kidsKeywords: List<String> = emptyList()
    private var hotKeywords: List<String>  = emptyList()

    private data class QueuedPosterRequest(
        val movie: MovieItem,
        val generation: Int
    )

    data class LoginData(
        val server: String,
        val baseUrl: String,
        val username: String,
        val password: String
    ) {
        // The password is left out of the key, so changing only the password keeps the same key.
        // The other three fields are joined with "|".
        val cacheKey: String = "$server|$baseUrl|$username"
    }

    private fun getLoginData(): LoginData? {
        val prefs        = getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        // A missing server preference falls back to "SUPER 4K" before normalizing, so the
        // per-server keys below always have a server name to use.
        val server       = ServerRegistry.normalizeServerName(prefs.getString("server", "SUPER 4K") ?: "SUPER 4K")
        val u            = prefs.getString("${server}_user", "") ?: ""
        val p            = prefs.getString("${server}_pass", "") ?: ""
        // A saved URL takes priority over the registry URL for this server. A URL that is blank
        // after normalizing fails the check below.
        val savedBaseUrl = PanelConfigManager.normalizeUrl(prefs.getString("${server}_url", ServerRegistry.getServerUrl(this, server)).orEmpty())

        if (u.isBlank() || p.isBlank() || savedBaseUrl.isBlank()) {
            showToast("Login invalido")
            return null
        }
        return LoginData(server, savedBaseUrl, u, p)
    }

    private fun movieKey(m: com.garbevan.ultimate.network.MovieItem): String {
        val streamId = m.stream_id
        // A stream id wins when present. Otherwise the lowercased, trimmed name is used, so "
        // Duna" and "duna" give the same key.
        return if (streamId != null) "id:$streamId" else "name:${m.name.orEmpty().lowercase().trim()}"
    }

    /**
     * Only the listed Portuguese accents are folded, so "Lançamentos" becomes "lancamentos", while
     * other accented letters pass through unchanged.
     */
    fun normalizeText(value: String): String =
        value.lowercase()
            .replace("ç","c")
            .replace("ã","a")
            .replace("á","a").replace("à","a").replace("â","a")
            .replace("é","e").replace("ê","e")
            .replace("í","i")
            .replace("ó","o").replace("ô","o").replace("õ","o")
            .replace("ú","u")

    fun isAdultText(value: String): Boolean = ContentAudienceFilter.isExplicitAdult(value)

    private fun applyKidsFilterIfNeeded() {
        if (!kidsMode) return
        // If several categories share an id, the last one wins.
        val catById = serverCategories.associate { it.category_id to it.category_name }
        allMovies = allMovies.filter { m ->
            val catName = catById[m.category_id].orEmpty()
            isKidsContent(m.name.orEmpty(), catName, m.rating)
        }
        // This must run after the movie filter. A category survives if a remaining movie uses it,
        // or if its name alone looks like kids content.
        val usedIds = allMovies.mapNotNull { it.category_id }.toSet()
        serverCategories = serverCategories.filter { cat ->
            cat.category_id in usedIds || isKidsContent("", cat.category_name)
        }
    }

    private fun applyHotFilterIfNeeded() {
        if (!hotMode) return
        val catById = serverCategories.associate { it.category_id to it.category_name }
        allMovies = allMovies.filter { m ->
            val catName = catById[m.category_id].orEmpty()
            val combined = "${m.name.orEmpty()} $catName"
            ContentAudienceFilter.isHotContent(m.name.orEmpty(), catName) && matchesHotKeywords(combined)
        }
        val usedIds = allMovies.mapNotNull { it.category_id }.toSet()
        serverCategories = serverCategories.filter { cat ->
            cat.category_id in usedIds || ContentAudienceFilter.isPotentialAdultCategory(cat.category_name)
        }
    }

    private fun matchesHotKeywords(value: String): Boolean {
        // An empty keyword list places no restriction. Keywords are matched against normalized
        // text, so only lowercase, unaccented keywords can match.
        if (hotKeywords.isEmpty()) return true
        val n = normalizeText(value)
        return hotKeywords.any { n.contains(it) }
    }

    private fun isKidsContent(title: String, categoryName: String?, rating: String? = null): Boolean =
        ContentAudienceFilter.isKidsContent(title, categoryName, rating, kidsKeywords)

    private fun matchesKidsKeywords(title: String, catName: String): Boolean {
        if (kidsKeywords.isEmpty()) return true
        val combined = normalizeText("$title $catName")
        return kidsKeywords.any { keyword -> combined.contains(keyword) }
    }

    // Server categories first, then the displayed categories; a match there is used even without a name.
    private fun categoryNameForMovie(movie: MovieItem): String {
        return CategoryDisplayText.repair(
            serverCategories.firstOrNull { it.category_id == movie.category_id }?.category_name
                ?: categories.firstOrNull { it.category_id == movie.category_id }
                    .let { if (it != null) it.category_name else "Sem categoria" }
        )
    }

    private fun isRecentCategory(name: String): Boolean {
        val n = normalizeText(name)
        return n.contains("recem") || n.contains("recent")
    }

    private fun isReleaseCategory(name: String): Boolean {
        val n = normalizeText(name)
        return n.contains("lancamento") || n.contains("lancamentos")
    }

    /**
     * This returns the first standalone year from 1900 to 2099, so "Duna (2021)" gives "2021". It
     * returns "" when there is none.
     */
    private fun extractYear(value: String): String = Regex("\\b(19[0-9]{2}|20[0-9]{2})\\b").find(value)?.value ?: ""

    private fun showToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    /**
     * The result is truncated, so 10 dp at a density of 2.625 gives 26 px.
     */
    private fun dpToPx(dp: Int) = (dp * resources.displayMetrics.density).toInt()
    private fun startAllCategoryPosterWarmup() = Unit
    private fun warmVisibleMoviePosters() = Unit
}
