/*
 * Drives the splash screen: the view attaches with subscribe and detaches with unsubscribe, and
 * each startup step is a separate call the view makes. File clearing and the cart reload are Rx
 * subscriptions held in the shared CompositeDisposable, so onSkipClicked and
 * clearingCompositeDisposable cancel whatever is still pending. The cart reload is the step that
 * ends the splash, moving the view to the first screen on success and on failure alike. Skipping
 * does the same at once. Results reach the view through a nullable reference, so any that arrive
 * after unsubscribe are dropped.
 */
package com.zenvatia.printicularandroid.screen.splashactivity.presenter

import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.PushNotificationTokenRegister
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.screen.splashactivity.SplashActivityContract
import com.zenvatia.printicularandroid.screen.splashactivity.model.CountryInfoSaver
import com.zenvatia.printicularandroid.screen.splashactivity.model.FileClearer
import com.zenvatia.printicularandroid.screen.splashactivity.model.OrderRetainerLoader
import com.zenvatia.printicularandroid.service.ordersaver.OrderRetainerBroadcastReceiver
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The startup work: clear old files, register the push token, save the country, reload the saved
 * cart (its progress goes to cartLoadedReceiver as broadcasts), then the first screen.
 */
class SplashActivityPresenter(
    private val tracker: AnalyticsTracker,
    private val compositeDisposable: CompositeDisposable,
    private val cartLoadedReceiver: OrderRetainerBroadcastReceiver,
    private val countryInfoSaver: CountryInfoSaver,
    private val printicularSDK: PrinticularSDK,
    private val fileClearer: FileClearer,
    private val orderRetainerLoader: OrderRetainerLoader
) : SplashActivityContract.Presenter {

    /**
     * Set by subscribe and cleared by unsubscribe; every callback goes through it with a null
     * check.
     */
    private var view: SplashActivityContract.View? = null

    override fun subscribe(view: SplashActivityContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        view = null
    }

    override fun fileClear() {
        // The deletion runs on an io thread; a failure only logs clear_files_failed with its
        // message and does not hold up the other steps.
        compositeDisposable.add(
            Completable.fromAction { fileClearer.clearFiles() }
                .subscribeOn(Schedulers.io())
                .subscribe({}, { tracker.logError("clear_files_failed", it.message) })
        )
    }

    /**
     * Firebase Cloud Messaging needs Google Play services and Google's servers, neither of which
     * this app reaches, so the token the print server keeps for this device is its device id.
     */
    override fun registerFirebasePushToken() {
        // Both outcomes are only logged, and nothing waits on them, so a slow or failed
        // registration never delays leaving the splash.
        printicularSDK.registerPushNotificationToken(
            printicularSDK.deviceId,
            object : PrinticularCallback<PushNotificationTokenRegister> {
                override fun onSuccess(result: PushNotificationTokenRegister) {
                    tracker.logEvent("NOTIFICATION", "register_push_token", "Push token registered.", null)
                }

                override fun onFailure(printicularSdkError: PrinticularSdkError) {
                    tracker.logError("register_push_token_failed", null, null, printicularSdkError.code, printicularSdkError.msg)
                }
            })
    }

    /**
     * Saves the country, then puts the saved cart in the order and opens the first screen; with
     * no cart saved the order stays as it is.
     */
    override fun selectCountryCode() {
        // Runs synchronously before the load is subscribed, so the country is stored whatever
        // happens to the cart.
        countryInfoSaver.saveCountryCode()
        // The callbacks are moved to the main thread because they change the shared order and the
        // view.
        compositeDisposable.add(
            orderRetainerLoader.loadOrder()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ orderItems ->
                    val order = PrinticularApplication.printicularOrder
                    // Clearing first makes the loaded cart replace the items: an order holding 2
                    // items and a saved cart of 3 ends with those 3, not 5.
                    order.orderItems.clear()
                    order.orderItems.addAll(orderItems)
                    view?.goToFirstScreen()
                }, {
                    // Any error still ends the splash, so a failed load never leaves the user on
                    // this screen.
                    view?.goToFirstScreen()
                })
        )
    }

    override fun onSkipClicked() {
        // Clearing disposes the pending reload before navigating, so its callback can't open the
        // first screen a second time; unfinished file clearing is cancelled too.
        compositeDisposable.clear()
        view?.goToFirstScreen()
    }

    override fun clearingCompositeDisposable() {
        // clear disposes what is pending but leaves the container usable, so later steps can still
        // be added to it.
        compositeDisposable.clear()
    }
}
