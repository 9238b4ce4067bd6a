/*
 * Shows the signed-in user's notes in a paged list that is loaded from the server and kept in step
 * with an edit screen. The fragment owns one mutable `notes` list, passes it to the adapter when
 * the adapter is built, and follows each later change with `notifyDataSetChanged` or `updateList`.
 * Loads start from `initViews`, `refreshNotes` or `onLoadMore` and all run through `fetchNotes`.
 * Its callback parses the reply, appends the notes, moves the `lastNoteId` cursor and sets
 * `hasMore` from the server's `limit`. Results from the edit screen come back through
 * `onActivityResult` and are applied locally without a new fetch, while `onResume` reloads from
 * the first page.
 */
package app.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.network.request.CommentCallback
import app.network.request.NoteListRequest
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.NotesListAdapter
import com.evmedor.sacred.model.Notes
import com.evmedor.sacred.screen.EditNoteActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonElement
import retrofit2.Call

/**
 * Implements the adapter's click listener so that row taps arrive in `onItemClick`, which opens
 * the edit screen with the tapped note.
 */
class NotesListFragment : Fragment(), NotesListAdapter.OnDataClickListener {

    private var adapter: NotesListAdapter? = null
    private var networkHelper: NetworkChecker? = null
    private var userSession: AppPreferences? = null
    /**
     * Holds the call returned by the latest `load()`, so that `refreshNotes` and `onDestroy` can
     * cancel a fetch that is still pending.
     */
    private var request: Call<JsonElement>? = null

    /**
     * The single list behind the adapter: server pages are appended to it, and edits, adds and
     * deletes change it in place.
     */
    private val notes = ArrayList<Notes>()
    /**
     * Paging cursor sent as `last`. "0" asks for the first page and makes a successful reply clear
     * the list; after each page it holds the id of that page's final item.
     */
    private var lastNoteId = "0"
    /**
     * Page size reported by the server. It keeps its old value when a reply has no `limit`, and at
     * 0 any page size passes the `hasMore` check.
     */
    private var limit = 0
    /**
     * Decides whether `onLoadMore` fetches again or removes the progress bar instead.
     */
    private var hasMore = true

    /**
     * `initViews` creates `networkHelper`, which `refreshNotes` dereferences with `!!`. Running it
     * here, before the swipe listener exists and before `onResume`, keeps that dereference from
     * failing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        setupListeners()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_notes, container, false)

    /**
     * Sends the note itself and its list position as a string. The position comes back on delete
     * and is parsed there, and request code 200 is shared with the add button.
     */
    override fun onItemClick(position: Int) {
        val intent =
            Intent(context, EditNoteActivity::class.java).putExtra("model", notes[position])
                .putExtra("position", position.toString())
        startActivityForResult(intent, 200)
    }

