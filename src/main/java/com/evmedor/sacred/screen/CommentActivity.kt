/*
 * Shows the comments of one item named by the uniqueId extra, keeping them in a local database
 * table that the list adapter is refreshed from after each change. Pages come from
 * CommentListRequest2, which is given the first and last comment ids of the previous page as
 * cursors. A pull-to-refresh resets both cursors to "0" and clears the table once a successful
 * page arrives. Reaching the end of the list asks for the next page until a short page turns
 * shouldLoadMore off. Adding, editing and deleting go through ManageCommentRequest: edits and
 * deletes change the local row by adapter position at once, and a successful reply clears the
 * input and reloads with type 1, which also merges newAddedList. The server's totalComments is
 * handed back as the activity result on back navigation.
 */
package com.evmedor.sacred.screen

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.CommentAdapter
import app.database.ChasingSacredDatabase as DatabaseHelper
import com.evmedor.sacred.model.Comment
import app.network.request.CommentCallback
import app.network.request.CommentListRequest2
import app.network.request.ManageCommentRequest
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker as NetworkManager
import app.facebook.auth.emptyIfNull
import app.facebook.auth.intOrZero
import app.facebook.auth.log
import app.facebook.auth.zeroIfNull
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_comment.*
import retrofit2.Call

class CommentActivity : AppCompatActivity(), CommentAdapter.CommentListener {

    /**
     * Assigned in onCreate before initViews and setupListeners run, since both read these helpers.
     */
    private lateinit var networkManager: NetworkManager
    private lateinit var sessionManager: AppPreferences
    private lateinit var databaseHelper: DatabaseHelper
    /**
     * Created in initViews; later list changes reach it only through updateList with a fresh copy
     * from the database.
     */
    private var adapter: CommentAdapter? = null

