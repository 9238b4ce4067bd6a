/*
 * Shows the comment thread for one piece of content, named by the uniqueId extra, and loads its
 * comments and replies page by page from the server so the user can add, edit, delete and like
 * them. One input field serves every write. Adapter callbacks through CommentActionListener set
 * currentAction with selectedCommentPosition and selectedReplyPosition, onClick reads that mode to
 * choose postComment's arguments, and postComment's response handler reads currentAction again to
 * patch commentList and the adapter before resetting the mode. Paging state sits in the comment
 * and reply cursor fields between responses, and onDestroy cancels the four stored requests.
 */
package com.evmedor.sacred.screen.comment

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.comments.ui.CommentActionListener
import app.comments.ui.CommentThreadAdapter
import app.database.ChasingSacredDatabase as AppDatabase
import app.comment.model.CommentAction
import app.comment.model.CommentType
import app.comment.model.ReplyType
import app.network.request.CommentCallback
import app.network.request.CommentLikeRequest
import app.network.request.CommentListRequest
import app.network.request.CommentReplies
import app.network.request.CommentReplyRequest
import app.facebook.auth.AppPreferences
import app.facebook.auth.MessageHelper as AppUtils
import app.facebook.auth.NetworkChecker as NetworkManager
import app.facebook.auth.displayNameOrDefault
import app.facebook.auth.emailOrDefault
import app.facebook.auth.emptyIfNull
import app.facebook.auth.firstNameOrAnonymous
import app.facebook.auth.intOrZero
import app.facebook.auth.zeroIfNull
import app.facebook.auth.focusAndSelectEnd
import app.facebook.auth.MessageHelper.Utils.hideKeyboard
import app.facebook.auth.showKeyboard
import com.evmedor.sacred.R
import com.evmedor.sacred.model.comment.CommentModel
import com.evmedor.sacred.model.comment.ReplyModel
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_get_comment.*
import retrofit2.Call
import java.util.Calendar

/**
 * Acts as its own CommentThreadAdapter listener and as the post button's click listener, so each
 * row action arrives here as a call carrying adapter positions that index straight into
 * commentList and its nested replyList.
 */
class GetCommentActivity : AppCompatActivity(), CommentActionListener, View.OnClickListener {

    /**
     * Starts from the "commentCount" extra, is replaced by the server's totalComments on each
     * comment page, and is handed back to the caller in onBackPressed.
     */
    private var totalComments: Int = 0
    /**
     * Page size taken from the top-level "limit" of a comment-list response; it stays 0 until one
     * arrives and keeps its last value when a response lacks it.
     */
    private var commentLimit: Int = 0
    /**
     * Both reply counters hold the values from the most recent reply load of whichever comment was
     * loaded last; they are not kept per comment, and each load also writes them to
     * AppPreferences.
     */
    private var totalReplies: Int = 0
    private var replyLimit: Int = 0
    /**
     * Null until initViews builds it, which happens after refreshCommentsAll has already sent the
     * first request; every use goes through ?. so calls made before then do nothing.
     */
    private var adapter: CommentThreadAdapter? = null
    /**
     * The list that adapter positions refer to. It is handed to CommentThreadAdapter when the
     * adapter is built and later pushed again through replaceComments; the intent extra replaces
     * it wholesale, and loads and posts change it in place.
     */
    private var commentList = arrayListOf<CommentModel>()
    /**
     * Id of the content whose comments are shown; "0" unless the intent carries "uniqueId". It
     * goes with every list request and every post.
     */
    private var uniqueId = "0"
    /**
     * Comment paging cursors, taken from the last and first comment of the latest non-empty page;
     * refreshCommentsAll writes "0" to both to start again from the top.
     */
    private var lastCommentId = "0"
    private var firstCommentId = "0"
    /**
     * Reply paging cursors, shared by every comment; onExpandReplies sets them to "0", and
     * onReplyAction swaps in the current comment's own first and last ids when the cursors belong
     * to another comment.
     */
    private var lastReplyId = "0"
    private var firstReplyId = "0"
    /**
     * Whether another comment page is expected, recomputed from each page's size; onLastItemBound
     * requests a page only while it is true.
     */
    private var hasMore = true
    private var subtitle = ""

    /**
     * Index into commentList and into that comment's replyList for the pending edit, reply or
     * delete; -1 means nothing is selected. The row callbacks set them, and most post outcomes
     * clear them.
     */
    private var selectedCommentPosition = -1
    private var selectedReplyPosition = -1

    /**
     * Kept so a newer list or reply request can cancel the pending one and so onDestroy can cancel
     * all of them.
     */
    private var commentListCall: Call<JsonElement>? = null
    private var replyListCall: Call<JsonElement>? = null

    /**
     * commentCall holds the pending add, edit or delete; replyCall is assigned only by sendLike,
     * for a like request.
     */
    private var commentCall: Call<JsonElement>? = null
    private var replyCall: Call<JsonElement>? = null

    /**
     * Mode of the input field. onClick reads it when the post button is pressed, and postComment's
     * response handler reads it again when the answer arrives, so the value it holds at arrival,
     * not at send time, decides which local update runs.
     */
    private var currentAction = CommentAction.ADD_COMMENT

    private lateinit var networkManager: NetworkManager

    private lateinit var sessionManager: AppPreferences

    /**
     * setContentView must run before any synthetic view such as srlComments is touched.
     * networkManager and sessionManager must be assigned before initViews, because initViews
     * starts the first load, which checks connectivity and reads the user id.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_get_comment)
        networkManager = NetworkManager(this)
        AppDatabase(this)
        sessionManager = AppPreferences(this)

        srlComments.setColorSchemeResources(R.color.primary)

        // The post button stays disabled until the text watcher sees at least one character.
        ivPostComment.isEnabled = false

        initViews()

        setupListeners()
    }

    /**
     * Cancels whichever of the four requests are still pending when the screen goes away; fields
     * that were never assigned are null and skipped by ?.
     */
    override fun onDestroy() {
        super.onDestroy()

        commentCall?.cancel()
        commentListCall?.cancel()

        replyCall?.cancel()
        replyListCall?.cancel()
    }

