/*
 * Adapts the metadata callback to MoviesActivity, forwarding the possibly null metadata with this
 * card's generation, stream id and onMissing hook.
 */
package com.garbevan.ultimate

internal class LoadExternalPosterForCardCallback(
    private val activity: MoviesActivity,
    private val generation: Int,
    private val streamId: Int,
    private val onMissing: (() -> Unit)?,
) : (ExternalMetadata?) -> Unit {
    override fun invoke(metadata: ExternalMetadata?) {
        activity.loadExternalPosterForCardFinish(generation, streamId, onMissing, metadata)
    }
}
