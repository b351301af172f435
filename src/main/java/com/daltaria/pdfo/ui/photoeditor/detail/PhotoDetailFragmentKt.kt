@file:JvmName("PhotoDetailFragmentKt")

package com.daltaria.pdfo.ui.photoeditor.detail

import android.content.Context
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorViewModel
import com.github.chrisbanes.photoview.PhotoView

private val SWIPE_MIN_DISTANCE = 120

private val SWIPE_MAX_OFF_PATH = 250

private val SWIPE_THRESHOLD_VELOCITY = 100

/**
 * Set in onViewCreated. Reading it earlier throws UninitializedPropertyAccessException.
 */
lateinit var photoView : PhotoView


lateinit var mainActivityContext: Context
var viewModel: PhotoEditorViewModel? = null
