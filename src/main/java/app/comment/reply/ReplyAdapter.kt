/*
 * Binds a list of reply entries to RecyclerView rows of two kinds, chosen by each entry's position
 * field: full reply rows and load-more rows with a progress bar. Reply rows are filled in
 * bindReply, and setLikeState keeps their like icon and count in step. Row taps go to the
 * CommentActionListener as commentPosition plus the reply's adapter index, so the listener can
 * find the reply inside its parent comment. Like taps also update the row and the shared list at
 * once.
 */
package app.comment.reply

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comment.model.CommentAction
import app.comment.model.ReplyType
import app.comments.ui.CommentActionListener
import app.facebook.auth.AppPreferences
import app.facebook.auth.emptyIfNull
import app.facebook.auth.nullToEmpty
import app.facebook.auth.timeAgo
import com.evmedor.sacred.R
import com.evmedor.sacred.model.comment.ReplyModel

/**
 * Shows the replies of the comment at commentPosition plus load-more rows. replyList is held by
 * reference, not copied, so like taps write isLiked back into the caller's list.
 */
class ReplyAdapter(
    context: Context,
    userId: String,
    replyList: ArrayList<ReplyModel>,
    commentActionListener: CommentActionListener,
    commentPosition: Int,
    hasMore: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val context: Context
    private val userId: String
    private val replyList: ArrayList<ReplyModel>
    private val listener: CommentActionListener
    private val commentPosition: Int
    private val hasMore: Boolean
    /**
     * Built from the same context and read in bindReply, where its replyCount decides whether the
     * load-more link stays hidden.
     */
    private val prefs: AppPreferences

    init {
        this.context = context
        this.replyList = replyList
        this.userId = userId
        listener = commentActionListener
        this.commentPosition = commentPosition
        this.hasMore = hasMore
        prefs = AppPreferences(context)
    }

    /**
     * The view type comes from the entry's own position field, not the adapter position;
     * onCreateViewHolder treats only the value of ReplyType.REPLY as a reply row and any other
     * value as a load-more row.
     */
    override fun getItemViewType(position: Int): Int {
        return replyList[position].position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == ReplyType.REPLY.getType()) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_get_all_reply_of_comments, parent, false)
            holder = ReplyViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_loadmore_daily_devotinal_list, parent, false)
            holder = LoadMoreViewHolder(v)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return replyList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ReplyViewHolder) {
            bindReply(holder)
        } else if (holder is LoadMoreViewHolder) {
            holder.setData()
        }
    }

    /**
     * Every field is read from replyList at the holder's bindingAdapterPosition, so the row shows
     * whatever the shared list holds at bind time.
     */
    private fun bindReply(holder: ReplyViewHolder) {
        // user name
        holder.userNameView.text =
            nullToEmpty(replyList[holder.bindingAdapterPosition].firstName) + " " +
                    nullToEmpty(replyList[holder.bindingAdapterPosition].lastName)

        //desc
        holder.descView.text = emptyIfNull(replyList[holder.bindingAdapterPosition].comment)

        //total likes
        if (replyList[holder.bindingAdapterPosition].totalLikes!! > 0) {
            holder.totalLikesView.visibility = View.VISIBLE
            // The plural form and the number shown both come from totalLikes, e.g. 1 picks the
            // resource's one-form and 3 its other-form, with the count filled in as the format
            // argument.
            holder.totalLikesView.text = context.resources.getQuantityString(
                R.plurals.total_comment_likes,
                replyList[holder.bindingAdapterPosition].totalLikes!!,
                replyList[holder.bindingAdapterPosition].totalLikes
            )
        } else {
            holder.totalLikesView.visibility = View.GONE
        }

        //time
        if (emptyIfNull(replyList[holder.bindingAdapterPosition].createdAt) != emptyIfNull(
                replyList[holder.bindingAdapterPosition].updatedAt
            )
        ) {
            // A reply counts as edited when createdAt and updatedAt differ after null values
            // become empty, so null and empty compare equal; either way the time shown is measured
            // from updatedAt.
            holder.editView.visibility = View.VISIBLE
            holder.timeView.text = timeAgo(replyList[holder.bindingAdapterPosition].updatedAt)
        } else {
            holder.editView.visibility = View.GONE
            holder.timeView.text = timeAgo(
                emptyIfNull(replyList[holder.bindingAdapterPosition].updatedAt)
            )
        }

        //more
        if (userId == replyList[holder.bindingAdapterPosition].userId) {
            holder.moreView.visibility = View.VISIBLE
        } else {
            holder.moreView.visibility = View.GONE
        }

        //like
        if (replyList[holder.bindingAdapterPosition].isLiked == null || replyList[holder.bindingAdapterPosition]
                .isLiked != 1
        ) {
            // Only isLiked == 1 draws the filled icon; null, 0 and any other value draw the empty
            // one.
            setLikeState(holder, false)
        } else {
            setLikeState(holder, true)
        }

        // load more visibility
        if (hasMore && holder.bindingAdapterPosition == replyList.size - 1) {
            // The link shows only on the last row while hasMore is set, and is hidden when the
            // list size as text equals the stored replyCount, e.g. 5 replies with replyCount "5"
            // hide it, "7" shows it.
            holder.loadMoreView.visibility = View.VISIBLE
            if (replyList.size.toString() == prefs.replyCount!!) {
                holder.loadMoreView.visibility = View.GONE
            }
        } else {
            holder.loadMoreView.visibility = View.GONE
        }
    }

    /**
     * Swaps the heart icon and rewrites the count text and its visibility from the stored
     * totalLikes; it never changes totalLikes, so the number shown moves only if that field is
     * updated elsewhere.
     */
    private fun setLikeState(holder: ReplyViewHolder, isLiked: Boolean) {
        if (isLiked) {
            holder.likeView.setImageResource(R.drawable.ic_fav_filled)
            holder.totalLikesView.text = context.resources.getQuantityString(
                R.plurals.total_comment_likes,
                replyList[holder.bindingAdapterPosition].totalLikes!!,
                replyList[holder.bindingAdapterPosition].totalLikes
            )
        } else {
            holder.likeView.setImageResource(R.drawable.ic_fav_empty)
            holder.totalLikesView.text = context.resources.getQuantityString(
                R.plurals.total_comment_likes,
                replyList[holder.bindingAdapterPosition].totalLikes!!,
                replyList[holder.bindingAdapterPosition].totalLikes
            )
        }
        if (replyList[holder.bindingAdapterPosition].totalLikes!! > 0) {
            holder.totalLikesView.visibility = View.VISIBLE
        } else {
            holder.totalLikesView.visibility = View.GONE
        }
    }

    /**
     * Inner class so its click handlers reach the adapter's replyList, listener and
     * commentPosition; each handler reads bindingAdapterPosition at tap time, so the index matches
     * the row's current place in the adapter.
     */
    private inner class ReplyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val userNameView: TextView = itemView.findViewById(R.id.tvReplyUserName)

        val descView: TextView = itemView.findViewById(R.id.tvReplyDesc)

        val timeView: TextView = itemView.findViewById(R.id.tvReplyTime)

        val totalLikesView: TextView = itemView.findViewById(R.id.tvReplyTotalLikes)

        val editView: ImageView = itemView.findViewById(R.id.ivReplyEdit)

        val likeView: ImageView = itemView.findViewById(R.id.ivReplyLike)

        val moreView: ImageView = itemView.findViewById(R.id.ivReplyMore)

        val loadMoreView: TextView = itemView.findViewById(R.id.tvLoadMoreReplies)

        init {
            moreView.setOnClickListener { view ->
                listener.onReplyMenuClicked(
                    commentPosition,
                    bindingAdapterPosition,
                    moreView,
                    CommentAction.EDIT_REPLY
                )
            }

            // a liked reply gets unliked, otherwise liked (as drawn: only 1 counts as liked)
            likeView.setOnClickListener { view ->
                if (replyList[bindingAdapterPosition].isLiked == 1) {
                    // The listener hears of the change first, then the row is redrawn, then
                    // isLiked is written into the shared list so a later rebind of this row keeps
                    // the new state.
                    listener.onReplyLikeChanged(commentPosition, bindingAdapterPosition, false)
                    setLikeState(this, false)
                    replyList[bindingAdapterPosition].isLiked = 0
                } else {
                    listener.onReplyLikeChanged(commentPosition, bindingAdapterPosition, true)
                    setLikeState(this, true)
                    replyList[bindingAdapterPosition].isLiked = 1
                }
            }

            // The edit icon goes to onReplyMenuAction, not onReplyMenuClicked like the more icon,
            // and passes no anchor view.
            editView.setOnClickListener { view ->
                listener.onReplyMenuAction(
                    commentPosition,
                    bindingAdapterPosition,
                    CommentAction.EDIT_REPLY
                )
            }

            // Since the link only shows on the last reply, the index sent with VIEW_ALL_REPLY is
            // the last row's.
            loadMoreView.setOnClickListener { view ->
                listener.onReplyAction(
                    commentPosition, bindingAdapterPosition, CommentAction.VIEW_ALL_REPLY
                )
            }
        }
    }

    private inner class LoadMoreViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val progressBar: ProgressBar

        init {
            progressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)!!
        }

        fun setData() {
            // Runs on each bind, so a recycled row is always put back into determinate mode.
            progressBar.isIndeterminate = false
        }
    }
}
