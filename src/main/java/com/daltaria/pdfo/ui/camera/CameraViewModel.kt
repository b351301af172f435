/*
 * Holds captured image paths so they outlive configuration changes of the camera screen.
 */
package com.daltaria.pdfo.ui.camera

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class CameraViewModel(application: Application) : AndroidViewModel(application) {
    val imagePaths = arrayListOf<String>()
}
