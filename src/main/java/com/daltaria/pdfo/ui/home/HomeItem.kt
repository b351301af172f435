/*
 * Base type for home list rows, each supplying its own diff comparisons.
 */
package com.daltaria.pdfo.ui.home

sealed class HomeItem {

    abstract fun areItemsTheSame(item: HomeItem): Boolean

    abstract fun areContentsTheSame(item: HomeItem): Boolean
}
