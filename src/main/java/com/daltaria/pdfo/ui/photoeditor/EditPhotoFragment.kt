/*
 * Base for editor fragments; the activity triggers their edit through proccessEditPhoto.
 */
package com.daltaria.pdfo.ui.photoeditor

import androidx.fragment.app.Fragment

abstract class EditPhotoFragment : Fragment() {
  abstract fun proccessEditPhoto(): Boolean
}
