/*
 * Lists bookmarked daily devotionals in a RecyclerView. Each row shows the title, description, an
 * image loaded by Glide, the date the bookmark was made and the devotional's own date, both
 * reformatted for display. Binding the last row makes the hosting BookmarkDevotionalFragment load
 * more. The fragment returns the data through updateList, which replaces the list and rebinds
 * everything. Taps on the row button or on the row's root layout go to the OnDataClickListener
 * with the row position.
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
import app.bible.bookmark.BookmarkDevotionalFragment
import app.facebook.auth.AppHelper
import app.facebook.auth.NavLabels
import app.facebook.auth.emptyIfNull
import com.bumptech.glide.Glide
import com.evmedor.sacred.R
import com.evmedor.sacred.model.bookmark.BookmarkDailyDevotional

class BookmarkDailyDevotionalListAdapter(
    private val context: Context,
    private val fragment: Fragment,
    private val dataClickListener : OnDataClickListener,
    private var bookmarkList: ArrayList<BookmarkDailyDevotional>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Codes for the two layouts built in onCreateViewHolder: 0 for a devotional row, 1 for the
     * load-more row.
     */
    private var viewTypeItem = 0
    private val viewTypeLoading = 1

    override fun getItemCount(): Int {
        return bookmarkList.size
    }

    /**
     * Since getItemCount is the list size, binding positions stay within 0 to size - 1.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == bookmarkList.size)  viewTypeLoading else viewTypeItem
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ItemViewHolder) {

            holder.title.text = bookmarkList[position].title
            holder.desc.text = bookmarkList[position].description

            // The image is requested from NavLabels.userName followed by the entry's image value,
            // and the placeholder shows until Glide finishes.
            Glide.with(context).load(NavLabels.userName + bookmarkList[position].image).placeholder(R.drawable.draw_placeholder).into(holder.image)

            // Both dates go through emptyIfNull and the same pair of patterns, stored form first
            // and display form second. bookmarkDate fills dailyDate, and the entry's dailyDate
            // fills dailyDevotionalDate.
            val date = emptyIfNull(bookmarkList[position].bookmarkDate)
            val convertedDate = AppHelper.utils.formatDate("yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy, hh:mm a", date)
            holder.dailyDate.text = convertedDate

            val devotionalDate = emptyIfNull(bookmarkList[position].dailyDate)
            val convertedDevotionalDate = AppHelper.utils.formatDate("yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy, hh:mm a", devotionalDate)
            holder.dailyDevotionalDate.text = convertedDevotionalDate

        } else if (holder is LoadingViewHolder) {
            holder.progressBar.isIndeterminate = true
        }
        // With 20 entries, binding position 19 calls loadMore. Rebinding that row, for example
        // after updateList, calls it again, while an empty list never does.
        if (fragment is BookmarkDevotionalFragment && position == bookmarkList.size - 1){
            fragment.loadMore()
        }
    }

    /**
     * Devotional rows inflate with the adapter's context, load-more rows with the parent's. An
     * unknown view type leaves viewHolder null and the !! throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        if (viewType == viewTypeItem) {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_bookmark_daily_devotional, parent, false)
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
     * The given list is kept by reference, so the caller and the adapter share it.
     */
    fun updateList(updateList: ArrayList<BookmarkDailyDevotional>){
        this.bookmarkList = updateList
        notifyDataSetChanged()
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val title : TextView = view.findViewById(ViewIds.dailyTitle)
        val desc : TextView = view.findViewById(ViewIds.dailyDesc)
        /**
         * Unlike the other views, this one is looked up again on every access instead of once per
         * holder.
         */
        val image : ImageView
            get() = itemView.findViewById(ViewIds.dailyImage)
        val dailyDate : TextView = view.findViewById(ViewIds.dailyDate)
        val dailyDevotionalDate : TextView = view.findViewById(ViewIds.dailyDevotionalDate)

        /**
         * Click listeners read adapterPosition only when tapped, so a recycled holder reports its
         * present row. That value can be RecyclerView.NO_POSITION while the row is being removed.
         */
        init {
            itemView.apply {
                val containerView : ConstraintLayout = findViewById(R.id.layoutRootView)
                containerView.findViewById<ImageView>(ViewIds.dailyButton).setOnClickListener {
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
