/*
 * Declares the Retrofit endpoints of the print API client: each method stands for one HTTP request
 * whose path, query filters, headers and body come from its annotations, and Retrofit builds the
 * implementation at run time. Reads use JSON:API include lists so related records arrive in the
 * same response, and the model classes resolve those links later. Writes post an ObjectDocument
 * body to the order and push-token endpoints. Most methods return a Call, which sends nothing
 * until it is executed or enqueued, while the Rx variants return a Flowable.
 */
package com.galvaren.printicularsdk.api.service;

import com.galvaren.printicularsdk.model.jsonapi.PushNotificationTokenRegister;
import com.galvaren.printicularsdk.model.jsonapi.V2Client;
import com.galvaren.printicularsdk.model.jsonapi.V2ClientRegionProductList;
import com.galvaren.printicularsdk.model.jsonapi.V2Order;
import com.galvaren.printicularsdk.model.jsonapi.V2ProductList;
import com.galvaren.printicularsdk.model.jsonapi.V2Store;
import com.galvaren.printicularsdk.model.jsonapi.V2Version;
import com.galvaren.printicularsdk.model.jsonapi.content.Content;
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate;
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag;
import com.galvaren.printicularsdk.model.jsonapi.promo.Promo;

import io.reactivex.Flowable;

import java.util.List;

import moe.banana.jsonapi2.ArrayDocument;
import moe.banana.jsonapi2.ObjectDocument;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The Retrofit instance behind this interface needs converters for both plain model types such as
 * V2Client and the jsonapi2 ArrayDocument and ObjectDocument wrappers, since the return types mix
 * them. It also needs an RxJava 2 call adapter for the Flowable methods.
 */
public interface PrinticularService {

    /**
     * Fetches the client together with its regions, each region's print services and the default
     * pickup and delivery services, all side-loaded through the include list.
     */
    @GET("    v2/client?include=\n" +
            "    Client.clientRegions,\n" +
            "    ClientRegion.clientRegionPrintServices,\n" +
            "    ClientRegion.defaultDeliveryPrintService,\n" +
            "    ClientRegion.defaultPickupPrintService,\n" +
            "    ClientRegionPrintService.printService,\n" +
            "")
    @Headers("Content-Type: application/vnd.api+json")
    Call<V2Client> getClientWithRegions();

    @GET("v2/client/version")
    @Headers("Content-Type: application/vnd.api+json")
    Call<V2Version> getVersionBlacklist();

    @GET("    v2/client/country-by-filters/?include=\n" +
            "    Client.templateTextFonts,\n" +
            "    Client.templateTextColors,\n" +
            "    Client.clientProducts,\n" +
            "    Client.clientRegions,\n" +
            "    Client.defaultClientRegion,\n" +
            "    ClientProduct.product,\n" +
            "    Product.category,\n" +
            "    Product.prices,\n" +
            "    Product.productImages,\n" +
            "    Product.printService,\n" +
            "    Category.categoryImages,\n" +
            "    Category.productTemplateGroupTypes,\n" +
            "    ClientRegion.clientRegionPrintServices,\n" +
            "    ClientRegionPrintService.clientPrintService,\n" +
            "    ClientRegionPrintService.printService,\n" +
            "    ClientRegion.defaultPickupPrintService,\n" +
            "    ClientRegion.defaultDeliveryPrintService,\n" +
            "    ClientPrintService.defaultRectProduct,\n" +
            "    ClientPrintService.defaultSquareProduct,\n" +
            "    Product.productTags\n")
    @Headers("Content-Type: application/vnd.api+json")
    Call<V2Client> getClientByCountry(@Header("X-Capabilities") String capabilities,
                                      @Query("filter[slug]") String slug,
                                      @Query("filter[countryCode]") String countryCode,
                                      @Query("filter[productTags]") String productList);

