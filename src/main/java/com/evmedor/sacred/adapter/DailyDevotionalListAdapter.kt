/*
 * Binds devotionals from the shared MasterModel to grid cards and reports taps with the row
 * position and the devotional's id. Item rows and the trailing loading row are told apart by
 * position alone. The adapter reads masterModel.dailyDevotionalArrayList on every call instead of
 * keeping a copy, and updateList writes into that same model field.
 */
package com.evmedor.sacred.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.evmedor.sacred.R.id as ViewIds
import app.account.DailyDevotionalFragment
import app.facebook.auth.AppHelper
import app.facebook.auth.emptyIfNull
import com.bumptech.glide.Glide
import com.evmedor.sacred.R
import com.evmedor.sacred.model.DailyDevotional
import com.evmedor.sacred.model.MasterModel

/**
 * Two-column staggered grid of the daily devotionals in masterModel, followed by one loading row
 * that spans both columns. Binding the last devotional asks DailyDevotionalFragment for the next
 * page through checkLoadMore().
 */
class DailyDevotionalListAdapter(
    private val context: Context,
    private val fragment: Fragment,
    private val dataClickListener: OnDataClickListener,
    private var masterModel: MasterModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnDataClickListener {
        fun onItemClick(position: Int, itemId: String?)
    }

    /**
     * getItemViewType and onCreateViewHolder must agree on these two codes.
     */
    private val viewTypeItem = 0
    private val viewTypeLoading = 1

    // One extra row at the end holds the load-more indicator
    override fun getItemCount(): Int {
        return masterModel.dailyDevotionalArrayList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // With three devotionals the count is 4 and position 3 is the loading row. With none,
        // position 0 is the loading row on its own.
        return if (position == masterModel.dailyDevotionalArrayList.size) viewTypeLoading else viewTypeItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == viewTypeItem) {
            ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_daily_devotional, parent, false))
        } else {
            LoadingViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_loadmore_daily_devotinal_list, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            val item: DailyDevotional = masterModel.dailyDevotionalArrayList[position]

            // Keep the picture's proportions: width and height come from the server as strings.
            val width = item.width?.toFloatOrNull() ?: 0f
            val height = item.height?.toFloatOrNull() ?: 0f
            // Half the screen width stands for one column. With width "1080" and height "1350" on
            // a 1080-pixel screen, the height is 540 * 1350 / 1080 = 675 pixels. A missing, zero
            // or unparseable size leaves the height to the image.
            val columnWidth = context.resources.displayMetrics.widthPixels / 2
            holder.image.layoutParams.height =
                if (width > 0f && height > 0f) (columnWidth * height / width).toInt()
                else ViewGroup.LayoutParams.WRAP_CONTENT

            // The URL is thumbPath followed by the item's image name. A failed load also shows the
            // placeholder.
            Glide.with(context).load(masterModel.thumbPath.emptyIfNull() + item.image.emptyIfNull())
                .placeholder(R.drawable.draw_placeholder)
                .error(R.drawable.draw_placeholder)
                .into(holder.image)

            holder.title.text = item.title
            val date = item.dailyDate.emptyIfNull()
            // With no date the text is cleared, so a recycled row does not keep its old date.
            holder.date.text = if (date.isNotEmpty()) AppHelper.utils.formatDate("yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy", date) else ""
            // "1" means the devotional was read; anything else shows the unread mark.
            holder.unread.visibility = if (item.isPostRead == "1") View.GONE else View.VISIBLE
        } else if (holder is LoadingViewHolder) {
            (holder.itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = true
            // The full-span setting just above only takes effect under a
            // StaggeredGridLayoutManager. With other layout params the as? cast gives null and
            // nothing changes.
            holder.progressBar.isIndeterminate = true
        }

        // Binding the last devotional asks for the next page. Nothing is asked for an empty list.
        if (fragment is DailyDevotionalFragment && position == masterModel.dailyDevotionalArrayList.size - 1) {
            // This runs every time the last devotional is bound, including after updateList or
            // after scrolling back. checkLoadMore can therefore be called more than once for the
            // same page.
            fragment.checkLoadMore()
        }
    }

    /**
     * Stores the given list itself and rebinds every row.
     */
    fun updateList(list: ArrayList<DailyDevotional>) {
        // masterModel is shared by reference, so this replaces the list for everyone holding that
        // model. Later changes the caller makes to list show at the next bind.
        masterModel.dailyDevotionalArrayList = list
        notifyDataSetChanged()
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The item layout must contain all four ids. Otherwise findViewById returns null and the
         * non-null property fails when the holder is created.
         */
        val image: ImageView = view.findViewById(ViewIds.ivDailyDevotional)
        val title: TextView = view.findViewById(ViewIds.tvDailyDevotionalTitle)
        val date: TextView = view.findViewById(ViewIds.tvDailyDevotionalDate)
        val unread: View = view.findViewById(ViewIds.viewUnread)

        init {
            view.findViewById<View>(ViewIds.clDailyDevotionalItem).setOnClickListener {
                // adapterPosition is NO_POSITION (-1) while the row is being removed or rebound.
                val position = adapterPosition
                // The size check also covers a list that was swapped for a shorter one before the
                // click was handled.
                if (position != RecyclerView.NO_POSITION && position < masterModel.dailyDevotionalArrayList.size) {
                    dataClickListener.onItemClick(position, masterModel.dailyDevotionalArrayList[position].id)
                }
            }
        }
    }

    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val progressBar: ProgressBar = view.findViewById(ViewIds.progressBar)
    }
}
