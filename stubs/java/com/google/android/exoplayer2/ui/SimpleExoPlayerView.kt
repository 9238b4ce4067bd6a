// Stand-in for ExoPlayer 2 UI: only the members this app calls; a FrameLayout that holds its player and renders nothing.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.SimpleExoPlayer

class SimpleExoPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Only stored; no surface or controls attach.
     */
    var player: SimpleExoPlayer? = null
}
