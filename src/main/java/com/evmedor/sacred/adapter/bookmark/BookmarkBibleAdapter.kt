/*
 * Shows Bible bookmarks in a RecyclerView, one row per BookmarkBible with its book name, chapter
 * text and a reformatted bookmark date. Binding the last row asks the hosting
 * BookmarkBibleFragment for another page. The fragment hands the data back through updateList,
 * which swaps the whole list and rebinds every row. Taps on a row's button or on its root layout
 * go to the OnDataClickListener with that row's position.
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
import app.bible.bookmark.BookmarkBibleFragment
import app.facebook.auth.AppHelper
import app.facebook.auth.emptyIfNull
import com.evmedor.sacred.R
import com.evmedor.sacred.model.bookmark.BookmarkBible

class BookmarkBibleAdapter(
    private val context: Context,
    private val fragment: Fragment,
    private val dataClickListener : OnDataClickListener,
    private var bookmarkList: ArrayList<BookmarkBible>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes that onCreateViewHolder compares against: 0 picks the bookmark row layout
     * and 1 the load-more layout.
     */
    private var viewTypeItem = 0
    private val viewTypeLoading = 1

    override fun getItemCount(): Int {
        return bookmarkList.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == bookmarkList.size)  viewTypeLoading else viewTypeItem
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ItemViewHolder) {

            holder.title.text = bookmarkList[position].bookName
            holder.desc.text = "Chapter" + bookmarkList[position].description

            // The stored date is wrapped with emptyIfNull, then formatDate gets the stored pattern
            // first and the display pattern second.
            val date = emptyIfNull(bookmarkList[position].bookmarkDate)
            val convertedDate = AppHelper.utils.formatDate("yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy, hh:mm a", date)
            holder.date.text = convertedDate

        } else if (holder is LoadingViewHolder) {
            holder.progressBar.isIndeterminate = true
        }

        // With 10 bookmarks, binding position 9 calls loadNextPage. An empty list binds nothing,
        // so it never fires. A rebind of the last row, such as after updateList, fires it again.
        if (fragment is BookmarkBibleFragment && position == bookmarkList.size - 1){
            fragment.loadNextPage()
        }
    }

    /**
     * Item rows are inflated with the adapter's context and load-more rows with the parent's. Any
     * other view type leaves viewHolder null, so the !! throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        if (viewType == viewTypeItem) {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_bookmark_bible, parent, false)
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
     * Keeps the given list itself, not a copy, so later changes to it appear on the next bind.
     */
    fun updateList(updateList: ArrayList<BookmarkBible>){
        this.bookmarkList = updateList
        notifyDataSetChanged()
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val title : TextView = view.findViewById(ViewIds.bibleTitle)
        val desc : TextView = view.findViewById(ViewIds.bibleDesc)
        val date : TextView = view.findViewById(ViewIds.bibleDate)

        /**
         * Listeners are set once per holder and read adapterPosition only when tapped, so a
         * recycled holder reports its current row. The position can be RecyclerView.NO_POSITION
         * while the row is being removed.
         */
        init {
            itemView.apply {
                val containerView : ConstraintLayout = findViewById(R.id.layoutRootView)
                containerView.findViewById<ImageView>(ViewIds.bibleButton).setOnClickListener {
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
