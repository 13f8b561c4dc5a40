/*
 * Wraps a Retrofit service for the print API in callback methods and keeps one client per
 * SharedPreferences object. A caller gets an instance through shared, then calls a request method
 * that builds a call on the service and passes it to one of two paths. The first is enqueue, where
 * Retrofit runs the call and posts the outcome through the main-thread handler. The second is
 * subscribe, which runs a Flowable on the io scheduler and observes it on the main thread. Both
 * paths turn every failure into a PrinticularSdkError through error. The preferences are the
 * shared state: the base URL is read from them once when the client is built, and the device id is
 * created there on first use.
 */
package com.galvaren.printicularsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.galvaren.printicularsdk.api.callback.PrinticularCallback;
import com.galvaren.printicularsdk.api.service.PrinticularService;
import com.galvaren.printicularsdk.model.PrinticularSdkError;
import com.galvaren.printicularsdk.model.jsonapi.Image;
import com.galvaren.printicularsdk.model.jsonapi.PrintService;
import com.galvaren.printicularsdk.model.jsonapi.Product;
import com.galvaren.printicularsdk.model.jsonapi.ProductImage;
import com.galvaren.printicularsdk.model.jsonapi.ProductTag;
import com.galvaren.printicularsdk.model.jsonapi.PushNotificationTokenRegister;
import com.galvaren.printicularsdk.model.jsonapi.V2Category;
import com.galvaren.printicularsdk.model.jsonapi.V2Client;
import com.galvaren.printicularsdk.model.jsonapi.V2ClientPrintService;
import com.galvaren.printicularsdk.model.jsonapi.V2ClientRegion;
import com.galvaren.printicularsdk.model.jsonapi.V2ClientRegionPrintService;
import com.galvaren.printicularsdk.model.jsonapi.V2ClientRegionProductList;
import com.galvaren.printicularsdk.model.jsonapi.V2ClientTemplateTextColor;
import com.galvaren.printicularsdk.model.jsonapi.V2ClientTemplateTextFont;
import com.galvaren.printicularsdk.model.jsonapi.V2Order;
import com.galvaren.printicularsdk.model.jsonapi.V2Price;
import com.galvaren.printicularsdk.model.jsonapi.V2PrintService;
import com.galvaren.printicularsdk.model.jsonapi.V2Product;
import com.galvaren.printicularsdk.model.jsonapi.V2ProductList;
import com.galvaren.printicularsdk.model.jsonapi.V2ProductListImage;
import com.galvaren.printicularsdk.model.jsonapi.V2ProductListList;
import com.galvaren.printicularsdk.model.jsonapi.V2ProductListRow;
import com.galvaren.printicularsdk.model.jsonapi.V2ProductListRowProduct;
import com.galvaren.printicularsdk.model.jsonapi.V2Store;
import com.galvaren.printicularsdk.model.jsonapi.V2Version;
import com.galvaren.printicularsdk.model.jsonapi.Version;
import com.galvaren.printicularsdk.model.jsonapi.base.IFont;
import com.galvaren.printicularsdk.model.jsonapi.content.Content;
import com.galvaren.printicularsdk.model.jsonapi.content.ContentTerritory;
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate;
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag;
import com.galvaren.printicularsdk.model.jsonapi.promo.Promo;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import moe.banana.jsonapi2.ArrayDocument;
import moe.banana.jsonapi2.JsonApiConverterFactory;
import moe.banana.jsonapi2.ObjectDocument;
import moe.banana.jsonapi2.Resource;
import moe.banana.jsonapi2.ResourceAdapterFactory;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Client of the print API. Each instance is bound to one SharedPreferences file, which holds the
 * device id and may hold the base URL. The base URL is the system property {@link #BASE_URL_PROPERTY},
 * else the preference {@link #BASE_URL_KEY}, else {@link #DEFAULT_BASE_URL}. Callbacks run on the
 * main thread.
 */
public class PrinticularSDK {
    /**
     * Read only when a client is built, so setting it affects clients made afterwards and not one
     * already cached for a preferences object.
     */
    public static final String BASE_URL_PROPERTY = "printicular.baseUrl";
    public static final String BASE_URL_KEY = "printicular_base_url";
    public static final String DEFAULT_BASE_URL = "http://localhost:8089/";
    static final String DEVICE_ID_KEY = "printicular_device_id";
    static final String PREFERENCES_NAME = "printicular_sdk";

    /**
     * Maps each SharedPreferences object passed to shared to its client, so repeated calls with
     * the same object reuse one Retrofit client; it is read and written only inside the
     * synchronized shared.
     */
    private static final Map<SharedPreferences, PrinticularSDK> INSTANCES = new WeakHashMap<>();

    /** Reads and writes the print API's JSON:API resources. */
    static final Moshi MOSHI = new Moshi.Builder()
            .add(ResourceAdapterFactory.builder().add(
                    Content.class, ContentTerritory.class, Image.class, ProductImage.class, ProductTag.class,
                    ProductTemplate.class, ProductTemplateGroupTag.class, PushNotificationTokenRegister.class,
                    V2Category.class, V2Client.class, V2ClientPrintService.class, V2ClientRegion.class,
                    V2ClientRegionPrintService.class, V2ClientRegionProductList.class,
                    V2ClientTemplateTextColor.class, V2ClientTemplateTextFont.class, V2Order.class, V2Price.class,
                    V2PrintService.class, Product.class, V2ProductList.class, V2ProductListImage.class,
                    V2ProductListList.class, V2ProductListRow.class, V2ProductListRowProduct.class,
                    V2Store.class, V2Version.class).build())
            .build();

    /**
     * Also the key under which this client sits in INSTANCES.
     */
    private final SharedPreferences preferences;
    private final PrinticularService service;

    /**
     * Opens the preferences through the application context, so callers passing different
     * Activities or Services get the same file and therefore the same client.
     */
    public static PrinticularSDK shared(Context context) {
        return shared(context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
    }

    /**
     * Synchronized on the class so two threads asking for the same preferences at once cannot each
     * build a client.
     */
    public static synchronized PrinticularSDK shared(SharedPreferences preferences) {
        PrinticularSDK sdk = INSTANCES.get(preferences);
        if (sdk == null) {
            sdk = new PrinticularSDK(preferences);
            INSTANCES.put(preferences, sdk);
        }
        return sdk;
    }

    private PrinticularSDK(SharedPreferences preferences) {
        this.preferences = preferences;
        // Evaluated once here, so changing the property or the stored URL later has no effect on
        // this client.
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, preferences.getString(BASE_URL_KEY, DEFAULT_BASE_URL));
        // Used as Retrofit's callback executor below, which is how enqueue's callbacks reach the
        // main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Retrofit rejects a base URL with a path that lacks a trailing slash, so one is added
        // when missing, e.g. a stored value 'host/api' becomes 'host/api/'. The Rx call adapter
        // subscribes service calls on the io scheduler.
        service = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(new OkHttpClient())
                .addConverterFactory(JsonApiConverterFactory.create(MOSHI))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .callbackExecutor(mainHandler::post)
                .build()
                .create(PrinticularService.class);
    }

    /**
     * A random id made on first use and kept in this instance's preferences.
     */
    public synchronized String getDeviceId() {
        // Synchronized so two first calls cannot each generate and store a different id; apply
        // writes to disk later but updates the in-memory preferences at once, so the next read
        // here already sees the new id.
        String deviceId = preferences.getString(DEVICE_ID_KEY, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * The client with its regions, print services, products, fonts and colours for a country.
     */
    public void getClientByCountry(String countryCode, PrinticularCallback<V2Client> callback) {
        // Sends no capabilities, so the client is requested by country alone.
        getClient(null, countryCode, callback);
    }

    private void getClient(String capabilities, String countryCode, PrinticularCallback<V2Client> callback) {
        // Shared by both client lookups: getPrintServices passes capabilities without a country,
        // getClientByCountry a country without capabilities; the service call's other two
        // arguments are always null here.
        enqueue(service.getClientByCountry(capabilities, null, countryCode, null), callback);
    }

    /**
     * The print services of all the client's regions, as a list whose document includes the rest
     * of the client's data (products, client print services). The capabilities go with the request
     * as its X-Capabilities header.
     */
    public void getPrintServices(String capabilities, PrinticularCallback<ArrayDocument<PrintService>> callback) {
        // Reuses the client request instead of a request of its own and reshapes its response into
        // a new ArrayDocument.
        getClient(capabilities, null, new PrinticularCallback<V2Client>() {
            @Override
            public void onSuccess(V2Client client) {
                List<Resource> included = client.getDocument().getIncluded();
                ArrayDocument<PrintService> printServices = new ArrayDocument<>();
                for (Resource resource : included) {
                    // Only V2PrintService resources become list items; e.g. a response including
                    // two print services, three products and one client region yields a list of
                    // two, while the new document holds seven includes, the client plus all six.
                    if (resource instanceof V2PrintService) {
                        // The copy carries only id, type and name; the full V2PrintService stays
                        // available as an include.
                        printServices.add(new PrintService((V2PrintService) resource));
                    }
                }
                // The client was the response's primary data rather than one of its includes, so
                // it is added here to stay reachable from the new document.
                printServices.addInclude(client);
                for (Resource resource : included) printServices.addInclude(resource);
                callback.onSuccess(printServices);
            }

            @Override
            public void onFailure(PrinticularSdkError printicularSdkError) {
                callback.onFailure(printicularSdkError);
            }
        });
    }

    public void getVersionBlacklist(PrinticularCallback<Version> callback) {
        // Converts the V2Version into the older Version form before passing it on; failures pass
        // through unchanged.
        enqueue(service.getVersionBlacklist(), new PrinticularCallback<V2Version>() {
            @Override
            public void onSuccess(V2Version version) {
                callback.onSuccess(new Version(version));
            }

            @Override
            public void onFailure(PrinticularSdkError printicularSdkError) {
                callback.onFailure(printicularSdkError);
            }
        });
    }

    public void getContent(String contentId, PrinticularCallback<Content> callback) {
        enqueue(service.getContent(contentId), callback);
    }

    /**
     * The content item of a promotion, read as a promo.
     */
    public void getPromoDialog(String promoId, PrinticularCallback<Promo> callback) {
        enqueue(service.getPromo(promoId), callback);
    }

    public void getProductLists(String countryCode, PrinticularCallback<ArrayDocument<V2ClientRegionProductList>> callback) {
        enqueue(service.getProductLists(countryCode), callback);
    }

    /**
     * One page of templates, sorted by the server; a null filter is left out of the request.
     */
    public void getTemplates(String groupType, String category, String templateType, String ratio, String tags,
                             String variant, String printService, int limit, int offset,
                             PrinticularCallback<ArrayDocument<ProductTemplate>> callback) {
        // Goes through the Rx form of the service call, so subscribe delivers the first emitted
        // page and fails if the Flowable ends without one.
        subscribe(service.getTemplatesRx(groupType, category, templateType, ratio, tags, variant, printService,
                limit, offset), callback);
    }

    /**
     * The page of templates a previous page's "next" link names.
     */
    public void getTemplates(String nextUrl, PrinticularCallback<ArrayDocument<ProductTemplate>> callback) {
        // Goes through enqueue with the plain call form, unlike the filtered overload; both
        // deliver on the main thread.
        enqueue(service.getTemplates(nextUrl), callback);
    }

    public void getTemplateTags(String tags, String templateType, String groupTypes,
                                PrinticularCallback<ArrayDocument<ProductTemplateGroupTag>> callback) {
        enqueue(service.getTemplateTags(tags, templateType, groupTypes), callback);
    }

    /**
     * Registers this device's push token with the print API.
     */
    public void registerPushNotificationToken(String token, PrinticularCallback<PushNotificationTokenRegister> callback) {
        // getDeviceId may create and store the id at this point, so the id sent here is the same
        // one every later call returns.
        enqueue(service.registerPushNotification(
                new ObjectDocument<>(new PushNotificationTokenRegister(token, getDeviceId()))), callback);
    }

    /**
     * Makes each font available: a font whose file is already in the directory takes it, any
     * other is downloaded there first. Fails on the first font that cannot be downloaded.
     */
    public void downloadFonts(File directory, List<IFont> fonts, PrinticularCallback<List<IFont>> callback) {
        // The loop runs inside fromCallable so its blocking downloads happen on the io scheduler
        // that subscribe applies; the same list is delivered, with each font's file set.
        subscribe(Single.fromCallable(() -> {
            for (IFont font : fonts) {
                // Skips a font whose file is already set and present, so a repeated call downloads
                // nothing new.
                if (font.isAvailable()) continue;
                String url = font.getUrl();
                // Names the file after the URL's last path segment with any query or fragment cut
                // off; e.g. '.../fonts/Sans.ttf?v=2' gives 'Sans.ttf' in the directory, so fonts
                // whose URLs end in the same name share one file.
                File file = new File(directory, url.substring(url.lastIndexOf('/') + 1).replaceAll("[?#].*", ""));
                // An existing file of that name is reused without checking its contents.
                if (!file.isFile()) download(url, file);
                // Reached only after a successful download or when the file already existed; an
                // exception from download ends the loop, and fonts handled before it keep the file
                // they were given.
                font.setFile(file);
            }
            return fonts;
        }).toFlowable(), callback);
    }

    /**
     * Blocks on execute, so it must run off the main thread, as it does under downloadFonts.
     */
    private void download(String url, File file) throws IOException {
        Response<ResponseBody> response = service.downloadFont(url).execute();
        // A non-2xx reply or a missing body is thrown as an HttpException, which error turns into
        // a PrinticularSdkError carrying the status code.
        if (!response.isSuccessful() || response.body() == null) throw new HttpException(response);
        File parent = file.getParentFile();
        // Creates missing parent directories first; if that fails nothing is written.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
        // Writes to a '.part' sibling and renames it only after the copy finishes, so an
        // interrupted copy never leaves a partial file under the final name, which the isFile
        // check in downloadFonts would later accept as complete.
        File partial = new File(file.getPath() + ".part");
        // try-with-resources closes the body and both streams even when reading or writing throws.
        try (ResponseBody body = response.body(); InputStream in = body.byteStream();
             OutputStream out = Files.newOutputStream(partial.toPath())) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        }
        // REPLACE_EXISTING lets the move succeed even if a file of the final name appeared
        // meanwhile.
        Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Retrofit runs the call on its own threads and, through the callback executor set in the
     * constructor, invokes these methods on the main thread. A 2xx reply with no body counts as a
     * failure, e.g. an empty 204 reply reaches onFailure with code '204'.
     */
    private static <T> void enqueue(Call<T> call, PrinticularCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onFailure(error(new HttpException(response)));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Network and conversion failures arrive here and get a null code.
                callback.onFailure(error(t));
            }
        });
    }

    /**
     * firstOrError keeps only the first item and fails with NoSuchElementException on an empty
     * Flowable, which reaches onFailure with a null code; subscribeOn and observeOn move the work
     * to the io scheduler and the result to the main thread.
     */
    private static <T> void subscribe(Flowable<T> flowable, PrinticularCallback<T> callback) {
        flowable.firstOrError()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onSuccess, t -> callback.onFailure(error(t)));
    }

    /**
     * An HttpException keeps its status as text with the response's message, e.g. 404 becomes code
     * '404'; any other throwable gets a null code and its own message.
     */
    private static PrinticularSdkError error(Throwable t) {
        if (t instanceof HttpException) {
            HttpException e = (HttpException) t;
            return new PrinticularSdkError(String.valueOf(e.code()), e.message(), e);
        }
        return new PrinticularSdkError(null, t.getMessage(), t);
    }
}
