// Stand-in for ExoPlayer 2: only the members this app calls; the player decodes and shows nothing, it only keeps its state (prepared source, playWhenReady, stopped, released) for a test to check.
package com.google.android.exoplayer2

import android.content.Context
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

class SimpleExoPlayer internal constructor() {

    /** The source last given to prepare; null before, and again after stop(true). */
    var mediaSource: ExtractorMediaSource? = null
        private set
    var playWhenReady: Boolean = false

    fun prepare(mediaSource: ExtractorMediaSource) {
        this.mediaSource = mediaSource
    }

    /**
     * Unlike ExoPlayer, nothing plays here, so stop(false) changes no field.
     */
    fun stop(reset: Boolean) {
        if (reset) mediaSource = null
    }

    /** True once release was called. */
    var released: Boolean = false
        private set

    fun release() {
        released = true
    }
}

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context, trackSelector: DefaultTrackSelector): SimpleExoPlayer = SimpleExoPlayer()
}
