package app.comments.ui

import android.view.View
import app.comment.model.CommentAction

/**
 * Interface for handling actions related to comments and replies.
 */
interface CommentActionListener {
  /**
   * Called when a reply menu is clicked.
   *
   * @param position The position of the parent comment in the list.
   * @param replyPosition The position of the reply in the list of replies.
   * @param view The view associated with the menu click.
   * @param action The specific action associated with the reply.
   */
  fun onReplyMenuClicked(
    position: Int,
    replyPosition: Int,
    view: View,
    action: CommentAction
  )

  /**
   * Called when the like state of a reply changes.
   *
   * @param position The position of the parent comment in the list.
   * @param replyPosition The position of the reply in the list of replies.
   * @param isLiked The liked state of reply.
   */
  fun onReplyLikeChanged(
    position: Int,
    replyPosition: Int,
    isLiked: Boolean
  )

  /**
   * Called when a specific action is to be performed on a reply.
   *
   * @param position The position of the parent comment in the list.
   * @param replyPosition The position of the reply in the list of replies.
   * @param action The specific action associated with the reply.
   */
  fun onReplyAction(
    position: Int,
    replyPosition: Int,
    action: CommentAction
  )

  /**
   * Called when a reply menu item is selected.
   *
   * @param position The position of the parent comment in the list.
   * @param replyPosition The position of the reply in the list of replies.
   * @param action The specific action associated with the reply's menu item.
   */
  fun onReplyMenuAction(
    position: Int,
    replyPosition: Int,
    action: CommentAction
  )

  /**
   * Called when a comment menu is clicked.
   *
   * @param position The position of the comment in the list.
   * @param view The view associated with the clicked menu.
   * @param commentId The ID of the comment to which the action applies.
   * @param action The specific action associated with the comment.
   */
  fun onCommentMenuClicked(
    position: Int,
    view: View,
    commentId: String,
    action: CommentAction
  )

  /**
   * Called when the visibility state of replies for a comment changes.
   *
   * @param position The position of the parent comment whose replies are toggled.
   * @param isVisible Whether the replies are now visible (true) or hidden (false).
   */
  fun onRepliesVisibilityChanged(
    position: Int,
    isVisible: Boolean
  )

  /**
   * Called when the last comment in the list is bound.
   */
  fun onLastItemBound()

  /**
   * Called when the user chooses to reply to a comment.
   *
   * @param commentPosition The position of the parent comment in the list.
   * @param commentId The ID of the parent comment.
   * @param commentAction The action associated with the reply.
   */
  fun onAddReply(
    commentPosition: Int,
    commentId: String,
    commentAction: CommentAction
  )

  /**
   * Called when the like state of a comment changes.
   *
   * @param position The position of the comment in the list.
   * @param isLiked The liked state of the comment (true if liked, false if not).
   */
  fun onLikeChanged(
    position: Int,
    isLiked: Boolean
  )

  /**
   * Called when a comment's edit option is selected.
   * @param commentAction CommentAction for UPDATE Comment
   * @param commentId ID comment to update comment
   * @param position position of comment in current list
   */
  fun onEditComment(
    position: Int,
    commentId: String,
    commentAction: CommentAction
  )

  /**
   * Called when replies of a comment are to be expanded.
   *
   * @param position The position of the parent comment in the list.
   */
  fun onExpandReplies(position: Int)
}
