/*
 * Hosts the photo picker screen: a three-column grid fed by the activity-scoped GalleryViewModel,
 * a header with back, album and select controls, and a pop-up album list. After storage
 * permissions are granted the view model loads photos, and each list it publishes is wrapped in
 * PhotoItem and submitted to the adapter. Picking an album in AlbumFragment replaces the grid with
 * that album's images through albumSelect. The select button returns the chosen URIs to the
 * calling activity as an OK result and finishes it.
 */
package com.daltaria.pdfo.ui.gallery

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater
import com.daltaria.pdfo.R
import com.daltaria.pdfo.base.activitycallback.RuntimePermissionChecker
import com.daltaria.pdfo.base.rx.plusAssign
import com.daltaria.pdfo.data.event.EventObserver
import com.daltaria.pdfo.data.model.AlbumData
import com.daltaria.pdfo.data.model.MediaData
import com.daltaria.pdfo.data.model.MediaType
import com.daltaria.pdfo.ui.album.AlbumFragment
import io.reactivex.disposables.CompositeDisposable

class GalleryFragment : Fragment() {

    private lateinit var mediaRecyclerView: RecyclerView
    private val runtimePermissionChecker = RuntimePermissionChecker(this)
    /**
     * Scoped to the activity, so other fragments of the same activity share this photo and
     * selection state.
     */
    private val viewModel: GalleryViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(GalleryViewModel::class.java)
    }
    var textNameAlbum: TextView? = null

    private val adapter: GalleryAdapter by lazy { GalleryAdapter(viewModel) }
    private val compositeDisposable = CompositeDisposable()

    /**
     * Name of the album now shown; albumSelect compares against it to skip reselecting the same
     * album, so a folder named "All Photo" is ignored on the first pick.
     */
    var nameAlbum: String = "All Photo"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The light status bar flag gives dark status bar icons over the status_bar colour.
        activity?.window?.apply {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.status_bar))
        }
        // An album list restored with this fragment reports to it again.
        (parentFragmentManager.findFragmentByTag(AlbumFragment::class.java.simpleName) as AlbumFragment?)
            ?.albumSelect = this::albumSelect
    }

    override fun onDestroy() {
        // Disposes the permission subscription so its callback cannot call loadPhotos after the
        // fragment is gone.
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        activity?.window?.apply {
            setNavigationBarColor(ContextCompat.getColor(requireContext(), android.R.color.black))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_gallery, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The return transition moves shared elements back to their places when leaving this
        // screen.
        sharedElementReturnTransition = TransitionInflater.from(requireContext())
            .inflateTransition(android.R.transition.move)
        initHeader(view)
        initRecyclerView(view)
        viewModel.mediaDataList.observe(viewLifecycleOwner) {
            // Each MediaData becomes a PhotoItem, and ListAdapter diffs the new list against the
            // one shown.
            adapter.submitList(it.map{ PhotoItem(it)})
        }
        // Rebinds every visible cell so each re-reads its selection number from getIndex.
        viewModel.itemChangedEvent.observe(viewLifecycleOwner, EventObserver{
            adapter.notifyDataSetChanged()
        })
        checkPermissionThenLoadPhotos()
    }

    private fun checkPermissionThenLoadPhotos() {
        // Photos load only once the request emits; the empty error consumer keeps a denial from
        // reaching RxJava's global error handler, and in that case nothing is loaded.
        val disposable = runtimePermissionChecker.request(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )
            .subscribe({
                viewModel.loadPhotos()
            }, {

            })
        // Tracked so that onDestroy can dispose it.
        compositeDisposable += disposable
    }

    private fun initRecyclerView(view: View) {
        mediaRecyclerView = view.findViewById<RecyclerView>(R.id.gallery_recycler_view).apply {
            // Three photos per row.
            layoutManager = GridLayoutManager(requireActivity(), 3)
            adapter = this@GalleryFragment.adapter
        }

        // start the postponed enter transition once the list is about to be drawn
        mediaRecyclerView.doOnPreDraw {
            startPostponedEnterTransition()
        }
        // Holds the enter transition until the pre-draw hook above fires, so shared elements
        // animate into a laid-out grid.
        postponeEnterTransition()
    }

    private fun initHeader(view: View) {
        view.findViewById<View>(R.id.toolbar_btn_back).setOnClickListener {
            requireActivity().onBackPressed()
        }

        view.findViewById<View>(R.id.select_button).setOnClickListener {
            val resultIntent = Intent()
            // Copied into an ArrayList because the intent extra takes that type; the order follows
            // getSelectedUris.
            val arrayList = ArrayList<String>(viewModel.getSelectedUris())
            resultIntent.putStringArrayListExtra(RESULT_URIS, arrayList)
            activity?.setResult(Activity.RESULT_OK, resultIntent)
            activity?.finish()
        }

        // Kept so that albumSelect can retitle the header; the title, the change-album text and
        // the icon all open the same album list.
        textNameAlbum = view.findViewById<TextView>(R.id.title_text_album)?.apply {
            setOnClickListener {
                selectAlbum()
            }
        }

        view.findViewById<TextView>(R.id.title_text_change_album).apply {
            setOnClickListener {
                selectAlbum()
            }
        }

        view.findViewById<ImageView>(R.id.img_change_album).apply {
            setOnClickListener {
                selectAlbum()
            }
        }
    }

    private fun selectAlbum() {
        // Tagged with the class's simple name, the same tag onCreate looks up to reconnect the
        // callback after a restore; the back stack entry lets Back close the list.
        val albumFragment = AlbumFragment(this::albumSelect)
        parentFragmentManager
            .beginTransaction()
            .add(R.id.frame_gallery, albumFragment, AlbumFragment::class.java.simpleName)
            .addToBackStack(AlbumFragment::class.java.simpleName)
            .commit()
    }

    private fun albumSelect(albumData: AlbumData) {
        // If the folder name matches the one already shown, the list is left as it is.
        if(nameAlbum == albumData.strFolder) return
        nameAlbum = albumData.strFolder
        textNameAlbum?.text = albumData.strFolder
        // Builds image-type MediaData from each image id, so the grid shows only that album's
        // images.
        adapter.submitList(albumData.imageIds.map{
            PhotoItem(MediaData(MediaType.IMAGE,it.toLong(),0,0))
        })
        // ListAdapter computes its diff off the main thread, so an immediate scroll could run
        // before the new list is shown; the 400 ms delay gives it time to land before jumping to
        // the top.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                mediaRecyclerView.scrollToPosition(0)
            }, 400
        )


    }

    companion object {
        /**
         * Intent extra key for the list of selected URI strings.
         */
        const val RESULT_URIS = "RESULT_URIS"
        const val TAG = "GalleryFragment"
    }

}