    /**
     * Each sort field has a leading minus, which under JSON:API sorting means descending: first by
     * client order, then by the template's own order. Null filters are dropped from the URL, but
     * limit and offset are primitives and are always sent; for example, limit 20 and offset 40 ask
     * for the third page of 20. This form filters on filter[ratio].
     */
    @GET("v2/client/product-templates?sort=-clientTemplateSortOrder,-sortOrder")
    Flowable<ArrayDocument<ProductTemplate>> getTemplatesRx(
            @Query("filter[groupType]") String groupType,
            @Query("filter[category]") String category,
            @Query("filter[templateType]") String templateTypeId,
            @Query("filter[ratio]") String cardFormat,
            @Query("filter[tags]") String tag,
            @Query("filter[variant]") String variant,
            @Query("filter[printServices]") String printService,
            @Query("page[limit]") int limit,
            @Query("page[offset]") int offset);

    /**
     * Lists the same templates as a Call, but it matches on variantAspectRatio with a separate
     * tolerance value instead of filter[ratio]. Both values are strings, so the caller formats the
     * numbers.
     */
    @GET("v2/client/product-templates?sort=-clientTemplateSortOrder,-sortOrder")
    Call<ArrayDocument<ProductTemplate>> getTemplates(
            @Query("filter[groupType]") String groupType,
            @Query("filter[category]") String category,
            @Query("filter[templateType]") String templateTypeId,
            @Query("filter[variantAspectRatio]") String cardFormat,
            @Query("filter[variantAspectRatioTolerance]") String cardFormatTolerance,
            @Query("filter[tags]") String tag,
            @Query("filter[variant]") String variant,
            @Query("filter[printServices]") String printService,
            @Query("page[limit]") int limit,
            @Query("page[offset]") int offset);

    /**
     * Takes a complete URL, which replaces the base URL and path, so any filters, sort and paging
     * must already be part of it.
     */
    @GET
    Call<ArrayDocument<ProductTemplate>> getTemplates(@Url String nextUrl);

    /**
     * Searches stores by location, with optional print-service, retailer and product filters, and
     * side-loads each store's territory and print service.
     */
    @GET("v2/client/stores/search?include=Store.territory,Store.printService")
    Flowable<ArrayDocument<V2Store>> getV2StoresRx(
            @Query("filter[location]") String location,
            @Query("filter[printService]") String printService,
            @Query("filter[retailers]") String retailers,
            @Query("filter[products]") String relatedProducts
    );

    /**
     * Call form of the same store search; a null argument leaves its filter out.
     */
    @GET("v2/client/stores/search?include=Store.territory,Store.printService")
    Call<ArrayDocument<V2Store>> getV2Stores(
            @Query("filter[location]")
            String location,
            @Query("filter[printService]")
            String printService,
            @Query("filter[retailers]")
            String retailers,
            @Query("filter[products]")
            String relatedProducts
    );

    /**
     * Side-loads rows, collections, products and their categories, prices and images, then decodes
     * straight into a List rather than an ArrayDocument, so the installed converter must produce
     * that list type.
     */
    @GET("    v2/client/product-lists?include=\n" +
                    "    Category.categoryImages,\n" +
                    "    Category.productTemplateGroupTypes,\n" +
                    "    Product.category,\n" +
                    "    Product.prices,\n" +
                    "    Product.printService,\n" +
                    "    Product.productImages,\n" +
                    "    ProductList.productListRowCollections,\n" +
                    "    ProductListRow.productListRowProducts,\n" +
                    "    ProductListRowCollection.productListRowCollectionImages,\n" +
                    "    ProductListRowCollection.productListRows,\n" +
                    "    ProductListRowProduct.product\n")
    @Headers("Content-Type: application/vnd.api+json")
    Call<List<V2ProductList>> getProductLists();

