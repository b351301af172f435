@file:JvmName("CustomPhotoDetailFragmentKt")

package com.daltaria.pdfo.ui.photoeditor.detail

import android.content.Context

import com.daltaria.pdfo.ui.photoeditor.PhotoEditorViewModel
import com.github.chrisbanes.photoview.PhotoView

lateinit var mainActivityContext2: Context

var viewModel2:PhotoEditorViewModel?=null

lateinit var photoView2: PhotoView

/**
 * Swipe thresholds in pixels and pixels per second, compared against fling travel and velocity.
 */
internal const val SWIPE_MAX_OFF_PATH = 250

internal const val SWIPE_MIN_DISTANCE = 120

internal const val SWIPE_THRESHOLD_VELOCITY = 100
