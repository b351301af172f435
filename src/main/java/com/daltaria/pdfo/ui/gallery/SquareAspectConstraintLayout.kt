/*
 * A ConstraintLayout that is always square. On measure it takes only the width the parent offers
 * and passes it on as both an exact width and an exact height, ignoring the height spec. The
 * shorter constructors chain to the three-argument one with null attributes and style 0.
 */
package com.daltaria.pdfo.ui.gallery

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

class SquareAspectConstraintLayout : ConstraintLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the size is read, whatever the mode: a 360px AT_MOST width lays the children out in
        // a 360 by 360 box.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        super.onMeasure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        )
    }
}
