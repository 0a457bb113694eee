package com.garbevan.ultimate

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieItem

class MoviesActivity : GarbevanActivity(), ContentPreloadManager.CatalogListener {

    private lateinit var listCategories: ListView
    private lateinit var listMovies: GridView
    private lateinit var btnFavoriteMovie: Button

    private var categories: List<Category> = emptyList()
    private var categoryNames: List<String> = emptyList()
    private var categoryCounts: MutableList<Int> = mutableListOf()
    private var allMovies: List<MovieItem> = emptyList()
    private var currentMovies: List<MovieItem> = emptyList()

    private var selectedCategory = 0
    private var selectedMovie = -1
    private var kidsMode = false
    private var hotMode = false
    private var detailMovie: MovieItem? = null

    private var categoryAdapter: CategoryAdapter? = null
    private var movieAdapter: MovieAdapter? = null


    private fun toggleFavoriteMovie() {
        val movie = detailMovie ?: return
        val favKey = favoriteMovieKey(movie)
        val prefs = getSharedPreferences("garbevan_favorites", Context.MODE_PRIVATE)
        val wasFavorite = prefs.getBoolean(favKey, false)
        prefs.edit().putBoolean(favKey, !wasFavorite).apply()

        updateFavoriteButton(movie)
        updateFavoriteCategoryCount()
        updateCategoryAdapter()

        val virtualCategoryId = categories.getOrNull(selectedCategory)?.category_id
        // Inside the favorites category the list is re-filtered so an unfavorited movie
        // disappears. Elsewhere only the rows are redrawn.
        if (virtualCategoryId == "virtual_favorites") applyCurrentFilter() else movieAdapter?.notifyDataSetChanged()
    }

    private fun toggleFavoriteMovieAt(position: Int) {
        if (position !in currentMovies.indices) return
        toggleFavoriteMovie(currentMovies[position])
    }

    private fun toggleFavoriteMovie(movie: MovieItem) {
        val favKey = favoriteMovieKey(movie)
        val prefs = getSharedPreferences("garbevan_favorites", Context.MODE_PRIVATE)
        val wasFavorite = prefs.getBoolean(favKey, false)
        prefs.edit().putBoolean(favKey, !wasFavorite).apply()

        // The detail button is refreshed only when the toggled movie is the one shown in detail.
        if (detailMovie?.let { favoriteMovieKey(it) } == favKey) {
            updateFavoriteButton(movie)
        }
        updateFavoriteCategoryCount()
        updateCategoryAdapter()
        val virtualCategoryId = categories.getOrNull(selectedCategory)?.category_id
        if (virtualCategoryId == "virtual_favorites") applyCurrentFilter() else movieAdapter?.notifyDataSetChanged()
        Toast.makeText(this, if (wasFavorite) "Removido dos favoritos" else "Salvo nos favoritos", Toast.LENGTH_SHORT).show()
    }

    private fun updateFavoriteButton(movie: MovieItem) {
        val isFavorite = getSharedPreferences("garbevan_favorites", Context.MODE_PRIVATE).getBoolean(favoriteMovieKey(movie), false)
        btnFavoriteMovie.text = if (isFavorite) "Salvo" else "Favoritar"
        btnFavoriteMovie.isSelected = false
        styleMovieDetailButton(btnFavoriteMovie)
    }

    private fun updateFavoriteCategoryCount() {
        val index = categories.indexOfFirst { it.category_id == "virtual_favorites" }
        // categoryCounts may not yet line up with categories, so out-of-range indexes are skipped.
        if (index >= 0 && index < categoryCounts.size) {
            categoryCounts[index] = favoriteMovies().size
        }
    }

    private fun favoriteMovieKey(movie: MovieItem): String {
        // Movies without a stream_id are keyed by lowercased, trimmed name, so " Tropa " and
        // "tropa" share one entry, as do all unnamed ones.
        return movie.stream_id?.let { "movie_$it" } ?: "movie_${(movie.name ?: "").lowercase().trim()}"
    }

    private fun continueMovieKey(movie: MovieItem): String {
        // Same key format as favorites, but stored in the separate continue-watching preferences
        // file.
        return movie.stream_id?.let { "movie_$it" } ?: "movie_${(movie.name ?: "").lowercase().trim()}"
    }

    private fun favoriteMovies(): List<MovieItem> {
        val favoriteKeys = favoriteMovieKeys()
        if (favoriteKeys.isEmpty()) return emptyList()
        return allMovies.filter { favoriteMovieKey(it) in favoriteKeys }
    }

    private fun favoriteMovieKeys(): Set<String> {
        // Toggling leaves false entries behind, and only true values count as favorites.
        return getSharedPreferences("garbevan_favorites", Context.MODE_PRIVATE).all
            .filterValues { it == true }
            .keys
    }

    private fun continueMovies(): List<MovieItem> {
        val prefs = continuePrefs().all
        if (prefs.isEmpty()) return emptyList()
        return allMovies
            .filter { continueMovieKey(it) in prefs.keys }
            .sortedByDescending { continueTimestamp(it) }
    }

    private fun continuePrefs() = getSharedPreferences("garbevan_continue_movies", Context.MODE_PRIVATE)

    // Stored value format: "<timestamp>|<position>"
    private fun continueTimestamp(movie: MovieItem): Long {
        val value = continuePrefs().getString(continueMovieKey(movie), null) ?: return 0L
        // A missing or unparsable timestamp is 0, which sorts the movie last in continueMovies().
        return value.substringBefore("|").toLongOrNull() ?: 0L
    }

