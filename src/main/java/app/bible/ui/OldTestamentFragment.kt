/*
 * Shows the list of Old Testament books. When the view is created it checks connectivity, enqueues
 * a book-list request keyed by the stored user id, and binds a RecyclerView to the shared books
 * list. The response callback keeps only entries whose "newtestament" value is 0, refills books
 * and refreshes the adapter and empty-list message. Tapping a row opens the chapter screen with
 * that book's id, title, position and chapter count. The pending call is cancelled in
 * onDestroyView, and both callbacks return early once the view is gone.
 */
package app.bible.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.facebook.auth.emptyIfNull
import app.network.request.CommentCallback
import app.network.request.BibleBookListRequest
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.bible.BibleBookListAdapter
import com.evmedor.sacred.model.bible.Book
import com.evmedor.sacred.screen.BibleChapterInfoActivity2
import com.google.gson.JsonElement
import retrofit2.Call

class OldTestamentFragment : Fragment(), BibleBookListAdapter.OnDataClickListener {

    /**
     * Kept so onDestroyView can cancel the call if it is still in flight.
     */
    private var request  : Call<JsonElement>? = null

    private var networkHelper   : NetworkChecker ?= null
    private var userSession     : AppPreferences ?= null

    private var adapter: BibleBookListAdapter ?= null
    /**
     * The adapter is given this same list, and each response callback refills it, so the adapter
     * and onItemClick index the same entries.
     */
    private var books: ArrayList<Book>        = arrayListOf()


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.setupViews()
    }

    private fun setupViews() {
        this.networkHelper  = NetworkChecker(context)
        this.userSession    = AppPreferences(context!!)

        // When offline, no request is sent and only a snackbar is shown, so books stays empty.
        if (this.networkHelper?.isConnected()!!) {
            this.loadBooks()
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.layoutRootView)?.let { layoutRoot ->
                AppHelper.utils.showErrorSnackbar(context!!, layoutRoot, getString(R.string.err_no_connection))
            }
        }

        // books is still empty here because loadBooks only enqueues the request, so the helper
        // gets size 0 along with the please-wait text.
        AppHelper.utils.showMessageOrList(books.size, requireView().findViewById(R.id.txtEmptyList), requireView().findViewById(R.id.rvBibleOld), getString(R.string.please_wait_))

        requireView().let{
            it.findViewById<RecyclerView>(R.id.rvBibleOld).layoutManager = LinearLayoutManager(context)
            // The adapter receives this same books instance, which the response callback later
            // clears and refills.
            adapter = BibleBookListAdapter(context!!, this, books)
            it.findViewById<RecyclerView>(R.id.rvBibleOld).adapter = adapter
        }
    }

    private fun loadBooks() {
        val callback = object : CommentCallback {
            override fun onFailed(code: Int, json: JsonElement?) {
                // A response can arrive after onDestroyView. Returning here avoids using a view or
                // context that is no longer attached.
                if (view == null) return
                Toast.makeText(context!!, getString(R.string.err_message), Toast.LENGTH_LONG).show()
            }
            override fun onSuccess(code: Int, json: JsonElement?) {
                if (view == null) return
                if (json != null) {
                    // Code 0 shows the server's "message" as a toast, code 1 carries the book
                    // list, and any other code is ignored.
                    when (code) {
                        0 -> {
                            val message = emptyIfNull(json.asJsonObject["message"].asString)
                            Toast.makeText(context!!, message, Toast.LENGTH_LONG).show()
                        }
                        1 -> {
                            if (json.asJsonObject.has("bibleBookList")) {
                                if (!json.asJsonObject["bibleBookList"].isJsonNull) {
                                    val bookList = json.asJsonObject["bibleBookList"].asJsonArray
                                    // Clearing before refilling makes a repeated response replace
                                    // the list rather than append to it. An empty array leaves the
                                    // list empty.
                                    books.clear()

                                    if (bookList.size() > 0) {
                                        for (i in 0 until bookList.size()) {
                                            // Entries that lack "newtestament" or hold JSON null
                                            // are skipped. Of the rest, only value 0 is kept. For
                                            // example, an entry with 1 is dropped and one with 0
                                            // is added.
                                            if(!bookList[i].asJsonObject.has("newtestament")) {
                                                continue
                                            }
                                            if(bookList[i].asJsonObject["newtestament"].isJsonNull) {
                                                continue
                                            }
                                            if(bookList[i].asJsonObject["newtestament"].asInt == 0) {
                                                books.add(Book(
                                                    bookList[i].asJsonObject["title"].asString,
                                                    bookList[i].asJsonObject["book_id"].asInt,
                                                    bookList[i].asJsonObject["newtestament"].asInt,
                                                    bookList[i].asJsonObject["chapterCount"].asString))
                                            }
                                        }
                                    }

                                    // Passes the same list instance the adapter already holds.
                                    adapter?.updateList(books)
                                    // The view may already be gone when the response arrives
                                    AppHelper.utils.showMessageOrList(books.size, view?.findViewById<TextView>(R.id.txtEmptyList), view?.findViewById<RecyclerView>(R.id.rvBibleOld), getString(R.string.empty_books))
                                }
                            }
                        }
                    }
                }
            }
        }
        // The `!!` on userId throws a NullPointerException if no user id is stored. The returned
        // Call is kept for cancellation.
        this.request = BibleBookListRequest(context!!, this.userSession?.userId!!, "", callback).enqueueRequest()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
         return inflater.inflate(R.layout.fragment_old_testament, container, false)
    }

    /**
     * position indexes books, the same list the adapter displays, so the extras match the tapped
     * row.
     */
    override fun onItemClick(position: Int) {
        startActivity(Intent(context,BibleChapterInfoActivity2::class.java)
            .putExtra("bookId", books[position].bookId)
            .putExtra("bookName", books[position].title)
            .putExtra("position", position)
            .putExtra("chapterCount", books[position].chapterCount))
    }

    override fun onDestroyView() {
        // Cancelling before super stops a pending response from being handled for a view that no
        // longer exists. The view == null checks cover any callback that still arrives.
        request?.cancel()
        super.onDestroyView()
    }
}
