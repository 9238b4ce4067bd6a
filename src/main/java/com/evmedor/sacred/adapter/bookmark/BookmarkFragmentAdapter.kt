/*
 * Feeds a FragmentPagerAdapter from two parallel lists filled by addFragment, so a page's fragment
 * and its tab title share one index.
 */
package com.evmedor.sacred.adapter.bookmark

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class BookmarkFragmentAdapter(fragmentManager: FragmentManager)
    : FragmentPagerAdapter(fragmentManager){

    private val fragmentList = ArrayList<Fragment>()
    private val fragmentTitleList = ArrayList<String>()

    /**
     * Pages appear in the order they are added. getCount, getItem and getPageTitle read both lists
     * by position, so each fragment must come with exactly one title.
     */
    fun addFragment(fragment: Fragment, title: String){
        this.fragmentList.add(fragment)
        this.fragmentTitleList.add(title)
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getPageTitle(position: Int): CharSequence {
        return fragmentTitleList[position]
    }

}
