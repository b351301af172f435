/*
 * Sets every item icon of a BottomNavigationView to a square of the given pixel size by rewriting
 * each icon's layout params.
 */
package com.daltaria.pdfo.util

import android.view.View
import android.view.ViewGroup
import com.daltaria.pdfo.R
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView

fun BottomNavigationView.setIconSize(size: Int) {
    // The first child is cast to BottomNavigationMenuView, and the cast throws if that child is
    // another type.
    val bottomMenu = getChildAt(0) as BottomNavigationMenuView
    for (i in 0 until bottomMenu.childCount) {
        val view = bottomMenu.getChildAt(i)
        val icon: View = view.findViewById(R.id.icon)
        val layoutParams: ViewGroup.LayoutParams = icon.layoutParams
        layoutParams.height = size
        layoutParams.width = size
        // Assigning layoutParams again requests a new layout, so the new size takes effect.
        icon.layoutParams = layoutParams
    }
}
