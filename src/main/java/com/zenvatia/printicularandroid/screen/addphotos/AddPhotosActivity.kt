package com.zenvatia.printicularandroid.screen.addphotos

import android.os.Bundle
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.screen.DynamicLinkActivity

/**
 * The photo-first screen, where the user starts by adding photos (revertToFirstScreen opens it).
 */
class AddPhotosActivity : DynamicLinkActivity(), AlwaysReadyActivity {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!mIsAppReady) {
            return
        }
        setContentView(R.layout.activity_add_photos)
    }

    override fun getAnalyticsName(): String = "AddPhotos"
}
