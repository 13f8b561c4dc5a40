/*
 * Adapts the SDK's callback-based getTemplates to Paging's suspending load. Each load asks for
 * params.loadSize wall-art templates starting at the key's offset and maps each one to a Photo.
 * The next key advances by the number returned, and a short page ends the list.
 */
package com.zenvatia.printicularandroid.ui.photopicker.model

import android.net.Uri
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.photokit.models.Photo
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import moe.banana.jsonapi2.ArrayDocument

/**
 * Pages of wall-art designs from the print server's templates (group type "wallart"), keyed by
 * offset. Each design becomes a DesignerPrintsPhoto: its thumbnail to show, its first page's
 * artwork as the photo and the template URL, and that page's size.
 */
class WallArtPagingSource(private val sdk: PrinticularSDK) : PagingSource<Int, Photo>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Photo> {
        // A null key means the first load, and also every refresh, since getRefreshKey returns
        // null.
        val offset = params.key ?: 0
        return suspendCancellableCoroutine { continuation ->
            sdk.getTemplates(WALL_ART_GROUP_TYPE, null, null, null, null, null, null, params.loadSize, offset,
                object : PrinticularCallback<ArrayDocument<ProductTemplate>> {
                    override fun onSuccess(result: ArrayDocument<ProductTemplate>) {
                        // prevKey steps back one load size but not below 0: offset 40 with
                        // loadSize 20 gives 20, while offset 10 gives 0 rather than −10. nextKey:
                        // 20 asked for and 20 returned at offset 40 gives 60, while fewer than 20
                        // returned ends the list.
                        continuation.resume(LoadResult.Page(
                            data = result.map(::toPhoto),
                            prevKey = if (offset == 0) null else maxOf(0, offset - params.loadSize),
                            nextKey = if (result.size < params.loadSize) null else offset + result.size
                        ))
                    }

                    override fun onFailure(printicularSdkError: PrinticularSdkError) {
                        // Returned as LoadResult.Error rather than thrown, so Paging shows an
                        // error state and can retry.
                        continuation.resume(LoadResult.Error(printicularSdkError))
                    }
                })
        }
    }

    /**
     * A refresh restarts from offset 0 rather than from the user's position.
     */
    override fun getRefreshKey(state: PagingState<Int, Photo>): Int? = null

    private fun toPhoto(template: ProductTemplate): Photo {
        // Only the first variant's first page is read.
        val page = template.variants?.firstOrNull()?.pages?.firstOrNull()
        val templateUrl = page?.productTemplateTemplates?.url
        val thumbnail = template.thumbnail?.url?.let(Uri::parse)
        // The photo's URI is the template artwork, or the thumbnail when there is no artwork; ids
        // are the template id with the wallart_ prefix.
        val photo = DesignerPrintsPhoto(
            WALL_ART_ID_PREFIX + template.id,
            templateUrl?.let(Uri::parse) ?: thumbnail,
            thumbnail,
            null,
            templateUrl
        )
        // A missing size becomes 1, never 0.
        photo.width = page?.width?.toInt() ?: 1
        photo.height = page?.height?.toInt() ?: 1
        photo.name = template.name
        return photo
    }

    private companion object {
        const val WALL_ART_GROUP_TYPE = "wallart"
        const val WALL_ART_ID_PREFIX = "wallart_"
    }
}
