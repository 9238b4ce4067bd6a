/*
 * Shows a comment thread in a RecyclerView, where each entry of one shared list becomes a comment
 * row or a loading row, chosen by the model's position field. Models are changed in place: the row
 * click handlers flip isLiked and selected and report to the CommentActionListener, and
 * bindComment reads those fields back on every rebind, so state survives recycling. An expanded
 * comment shows its replies through a nested ReplyAdapter built at bind time from replyList, which
 * callers fill with setReplies or updateReplies after onExpandReplies. Binding the final row calls
 * onLastItemBound.
 */
package app.comments.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evmedor.sacred.R.id as ViewIds
import app.comment.model.CommentAction
import app.comment.model.CommentType
import app.comment.reply.ReplyAdapter
import app.facebook.auth.emptyIfNull
import app.facebook.auth.nullToEmpty
import app.facebook.auth.timeAgo
import com.evmedor.sacred.R
import com.evmedor.sacred.model.comment.CommentModel
import com.evmedor.sacred.model.comment.ReplyModel

/**
 * Adapter for displaying comments and their associated replies in a RecyclerView.
 * Handles binding of comments, replies, and their states, including likes, visibility, and edits.
 * Use this class to display list
 *
 * @param context Context of the calling activity or fragment.
 * @param userId ID of the current user for determining menu visibility.
 * @param comments List of comments to be displayed in the RecyclerView.
 * @param listener Listener for handling user interactions like likes, edits, or replies.
 */
