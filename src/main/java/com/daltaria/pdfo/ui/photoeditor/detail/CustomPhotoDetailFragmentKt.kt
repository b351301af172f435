@file:JvmName("CustomPhotoDetailFragmentKt")

package com.daltaria.pdfo.ui.photoeditor.detail

import android.content.Context

import com.daltaria.pdfo.ui.photoeditor.PhotoEditorViewModel
import com.github.chrisbanes.photoview.PhotoView

// Set when the detail view is created, and cleared with that view so that no destroyed activity is kept.
var mainActivityContext2: Context? = null

var viewModel2:PhotoEditorViewModel?=null

var photoView2: PhotoView? = null

/**
 * Swipe thresholds in pixels and pixels per second, compared against fling travel and velocity.
 */
internal const val SWIPE_MAX_OFF_PATH = 250

internal const val SWIPE_MIN_DISTANCE = 120

internal const val SWIPE_THRESHOLD_VELOCITY = 100
