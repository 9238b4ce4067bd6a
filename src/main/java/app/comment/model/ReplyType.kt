/*
 * Gives reply rows a fixed integer type through getType: 0 for a reply, 1 for load-more.
 */
package app.comment.model

enum class ReplyType(private val type: Int) {
    REPLY(0),
    LOAD_MORE_REPLY(1);

    fun getType(): Int {
        return type
    }
}
