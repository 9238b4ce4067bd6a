/*
 * Names every comment and reply operation, including likes and viewing all replies.
 */
package app.comment.model

enum class CommentAction {
    ADD_COMMENT,
    EDIT_COMMENT,
    DELETE_COMMENT,
    ADD_REPLY,
    EDIT_REPLY,
    DELETE_REPLY,
    LIKE_DISLIKE_COMMENT,
    LIKE_DISLIKE_REPLY,
    VIEW_ALL_REPLY
}
