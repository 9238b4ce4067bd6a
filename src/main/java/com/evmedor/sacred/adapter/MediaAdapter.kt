/*
 * Feeds a ViewPager. Each page is a new TouchImageView that is added to the pager's container and
 * returned as the page key, and destroyItem removes that same view. Items that are not
 * ChapterOverviewImages give Glide a null model, so their pages show the error drawable.
 */
package com.evmedor.sacred.adapter

import android.content.Context
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.evmedor.sacred.R
import com.evmedor.sacred.model.ChapterOverviewImages
import com.evmedor.sacred.utility.TouchImageView

/**
 * Pages of the full-screen image viewer: one page per ChapterOverviewImages, showing its big image.
 */
class MediaAdapter(
    private val context: Context,
    private val imageList: ArrayList<Parcelable>
) : PagerAdapter() {

    override fun getCount(): Int {
        return imageList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the view itself as the key, so the match is by identity.
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = TouchImageView(context)
        // FIT_CENTER scales the whole image into the page without cropping.
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        Glide.with(context).load((imageList[position] as? ChapterOverviewImages)?.bigImage)
            .placeholder(R.drawable.ic_placeholder_image)
            .error(R.drawable.ic_error_placeholder)
            .into(imageView)
        container.addView(
            imageView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
