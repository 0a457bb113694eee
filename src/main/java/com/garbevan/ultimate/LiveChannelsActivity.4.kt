package com.garbevan.ultimate

import android.widget.TextView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel
import com.garbevan.ultimate.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LiveChannelsActivity : GarbevanActivity() {

    lateinit var txtTitle: TextView
    private var categories: List<Category> = emptyList()
    private var categoryNames: List<String> = emptyList()
    var categoryCounts: List<Int> = emptyList()
    val categoryChannels = mutableMapOf<String, List<LiveChannel>>()
    var allChannels: List<LiveChannel> = emptyList()
    var currentChannels: List<LiveChannel> = emptyList()
    var essentialChannelsCache: List<LiveChannel> = emptyList()

    var currentCategoryId: String = "all"


    private var selectedCategory = 0
    var hasLoadedDirectAllChannels = false
    var isLoadingChannels = false
    var hotMode = false
    var kidsMode = false



    fun saveSpecialLiveCache(login: LoginData) {
        // Only kids and hot modes are cached here; normal mode uses saveCurrentLiveCache.
        if (!kidsMode && !hotMode) return

        // The three virtual categories are prepended locally when categories load, so only server
        // categories are cached.
        val cachedCategories = categories.filter { category ->
            category.category_id !in setOf("all", "virtual_favorites", "virtual_essentials")
        }
        val cacheDataToSave = LivePreloadStore.CachedLive(cachedCategories, allChannels).apply {
            prepareIndexes()
        }
        val cacheKey = liveModeCacheKey(login)
        // The memory cache and the disk cache are written under the same key.
        LivePreloadStore.cache[cacheKey] = cacheDataToSave
        ContentDiskCache.saveLive(this, cacheKey, cacheDataToSave)
    }


    fun saveCurrentLiveCache(login: LoginData, liveCategories: List<Category>) {
        // An empty channel list never overwrites an existing cache entry for this key.
        if (allChannels.isEmpty()) return
        val cacheDataToSave = LivePreloadStore.CachedLive(liveCategories, allChannels).apply {
            prepareIndexes()
        }
        val cacheKey = liveModeCacheKey(login)
        LivePreloadStore.cache[cacheKey] = cacheDataToSave
        ContentDiskCache.saveLive(this, cacheKey, cacheDataToSave)
    }


    private fun loadCategoriesFromNetwork(login: LoginData) {
        val api = runCatching { RetrofitClient.create(login.baseUrl) }.getOrNull()
        if (api == null) {
            handleLiveCatalogFailure(login.server, "Não foi possível conectar ao servidor de canais.")
            return
        }

        setLoadingState()

        api.getLiveCategories(login.username, login.password).enqueue(object : Callback<List<Category>> {
            override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                // The callback can arrive after the activity is closed; views must not be touched
                // then.
                if (isFinishing || isDestroyed) return

                // A non-2xx response, a null body and an empty list are all treated as a catalog
                // failure.
                val serverList = if (response.isSuccessful) response.body() else null
                if (serverList.isNullOrEmpty()) {
                    handleLiveCatalogFailure(login.server, "As categorias de canais estão temporariamente indisponíveis.")
                    return
                }

                // Order matters: hot mode keeps only adult categories, kids mode only kids
                // categories, and normal mode drops adult and radio categories.
                val list = serverList.filter { category ->
                    when {
                        hotMode -> ContentAudienceFilter.isPotentialAdultCategory(category.category_name)
                        kidsMode -> isKidsCategoryName(category.category_name)
                        // Categorias adultas aparecem apenas no acesso HOT; rádios ficam de fora.
                        isAdultText(category.category_name) || isRadioCategoryName(category.category_name) -> false
                        else -> true
                    }
                }
                val visibleList = ParentalCategoryPolicy.visibleServerCategories(
                    this@LiveChannelsActivity,
                    ParentalCategoryPolicy.ContentType.LIVE,
                    list
                )

                // The virtual categories occupy indexes 0 to 2, so selectedCategory 0 is "all".
                categories = listOf(
                    Category("all", "TODOS"),
                    Category("virtual_favorites", "FAVORITOS"),
                    Category("virtual_essentials", "ESSENCIAIS")
                ) + visibleList
                categoryNames = categories.map { it.category_name }
                // -1 marks a count not yet known, one slot per category including the virtual
                // ones.
                categoryCounts = MutableList(categories.size) { -1 }
                // Reset all channel state so a retry never mixes channels from a previous load.
                categoryChannels.clear()
                allChannels = emptyList()
                essentialChannelsCache = emptyList()
                currentChannels = emptyList()
                hasLoadedDirectAllChannels = false
                selectedCategory = 0
                currentCategoryId = "all"

                txtTitle.text = "CARREGANDO CANAIS"
                updateCategoryAdapter()
                updateChannelAdapter()
                isLoadingChannels = true

                loadDirectAllChannels(
                    api,
                    login.username,
                    login.password,
                    visibleList.map { it.category_id }.toSet(),
                    visibleList
                )
            }

            override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                if (isFinishing || isDestroyed) return
                handleLiveCatalogFailure(login.server, "Não foi possível carregar os canais deste servidor.")
            }
        })
    }

    private fun handleLiveCatalogFailure(server: String, detail: String) {
        if (isFinishing || isDestroyed) return
        isLoadingChannels = false
        txtTitle.text = "CANAIS INDISPONÍVEIS"
        // The alternative-server handler gets the first chance; the dialog only shows when it
        // declines.
        if (!AlternativeServerManager.handleContentFailure(this, server)) {
            showLiveLoadError(detail)
        }
    }

    private var loadErrorDialogShowing = false

    private fun showLiveLoadError(detail: String) {
        // The flag keeps repeated failures from stacking dialogs.
        if (isFinishing || isDestroyed || loadErrorDialogShowing) return
        isLoadingChannels = false
        txtTitle.text = "CANAIS INDISPONÍVEIS"
        loadErrorDialogShowing = true

        val dialog = GarbevanMessageDialog.show(
            this,
            "Conteúdo temporariamente indisponível",
            detail,
            "TENTAR NOVAMENTE",
            "VOLTAR",
            {
                loadErrorDialogShowing = false
                setLoadingState()
                loadCategories()
            },
            {
                loadErrorDialogShowing = false
                finish()
            }
        )
        // Cancelling with back behaves like VOLTAR and closes the screen.
        dialog.setOnCancelListener {
            loadErrorDialogShowing = false
            finish()
        }
        dialog.setOnDismissListener { loadErrorDialogShowing = false }
    }

    companion object {

        /**
         * Libera somente as sessões de canais já abertas de um provedor específico.
         */
        fun resetInitialOpenAfterServerSwitch(serverName: String) {
            val normalizedServer = ServerRegistry.normalizeServerName(serverName)
            // A blank name returns early instead of matching keys that end in an empty server
            // part.
            if (normalizedServer.isBlank()) return

            synchronized(openedNormalChannelSessions) {
                // Keys are compared by the text after "::"; a key without "::" is compared whole.
                openedNormalChannelSessions.removeAll { key ->
                    key.substringAfter("::") == normalizedServer
                }
            }
        }

    }

}
