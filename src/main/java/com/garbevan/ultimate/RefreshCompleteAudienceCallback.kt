/*
 * Receives the category list for a live audience refresh. It keeps the categories matching the
 * activity's hot or kids mode that the parental policy also allows, then asks the activity to load
 * their channels. Any failure is ignored.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.XtreamApi

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class RefreshCompleteAudienceCallback(
    private val generation: Int,
    private val activity: LiveChannelsActivity,
    private val api: XtreamApi,
    private val login: LiveChannelsActivity.LoginData
) : Callback<List<Category>> {
    override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
        // Ignore responses from an outdated load or for an activity that is going away
        if (generation != activity.audienceCategoryLoadGeneration || activity.isFinishing || activity.isDestroyed || !response.isSuccessful) return
        val allowed = ParentalCategoryPolicy.visibleServerCategories(
            activity,
            ParentalCategoryPolicy.ContentType.LIVE,
            response.body().orEmpty().filter { category ->
                if (activity.hotMode) ContentAudienceFilter.isPotentialAdultCategory(category.category_name)
                else activity.isKidsCategoryName(category.category_name)
            }
        )
        activity.loadCompleteAudienceChannelsByCategory(api, login.username, login.password, allowed, activity.allChannels, generation)
    }

    override fun onFailure(call: Call<List<Category>>, t: Throwable) = Unit
}
