/*
 * Opens the template editor from a product screen's template tap, without touching the screens in
 * between, and saves screenshots of what it shows. run() starts the print server, then loads print
 * services through the SDK and waits for them with settle(). It stores them on the shared order,
 * loads a product list through the product screen's view model, and lets TemplateViewAction build
 * the editor's intent on a bare activity. The editor is then built from that intent, and with
 * host.placeOrder its Place order button is clicked and the screen it opens is built too. settle()
 * supplies all the waiting, and screenshot() writes each result into target/host.
 */
package host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.PrintService
import com.zenvatia.photokit.SourceTypeEnum
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.printserver.PrintServer
import com.zenvatia.printicularandroid.screen.edittemplates.view.EditTemplateActivity
import com.zenvatia.printicularandroid.screen.tabbedproductselection.view.TemplateViewAction
import com.zenvatia.printicularandroid.screen.tabbedproductselection.viewmodel.TabbedProductSelectionViewModel
import com.zenvatia.printicularandroid.util.ClientPrintServiceUtils
import moe.banana.jsonapi2.ArrayDocument
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Opens the template editor as a template tap on the product screen does: with the stand-in print
 * server (started here) the app's print services are loaded as at start, the product list
 * (-Dhost.list, default 1) is loaded as the product screen loads it, and the first template of the
 * first row with templates in the child list named -Dhost.tab (default Cards) is tapped. It clicks
 * nothing more and asserts nothing; it leaves target/host/edit-template.png (with a sheet the
 * screen shows over it, e.g. a photo book's photo pick). With -Dhost.placeOrder=true
 * the item gets a photo (as a pick leaves it) and "Place order" is tapped; the screen it opens is
 * left in target/host/place-order.png. Not a test. Start it with
 *
 *   mvn -B test -Dtest=EditTemplateHost -Dsurefire.failIfNoSpecifiedTests=false
 *       [-Dhost.list=<product list id>] [-Dhost.tab=<child list name>] [-Dhost.data=<data file for the print server>]
 *       [-Dhost.placeOrder=true]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class EditTemplateHost {
    /**
     * Not emptied here, unlike in AppHost, so files from earlier runs stay beside these.
     */
    private val outDir = File("target/host").apply { mkdirs() }

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<PrinticularApplication>()
        val server = PrintServer(System.getProperty("host.data")).logRequests(true)
        // Set before PrinticularSDK.shared is first called below.
        System.setProperty(PrinticularSDK.BASE_URL_PROPERTY, server.start(0))
        try {
            val sdk = PrinticularSDK.shared(app)
            val order = PrinticularApplication.printicularOrder
            var printServices: ArrayDocument<PrintService>? = null
            sdk.getPrintServices(null, object : PrinticularCallback<ArrayDocument<PrintService>> {
                override fun onSuccess(result: ArrayDocument<PrintService>) { printServices = result }
                // The failure is rethrown on whatever thread the SDK calls back on.
                override fun onFailure(printicularSdkError: PrinticularSdkError) = throw printicularSdkError
            })
            // If the services do not arrive within settle's default 10 seconds, printServices!!
            // below throws.
            settle { printServices != null }
            order.setAvailablePrintServices(printServices)
            // The services are stored both on the order and in ClientPrintServiceUtils, as the app
            // does at start.
            ClientPrintServiceUtils.setAvailableClientPrintServices(printServices!!.included, order)
            // Installed before the editor opens, so its photo pick finds the device photos.
            DevicePhotos.install(app)

            val viewModel = TabbedProductSelectionViewModel(sdk, order, AnalyticsTracker(), "US")
            viewModel.setUp(System.getProperty("host.list") ?: "1")
            // Waits for a loaded list and for loading to end, since either alone can hold while
            // the other does not.
            settle { viewModel.uiState.value.productList != null && !viewModel.uiState.value.isLoading }
            val tab = viewModel.uiState.value.productList!!.childProductListLists.orEmpty().mapNotNull { it.childProductList }
                .first { it.displayName == (System.getProperty("host.tab") ?: "Cards") }
            val group = viewModel.getProductGroups(tab).first { it.productTemplates.isNotEmpty() }
            // A bare activity is enough for TemplateViewAction to start from, and the intent it
            // starts can be read back from its shadow.
            val productScreen = Robolectric.buildActivity(Activity::class.java).setup().get()
            TemplateViewAction(viewModel, group, productScreen).invoke(group.products.first(), group.productTemplates.first())
            val intent = shadowOf(productScreen).nextStartedActivity
            println("[host] template ${group.productTemplates.first().name} tapped: $intent ${intent.extras}")
            // A missing property gives null, which toBoolean() turns into false.
            val placeOrder = System.getProperty("host.placeOrder").toBoolean()
            if (placeOrder) {
                val photo = File(outDir, "photo.png")
                // A grey 400x300 PNG written to disk, so the photo's URIs point at a real image of
                // the stated size.
                photo.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
                (order.v2OrderItems.last() as ProductFirstOrderItem).photos =
                    listOf(Photo("host", Uri.fromFile(photo), Uri.fromFile(photo), SourceTypeEnum.LOCAL).apply { width = 400; height = 300 })
            }

            val activity = Robolectric.buildActivity(EditTemplateActivity::class.java, intent).setup().get()
            // A condition that is never true makes settle wait the full time.
            settle(seconds = 5) { false }
            screenshot(activity, "edit-template.png")
            if (placeOrder) {
                activity.findViewById<View>(R.id.buttonAddToCart).performClick()
                settle(seconds = 2) { false }
                val next = shadowOf(activity).nextStartedActivity
                println("[host] Place order: $next")
                // The next activity must be named explicitly; without a component this throws.
                val screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
                settle(seconds = 3) { false }
                screenshot(screen, "place-order.png")
            }
        } finally {
            server.stop()
            System.clearProperty(PrinticularSDK.BASE_URL_PROPERTY)
        }
    }

    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A sheet the screen shows (a photo book's photo pick) is a dialog window over it.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.draw(Canvas(bitmap))
        val file = File(outDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[host] screenshot ${file.absolutePath}")
    }

    /** Runs the main thread and lets background work go on until done() or the time is up. */
    private fun settle(seconds: Long = 10, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        // The condition is checked before each pass, so one that already holds returns at once
        // without idling.
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }
}
