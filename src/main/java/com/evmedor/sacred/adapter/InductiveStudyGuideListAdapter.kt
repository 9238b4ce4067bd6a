/*
 * Shows study guides as text rows: trimmed title, trimmed description and a reformatted creation
 * date. Taps go to OnDataClickListener with the guide's id. The adapter keeps its own reference,
 * guideList, which starts as the model's list and is swapped by updateList. Unlike the devotional
 * adapter, updateList does not write the new list back into the model, and there is no loading
 * row.
 */
package com.evmedor.sacred.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.account.InductiveStudyFragment
import app.facebook.auth.AppHelper
import app.facebook.auth.emptyIfNull
import com.evmedor.sacred.R
import com.evmedor.sacred.R.id as ViewIds
import com.evmedor.sacred.model.InductiveStudyGuide
import com.evmedor.sacred.model.MasterModel

/**
 * Lists the study guides of masterModel.inductiveStudyGuideArrayList (the list itself, so the
 * fragment's changes to it show at the next notify). Binding the last row asks
 * the hosting InductiveStudyFragment for the next page.
 */
class InductiveStudyGuideListAdapter(
    private val context: Context,
    private val fragment: Fragment,
    private val dataClickListener: OnDataClickListener,
    masterModel: MasterModel
) : RecyclerView.Adapter<InductiveStudyGuideListAdapter.ItemViewHolder>() {
    /**
     * After updateList this no longer points at the model's list, so later reassignments of the
     * model's field are not seen here.
     */
    private var guideList: ArrayList<InductiveStudyGuide> = masterModel.inductiveStudyGuideArrayList

    override fun getItemCount(): Int {
        return guideList.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val guide = guideList[position]
        // A null title or description stays null and shows as empty text.
        holder.title.text = guide.title?.trim()
        holder.desc.text = guide.description?.trim()
        holder.date.text = AppHelper.utils.formatDate(
            "yyyy-MM-dd HH:mm:ss",
            "MMM dd, yyyy, hh:mm a",
            guide.created_at.emptyIfNull()
        )
        if (fragment is InductiveStudyFragment) {
            // With no loading row the last item is at size - 1, so an empty list never triggers a
            // load.
            if (position == guideList.size - 1) {
                fragment.checkLoadMore()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_inductive_study_guide, parent, false)
        )
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes a layout that lacks these ids fail when the holder is created.
         */
        val title = view.findViewById<TextView>(ViewIds.inductiveGuideTitle)!!
        val desc = view.findViewById<TextView>(ViewIds.inductiveGuideDesc)!!
        val date = view.findViewById<TextView>(ViewIds.inductiveGuideDate)!!

        init {
            view.findViewById<LinearLayout>(ViewIds.inductiveGuideRootView).setOnClickListener {
                // bindingAdapterPosition is NO_POSITION while the row has no current binding, for
                // example during removal.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    // A null guide id is passed through emptyIfNull, which keeps the listener's
                    // itemId parameter non-null.
                    dataClickListener.onItemClick(
                        position,
                        guideList[position].id.emptyIfNull()
                    )
                }
            }
        }
    }

    interface OnDataClickListener {
        fun onItemClick(position: Int, itemId: String)
    }

    /**
     * Keeps the given list itself, not a copy, and rebinds every row.
     */
    fun updateList(list: ArrayList<InductiveStudyGuide>) {
        guideList = list
        notifyDataSetChanged()
    }
}
