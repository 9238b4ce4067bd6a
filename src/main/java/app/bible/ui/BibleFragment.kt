/*
 * Shows old and new testament book lists as two pages of viewPagerBible, with vpCategoryBible as
 * their tabs. onViewCreated builds an adapter and links the tabs to the pager; onActivityCreated,
 * which follows it, then sets a second adapter with fresh pages on the same pager.
 */
package app.bible.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.bible.BibleAdapter
import kotlinx.android.synthetic.main.fragment_bible.*

class BibleFragment : Fragment(){

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bible, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    private fun setupAdapter(vpCategoryBible : ViewPager){
        // The tab fragments go to this fragment's own manager, so a new pager gets new pages.
        val adapter = BibleAdapter(childFragmentManager)

        // Tab order follows add order: page 0 is the old testament list and page 1 the new
        // testament list.
        adapter.addFragment(OldTestamentFragment(), getString(R.string.tab_old_testament))
        adapter.addFragment(BibleNewTestamentFragment(), getString(R.string.tab_new_testament))

        vpCategoryBible.adapter = adapter

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupAdapter(viewPagerBible)
    }

    private fun setupViews(){
        setupAdapter(viewPagerBible)
        // Linking the tabs reads their titles from the pager's adapter, so the adapter must be set
        // first, as the line above does.
        vpCategoryBible.setupWithViewPager(viewPagerBible)
    }
}
