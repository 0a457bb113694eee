package com.garbevan.ultimate

import android.widget.TextView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieItem

class MoviesActivity : GarbevanActivity(), ContentPreloadManager.CatalogListener {

    private lateinit var txtTitle: TextView

    private var serverCategories: List<Category> = emptyList()
    private var categories: List<Category> = emptyList()
    private var categoryNames: List<String> = emptyList()
    private var categoryCounts = mutableListOf<Int>()

    private var allMovies: List<MovieItem> = emptyList()
    private var audienceMoviesBySection: Map<String, List<MovieItem>> = emptyMap()
    private var moviesByCategory: Map<String, List<MovieItem>> = emptyMap()
    private var currentMovies: List<MovieItem> = emptyList()

    private var kidsMode = false
    private var hotMode = false
    private var hasMovieCategoryRestrictions = false
    private var movieCatalogResolved = false

    private fun rebuildCategories() {
        val built = mutableListOf<Category>()
        // "all" is always the first category in every mode.
        built.add(Category("all", if (kidsMode) "KIDS" else if (hotMode) "HOT +18" else "TODOS"))

        if (hotMode) {
            // Modo +18: apenas categorias visíveis do servidor que sejam
            // potencialmente adultas e tenham ao menos um filme.
            val allowedServerCategories = ParentalCategoryPolicy.visibleServerCategories(
                this,
                ParentalCategoryPolicy.ContentType.MOVIES,
                serverCategories
            )
            val serverHotCategories = allowedServerCategories
                .filter {
                    ContentAudienceFilter.isPotentialAdultCategory(it.category_name) &&
                        allMovies.any { movie -> movie.category_id == it.category_id }
                }
                .sortedBy { normalizeText(it.category_name) }
            built.addAll(serverHotCategories)
            categories = built
            categoryNames = categories.map { it.category_name }
            // One count slot per category, all -1, until updateCounts runs.
            categoryCounts = MutableList(categories.size) { -1 }
            updateCounts()
            return
        }

        if (kidsMode) {
            // Esconde categorias virtuais que ficaram vazias.
            built.addAll(kidsVirtualCategories())
            categories = built
            categoryNames = categories.map { it.category_name }
            categoryCounts = MutableList(categories.size) { -1 }
            updateCounts()
            return
        }

        // Favorites and continue-watching appear only outside kids and hot modes.
        built.add(Category("virtual_favorites", "FAVORITOS"))
        built.add(Category("virtual_continue", "CONTINUE ASSISTINDO"))
        hasMovieCategoryRestrictions = ParentalCategoryPolicy.hasRestrictions(
            this,
            ParentalCategoryPolicy.ContentType.MOVIES,
            serverCategories
        )
        val visibleServerCategories = if (hasMovieCategoryRestrictions) {
            ParentalCategoryPolicy.visibleServerCategories(
                this,
                ParentalCategoryPolicy.ContentType.MOVIES,
                serverCategories
            )
        } else {
            serverCategories
        }
        // Categorias de lançamento primeiro, depois as demais.
        built.addAll(visibleServerCategories.filter { isReleaseCategory(it.category_name) })
        built.addAll(visibleServerCategories.filter { !isReleaseCategory(it.category_name) })
        categories = built
        categoryNames = categories.map { it.category_name }
        categoryCounts = MutableList(categories.size) { -1 }
        updateCounts()
    }


    private fun moviesForCategory(category: Category): List<MovieItem> {
        val base = when (category.category_id) {
            "all" -> allMovies
            "virtual_favorites" -> favoriteMovies()
            "virtual_continue" -> continueMovies()
            "virtual_recent" -> allMovies.sortedByDescending { it.added?.toLongOrNull() ?: 0L }.take(80)
            "virtual_releases" -> {
                val releases = allMovies.filter { item ->
                    isReleaseCategory(categoryNameForMovie(item)) || normalizeText(item.name ?: "").contains("lancamento")
                }
                // If nothing looks like a release, the 80 most recently added movies are shown
                // instead.
                if (releases.isNotEmpty()) releases else allMovies.sortedByDescending { it.added?.toLongOrNull() ?: 0L }.take(80)
            }
            "kids_disney",
            "kids_cartoon",
            "kids_anime",
            "kids_desenhos",
            "kids_adventure",
            "hot_brasileirinhas",
            "hot_onlyfans",
            "hot_gay_trans",
            "hot_hetero",
            "hot_xxx" -> {
                audienceMoviesBySection[category.category_id].orEmpty()
            }
            else -> if (!kidsMode && !hotMode) {
                // Retorna direto do índice agrupado por categoria.
                moviesByCategory[category.category_id].orEmpty()
            } else {
                audienceMoviesBySection[category.category_id].orEmpty()
            }
        }

        // Per-movie checks run only when the policy has restrictions, leaving the list untouched
        // otherwise.
        val parentallyFiltered = if (hasMovieCategoryRestrictions) {
            base.filter { movie ->
                ParentalCategoryPolicy.canShowContent(
                    this,
                    ParentalCategoryPolicy.ContentType.MOVIES,
                    movie.category_id
                )
            }
        } else {
            base
        }

        return orderMoviesForCategory(category, parentallyFiltered)
    }

