/*
 * Persists the cart's order items to SharedPreferences as Gson JSON and restores them, exposing
 * each operation as an RxJava Completable or Single subscribed on the io scheduler. Saving writes
 * the item list plus a save timestamp. Loading reads the JSON back and broadcasts how many items
 * were found. It then checks each item's photo with a PhotoKitPhotoValidator, broadcasting once
 * per checked photo, and emits fresh OrderItem copies of only the items that pass. Clearing
 * removes the stored JSON but keeps the timestamp, and each outcome is logged through the tracker.
 */
package com.zenvatia.printicularandroid.service.ordersaver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker;
import com.zenvatia.printicularandroid.model.OrderItem;
import com.zenvatia.printicularandroid.model.PrinticularOrder;
import com.zenvatia.printicularandroid.service.ordersaver.validation.PhotoKitPhotoValidator;
import com.zenvatia.printicularandroid.service.ordersaver.validation.PhotoValidator;
import com.zenvatia.printicularandroid.service.ordersaver.validation.ValidatedPhoto;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PrefsOrderRetainer implements OrderRetainer {

    /**
     * Extra key carrying the item count in the count-known broadcast.
     */
    static final String IMAGE_COUNT = "image_count";
    private final SharedPreferences prefs;
    private final Gson gson;
    private final AnalyticsTracker tracker;

    PrefsOrderRetainer(AnalyticsTracker tracker, SharedPreferences prefs) {

        // Any field whose name contains "lineItems", such as "lineItems" or "mLineItems", is left
        // out of the JSON, so line items never reach storage and loaded items come back without
        // them.
        ExclusionStrategy skipLineItems = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return f.getName().contains("lineItems");
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        };
        this.prefs = prefs;
        // Registered for serialization only, so deserialization still reads every field present in
        // the stored JSON.
        this.gson = new GsonBuilder().addSerializationExclusionStrategy(skipLineItems).create();
        this.tracker = tracker;
    }

    @Override
    public Completable saveOrder(PrinticularOrder order) {
        return Completable
                .create(emitter -> {
                    if (order == null) {
                        tracker.logError("cache_order", "Attempted to save a null order.");
                        emitter.onError(new NullPointerException("Attempted to save a null order."));
                        return;
                    }
                    final SharedPreferences.Editor editor = prefs.edit();
                    final List<OrderItem> orderItems = order.getOrderItems();
                    // Only the item list is serialized, not the order object, so order-level
                    // fields are not kept.
                    final String orderJson = gson.toJson(orderItems);
                    if (orderJson == null) {
                        tracker.logError("cache_order", "Could not serialize order to JSON.");
                        emitter.onError(new NullPointerException("Could not serialize order to JSON."));
                    }

                    editor.putString("Order", orderJson);
                    editor.putLong("LastSaveTimestamp", System.currentTimeMillis());
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so completion is signalled before the disk write is known to
                    // have finished.
                    editor.apply();
                    emitter.onComplete();
                    tracker.logEvent("ORDER", "cache_order", "Order cached successfully.", 1);
                })
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<List<OrderItem>> loadOrder(Context context) {
        return Single
                .<List<OrderItem>>create(emitter -> {
                    // A missing key, whether never saved or cleared, surfaces as an
                    // IllegalStateException rather than an empty list.
                    final String orderJson = prefs.getString("Order", null);
                    if (orderJson == null) {
                        tracker.logError("cache_order", "No order saved.");
                        emitter.onError(new IllegalStateException("No order saved."));
                        return;
                    }

                    final OrderItem[] orderArray = gson.fromJson(orderJson, OrderItem[].class);
                    if (orderArray == null) {
                        tracker.logError("cache_order", "Could not deserialize order from JSON.");
                        emitter.onError(new NullPointerException("Could not deserialize order from JSON."));
                        return;
                    }

                    // Sent before validation starts so receivers learn the total ahead of the
                    // per-photo broadcasts: with 4 stored items, one count broadcast carrying 4 is
                    // followed by 4 checked broadcasts.
                    sendImageCountKnownBroadcast(context, orderArray.length);

                    // Arrays.asList returns a fixed-size view; copying it into an ArrayList makes
                    // the list resizable.
                    List<OrderItem> orderItems = new ArrayList<>(Arrays.asList(orderArray));
                    // The outer Single succeeds only from this inner success callback, carrying
                    // the filtered list, which can be shorter than the stored one.
                    validateLoadedImages(context, orderItems)
                            .subscribeOn(Schedulers.io())
                            .doOnSuccess(validOrderItems -> {
                                tracker.logEvent("ORDER", "cache_order", "Order loaded successfully.", 1);
                                emitter.onSuccess(validOrderItems);
                            })
                            .subscribe();
                })
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Completable clearOrder() {
        return Completable
                .create(emitter -> {
                    // Only the "Order" key is removed; LastSaveTimestamp remains, so
                    // getLastSaveTimestamp still reports the last save after a clear.
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("Order");
                    editor.apply();
                    tracker.logEvent("ORDER", "cache_order", "Order cleared successfully.", 1);
                    emitter.onComplete();
                })
                .subscribeOn(Schedulers.io());
    }

    @Override
    public long getLastSaveTimestamp() {
        // Returns 0 when no save has ever been recorded.
        return prefs.getLong("LastSaveTimestamp", 0);
    }

    /**
     * Checks every item in the loop first, then replays the results to filter and broadcast. Valid
     * items are rebuilt from their original photo alone, so other state on a loaded item is
     * dropped. Example: with 3 items where the second fails, the result holds 2 new items and 3
     * checked broadcasts go out.
     */
    private Single<List<OrderItem>> validateLoadedImages(Context context, List<OrderItem> orderItems) {
        return Single.create(emitter -> {
            PhotoValidator validator = new PhotoKitPhotoValidator(context);
            List<ValidatedPhoto> orderValidatedPhotoList = new ArrayList<>();
            List<OrderItem> validOrderItems = new ArrayList<>();
            for (OrderItem orderItem : orderItems) {
                orderValidatedPhotoList.add(validator.isPhotoAccessible(orderItem));
            }

            Flowable.fromIterable(orderValidatedPhotoList)
                    .doOnNext(validatedPhoto -> {
                        if (validatedPhoto.isValid()) {
                            OrderItem orderItem = validatedPhoto.getOrderItem();
                            OrderItem copyValidOrderItem = new OrderItem(orderItem.getOriginalPhoto());
                            validOrderItems.add(copyValidOrderItem);
                        }

                        sendImageCheckedBroadcast(context);
                    })
                    .toList()
                    .doFinally(() -> emitter.onSuccess(validOrderItems))
                    .subscribe();
        });
    }

    private void sendImageCountKnownBroadcast(Context context, int imageCount) {
        Intent intent = new Intent();
        // The intent carries only an action, so receivers have to register for this exact action
        // string.
        intent.setAction("com.zenvatia.printicularandroid.service.ordersaver.action_image_count_known");
        intent.putExtra(IMAGE_COUNT, imageCount);
        context.sendBroadcast(intent);
    }

    private void sendImageCheckedBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.zenvatia.printicularandroid.service.ordersaver.action_image_checked");
        context.sendBroadcast(intent);
    }
}
