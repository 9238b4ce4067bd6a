/*
 * Shows notes in a RecyclerView as a paged list, with one extra row at the end that holds a
 * progress bar. Binding a note formats its update time, fills the title and text, and tints a
 * private copy of a shared background drawable with the note's color. When the last note is bound
 * and the host fragment is a NotesListFragment, the adapter calls onLoadMore to request more data.
 * updateList swaps in a new list and redraws every row, and a tap on a note row reports its
 * position to OnDataClickListener.
 */
package com.evmedor.sacred.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evmedor.sacred.R
import com.evmedor.sacred.model.Notes
import app.account.NotesListFragment
import app.facebook.auth.AppHelper
import app.facebook.auth.emptyIfNull
import app.facebook.auth.sanitizeHexColor

class NotesListAdapter(
    private val context: Context,
    private val fragment: Fragment,
    private val dataClickListener: OnDataClickListener,
    private var notesList: ArrayList<Notes>,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids. getItemViewType returns viewTypeLoading only for the one position just past
     * the last note.
     */
    private val viewTypeItem = 0
    private val viewTypeLoading = 1

    /**
     * The holder is inner so its click handler can reach the adapter's dataClickListener.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvTitle)
        val content: TextView = view.findViewById(R.id.tvContent)
        val dateTime: TextView = view.findViewById(R.id.tvDateTime)
        val rootView: ConstraintLayout = view.findViewById(R.id.layoutItemContainer)

        init {
            itemView.findViewById<ConstraintLayout>(R.id.layoutRootView).setOnClickListener {
                // RecyclerView reports adapterPosition as NO_POSITION (-1) while a row is being
                // removed or before layout has caught up, and this value is passed on unchanged.
                dataClickListener.onItemClick(adapterPosition)
            }
        }
    }

    class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
    }


    override fun getItemCount(): Int {
        // The extra slot is the loading row, so 10 notes give 11 rows and position 10 is the
        // progress bar. An empty list still yields one loading row.
        return notesList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == notesList.size) viewTypeLoading else viewTypeItem
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ItemViewHolder) {
            // Converts the stored "yyyy-MM-dd HH:mm:ss" text into the display pattern. The result
            // is nullable and is assigned to the view as it is.
            val date: String? = AppHelper.utils.formatDate(
                "yyyy-MM-dd HH:mm:ss",
                "MMM dd, yyyy, hh:mm a",
                notesList[position].updatedAt.emptyIfNull()
            )
            holder.title.text = notesList[position].title.emptyIfNull()
            holder.content.text = notesList[position].description.emptyIfNull()
            holder.dateTime.text = date
            // The match ignores case. A note whose color equals the note1 resource is tinted with
            // that resource's value, and any other note is tinted with its own color after
            // sanitizeHexColor.
            if (notesList[position].color.equals(context.getString(R.string.note1), true)) {
                // mutate() gives this row its own drawable state, so the tint does not carry over
                // to other views loaded from the same resource.
                val drawable = ContextCompat.getDrawable(context, R.drawable.draw_back_item_note)?.mutate()
                DrawableCompat.setTint(
                    drawable!!,
                    Color.parseColor(context.getString(R.string.note1))
                )
                holder.rootView.background = drawable
            } else {
                val drawable = ContextCompat.getDrawable(context, R.drawable.draw_back_item_note)?.mutate()
                DrawableCompat.setTint(
                    drawable!!,
                    Color.parseColor(notesList[position].color.sanitizeHexColor())
                )
                holder.rootView.background = drawable
            }

        } else if (holder is LoadingViewHolder) {
            // The loading row only switches its bar to indeterminate mode and binds no data.
            holder.progressBar.isIndeterminate = true
        }

        // Reaching the last note asks the fragment to load the next page
        if (fragment is NotesListFragment) {
            // This fires on every bind of the last note, including rebinds after updateList. With
            // an empty list, size - 1 is -1, which no position matches, so an empty list never
            // asks for more.
            if (position == (notesList.size - 1)) {
                fragment.onLoadMore()
            }
        }

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        // A viewType other than the two ids leaves this null, and the !! at the return then throws
        // NullPointerException.
        var viewHolder: RecyclerView.ViewHolder? = null
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == viewTypeItem)
            viewHolder =
                ItemViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.item_note, parent, false)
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

    /**
     * The caller's list is stored by reference, not copied. notifyDataSetChanged rebinds all rows,
     * including the loading row.
     */
    fun updateList(notesList: ArrayList<Notes>) {
        this.notesList = notesList
        notifyDataSetChanged()

    }

    interface OnDataClickListener {
        fun onItemClick(position: Int)
    }


}
