/*
 * Shows bookmarked wallpapers in a RecyclerView, one row per entry of bookmarkList, with its
 * title, a Glide-loaded photo and a reformatted bookmark date. The item count equals the list
 * size. Binding the final row calls maybeLoadNextPage when the host is a
 * BookmarkWallpaperFragment, which is how further pages are requested. Icon taps send the
 * position, id and uniqueId to OnDataClickListener, while root-layout taps send only the position.
 * updateList swaps the backing list and redraws everything.
 */
package com.evmedor.sacred.adapter.bookmark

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
import app.bible.bookmark.BookmarkWallpaperFragment
import app.facebook.auth.AppHelper
import app.facebook.auth.NavLabels
import app.facebook.auth.emptyIfNull
import com.bumptech.glide.Glide
import com.evmedor.sacred.R
import com.evmedor.sacred.model.bookmark.BookmarkWallpaper

class BookmarkWallpaperAdapter(
    private val context: Context,
    private val fragment: Fragment,
    private val dataClickListener: OnDataClickListener,
    private var bookmarkList: ArrayList<BookmarkWallpaper>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Type codes matched in onCreateViewHolder: 0 builds a wallpaper row and 1 builds the
     * progress-bar row.
     */
    private var viewTypeItem = 0
    private val viewTypeLoading = 1

    override fun getItemCount(): Int {
        return bookmarkList.size
    }

    override fun getItemViewType(position: Int): Int {
        // The loading type is returned only for a position equal to the list size; all lower
        // positions are item rows.
        return if (position == bookmarkList.size) viewTypeLoading else viewTypeItem
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ItemViewHolder -> {
                holder.title.text = bookmarkList[position].title
                // The image path is NavLabels.userAddress followed directly by the photo value,
                // with no separator added.
                Glide.with(context).load(NavLabels.userAddress + bookmarkList[position].photo)
                    .placeholder(R.drawable.draw_placeholder).into(holder.image)
                // The stored bookmarkDate goes through emptyIfNull and on to
                // AppHelper.utils.formatDate, with the stored pattern first and the display
                // pattern second.
                val date = AppHelper.utils.formatDate(
                    "yyyy-MM-dd HH:mm:ss",
                    "MMM dd, yyyy, hh:mm a",
                    bookmarkList[position].bookmarkDate.emptyIfNull()
                )
                holder.date.text = date
            }
            is LoadingViewHolder -> {
                holder.progressBar.isIndeterminate = true
            }
        }

        // This runs after the when block regardless of holder type. With 30 wallpapers, binding
        // position 29 calls maybeLoadNextPage, and any other host fragment gets no call.
        if (fragment is BookmarkWallpaperFragment) {
            if (position == bookmarkList.size - 1) {
                fragment.maybeLoadNextPage()
            }
        }

    }

    /**
     * Both view types inflate with attachToRoot false, so RecyclerView attaches the view itself;
     * the row layout is the one shared with the video adapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        if (viewType == viewTypeItem) {
            val view: View =
                LayoutInflater.from(context).inflate(R.layout.item_bookmark_wallpaper_video, parent, false)
            viewHolder = ItemViewHolder(view)
        } else if (viewType == viewTypeLoading) {
            val view: View =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_loadmore_daily_devotinal_list, parent, false)
            viewHolder = LoadingViewHolder(view)
        }
        return viewHolder!!
    }

    /**
     * Title and date are resolved once at creation, while image is a getter that searches itemView
     * again on each use.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(ViewIds.bookmarkWallpaperTitle)!!
        val date=view.findViewById<TextView>(ViewIds.bookmarkWallpaperDate)!!
        val image: ImageView
            get() = itemView.findViewById(ViewIds.bookmarkWallpaperThumb)

        init {
            val rootLayout = itemView.findViewById<ConstraintLayout>(R.id.layoutRootView)
            // At tap time the entry at adapterPosition supplies its id and uniqueId, each
            // converted with toString before being passed on.
            rootLayout.findViewById<ImageView>(ViewIds.bookmarkWallpaperIcon).setOnClickListener {
                // NO_POSITION (-1) while the row is being removed or the list refreshed.
                if (adapterPosition != RecyclerView.NO_POSITION) dataClickListener.onItemClick(
                    adapterPosition,
                    bookmarkList[adapterPosition].id.toString(),
                    bookmarkList[adapterPosition].uniqueId.toString()
                )
            }
            // The whole root layout reports onLayoutClick with the current adapterPosition and no
            // entry data.
            rootLayout.setOnClickListener {
                dataClickListener.onLayoutClick(adapterPosition)
            }
        }
    }

    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val progressBar = view.findViewById<ProgressBar>(ViewIds.loadMoreProgressBar)!!
    }

    /**
     * The host fragment implements this, receiving identifiers for icon taps and only a position
     * for row taps.
     */
    interface OnDataClickListener {
        fun onItemClick(position: Int, id: String,uniqueId:String)
        fun onLayoutClick(position: Int)
    }

    /**
     * The caller's list object becomes the backing list, and notifyDataSetChanged rebinds every
     * row, including the last row that triggers maybeLoadNextPage.
     */
    fun updateList(updateList: ArrayList<BookmarkWallpaper>) {
        bookmarkList = updateList
        notifyDataSetChanged()
    }
}
