/*
 * Serves as the base for the app's screens, which share one static order object. The order is
 * written to a file whenever instance state is saved and read back when the activity is recreated
 * after the static was lost. onCreate then checks that the order has items, or that the screen is
 * an AlwaysReadyActivity, and otherwise restarts the app. When the order has no print services it
 * fetches them and pushes sticker and gift product lists to the application's product processor.
 * The class also manages a single dialog slot with an isShowingDialog flag that is shared by
 * progress, blacklist and subclass dialogs. On each resume it logs the screen name supplied by the
 * subclass and checks the installed version against a server blacklist.
 */
package com.zenvatia.printicularandroid.screen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galvaren.printicularsdk.PrinticularSDK;
import com.galvaren.printicularsdk.api.callback.PrinticularCallback;
import com.galvaren.printicularsdk.model.PrinticularSdkError;
import com.galvaren.printicularsdk.model.jsonapi.PrintService;
import com.galvaren.printicularsdk.model.jsonapi.Product;
import com.galvaren.printicularsdk.model.jsonapi.Version;
import com.zenvatia.printicularandroid.PrinticularApplication;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker;
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity;
import com.zenvatia.printicularandroid.model.OrderItem;
import com.zenvatia.printicularandroid.model.PrinticularOrder;
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity;
import com.zenvatia.printicularandroid.service.ordersaver.OrderRetainerWorker;
import com.zenvatia.printicularandroid.util.ClientPrintServiceUtils;
import com.zenvatia.printicularandroid.util.FileUtilKotlin;
import com.zenvatia.printicularandroid.util.FixedProductUtils;
import com.zenvatia.printicularandroid.util.PromoUtils;
import com.zenvatia.printicularandroid.util.SpecialProductValidator;
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings;

import io.reactivex.Notification;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import moe.banana.jsonapi2.ArrayDocument;

