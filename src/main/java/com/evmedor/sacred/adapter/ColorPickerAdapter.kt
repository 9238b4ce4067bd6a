/*
 * Shows a list of Color entries as tinted swatches, marks the selected ones with a check image,
 * and passes taps to a ColorClickListener by position. The adapter holds no selection logic: the
 * caller sets isSelected on its entries and hands the list back through updateList, which rebinds
 * every row.
 */
package com.evmedor.sacred.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import app.facebook.auth.AppLog
import com.evmedor.sacred.R
import com.evmedor.sacred.model.Color
import com.evmedor.sacred.R.id as ViewIds
import java.util.ArrayList

class ColorPickerAdapter(
    private val context: Context,
    private var colorList: ArrayList<Color>,
    internal val colorClickListener: ColorClickListener


) : RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder>() {


    override fun getItemCount(): Int {
        return colorList.size
    }

    /**
     * The adapter keeps the passed list itself, so later changes to that list show after the next
     * notify call.
     */
    fun updateList(colorList: java.util.ArrayList<Color>) {
        this.colorList = colorList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val drawable: Drawable =
            ContextCompat.getDrawable(context, R.drawable.draw_note_item)!!
        // parseColor takes strings such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for anything it cannot parse.
        DrawableCompat.setTint(drawable, android.graphics.Color.parseColor(colorList[position].color))
        holder.colorItem.background = drawable
        // isSelected is nullable, and a null value throws here, so every Color needs it set before
        // binding.
        if (colorList[position].isSelected!!) {
            holder.colorSelect.visibility = View.VISIBLE
        } else {
            // INVISIBLE hides the check but keeps its space in the layout, unlike GONE.
            holder.colorSelect.visibility = View.INVISIBLE
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_color_layout, parent, false)
        return ColorViewHolder(view)
    }


    inner class ColorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val colorItem = view.findViewById<ImageView>(ViewIds.colorItem)!!
        val colorSelect = view.findViewById<ImageView>(ViewIds.colorSelect)!!

        init {
            colorItem.setOnClickListener {

              try {
                  // adapterPosition can be NO_POSITION (-1) if the row changed before the click is
                  // handled. Any exception from the listener is logged, so the tap cannot crash
                  // the app.
                  colorClickListener.onColorSelect(adapterPosition)
              }catch(e: Exception){
                  AppLog.error(e.toString())
              }



            }
        }
    }


    interface ColorClickListener {
        fun onColorSelect(position: Int)
    }
}
