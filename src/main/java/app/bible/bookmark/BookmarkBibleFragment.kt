/*
 * Shows the signed-in user's Bible bookmarks as a paged list and lets the user open or delete each
 * one. Pages are fetched through BookmarkListRequest, with the paging cursor held in
 * lastBookmarkId. Each successful response is parsed into BookmarkBible items. These are appended
 * to the bookmarks list that the adapter shows, or replace it when the cursor is still "0".
 * Pull-to-refresh resets the cursor and reloads, loadNextPage stops once hasMore turns false, and
 * updateLoadUi settles the refresh spinner and footer progress bar after each response. Deleting
 * goes through a confirmation dialog and BookmarkRequest, then drops the row by id.
 */
package app.bible.bookmark

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.bookmark.BookmarkBibleAdapter
import com.evmedor.sacred.model.bookmark.BookmarkBible
import com.evmedor.sacred.screen.BibleChapterInfoActivity2
import com.evmedor.sacred.screen.HomeActivity

import com.google.gson.JsonElement
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.network.request.BookmarkListRequest
import app.network.request.BookmarkRequest
import app.network.request.CommentCallback

import kotlinx.android.synthetic.main.fragment_bookmark_bible.*

import retrofit2.Call

/**
 * Implements the adapter's OnDataClickListener, and the fragment is handed to BookmarkBibleAdapter
 * for both of its listener arguments: onLayoutClick opens a chapter and onItemClick starts a
 * delete.
 */
class BookmarkBibleFragment : Fragment(), BookmarkBibleAdapter.OnDataClickListener {

    /**
     * Both are assigned in setupViews. So loadBookmarks, retryLoad, reload and onItemClick must
     * not run before onViewCreated has called it.
     */
    private lateinit var sessionStore: AppPreferences
    private lateinit var connectivityChecker: NetworkChecker

    /**
     * Holds the most recent network call, whether a list page or a delete, because both
     * loadBookmarks and deleteBookmark store their call here. reload cancels it if already
     * executed, and onDestroyView cancels it unconditionally.
     */
    private var bibleCall: Call<JsonElement>? = null
    /**
     * Stays null if setupViews finds no RecyclerView. Every notify call goes through ?., so list
     * updates then skip the adapter.
     */
    private var bookmarkAdapter: BookmarkBibleAdapter? = null

