/*
 * Works out which photos and images of V2 order items still have to be uploaded, and links the
 * server's Image objects back to those local uploadables once the upload has finished.
 * getUploadables picks the source photos for each line item according to the kind of order item,
 * and the two public list builders combine them with each line item's primary and component
 * images. setImageAsset sets the isUploaded flags and fills lineItem.images by matching on
 * checksum or URL. isImageReady reads that state, so it can only become true after setImageAsset
 * has linked every upload.
 */
package com.zenvatia.printicularandroid.util

import com.galvaren.core.models.Uploadable
import com.galvaren.printicularsdk.model.jsonapi.Image
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.model.FilterImage
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.SvgFileHolder
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem

object UploadUtils {
    /**
     * A line item whose images list is still empty always counts as not uploaded, so the result
     * shrinks only after setImageAsset has linked Image objects. Duplicates are skipped with
     * contains, which relies on the uploadables' equality.
     */
    fun getUnuploadedPhotosInOrderItem(orderItem: V2OrderItem): List<Uploadable> =
        mutableListOf<Uploadable>().apply {
            for (lineItem in orderItem.lineItems) {
                // Skip when the line item's product needs no images
                if (lineItem.product == null || (lineItem.product?.minimumImages ?: 0) > 0) {
                    // No server image is linked yet, so each source photo is forced back to not
                    // uploaded and listed whatever its flag says. This means that calling the
                    // method changes state.
                    if (lineItem.images.isEmpty()) {
                        getUploadables(orderItem, lineItem).forEach { uploadable ->
                            if (!contains(uploadable)) {
                                uploadable.isUploaded = false
                                add(uploadable)
                            }
                        }
                    } else {
                        getUploadables(orderItem, lineItem).forEach { uploadable ->
                            if (!uploadable.isUploaded && !contains(uploadable)) {
                                add(uploadable)
                            }
                        }
                    }
                }
                lineItem.primaryImages.forEach {
                    if (!it.isUploaded && !contains(it)) {
                        add(it)
                    }
                }
                // Component images skip the contains check, so one reached from two line items is
                // listed twice.
                lineItem.componentImages.forEach {
                    if (!it.isUploaded) {
                        add(it)
                    }
                }
            }
        }

    /**
     * Every uploadable is returned whatever its upload state, with no minimumImages filter and no
     * removal of duplicates. For example, two line items of a photo-first item that both fall back
     * to the original photo add it twice.
     */
    fun getTotalUploadables(orderItem: V2OrderItem): List<Uploadable> =
        mutableListOf<Uploadable>().apply {
            orderItem.lineItems.forEach { lineItem ->
                addAll(getUploadables(orderItem, lineItem))
                if (lineItem.primaryImages.isNotEmpty()) {
                    addAll(lineItem.primaryImages)
                }
                if (lineItem.componentImages.isNotEmpty()) {
                    addAll(lineItem.componentImages)
                }
            }
        }

    /**
     * Designer prints use the product's photo from getPhoto, and nothing is added if it is null.
     * Photo-first items use the main cropped thumbnail, otherwise the primary images, otherwise
     * the original photo. Product-first items use the line item's photos only when it has no
     * primary images. Any other kind of order item yields an empty list.
     */
    private fun getUploadables(orderItem: V2OrderItem, lineItem: V2LineItem): List<Uploadable> =
        mutableListOf<Uploadable>().apply {
            if (orderItem.isDesignerPrint) {
                lineItem
                    .product
                    ?.run(orderItem::getPhoto)
                    ?.apply(::add)
            } else if (orderItem is PhotoFirstOrderItem) {
                // Inside with, this is the cropped thumbnail, so isMainPhoto is read from it.
                with(lineItem.croppedPhotoThumbnail) {
                    if (this != null && isMainPhoto) {
                        add(this)
                    } else if (lineItem.primaryImages.isNotEmpty()) {
                        addAll(lineItem.primaryImages)
                    } else {
                        add(orderItem.originalPhoto)
                    }
                }
            } else if (orderItem is ProductFirstOrderItem) {
                if (lineItem.primaryImages.isEmpty()) {
                    addAll(lineItem.photos)
                }
            }
        }

    /**
     * Checksums are compared ignoring case, and the external URL is compared with the photo's URI
     * text ignoring case. The designer template URL must match exactly, case included.
     */
    private fun isImageAndPhotoTheSame(image: Image, photo: Photo) =
        image.checksum.equals(photo.checksum, true) ||
            image.externalUrl.equals(photo.uri.toString(), true) ||
            (photo is DesignerPrintsPhoto && image.externalUrl == photo.originalTemplateUrl)

