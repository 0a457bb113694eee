/*
 * Stand-in of the libVLC engine (org.videolan.libvlc, served as libvlc-all): the served AAR carries
 * only Android native engines, and its LibVLC calls System.exit when they don't load. This plain
 * stand-in keeps only what VlcPlayerActivity calls; MediaPlayer does the renderer's part.
 */
package org.videolan.libvlc

import android.content.Context

class LibVLC(val context: Context, val options: List<String>?) {
    var released = false
        private set

    fun release() {
        released = true
    }
}