    // ---------------- STATE ----------------
    private var limit = 0
    /**
     * Backing data passed to the adapter. Each mutation here is followed by a notify call on
     * bookmarkAdapter so the rows match the list.
     */
    private val bookmarks = ArrayList<BookmarkBible>()
    /**
     * Paging cursor of the list request. "0" asks for the first page, and a success response that
     * arrives while it is still "0" replaces the list instead of appending to it.
     */
    private var lastBookmarkId = "0"
    private var hasMore = true   // false once a page returned fewer items than the limit

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_bookmark_bible, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews must run first: it creates connectivityChecker and sessionStore, which
        // reload, started by the refresh listener, depends on.
        setupViews()
        setupRefresh()
    }

    fun setupViews() {
        // requireContext() throws if the fragment is not attached, which onViewCreated rules out.
        connectivityChecker = NetworkChecker(requireContext())
        sessionStore = AppPreferences(requireContext())

        swipeRefresh.setColorSchemeResources(R.color.primary)

        // Show loading message initially
        AppHelper.showMessageOrList(bookmarks.size, text, rvBookmarkChapter, getString(R.string.please_wait_))

        // The null check guards the synthetic view lookup. If the RecyclerView is absent the
        // adapter stays null, but the first load below still runs.
        if (rvBookmarkChapter != null) {
            rvBookmarkChapter.layoutManager = LinearLayoutManager(context)

            bookmarkAdapter = BookmarkBibleAdapter(
                requireContext(),
                this,
                this,
                bookmarks
            )
            rvBookmarkChapter.adapter = bookmarkAdapter
        }

        // First load if connected
        if (connectivityChecker.isConnected()) {
            // lastBookmarkId is "0" on a fresh view, so this asks for the first page and its
            // response replaces the list. With neither flag set, updateLoadUi changes nothing
            // afterwards.
            loadBookmarks(lastBookmarkId, isRefresh = false, isLoadMore = false)
        } else {
            AppHelper.showErrorSnackbar(requireContext(), layoutRootView, getString(R.string.err_no_connection))
        }
    }

    fun setupRefresh() {
        swipeRefresh.setOnRefreshListener {
            reload()
        }
    }

    /**
     * Requests the page after lastBookmarkId as a load-more. On failure, updateLoadUi removes the
     * footer progress bar only when the list is still empty.
     */
    fun retryLoad() {
        if (connectivityChecker.isConnected()) {
            loadBookmarks(lastBookmarkId, isRefresh = false, isLoadMore = true)
        } else {
            AppHelper.showErrorSnackbar(requireContext(), rvBookmarkChapter, getString(R.string.err_no_connection))
        }
    }

    /** Loads the next page, or drops the footer progress bar when there is none. */
    fun loadNextPage() {
        // hasMore comes from the last successful page. reload does not reset it, so it stays false
        // until a later successful response recomputes it.
        if (!hasMore) {
            // Nothing more to load
            if (progressLayout != null && progressBar != null) {
                progressLayout.removeView(progressBar)
            }
            return
        }
        retryLoad()
    }

    private fun reload() {
        // isExecuted is true once send or enqueue has started the call. The in-flight list or
        // delete call is cancelled before the cursor is reset, and the footer progress bar is
        // dropped with it.
        if (bibleCall != null && bibleCall!!.isExecuted) {
            bibleCall!!.cancel()
            if (progressLayout != null && progressBar != null) {
                progressLayout.removeView(progressBar)
            }
        }

        AppHelper.showMessageOrList(bookmarks.size, text, rvBookmarkChapter, getString(R.string.please_wait_))

        // onSuccess checks this field rather than its cursor argument. Resetting it therefore
        // makes the next successful response clear bookmarks before adding the first page.
        lastBookmarkId = "0"

        if (swipeRefresh != null) {
            swipeRefresh.isRefreshing = true
        }

        if (connectivityChecker.isConnected()) {
            // Pull-to-refresh always loads list
            loadBookmarks(lastBookmarkId, isRefresh = true, isLoadMore = false)
            AppHelper.showMessageOrList(bookmarks.size, text, rvBookmarkChapter, getString(R.string.please_wait_))
        } else {
            if (swipeRefresh != null) {
                swipeRefresh.isRefreshing = false
            }
            AppHelper.showErrorSnackbar(requireContext(), rvBookmarkChapter, getString(R.string.err_no_connection))
        }
    }

    /**
     * Settles the refresh and paging widgets after a response; message is shown as a toast only
     * for a failed refresh. Traced: a success on a refresh with items only stops the spinner. A
     * failed load-more on an empty list only removes the footer progress bar. A call with neither
     * flag set, the first load, changes nothing.
     */
    private fun updateLoadUi(
        isSuccess: Boolean,
        isRefresh: Boolean,
        isLoadmore: Boolean,
        message: String
    ) {
        if (!isSuccess) {
            if (isRefresh) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        }

        if (bookmarks.size == 0) {
            if (isLoadmore || isRefresh) {
                if (progressLayout != null && progressBar != null) {
                    progressLayout.removeView(progressBar)
                }
                if (isRefresh) {
                    if (swipeRefresh != null) {
                        swipeRefresh.isRefreshing = false
                    }
                }
            }
        } else {
            if (isRefresh) {
                if (swipeRefresh != null) {
                    swipeRefresh.isRefreshing = false
                }
            }
        }
    }

    /**
     * cursor is sent as the paging position. isRefresh and isLoadMore are only forwarded to
     * updateLoadUi; they do not change how the page is merged.
     */
    fun loadBookmarks(cursor: String, isRefresh: Boolean, isLoadMore: Boolean) {
        val context = requireContext()
        // Throws if no user id is stored, so this screen assumes a signed-in session.
        val userId = sessionStore.userId!!
        val callback = object : CommentCallback {
            override fun onFailed(statusCode: Int, result: JsonElement?) {
                // view is null once onDestroyView has run. Returning early keeps the callback away
                // from synthetic views and requireContext() after the fragment's view is gone.
                if (view == null) return
                updateLoadUi(
                    false,
                    isRefresh,
                    isLoadMore,
                    getString(R.string.err_message)
                )
            }

            override fun onSuccess(statusCode: Int, result: JsonElement?) {
                if (view == null) return
                if (result != null) {
                    // Status 0 carries an error text in "message", and status 1 carries the page
                    // under "content". Any other code, or a null result, leaves the list and
                    // widgets untouched.
                    if (statusCode == 0) {
                        val message = result.asJsonObject["message"].asString
                        updateLoadUi(false, isRefresh, isLoadMore, message)
                    } else if (statusCode == 1) {
                        // Reads the field at response time: a response to a "0" cursor, whether
                        // the first load or a refresh, replaces the list, while a later page
                        // appends to it.
                        if (lastBookmarkId == "0") {
                            bookmarks.clear()
                            bookmarkAdapter?.notifyDataSetChanged()
                        }

                        val loadedList = ArrayList<BookmarkBible>()

                        // Without "content" the list is only cleared when on the first page.
                        // hasMore, limit and the shown message keep their previous values.
                        if (result.asJsonObject.has("content")) {
                            val resObj = result.asJsonObject["content"].asJsonObject

                            if (resObj != null) {
                                if (resObj.has("limit")) {
                                    // Page size reported by the server. It starts at 0 and keeps
                                    // its last value when the key is absent.
                                    limit = resObj["limit"].asInt
                                }

                                if (resObj.has("bookmarkList")) {
                                    val jsonList = resObj["bookmarkList"].asJsonArray

                                    if (jsonList.size() > 0) {
                                        for (i in 0 until jsonList.size()) {
                                            // Each of the eight fields falls back to "" when
                                            // absent or JSON null, so BookmarkBible receives a
                                            // non-null string for every argument.
                                            var id = ""
                                            if (jsonList[i].asJsonObject.has("id")) {
                                                if (!jsonList[i].asJsonObject["id"].isJsonNull) {
                                                    id = jsonList[i].asJsonObject["id"].asString
                                                }
                                            }
                                            var bookmarkUniqueId = ""
                                            if (jsonList[i].asJsonObject.has("uniqueId")) {
                                                if (!jsonList[i].asJsonObject["uniqueId"].isJsonNull) {
                                                    bookmarkUniqueId = jsonList[i].asJsonObject["uniqueId"].asString
                                                }
                                            }
                                            var type = ""
                                            if (jsonList[i].asJsonObject.has("type")) {
                                                if (!jsonList[i].asJsonObject["type"].isJsonNull) {
                                                    type = jsonList[i].asJsonObject["type"].asString
                                                }
                                            }
                                            var bookId = ""
                                            if (jsonList[i].asJsonObject.has("bookId")) {
                                                if (!jsonList[i].asJsonObject["bookId"].isJsonNull) {
                                                    bookId = jsonList[i].asJsonObject["bookId"].asString
                                                }
                                            }
                                            var chapterId = ""
                                            if (jsonList[i].asJsonObject.has("chapterId")) {
                                                if (!jsonList[i].asJsonObject["chapterId"].isJsonNull) {
                                                    chapterId = jsonList[i].asJsonObject["chapterId"].asString
                                                }
                                            }
                                            var bookmarkStatus = ""
                                            if (jsonList[i].asJsonObject.has("bookmarkStatus")) {
                                                if (!jsonList[i].asJsonObject["bookmarkStatus"].isJsonNull) {
                                                    bookmarkStatus = jsonList[i].asJsonObject["bookmarkStatus"].asString
                                                }
                                            }

                                            var bookName = ""
                                            if (jsonList[i].asJsonObject.has("bookName")) {
                                                if (!jsonList[i].asJsonObject["bookName"].isJsonNull) {
                                                    bookName = jsonList[i].asJsonObject["bookName"].asString
                                                }
                                            }

                                            var bookmarkDate = ""
                                            if (jsonList[i].asJsonObject.has("bookmarkDate")) {
                                                if (!jsonList[i].asJsonObject["bookmarkDate"].isJsonNull) {
                                                    bookmarkDate =
                                                        jsonList[i].asJsonObject["bookmarkDate"].asString
                                                }
                                            }


                                            loadedList.add(
                                                BookmarkBible(
                                                    id,
                                                    bookmarkUniqueId,
                                                    type,
                                                    bookId,
                                                    chapterId,
                                                    bookmarkStatus,
                                                    bookName,
                                                    bookmarkDate

                                                )
                                            )

                                            // After the loop the cursor is the id of the last item
                                            // in the page ("" if it came without one). For
                                            // example, items 12, 15, 19 leave "19" for the next
                                            // request.
                                            lastBookmarkId = id
                                        }
                                    }
                                }

                                // Fewer items than the limit means there is no further page
                                hasMore = loadedList.size >= limit
                                // Appended only after hasMore is computed from this page alone.
                                // With limit 20, a page of 20 keeps hasMore true and a page of 7
                                // turns it false. While limit is still 0, every page, even an
                                // empty one, leaves it true.
                                bookmarks.addAll(loadedList)
                                bookmarkAdapter?.notifyDataSetChanged()
                                // Passes the new size with the empty-bookmark text, in place of
                                // the wait text given before the request.
                                AppHelper.showMessageOrList(bookmarks.size, text, rvBookmarkChapter, getString(R.string.empty_bookmark))
                            }
                        }

                        // Remove footer progress if no more
                        if (!hasMore) {
                            // Same footer removal as loadNextPage, done here so the bar goes as
                            // soon as the last page arrives rather than on the next loadNextPage
                            // call.
                            if (progressLayout != null && progressBar != null) {
                                progressLayout.removeView(progressBar)
                            }
                        }

                        // Reported as a success, so the string argument is never shown; only the
                        // refresh spinner and footer state are settled.
                        updateLoadUi(
                            true,
                            isRefresh,
                            isLoadMore,
                            getString(R.string.no_wallpapers)
                        )
                    }
                }
            }
        }

        // send() returns the Call kept in bibleCall, so reload and onDestroyView can cancel this
        // page request.
        bibleCall = BookmarkListRequest(
            context,
            userId, "bible",
            cursor,
            callback
        ).send()
    }

    /**
     * Opens the bookmarked chapter and waits for a result under request code 200. title and
     * description must hold numeric text: toInt() throws NumberFormatException otherwise, and each
     * !! throws if its field is null.
     */
    override fun onLayoutClick(position: Int) {
        val state = bookmarks[position].bookmarkStatus == "enable"
        val id = bookmarks[position].id!!

        // Open the bookmarked chapter
        val intent = Intent(context, BibleChapterInfoActivity2::class.java)
            .putExtra("bookId", bookmarks[position].title!!.toInt())
            .putExtra("bookName", bookmarks[position].bookName!!)
            .putExtra("chapterId", bookmarks[position].description!!.toInt())
            .putExtra("fromBookmark", "true")
        startActivityForResult(intent, 200)
    }

    /**
     * Starts a delete, but only when online. It just opens the confirmation dialog; the request
     * waits for the positive button.
     */
    override fun onItemClick(position: Int) {
        if (connectivityChecker.isConnected()) {
            // Ask before removing the bookmark
            val bookmarkId = bookmarks[position].id!!
            val uniqueId = bookmarks[position].uniqueId!!
            showDeleteConfirm(requireContext(), position, bookmarkId, uniqueId)
        } else {
            AppHelper.showErrorSnackbar(requireContext(), layoutRootView, getString(R.string.err_no_connection))
        }
    }

    /**
     * contentId is the bookmark's uniqueId. The dialog is not cancelable, so it
     * closes only through a button.
     */
    fun showDeleteConfirm(
        context: Context,
        position: Int,
        bookmarkId: String,
        contentId: String,
    ) {
        // Built on the context passed in by onItemClick. position is carried on to deleteBookmark,
        // which locates the row by id instead.
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.confirm_delete))
            .setCancelable(false)
            .setPositiveButton(
                context.getString(R.string.confirm),
                DialogInterface.OnClickListener { dialog, _ ->
                    deleteBookmark(position, bookmarkId, contentId)
                    // The delete request is sent before the dialog is dismissed, and its outcome
                    // arrives through the callback in deleteBookmark.
                    dialog.cancel()
                })
            .setNegativeButton(
                context.getString(R.string.cancel),
                CancelDialogListener.CANCEL_LISTENER
            )
        val alert = builder.create()
        alert.show()
    }

    /**
     * Sends the removal of one bookmark and, on status 1, updates HomeActivity and the local list.
     * The call replaces bibleCall, so a following reload or onDestroyView cancels this delete
     * instead of a list request.
     */
    private fun deleteBookmark(position: Int, bookmarkId: String, contentId: String) {
        val context = requireContext()
        val userId = sessionStore.userId!!
        val callback = object : CommentCallback {
            override fun onFailed(statusCode: Int, result: JsonElement?) {
                if (view == null) return
                AppHelper.showErrorSnackbar(
                    requireContext(),
                    layoutRootView, getString(R.string.err_message)
                )
            }

            override fun onSuccess(statusCode: Int, result: JsonElement?) {
                if (view == null) return
                if (result != null) {
                    // Status 0 shows the server's message as an error, and status 1 shows it as a
                    // success after the row is handled. The cast below requires the fragment to be
                    // hosted by HomeActivity, and throws ClassCastException otherwise.
                    if (statusCode == 0) {
                        AppHelper.showErrorSnackbar(
                            requireContext(),
                            layoutRootView,
                            result.asJsonObject["message"].asString
                        )
                    } else if (statusCode == 1) {
                        (activity as HomeActivity).addBookmarkId(bookmarkId)
                        // The item is found by its id: the position captured when the dialog
                        // opened may no longer index it after a refresh or another delete.
                        val row = bookmarks.indexOfFirst { it.id == bookmarkId }
                        // If no item has this id, for example after a refresh that no longer
                        // returned it, nothing is removed. The empty-state text and success
                        // message are still shown.
                        val itemRemoved = (row != -1)
                        if (itemRemoved) {
                            bookmarks.removeAt(row)
                            bookmarkAdapter?.notifyItemRemoved(row)
                            bookmarkAdapter?.notifyDataSetChanged()
                        }
                        AppHelper.showMessageOrList(bookmarks.size, text, rvBookmarkChapter, getString(R.string.empty_bookmark))
                        AppHelper.showSuccessSnackbar(
                            requireContext(),
                            layoutRootView,
                            result.asJsonObject["message"].asString
                        )
                    }
                }
            }
        }

        // enqueue() returns the Call that replaces bibleCall.
        bibleCall = BookmarkRequest(
            context,
            userId, bookmarkId, "bible", contentId,
            callback
        ).enqueue()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 200 matches the request code used in onLayoutClick. The list reloads only when the
        // chapter screen returns RESULT_OK with the boolean extra checked below set to true.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("") && data.getBooleanExtra(
                    "",
                    false
                )
            ) {
                reload()
            }

        }
    }

    override fun onDestroyView() {
        // Cancels the last list or delete call. Callbacks that still arrive return early, because
        // view is null from here on.
        bibleCall?.cancel()
        super.onDestroyView()
    }

}