import timber.log.Timber;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * One dialog slot is shared by every dialog a screen shows, and each show method replaces it
     * with a newly built dialog.
     */
    protected MaterialDialog dialog;
    /**
     * This flag can be true while dialog is null, so the show methods check both values and reset
     * the flag in that case.
     */
    protected boolean isShowingDialog = false;
    /**
     * Static, so all screens share one order, and each onCreate reassigns it from the
     * application's current order.
     */
    protected static PrinticularOrder sPrinticularOrder;
    protected PromoUtils promoUtils = new PromoUtils();
    protected boolean mIsAppReady;
    protected AnalyticsTracker mTracker;
    /**
     * Created only after the readiness check in onCreate, and emptied in onStop with clear(),
     * which disposes the held subscriptions but leaves the container usable.
     */
    protected CompositeDisposable mCompositeDisposable;

    /**
     * File key under which the order is written in onSaveInstanceState and read back in onCreate.
     */
    public static final String KEY_PRINTICULAR_ORDER_SINGLETON = "PRINTICULAR_SINGLETON";
    /**
     * Tag value that makes dismissDialog leave a dialog open.
     */
    public static final String KEY_DELIVERY_DIALOG = "DELIVERY";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written on every state save, so a later recreation in a fresh process has a copy to
        // read.
        FileUtilKotlin.INSTANCE.writeObjectToFile(BaseActivity.this, sPrinticularOrder, KEY_PRINTICULAR_ORDER_SINGLETON);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only when the activity is recreated (bundle present) and the static order is null,
        // meaning the process was restarted; otherwise the in-memory order is kept.
        if (savedInstanceState != null && sPrinticularOrder == null) {
            sPrinticularOrder = (PrinticularOrder) FileUtilKotlin.INSTANCE.readObjectFromFile(BaseActivity.this, KEY_PRINTICULAR_ORDER_SINGLETON);
            // Handing the restored order back to the application lets isAppDataReady and the
            // assignment below see it instead of an empty order.
            PrinticularApplication.restorePrinticularOrder(sPrinticularOrder);
            Timber.i("savedInstanceState is not null, restored sPrinticularOrder");
        }

        // For example, an order with two items is ready, while an order with null or no items is
        // ready only for AlwaysReadyActivity screens.
        mIsAppReady = isAppDataReady() || (this instanceof AlwaysReadyActivity);

        if (!mIsAppReady) {
            // Because finish() is called inside onCreate, the activity goes straight to onDestroy
            // and skips onResume and onStop, which use mTracker and mCompositeDisposable. These
            // were never set.
            restartApp();
            finish();
            return;
        }

        // From this point the static order is the application's current one, which
        // getPrintServiceIfNeed depends on.
        sPrinticularOrder = PrinticularApplication.getPrinticularOrder();
        mTracker = ((PrinticularApplication) getApplication()).getAnalyticsTracker();
        mCompositeDisposable = new CompositeDisposable();
        getPrintServiceIfNeed();
    }

    private void getPrintServiceIfNeed() {
        List<PrintService> printServices = sPrinticularOrder.getAvailablePrintServices(BaseActivity.this);
        // The fetch happens only when the order reports no available services (null or size zero),
        // so screens opened later reuse the stored list.
        if (printServices == null || printServices.size() <= 0) {
            getSdk().getPrintServices(null, new PrinticularCallback<ArrayDocument<PrintService>>() {
                @Override
                public void onSuccess(ArrayDocument<PrintService> printServices) {
                    // The services are stored first because the validator and product helpers
                    // below read them from the order.
                    sPrinticularOrder.setAvailablePrintServices(printServices);
                    SpecialProductValidator specialProductValidator = new SpecialProductValidator((PrinticularApplication) getApplication());
                    specialProductValidator.checkSpecialProductAvailability();
                    List<Product> stickerProducts = FixedProductUtils.Companion.getStickerProducts(BaseActivity.this, PrinticularApplication.getPrinticularOrder());
                    List<Product> giftProducts = FixedProductUtils.Companion.getGiftProducts(BaseActivity.this, PrinticularApplication.getPrinticularOrder());
                    ((PrinticularApplication) getApplication()).mProductProcessor.onNext(Notification.createOnNext(stickerProducts));
                    ((PrinticularApplication) getApplication()).mProductProcessor.onNext(Notification.createOnNext(giftProducts));
                    ClientPrintServiceUtils.setAvailableClientPrintServices(printServices.getIncluded(), sPrinticularOrder);
                }

                @Override
                public void onFailure(PrinticularSdkError printicularSdkError) {
                    mTracker.logError("init_printservice_failed", printicularSdkError.getMsg());
                    ((PrinticularApplication) getApplication()).mProductProcessor.onNext(Notification.createOnError(printicularSdkError));
                }
            });
        }
    }

    protected abstract String getAnalyticsName();

    @Override
    protected void onResume() {
        super.onResume();
        // Both calls run on every resume, so the blacklist is requested from the server each time
        // a screen comes to the front.
        mTracker.logScreen(getAnalyticsName());
        isAppBlacklisted();
    }

    @Override
    protected void onStop() {
        super.onStop();

        mCompositeDisposable.clear();
        if (dialog != null) {
            // A dialog is dismissed only when it is flagged as showing, but the reference is
            // dropped either way, so the next screen start has an empty slot.
            if (isShowingDialog) {
                dialog.dismiss();
                isShowingDialog = false;
            }
            dialog = null;
        }
    }

    @Override
    protected void onPause() {
        // The order is saved through the worker on every pause, before the platform's own pause
        // handling.
        OrderRetainerWorker.Companion.orderRetainerSave(getApplicationContext());
        super.onPause();
    }

    protected void logPrintButtonClicked() {
        // For example, analytics name "cart" and print service id "7" give "clicked_print_cart_7".
        String event = "clicked_print_"
                + getAnalyticsName()
                + "_"
                + sPrinticularOrder.getCurrentPrintServiceIdOrEmpty();
        mTracker.logEvent("ORDER", event, getAnalyticsName() + ": an user clicked print btn", null);
    }

    /**
     * Any dialog flagged as showing is dismissed and a stale flag is reset, and then a new
     * non-cancelable indeterminate progress dialog always replaces the slot.
     */
    public void showProgressDialog() {
        if (isShowingDialog && dialog != null) {
            dialog.dismiss();
        } else if (isShowingDialog && dialog == null) {
            isShowingDialog = false;
        }

        dialog = new MaterialDialog.Builder(this)
                .content(R.string.please_wait)
                .progress(true, 0)
                .cancelable(false)
                .build();

        isShowingDialog = true;
        dialog.show();
    }

    public void dismissDialog() {
        // A dialog tagged as the delivery dialog stays open, and in that case the flag is left
        // unchanged as well.
        if (dialog != null && dialog.getTag() != null && dialog.getTag().equals(KEY_DELIVERY_DIALOG))
            return;
        // The flag is cleared even when there is no dialog, so the slot reads as free afterwards.
        isShowingDialog = false;
        if (dialog != null)
            dialog.dismiss();
    }


    protected boolean isAppDataReady() {
        PrinticularOrder order = PrinticularApplication.getPrinticularOrder();
        List<OrderItem> orderItems = order.getOrderItems();

        // Readiness depends only on the order items: null or an empty list means the app must
        // restart.
        if (orderItems != null && orderItems.size() != 0) {
            Timber.i("App is fine");
            return true;
        }

        Timber.e("App should restart");
        return false;
    }

    private void restartApp() {
        ((PrinticularApplication) getApplication()).resetOrder();
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mStartActivity.setAction(Intent.ACTION_VIEW);

        startActivity(mStartActivity);
    }

    protected PrinticularSDK getSdk() {
        // A remote setting picks the SDK instance: one backed by a named SharedPreferences file,
        // or one created from this context.
        return FirebaseSettings.isNewUploaderEnabled(this) ?
                PrinticularSDK.shared(getSharedPreferences("com.galvaren.photomailjoy", MODE_PRIVATE))
                : PrinticularSDK.shared(this);
    }

    /**
     * Removes items whose photo is invalid directly from the order's list through the iterator,
     * which allows removal during iteration. It returns true if any item was removed; for example,
     * with valid, invalid and valid photos two items remain and the result is true.
     */
    protected boolean removeInvalidPhotos() {
        boolean isPurged = false;
        Iterator<OrderItem> orderItemIterator = sPrinticularOrder
                .getOrderItems()
                .iterator();

        while (orderItemIterator.hasNext()) {
            OrderItem orderItem = orderItemIterator.next();
            if (!orderItem.getPhoto().isValid()) {
                orderItemIterator.remove();
                isPurged = true;
            }
        }

        return isPurged;
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // Nothing happens when no view has focus or no input method service is available.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    protected void revertToFirstScreen() {
        finish();
        // The current screen finishes and AddPhotosActivity starts as the first screen.
        startActivity(new Intent(this, AddPhotosActivity.class));
    }

    private void isAppBlacklisted() {
        PrinticularSDK.shared(this).getVersionBlacklist(new PrinticularCallback<Version>() {
            @Override
            public void onSuccess(Version version) {
                // The loop stops at the first matching entry, so one response shows the dialog at
                // most once.
                for (String versionString : version.getBlackList()) {
                    if (isVersionBlacklisted(versionString)) {
                        showBlacklistDialog();
                        break;
                    }
                }
            }

            @Override
            public void onFailure(PrinticularSdkError printicularSdkError) {
                mTracker.logError("CONFIG", "Failed to get version blacklist");
            }
        });
    }

    private boolean isVersionBlacklisted(String regEx) {
        // Each entry is a regex that must match the whole installed version name, e.g. "1.8.0".
        // For example, "1\\.8\\..*" matches it and "1\\.7.*" does not. A malformed entry throws
        // PatternSyntaxException.
        try {
            return Pattern.compile(regEx).matcher(getPackageManager().getPackageInfo(getPackageName(), 0).versionName).matches();
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package info cannot be found, the version counts as not
            // blacklisted.
            return false;
        }
    }

    private void showBlacklistDialog() {
        // Any dialog flagged as showing is dismissed and its flag cleared first, so the blacklist
        // dialog replaces whatever was on screen.
        if (isShowingDialog && dialog != null) {
            dialog.dismiss();
            isShowingDialog = false;
        } else if (isShowingDialog && dialog == null) {
            isShowingDialog = false;
        }

        if (isShowingDialog) return;

        LayoutInflater factory = LayoutInflater.from(this);
        final View layoutView = factory.inflate(R.layout.layout_blacklist_version, null);
        Button okayButton = layoutView.findViewById(R.id.button_okay_got_it);
        // The button clears the flag and opens the store page through the market: scheme, and
        // falls back to the web store page when no app can handle that intent.
        okayButton.setOnClickListener(view -> {
            String appPackageName = getPackageName();
            isShowingDialog = false;
            try {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appPackageName))
                );
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))
                );
            }
        });
        // The dialog cannot be cancelled, so the button is the only way out of it.
        dialog = new MaterialDialog.Builder(this)
                .positiveColor(R.color.colorAccent)
                .customView(layoutView, false)
                .cancelable(false)
                .build();

        // The response can arrive after the screen started finishing, and in that case nothing is
        // shown and the flag stays false.
        if (!isFinishing()) {
            isShowingDialog = true;
            dialog.show();
        }
    }
}
