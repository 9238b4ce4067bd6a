/*
 * Shows bookmarked inductive study guides in a RecyclerView, one row per entry of bookmarkList,
 * with its title, description and reformatted bookmark date. The row count comes straight from the
 * list size. Whenever the final row is bound and the host is a
 * BookmarkInductiveStudyGuideFragment, the adapter calls loadMoreIfNeeded, so scrolling to the end
 * drives paging. Taps on a row's icon or on its root layout are reported by adapter position
 * through OnDataClickListener, and updateList swaps in a new list and redraws every row.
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
import app.bible.bookmark.BookmarkInductiveStudyGuideFragment
import app.facebook.auth.AppHelper
import app.facebook.auth.emptyIfNull

import com.evmedor.sacred.R
import com.evmedor.sacred.model.bookmark.BookmarkInductiveStudyGuide

class BookmarkInductiveStudyGuideAdapter(
    private val context: Context,
    private val fragment: Fragment,
    private val dataClickListener: OnDataClickListener,
    private var bookmarkList: ArrayList<BookmarkInductiveStudyGuide>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Type codes returned by getItemViewType and matched in onCreateViewHolder: 0 selects the
     * bookmark row layout and 1 selects the progress-bar layout.
     */
    private var viewTypeItem = 0
    private val viewTypeLoading = 1

    override fun getItemCount(): Int {
        return bookmarkList.size
    }

    /**
     * A position equal to the list size maps to the loading type, and every smaller position maps
     * to the item type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == bookmarkList.size) viewTypeLoading else viewTypeItem
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ItemViewHolder -> {
                holder.title.text = bookmarkList[position].title
                holder.desc.text = bookmarkList[position].description
                // The stored bookmarkDate goes through emptyIfNull and then to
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
        // This runs after the when block for any holder type. With 20 bookmarks, positions run
        // from 0 to 19, so binding position 19 calls loadMoreIfNeeded, while other fragment types
        // get no call.
        if (fragment is BookmarkInductiveStudyGuideFragment) {
            if (position == bookmarkList.size - 1) {
                fragment.loadMoreIfNeeded()
            }
        }
    }

    /**
     * The row layout is inflated from the adapter's context for type 0, and the progress-bar
     * layout from the parent's context for type 1.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        if (viewType == viewTypeItem) {
            val view: View =
                LayoutInflater.from(context)
                    .inflate(R.layout.item_bookmark_chapter_overview, parent, false)
            viewHolder = ItemViewHolder(view)
        } else if (viewType == viewTypeLoading) {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.layout_loadmore_daily_devotinal_list, parent,
                    false)
            viewHolder = LoadingViewHolder(view)
        }
        return viewHolder!!
    }

    /**
     * The three text views are looked up once at creation and both click listeners are wired in
     * init, so binding only has to set text.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(ViewIds.chapterOverviewTitle)!!
        val desc = view.findViewById<TextView>(ViewIds.chapterOverviewDesc)!!
        val date = view.findViewById<TextView>(ViewIds.chapterOverviewDate)!!

        init {
            val rootLayout = itemView.findViewById<ConstraintLayout>(R.id.layoutRootView)
            // The icon reports onItemClick and the rest of the root layout reports onLayoutClick.
            // Each passes the holder's current adapterPosition at tap time, not the position it
            // was bound at.
            rootLayout.findViewById<ImageView>(ViewIds.chapterOverviewIcon).setOnClickListener {
                dataClickListener.onItemClick(adapterPosition)
            }
            rootLayout.setOnClickListener {
                dataClickListener.onLayoutClick(adapterPosition)
            }
        }


    }

    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val progressBar = view.findViewById<ProgressBar>(ViewIds.loadMoreProgressBar)!!
    }

    interface OnDataClickListener {
        fun onItemClick(position: Int)
        fun onLayoutClick(position: Int)
    }

    /**
     * The passed list itself becomes the backing list and all rows are rebound. Because the last
     * row is rebound too, a refresh can call loadMoreIfNeeded again.
     */
    fun updateList(updateList: ArrayList<BookmarkInductiveStudyGuide>) {
        bookmarkList = updateList
        notifyDataSetChanged()
    }
}
