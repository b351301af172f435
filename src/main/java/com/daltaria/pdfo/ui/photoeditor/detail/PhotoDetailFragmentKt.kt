@file:JvmName("PhotoDetailFragmentKt")

package com.daltaria.pdfo.ui.photoeditor.detail

import android.content.Context
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorViewModel
import com.github.chrisbanes.photoview.PhotoView

/**
 * Set in onViewCreated, and cleared with that view so that no destroyed activity is kept.
 */
var photoView : PhotoView? = null


var mainActivityContext: Context? = null
var viewModel: PhotoEditorViewModel? = null
