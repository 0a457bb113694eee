/*
 * Handles Glide load failures for a detail-screen image: when a movie was given and the activity
 * still shows the same detail entry, it asks ExternalMetadataProvider for metadata by the movie's
 * name and optional search year. A DetailImageFallbackMetadataHandler then reloads the same view.
 * Successful loads pass through untouched.
 */
package com.garbevan.ultimate

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garbevan.ultimate.network.MovieItem

internal class DetailImageFallbackListener(
    private val movie: MovieItem?,
    private val activity: MoviesActivity,
    private val detailKey: Int?,
    private val view: ImageView,
) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean,
    ): Boolean {
        val item = movie ?: return false
        // Skips the lookup if the detail screen has moved to another movie; a null detailKey
        // matches only when detailMovie or its stream_id is null.
        if (activity.detailMovie?.stream_id != detailKey) return false
        ExternalMetadataProvider.fetchMovie(
            activity,
            item.name,
            activity.initialSearchYear.takeIf { it.isNotBlank() },
            DetailImageFallbackMetadataHandler(
                activity = activity,
                detailKey = detailKey,
                listener = this,
                view = view,
            ),
        )
        // Returning false lets Glide carry on as usual, so the target still gets its error
        // drawable.
        return false
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean,
    ): Boolean = false
}
