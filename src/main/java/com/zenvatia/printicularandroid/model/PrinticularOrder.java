/*
 * Carries the whole order state between screens as one Serializable object: cart items in two
 * lists, the chosen client, store and print service, the product and product group being edited,
 * and promotion data with its flags. The item-list getters hand out the live lists, while the
 * line-item, colour and font getters build new lists on each call. TemplateRepository takes the
 * print service id and the product group's template type from it, and ContentRepository reads its
 * content. Every field it holds must itself be serializable at runtime for serializing the order
 * to succeed.
 */
package com.zenvatia.printicularandroid.model;

import android.content.Context;
import android.net.Uri;

import com.galvaren.printicularsdk.model.jsonapi.PrintService;
import com.galvaren.printicularsdk.model.jsonapi.V2Client;
import com.galvaren.printicularsdk.model.jsonapi.base.IClient;
import com.galvaren.printicularsdk.model.jsonapi.base.IColor;
import com.galvaren.printicularsdk.model.jsonapi.base.IFont;
import com.galvaren.printicularsdk.model.jsonapi.base.IStore;
import com.galvaren.printicularsdk.model.jsonapi.base.IClientPrintService;
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService;
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.galvaren.printicularsdk.model.jsonapi.content.Content;
import com.galvaren.printicularsdk.model.jsonapi.promo.Promo;
import com.zenvatia.printicularandroid.model.v2.V2LineItem;
import com.zenvatia.printicularandroid.model.v2.V2OrderItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The order the user builds: the cart's items and the client and print service it goes to.
 */
public class PrinticularOrder implements Serializable {
    /**
     * Never null; callers change the cart through the returned list.
     */
    private final List<OrderItem> orderItems = new ArrayList<>();
    /**
     * Kept apart from orderItems; neither list is derived from the other.
     */
    private final List<V2OrderItem> v2OrderItems = new ArrayList<>();
    private IClient client;
    private String minimumTextSize;
    private IStore store;
    private IClientPrintService clientPrintService;
    /**
     * TemplateRepository passes its id when loading design templates.
     */
    private IPrintService printService;
    /**
     * Null until setAvailablePrintServices is called; the same list is stored and returned.
     */
    private List<PrintService> availablePrintServices;
    private IProduct selectedProduct;
    private String clickedEventLink;
    private String promoId;
    private Promo promo;
    /**
     * Read by ContentRepository, which gives no promo while this is null.
     */
    private Content content;
    /**
     * Plain flags with no logic here; setting them has no effect until another class reads them.
     */
    private boolean hasLoadedPromo;
    private boolean shouldShowPromoDialog;
    /**
     * TemplateRepository reads its template type to load template tags.
     */
    private ProductGroup productGroup;

    public List<OrderItem> getOrderItems() {
        return orderItems;
    }

    public List<V2OrderItem> getV2OrderItems() {
        return v2OrderItems;
    }

    /**
     * The line items of all v2 order items, in order.
     */
    public List<V2LineItem> getAllV2LineItems() {
        // A fresh list on each call, so adding to it changes no order item; an order without v2
        // items gives an empty list.
        List<V2LineItem> lineItems = new ArrayList<>();
        for (V2OrderItem orderItem : v2OrderItems) {
            lineItems.addAll(orderItem.getLineItems());
        }
        return lineItems;
    }

    public IClient getClient() {
        return client;
    }

    public void setClient(IClient client) {
        this.client = client;
    }

    /**
     * The colours template text can take: the client's.
     */
    public List<IColor> getTemplateTextColors() {
        // The colours are copied into a new list, so callers may change it; a null client, a
        // client that is not a V2Client or a null colour list gives an empty list.
        return client instanceof V2Client && ((V2Client) client).getTemplateTextColors() != null
                ? new ArrayList<>(((V2Client) client).getTemplateTextColors()) : new ArrayList<>();
    }

    /**
     * The fonts template text can take: the client's.
     */
    public List<IFont> getTemplateFonts() {
        // Same rule as the colours: a copy, or an empty list when the client has no fonts.
        return client instanceof V2Client && ((V2Client) client).getTemplateTextFonts() != null
                ? new ArrayList<>(((V2Client) client).getTemplateTextFonts()) : new ArrayList<>();
    }

    /**
     * The smallest template text size, as the print API writes it ("12px"), or null when none is set.
     */
    public String getMinimumTextSize() {
        return minimumTextSize;
    }

    public void setMinimumTextSize(String minimumTextSize) {
        this.minimumTextSize = minimumTextSize;
    }

    /**
     * The store the order is picked up at, or null.
     */
    public IStore getStore() {
        return store;
    }

    public void setStore(IStore store) {
        this.store = store;
    }

    public IClientPrintService getClientPrintService() {
        return clientPrintService;
    }

    public void setClientPrintService(IClientPrintService clientPrintService) {
        this.clientPrintService = clientPrintService;
    }

    public IPrintService getPrintService() {
        return printService;
    }

    public void setPrintService(IPrintService printService) {
        this.printService = printService;
    }

    /**
     * The id of the print service the order goes to, or "" when none is chosen.
     */
    public String getCurrentPrintServiceIdOrEmpty() {
        // A missing service and a service without an id both give "", so callers can use the
        // result without a null check.
        return printService != null && printService.getId() != null ? printService.getId() : "";
    }

    /**
     * The print services fetched for this order; null until they are fetched.
     */
    public List<PrintService> getAvailablePrintServices(Context context) {
        return availablePrintServices;
    }

    public void setAvailablePrintServices(List<PrintService> availablePrintServices) {
        this.availablePrintServices = availablePrintServices;
    }

    public IProduct getSelectedProduct() {
        return selectedProduct;
    }

    public void setSelectedProduct(IProduct selectedProduct) {
        this.selectedProduct = selectedProduct;
    }

    /**
     * The dynamic link the app was opened with, kept as text so the order stays serializable.
     */
    public Uri getClickedEventLink() {
        // Parses again on every call, so each caller gets a new Uri object.
        return clickedEventLink != null ? Uri.parse(clickedEventLink) : null;
    }

    public void setClickedEventLink(Uri clickedEventLink) {
        // Stored in its string form; null clears the link.
        this.clickedEventLink = clickedEventLink != null ? clickedEventLink.toString() : null;
    }

    /**
     * The promotion id a deep link named.
     */
    public String getPromoId() {
        return promoId;
    }

    public void setPromoId(String promoId) {
        this.promoId = promoId;
    }

    public Promo getPromo() {
        return promo;
    }

    public void setPromo(Promo promo) {
        this.promo = promo;
    }

    /**
     * The content of the promotion named by promoId, once loaded.
     */
    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public boolean getHasLoadedPromo() {
        return hasLoadedPromo;
    }

    public void setHasLoadedPromo(boolean hasLoadedPromo) {
        this.hasLoadedPromo = hasLoadedPromo;
    }

    /**
     * Set when a promo dialog is waiting for a screen that can show it.
     */
    public boolean getShouldShowPromoDialog() {
        return shouldShowPromoDialog;
    }

    public void setShouldShowPromoDialog(boolean shouldShowPromoDialog) {
        this.shouldShowPromoDialog = shouldShowPromoDialog;
    }

    /**
     * The product group whose template is being edited.
     */
    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
    }
}
