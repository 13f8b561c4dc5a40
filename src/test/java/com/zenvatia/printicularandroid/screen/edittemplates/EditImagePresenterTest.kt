/*
 * Tests EditImagePresenter against a hand-written EditImageRegionView that keeps the last
 * ThumbnailViewSettings it was given. Two tests set the view's templateRegionInformation after
 * subscribe, then save, and read the converted scale and translation back from the same
 * ImageRegionConfiguration object the presenter was built with. The third test builds presenters
 * for a plain product and for a framed product that has a template, then inspects what updateView
 * hands to the view.
 */
package com.zenvatia.printicularandroid.screen.edittemplates

import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.edittemplates.EditFixtures.imageRegion
import com.zenvatia.printicularandroid.screen.edittemplates.EditFixtures.photo
import com.zenvatia.printicularandroid.screen.edittemplates.EditFixtures.product
import com.zenvatia.printicularandroid.screen.edittemplates.EditFixtures.template
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.EditImagePresenter
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TemplateRegionInformation
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditImagePresenterTest
{
    // All three tests share this one view: the presenter reads templateRegionInformation from it,
    // and updateThumbnailView stores its settings in shown.
    private val screen = object : EditTemplatesContract.EditImageRegionView {
        override var templateRegionInformation: TemplateRegionInformation? = null
        var shown: ThumbnailViewSettings? = null
        override fun setUpFilterSelector() {}
        override fun updateThumbnailView(settings: ThumbnailViewSettings, orderItem: V2OrderItem, product: IProduct, photo: Photo?, isResetting: Boolean)
        {
            shown = settings
        }
    }

    @Test
    fun savingConvertsTheViewToPageUnits()
    {
        // A region of 1000 x 1000 page units holding a 1000 px square photo.
        val configuration = imageRegion(1000.0, 1000.0, photo("a", 1000, 1000))
        val presenter = EditImagePresenter(PhotoFirstOrderItem(configuration.photo), product("1", 10, 10), configuration.photo, configuration, false)
        // Before the view reports anything, the region does not count as edited.
        assertFalse(presenter.isEdited())
        presenter.subscribe(screen)
        // A 500 px view of the 1000-unit region showing a 2000 px copy of the 1000 px photo.
        screen.templateRegionInformation = TemplateRegionInformation(500f, 500f, 2000f, 2000f, 0.25f, 0.25f, 0f, 0f, 10f, 20f, 0f, 0f, 1f)
        // Once the view holds region information, isEdited reports true, even before anything is
        // saved.
        assertTrue(presenter.isEdited())
        presenter.setSelectedFilter(FilterType.SEPIA)
        // The save writes into the configuration it was given, so the assertions below read that
        // same object.
        presenter.saveRegionConfiguration()
        // 0.25 per live px is 1 unit per photo px; 10 px of a view filled at 0.25 is 5 units.
        assertEquals(listOf(1f, 1f, 5f, 10f), listOf(configuration.scaleX, configuration.scaleY, configuration.translationX, configuration.translationY))
        // The filter chosen before the save is stored along with the transform.
        assertEquals(FilterType.SEPIA, configuration.filterType)
        assertTrue(configuration.hasBeenEdited)
    }

    @Test
    fun savingWithoutAStoredViewSizeKeepsTheLiveViewSize()
    {
        // Clearing the stored view size leaves the save nothing to scale against except the live
        // view.
        val configuration = imageRegion(1000.0, 1000.0, photo("a", 1000, 1000)).apply { viewWidth = null; viewHeight = null }
        val presenter = EditImagePresenter(PhotoFirstOrderItem(configuration.photo), product("1", 10, 10), configuration.photo, configuration, false)
        presenter.subscribe(screen)
        // A 500 px view showing the 1000 px photo at 0.5 per px, with no region size recorded.
        screen.templateRegionInformation = TemplateRegionInformation(500f, 500f, 1000f, 1000f, 0.5f, 0.5f, 0f, 0f, 10f, 20f, 0f, 0f, 1f)
        presenter.saveRegionConfiguration()
        // One unit per live px: 0.5 per photo px; 10 px of a view filled at 0.5 is 5 units.
        assertEquals(listOf(0.5f, 0.5f, 5f, 10f), listOf(configuration.scaleX, configuration.scaleY, configuration.translationX, configuration.translationY))
    }

    @Test
    fun theViewFollowsTheProduct()
    {
        // A portrait photo: 1000 px wide and 2000 px tall.
        val portrait = photo("a", 1000, 2000)
        val plain = imageRegion(1800.0, 1200.0, portrait)
        // A region of 1800 x 1200 with no template variant; the view should get an aspect ratio of
        // 1200 / 1800 ≈ 0.667, with shadow and white space on and no frame.
        EditImagePresenter(PhotoFirstOrderItem(portrait), product("1", 1800, 1200), portrait, plain, true).apply { subscribe(screen) }.updateView(false)
        // No template: the product's region turned to the portrait photo, with a shadow.
        assertEquals(listOf(1200f / 1800f, true, true, null), screen.shown!!.run { listOf(aspectRatio, shadowEnabled, whiteSpaceEnabled, frameResource) })

        // A 2400 x 3000 product whose metaData asks for a frame and a wrap of 50.
        val framed = product("2", 2400, 3000, """{"frame":true,"wrap":50}""")
        val variant = template("10", 1000, 1400).variants[0]
        // A 500 x 250 region on the first variant of a 1000 x 1400 template.
        val region = imageRegion(500.0, 250.0, portrait, variant)
        EditImagePresenter(PhotoFirstOrderItem(portrait), framed, portrait, region, false, FrameType.BLACK).apply { subscribe(screen) }.updateView(false)
        // Aspect ratio 2 = 500 / 250; with a black frame, the shadow is off, the black frame
        // drawable is used and the canvas overlay is on.
        assertEquals(listOf(2f, false, R.drawable.frame_black, true), screen.shown!!.run { listOf(aspectRatio, shadowEnabled, frameResource, canvasOverlayEnabled) })
        // With no photo, the same framed setup gives no frame resource.
        assertNull(EditImagePresenter(PhotoFirstOrderItem(portrait), framed, null, region, false, FrameType.BLACK).apply { subscribe(screen) }
            .run { updateView(false); screen.shown!!.frameResource })
    }
}
