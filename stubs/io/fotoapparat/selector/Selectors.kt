// Stand-in for the camera library (io.fotoapparat): selectors that pick a value among what the camera offers.
package io.fotoapparat.selector

import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution
import kotlin.math.abs

/**
 * Throws when no back lens is offered, whereas the library's selector returns null so another
 * choice can be tried.
 */
fun back(): (Iterable<LensPosition>) -> LensPosition = { it.first { lens -> lens == LensPosition.Back } }

fun <T> firstAvailable(vararg selectors: (Iterable<T>) -> T?): (Iterable<T>) -> T? =
    { values -> selectors.asSequence().mapNotNull { it(values) }.firstOrNull() }

fun highestResolution(): (Iterable<Resolution>) -> Resolution? = { it.maxByOrNull { r -> r.area } }

fun wideRatio(selector: (Iterable<Resolution>) -> Resolution?): (Iterable<Resolution>) -> Resolution? =
    ratio(16f / 9f, selector)

fun standardRatio(selector: (Iterable<Resolution>) -> Resolution?): (Iterable<Resolution>) -> Resolution? =
    ratio(4f / 3f, selector)

private fun ratio(
    aspect: Float,
    selector: (Iterable<Resolution>) -> Resolution?
): (Iterable<Resolution>) -> Resolution? = { values ->
    selector(values.filter { abs(maxOf(it.width, it.height).toFloat() / minOf(it.width, it.height) - aspect) < 0.05f })
}

fun highestFps(): (Iterable<FpsRange>) -> FpsRange? = { it.maxByOrNull { range -> range.max } }

fun off(): (Iterable<Flash>) -> Flash? = { it.firstOrNull { mode -> mode == Flash.Off } }

fun torch(): (Iterable<Flash>) -> Flash? = { it.firstOrNull { mode -> mode == Flash.Torch } }

fun continuousFocusPicture(): (Iterable<FocusMode>) -> FocusMode? =
    { it.firstOrNull { mode -> mode == FocusMode.ContinuousFocusPicture } }

fun autoFocus(): (Iterable<FocusMode>) -> FocusMode? = { it.firstOrNull { mode -> mode == FocusMode.Auto } }
