/*
 * Wraps a Pdf as a list row; both diff checks reduce to equality of the wrapped Pdf.
 */
package com.daltaria.pdfo.ui.home

import com.daltaria.pdfo.data.model.Pdf

data class PdfItem(val pdf: Pdf) : HomeItem() {
    override fun areItemsTheSame(item: HomeItem): Boolean = (item is PdfItem && pdf == item.pdf)

    override fun areContentsTheSame(item: HomeItem): Boolean = item == this
}
