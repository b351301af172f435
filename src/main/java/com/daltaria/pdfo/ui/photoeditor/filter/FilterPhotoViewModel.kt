/*
 * View model holding one mutable flag that starts false.
 */
package com.daltaria.pdfo.ui.photoeditor.filter

import android.app.Application
import com.daltaria.pdfo.base.BaseViewModel

class FilterPhotoViewModel(application: Application) : BaseViewModel(application) {

    var isAppliedAllPages: Boolean = false
}
