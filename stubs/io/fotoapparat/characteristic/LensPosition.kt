// Stand-in for the camera library (io.fotoapparat): the lens positions a camera offers.
package io.fotoapparat.characteristic

sealed class LensPosition {
    object Back : LensPosition()
}
