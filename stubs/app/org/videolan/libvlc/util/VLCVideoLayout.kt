/*
 * Stand-in of libVLC's video layout (see ../LibVLC.kt): the frame the video is drawn into; the
 * stand-in player draws nothing.
 */
package org.videolan.libvlc.util

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class VLCVideoLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
