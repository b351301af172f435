// Stand-in for the camera library (io.fotoapparat): the view the camera preview is shown in (plain black here).
package io.fotoapparat.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout

interface CameraRenderer

class CameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), CameraRenderer {
    init {
        setBackgroundColor(Color.BLACK)
    }
}
