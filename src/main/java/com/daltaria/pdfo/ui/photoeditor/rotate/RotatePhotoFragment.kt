/*
 * Shows a photo from a path argument and lets the user choose a rotation in 90-degree steps, then
 * makes a rotated copy when the host asks for the edit. The chosen step is kept in
 * RotatePhotoViewModel, and the PhotoView only previews it. proccessEditPhoto passes the path and
 * step to the view model. Its results are observed here, and a Success is forwarded to the
 * activity-scoped PhotoEditorViewModel.
 */
package com.daltaria.pdfo.ui.photoeditor.rotate

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.daltaria.pdfo.R
import com.daltaria.pdfo.data.PhotoEditor
import com.daltaria.pdfo.ui.photoeditor.EditPhotoFragment
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.github.chrisbanes.photoview.PhotoView

class RotatePhotoFragment : EditPhotoFragment() {

    /**
     * Scoped to this fragment, so the chosen degree is kept across configuration changes but not
     * shared with other editors.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(RotatePhotoViewModel::class.java) }

    private lateinit var photoView: PhotoView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rotate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The path is stored under the key set by newInstance, and photoView is only bound and
        // loaded when it is present.
        val path = requireNotNull(arguments).getString(KEY_PATH)
        if (path != null) {
            photoView = view.findViewById(R.id.photo_view)
            loadPhoto(path)
        }

        requireView().findViewById<ImageView>(R.id.rotate_button).setOnClickListener { rotatePhoto() }

        requireView().findViewById<TextView>(R.id.reset_button).setOnClickListener { resetRotation() }

        // Must run after photoView is assigned above, because it calls into that lateinit view.
        resetRotation()

        viewModel.rotatePhotoResult.observe(viewLifecycleOwner, Observer { result ->
            if (result is PhotoEditor.RotatePhotoResult.Success) {
                // This shadows the fragment's own view model, and its activity scope is what lets
                // the host see result.path. Results other than Success are not forwarded.
                val viewModel = ViewModelProviders.of(requireActivity()).get(PhotoEditorViewModel::class.java)
                viewModel.editPhotoResult.value = result.path
            }
        })

        viewModel.loading.observe(viewLifecycleOwner, Observer { visible ->
            val progressBar = requireView().findViewById<ProgressBar>(R.id.progress_bar)
            progressBar.visibility = if (visible) View.VISIBLE else View.GONE
        })
    }

    private fun rotatePhoto() {
        // Cycles 360 → 90 → 180 → 270 → 360, so after a full turn the label shows 360, not 0.
        val nextDegree = RotatePhotoViewModel.Degree.getNextDegree(viewModel.degree)
        viewModel.degree = nextDegree
        photoView.setRotationTo(nextDegree.value.toFloat())
        requireView().findViewById<TextView>(R.id.rotation_text_view).text = nextDegree.value.toString()
    }

    private fun resetRotation() {
        // DEGREE_360 is treated as no rotation, so the view is set to 0 and the label to the
        // 0-degree string.
        viewModel.degree = RotatePhotoViewModel.Degree.DEGREE_360
        photoView.setRotationTo(0f)
        requireView().findViewById<TextView>(R.id.rotation_text_view).text = getString(R.string.degree_0)
    }

    private fun loadPhoto(path: String) {
        Glide.with(this)
                .asBitmap()
                .load(path)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transition(BitmapTransitionOptions.withCrossFade(200))
                .into(photoView)
    }

    /**
     * Starts the rotation asynchronously and returns true at once, and the rotated path arrives
     * later through the rotatePhotoResult observer. With no path argument nothing is started, but
     * true is still returned.
     */
    override fun proccessEditPhoto(): Boolean {
        arguments?.getString(KEY_PATH)?.let {
            val degree = viewModel.degree
            viewModel.rotatePhoto(it, degree)
        }
        return true
    }

    companion object {

        private const val KEY_PATH = "path"

        fun newInstance(path: String): RotatePhotoFragment {
            val fragment = RotatePhotoFragment()
            val bundle = Bundle()
            bundle.putString(KEY_PATH, path)
            fragment.arguments = bundle
            return fragment
        }
    }
}
