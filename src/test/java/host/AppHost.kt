/*
 * Drives the app under Robolectric with nothing but the activities it starts itself, recording
 * what each one shows. run() sets up logging, pauses the choreographer, starts the print server,
 * publishes its base URL and installs DevicePhotos, all before the first activity is built. host()
 * then loops: idle() runs queued work, each newly started intent goes through start(), the
 * previous screen goes through leave(), and screenshot() captures the screen before it is left or
 * when the loop ends. The output folder, the log stream, the screenshot counter and the set of
 * activities that finished in onCreate are shared by all of these methods.
 */
package host

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.printserver.PrintServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration

/**
 * The app's host: runs it under Robolectric against the stand-in print server (started here),
 * from its launcher or from one activity, following each screen it opens until none opens for
 * a while. It clicks nothing and asserts nothing; it leaves a screenshot of each screen shown and
 * a log under target/host/. Not a test (surefire's default includes leave it out). Start it with
 *
 *   mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 *       [-Dhost.activity=<activity class>] [-Dhost.extras=key=value,...] [-Dhost.seconds=<settle time>]
 *       [-Dhost.data=<data file for the print server>] [-Dhost.link=<uri the launcher is opened with>]
 *
 * Extras that read as true/false or as a whole number are passed as such, any other as text; a
 * value in single quotes ('1') is passed as text without them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppHost {
    /**
     * Emptied when the class is constructed, so each run starts with no leftover screenshots in
     * target/host.
     */
    private val outDir = File("target/host").apply { deleteRecursively(); mkdirs() }
    /**
     * Autoflush keeps the log complete even when the run aborts partway.
     */
    private val log = PrintStream(FileOutputStream(File(outDir, "host.log")), true)
    /**
     * Numbers the screenshots in the order they are taken, so the file names sort by time.
     */
    private var shots = 0
    /**
     * Controllers whose activity finished in onCreate; they were never started or resumed, so
     * leave() only destroys them.
     */
    private val createdOnly = mutableSetOf<ActivityController<out Activity>>()

    @Test
    fun run() {
        // Robolectric's log output goes both to the console and to host.log.
        ShadowLog.stream = TeeStream(System.out, log)
        // Frames come at the vsync times as the clock moves, not at once: the splash keeps its
        // screen (a pre-draw listener that cancels every draw), which otherwise never lets a
        // frame end.
        ShadowChoreographer.setPaused(true)
        val server = PrintServer(System.getProperty("host.data")).logRequests(true)
        val baseUrl = server.start(0)
        // Set before any activity is built, so the app's SDK can pick up the server's URL when it
        // starts.
        System.setProperty(PrinticularSDK.BASE_URL_PROPERTY, baseUrl)
        note("print server at $baseUrl")
        DevicePhotos.install(ApplicationProvider.getApplicationContext())
        try {
            // The settle time defaults to 5 seconds; a value that is not a whole number throws
            // before anything starts.
            host(firstIntent(), (System.getProperty("host.seconds") ?: "5").toLong())
        } finally {
            server.stop()
            // Cleared so that later classes run in the same JVM do not inherit the URL.
            System.clearProperty(PrinticularSDK.BASE_URL_PROPERTY)
            note("done; screenshots and this log are in ${outDir.absolutePath}")
            log.close()
        }
    }

    private fun firstIntent(): Intent {
        val app = ApplicationProvider.getApplicationContext<PrinticularApplication>()
        val activity = System.getProperty("host.activity")
        val link = System.getProperty("host.link")
        // A link takes precedence over host.activity, and host.activity over the launcher intent.
        val intent = if (!link.isNullOrBlank()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        } else if (activity.isNullOrBlank()) {
            // Throws if the manifest declares no launcher activity.
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            // A leading dot is taken relative to the package: ".X" becomes "<package>.X".
            Intent().setClassName(app, if (activity.startsWith(".")) app.packageName + activity else activity)
        }
        // Entries without '=' are dropped, and a comma always separates entries, so no value can
        // contain a comma.
        System.getProperty("host.extras")?.split(',')?.filter { it.contains('=') }?.forEach {
            // Splitting at the first '=' only: "a=b=c" gives key "a" and value "b=c".
            val (key, value) = it.split('=', limit = 2)
            when {
                // Checked first, so '1' stays the text "1"; the length check keeps a lone "'" from
                // reaching substring(1, 0), which would throw.
                value.length >= 2 && value.startsWith("'") && value.endsWith("'") ->
                    intent.putExtra(key, value.substring(1, value.length - 1))
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                // "12" becomes an Int; "1.5", and "3000000000" (beyond Int), give null here and
                // fall through to text.
                value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                else -> intent.putExtra(key, value)
            }
        }
        return intent
    }

    /**
     * Starts the intent's activity, then each activity it starts in turn; stops when the current
     * one has finished with nothing after it, or nothing new happened for settleSeconds.
     */
    private fun host(first: Intent, settleSeconds: Long) {
        val app = ApplicationProvider.getApplicationContext<PrinticularApplication>()
        // If the first intent names no class in the build, the run ends without a screenshot.
        var controller: ActivityController<out Activity>? = start(first) ?: return
        var quietSince = System.currentTimeMillis()
        while (controller != null) {
            idle()
            // Reading this takes the intent off Robolectric's list of started activities, so each
            // one is seen once.
            val next = shadowOf(app).nextStartedActivity
            val current = controller.get()
            if (next != null) {
                // Taken before leave(), while the current screen is still resumed and drawn.
                screenshot(current)
                val nextController = start(next)
                // An intent that cannot be started leaves the current activity in charge, but it
                // still counts as activity and restarts the quiet timer.
                if (nextController != null) {
                    leave(controller)
                    controller = nextController
                }
                quietSince = System.currentTimeMillis()
            } else if (current.isFinishing) {
                note("${current.javaClass.simpleName} finished")
                screenshot(current)
                leave(controller)
                controller = null
            } else if (System.currentTimeMillis() - quietSince > settleSeconds * 1000) {
                screenshot(current)
                // The last activity is not left here; it stays resumed until the JVM ends.
                controller = null
            }
        }
    }

    /** Stops the activity, and ends it when it finished; one that finished in onCreate only ends. */
    private fun leave(controller: ActivityController<out Activity>) {
        when {
            // Destroy only, because the activity never got past onCreate and has nothing to pause
            // or stop.
            controller in createdOnly -> controller.destroy()
            controller.get().isFinishing -> controller.pause().stop().destroy()
            else -> controller.pause().stop()
        }
    }

    private fun start(intent: Intent): ActivityController<out Activity>? {
        val app = ApplicationProvider.getApplicationContext<PrinticularApplication>()
        // Intents without an explicit component, such as a link, are resolved through the package
        // manager.
        val className = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        val activityClass = try {
            // A null class name throws inside this try as well, so an intent that resolves to
            // nothing is also reported as not started.
            Class.forName(className!!).asSubclass(Activity::class.java)
        } catch (e: Exception) {
            note("not started (not in the build): $className ${intent.extras?.let { extras -> extras.keySet().associateWith { @Suppress("DEPRECATION") extras.get(it) } } ?: ""}")
            return null
        }
        note("start ${activityClass.simpleName} $intent ${intent.extras?.let { extras -> extras.keySet().associateWith { @Suppress("DEPRECATION") extras.get(it) } } ?: ""}")
        // One that finishes in onCreate goes straight to its end, as on a device.
        val controller = Robolectric.buildActivity(activityClass, intent).create()
        if (controller.get().isFinishing) {
            createdOnly += controller
            return controller
        }
        // The usual launch order; visible() attaches the window, so the decor view gets laid out
        // and has a size for screenshots.
        return controller.start().postCreate(null).resume().visible()
    }

    /** Runs the main thread's work and lets background work (network, files) go on for a moment. */
    private fun idle() {
        // Advances the paused main looper's clock by 50 ms, running the work due in that time,
        // including the vsync frames held back by the paused choreographer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Real time for real background threads, which the looper clock does not move.
        Thread.sleep(50)
    }

    private fun screenshot(activity: Activity) {
        shots++
        val name = String.format("%02d-%s", shots, activity.javaClass.simpleName)
        draw(activity.window.decorView, name)
        // The latest dialog may belong to an earlier activity, hence the ownership check below.
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        // A dialog's context is the activity that made it, wrapped in the dialog's theme.
        if (dialog != null && dialog.isShowing && (dialog.context as? ContextWrapper)?.baseContext == activity) {
            draw(dialog.window!!.decorView, "$name-dialog", activity.window.decorView)
        }
    }

    /** Draws the view, centred and dimmed over the screen under it when one is given (a dialog). */
    private fun draw(view: View, name: String, under: View? = null) {
        // A view that was never laid out has no size, and Bitmap.createBitmap throws on a zero
        // width or height.
        if (view.width == 0 || view.height == 0) {
            note("screenshot $name: nothing laid out")
            return
        }
        // The screen underneath is used only if it can hold the dialog; otherwise the dialog is
        // drawn on its own, undimmed.
        val frame = under?.takeIf { it.width >= view.width && it.height >= view.height } ?: view
        val bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (frame !== view) {
            frame.draw(canvas)
            // Semi-transparent black over the screen, with alpha 0x99 of 0xFF.
            canvas.drawColor(0x99000000.toInt())
            // Centres the dialog: a 600x400 dialog over a 720x1280 screen is drawn at (60, 440).
            canvas.translate((frame.width - view.width) / 2f, (frame.height - view.height) / 2f)
        }
        view.draw(canvas)
        val file = File(outDir, "$name.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        note("screenshot ${file.path}")
    }

    /**
     * Writes to stdout and the log directly, not through the TeeStream, so each note appears once
     * in each place.
     */
    private fun note(line: String) {
        val text = "[host] $line"
        println(text)
        log.println(text)
    }

    /**
     * Every byte written, whether by print calls or raw writes, goes to both streams in the same
     * order.
     */
    private class TeeStream(private val a: PrintStream, private val b: PrintStream) : PrintStream(a, true) {
        override fun write(buf: ByteArray, off: Int, len: Int) {
            a.write(buf, off, len)
            b.write(buf, off, len)
        }

        override fun write(b: Int) {
            a.write(b)
            // The parameter b hides the field b, hence this.b.
            this.b.write(b)
        }
    }
}
