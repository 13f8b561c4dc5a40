/*
 * Carries everything one product of an order item needs from design to upload, all in mutable
 * fields. Most lists start empty, and their getters hand out the live list, so callers add, clear
 * or refill them in place; ProductFirstOrderItem.setPhotos refills photos that way.
 * pageConfigurations alone starts null, and the list setters keep the caller's list rather than
 * copying it. V2OrderItem.clone calls clone here for each line item, so copies never share a list.
 */
package com.zenvatia.printicularandroid.model.v2;

import com.galvaren.printicularsdk.model.jsonapi.Image;
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.printicularandroid.model.ComponentImage;
import com.zenvatia.printicularandroid.model.PrimaryImage;
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration;
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One product of an order item: its photos, the images made for it and, once uploaded, the print
 * API images linked to it.
 */
public class V2LineItem implements Serializable, Cloneable {
    /**
     * May be null. V2OrderItem and ProductFirstOrderItem skip line items whose product is null
     * when they match products by equals.
     */
    private IProduct product;
    /**
     * Stored as given; nothing here rejects zero or negative counts.
     */
    private int quantity;
    private List<Photo> photos = new ArrayList<>();
    private List<Image> images = new ArrayList<>();
    /**
     * Has no setter. It is filled only through the live list from getPrimaryImages and emptied,
     * together with images, by clearImages.
     */
    private List<PrimaryImage> primaryImages = new ArrayList<>();
    /**
     * clearImages leaves this list as it is; setComponentImages replaces it with the caller's own
     * list.
     */
    private List<ComponentImage> componentImages = new ArrayList<>();
    /**
     * The template, its variant id and the designer template id are set separately; changing one
     * never updates the others.
     */
    private ProductTemplate productTemplate;
    private String productTemplateVariantId;
    private String designerPrintTemplateId;
    /**
     * The only list that starts null; clone keeps a null as null and copies a list that is
     * present.
     */
    private List<TemplatePageConfiguration> pageConfigurations;
    private List<String> svgFileLocations = new ArrayList<>();
    /**
     * False until set, so a new line item counts as not portrait.
     */
    private boolean vertical;
    private Photo croppedPhotoThumbnail;
    private String renderingWorkId;

    /**
     * Only product and quantity are set here; every other field starts empty, null or false as
     * declared.
     */
    public V2LineItem(IProduct product, int quantity) {
        this.product = product;
        this.quantity = quantity;
    }

    public IProduct getProduct() {
        return product;
    }

    public void setProduct(IProduct product) {
        this.product = product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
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

    public void setComponentImages(List<ComponentImage> componentImages) {
        this.componentImages = componentImages;
    }

    /**
     * Drops the print API images and the images generated from the old photos, so they are made
     * and linked again.
     */
    public void clearImages() {
        // componentImages, svgFileLocations, photos and the template fields stay as they are.
        images.clear();
        primaryImages.clear();
    }

    /**
     * The template the line item is designed with, or null for a plain print.
     */
    public ProductTemplate getProductTemplate() {
        return productTemplate;
    }

    public void setProductTemplate(ProductTemplate productTemplate) {
        this.productTemplate = productTemplate;
    }

    public String getProductTemplateVariantId() {
        return productTemplateVariantId;
    }

    public void setProductTemplateVariantId(String productTemplateVariantId) {
        this.productTemplateVariantId = productTemplateVariantId;
    }

    public String getDesignerPrintTemplateId() {
        return designerPrintTemplateId;
    }

    public void setDesignerPrintTemplateId(String designerPrintTemplateId) {
        this.designerPrintTemplateId = designerPrintTemplateId;
    }

    /**
     * The edited pages of the template (regions with their photo placement and text), or null.
     */
    public List<TemplatePageConfiguration> getPageConfigurations() {
        return pageConfigurations;
    }

    public void setPageConfigurations(List<TemplatePageConfiguration> pageConfigurations) {
        this.pageConfigurations = pageConfigurations;
    }

    public List<String> getSvgFileLocations() {
        return svgFileLocations;
    }

    public void setSvgFileLocations(List<String> svgFileLocations) {
        this.svgFileLocations = svgFileLocations;
    }

    /**
     * True when the line item prints in portrait.
     */
    public boolean getVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    /**
     * A copy with its own lists (the photos, images and pages in them are shared), so changing the
     * copy's lists leaves this line item as it is.
     */
    @Override
    public V2LineItem clone() {
        try {
            // super.clone copies every field as is, so product, template, thumbnail and render id
            // are shared; each list is then replaced by a new one holding the same elements.
            V2LineItem copy = (V2LineItem) super.clone();
            copy.photos = new ArrayList<>(photos);
            copy.images = new ArrayList<>(images);
            copy.primaryImages = new ArrayList<>(primaryImages);
            copy.componentImages = new ArrayList<>(componentImages);
            copy.svgFileLocations = new ArrayList<>(svgFileLocations);
            copy.pageConfigurations = pageConfigurations != null ? new ArrayList<>(pageConfigurations) : null;
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot be reached because the class implements Cloneable. The exception is wrapped
            // rather than declared, so clone needs no throws clause.
            throw new AssertionError(e);
        }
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
