/*
 * Shows videos stored inside a WallpaperVideo as a paged list, with a trailing progress row.
 * Binding a row loads its thumbnail with Glide, fills the title, date and total duration, and
 * picks a filled or outlined bookmark icon. Binding the last video while the host is a
 * VideoListFragment calls loadMoreVideos. Each row has three click targets that report the row's
 * position to OnVideoClickListener. updateList writes the new list into the shared WallpaperVideo
 * rather than replacing that object.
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
import com.bumptech.glide.Glide
import com.evmedor.sacred.R
import com.evmedor.sacred.model.Video
import com.evmedor.sacred.model.WallpaperVideo
import app.account.VideoListFragment
import app.facebook.auth.AppHelper
import app.facebook.auth.emptyIfNull
import com.makeramen.roundedimageview.RoundedImageView

class VideoAdapter(
    private val context: Context,
    private val fragment: Fragment,
    private val videoClickListener: OnVideoClickListener,
    private var wallpaperVideo: WallpaperVideo,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids. Only the position equal to videoList.size is the loading row.
     */
    private val viewTypeItem = 0
    private val viewTypeLoading = 1

    override fun getItemCount(): Int {
        // For example, 5 videos give 6 rows, with position 5 as the progress row. An empty list
        // still shows the progress row.
        return wallpaperVideo.videoList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == wallpaperVideo.videoList.size) viewTypeLoading else viewTypeItem
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {

            // The URL is thumbPath and photo joined directly, with no separator added. The
            // placeholder covers both loading and failure, and the image is decoded at 1000x1000
            // and then center-cropped. into() also replaces any earlier request on the recycled
            // ImageView, so a stale thumbnail does not land in a reused row.
            Glide.with(context)
                .load(wallpaperVideo.thumbPath + wallpaperVideo.videoList[position].photo)
                .placeholder(R.drawable.draw_placeholder)
                .override(1000, 1000)
                .error(R.drawable.draw_placeholder)
                .centerCrop()
                .into(holder.ivVideo)

            holder.tvVideoTitle.text = wallpaperVideo.videoList[position].title
            // This uses a date-only pattern, unlike the time-inclusive one in the other adapters.
            holder.tvVideoTime.text = AppHelper.utils.formatDate(
                "yyyy-MM-dd HH:mm:ss",
                "MMM,dd yyyy",
                wallpaperVideo.videoList[position].videoTime.emptyIfNull()
            )
            holder.tvTotalVideoTime.text = wallpaperVideo.videoList[position].totalTime
            // Any value other than true shows the outlined icon.
            if (wallpaperVideo.videoList[position].bookmark == true) {
                holder.ivBookmarkVideo.setImageResource(R.drawable.ic_bookmark_black_fill)
            } else {
                holder.ivBookmarkVideo.setImageResource(R.drawable.ic_bookmark_border_black)
            }


        } else if (holder is LoadingViewHolder) {
            holder.progressBar.isIndeterminate = true
            // Visibility is set on every bind, so the bar shows again whenever this row is bound.
            holder.progressBar.visibility = View.VISIBLE

        }

        // Reaching the last video asks the fragment to load the next page
        if (fragment is VideoListFragment) {
            // This fires on every bind of the last video. With an empty list, size - 1 is -1, so
            // nothing loads from this path.
            if (position == (wallpaperVideo.videoList.size - 1)) {
                fragment.loadMoreVideos()
            }
        }

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        // An unknown viewType leaves this null, and the !! at the return then throws
        // NullPointerException.
        var viewHolder: RecyclerView.ViewHolder? = null
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == viewTypeItem)
            viewHolder =
                ItemViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.item_videos, parent, false)
                )
        else if (viewType == viewTypeLoading)
            viewHolder =
                LoadingViewHolder(
                    inflater.inflate(
                        R.layout.layout_loadmore_daily_devotinal_list,
                        parent,
                        false
                    )
                )
        return viewHolder!!
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Private because it is used only to receive row taps.
         */
        private val clVideos: ConstraintLayout = view.findViewById(R.id.clVideos)
        val ivVideo: RoundedImageView = view.findViewById(R.id.ivVideo)
        val ivPlay: ImageView = view.findViewById(R.id.ivPlay)
        val ivMore: ImageView = view.findViewById(R.id.ivMore)
        val ivBookmarkVideo: ImageView = view.findViewById(R.id.ivBookmarkVideo)
        val tvTotalVideoTime: TextView = view.findViewById(R.id.tvTotalVideoTime)
        val tvVideoTitle: TextView = view.findViewById(R.id.tvVideoTitle)
        val tvVideoTime: TextView = view.findViewById(R.id.tvVideoTime)

        init {
            clVideos.setOnClickListener {
                videoClickListener.onVideoClick(adapterPosition)
            }

            ivMore.setOnClickListener {
                // ivMore is passed as the anchor so the listener can position a menu against it.
                videoClickListener.onMoreClick(adapterPosition, ivMore)
            }

            ivBookmarkVideo.setOnClickListener {
                videoClickListener.onBookmarkClick(adapterPosition)
            }
        }
    }

    class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
    }


    fun updateList(videoList: ArrayList<Video>) {
        // This changes the WallpaperVideo object passed into the constructor, so any other holder
        // of that same object also sees the new list.
        this.wallpaperVideo.videoList = videoList
        notifyDataSetChanged()
    }

    /**
     * Every callback gets adapterPosition, which can be NO_POSITION (-1) while a row is being
     * removed.
     */
    interface OnVideoClickListener {
        fun onVideoClick(position: Int)
        fun onMoreClick(position: Int, anchor: View)
        fun onBookmarkClick(position: Int)
    }
}
