/*
 * Lists the new testament books fetched from the server and opens a book's chapter screen on tap.
 * setupViews binds an adapter to the books list and, when online, starts loadBooks. The request
 * callback refills that same list, keeping only entries flagged as new testament, and then tells
 * the adapter. The pending call is kept so onDestroyView can cancel it, and the callbacks ignore
 * results that arrive once the view is gone.
 */
package app.bible.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.bible.BibleBookListAdapter
import com.evmedor.sacred.model.bible.Book
import com.evmedor.sacred.screen.BibleChapterInfoActivity2
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.facebook.auth.emptyIfNull
import app.network.request.CommentCallback
import app.network.request.BibleBookListRequest
import com.google.gson.JsonElement
import kotlinx.android.synthetic.main.fragment_new_testament.*
import retrofit2.Call

class BibleNewTestamentFragment : Fragment(), BibleBookListAdapter.OnDataClickListener{

    /**
     * Set by loadBooks and cancelled in onDestroyView; stays null when the device was offline.
     */
    private var call: Call<JsonElement>? = null
    private var sessionStore: AppPreferences? = null
    private var bookListAdapter: BibleBookListAdapter? = null
    /**
     * One list is shared by the adapter and the request callback, so the callback refills it in
     * place instead of replacing it.
     */
    private var books: ArrayList<Book> = ArrayList()
    private var networkHelper: NetworkChecker? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_testament, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }


    private fun setupViews(){
        networkHelper = NetworkChecker(context)
        sessionStore = AppPreferences(context!!)

        // When offline no request is sent, so books keeps whatever it held and nothing refreshes
        // it until the view is created again.
        if (networkHelper?.isConnected()!!) {
            loadBooks()
        } else {
            if (layoutRootView != null) {
                AppHelper.showErrorSnackbar(
                    context!!,
                    layoutRootView,
                    getString(R.string.err_no_connection)
                )
            }
        }
        // At first creation books is still empty here, so the count passed is 0 along with the
        // waiting text.
        AppHelper.showMessageOrList(books.size, textView_message, rvBibleNew, getString(R.string.please_wait_))
        rvBibleNew.layoutManager = LinearLayoutManager(context)
        bookListAdapter = BibleBookListAdapter(context!!, this, books)
        rvBibleNew.adapter = bookListAdapter
    }

    /**
     * position indexes books directly, so it relies on the adapter showing that same list in the
     * same order.
     */
    override fun onItemClick(position: Int) {
        startActivity(Intent(context, BibleChapterInfoActivity2::class.java)
            .putExtra("bookId", books[position].bookId)
            .putExtra("bookName", books[position].title)
            .putExtra("position", position)
            .putExtra("chapterCount", books[position].chapterCount))
    }

    private fun loadBooks() {
        // Throws if the stored userId is null; the returned call is kept so onDestroyView can
        // cancel it.
        call = BibleBookListRequest(context!!, sessionStore?.userId!!, "", object : CommentCallback {
            // Both callbacks return once the fragment's view is gone, so context!! below finds the
            // fragment attached.
            override fun onFailed(errorCode: Int, response: JsonElement?) {
                if (view == null) return
                Toast.makeText(context!!, getString(R.string.err_message), Toast.LENGTH_LONG).show()
            }
            override fun onSuccess(jsonCode: Int, response: JsonElement?) {
                if (view == null) return
                response?.let { json ->
                    when (jsonCode) {
                        // Code 0 shows the server's message text as a toast and leaves the list
                        // unchanged.
                        0 -> {
                            Toast.makeText(
                                context!!,
                                json.asJsonObject.get("message").asString.emptyIfNull(),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        1 -> {
                            if (json.asJsonObject.has("bibleBookList")) {
                                if (!json.asJsonObject.get("bibleBookList").isJsonNull) {
                                    val bookList = json.asJsonObject.get("bibleBookList").asJsonArray
                                    // Cleared before refilling so a repeated load does not
                                    // duplicate books; if the array is empty the list ends up
                                    // empty.
                                    books.clear()
                                    if (bookList.size() > 0) {
                                        for (i in 0 until bookList.size()) {
                                            if (bookList.get(i).asJsonObject.has("newtestament")) {
                                                if (!bookList.get(i).asJsonObject.get("newtestament").isJsonNull) {
                                                    // Only entries whose newtestament field is present,
                                                    // non-null and equal to 1 are kept; an entry with 0
                                                    // is skipped.
                                                    if (bookList.get(i).asJsonObject.get("newtestament").asInt == 1) {
                                                        // The book is built from title, book_id,
                                                        // newtestament and chapterCount, the last read as a
                                                        // string.
                                                        this@BibleNewTestamentFragment.books.add(
                                                            Book(
                                                                bookList.get(i).asJsonObject.get("title").asString,
                                                                bookList.get(i).asJsonObject.get("book_id").asInt,
                                                                bookList.get(i).asJsonObject.get("newtestament").asInt,
                                                                bookList.get(i).asJsonObject.get("chapterCount").asString
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    bookListAdapter?.updateList(books)
                                    // Runs with the refilled count, so an empty result passes 0
                                    // along with the empty-books text.
                                    AppHelper.showMessageOrList(books.size, textView_message, rvBibleNew, getString(R.string.empty_books))
                                }
                            }
                        }
                    }
                }
            }
        }).enqueueRequest()
    }



    override fun onDestroyView() {
        // Cancelling the pending request here pairs with the view checks in both callbacks.
        call?.cancel()
        super.onDestroyView()
    }
}
