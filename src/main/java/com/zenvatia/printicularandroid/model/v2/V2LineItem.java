package com.zenvatia.printicularandroid.model.v2;

import com.galvaren.printicularsdk.model.jsonapi.Image;
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.printicularandroid.model.ComponentImage;
import com.zenvatia.printicularandroid.model.PrimaryImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One product of an order item: its photos, the images made for it and, once uploaded, the print
 * API images linked to it.
 */
public class V2LineItem implements Serializable {
    private final IProduct product;
    private final int quantity;
    private final List<Photo> photos = new ArrayList<>();
    private final List<Image> images = new ArrayList<>();
    private final List<PrimaryImage> primaryImages = new ArrayList<>();
    private final List<ComponentImage> componentImages = new ArrayList<>();
    private Photo croppedPhotoThumbnail;
    private String renderingWorkId;

    public V2LineItem(IProduct product, int quantity) {
        this.product = product;
        this.quantity = quantity;
    }

    public IProduct getProduct() {
        return product;
    }

    public int getQuantity() {
        return quantity;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    /**
     * The print API images linked to this line item.
     */
    public List<Image> getImages() {
        return images;
    }

    public List<PrimaryImage> getPrimaryImages() {
        return primaryImages;
    }

    public List<ComponentImage> getComponentImages() {
        return componentImages;
    }

    public Photo getCroppedPhotoThumbnail() {
        return croppedPhotoThumbnail;
    }

    public void setCroppedPhotoThumbnail(Photo croppedPhotoThumbnail) {
        this.croppedPhotoThumbnail = croppedPhotoThumbnail;
    }

    /**
     * The id of the server's render of this line item while it is in progress, else null.
     */
    public String getRenderingWorkId() {
        return renderingWorkId;
    }

    public void setRenderingWorkId(String renderingWorkId) {
        this.renderingWorkId = renderingWorkId;
    }
}
