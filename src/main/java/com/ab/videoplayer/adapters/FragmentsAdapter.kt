/*
 * Serves ViewPager pages straight from the fragment array it is given, one per position, with
 * getCount taken from the array's length. Titles come from a fixed three-entry list, so
 * getPageTitle covers only positions 0 to 2.
 */
package com.ab.videoplayer.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class FragmentsAdapter(fragmentManager: FragmentManager, private val context: Context, private val fragments: Array<Fragment>) : FragmentPagerAdapter(fragmentManager) {

    private val TITLES: Array<String> = arrayOf("Folders","Audios","Videos")


    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return TITLES[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
