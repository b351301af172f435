/*
 * Serves one PageFragment per image path to a pager, built on demand from the shared list.
 * Removing an entry shrinks that list and notifies the pager, which then rebuilds its pages so
 * each keeps its matching index.
 */
package com.daltaria.pdfo.ui.detail

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

@Deprecated("Use PdfDetailActivity instead")
class PagesAdapter(
    private val imagePaths: MutableList<String>,
    fm: FragmentManager
) : FragmentStatePagerAdapter(fm) {

    /**
     * Returns the adapter's own list instance, so edits made through it change the pages without
     * calling notifyDataSetChanged.
     */
    fun getImagePaths(): MutableList<String> = imagePaths

    override fun getItem(position: Int): Fragment = PageFragment.newInstance(imagePaths[position], position)

    override fun getCount() = imagePaths.size

    // Forces the pager to recreate its pages after an item is removed.
    override fun getItemPosition(obj: Any): Int = POSITION_NONE

    /**
     * Position must lie in 0 until getCount(), otherwise removeAt throws.
     */
    fun removeItem(position: Int) {
        imagePaths.removeAt(position)
        notifyDataSetChanged()
    }
}