    /**
     * Kept so onDestroy and refreshComments can cancel pending requests; each loadComments
     * overwrites fetchCall, so only the latest fetch can be cancelled.
     */
    private var postCall: Call<JsonElement>? = null
    private var fetchCall: Call<JsonElement>? = null
    /**
     * Page size from the server's "limit" field. It stays 0 until a reply carries it, and with 0
     * any page size counts as a full page in shouldLoadMore.
     */
    private var limit = 0
    /**
     * editMode makes the next post send "edit" for the row at selectedPosition, an adapter
     * position into getAllComments rather than a comment id.
     */
    private var editMode = false
    private var selectedPosition = 0
    /**
     * Starts from the caller's extra, is replaced by totalComments on each successful page, and is
     * returned in onBackPressed.
     */
    private var commentCount = 0
    /**
     * Only the list handed to the adapter at creation; it is not reassigned afterwards.
     */
    private var comments: ArrayList<Comment> = ArrayList()
    private var uniqueId = "0"
    /**
     * Paging cursors. "0" is sent on the first page after a refresh, and after that they hold the
     * last and first ids of the most recent non-empty page.
     */
    private var lastCommentId = "0"
    private var firstCommentId = "0"
    private var shouldLoadMore = true
    private var subTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        networkManager = NetworkManager(this)
        sessionManager = AppPreferences(this)
        databaseHelper = DatabaseHelper(this)
        comments = databaseHelper.getAllComments()
        swipeRefresh.setColorSchemeResources(R.color.primary)
        // Stays disabled until the text watcher sees non-empty input.
        tvPost.isEnabled = false
        initViews()
        setupListeners()
        // The first page is fetched on open, as a pull fetches it.
        refreshComments()
    }

    override fun onDestroy() {
        super.onDestroy()
        postCall?.cancel()
        fetchCall?.cancel()
    }

    /**
     * Also reached from the toolbar's close icon, so both paths return commentCount with
     * RESULT_OK.
     */
    override fun onBackPressed() {
        val intent = intent.putExtra("commentCount", commentCount)
        setResult(Activity.RESULT_OK, intent)
        finish()
        overridePendingTransition(R.anim.anim_none, R.anim.slide_out)
    }

    /**
     * With more pages expected, fetches forward from lastCommentId without clearing the table.
     * Otherwise it removes the progress view from its container, guarded against either view being
     * absent.
     */
    override fun onLastReached() {
        if (shouldLoadMore) {
            fetchComments()
        } else {
            if (rlProgressContainer != null && progress != null)
                rlProgressContainer.removeView(progress)
        }
    }

    override fun onMenuClick(adapterPosition: Int, view: View) {
        val popup = PopupMenu(this, view)
        popup.inflate(R.menu.menu_comment)
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.edit -> {
                    selectedPosition = adapterPosition
                    // The text comes from the local table at the tapped position, so table and
                    // adapter order must match.
                    writeComment.setText(
                        databaseHelper.getAllComments()[adapterPosition].comment
                            .emptyIfNull()
                    )
                    // Only marks the edit; the request is sent when tvPost is tapped.
                    editMode = true
                }

                R.id.delete -> showDeleteDialog(adapterPosition)
            }
            false
        }
        popup.show()
    }

    private fun initViews() {
        intent?.let {
            // Each extra is read only when present, so missing extras leave the field defaults
            // ("0", "", 0) in place.
            if (it.hasExtra("uniqueId")) {
                uniqueId = it.getStringExtra("uniqueId").zeroIfNull()
            }
            if (it.hasExtra("commentSubTitle")) {
                subTitle = it.getStringExtra("commentSubTitle").emptyIfNull()
            }
            if (it.hasExtra("commentCount")) {
                commentCount = it.getIntExtra("commentCount", 0).intOrZero()
            }
        }
        setupToolbar()
        AppHelper.showMessageOrList(
            databaseHelper.getAllComments().size,
            tvEmptyOrError,
            rvComment,
            getString(R.string.please_wait_)
        )
        rvComment.layoutManager = LinearLayoutManager(this)
        // The session user id is passed to the adapter alongside the list.
        adapter = CommentAdapter(this, sessionManager.userId.zeroIfNull(), comments, this)
        rvComment.adapter = adapter
        AppHelper.showMessageOrList(
            databaseHelper.getAllComments().size,
            tvEmptyOrError,
            rvComment,
            getString(R.string.empty_comment)
        )
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        supportActionBar?.subtitle = subTitle
        supportActionBar?.title = "Comments"
        toolbar.setTitleTextColor(Color.BLACK)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun setupListeners() {
        swipeRefresh.setOnRefreshListener { refreshComments() }
        writeComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Enables and tints tvPost only while the field has text, so clearing the field
                // after a post disables it again.
                if (writeComment.text.isEmpty()) {
                    tvPost.isEnabled = false
                    tvPost.setColorFilter(ContextCompat.getColor(this@CommentActivity, R.color.hint))
                } else {
                    tvPost.isEnabled = true
                    tvPost.setColorFilter(ContextCompat.getColor(this@CommentActivity, R.color.primary))
                }
            }

        })
        tvPost.setOnClickListener {
            // The loading state is switched on before the connectivity check, and the offline
            // branch switches it back off.
            updateLoadingUi(true)
            if (networkManager.isConnected()) {
                if (editMode) {
                    // Guards the index lookup into an empty table.
                    if (databaseHelper.getAllComments().size > 0) {
                        sendComment(
                            databaseHelper.getAllComments()[selectedPosition].commentId.zeroIfNull(),
                            "edit"
                        )
                        // The local row is updated right after the request is enqueued, without
                        // waiting for the reply.
                        databaseHelper.updateComment(
                            selectedPosition,
                            writeComment.text.toString().emptyIfNull()
                        )
                        adapter?.updateList(databaseHelper.getAllComments())
                        editMode = false
                    }
                } else {
                    // A plain post sends the default commentId "0" with action "add".
                    editMode = false
                    sendComment()
                }
            } else {
                AppHelper.showErrorSnackbar(
                    this,
                    findViewById(android.R.id.content),
                    getString(R.string.err_message)
                )
                updateLoadingUi(false)
            }
        }
    }

    private fun updateLoadingUi(showLoading: Boolean) {
        if (showLoading) {
            pbCommentAdd.isIndeterminate = true
            pbCommentAdd.visibility = View.VISIBLE
            tvPost.visibility = View.INVISIBLE
        } else {
            pbCommentAdd.isIndeterminate = false
            pbCommentAdd.visibility = View.INVISIBLE
            tvPost.visibility = View.VISIBLE
        }
    }

    /**
     * The confirm button is the only way the delete is sent; cancelling just closes the dialog.
     */
    private fun showDeleteDialog(adapterPosition: Int) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(getString(R.string.confirm_delete_comment))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
                sendComment(
                    databaseHelper.getAllComments()[adapterPosition].commentId.zeroIfNull(),
                    "delete"
                )
                databaseHelper.deleteComment(adapterPosition)
                // A comment being edited moves up with the rows below the deleted one, and its
                // edit ends when it is the one deleted.
                if (adapterPosition < selectedPosition) selectedPosition--
                else if (adapterPosition == selectedPosition) editMode = false
                adapter?.updateList(databaseHelper.getAllComments())
                AppHelper.showMessageOrList(
                    databaseHelper.getAllComments().size,
                    tvEmptyOrError,
                    rvComment,
                    getString(R.string.empty_comment)
                )
                dialog.cancel()
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Cancels any page still in flight and rewinds both cursors, so the next request starts from
     * the first page and the table is cleared when its reply arrives.
     */
    private fun refreshComments() {
        fetchCall?.cancel()
        lastCommentId = "0"
        firstCommentId = "0"
        swipeRefresh?.isRefreshing = true
        AppHelper.showMessageOrList(
            databaseHelper.getAllComments().size,
            tvEmptyOrError,
            rvComment,
            getString(R.string.please_wait_)
        )
        fetchComments(true)
    }

    /**
     * Offline, it shows the error snackbar and stops the refresh spinner instead of sending
     * anything.
     */
    private fun fetchComments(clearFirst: Boolean = false) {
        if (networkManager.isConnected())
            loadComments(clearFirst = clearFirst)
        else {
            AppHelper.showErrorSnackbar(this, findViewById(android.R.id.content), getString(R.string.err_message))
            if (swipeRefresh != null && swipeRefresh.isRefreshing)
                swipeRefresh.isRefreshing = false
        }

    }

    /**
     * type 1 additionally merges content.newAddedList; clearFirst empties the table, but only
     * after a successful reply, so a failed refresh leaves the old rows shown.
     */
    private fun loadComments(type: Int = 0, clearFirst: Boolean = false) {
        fetchCall = CommentListRequest2(
            this,
            lastId = lastCommentId,
            firstId = firstCommentId,
            uniqueId = uniqueId.zeroIfNull(),
            callBack = object : CommentCallback {
                override fun onSuccess(code: Int, body: JsonElement?) {
                    // A null body ends the callback with no UI change, so the refresh spinner
                    // keeps running.
                    if (body != null) {
                        // 1: request succeeded, 0: request failed
                        when (code) {
                            1 -> {
                                if (swipeRefresh != null && swipeRefresh.isRefreshing)
                                    swipeRefresh?.isRefreshing = false

                                if (clearFirst)
                                    // The table is cleared before the new page is inserted, so a
                                    // refresh does not keep stale rows.
                                    databaseHelper.clearComments()
                                if (body.asJsonObject.has("content") && !body.asJsonObject.get("content")
                                        .isJsonNull
                                ) {
                                    val content = body.asJsonObject.get("content")
                                    if (content.asJsonObject.has("totalComments") && !content.asJsonObject
                                            .get("totalComments").isJsonNull
                                    )
                                        commentCount = content.asJsonObject.get("totalComments")
                                            .asInt.intOrZero()
                                    // "limit" is read from the top level of the body, while the
                                    // other fields come from "content".
                                    if (body.asJsonObject.has("limit") && !body.asJsonObject.get("limit")
                                            .isJsonNull
                                    )
                                        limit = body.asJsonObject.get("limit").asInt.intOrZero()
                                    if (content.asJsonObject.has("commentsList") && !content.asJsonObject
                                            .get("commentsList").isJsonNull
                                    ) {
                                        val list: ArrayList<Comment> =
                                            Gson().fromJson(
                                                content.asJsonObject.get("commentsList").asJsonArray,
                                                object : TypeToken<ArrayList<Comment>>() {}.type
                                            )
                                        // The cursors move only on a non-empty page; an empty page
                                        // keeps the previous ids.
                                        if (list.size > 0) {
                                            lastCommentId =
                                                list[list.size - 1].commentId.zeroIfNull()
                                            firstCommentId = list[0].commentId.zeroIfNull()
                                            log("Comment Size : ${list.size} ")
                                            log("Last Id : ${list[list.size - 1].commentId} ")
                                            log("First Id : ${list[0].commentId} ")
                                        }
                                        // With limit 10, a page of 10 keeps paging on, while a
                                        // page of 7 marks the end. With limit still 0, even an
                                        // empty page keeps it on.
                                        shouldLoadMore = list.size >= limit
                                        databaseHelper.insertFirebaseComments(list)
                                        adapter?.updateList(databaseHelper.getAllComments())
                                        log("Limit : $limit ")
                                        log("ShouldLoadMore : $shouldLoadMore ")
                                    }
                                    // Only the reload after a post uses type 1, so newly added
                                    // comments are merged on top of the current page without
                                    // clearing the table.
                                    if (type == 1 && content.asJsonObject.has("newAddedList") && !content.asJsonObject
                                            .get("newAddedList").isJsonNull
                                    ) {
                                        val list: ArrayList<Comment> =
                                            Gson().fromJson(
                                                content.asJsonObject.get("newAddedList").asJsonArray,
                                                object : TypeToken<ArrayList<Comment>>() {}.type
                                            )
                                        databaseHelper.insertFirebaseComments(list)
                                        adapter?.updateList(databaseHelper.getAllComments())
                                    }
                                }
                                // Once the last page is known, the footer progress view is dropped
                                // so the list no longer shows a loader at its end.
                                if (!shouldLoadMore && rlProgressContainer != null && progress != null)
                                    rlProgressContainer.removeView(progress)
                                AppHelper.showMessageOrList(
                                    databaseHelper.getAllComments().size,
                                    tvEmptyOrError,
                                    rvComment,
                                    getString(R.string.empty_comment)
                                )
                            }
                            // A failure reported in the body shows a toast and stops the
                            // refresh indicator.
                            0 -> {
                                swipeRefresh?.isRefreshing = false
                                AppHelper.showToast(this@CommentActivity, getString(R.string.err_message))
                            }
                        }
                    }
                }

                // A transport failure stops the spinner and shows a snackbar, while a failure
                // reported in the body uses a toast.
                override fun onFailed(code: Int, body: JsonElement?) {
                    swipeRefresh?.isRefreshing = false
                    AppHelper.showErrorSnackbar(
                        this@CommentActivity,
                        findViewById(android.R.id.content),
                        getString(R.string.err_message)
                    )
                }
            }).send()
    }

    /**
     * The input text is read when the request is built, so it must be called before the field is
     * cleared. Deletes also carry whatever text is in the field.
     */
    private fun sendComment(commentId: String = "0", action: String = "add") {
        postCall = ManageCommentRequest(
            this,
            commentId,
            writeComment.text.toString().emptyIfNull(),
            action,
            sessionManager.userId.emptyIfNull(),
            uniqueId,
            object : CommentCallback {
                override fun onSuccess(code: Int, body: JsonElement?) {
                    if (body != null) {
                        when (code) {
                            1 -> {
                                // Hides the progress bar before anything else, in either reply
                                // code, so tvPost becomes tappable again.
                                updateLoadingUi(false)
                                if (body.asJsonObject.has("message") && !body.asJsonObject.get("message")
                                        .isJsonNull
                                )
                                    AppHelper.showToast(this@CommentActivity, body.asJsonObject.get("message").asString)
                                // Clearing the field disables tvPost through the text watcher;
                                // loadComments(1) then refetches with the current cursors and
                                // picks up newAddedList.
                                writeComment.setText("")
                                loadComments(1)
                            }
                            // A failure reported in the body shows the server's message when it
                            // has one, and the generic error string otherwise.
                            0 -> {
                                updateLoadingUi(false)
                                if (body.asJsonObject.has("message") && !body.asJsonObject.get("message")
                                        .isJsonNull
                                )
                                    AppHelper.showToast(this@CommentActivity, body.asJsonObject.get("message").asString)
                                else
                                    AppHelper.showToast(this@CommentActivity, getString(R.string.err_message))
                            }
                        }
                    }
                }

                // The input is left untouched on failure, so the user can retry without retyping.
                override fun onFailed(code: Int, body: JsonElement?) {
                    updateLoadingUi(false)
                    AppHelper.showToast(this@CommentActivity, getString(R.string.err_message))
                }
            }).enqueue()
    }
}
