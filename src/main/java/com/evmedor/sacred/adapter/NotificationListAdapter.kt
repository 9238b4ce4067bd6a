/*
 * Lists notifications one per row, with no loading row. Each bind formats the notification time,
 * builds the title from the message, the notification type and the title of any attached data, and
 * shows a dot only for unread items. A tap passes both the row position and the tapped root view
 * to OnNotificationClickListener. updateList replaces the list reference and redraws every row.
 */
package com.evmedor.sacred.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.evmedor.sacred.R
import com.evmedor.sacred.model.notification.Notification
import app.facebook.auth.AppHelper
import app.facebook.auth.emptyIfNull
import app.facebook.auth.newItemMessage

class NotificationListAdapter(
    private val context: Context,
    private val notificationClickListener: OnNotificationClickListener,
    private var notificationList: ArrayList<Notification>,
) :
    RecyclerView.Adapter<NotificationListAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return notificationList.size
    }

    /**
     * The new list is stored by reference, not copied, and notifyDataSetChanged rebinds every
     * visible row.
     */
    fun updateList(notificationList: ArrayList<Notification>) {
        this.notificationList = notificationList
        notifyDataSetChanged()

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // notificationDateTime must be non-null here, or `!!` throws NullPointerException during
        // binding. An item without data is titled with an empty string.
        val date: String? = AppHelper.utils.formatDate(
            "yyyy-MM-dd HH:mm:ss",
            "MMM dd, yyyy, hh:mm a",
            notificationList[position].notificationDateTime!!
        )

        holder.itemDate.text = date
        // newItemMessage receives the type and the data title, and each becomes an empty string
        // when null.
        holder.itemTitle.text = notificationList[position].notificationMessage.newItemMessage(
            notificationList[position].type.emptyIfNull(),
            notificationList[position].notificationData?.title.emptyIfNull()
        )
        // Only an explicit 0 counts as unread. Both null and 1 hide the dot.
        val isRead: Int? = notificationList[position].isRead
        // Unread notifications show the dot
        if (isRead != null && isRead == 0) {
            holder.itemDot.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the dot's space, so the layout of read and unread
            // rows does not shift.
            holder.itemDot.visibility = View.INVISIBLE
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false)
        )
    }

    interface OnNotificationClickListener {
        fun onNotificationClick(position: Int, view: View)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemDate: TextView = view.findViewById(R.id.tvItemDate)
        val itemTitle: TextView = view.findViewById(R.id.tvItemTitle)
        val itemDot: TextView = view.findViewById(R.id.tvItemDot)

        init {
            val rootView = view.findViewById<ConstraintLayout>(R.id.itemRootView)
            rootView.setOnClickListener {
                // The root view is passed along so the listener can anchor UI to the tapped row.
                notificationClickListener.onNotificationClick(adapterPosition, rootView)
            }
        }
    }
}