    private fun setupListeners() {
        // Pull-to-refresh restarts the comment list from its first page.
        srlComments.setOnRefreshListener {
            refreshCommentsAll()
        }

        edtComment.addTextChangedListener(object : TextWatcher {
            // Only the state after each edit matters. An empty field disables the button and tints
            // it with the hint colour, and any other text enables it with the primary colour. A
            // field holding only spaces counts as non-empty here.
            override fun afterTextChanged(s: Editable?) {
                if (edtComment.text.isEmpty()) {
                    ivPostComment.isEnabled = false
                    ivPostComment.setColorFilter(
                        ContextCompat.getColor(this@GetCommentActivity, R.color.hint)
                    )
                } else {
                    ivPostComment.isEnabled = true
                    ivPostComment.setColorFilter(
                        ContextCompat.getColor(this@GetCommentActivity, R.color.primary)
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // One click handler serves every write; currentAction decides which one runs.
        ivPostComment.setOnClickListener(this)
    }

    /**
     * The pending list request is cancelled first so a late page cannot land after the cursors are
     * zeroed. The true argument becomes loadMore in fetchComments, where it makes a successful
     * response clear commentList before the new page is added.
     */
    private fun refreshCommentsAll() {
        commentListCall?.cancel()
        lastCommentId = "0"
        firstCommentId = "0"
        srlComments?.isRefreshing = true
        loadComments(true)
    }

    /**
     * Both spinner helpers tolerate a missing swipe layout through ?.
     */
    private fun startRefresh() {
        srlComments?.isRefreshing = true
    }

    private fun stopRefresh() {
        srlComments?.isRefreshing = false
    }

    /**
     * Reads the launch extras, configures the toolbar, starts the first comment load and then
     * builds the list view. The load is asynchronous, so its response normally arrives after the
     * adapter below exists.
     */
    private fun initViews() {
        if (intent != null) {
            if (intent.hasExtra("uniqueId")) {
                // An absent extra leaves the field default: "0" for the id, an empty subtitle and
                // 0 comments.
                uniqueId = intent.getStringExtra("uniqueId").zeroIfNull()
            }

            if (intent.hasExtra("commentSubTitle")) {
                subtitle = intent.getStringExtra("commentSubTitle").emptyIfNull()
            }

            if (intent.hasExtra("commentCount")) {
                totalComments = intOrZero(intent.getIntExtra("commentCount", 0))
            }

            if (intent.hasExtra("comment_list")) {
                // The extra must hold a CommentModel list; if getParcelableArrayListExtra yields
                // null, the !! throws NullPointerException.
                commentList = intent.getParcelableArrayListExtra<CommentModel>("comment_list")!!
                // adapter is still null at this point, so this call does nothing; the list reaches
                // the adapter through its constructor further down.
                adapter?.replaceComments(commentList)
            }
        }

        setupToolbar()

        // Sends the first page request; its callbacks fill commentList and update the views.
        refreshCommentsAll()

        AppUtils.showMessageOrList(
            commentList.size,
            tvEmpty,
            rvComments,
            getString(R.string.please_wait_)
        )

        // Shows the loading spinner and hides the post button until a response calls
        // setLoading(false).
        setLoading(true)

        val recyclerView = rvComments
        if (recyclerView != null) {
            recyclerView.layoutManager = LinearLayoutManager(this)
            // The adapter gets this activity as its listener, the signed-in user's id and the same
            // commentList object that later positions index into.
            adapter = CommentThreadAdapter(this, sessionManager.userId.zeroIfNull(), commentList, this)
            recyclerView.adapter = adapter
        }

        AppUtils.showMessageOrList(commentList.size, tvEmpty, rvComments, getString(R.string.empty_comment))
    }

    /**
     * Installs the toolbar as the action bar with a fixed "Comments" title, the subtitle from the
     * intent and a close icon as the up indicator. The navigation click goes through
     * onBackPressed, so the comment-count result is set on this path too.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar

        supportActionBar?.subtitle = subtitle

        supportActionBar?.title = "Comments"

        toolbar.setTitleTextColor(Color.BLACK)

        actionBar?.setDisplayHomeAsUpEnabled(true)

        actionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Opens the edit/delete menu for a comment. Edit loads the comment's text into the input and
     * stores position and the adapter's action, so the next press of the post button edits this
     * comment. Delete always uses DELETE_COMMENT, whatever action was passed.
     */
    override fun onCommentMenuClicked(
        position: Int,
        view: View,
        commentId: String,
        action: CommentAction
    ) {
        // Gravity.END aligns the popup with the end edge of the anchor view.
        val popMenu = PopupMenu(this, view, Gravity.END)
        popMenu.inflate(R.menu.menu_comment)
        popMenu.setOnMenuItemClickListener { item ->
            when (item?.itemId) {
                R.id.edit -> {
                    // The position is remembered for the later edit post.
                    selectedCommentPosition = position
                    edtComment.requestFocus()
                    // setText fires the text watcher, which enables the post button when the
                    // loaded text is non-empty.
                    edtComment.setText(commentList[selectedCommentPosition].comment)
                    currentAction = action
                    edtComment.focusAndSelectEnd()
                    showKeyboard(this, edtComment)
                }
                R.id.delete -> {
                    showDeleteCommentDialog(
                        position,
                        CommentAction.DELETE_COMMENT
                    )
                }
            }
            // Returning true marks the menu click as handled.
            return@setOnMenuItemClickListener true
        }
        popMenu.show()
    }

    /**
     * Same menu for a reply. Edit stores both positions so onClick can find the reply's id and its
     * parent comment's id. Delete sets currentAction at once and hands both positions to the
     * confirmation dialog, which stores them only on confirm.
     */
    override fun onReplyMenuClicked(
        position: Int,
        replyPosition: Int,
        view: View,
        action: CommentAction
    ) {
        val popMenu = PopupMenu(this, view, Gravity.END)
        popMenu.inflate(R.menu.menu_comment)
        popMenu.setOnMenuItemClickListener { item ->
            when (item?.itemId) {
                R.id.edit -> {
                    selectedCommentPosition = position
                    selectedReplyPosition = replyPosition
                    currentAction = action
                    edtComment.requestFocus()
                    edtComment.setText(
                        commentList[position].replyList[replyPosition].comment
                    )
                    edtComment.focusAndSelectEnd()
                    showKeyboard(this, edtComment)
                }
                R.id.delete -> {
                    currentAction = CommentAction.DELETE_REPLY
                    showDeleteReplyDialog(position, replyPosition, CommentAction.DELETE_REPLY)
                }
            }
            return@setOnMenuItemClickListener true
        }
        popMenu.show()
    }

    private fun loadRepliesIfConnected(
        type: Int,
        id: String?,
        position: Int
    ) {
        // Reply loads run only with a connection; otherwise a generic error snackbar appears and
        // nothing else changes.
        if (networkManager.isConnected()) {
            loadReplies(type, id, position)
        } else {
            AppUtils.showErrorSnackbar(
                this,
                findViewById<View>(android.R.id.content),
                getString(R.string.err_message)
            )
        }
    }

    /**
     * Loads one page of replies for the comment at position. Type 0 is a fresh load that replaces
     * that comment's replies on success; type 1 continues from the shared cursors and also merges
     * a newAddedList. The request carries the fixed content type, both reply cursors, the user id
     * and the parent comment id.
     */
    private fun loadReplies(
        type: Int,
        id: String?,
        position: Int
    ) {
        // The reply cursors are single fields shared by every comment. onExpandReplies resets
        // them to "0", and onReplyAction takes them from the comment's own listed replies when the
        // last load was another comment's.
        replyListCall =
            CommentReplies(
                this,
                "daily_devotional",
                lastReplyId,
                firstReplyId,
                sessionManager.userId.zeroIfNull(),
                id.emptyIfNull(),
                object : CommentCallback {
                    override fun onSuccess(status: Int, response: JsonElement?) {
                        // A null response falls through with no UI change, leaving the loading
                        // spinner as it was.
                        response?.let {
                            when (status) {
                                // Status 0 stops both spinners and reports the generic error as
                                // both a snackbar and a toast. Status values other than 0 and 1 do
                                // nothing.
                                0 -> {
                                    setLoading(false)
                                    stopRefresh()

                                    AppUtils.showErrorSnackbar(
                                        this@GetCommentActivity,
                                        findViewById<View>(android.R.id.content),
                                        getString(R.string.err_message)
                                    )

                                    AppUtils.showToast(
                                        this@GetCommentActivity,
                                        getString(R.string.err_message)
                                    )
                                }
                                // Status 1 stops both spinners before any parsing, so a body
                                // without usable content still leaves them off.
                                1 -> {
                                    setLoading(false)
                                    stopRefresh()

                                    // A first page (type 0) replaces this comment's replies; a
                                    // further page (type 1) is added to them.
                                    if (type == 0) commentList[position].replyList.clear()

                                    // A missing or null "content" skips all parsing; the inner
                                    // load-more spinner is still removed below.
                                    if (response.asJsonObject.has("content")) {
                                        val repliesObj = response.asJsonObject.get("content")

                                        if (!repliesObj.isJsonNull) {
                                            val contentObj = repliesObj.asJsonObject

                                            if (contentObj.has("totalReplies")) {
                                                if (!contentObj.get("totalReplies").isJsonNull) {
                                                    // The total is also stored in AppPreferences as a
                                                    // string, as is the limit below, so the last values
                                                    // outlive this screen.
                                                    totalReplies = intOrZero(
                                                        contentObj.get("totalReplies").asInt
                                                    )
                                                    sessionManager.replyCount = totalReplies.toString()
                                                }
                                            }

                                            // "limit" is read from the top level of the response,
                                            // beside "content", not from inside it.
                                            if (response.asJsonObject.has("limit")) {
                                                if (!response.asJsonObject.get("limit").isJsonNull) {
                                                    replyLimit =
                                                        intOrZero(
                                                            response.asJsonObject
                                                                .get("limit").asInt
                                                        )
                                                    sessionManager.setReplyLimit(replyLimit.toString())
                                                }
                                            }

                                            // Marks this comment's replies as expanded before the
                                            // list is parsed, so this holds even when commentsList
                                            // is missing.
                                            commentList[position].selected = true

                                            if (contentObj.has("commentsList")) {
                                                val commentsListObj =
                                                    contentObj.get("commentsList")
                                                if (!commentsListObj.isJsonNull) {
                                                    val commentListArrayObj =
                                                        commentsListObj.asJsonArray

                                                    // The TypeToken subclass carries the
                                                    // ArrayList<ReplyModel> type past erasure, so Gson
                                                    // builds ReplyModel objects rather than maps.
                                                    val tempList = Gson().fromJson<ArrayList<ReplyModel>>(
                                                        commentListArrayObj,
                                                        object : TypeToken<ArrayList<ReplyModel>>() {}.type
                                                    )

                                                    // An empty page leaves both cursors as they were, so
                                                    // a further type 1 load sends the same request
                                                    // again.
                                                    if (tempList.size > 0) {
                                                        lastReplyId = tempList[tempList.size - 1].commentId.zeroIfNull()
                                                        firstReplyId = tempList[0].commentId.zeroIfNull()
                                                    }

                                                    // Set from the shared counters, not from this page.
                                                    // Example: totalReplies 7 with replyLimit 5 gives
                                                    // true, and 3 with 5 gives false. With no limit in
                                                    // the response, replyLimit keeps its previous value,
                                                    // 0 at first, so any total gives true.
                                                    commentList[position].visible =
                                                        totalReplies >= replyLimit

                                                    // Only replies whose commentId is not yet listed are
                                                    // appended. Example: the comment holds ids 4 and 5
                                                    // and the page brings 5 and 6; only 6 is added,
                                                    // after 4 and 5. The check scans the whole list once
                                                    // per incoming reply.
                                                    commentList[position].replyList.addAll(tempList.filter { new -> commentList[position].replyList.none { it.commentId == new.commentId } })

                                                    // The adapter gets the merged reply list for this
                                                    // one comment.
                                                    adapter?.updateReplies(position, commentList[position].replyList)

                                                    stopRefresh()

                                                    setLoading(false)
                                                }
                                            }

                                            if (type == 1) {
                                                // Replies posted since the last load arrive in
                                                // newAddedList and are merged after the page, with
                                                // the same id check.
                                                if (contentObj.has("newAddedList")) {
                                                    val newAddedListObj =
                                                        contentObj.get("newAddedList")
                                                    if (!newAddedListObj.isJsonNull) {
                                                        val newAddedListArrayObj =
                                                            newAddedListObj.asJsonArray
                                                        val tempList = Gson().fromJson<ArrayList<ReplyModel>>(
                                                            newAddedListArrayObj,
                                                            object : TypeToken<ArrayList<ReplyModel>>() {}.type
                                                        )
                                                        commentList[position].replyList.addAll(
                                                            tempList.filter { new -> commentList[position].replyList.none { it.commentId == new.commentId } }
                                                        )

                                                        adapter?.updateReplies(position, commentList[position].replyList)
                                                        stopRefresh()
                                                        setLoading(false)
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Takes the inner progress view out of the load-more container
                                    // once a status 1 reply response has been handled, whatever it
                                    // contained.
                                    if (llLoadMore != null) {
                                        if (pbLoadMoreInner != null) {
                                            llLoadMore.removeView(pbLoadMoreInner)
                                        }
                                    }
                                }
                                else -> {

                                }
                            }
                        }
                    }

                    // A transport failure clears both spinners and shows the error; the comment's
                    // replies and the cursors are left untouched.
                    override fun onFailed(status: Int, message: JsonElement?) {
                        setLoading(false)
                        stopRefresh()

                        AppUtils.showErrorSnackbar(
                            this@GetCommentActivity,
                            findViewById<View>(android.R.id.content),
                            getString(R.string.err_message)
                        )
                    }
                }
            ).send()
    }

    /**
     * Called by the adapter when its last row binds. Each call while hasMore is true sends a page
     * request from the current cursors without cancelling one already pending, and loadMore stays
     * false, so the list is appended to. Once hasMore is false, the inner spinner is removed
     * instead.
     */
    override fun onLastItemBound() {
        if (hasMore) {
            loadComments()
        } else {
            if (llLoadMore != null) {
                if (pbLoadMoreInner != null) {
                    llLoadMore.removeView(pbLoadMoreInner)
                }
            }
        }
    }

    private fun loadComments(loadMore: Boolean = false) {
        if (networkManager.isConnected()) {
            // Comment loads started here always use type 0.
            fetchComments(0, loadMore)
        } else {
            AppUtils.showErrorSnackbar(
                this,
                findViewById<View>(android.R.id.content),
                getString(R.string.err_message)
            )

            // Without a connection the pull-to-refresh spinner is stopped so it does not keep
            // spinning.
            if (srlComments != null) {
                if (srlComments.isRefreshing) {
                    srlComments.isRefreshing = false
                }
            }
        }
    }

    /**
     * Sends an add, edit or delete with the input's current, untrimmed text. Callers encode the
     * target in the two ids: a new comment sends "0" and "0", a new reply "0" and the parent id, a
     * comment edit the comment id and "0", a reply edit the reply id and the parent id. Deletes
     * send the item's id with "" or the parent id. position and replyPosition are used only to
     * patch the local lists on success.
     */
    private fun postComment(
        commentId: String?,
        replyId: String?,
        type: String?,
        position: Int,
        replyPosition: Int
    ) {
        commentCall =
            CommentReplyRequest(
                this,
                sessionManager.userId.emptyIfNull(),
                commentId.emptyIfNull(),
                replyId.emptyIfNull(),
                "daily_devotional",
                edtComment.text.toString().emptyIfNull(),
                type.emptyIfNull(),
                uniqueId,
                object : CommentCallback {
                    // Dispatches on the server status, then on currentAction as it stands when the
                    // response arrives.
                    override fun onSuccess(status: Int, response: JsonElement?) {
                        if (response != null) {
                            when (status) {
                                // Status 0 means the server rejected the request. Its message is
                                // shown if present, and the input, selection and action are cleared.
                                0 -> {
                                    setLoading(false)

                                    // The server's message is shown when it exists and is not JSON
                                    // null; otherwise the generic error text is shown.
                                    if (response.asJsonObject.has("message") &&
                                        !response.asJsonObject.get("message").isJsonNull
                                    ) {
                                        AppUtils.showToast(
                                            this@GetCommentActivity,
                                            response.asJsonObject.get("message").asString
                                        )
                                    } else {
                                        AppUtils.showToast(
                                            this@GetCommentActivity,
                                            getString(R.string.err_message)
                                        )
                                    }

                                    edtComment.text.clear()
                                    edtComment.hint = resources.getString(R.string.write_comment)

                                    selectedCommentPosition = -1
                                    selectedReplyPosition = -1
                                    currentAction = CommentAction.ADD_COMMENT
                                }
                                // On status 1 the local update runs only when "message" is present
                                // and not null; without it, only setLoading(false) runs, and the
                                // selection and action are kept.
                                1 -> {
                                    setLoading(false)

                                    if (response.asJsonObject.has("message")) {
                                        val messageObj = response.asJsonObject.get("message")

                                        if (!messageObj.isJsonNull) {

                                            when (currentAction) {
                                                // Builds the new comment locally from the input and
                                                // the session profile instead of reloading the list.
                                                CommentAction.ADD_COMMENT -> {

                                                    // The server's id of the new comment.
                                                    val newCommentId =
                                                        response.asJsonObject.getAsJsonObject("content")
                                                            .get("commentId").asString
                                                    // The local model gets trimmed text, while the
                                                    // request carried the untrimmed text.
                                                    val comment =
                                                        edtComment.text.toString().trim()
                                                    val contentId = uniqueId.zeroIfNull()
                                                    // Created and updated times are both now, formatted
                                                    // to the second; the two Calendar reads give the
                                                    // same string unless a second boundary falls between
                                                    // them.
                                                    val createdAt =
                                                        AppUtils.formatTimestamp(
                                                            Calendar.getInstance().timeInMillis,
                                                            "yyyy-MM-dd HH:mm:ss"
                                                        )

                                                    val updatedAt =
                                                        AppUtils.formatTimestamp(
                                                            Calendar.getInstance().timeInMillis,
                                                            "yyyy-MM-dd HH:mm:ss"
                                                        )

                                                    // Author fields come from the stored session, each
                                                    // through its own default for a missing value.
                                                    val userId =
                                                        sessionManager.userId
                                                            .zeroIfNull()

                                                    val firstName =
                                                        sessionManager.firstName
                                                            .firstNameOrAnonymous()

                                                    val lastName =
                                                        sessionManager.lastName
                                                            .displayNameOrDefault()

                                                    val email =
                                                        sessionManager.email
                                                            .emailOrDefault()

                                                    // A new comment starts unliked, with no likes and an
                                                    // empty reply list.
                                                    val isLiked = 0

                                                    val totalLikes = 0

                                                    val replies = ArrayList<ReplyModel>()

                                                    val type = CommentType.COMMENT.getType()

                                                    val dataModel =
                                                        CommentModel(
                                                            newCommentId,
                                                            comment,
                                                            "daily_devotional",
                                                            contentId,
                                                            "user",
                                                            createdAt,
                                                            updatedAt,
                                                            userId,
                                                            firstName,
                                                            lastName,
                                                            email,
                                                            isLiked,
                                                            totalLikes,
                                                            replies,
                                                            type,
                                                            true,
                                                            true
                                                        )

                                                    // Inserted at the top of the list and scrolled into
                                                    // view, so the newest comment leads.
                                                    adapter?.addComment(
                                                        0,
                                                        dataModel
                                                    )

                                                    rvComments.scrollToPosition(0)

                                                    // The input is emptied and its hint restored;
                                                    // currentAction is already ADD_COMMENT on this
                                                    // branch and stays so.
                                                    edtComment.text.clear()

                                                    edtComment.hint =
                                                        resources.getString(R.string.write_comment)

                                                    selectedCommentPosition = -1
                                                    selectedReplyPosition = -1

                                                    // The toast shows the server's own message.
                                                    AppUtils.showToast(
                                                        this@GetCommentActivity,
                                                        response.asJsonObject.get("message")
                                                            .asString
                                                    )
                                                }

                                                CommentAction.ADD_REPLY -> {
                                                    // With position -1 no local change is made, but the
                                                    // mode is still reset below and the success toast
                                                    // still shows.
                                                    if (position >= 0) {

                                                        // A null totalReplies stays null, because plus is
                                                        // called only through ?.
                                                        commentList[position].totalReplies =
                                                            commentList[position].totalReplies?.plus(
                                                                1
                                                            )

                                                        // The server's id of the new reply.
                                                        val newReplyId =
                                                            response.asJsonObject.getAsJsonObject("content")
                                                                .get("commentId").asString
                                                        val comment =
                                                            edtComment.text.toString().trim()
                                                        val contentId = uniqueId
                                                        // The new reply points at the parent comment's
                                                        // commentId. An empty string is used if that is null.
                                                        val replyCommentId =
                                                            commentList[position].commentId.emptyIfNull()
                                                        val createdAt =
                                                            AppUtils.formatTimestamp(
                                                                Calendar.getInstance().timeInMillis,
                                                                "yyyy-MM-dd HH:mm:ss"
                                                            )

                                                        val updatedAt =
                                                            AppUtils.formatTimestamp(
                                                                Calendar.getInstance().timeInMillis,
                                                                "yyyy-MM-dd HH:mm:ss"
                                                            )

                                                        val userId =
                                                            sessionManager.userId
                                                                .zeroIfNull()

                                                        val firstName =
                                                            sessionManager.firstName
                                                                .firstNameOrAnonymous()

                                                        val lastName =
                                                            sessionManager.lastName
                                                                .displayNameOrDefault()

                                                        val email =
                                                            sessionManager.email
                                                                .emailOrDefault()

                                                        val totalLikes = 0

                                                        val type = ReplyType.REPLY.getType()

                                                        val dataModel =
                                                            ReplyModel(
                                                                newReplyId,
                                                                comment,
                                                                "daily_devotional",
                                                                contentId,
                                                                replyCommentId,
                                                                createdAt,
                                                                updatedAt,
                                                                userId,
                                                                firstName,
                                                                lastName,
                                                                email,
                                                                0,
                                                                totalLikes,
                                                                type,
                                                                true
                                                            )

                                                        // Index 0 places the new reply first among that
                                                        // comment's replies.
                                                        commentList[position].replyList.add(
                                                            0,
                                                            dataModel
                                                        )

                                                        // The parent comment's replies are pushed to the
                                                        // adapter, then the whole list, which also carries
                                                        // the raised totalReplies.
                                                        adapter?.updateReplies(position, commentList[position].replyList)

                                                        adapter?.replaceComments(commentList)

                                                        edtComment.text.clear()
                                                        // Adding a reply also hides the keyboard, which the
                                                        // new-comment branch does not do.
                                                        hideKeyboard(this@GetCommentActivity)

                                                        edtComment.hint =
                                                            resources.getString(R.string.write_comment)

                                                        selectedCommentPosition = -1
                                                    }
                                                    // Reset outside the guard, so the mode returns to
                                                    // adding a comment even when position was -1.
                                                    currentAction = CommentAction.ADD_COMMENT

                                                    AppUtils.showToast(
                                                        this@GetCommentActivity,
                                                        "New reply has been added successfully."
                                                    )
                                                }

                                                // position is selectedCommentPosition as it was when
                                                // the post was sent. The text is trimmed and
                                                // updatedAt set to now; the creation time stays.
                                                CommentAction.EDIT_COMMENT -> {
                                                    commentList[position].comment =
                                                        edtComment.text.toString().trim()

                                                    commentList[position].updatedAt =
                                                        AppUtils.formatTimestamp(
                                                            Calendar.getInstance().timeInMillis,
                                                            "yyyy-MM-dd HH:mm:ss"
                                                        )

                                                    // updateComment hands the edited model to the
                                                    // adapter, and notifyItemChanged rebinds that
                                                    // position.
                                                    adapter?.updateComment(
                                                        position,
                                                        commentList[position]
                                                    )

                                                    adapter?.notifyItemChanged(position)

                                                    selectedCommentPosition = -1
                                                    currentAction = CommentAction.ADD_COMMENT

                                                    edtComment.text.clear()
                                                    edtComment.hint =
                                                        resources.getString(R.string.write_comment)

                                                    // The toast shows the server's message, already
                                                    // checked to be non-null above.
                                                    AppUtils.showToast(
                                                        this@GetCommentActivity,
                                                        messageObj.asString
                                                    )
                                                }

                                                // The text is written into the existing entry, and
                                                // then the whole entry is replaced by a new
                                                // ReplyModel. That new model keeps the old reply's
                                                // id, author, creation time and likes, with the
                                                // parent comment's id as for a new reply and the
                                                // current time as its update time.
                                                CommentAction.EDIT_REPLY -> {
                                                    commentList[position].replyList[replyPosition].comment =
                                                        edtComment.text.toString().trim()

                                                    // The reply keeps its id, so a later like, edit or
                                                    // delete still reaches it on the server.
                                                    val editedReplyId =
                                                        commentList[position].replyList[replyPosition].commentId
                                                    val comment =
                                                        edtComment.text.toString().trim()
                                                    val contentId = uniqueId.zeroIfNull()
                                                    val replyCommentId =
                                                        commentList[position].commentId.emptyIfNull()
                                                    val createdAt =
                                                        commentList[position].replyList[replyPosition].createdAt.emptyIfNull()

                                                    val updatedAt =
                                                        AppUtils.formatTimestamp(
                                                            Calendar.getInstance().timeInMillis,
                                                            "yyyy-MM-dd HH:mm:ss"
                                                        )

                                                    val userId =
                                                        commentList[position].replyList[replyPosition].userId
                                                            .zeroIfNull()

                                                    val firstName =
                                                        commentList[position].replyList[replyPosition].firstName
                                                            .emptyIfNull()

                                                    val lastName =
                                                        commentList[position].replyList[replyPosition].lastName
                                                            .emptyIfNull()

                                                    val email =
                                                        commentList[position].replyList[replyPosition].userEmail
                                                            .emptyIfNull()

                                                    val isLiked =
                                                        commentList[position].replyList[replyPosition].isLiked.intOrZero()

                                                    val totalLikes =
                                                        commentList[position].replyList[replyPosition].totalLikes.intOrZero()

                                                    val type = ReplyType.REPLY.getType()

                                                    val dataModel =
                                                        ReplyModel(
                                                            editedReplyId,
                                                            comment,
                                                            "daily_devotional",
                                                            contentId,
                                                            replyCommentId,
                                                            createdAt,
                                                            updatedAt,
                                                            userId,
                                                            firstName,
                                                            lastName,
                                                            email,
                                                            isLiked,
                                                            totalLikes,
                                                            type,
                                                            true
                                                        )

                                                    // Replacing the element at replyPosition keeps the
                                                    // order of the replies unchanged.
                                                    commentList[position].replyList[replyPosition] =
                                                        dataModel
                                                    // Rebinds the parent comment's row, where its
                                                    // replies are shown.
                                                    adapter?.notifyItemChanged(position)

                                                    edtComment.text.clear()
                                                    hideKeyboard(this@GetCommentActivity)

                                                    edtComment.hint =
                                                        resources.getString(R.string.write_comment)

                                                    // Both selections and the mode are reset, so the
                                                    // next press of the post button posts a new comment.
                                                    selectedReplyPosition = -1
                                                    selectedCommentPosition = -1
                                                    currentAction = CommentAction.ADD_COMMENT

                                                    AppUtils.showToast(
                                                        this@GetCommentActivity,
                                                        "Reply has been updated successfully."
                                                    )
                                                }

                                                CommentAction.DELETE_COMMENT -> {
                                                    // position is the row of the deleted comment when
                                                    // the delete was confirmed.
                                                    adapter?.removeComment(
                                                        position
                                                    )

                                                    // The input is cleared, but its hint is left as it
                                                    // is.
                                                    edtComment.text.clear()

                                                    selectedReplyPosition = -1
                                                    selectedCommentPosition = -1

                                                    currentAction =
                                                        CommentAction.ADD_COMMENT

                                                    AppUtils.showToast(
                                                        this@GetCommentActivity,
                                                        messageObj.asString
                                                    )
                                                }

                                                // Uses the selection fields set by
                                                // showDeleteReplyDialog on confirm rather than the
                                                // position arguments; both point at the same reply
                                                // unless the selection changed in between.
                                                CommentAction.DELETE_REPLY -> {

                                                    // The stored count drops by one; a null count stays
                                                    // null.
                                                    commentList[selectedCommentPosition].totalReplies =
                                                        commentList[selectedCommentPosition].totalReplies?.minus(
                                                            1
                                                        )

                                                    // removeAt throws IndexOutOfBoundsException if
                                                    // selectedReplyPosition is not a valid index into
                                                    // that comment's replies.
                                                    commentList[selectedCommentPosition].replyList.removeAt(
                                                        selectedReplyPosition
                                                    )

                                                    // The whole list is pushed to the adapter after the
                                                    // removal.
                                                    adapter?.replaceComments(commentList)

                                                    edtComment.text.clear()

                                                    // tvCommentViewAllReply belongs to this activity's
                                                    // layout, not to a row. It is shown while the
                                                    // comment still has replies and hidden once the last
                                                    // one is gone.
                                                    if (commentList[selectedCommentPosition].replyList.size > 0) {
                                                        tvCommentViewAllReply.visibility =
                                                            View.VISIBLE
                                                    } else {
                                                        tvCommentViewAllReply.visibility =
                                                            View.GONE
                                                    }

                                                    selectedReplyPosition = -1
                                                    selectedCommentPosition = -1
                                                    currentAction = CommentAction.ADD_COMMENT

                                                    AppUtils.showToast(
                                                        this@GetCommentActivity,
                                                        "Reply has been deleted successfully."
                                                    )

                                                }
                                                else -> {

                                                }
                                            }
                                        }
                                    }
                                }
                                else -> {

                                }
                            }
                        } else {
                            // A null response body gets the generic error toast.
                            AppUtils.showToast(
                                this@GetCommentActivity,
                                getString(R.string.err_message)
                            )
                        }
                    }

                    // On transport failure the typed text, the selection and the action are dropped.
                    override fun onFailed(status: Int, message: JsonElement?) {
                        setLoading(false)

                        AppUtils.showToast(
                            this@GetCommentActivity,
                            getString(R.string.err_message)
                        )

                        edtComment.text.clear()
                        edtComment.hint = resources.getString(R.string.write_comment)

                        selectedCommentPosition = -1
                        selectedReplyPosition = -1
                        currentAction = CommentAction.ADD_COMMENT
                    }
                }).enqueue()
    }

    /**
     * The dialog can be closed only through its buttons, not by back or an outside touch.
     */
    private fun showDeleteCommentDialog(
        position: Int,
        action: CommentAction
    ) {
        // The comment is found again by its id on confirm: a reply that lands while the dialog is
        // open (a comment just posted) may have moved it.
        val commentId = commentList[position].commentId
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.confirm_delete_comment))
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.confirm),
                DialogInterface.OnClickListener { dialog, _ ->

                    if (commentList.lastIndex >= 0) {
                        // This branch runs only for a non-empty list, since lastIndex is -1 when
                        // the list is empty. The row index passed on is found by id at confirm
                        // time and is -1 if the comment is no longer listed; that value is what
                        // removeComment receives on success.
                        currentAction = action
                        // The first argument is the comment's own id, and the reply id is "" for a
                        // comment delete.
                        postComment(
                            commentId.zeroIfNull(),
                            "",
                            "delete",
                            commentList.indexOfFirst { it.commentId == commentId },
                            0
                        )
                    } else {
                        // With an empty list, the empty message is shown and the input and
                        // selection are cleared; no request is sent.
                        AppUtils.showMessageOrList(
                            commentList.size,
                            tvEmpty,
                            rvComments,
                            getString(R.string.empty_comment)
                        )
                        edtComment.text.clear()
                        selectedReplyPosition = -1
                        selectedCommentPosition = -1
                    }
                    // Both branches close the dialog after acting.
                    dialog.cancel()
                }
            ).setNegativeButton(
                getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() }
            )
        builder.create().show()
    }

    private fun showDeleteReplyDialog(
        position: Int,
        replyPosition: Int,
        action: CommentAction
    ) {
        // currentAction is set as soon as the dialog opens, before the user confirms; cancelling
        // sets it back to adding a comment.
        currentAction = action
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.confirm_delete_reply))
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.confirm),
                DialogInterface.OnClickListener { dialog, _ ->

                    if (commentList[position].replyList.size > 0) {
                        // The selection is stored only on confirm, and the DELETE_REPLY success
                        // branch reads these fields. The first id sent is the reply's, the second
                        // its parent comment's.
                        selectedCommentPosition = position
                        selectedReplyPosition = replyPosition
                        postComment(
                            commentList[position].replyList[replyPosition].commentId.zeroIfNull(),
                            commentList[position].commentId.zeroIfNull(),
                            "delete",
                            position,
                            replyPosition
                        )
                    } else {
                        // An empty reply list sends nothing and leaves currentAction at
                        // DELETE_REPLY.
                        edtComment.text.clear()
                        Toast.makeText(this, "ReplyList already empty.", Toast.LENGTH_SHORT).show()
                    }
                    dialog.cancel()
                }
            ).setNegativeButton(
                getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, _ ->
                    currentAction = CommentAction.ADD_COMMENT
                    // Cancelling puts the mode back to adding a comment before the dialog closes.
                    dialog.dismiss()
                }
            )
        builder.create().show()
    }

