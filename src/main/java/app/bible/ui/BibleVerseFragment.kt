/*
 * Shows the verses of one chapter of the current book in a list. newInstance stores the chapter
 * index in the arguments. onCreateView reads them and inflates the layout, and onViewCreated looks
 * the index up in the chapter list taken from ChasingSacred.book and binds an adapter over that
 * chapter's verses.
 */
package app.bible.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.bible.BibleChapterVerseAdapter
import com.evmedor.sacred.model.bible.ChapterDetail
import app.facebook.auth.AppLog
import kotlinx.android.synthetic.main.fragment_bible_verse_fragment2.*

class BibleVerseFragment : Fragment(), BibleChapterVerseAdapter.OnDataClick{

    private var chapterArgs : Bundle = Bundle()
    private var chapterIndex : Int = 0
    // Read once when the fragment is constructed, so a later assignment to ChasingSacred.book is
    // not seen by this instance.
    private var chapters: ArrayList<ChapterDetail> = ChasingSacred.book.chapterDetailList
    private var verseAdapter: BibleChapterVerseAdapter? = null

    companion object{
        fun newInstance(chapterIndex: Int): Fragment{
            val fragment: Fragment = BibleVerseFragment()
            val bundle = Bundle()
            // The key is ChapterTitle but it holds the chapter index, which setupVerseList reads
            // back.
            bundle.putInt("ChapterTitle", chapterIndex)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View?
        try {
            // requireArguments throws when no arguments were set; returning null then means no
            // view, and onViewCreated is not called.
            chapterArgs = requireArguments()
            v = inflater.inflate(R.layout.fragment_bible_verse_fragment2, container, false)
        } catch (e: Exception) {
            AppLog.error("ErrorInDetailFragment", e.toString())
            return null
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupVerseList()
    }

    private fun setupVerseList() {
        chapterIndex = chapterArgs.getInt("ChapterTitle")
        rvVerseList.layoutManager = LinearLayoutManager(context)
        val noDataFound : Int = -1
        // Each failed guard logs and leaves the list without an adapter; for example, index 2 with
        // a non-empty chapter list and verses binds chapter 2's verses.
        if (chapterIndex > noDataFound){
            if (chapters.size > 0){
                if (chapters[chapterIndex].verseFromNetBibleList.size > 0){
                    verseAdapter =
                        BibleChapterVerseAdapter(
                            activity!!,
                            this,
                            chapters[chapterIndex].verseFromNetBibleList
                        )
                    rvVerseList.adapter = verseAdapter
                } else {
                    AppLog.debug("Error", "verseFromNetBibleList size empty.")
                }
            } else {
                AppLog.debug("Error", "chapterList size empty.")
            }
        } else {
            AppLog.debug("Error", "BibleVerseFragment2: chapterList[position].verseFromNetBibleList")
        }
    }

    // Checks from the verse list are ignored here.
    override fun onChecked(position: Int, checked: Boolean) {/*Do nothing*/}

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
