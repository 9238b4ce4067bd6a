/*
 * Gives comment rows a fixed integer type through getType: 0 for a comment, 1 for load-more.
 */
package app.comment.model

enum class CommentType(private val type: Int) {
    COMMENT(0),
    LOAD_MORE_COMMENT(1);

    fun getType(): Int {
        return type
    }

}
