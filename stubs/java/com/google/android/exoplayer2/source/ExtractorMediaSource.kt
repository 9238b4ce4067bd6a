// Stand-in for ExoPlayer 2: only the members this app calls; a media source is just the address it was made for.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

class ExtractorMediaSource private constructor(val uri: Uri) {

    class Factory(private val dataSourceFactory: DefaultDataSourceFactory) {
        /**
         * The data source factory goes unused here.
         */
        fun createMediaSource(uri: Uri): ExtractorMediaSource = ExtractorMediaSource(uri)
    }
}