    private fun continuePosition(movie: MovieItem): Long {
        val value = continuePrefs().getString(continueMovieKey(movie), null) ?: return 0L
        // A value with no "|" yields "0", and an unparsable position reads as 0.
        return value.substringAfter("|", "0").toLongOrNull() ?: 0L
    }

    private fun markContinueMovie(movie: MovieItem) {
        // Keeps the stored position and only refreshes the timestamp, moving the movie to the
        // front of the continue list.
        val position = continuePosition(movie)
        continuePrefs().edit()
            .putString(continueMovieKey(movie), "${System.currentTimeMillis()}|$position")
            .apply()
        updateCounts()
        categoryAdapter?.notifyDataSetChanged()
    }

    private fun resetContinueMovie(movie: MovieItem) {
        // The entry stays, so the movie remains in the continue list, but with position 0.
        continuePrefs().edit()
            .putString(continueMovieKey(movie), "${System.currentTimeMillis()}|0")
            .apply()
    }

    private fun showWatchOptions(movie: MovieItem) {
        val saved = continuePosition(movie)
        // The choice dialog appears only when the saved position exceeds 10_000; otherwise
        // playback starts from the beginning.
        if (saved > 10_000L) {
            AlertDialog.Builder(this)
                .setTitle(movie.name ?: "Filme")
                .setItems(arrayOf("Comecar do inicio", "Continuar assistindo")) { _, which ->
                    playMovie(movie, resumeFromSaved = which == 1)
                }
                .show()
        } else {
            playMovie(movie, resumeFromSaved = false)
        }
    }

    private fun playMovie(movie: MovieItem, resumeFromSaved: Boolean) {
        val login = getLoginData() ?: return
        val id = movie.stream_id
        if (id == null || id <= 0) {
            GarbevanMessageDialog.show(this, "Conteudo temporariamente indisponivel", "Este filme nao possui um identificador valido.")
            return
        }
        // Allows only 1 to 8 alphanumerics, so no "/" or "." can reach the URL path. " MKV "
        // becomes "MKV", and null or "m.4v" becomes "mp4".
        val ext = movie.container_extension?.trim()?.takeIf { it.matches(Regex("[A-Za-z0-9]{1,8}")) } ?: "mp4"
        val url = "${login.baseUrl}/movie/${login.username}/${login.password}/$id.$ext"
        // markContinueMovie preserves the saved position, so the read below still returns it. For
        // example, "123|45000" gives startAt 45000.
        if (resumeFromSaved) markContinueMovie(movie) else resetContinueMovie(movie)
        val startAt = if (resumeFromSaved) continuePosition(movie) else 0L
        val intent = Intent(this, PlayerActivity::class.java)
            .putExtra("stream_url", url)
            .putExtra("continue_key", continueMovieKey(movie))
            .putExtra("garbevan_failure_module", "movies")
            .putExtra("garbevan_failure_content_id", continueMovieKey(movie))
            .putExtra("resume_position", startAt)
            .putExtra("hide_back", true)
        // The retry callback replays with the same resume choice.
        SafeContentLauncher.openPlayer(this, intent, "movies") { playMovie(movie, resumeFromSaved) }
    }

    private fun showAudioSubtitleOptions() {
        AlertDialog.Builder(this)
            .setTitle("Audio e legenda")
            .setItems(arrayOf("Audio original", "Legenda desligada", "Legenda automatica quando disponivel")) { _, which ->
                showToast(when (which) { 0 -> "Audio original selecionado"; 1 -> "Legenda desligada"; else -> "Legenda automatica preparada" })
            }
            .show()
    }

    private fun updateCategoryAdapter() {
        var focusedPosition = listCategories.selectedItemPosition
        // The highlighted row is kept only while the list truly has non-touch focus on a valid
        // row. Otherwise it falls back to the active category.
        if (!listCategories.hasFocus() || listCategories.isInTouchMode || focusedPosition !in categoryNames.indices) {
            focusedPosition = selectedCategory
        }
        if (categoryAdapter == null) {
            // toList() hands the adapter a copy, so later count changes reach it only through
            // updateData.
            categoryAdapter = CategoryAdapter(this, categoryNames, categoryCounts.toList())
            listCategories.adapter = categoryAdapter
            if (focusedPosition in categoryNames.indices) listCategories.setSelection(focusedPosition)
        } else {
            categoryAdapter?.updateData(categoryNames, categoryCounts.toList())
        }
        categoryAdapter?.setSelectedPosition(focusedPosition, listCategories)
        categoryAdapter?.setActivePosition(selectedCategory, listCategories)
    }

    private fun updateMovieAdapter() {
        if (movieAdapter == null) {
            movieAdapter = MovieAdapter(
                this,
                currentMovies,
                { listCategories.requestFocus() },
                kidsMode,
                hotMode,
                { position, _ -> showWatchOptions(currentMovies[position]) }
            )
            listMovies.adapter = movieAdapter
        } else {
            movieAdapter?.updateData(currentMovies)
        }
        movieAdapter?.setSelectedPosition(selectedMovie, listMovies)
        // Posted so the selection is reapplied after the grid handles the new data.
        listMovies.post { movieAdapter?.refreshVisibleSelection(listMovies) }
    }

}
