// Stand-in for ExoPlayer 2: only the members this app calls; opens no connection.
package com.google.android.exoplayer2.upstream

import android.content.Context

class DefaultDataSourceFactory(context: Context, userAgent: String?)
