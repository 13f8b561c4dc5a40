/*
 * Splits the splash screen into a view that animates the logo and leaves, and a presenter that the
 * view drives through each startup step.
 */
package com.zenvatia.printicularandroid.screen.splashactivity

interface SplashActivityContract {

    interface View {
        fun goToFirstScreen()

        fun animateLogo()
    }

    interface Presenter {
        fun subscribe(view: View)

        fun unsubscribe()

        fun fileClear()

        fun registerFirebasePushToken()

        fun selectCountryCode()

        fun onSkipClicked()

        fun clearingCompositeDisposable()
    }
}
