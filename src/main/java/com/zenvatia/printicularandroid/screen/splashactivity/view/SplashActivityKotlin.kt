/*
 * Routes the app's start: it keeps the system splash screen up, hands any deep-link promotion to
 * the application, and then either jumps straight to the ad landing screen for a recognised ad
 * category or builds a presenter that runs the startup work. The presenter later calls back into
 * goToFirstScreen, which picks the ad landing screen or the category chooser. onCreate must create
 * the receiver, disposable container and tracker before initPresenter, because the presenter's
 * constructor takes them. The lifecycle methods pair presenter subscribe with unsubscribe and
 * receiver registration with unregistration, and onRestart reruns the startup operations.
 */
package com.zenvatia.printicularandroid.screen.splashactivity.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.extensions.findEquivalentCategoryListItem
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.screen.adlanding.view.AdLandingActivity
import com.zenvatia.printicularandroid.screen.choosecategory2.ChooseCategory2Activity
import com.zenvatia.printicularandroid.screen.splashactivity.SplashActivityContract
import com.zenvatia.printicularandroid.screen.splashactivity.model.CountryInfoSaver
import com.zenvatia.printicularandroid.screen.splashactivity.model.FileClearer
import com.zenvatia.printicularandroid.screen.splashactivity.model.OrderRetainerLoader
import com.zenvatia.printicularandroid.screen.splashactivity.presenter.SplashActivityPresenter
import com.zenvatia.printicularandroid.service.ordersaver.OrderRetainerBroadcastReceiver
import com.zenvatia.printicularandroid.util.GeneralUtils
import io.reactivex.disposables.CompositeDisposable

class SplashActivityKotlin : AppCompatActivity(), SplashActivityContract.View {
    companion object {
        /**
         * Peak scale factor of the logo pulse, applied to both axes.
         */
        private const val MAX_SIZE = 1.3F
        /**
         * Length in milliseconds of each half of the pulse, so one grow-and-shrink cycle takes 800
         * ms.
         */
        private const val DURATION = 400L
    }

