/*
 * Shows the image at the path given to newInstance in a crop view, lets the user reload it, and on
 * processing writes the cropped area as a JPEG into the temp image directory. The path travels as
 * a fragment argument and falls back to a sentinel string when none was set. The result goes to
 * the activity-scoped PhotoEditorViewModel as editPhotoResult. setupCropImageView, run from
 * onViewCreated, must come before proccessEditPhoto, because cropImageView is assigned there.
 */
package com.daltaria.pdfo.ui.photoeditor.crop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.daltaria.pdfo.R
import com.daltaria.pdfo.data.PdfFolderManager
import com.daltaria.pdfo.ui.photoeditor.EditPhotoFragment
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorViewModel
import com.daltaria.pdfo.util.FileUtil

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import me.pqpo.smartcropperlib.view.CropImageView

class CropPhotoFragment : EditPhotoFragment() {

    companion object {
        private const val KEY_PATH = "path"
        /**
         * Returned by getPath when no path argument exists, so getPath never yields null.
         */
        private const val INVALID_PATH = "invalid_path"

        fun newInstance(path: String): CropPhotoFragment {
            return CropPhotoFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_PATH, path)
                }
            }
        }
    }

    /**
     * Keyed to the activity, so this is the same instance the host and other fragments get from
     * requireActivity; lazy because requireActivity needs the fragment to be attached.
     */
    private val photoEditorViewModel by lazy {
        ViewModelProvider(requireActivity()).get(PhotoEditorViewModel::class.java)
    }

    private fun getPath(): String {
        return arguments?.getString(KEY_PATH)
            ?: INVALID_PATH
    }

    /**
     * Assigned only in setupCropImageView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cropImageView: CropImageView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_crop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupCropImageView(view)
    }

    private fun setupCropImageView(view: View) {
        cropImageView = view.findViewById(R.id.crop_image_view)
        try {
            cropImageView.setImageToCrop(BitmapFactory.decodeFile(getPath()))
        } catch (e: Exception) {
        }

        // Reset drops the current crop by decoding the file from disk again, with the view's auto
        // scan switched off first.
        val resetButton: TextView = requireView().findViewById(R.id.reset_button)
        resetButton.setOnClickListener {
            try {
                cropImageView.setAutoScanEnable(false)
                cropImageView.setImageToCrop(BitmapFactory.decodeFile(getPath()))
            } catch (e: Exception) {
            }
        }

    }

    /**
     * Crops only when canRightCrop accepts the current frame; otherwise no file is written and
     * editPhotoResult keeps its old value. Returns true in every branch.
     */
    override fun proccessEditPhoto(): Boolean {
        val tempDirectory = PdfFolderManager.getTempImageDirectory(requireContext())
        val imageName = PdfFolderManager.createTempImageFileName()
        val file = File(tempDirectory, imageName)
        if (cropImageView.canRightCrop()) {
            val cropped: Bitmap = cropImageView.crop()
            val saved = saveImage(cropped, file)
            FileUtil.uriFromFile(requireContext(),file)
            // The path is published only once saveImage has written the file.
            if (saved) photoEditorViewModel.editPhotoResult.value = file.path
        }
        return true
    }


    /**
     * Writes JPEG at quality 100. An IOException is printed, not rethrown, and gives false.
     */
    fun saveImage(bitmap: Bitmap, saveFile: File): Boolean {
        return try {
            // use closes the stream even if compress or flush throws.
            FileOutputStream(saveFile).use { fOut ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                fOut.flush()
            }
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }
}
