package com.garbevan.ultimate

import android.widget.TextView
import android.widget.Toast
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel
import java.text.Normalizer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LiveChannelsActivity : GarbevanActivity() {

    companion object {
        private const val FAVORITES_PREFS = "garbevan_live_favorites_v3"
        private const val VIRTUAL_FAVORITES_ID = "virtual_favorites"
    }

    lateinit var txtTitle: TextView

    private lateinit var categories: List<Category>
    private lateinit var categoryNames: List<String>
    lateinit var categoryCounts: MutableList<Int>
    lateinit var categoryChannels: MutableMap<String, List<LiveChannel>>
    lateinit var allChannels: List<LiveChannel>
    private lateinit var normalVisibleChannels: List<LiveChannel>
    lateinit var currentChannels: List<LiveChannel>

    private var selectedCategory = 0
    private var selectedChannel = 0
    lateinit var essentialChannelsCache: List<LiveChannel>
    private val liveIndexExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    var currentCategoryId: String? = null

    var favoritesOnlyMode = false
    var hotMode = false
    var kidsMode = false

    private lateinit var kidsKeywords: List<String>
    private lateinit var hotKeywords: List<String>
    fun refreshNormalVisibleChannels() {
        if (kidsMode || hotMode) {
            normalVisibleChannels = allChannels
            return
        }

        // The first three categories are skipped; their count slots (index 1 favorites, index 2
        // essentials) are filled separately. Only a category that passes the parental policy lets
        // its channels through.
        val allowedNormalCategories = categories
            .drop(3)
            .filter { category ->
                ParentalCategoryPolicy.canShowContent(this, ParentalCategoryPolicy.ContentType.LIVE, category.category_id)
            }
            .map(Category::category_id)
            .toHashSet()

        normalVisibleChannels = allChannels.filter { channel ->
            val categoryId = channel.category_id
            // A channel with a null or blank category has no category to check, so it is always
            // kept.
            categoryId.isNullOrBlank() || categoryId in allowedNormalCategories
        }

        // The cache is emptied because it was built from the previous visible list; it stays empty
        // until the next index run completes.
        essentialChannelsCache = emptyList()
    }

    private var essentialIndexGeneration = 0

    fun scheduleEssentialChannelsIndex() {
        // Essentials are indexed off the main thread; results from an older
        // generation are discarded when they arrive.
        if (kidsMode || hotMode || favoritesOnlyMode || categoryCounts.size <= 2) return

        // The list is captured here, so the background filter works on a fixed list even if
        // normalVisibleChannels is replaced meanwhile.
        val source = normalVisibleChannels
        // Each call bumps the generation, so only the latest run's result is applied.
        val generation = ++essentialIndexGeneration

        liveIndexExecutor.execute {
            val essentials = source.filter { channel ->
                isEssentialChannel(channel.name.orEmpty())
            }

            runOnUiThread {
                // The result is dropped if a newer run was started or the activity is going away.
                if (
                    generation != essentialIndexGeneration ||
                    isFinishing ||
                    isDestroyed
                ) {
                    return@runOnUiThread
                }

                essentialChannelsCache = essentials

                // The size is checked again because categoryCounts may have been rebuilt smaller
                // while filtering ran.
                if (categoryCounts.size > 2) {
                    categoryCounts[2] = essentials.size
                    updateCategoryAdapter()
                }

                if (currentCategoryId == "virtual_essentials") {
                    scheduleChannelSearch()
                }
            }
        }
    }

    private fun isEssentialChannel(name: String): Boolean {
        return LiveEssentialFilter.matches(name)
    }

    private fun normalizeSearchText(text: String): String {
        return text.lowercase()
            .replace("\u00c3\u0192\u00c2\u00a7", "c")
            .replace("\u00c3\u00a7", "c")
            .replace("\u00e7", "c")
            .replace("\u00c3\u00a3", "a")
            .replace("\u00e3", "a")
            .replace("\u00c3\u00a1", "a")
            .replace("\u00e1", "a")
            .replace("\u00c3\u00a0", "a")
            .replace("\u00e0", "a")
            .replace("\u00c3\u00a2", "a")
            .replace("\u00e2", "a")
            .replace("\u00c3\u00a9", "e")
            .replace("\u00e9", "e")
            .replace("\u00c3\u00aa", "e")
            .replace("\u00ea", "e")
            .replace("\u00c3\u00ad", "i")
            .replace("\u00ed", "i")
            .replace("\u00c3\u00b3", "o")
            .replace("\u00f3", "o")
            .replace("\u00c3\u00b4", "o")
            .replace("\u00f4", "o")
            .replace("\u00c3\u00b5", "o")
            .replace("\u00f5", "o")
            .replace("\u00c3\u00ba", "u")
            .replace("\u00fa", "u")
    }

    private fun favoriteChannelKeys(): Set<String> {
        return getSharedPreferences(FAVORITES_PREFS, MODE_PRIVATE)
            .all
            .filterValues { it == true }
            .keys
            .mapNotNull { key ->
                key.removePrefix("fav:").takeIf { key.startsWith("fav:") }
            }
            .toSet()
    }

    private fun toggleFavoriteChannel(position: Int) {
        if (position !in currentChannels.indices) return
        toggleFavoriteChannel(currentChannels[position])
    }

    private fun toggleFavoriteChannel(channel: LiveChannel) {
        val key = channelKey(channel)
        val prefs = getSharedPreferences(FAVORITES_PREFS, MODE_PRIVATE)
        // The stored value is the current state: true means this toggle removes the favorite.
        val removing = prefs.getBoolean("fav:$key", false)

        prefs.edit()
            .putBoolean("fav:$key", !removing)
            .apply()

        refreshFavoriteCategory()
        Toast.makeText(this, if (removing) "Removido dos favoritos" else "Salvo nos favoritos", Toast.LENGTH_SHORT).show()
    }

    private fun refreshFavoriteCategory() {
        if (categoryCounts.size > 1) {
            categoryCounts[1] = favoriteChannels().size
        }

        updateCategoryAdapter()
        applyCurrentChannelFilter()
    }

    private fun showToast(message: String) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show()
    }

    fun applyKidsChannelFilterIfNeeded() {
        if (!kidsMode) return
        val categoryNameById = categories.associate { it.category_id to it.category_name }

        allChannels = allChannels.filter { channel ->
            val channelName = channel.name.orEmpty()
            val categoryName = categoryNameById[channel.category_id].orEmpty()
            // Keyword matching uses the normalized text, while isKidsContent gets the raw names.
            val text = normalizeKidsText("$channelName $categoryName")
            val isKids = ContentAudienceFilter.isKidsContent(
                name = channelName,
                categoryName = categoryName,
                kidsKeywords = kidsKeywords,
                strictOnly = true
            )

            // An empty keyword list leaves isKidsContent as the only test.
            isKids && (kidsKeywords.isEmpty() || kidsKeywords.any { text.contains(it) } || ContentAudienceFilter.isAnime(text))
        }

        txtTitle.text = "CANAIS KIDS"
    }

    fun applyHotChannelFilterIfNeeded() {
        if (!hotMode) return
        val categoryNameById = categories.associate { it.category_id to it.category_name }

        // allChannels is replaced, so later filters and counts see only hot channels.
        allChannels = allChannels.filter { channel ->
            val channelName = channel.name.orEmpty()
            val categoryName = categoryNameById[channel.category_id].orEmpty()
            val text = "$channelName $categoryName"
            ContentAudienceFilter.isHotContent(channelName, categoryName) && matchesHotKeywords(text)
        }

        txtTitle.text = "CANAIS HOT +18"
    }

    fun rebuildSpecialCategoriesIfNeeded(sourceCategories: List<Category>) {
        if (!kidsMode && !hotMode) return

        val channelsByCategoryId = allChannels
            .groupBy { it.category_id.orEmpty() }

        val availableCategories = ParentalCategoryPolicy
            .visibleServerCategories(this, ParentalCategoryPolicy.ContentType.LIVE, sourceCategories)
            .filter { category ->
                category.category_id in channelsByCategoryId &&
                    (!kidsMode || isKidsCategoryName(category.category_name))
            }
            .sortedBy { normalizeKidsText(it.category_name) }

        val title = if (kidsMode) "KIDS" else "HOT +18"
        categories = listOf(Category("all", title)) + availableCategories
        categoryNames = categories.map { it.category_name }
        categoryCounts = MutableList(categories.size) { 0 }
        // Slot 0 is the synthetic "all" entry, so each real category's count goes at index + 1.
        categoryCounts[0] = allChannels.size

        availableCategories.forEachIndexed { index, category ->
            categoryCounts[index + 1] =
                channelsByCategoryId[category.category_id]
                    .orEmpty()
                    .size
        }

        categoryChannels.clear()
        availableCategories.forEach { category ->
            categoryChannels[category.category_id] =
                channelsByCategoryId[category.category_id]
                    .orEmpty()
        }
    }

    fun applyFavoritesOnlyIfNeeded() {
        if (!favoritesOnlyMode) return

        val favorites = favoriteChannels()
        categories = listOf(Category(VIRTUAL_FAVORITES_ID, "FAVORITOS"))
        categoryNames = listOf("FAVORITOS")
        categoryCounts = mutableListOf(favorites.size)
        categoryChannels.clear()
        categoryChannels[VIRTUAL_FAVORITES_ID] = favorites
        selectedCategory = 0
        currentCategoryId = VIRTUAL_FAVORITES_ID
        // -1 marks no selection when there are no favorites.
        selectedChannel = if (favorites.isEmpty()) -1 else 0
        currentChannels = favorites
        txtTitle.text = "FAVORITOS"
    }

    fun isKidsCategoryName(name: String?): Boolean {
        return ContentAudienceFilter.isKidsContent(
            name = "",
            categoryName = name.orEmpty(),
            kidsKeywords = kidsKeywords,
            strictOnly = true
        )
    }

    private fun isRadioCategoryName(name: String?): Boolean {
        // NFD splits accented letters and the \p{Mn} pass strips the marks: "Rádios FM" becomes
        // "radios fm".
        val text = Normalizer.normalize(name.orEmpty(), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase()
        val words = text.split(Regex("[^a-z0-9]+"))

        // Whole words only: "radios" matches, "radioactive" does not.
        return words.any { it == "radio" || it == "radios" }
    }

    private fun matchesHotKeywords(text: String): Boolean {
        // An empty keyword list accepts every channel.
        if (hotKeywords.isEmpty()) return true
        val normalized = normalizeKidsText(text)
        return hotKeywords.any { normalized.contains(it) }
    }

}
