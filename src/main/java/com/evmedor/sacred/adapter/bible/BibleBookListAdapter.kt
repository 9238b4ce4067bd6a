/*
 * Lists Bible books, one row each, with the title and a pluralized chapter count. The book list
 * comes in through the constructor and can be replaced with updateList. Row taps report only the
 * adapter position to OnDataClickListener, so the caller must index the same list it supplied.
 */
package com.evmedor.sacred.adapter.bible

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.evmedor.sacred.R.id as ViewIds
import com.evmedor.sacred.R
import com.evmedor.sacred.model.bible.Book

class BibleBookListAdapter(
    private val context: Context, private val dataClickListener: OnDataClickListener,
    private var books: ArrayList<Book>
) : RecyclerView.Adapter<BibleBookListAdapter.ItemViewHolder>() {
    private var viewTypeItem = 0
    private val viewTypeLoading = 1
    override fun getItemCount(): Int {
        return books.size
    }

    override fun getItemViewType(position: Int): Int {
        // getItemCount is books.size, so this index is never reached and every row gets
        // viewTypeItem.
        return if (position == books.size) viewTypeLoading else viewTypeItem
    }

    /**
     * The list is replaced by reference and every row is redrawn.
     */
    fun updateList(books: ArrayList<Book>) {
        this.books = books
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.title.text = books[position].title
        // The count both picks the plural form and fills the format, so 1 gives the singular
        // string and 50 the plural one; a null chapterCount throws.
        holder.chapterCount.text = context.resources.getQuantityString(
            R.plurals.chapter_list,
            books[position].chapterCount!!.toInt(),
            books[position].chapterCount!!.toInt()
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_bible_testament, parent, false)
        return ItemViewHolder(view)
    }

    inner class ItemViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(ViewIds.bookTitle)
        val chapterCount: TextView = view.findViewById(ViewIds.chapterCount)

        init {
            // The whole row is the tap target.
            itemView.findViewById<ConstraintLayout>(R.id.layoutRootView).setOnClickListener {
                dataClickListener.onItemClick(
                    adapterPosition
                )
            }
        }
    }

    /**
     * position indexes the books list most recently given to the adapter.
     */
    interface OnDataClickListener {
        fun onItemClick(position: Int)
    }
}
