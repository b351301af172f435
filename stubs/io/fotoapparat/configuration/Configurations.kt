// Stand-in for the camera library (io.fotoapparat): the settings a camera is started or updated with.
package io.fotoapparat.configuration

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.preview.Frame

data class CameraConfiguration(
    val previewResolution: (Iterable<Resolution>) -> Resolution?,
    val previewFpsRange: (Iterable<FpsRange>) -> FpsRange?,
    val flashMode: (Iterable<Flash>) -> Flash?,
    val focusMode: (Iterable<FocusMode>) -> FocusMode?,
    val frameProcessor: (Frame) -> Unit = {}
)

data class UpdateConfiguration(
    val flashMode: ((Iterable<Flash>) -> Flash?)? = null
)
