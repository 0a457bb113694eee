/*
 * Stand-in of libVLC's Media (see LibVLC.kt): the address of the stream and the options the
 * player set on it.
 */
package org.videolan.libvlc

import android.net.Uri

class Media(val libVLC: LibVLC, val uri: Uri) {
    val options = ArrayList<String>()
    var hardwareDecoding = false
        private set

    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {
        hardwareDecoding = enabled
    }

    fun addOption(option: String) {
        options += option
    }

    // The player keeps the media it was given; the caller's reference holds nothing native here.
    fun release() = Unit
}
