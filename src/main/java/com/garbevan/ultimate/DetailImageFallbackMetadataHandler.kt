/*
 * Receives the fallback metadata and, if the detail screen still shows the same stream, loads a
 * backdrop or poster into the image view with Glide.
 */
package com.garbevan.ultimate

import android.widget.ImageView
import com.bumptech.glide.Glide

internal class DetailImageFallbackMetadataHandler(
    private val activity: MoviesActivity,
    private val detailKey: Int?,
    private val listener: DetailImageFallbackListener,
    private val view: ImageView,
) : (ExternalMetadata?) -> Unit {
    override fun invoke(metadata: ExternalMetadata?) {
        if (activity.detailMovie?.stream_id == detailKey) {
            // A blank backdrop falls back to the poster, but a null metadata or null backdrop
            // gives an empty URL and nothing is loaded.
            val imageUrl = metadata?.backdropUrl?.ifBlank { metadata.posterUrl } ?: ""
            if (imageUrl.isNotBlank()) {
                // Any exception thrown while starting the Glide request is discarded.
                runCatching {
                    Glide.with(activity)
                        .load(PanelImageUrl.urlFor(imageUrl))
                        .placeholder(R.mipmap.ic_launcher)
                        .error(R.mipmap.ic_launcher)
                        .override(420, 300)
                        .dontAnimate()
                        .into(view)
                }
            }
        }
    }
}
