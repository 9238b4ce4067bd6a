package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.bookmark.BookmarkFragmentAdapter
import kotlinx.android.synthetic.main.fragment_wallpaper_videos.*

class WallpaperVideosFragment : Fragment() {

    // Shared by every instance and outlives any one view; onResume selects the tab at this index.
    companion object{
        var pageIndex = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_wallpaper_videos, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAdapter()
        // setupWithViewPager builds its tabs from the pager's adapter, so setupAdapter must run
        // first.
        vpCategoryWallpaper.setupWithViewPager(viewPagerWallpaper)
        viewPagerWallpaper.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) { pageIndex = position }
        })

    }

    override fun onResume() {
        super.onResume()
        // Posted 100 ms later on the pager's queue, so the tab change runs after onResume returns
        // rather than inside it; by then the view may be gone.
        viewPagerWallpaper.postDelayed({
            viewPagerWallpaper?.currentItem = pageIndex
        }, 100)
    }

    private fun setupAdapter() {
        // The pages are child fragments, so they lose and regain their views with this one.
        val bottomAdapter = BookmarkFragmentAdapter(childFragmentManager)
        val wallpaperFragment = WallpaperFragment()
        bottomAdapter.addFragment(wallpaperFragment, getString(R.string.tab_wallpapers))
        val videosFragments = VideoListFragment()
        bottomAdapter.addFragment(videosFragments, getString(R.string.tab_videos))
        viewPagerWallpaper.adapter = bottomAdapter
    }
}