    /**
     * Links the New Print API Image Objects to the Client Photos created by the user
     * and sets them as uploaded
     *
     * @param images the image objects sent from the new print API
     * @param orderItems the order items to update
     */
    fun setImageAsset(images: Array<Image>?, orderItems: List<V2OrderItem>) {
        // A null or empty array changes nothing. Otherwise each image is tried against every line
        // item of every order item.
        if (images?.isNotEmpty() == true) {
            for (image in images) {
                for (orderItem in orderItems) {
                    if (orderItem.isDesignerPrint) {
                        for (lineItem in orderItem.lineItems) {
                            // A line item without a product has no photo to link; the others
                            // are still linked.
                            val product = lineItem.product ?: continue
                            val photo = orderItem.getPhoto(product)
                            if (lineItem.primaryImages.isNotEmpty()) {
                                for (primaryImage in lineItem.primaryImages) {
                                    // On designer prints only SvgFileHolder primary images can
                                    // match. The contains check stops the same Image from being
                                    // linked twice to one line item.
                                    if (primaryImage is SvgFileHolder &&
                                        primaryImage.checksum.equals(image.checksum, true) &&
                                        !lineItem.images.contains(image)
                                    ) {
                                        // Set as uploaded
                                        primaryImage.isUploaded = true
                                        // The linked Image takes the primary image's sortOrder.
                                        image.sortOrder = primaryImage.sortOrder
                                        // Link to upload
                                        lineItem.images.add(image)
                                    }
                                }
                            }
                            // The product's own photo is linked when its checksum, URI or template
                            // URL matches.
                            if (photo != null &&
                                isImageAndPhotoTheSame(image, photo) &&
                                !lineItem.images.contains(image)
                            ) {
                                photo.isUploaded = true
                                lineItem.images.add(image)
                            }

                            // Component images only have their flag set and are never added to
                            // lineItem.images.
                            lineItem.componentImages.forEach { componentImage ->
                                if (componentImage.checksum.equals(image.checksum, true)) {
                                    componentImage.isUploaded = true
                                }
                            }
                        }
                    } else {
                        for (lineItem in orderItem.lineItems) {
                            if (lineItem.primaryImages.isNotEmpty()) {
                                for (primaryImage in lineItem.primaryImages) {
                                    // Here any kind of primary image can match, and its flag is
                                    // set even when the Image was already linked.
                                    if (primaryImage.checksum.equals(image.checksum, true)) {
                                        // Set as uploaded
                                        primaryImage.isUploaded = true
                                        // Link to upload
                                        if (!lineItem.images.contains(image)) {
                                            if (primaryImage is FilterImage &&
                                                orderItem is PhotoFirstOrderItem
                                            ) {
                                                // A photo first filter image replaces the line item's images
                                                lineItem.images.clear()
                                            }
                                            image.sortOrder = primaryImage.sortOrder
                                            lineItem.images.add(image)
                                        }
                                        // Remove the image of the photo the primary image was made from
                                        lineItem.images.firstOrNull { linkedImage ->
                                            linkedImage.checksum.equals(primaryImage.photo?.checksum, true)
                                        }?.run { lineItem.images.remove(this) }
                                    }
                                }
                            }
                            // The thumbnail is a property, so it is read again after the null
                            // check and asserted non-null there.
                            if (lineItem.croppedPhotoThumbnail != null &&
                                isImageAndPhotoTheSame(image, lineItem.croppedPhotoThumbnail!!) &&
                                !lineItem.images.contains(image)
                            ) {
                                lineItem.croppedPhotoThumbnail?.isUploaded = true
                                lineItem.images.add(image)
                            }

                            lineItem.componentImages.forEach { componentImage ->
                                if (componentImage.checksum.equals(image.checksum, true)) {
                                    componentImage.isUploaded = true
                                }
                            }

                            // A matching photo is linked directly only when no primary image was
                            // made from it. Otherwise the primary image carries the upload, and
                            // the photo is just flagged.
                            lineItem.photos.forEachIndexed { index, photo ->
                                if (photo.checksum.equals(image.checksum, true)) {
                                    var match = false
                                    if (lineItem.primaryImages.isNotEmpty()) {
                                        for (primaryImage in lineItem.primaryImages) {
                                            if (photo.checksum.equals(primaryImage.photo?.checksum,
                                                    true)
                                            ) {
                                                match = true
                                            }
                                        }
                                    }
                                    // If no primary image was made from the photo,
                                    // associate the image to the line item
                                    if (!match) {
                                        // A directly linked photo's Image gets sortOrder
                                        // photos.size - index, which reverses the list order. With
                                        // 3 photos, index 0 gets 3 and index 2 gets 1.
                                        if (!lineItem.images.contains(image)) {
                                            // Link to upload
                                            image.sortOrder = lineItem.photos.size - index
                                            lineItem.images.add(image)
                                            photo.isUploaded = true
                                        }
                                    } else {
                                        photo.isUploaded = true
                                    }
                                }
                            }

                            // This check sits inside the per-line-item loop, so it runs once for
                            // each line item. The contains check keeps the original photo's Image
                            // from being added to a sibling line item more than once. Only line
                            // items without primary images receive it, and the photo is flagged
                            // only if at least one of them qualifies.
                            if (orderItem is PhotoFirstOrderItem) {
                                if (isImageAndPhotoTheSame(image,
                                        orderItem.originalPhoto)
                                ) {
                                    for (lineItem2 in orderItem.lineItems) {
                                        if (!lineItem2.images
                                                .contains(image) && lineItem2.primaryImages.isEmpty()
                                        ) {
                                            // Set as uploaded
                                            orderItem.originalPhoto.isUploaded = true
                                            // Link to print
                                            lineItem2.images.add(image)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This is true when no order item has anything pending, and also when the list is empty. A
     * null entry throws at the !! assertion. Each check also resets upload flags through
     * getUnuploadedPhotosInOrderItem.
     */
    fun isImageReady(printicularOrder: PrinticularOrder) = printicularOrder.run {
        v2OrderItems.all { orderItem ->
            getUnuploadedPhotosInOrderItem(orderItem!!).isEmpty()
        }
    }

    /**
     * Rendering counts as complete when no line item has a renderingWorkId. An order with no line
     * items is therefore complete.
     */
    fun isImageRendersComplete(printicularOrder: PrinticularOrder) = printicularOrder.run {
        getAllV2LineItems().all { lineItem ->
            lineItem.renderingWorkId == null
        }
    }
}
