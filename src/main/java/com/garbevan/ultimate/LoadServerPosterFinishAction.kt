/*
 * Tells the activity the server poster request for this stream and generation has ended, passing
 * an empty string.
 */
package com.garbevan.ultimate

internal class LoadServerPosterFinishAction(
    private val activity: MoviesActivity,
    private val streamId: Int,
    private val generation: Int,
) : () -> Unit {
    override fun invoke() {
        activity.finishServerPosterRequest(streamId, "", generation)
    }
}
