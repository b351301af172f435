/*
 * Shows albums from AlbumViewModel and hands the tapped one back through albumSelect. After the
 * view is created, it requests storage read and write permissions, and only on success asks the
 * activity-scoped view model to load albums; mediaDataList updates then go to the adapter. The
 * enter transition is postponed until the list's first pre-draw, so the shared-element cover views
 * exist. A tap passes the album on and pops this fragment.
 */
package com.daltaria.pdfo.ui.album

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater
import com.daltaria.pdfo.R
import com.daltaria.pdfo.base.activitycallback.RuntimePermissionChecker
import com.daltaria.pdfo.base.rx.plusAssign
import com.daltaria.pdfo.data.model.AlbumData
import io.reactivex.disposables.CompositeDisposable

/**
 * albumSelect gets the tapped album just before this fragment pops itself off the back stack. A
 * fragment recreated by the framework (no-argument constructor) gets it again from GalleryFragment.
 */
class AlbumFragment(var albumSelect: (AlbumData) -> Unit = {}) : Fragment() {

    // Scoped to the activity, so this AlbumViewModel instance is shared with other fragments of
    // that activity.
    private val viewModel: AlbumViewModel by lazy { ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java) }
    private val adapter: AlbumAdapter by lazy {
        AlbumAdapter(
            itemClick = { onItemClick(it) }
        )
    }

    private lateinit var mediaRecyclerView: RecyclerView
    private val runtimePermissionChecker = RuntimePermissionChecker(this)
    // Holds the permission subscriptions; it is cleared only in onDestroy, so each one added per
    // view creation stays until then.
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigning the flag replaces any other system UI visibility flags with the light status
        // bar flag alone.
        activity?.window?.apply {
            // Light status bar with custom color
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            statusBarColor = ContextCompat.getColor(this@AlbumFragment.requireContext(), R.color.status_bar)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_albums, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedElementReturnTransition = TransitionInflater.from(requireContext()).inflateTransition(android.R.transition.move)
        initHeader(view)
        initRecyclerView(view)
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // recreated view does not get duplicate submissions.
        viewModel.mediaDataList.observe(viewLifecycleOwner, Observer<List<AlbumData>> { photos ->
            adapter.submitList(photos)
        })
        checkPermissionThenLoadPhotos()
    }

    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }

    // Any error from the request is ignored, so loadAlbums runs only on success.
    private fun checkPermissionThenLoadPhotos() {
        val permissions =
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Check read & write permission
        compositeDisposable += runtimePermissionChecker.request(permissions)
            .subscribe(
                {
                    viewModel.loadAlbums()
                }, {
                    // No permissions, do nothing...
                }
            )
    }

    private fun initRecyclerView(view: View) {
        mediaRecyclerView = view.findViewById(R.id.album_recycler_view)
        mediaRecyclerView.layoutManager = LinearLayoutManager(requireActivity())
        mediaRecyclerView.adapter = adapter
        // Postpone the shared element enter transition.
        postponeEnterTransition()
        // Add shared animation
        OneShotPreDrawListener.add(mediaRecyclerView) {
            // Starts the postponed transition just before the list's first draw; without this
            // call, the enter transition would stay postponed.
            startPostponedEnterTransition()
        }

    }

    // albumSelect runs before the pop, which the fragment manager carries out asynchronously.
    private fun onItemClick(albumData: AlbumData) {
        albumSelect.invoke(albumData)
        parentFragmentManager.popBackStack()
    }

    private fun initHeader(view: View) {
        // Back button
        view.findViewById<View>(R.id.action_back).setOnClickListener {
            // Delegates to the activity so the button behaves like the system back key.
            requireActivity().onBackPressed()
        }
    }
}