    /**
     * Country-filtered overload with a different include set, covering parent and child lists,
     * list images and client product lists. It returns the jsonapi2 document wrapper of
     * V2ClientRegionProductList resources.
     */
    @GET("v2/client/product-lists?include=\n" +
            "Category.categoryImages,\n" +
            "Category.productTemplateGroupTypes,\n" +
            "Product.category,\n" +
            "Product.prices,\n" +
            "Product.printService,\n" +
            "Product.productImages,\n" +
            "ProductList.childProductListLists,\n" +
            "ProductList.clientProductLists,\n" +
            "ProductList.productListImages,\n" +
            "ProductList.productListRows,\n" +
            "ProductListList.childProductList,\n" +
            "ProductListList.parentProductList,\n" +
            "ProductListRow.productListRowProducts,\n" +
            "ProductListRowProduct.product,\n")
    Call<ArrayDocument<V2ClientRegionProductList>> getProductLists(
            @Query("filter[countryCode]") String countryCode);

    /**
     * Lists content items of one content type with their print services and territories; the
     * result is decoded as a plain array, not a document.
     */
    @GET("v2/client/content?include=Content.printServices,Content.contentTerritories,ContentTerritory.territory")
    @Headers("Content-Type: application/vnd.api+json")
    Call<Content[]> getContents(@Query("filter[contentType]") String contentType);

    /**
     * Fetches one content item, with the id substituted into {id} in the path.
     */
    @GET("v2/client/content/{id}?include=Content.printServices,Content.contentTerritories,ContentTerritory.territory")
    @Headers("Content-Type: application/vnd.api+json")
    Call<Content> getContent(@Path("id") String contentId);

    /**
     * The same content item as getContent, read as a promo.
     */
    @GET("v2/client/content/{id}?include=Content.printServices,Content.contentTerritories,ContentTerritory.territory")
    @Headers("Content-Type: application/vnd.api+json")
    Call<Promo> getPromo(@Path("id") String contentId);

    /**
     * Lists template group tags by client order, descending, narrowed by tag, template type and
     * group types; null filters are left out.
     */
    @GET("v2/client/product-templates/tags?sort=-clientTemplateSortOrder")
    Call<ArrayDocument<ProductTemplateGroupTag>> getTemplateTags(
            @Query("filter[tags]") String filterTag,
            @Query("filter[templateType]") String filterTemplateType,
            @Query("filter[groupTypes]") String filterGroupTypes
    );

    /**
     * Wraps the token in an ObjectDocument so it is sent as a JSON:API single-resource document,
     * and reads the response back as the bare model.
     */
    @Headers("Content-Type: application/vnd.api+json")
    @POST("v2/client/push-notification-token")
    Call<PushNotificationTokenRegister> registerPushNotification(@Body ObjectDocument<PushNotificationTokenRegister> body);

    /**
     * postOrder, postDryRun and createOrder share the body type and include list. They differ only
     * in path and in whether an X-Capabilities header is sent.
     */
    @Headers("Content-Type: application/vnd.api+json")
    @POST("v2/client/orders/place?include=Order.printService,Order.address,Order.lineItems,Order.store,Order.lineItems,Order.printServiceShippingMethod,LineItem.product")
    Call<V2Order> postOrder(@Body ObjectDocument<V2Order> orderDocument);

    /**
     * Posts to the dryrun path with the capabilities header; the reply is decoded into the same
     * V2Order type as a placed order.
     */
    @Headers("Content-Type: application/vnd.api+json")
    @POST("v2/client/orders/dryrun?include=Order.printService,Order.address,Order.lineItems,Order.store,Order.lineItems,Order.printServiceShippingMethod,LineItem.product")
    Call<V2Order> postDryRun(@Header("X-Capabilities") String capabilities,
                             @Body ObjectDocument<V2Order> orderDocument);

    /**
     * Posts to the create path, also sending X-Capabilities.
     */
    @Headers("Content-Type: application/vnd.api+json")
    @POST("v2/client/orders/create?include=Order.printService,Order.address,Order.lineItems,Order.store,Order.lineItems,Order.printServiceShippingMethod,LineItem.product")
    Call<V2Order> createOrder(@Header("X-Capabilities") String capabilities,
                              @Body ObjectDocument<V2Order> orderDocument);

    /**
     * The returned ResponseBody holds the open connection until it is read to the end or closed,
     * so the caller must close it.
     */
    @Streaming //so that retrofit doesn't convert it to String or some other format.
    @GET
    Call<ResponseBody> downloadFont(@Url String url);

}