    /**
     * Wires pull-to-refresh to a full reload from the first page, and the add button to the edit
     * screen in add mode.
     */
    private fun setupListeners() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            refreshNotes()
        }

        // The `fromAddNote` extra marks add mode. Without it the edit screen gets no `model`,
        // unlike the row-click path.
        requireView().findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener {
            val intent =
                Intent(context, EditNoteActivity::class.java).putExtra("fromAddNote", getString(R.string.add_note))
            startActivityForResult(intent, 200)

        }
    }

    /**
     * Acts only on request 200 with `RESULT_OK` and a `data` note. The `refresh` extra then
     * selects one of edit, add or delete.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == Activity.RESULT_OK && data != null) {
            if (data.hasExtra("data")) {
                val note = data.getParcelableExtra<Notes>("data") ?: return
                if (data.hasExtra("refresh") && data.getStringExtra("refresh") == "edit") {
                    // Replaces every entry whose id matches the returned note and calls
                    // `updateList` once for each match. The list order is left as it was.
                    repeat(notes.size) {
                        if (note.id == notes[it].id) {
                            notes[it] = note
                            adapter?.updateList(notes)
                        }
                    }
                }
                if (data.hasExtra("refresh") && data.getStringExtra("refresh") == "add") {
                    // A newly added note goes to index 0, so it appears at the top of the list.
                    notes.add(0, note)
                    adapter?.notifyDataSetChanged()
                    AppHelper.showMessageOrList(notes.size, requireView().findViewById(R.id.tvMessage), requireView().findViewById(R.id.rvNotes), getString(R.string.please_wait_))
                }
                if (data.hasExtra("refresh") && data.getStringExtra("refresh") == "delete") {
                    // Removes by the position first sent from `onItemClick`, not by id. A missing
                    // or non-numeric `position` extra makes this throw.
                    notes.removeAt(Integer.parseInt(data.getStringExtra("position") !!))
                    adapter?.notifyDataSetChanged()
                    AppHelper.showMessageOrList(notes.size, requireView().findViewById(R.id.tvMessage), requireView().findViewById(R.id.rvNotes), getString(R.string.empty_notes))
                }
            }
        }
    }

    /**
     * Builds the helpers, attaches the adapter to `notes`, starts the first load and sets up the
     * scroll behaviour of the add button.
     */
    private fun initViews() {
        networkHelper = NetworkChecker(context)
        // `context!!` holds here because this runs from `onViewCreated`, while the fragment is
        // attached.
        userSession = AppPreferences(context!!)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setColorSchemeResources(R.color.primary)

        // Before the first reply the list is empty, so the please-wait text is passed as the
        // message.
        AppHelper.showMessageOrList(notes.size, requireView().findViewById(R.id.tvMessage), requireView().findViewById(R.id.rvNotes), getString(R.string.please_wait_))

        if (requireView().findViewById<RecyclerView>(R.id.rvNotes) != null) {
            requireView().findViewById<RecyclerView>(R.id.rvNotes).layoutManager = LinearLayoutManager(context)
            adapter = NotesListAdapter(context!!, this, this, notes)
            requireView().findViewById<RecyclerView>(R.id.rvNotes).adapter = adapter
        }

        // Both flags are false, so `updateLoadingState` shows no toast and leaves the spinner and
        // progress bar alone for this load. On a fresh fragment `lastNoteId` is "0", so the first
        // page is requested.
        if (networkHelper !!.isConnected()){
            fetchNotes(lastNoteId, false, false)
        }else{
            AppHelper.showErrorSnackbar(context!!, requireView().findViewById<ConstraintLayout>(R.id.layoutRootView), getString(R.string.err_no_connection))
        }

        // Hide the add button while the list is being dragged
        requireView().findViewById<RecyclerView>(R.id.rvNotes).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // The add button is hidden only in the dragging state; the idle and settling states
            // show it again.
            override fun onScrollStateChanged(recyclerView: RecyclerView, scrollState: Int) {
                super.onScrollStateChanged(recyclerView, scrollState)
                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) requireView().findViewById<FloatingActionButton>(R.id.fabAdd).hide() else requireView().findViewById<FloatingActionButton>(
                    R.id.fabAdd
                ).show()
            }
        })
    }

    /**
     * Brings the loading indicators in line after a fetch. A toast appears only when a refresh
     * failed. With notes present, only the swipe spinner stops. With none, the progress bar is
     * also removed for refresh or load-more. `removeView` takes the bar out of this view for good,
     * so later lookups return null and the null checks make repeat calls harmless.
     */
    private fun updateLoadingState(success: Boolean, isRefresh: Boolean, isLoadMore: Boolean, errorMessage: String) {
        if (!success && isRefresh) Toast.makeText(context!!, errorMessage, Toast.LENGTH_SHORT).show()

        if (notes.size > 0) {
            if (isRefresh && view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }
        } else {
            if (isLoadMore || isRefresh) {
                if (view?.findViewById<LinearLayout>(R.id.layoutProgress) != null && view?.findViewById<ProgressBar>(R.id.progressBar) != null) {
                    view!!.findViewById<LinearLayout>(R.id.layoutProgress).removeView(view!!.findViewById(R.id.progressBar))
                }
                if (isRefresh && view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                    view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                }
            }
        }
    }

    /**
     * `last` is the paging cursor, and the two flags tell `updateLoadingState` which indicators to
     * reset. Only code 0 and code 1 replies are handled; other codes and null bodies change
     * nothing.
     */
    private fun fetchNotes(last: String, isRefresh: Boolean, isLoadMore: Boolean) {
        request = NoteListRequest(context!!, userSession?.userId!!, last, object : CommentCallback {
            override fun onSuccess(code: Int, response: JsonElement?) {
                // A reply that comes after the fragment lost its view is dropped.
                if (view == null) return
                if (response != null) {
                    when (code) {
                        0 -> {
                            // Code 0 carries a server message. It reaches the user only
                            // when this fetch was a refresh.
                            val message = response.asJsonObject["message"].asString
                            updateLoadingState(false, isRefresh, isLoadMore, message)
                        }
                        // Success. Any notes in the page are appended after the ones already
                        // shown.
                        1 -> {
                            // A first-page reply replaces the list: pull-to-refresh, resume and
                            // the first load all arrive here with "0".
                            if (last == "0"){
                                notes.clear()
                                adapter?.notifyDataSetChanged()
                            }

                            // Collects the page separately so that `hasMore` compares only this
                            // page's size with `limit`.
                            val tempNotes = ArrayList<Notes>()
                            if (response.asJsonObject.has("content")) {
                                val content = response.asJsonObject["content"].asJsonObject
                                if (content != null) {

                                    if (content.has("limit")) limit = content["limit"].asInt

                                    if (content.has("noteList")) {
                                        val items = content["noteList"].asJsonArray

                                        if (items.size() > 0) {
                                            // Each field falls back to "" when it is absent or
                                            // JSON null, so an item missing some keys still
                                            // becomes a note.
                                            repeat(items.size()) {
                                                var id = ""
                                                if (items[it].asJsonObject.has("id")) {
                                                    if (! items[it].asJsonObject["id"].isJsonNull) {
                                                        id = items[it].asJsonObject["id"].asString
                                                    }
                                                }
                                                var title = ""
                                                if (items[it].asJsonObject.has("title")) {
                                                    if (! items[it].asJsonObject["title"].isJsonNull) {
                                                        title = items[it].asJsonObject["title"].asString
                                                    }
                                                }
                                                var descr = ""
                                                if (items[it].asJsonObject.has("description")) {
                                                    if (! items[it].asJsonObject["description"].isJsonNull) {
                                                        descr = items[it].asJsonObject["description"].asString
                                                    }
                                                }
                                                var status = ""
                                                if (items[it].asJsonObject.has("status")) {
                                                    if (! items[it].asJsonObject["status"].isJsonNull) {
                                                        status = items[it].asJsonObject["status"].asString
                                                    }
                                                }
                                                var type = ""
                                                if (items[it].asJsonObject.has("type")) {
                                                    if (! items[it].asJsonObject["type"].isJsonNull) {
                                                        type = items[it].asJsonObject["type"].asString
                                                    }
                                                }
                                                var color = ""
                                                if (items[it].asJsonObject.has("color")) {
                                                    if (! items[it].asJsonObject["color"].isJsonNull) {
                                                        color = items[it].asJsonObject["color"].asString
                                                    }
                                                }
                                                var createdAt = ""
                                                if (items[it].asJsonObject.has("createdAt")) {
                                                    if (! items[it].asJsonObject["createdAt"].isJsonNull) {
                                                        createdAt = items[it].asJsonObject["createdAt"].asString
                                                    }
                                                }
                                                var date = ""
                                                if (items[it].asJsonObject.has("date")) {
                                                    if (! items[it].asJsonObject["date"].isJsonNull) {
                                                        date = items[it].asJsonObject["date"].asString
                                                    }
                                                }

                                                tempNotes.add(Notes(id, title, descr, status, type, color, createdAt, date))
                                                // After the loop this holds the last item's id, or
                                                // "" if that item had none. The next `loadNextPage`
                                                // sends it as the cursor.
                                                lastNoteId = id
                                            }
                                        }
                                    }

                                    // For example, with `limit` 20 a page of 20 items leaves
                                    // `hasMore` true, while a page of 7 sets it false and ends
                                    // paging.
                                    hasMore = tempNotes.size >= limit
                                    notes.addAll(tempNotes)

                                    adapter?.notifyDataSetChanged()
                                    // `view` was checked at the start of the callback, so the safe
                                    // calls here are only defensive.
                                    AppHelper.showMessageOrList(notes.size, view?.findViewById(R.id.tvMessage), view?.findViewById(R.id.rvNotes), getString(R.string.empty_notes))
                                }
                            }

                            // On the final page the progress bar is removed so that it no longer
                            // shows at the end of the list.
                            if (! hasMore && view?.findViewById<LinearLayout>(R.id.layoutProgress) != null && view?.findViewById<ProgressBar>(R.id.progressBar) != null) {
                                view!!.findViewById<LinearLayout>(R.id.layoutProgress).removeView(view!!.findViewById(R.id.progressBar))
                            }

                            // Because success is true, the message string is not shown; only the
                            // indicators are reset.
                            updateLoadingState(true, isRefresh, isLoadMore, getString(R.string.no_wallpapers))
                        }
                    }
                }
            }

            // Failure reaches the user as a toast only when the fetch was a refresh. Otherwise
            // only the indicators are reset.
            override fun onFailed(code: Int, response: JsonElement?) {
                if (view == null) return
                updateLoadingState(false, isRefresh, isLoadMore, getString(R.string.err_message))
            }
        }).load()
    }

    /**
     * showSpinner only controls whether the swipe spinner is shown at the start. onResume
     * passes false so a resume reloads without the spinner.
     */
    private fun refreshNotes(showSpinner: Boolean = true) {
        // A call that has already started is cancelled, so its reply cannot append to the list
        // this refresh is about to replace. Its progress bar is also removed.
        if (request != null
                && request !!.isExecuted) {
            request?.cancel()

            if (requireView().findViewById<LinearLayout>(R.id.layoutProgress) != null
                    && requireView().findViewById<ProgressBar>(R.id.progressBar) != null) {
                requireView().findViewById<LinearLayout>(R.id.layoutProgress).removeView(requireView().findViewById(R.id.progressBar))
            }
        }

        AppHelper.showMessageOrList(notes.size, requireView().findViewById(R.id.tvMessage), requireView().findViewById(R.id.rvNotes), getString(R.string.please_wait_))

        // Resetting the cursor makes the next successful reply clear `notes` before appending.
        lastNoteId = "0"

        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null && showSpinner) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        }

        // With no connection the spinner is stopped and a snackbar is shown, and the list keeps
        // its current content.
        if (networkHelper !!.isConnected()){
            fetchNotes(lastNoteId, true, false)

            with(requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)){
                // The spinner is turned off and the message state reapplied as soon as
                // `fetchNotes` returns, not when the reply arrives.
                isRefreshing = false
                AppHelper.showMessageOrList(notes.size, requireView().findViewById(R.id.tvMessage), requireView().findViewById(R.id.rvNotes), getString(R.string.please_wait_))
            }

        }else{
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }

            AppHelper.showErrorSnackbar(context!!, requireView().findViewById(R.id.rvNotes), getString(R.string.err_no_connection))
        }
    }

    /**
     * Continues from the current cursor with the load-more flag, so an empty result also removes
     * the progress bar.
     */
    private fun loadNextPage() {
        if (networkHelper !!.isConnected()){
            fetchNotes(lastNoteId, false, true)
        }else{
            AppHelper.showErrorSnackbar(context!!, requireView().findViewById(R.id.rvNotes), getString(R.string.err_no_connection))
        }
    }

    /**
     * Public entry for the next page. Once `hasMore` is false it only removes the progress bar and
     * makes no request.
     */
    fun onLoadMore() {
        if (hasMore) loadNextPage()
        else if (requireView().findViewById<LinearLayout>(R.id.layoutProgress) != null && requireView().findViewById<ProgressBar>(R.id.progressBar) != null) {
            requireView().findViewById<LinearLayout>(R.id.layoutProgress).removeView(requireView().findViewById(R.id.progressBar))
        }
    }

    /**
     * On the first display `initViews` has already started a fetch. This refresh cancels that
     * fetch if it has started, then reloads the first page without the spinner.
     */
    override fun onResume() {
        super.onResume()
        refreshNotes(false)
    }

    override fun onDestroy() {
        // Cancels any pending fetch. Callbacks that still arrive return early because `view` is
        // null by then.
        request?.cancel()
        super.onDestroy()
    }
}
