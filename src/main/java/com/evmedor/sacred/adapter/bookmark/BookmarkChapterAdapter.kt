/*
 * Lists chapter bookmarks in a RecyclerView, one row per BookmarkChapter with its title,
 * description and a reformatted bookmark date. When the last row is bound, the hosting
 * BookmarkChapterFragment is told to continue loading. The fragment then passes the grown list to
 * updateList, which replaces the reference and redraws all rows. Taps on a row's button or on its
 * root layout reach the OnDataClickListener as the row's position.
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
import app.bible.bookmark.BookmarkChapterFragment
import app.facebook.auth.AppHelper
import app.facebook.auth.emptyIfNull
import com.evmedor.sacred.R
import com.evmedor.sacred.model.bookmark.BookmarkChapter

class BookmarkChapterAdapter(
    private val context: Context,
    private val fragment: Fragment,
    private val dataClickListener : OnDataClickListener,
    private var bookmarkList: ArrayList<BookmarkChapter>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var viewTypeItem = 0
    private val viewTypeLoading = 1

    /**
     * Positions handed to binding and getItemViewType therefore run from 0 to size - 1.
     */
    override fun getItemCount(): Int {
        return bookmarkList.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == bookmarkList.size)  viewTypeLoading else viewTypeItem
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ItemViewHolder) {

            holder.title.text = bookmarkList[position].title
            holder.desc.text = bookmarkList[position].description

            // emptyIfNull guards the stored date before formatDate turns it from the stored
            // pattern into the display pattern.
            val date = emptyIfNull(bookmarkList[position].bookmarkDate)
            val convertedDate = AppHelper.utils.formatDate("yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy, hh:mm a", date)
            holder.date.text = convertedDate

        } else if (holder is LoadingViewHolder) {
            holder.progressBar.isIndeterminate = true
        }
        // With 4 bookmarks, binding position 3 calls continueLoading. The call happens on every
        // bind of that row, and never for an empty list or a host of another fragment type.
        if (fragment is BookmarkChapterFragment && position == bookmarkList.size - 1){
            fragment.continueLoading()
        }
    }

    /**
     * A view type that is neither 0 nor 1 leaves viewHolder null, and the !! then throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        if (viewType == viewTypeItem) {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_bookmark_chapter_overview, parent, false)
            viewHolder = ItemViewHolder(view)
        } else if (viewType == viewTypeLoading) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_loadmore_daily_devotinal_list, parent, false)
            viewHolder = LoadingViewHolder(view)
        }
        return viewHolder!!
    }

    interface OnDataClickListener {
        fun onItemClick(position: Int)
        fun onLayoutClick(position: Int)
    }

    /**
     * The adapter holds this exact list rather than a copy, and notifyDataSetChanged rebinds every
     * visible row.
     */
    fun updateList(updateList: ArrayList<BookmarkChapter>){
        this.bookmarkList = updateList
        notifyDataSetChanged()
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title : TextView = view.findViewById(ViewIds.chapterTitle)
        val desc : TextView = view.findViewById(ViewIds.chapterDesc)
        val date : TextView = view.findViewById(ViewIds.chapterDate)
        /**
         * adapterPosition is read when the tap happens, not when the holder is created, so reused
         * holders report the row they currently show. It can be RecyclerView.NO_POSITION during
         * removal.
         */
        init {
            itemView.apply {
                val containerView : ConstraintLayout = findViewById(R.id.layoutRootView)
                containerView.findViewById<ImageView>(ViewIds.chapterButton).setOnClickListener {
                    dataClickListener.onItemClick(adapterPosition)
                }
                containerView.setOnClickListener {
                    dataClickListener.onLayoutClick(adapterPosition)
                }
            }
        }
    }

    /*
      here is page loading view holder inner class
     */

    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val progressBar: ProgressBar = view.findViewById(ViewIds.loadingProgress)
    }

}
