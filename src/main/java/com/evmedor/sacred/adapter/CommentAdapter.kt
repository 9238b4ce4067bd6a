/*
 * Shows a paged comment list with one extra loading row that always follows the last comment. Each
 * comment row shows the author's name, a relative time with an edit marker when the comment was
 * updated, and a menu icon only on the current user's own comments. Binding the last comment row
 * calls onLastReached, so the host can load the next page and pass the longer list to updateList.
 * Menu taps send the position and the icon view back through CommentListener.
 */
package com.evmedor.sacred.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.facebook.auth.emptyIfNull
import app.facebook.auth.extractUrls
import app.facebook.auth.makeLinks
import app.facebook.auth.nullToEmpty
import app.facebook.auth.relativeTime
import com.evmedor.sacred.R
import com.evmedor.sacred.model.Comment
import com.evmedor.sacred.screen.WebViewActivity
import com.evmedor.sacred.R.id as ViewIds
import java.util.ArrayList

class CommentAdapter(
    private val context: Context,
    private val userId: String,
    private var commentList: ArrayList<Comment>,
    internal val commentListener: CommentListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The two view types: 0 for a comment row and 1 for the trailing loader row.
     */
    private val viewTypeItem: Int = 0
    private val viewTypeLoading: Int = 1


    /**
     * When isFirst is true, each URL found in the comment becomes a clickable span that opens
     * WebViewActivity, with the link passed as both the "about" and "title" extras.
     * onBindViewHolder passes false, so there only the plain text is set.
     */
    private fun setComment(holder: CommentViewHolder, isFirst:Boolean=true) {
        // The index comes from holder.adapterPosition, not from a bind position.
        holder.commentMsg.text =
            commentList[holder.adapterPosition].comment.emptyIfNull()
        if (isFirst) {
            val links = commentList[holder.adapterPosition].comment.extractUrls()
            val urlList = arrayListOf<Pair<String, View.OnClickListener>>()
            for (link in links) {
                urlList.add(Pair(link, View.OnClickListener {
                    context.startActivity(
                        Intent(
                            context,
                            WebViewActivity::class.java
                        ).putExtra("about", "$link").putExtra("title", "$link")
                    )
                }))
            }
            holder.commentMsg.makeLinks(urlList)
        }

    }

    override fun getItemCount(): Int {
        // The +1 is the loader row, so an empty list still gives a count of 1, showing only the
        // loader.
        return commentList.size + 1
    }


    override fun getItemViewType(position: Int): Int {
        // With 5 comments, positions 0 to 4 are comments and position 5 is the loader.
        return if (position == commentList.size) viewTypeLoading else viewTypeItem
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is CommentViewHolder) {
            holder.userName.text =
                "${commentList[position].firstName.nullToEmpty()} ${commentList[position].lastName.nullToEmpty()}"
            setComment(holder,false)
            // Different created and updated times mark the comment as edited: the edit icon shows
            // and the time comes from updatedAt. Otherwise the icon is hidden and createdAt is
            // used.
            if (commentList[position].createdAt.emptyIfNull() != commentList[position].updatedAt.emptyIfNull()) {
                holder.commentEdit.visibility = View.VISIBLE
                holder.commentTime.text =
                    commentList[position].updatedAt.relativeTime()
            }else{
                holder.commentEdit.visibility = View.GONE
                holder.commentTime.text =
                    commentList[position].createdAt.relativeTime()
            }

            //determine whether the comment belongs to current user or not
            if (userId == commentList[position].userId) {
                // Both branches set visibility, because recycled rows keep whatever state their
                // last comment left.
                holder.commentMenu.visibility = View.VISIBLE
            } else {
                holder.commentMenu.visibility = View.GONE
            }
        } else if (holder is LoaderHolder) {

            holder.progressBar.isIndeterminate = true
        }
        // With 5 comments, binding position 4 fires this and the loader at 5 does not. With an
        // empty list the target is -1, so it never fires. It fires again each time that row is
        // rebound, so the listener must handle repeated calls.
        if (holder.adapterPosition == (commentList.size - 1)) {
            commentListener.onLastReached()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than 0 or 1 gives null, and the !! then throws a
        // NullPointerException.
        return (if (viewType == viewTypeItem) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_comment_layout, parent, false)
            CommentViewHolder(view)
        } else if (viewType == viewTypeLoading) {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_loadmore_daily_devotinal_list, parent, false)
            LoaderHolder(view)
        } else {
            null
        })!!
    }

    /**
     * The list is kept by reference. notifyDataSetChanged rebinds every row, including the loader,
     * which can reach onLastReached again.
     */
    fun updateList(commentList: ArrayList<Comment>) {
        this.commentList = commentList
        notifyDataSetChanged()
    }


    inner class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val userName = view.findViewById<TextView>(ViewIds.userName)!!

        val commentTime = view.findViewById<TextView>(ViewIds.commentTime)!!
        val commentMsg = view.findViewById<TextView>(ViewIds.commentMsg)!!
        val commentEdit = view.findViewById<ImageView>(ViewIds.commentEdit)!!
        val commentMenu = view.findViewById<ImageView>(ViewIds.commentMenu)!!

        init {
            // adapterPosition can be NO_POSITION (-1) if the row was removed before the tap is
            // handled.
            commentMenu.setOnClickListener {
                commentListener.onMenuClick(
                    adapterPosition,
                    commentMenu
                )

            }
        }

    }

    inner class LoaderHolder internal constructor(view: View) :
        RecyclerView.ViewHolder(view) {
        val progressBar = view.findViewById<ProgressBar>(ViewIds.progressBar)!!

    }

    interface CommentListener {
        fun onLastReached()
        fun onMenuClick(position: Int, view: View)
    }

}
