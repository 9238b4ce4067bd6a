/*
 * Shows a grid of wallpaper thumbnails followed by one load-more row, all read from the
 * WallpaperVideo passed in. getItemViewType marks the index equal to the list size as the loading
 * row, and onCreateViewHolder and onBindViewHolder branch on that. Each thumbnail's height is
 * scaled from the wallpaper's own dimensions. Taps are passed to OnWallpaperClickListener, and
 * binding the last wallpaper row asks a WallpaperFragment host to update its footer. updateList
 * swaps the list and redraws everything.
 */
package com.evmedor.sacred.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evmedor.sacred.R.id as ViewIds
import app.account.WallpaperFragment
import app.facebook.auth.AppHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evmedor.sacred.R
import com.evmedor.sacred.model.Wallpaper
import com.evmedor.sacred.model.WallpaperVideo
import com.makeramen.roundedimageview.RoundedImageView

class WallpaperAdapter(
    private val context: Context,
    private val fragment: Fragment,
    private val wallpaperClickListener: OnWallpaperClickListener,
    private var wallpaperVideo: WallpaperVideo
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Receives the adapter position of the tapped row, which indexes wallpaperList.
     */
    interface OnWallpaperClickListener {
        fun onWallpaperClick(position: Int)
    }

    private val viewTypeItem = 0
    private val viewTypeLoading = 1

    // One extra row at the end holds the load-more indicator
    override fun getItemCount(): Int {
        return wallpaperVideo.wallpaperList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == wallpaperVideo.wallpaperList.size) viewTypeLoading else viewTypeItem
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            // The placeholder drawable is also shown when loading fails; images are decoded at
            // 1000 by 1000 and center-cropped.
            val requestOptions: RequestOptions = RequestOptions()
                .placeholder(R.drawable.draw_placeholder)
                .override(1000, 1000)
                .error(R.drawable.draw_placeholder)
                .centerCrop()
            // The image URL is thumbPath followed directly by the photo path, with no separator
            // added.
            Glide.with(context).load(wallpaperVideo.thumbPath + wallpaperVideo.wallpaperList[position].photo)
                .apply(requestOptions)
                .into(holder.ivWallpaper)

            val metrics = context.resources.displayMetrics
            val dpi = metrics.xdpi

            // Item height follows the wallpaper's height-to-width ratio
            val height=AppHelper.utils.pxToDp(wallpaperVideo.wallpaperList[position].height!!.toFloat() , context).toInt()
            val width=AppHelper.utils.pxToDp(wallpaperVideo.wallpaperList[position].width!!.toFloat() , context).toInt()
            // Float arithmetic, so there is no integer truncation: with xdpi 400, converted height
            // 200 and width 100, value is 800 and the image becomes 869 px tall.
            val value=dpi*height/width


            holder.ivWallpaper.layoutParams.height=value.toInt()+69
            holder.tvWallpaperTitle.text=wallpaperVideo.wallpaperList[position].title

        } else if (holder is LoadingViewHolder) {
            holder.progressBar.isIndeterminate = true
            holder.progressBar.visibility = View.VISIBLE
        }

        // Fires for the last wallpaper row, not the loading row; with an empty list the target
        // index is -1, so it never fires.
        if (fragment is WallpaperFragment && position == wallpaperVideo.wallpaperList.size - 1) {
            fragment.updateFooter()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        if (viewType == viewTypeItem) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.item_wallpaper, parent, false)
            viewHolder = ItemViewHolder(view)
        } else if (viewType == viewTypeLoading) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_loadmore_daily_devotinal_list, parent, false)
            viewHolder = LoadingViewHolder(view)
        }
        // getItemViewType only returns the two types handled above, so one branch always assigns
        // viewHolder.
        return viewHolder!!
    }

    inner class ItemViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        var ivWallpaper: RoundedImageView = view.findViewById(ViewIds.ivWallpaper)
        private val clWallpaperItem: ConstraintLayout = view.findViewById(ViewIds.clWallpaperItem)
        val tvWallpaperTitle: TextView = view.findViewById(ViewIds.tvWallpaperTitle)

        init {
            clWallpaperItem.setOnClickListener {
                wallpaperClickListener.onWallpaperClick(adapterPosition)
            }
        }

        /**
         * Looks up the same view as ivWallpaper again on every access.
         */
        val image: ImageView
            get() = itemView.findViewById(ViewIds.ivWallpaper)

    }

    fun updateList(wallpaperList: ArrayList<Wallpaper>) {
        // This changes the WallpaperVideo object passed in, so anything else holding it sees the
        // new list.
        wallpaperVideo.wallpaperList = wallpaperList
        notifyDataSetChanged()
    }

    inner class LoadingViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val progressBar: ProgressBar = view.findViewById(ViewIds.progressBar)

    }
}
