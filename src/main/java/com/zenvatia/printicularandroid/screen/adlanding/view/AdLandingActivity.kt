/*
 * Shows a centred spinner while it asks the SDK for the current country's product lists, then
 * always replaces itself. On success it converts the lists with toListItems and looks for the one
 * whose category id equals the stored ad category. If it finds one, it opens the grid and the
 * product selection together, else the grid alone. On failure it logs the error and opens the
 * grid.
 */
package com.zenvatia.printicularandroid.screen.adlanding.view

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.V2ClientRegionProductList
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.screen.choosecategory2.ChooseCategory2Activity
import com.zenvatia.printicularandroid.screen.choosecategory2.toListItems
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.util.GeneralUtils
import moe.banana.jsonapi2.ArrayDocument

/**
 * The first screen of an ad or deep link: opens the product selection of the category the splash
 * stored, over the category grid; without a matching product list, the category grid alone.
 */
class AdLandingActivity : DynamicLinkActivityKotlin(), AlwaysReadyActivity {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a ready app, no spinner is shown and no request is made.
        if (!isAppReady()) {
            return
        }
        setContent {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        // Compared with categoryListItem.id, so only lists that toListItems keeps can match.
        val categoryId = GeneralUtils.getSelectedAdCategoryId(this)
        sdk.getProductLists(
            getCurrentCountry().countryInfo.countryCode,
            object : PrinticularCallback<ArrayDocument<V2ClientRegionProductList>> {
                override fun onSuccess(result: ArrayDocument<V2ClientRegionProductList>) {
                    val listItem = result.toListItems().firstOrNull { it.categoryListItem.id == categoryId }
                    val categoryGrid = Intent(this@AdLandingActivity, ChooseCategory2Activity::class.java)
                    if (listItem != null) {
                        // startActivities stacks both screens in order, so the product selection
                        // is on top and back leads to the grid.
                        startActivities(arrayOf(categoryGrid, ChooseCategory2Activity.getProductSelectionIntent(this@AdLandingActivity, listItem)))
                    } else {
                        startActivity(categoryGrid)
                    }
                    // Finishing after each start keeps this screen out of the back stack.
                    finish()
                }

                override fun onFailure(printicularSdkError: PrinticularSdkError) {
                    tracker.logError("get_product_lists_failed", null, null, printicularSdkError.code, printicularSdkError.msg)
                    // The grid starts its own load of the lists, so it can still show categories
                    // after this failure.
                    startActivity(Intent(this@AdLandingActivity, ChooseCategory2Activity::class.java))
                    finish()
                }
            })
    }

    override fun getAnalyticsName(): String = "AdLanding"
}
