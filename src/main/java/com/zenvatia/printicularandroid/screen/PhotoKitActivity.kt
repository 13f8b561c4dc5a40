/*
 * Base for screens driven by the photo picker's view model, which a subclass must assign before
 * use because it is lateinit. It offers three separate jobs. The presenter hands fonts to the SDK
 * with the files/fonts folder as target and only logs the outcome. downloadFullImageToDisk copies
 * a photo into cache/photos on the IO dispatcher and returns a new Photo on the main thread.
 * checkPaymentMethodAvailability either moves on to the place-order screen or shows a dialog.
 */
package com.zenvatia.printicularandroid.screen

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.placeordernew.view.PlaceOrderNewActivity
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel
import com.zenvatia.printicularandroid.util.ClientPrintServiceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber
import java.io.File
import java.io.InputStream

/**
 * A screen that works on photos the user picks (the photo picker's view model): it puts a picked
 * photo's full image on disk, downloads template fonts and checks the order can be paid. Such a
 * screen starts product-first items, so it runs with an empty cart.
 */
abstract class PhotoKitActivity : BaseActivityKotlin(), AlwaysReadyActivity {

    lateinit var photoDataSourceViewModel: PhotoDataSourceViewModel

    /**
     * Lazy, so the inner presenter is built on first use and then reused; it reads sdk and tracker
     * from this activity.
     */
    protected val baseActivityPresenter by lazy { BaseActivityPresenter() }

    /**
     * Work for the screen that goes through the SDK.
     */
    inner class BaseActivityPresenter {
        /**
         * Downloads the fonts that are not on the device yet into the app's files; each becomes
         * available as it arrives.
         */
        fun downloadFonts(fonts: List<IFont>) {
            // Nothing is returned to the caller: success logs the names of fonts marked available,
            // and failure only reaches analytics.
            sdk.downloadFonts(File(filesDir, FONTS_DIRECTORY), fonts, object : PrinticularCallback<List<IFont>> {
                override fun onSuccess(result: List<IFont>) {
                    Timber.i("fonts available: %s", result.filter { it.isAvailable }.map { it.name })
                }

                override fun onFailure(printicularSdkError: PrinticularSdkError) {
                    tracker.logError("font_download_failed", printicularSdkError.msg)
                }
            })
        }
    }

    /**
     * Copies the photo's full image (a file, content or web address) into the cache and gives a
     * photo of that file with its pixel size; onFailure when it cannot be read as an image.
     */
    fun downloadFullImageToDisk(photo: Photo, onSuccess: (Photo) -> Unit, onFailure: () -> Unit) {
        // Runs in lifecycleScope, so if the screen is destroyed first the work is cancelled and
        // neither callback runs.
        lifecycleScope.launch {
            val file = withContext(Dispatchers.IO) {
                // Any exception from opening, copying or decoding becomes null after a warning, so
                // it ends in onFailure just like a missing uri.
                runCatching { copyToCache(photo) }.onFailure { Timber.w(it, "photo %s not read", photo.id) }.getOrNull()
            }
            if (file == null) onFailure() else onSuccess(file)
        }
    }

    private fun copyToCache(photo: Photo): Photo? {
        val uri = photo.uri ?: return null
        // The file is named by the id's hash read as unsigned, so a hash of -1 gives 4294967295.
        // The same id always reuses and overwrites the same file.
        val file = File(File(cacheDir, PHOTOS_DIRECTORY).apply { mkdirs() }, "${photo.id.hashCode().toUInt()}")
        open(uri).use { input -> file.outputStream().use { input.copyTo(it) } }
        // Reads only the header for width and height without loading pixels. Bytes that are not an
        // image leave them non-positive, and the check below then returns null.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Id, source type and checksum carry over; the thumbnail stays the original one when
        // present, else it is the cached file.
        return Photo(photo.id, Uri.fromFile(file), photo.thumbnailUri ?: Uri.fromFile(file), photo.sourceTypeEnum).apply {
            width = bounds.outWidth
            height = bounds.outHeight
            checksum = photo.checksum
        }
    }

    /**
     * A web address is fetched with a blocking call, so this must run off the main thread, as
     * copyToCache does; a non-success status throws. Other schemes go through the content
     * resolver.
     */
    private fun open(uri: Uri): InputStream = when (uri.scheme) {
        "http", "https" -> OkHttpClient().newCall(Request.Builder().url(uri.toString()).build()).execute().let { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code} for $uri")
            response.body!!.byteStream()
        }
        else -> contentResolver.openInputStream(uri) ?: throw IllegalStateException("No stream for $uri")
    }

    /**
     * Goes on to paying when the order's print service takes a payment method: the place-order
     * screen takes the order on and this screen closes with its result. Otherwise says so.
     */
    protected fun checkPaymentMethodAvailability() {
        if (ClientPrintServiceUtils.getPaymentConfigs(sPrinticularOrder).isEmpty()) {
            MaterialDialog.Builder(this)
                .content(R.string.no_payment_method)
                .positiveText(android.R.string.ok)
                .show()
            return
        }
        // The order travels through the shared sPrinticularOrder, not the intent. setResult comes
        // before finish so the result is delivered.
        startActivity(Intent(this, PlaceOrderNewActivity::class.java))
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        const val FONTS_DIRECTORY = "fonts"
        const val PHOTOS_DIRECTORY = "photos"
    }
}
