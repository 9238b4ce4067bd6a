// Stand-in for ExoPlayer 2: only the members this app calls; there are no tracks to select, so it holds nothing.
package com.google.android.exoplayer2.trackselection

class DefaultTrackSelector
