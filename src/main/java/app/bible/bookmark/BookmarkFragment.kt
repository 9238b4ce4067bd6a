/*
 * Hosts a tabbed bookmarks screen: onCreateView inflates the layout, then onViewCreated builds a
 * ViewPager adapter holding six child fragments, each with a tab title, and binds the TabLayout to
 * that pager. onViewStateRestored runs setupViewPager again, so the pager ends up with a freshly
 * built adapter and new child fragment instances.
 */
package app.bible.bookmark

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.bookmark.BookmarkFragmentAdapter
import com.google.android.material.tabs.TabLayout

class BookmarkFragment : Fragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupViews
        val viewPager = requireView().findViewById<ViewPager>(R.id.viewPagerBookmark)

        // The adapter is attached before the tabs are bound, so the TabLayout has pages to build
        // its tabs from.
        this.setupViewPager(viewPager)

        // setupTabs
        val tabs = requireView().findViewById<TabLayout>(R.id.lay_tab)
        tabs.setupWithViewPager(viewPager)
    }

    private fun setupViewPager(viewpager: ViewPager) {
        val adapter = BookmarkFragmentAdapter(childFragmentManager)

        adapter.addFragment(BookmarkDevotionalFragment(),getString(R.string.tab_daily_devotionals))
        adapter.addFragment(BookmarkBibleFragment(),getString(R.string.tab_bible))
        adapter.addFragment(BookmarkChapterFragment(),getString(R.string.tab_chapter))
        adapter.addFragment(BookmarkInductiveStudyGuideFragment(),getString(R.string.tab_inductive))
        adapter.addFragment(BookmarkWallpaperFragment(),getString(R.string.tab_wallpapers))
        adapter.addFragment(BookmarkVideosFragment(),getString(R.string.tab_videos))

        // With six pages, a limit of 5 keeps every other page retained from any position, so
        // switching tabs does not destroy a page's view.
        viewpager.offscreenPageLimit = 5
        viewpager.adapter = adapter
    }

    /**
     * This runs after onViewCreated, so it replaces the adapter set there with a new one built the
     * same way.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        val viewPager = requireView().findViewById<ViewPager>(R.id.viewPagerBookmark)
        setupViewPager(viewPager)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