    private fun orderMoviesForCategory(category: Category, movies: List<MovieItem>): List<MovieItem> {
        // Release lists are reordered newest first, whatever order they arrived in.
        return if (category.category_id == "virtual_releases" || isReleaseCategory(category.category_name)) {
            MovieCategoryOrdering.newestAddedFirst(movies)
        } else {
            movies
        }
    }

    private fun rebuildMovieCategoryIndex() {
        // Índice movie.category_id -> filmes.
        val index = LinkedHashMap<String, MutableList<MovieItem>>()
        for (movie in allMovies) {
            // Movies with a null category_id are grouped under the empty key.
            val key = movie.category_id ?: ""
            index.getOrPut(key) { ArrayList() }.add(movie)
        }
        moviesByCategory = index
    }

    private fun kidsVirtualCategories(): List<Category> {
        val base = listOf(
            Category("kids_disney", "DISNEY / PIXAR"),
            Category("kids_cartoon", "DISCOVERY / CARTOONITO"),
            Category("kids_anime", "ANIMES INFANTIS"),
            Category("kids_desenhos", "DESENHOS"),
            Category("kids_adventure", "BITA / GALINHA")
        )
        // This runs moviesForCategory, which reads audienceMoviesBySection and
        // hasMovieCategoryRestrictions, so both must be current before kids categories are
        // rebuilt. The kids and hot branches return before hasMovieCategoryRestrictions is
        // reassigned, so it keeps its last value there.
        return base.filter { moviesForCategory(it).isNotEmpty() }
    }

    private fun hotVirtualCategories(): List<Category> {
        val base = listOf(
            Category("hot_brasileirinhas", "BRASILEIRINHAS"),
            Category("hot_onlyfans", "ONLYFANS / PRIVACY"),
            Category("hot_gay_trans", "GAY / TRANS"),
            Category("hot_hetero", "HETERO"),
            Category("hot_xxx", "XXX")
        )
        return base.filter { moviesForCategory(it).isNotEmpty() }
    }

    private fun buildAudienceMovieSectionIndex(movies: List<MovieItem>, categoryNameById: Map<String, String>): Map<String, List<MovieItem>> {
        if (!kidsMode && !hotMode) return emptyMap()
        if (hotMode) {
            // In hot mode only server category ids become keys, so hot_* lookups fall back to an
            // empty list through orEmpty.
            return movies
                .filter { !it.category_id.isNullOrBlank() }
                .groupBy { it.category_id ?: "" }
        }
        val rules = linkedMapOf(
            "kids_disney" to listOf("disney", "pixar", "dreamworks", "moana", "frozen", "toy story", "carros", "encanto", "lilo", "stitch"),
            "kids_cartoon" to listOf("discovery kids", "cartoonito", "nick jr", "nick junior", "cartoon", "boomerang", "nickelodeon"),
            "kids_anime" to listOf("anime", "animes", "pokemon", "digimon", "naruto", "dragon ball", "dragonball", "one piece", "boruto"),
            "kids_desenhos" to listOf("desenho", "desenhos", "animacao", "animation", "bluey", "pocoyo", "dora", "peppa", "bob esponja", "tom e jerry"),
            "kids_adventure" to listOf("mundo bita", "galinha pintadinha", "baby shark", "bob zoom", "patrulha canina", "paw patrol", "masha")
        )
        // Every kids section is seeded in rules order, so its key exists even with no match.
        val index = rules.keys.associateWith { mutableListOf<MovieItem>() }.toMutableMap()
        for (item in movies) {
            // Agrupa pelo category_id do servidor e, em seguida, pelas seções
            // cujas palavras aparecem no nome do filme ou da categoria.
            if (!item.category_id.isNullOrBlank()) {
                // Server category ids are indexed too, so the else branch in moviesForCategory
                // finds them in kids mode.
                index.getOrPut(item.category_id ?: "") { mutableListOf() }.add(item)
            }
            val categoryName = item.category_id?.let { categoryNameById[it].orEmpty() }.orEmpty()
            // The keywords are lowercase and unaccented, so matching depends on normalize
            // producing that form. A missing category name still leaves the movie name to match.
            val haystack = ContentAudienceFilter.normalize("${item.name ?: ""} $categoryName")
            for ((key, words) in rules) {
                // One movie may join several sections, for example a title matching both "disney"
                // and "animacao".
                if (words.any { haystack.contains(it) }) {
                    index[key]?.add(item)
                }
            }
        }
        // A movie can land in a section more than once, through its server id and through several
        // matching keywords. seen.add returns false on repeats, so each section keeps only the
        // first entry per movieKey.
        return index.mapValues { entry ->
            val seen = hashSetOf<String>()
            entry.value.filter { seen.add(movieKey(it)) }
        }
    }

    private fun setLoadingState() {
        // The catalog is marked unresolved while only the "all" entry is shown and the movie list
        // is empty.
        movieCatalogResolved = false
        txtTitle.text = if (kidsMode) "CARREGANDO KIDS..." else if (hotMode) "CARREGANDO HOT +18..." else "CARREGANDO FILMES..."
        categories = listOf(Category("all", if (kidsMode) "KIDS" else if (hotMode) "HOT +18" else "TODOS"))
        categoryNames = categories.map { it.category_name }
        categoryCounts = MutableList(categories.size) { -1 }
        currentMovies = emptyList()
        updateCategoryAdapter()
        updateMovieAdapter()
    }

}
