package com.garbevan.ultimate

/**
 * TMDB genre ids (genre_ids of search results) to their pt-BR names. type is "movie" or "tv";
 * another type looks in the movie list first. At most three names, comma-joined; null when none
 * is known.
 */
object TmdbGenrePolicy {
    private val MOVIE = mapOf(
        28 to "Ação", 12 to "Aventura", 16 to "Animação", 35 to "Comédia", 80 to "Crime",
        99 to "Documentário", 18 to "Drama", 10751 to "Família", 14 to "Fantasia", 36 to "História",
        27 to "Terror", 10402 to "Música", 9648 to "Mistério", 10749 to "Romance",
        878 to "Ficção científica", 10770 to "Cinema TV", 53 to "Thriller", 10752 to "Guerra", 37 to "Faroeste"
    )
    private val TV = mapOf(
        10759 to "Action & Adventure", 16 to "Animação", 35 to "Comédia", 80 to "Crime", 99 to "Documentário",
        18 to "Drama", 10751 to "Família", 10762 to "Kids", 9648 to "Mistério", 10763 to "News",
        10764 to "Reality", 10765 to "Sci-Fi & Fantasy", 10766 to "Soap", 10767 to "Talk",
        10768 to "War & Politics", 37 to "Faroeste"
    )

    fun names(type: String, ids: List<Int>): String? {
        val (first, second) = if (type == "tv") TV to MOVIE else MOVIE to TV
        return ids.mapNotNull { first[it] ?: second[it] }.distinct().take(3).joinToString(", ").ifBlank { null }
    }
}
