/*
 * Holds a replaceable list of image paths that outlives its owner's configuration changes.
 */
package com.daltaria.pdfo.ui.camera

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class CustomCameraViewModel(application: Application) : AndroidViewModel(application) {
    var imagePaths = arrayListOf<String>()
}
