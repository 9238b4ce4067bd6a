/*
 * Backs a searchable country picker. It keeps the full countryList and a filtered copy,
 * filterCountryList, and every row reads from the filtered copy. filterList rebuilds that copy
 * from the full list on each query. Each row shows a flag drawable found by a name built from the
 * country id, plus the country name and code. Rows with isSelect == 1 get a highlight, and a tap
 * reports the id and code through CountrySelectListener.
 */
package com.evmedor.sacred.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.facebook.auth.AppLog
import app.facebook.auth.emptyIfNull
import app.facebook.auth.intOrZero
import com.evmedor.sacred.R
import com.evmedor.sacred.model.Country
import com.evmedor.sacred.R.id as ViewIds
import java.util.ArrayList
import java.util.Locale

class CountryAdapter(
    private val context: Context,
    private var countryList: ArrayList<Country>,
    private val countrySelectListener: CountrySelectListener
) : RecyclerView.Adapter<CountryAdapter.CountryHolder>() {

    /**
     * The filtered list holds the same Country objects as countryList, so changing a flag on one
     * shows in the other.
     */
    private var filterCountryList = ArrayList<Country>()

    init {
        filterCountryList.clear()
        filterCountryList.addAll(countryList)

    }


    /**
     * A country matches when any space-separated word of its name starts with the query, ignoring
     * case. For example, "king" matches "United Kingdom" but "ngdom" does not. A null or empty
     * query restores the full list. The break stops a country from being added twice when several
     * words match.
     */
    fun filterList(query: CharSequence?) {
        val filterlist = ArrayList<Country>()
        if (query != null && query.toString().isNotEmpty()) {
            //perform filter
            val filterPattern = query.toString().lowercase(Locale.US)
            for (i in 0 until countryList.size) {
                val countryData = countryList[i]
                val splitName = countryData.countryName.emptyIfNull().split(" ")
                for (name in splitName) {
                    if (name.lowercase(Locale.US).startsWith(filterPattern)) {
                        filterlist.add(countryList[i])
                        break
                    }
                }
            }
        } else {
            filterlist.addAll(countryList)
        }

        // The same list object is cleared and refilled rather than replaced.
        filterCountryList.clear()
        filterCountryList.addAll(filterlist)
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return filterCountryList.size
    }

    /**
     * pos indexes the full countryList, not the filtered one, and must be in range. The highlight
     * shows wherever that same Country object appears in the filtered rows. Marks set earlier are
     * not cleared here.
     */
    fun scrollTo(pos: Int, rv: RecyclerView) {
        rv.scrollToPosition(pos)
        countryList[pos].isSelect = 1
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: CountryHolder, position: Int) {

        // The resource name is "ic_flag_" plus the country id after intOrZero, e.g. "ic_flag_91".
        // getIdentifier returns 0 when no drawable has that name.
        val sourceDrawableResId = context.resources.getIdentifier(
            "ic_flag_" + filterCountryList[position].countryId.intOrZero(), "drawable",
            context.packageName
        )
        holder.flag.background =
            ContextCompat.getDrawable(context, sourceDrawableResId)
        holder.countryName.text =
            filterCountryList[position].countryName.emptyIfNull()
        holder.countryCode.text =
            filterCountryList[position].countryCode.emptyIfNull()

        // The listener captures the position from this bind, and it is set again each time the row
        // is rebound.
        holder.root.setOnClickListener {
            if (filterCountryList.size > 0) {
                countrySelectListener.onCountrySelect(
                    filterCountryList[position].countryId,
                    filterCountryList[position].countryCode
                )
            } else {
                AppLog.debug("CountryAdapter", "filterCountryList size 0 when click ")
            }

        }
        // Both branches set a background, because recycled rows keep the previous country's
        // highlight.
        if (filterCountryList[position].isSelect == 1) {
            holder.root.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.primary_opacity
                )
            )
        } else {
            holder.root.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_country_layout, parent, false)
        return CountryHolder(view)
    }


    inner class CountryHolder(view: View) : RecyclerView.ViewHolder(view) {
        val flag = view.findViewById<ImageView>(ViewIds.flag)!!
        val countryName = view.findViewById<TextView>(ViewIds.countryName)!!
        val countryCode = view.findViewById<TextView>(ViewIds.countryCode)!!
        val root = view.findViewById<ConstraintLayout>(ViewIds.root)

    }


    interface CountrySelectListener {
        fun onCountrySelect(countryId: Int?, countryCode: String?)
    }
}