class CommentThreadAdapter(
  private val context: Context,
  private val userId: String,
  private var comments: ArrayList<CommentModel>,
  private val listener: CommentActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Adds a new comment at the top of the list and notifies the given position.
   * @param position The position to notify as inserted.
   * @param comment The comment to be added.
   */
  fun addComment(
    position: Int,
    comment: CommentModel
  ) {
    // The insert is always at index 0; position only reaches notifyItemInserted.
    comments.add(0, comment)
    // Example: inserting at position 0 into four comments leaves size 5, so the range notified
    // next starts at 1 with count 5 - 0 - 1 = 4, every row below the new one.
    notifyItemInserted(position)
    // The rows below move down one; rebinding them hands their reply lists the new position.
    notifyItemRangeChanged(position + 1, comments.size - position - 1)
  }

  /**
   * Removes a comment at the specified position.
   * @param position The position of the comment to be removed.
   */
  fun removeComment(position: Int) {
    // position must lie in 0 until size; ArrayList.removeAt throws otherwise.
    comments.removeAt(position)
    // Example: removing position 2 of five leaves size 4, so rows 2 and 3 are rebound, count 4 - 2
    // = 2.
    notifyItemRemoved(position)
    // The rows below move up one; rebinding them hands their reply lists the new position.
    notifyItemRangeChanged(position, comments.size - position)
  }

  /**
   * Loading placeholders are entries of comments too, so they are counted here.
   */
  override fun getItemCount(): Int = comments.size

  override fun getItemViewType(position: Int): Int {
    // The view type comes from the model's position field. onCreateViewHolder turns every value
    // other than CommentType.COMMENT.type into a loading row.
    return comments[position].position
  }

  /**
   * Updates a comment at the specified position.
   * @param position The position of the comment to update.
   * @param comment The updated comment model.
   */
  fun updateComment(
    position: Int,
    comment: CommentModel
  ) {
    // The row rebinds entirely from the new object, so its like icon, edit marker and expanded
    // state follow the replacement's fields; a replacement with selected false shows collapsed.
    comments[position] = comment
    notifyItemChanged(position)
  }

  /**
   * ViewHolder for rendering a comment.
   *
   * Contains references to comment-related views and manages their states.
   * Also defines click listeners for user interactions.
   */
  inner class CommentViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    /**
     * Views are looked up once per holder and reused across rebinds; bindComment sets each one
     * again because a recycled holder keeps whatever the previous row left.
     */
    val userNameView: TextView = itemView.findViewById(ViewIds.tvCommentUserName)
    val descView: TextView = itemView.findViewById(ViewIds.tvCommentDesc)
    val commentTime: TextView = itemView.findViewById(ViewIds.tvCommentTime)
    val replyView: TextView = itemView.findViewById(ViewIds.tvCommentReply)
    val viewAllRepliesView: TextView = itemView.findViewById(ViewIds.tvCommentViewAllReply)
    val likeIcon: ImageView = itemView.findViewById(ViewIds.ivCommentLike)
    val commentEdit: ImageView = itemView.findViewById(ViewIds.ivCommentEdit)
    val commentMenu: ImageView = itemView.findViewById(ViewIds.ivCommentMore)
    val repliesList: RecyclerView = itemView.findViewById(ViewIds.rvCommentsReplies)
    val totalLikesView: TextView = itemView.findViewById(ViewIds.tvCommentTotalLikes)

    /**
     * Listeners are attached once when the holder is created, never in bindComment, so one set
     * serves every comment this holder shows.
     */
    init {
      // Configure reply action
      replyView.setOnClickListener {
        // The position is read at click time, not captured at bind, so clicks after inserts or
        // removals address the row's current index.
        listener.onAddReply(
          bindingAdapterPosition,
          comments[bindingAdapterPosition].commentId,
          CommentAction.ADD_REPLY
        )
      }
      // Toggle reply visibility
      viewAllRepliesView.setOnClickListener {
        // The new state is the inverse of the model's isSelected, so the model, not the view,
        // decides expand or collapse.
        toggleReplies(this@CommentViewHolder, !comments[bindingAdapterPosition].selected)
      }
      // More options for comments
      commentMenu.setOnClickListener {
        // EDIT_COMMENT is also sent by the edit icon below, so the listener tells menu from edit
        // only by which method is called.
        listener.onCommentMenuClicked(
          bindingAdapterPosition,
          commentMenu,
          comments[bindingAdapterPosition].commentId,
          CommentAction.EDIT_COMMENT
        )
      }
      // Like functionality
      likeIcon.setOnClickListener {
        // As in bindComment, only 1 counts as liked. totalLikes is not changed here, so the count
        // text keeps the model's value.
        if (comments[bindingAdapterPosition].isLiked != 1) {
          // The listener hears the new state before the model changes; updateLikeState reads only
          // totalLikes, so writing isLiked after it does not change what is drawn.
          listener.onLikeChanged(bindingAdapterPosition, true)
          updateLikeState(this@CommentViewHolder, true)
          comments[bindingAdapterPosition].isLiked = 1
        } else {
          listener.onLikeChanged(bindingAdapterPosition, false)
          updateLikeState(this@CommentViewHolder, false)
          comments[bindingAdapterPosition].isLiked = 0
        }
      }
      // Edit functionality
      commentEdit.setOnClickListener {
        // The edit icon is visible only when bindComment finds createdAt and updatedAt different,
        // so this fires only for comments shown as edited.
        listener.onEditComment(
          bindingAdapterPosition,
          comments[bindingAdapterPosition].commentId,
          CommentAction.EDIT_COMMENT
        )
      }
    }

    /**
     * One pool per holder: reply views are reused across rebinds of this row, not between
     * different comment rows.
     */
    val recycledPool = RecyclerView.RecycledViewPool()
  }

  /**
   * Every field comes from comments[holder.bindingAdapterPosition], not from an index argument,
   * and each view is set in both branches so nothing from a recycled row shows through. Order:
   * name and text, like count, reply link, edited marker and time, owner menu, like icon, reply
   * list, then the last-row signal.
   */
  fun bindComment(holder: CommentViewHolder) {
    // A recycled holder may come from an expanded row; visibility is set again below from
    // isSelected.
    holder.repliesList.visibility = View.GONE
    // Setting user info and comment details
    holder.userNameView.text =
      "${comments[holder.bindingAdapterPosition].firstName.nullToEmpty()} ${
        comments[holder.bindingAdapterPosition].lastName.nullToEmpty()
      }"
    holder.descView.text =
      comments[holder.bindingAdapterPosition].comment.emptyIfNull()

    // Handling likes
    if (comments[holder.bindingAdapterPosition].totalLikes!! > 0) {
      holder.totalLikesView.visibility = View.VISIBLE
      holder.totalLikesView.text = context.resources.getQuantityString(
        R.plurals.total_comment_likes,
        comments[holder.bindingAdapterPosition].totalLikes!!,
        comments[holder.bindingAdapterPosition].totalLikes!!
      )
    } else {
      holder.totalLikesView.visibility = View.GONE
    }

    // Handling replies
    if ((comments[holder.bindingAdapterPosition].totalReplies ?: 0) > 0) {
      holder.viewAllRepliesView.visibility = View.VISIBLE
    } else {
      holder.viewAllRepliesView.visibility = View.GONE
    }

    // Update reply visibility text based on state
    if (holder.repliesList.visibility == View.VISIBLE) {
      holder.repliesList.scrollToPosition(0)
      holder.viewAllRepliesView.text = context.getText(R.string.hide_reply)
    } else {
      holder.repliesList.scrollToPosition(0)
      if (comments[holder.bindingAdapterPosition].totalReplies!! > 0) {
        // Example: in English, totalReplies 1 selects the one form of view_all_d_reply and 4 the
        // other form, each with the number as its argument.
        holder.viewAllRepliesView.text = context.resources.getQuantityString(
          R.plurals.view_all_d_reply,
          comments[holder.bindingAdapterPosition].totalReplies!!,
          comments[holder.bindingAdapterPosition].totalReplies!!
        )
      }
    }

    // Edited indicator and time
    if (comments[holder.bindingAdapterPosition].createdAt.emptyIfNull() !=
      comments[holder.bindingAdapterPosition].updatedAt.emptyIfNull()
    ) {
      // The dates are compared as strings after emptyIfNull, so any textual difference marks the
      // comment edited; the time shown is updatedAt in both branches.
      holder.commentEdit.visibility = View.VISIBLE
      holder.commentTime.text = comments[holder.bindingAdapterPosition].updatedAt.timeAgo()
    } else {
      holder.commentEdit.visibility = View.GONE
      holder.commentTime.text = comments[holder.bindingAdapterPosition].updatedAt.timeAgo()
    }

    // Owner-specific actions
    if (userId == comments[holder.bindingAdapterPosition].userId) {
      holder.commentMenu.visibility = View.VISIBLE
    } else {
      holder.commentMenu.visibility = View.GONE
    }

    // Update like state
    if (comments[holder.bindingAdapterPosition].isLiked == 1) {
      updateLikeState(holder, true)
    } else {
      updateLikeState(holder, false)
    }

    // Handle reply list visibility
    if (comments[holder.bindingAdapterPosition].selected) {
      // This label, set last, is the one the row ends with.
      holder.viewAllRepliesView.text =
        context.getString(R.string.hide_reply)
      holder.repliesList.visibility = View.VISIBLE
      holder.repliesList.layoutManager = LinearLayoutManager(holder.repliesList.context)
      // commentPosition is this row's index at bind time and hasMore is the model's visible flag;
      // both stay fixed in this adapter until the row is bound again.
      val adapter = ReplyAdapter(
        context = holder.repliesList.context,
        userId = userId,
        replyList = comments[holder.bindingAdapterPosition].replyList,
        commentActionListener = listener,
        commentPosition = holder.bindingAdapterPosition,
        hasMore = comments[holder.bindingAdapterPosition].visible
      )
      holder.repliesList.adapter = adapter
      holder.repliesList.setRecycledViewPool(holder.recycledPool)
    } else {
      // This runs even when the reply link is hidden, so totalReplies must be non-null for every
      // collapsed comment; 0 gives plural quantity 0.
      holder.viewAllRepliesView.text = context.resources.getQuantityString(
        R.plurals.view_all_d_reply,
        comments[holder.bindingAdapterPosition].totalReplies!!,
        comments[holder.bindingAdapterPosition].totalReplies!!
      )
      holder.repliesList.visibility = View.GONE
    }

    // Notify when the last comment is bound
    if (holder.bindingAdapterPosition == comments.size - 1) {
      listener.onLastItemBound()
    }
  }

  /**
   * Updates the like state of a comment.
   * @param holder The ViewHolder for the comment.
   * @param isLiked Whether the comment is liked.
   */
  fun updateLikeState(
    holder: CommentViewHolder,
    isLiked: Boolean
  ) {
    // Change like icon based on liked state
    if (isLiked) {
      // Only the drawable depends on isLiked; both branches format the same totalLikes text.
      holder.likeIcon.setImageResource(R.drawable.ic_fav_filled)
      holder.totalLikesView.visibility = View.VISIBLE
      // Update total likes text
      holder.totalLikesView.text = context.resources.getQuantityString(
        R.plurals.total_comment_likes,
        comments[holder.bindingAdapterPosition].totalLikes!!,
        comments[holder.bindingAdapterPosition].totalLikes!!
      )
    } else {
      holder.likeIcon.setImageResource(R.drawable.ic_fav_empty)
      holder.totalLikesView.visibility = View.VISIBLE
      // Update total likes text
      holder.totalLikesView.text = context.resources.getQuantityString(
        R.plurals.total_comment_likes,
        comments[holder.bindingAdapterPosition].totalLikes!!,
        comments[holder.bindingAdapterPosition].totalLikes!!
      )
    }

    // The count alone decides the final visibility; the VISIBLE set above is overridden when
    // totalLikes is 0.
    if (comments[holder.bindingAdapterPosition].totalLikes!! > 0) {
      holder.totalLikesView.visibility = View.VISIBLE
    } else {
      holder.totalLikesView.visibility = View.GONE
    }
  }

  /**
   * Toggles the visibility of replies for a comment.
   * @param holder The ViewHolder for the comment.
   * @param isVisible Whether replies should be visible.
   */
  fun toggleReplies(
    holder: CommentViewHolder,
    isVisible: Boolean
  ) {
    // The state is kept in the model so rebinds restore it. Expanding does not rebind here;
    // replies show once the row is rebound, e.g. by setReplies or updateReplies.
    comments[holder.bindingAdapterPosition].selected = isVisible

    if (isVisible) {
      // Expanding sends no onRepliesVisibilityChanged and no notify; only collapsing does both.
      listener.onExpandReplies(holder.bindingAdapterPosition)
    } else {
      // Collapse replies and notify the listener
      holder.repliesList.visibility = View.GONE
      listener.onRepliesVisibilityChanged(holder.bindingAdapterPosition, false)
      // The rebind runs with selected now false, so the label returns to the view_all_d_reply
      // count text.
      notifyItemChanged(holder.bindingAdapterPosition)
    }
  }

  fun setReplies(
    position: Int, replies: ArrayList<ReplyModel>
  ) {
    // Any row bound afterwards with selected true builds its ReplyAdapter over this list.
    comments[position].replyList = replies
    // notifyDataSetChanged rebinds every row, not only position.
    notifyDataSetChanged()
  }

  /**
   * Replaces all comments with a new list.
   */
  fun replaceComments(newCommentList: ArrayList<CommentModel>) {
    // The list is kept by reference, so later changes to the caller's list appear here without a
    // notify.
    comments = newCommentList
    // Rows rebind in whatever expanded or liked state the new list's models carry in selected and
    // isLiked.
    notifyDataSetChanged()
  }

  /**
   * Same two steps as setReplies: replace the model's replyList, then rebind every row, so only
   * expanded rows show the change.
   */
  fun updateReplies(position: Int, newReplyList: ArrayList<ReplyModel>) {
    comments[position].replyList = newReplyList
    notifyDataSetChanged()
  }

  /**
   * Dispatch is by holder class, which onCreateViewHolder chose from the view type; a holder of
   * any other class is left unbound.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    when (holder) {
      is CommentViewHolder -> {
        bindComment(holder) // Binding logic trigger
      }

      is LoadingViewHolder -> {
        bindLoadingViewHolder(holder)
      }
    }
  }

  /**
   * ViewHolder for showing loading indicators during data loading.
   */
  inner class LoadingViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    val progressBar: ProgressBar = itemView.findViewById(ViewIds.progressBar)
  }

  fun bindLoadingViewHolder(holder: LoadingViewHolder) {
    holder.progressBar.isIndeterminate = true
  }

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ): RecyclerView.ViewHolder {
    // CommentType.COMMENT.getType() must equal the position value of comment models, or those
    // comments render as loading rows.
    return if (viewType == CommentType.COMMENT.getType()) {
      val view = LayoutInflater.from(parent.context)
        .inflate(R.layout.item_get_comments, parent, false)
      CommentViewHolder(view)
    } else {
      val view = LayoutInflater.from(parent.context)
        .inflate(R.layout.layout_loadmore_daily_devotinal_list, parent, false)
      LoadingViewHolder(view)
    }
  }
}