    /**
     * Sends a like (likeStatus 1) or an unlike (0) for one comment or reply id. The local isLiked
     * flag changes only after a status 1 response with non-null content; status 0 shows the error
     * and leaves the flag as it was. The request is kept in replyCall so onDestroy can cancel it,
     * and a newer like replaces that reference.
     */
    private fun sendLike(
        position: Int,
        replyPosition: Int,
        action: CommentAction,
        id: String?,
        likeStatus: Int
    ) {
        replyCall =
            CommentLikeRequest(
                this,
                id.zeroIfNull(),
                sessionManager.userId.zeroIfNull(),
                likeStatus,
                object : CommentCallback {
                    override fun onSuccess(status: Int, response: JsonElement?) {
                        if (response != null) {
                            when (status) {
                                0 -> {
                                    AppUtils.showErrorSnackbar(
                                        this@GetCommentActivity,
                                        findViewById<View>(android.R.id.content),
                                        getString(R.string.err_message)
                                    )

                                    AppUtils.showToast(
                                        this@GetCommentActivity,
                                        getString(R.string.err_message)
                                    )
                                }
                                // Status 1 with a missing or null content changes nothing locally.
                                1 -> {
                                    if (
                                        response.asJsonObject.has("content")
                                    ) {
                                        val contentElement =
                                            response.asJsonObject.get("content")
                                        if (!contentElement.isJsonNull) {
                                            val contentObj = contentElement.asJsonObject

                                            if (contentObj.has("status")) {
                                                if (!contentObj.get("status").isJsonNull) {
                                                    // This likeStatus is the server's value and exists
                                                    // only inside this block; the branch further down
                                                    // tests the likeStatus parameter, the state that was
                                                    // requested.
                                                    val likeStatus =
                                                        intOrZero(contentObj.get("status").asInt)

                                                    // The server's status is shown in a raw toast ahead
                                                    // of the server's message.
                                                    Toast.makeText(
                                                        this@GetCommentActivity,
                                                        "commentLike:$likeStatus",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                }
                                            }

                                            if (response.asJsonObject.has("message")) {
                                                if (!response.asJsonObject.get("message").isJsonNull) {
                                                    val message =
                                                        response.asJsonObject.get("message").asString
                                                            .emptyIfNull()

                                                    Toast.makeText(
                                                        this@GetCommentActivity,
                                                        message,
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                }
                                            }

                                            // LIKE_DISLIKE_COMMENT updates the comment at
                                            // position. The only other action passed to sendLike
                                            // is LIKE_DISLIKE_REPLY, which updates the reply at
                                            // replyPosition.
                                            when (action) {
                                                CommentAction.LIKE_DISLIKE_COMMENT -> {
                                                    if (likeStatus == 1) {

                                                        // Only the isLiked flag is written; the row is then
                                                        // rebound to show it.
                                                        commentList[position].isLiked = 1
                                                        adapter?.notifyItemChanged(position)

                                                    } else {
                                                        AppUtils.showToast(
                                                            this@GetCommentActivity,
                                                            "Comment has been disliked successfully.",
                                                            Toast.LENGTH_SHORT
                                                        )

                                                        commentList[position].isLiked = 0
                                                        adapter?.notifyItemChanged(position)

                                                        AppUtils.showToast(
                                                            this@GetCommentActivity,
                                                            "Comment has been disliked successfully.",
                                                            Toast.LENGTH_SHORT
                                                        )
                                                    }
                                                }
                                                else -> {

                                                    if (likeStatus == 1) {
                                                        commentList[position].replyList[replyPosition].isLiked =
                                                            1

                                                        // A reply change rebinds its parent comment's row.
                                                        adapter?.notifyItemChanged(position)

                                                        AppUtils.showToast(
                                                            this@GetCommentActivity,
                                                            "Reply has been liked successfully.",
                                                            Toast.LENGTH_SHORT
                                                        )
                                                    } else {

                                                        commentList[position].replyList[replyPosition].isLiked =
                                                            0

                                                        adapter?.notifyItemChanged(position)

                                                        AppUtils.showToast(
                                                            this@GetCommentActivity,
                                                            "Reply has been disliked successfully.",
                                                            Toast.LENGTH_SHORT
                                                        )
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }
                                else -> {

                                }
                            }
                        } else {
                            AppUtils.showToast(
                                this@GetCommentActivity,
                                getString(R.string.err_message)
                            )
                        }

                    }

                    // A transport failure shows the generic error toast and changes nothing
                    // locally.
                    override fun onFailed(status: Int, message: JsonElement?) {
                        AppUtils.showToast(
                            this@GetCommentActivity,
                            getString(R.string.err_message)
                        )
                    }
                }
            ).fetch()
    }

    /**
     * Uses type 1 without resetting the reply cursors, so the load continues from this comment's
     * last reply page.
     */
    override fun onReplyAction(
        position: Int,
        replyPosition: Int,
        action: CommentAction
    ) {
        // The action from the adapter becomes the mode.
        currentAction = action

        // The cursors are kept only if lastReplyId is one of this comment's listed replies.
        // Example: comment A was paged up to reply 42 and the user asks for more under comment B,
        // whose replies end at 17. Since 42 is not in B's list, the cursors become B's last and
        // first ids. On an empty list, lastOrNull and firstOrNull give null, which goes through
        // zeroIfNull.
        if (commentList[position].replyList.none { it.commentId == lastReplyId }) {
            lastReplyId = commentList[position].replyList.lastOrNull()?.commentId.zeroIfNull()
            firstReplyId = commentList[position].replyList.firstOrNull()?.commentId.zeroIfNull()
        }

        loadRepliesIfConnected(
            1,
            commentList[position].commentId,
            position
        )
    }

    /**
     * Shows the progress bar in place of the post button while a request is pending, and swaps
     * them back afterwards. INVISIBLE keeps both views' space, so the input row does not shift.
     */
    private fun setLoading(show: Boolean) {
        if (show) {
            pbLoadMore?.isIndeterminate = true
            pbLoadMore?.visibility = View.VISIBLE
            ivPostComment?.visibility = View.INVISIBLE
        } else {
            pbLoadMore?.isIndeterminate = false
            pbLoadMore?.visibility = View.INVISIBLE

            ivPostComment?.visibility = View.VISIBLE
        }
    }

    /**
     * Forwards a comment like toggle with the comment's id; the comment branch of sendLike does
     * not read replyPosition.
     */
    override fun onLikeChanged(
        position: Int,
        liked: Boolean
    ) {
        val id = commentList[position].commentId
        sendLike(
            position,
            0,
            CommentAction.LIKE_DISLIKE_COMMENT,
            id, if (liked) 1 else 0
        )
    }

    /**
     * Forwards a reply like toggle with the reply's own id; the parent comment's id is not sent.
     */
    override fun onReplyLikeChanged(
        position: Int,
        replyPosition: Int,
        liked: Boolean
    ) {
        val id = commentList[position].replyList[replyPosition].commentId
        sendLike(
            position,
            replyPosition,
            CommentAction.LIKE_DISLIKE_REPLY,
            id,
            if (liked) 1 else 0
        )
    }

    /**
     * Only the local expanded flag changes; no request is sent.
     */
    override fun onRepliesVisibilityChanged(position: Int, visible: Boolean) {
        commentList[position].selected = visible

        adapter?.notifyItemChanged(position)
    }

    /**
     * Starts a comment's replies afresh. The pending reply load is cancelled so its page cannot
     * land under the zeroed cursors, and type 0 clears this comment's replies before the first
     * page is added.
     */
    override fun onExpandReplies(position: Int) {
        replyListCall?.cancel()
        firstReplyId = "0"
        lastReplyId = "0"
        loadRepliesIfConnected(0, commentList[position].commentId, position)
    }

    /**
     * Same as the menu's edit path without the popup: it stores the position and action and loads
     * the comment's text into the input.
     */
    override fun onEditComment(position: Int, commentId: String, action: CommentAction) {
        selectedCommentPosition = position
        currentAction = action
        edtComment.requestFocus()
        edtComment.setText(commentList[selectedCommentPosition].comment)
        edtComment.focusAndSelectEnd()
        showKeyboard(this, edtComment)
    }

    /**
     * Loads a reply's text for editing and stores both positions, which onClick needs for the
     * reply id and the parent id.
     */
    override fun onReplyMenuAction(position: Int, replyPosition: Int, action: CommentAction) {
        currentAction = action
        selectedCommentPosition = position
        selectedReplyPosition = replyPosition
        edtComment.setText(commentList[position].replyList[replyPosition].comment)
        edtComment.requestFocus()
        edtComment.focusAndSelectEnd()
        showKeyboard(this, edtComment)
    }

    /**
     * Text already in the field is kept, so anything typed before becomes the reply.
     */
    override fun onAddReply(position: Int, commentId: String, action: CommentAction) {
        currentAction = action
        selectedCommentPosition = position
        // The hint switches to the reply prompt; the success branch sets it back to the comment
        // prompt once the reply is added.
        edtComment.hint = resources.getString(R.string.write_reply)
        edtComment.requestFocus()
        edtComment.focusAndSelectEnd()
        showKeyboard(this, edtComment)
    }

    /**
     * Loads one page of comments for uniqueId from the two cursors. On status 1 it reads
     * totalComments and limit, appends the comments not yet listed, moves the cursors, recomputes
     * hasMore and then shows either the list or the empty message. A loadMore value of true clears
     * commentList first, which is how refreshCommentsAll starts over.
     */
    private fun fetchComments(
        type: Int,
        loadMore: Boolean
    ) {
        // The swipe spinner shows for every page, including pages requested by scrolling.
        startRefresh()

        // Stored in commentListCall so refreshCommentsAll and onDestroy can cancel it; a scrolling
        // request overwrites the reference without cancelling the earlier one.
        commentListCall =
            CommentListRequest(
                this,
                "daily_devotional",
                lastCommentId,
                firstCommentId,
                uniqueId.zeroIfNull(),
                sessionManager.userId.zeroIfNull(),
                object : CommentCallback {
                    override fun onSuccess(status: Int, response: JsonElement?) {
                        response?.let {
                            when (status) {
                                0 -> {
                                    setLoading(false)
                                    stopRefresh()

                                    AppUtils.showErrorSnackbar(
                                        this@GetCommentActivity,
                                        findViewById<View>(android.R.id.content),
                                        getString(R.string.err_message)
                                    )

                                    AppUtils.showToast(
                                        this@GetCommentActivity,
                                        getString(R.string.err_message)
                                    )
                                }
                                1 -> {
                                    setLoading(false)

                                    if (srlComments != null) {
                                        if (srlComments.isRefreshing) {
                                            srlComments.isRefreshing = false
                                        }
                                    }

                                    // Cleared in place when the new page arrives, and only on
                                    // status 1, so a failed refresh keeps the old comments.
                                    if (loadMore) commentList.clear()

                                    if (response.asJsonObject.has("content")) {
                                        val commentsContentObj =
                                            response.asJsonObject.get("content")

                                        if (!commentsContentObj.isJsonNull) {
                                            val contentObj = commentsContentObj.asJsonObject

                                            // The server's total replaces the launch value and is
                                            // what onBackPressed returns.
                                            if (contentObj.has("totalComments")) {
                                                if (!contentObj.get("totalComments").isJsonNull) {
                                                    totalComments = intOrZero(
                                                        contentObj.get("totalComments").asInt
                                                    )
                                                }
                                            }

                                            // Example: with limit 10, a page of 10 keeps hasMore
                                            // true and a page of 4 sets it false. If no limit has
                                            // ever arrived, commentLimit is 0, and every page,
                                            // even an empty one, keeps hasMore true.
                                            if (response.asJsonObject.has("limit")) {
                                                if (!response.asJsonObject.get("limit").isJsonNull) {
                                                    commentLimit = intOrZero(
                                                        response.asJsonObject
                                                            .get("limit").asInt
                                                    )
                                                }
                                            }

                                            if (contentObj.has("commentsList")) {
                                                val commentsListObj =
                                                    contentObj.get("commentsList")
                                                if (!commentsListObj.isJsonNull) {
                                                    val commentListArrayObj =
                                                        commentsListObj.asJsonArray

                                                    val tempList = Gson().fromJson<ArrayList<CommentModel>>(
                                                        commentListArrayObj,
                                                        object : TypeToken<ArrayList<CommentModel>>() {}.type
                                                    )

                                                    // An empty page leaves the cursors unchanged, so the
                                                    // next request is the same one.
                                                    if (tempList.size > 0) {
                                                        lastCommentId = tempList[tempList.size - 1].commentId.zeroIfNull()
                                                        firstCommentId = tempList[0].commentId.zeroIfNull()
                                                    }

                                                    // A page shorter than the limit is the last one.
                                                    hasMore = tempList.size >= commentLimit

                                                    // A page asked for twice while on its way adds
                                                    // only the comments not listed yet.
                                                    commentList.addAll(tempList.filter { new -> commentList.none { it.commentId == new.commentId } })

                                                    // The adapter receives the whole list after each
                                                    // page.
                                                    adapter?.replaceComments(commentList)

                                                    stopRefresh()

                                                    setLoading(false)
                                                }
                                            }

                                            if (type == 1) {
                                                if (contentObj.has("newAddedList")) {
                                                    val newAddedListObj =
                                                        contentObj.get("newAddedList")
                                                    if (!newAddedListObj.isJsonNull) {
                                                        val newAddedListArrayObj =
                                                            newAddedListObj.asJsonArray
                                                        val tempList = Gson().fromJson<ArrayList<CommentModel>>(
                                                            newAddedListArrayObj,
                                                            object : TypeToken<ArrayList<CommentModel>>() {}.type
                                                        )

                                                        if (hasMore) {
                                                            commentList.addAll(tempList)
                                                        } else {
                                                            commentList = tempList
                                                        }

                                                        adapter?.replaceComments(commentList)
                                                        stopRefresh()
                                                        setLoading(false)
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The inner spinner is removed once the page has been handled,
                                    // whatever it contained.
                                    if (llLoadMore != null) {
                                        if (pbLoadMoreInner != null) {
                                            llLoadMore.removeView(pbLoadMoreInner)
                                        }
                                    }

                                    // Chooses between the list and the empty message from the
                                    // final size.
                                    AppUtils.showMessageOrList(
                                        commentList.size,
                                        tvEmpty,
                                        rvComments,
                                        getString(R.string.empty_comment)
                                    )
                                }
                                else -> {

                                }
                            }
                        }

                    }

                    // A transport failure stops both spinners and shows the error; the list and
                    // cursors stay as they were.
                    override fun onFailed(status: Int, message: JsonElement?) {
                        setLoading(false)
                        stopRefresh()

                        AppUtils.showErrorSnackbar(
                            this@GetCommentActivity,
                            findViewById<View>(android.R.id.content),
                            getString(R.string.err_message)
                        )
                    }
                }
            ).load()
    }

    /**
     * Leaves the screen and returns the latest comment count. The input and selection are cleared
     * first.
     */
    override fun onBackPressed() {
        edtComment.text.clear()
        selectedCommentPosition = -1
        selectedReplyPosition = -1

        stopRefresh()

        // The count is put on the intent that started this activity, and that same intent is
        // returned with RESULT_OK.
        val result = intent.putExtra("commentCount", totalComments)
        setResult(RESULT_OK, result)
        // Replaces the default exit animation with the slide-out one.
        overridePendingTransition(R.anim.anim_none, R.anim.slide_out)

        // finish runs after setResult, so the result set above is the one delivered to the caller.
        finish()
    }

    /**
     * Handles only the post button.
     */
    override fun onClick(v: View) {
        when (v) {
            ivPostComment -> {
                // The spinner replaces the post button before the request goes out; the response
                // handlers swap them back.
                setLoading(true)

                if (networkManager.isConnected()) {
                    when (currentAction) {
                        // The arguments follow postComment's id conventions. Positions come from
                        // the selection fields, so ADD_REPLY, EDIT_COMMENT and EDIT_REPLY need
                        // valid indices there, or the commentList lookup throws
                        // IndexOutOfBoundsException.
                        CommentAction.ADD_COMMENT -> {
                            postComment(
                                "0",
                                "0",
                                "add",
                                0,
                                0
                            )
                        }
                        CommentAction.ADD_REPLY -> {
                            postComment(
                                "0",
                                commentList[selectedCommentPosition].commentId,
                                "add",
                                selectedCommentPosition,
                                0
                            )
                        }
                        CommentAction.EDIT_COMMENT -> {
                            postComment(
                                commentList[selectedCommentPosition].commentId.zeroIfNull(),
                                "0",
                                "edit",
                                selectedCommentPosition,
                                0
                            )
                        }
                        CommentAction.EDIT_REPLY -> {
                            postComment(
                                commentList[selectedCommentPosition].replyList[selectedReplyPosition].commentId.zeroIfNull(),
                                commentList[selectedCommentPosition].commentId,
                                "edit",
                                selectedCommentPosition,
                                selectedReplyPosition
                            )
                        }
                        // Likes and deletes are sent from their own callbacks and dialogs, so
                        // these modes send nothing from the post button.
                        CommentAction.LIKE_DISLIKE_REPLY -> {

                        }
                        CommentAction.LIKE_DISLIKE_COMMENT -> {

                        }
                        CommentAction.DELETE_COMMENT -> {

                        }
                        CommentAction.DELETE_REPLY -> {

                        }
                        CommentAction.VIEW_ALL_REPLY -> {
                            // Viewing more replies leaves nothing to post: the text is a new comment.
                            currentAction = CommentAction.ADD_COMMENT
                            postComment("0", "0", "add", 0, 0)
                        }
                    }

                } else {
                    // Without a connection nothing is sent, and the typed text and mode stay for
                    // another try; the button comes back once setLoading(false) runs below.
                    AppUtils.showErrorSnackbar(
                        this,
                        findViewById<View>(android.R.id.content),
                        getString(R.string.err_no_connection)
                    )

                    setLoading(false)
                }
            }
        }
    }
}
