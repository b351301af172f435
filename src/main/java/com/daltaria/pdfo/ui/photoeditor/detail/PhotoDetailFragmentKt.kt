@file:JvmName("PhotoDetailFragmentKt")

package com.daltaria.pdfo.ui.photoeditor.detail

import android.content.Context
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorViewModel
import com.github.chrisbanes.photoview.PhotoView

/**
 * Set in onViewCreated. Reading it earlier throws UninitializedPropertyAccessException.
 */
lateinit var photoView : PhotoView


lateinit var mainActivityContext: Context
var viewModel: PhotoEditorViewModel? = null
