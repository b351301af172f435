/*
 * Shows a bottom sheet that offers gallery or camera as the photo source and reports the choice to
 * the hosting activity. The companion's show adds the sheet under a fixed tag. onCreateView
 * inflates the layout, and onViewCreated wires the two rows, each of which forwards a
 * SelectMethodType and then closes the sheet.
 */
package com.daltaria.pdfo.ui.pdfcreator

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.daltaria.pdfo.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ChoosePhotoMethodDialogFragment : BottomSheetDialogFragment() {

    /**
     * Looked up on every access, so it is null when the fragment is detached or the activity does
     * not implement Callback; a tap then only dismisses the sheet.
     */
    private val callback: Callback? get() = activity as? Callback

    companion object {
        const val TAG = "ChoosePhotoMethodDialogFragment"

        fun show(fragmentManager: FragmentManager) {
            val fragment = ChoosePhotoMethodDialogFragment()
            fragment.show(fragmentManager, TAG)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_choose_method, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.choose_from_gallery).setOnClickListener {
            callback?.onMenuItemSelected(PdfCreatorViewModel.SelectMethodType.GALLERY)
            dismissAllowingStateLoss()
        }

        view.findViewById<View>(R.id.choose_from_camera).setOnClickListener {
            callback?.onMenuItemSelected(PdfCreatorViewModel.SelectMethodType.CAMERA)
            dismissAllowingStateLoss()
        }

    }

    interface Callback {
        fun onMenuItemSelected(selectMethodType: PdfCreatorViewModel.SelectMethodType)
    }

}
