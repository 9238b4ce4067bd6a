/*
 * Shows one chapter's verses as rows with a number, text, an optional paragraph heading and a
 * selection checkbox. The disclaimer appears only under the last row. isCbShow decides whether the
 * checkboxes appear at all. A tap on a row flips its checkbox and reports the new state through
 * OnDataClick. The adapter never writes that state back into verseListNetBible, so the caller must
 * update isSelect and push the list again with updateListNetBible.
 */
package com.evmedor.sacred.adapter.bible

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.evmedor.sacred.R.id as ViewIds
import app.facebook.auth.emptyIfNull
import app.facebook.auth.stripHtml
import com.evmedor.sacred.R
import com.evmedor.sacred.model.bible.VerseFromNetBible

class BibleChapterVerseAdapter(
    private val context: Context,
    private val dataClick: OnDataClick,
    private var verseListNetBible: ArrayList<VerseFromNetBible>,
    private var isCbShow: Boolean = false
) : RecyclerView.Adapter<BibleChapterVerseAdapter.ItemViewHolder>() {

    override fun getItemCount(): Int {
        return verseListNetBible.size
    }

    /**
     * Replaces the list by reference and rebinds every row, which also moves the disclaimer to the
     * new last verse.
     */
    fun updateListNetBible(verseList: ArrayList<VerseFromNetBible>) {
        this.verseListNetBible = verseList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        holder.verseNumber.text = verseListNetBible[position].verse.toString()
        holder.verseText.text = verseListNetBible[position].text.toString()
        // The disclaimer is shown only below the last verse
        if (position == itemCount - 1) {
            holder.space.visibility = View.VISIBLE
            holder.disclaimer.visibility = View.VISIBLE
        } else {
            holder.space.visibility = View.GONE
            holder.disclaimer.visibility = View.GONE
        }
        // A null or empty title hides the heading; otherwise the title is shown with its HTML
        // stripped.
        if (emptyIfNull(verseListNetBible[position].title).isNotEmpty()) {
            holder.paraTitle.text = stripHtml(verseListNetBible[position].title)
            holder.paraTitle.visibility = View.VISIBLE
        } else {
            holder.paraTitle.visibility = View.GONE
        }

        // Only isSelect equal to 1 counts as selected; any other value binds the checkbox
        // unchecked.
        holder.checkBox.isChecked = verseListNetBible[position].isSelect == 1

        // Hiding the checkbox leaves its checked state as bound.
        if (isCbShow) {
            holder.checkBox.visibility = View.VISIBLE
        } else {
            holder.checkBox.visibility = View.GONE
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_verse, parent, false)
        return ItemViewHolder(view)
    }


    inner class ItemViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val verseText: TextView = view.findViewById(ViewIds.verseText)
        val verseNumber: TextView = view.findViewById(ViewIds.verseNumber)
        val space: View = view.findViewById(ViewIds.verseSpace)
        val paraTitle: TextView = view.findViewById(ViewIds.paraTitle)
        val disclaimer: TextView = view.findViewById(ViewIds.disclaimer)
        val rootView: ConstraintLayout = view.findViewById(ViewIds.verseRootView)
        val checkBox: CheckBox = view.findViewById(ViewIds.verseCheckBox)

        init {
            // Each tap alternates between selecting and deselecting the verse, starting from the
            // state the row was bound with.
            rootView.setOnClickListener {
                // Only the view is toggled here, so a rebind restores whatever isSelect holds
                // unless the listener updates it.
                if (!checkBox.isChecked) {
                    checkBox.isChecked = true
                    dataClick.onChecked(adapterPosition, true)

                } else {
                    checkBox.isChecked = false
                    dataClick.onChecked(adapterPosition, false)
                }
            }
        }


    }

    /**
     * checked is the state the row has just been set to.
     */
    interface OnDataClick {
        fun onChecked(adapterPosition: Int, checked: Boolean)
    }


}
