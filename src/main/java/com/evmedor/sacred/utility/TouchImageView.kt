/*
 * One constructor is for creation from code, as MediaAdapter does; the other is for inflation from
 * layout XML, which supplies attrs.
 */
package com.evmedor.sacred.utility

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Full-screen image view used by the image screens and dialogs. It is loaded like any ImageView
 * (the screens pass it to Glide as the target) and behaves as a plain ImageView.
 */
class TouchImageView : AppCompatImageView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
