// Stand-in for the camera library (io.fotoapparat): camera parameters the stand-in camera offers.
package io.fotoapparat.parameter

data class Resolution(val width: Int, val height: Int) {
    val area: Int get() = width * height
}

data class FpsRange(val min: Int, val max: Int)

sealed class Flash {
    object Off : Flash()
    object Torch : Flash()
}

sealed class FocusMode {
    object ContinuousFocusPicture : FocusMode()
    object Auto : FocusMode()
}

enum class ScaleType { CenterInside }
