package com.daltaria.pdfo.ui.gallery

import android.os.Bundle
import com.daltaria.pdfo.R
import com.daltaria.pdfo.base.BaseActivity
import com.daltaria.pdfo.util.replaceFragmentInActivity

/**
 * Hosts GalleryFragment, which sets the picked URIs as this activity's result and finishes it.
 */
class GalleryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        // After a restore the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null) {
            replaceFragmentInActivity(GalleryFragment(), R.id.frame_gallery)
        }
    }
}
