// Stand-in for the camera library (io.fotoapparat): a preview frame (the stand-in camera has no preview stream).
package io.fotoapparat.preview

import io.fotoapparat.parameter.Resolution

class Frame(val size: Resolution, val image: ByteArray, val rotation: Int)
