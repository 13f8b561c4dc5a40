package com.zenvatia.printicularandroid.screen.tabbedproductselection.view

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.tabbedproductselection.viewmodel.TabbedProductSelectionViewModel

class TabbedProductSelectionActivity : DynamicLinkActivityKotlin(), BaseCoroutine {

    private lateinit var viewModel: TabbedProductSelectionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the app is not ready, viewModel stays uninitialised and no content is set, so nothing
        // else here may read it on that path.
        if (!isAppReady()) {
            return
        }

        // After a configuration change the existing view model is reused, and the factory applies
        // only on first creation.
        viewModel = ViewModelProvider(
            this,
            TabbedProductSelectionViewModel.Factory.provideFactory(
                sdk = sdk,
                sPrinticularOrder = BaseActivityKotlin.sPrinticularOrder,
                tracker = tracker
            )
        ).get(TabbedProductSelectionViewModel::class.java)

        // This runs on every creation, including recreation, and the extra is null when the intent
        // lacks it.
        viewModel.setUp(intent.getStringExtra(PRODUCT_LIST_KEY))
        setContent {
            Content(
                viewModel = viewModel,
                onBackPressed = remember(this) {
                    { onBackPressed() }
                }
            )
        }
    }

    override fun getAnalyticsName(): String = "ChooseProduct"

    companion object {
        const val PRODUCT_LIST_KEY = "product_list_key"
    }
}
