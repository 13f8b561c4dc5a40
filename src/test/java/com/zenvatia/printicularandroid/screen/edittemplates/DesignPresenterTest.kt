/*
 * Drives a DesignPresenter against a local PrintServer and records every call it makes on a proxy
 * DesignView, while reading the loaded templates and tags back from the TemplateRepository it
 * shares. Setup points the SDK at the server through a system property before it builds the
 * repository and presenter, and teardown clears that property. The first test walks through the
 * first page, the next page, the tag list and a filter change in that order. The second stops the
 * server first so that loading fails.
 */
package com.zenvatia.printicularandroid.screen.edittemplates

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.ProductGroup
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.printserver.PrintServer
import com.zenvatia.printicularandroid.screen.edittemplates.EditFixtures.photo
import com.zenvatia.printicularandroid.screen.edittemplates.EditFixtures.product
import com.zenvatia.printicularandroid.screen.edittemplates.EditFixtures.waitFor
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.DesignPresenter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Designs of the cards category from the stand-in print server. */
@RunWith(RobolectricTestRunner::class)
class DesignPresenterTest
{
    private val server = PrintServer()
    private val view = Recorder(EditTemplatesContract.DesignView::class.java)
    private val photo = photo("a", 10, 10)
    // Set only by the PagingListener below; the test polls it through waitFor because paging
    // finishes off the test thread.
    private var lastPage = false
    private lateinit var repository: TemplateRepository
    private lateinit var presenter: DesignPresenter

    @Before
    fun start()
    {
        // start(0) returns the base URL of the running server, and the SDK reads it from this
        // property.
        System.setProperty(PrinticularSDK.BASE_URL_PROPERTY, server.start(0))
        val order = PrinticularOrder().apply {
            printService = EditFixtures.printService(listOf())
            productGroup = ProductGroup(listOf(), listOf(), "card")
        }
        repository = TemplateRepository(order, PrinticularSDK.shared(ApplicationProvider.getApplicationContext<android.content.Context>()))
        // The presenter is built on a one-photo item and product 104; the listener given to it
        // does nothing but record that the last page arrived.
        presenter = DesignPresenter(PhotoFirstOrderItem(photo), product("104", 1500, 2100, category = "8"), null, "card", null, repository,
            object : DesignActionListeners.PagingListener {
                override fun onLastPageLoaded() { lastPage = true }
            })
        presenter.subscribe(view.proxy)
    }

    @After
    fun stop()
    {
        server.stop()
        System.clearProperty(PrinticularSDK.BASE_URL_PROPERTY)
    }

    // Reads the repository rather than the view, so the result holds every page appended so far
    // and not just the latest one sent to the view.
    private fun names() = repository.getTemplates().map { it.name }

    @Test
    fun designsArePagedAndFiltered() = runBlocking {
        presenter.getTemplates(false)
        // Loading runs on other threads, so the test waits, with the main looper running, until
        // the presenter has handed the designs to the view.
        waitFor { "setUpDesignSelector" in view.names() }
        assertEquals(listOf("Balloons", "Confetti", "Simple Thanks", "Floral Thanks"), names())
        assertEquals(photo, view.last("setUpDesignSelector")[0])
        // The design list is the last thing shown after a successful load.
        assertEquals("showDesignRecyclerView", view.names().last())

        presenter.pageTemplates()
        // A second page arrives, and it is also the last one, so the listener fires.
        waitFor { lastPage }
        // The view gets only the new page (one design), while the repository now holds 4 + 1 = 5.
        assertEquals(listOf("Snowfall"), (view.last("updateTemplateRecyclerView")[0] as List<*>).map { (it as com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate).name })
        assertEquals(5, names().size)

        presenter.getTemplateFilters()
        waitFor { "updateFilterRecyclerView" in view.names() }
        assertEquals(listOf("birthday", "thank-you", "holiday"), repository.getTags().map { it.name })

        // Clearing the log lets the next assertion see only the calls caused by the filter change.
        view.calls.clear()
        presenter.setTemplateFilters(listOf(repository.getTags()[1]))
        // Before the delay runs out, the only thing the filter change does is put the selector
        // into its loading state.
        assertEquals(listOf("setUpLoadingDesignSelector"), view.names())
        // The reload waits half a second for more filter changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // Once the delay has passed, the reload runs and the selector is set up again.
        waitFor { "setUpDesignSelector" in view.names() }
        // The filtered load replaces the list instead of appending to it: only the two designs
        // tagged "thank-you" (tag 1) remain.
        assertEquals(listOf("Simple Thanks", "Floral Thanks"), names())
        assertEquals(listOf(repository.getTags()[1]), repository.getSelectedFilters())
    }

    @Test
    fun aFailedLoadOffersRetry() = runBlocking {
        // With the server stopped, both the template request and the filter request fail.
        server.stop()
        presenter.getTemplates(true)
        presenter.getTemplateFilters()
        waitFor { "hideFilterRecyclerView" in view.names() && "showRetryLayout" in view.names() }
        // Every hideRetryLayout comes before the first showRetryLayout, so the retry layout is
        // left visible; with no hide at all, lastIndexOf gives -1 and the check still holds.
        assertTrue(view.names().indexOf("showRetryLayout") > view.names().lastIndexOf("hideRetryLayout"))
    }
}