    private lateinit var presenter: SplashActivityPresenter
    private lateinit var compositeDisposable: CompositeDisposable
    private lateinit var cartLoadedReceiver: OrderRetainerBroadcastReceiver
    /**
     * Gates the visible splash layout, skip button, progress bar and logo animation; while false
     * the activity sets no content view.
     */
    private var shouldShowSkipAndAnimation = false
    private lateinit var tracker: AnalyticsTracker
    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        // The condition always returns true, so the system splash stays visible for as long as
        // this activity lives.
        splashScreen.setKeepOnScreenCondition {
            return@setKeepOnScreenCondition true
        }
        super.onCreate(savedInstanceState)
        // The deep link of this start: the promotion the opening link names; a plain start names none.
        (application as PrinticularApplication).onDeepLink(intent.data?.getQueryParameter("promotion_id"))
        // An ad-flow start whose title maps to a known category skips the presenter entirely.
        // Calling finish() inside onCreate sends the activity straight to onDestroy, so onResume
        // and onPause never touch the uninitialised presenter or receiver.
        if (intent.extras != null && intent.extras!!.containsKey("AdFlowCategory")) {
            val categoryTitle = intent.getStringExtra("AdFlowCategory")
            val categoryListItem = categoryTitle?.findEquivalentCategoryListItem()
            if (categoryListItem != null) {
                GeneralUtils.setSelectedAdCategoryId(this, categoryListItem.id)
                launchAdLandingActivity()
                return
            }
        }
        // Finishing here leaves the already running task in front instead of stacking a second
        // splash on top of it.
        if (isLaunchedOverRunningTask()) {
            finish()
            return
        }
        // Created before the presenter, which takes it, and before onResume registers it.
        cartLoadedReceiver = OrderRetainerBroadcastReceiver()
        if (shouldShowSkipAndAnimation) {
            setContentView(R.layout.activity_splash)
            animateLogo()
            findViewById<Button>(R.id.btn_skip).setOnClickListener {
                presenter.onSkipClicked()
            }
            val loadingGroup = findViewById<Group>(R.id.loading_group)
            val progressBar = findViewById<ProgressBar>(R.id.pgb_loading)
            // Example: a count of 5 shows the loading group with max 5, and five checked-image
            // callbacks fill the bar. A count of 0 leaves the group hidden.
            cartLoadedReceiver.setOnImageCountKnown {
                if (it > 0) {
                    loadingGroup.visibility = View.VISIBLE
                    progressBar.max = it
                }
            }
            cartLoadedReceiver.setOnImageChecked {
                progressBar.progress += 1
            }
        }
        // Both are read by initPresenter, so they must be assigned before it runs.
        compositeDisposable = CompositeDisposable()
        tracker = (application as PrinticularApplication).analyticsTracker
        initPresenter()
    }

    private fun initPresenter() {
        val countryInfoSaver = CountryInfoSaver(this)
        val printicularSDK =
            PrinticularSDK.shared(getSharedPreferences("com.galvaren.photomailjoy", MODE_PRIVATE))
        val fileClearer = FileClearer(this)
        val orderRetainerLoader = OrderRetainerLoader(applicationContext)
        presenter = SplashActivityPresenter(
            tracker,
            compositeDisposable,
            cartLoadedReceiver,
            countryInfoSaver,
            printicularSDK,
            fileClearer,
            orderRetainerLoader
        )
        // Subscribing here as well as in onResume means the view is attached before the startup
        // operations start.
        presenter.subscribe(this)
        runStartUpOperations()
    }

    private fun runStartUpOperations() {
        // Run in this order on first creation and again on every restart.
        presenter.fileClear()
        presenter.registerFirebasePushToken()
        presenter.selectCountryCode()
    }

    // True when the launcher starts this activity on top of an already running task.
    private fun isLaunchedOverRunningTask(): Boolean {
        return !isTaskRoot
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && intent.action != null
                && intent.action.equals(Intent.ACTION_MAIN, ignoreCase = false)
    }

    override fun onPause() {
        super.onPause()
        // Each unregister matches the registration in onResume. Unregistering a receiver that is
        // not registered throws, so the two must stay paired.
        presenter.unsubscribe()
        applicationContext.unregisterReceiver(cartLoadedReceiver)
    }

    override fun onResume() {
        super.onResume()
        presenter.subscribe(this)
        // Registered on the application context, so unregistration must also use the application
        // context, as onPause does.
        ContextCompat.registerReceiver(applicationContext, cartLoadedReceiver, OrderRetainerBroadcastReceiver.FILTER, ContextCompat.RECEIVER_EXPORTED)
    }


    override fun onRestart() {
        super.onRestart()
        // After onStop unsubscribed and cleared the disposables, a return to the foreground
        // re-attaches the view and repeats the startup work.
        presenter.subscribe(this)
        runStartUpOperations()
    }


    override fun onStop() {
        super.onStop()
        presenter.unsubscribe()
        presenter.clearingCompositeDisposable()
    }

    override fun goToFirstScreen() {
        // showAdScreen may store the chosen ad category id as a side effect before returning true.
        if (showAdScreen()) {
            launchAdLandingActivity()
        } else {
            // Clears any product left on the shared order before the category chooser opens.
            PrinticularApplication.printicularOrder.selectedProduct = null
            startActivity(Intent(this, ChooseCategory2Activity::class.java))
            finish()
        }
    }

    /**
     * Scales the logo about its centre (pivot 0.5 of its own size) from 1 to 1.3 and back,
     * repeating until the view is gone.
     */
    override fun animateLogo() {
        val animLogo = findViewById<ImageView>(R.id.img_logo)
        val animation: Animation = ScaleAnimation(
            1f, MAX_SIZE, 1f, MAX_SIZE,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
            0.5f
        )
        val reverseAnimation: Animation = ScaleAnimation(
            MAX_SIZE, 1f, MAX_SIZE, 1f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
            0.5f
        )
        animation.duration = DURATION
        reverseAnimation.duration = DURATION
        animLogo.animation = animation
        animation.start()
        // Grow and shrink alternately, each animation starting the other when it ends.
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(anim: Animation?) {}

            override fun onAnimationEnd(anim: Animation?) {
                animLogo.startAnimation(reverseAnimation)
            }

            override fun onAnimationRepeat(anim: Animation?) {}
        })
        reverseAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(anim: Animation?) {}

            override fun onAnimationEnd(anim: Animation?) {
                animLogo.startAnimation(animation)
            }

            override fun onAnimationRepeat(anim: Animation?) {}
        })
    }

    private fun showAdScreen(): Boolean {
        val categoryTitle = intent.getStringExtra("AdFlowCategory")
        // A VIEW intent is judged only by its URI host, and the extra is ignored. For example, a
        // host equal to uri_path_posters stores the POSTERS id and returns true, while any other
        // host returns false.
        if (intent.action == Intent.ACTION_VIEW) {
            val uri = intent.data
            val host = uri?.host
            return if (host == getString(R.string.uri_path_canvas)) {
                GeneralUtils.setSelectedAdCategoryId(this, CategoryListItem.CANVAS.id)
                true
            } else if (host == getString(R.string.uri_path_posters)) {
                GeneralUtils.setSelectedAdCategoryId(this, CategoryListItem.POSTERS.id)
                true
            } else {
                false
            }
        } else {
            // Any other action falls back to the ad-flow extra. The result is true only when a
            // non-blank title maps to a category, whose id is stored first.
            if (!categoryTitle.isNullOrBlank()) {
                categoryTitle.findEquivalentCategoryListItem()?.let {
                    GeneralUtils.setSelectedAdCategoryId(this, it.id)
                    return true
                }
            }
        }
        return false
    }

    private fun launchAdLandingActivity() {
        val intent = Intent(this, AdLandingActivity::class.java).apply {
            // Clearing the task removes this splash and anything under it, so Back from the ad
            // landing screen does not return here.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }
}
